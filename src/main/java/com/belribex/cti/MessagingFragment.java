/*
 * Shows a list of colleagues that have recent chat messages, with XMPP roster contacts added when
 * no search is active, and opens a ChatFragment for the row the user picks. Message, history,
 * roster, presence and avatar callbacks all call loadRecentMessagesTask. That method throttles
 * reloads and runs listUpdater on a background thread. listUpdater picks either the search result
 * map or the data source's recent messages and posts it to onRecentMessagesLoaded, which builds a
 * new MessagesAdapter. Smaller changes such as unread badges, presence icons and avatars patch
 * only the visible row views. Listeners are registered in onReady and removed in
 * onPauseAndBounded.
 */
package com.belribex.cti;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.PbxHelper;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.ColleaguesListener;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessageListener;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.service.xmpp.XMPPService;
import com.belribex.cti.util.SectionListItem;
import com.belribex.cti2.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.OnKeyListener3x4Mod;

/**
 * Implements the message, colleague and click callbacks itself, so the data sources call straight
 * into this fragment while it is registered.
 */
public class MessagingFragment extends ObserverFragment implements AdapterView.OnItemClickListener, MessageListener, ColleaguesListener, View.OnClickListener {
	private static final String TAG = "MessagingFragment";

    protected static final SimpleDateFormat SECTION_DATE_FORMAT = new SimpleDateFormat("d MMM, EEEE");
    /**
     * Set in onCreateView from the device's time format. Rows use it for messages dated today
     * instead of the humanized date, so it must be assigned before any row is bound.
     */
    protected DateFormat WHEN_DATE_FORMAT;

    private View cancelBut;
    private ListView messagesList;
    private EditText newFastChat;

    /**
     * The map last passed to onRecentMessagesLoaded: colleague to latest message, where the
     * message may be null. The adapter reads each row's time from it, and onMessageReceived
     * updates entries in place for visible rows.
     */
    private HashMap<Colleague, Message> messagesRecent = new HashMap<Colleague, Message>();
    private MessagesAdapter messagesAdapter;
    private Handler handler = new Handler();
    /**
     * At most one pending search. Each keystroke cancels the previous timer, so only the last edit
     * within the 1100 ms pause triggers a search.
     */
    private Timer searchTimer;
    /**
     * Null means no search is active. Otherwise it maps each matching colleague to its latest
     * message, or to null. Whether it is null decides the source listUpdater uses, whether roster
     * entries are appended, and whether the last row is auto-selected.
     */
    private HashMap<Colleague, Message> findRoster = null;
    /**
     * Extension of the row last opened through onItemClick. selectLastItem looks for it after each
     * list rebuild to reopen the same colleague.
     */
    public String selectedColleagueExtension = null;
    private HashMap<Colleague, Bitmap> imageCache = new HashMap<Colleague, Bitmap>();
    
