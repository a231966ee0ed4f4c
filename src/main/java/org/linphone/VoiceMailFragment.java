/*
 * Lists the PBX voicemails for the current user and lets them play, download, mark read, delete or
 * call back each message. updateFragment starts a timer that calls reloadVM on a backing-off
 * schedule; reloadVM fetches the list on a worker thread into mVMCache, prunes cached audio files
 * and installs a new VoiceMailAdapter. A play tap either plays the cached file or starts a
 * DownloadTask, whose progress is pushed back into the visible row through updateProgress and
 * which plays currentPlayFile when it ends. Row checkboxes fill selectMap, which gates the
 * mark-read and remove buttons and feeds the batch PBX calls.
 */
package org.linphone;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.PbxHelper;
import com.belribex.ServerErrorException;
import com.belribex.cti.App;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.linphone.mediastream.Log;
import org.linphone.ui.ProgressArcView;

public class VoiceMailFragment extends Fragment implements
		View.OnClickListener, CallTypeDialog.OnDialogClickListener {
	private static final String TAG = "VoiceMailFragment";
	/**
	 * Set in onCreateView and cleared in onDestroy, so instance() returns null whenever no view of
	 * this fragment exists.
	 */
	private static VoiceMailFragment instance = null;
	private ListView listView;
	private TextView empty;
	private TextView message;
	private LayoutInflater mInflater;
	/**
	 * Replaced wholesale by reloadVM on a worker thread; it may be null before the first load or
	 * after a failed fetch.
	 */
	private List<VoiceMailItem> mVMCache;
	private Handler mHandler = new Handler();
	/**
	 * At most one download runs at a time; a non-null value also makes play taps do nothing and
	 * drives which row shows its progress arc.
	 */
	private DownloadTask downloadTask;
	private MediaPlayer mVoicePlayer;
	private Timer updateTimer = null;
	/**
	 * Cache path of the file being played, or waiting to be played when its download ends;
	 * stopVoiceMail resets it to null.
	 */
	private String currentPlayFile = null;
	/**
	 * Keyed by voicemail id; a key may map to false after being unchecked, so readers must test
	 * the value, not just the key.
	 */
	private Map<String, Boolean> selectMap = new HashMap<String, Boolean>();
	private CheckBox gCheck = null;
	private View gCheck_container = null;
	private TextView gCheck_symbol = null;
	private TextView markRead = null;
	private TextView remove = null;

	/**
	 * Stops playback first so the player and audio route are released before the list it belongs
	 * to is emptied.
	 */
	public void clearFragment() {
		stopVoiceMail();
		mVMCache.clear();
		deSelectAllItem();
	}

	/**
	 * Finds the visible row whose voice file the download URL ends with and updates its arc on the
	 * main thread; rows scrolled off screen are skipped, so their progress is simply not shown.
	 */
	private void updateProgress(String urlId, final int progressVal) {
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		for (int i = start; i <= end; i++) {
			Object item;
			try {
				item = listView.getItemAtPosition(i);
			} catch (Exception e) {
				Log.d(TAG, "Exception in casting", e);
				return;
			}
			if (item == null)
				continue;
			if (!(item instanceof VoiceMailItem))
				continue;
			VoiceMailItem vmItem = (VoiceMailItem) item;
			if (vmItem.getVoiceFile() == null || vmItem.getVoiceFile().isEmpty())
				continue;
			if (urlId.endsWith(vmItem.getVoiceFile())) {
				// getChildAt takes an index among the visible children, so the adapter position is
				// shifted by the first visible position, e.g. position 7 with first visible 5 is
				// child 2.
				View view = listView.getChildAt(i - start);
				if (view != null) {
					final ProgressArcView pav = (ProgressArcView) view
							.findViewById(R.id.progressBar);
					mHandler.post(new Runnable() {
						public void run() {
							pav.setPercentage(progressVal);
							// A finished download keeps the full arc on screen for one second
							// before hiding it and clearing downloadTask; -1 is the error value
							// sent by onPostExecute and hides it at once.
							if (progressVal >= 100) {
								VoiceMailFragment.this.mHandler.postDelayed(
										new Runnable() {
											public void run() {
												downloadTask = null;
												pav.setVisibility(View.GONE);
											}
										}, 1000);
							} else if (progressVal == -1) {
								VoiceMailFragment.this.mHandler
										.post(new Runnable() {
											public void run() {
												downloadTask = null;
												pav.setVisibility(View.GONE);
											}
										});
							}
						}
					});

					return;
				}
			}
		}
	}

	/**
	 * Any click on the action buttons cancels a running download first and redraws the list so its
	 * progress arc disappears.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
			try {
				((VoiceMailAdapter) listView.getAdapter()).notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (id == R.id.remove) {
			if (remove.isEnabled())
				removeSelected();
		} else if (id == R.id.markRead) {
			if (markRead.isEnabled())
				markReadSelected();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflater is kept because the adapter inflates rows later with it.
		instance = this;
		mInflater = inflater;
		View view = inflater.inflate(R.layout.voice_mail_fragment, container,
				false);
		listView = (ListView) view.findViewById(R.id.listView);

		gCheck_container = view.findViewById(R.id.gCheck_container);
		gCheck = (CheckBox) view.findViewById(R.id.gCheck);
		gCheck_symbol = (TextView) view.findViewById(R.id.gCheck_symbol);

		// Tapping the header area toggles the header checkbox and then selects or clears every row
		// to match.
		gCheck_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gCheck.setChecked(!gCheck.isChecked());
				if (gCheck.isChecked())
					VoiceMailFragment.this.selectAllItem();
				else
					VoiceMailFragment.this.deSelectAllItem();
			}
		});
		gCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					gCheck_symbol.setText("\uf046");
				} else {
					gCheck_symbol.setText("\uf096");
				}
			}
		});

		markRead = (TextView) view.findViewById(R.id.markRead);
		markRead.setOnClickListener(this);
		remove = (TextView) view.findViewById(R.id.remove);
		remove.setOnClickListener(this);

		message = (TextView) view.findViewById(R.id.message);
		empty = (TextView) view.findViewById(R.id.empty);
		LinphoneActivity.recalcSizes(view);
		return view;
	}

	public static VoiceMailFragment instance() {
		return instance;
	}

	public void onDestroy() {
		// the refresh runs until the tab is left; it must not outlive the screen
		if (updateTimer != null)
			updateTimer.cancel();
		instance = null;
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
	}

	public void updateFragment() {
		updateFragment(true);
	}

	/**
	 * selFirst is passed only to the first reload of the new timer; later laps always use false.
	 */
	public void updateFragment(final boolean selFirst) {
		if (!LinphoneActivity.instance().getShowVoiceMailState()) {
			if (message.getVisibility() != View.VISIBLE) {
				message.setVisibility(View.VISIBLE);
			}
			// When the voicemail view is switched off, the message is shown and refreshing
			// continues only if there is already a list to keep current.
			if (mVMCache != null && mVMCache.size() > 0) {

			} else
				return;
		} else {
			if (message.getVisibility() != View.GONE) {
				message.setVisibility(View.GONE);
			}
		}

		// Cancelling the previous timer keeps a single refresh schedule, so repeated calls do not
		// stack reloads.
		if (updateTimer != null)
			updateTimer.cancel();
		updateTimer = null;

		if (LinphoneActivity.isInstanciated()
				&& LinphoneActivity.instance().isVoiceMailSelect()) {
			updateTimer = new Timer();
			updateTimer.schedule(new TimerTask() {
				boolean isFirstLap = true;
				int lapCount = 0;

				@Override
				public void run() {
					// The task stops itself once the voicemail tab is left or the fragment is no
					// longer resumed, so it never outlives the visible screen.
					if (LinphoneActivity.isInstanciated() == false
							|| LinphoneActivity.instance()
									.isVoiceMailSelect() == false) {
						cancel();
						return;
					}
					if (!isResumed()) {
						cancel();
						return;
					}
					// The timer fires every 5 s, and reloads happen on laps 0, 1, 3, 5 and 10,
					// i.e. at 0, 5, 15, 25 and 50 s; lap 10 resets the count to 5, so afterwards
					// laps 6 to 10 repeat and a reload follows every 25 s.
					if (lapCount == 0 || lapCount == 1 || lapCount == 3 || lapCount == 5 || lapCount == 10) {
						reloadVM(isFirstLap ? selFirst : false);
						isFirstLap = false;
						if (lapCount >= 10)
							lapCount = 5;
					}
					lapCount++;
				}
			}, 0, 5000);
		}
	}

	/**
	 * The returned task is kept in downloadTask so clicks and rows can see and cancel it.
	 */
	private void onDownloadVoiceUrl(String url, String fileName, String id) {
		downloadTask = new DownloadTask(this.getActivity());
		downloadTask.execute(url, fileName, id);
	}

	/**
	 * Arguments are the file URL, the final cache path and the voicemail id to mark read after
	 * playing, which may be null.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private String urlId;
		private String id;

		public String getUrlId() {
			return urlId;
		}

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			boolean complete = false;
			try {
				// Stored before connecting so onProgressUpdate and getView can match the download
				// to its row even if connecting fails.
				urlId = sUrl[0];
				id = sUrl[2];
				{
					boolean isConnected = false;
					try {
						URL url = new URL(sUrl[0]);
						connection = (HttpURLConnection) url.openConnection();
						PbxHelper.httpURLConnectionServe(connection);
						// For a plain http URL this cast throws, so isConnected stays false and
						// the second attempt below is what connects it.
						setHTTPSCertificate((HttpsURLConnection) connection);
						connection.connect();
						isConnected = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// try once more, again over HTTPS, when the secure connection could not be set up
					if (!isConnected) {
						URL url = new URL(sUrl[0]);
						connection = (HttpURLConnection) url.openConnection();
						PbxHelper.httpURLConnectionServe(connection);
						connection.connect();
					}
				}

				// A non-OK status is returned as text, which onPostExecute treats as an error and
				// reports with a toast.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return "Server returned HTTP "
							+ connection.getResponseCode() + " "
							+ connection.getResponseMessage();

				int fileLength = connection.getContentLength();
				input = connection.getInputStream();
				// Data goes to a side file so the real cache path exists only after a complete
				// download; the play button tests that path to decide between playing and
				// downloading.
				output = new FileOutputStream(sUrl[1] + "_tmp");

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// With no known length (-1) no progress is published; otherwise e.g. 8192 of
					// 20000 bytes gives 8192*100/20000 = 40 percent.
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				// a connection that broke off early is no voicemail to keep
				complete = fileLength <= 0 || total >= fileLength;
				if (!complete)
					return "Download incomplete: " + total + " of " + fileLength;
			} catch (Exception e) {
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					// The temporary file is copied to the final name only when the download
					// finished uncancelled and complete, and it is deleted in every case.
					File src = new File(sUrl[1] + "_tmp");
					if (!this.isCancelled() && complete)
						copy(src, new File(sUrl[1]));
					src.delete();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

			}
			return null;

		}

		/**
		 * Uses the platform default hostname verifier and a socket factory from a context with
		 * default key and trust managers.
		 */
		private void setHTTPSCertificate(HttpsURLConnection urlConnection) {
			HostnameVerifier hostVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			urlConnection.setHostnameVerifier(hostVerifier);
			try {
				String[] protocols = {"TLS", "SSL"};
				// Each pass replaces the factory, so the one left set comes from the last protocol
				// whose context could be created.
				for (String protocol : protocols) {
					SSLContext sc = SSLContext.getInstance(protocol);
					sc.init(null, null, new SecureRandom());
					urlConnection.setSSLSocketFactory(sc.getSocketFactory());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Copies in 1024-byte blocks; an exception between opening and closing leaves the streams
		 * to the caller's catch.
		 */
		private void copy(File src, File dst) throws IOException {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Runs on the main thread with values from publishProgress, 0 to 100.
			updateProgress(urlId, progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// the row's arc clears the task only while the row is on screen
			if (downloadTask == this)
				downloadTask = null;
			// Any non-null result is an error message; the arc is hidden via the -1 value and the
			// file is not played.
			if (result != null) {
				updateProgress(urlId, -1);
				Toast.makeText(context, "Download error...", Toast.LENGTH_LONG).show();
			} else {
				// currentPlayFile was set when the play tap started this download, so success
				// plays that file and marks the message read if an id was given.
				if (currentPlayFile != null && !currentPlayFile.isEmpty())
					playVoiceMail(currentPlayFile, id);
			}
		}

	}

	/**
	 * The fetch and comparison run in doInBackground; the adapter and labels are only touched in
	 * onPostExecute on the main thread.
	 */
	private void reloadVM(final boolean selFirst) {

		AsyncTask<Boolean, Void, Boolean> task = new AsyncTask<Boolean, Void, Boolean>() {
			private boolean isAccessNotAllowed = false;

			@Override
			protected Boolean doInBackground(Boolean... params) {
				List<VoiceMailItem> vmList = null;
				String errorMsg = null;
				try {
					// While the manager is in failover no request is made and vmList stays null,
					// which is treated like an empty or failed list.
					if (!LinphoneManager.getInstance().isFailover)
						vmList = PbxHelper.getVoiceMailList();
				} catch (ServerErrorException e) {
					errorMsg = e.getResponse();
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// Only an error response with no list can set the not-allowed flag, which
					// picks the empty-view text later.
					if ((vmList == null || vmList.isEmpty()) && errorMsg != null) {
						if (errorMsg.contains("403  content"))
							isAccessNotAllowed = true;
					}
					// A redraw is needed when nothing was cached, the list changed or the new list
					// is empty; an unchanged non-empty list returns false and leaves the adapter,
					// selection and playback alone.
					if (mVMCache == null || !mVMCache.equals(vmList) || vmList.isEmpty()) {
						mVMCache = vmList;
						// A changed list stops playback and deletes cached audio for messages that
						// are gone before the new adapter is shown.
						stopVoiceMail();
						syncVoiceFile();
						return true;
					}
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					return true;
				}
			}

			@Override
			protected void onPostExecute(Boolean isNeedUpdate) {
				// the refresh may end after the screen has gone
				if (isNeedUpdate == true && isAdded()) {
					// Selection is cleared on every redraw because ids from the old list may no
					// longer exist.
					deSelectAllItem();
					listView.setAdapter(new VoiceMailAdapter());
					if (isAccessNotAllowed) {
						empty.setText(getString(R.string.access_to_voicemail_is_not_allowed));
					} else {
						empty.setText(getString(R.string.no_messages));
					}
					// The empty label is shown only when there are no messages and the
					// disabled-view message is not already covering the list.
					if ((mVMCache == null || mVMCache.isEmpty())
							&& message.getVisibility() != View.VISIBLE) {
						if (empty.getVisibility() != View.VISIBLE)
							empty.setVisibility(View.VISIBLE);
					} else {
						if (empty.getVisibility() != View.GONE)
							empty.setVisibility(View.GONE);
					}
				}
			}
		};
		task.execute(selFirst);
	}

	/**
	 * Deletes files in the voice mail cache directory whose name starts with voice_mail_ and ends
	 * with no current item's voice file, with slashes turned into underscores as in the cache path
	 * the adapter builds.
	 */
	private void syncVoiceFile() {
		File dir = PbxHelper.getCacheDirectory(getActivity());
		File[] files = dir.listFiles();
		List<File> removeList = new ArrayList<File>();
		for (File f : files) {
			if (f.getPath().startsWith(dir.getPath() + File.separatorChar + "voice_mail_")) {
				boolean isFound = false;
				for (VoiceMailItem vmi : mVMCache) {
					String fileName = vmi.getVoiceFile();
					if (fileName == null || fileName.isEmpty())
						continue;
					// Voice files are server paths; the cached copy flattens them, e.g. a/b.wav is
					// matched against a name ending in a_b.wav.
					fileName = fileName.replace("/", "_");
					if (f.getPath().endsWith(fileName)) {
						isFound = true;
						break;
					}
				}
				if (!isFound)
					removeList.add(f);
			}
		}
		for (File f : removeList) {
			f.delete();
			Log.i("syncVoiceFile: " + f.getPath());
		}
	}

	class VoiceMailAdapter extends BaseAdapter {
		// the list this adapter was made for: a reload swaps mVMCache on a worker thread, then sets a new adapter
		private final List<VoiceMailItem> items = mVMCache;

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R.layout.voice_mail_cell, parent,
						false);
				LinphoneActivity.recalcSizes(view);
			}
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.gCheck);
			// Detaching the old listener before setChecked stops a recycled row from writing this
			// row's state into the previous item's entry in selectMap.
			checkBox.setOnCheckedChangeListener(null);
			final View checkContainer = view.findViewById(R.id.gCheck_container);
			final TextView checkSymbol = (TextView) view.findViewById(R.id.gCheck_symbol);


			final TextView callerName = (TextView) view
					.findViewById(R.id.callerName);
			final TextView playBut = (TextView) view.findViewById(R.id.playBut);
			final TextView date = (TextView) view.findViewById(R.id.date);
			final TextView duration = (TextView) view.findViewById(R.id.duration);
			final ProgressArcView progressBar = (ProgressArcView) view
					.findViewById(R.id.progressBar);
			progressBar.setBackgrColor(getContext().getResources().getColor(
					android.R.color.white));
			progressBar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (downloadTask != null) {
						downloadTask.cancel(true);
						downloadTask = null;
						v.setVisibility(View.GONE);
					}
				}
			});
			final VoiceMailItem item = items.get(position);

			// The arc is visible only on the row whose voice file the running download's URL ends
			// with; every other row, and every row when nothing downloads, hides it.
			if (downloadTask == null) {
				if (progressBar.getVisibility() != View.GONE)
					progressBar.setVisibility(View.GONE);
			} else if (!(downloadTask.getUrlId() == null
					|| item.getVoiceFile() == null
					|| item.getVoiceFile().isEmpty() || !downloadTask.getUrlId()
					.endsWith(item.getVoiceFile()))) {
				if (progressBar.getVisibility() != View.VISIBLE)
					progressBar.setVisibility(View.VISIBLE);
			} else {
				if (progressBar.getVisibility() != View.GONE)
					progressBar.setVisibility(View.GONE);
			}

			boolean isChecked = false;
			// An id missing from selectMap unboxes null and throws, which the empty catch turns
			// into unchecked.
			try {
				isChecked = selectMap.get(item.getId());
			} catch (Exception e) {
			}

			checkBox.setChecked(isChecked);
			if (isChecked) {
				checkSymbol.setText("\uf046");
			} else {
				checkSymbol.setText("\uf096");
			}
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						checkSymbol.setText("\uf046");
					} else {
						checkSymbol.setText("\uf096");
					}
					// Unchecking any row also unchecks the header box, since not every row is
					// selected any more.
					selectMap.put(item.getId(), isChecked);
					VoiceMailFragment.this.updatePage(false);
					if (!isChecked) {
						gCheck.setChecked(false);
						gCheck_symbol.setText("\uf096");
					}
				}
			});

			// Messages still in the INBOX folder are drawn bold; playVoiceMail moves an item to
			// Old locally, so the bold goes at the next redraw.
			if ("INBOX".equals(item.getFolder()))
				callerName.setTypeface(null, Typeface.BOLD);
			else
				callerName.setTypeface(null, Typeface.NORMAL);

			String name = item.getCallerid();
			// The caller id is expected in the form "Name" <ext>: e.g. "Desk" <201> loses its
			// first and last character to give Desk" <201, then becomes Desk (201 and finally Desk
			// (201).
			name = name.substring(1, name.length() - 1);
			name = name.replace("\" <", " (") + ")";
			callerName.setText(name);
			callerName.setTag(item);
			// The item date is in seconds and Date wants milliseconds.
			Date dat = new Date(item.getDate() * 1000L);
			DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(VoiceMailFragment.this
					.getContext());
			Calendar cal = Calendar.getInstance();
			try {
				cal.setTime(dat);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Calendar calCurrent = Calendar.getInstance();

			// Time alone is shown only for a message from today that is under 24 hours old; the
			// age test catches the same day of year in an earlier year.
			if (cal.get(Calendar.DAY_OF_YEAR) != calCurrent.get(Calendar.DAY_OF_YEAR)
					|| System.currentTimeMillis() / 1000 - item.getDate() > 24 * 60 * 60) {
				dateFormat = android.text.format.DateFormat.getDateFormat(VoiceMailFragment.this.getContext());
			}
			String dateString = dateFormat.format(dat);
			date.setText(dateString);
			int durationSeconds = item.getDuration();
			// Seconds are padded to two digits, e.g. 125 seconds shows as 2:05.
			String secStr = "" + durationSeconds % 60;
			if (secStr.length() == 1)
				secStr = "0" + secStr;
			String durationString = "" + durationSeconds / 60 + ":" + secStr;
			duration.setText(durationString);

			try {
				// Cache path is computed from the voice file with slashes flattened; a null voice
				// file throws here and the catch leaves the play button blank.
				final String savePath = PbxHelper.getVoiceMailCachePath(item
						.getVoiceFile().replace("/", "_"));
				if (item.getVoiceFile() == null
						|| item.getVoiceFile().isEmpty()) {
					playBut.setText("");
				} else {
					// The stop glyph shows only on the row whose cached file is the one now
					// playing; every other row shows the play glyph.
					if (isPlayVoiceMail()
							&& savePath.equals(currentPlayFile))
						playBut.setText("\uf04d");
					else
						playBut.setText("\uf04b");
					playBut.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Taps are ignored while any download runs, so only one file downloads
							// at a time.
							if (downloadTask != null) {
								return;
							}
							if (isPlayVoiceMail()
									&& savePath.equals(currentPlayFile)) {
								stopVoiceMail();
								return;
							}
							String url = PbxHelper.getVoiceMailFileUrl(item.getVoiceFile());
							// Set before a download starts so DownloadTask.onPostExecute knows
							// which file to play when it finishes.
							currentPlayFile = savePath;
							if (!new File(savePath).exists()) {
								progressBar.setPercentage(0);
								progressBar.setVisibility(View.VISIBLE);
								// Only INBOX messages pass their id, so only unread messages are
								// marked read on the PBX once they play.
								if ("INBOX".equals(item.getFolder())) {
									onDownloadVoiceUrl(url, savePath, item.getId());
								} else {
									onDownloadVoiceUrl(url, savePath, null);
								}
							} else {
								if ("INBOX".equals(item.getFolder())) {
									playVoiceMail(savePath, item.getId());
								} else
									playVoiceMail(savePath, null);
							}
						}
					});
				}
			} catch (Exception e) {
				playBut.setText("");
				e.printStackTrace();
			}

			checkContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
			callerName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						VoiceMailItem item = (VoiceMailItem) (v
								.getTag());
						int callType = CallTypeDialog.DLG_CALLLIST_HISTORY;
						String callerid = item.getCallerid();
						// The extension is the text between < and >, e.g. "Desk" <201> gives 201.
						String extension = callerid.substring(
								callerid.indexOf("<") + 1,
								callerid.indexOf(">"));
						// The name runs from after the opening quote to two characters before <,
						// e.g. "Desk" <201> gives Desk.
						String name = callerid.substring(1,
								callerid.indexOf("<") - 2);

						try {
							ColleaguesDataSource ds = App.getInstance().getObserverService().getColleaguesDataSource();
							Colleague col = ds.getColleague(LinphoneUtils.getUsernameFromAddress(extension));
							ColleaguePresence presence = ds.getColleaguePresence(col);
							if (presence != null) {
								String show = presence.getDeviceShow();
								// a ringing colleague gets the pickup dialog
								if (show != null && show.equals("ringing")) {
									callType = CallTypeDialog.DLG_CALLLIST_PICK_UP_HISTORY;
								}
							}
						} catch (Exception e) {
						}

						final CallTypeDialog confirmationDialog = new CallTypeDialog(
								VoiceMailFragment.this.getActivity(),
								callType);

						confirmationDialog.setContactName(name);
						confirmationDialog.setCallTo(extension);
						confirmationDialog.setCallToAlt(extension);
						confirmationDialog
								.setOnDialogClickListener(VoiceMailFragment.this);
						confirmationDialog.show();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callerName.setSelected(true);
				}
			}, 1000);

			return view;
		}
	}

	/**
	 * Failures in preparing or starting fall to stopVoiceMail, which releases whatever was set up;
	 * the final post redraws the list in either case so the play and stop glyphs are right.
	 */
	private void playVoiceMail(String path, final String id) {
		try {
			if (id != null) {
				if (mVMCache != null) {
					for (VoiceMailItem item : mVMCache) {
						if (id.equals(item.getId())) {
							// The local copy is moved to Old at once, while the PBX is told on a
							// separate thread so playback is not held up by the network.
							item.setFolder("Old");
							break;
						}
					}
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> list = new ArrayList<String>();
						list.add(id);
						PbxHelper.voiceMailMarkRead(list);
					}
				}).start();
			}
			// stopVoiceMail clears currentPlayFile, so the path must be stored after it, not
			// before.
			stopVoiceMail();
			currentPlayFile = path;
			mVoicePlayer = new MediaPlayer();
			mVoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopVoiceMail();
				}
			});
			mVoicePlayer.setAudioStreamType(AudioManager.STREAM_RING);
			if (path.startsWith("content://"))
				mVoicePlayer.setDataSource(getActivity(), Uri.parse(path));
			else {
				// The player is given the file descriptor, and the stream is closed after
				// setDataSource has been called.
				FileInputStream fis = new FileInputStream(path);
				mVoicePlayer.setDataSource(fis.getFD());
				fis.close();
			}
			mVoicePlayer.prepare();

			// Playback goes to a Bluetooth headset when that source is on and not already routed.
			if (LinphoneActivity.isBTSourceOn() && !BluetoothManager.getInstance().isUsingBluetoothAudioRoute())
				BluetoothManager.getInstance().routeAudioToBluetooth(true);
			mVoicePlayer.start();
			LinphoneManager.getInstance().startMicroPhone();

		} catch (Exception e) {
			stopVoiceMail();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					((VoiceMailAdapter) listView.getAdapter()).notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Does nothing to the audio route when no player exists, but always clears currentPlayFile.
	 */
	public void stopVoiceMail() {
		currentPlayFile = null;
		if (mVoicePlayer != null) {
			// Bluetooth SCO is turned off only when no call is active, so stopping a message does
			// not take audio away from a call.
			if (LinphoneManager.getCallsNb() <= 0) {
				if (BluetoothManager.getInstance().isUsingBluetoothAudioRoute())
					BluetoothManager.getInstance().disableBluetoothSCO();
			}
			LinphoneManager.getInstance().stopMicroPhone();
			mVoicePlayer.stop();
			mVoicePlayer.release();
			mVoicePlayer = null;
			// The redraw is posted because this runs from the completion listener and from worker
			// threads in reloadVM.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						((VoiceMailAdapter) listView.getAdapter()).notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * A player exists only between playVoiceMail and stopVoiceMail, so this reads as playing.
	 */
	private boolean isPlayVoiceMail() {
		return mVoicePlayer != null;
	}

	@Override
	public void onCallClick(int dlgResult, String callTo) {
		// Callback from the row's CallTypeDialog: a contact result dials over VoIP or GSM
		// depending on the global call type.
		if (dlgResult == CallTypeDialog.DLG_RES_CONTACT) {
			if (LinphoneActivity.callTypeVOIP) {
				LinphoneActivity.instance()
						.setAddressGoToDialerAndCall(
								LinphoneUtils.getUsernameFromAddress(callTo),
								callTo, null);
			} else {
				LinphoneActivity.instance().gsmCall(
						LinphoneUtils.getUsernameFromAddress(callTo), callTo,
						null);
			}

		} else if (dlgResult == 2) {
			// Result 2 dials the extension with the pickup* prefix to take over the ringing call.
			LinphoneActivity.instance().setAddressGoToDialerAndCall(
					"pickup*" + LinphoneUtils.getUsernameFromAddress(callTo), callTo,
					null);
		}
	}

	@Override
	public void onClickEvent(int calltype, int eventID) {

	}

	/**
	 * Only ids whose value is true are returned, since unchecked rows stay in the map with false.
	 */
	private List<String> getSelectedItem() {
		List<String> listSelected = new ArrayList<String>();
		for (String key : selectMap.keySet()) {
			try {
				if (selectMap.get(key))
					listSelected.add(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return listSelected;
	}

	private void removeSelected() {
		// The PBX request runs on its own thread; the reload is then posted back to the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PbxHelper.voiceMailDelete(getSelectedItem());
				reloadAfterChange();
			}
		}).start();
	}

	private void markReadSelected() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PbxHelper.voiceMailMarkRead(getSelectedItem());
				reloadAfterChange();
			}
		}).start();
	}

	/**
	 * Shows the PBX's list again once it has changed it.
	 */
	private void reloadAfterChange() {
		// updateFragment touches views, so it is posted to the main thread rather than run on the
		// worker thread that called this.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateFragment(false);
			}
		});
	}

	/**
	 * A null mVMCache throws inside the loop, which leaves the map empty and both buttons
	 * disabled.
	 */
	private void selectAllItem() {
		selectMap.clear();
		try {
			for (VoiceMailItem vm : mVMCache) {
				selectMap.put(vm.getId(), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		updatePage(true);
	}

	/**
	 * Clearing the map removes every row's entry; the symbol is set here too, alongside the header
	 * checkbox's own listener.
	 */
	private void deSelectAllItem() {
		selectMap.clear();
		if (gCheck.isChecked()) {
			gCheck.setChecked(false);
			gCheck_symbol.setText("\uf096");
		}
		updatePage(true);
	}

	/**
	 * updateList=false is used from row listeners, where the row has already redrawn itself and a
	 * full notify would rebind every visible row.
	 */
	private void updatePage(boolean updateList) {
		if (updateList) {
			try {
				((VoiceMailAdapter) listView.getAdapter()).notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		markRead.setTextColor(getResources().getColor(R.color.text_light_gray));
		markRead.setEnabled(false);
		remove.setTextColor(getResources().getColor(R.color.text_light_gray));
		remove.setEnabled(false);
		// Both buttons start disabled and are enabled as soon as one selected id is found; an
		// empty map leaves them disabled.
		for (String key : selectMap.keySet()) {
			try {
				if (selectMap.get(key)) {
					markRead.setTextColor(getResources().getColor(R.color.text_contrast));
					markRead.setEnabled(true);
					remove.setTextColor(getResources().getColor(R.color.text_contrast));
					remove.setEnabled(true);
					break;
				}
			} catch (Exception e) {
			}
		}
	}
}
