/*
 * Shows a translucent, bottom-anchored popup of action choices whose buttons and texts depend on
 * the dialog type passed to the constructor. Callers set fields such as the number, contact name,
 * extension numbers or recording list before the dialog is shown, because onCreate reads them once
 * to build the layout. Each click cancels any auto-call countdown, maps the tapped view id to a
 * result code or preference change, reports it through OnDialogClickListener and dismisses the
 * dialog. onCreate stops the activity's function-key timer and dismiss restarts it, so the two
 * always run as a pair.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belribex.cti2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneCall;

public class CallTypeDialog extends Dialog implements View.OnClickListener {

	/**
	 * Dialog kinds passed to the constructor as dlgType; onCreate and onClick branch on this
	 * value, and several kinds share the call-list layout.
	 */
	public static final int DLG_CALLTYPE			= 0;
	public static final int DLG_TRANSFER			= 1;
	public static final int DLG_SAVECHANGES			= 2;
	public static final int DLG_CONFIRMATION		= 3;
	public static final int DLG_GSMCONFIRMATION		= 4;
	public static final int DLG_CALLLIST			= 5;
	public static final int DLG_CALLLIST_PICK_UP 	= 6;
	public static final int DLG_CALLLIST_HISTORY	= 7;
	public static final int DLG_CALLLIST_PICK_UP_HISTORY	= 8;
	public static final int DLG_CALLLIST_DTMF		= 9;
	public static final int DLG_BLF_KEYS_PP			= 10;
	public static final int DLG_RINGTONE_SOURCE		= 11;
	public static final int DLG_UPLOAD_MODE			= 12;
	public static final int DLG_AUDIO_RECORDS		= 13;
	
	/**
	 * View ids given to inflated button cells; onClick compares the clicked view's id against
	 * them. BUT_ARCHIVE and BUT_REMOVE are also passed back as the second argument of
	 * onClickEvent.
	 */
	public static final int CALL_AND_TRANSFER = 10101;
	public static final int TRANSFER = 10102;
	public static final int BUT_REMOVE = 10103;
	public static final int BUT_ARCHIVE = 10104;
	
	/**
	 * Result codes sent as the first argument of onCallClick. Values overlap across groups
	 * (CONTACT, SAVE and GSM are all 0), so the listener must read them together with the dialog
	 * type it created.
	 */
	public static final int DLG_RES_CONTACT			= 0;
	public static final int DLG_RES_NUMBER			= 1;
	
	public static final int DLG_RES_SAVE			= 0;
	public static final int DLG_RES_LOSE			= 1;
	public static final int DLG_RES_CANCEL			= 2;
	
	public static final int DLG_RES_CONFIRM			= 5;
	
	public static final int DLG_RES_GSM				= 0;
	public static final int DLG_RES_VOIP			= 1;
	
	/**
	 * callGSM and callVOIP are assigned only for the two-button types, while call and view are
	 * used by the call-list, BLF, ringtone and recording types; code touching one pair must check
	 * which dlgType is active.
	 */
	private TextView callGSM, callVOIP, confirmCall, cancelCall;
	private TextView dialogTitle, timerCall;
	private View callContainer;
	private TextView call, view;
	private OnDialogClickListener listener;
	private boolean isFunctionKey = false;
	/**
	 * Public so callers and listeners can read or change the target number directly; onCreate may
	 * fill callTo from extensionNumbers when it is empty.
	 */
	public String callTo = null, callToAlt = null;
	private String nameContact = null;
	private String altButtonText = null;
	private boolean isShowAllNumbers = false, isDisableTransfer = false;
	private LinearLayout newButtonContainer = null;
	private int dlgType = DLG_CALLTYPE;
	/**
	 * Countdown timer created by startAutoCall; cancelled on any click and on dismiss so the
	 * automatic call cannot fire after the user acts.
	 */
	public Timer timerAutoCall = null;
	/**
	 * Created when the dialog object is constructed, so it posts to that thread's looper; the
	 * timer thread uses it to run UI updates there.
	 */
	private Handler mHandler = new Handler();
	private int secDelay = 0;
	/**
	 * Accumulates numbers across calls to setExtensionNumbers; read only in onCreate for
	 * DLG_CALLLIST when isShowAllNumbers is true.
	 */
	private List<String> extensionNumbers = new ArrayList<String>();
	/**
	 * Each entry is read as a two-element array: index 0 becomes the cell's tag returned on click,
	 * index 1 the visible label. Must be set before showing a DLG_AUDIO_RECORDS dialog, since
	 * onCreate iterates it.
	 */
	private List<String[]> audioRecordsData;
	public void setAudioRecordsData(List<String[]> audioRecordsData){
		this.audioRecordsData = audioRecordsData;
	}

	/**
	 * Caller-supplied item identifier, -1 when unset; returned as the first argument of
	 * onClickEvent when the archive or remove button is clicked.
	 */
	private int itemId = -1;
	
	public void setItemId(int id){
		itemId = id;
	}
	
	public int getItemId(){
		return itemId;
	}
	
	public void setAltButtonText(String altButtonName){
		altButtonText = altButtonName;
	}
	
	/**
	 * Counts down in whole seconds and then places the call. The millisecond value is truncated:
	 * startAutoCall(3500) gives secDelay 3, the label shows 3, 2, 1 on ticks at 0, 1 and 2
	 * seconds, and the fourth tick at 3 seconds finds secDelay 0 and calls onCall then dismiss.
	 * timerCall must already exist, so this only works after onCreate has run for a call-list
	 * dialog.
	 */
	public void startAutoCall(long lt){
		// Restarting replaces any running countdown instead of letting two timers decrement the
		// same secDelay.
		if(timerAutoCall != null)
			timerAutoCall.cancel();
		
		secDelay = (int) (lt / 1000);
		timerCall.setText(""+secDelay);
		
		timerAutoCall = new Timer();
		timerAutoCall.schedule(new TimerTask(){

			@Override
			public void run() {
				try {
					// TimerTask.run executes on the Timer's background thread, so the work is
					// posted to mHandler to touch views and secDelay on the handler's thread.
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							if(secDelay <= 0){
								// stops the enclosing timer task
								cancel();
								try {
									// dismiss also triggers onDismissEvent, which cancels
									// timerAutoCall as a whole.
									onCall();
								    dismiss();
							    } catch (Exception e) {
									e.printStackTrace();
								}
							}							
						    // Still runs after the call fires, so the label ends on 0 and secDelay
						    // drops to -1; the cancelled task does not tick again.
						    timerCall.setText(""+secDelay);
							secDelay--;
						}
					});								    	 
				} catch (Exception e) {
					e.printStackTrace();
				}								     
			}}, 0, 1000);			
	}
	
	/**
	 * Records the current in-call call as the blind-transfer source, asks the listener to place
	 * the call to callTo, then marks the call at the last index of the call array as the
	 * destination and cancels the pending transfer state. If the first block throws (for example
	 * no listener or no in-call screen) the method returns before touching the destination;
	 * failures in the second block are ignored.
	 */
	private void onCall(){
		try {
			InCallFragment.instance().setBlindCallSrc(InCallFragment.instance().getCurCall());
			listener.onCallClick(DLG_RES_CONTACT, callTo);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		try {
			LinphoneCall callLocal = LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp()-1];
			InCallFragment.instance().setBlindCallDst(callLocal);
			InCallFragment.instance().onCancelTransfer();
		} catch (Exception e) {}
	}
	
	/**
	 * Merges numbers into extensionNumbers in order, skipping any already present. Example: stored
	 * [101] plus input [102, 101, 102] gives [101, 102]. A null list throws when iterated.
	 */
	public void setExtensionNumbers(List<String> numberList){
		for(String num : numberList){
			boolean isContains = false;
			for(String locNum : this.extensionNumbers){
				if(locNum.equals(num)){
					isContains = true;
					break;
				}
			}					
			if(!isContains){
				this.extensionNumbers.add(num);
			}			
		}
	}
	
	public void setShowAllNumbers(boolean isShow){
		isShowAllNumbers = isShow;
	}
	
	public void setDisableTransfer(boolean isDisable){
		isDisableTransfer = isDisable;
	}
	
	public void setFunctionKeyMode(boolean isFKey){
		isFunctionKey = isFKey;
	}
	
	public void setCallTo(String num){
		callTo = num;
	}
	
	public void setCallToAlt(String num){
		callToAlt = num;
	}
	
	public void setContactName(String name){
		nameContact = name;
	}
	
	/**
	 * Shared by both constructors' dismiss listeners so that the countdown stops whatever path
	 * closes the dialog.
	 */
	private void onDismissEvent(){
		if(timerAutoCall != null){
			timerAutoCall.cancel();
		}
	}
	
	/**
	 * FEATURE_NO_TITLE is requested here because Android requires window features before
	 * setContentView, which happens later in onCreate.
	 */
	public CallTypeDialog(Context context, int type) {
		super(context, android.R.style.Theme_Translucent);
		
		dlgType = type;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				onDismissEvent();
			}});
	}
	
	/**
	 * Shortcut for a plain GSM/VoIP choice dialog preset with the number; the dismiss listener set
	 * here replaces the identical one set by the delegated constructor.
	 */
	public CallTypeDialog(Context context, String number) {
		this(context, DLG_CALLTYPE);
		
		callTo = number;
		
		this.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				onDismissEvent();
			}});
	}
	
	@Override
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Paired with onRestartTimerFK in dismiss, so the function-key timer is paused only while
		// this dialog exists.
		LinphoneActivity.instance().stopTimerFK();
		
		// Only the confirmation kinds use confirm_dialog, which provides the confirm button; all
		// others inflate calltype_dialog and hide or reuse its parts.
		if (dlgType == DLG_CONFIRMATION || dlgType == DLG_GSMCONFIRMATION) {
			setContentView(R.layout.confirm_dialog);
		} else {
			setContentView(R.layout.calltype_dialog);
		}
		
		Window window = getWindow();
    	// Lets the dialog appear over the lock screen, for example when it is opened while a call
    	// is in progress.
    	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	
        WindowManager.LayoutParams wlp = window.getAttributes();
    	
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);

        dialogTitle = (TextView) findViewById(R.id.dlgTitle);
        

    	// The full-screen root also listens for clicks, so tapping outside the buttons goes
    	// through onClick and dismisses the dialog.
    	View mainTop = findViewById(R.id.mainTop);
		mainTop.setOnClickListener(this);
		
		if (dlgType == DLG_CONFIRMATION || dlgType == DLG_GSMCONFIRMATION) {
			confirmCall = (TextView) findViewById(R.id.confirm);	
			confirmCall.setOnClickListener(this);
		} else if (dlgType == DLG_CALLLIST || dlgType == DLG_CALLLIST_PICK_UP || dlgType == DLG_CALLLIST_HISTORY || 
				dlgType == DLG_CALLLIST_PICK_UP_HISTORY || dlgType == DLG_CALLLIST_DTMF) {

			// A contact name takes priority for the title; otherwise the user part of the callTo
			// address is shown.
			if (nameContact != null) {
				dialogTitle.setText(nameContact);
			} else {
				dialogTitle.setText(LinphoneUtils.getUsernameFromAddress(callTo));
			}

			RelativeLayout mainTop1 = (RelativeLayout) findViewById(R.id.mainTop);
			mainTop1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			call = (TextView) findViewById(R.id.callGSM);
			call.setOnClickListener(this);
			
			callContainer = findViewById(R.id.callContainer);
			callContainer.setOnClickListener(this);
			
			timerCall = (TextView) findViewById(R.id.timerCall);
			
			view = (TextView) findViewById(R.id.callVOIP);
			view.setOnClickListener(this);	
			
			newButtonContainer = (LinearLayout) findViewById(R.id.itemContainer);			
			// The VoIP slot is reused as "view" but hidden here, leaving the call button and any
			// inflated cells.
			view.setVisibility(View.GONE);			
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			// Prefers the core's current call and falls back to the in-call screen's call, which
			// covers calls not reported as current by the core.
			LinphoneCall curCall = null;
			try {
				curCall = LinphoneManager.getLc().getCurrentCall();
				if(curCall == null)
					curCall = InCallFragment.instance().getCurCall();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A transfer or forward button is added only when transfer is allowed, the dialog is
			// not in function-key mode, a call exists and is active or incoming, and the dialog is
			// not the DTMF variant.
			if(!isDisableTransfer && !isFunctionKey && curCall != null && (LinphoneManager.isActiveCall() || LinphoneManager.isIncomingCall()) && (dlgType != DLG_CALLLIST_DTMF) && (newButtonContainer != null)){
				try {
					String remoteNumber = LinphoneUtils.getUsernameFromAddress(curCall.getRemoteContact());
						// Skipped when callTo is the same party as the current call, since
						// transferring a call to its own remote number would be meaningless.
						if(!LinphoneUtils.getUsernameFromAddress(callTo).equals(remoteNumber)){						
							LayoutInflater inflater1 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						    View view = inflater1.inflate(R.layout.calltype_dialog_cell, null);
						    view.setId(TRANSFER);
							view.setOnClickListener(this);

							TextView txt = (TextView) view.findViewById(R.id.textV);
							// Active calls get the transfer label, incoming calls the forward
							// label; both use id TRANSFER and are handled the same way in onClick.
							if(LinphoneManager.isActiveCall()){
								txt.setText(R.string.button_transfer);
							} else if(LinphoneManager.isIncomingCall()){
								txt.setText(R.string.button_forward);
							}
						    
						    newButtonContainer.addView(view);
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
			// Pick-up cell uses id 1006; onClick answers it with result code 2 and callToAlt
			// rather than callTo.
			if((dlgType == DLG_CALLLIST_PICK_UP || dlgType == DLG_CALLLIST_PICK_UP_HISTORY) && (newButtonContainer != null)){
				LayoutInflater inflater1 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View view = inflater1.inflate(R.layout.calltype_dialog_cell, null);
			    view.setId(1006);
				view.setOnClickListener(this);

				TextView txt = (TextView) view.findViewById(R.id.textV);
				txt.setText(R.string.pickup);
			    
			    newButtonContainer.addView(view);
			}
					
			// History variants add archive and remove buttons to the bottom container; their
			// clicks go to onClickEvent together with itemId.
			if(dlgType == DLG_CALLLIST_HISTORY || dlgType == DLG_CALLLIST_PICK_UP_HISTORY){
				LinearLayout itemContainerBottom = (LinearLayout) findViewById(R.id.itemContainerBottom);
				
				LayoutInflater inflater1 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View view = inflater1.inflate(R.layout.calltype_dialog_cell, null);
			    view.setId(BUT_ARCHIVE);
				view.setOnClickListener(this);

				TextView txt = (TextView) view.findViewById(R.id.textV);
				txt.setText(R.string.archive);
			    
			    itemContainerBottom.addView(view);
			    
				LayoutInflater inflater2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    view = inflater2.inflate(R.layout.calltype_dialog_cell, null);
			    view.setId(BUT_REMOVE);
				view.setOnClickListener(this);

				TextView txt1 = (TextView) view.findViewById(R.id.textV);
				txt1.setText(R.string.delete);
			    
			    itemContainerBottom.addView(view);	
			}		
		} else if (dlgType == DLG_BLF_KEYS_PP) {
			dialogTitle.setText(R.string.blf_per_page);
			
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			
			call = (TextView) findViewById(R.id.callGSM);
			callContainer = findViewById(R.id.callContainer);
			callContainer.setOnClickListener(this);
			
			view = (TextView) findViewById(R.id.callVOIP);
			view.setOnClickListener(this);	
			
			newButtonContainer = (LinearLayout) findViewById(R.id.itemContainer);	
			
			// The stored preference decides which cell gets the selection marker.
			int openPosition = LinphonePreferences.instance().getBLFPerPage();
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			/* Page - 4 */
			View view = inflater.inflate(R.layout.calltype_dialog_cell, null);
			view.findViewById(R.id.textContainer1).setVisibility(View.GONE);
			view.findViewById(R.id.textContainer2).setVisibility(View.VISIBLE);
			view.setId(1004);
			
			view.setOnClickListener(this);
			TextView txt = (TextView) view.findViewById(R.id.textV2);
			txt.setText(R.string.blf_per_page4);
			
			TextView symbol = (TextView) view.findViewById(R.id.symbol);
			symbol.setVisibility(View.VISIBLE);
			if(openPosition == 4)
				symbol.setText("\uf192");

			View space = view.findViewById(R.id.space);
			space.setVisibility(View.VISIBLE);
		    
		    newButtonContainer.addView(view);
		    
		    /* Page - 18 */
		    
		    view = inflater.inflate(R.layout.calltype_dialog_cell, null);
		    view.findViewById(R.id.textContainer1).setVisibility(View.GONE);
			view.findViewById(R.id.textContainer2).setVisibility(View.VISIBLE);
		    view.setId(1018);
		    
		    view.setOnClickListener(this);

			txt = (TextView) view.findViewById(R.id.textV2);
			txt.setText(R.string.blf_per_page18);
			
			symbol = (TextView) view.findViewById(R.id.symbol);
			symbol.setVisibility(View.VISIBLE);
			if(openPosition == 18)
				symbol.setText("\uf192");

			space = view.findViewById(R.id.space);
			space.setVisibility(View.VISIBLE);
		    
		    newButtonContainer.addView(view);
		    
		    /* Page - 40 */
		    
		    view = inflater.inflate(R.layout.calltype_dialog_cell, null);
		    view.findViewById(R.id.textContainer1).setVisibility(View.GONE);
			view.findViewById(R.id.textContainer2).setVisibility(View.VISIBLE);
		    view.setId(1040);
		    
		    view.setOnClickListener(this);

			txt = (TextView) view.findViewById(R.id.textV2);
			txt.setText(R.string.blf_per_page40);
			
			symbol = (TextView) view.findViewById(R.id.symbol);
			symbol.setVisibility(View.VISIBLE);
			// The 40 cell is marked for any stored value other than 4 or 18, so an unexpected
			// preference still shows a selection.
			if(openPosition != 4 && openPosition != 18)
				symbol.setText("\uf192");
			
			space = view.findViewById(R.id.space);
			space.setVisibility(View.VISIBLE);
		    
		    newButtonContainer.addView(view);
		    
		} else if (dlgType == DLG_RINGTONE_SOURCE) {
			dialogTitle.setText(R.string.pref_ringtone);
			
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			
			call = (TextView) findViewById(R.id.callGSM);
			callContainer = findViewById(R.id.callContainer);
			callContainer.setOnClickListener(this);
			
			view = (TextView) findViewById(R.id.callVOIP);
			view.setOnClickListener(this);	
			
			newButtonContainer = (LinearLayout) findViewById(R.id.itemContainer);	
			
			// Cell ids are the stream values themselves (music, voice call) or -2 for both, so
			// onClick can pass the id straight to the listener and the marker is placed by
			// comparing it with the stored source.
			int rs = LinphonePreferences.instance().getRingtoneSource();
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View view = inflater.inflate(R.layout.calltype_dialog_cell, null);
			view.setId(AudioManager.STREAM_MUSIC);
			view.setOnClickListener(this);		
			TextView txt = (TextView) view.findViewById(R.id.textV);
			txt.setText(R.string.headset);
			// Making the label non-clickable lets taps reach the cell, whose id carries the
			// choice.
			txt.setClickable(false);

			TextView symbol = (TextView) view.findViewById(R.id.symbol);
			symbol.setVisibility(View.VISIBLE);
			if(rs == AudioManager.STREAM_MUSIC)
				symbol.setText("\uf192");
			
			View space = view.findViewById(R.id.space);
			space.setVisibility(View.VISIBLE);		
		    
		    newButtonContainer.addView(view);
		   
		    view = inflater.inflate(R.layout.calltype_dialog_cell, null);
		    view.setId(AudioManager.STREAM_VOICE_CALL);
		    view.setOnClickListener(this);

			txt = (TextView) view.findViewById(R.id.textV);
			txt.setClickable(false);
			txt.setText(R.string.speaker);
			
			symbol = (TextView) view.findViewById(R.id.symbol);
			symbol.setVisibility(View.VISIBLE);
			if(rs == AudioManager.STREAM_VOICE_CALL)
				symbol.setText("\uf192");

			space = view.findViewById(R.id.space);
			space.setVisibility(View.VISIBLE);
		    
		    newButtonContainer.addView(view);
		    
		    /* headset + speaker */
		    view = inflater.inflate(R.layout.calltype_dialog_cell, null);
		    view.setId(-2);
		    view.setOnClickListener(this);
		    
		    txt = (TextView) view.findViewById(R.id.textV);
			txt.setClickable(false);
			txt.setText(getContext().getString(R.string.headset) + " + " +  getContext().getString(R.string.speaker));
			
			symbol = (TextView) view.findViewById(R.id.symbol);
			symbol.setVisibility(View.VISIBLE);
			if(rs == -2)
				symbol.setText("\uf192");

			space = view.findViewById(R.id.space);
			space.setVisibility(View.VISIBLE);			
		    
		    newButtonContainer.addView(view);
		    
		} else if (dlgType == DLG_UPLOAD_MODE) {
			
			newButtonContainer = (LinearLayout) findViewById(R.id.itemContainer);
			
			dialogTitle.setVisibility(View.GONE);
		    findViewById(R.id.topSeparator).setVisibility(View.GONE);
		    findViewById(R.id.topSeparator2).setVisibility(View.VISIBLE);
			
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			
			// The first two cells are added only when compareVersionFirmware returns 0 or more for
			// the stored device version against the fixed string; any exception in this check
			// skips them but the post-it cell below is still added.
			try {
				int res = LinphoneActivity.compareVersionFirmware(LinphoneManager.getInstance().mDetails.getVersion(), "3.84.35087.12");
				if(res>=0) {
				
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					View view = inflater.inflate(R.layout.calltype_dialog_cell, null);
					
					view.findViewById(R.id.textContainer1).setVisibility(View.GONE);
					view.findViewById(R.id.textContainer2).setVisibility(View.VISIBLE);
					
					view.findViewById(R.id.space5dp).setVisibility(View.VISIBLE);
					
					view.setId(1001);
					view.setOnClickListener(this);	
					
					TextView txt = (TextView) view.findViewById(R.id.textV2);
					txt.setText(R.string.photo_videos_library);
					txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				    
				    newButtonContainer.addView(view);
				    
				    /* document Button */
				    
					LayoutInflater inflater1 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view1 = inflater1.inflate(R.layout.calltype_dialog_cell, null);
					
					view1.findViewById(R.id.textContainer1).setVisibility(View.GONE);
					view1.findViewById(R.id.textContainer2).setVisibility(View.VISIBLE);
					
					view1.findViewById(R.id.space5dp).setVisibility(View.VISIBLE);
					
					view1.setId(1002);
					view1.setOnClickListener(this);	
					
					TextView txt1 = (TextView) view1.findViewById(R.id.textV2);
					txt1.setText(R.string.document);
					txt1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				    
				    newButtonContainer.addView(view1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			/* post-it Button */
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.calltype_dialog_cell, null);
			
			view.findViewById(R.id.textContainer1).setVisibility(View.GONE);
			view.findViewById(R.id.textContainer2).setVisibility(View.VISIBLE);
			
			view.findViewById(R.id.space5dp).setVisibility(View.VISIBLE);
			
			view.setId(1003);
			view.setOnClickListener(this);	
			
			TextView txt = (TextView) view.findViewById(R.id.textV2);
			txt.setText(R.string.post_it);
			txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		    
		    newButtonContainer.addView(view);
			
		} else if (dlgType == DLG_AUDIO_RECORDS) {
			dialogTitle.setText(R.string.recordings);
			
			LinearLayout containerTop = (LinearLayout) findViewById(R.id.containerTop);
			// Widens the top container by 30 percent to fit recording names, for example 200 px
			// becomes 260 px.
			containerTop.getLayoutParams().width = (int) (containerTop.getLayoutParams().width * 1.3f);
			
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			
			call = (TextView) findViewById(R.id.callGSM);
			callContainer = findViewById(R.id.callContainer);
			callContainer.setOnClickListener(this);
			
			view = (TextView) findViewById(R.id.callVOIP);
			view.setOnClickListener(this);	
			
			newButtonContainer = (LinearLayout) findViewById(R.id.itemContainer);
			
			// Every recording cell shares id DLG_AUDIO_RECORDS, so onClick tells them apart only
			// by the tag holding index 0 of each entry.
			for (int i = 0; i < audioRecordsData.size(); i++) {
				LayoutInflater inflater1 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view1 = inflater1.inflate(R.layout.calltype_dialog_cell, null);

				view1.findViewById(R.id.textContainer1).setVisibility(View.GONE);
				view1.findViewById(R.id.textContainer2).setVisibility(View.VISIBLE);

				view1.setId(DLG_AUDIO_RECORDS);
				view1.setTag(audioRecordsData.get(i)[0]);
				view1.setOnClickListener(this);
				
				TextView txt = (TextView) view1.findViewById(R.id.textV2);
				txt.setText(audioRecordsData.get(i)[1]);
				txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				
				TextView symbol = (TextView) view1.findViewById(R.id.symbol);
				symbol.setVisibility(View.VISIBLE);
				symbol.setText("\uf1c7");
				symbol.setTextColor(getContext().getResources().getColor(android.R.color.black));
				
				view1.findViewById(R.id.space10dp).setVisibility(View.VISIBLE);

				newButtonContainer.addView(view1);
			}			
			
		} else {
			// Fallback for DLG_CALLTYPE, DLG_TRANSFER and DLG_SAVECHANGES, which use the two stock
			// buttons as they are.
			callGSM = (TextView) findViewById(R.id.callGSM);
			callGSM.setOnClickListener(this);
			findViewById(R.id.callContainer).setOnClickListener(this);
			callVOIP = (TextView) findViewById(R.id.callVOIP);
			callVOIP.setOnClickListener(this);
		}
		
		cancelCall = (TextView) findViewById(R.id.cancel);
		cancelCall.setOnClickListener(this);

		// Second pass sets texts once the views for each type have been found.
		if (dlgType == DLG_CALLTYPE) {
			if (callTo != null) {
				callGSM.setText(getContext().getString(R.string.calltype_gsm).concat(" ").concat(callTo));
				callVOIP.setText(getContext().getString(R.string.calltype_voip).concat(" ").concat(callTo));
			}

		} else if (dlgType == DLG_TRANSFER) {
			dialogTitle.setText(R.string.button_transfer);
			callGSM.setText(R.string.contact);
			callVOIP.setText(R.string.number);
		} else if (dlgType == DLG_SAVECHANGES) {
			dialogTitle.setText(R.string.modified_data_are_not_saved);
			callGSM.setText(R.string.save);
			callVOIP.setText(R.string.lose_changes);
			callVOIP.setTextColor(getContext().getResources().getColor(R.color.text_cancel));
			
			cancelCall.setTextColor(getContext().getResources().getColor(R.color.text_calltype_dialog));
		} else if (dlgType == DLG_CONFIRMATION) {
			dialogTitle.setText(R.string.terminate_all_alls);
			confirmCall.setText(R.string.terminate);
		} else if (dlgType == DLG_GSMCONFIRMATION) {
			dialogTitle.setText(R.string.voip_uavailable);
			// String.concat throws on null, so a GSM confirmation dialog needs callTo set before
			// it is shown.
			confirmCall.setText(getContext().getString(R.string.calltype_gsm).concat(" ").concat(callTo));
		} else if (dlgType == DLG_CALLLIST || dlgType == DLG_CALLLIST_PICK_UP  || dlgType == DLG_CALLLIST_HISTORY || 
				dlgType == DLG_CALLLIST_PICK_UP_HISTORY  || dlgType == DLG_CALLLIST_DTMF) {
			if(altButtonText != null)
				call.setText(altButtonText);
			else
				call.setText(R.string.call);
			
		    view.setText(R.string.view);
			
			// With more than one distinct extension number, the single call row is replaced by one
			// cell per number; with exactly one and no callTo, that number becomes callTo.
			if(dlgType == DLG_CALLLIST && isShowAllNumbers){
				try {
					List<String> numList = extensionNumbers;
					if(numList == null)
						numList = new ArrayList<String>();
					
					if(numList != null){
						List<String> tmpList = new ArrayList<String>();
						for(String tmpNum : numList){
							if(!tmpList.contains(tmpNum))
								tmpList.add(tmpNum);
						}
						numList = tmpList;
					}
					if ((numList != null) && numList.size() > 1) {
						callContainer.setVisibility(View.GONE);
						findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
						timerCall = null;
						for(String number : numList){
							// Spaces and dashes are removed before display and before storing the
							// tag, so "12 34-56" is shown and dialled as "123456".
							number = number.replace(" ", "");
							number = number.replace("-", "");
							
							LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						    View view = inflater.inflate(R.layout.calltype_dialog_cell, null);
						    view.setId(1005);
						    view.setOnClickListener(this);
						    view.setTag(number);
							
							TextView txt = (TextView) view.findViewById(R.id.textV);
							txt.setText(number);
							// Points timerCall at the first number cell's timer view, so a later
							// startAutoCall countdown is shown on that row.
							if(timerCall == null)
								timerCall = (TextView) view.findViewById(R.id.timerCall);
							newButtonContainer.addView(view);
						}				
					} else if((callTo == null || callTo.isEmpty()) && numList.size() > 0){
						callTo = numList.get(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
		// Runs after all branches so layout sizing sees the final set of inflated cells.
		LinphoneActivity.recalcSizes(mainTop);
	}
	
	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			
			// Any click, including cancel or the backdrop, stops a running auto-call countdown.
			if(timerAutoCall != null)
				timerAutoCall.cancel();
			
			// Ringtone clicks pass the stream id unchanged; clicks on other views send nothing but
			// still dismiss.
			if(dlgType == DLG_RINGTONE_SOURCE){
				if(listener != null)
					if(id == AudioManager.STREAM_MUSIC || id == AudioManager.STREAM_VOICE_CALL || id == -2)
						listener.onClickEvent(DLG_RINGTONE_SOURCE,id);
			} else if(dlgType == DLG_BLF_KEYS_PP){
				
				// Read before the update so the contact key list is rebuilt only when the page
				// size really changed.
				int startValue = LinphonePreferences.instance().getBLFPerPage();
				
				if(id == 1004){
					LinphonePreferences.instance().setBLFPerPage(4);
				} else if(id == 1018){
					LinphonePreferences.instance().setBLFPerPage(18);
				} else if(id == 1040){
					LinphonePreferences.instance().setBLFPerPage(40);
				}
				
				try {
					if(startValue != LinphonePreferences.instance().getBLFPerPage()){
						ChatContactsFragment.instance.clearListKeys();
						ChatContactsFragment.instance.onRosterUpdated();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else if (dlgType == DLG_CONFIRMATION || dlgType == DLG_GSMCONFIRMATION) {
				// Every view other than confirm, such as cancel or the backdrop, reports
				// DLG_RES_CANCEL.
				if (id == confirmCall.getId()) {
					if (listener != null) {
						listener.onCallClick(DLG_RES_CONFIRM, callTo);
					}
				} else if (listener != null) {
					listener.onCallClick(DLG_RES_CANCEL, callTo);
				}
			} else if (dlgType == DLG_CALLLIST_DTMF ) {
				// The DTMF variant reports result code 3 with callTo; other clicks just dismiss.
				if (id == call.getId() || id == callContainer.getId()) {
					if (listener != null) {
						listener.onCallClick(3, callTo);
					}
				} 
			} else if (dlgType == DLG_CALLLIST || dlgType == DLG_CALLLIST_PICK_UP  || dlgType == DLG_CALLLIST_HISTORY || dlgType == DLG_CALLLIST_PICK_UP_HISTORY) {
				if (id == call.getId() || id == callContainer.getId()) {
					if (listener != null) {
						// The listener is notified inside onCall, together with the blind-transfer
						// bookkeeping.
						onCall();
					}
				} else if (id == view.getId()) {
					if (listener != null) {
						listener.onCallClick(DLG_RES_VOIP, callTo);
					}
				} else if (id == 1006) {
				if (listener != null) {
					listener.onCallClick(2, callToAlt);
				}
				} else if (id == CALL_AND_TRANSFER) {			
					LinphoneActivity.instance().diallerSelect();
					if (LinphoneManager.isActiveCall() && InCallFragment.isInstanciated()) {
						InCallFragment.instance().transferAndCall(callTo);	
					}
				} else if (id == TRANSFER) {
					try {
						if(LinphoneManager.isActiveCall() || LinphoneManager.isIncomingCall()){
							LinphoneUtils.tryTransfer(callTo);
						}
						LinphoneActivity.instance().diallerSelect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(id == 1005 && v.getTag() instanceof String){
					if (listener != null) {
						listener.onCallClick(DLG_RES_CONTACT, (String)v.getTag());
					}
				} else if (id == BUT_ARCHIVE || id == BUT_REMOVE) {
					if (listener != null) {
						listener.onClickEvent(getItemId(), id);
					}
				}
			} else if(dlgType == DLG_UPLOAD_MODE){
				// Forwards the cell id 1001, 1002 or 1003 as the chosen upload mode.
				if(id == 1001){
					listener.onClickEvent(DLG_UPLOAD_MODE, id);
				} else if(id == 1002){
					listener.onClickEvent(DLG_UPLOAD_MODE, id);
				} else if(id == 1003){
					listener.onClickEvent(DLG_UPLOAD_MODE, id);
				}
			} else if (dlgType == DLG_AUDIO_RECORDS){
				if(id == DLG_AUDIO_RECORDS){
					listener.onCallClick(DLG_RES_CONTACT, (String)v.getTag());
				}
			} else if ((callGSM == null || id != callGSM.getId()) && id != R.id.callContainer) {
				if (callVOIP != null && id == callVOIP.getId()) {
					if (listener != null) {
						listener.onCallClick(DLG_RES_VOIP, callTo);
					}
				} else {
					if (listener != null) {
						listener.onCallClick(DLG_RES_CANCEL, callTo);
					}
				}
			} else {
				if (listener != null) {
					listener.onCallClick(DLG_RES_GSM, callTo);
				}
			}
			// Reached after every handled branch; an exception above skips it and leaves the
			// dialog open.
			this.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void dismiss() {
		
		// Restarts the function-key timer that onCreate stopped, before the window is removed.
		LinphoneActivity.instance().onRestartTimerFK();
		
		super.dismiss();
	}

	public void setOnDialogClickListener(OnDialogClickListener l) {
		listener = l;
	}
	

	/**
	 * On click listener for calltype dialog buttons.
	 */
	public interface OnDialogClickListener {
		/**
		 * Receives a result code, whose meaning depends on the dialog type, and the number it
		 * applies to (callTo, callToAlt, a tapped extension or a recording tag).
		 */
		void onCallClick(int dlgResult, String callTo);
		/**
		 * Receives ring-source, upload-mode and archive/remove choices; for archive and remove the
		 * first argument is itemId, not a dialog type.
		 */
		void onClickEvent(int dlg, int what);
	}
}
