/*
 * A ListView that searches the PBX server for colleagues and contacts, lists the current calls as
 * transfer targets during a call, and places a call or transfer when a row is tapped. On each
 * keystroke, searchName builds a worker thread and restarts a one-second timer. When the timer
 * fires, it stamps searchTime and starts the thread on the UI handler. The thread merges the
 * server results and posts a fresh MessagesAdapter, unless searchTime has changed in the meantime.
 * Rows are String arrays: [0] name, [1] main number, [2] id or "disable_avatar", [3..] further
 * numbers. As a ColleaguesListener, the view redraws presence and avatars of the visible rows.
 */
package org.linphone.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.PbxHelper;
import com.belribex.cti.App;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.ColleaguesListener;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.CallTypeDialog;
import org.linphone.ChatContactsFragment;
import org.linphone.Contact;
import org.linphone.InCallFragment;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

public class ListViewFastSearch extends ListView implements ColleaguesListener, CallTypeDialog.OnDialogClickListener {

	/**
	 * Created on the thread that builds the view; every adapter swap is posted here so it runs on
	 * that thread rather than on the search or timer threads.
	 */
	private Handler handler = new Handler();	
	/**
	 * Generation stamp written by the timer and by clear(); a search keeps the value it started
	 * with and discards its results once the two differ.
	 */
	private long searchTime = 0;
    private Timer timer;
    private EditText dialler = null;
    /**
     * Thread built by the latest searchName call; clear() sets it to null, which a queued start
     * and a thread not yet past its check then see.
     */
    private Thread syncThread;
    /**
     * Chooses between transfer and call on a tap; set by showCallsToTransfer and reset by clear().
     */
    private Boolean isTransfer = false;
    private MessagesAdapter messagesAdapter; 
    private EditText numEdit;
	
	/**
	 * Each constructor ends in initial(), so listener registration happens however the view is
	 * created.
	 */
	public ListViewFastSearch(Context context) {
		super(context);
		initial();
	}

