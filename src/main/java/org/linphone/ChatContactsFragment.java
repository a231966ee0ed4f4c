/*
 * Shows the colleagues returned by the messages data source as a paged grid of DrawGridView pages
 * and keeps each cell's presence indicator current. onCreateView, onResume and onRosterUpdated
 * call onFkUpdated, which posts a LoadRecentMessagesTask. That task fetches the colleague map in
 * the background and hands it to onRecentMessagesLoaded, which builds the item list, starts
 * presence-polling threads and calls updateGrid to spread the items over the pooled pages of
 * ChatContactsPagerAdapter. Presence and avatar callbacks find the matching cell and redraw it.
 * Static helpers turn a ColleaguePresence into icons and text, and onNotifyPresenceReceived turns
 * presence notes from LinphoneFriends into ColleaguePresence states. messagesLoadTask being
 * non-null is what keeps a second load from starting.
 */
package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belribex.cti.App;
import com.belribex.cti.ObserverFragment;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesListener;
import com.belribex.cti.data.Message;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.util.SectionListItem;
import com.belribex.cti2.R;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.PresenceModel;
import org.linphone.core.PresenceNote;
import org.linphone.ui.DrawGridView;
import org.xmlpull.v1.XmlPullParser;

public class ChatContactsFragment extends ObserverFragment implements AdapterView.OnItemClickListener, ColleaguesListener, View.OnClickListener, CallTypeDialog.OnDialogClickListener {
	private static final String TAG = "MessagingFragment";

	/**
	 * Set in onCreateView and onResume and cleared in onPause, so it is non-null only while the
	 * fragment is resumed; onNotifyPresenceReceived relies on this to choose between redrawing the
	 * grid and only caching presence. instanceAlt is cleared only in onDestroy.
	 */
	public static ChatContactsFragment instance = null;
	public static ChatContactsFragment instanceAlt = null;
	private View empty, globalView;
	/**
	 * Non-null from the moment a load is started until onRecentMessagesLoaded or onResume resets
	 * it; onFkUpdated starts a new task only while it is null, so at most one load runs at a time.
	 */
	private LoadRecentMessagesTask messagesLoadTask;
	private boolean isTransfer = false;

	private Handler handler = new Handler();
	/**
	 * When set, doInBackground returns this map as it is instead of querying the messages data
	 * source.
	 */
	private HashMap<Colleague, Message> findRoster = null;
	/**
	 * One SectionListItem per loaded colleague, in the iteration order of the loaded map;
	 * updateGrid slices it into pages.
	 */
	private List<SectionListItem> items = null;
	private LayoutInflater globalInflater;
	/**
	 * Counts the presence-polling threads started by onRecentMessagesLoaded; each is counted
	 * before it starts and uncounted when it ends, which keeps at most 500 running.
	 */
	private final AtomicInteger waitUpdateStatusThreadsCount = new AtomicInteger();

	protected static final SimpleDateFormat SECTION_DATE_FORMAT = new SimpleDateFormat("d MMM, EEEE");
	protected static final SimpleDateFormat WHEN_DATE_FORMAT = new SimpleDateFormat("HH:mm");
	private ViewPager listPager; 
	
	/**
	 * Layouts as columns by rows: SCHEME_4X10 holds 40 cells per page, SCHEME_3X6 holds 18 and
	 * SCHEME_2X2 holds 4; gridScheme keeps the one picked by the last updateGrid and is 0 before
	 * the first.
	 */
	private final static int SCHEME_4X10 = 1;
	private final static int SCHEME_3X6 = 2;
	private final static int SCHEME_2X2 = 3;
	private int gridScheme = 0;
	
	/**
	 * Hides the roster loading progress 10 seconds after a load finishes; onFkUpdated cancels it
	 * when a new load begins.
	 */
	private Timer progressTimer = null;
	private ChatContactsPagerAdapter slidePAdapter= new ChatContactsPagerAdapter();
	/**
	 * Becomes true after the first onRosterUpdated, so later roster updates do not reload the grid
	 * until clearListKeys resets it.
	 */
	private boolean isUpdatedRoster = false;

	/**
	 * Makes the next onRosterUpdated refresh the history cache and reload the grid again.
	 */
	public void clearListKeys(){
		isUpdatedRoster = false;
	}
	/**
	 * While true, a calltype 0 click in onCallClick transfers the current call instead of
	 * dialling; it is cleared once a transfer is made.
	 */
	public void setTransfer(boolean val){
		isTransfer = val;
	}
	/**
	 * @return null if not yet created
	 *  */
	public static final ChatContactsFragment instance() {
		return instance;
	}

