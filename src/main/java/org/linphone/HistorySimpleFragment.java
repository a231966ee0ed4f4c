/*
 * Builds the call-history tab by merging the PBX's history with the engine's call logs on a
 * background thread and showing them newest first. reloadHistoryUpdateCacheAsync is the single
 * entry for loads: it runs on the main thread, keeps at most one loader thread in loadThread, and
 * uses reloadAgain to queue one more pass when a change arrives mid-load. Results reach the list
 * only through showLogs on the handler, so the adapter's list is replaced on the main thread and
 * never edited in place. Row taps open a dialog whose callbacks call back, archive or delete. The
 * row button downloads a fax or recording into the cache and opens it.
 */
package org.linphone;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.PbxHelper;
import com.belribex.cti2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.mediastream.Log;

/**
 * The call-history tab: the PBX's call history with the engine's own call logs, newest first. A
 * row opens the call-type dialog (call back; archive or delete a PBX row); its button fetches the
 * row's recordings or fax from the PBX.
 */
public class HistorySimpleFragment extends Fragment implements AdapterView.OnItemClickListener, CallTypeDialog.OnDialogClickListener {
	/**
	 * The fragment whose view currently exists, for other screens to reach the list.
	 */
	private static HistorySimpleFragment instance;

	private ListView historyList;
	private TextView noCallHistory;
	/**
	 * Created with the fragment, not the view, so the last loaded list survives a view rebuild and
	 * onCreateView can show it at once.
	 */
	private HistoryAdapter adapter = new HistoryAdapter();
	/**
	 * Made on the thread that constructs the fragment, which is the UI thread in
	 * LinphoneActivity.addPageFragments, so posted loads, toasts and playback run there.
	 */
	private Handler handler = new Handler();
	/**
	 * The running loader thread, or null; read and written only on the main thread, which is what
	 * keeps loads to one at a time.
	 */
	private Thread loadThread;
	/**
	 * Set when a reload is requested while a load runs; the finishing load then starts exactly one
	 * more, however many requests came in.
	 */
	private boolean reloadAgain;
	/**
	 * Player of the last opened recording; only one plays at a time, and it is released with the
	 * view.
	 */
	private MediaPlayer player;