    /**
     * Set in onCreateView and onResume and cleared in onPause, so it is non-null only while the
     * fragment is resumed. instanceAlt stays set until onDestroy.
     */
    public static MessagingFragment instance = null;
    public static MessagingFragment instanceAlt = null;
    /**
     * Time in milliseconds when listUpdater last started. It is zero at first, so the first reload
     * always runs at once.
     */
    private long lastUpdated = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.messaging_fragment, container, false);
        // Must come before any adapter exists, because getView and onMessageReceived format
        // today's times with it.
        WHEN_DATE_FORMAT = android.text.format.DateFormat.getTimeFormat(getContext());
        instance = this;
        instanceAlt = this;
        
        messagesList = (ListView) v.findViewById(R.id.list);
        messagesList.setOnItemClickListener(this);

        cancelBut = v.findViewById(R.id.cancel_but);
        cancelBut.setOnClickListener(this);

        newFastChat = (EditText) v.findViewById(R.id.newFastChat);
        newFastChat.clearFocus();
        newFastChat.setOnKeyListener(new OnKeyListener3x4Mod());
        newFastChat.addTextChangedListener( new TextWatcher() {
            // Debounces searching. It first cancels any pending search. In failover it returns
            // after that cancel, so no search runs and an earlier pending one is dropped.
            private void searchAfterPause (final Editable s) {
                if (searchTimer!= null)
                    searchTimer.cancel();

                if(LinphoneManager.getInstance().isFailover){
                    return;
                }
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread. Posting to handler moves the
                        // search and all view changes to the thread that created the fragment.
                        handler.post(new Runnable() {
                            public void run() {
                                // The timer is single-shot. Cancelling it here ends its background
                                // thread once the task has fired.
                                searchTimer.cancel();

                                if (s.length() > 0) {
                                    cancelBut.setVisibility(View.VISIBLE);
                                }else{
                                    // Empty text posts a clear of the field and hides the cancel
                                    // button. Because the text is already empty, clearing does not
                                    // fire the watcher again.
                                    onClearSearch();
                                }

                                String query, extension;
                                String myLoginId = null;
                                try {
                                    // If the own details are unavailable, the exception leaves
                                    // this null. equals(null) is then false for every extension,
                                    // so no colleague is skipped.
                                    myLoginId = LinphoneManager.getInstance().mDetails.getExtension();
                                }catch (Exception e) {}

                                if (s.length() > 0) {
                                    // Fetched once per search. Each match is paired with the
                                    // recent entry that has the same extension, so the row can
                                    // show that colleague's last message time.
                                    HashMap<Colleague, Message> recents = observerService.getMessagesDataSource().getRecentMessages();
                                    // Query, name and extension are all lowercased, so matching is
                                    // a case-insensitive substring test. For example, "an" matches
                                    // both "Anna" and "Dan".
                                    query = s.toString().toLowerCase();
                                    findRoster = new HashMap<Colleague, Message>();
                                    List<Colleague> colleaguesLocal = observerService.getColleaguesDataSource().getAllColleagues();
                                    for (Colleague colLocal : colleaguesLocal) {
                                        String name = colLocal.getName();
                                        if (name==null) {
                                            // A colleague with no name is matched on its extension
                                            // alone.
                                            name = colLocal.getExtension();
                                        }
                                        extension = colLocal.getExtension();

                                        if (extension.equals(myLoginId))
                                            continue;

                                        name = name.toLowerCase();
                                        extension = extension.toLowerCase();
                                        if ((name.contains(query) || extension.contains(query))) {

                                            Colleague recentColleague = null;
                                            Message message = null;
                                            for (Colleague colleague : recents.keySet()) {
                                                // Compares by extension rather than by Colleague
                                                // equality, so a recent key that is a different
                                                // object for the same extension is still found and
                                                // reused as the map key.
                                                if(colleague != null && colleague.getExtension() != null && colleague.getExtension().equals(colLocal.getExtension())){
                                                    recentColleague = colleague;
                                                    message = recents.get(colleague);
                                                    break;
                                                }
                                            }

                                            if (recentColleague == null) {
                                                // A colleague with no chat history still appears,
                                                // with a null message and therefore an empty time.
                                                recentColleague = colLocal;
                                            }

                                            findRoster.put(recentColleague, message);
                                        }
                                    }
                                }else{
                                    // Clearing the text returns the list to recent-plus-roster
                                    // mode and re-enables auto-selection of the last row.
                                    findRoster = null;
                                }
                                loadRecentMessagesTask();
                            }
                        });
                    }
                }, 1100);
            }
            @Override
            public void afterTextChanged(Editable s) {
                searchAfterPause(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        newFastChat.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Done and Next hide the keyboard and drop focus, and the event is
                // consumed. Any other action returns false, leaving default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(newFastChat.getWindowToken(), 0);
                        newFastChat.clearFocus();
                        return true;
                }
                return false;
            }
        });

        newFastChat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is blank while the field has focus and shows "Search" again when
                    // focus leaves.
                    newFastChat.setHint("");
                } else {
                    newFastChat.setHint("Search");
                }
            }
        });

        LinphoneService.instance().removeMessageNotification();
        LinphoneActivity.recalcSizes(v);
        return v;
    }

    @Override
    public void onPause() {
        // Only instance is cleared here. instanceAlt still points at this fragment until
        // onDestroy.
        instance = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        instance = null;
        instanceAlt = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        // Clearing the text, when there was any, fires the watcher. After 1100 ms that sets
        // findRoster to null and reloads, so coming back always shows the full list.
        onClearSearch();
        newFastChat.clearFocus();

    }

    @Override
    protected void onReady() {
        super.onReady();
        // Loads the list first and then registers for updates. The registrations are undone in
        // onPauseAndBounded.
        loadRecentMessagesTask();
        observerService.getMessagesDataSource().addListener(this, 2);
        observerService.getColleaguesDataSource().addListener(this);
    }

    @Override
    public void onPauseAndBounded() {
        observerService.getMessagesDataSource().removeListener(this);
        observerService.getColleaguesDataSource().removeListener(this);
        super.onPauseAndBounded();
    }

    /**
     * Runs on the handler thread with the map chosen by listUpdater. It rebuilds the row list,
     * appends roster colleagues outside search mode, and either refreshes the current adapter or
     * installs a new one.
     */
    private void onRecentMessagesLoaded(HashMap<Colleague, Message> recent) {

		if (isDetached() || isRemoving()) {
			return;
		}

		Log.d(TAG, "onRecentMessagesLoaded try");
		// Replaced before any early return below, so a refresh through notifyDataSetChanged also
		// binds rows against the new messages.
		messagesRecent = recent;

        List<SectionListItem> items = new ArrayList<SectionListItem>();
        // Holds only colleagues whose recent message is non-null, plus any roster colleagues
        // appended. Roster entries already in it are not added twice.
        List<Colleague> subscriptions = new LinkedList<Colleague>();

        //append chat list
        for (Colleague colleague : recent.keySet()) {
        	
        	if (colleague==null)
        		continue;
                	
        	if (recent.get(colleague) != null) {
            	subscriptions.add(colleague);
            }
        	
        	items.add(new SectionListItem(colleague, ""));
        }

        if (observerService!=null) {
        	//append roster list
        	if (findRoster==null && !LinphonePreferences.isChatMarkersSupport(getContext())) {
            	ColleaguesDataSource ds = observerService.getColleaguesDataSource();

            	if (ds!=null) {
            		XMPPService xs = observerService.getColleaguesDataSource().getXMPPService();
                	Roster roster = null;
                	// Uses the live roster when an XMPP connection exists. Otherwise it falls back
                	// to the JID list stored in preferences.
                	if(xs!=null && xs.getConnection()!=null) roster = xs.getConnection().getRoster();
                	if (roster!=null) {
                		Collection<RosterEntry> entries = roster.getEntries();
    					List<RosterEntry> list = new ArrayList<RosterEntry>(entries);
    					Collections.sort(list, new Comparator<RosterEntry>() {
    						@Override
    						public int compare(RosterEntry c1, RosterEntry c2) {
    							// Sorts by entry name, or by user JID when the name is null.
    							// String.compareTo is case-sensitive, so "Zed" sorts before "bob"
    							// because 'Z' is 90 and 'b' is 98.
    							return (c1.getName() != null ? c1.getName() : c1.getUser()).compareTo(c2.getName() != null ? c2.getName() : c2.getUser());
    						}
    					});

    					Colleague col;
                        for (RosterEntry entry : list) {
        					// Roster entries that map to no known colleague are skipped.
        					col = ds.getColleagueByJID(entry.getUser());
        					if (col!=null && !subscriptions.contains(col)) {
        						subscriptions.add(col);
        			        	items.add(new SectionListItem(col, ""));
        					}
        				}
                	}else{
                        try {//load roster list from preferences
                            // Any exception while reading the stored list is swallowed, leaving
                            // only the recent chats in the list.
                            String[] rostList = LinphonePreferences.instance().getRosterColleagues();
                            Colleague col;
                            for (int i=0; i<rostList.length;i++){
                                col = ds.getColleagueByJID(rostList[i]);
                                if (col != null && !subscriptions.contains(col)) {
                                    subscriptions.add(col);
                                    items.add(new SectionListItem(col, ""));
                                }
                            }
                        }catch (Exception e){}

                    }
            	}
        	}
        } else return;

        if (observerService==null || getActivity()==null) {
            return;
        }

        // If the rebuilt list equals the current one element by element, only the rows are
        // rebound. This keeps the scroll position and skips auto-selection. An empty list never
        // takes this path, so it always installs a new adapter.
        if (items.size()>0 && messagesAdapter!=null) {
            if (items.equals(messagesAdapter.getItems())) {
            	if (messagesAdapter!=null)
            		messagesAdapter.notifyDataSetChanged();
            	
                return;
            }
        }
        
        Log.d(TAG, "onRecentMessagesLoaded");
        org.linphone.mediastream.Log.i("selectedColleagueExtension001: "+items);
        
        // A new adapter is built on every real change. Its constructor reads observerService,
        // which the checks above guarantee is non-null.
        messagesAdapter = new MessagesAdapter<SectionListItem>(getActivity(), items);
        messagesList.setAdapter(messagesAdapter);
        messagesList.setEmptyView(getView().findViewById(R.id.empty));
        // Auto-selection waits 1000 ms and checks findRoster again inside the runnable, so a
        // search started in the meantime cancels it.
        if (findRoster == null) {
        	//select the last chosen item after a delay, unless a search started meanwhile
        	handler.postDelayed(new Runnable() {
				public void run() {
					if(findRoster==null) selectLastItem();
				}
			}, 1000);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			SectionListItem item = messagesAdapter.getItem(position);
			if (item instanceof SectionListItem) {
				SectionListItem sectionItem = item;

				if (sectionItem.item instanceof Colleague) {
					Colleague colleague = (Colleague) sectionItem.item;
					
					selectedColleagueExtension = colleague.getExtension();
	            	org.linphone.mediastream.Log.i("selectedColleagueExtension: " + selectedColleagueExtension);
	            	
					if (ChatFragment.instance!=null && ChatFragment.instance.getColleague()!=null && ChatFragment.instance.getColleague().equals(colleague)){
						//ChatFragment is already active
		            }else{
		            	
		            	//ChatFragment is NOT active
		        		if(!colleague.getGroup().equals("Kite")) {
		        			// Colleagues outside the "Kite" group whose extension is not in the
		        			// "subsription" preference list are subscribed before the chat opens.
		        			ArrayList<String> subs = PbxHelper.getStringArrayPref(getActivity(), "subsription");
		        			if (!subs.contains(colleague.getExtension())) {
		        				try {
		        					//open chat  method, subscribe first
		        					List<Colleague> subscriptions = new LinkedList<Colleague>();
					    			subscriptions.add(colleague);
				    		    	App.getInstance().getObserverService().getColleaguesDataSource().subscribeAsync(subscriptions);
		    			        } catch (Exception e1) {
		    			            e1.printStackTrace();
		    			        }
		        			}
		        		}
						ChatFragment cf = new ChatFragment();
		        		cf.setColleague(colleague);
		    			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		    			transaction.replace(R.id.chatFragmentContainer, cf);
		    			// commitAllowingStateLoss lets the replacement go through even after the
		    			// activity has saved its state.
		    			transaction.commitAllowingStateLoss();
		    			Log.i("MessagingFragment", "ChatFragment");
		            }
					
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Reopens the chat for the colleague currently shown by replacing the active ChatFragment with
     * a new one. It does nothing when no chat is open.
     */
    public void chatRoomUpdate(){
    	try {
            if(ChatFragment.instance != null) {
                ChatFragment cf = new ChatFragment();
                cf.setColleague(ChatFragment.instance.getColleague());
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.chatFragmentContainer, cf);
                transaction.commitAllowingStateLoss();
            }
        }catch (Exception e){e.printStackTrace();}
    }
   
   

    @Override
    public boolean onMessageReceived(final Colleague colleague, final Message message) {

    	if(message.getDirection()==null || message.getWhen() == null) return false;
    	
        boolean found = false;
        // Positions are inclusive adapter positions. getChildAt(i - start) turns one into a child
        // index; for example, if the first visible row is 5, position 7 is child 2.
        int start = messagesList.getFirstVisiblePosition();
        int j = messagesList.getLastVisiblePosition();
        Object item;
        for (int i = start; i <= j; i++) {
            try {
                item = messagesList.getItemAtPosition(i);
            } catch (Exception e) {
                Log.d(TAG, "Exception in casting", e);
                return false;
            }
            if (item instanceof SectionListItem) {
                SectionListItem section = (SectionListItem) item;
                // Assumes every row item is a Colleague.
                final Colleague target = (Colleague) section.item;
                if (colleague.equals(target)) {
                    messagesRecent.put(target, message);

                    final View view = messagesList.getChildAt(i - start);
                    
                    handler.post(new Runnable() {
                        public void run() {
                            TextView timeTextView = (TextView) view.findViewById(R.id.time);
                            Date msg_date = message.getWhen();
                            if (msg_date==null) {
                            	timeTextView.setText("");
                            }else {
                            	Calendar cal = Calendar.getInstance();
	                            cal.setTime(msg_date);
	            				String time = ChatFragment.timestampToHumanDate(App.getInstance().getApplicationContext(), cal);
	            				// Messages from today show only the clock time. Older ones keep
	            				// the text from timestampToHumanDate.
	            				if(ChatFragment.isToday(cal)) time = WHEN_DATE_FORMAT.format(msg_date);
                                timeTextView.setText(time);
                            }
                            
                            
                            MessagesDataSource md = observerService.getMessagesDataSource();
                            TextView statusImageView = (TextView) view.findViewById(R.id.status_text_view);
                            if (md.hasColleagueUnreadMessages(colleague)) {
                                // The badge count is updated only for live messages. A history
                                // message leaves the badge as it is.
                                if(!message.isHistory()) {
                                    final List<Message> messages = md.getColleagueUnreadMessages(colleague);
                                    statusImageView.setText(String.valueOf(messages.size()));
                                    statusImageView.setVisibility(View.VISIBLE);

                                }

                                if(!colleague.getGroup().equals("Kite")) {
                                    ArrayList<String> subs = PbxHelper.getStringArrayPref(getActivity(), "subsription");
                                    if (!subs.contains(colleague.getExtension())) {
                                        List<Colleague> subscriptions = new LinkedList<Colleague>();
                                        subscriptions.add(colleague);
                                        App.getInstance().getObserverService().getColleaguesDataSource().subscribeAsync(subscriptions);
                                    }
                                }


                            } else if(!message.isHistory()){
                                statusImageView.setVisibility(View.GONE);
                            }
                        }
                    });

                    found = true;

                    break;
                }
            }
        }
        
		// A reload is needed unless the sender is already the first row. Example: a message from
		// the colleague in row 3, visible, sets found but still reloads. A message from row 0 is
		// only patched in place. If the lookup throws, the flag stays false.
		boolean isNeedRebuildList = false;
		try {
			if (messagesAdapter!=null) {
				List<SectionListItem> items = messagesAdapter.getItems();
				Colleague firstColleague = null;
				if (items.size()>0) {
					firstColleague = (Colleague)items.get(0).item;
				}
				if(!colleague.equals(firstColleague)) isNeedRebuildList = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		if(found && !isNeedRebuildList)return false;

		// The reload is posted rather than run directly, so it starts on the handler thread after
		// the row patch queued above.
		handler.post(new Runnable() {
			public void run() {
				loadRecentMessagesTask();
			}
		});
        return false;
    }
    
    /**
     * Refreshes unread badges on visible rows and subscribes colleagues that have unread messages
     * and are not yet in the subscription list. The final notifyDataSetChanged then rebinds every
     * row through getView.
     */
    public void updateMessageUnreadCounts() {
        int start = messagesList.getFirstVisiblePosition();
        int j = messagesList.getLastVisiblePosition();
        Object item;
        for (int i = start; i <= j; i++) {
            try {
                item = messagesList.getItemAtPosition(i);
            } catch (Exception e) {
                Log.d(TAG, "Exception in casting", e);
                return;
            }
            if (item instanceof SectionListItem) {
                SectionListItem section = (SectionListItem) item;
                final View view = messagesList.getChildAt(i - start);
                final Colleague colleague = (Colleague) section.item;
                MessagesDataSource md = observerService.getMessagesDataSource();
                final TextView statusImageView = (TextView) view.findViewById(R.id.status_text_view);
                if (md.hasColleagueUnreadMessages(colleague)) {
                	
                	try {
                		final List<Message> messages = md.getColleagueUnreadMessages(colleague);
                        
                        statusImageView.setText(String.valueOf(messages.size()));
                        statusImageView.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						
						// If reading the unread list fails, the badge is hidden rather than left
						// showing a stale count.
						statusImageView.setText("");
						statusImageView.setVisibility(View.GONE);
						e.printStackTrace();
					}
                	
                	
                	if(!colleague.getGroup().equals("Kite")) {
                        ArrayList<String> subs = PbxHelper.getStringArrayPref(getActivity(), "subsription");
                        if (!subs.contains(colleague.getExtension())) {
                            List<Colleague> subscriptions = new LinkedList<Colleague>();
                            subscriptions.add(colleague);
                            App.getInstance().getObserverService().getColleaguesDataSource().subscribeSynchronizeAsync(subscriptions);
                        }
                    }
                }else{
                    statusImageView.setVisibility(View.GONE);
                }
            }
        }
        if (messagesAdapter!=null) {
        	messagesAdapter.notifyDataSetChanged();//update adapter
        }
    }

    @Override
    public void onHistoryReceived(Colleague colleague, List<Message> messages) {
        // Any history that arrives triggers a throttled reload, whichever colleague it belongs to.
        loadRecentMessagesTask();
    }

	@Override
	public void onMessageDelivered(String messageId) {
	}
	
	@Override
	public void onMessageRead(String messageId) {
	}

    @Override
    public void onSubscriptionsChanged(List<Colleague> colleagues) {
        // Nothing to do
    }


    /**
     * Resets every visible row to the offline icon and empty info text. updateStatus with a null
     * presence falls through to the offline icon.
     */
    public void onPresenceOffline() {
        final int start = messagesList.getFirstVisiblePosition();
        int j = messagesList.getLastVisiblePosition();
        Object item;
        for (int i = start; i <= j; i++) {
            try {
                item = messagesList.getItemAtPosition(i);
            } catch (Exception e) {
                Log.d(TAG, "Exception in casting", e);
                return;
            }
            if (item instanceof SectionListItem) {
				final View view = messagesList.getChildAt(i - start);
				TextView statusImageView2 = (TextView) view.findViewById(R.id.statusLed2);
				TextView statusBackground = (TextView) view.findViewById(R.id.statusBackground);
				updateStatus(statusBackground, statusImageView2, null, view.getContext());
				TextView infoTextView = (TextView)view.findViewById(R.id.info);
				infoTextView.setText("");
            }
        }
    }
    
    @Override
    public void onPresenceChanged(Colleague colleague, ColleaguePresence presence) {
    	if(colleague == null) {
    		try {
				// Throws and catches at once only so the log entry carries a stack trace that
				// shows where the null came from.
				throw new Exception();
			} catch (Exception e) {
				Log.e(TAG, "Colleague is null", e);
			}
    		return;
    	}
    	
    	if (presence != null) {
    		// Presence is cached by extension in LinphoneManager.lastPresence. The loop below then
    		// refreshes every visible row, not only the changed colleague.
    		LinphoneManager.lastPresence.put(colleague.getExtension(), presence);
        }
    	int start = messagesList.getFirstVisiblePosition();
        int j = messagesList.getLastVisiblePosition();
        Object item;
        for (int i = start; i <= j; i++) {
            try {
                item = messagesList.getItemAtPosition(i);
            } catch (Exception e) {
                Log.d(TAG, "Exception in casting", e);
                return;
            }
            if (item instanceof SectionListItem) {
                SectionListItem section = (SectionListItem) item;
                final Colleague rowColleague = (Colleague) section.item;
                
                
                if(rowColleague == null) continue;
                
                // Prefers the data source's current presence, updates the cache, and falls back to
                // the cached value when the source has none.
                ColleaguePresence colleaguePresence = observerService.getColleaguesDataSource().getColleaguePresence(rowColleague);
            	if (colleaguePresence != null) {
            		LinphoneManager.lastPresence.put(rowColleague.getExtension(), colleaguePresence);
                }
            	
            	final ColleaguePresence lpresence = LinphoneManager.lastPresence.get(rowColleague.getExtension());

            	final View view = messagesList.getChildAt(i - start);
            	final TextView statusImageView2 = (TextView)view.findViewById(R.id.statusLed2);
                // A row missing either status view stops the whole loop, so the rows after it are
                // left unchanged.
                if (statusImageView2==null) return;

            	TextView statusBackground = ((TextView)view.findViewById(R.id.statusBackground));
            	if (statusBackground==null) return;
            	
            	updateStatus(statusBackground, statusImageView2, lpresence, getView().getContext());
            	 
            	
            	TextView infoTextView = (TextView)view.findViewById(R.id.info);
            	if (lpresence!=null && LinphoneManager.isChatOnline) {
                	infoTextView.setText(statusMessageBuilder(lpresence));
                }else{
                	infoTextView.setText("");
                }
            }
        }
    }
    

    /**
     * Picks the label in the order away, DND, then plain, each with an available and an
     * unavailable variant. Then it appends the until date and the status. Example: away,
     * available, status "Lunch", no until date gives the away label followed by " - Lunch".
     */
    protected String getColleagueStatusText(ColleaguePresence presence) {
        String show;
        if (presence == null) {
            show = getString(R.string.presence_offline);
        } else {
            String status = presence.getStatus();
            String until = presence.getFormattedUntilDate();

            if (presence.isAway()) {
                show = getString(presence.isAvailable() ? R.string.presence_away : R.string.presence_offline_away);
            } else if (presence.isDND()) {
                show = getString(presence.isAvailable() ? R.string.presence_dnd : R.string.presence_offline_dnd);
            } else {
                show = getString(presence.isAvailable() ? R.string.presence_online : R.string.presence_offline);
            }

            if (until != null) {
                until = getString(R.string.until) + " " + until;
            }

            if (status != null && until != null) {
                show += " - " + until + " "+ status;
            } else if (status != null) {
                show += " - " + status;
            } else if (until != null) {
                show += " - " + until;
            }
        }

        return show;
    }

    /**
     * The numeric state is checked before any flag, so state 1 shows red even when isAway is true.
     * It returns false only for a null presence or the final offline fallback.
     */
    public static boolean applyColleagueStatusIcon(ColleaguePresence presence, TextView statusIcon, TextView background) {

        /* presence.state
        1 - red
        0 - online
        2 - yellow
        */

        boolean isOnline = true;
        if (presence == null) {
			LinphoneActivity.presenceOffline(statusIcon);
			isOnline = false;
		}else if (presence.state == 1) {
            LinphoneActivity.presenceOnlineRed(statusIcon);
        }else if (presence.state == 0) {
            LinphoneActivity.presenceOnline(statusIcon);
        }else if (presence.state == 2) {
            LinphoneActivity.presenceOnlineYellow(statusIcon);
        } else if (presence.isAway()) {
			LinphoneActivity.presenceAway(statusIcon, presence.isAvailable());
		} else if (presence.isDND()) {
			LinphoneActivity.presenceDnd(statusIcon, presence.isAvailable());
		} else if (presence.isMur()) {
			// Hides the background only when it is visible, so an INVISIBLE or GONE state is left
			// alone.
			if(background.getVisibility() == View.VISIBLE) background.setVisibility(View.INVISIBLE);
			LinphoneActivity.presenceMur(statusIcon, presence.isAvailable());
		} else if (presence.isAvailable()) {
			LinphoneActivity.presenceOnline(statusIcon);
		} else if (presence.isRegistered()) {
			LinphoneActivity.presenceRegistered(statusIcon, true);
		} else {
			LinphoneActivity.presenceOffline(statusIcon);
			isOnline = false;
		}
        return isOnline;
    }


    @Override
    public void onAvatarChanged(Colleague colleague, Bitmap avatar) {
        int start = messagesList.getFirstVisiblePosition();
        int j = messagesList.getLastVisiblePosition();
        Object item;
        for (int i = start; i <= j; i++) {
            try {
                item = messagesList.getItemAtPosition(i);
            } catch (Exception e) {
                Log.d(TAG, "Exception in casting", e);
                return;
            }
            if (item instanceof SectionListItem) {
                SectionListItem section = (SectionListItem) item;
                final Colleague target = (Colleague) section.item;
                if (colleague.equals(target)) {
                    View view = messagesList.getChildAt(i - start);
                    ImageView avatarImageView = (ImageView) view.findViewById(R.id.avatar_image_view);
                    avatarImageView.setImageBitmap(avatar);
                    return;
                }
            }
        }
    }

	/**
	 * Joins the parts with ", ". The until date appears only when the colleague is available and
	 * away or DND. The status appears only when available. The location appears in any case. An
	 * address is split on ", " and shortened to its last two parts, so "A, B, C, D" becomes "C,
	 * D", while "A, B" is kept whole.
	 */
	private String statusMessageBuilder(ColleaguePresence presence) {
		
		String out = "";
		if (presence.isAvailable()) {
			if (presence.isAway() || presence.isDND()) {
				if (presence.getUntil() != null) {
					if(out.length()>0)out += ", ";
					out += "until: " + presence.getFormattedUntilDate3();
				}
			}
		
			if (presence.getStatus() != null) {
				if(out.length()>0)out += ", ";
				out += presence.getStatus();
			}
		}
		
		if (presence.getLocation() != null) {
			if (presence.getLocation().getAddress() != null) {
				if (presence.getLocation().getAddress().length() > 0) {
					if(out.length()>0)out += ", ";
					String address = presence.getLocation().getAddress();
					if(address==null || address.isEmpty())out += address;
					else {
						String[] addressParts = address.split(", ");
						if(addressParts!=null && addressParts.length>2) {

                            out += addressParts[addressParts.length - 2];
                            out += ", ";
                            out += addressParts[addressParts.length - 1];
                        }
						else out += address;
					}
				}
			}
		}
		return out;
	}
    
    /**
     * Rows are recycled, so the scale, visibility, glyph, white color and animation are reset
     * first. Then the order is: talking hides the background; ringing shows a red glyph scaled to
     * 0.57 with the incoming animation; anything else gets the presence icon. When chat is offline
     * or the presence is null, the offline icon is shown. Exceptions are swallowed.
     */
    public static void updateStatus(TextView statusBackground, TextView statusLed2, ColleaguePresence lpresence, Context context){
    	try{
 		   if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				statusBackground.setScaleX(1f);
				statusBackground.setScaleY(1f);
			}
	    	
	    	statusLed2.setVisibility(View.VISIBLE);
	    	statusBackground.setVisibility(View.VISIBLE);
	    	statusBackground.setText("\uf111");
	    	statusBackground.setTextColor(0xffffffff);
	    	statusBackground.clearAnimation();
	    	if (LinphoneManager.isChatOnline && lpresence!=null) {
	    		if( lpresence.isTalking(context)) {
		    		statusBackground.setVisibility(View.INVISIBLE);
			    	LinphoneActivity.presenceTalking(statusLed2);
		    	}else if( lpresence.isRinging(context)) {
		    		statusBackground.setText("\u25e3");
			    	statusBackground.setTextColor(0xffff0000);
		    		
		    		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){//on call
					    statusBackground.setScaleX(0.57f);
					    statusBackground.setScaleY(0.57f);
				    }
			    	LinphoneActivity.presenceIncoming(statusLed2);
			    	
			    	Animation animation = AnimationUtils.loadAnimation(context, R.anim.incoming);
					if (animation != null) {
						statusBackground.startAnimation(animation);
					}
		    	}else{
		    		applyColleagueStatusIcon(lpresence, statusLed2, statusBackground);
		    	}
	    	}else{
                applyColleagueStatusIcon(null, statusLed2, statusBackground);
	    	}
    	}catch(Exception e){e.printStackTrace();}
    } 
    
    /**
     * Keeps its own reference to the item list so getItems can hand it back for the equality check
     * and for selectLastItem. ds is captured once, at construction.
     */
    private class MessagesAdapter<T extends SectionListItem> extends ArrayAdapter<T> {
        private List<T> items;
        private LayoutInflater inflater;
        private ColleaguesDataSource ds;

        public MessagesAdapter(Context context, List<T> items) {
            super(context, 0, items);
            this.items = items;
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.ds = observerService.getColleaguesDataSource();
        }

        public List<SectionListItem> getItems() {
            return (List<SectionListItem>) this.items;
        }

        public T getItem (int position) {
            return this.items.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            SectionListItem item = this.items.get(position);
            if (view == null) {

                view = inflater.inflate(R.layout.messaging_list_entry, null);
                LinphoneActivity.recalcSizes(view);
            }
            if (item != null) { //colleagues list
            	if(item.item instanceof Colleague) {
            		final Colleague colleague = (Colleague) item.item;

                    // In search mode this map is findRoster, because listUpdater passed that map
                    // to onRecentMessagesLoaded.
                    Message message =  messagesRecent.get(colleague);

                    TextView nameTextView = (TextView) view.findViewById(R.id.name);
                    nameTextView.setText(colleague.getName());

                    final TextView statusImageView2 = (TextView)view.findViewById(R.id.statusLed2);
                    // Starts every binding from the offline icon with a hidden background, so a
                    // recycled view does not show the previous colleague's state.
                    LinphoneActivity.presenceOffline(statusImageView2);
						
					final TextView statusBackground = ((TextView)view.findViewById(R.id.statusBackground));
					statusBackground.setVisibility(View.INVISIBLE);
					statusBackground.clearAnimation();

                    TextView timeTextView = (TextView) view.findViewById(R.id.time);
                    final TextView infoTextView = (TextView)view.findViewById(R.id.info);

					try {
						if (message != null) {
							Date dt = message.getWhen();
							if(dt==null)timeTextView.setText("");
							else {
								Calendar cal = Calendar.getInstance();
								cal.setTime(dt);
								String time = ChatFragment.timestampToHumanDate(getContext(), cal);
								if(ChatFragment.isToday(cal)) time = WHEN_DATE_FORMAT.format(dt);
								
								timeTextView.setText(time);
							}
						}else{
                            infoTextView.setText("");
                            timeTextView.setText("");
                        }
					} catch (Exception e1) {
						timeTextView.setText("");
						e1.printStackTrace();
					}

                    try {
                        if (observerService == null) {
                            observerService = App.getInstance().getObserverService();
                        }

                            // Presence is read only while XMPP is connected. updateStatus runs
                            // only when the data source has a fresh presence; a cached value alone
                            // fills in just the info text.
                            if (observerService.isXmppConnected()) {
                            ColleaguePresence presence = ds.getColleaguePresence(colleague);
                            if (presence != null) {
                                LinphoneManager.lastPresence.put(colleague.getExtension(), presence);
                            }
                            final ColleaguePresence lpresence = LinphoneManager.lastPresence.get(colleague.getExtension());

                            if (lpresence != null && LinphoneManager.isChatOnline) {
                                infoTextView.setText(statusMessageBuilder(lpresence));
                            }else{
                                infoTextView.setText("");
                            }
                            if (presence != null) {
                                updateStatus(statusBackground, statusImageView2, lpresence, getContext());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


					//on asinc loading avatars
					ImageView avatarImageView = (ImageView) view.findViewById(R.id.avatar_image_view);
					Bitmap avatar = PbxHelper.getAvatarCache(getContext(), colleague.getExtension());
					if (avatar != null) {//get cache image
						avatarImageView.setImageBitmap(avatar);

					} else {
						avatarImageView.setImageResource(R.drawable.avatar);
					}
					final Bitmap avatarFinal = avatar;


					Runnable runnable = new Runnable() {
						@Override
						public void run() {//load and update new avatars
							// Downloads when there is no cached avatar or when PbxHelper reports
							// the cached one needs updating.
							if (avatarFinal == null || PbxHelper.isNeedUpdateAvatar(getContext(), colleague.getExtension())) {
								observerService.getColleaguesDataSource().getColleagueAvatarCache(colleague);
								observerService.getColleaguesDataSource().downloadAvatarAsync(colleague);
							}

                            if (observerService.isXmppConnected()) {//sync presence
                                Thread syncThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Polls up to 30 times, one second apart, which is about
                                        // 30 seconds. The first non-null presence posts the row
                                        // update and ends polling, and any exception also ends it.
                                        for (int i=0; i<30; i++) {
                                            try {
                                                ColleaguePresence presence = observerService.getColleaguesDataSource().getColleaguePresence(colleague);
                                                if (presence != null) {
                                                    handler.post(new Runnable() {
                                                        public void run() {

                                                            if (presence != null && LinphoneManager.isChatOnline) {
                                                                infoTextView.setText(statusMessageBuilder(presence));
                                                            }else{
                                                                infoTextView.setText("");
                                                            }
                                                            updateStatus(statusBackground, statusImageView2, presence, getContext());
                                                        }
                                                    });
                                                    return;
                                                }else{
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (InterruptedException e) { }
                                                }
                                            } catch (Exception e) {
                                                return;
                                            }
                                        }
                                    }
                                });

                                //start polling only while the presence is still unknown
                                if (ds.getColleaguePresence(colleague)==null) {
                                    if (observerService.isXmppConnected()) {
                                        syncThread.start();
                                    }
                                }
                            }
						}
					};
					
					try {
                        // The tag holds the task last scheduled for this view. Cancelling it means
                        // a recycled view runs only its newest binding's task. A missing or
                        // unexpected tag is tolerated by the catch.
                        handler.removeCallbacks((Runnable)view.getTag());
                    } catch(Exception e){}
					view.setTag(runnable);
					// The 500 ms delay lets fast scrolling replace the task through the tag before
					// any avatar or presence work starts.
					handler.postDelayed(runnable,500);


                    MessagesDataSource md = observerService.getMessagesDataSource();
                    TextView statusImageView = (TextView) view.findViewById(R.id.status_text_view);
                    if (md.hasColleagueUnreadMessages(colleague)) {
                        List<Message> messages = md.getColleagueUnreadMessages(colleague);
                        statusImageView.setText(String.valueOf(messages.size()));
                        statusImageView.setVisibility(View.VISIBLE);
                    } else {
                        statusImageView.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }
    }

    /**
     * Posted to the handler. Text is cleared only when non-empty, since setText("") on an empty
     * field would fire the watcher and start another debounced search.
     */
    private void onClearSearch() {
        handler.post(new Runnable() {
            public void run() {
                if(newFastChat.getText().toString().length()>0)newFastChat.setText("");
                cancelBut.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==cancelBut.getId()){
            onClearSearch();
            handler.post(new Runnable() {
                public void run() {
                    newFastChat.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(newFastChat.getWindowToken(), 0);
                }
            });
        }
    }

    
    @Override
	public void onRosterUpdated() {
        Log.d(TAG, "onRosterUpdated");
 		// A roster change goes through the same throttled reload as message events.
 		loadRecentMessagesTask();
	}

    /**
     * Finds the row whose extension matches selectedColleagueExtension, defaulting to row 0. For
     * example, extension "205" at index 3 gives selItem 3; no match gives 0. It then checks and
     * opens that row. On an empty list it removes any open ChatFragment, and onItemClick swallows
     * the out-of-range error.
     */
    public void selectLastItem () {
    	try {
			int selItem = 0;
			List<SectionListItem> items = null;
			if (selectedColleagueExtension != null && messagesAdapter!=null) {
	    		items = messagesAdapter.getItems();
	    		if (items != null) {
			    	for (int i=0; i<items.size(); i++) {
						Colleague col = (Colleague)items.get(i).item;
						if (col!=null && col.getExtension().equals(selectedColleagueExtension)) {
							selItem = i;
							 break;
						}
					}
	    		}
	        }

            if(ChatFragment.instance != null && messagesList.getCount()==0){
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(ChatFragment.instance);
                transaction.commitAllowingStateLoss();
            }

			org.linphone.mediastream.Log.i("selectedColleagueExtension: "
					+ selectedColleagueExtension + " selItem: " + selItem
					+ " items: " + items);
			
			messagesList.setItemChecked(selItem, true);
	        onItemClick(null, null, selItem, 0);//open the selected colleague
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Forces a re-layout and redraw without touching the adapter's data.
     */
    public void updateList() {
        if (messagesList!=null) {
            messagesList.requestLayout();
            messagesList.invalidate();
        }
    }

    /**
     * Runs on a background thread. It stamps lastUpdated at the start, uses findRoster when a
     * search is active, and falls back to an empty map if reading the recent messages throws. It
     * hands the result to the handler thread for the UI rebuild.
     */
    private void listUpdater() {
        lastUpdated = System.currentTimeMillis();
        HashMap<Colleague, Message> recents;
        try {
            if (findRoster != null) {
                recents = findRoster;
            } else {
                recents = observerService.getMessagesDataSource().getRecentMessages();
            }
        }catch (Exception e1){
            recents = new HashMap<Colleague, Message>();
        }

        final HashMap<Colleague, Message> recent = recents;
        handler.post(new Runnable() {
            public void run() {
                onRecentMessagesLoaded(recent);
            }
        });


    }

    /**
     * The single pending delayed reload. Each call to loadRecentMessagesTask removes it and
     * creates a new one.
     */
    private Runnable updateListRunnable;
    
    /**
     * Throttles reloads. If more than 10 s have passed since the last run, it reloads at once on a
     * new thread. Otherwise it schedules one reload 3 s later, replacing any pending one. Example:
     * a run at 0 s and calls at 2 s and 2.5 s leave only the 2.5 s task, which runs at 5.5 s.
     */
    private void loadRecentMessagesTask() {
        if (updateListRunnable!=null)
            handler.removeCallbacks(updateListRunnable);
        updateListRunnable = new Runnable() {

            @Override
            public void run() {

                new Thread(new Runnable() {
                    public void run() {
                        listUpdater();
                    }
                }).start();

            }
        };
        if ((System.currentTimeMillis() - lastUpdated) > 10000)
            new Thread(new Runnable() {
                public void run() {
                    listUpdater();
                }
            }).start();
        else handler.postDelayed(updateListRunnable, 3000);

    }
    
}
