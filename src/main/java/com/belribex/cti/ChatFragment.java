/*
 * Shows the chat screen for one colleague. Stored messages are loaded off the UI thread into a
 * sectioned list adapter. Sent messages and live incoming ones are appended to that list.
 * Delivery, server acknowledgement, typing and presence events from the observer service's data
 * sources update the rows and header. The colleague must be set through setColleague before the
 * view is created, because onCreateView wires nothing without it. Listeners on the message and
 * colleague sources are registered only after the first load, and removed on pause and destroy;
 * static maps keyed by extension carry drafts, sync times and typing times across fragment
 * instances.
 */
package com.belribex.cti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.PbxHelper;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.ColleaguesListener;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessageListener;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.PostIt;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.service.presence.NetworkErrorPresence;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.util.SectionListItem;
import com.belribex.cti2.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.linphone.CallTypeDialog;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.OnKeyListener3x4Mod;
import org.linphone.SelectFileDialog;
import org.linphone.ThreadFileTransfer;
import org.linphone.core.LinphoneAddress;
import org.linphone.ui.CustomTextView;
import org.linphone.ui.ProgressArcView;

/**
 * The fragment is itself the click handler for the send, type, call/copy, back and attach buttons,
 * the text watcher of the input box, and the listener for message and colleague events once
 * onMessagesLoaded has registered it.
 */
public class ChatFragment extends ObserverFragment implements OnClickListener, TextWatcher, MessageListener, ColleaguesListener,  OnFocusChangeListener {
	private static final String TAG = "ChatFragment";
	
	/**
	 * Shared, default-locale formatter for the per-day section header, giving for example "5 Mar,
	 * Tuesday". SimpleDateFormat is not thread-safe, so the background reload works on a clone of
	 * it.
	 */
	protected static final SimpleDateFormat SECTION_DATE_FORMAT = new SimpleDateFormat("d MMM, EEEE");
	/**
	 * Device clock format, set in onCreateView. getView uses it for the time of messages from
	 * today; it stays null when no colleague was set.
	 */
	protected DateFormat WHEN_DATE_FORMAT;
	
	/**
	 * Fragment whose view was created most recently. onDestroy clears it only while it still
	 * points at the fragment being destroyed.
	 */
	static ChatFragment instance = null;
	
	private ListView messagesList;
	private MessagesArrayAdapter<SectionListItem> messagesAdapter;
	private CustomTextView sendTypeImageButton;
	private EditText sendEditText;
	private TextView typing;
	private View typing_container;
	private CustomTextView sendButton;
	private TextView moreImageButton;
	private TextView backButton;
	private View add_file_but;
	private Colleague colleague;
	private TextView collocutorNameTextView;
	/**
	 * Status views that MessagingFragment.updateStatus fills from a presence; a null presence is
	 * passed when the connection is down.
	 */
	private TextView statusImageView2;
	private TextView statusBackground;
	/**
	 * Stays false until onMessagesLoaded attaches an adapter. displayMessage drops messages while
	 * it is false, because there is no adapter to append to.
	 */
	private boolean messagesListReady = false;
	// 1 - text, 2 - post-it
	private int sendType;
	/**
	 * Messages picked by long press, in the order they were picked. A non-empty list means
	 * selection mode: the call button copies, and the back button shows the count and clears the
	 * selection.
	 */
	private List<Message> selectList = new ArrayList<Message>();
	private ClipboardManager clipboard;
	/**
	 * Bubble container height recorded at selection time, keyed by message body. getView reuses it
	 * to size the highlight; messages with identical bodies share one entry.
	 */
	private Map<String,Integer> itemHeightMap = new HashMap<String,Integer>();
	/**
	 * Debounce timer for history reloads; each history batch cancels it and starts a new one.
	 */
	private Timer reloadMesTimerDelay;	
	/**
	 * Makes the unread-count refresh in onResumeAndBounded run once per fragment instance.
	 */
	private boolean isUnreadMessageUpdated = false;
	private  View images_thumbs_container;
	private  GridView images_thumbs;
	private  View images_thumbs_empty;
	private  Runnable hideThumbsImageRunnable;
	/**
	 * Set by a touch on the thumbnail grid so that a hide already requested through
	 * hideTouchThumbsImage is skipped once.
	 */
	private boolean ignoreTouchHide = false;
	/**
	 * Last chat state sent to the colleague. With lastStateComposing it limits "composing" to at
	 * most once per 5 s while the user keeps typing.
	 */
	private ChatState lastState = ChatState.paused;
	private long lastStateComposing = 0;
	/**
	 * Fires 5 s after the last keystroke to send "paused". Each keystroke, a send and onPause
	 * cancel it.
	 */
	private Timer typingSendTimeout;
	/**
	 * Hides the typing indicator when its 20 s window ends.
	 */
	private Timer typingTimeout;
	
	/**
	 * Unsent drafts per extension. They are static so they outlive the fragment: onPause saves the
	 * box text, and onCreateView restores it once and removes it.
	 */
	private static Map<String, String> messagesUnsent = new HashMap<String, String>();
	/**
	 * Time of the last history sync per extension, or per "ALL_HISTORY". syncHistory(Colleague)
	 * does nothing for a key that already holds a positive time.
	 */
	public static Map<String, Long> updateHistoryTime = new HashMap<String, Long>();
	/**
	 * Time at which a colleague was added to the recents list from this screen, keyed by username.
	 */
	public static Map<String, Long> addNewExt = new HashMap<String, Long>();
	
	/**
	 * Last time a "composing" state arrived from each username. updateTyping shows the indicator
	 * while that time is less than 20 s old.
	 */
	public static Map<String,Long> typingMap = new HashMap<String,Long>();
	/**
	 * Handler on the looper of the thread that constructs the fragment. Timer threads, background
	 * threads and delayed view work post through it to reach the views.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Entry point for timer threads. It re-runs updateTyping through the handler so the indicator
	 * views are touched on the handler's thread.
	 */
	public void updateTypingSync(){
		mHandler.post(new Runnable(){
			public void run(){
				updateTyping();
			}
		});
	}
	
	/**
	 * Shows the typing indicator for whatever remains of the 20 s window after the last
	 * "composing", then re-checks itself. Example: the last "composing" came 15000 ms ago, so the
	 * indicator shows and a timer fires in 5000 ms. The re-run finds 20000 ms elapsed and hides
	 * it.
	 */
	private void updateTyping(){
		try{
			if(typing!=null){
				// A username missing from typingMap keeps 0 here, so the elapsed time is huge and
				// the indicator hides.
				long lastTime=0;
				if(typingMap.containsKey(LinphoneUtils.getUsernameFromAddress(colleague.getExtension())))
					lastTime = typingMap.get(LinphoneUtils.getUsernameFromAddress(colleague.getExtension()));
				// Cancelling first keeps at most one pending re-check, whatever the number of
				// calls.
				if(typingTimeout!=null) typingTimeout.cancel();
				if(System.currentTimeMillis()-lastTime<20000){
					if(typing_container.getVisibility()!=View.VISIBLE) typing_container.setVisibility(View.VISIBLE);
					long delay = 20000 - (System.currentTimeMillis()-lastTime);
					if(delay>0){
						typingTimeout = new Timer();
						typingTimeout.schedule(new TimerTask(){
							@Override
							public void run() {
								try{
									this.cancel();
									updateTypingSync();
								}catch(Exception e){}						
							}
			            }, delay);
					}
				}else{
					// INVISIBLE keeps the indicator's layout space, so the list does not jump when
					// typing stops.
					if(typing_container.getVisibility()!=View.INVISIBLE) typing_container.setVisibility(View.INVISIBLE);
				}
			}
		}catch(Exception e){}
	}
	
	public void setColleague(Colleague colleague) {
		this.colleague = colleague;
	}

	public Colleague getColleague() {
		return colleague;
	}
	