	public ListViewFastSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
		initial();
	}

	public ListViewFastSearch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initial();
	}

	public ListViewFastSearch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initial();
	}
	
	public List<String[]> getCurrentAdapter() {
		// Returns the adapter's own list, not a copy; null before any adapter has been set.
		return this.messagesAdapter == null ? null : this.messagesAdapter.getItems();
	}
	
	public void setCurrentAdapter(List<String[]> items) {
		// A null list keeps the adapter already shown.
		if (items != null) {
			this.messagesAdapter = new MessagesAdapter(getContext(), items);
			setAdapter(this.messagesAdapter);
		}
	}
	
	public void setNumEdit(EditText view) {
		this.numEdit = view;
	}
	
	public void setDialler(EditText dialler) {
		this.dialler = dialler;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	private void initial() {
		// Removal and addition each have their own try, so a failure in removal still lets the
		// view register.
		try {
			ColleaguesDataSource cds = ColleaguesDataSource.getInstance(getContext());
			if (cds != null) {
				cds.removeListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		try {
			ColleaguesDataSource cds = ColleaguesDataSource.getInstance(getContext());
			if (cds != null) {
				cds.addListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		// Drops the separators between rows.
		setDivider(null);	
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Takes the view off the data source's listeners before the base finalizer runs.
		try {
			ColleaguesDataSource cds = ColleaguesDataSource.getInstance(getContext());
			if (cds != null) {
				cds.removeListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finalize();
	}
	
	/**
	 * True only when some call is still ringing (IncomingReceived) and its remote username,
	 * lowercased, equals num. num is compared as given, so callers must pass it in lower case; a
	 * null num or array gives false.
	 */
	private boolean isIncomingCall(String num, LinphoneCall[] calls) {
		if (num == null || calls == null) {
			return false;
		}
		for (int i = 0; i < calls.length; i++) {
			if (calls[i].getState() == LinphoneCall.State.IncomingReceived) {
				String remoteNumber = LinphoneUtils.getUsernameFromAddress(calls[i].getRemoteContact()).toLowerCase();
				if (remoteNumber.equals(num)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Duplicate test: an array matches an entry of the same length when every position where both
	 * are non-null holds equal strings, so nulls act as wildcards. For example, {"Ann","101",null}
	 * matches {"Ann","101","7"}.
	 */
	private boolean isContactContains(String[] item, List<String[]> items) {
		for (String[] it : items) {
			if (item.length == it.length) {
				boolean isContains = true;
				for (int i = 0; i < it.length; i++) {
					if (it[i] != null && item[i] != null && !it[i].equals(item[i])) {
						isContains = false;
						break;
					}
				}
				if (isContains) {
					return true;
				}
			}
		}	
		return false;
	}	
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		Log.i("setAdapter(parent): " + getParent());	
		// Casts to MessagesAdapter, so only that adapter type may be passed here.
		Log.i("setAdapter(parent): " + ((MessagesAdapter) adapter).getItems());
		super.setAdapter(adapter);
	}	
	
	/**
	 * Debounced search. A one-character query does nothing, not even a timer reset. An empty query
	 * posts an empty list once the timer fires. Two or more characters query the server. Each call
	 * replaces the pending timer, so only the last call made within a second runs.
	 */
	public void searchName(final String nameq, final LinphoneCall exceptCall) {		
    	syncThread = null;
		if (nameq.length() >= 2 || nameq.length() == 0) {	
			syncThread = new Thread(new Runnable() {
	    		public void run() {
	    			// The search time is read when this thread begins; a later timer run or clear()
	    			// changes searchTime, and the checks after each server call then drop this now
	    			// outdated search without posting results.
	    			long st = searchTime; 
	    			if (nameq.isEmpty()) {
	    				handler.post(new Runnable() {									
							@Override
							public void run() {
				    			messagesAdapter = new MessagesAdapter(getContext(), new ArrayList<String[]>());
				    			setAdapter(messagesAdapter);   								
							}
						});
			    		return;
	    			}
	    			// Queries are lowercased before being sent to both server lookups.
	    			final String ss = nameq.toLowerCase();
	    			List<String[]> items = new ArrayList<String[]>();
	    			// Skips all work if clear() has set the field to null since this thread was
	    			// built.
	    			if (syncThread != null) {
	    				try {
	    					Context context =  LinphoneManager.getContext();
							SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), 0);
							// Credentials come from the app settings; missing keys give empty
							// strings.
							String username = settings.getString("username", "");
							String password = settings.getString("password", "");
	    					String host = LinphonePreferences.instance().getCurrentHost();
	    					String hostport = LinphonePreferences.instance().getCurrentPort();
	    					items = PbxHelper.getSearchColleagues(username, password, host, hostport, LinphoneManager.getInstance().mDetails, ss);
	    					if (st != searchTime) {
	    						return;
	    					}
	    					
	    					List<String[]> itemsContacts = PbxHelper.getSearchContacts(username, password, host, hostport, LinphoneManager.getInstance().mDetails, ss);

	    					if (st != searchTime) {
	    						return;
	    					}	
	    					
	    					// Contacts are appended only if they match no entry already in items.
	    					// Since items grows as contacts are added, duplicates among the
	    					// contacts are dropped too.
	    					if (items == null) {
	    						items = new ArrayList<String[]>();
	    					}
	    					if (itemsContacts != null) {
	        					for (String[] item : itemsContacts) {
	        						if (!isContactContains(item, items)) {
	        							items.add(item);
	        						}    							
	        					}									
	    					}
	    				} catch (Exception e) {
	    					// On failure, items holds whatever was gathered: an empty list if the
	    					// colleague lookup threw, or just the colleagues if the contact lookup
	    					// threw. That partial result is still posted.
	    					e.printStackTrace();
	    				}
	    				// A copy, so transfer mode can clear and rebuild the output while
	    				// iterating the merged list.
	    				final List<String[]> putItems = new ArrayList<String[]>(items);
	    				// Transfer mode expands each result into a header row "name (number)"
	    				// followed by one indented, avatarless row per further number, labelled by
	    				// getPbxContactName. For example, {"Ann","101","7","555"} gives "Ann
	    				// (101)" and then "   label: 555". Indices with no label are skipped.
	    				if (isTransfer) {
	    					String[] userData;
	    					putItems.clear();
				    		for (String[] item : items) {
				    			if (item[1] == null || item[1].isEmpty()) {
			    					// With no main number, the first non-empty extra number
			    					// becomes the header and is not repeated below it. An entry
			    					// whose numbers are all empty yields no rows at all.
			    					int ignoreIndex = -1; 
			    					for (int i = 3; i < item.length; i++) {
			    						if (item[i] == null || item[i].isEmpty()) continue;
				    					// Positions 3..8 of these arrays stay null, so tapping
				    					// such a row offers only its [1] number.
				    					userData = new String[9];
				    					userData[2] = item[2];
				    					userData[0] = item[0] + " ("+item[i]+")";
				    					userData[1] = item[i];
				    					putItems.add(userData);
				    					ignoreIndex = i;
				    					break;
			    					}
			    					if (ignoreIndex != -1) {
				    					for (int i = 3; i < item.length; i++) {
				    						if (ignoreIndex == i) continue;
				    						if (item[i] != null && !item[i].isEmpty()) {
				    	    					userData = new String[9];
				    	    					userData[2] = "disable_avatar";
				    	    					if (PbxHelper.getPbxContactName(i) == null) continue; 
				    	    					userData[0] = "   " + PbxHelper.getPbxContactName(i) + ": " + item[i];
				    	    					userData[1] = item[i];
				    	    					putItems.add(userData);
				    						}
				    					}			    								    				    				
			    					}		    										    	    						    	    				    								    				    
				    				continue;
				    			}
				    			userData = new String[9];
				    			userData[2] = item[2];
				    			userData[0] = item[0] + " ("+item[1]+")";
				    			userData[1] = item[1];
				    			putItems.add(userData);
				    		    for (int i = 3; i < item.length; i++) {
				    		    	if (item[i] == null || item[i].isEmpty()) continue;
			    		    		userData = new String[9];
			    		    		userData[2] = "disable_avatar";
			    		    		if (PbxHelper.getPbxContactName(i) == null) continue; 
			    		    		userData[0] = "   " + PbxHelper.getPbxContactName(i) + ": " + item[i];
			    		    		userData[1] = item[i];
			    		    		putItems.add(userData);
				    		    }				    			
				    		}				    		
	    				}
						handler.post(new Runnable() {									
							@Override
							public void run() {
								// Checked again on the UI thread, because clear() may run after
								// the background checks but before this posted task.
								if (st != searchTime)
									return;
				    			messagesAdapter = new MessagesAdapter(getContext(), putItems);
				    			setAdapter(messagesAdapter);   								
							}
						});
					}
	    		}
	    	});
			// Cancelling the pending timer means a thread built by an earlier call is never
			// started.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			// The task cancels its own timer on its first run, so despite the period it fires
			// once, one second after the last qualifying call.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Stamped when the search actually begins, so any older search still waiting
					// on the server sees the change and drops its results.
					searchTime = System.currentTimeMillis();
					try {
						if (timer != null) {
							timer.cancel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.post(new Runnable() {									
						@Override
						public void run() {
							try {
								// If syncThread is null after clear(), or already started, the
								// thrown exception is swallowed and no search runs.
								syncThread.start();
							} catch (Exception e) {}
						}
					});
				}
			}, 1000, 1000);				
		}		
	}
	
	private int getNumbersCount(String[] item) {
		int count = 0;
		for (int i = 1; i < item.length; i++) {
			if (i == 2) continue;
			if (item[i] != null && !item[i].isEmpty()) {
				count++;
			}
		}
		return count;
	}
	
	public void showCallsToTransfer(final LinphoneCall curCall) {    
    	// Enters transfer mode and lists every call except ringing incoming calls and curCall, as
    	// {display name, username, ""}. The empty id parses to 0 in the adapter, so avatars stay
    	// shown.
    	isTransfer = true;
    	final List<String[]> items = new ArrayList<String[]>();
    	
	    LinphoneCall[] calls = LinphoneManager.getCallsLp();
	    for (int i = 0; i < calls.length; i++) {
	    	if (calls[i].getState() == LinphoneCall.State.IncomingReceived) {
	    		continue;
	    	}
	    	if (curCall != null && curCall.equals(calls[i])) {
	    		continue;
	    	}
	    	String[] userData = new String[3];
		    userData[0] = calls[i].getRemoteAddress().getDisplayName();
		    userData[1] = LinphoneUtils.getUsernameFromAddress(calls[i].getRemoteContact());
	    	// Falls back to the username when the remote address has no display name.
	    	if (userData[0] == null || userData[0].isEmpty()) {
	    		userData[0] = userData[1];
	    	}
	    	userData[2] = "";
	    	items.add(userData);
	    }
	    
    	handler.post(new Runnable() {									
			@Override
			public void run() {
    			messagesAdapter = new MessagesAdapter(getContext(), items);
    			setAdapter(messagesAdapter);   								
			}
		});	    
	}
	
	public void clear() {
    	syncThread = null;
    	// a search still waiting on the server then drops its results
    	searchTime = System.currentTimeMillis();
    	// A timer still pending when this runs finds syncThread null when it fires, so no search
    	// starts unless searchName has run again.
    	isTransfer = false;
    	final List<String[]> items = new ArrayList<String[]>();
    	handler.post(new Runnable() {									
			@Override
			public void run() {
		    	syncThread = null;
				messagesAdapter = new MessagesAdapter(getContext(), items);
				setAdapter(messagesAdapter);
			}
		});		
	}

	/**
	 * Appends the device contacts matching search to items, each as {name, first number or "",
	 * ""}. The loop stops early once syncThread becomes null.
	 */
	public void searchContactsBook(String search, List<String[]> items) {
		final  Cursor searchCursor = Compatibility.getContactsCursor(getContext().getContentResolver(), search);
        AlphabetIndexer indexer = new AlphabetIndexer(searchCursor, //cursor to do the search on
        		Compatibility.getCursorDisplayNameColumnIndex(searchCursor), //which column to search
                                                      " ABCDEFGHIJKLMNOPQRSTUVWXYZ"); //what letters to use for the indexer

		for(int i=0;i<searchCursor.getCount() && syncThread != null;i++)
		{
			Contact contact = Compatibility.getContact(getContext().getContentResolver(), searchCursor, i);
			contact.refresh( getContext().getContentResolver()); // loads the contact's numbers
			String[] userData = new String[3];
			userData[0] = contact.getName();
			if (contact.getNumerosOrAddresses().size() > 0) {
				userData[1] = contact.getNumerosOrAddresses().get(0);
			} else {
				userData[1] = "";
			}
			userData[2] = "";
			items.add(userData);
		}
	}
	
	private void clearNumber() {        
		// Clears the dialler field, if one was given, after a normal call is placed.
		if (dialler != null) {
			dialler.getText().clear();
		}
    }
    
    @Override
	public void onSubscriptionsChanged(List<Colleague> list) {
		
	}
	
	@Override
	public void onPresenceChanged(Colleague colleague, ColleaguePresence presence) {	
		// A null colleague ends the method at once, through the throw and catch.
		if (colleague == null) {
			try {
				throw new Exception();
			} catch (Exception e) {
				return;
			}
		}
		
		// Caches the new presence by extension, then redraws every visible row, not just the one
		// that changed. For each row, it rebuilds a Colleague from the row data, refreshes the
		// cache from the data source and repaints the status views.
		if (presence != null) {
			LinphoneManager.lastPresence.put(colleague.getExtension(), presence);	
		}
		
		ObserverService observerService;
		try {
			// Without the observer service nothing is redrawn.
			observerService = App.getInstance().getObserverService();
		} catch (Exception e) {
			return;
		}
		
		int start = getFirstVisiblePosition();
		int j = getLastVisiblePosition();
				
		for(int i=start;i<=j;i++) {
			Object item;
			try {
				item = getItemAtPosition(i);
			} catch(Exception e){
				return;
			}		
			if ((item instanceof String[])) {
				String name = ((String[])item)[0];
				String idUsr = ((String[])item)[1];
				String id = ((String[])item)[2];
				// A non-numeric id such as "disable_avatar" or "" leaves id_ at 0.
				long id_ = 0;
				try {
					id_ = Long.parseLong(id);
				} catch (Exception e) {}
				Colleague colleague1 = new Colleague(id_, idUsr, name, "", "", "", 0, null);
				if (colleague1 != null) {
					ColleaguePresence colleaguePresence = observerService.getColleaguesDataSource().getColleaguePresence(colleague1);
					if (colleaguePresence != null) {
						LinphoneManager.lastPresence.put(colleague1.getExtension(), colleaguePresence);	
					}
					ColleaguePresence lpresence = LinphoneManager.lastPresence.get(colleague1.getExtension());
					// Child views are indexed from the first visible position: position 12 with 10
					// first visible is child 2.
					View view = getChildAt(i-start);
					final TextView statusImageView2 = (TextView) view.findViewById(R.id.statusLed2);
					// A row without the status views stops the whole loop, leaving later rows
					// unchanged.
					if (statusImageView2 == null) {
						return;
					}
					final TextView statusBackground = (TextView) view.findViewById(R.id.statusBackground);
					if (statusBackground == null) {
						return;
					}
					ChatContactsFragment.updateStatus(statusBackground, statusImageView2, lpresence, 
							getContext());
					TextView infoTextView = (TextView)view.findViewById(R.id.info);
					// Status text is shown only while chat is online; otherwise it is cleared.
					if (lpresence != null && LinphoneManager.isChatOnline) {
						infoTextView.setText(ChatContactsFragment.statusMessageBuilder(lpresence));
					} else {
						infoTextView.setText("");
					}						
				}
			}
		}		
	}

	@Override
	public void onAvatarChanged(Colleague colleague, Bitmap avatar) {	
		// Sets the bitmap on the first visible row whose [1] equals the colleague's extension;
		// rows that are not arrays, or hold fewer than two entries, are passed over.
		int start = getFirstVisiblePosition();
		int j = getLastVisiblePosition();
		
		for(int i=start;i<=j;i++) {
			Object item;
			try {
				item = this.getItemAtPosition(i);
			} catch(Exception e){
				Log.d("Exception in casting", e);
				return;
			}
			if (!(item instanceof String[])) {
				continue;
			}
			if (((String[])item).length < 2) {
				continue;
			}
			String[] section = (String[])item;
			String target = section[1];			

			if(colleague.getExtension().equals(target)) { 
				ImageView avatarImageView = (ImageView) this.getChildAt(i-start).findViewById(R.id.avatar_image_view);
				avatarImageView.setImageBitmap(avatar);
				break;
			}
		}
	}
	
	@Override
	public void onRosterUpdated() {}
	
	/**
	 * Reached from row taps and from CallTypeDialog. In transfer mode, a callTo that equals a
	 * current call's remote username transfers between the two calls. Any other callTo
	 * blind-transfers the current call, answering it first if it is still ringing. Otherwise, a
	 * normal VoIP or GSM call is placed.
	 */
	@Override
	public void onCallClick(int calltype, String callTo) {
	    // Only the normal call path uses the normalized number; the transfer paths use callTo as
	    // given.
	    String numbFix = PbxHelper.normalizeNumber(callTo, false);
	    if (numEdit != null) {
	    	numEdit.getText().clear();	    	
	    }
		if (isTransfer) {
			if (InCallFragment.isInstanciated()) {
				LinphoneCore lc = LinphoneManager.getLc();
				LinphoneCall currentCall = InCallFragment.instance().getInitialTransferCall();
				if (currentCall != null) {
					LinphoneCall[] calls = LinphoneManager.getCallsLp();
				    for (int i = 0; i < calls.length; i++) {
				        String remoteNumber = LinphoneUtils.getUsernameFromAddress(calls[i].getRemoteContact());
				        if (callTo.equals(remoteNumber)) {
				        	// Paused, running or ringing calls are joined to the matched call; in
				        	// other states, the matched call is sent to the stored initial
				        	// transfer number instead.
				        	if (currentCall.getState() == LinphoneCall.State.Paused || currentCall.getState() == LinphoneCall.State.StreamsRunning || currentCall.getState() == LinphoneCall.State.IncomingReceived) {
				        		lc.transferCallToAnother(calls[i], currentCall);
				        	} else {
				        		String number = InCallFragment.instance().getInitialTransferCallStr();
				        		if (number != null) {
				        			lc.transferCall(calls[i], number);
				        		}				        		
				        	}

				        	InCallFragment.instance().onCancelTransfer();
				            return;
				        }
				    }	
				    if (callTo != null) {
		        		if (currentCall.getState() == LinphoneCall.State.IncomingReceived) {
		        			// The transfer is made only if answering succeeds.
		        			if (LinphoneManager.getInstance().acceptCall(currentCall)) {
		        				lc.transferCall(currentCall, callTo);
		        			}
		        		} else {
		        			lc.transferCall(currentCall, callTo);
		        		}				    	
				    }
				    
				    InCallFragment.instance().onCancelTransfer();
				} else {
					InCallFragment.instance().onCancelTransfer();
				}
			}
		} else {
			if (LinphoneActivity.callTypeVOIP) {
				LinphoneActivity.instance().setAddressGoToDialerAndCall(numbFix, numbFix, null);
				try {
					if (InCallFragment.isInstanciated()) {
						// Marks the newest call, the last in the list, as the blind-call
						// destination; failures such as an empty call list are ignored.
						InCallFragment.instance().setBlindCallDst(LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp()-1]);
					}
				} catch(Exception e) {} 
			} else {
				LinphoneActivity.instance().gsmCall(numbFix, numbFix, null);
			}
			if (InCallFragment.isInstanciated()) {
				InCallFragment.instance().onCancelTransfer();	
			}
			clearNumber();
		}	    
	}
	
	@Override
	public void onClickEvent(int calltype, int event) {
		//unused
	}	
	
	/**
	 * Row adapter; the list kept here is the one handed to ArrayAdapter, so getItems returns the
	 * displayed data.
	 */
	private class MessagesAdapter extends ArrayAdapter<String[]> {
	    private List<String[]> items;
	    private LayoutInflater inflater;
	    
	    ColleaguesDataSource cds = null;
	
	    public MessagesAdapter(Context context, List<String[]> items) {
	        super(context, 0, items);
	        Log.d("MessagesAdapter");
	        this.items = items;
	        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    public List<String[]> getItems() {
	    	return items;
	    }
	
	    @Override
	    public View getView(final int position, View view, ViewGroup parent) {
	    	final String[] item = items.get(position);
	    	if (view == null) {
	            // Sizing runs only for freshly inflated rows; recycled rows keep theirs. 49dp
	            // becomes pixels by screen density, for example 98 px at density 2.0. The avatar
	            // container is given the same width as the row height.
	            view = inflater.inflate(R.layout.contacts_list_entry, null);

	            final DisplayMetrics scale = getResources().getDisplayMetrics();
	    		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49, scale);
	            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int)px));
	            
	            View avatarContainer = view.findViewById(R.id.avatarContainer);	          
	            avatarContainer.setLayoutParams(new LinearLayout.LayoutParams((int)px, LinearLayout.LayoutParams.FILL_PARENT));

	            LinphoneActivity.recalcSizes(view);	            
	        }
	    	
	    	cds = ColleaguesDataSource.getInstance(getContext());
	    	// a recycled row shows another item, so polling for the earlier one writes nothing there
	    	view.setTag(item);
	    	final View row = view;
	    	
            final String name = item[0];
            final String idUsr = item[1];
            final String id = item[2];
            
    		// In transfer mode a tap uses only [1]. Otherwise it gathers [1] and the non-empty
    		// [3..] numbers and drops repeats while keeping their order. Exactly one number calls
    		// straight away; more open a list dialog. With none, get(0) throws inside the try and
    		// the tap does nothing.
    		view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isTransfer) {
		    			onCallClick(0, idUsr);
					} else {
						List<String> extNums = new ArrayList<String>();
						if (idUsr != null && idUsr.length() > 0) {
							extNums.add(idUsr);
						}
						for (int s = 3; s < item.length; s++) {
							if (item[s] != null && item[s].length() > 0) {
								extNums.add(item[s]);
							}
						}
						List<String> extNums_ = new ArrayList<String>();
						for (String num: extNums) {
							boolean isContains = false;
							for (String locNum: extNums_) {
								if (locNum.equals(num)) {
									isContains = true;
									break;
								}								
							}
							if (!isContains) {
								extNums_.add(num);
							}
						}
						extNums = extNums_;
						if (extNums.size() == 1) {
			    			onCallClick(0, extNums.get(0));
						} else {
			    			try {
								CallTypeDialog confirmationDialog = new CallTypeDialog(getContext(), CallTypeDialog.DLG_CALLLIST);
								confirmationDialog.setContactName(name);
								confirmationDialog.setCallTo(extNums.get(0));
								confirmationDialog.setExtensionNumbers(extNums);
								confirmationDialog.setShowAllNumbers(true);
								confirmationDialog.setDisableTransfer(true);
								confirmationDialog.setOnDialogClickListener(ListViewFastSearch.this);
								confirmationDialog.show();
							} catch (Exception e) {
								e.printStackTrace();
							}									
						}
					}
				}
			});    	
	
	        final TextView statusLed2 = (TextView) view.findViewById(R.id.statusLed2);
	        // Status views are reset to hidden and offline first, since a recycled row may still
	        // show the previous entry's state.
	        statusLed2.setVisibility(View.INVISIBLE);
	        LinphoneActivity.presenceOffline(statusLed2);
	        
	        final TextView statusBackground = (TextView) view.findViewById(R.id.statusBackground);
	        statusBackground.setVisibility(View.INVISIBLE);
	        statusBackground.clearAnimation();
	        
	        final TextView infoTextView = (TextView) view.findViewById(R.id.info);

	        final TextView nameTextView = (TextView)view.findViewById(R.id.name);
	        nameTextView.setText(name);  
	        
	        ImageView avatarImageView = (ImageView) view.findViewById(R.id.avatar_image_view);
	        // Marks the indented sub-number rows built in transfer mode. INVISIBLE keeps the
	        // avatar's space, so names stay aligned.
	        if ("disable_avatar".equals(id)) {
	            view.findViewById(R.id.avatarContainer).setVisibility(View.INVISIBLE);
	        } else {
	            view.findViewById(R.id.avatarContainer).setVisibility(View.VISIBLE);
		        long id_ = 0;
				try {
					id_ = Long.parseLong(id);
				} catch (Exception e) {}		        
		        
			    final Colleague colleague = new Colleague(id_, idUsr, name, "", "", "", 0, null);
			    Bitmap avatar = PbxHelper.getAvatarCache(getContext(), idUsr);
			    if (cds != null) {
		            // A presence already known is painted at once; the polling thread below then
		            // fills in the status text and later changes.
		            ColleaguePresence presence = cds.getColleaguePresence(colleague);
		            
			        if (presence != null) {
					    ChatContactsFragment.updateStatus(statusBackground, statusLed2, presence, getContext());
			        }	  
			        
			        // polls up to 30 times, once a second, until the presence is known
					new Thread(new Runnable() {
						public void run() {
							for (int i = 0; i < 30; i++) {
								try {
									final ColleaguePresence presence = cds.getColleaguePresence(colleague);
									if (presence != null) {
										handler.post(new Runnable() {									
											@Override
											public void run() {
												if (row.getTag() != item)
													return;
												if (presence != null && LinphoneManager.isChatOnline) {
													infoTextView.setText(ChatContactsFragment.statusMessageBuilder(presence));								
												} else {							
													infoTextView.setText("");
												}
										        ChatContactsFragment.updateStatus(statusBackground, statusLed2, 
										        		presence, getContext());													
											}
										});											        
										break;
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {}
								} catch (Exception e) {
									// Any failure while polling ends the polling thread.
									return;
								}							
							}
						}
					}).start();  			          	  	        	        	        	  					    
			    }
			    // A cached avatar is shown and refreshed only when isNeedUpdateAvatar says so.
			    // Without one, the placeholder is shown and a download is always requested.
			    if(avatar != null) {
			    	avatarImageView.setImageBitmap(avatar);
					if (cds != null && PbxHelper.isNeedUpdateAvatar(getContext(), idUsr)) {
						cds.downloadAvatarAsync(colleague);
					}
			    } else {
	                avatarImageView.setImageResource(R.drawable.avatar);
	                if(cds != null) {
	                    cds.downloadAvatarAsync(colleague);
	                }
			    }	            
	        }
		    
	        return view;	
        }    	
	}	
}