	public static HistorySimpleFragment instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set here rather than in a constructor because callers use the instance to touch the
		// list, which needs the view.
		instance = this;
		View view = inflater.inflate(R.layout.history_simple, container, false);
		historyList = (ListView) view.findViewById(R.id.historyList);
		noCallHistory = (TextView) view.findViewById(R.id.noCallHistory);
		historyList.setAdapter(adapter);
		historyList.setOnItemClickListener(this);
		// Shows the cached list first (empty on first creation) so the screen is not blank while
		// the fresh load runs.
		showLogs(adapter.logs);
		reloadHistoryUpdateCacheAsync();
		return view;
	}

	@Override
	public void onDestroyView() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Only the same instance clears the static, so an old fragment being destroyed cannot null
		// out a newer one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroyView();
	}

	/**
	 * Forgets the shown history (the account changed).
	 */
	public void clear() {
		// Posted because callers may be off the main thread, and the adapter must only change on
		// it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				showLogs(new ArrayList<SyntheticCallLog>());
			}
		});
	}

	public void reloadHistoryUpdateCacheAsync() {
		// loads start on the main thread, one at a time
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					reloadHistoryUpdateCacheAsync();
				}
			});
			return;
		}
		if (loadThread != null) {
			// the running load may have read the history before this change
			reloadAgain = true;
			return;
		}
		// Cleared before starting, so only requests arriving during this load trigger the
		// follow-up pass.
		reloadAgain = false;
		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<SyntheticCallLog> logs = new ArrayList<SyntheticCallLog>();
					// A failing PBX request drops only the PBX rows; the engine's local logs are
					// still shown.
					try {
						logs.addAll(PbxHelper.getCallLogs());
					} catch (Exception e) {
						Log.e("PBX call history not loaded", e);
					}
					// Any failure from here on is caught by the outer handler: the list keeps its
					// old content, yet loadThread is still cleared below.
					logs.addAll(SyntheticCallLog.convertList(LinphoneManager.getLc().getCallLogs()));
					Collections.sort(logs, new Comparator<SyntheticCallLog>() {
						@Override
						public int compare(SyntheticCallLog a, SyntheticCallLog b) {
							// Descending by timestamp, so a row at 2000 sorts above one at 1000;
							// Long.compare avoids the overflow that an int-cast subtraction could
							// give.
							return Long.compare(b.getTimestamp(), a.getTimestamp());
						}
					});
					// The new list replaces the adapter's on the main thread; this thread never
					// touches the adapter itself.
					handler.post(new Runnable() {
						@Override
						public void run() {
							showLogs(logs);
						}
					});
				} catch (Exception e) {
					Log.e("Call history not loaded", e);
				}
				// Posted on success and failure alike, so loadThread is always released; it runs
				// after showLogs because both go through the same handler in order.
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadThread = null;
						// Starts the queued pass, which rereads the history that changed during
						// this load.
						if (reloadAgain) {
							reloadHistoryUpdateCacheAsync();
						}
					}
				});
			}
		});
		loadThread.start();
	}

	/**
	 * Must run on the main thread; it swaps the whole list so the ListView never reads a list
	 * being filled. noCallHistory is null until the first view exists.
	 */
	private void showLogs(List<SyntheticCallLog> logs) {
		adapter.logs = logs;
		adapter.notifyDataSetChanged();
		if (noCallHistory != null) {
			noCallHistory.setVisibility(logs.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private static LinphoneAddress getOtherParty(SyntheticCallLog log) {
		// The caller for an incoming call, the callee for an outgoing one; may be null, which
		// every caller checks.
		return log.getDirection() == CallDirection.Incoming ? log.getFrom() : log.getTo();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SyntheticCallLog log = adapter.getItem(position);
		LinphoneAddress address = getOtherParty(log);
		// Rows without an address cannot be called back, so a tap does nothing.
		if (address == null) {
			return;
		}
		// PBX rows can be archived or deleted; the engine's own logs can only be called back
		CallTypeDialog dialog = new CallTypeDialog(getActivity(),
				log.getLogId() >= 0 ? CallTypeDialog.DLG_CALLLIST_HISTORY : CallTypeDialog.DLG_CALLLIST);
		// Falls back to the address's user part when the log has no name, so an unnamed row shows
		// its number as the title.
		dialog.setContactName(log.getName() != null && log.getName().length() > 0 ? log.getName() : address.getUserName());
		dialog.setCallTo(address.getUserName());
		// Handed back as logId in onClickEvent; rows with a negative id get the plain dialog
		// above, so only PBX ids reach archive and delete.
		dialog.setItemId(log.getLogId());
		dialog.setOnDialogClickListener(this);
		dialog.show();
	}

	@Override
	public void onCallClick(int dlgResult, String callTo) {
		// Only the contact choice places a call, and only while the main activity exists;
		// callTypeVOIP picks the VoIP dialer or the phone's own dialer.
		if (dlgResult == CallTypeDialog.DLG_RES_CONTACT && LinphoneActivity.isInstanciated()) {
			if (LinphoneActivity.callTypeVOIP) {
				LinphoneActivity.instance().setAddressGoToDialerAndCall(callTo, callTo, null);
			} else {
				LinphoneActivity.instance().gsmCall(callTo, callTo, null);
			}
		}
	}

	@Override
	public void onClickEvent(final int logId, int what) {
		// Archiving makes a network call, so it runs off the UI thread; the reload it triggers
		// re-posts itself to the main thread.
		if (what == CallTypeDialog.BUT_ARCHIVE) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					PbxHelper.historyItemArchived(logId);
					reloadHistoryUpdateCacheAsync();
				}
			}).start();
		} else if (what == CallTypeDialog.BUT_REMOVE) {
			// Deletion asks for confirmation first; archiving does not.
			NoServiceDialog confirm = new NoServiceDialog(getActivity(), null, null, NoServiceDialog.MODE_REQUEST_DELETE_HIST);
			confirm.setOnDialogClickListener(new NoServiceDialog.OnDialogClickListener() {
				@Override
				public void onCallClick(int status, LinphoneAddress callTo) {
					if (status == NoServiceDialog.DLG_RES_YES) {
						delete(logId);
					}
				}
			});
			confirm.show();
		}
	}

	private void delete(final int logId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The HTTP status picks the message: 403 means the PBX refused the deletion, and
				// any other non-200 status counts as a connection error. The list is reloaded
				// either way.
				final int status = PbxHelper.historyItemDelete(logId);
				if (status != HttpURLConnection.HTTP_OK) {
					toast(status == HttpURLConnection.HTTP_FORBIDDEN ? R.string.call_deleting_is_not_permitted : R.string.connection_error);
				}
				reloadHistoryUpdateCacheAsync();
			}
		}).start();
	}

	/**
	 * Callable from worker threads: the toast is posted to the handler and skipped if the fragment
	 * is detached by then.
	 */
	private void toast(final int text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * The row's button: its fax document, its one recording, or the list of its recordings.
	 */
	private void onDownloadClick(SyntheticCallLog log) {
		// Order matters: a usable fax wins, a single recording path is fetched directly, and only
		// then is the list of recordings offered. A fax with a data error falls through to the
		// recording checks.
		if (log.getFaxPath() != null && !log.isFaxDataError()) {
			fetch(log.getFaxPath(), true);
		} else if (log.getRecordPath() != null) {
			fetch(log.getRecordPath(), false);
		} else if (log.getRecordsPath(getActivity()) != null) {
			CallTypeDialog dialog = new CallTypeDialog(getActivity(), CallTypeDialog.DLG_AUDIO_RECORDS);
			dialog.setAudioRecordsData(log.getRecordsPath(getActivity()));
			dialog.setOnDialogClickListener(new CallTypeDialog.OnDialogClickListener() {
				@Override
				public void onCallClick(int dlgResult, String url) {
					// The dialog returns the chosen recording's URL through onCallClick; a null
					// URL is ignored.
					if (dlgResult == CallTypeDialog.DLG_RES_CONTACT && url != null) {
						fetch(url, false);
					}
				}

				// Archive and delete do not apply to recordings, so button events are ignored.
				@Override
				public void onClickEvent(int dlg, int what) {
				}
			});
			dialog.show();
		}
	}

	/**
	 * Fetches a file of the PBX's spool with the PBX session into the cache, then shows the fax or
	 * plays the recording.
	 */
	private void fetch(final String url, final boolean fax) {
		// The cache name is the URL's last path segment, so .../spool/rec123.wav becomes
		// history_rec123.wav; two URLs ending in the same name share one cache file.
		final File file = new File(PbxHelper.getCacheDirectory(getActivity()), "history_" + url.substring(url.lastIndexOf('/') + 1));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Downloads go to a _tmp sibling and are renamed only when complete, so a
				// half-written file never takes the cached name.
				File tmp = new File(file.getPath() + "_tmp");
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Lets PbxHelper prepare the connection with the PBX session before the
					// response is read.
					PbxHelper.httpURLConnectionServe(connection);
					// A non-200 status becomes an exception so it takes the same cleanup path as
					// an I/O error.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("HTTP " + connection.getResponseCode());
					}
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(tmp);
					byte[] buffer = new byte[8192];
					int n;
					// read returns -1 at end of stream; the loop also stops on 0.
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					// renameTo reports failure by returning false instead of throwing, so it is
					// turned into an exception to reach the cleanup.
					if (!tmp.renameTo(file)) {
						throw new Exception("not cached: " + file);
					}
				} catch (Exception e) {
					Log.e("Not fetched: " + url, e);
					// Removes the partial download; the connection-error toast is posted to the
					// main thread.
					tmp.delete();
					toast(R.string.connection_error);
					return;
				}
				// Opening starts an activity or a MediaPlayer, so it is done on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						open(file, fax);
					}
				});
			}
		}).start();
	}

	private void open(File file, boolean fax) {
		try {
			// Faxes go to a PDF-viewing activity as a file URI; recordings are played inside the
			// app.
			if (fax) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");
				startActivity(intent);
				return;
			}
			// The previous player is released first, so only one recording plays and its resources
			// are freed.
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			player.setDataSource(file.getPath());
			player.prepare();
			player.start();
		} catch (Exception e) {
			// Errors such as no PDF viewer or an unplayable file are only logged.
			Log.e(e);
		}
	}

	/**
	 * Rows are positions in the current list; showLogs replaces the list and never edits it.
	 */
	private class HistoryAdapter extends BaseAdapter {
		List<SyntheticCallLog> logs = new ArrayList<SyntheticCallLog>();

		@Override
		public int getCount() {
			return logs.size();
		}

		@Override
		public SyntheticCallLog getItem(int position) {
			return logs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids; rows have no stable id across reloads.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows are reused, and every field below is set again each time so nothing
			// leaks from a previous row. The duration shows as m:ss, so 125 s reads 2:05.
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_cell_simple, parent, false);
			}
			final SyntheticCallLog log = getItem(position);
			LinphoneAddress address = getOtherParty(log);
			String number = address != null ? address.getUserName() : "";
			// The title is "name (number)" when a name exists, else just the number, for example
			// "Reception (204)" or "204".
			String name = log.getName() != null && log.getName().length() > 0 ? log.getName() + " (" + number + ")" : number;
			((TextView) view.findViewById(R.id.sipUri)).setText(name);
			((TextView) view.findViewById(R.id.date)).setText(log.getStartDate());
			int direction = R.string.call_state_outgoing;
			// Missed is checked before direction, so a missed incoming call reads as missed rather
			// than incoming; anything else counts as outgoing.
			if (log.getStatus() == LinphoneCallLog.CallStatus.Missed) {
				direction = R.string.call_state_missed;
			} else if (log.getDirection() == CallDirection.Incoming) {
				direction = R.string.call_state_incoming;
			}
			((TextView) view.findViewById(R.id.callDirection)).setText(direction);
			((TextView) view.findViewById(R.id.duration)).setText(String.format("%d:%02d", log.getCallDuration() / 60, log.getCallDuration() % 60));
			TextView download = (TextView) view.findViewById(R.id.download_but);
			// Same rule as onDownloadClick: a fax with a data error does not count as a fax.
			boolean fax = log.getFaxPath() != null && !log.isFaxDataError();
			// Recordings are looked up only when there is no usable fax.
			List<String[]> records = fax ? null : log.recordsDataList();
			// && binds tighter than ||, so the button shows for a fax or for at least one
			// recording.
			download.setVisibility(fax || records != null && records.size() > 0 ? View.VISIBLE : View.GONE);
			download.setText(fax ? R.string.download_fax : R.string.download_recording);
			// A new listener is set on each bind, capturing this row's log, so a recycled view
			// never downloads the previous row's file.
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDownloadClick(log);
				}
			});
			return view;
		}
	}
}
