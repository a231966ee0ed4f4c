package org.linphone;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.PbxHelper;
import com.belribex.cti2.R;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.mediastream.Log;

/**
 * The call-history tab: the PBX's call history, newest first as the PBX gives it. A row calls
 * the other party back.
 */
public class HistorySimpleFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static HistorySimpleFragment instance;

	private ListView historyList;
	private TextView noCallHistory;
	private HistoryAdapter adapter = new HistoryAdapter();
	private Handler handler = new Handler();
	private Thread loadThread;

	public static HistorySimpleFragment instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		View view = inflater.inflate(R.layout.history_simple, container, false);
		historyList = (ListView) view.findViewById(R.id.historyList);
		noCallHistory = (TextView) view.findViewById(R.id.noCallHistory);
		historyList.setAdapter(adapter);
		historyList.setOnItemClickListener(this);
		showLogs(adapter.logs);
		reloadHistoryUpdateCacheAsync();
		return view;
	}

	@Override
	public void onDestroyView() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroyView();
	}

	/**
	 * Forgets the shown history (the account changed).
	 */
	public void clear() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showLogs(new ArrayList<SyntheticCallLog>());
			}
		});
	}

	public void reloadHistoryUpdateCacheAsync() {
		if (loadThread != null && loadThread.isAlive()) {
			return;
		}
		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<SyntheticCallLog> logs = PbxHelper.getCallLogs();
					handler.post(new Runnable() {
						@Override
						public void run() {
							showLogs(logs);
						}
					});
				} catch (Exception e) {
					Log.e("Call history not loaded", e);
				}
			}
		});
		loadThread.start();
	}

	private void showLogs(List<SyntheticCallLog> logs) {
		adapter.logs = logs;
		adapter.notifyDataSetChanged();
		if (noCallHistory != null) {
			noCallHistory.setVisibility(logs.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private static LinphoneAddress getOtherParty(SyntheticCallLog log) {
		return log.getDirection() == CallDirection.Incoming ? log.getFrom() : log.getTo();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SyntheticCallLog log = adapter.getItem(position);
		LinphoneAddress address = getOtherParty(log);
		if (address != null && LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().setAddresGoToDialerAndCall(address.getUserName(), log.getName(), null);
		}
	}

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
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_cell_simple, parent, false);
			}
			SyntheticCallLog log = getItem(position);
			LinphoneAddress address = getOtherParty(log);
			String number = address != null ? address.getUserName() : "";
			String name = log.getName() != null && log.getName().length() > 0 ? log.getName() + " (" + number + ")" : number;
			((TextView) view.findViewById(R.id.sipUri)).setText(name);
			((TextView) view.findViewById(R.id.date)).setText(log.getStartDate());
			int direction = R.string.call_state_outgoing;
			if (log.getStatus() == LinphoneCallLog.CallStatus.Missed) {
				direction = R.string.call_state_missed;
			} else if (log.getDirection() == CallDirection.Incoming) {
				direction = R.string.call_state_incoming;
			}
			((TextView) view.findViewById(R.id.callDirection)).setText(direction);
			return view;
		}
	}
}