	/**
	 * @return null if not yet created
	 *  */
	public static final ChatContactsFragment instanceAlt() {
		return instanceAlt;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		globalView = inflater.inflate(R.layout.chat_contact_list, container, false);
		// The pager adapter inflates its page layouts with this inflater.
		globalInflater = LayoutInflater.from(globalView.getContext());

		instance = this;
		instanceAlt = this;
		listPager = (ViewPager) globalView.findViewById(R.id.listPager);
		// Keeps up to three pages on each side of the current one attached, so neighbouring grids
		// stay built while swiping.
		listPager.setOffscreenPageLimit(3);
		empty = globalView.findViewById(R.id.empty);

		LinphoneService.instance().removeMessageNotification();

		// Starts the first load; the task itself is only created 50 ms later, on the main handler.
		onFkUpdated();
		
		return globalView;
	}

	@Override
	public void onPause() {
		// Only instance is cleared here; instanceAlt still points to the paused fragment until
		// onDestroy.
		instance = null;
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		try {
			// Exceptions are swallowed, for example when the observer service was never bound and
			// onReady never registered this listener.
			observerService.getColleaguesDataSource().removeListener(this);
		} catch (Exception e) {
			
		}
		instance = null;
		instanceAlt = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		instanceAlt = this;
		// A task cancelled in onPauseAndBounded never reaches onPostExecute, because AsyncTask
		// calls onCancelled instead. messagesLoadTask would therefore stay non-null and block
		// every later onFkUpdated, so it is dropped here and the load is started again.
		if (messagesLoadTask != null && messagesLoadTask.isCancelled()) {
			messagesLoadTask = null;
			onFkUpdated();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onReady() {
		super.onReady();
		// Registers for presence, avatar and roster callbacks once the observer service is ready;
		// onDestroy removes the registration.
		observerService.getColleaguesDataSource().addListener(this);
	}

	@Override
	public void onPauseAndBounded() {
		// Cancelling with interruption wakes a task that is sleeping while it waits for the
		// service; onResume detects the cancelled task and reloads.
		if (messagesLoadTask != null && !messagesLoadTask.isCancelled())
			messagesLoadTask.cancel(true);
		super.onPauseAndBounded();
	}

	/**
	 * Rebuilds items from the keys of the loaded map and redraws the grid; the Message values are
	 * not read. onClearList calls this with an empty map, which empties the grid and shows the
	 * empty view.
	 */
	private void onRecentMessagesLoaded(final HashMap<Colleague, Message> recent) {

		// When the fragment is leaving, the result is dropped, but the task is still cleared so a
		// later onFkUpdated can start a new load.
		if (isDetached() || isRemoving()) {
			this.messagesLoadTask = null;
			return;
		}

		items = new ArrayList<SectionListItem>(0);

		for (final Colleague col : recent.keySet()) {
			Log.i("LIST_UPDATE", col.toString());
			items.add(new SectionListItem(col, "", false));

            // Polls the colleagues data source for this colleague's presence once a second, up to
            // 30 tries (about 30 s). The first non-null presence is stored in
            // LinphoneManager.lastPresence under the extension, and any exception ends the polling
            // early.
            Thread syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 30; i++) {
                        try {
							ColleaguePresence presence = observerService.getColleaguesDataSource().getColleaguePresence(col);
                            if (presence != null) {
								if (presence != null)
									LinphoneManager.lastPresence.put(col.getExtension(), presence);
								break;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						} catch (Exception e) {
							break;
						} 
                    }

					// Reached on every exit from the loop, which balances the increment made
					// before the thread was started.
					waitUpdateStatusThreadsCount.decrementAndGet();
                }
            });
            // getAndIncrement reserves a slot before checking it; when 500 threads are already
            // counted, the thread is not started and the slot is given back. For example, with 500
            // running the call returns 500, so the counter goes to 501 and straight back to 500.
            if (waitUpdateStatusThreadsCount.getAndIncrement() < 500)
                syncThread.start();
            else
                waitUpdateStatusThreadsCount.decrementAndGet();
        }
		// Runs without waiting for the polling threads; presence that arrives later reaches the
		// cells through lastPresence and onPresenceChanged.
		updateGrid();
		this.messagesLoadTask = null;
	}

	private void updateGrid() {
		updateGrid(false);

	}

	/**
	 * Picks a grid scheme from the BLF-per-page preference and the item count, resizes the
	 * adapter's page pool, refills every page and then reattaches the adapter. The whole body is
	 * guarded, so a failure only prints a stack trace.
	 */
	private void updateGrid(boolean isRound) {
		try {
			
			// Read before setAdapter, which resets the pager, so that the position can be restored
			// afterwards.
			int curPage = listPager.getCurrentItem();
			
			if(slidePAdapter == null)
				slidePAdapter= new ChatContactsPagerAdapter();
			
			// Before the pager has been laid out its height is 0 and nothing is rebuilt; items are
			// kept for a later call.
			if (listPager.getHeight() > 0){
				int columnCount = 3;
				int rowCount = 6;
				int BLFPerPage = 40;
				try {
					// Falls back to 40 when the preferences cannot be read.
					BLFPerPage = LinphonePreferences.instance().getBLFPerPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 4×10 is the default. A preference of 4 gives 2×2 for up to 12 items and 3×6 for
				// 13 to 18. A preference of 18 gives 3×6 for up to 54 items. Any other value gives
				// 3×6 for up to 18 items. Larger lists stay on 4×10; for example, a preference of
				// 18 with 60 items gives 4×10.
				gridScheme = SCHEME_4X10;
				if (BLFPerPage == 4){
					if(items.size() <= 12){
						gridScheme = SCHEME_2X2;
						columnCount = 2;
						rowCount = 2;
					} else if(items.size() <= 18){
						gridScheme = SCHEME_3X6;
						columnCount = 3;
						rowCount = 6;
					}
				} else if (BLFPerPage == 18){
					if(items.size() <= 54){
						gridScheme = SCHEME_3X6;
						columnCount = 3;
						rowCount = 6;
					}
				}else {
					if(items.size() <= 18){
						gridScheme = SCHEME_3X6;
						columnCount = 3;
						rowCount = 6;
					}
				}
				// The branches above set columnCount and rowCount only for the smaller schemes, so
				// 4×10 is applied here.
				if (gridScheme == SCHEME_4X10) {
					columnCount = 4;
					rowCount = 10;
				}
				// Ceiling division: 45 items in 4×10 need ceil(45/40) = 2 pages, 12 items in 2×2
				// need 3 pages, and 0 items need 0 pages.
				int pagesCount = (int) Math.ceil((float) items.size()
						/ (columnCount * rowCount));
				// Grows or trims the pooled page views to pagesCount; trimming is skipped until
				// the adapter has seen a container.
				slidePAdapter.setCount(pagesCount);
				org.linphone.mediastream.Log.i("pagesCount: " + pagesCount);
				for (int i = 0; i < pagesCount; i++) {
					DrawGridView messagesList = slidePAdapter.getViewGrid(i);
					messagesList.setObserverService(observerService);
					// Every page is emptied and refilled from its own slice, so cells from an
					// earlier list do not remain.
					messagesList.itemsClear();

					int itemsCount;
					// Page i gets items from i*itemsCount up to (but not including)
					// i*itemsCount+itemsCount, cut off at the end of the list; for example, 3×6
					// page 2 gets items 36 to 53. setGridSize receives rows, then columns, which
					// match rowCount and columnCount above.
					if (gridScheme == SCHEME_2X2) {
						itemsCount = 4;

						for (int n = i * itemsCount; n < i * itemsCount
								+ itemsCount && n < items.size(); n++) {
							messagesList.addItems(items.get(n));
						}

						messagesList.setGridSize(2, 2);
					} else if (gridScheme == SCHEME_3X6) {
						itemsCount = 18;

						for (int n = i * itemsCount; n < i * itemsCount
								+ itemsCount && n < items.size(); n++) {
							messagesList.addItems(items.get(n));
						}

						messagesList.setGridSize(6, 3);
					} else {
						itemsCount = 40;

						for (int n = i * itemsCount; n < i * itemsCount
								+ itemsCount && n < items.size(); n++) {
							messagesList.addItems(items.get(n));
						}
						messagesList.setGridSize(10, 4);
					}
				}
				if (items.size() > 0)
					empty.setVisibility(View.GONE);
				else
					empty.setVisibility(View.VISIBLE);
				
				
				// Reattaching the adapter makes the pager rebuild its pages, and getItemPosition
				// maps each pooled view back to its index.
				listPager.setAdapter(slidePAdapter);
				// An activity page below 2 jumps to the first grid page and one above 2 jumps to
				// the last attached page view; at exactly 2 the earlier position is kept.
				if(LinphoneActivity.instance().getCurrentPage() < 2 )
					curPage = 0;
				if(LinphoneActivity.instance().getCurrentPage() > 2 )
					curPage = listPager.getChildCount() - 1;
				// The position is restored only if that many page views are attached.
				if(listPager.getChildCount() > curPage)
					listPager.setCurrentItem(curPage, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Exceptions are ignored, for example when onCreateView has not yet set listPager.
	 */
	public void setFirstPage()
	{
		try {
			if (listPager.getCurrentItem() > 0)
				listPager.setCurrentItem(0, false);
		} catch (Exception e) {}
	}

	/**
	 * Uses the number of attached page views, not the adapter count, to work out the last index.
	 */
	public void setLastPage()
	{
		try {
			if (listPager.getCurrentItem() < (listPager.getChildCount() - 1))
				listPager.setCurrentItem(listPager.getChildCount() - 1, false);
		} catch (Exception e) {}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	//**********************COLLEAGUES LISTENER

	@Override
	public void onSubscriptionsChanged(List<Colleague> colleagues) {
	}

	@Override
	public void onPresenceChanged(Colleague colleague, ColleaguePresence presence) {
		// A null colleague is logged with a stack trace and otherwise ignored.
		if (colleague == null) 
			try {
				// Throwing and then catching creates an exception only so that the log shows the
				// current call stack.
				throw new Exception();
			} catch (Exception e) {
				Log.e(TAG, "Colleague is null", e);
				return;
			}
		
		// A null presence leaves the previously cached value in place.
		if (presence != null)
			LinphoneManager.lastPresence.put(colleague.getExtension(), presence);

		// Scans every cell of every page and redraws only the first grid holding this colleague;
		// if any lookup throws, the whole scan stops.
		for (int n = 0; n < slidePAdapter.getCount(); n++) {
			DrawGridView messagesList = slidePAdapter.getViewGrid(n);
			for (int i = 0; i < messagesList.getChildCount(); i++) {
				Object item;
				try {
					item = messagesList.getItemAtPosition(i);
				} catch (Exception e) {
					Log.d(TAG, "Exception in casting", e);
					return;
				}
				if (item instanceof SectionListItem) {
					SectionListItem section = (SectionListItem) item;
					Colleague target = (Colleague) section.item;
					if (colleague.equals(target)) {
						messagesList.invalidate();
						return;
					}
				}
			}
		}
		
	}

	/**
	 * Builds a localized label. For example, an available, away presence with an until time T and
	 * status S gives the away text, then " - ", then the until word, T and S.
	 */
	protected String getColleagueStatusText(ColleaguePresence presence) {

		String show;
		if (presence == null)
			show = getString(R.string.presence_offline);
		else {

			String status = presence.getStatus();
			String until = presence.getFormattedUntilDate();

			// Away is checked before DND; each then picks its online or offline variant from
			// isAvailable.
			if (presence.isAway()) {
				show = getString(presence.isAvailable() ? R.string.presence_away : R.string.presence_offline_away);
			} else if (presence.isDND()) {
				show = getString(presence.isAvailable() ? R.string.presence_dnd : R.string.presence_offline_dnd);
			} else {
				show = getString(presence.isAvailable() ? R.string.presence_online : R.string.presence_offline);
			}

			if (until != null)
				until = getString(R.string.until) + " " + until;

			if (status != null && until != null)
				show += " - " + until + " " + status;
			else if (status != null)
				show += " - " + status;
			else
				if (until != null)
					show += " - " + until;

		}
		return show;
	}

	/**
	 * Returns true when a presence-specific icon was set. A null or unmatched presence sets the
	 * offline icon and returns false, so callers can hide the indicator. The numeric state is
	 * checked before the away, DND and mur flags, so states 0 to 2 from onNotifyPresenceReceived
	 * always get the green, red or yellow icons.
	 */
	public static boolean applyColleagueStatusIcon(ColleaguePresence presence, TextView statusImgView, TextView background) {
		boolean applied=false;
		if (presence == null)
			LinphoneActivity.presenceOffline(statusImgView);
		else if(presence.state==1)
		{
			LinphoneActivity.presenceOnlineRed(statusImgView);
			applied=true;
		}else if(presence.state==0)
		{
			LinphoneActivity.presenceOnline(statusImgView);
			applied=true;
		}else if(presence.state==2)
		{
			LinphoneActivity.presenceOnlineYellow(statusImgView);
			applied=true;
		}
		else if (presence.isAway()) {
			LinphoneActivity.presenceAway(statusImgView, presence.isAvailable());
			applied=true;
		} else if (presence.isDND())
		{
			LinphoneActivity.presenceDnd(statusImgView, presence.isAvailable());
			applied=true;
		}else if (presence.isMur())
		{
			// The mur icon is drawn with the background glyph hidden.
			if(background.getVisibility()==View.VISIBLE)background.setVisibility(View.INVISIBLE);
			LinphoneActivity.presenceMur(statusImgView, presence.isAvailable());
			applied=true;
		}
		else
			LinphoneActivity.presenceOffline(statusImgView);
		
		return applied;
	}

	/**
	 * Uses the same scan as onPresenceChanged and sets the bitmap on the first cell holding this
	 * colleague.
	 */
	@Override
	public void onAvatarChanged(Colleague colleague, Bitmap avatar) {

		for (int n = 0; n < slidePAdapter.getCount(); n++) {
			DrawGridView messagesList = slidePAdapter.getViewGrid(n);
			for (int i = 0; i < messagesList.getChildCount(); i++) {
				Object item;
				try {
					item = messagesList.getItemAtPosition(i);
				} catch (Exception e) {
					Log.d(TAG, "Exception in casting", e);
					return;
				}
				if (item instanceof SectionListItem) {
					SectionListItem section = (SectionListItem) item;
					Colleague target = (Colleague) section.item;
					if (colleague.equals(target)) {
						messagesList.setAvatarImage(i, avatar);
						return;
					}
				}
			}
		}

	}

	//**********************END OF COLLEAGUES LISTENER

	public static String statusMessageBuilder(ColleaguePresence presence) {
		// Joins parts with ", ". The until date is added only when the colleague is available, is
		// away or DND and has an until value; the status is added only when available; the
		// location address is added in every case. For example: "until: X, busy, Office". The
		// presence must be non-null, since it is dereferenced at once.
		String out = "";

		if (presence.isAvailable()) {
			if ((presence.isAway() || presence.isDND()) && presence.getUntil() != null) {

				if (out.length()>0)
					out += ", ";

				out += "until: " + presence.getFormattedUntilDate3();
			}
			if (presence.getStatus()!=null) {

				if (out.length()>0)
					out += ", ";

				out += presence.getStatus();
			}
		} 

		if (presence.getLocation()!=null && presence.getLocation().getAddress()!=null && presence.getLocation().getAddress().length()>0) {

			if (out.length()>0)
				out += ", ";

			out += presence.getLocation().getAddress();
		}

		return out;
	}

	/**
	 * Resets both views to visible, a white background glyph and no animation, then picks an
	 * indicator from the chat connection and the presence state.
	 */
	public static void updateStatus(TextView statusBackground, TextView statusLed2, ColleaguePresence lpresence, Context context) {
		statusLed2.setVisibility(View.VISIBLE);
		statusBackground.setVisibility(View.VISIBLE);
		statusBackground.setText("\uf111");
		statusBackground.setTextColor(Color.WHITE);
		// The views are reused, so a ringing animation started earlier would otherwise keep
		// playing.
		statusBackground.clearAnimation();
		if (!LinphoneManager.isChatOnline || lpresence == null)  {
			// Given null, applyColleagueStatusIcon sets the offline icon and returns false, so
			// both views end up hidden here.
			if (!applyColleagueStatusIcon(null, statusLed2, statusBackground)) {
				statusLed2.setVisibility(View.INVISIBLE);
				statusBackground.setVisibility(View.INVISIBLE);
			}
		} else {
			if (lpresence.isTalking(context)) {
				statusBackground.setVisibility(View.INVISIBLE);
				LinphoneActivity.presenceTalking(statusLed2);
			} else if (lpresence.isRinging(context)) {
				statusBackground.setText("\u25e3");
				statusBackground.setTextColor(Color.RED);
				LinphoneActivity.presenceIncoming(statusLed2);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.incoming);
				if (animation != null) statusBackground.startAnimation(animation);
			} else {
				if (!applyColleagueStatusIcon(lpresence, statusLed2, statusBackground)) {
					statusLed2.setVisibility(View.INVISIBLE);
					statusBackground.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * True only on the first page when every item fits on one page of the current scheme: up to 40
	 * for 4×10, otherwise up to 18.
	 */
	private boolean isNeedUpdateGrid() {
		boolean ret = false;
		if (items != null && listPager.getCurrentItem() == 0) {
			if (gridScheme == SCHEME_4X10) {
				if (items.size() <= 40)
					ret = true;
			} else {
				if (items.size() <= 18)
					ret = true;
			}
		}
		return ret;
	}

	/**
	 * Moves one page forward with animation; on the last attached page it asks the activity to
	 * select the dialler and wraps back to page 0.
	 */
	public void onScrolling() {
		if (listPager.getChildCount() > (listPager.getCurrentItem() + 1)){
			listPager.setCurrentItem((listPager.getCurrentItem() + 1), true);	
		}
		else
			if (listPager.getChildCount() > 0){
				if (LinphoneActivity.isInstanciated())
					LinphoneActivity.instance().diallerSelect();
				listPager.setCurrentItem(0, true);
			}
	}
	/**
	 * Shows the progress indicator at once and cancels any pending hide. If a load is already
	 * pending, the posted runnable does nothing and the progress stays until that load's timer
	 * hides it. Any failure hides the progress.
	 */
	public void onFkUpdated() {
		Log.d("LIST_UPDATE", "onFkUpdate");
		try {
			if (LinphoneActivity.isInstanciated())
				LinphoneActivity.instance().showRosterLoadingProgress();
			if (progressTimer != null)
				progressTimer.cancel();
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						if (messagesLoadTask == null) {
							messagesLoadTask = new LoadRecentMessagesTask();
							messagesLoadTask.execute();
						}
					} catch (Exception e) {
						if (LinphoneActivity.isInstanciated())
							LinphoneActivity.instance().hideRosterLoadingProgress();
						e.printStackTrace();
					}
				}
			}, 50);
		} catch (Exception e) {
			if (LinphoneActivity.isInstanciated())
				LinphoneActivity.instance().hideRosterLoadingProgress();
			e.printStackTrace();
		}
	}
	/**
	 * Only the first roster update after creation or clearListKeys refreshes the history cache and
	 * reloads the grid; later updates only log.
	 */
	@Override
	public void onRosterUpdated() {
		Log.d("LIST_UPDATE", "onRosterUpdated");
	if (!isUpdatedRoster){
		if (HistorySimpleFragment.isInstanciated())
			HistorySimpleFragment.instance().reloadHistoryUpdateCacheAsync();
		onFkUpdated();
	}
	isUpdatedRoster = true;
	}
	
	/**
	 * Goes through the same detached check as a normal load; exceptions are ignored.
	 */
	public void onClearList() {
		try {
			onRecentMessagesLoaded(new LinkedHashMap<Colleague, Message>());
		} catch (Exception e) {
		}
	}
	private class LoadRecentMessagesTask extends AsyncTask<Void, Void, HashMap<Colleague, Message>> {
		@Override
		protected HashMap<Colleague, Message> doInBackground(Void... voids) {
			HashMap<Colleague, Message> recents = new HashMap<Colleague, Message>();
			try {
				// Waits for the observer service with up to 10 checks 1 s apart. If the service
				// never appears, the empty map is returned and the grid shows its empty view. A
				// cancel that interrupts the sleep ends up in the catch.
				if (findRoster == null) {
					for (int i = 0; i<10; i++) {
						if (observerService != null) {
							recents = observerService.getMessagesDataSource().getFunctionKeys(false);
							Log.i("LIST_UPDATE", "recents: " + recents.size());
							return recents;
						}
						Thread.sleep(1000);
					}
				} else
					recents = findRoster;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return recents;
		}
		@Override protected void onPostExecute(HashMap<Colleague, Message> recent) {
			org.linphone.mediastream.Log.i("onPostExecute(): " + recent.size());
			onRecentMessagesLoaded(recent);
			try {
				// The timer thread posts the hide to the main-thread handler, because views must
				// be touched there, and then cancels its own timer.
				progressTimer = new Timer();
				progressTimer.schedule(new TimerTask() {        
					@Override
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								if (LinphoneActivity.isInstanciated())
									LinphoneActivity.instance().hideRosterLoadingProgress();
							}
						});
						progressTimer.cancel();
					}
				}, 10000);
			} catch (Exception e) {
				if (LinphoneActivity.isInstanciated())
					LinphoneActivity.instance().hideRosterLoadingProgress();
				e.printStackTrace();
			}
		}
	}
	/**
	 * calltype 0 transfers the call or dials it (VoIP or GSM according to callTypeVOIP); 1 opens
	 * the chat; 2 dials the username with the "pickup*" prefix; 3 sends callTo as DTMF on the
	 * current call. Any other value is ignored.
	 */
	@Override
	public void onCallClick(int calltype, final String callTo) {
		if(calltype == 0){
			if(isTransfer){
				LinphoneCore lc = LinphoneManager.getLc();
				// Without a current call nothing happens and isTransfer stays set.
				if (lc.getCurrentCall()!=null) {
					lc.transferCall(lc.getCurrentCall(), callTo);
					isTransfer = false;
					LinphoneActivity.instance().resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
				}
			} else {
				if(LinphoneActivity.callTypeVOIP){
					LinphoneActivity.instance().newOutgoingCallINSD(LinphoneUtils.getUsernameFromAddress(callTo), callTo);
				} else 
					LinphoneActivity.instance().gsmCall(LinphoneUtils.getUsernameFromAddress(callTo), callTo, null);
			}
		}
		else if(calltype == 1){
			LinphoneActivity.instance().showChatDetail(callTo);
		}
		else if(calltype == 2){
			LinphoneActivity.instance().setAddressGoToDialerAndCall("pickup*" + LinphoneUtils.getUsernameFromAddress(callTo), callTo, null);
		} else if (calltype == 3){
			// Runs off the main thread because each character waits 200 ms twice: the local tone
			// plays, is stopped, is sent in-band if a call is still active, and then pauses. "123"
			// takes about 1.2 s. Nothing is sent unless the call is in StreamsRunning.
			Thread syncThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						LinphoneCore lc = LinphoneManager.getLc();
						LinphoneCall curCall = lc.getCurrentCall();
						if( curCall != null && curCall.getState() == LinphoneCall.State.StreamsRunning) {
							for (int i=0; i<callTo.length(); i++) {
								LinphoneManager.getInstance().playDtmf(globalView.getContext().getContentResolver(),
										callTo.charAt(i));
								Thread.sleep(200);
								lc.stopDtmf();
								if(lc.isIncall())
									lc.sendDtmf(callTo.charAt(i));
								Thread.sleep(200);
							}
						}
						return;
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			syncThread.start();
		}
	}
	@Override
	public void onClickEvent(int calltype, int event) {
	}
	/**
	 * Fetches the function-key map fresh on each call and searches it for an extension equal to
	 * the given username; returns null when none matches or the data source fails.
	 */
	private  static Colleague findColleague(String uri){
		try {
			HashMap<Colleague, Message> recents = App.getInstance().getObserverService().getMessagesDataSource().getFunctionKeys(false);
			for(Colleague col : recents.keySet()){
				if(uri.equals(col.getExtension())){
					return col;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	/**
	 * Works through LinphoneManager.functionalKeyStatList from index 0. An entry whose note maps
	 * to a known state and matches a colleague is removed, and the next entry is read at the same
	 * index. The loop stops at the first entry missing a model, note content or address, at one
	 * without a matching colleague, or at one with an unknown state; an entry with no note is
	 * removed and then the loop stops.
	 */
	public static void onNotifyPresenceReceived(){
		for(int i = 0 ; LinphoneManager.functionalKeyStatList.size()> 0; i++){
			LinphoneFriend lf = LinphoneManager.functionalKeyStatList.get(i);
			if(lf == null)
				break;
			PresenceModel pm = lf.getPresenceModel();
			if(pm == null)
				break;
			PresenceNote note = pm.getNote(null);
			if(note == null) {
			    LinphoneManager.functionalKeyStatList.remove(i);
			    i--;
	            break;
			}
			String content = note.getContent();
			if(content == null)
				break;
			LinphoneAddress address = lf.getAddress();
			if(address == null)
				break;
			String uri = address.asString();
			if(uri == null)
				break;
			org.linphone.mediastream.Log.i("uri: " + uri);
			String adr = LinphoneUtils.getUsernameFromAddress(uri);
			Colleague col = findColleague(adr);
			if(col != null){
				LinphoneManager.functionalKeyStatList.remove(i);
				i--;
				// The state is mapped as follows: "early" gives 1 for usernames starting with
				// "cg_" and 2 otherwise, "confirmed" gives 1 and "terminated" gives 0.
				String val = ChatContactsFragment.getValFromTag(content, "state");
				if(val != null){
					int presType = -1;
					if(val.equals("early") && adr.startsWith("cg_"))
						presType = 1;
					else if(val.equals("early"))
						presType = 2;
					else if(val.equals("confirmed"))
						presType = 1;
					else if(val.equals("terminated"))
						presType = 0;
					if(presType >= 0){
						ColleaguePresence pres = new ColleaguePresence(presType);
						// While the fragment is resumed, onPresenceChanged both caches the
						// presence and redraws the cell; otherwise the presence is only cached.
						if(instance != null)
							instance.onPresenceChanged(col, pres);
						else
							LinphoneManager.lastPresence.put(col.getExtension(), pres);
					} else
						break;
				} else 
					break;
			} else
				break;
		}
	}
	/**
	 * Returns the first text event seen after the first start tag named tag; for example,
	 * "<x><state>confirmed</state></x>" gives "confirmed". The flag is never reset, and a parse
	 * error returns whatever was found so far, or null.
	 */
	private static String getValFromTag(String content, String tag){
		String foundTagVal = null;
		try {
		    XmlPullParser   xpp = Xml.newPullParser();
		    org.linphone.mediastream.Log.i(content);
		    xpp.setInput(new StringReader(content));
		    boolean isFoundTag = false;
		    while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
		        switch (xpp.getEventType()) {
		            case XmlPullParser.START_DOCUMENT:
		            	break;
		            case XmlPullParser.START_TAG:
		                if(tag.equals(xpp.getName())){
		                	isFoundTag = true;
		                }
		                String tmp = "";
		                for(int i = 0; i < xpp.getAttributeCount(); i++) {
		                    tmp += xpp.getAttributeName(i) + " = " + 
		                    xpp.getAttributeValue(i) + ", ";
		                }
		                if (!TextUtils.isEmpty(tmp)) {

		                }
		                break;
		            case XmlPullParser.TEXT:
		            	if(isFoundTag && foundTagVal == null){
		            		foundTagVal = xpp.getText(); 
		            	}
		                break;

		            case XmlPullParser.END_TAG:
		            	break;
		        }
		        xpp.next();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return foundTagVal;
	}
	
	
    
    
	/**
	 * Keeps one pooled view per page and reuses it across rebuilds; gContainer remembers the pager
	 * so setCount can detach pages it trims.
	 */
	private class ChatContactsPagerAdapter extends PagerAdapter
	{
		private ArrayList<View> views = new ArrayList<View>();
		ViewGroup gContainer = null;
		/**
		 * A view still in the pool keeps its index; a trimmed view gets POSITION_NONE so the pager
		 * drops it.
		 */
		@Override
		public int getItemPosition(Object object) {
			int index = views.indexOf (object);
			if (index == -1)
				index = POSITION_NONE;
			return index;
		}
		public void setCount(int val)
		{
			// Growing inflates new pages at the end; shrinking removes pages from the end and
			// detaches each from the container.
			if (views.size() < val) {
				int addCount = val-views.size();
				for (int i=0; i<addCount; i++) {
					views.add(globalInflater.inflate(R.layout.chat_contact_list_page, null, false));
				}
			} 
			else
				if (views.size() > val) {
					if (gContainer == null)
						return;
					int removeCount = views.size()-val;
					for (int i=0; i<removeCount; i++) {
						View v = views.get(views.size()-1);
						gContainer.removeView(v);
						views.remove(views.size()-1);
					}
				}
		}

		/**
		 * Attaches the pooled view of the position unless it is still attached.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			gContainer = container;
			// Check if this view can be re-used
			View v = views.get(position);
			// A page is added only once; since destroyItem never removes views, a page that is
			// still attached stays as it is.
			if (v.getParent() == null)
				container.addView(v);
			return(v);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			// Leaves the view attached for reuse by instantiateItem and only records the
			// container.
			gContainer = container;
		}

		@Override    public int getCount()
		{
			return(views.size());
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return(view == object);
		}

		public DrawGridView getViewGrid(int position)
		{
			// Each page layout is expected to hold its DrawGridView under R.id.list.
			return (DrawGridView) views.get(position).findViewById(R.id.list);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}
	}
	
}