	/**
	 * Hides the soft keyboard for the input box's window. It returns quietly before the input box
	 * exists.
	 */
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if(sendEditText != null)
	        imm.hideSoftInputFromWindow(sendEditText.getWindowToken(), 0);
	}
	
	/*(non-Javadoc)
	 * @see com.belribex.cti.ObserverFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// With no colleague the bare layout is returned without listeners or data, and the error
		// is logged.
		final View v = inflater.inflate(R.layout.chat, container, false);
		
		if (colleague == null) {
			Log.e(TAG, "Colleague doesn't found in intent, activity is terminated.");
		} else {			
			WHEN_DATE_FORMAT = android.text.format.DateFormat.getTimeFormat(getContext());
			
			messagesList = (ListView) v.findViewById(R.id.messages_list);
			// Touching the list hides the keyboard. Returning false lets the list still scroll and
			// receive the touch.
			messagesList.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard();
		            return false;
		        }
		    });
			collocutorNameTextView = (TextView) v.findViewById(R.id.collocutor_name_text_view);
			collocutorNameTextView.setText(colleague.getName());
			// Keep list scrolled to the bottom when keyboard appear
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    // A keyboard is assumed when the visible frame is more than a third shorter than
			    // the root view; the list then scrolls to its end. Example: root 1920 px, visible
			    // 1100 px, difference 820 > 640, so it scrolls.
			    messagesList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			        @Override
			        public void onLayoutChange(View v, int left, int top, int right,
			            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			        	Rect r = new Rect();
			            v.getWindowVisibleDisplayFrame(r);

			            int screenHeight = v.getRootView().getHeight();
			            int heightDiff = screenHeight - (r.bottom - r.top);

			            if (heightDiff > screenHeight / 3) { // if more than
			                									 // 33% of the
			                									 // screen, its
			                									 // probably a
			                									 // keyboard...
			            	int position = messagesList.getCount();
	            			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
	            				messagesList.smoothScrollToPosition(position);
	            			else
	            				messagesList.setSelection(position);
			            }
			        }
			    });
			}
			
			// Starts in plain-text mode. The send button and Enter key pass their own type 0 to
			// onSendButtonPressed.
			sendType = 1;
			sendTypeImageButton = (CustomTextView) v.findViewById(R.id.send_type_image_button);
			sendTypeImageButton.setOnClickListener(this);
			
			sendEditText = (EditText) v.findViewById(R.id.send_edit_text);
			sendEditText.addTextChangedListener(this);
			sendEditText.setMinLines(1);
			
			typing = (TextView) v.findViewById(R.id.typing);
			typing_container = v.findViewById(R.id.typing_container);
			
			typing.setText(colleague.getName()+" "+getString(R.string.typing)+"...");
			
			add_file_but = v.findViewById(R.id.add_file_but);
			add_file_but.setOnClickListener(this);
			
			// Enter sends on key down and is consumed on both down and up, so no newline reaches
			// the box. Other keys go to the base listener's handling.
			sendEditText.setOnKeyListener(new OnKeyListener3x4Mod() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean processed = false;
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							onSendButtonPressed(0);
						}
						processed = true;
					}
					else {
						processed = super.onKey(v, keyCode, event);
					}
					return processed;
				}
			});
			sendButton = (CustomTextView) v.findViewById(R.id.send_button);
			sendButton.setOnClickListener(this);
			// Stays disabled until afterTextChanged sees a non-empty box.
			sendButton.setEnabled(false);
			
			moreImageButton = (TextView) v.findViewById(R.id.more_image_button);
			moreImageButton.setOnClickListener(this);
			
			backButton = (TextView) v.findViewById(R.id.buttonBack);
			backButton.setOnClickListener(this);
			
			statusImageView2 = (TextView) v.findViewById(R.id.statusLed2);
			statusBackground = (TextView)  v.findViewById(R.id.statusBackground);
			
			images_thumbs = (GridView) v.findViewById(R.id.images_thumbs);
			images_thumbs_container = v.findViewById(R.id.images_thumbs_container);
			images_thumbs_empty = v.findViewById(R.id.images_thumbs_empty);
			
			// A touch on the grid cancels a pending hide and flags the next hide to be skipped, so
			// scrolling the thumbnails does not close them.
			images_thumbs.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ignoreTouchHide = true;
					if(hideThumbsImageRunnable!=null) mHandler.removeCallbacks(hideThumbsImageRunnable);	
					return false;
				}
		    });
			
			// Registers this fragment as the active chat; onDestroy unregisters it only if it is
			// still the active one.
			App.getInstance().setActiveChatFragment(this);
			
			// Without a live XMPP connection the send button is greyed and the presence is
			// cleared. Any failure to reach the service is treated the same way.
			try{
				if(observerService == null){
					observerService = App.getInstance().getObserverService();
				}
				if(!observerService.isXmppConnected()){
					disableUi();
				}else{
					observerServiceBounded = true;
				}
			}catch(Exception e){
				disableUi();
				e.printStackTrace();
			}
			// Restores the draft saved by onPause for this extension, and removes it so it is
			// applied only once.
			if(messagesUnsent.containsKey(colleague.getExtension())){
				sendEditText.append(messagesUnsent.get(colleague.getExtension()));
				messagesUnsent.remove(colleague.getExtension());
			}
			
			clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			
			instance = this;
			
			// Without chat markers, history is synced every time the chat opens; with them, what
			// the server archived since the last sync is fetched.
			if(!LinphonePreferences.isChatMarkersSupport(getContext()))
				syncHistory(colleague);
			else
				syncHistory(colleague.getJID());
			
			// Applies any "composing" state that arrived before the view existed.
			updateTyping();
			
			LinphoneActivity.recalcSizes(v);
		}
		return v;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the file picker. Only a path to an existing regular file is sent. Then the
		// thumbnail grid is closed the same way as after sending from the grid.
		if (resultCode == Activity.RESULT_OK && requestCode == SelectFileDialog.FILE_REQUEST_EXTERNAL) {
        	try{
        		String filePath = data.getStringExtra(SelectFileDialog.SELECTED_FILE);
        		if(filePath==null) return;
    			File file = new File(filePath);
    			if(!file.exists() || !file.isFile()) return;
    			List<String> urls = new ArrayList<String>();
            	urls.add(filePath);
            	PbxHelper.sendFiles(colleague, urls, this);
				ignoreTouchHide = false;
				if(hideThumbsImageRunnable!=null) mHandler.removeCallbacks(hideThumbsImageRunnable);
				images_thumbs.setAdapter(null);
				images_thumbs_container.setVisibility(View.GONE);
        	}catch(Exception e){
				e.printStackTrace();
        	}
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Asks the server archive, or the colleague's client when the PBX keeps no history (see
	 * MessagesDataSource.updateHistory). It fetches a month (2592000 s) when nothing is stored
	 * locally, otherwise a depth of 0.
	 */
	public static void syncHistory(Colleague col)
	{
		org.linphone.mediastream.Log.i("syncHistory: "+col.getExtension());
		try{
			// Nothing happens until the account details are loaded.
			if(LinphoneManager.getInstance().mDetails != null){
				
				ObserverService os = App.getInstance().getObserverService();
				MessagesDataSource md = os.getMessagesDataSource();
				
				List<Message> messages = md.getAllMessages(col);
				
				int recTimeDeep = 30*24*60*60; // - one month
				if (messages != null && messages.size() > 0) 
					recTimeDeep = 0; //unchanged
				
				// A missing map entry makes the unboxing throw; the empty catch leaves 0, which
				// means "not synced yet".
				long lastOpenSyncTime = 0;
				try{
					lastOpenSyncTime = updateHistoryTime.get(col.getExtension());
				}catch(Exception e){}
				// The time is stored only when updateHistory reports success. A failed request is
				// therefore retried on the next call, and a successful one is not repeated while
				// the entry exists.
				if(lastOpenSyncTime<=0 && md.updateHistory(col.getExtension(), recTimeDeep)){
					updateHistoryTime.put(col.getExtension(), System.currentTimeMillis());
				}
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Incremental sync used with chat markers. It asks for the span of time since the last sync
	 * recorded in preferences for this username, or for the whole archive when jid is
	 * "ALL_HISTORY".
	 */
	public static void syncHistory(String jid)
	{
		try{
			// Runs only when the account saves chat history. Missing account details throw, and
			// the catch ignores the call.
			if(LinphoneManager.getInstance().mDetails.isSaveChatHistory()){
				
				ObserverService os = App.getInstance().getObserverService();
				MessagesDataSource md = os.getMessagesDataSource();
				
				String ext = "ALL_HISTORY";
				if (!"ALL_HISTORY".equals(jid)) ext = LinphoneUtils.getUsernameFromAddress(jid);
				long lastUpdate = LinphonePreferences.instance().getHistoryLastSync(ext);
				// Records the sync as ten minutes earlier than now before the request is made.
				updateHistoryTime.put(ext, System.currentTimeMillis()-10*60*1000);
				
				// Depth in seconds since the last sync. Example: last sync 3600000 ms ago gives
				// 3600. A value of 0 or less means "never synced", which is replaced by one week
				// (604800 s) so the epoch is not taken as the start.
				int recTimeDeep = (int)((System.currentTimeMillis()-lastUpdate)/1000);
				if (lastUpdate <= 0) recTimeDeep = 7*24*60*60; // - one week
				
				org.linphone.mediastream.Log.i("syncHistory: "+jid+" recTimeDeep: "+recTimeDeep);
				md.updateHistory(jid, recTimeDeep);
			}
		}
		catch(Exception e){e.printStackTrace();}
	}

	/**
	 * May return null between onDestroy and the next onCreateView.
	 */
	public static ChatFragment getInstance()
	{
		return instance;
	}
	
	/**
	 * Called while offline. It clears the presence and greys the send text; the button's enabled
	 * state still follows the box text.
	 */
	public void disableUi(){
		refreshPresence(null);
		sendButton.setTextColor(getResources().getColor(R.color.text_gray));
	}
	
	/**
	 * Called on reconnect. It restores the send colour, re-syncs history when chat markers are
	 * off, and reports the messages the user can now see.
	 */
	public void enableUi(){
		sendButton.setTextColor(getResources().getColor(R.color.text_menu));
		if(!LinphonePreferences.isChatMarkersSupport(getContext()))
			syncHistory(colleague);
		trySendDelivery();
	}
	
	/**
	 * Reports seen messages only while the chat tab is selected. With markers and a pending
	 * "displayed" for this extension, one marker for the last incoming message is sent, and the
	 * method stops.
	 */
	public void trySendDelivery(){
		try{
			if(LinphoneActivity.isInstanciated() && LinphoneActivity.instance().isChatSelected()){
				MessagesDataSource md = observerService.getMessagesDataSource();
				if(LinphonePreferences.isChatMarkersSupport(getContext()) && LinphonePreferences.instance().isExtensionNeedSendDisplayed(colleague.getExtension(), 0L)){
					Message lastIncomingMessage = md.getLastIncomingMessage(colleague);
					if(lastIncomingMessage!=null){
						md.sendDeliveredMarkersSupport(colleague, lastIncomingMessage);
						return;
					}
				}
				
				// Otherwise, with markers, only the newest unread message gets a marker. Example:
				// unread at 10:01, 10:05 and 10:03 gives a marker for 10:05; on equal times the
				// first one wins. Without markers each unread message gets its own receipt.
				if(md.hasColleagueUnreadMessages(colleague)){
					List<Message> messages = md.getColleagueUnreadMessages(colleague);
					Message latestMessage = null;
					
					if(LinphonePreferences.isChatMarkersSupport(getContext())){
						for (Message message : messages) {
							if (latestMessage == null)
								latestMessage = message;
							else if (latestMessage.getWhen().getTime() < message.getWhen().getTime())
								latestMessage = message;
						}
						if(latestMessage!=null)
							md.sendDeliveredMarkersSupport(colleague, latestMessage);
						
						return;
					}
					
					for (Message message : messages) {
						md.sendDelivered(message.getId());
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs once the fragment is resumed and the service is bound. The "visible" preference is true
	 * while the chat is shown; onPause sets it back to false.
	 */
	@Override
	protected void onResumeAndBounded() {		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("visible", true);
		editor.commit();
		
		ColleaguesDataSource ds = observerService.getColleaguesDataSource();
		ColleaguePresence presence = ds.getColleaguePresence(colleague);
		refreshPresence(presence);
		// Not a history reload, so the list is rebuilt unless it is unchanged. That rebuild is
		// where the listeners are registered.
		reloadMessages(false);
		
		//remove notification
		LinphoneService.instance().removeMessageNotification();
		
		super.onResumeAndBounded();
		
		// The unread counts in the messaging list and the missed-chat badge are refreshed only on
		// the first resume of this instance.
		if(!isUnreadMessageUpdated){
			isUnreadMessageUpdated = true;			
			// Try update only once
			if(MessagingFragment.instance!=null) MessagingFragment.instance.updateMessageUnreadCounts();
			//read missed message count
			LinphoneActivity.instance().updateMissedChatCount();
		}
		
		// With chat markers, a colleague whose username is not in the temporary recents is added
		// there, and the time is noted in addNewExt.
		if(LinphonePreferences.isChatMarkersSupport(getContext())){
			List<String> recentList = LinphonePreferences.getTempRecents(LinphoneManager.getContext());
			boolean isPresent = false;
			String ext = LinphoneUtils.getUsernameFromAddress(colleague.getExtension());
			for(String extRec:recentList){
				if(ext.equals(LinphoneUtils.getUsernameFromAddress(extRec))){
					isPresent = true;
					break;
				}
			}
			if(!isPresent){
				addNewExt.put(LinphoneUtils.getUsernameFromAddress(colleague.getExtension()), System.currentTimeMillis());
				observerService.getMessagesDataSource().addNewRecent(colleague);
			}
		}
	}
	
	/**
	 * Shared status renderer; a null presence stands for "no connection".
	 */
	private void refreshPresence(ColleaguePresence presence){
		MessagingFragment.updateStatus(statusBackground, statusImageView2, presence, getActivity());
	}
	
	/**
	 * The old draft is removed first and only non-empty text is stored, so an emptied box leaves
	 * no draft. A pending "paused" timer is dropped, and "paused" is sent at once if "composing"
	 * was the last state sent.
	 */
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("visible", false);
		editor.commit();
		try{
			if(colleague!=null)
				messagesUnsent.remove(colleague.getExtension());
			if(colleague!=null && sendEditText.getText().length()>0)
				messagesUnsent.put(colleague.getExtension(), sendEditText.getText().toString());
			if(typingSendTimeout!=null) typingSendTimeout.cancel();
			if(LinphonePreferences.isChatMarkersSupport(getContext())){
				if(lastState == ChatState.composing){
					lastState = ChatState.paused;
					observerService.getMessagesDataSource().sendChatState(colleague, ChatState.paused);
				}
			}
		}catch(Exception e){}
	}

	/**
	 * Supplies the service before the view is created. onCreateView looks it up from the
	 * application only when it is still null.
	 */
	public void init(ObserverService service) {
		observerService = service;
	}

	/**
	 * Listeners stop while paused. The reload in the next onResumeAndBounded registers them again.
	 */
	@Override
	protected void onPauseAndBounded() {
		super.onPauseAndBounded();
		observerService.getMessagesDataSource().removeListener(this);
		observerService.getColleaguesDataSource().removeListener(this);
	}
	
	@Override
	public void onDestroy() {
		// a replacement may be created before this one goes
		if(instance==this) instance = null;
		
		// This block runs in its own try, so a missing service cannot stop the active-fragment
		// reset and super.onDestroy below.
		try {
			observerService.getMessagesDataSource().removeListener(this);
			observerService.getColleaguesDataSource().removeListener(this);
		} catch(Exception e) {e.printStackTrace();}
		
		try {
			if(App.getInstance().getActiveChatFragment()==this)
				App.getInstance().setActiveChatFragment(null);
			super.onDestroy();
		}
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Sends the box text as a post-it when sendType is 2, and as plain text otherwise. Text that
	 * is only control characters and spaces is ignored. Example: " \n\t" becomes "" and nothing is
	 * sent. Under a network or connection error the text stays in the box and a toast is shown.
	 */
	protected void onSendButtonPressed(int sendType) {
		try{
			if(observerService.isXmppConnected()){
				String text = sendEditText.getText().toString();
				if (text.replaceAll("\\p{C}", "").replaceAll(" ", "").length() != 0) {
					if (!hasNetworkError() && !hasConnectionError()) {
						try{
							// Marking the state active stops the pending timer and onPause from
							// sending "paused" after a send.
							if(typingSendTimeout!=null) typingSendTimeout.cancel();
							lastState = ChatState.active;
						}catch(Exception e){}
						Message message;
						if(sendType == 2){
							message = observerService.getMessagesDataSource().sendPostIt(colleague, text);
						}else{
							message = observerService.getMessagesDataSource().send(colleague, text);
						}
						// The message is shown locally at once and forwarded to the messaging
						// list. Clearing the box afterwards makes afterTextChanged disable the
						// send button.
						displayMessage(message);
						try{
							if(colleague!=null && message!=null)
								MessagingFragment.instance.onMessageReceived(colleague, message);
						}catch(Exception e){e.printStackTrace();}
						sendEditText.setText("");
					} else {
						notifyConnectivityError();
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * True while the service presence is the network-error kind.
	 */
	private boolean hasNetworkError() {
		Presence presence = observerService.getPresence();
		return (presence instanceof NetworkErrorPresence);
	}

	private boolean hasConnectionError() {
		return !observerService.getXMPPService().isConnected();
	}
	
	/**
	 * The toast is posted to the UI thread so this can be called from any thread; it uses the
	 * application context.
	 */
	private void notifyConnectivityError() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Chat: Connection error!");
				Toast.makeText(App.getInstance().getApplicationContext(), "Connection error!", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Toggles 1 and 2 and shows the icon of the mode now active.
	 */
	protected void onSwitchInputTypePressed() {
		sendType = (sendType == 1) ? 2 : 1;
		if(sendType == 2)
			sendTypeImageButton.setText("\uf08d");
		else
			sendTypeImageButton.setText("\uf039");
	}
	
	/**
	 * Copies in selection mode and calls otherwise. Selected messages are copied in list order,
	 * not selection order, joined with CRLF. With more than one, each is prefixed "[date time
	 * name] ", the name being the colleague for incoming and the own roster name or account name
	 * for outgoing. Example: two selected gives "[d t Ann] hi\r\n[d t Me] ok".
	 */
	protected void onCallButtonPressed() {
		if(selectList.size()>0){
			try{
				LinphoneAddress lAddress = LinphoneManager.getLc().interpretUrl(LinphoneManager.getInstance().mDetails.getExtension());
				String myName = LinphoneManager.getInstance().getRosterName(lAddress.asStringUriOnly());
				if(myName==null) myName = LinphoneManager.getInstance().mDetails.getName();
				String textBuffer = "";
				for(int i=0;i< messagesAdapter.getCount();i++){
					SectionListItem item =  messagesAdapter.getItem(i);
					if(item instanceof SectionListItem){
						SectionListItem section = item;
						Message target = (Message)section.item;
						if(selectList.contains(target)){
							if(!textBuffer.isEmpty())
								textBuffer+="\r\n";
							
							if(selectList.size()>1){
								String dateStr = android.text.format.DateFormat.getDateFormat(getContext()).format(target.getWhen())+" "+
										android.text.format.DateFormat.getTimeFormat(getContext()).format(target.getWhen())+" ";
								textBuffer+="["+ dateStr+(target.getDirection()==Message.Direction.INCOMING ? collocutorNameTextView.getText().toString() : myName)+"] ";
							}
							// File-link markup is reduced to "title (link)", and Html.fromHtml
							// strips any remaining tags.
							textBuffer+=Html.fromHtml(moduleChatFileLinkToStr(target.getBody()));
						}
					}
				}
				if(clipboard!=null ){
					clipboard.setText(textBuffer);
					if(selectList.size()==1)
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.message_copied), Toast.LENGTH_LONG).show();
					else
						Toast.makeText(getActivity().getApplicationContext(), selectList.size()+" "+getString(R.string.messages_copied), Toast.LENGTH_LONG).show();
				}
				
				// Leaves selection mode: clears the picks, restores the top bar and redraws the
				// highlights.
				selectList.clear();
				moreImageButton.setText("\uf095");
				moreImageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
				backButton.setText("");
				backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38);
				
				if(messagesAdapter!=null) messagesAdapter.notifyDataSetChanged();
					
				return;
			}catch(Exception e){e.printStackTrace();} 
		}else{
			// The username part of the JID is preferred; the extension is used when that fails or
			// is null.
			String extension = null;
			try {
				extension = LinphoneUtils.getUsernameFromAddress(colleague.getJID());
			}catch(Exception e){
				e.printStackTrace();
			}
			if(extension==null)
				extension = colleague.getExtension();
			
			// The call goes through the SIP dialer or as a GSM call, depending on the global
			// call-type flag.
			if(LinphoneActivity.callTypeVOIP)
				LinphoneActivity.instance().setAddressGoToDialerAndCall(extension, colleague.getName(), null);
			else
				LinphoneActivity.instance().gsmCall(extension, colleague.getName(), null);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == sendButton.getId()) {
			onSendButtonPressed(0);
		} else if(v.getId() == sendTypeImageButton.getId()) {
			onSwitchInputTypePressed();
		} else if(v.getId() == moreImageButton.getId()) {
			onCallButtonPressed();
		} else if(v.getId() == backButton.getId()) {
			// Outside selection mode the back button does nothing here.
			if(selectList.size()>0){
				selectList.clear();
				moreImageButton.setText("\uf095");
				moreImageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
				backButton.setText("");
				backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38);
				if(messagesAdapter!=null) messagesAdapter.notifyDataSetChanged();
			}
		}
		else if(v.getId() == add_file_but.getId()) {
			// The attach button toggles the thumbnail grid. When the grid is closed it opens a
			// chooser whose callback reports the choice as an event code.
			if(images_thumbs_container.getVisibility()==View.VISIBLE){
				ignoreTouchHide = false;
				if(hideThumbsImageRunnable!=null) mHandler.removeCallbacks(hideThumbsImageRunnable);
				images_thumbs.setAdapter(null);
				images_thumbs_container.setVisibility(View.GONE);
			}else{
				final CallTypeDialog selectUploadMode = new CallTypeDialog(getActivity(), 12);
				selectUploadMode.setOnDialogClickListener(new CallTypeDialog.OnDialogClickListener(){
					@Override
					public void onClickEvent(int calltype, int event) {
						if (event == 1001){
							// images
							List<String> mediaList = getAllShownImagesPath();
							mediaList.addAll(getAllShownVideosPath());
							Collections.sort(mediaList, new Comparator<String>() {
								@Override
								public int compare(String path1, String path2) {
									try{
										long path1Time = (new File(path1.split(";")[1])).lastModified();
										long path2Time = (new File(path2.split(";")[1])).lastModified();
										if(path1Time > path2Time)
											return -1;
										else if(path1Time < path2Time)
											return 1;
										
										return 0;
									}catch(Exception e){}
									
									return 0;
								}
							});
							
							if(mediaList.size()<=0) images_thumbs_empty.setVisibility(View.VISIBLE);
							else images_thumbs_empty.setVisibility(View.GONE);
							
							images_thumbs.setAdapter(new FileThumbsImages(getActivity(), mediaList));
							images_thumbs_container.setVisibility(View.VISIBLE);
							if(hideThumbsImageRunnable!=null) mHandler.removeCallbacks(hideThumbsImageRunnable);
							// Posted so the list scrolls to its end after the grid has become
							// visible.
							mHandler.post(new Runnable(){
								@Override
								public void run(){
									int position = messagesList.getCount();
									messagesList.setSelection(position);
								}
							});
						}else
							if (event == 1002){
								// select file
								try{
									// The result comes back in onActivityResult with the chosen
									// path.
									Intent intent = new Intent(getActivity(), SelectFileDialog.class);
					                startActivityForResult(intent, SelectFileDialog.FILE_REQUEST_EXTERNAL);
								}catch (Exception e) {e.printStackTrace();}
							}
						else
							if (event == 1003){
								// post it
								onSendButtonPressed(2);
							}
					}
	
					@Override
					public void onCallClick(int calltype, String callTo) {}				
				});
				selectUploadMode.show();
			}
		}
	}
	
	/**
	 * Closes the thumbnail grid 100 ms later unless a grid touch set ignoreTouchHide in the
	 * meantime. The flag is reset on each run, so a touch protects against one hide only. The
	 * runnable is created once so it can be cancelled by identity.
	 */
	public void hideTouchThumbsImage(){
		if(hideThumbsImageRunnable==null){
			hideThumbsImageRunnable = new Runnable() {
		        public void run() {
					try{
						if(images_thumbs_container.getVisibility()==View.VISIBLE && !ignoreTouchHide){
							images_thumbs.setAdapter(null);
							images_thumbs_container.setVisibility(View.GONE);
						}
						ignoreTouchHide = false;
					}catch(Exception e){e.printStackTrace();}
		        }
			};
		}
		mHandler.postDelayed(hideThumbsImageRunnable, 100);
	}
    
	/**
	 * Gallery images from MediaStore, newest by DATE_MODIFIED first, each as "image;" + path. A
	 * failed query returns the entries collected so far, possibly none.
	 */
	public List<String> getAllShownImagesPath() {
	    String absolutePathOfImage = null;
	    List<String> listOfAllImages = new ArrayList<String>();

	    try{
	    	Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    	String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

	    	Cursor cursor = getActivity().getContentResolver().query(uri, projection, null,
	    	                   null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

	    	int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
	    	int column_index_folder_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
	    	while (cursor.moveToNext()) {
	    	    absolutePathOfImage = cursor.getString(column_index_data);
	    	    listOfAllImages.add("image;"+ absolutePathOfImage );
	    	}
	    	cursor.close();
	    	return listOfAllImages;
	    }catch(Exception e){e.printStackTrace();}

	    return listOfAllImages;
	}
	
	/**
	 * Same as getAllShownImagesPath for videos, prefixed "video;" and unsorted; the callers sort
	 * or search the result.
	 */
	public List<String> getAllShownVideosPath() {
	    String absolutePathOfImage = null;
	    List<String> listOfAllVideos = new ArrayList<String>();

	    try{	    	
	    	Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	    	String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

	    	Cursor cursor = getActivity().getContentResolver().query(uri, projection, null,
	    	                   null, null);
	    	
	    	int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
	    	int column_index_folder_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
	    	while (cursor.moveToNext()) {
	    	    absolutePathOfImage = cursor.getString(column_index_data);
	    	    listOfAllVideos.add("video;"+ absolutePathOfImage);
	    	}
	    	cursor.close();
	    	return listOfAllVideos;
	    }catch(Exception e){e.printStackTrace();}

	    return listOfAllVideos;
	}
	
	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
	
	/**
	 * Any non-empty text, even whitespace, enables send. With markers, "composing" is sent when
	 * the state changes or 5 s after the last one, and each keystroke restarts a 5 s timer that
	 * sends "paused". Example: typing steadily for 12 s sends "composing" about every 5 s, then
	 * "paused" 5 s after the last key.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		try{
			if(typingSendTimeout!=null) typingSendTimeout.cancel();
			if(editable.toString().length()>0){
				sendButton.setEnabled(true);
				if(LinphonePreferences.isChatMarkersSupport(getContext())){
					if(lastState != ChatState.composing || System.currentTimeMillis()-lastStateComposing >= 5000){
						lastState = ChatState.composing;
						observerService.getMessagesDataSource().sendChatState(colleague, ChatState.composing);
						lastStateComposing = System.currentTimeMillis();
					}
					typingSendTimeout = new Timer();
					typingSendTimeout.schedule(new TimerTask(){
						@Override
						public void run() {
							this.cancel();
							lastState = ChatState.paused;
							observerService.getMessagesDataSource().sendChatState(colleague, ChatState.paused);
			            }
	                }, 5000);
				}
			}else sendButton.setEnabled(false);
		}catch(Exception e){}
	}
	
	/**
	 * Handles only events for this colleague, matched by both id and extension. A received-flagged
	 * message is a receipt that only updates the check mark. Other messages are appended. Outgoing
	 * ones count as read, and incoming ones count as read only while the chat tab is selected,
	 * after a receipt or marker is sent. The return value tells the source whether the message was
	 * read.
	 */
	@Override
	public boolean onMessageReceived(Colleague user, Message message) {
		boolean isReadedMessage = false;
		try{
			if(user!=null && user.getId() == colleague.getId() && user.getExtension().equals(colleague.getExtension())){
				if(message.isReceived())
				{
					onUpdateDeliveryStatus(message.getId());
				}
				else{			
					displayMessage(message);
					if (message.getDirection() == Message.Direction.OUTGOING) {
						isReadedMessage = true; 
					}
					else if(LinphoneActivity.instance().isChatSelected()){
						if(!LinphonePreferences.isChatMarkersSupport(getContext())){
							observerService.getMessagesDataSource().sendDelivered(message.getId());
							observerService.playMessageReceivedNotification();
						}else{
							observerService.getMessagesDataSource().sendDeliveredMarkersSupport(user, message);
						}
						isReadedMessage = true;
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return isReadedMessage;
	}
	

	/**
	 * Debounces history batches for this colleague. Each batch restarts a 2 s timer, so one reload
	 * in history mode runs 2 s after the last batch.
	 */
	@Override
	public void onHistoryReceived(Colleague clg, List<Message> messages) {
		try{
			if (clg.equals(colleague)) {
				if(reloadMesTimerDelay!=null) reloadMesTimerDelay.cancel();
				reloadMesTimerDelay = new Timer();
				reloadMesTimerDelay.schedule(new TimerTask(){
					@Override
					public void run() {
						this.cancel();
						reloadMessages(true);
		            }
                }, 2000);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onMessageDelivered(String id) {}
	
	/**
	 * Only the missed-chat badge is refreshed; the rows are left as they are.
	 */
	@Override
	public void onMessageRead(String id) {
		if(LinphoneActivity.isInstanciated()){
			LinphoneActivity.instance().updateMissedChatCount();
		}
	}
	
	/**
	 * Visible rows are checked first. ListView children cover only the visible range, so the child
	 * index is position minus the first visible position. Example: first visible 40 and match at
	 * 42 gives child 2. A match there shows the check without a rebind. Otherwise the flag is set
	 * in the adapter data and appears on the next bind.
	 */
	public void onUpdateDeliveryStatus(String id){	
		int start = messagesList.getFirstVisiblePosition();
		int j=messagesList.getLastVisiblePosition();
		for(int i=start;i<=j;i++) {
			Object item;
			try{
				item = messagesList.getItemAtPosition(i);
			}catch(Exception e){
				Log.d(TAG, "Exception in casting", e);
				return;
			}
			if(item instanceof SectionListItem) {
				SectionListItem section = (SectionListItem) item;
				Message target = (Message) section.item;
				if(target.getId().equals(id)) {
					View view = messagesList.getChildAt(i-start);
					target.setReceived(true);
					if(view != null) {
						View checkImg = view.findViewById(R.id.check);
						if(checkImg != null)
							checkImg.setVisibility(View.VISIBLE);
					}
					return;
				}
			}
		}
		if(messagesAdapter!=null){
			List<SectionListItem> items = messagesAdapter.getItems();
			if(items!=null) {
				for(SectionListItem section : items) {
					Message target = (Message) section.item;
					if(target.getId().equals(id)) {
						target.setReceived(true);
						break;
					}
				}
			}
		}
	
	}
	
	/**
	 * Appends to the adapter with its day header. If the date cannot be formatted, the header is
	 * empty. The adapter does not notify on add, so this method notifies and then scrolls to the
	 * end.
	 */
	public void displayMessage(Message message) {
		if (messagesListReady) {
			String dateStr="";
			try{
				dateStr = SECTION_DATE_FORMAT.format(message.getWhen());
			}catch(Exception e){e.printStackTrace();}
			SectionListItem item = new SectionListItem(message, dateStr);
			messagesAdapter.add(item);
			messagesAdapter.notifyDataSetChanged();
			int position = messagesList.getCount();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				messagesList.smoothScrollToPosition(position);
			else
				messagesList.setSelection(position);
		}
	}
	
	// Reads messages from the data storage on a background thread
	private void reloadMessages(final boolean isHistory) {
		(new Thread(new Runnable() {
			// Reports seen messages first, then reads all stored messages on this worker thread.
			// Messages flagged as displayed markers are left out of the list.
			public void run() {
				if(LinphoneActivity.isInstanciated() && LinphoneActivity.instance().isChatSelected()) trySendDelivery();
				 
				List<SectionListItem> items = null;
				org.linphone.mediastream.Log.i("LoadMessagesFromDataStorageTask->doInBackground()");
				try{
					List<Message> messages = observerService.getMessagesDataSource().getAllMessages(colleague);
					items = new ArrayList<SectionListItem>(messages.size());
					// Each run formats with its own clone, so the shared formatter is not used
					// concurrently.
					SimpleDateFormat sectionDateFormat = (SimpleDateFormat) SECTION_DATE_FORMAT.clone();
					for (Message message : messages) {
						if(!message.isDisplayedMarker()) items.add(new SectionListItem(message, sectionDateFormat.format(message.getWhen())));
					}
				}catch(Exception e ){e.printStackTrace();}
				
				if(items == null) items = new ArrayList<SectionListItem>();
				final List<SectionListItem> items_ = items; 

				// A history reload while the user is scrolled up swaps the data into the existing
				// adapter, keeping the scroll position. In every other case a new adapter is
				// built.
				if(messagesAdapter!=null && isHistory  && messagesList.getLastVisiblePosition()!=messagesAdapter.getCount()-1) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							org.linphone.mediastream.Log.i("LoadMessagesFromDataStorageTask->onPostExecute(): "+items_.size());
							messagesAdapter.setItems(items_);
						}
					});
				}else{
					try{
						// Data equal to what is shown, by SectionListItem equality, skips the
						// rebuild and leaves the current listeners as they are.
						if(messagesAdapter!=null && items.equals(messagesAdapter.getItems())) return;
					}catch(Exception e){e.printStackTrace();}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							org.linphone.mediastream.Log.i("LoadMessagesFromDataStorageTask->onPostExecute(): "+items_.size());
							onMessagesLoaded(items_);
						}
					});
				}
			}
		})).start();
	}
	
	/**
	 * Scrolls to the position one past the last item, as the other scroll calls in this class do.
	 */
	private void scrollToDown(){
		try{
			int position = messagesList.getCount();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				messagesList.smoothScrollToPosition(position);
			else
				messagesList.setSelection(position);
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Builds a fresh adapter over the loaded items and marks the list ready for displayMessage.
	 * Listeners are removed before they are added, so repeated loads do not register this fragment
	 * twice.
	 */
	protected void onMessagesLoaded(List<SectionListItem> messages) {
		try{
			messagesAdapter = new MessagesArrayAdapter<SectionListItem>(getActivity(), messages);
			messagesAdapter.setNotifyOnChange(false);
			messagesList.setAdapter(messagesAdapter);		
			messagesListReady = true;
			observerService.getMessagesDataSource().removeListener(this);
			observerService.getMessagesDataSource().addListener(this, 1);
			observerService.getColleaguesDataSource().removeListener(this);
			observerService.getColleaguesDataSource().addListener(this);
		}catch(Exception e){e.printStackTrace();}
	}

	/* ColleaguesListener */
	@Override
	public void onSubscriptionsChanged(List<Colleague> colleagues) {}
	
	@Override
	public void onRosterUpdated() {}

	@Override
	public void onPresenceChanged(Colleague clg, ColleaguePresence presence) {
		org.linphone.mediastream.Log.i("ChatFragment->onPresenceChanged("+clg+", "+presence);
		// Presence changes for other colleagues are ignored.
		if (clg.equals(colleague)) {
			refreshPresence(presence);
		}
	}

	@Override
	public void onAvatarChanged(Colleague clg, Bitmap avatar) {
		
	}
	
	/**
	 * Replaces the matching message in the adapter after a 500 ms delay on the handler.
	 */
	public void updateItem(final Message message) {
		try{
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try{
						messagesAdapter.updateItem(message);
					}catch(Exception e){e.printStackTrace();}
				}
			}, 500);
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Sets the thumbnail's parent to 100 dp tall, with a width of 100 dp times the aspect ratio,
	 * capped at 177.5 dp. Example: 400x300 gives 133.3 dp; 1920x1080 gives 177.8, capped to 177.5.
	 * The parent must take LinearLayout params.
	 */
	private void thumbNormalize(Bitmap bitmap, ImageView view){
		try{
			View view_ = (View)view.getParent();
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			float cof = (float)w/(float)h;
			
			float dpW = 100*cof;
			if(dpW>=177.5){
				dpW = 177.5f;
			}
			float width = LinphoneUtils.dipToPixels(getContext(), dpW);
			float height = LinphoneUtils.dipToPixels(getContext(), 100);
			
			view_.setLayoutParams(new LinearLayout.LayoutParams((int)width, (int)height));
			
		}catch(Exception e){e.printStackTrace();}
	}
	
    /**
     * Keeps its own list reference. getCount, getItem and add read and change that field, and
     * setItems swaps it without touching the list passed to the base class.
     */
    private class MessagesArrayAdapter<T extends SectionListItem> extends ArrayAdapter<T> implements OnLongClickListener, OnClickListener {
     	private List<T> items;
        private LayoutInflater inflater;

        public MessagesArrayAdapter(Context context, List<T> items) {
            super(context, 0, items);
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }
        @Override
        public int getCount() {
            return items.size();
        }
        
        @Override
        public void add(T object) {
        	items.add(object);
        }
        
        /**
         * Swaps in a new list and redraws at once; used by history reloads to keep the scroll
         * position.
         */
        public void setItems(List<T> items){
        	this.items = items;
        	notifyDataSetChanged();
        }
        
        public List<T> getItems(){
        	return items;
        }
        
        /**
         * Every item whose message id matches gets the new message, with a redraw after each
         * match.
         */
        public void updateItem(Message message){
        	SectionListItem item_;
        	Message message_;
        	for(int i=0;i<items.size();i++){
        		item_ = items.get(i);
        		message_ = (Message) item_.item;
    			if(message_.getId().equals(message.getId())) {
    				item_.item = message;
    				items.set(i, (T) item_);
    				notifyDataSetChanged();
				}
        	}
        }
        
        @Override
        public T getItem(int position) {
            return items.get(position);
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final SectionListItem item = items.get(position);
            
            if (view == null)
            	if(item != null && (item.item instanceof Message) && ((Message)item.item).getDirection() == Message.Direction.INCOMING) {
            		view = inflater.inflate(R.layout.chat_message_incoming, null);
            	} else {
            		view = inflater.inflate(R.layout.chat_message_outgoing, null);
            	}
            
     
            if(item != null && (item.item instanceof Message)) {
            	final Message message = (Message) item.item;
                
                // If the message has no date, the calendar keeps the current time.
                Calendar cal=Calendar.getInstance();
                try{
                	cal.setTime(message.getWhen());
                }catch (Exception e) {e.printStackTrace();}
                
                // Today shows the clock time, yesterday the "yesterday" label, and older days a
                // formatted date.
                String time = timestampToHumanDate(getContext(), cal);
                if(isToday(cal)) {
                    try {
						time = WHEN_DATE_FORMAT.format(message.getWhen());
					}
                    catch(Exception e) {
						time ="";
						e.printStackTrace();
					}
                }
            
                View checkImg = view.findViewById(R.id.check);
                if(checkImg != null) {
                	if (message.isReceived())
                		checkImg.setVisibility(View.VISIBLE);
                	else
                		checkImg.setVisibility(View.INVISIBLE);
                }
                
                // The pending "show error" runnable from an earlier bind is kept as the view's tag
                // and removed first, so a recycled view does not flip later. Files and
                // server-acknowledged messages hide the mark. Others show it once 2 s old.
                // Example: sent 800 ms ago, shown after 1200 ms unless onResponseDeliveryToServer
                // cancels it.
                final View send_error = view.findViewById(R.id.send_error);
                if(send_error != null) {
                	if(send_error.getTag()!=null) mHandler.removeCallbacks((Runnable)send_error.getTag());
                	
                	if(message.isFile() || message.isDeliveredToServer()){
                		send_error.setVisibility(View.INVISIBLE);
                	}else{
                		if(System.currentTimeMillis()-message.getWhen().getTime()>2000){
                			send_error.setVisibility(View.VISIBLE);
                		}else{
                			send_error.setVisibility(View.INVISIBLE);
                			
                			send_error.setTag(new Runnable() {
    		        		    @Override
    		        		    public void run() {
    		        		    	send_error.setVisibility(View.VISIBLE);
    		        		    }
    		        		});
                			long delay = 2000 - (System.currentTimeMillis()-message.getWhen().getTime());
                			if(delay<0) delay = 0;
                			mHandler.postDelayed((Runnable)send_error.getTag(), delay);
                		}
                	}                	
                }
                
                TextView messageTextView = (TextView) view.findViewById(R.id.body);
                
                // Only non-file messages get web links made clickable.
                if(message.isFile())  messageTextView.setAutoLinkMask(0);
                else messageTextView.setAutoLinkMask(Linkify.WEB_URLS);
                try{
                    // Plain bodies are passed through Html.fromHtml to drop markup; file-link
                    // markup is shown as its title and link.
                    String fileStr = moduleChatFileLinkToStr(message.getBody());
                    if (fileStr.equals(message.getBody())) {
                    	messageTextView.setText(Html.fromHtml(fileStr).toString());
                    } else {
                    	messageTextView.setText(moduleChatFileLinkToStr(fileStr));
                    }
                }catch(Exception e){}
                
                TextView timeTextView = (TextView) view.findViewById(R.id.time); 
                timeTextView.setText(time);
                
                View containerView = view.findViewById(R.id.body_container);
                
                final View background_item = view.findViewById(R.id.background_item);
                final View thumb_container = view.findViewById(R.id.thumb_container);
                final ImageView thumb_file = (ImageView) view.findViewById(R.id.thumb_file);
                final View empty_image = view.findViewById(R.id.empty_image);
                final View sys_mes= view.findViewById(R.id.sys_mes);
                final ProgressArcView progressView = (ProgressArcView) view.findViewById(R.id.thumb_progress);
                // Click handlers and progress are reset so a recycled view keeps nothing from the
                // message it showed before.
                progressView.setOnClickListener(null); 
                progressView.clear();
                progressView.setDrawColor(0xFF7F7F7F);
                final TextView upload_but = (TextView) view.findViewById(R.id.upload_but);
                upload_but.setOnClickListener(null);
                
                int paddingTop=containerView.getPaddingTop();
                int paddingBottom=containerView.getPaddingBottom();
                int paddingLeft=containerView.getPaddingLeft();
                int paddingRight=containerView.getPaddingRight();
                
                // Thumbnail loaders compare this tag with their message before drawing. Clearing
                // it makes loads started for a previous message drop their result.
                thumb_file.setTag(null);
                
                // The progress tag holds the transfer key of the previously bound message. That
                // transfer's listener is detached so its progress stops drawing into this row.
                try{
					String urlDownload = (String) progressView.getTag();
					if(urlDownload!=null){
						ThreadFileTransfer transferThread = PbxHelper.getLoadThreadFileTransfer(urlDownload);
						if(transferThread!=null)
							transferThread.setListenerEvent(null);
					}
				} catch (Exception e) {e.printStackTrace();}
                
                // Oversized files show the system notice instead of the file controls.
                if(message.isOversized()){
                	if(sys_mes.getVisibility()!=View.VISIBLE) sys_mes.setVisibility(View.VISIBLE);
                }else{
                	if(sys_mes.getVisibility()!=View.GONE) sys_mes.setVisibility(View.GONE);	
                }
                
        		if(message.isFile() && thumb_file!=null && !message.isOversized()){
        			// The progress callback moves the arc. On finish, the whole list redraws 500
        			// ms later.
        			final ThreadFileTransfer.TransferThreadEvents listenerEvent = new ThreadFileTransfer.TransferThreadEvents(){
						@Override
						public void onProgressEvent(float val) {
							try{
	        					progressView.setPercentage(val);
	        				}catch(Exception e){
	        					e.printStackTrace();
	        				}
						}
						@Override
						public void onFinish(final int type) {
	        				try{
	        					mHandler.postDelayed(new Runnable() {
	        		        	    @Override
	        		        	    public void run() {
	        		        	    	try{
		        		        	    	notifyDataSetChanged();
	        					        }catch(Exception e){e.printStackTrace();}
	        		        	    }
	        		        	}, 500);
	        				}catch(Exception e){
	        					e.printStackTrace();
	        				}
						}
					};
					if(thumb_container.getVisibility()!=View.VISIBLE) thumb_container.setVisibility(View.VISIBLE);
					
					// A transfer is looked up by local save path, the key used for uploads, and
					// then by URL, the key used for downloads. The key found is kept on the
					// progress view for cancelling and later detaching.
					String threadId = message.getFileSavePath();
                    ThreadFileTransfer transferThread = PbxHelper.getLoadThreadFileTransfer(threadId);
                    if(transferThread==null){
                    	threadId = message.getUrl();
                    	transferThread = PbxHelper.getLoadThreadFileTransfer(message.getUrl());
                    }
                    
                    progressView.setTag(threadId);
                    // Tapping the progress arc stops that transfer and redraws.
                    progressView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
        					try{
        						PbxHelper.stopLoadThreadFileTransfer((String)v.getTag());
        						notifyDataSetChanged();
	        				}catch(Exception e){
	        					e.printStackTrace();
	        				}
						}
					});
					
					// With no running transfer, or once both a URL and a local path of at least 3
					// characters exist, the progress is hidden. The upload button then appears
					// only for an outgoing file with a local path but no URL.
					if(transferThread==null || (message.getUrl()!=null && message.getUrl().length() >= 3 && message.getFileSavePath()!=null && message.getFileSavePath().length() >= 3)){
						if(progressView.getVisibility()!=View.INVISIBLE) progressView.setVisibility(View.INVISIBLE);						
						
						if(message.getDirection()==Message.Direction.OUTGOING && (message.getUrl()== null || message.getUrl().length() < 3) && message.getFileSavePath()!=null && message.getFileSavePath().length() > 3){
							if(upload_but.getVisibility()!=View.VISIBLE) upload_but.setVisibility(View.VISIBLE);
							upload_but.setOnClickListener(new View.OnClickListener() {								
								@Override
								public void onClick(View v) {
		        					try{
		        						v.setVisibility(View.INVISIBLE);
		        						MessagesDataSource mds = App.getInstance().getObserverService().getMessagesDataSource();
										if(mds!=null){
											progressView.setVisibility(View.VISIBLE);
											progressView.setPercentage(0);
											// Starts the upload, and tags the progress with the
											// save path so later binds find the transfer.
											PbxHelper.startUploadTransferFile(message.getFileSavePath(), listenerEvent, message, colleague, mds, 0);
											progressView.setTag(message.getFileSavePath());
										}
									}catch(Exception e){e.printStackTrace();}
								}
							});
						}else{
							if(upload_but.getVisibility()!=View.INVISIBLE) upload_but.setVisibility(View.INVISIBLE);
						}
					}else{
						// A running transfer takes this row's listener and shows its current
						// progress.
						transferThread.setListenerEvent(listenerEvent);
						progressView.setStartPercentage(transferThread.getProgress());
						if(progressView.getVisibility()!=View.VISIBLE) progressView.setVisibility(View.VISIBLE);
						if(upload_but.getVisibility()!=View.INVISIBLE) upload_but.setVisibility(View.INVISIBLE);
					}
					
	        		// A tap does nothing while progress is shown. A local file that exists opens
	        		// through ACTION_VIEW with a MIME type from its extension, and a failure
	        		// toasts the path. Otherwise an empty file is created at a free save path and
	        		// the download starts once the space check passes. Any failure deletes that
	        		// file and hides the progress.
	        		thumb_file.setTag(message);
	        		thumb_file.setOnClickListener(new OnClickListener() {
			            @Override
			            public void onClick(View v) {
			            	if(progressView.getVisibility()!=View.VISIBLE) {
			            		File new_file = null;
			            		try{
			            			Message fileMessage =(Message) v.getTag();
			            			if(!fileMessage.isFile()) return;
			            			
				            		String url = fileMessage.getFileSavePath();
				            		if(url!=null && (new File(url)).exists()){
				            			try{
				            				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				            				String extension = url.substring((url.lastIndexOf(".")+1));
				            				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				            				i.setDataAndType(Uri.parse("file://" + url), mime);
				            				startActivity(i);
				            			}catch(Exception e){
				            				Toast.makeText(getContext(), url, Toast.LENGTH_LONG).show();
				            				e.printStackTrace();
				            			}
				            			return;
				            		}
				            		String freePath = PbxHelper.getFullSavePath(fileMessage.getFileNname());
				            		new_file = new File(freePath);
				            		try{
				            			new_file.createNewFile();
				            		}catch(Exception e){
				            			e.printStackTrace();
				            			return;
				            		}
			            			progressView.setVisibility(View.VISIBLE);
			            			progressView.clear();
			            			String size = fileMessage.getSize();
			            			if(size==null || fileMessage.getSize().isEmpty()){
			            				// An unknown size is assumed to be 104857600 bytes (100
			            				// MiB) for the free-space check.
			            				size = String.valueOf(100*1024*1024);
				            		}
			            			
			            			if(size!=null && !size.isEmpty()){
			            				if(!PbxHelper.isFreeSpace(freePath, Long.parseLong(size))){
			            					Toast.makeText(App.getInstance().getApplicationContext(), getString(R.string.not_free_space), Toast.LENGTH_SHORT).show();
			            					new_file.delete();
			            					progressView.setVisibility(View.INVISIBLE);
			            					return;
			            				}
			            			}
			            			PbxHelper.startDownloadTransferFile(freePath, fileMessage.getUrl(), listenerEvent, fileMessage, observerService.getMessagesDataSource());
			            		}catch (Exception e){
			            			if(new_file!=null && new_file.exists()) new_file.delete();
			            			progressView.setVisibility(View.INVISIBLE);
					            	progressView.clear();
			            			e.printStackTrace();
			            		}
			            	}
			            }
			        });
	        		
					// The cache is tried keyed by the thumbnail URL's hash, then by the local
					// path's hash. A null URL throws, and the local path is then tried.
					final String thumbUrl = message.getThumbnail();
					final String thumbLocalPath = message.getFileSavePath();
					Bitmap bitmap = null;
					
					try{
						bitmap = PbxHelper.getChatThumbnailCache(LinphoneManager.getContext(), String.valueOf(thumbUrl.hashCode()));
					}catch(Exception e){
						e.printStackTrace();
					}
	        		
	        		if(bitmap == null && thumbLocalPath!=null){
	        			bitmap = PbxHelper.getChatThumbnailCache(LinphoneManager.getContext(), String.valueOf(thumbLocalPath.hashCode()));
	        		}
	        		
	        		// When nothing is cached, a placeholder is shown and a loader runs 500 ms
	        		// later. The pending loader is kept as the row's tag and cancelled on rebind,
	        		// so rows scrolled past start no work.
	        		if(bitmap==null){
	        			if(empty_image.getVisibility()!=View.VISIBLE) empty_image.setVisibility(View.VISIBLE);
        				thumb_file.setImageBitmap(null);	
        				
	        			Runnable runnable = new Runnable() {
	        		        @Override
	        		        public void run() {
	        		        	new Thread(new Runnable() {
				    		        @Override
				    		        public void run() {
				    		        	// A local path found in the gallery is decoded to 100x100,
				    		        	// or a micro video thumbnail is made, and cached under
				    		        	// that path's hash. If decoding fails, the thumbnail is
				    		        	// downloaded from its URL instead.
				    		        	if(thumbLocalPath!=null && thumbLocalPath.length()>3){
				    		        		List<String> mediaList = getAllShownImagesPath();
				    		        		mediaList.addAll(getAllShownVideosPath());
					    		        	for(String item:mediaList){
					    		        		if(item.split(";")[1].equals(thumbLocalPath)){
					    		        			Bitmap image = null;
					    		        			if(item.split(";")[0].equals("image"))
					    		        				image = PbxHelper.decodeFile(new File(thumbLocalPath), 100, 100);
					    		        			else
					    		        				image = ThumbnailUtils.createVideoThumbnail(thumbLocalPath,MediaStore.Video.Thumbnails.MICRO_KIND);
					    		        			if(image!=null){
					    		        				try{
					    		        					PbxHelper.setChatThumbnailCache(LinphoneManager.getContext(), image, String.valueOf(thumbLocalPath.hashCode()));
					    		        				}catch(Exception e){}
					    		        				final Bitmap bitmap_ = image;
						    		        			mHandler.post(new Runnable() {
							    		        		    @Override
							    		        		    public void run() {
							    		        		    	// The row may have been rebound to another message
							    		        		    	// by now; only the message the load started for is
							    		        		    	// drawn.
							    		        		    	if(thumb_file.getTag()!=message) return;
							    		        		    	if(bitmap_!=null){
							    		        					if(thumb_file!=null){
								    		        					thumb_file.setImageBitmap(bitmap_);
								    		        					thumbNormalize(bitmap_, thumb_file);
								    		        					if(empty_image.getVisibility()!=View.INVISIBLE) empty_image.setVisibility(View.INVISIBLE);	
							    		        					}else{
							    		        						if(empty_image.getVisibility()!=View.VISIBLE) empty_image.setVisibility(View.VISIBLE);	
							    		        					}
							    		        				}
							    		        		    }
								    		        	});
					    		        				return;
					    		        			}
					    		        			break;
					    		        		}
					    		        	}
				    		        	}
				    		        	final Bitmap bitmap_ = PbxHelper.downloadFileThumbnail(thumbUrl);
						    		    if(bitmap_!=null){
						    		    	mHandler.post(new Runnable() {
						    		        	public void run() {
						    		        		if(thumb_file.getTag()!=message) return;
						    		        		if(bitmap_!=null){
						    		        			if(thumb_file!=null) {
						    		        				thumb_file.setImageBitmap(bitmap_);
						    		        				thumbNormalize(bitmap_, thumb_file);
						    		        			}
						    		        			if(empty_image.getVisibility()!=View.INVISIBLE) empty_image.setVisibility(View.INVISIBLE);
						    		        		}
						    		        	}
						    		        });
						    		    }else{
						    		    	mHandler.post(new Runnable() {
						    		        	public void run() {
						    		        		if(thumb_file.getTag()!=message) return;
						    		        		if(bitmap_== null && empty_image.getVisibility() != View.VISIBLE) empty_image.setVisibility(View.VISIBLE);
						    		        	}
						    		        });
						    		    }
				    		        }
				    		    }).start();
	        		        }
	        		    };
	        		    try{
	        		    	mHandler.removeCallbacks((Runnable)view.getTag());
	        		    }catch(Exception e){}
	        		    view.setTag(runnable);
	        		    mHandler.postDelayed(runnable, 500);
	        		}else{
	        			if(empty_image.getVisibility()!=View.INVISIBLE) empty_image.setVisibility(View.INVISIBLE);
	        			// A cached thumbnail is drawn and sized at once.
	        			thumb_file.setImageBitmap(bitmap);	
	        			thumbNormalize(bitmap, thumb_file);
	        		}
	        	}else{
                	if(thumb_container!=null)
                		if(thumb_container.getVisibility()!=View.GONE) thumb_container.setVisibility(View.GONE);
                }
                
        		// The default tap is the adapter's own onClick.
        		OnClickListener tap = this;
        		if (message instanceof PostIt && message.getDirection() == Message.Direction.INCOMING && message.getBody().equals("CallMeBack")) {
        			// a call-back request calls the colleague back on tap, outside selection mode
        			tap = new OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					if(selectList.size()>0) MessagesArrayAdapter.this.onClick(v);
        					else onCallButtonPressed();
        				}
        			};
        		}
        	    containerView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                containerView.setOnLongClickListener(this);
                containerView.setOnClickListener(tap);
                messageTextView.setOnLongClickListener(this);
                messageTextView.setOnClickListener(tap);
                
                // Each bind of an incoming message not yet marked received, while the chat tab is
                // selected, sends its receipt.
                if(message.getDirection() == Message.Direction.INCOMING && !message.isReceived()) {
                	if(LinphoneActivity.instance().isChatSelected()){
	                	observerService.getMessagesDataSource().sendDelivered(message.getId());
                	}
                }
                
                // Selected rows show the highlight. Others shrink it to 1 px and hide it; a height
                // stored for the same body is applied below in both cases.
                if(selectList.contains(message)) {
                	background_item.setVisibility(View.VISIBLE);
                	background_item.requestLayout();
                } else {
                	background_item.getLayoutParams().height = 1;
                	background_item.setVisibility(View.INVISIBLE);
                }
                
            	view.requestLayout();
                Object storedHeight = itemHeightMap.get(message.getBody());
            	if(storedHeight!=null && (storedHeight instanceof Integer)){
	            	int curHeight = itemHeightMap.get(message.getBody());
	            	if(background_item.getLayoutParams().height!=curHeight){
	    				background_item.getLayoutParams().height = curHeight;
	                }
            	}
            } 
            return view;
        }

        /**
         * A tap hides the keyboard. In selection mode it also toggles the row, as a long press
         * does.
         */
        @Override
        public void onClick(View v) {
        	hideKeyboard();
        	if(selectList.size()>0) onLongClick(v);
		}
        
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            SectionListItem item = getItem(position);
            if(item != null && (item.item instanceof Message)) {
            	Message m = (Message) item.item;
            	if(m.getDirection() == Message.Direction.INCOMING)
            		return 1;
            }
            return 0;
        }
        
        /**
         * Rows are never list-clickable; clicks go to the bubble and text views.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        
        
		@Override
		public boolean onLongClick(View v) {
			int start = messagesList.getFirstVisiblePosition();
			int j=messagesList.getLastVisiblePosition();
			for(int i=start;i<=j;i++) {
				final View view = messagesList.getChildAt(i-start);
				
				final View containerView = view.findViewById(R.id.body_container);
				final View body = view.findViewById(R.id.body);
				if(containerView == v || body == v) {
					Object item = messagesList.getItemAtPosition(i);
					if(item instanceof SectionListItem) {
						SectionListItem section = (SectionListItem) item;
						Message target = (Message) section.item;
						
						final View background_item = view.findViewById(R.id.background_item);
						if(selectList.contains(target)){
							background_item.setVisibility(View.INVISIBLE);
							selectList.remove(target);
						}else{
							background_item.setVisibility(View.VISIBLE);
							background_item.requestLayout();
							selectList.add(target);
						}
						//Update top buttons for selection mode
						if(selectList.size()>0){
        					moreImageButton.setText(R.string.copy);
        					moreImageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        					
        					backButton.setText(" \uf060  " + selectList.size());
        					backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
						}else{
							moreImageButton.setText("\uf095");
        					moreImageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
        					backButton.setText("");
        					backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38);
						}
						//Set background
						background_item.getLayoutParams().height = containerView.getHeight();
						itemHeightMap.put(target.getBody(), containerView.getHeight());
						
						onMessageLongPress(target);
						
						return true;
					}
				}
			}
			return false;
		}
	}
    
    /**
     * Items are "kind;path" strings from the gallery queries, shown as tappable cells in the
     * attach grid.
     */
    private class FileThumbsImages<T extends String> extends ArrayAdapter<T> {
    	 private List<T> items;
         private LayoutInflater inflater;
         public FileThumbsImages(Context context, List<T> items) {
             super(context, 0, items);
             this.items = items;
             inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
         }
         
         @Override
         public int getCount() {
        	 return items.size();
         }
        
        @Override
        public T getItem(int position) {
            return items.get(position);
        }
        
        /**
         * Each image view's tag holds the path it is bound to. The tag is checked before decoding,
         * after decoding and again on the UI thread, so a recycled cell drops results for an old
         * path. Decoded thumbnails are cached under the path's hash.
         */
        private void updateThumbnails(final String uri, final boolean isVideo, final ImageView thumbView) {
        	thumbView.setImageBitmap(null);
        	
        	AsyncTask<Object, String, List<Object>> task = new AsyncTask<Object, String, List<Object>>() {
        		@Override
        		protected List<Object> doInBackground(Object... params) {
        			List<Object> list = null;
        			try{
    	        		boolean isVideo = (Boolean) params[1];
    	        		ImageView thumbView = (ImageView) params[2];
    	        		
    	        		if(!thumbView.getTag().equals(uri)) return null;
    	        		
        				Bitmap image = PbxHelper.getChatThumbnailCache(getContext(), String.valueOf(uri.hashCode()));
        				if(image == null){
	    	        		if(!isVideo)	
	    	        			image = PbxHelper.decodeFile(new File(uri), 100, 100);
	    	        		else	
	    	        			image = ThumbnailUtils.createVideoThumbnail(uri,MediaStore.Video.Thumbnails.MICRO_KIND);
	    	        		
	    	        		if(image!=null){
	    	        			PbxHelper.setChatThumbnailCache(getContext(), image, String.valueOf(uri.hashCode()));
	    	        		}
        				}
        				
        				if(!thumbView.getTag().equals(uri)) return null;
        				
        				list = new ArrayList<Object>();
	        	        list.add(image);
	        	        list.add(thumbView);
        			}
        			catch(Exception e){e.printStackTrace();}
    	        	return list;
	        	}
	        	  
        		@Override
	        	protected void onPostExecute(List<Object> param) {	        		
    	        	try{
    	        		if(param!=null && ((ImageView) param.get(1)).getTag().equals(uri))
    	        			((ImageView) param.get(1)).setImageBitmap((Bitmap) param.get(0));
    	        	}catch(Exception e){e.printStackTrace();}
	        	}
	        };
	        task.execute(uri, isVideo, thumbView);
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
        	// A new cell fills its grid slot and is scaled by recalcSizes; a recycled cell is
        	// reused as it is.
        	if(view == null) {
         		view = inflater.inflate(R.layout.thumb_file_item, null);
             	view.setLayoutParams(new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT));
             	LinphoneActivity.recalcSizes(view);
             }
        	String data = items.get(position);
        	String pathFile = data.split(";")[1];
        	boolean isVideo = data.split(";")[0].equals("video");
        	
        	ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
        	ImageView thumb_video = (ImageView) view.findViewById(R.id.thumb_video);
        	
        	thumb.setTag(pathFile);
        	
        	// Tapping a cell sends that file and closes the grid, as the file picker result does.
        	thumb.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
            		String path = (String)v.getTag();
            		List<String> urls = new ArrayList<String>();
            		urls.add(path);
            		PbxHelper.sendFiles(colleague, urls, ChatFragment.this);
            		ignoreTouchHide = false;
            		if(hideThumbsImageRunnable!=null) mHandler.removeCallbacks(hideThumbsImageRunnable);
            		images_thumbs.setAdapter(null);
            		images_thumbs_container.setVisibility(View.GONE);
				}
        	});
        	
        	// The video badge is shown only on video entries.
        	if(isVideo){
        		if(thumb_video.getVisibility()!=View.VISIBLE) thumb_video.setVisibility(View.VISIBLE);
        	}else{
        		if(thumb_video.getVisibility()!=View.INVISIBLE) thumb_video.setVisibility(View.INVISIBLE);	
        	}
        	
        	updateThumbnails(pathFile, isVideo, thumb);
			return view;
        }
    }
    
    /**
     * Called after every selection toggle; it has no body.
     */
    private void onMessageLongPress(Message message) {}
    
    /**
     * Markup carrying the file-link class is turned into "title (href)". Example: an anchor with
     * title "y.pdf" and href "f/y.pdf" gives "y.pdf (f/y.pdf)". Other text, or markup whose
     * slicing throws, is returned unchanged.
     */
    private String moduleChatFileLinkToStr(String html) {
    	if(html.contains("module_chat_file_links_in_chat")) {
    		try{
	    		int idStart = html.indexOf("title=\"") + 7;
	    		int idEnd = html.indexOf("\"", idStart);
	    		String out = html.substring(idStart, idEnd);
	    		out += " (";
	    		idStart = html.indexOf("href=\"") + 6;
	    		idEnd = html.indexOf("\"", idStart);
	    		out += html.substring(idStart, idEnd);
	    		out += ")";
	    		return out;
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	return html;
    }
    
    public static String timestampToHumanDate(Context context,Calendar cal)
	{
		String string;
		if (isToday(cal)) {
			string = context.getString(R.string.today);
		} else if (isYesterday(cal)) {
			string= context.getString(R.string.yesterday);
		} else {
			// The format string comes from resources and is applied with the UK locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.history_date_format), Locale.UK);
			string = dateFormat.format(cal.getTime());
		}
		return string;
	}
    
    /**
     * Same era, year and day of year, each read in its own calendar's fields. A null on either
     * side gives false.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
    	if (cal1 == null || cal2 == null)
    		return false;
    	
    	return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
    	        cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
    	        cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }
	
    public static boolean isToday(Calendar cal) {
    	return isSameDay(cal, Calendar.getInstance());
    }
    
    /**
     * Subtracting a day rolls over month and year ends; for example, 1 Jan gives 31 Dec of the
     * year before.
     */
    public static boolean isYesterday(Calendar cal) {
    	Calendar yesterday = Calendar.getInstance();
    	yesterday.add(Calendar.DAY_OF_MONTH, -1);
    	return isSameDay(cal, yesterday);
    }
    
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus in the input box hides the keyboard; other views are ignored.
		if(v.getId() == sendEditText.getId() && !hasFocus)
		{
			InputMethodManager imm =(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * Runs on the handler, so it may be called from any thread. It marks the message as accepted
	 * by the server. On a visible row it also cancels the pending error runnable and hides the
	 * error mark. Otherwise only the adapter data is updated, for the next bind.
	 */
	public void onResponseDeliveryToServer(final String mesId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int start = messagesList.getFirstVisiblePosition();
				int j=messagesList.getLastVisiblePosition();
				for(int i=start;i<=j;i++) {
					Object item;
					try{
						item = messagesList.getItemAtPosition(i);
					}catch(Exception e){
						Log.d(TAG, "Exception in casting", e);
						return;
					}
					if(item instanceof SectionListItem) {
						SectionListItem section = (SectionListItem) item;
						Message target = (Message) section.item;
						if(target.getId().equals(mesId)) {
							View view = messagesList.getChildAt(i-start);
							target.setDeliveredToServer(true);
							if(view != null) {
								View send_error = view.findViewById(R.id.send_error);
								if(send_error.getTag()!=null) mHandler.removeCallbacks((Runnable)send_error.getTag());
								send_error.setVisibility(View.INVISIBLE);
								return;
							}
						}
					}
				}
				if(messagesAdapter!=null){
					List<SectionListItem> items = messagesAdapter.getItems();
					if(items!=null) {
						for(SectionListItem section : items) {
							Message target = (Message) section.item;
							if(target.getId().equals(mesId)) {
								target.setDeliveredToServer(true);
								return;
							}
						}
					}
				}
			}
		});
	}
}
