/*
 * Shows one dialog reused for failed-call notices, sign-out and history-delete confirmations, and
 * update offers for the app, firmware and a companion package. The mode passed to the constructor
 * chooses the texts in onCreate and what each button does in onClick. Confirmation and
 * call-failure modes report their choice through OnDialogClickListener with a result code and the
 * callTo address; update modes act directly and record when the offer was last shown. A static
 * instance points to the live dialog until it is dismissed, and the activity's FK timer is stopped
 * while it opens and restarted on each click and dismiss.
 */
package org.linphone;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belribex.cti2.R;

import org.linphone.core.LinphoneAddress;

public class NoServiceDialog extends Dialog implements View.OnClickListener
{
	public static final int DLG_RES_YES = 100;
	/**
	 * Result aliases share values: RECALL equals YES (100) and DISMISS equals CANCEL (101), so a
	 * listener must know the mode to read the code.
	 */
	public static final int DLG_RES_RECALL = DLG_RES_YES;
	public static final int DLG_RES_CANCEL = 101;
	public static final int DLG_RES_DISMISS = DLG_RES_CANCEL;
	
	public static final int MODE_CALL_FAILED = 0;
	public static final int MODE_LOG_OUT = 1;
	public static final int MODE_UPDATE = 2;
	public static final int MODE_CALL_FAILED_NOT_FOUND = 3;
	public static final int MODE_UPDATE_FIRMWARE = 4;
	public static final int MODE_UPDATE_FIRMWARE_INS = 5;
	public static final int MODE_UPDATE_BELRIBEX_DAV = 6;
	public static final int MODE_UPDATE_INS = 7;
	
	public static final int MODE_UPDATE_BELRIBEX_DAV_INS = 8;
	
	public static final int MODE_REQUEST_DELETE_HIST = 9;
	
	
	
	
	public static NoServiceDialog instance = null;
	
	/**
	 * One of the MODE_ constants; any unlisted value, like the call-failed modes, just shows the
	 * description text.
	 */
	public int mode = -1;
	protected LinphoneAddress callTo = null;
	
	private OnDialogClickListener listener;
	private TextView dialogTitle;
	private TextView dialogContent;
	private Button recallButton;
	private Button dismissButton;
	
	/**
	 * Shown as the message only in modes without fixed texts; in update modes it is instead passed
	 * to the download or install call.
	 */
	private String dlgDescription;
	
	public NoServiceDialog(Context context, String description, LinphoneAddress callTo, int mode) {
		super(context, android.R.style.Theme_Translucent);
		this.mode = mode;
		dlgDescription = description;
		this.callTo = callTo;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Failed-call notices close themselves after 5000 ms. The Handler binds to the
        // constructing thread's looper, so the dialog must be built on a thread that has one, such
        // as the UI thread.
        if(mode == MODE_CALL_FAILED || mode == MODE_CALL_FAILED_NOT_FOUND){
        	  new Handler().postDelayed(new Runnable() {
        		public void run() {
        			dismiss();
        		}
        	  }, 5000);
        }
       // Registers the dismiss handling and static instance before the dialog is shown; onCreate
       // repeats it.
       init();
	}
	
	private void init(){
		instance = this;
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				instance = null;
				// After a failed call is closed, the in-call screen goes back to the dialer only
				// when no calls remain.
				if(mode == MODE_CALL_FAILED || mode == MODE_CALL_FAILED_NOT_FOUND){
					if(InCallFragment.isInstanciated() && LinphoneManager.getCallsNbLp() <=0)
						InCallFragment.instance().goBackToDialer();
				}
			}
		});
		LinphoneActivity.instance().stopTimerFK();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_no_service);
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.CENTER;
		window.setAttributes(wlp);

		dialogTitle =  (TextView)findViewById(R.id.title);
		dialogContent =  (TextView)findViewById(R.id.description);
		findViewById(R.id.mainTop).setOnClickListener(this);
		recallButton = (Button)findViewById(R.id.action_button);
    	recallButton.setOnClickListener(this);
    	dismissButton = (Button)findViewById(R.id.cancel_button);
    	dismissButton.setOnClickListener(this);
    	
    	if(mode == MODE_LOG_OUT){
	    	dialogTitle.setText(R.string.button_sign_out);
	    	dialogContent.setText(R.string.are_you_sure);
	    	recallButton.setText(R.string.yes);
	    	dismissButton.setText(R.string.button_setup_cancel);
    	}else if(mode == MODE_REQUEST_DELETE_HIST){
	    	dialogTitle.setText(R.string.question);
	    	dialogContent.setText(R.string.hist_item_del_req);
	    	recallButton.setText(R.string.delete);
	    	dismissButton.setText(R.string.CancelButtonText);
    	}else if(mode == MODE_UPDATE){
	    	dialogTitle.setText(R.string.new_version_available);
	    	dialogContent.setText(R.string.update_now);
	    	// In the offer modes recallButton means "later" and dismissButton means "update";
	    	// onClick acts on dismissButton accordingly.
	    	recallButton.setText(R.string.later);
	    	dismissButton.setText(R.string.update);
    	}else if(mode == MODE_UPDATE_BELRIBEX_DAV){
	    	dialogTitle.setText(R.string.new_version_of_wildixdav_available);
	    	dialogContent.setText(R.string.update_now);
	    	recallButton.setText(R.string.later);
	    	dismissButton.setText(R.string.update);
    	}else if(mode == MODE_UPDATE_FIRMWARE) {
	    	dialogTitle.setText(R.string.new_version_of_firmware_available);
	    	dialogContent.setText(R.string.update_now);
	    	recallButton.setText(R.string.later);
	    	dismissButton.setText(R.string.update);
	    }else if(mode == MODE_UPDATE_FIRMWARE_INS) {
	    	dialogTitle.setText(R.string.this_update_will_reboot_your_phone);
	    	dialogContent.setText(R.string.update_will_take_several_minutes);
	    	// Here the roles are reversed: recallButton cancels and dismissButton starts the
	    	// update.
	    	recallButton.setText(R.string.CancelButtonText);
	    	dismissButton.setText(R.string.start);
	    }else if(mode == MODE_UPDATE_INS){
	    	dialogTitle.setText(R.string.new_version_available);
	    	dialogContent.setText(R.string.update_now);
	    	recallButton.setText(R.string.later);
	    	dismissButton.setText(R.string.update);
	    }else if(mode == MODE_UPDATE_BELRIBEX_DAV_INS){
	    	dialogTitle.setText(R.string.new_version_of_wildixdav_available);
	    	dialogContent.setText(R.string.update_now);
	    	recallButton.setText(R.string.later);
	    	dismissButton.setText(R.string.update);
    	} else
	    	dialogContent.setText(dlgDescription);
	    
    	// A "not found" failure hides the recall block, so only the dismiss path is left.
    	if(mode == MODE_CALL_FAILED_NOT_FOUND)
    		findViewById(R.id.racall_block).setVisibility(View.GONE);
    	
    	init();
    	
    	LinphoneActivity.recalcSizes(findViewById(R.id.mainTop));
	}
	
	@Override
	public void onClick(View v){
		int id = v.getId();
		LinphoneActivity.instance().onRestartTimerFK();
		// Tapping the top area closes the dialog without notifying the listener or recording an
		// update time.
		if(id == R.id.mainTop){
			dismiss();
			return;
		} 
		
		if(mode == MODE_CALL_FAILED || mode == MODE_CALL_FAILED_NOT_FOUND){
			if(id == recallButton.getId()){
			    if(listener != null)
				  listener.onCallClick(DLG_RES_RECALL,callTo);
    		}else if (id == dismissButton.getId()){
    			if(listener != null)
			      listener.onCallClick(DLG_RES_DISMISS,callTo);
    		}
		} else if(mode == MODE_REQUEST_DELETE_HIST){
			if(id == recallButton.getId()){
			    if(listener != null)
				  listener.onCallClick(DLG_RES_RECALL,callTo);
    		}else if (id == dismissButton.getId()){
    			if(listener != null)
			      listener.onCallClick(DLG_RES_DISMISS,callTo);
    		}
    	}else if(mode == MODE_LOG_OUT){
    		if(id == recallButton.getId()){
			    if(listener != null)
				  listener.onCallClick(DLG_RES_YES,callTo);
    		}else if (id == dismissButton.getId()){
    			if(listener != null)
			      listener.onCallClick(DLG_RES_CANCEL,callTo);
    		}
    	}else if(mode == MODE_UPDATE) {
    		if(id == dismissButton.getId()) {
				LinphoneActivity.instance().getNewVersion(dlgDescription);
    		}
			LinphoneService.instance().removeUpdateNotification();
			LinphonePreferences.instance().setLastUpdate(Long.toString(System.currentTimeMillis()));
    	}else if(mode == MODE_UPDATE_FIRMWARE) {
    		if(id == dismissButton.getId()) {
				LinphoneActivity.instance().getNewVersionFirmware(dlgDescription);
    		}
			LinphonePreferences.instance().setLastUpdateFirmware(Long.toString(System.currentTimeMillis()));
    	}else if(mode == MODE_UPDATE_FIRMWARE_INS) { 
			// For the rebooting firmware install the time is saved only when the user starts it;
			// cancel leaves it unchanged.
			if(id == dismissButton.getId()) {
				LinphoneActivity.updateFirmware(getContext(), dlgDescription);
				LinphonePreferences.instance().setLastUpdateFirmware(Long.toString(System.currentTimeMillis()));
			}
    	}else if(mode == MODE_UPDATE_BELRIBEX_DAV){
    		if(id == dismissButton.getId()) {
				LinphoneActivity.instance().getNewVersionBelribexDav(dlgDescription);
    		}
			LinphonePreferences.instance().setLastUpdateBelribexDav(Long.toString(System.currentTimeMillis()));
    	}else if(mode == MODE_UPDATE_INS){
    		if(id == dismissButton.getId()){
    			LinphoneActivity.instance().installApp(dlgDescription);
    		}
			LinphonePreferences.instance().setLastUpdate(Long.toString(System.currentTimeMillis()));
    	}else if(mode == MODE_UPDATE_BELRIBEX_DAV_INS){
    		if(id == dismissButton.getId()){
    			LinphoneActivity.instance().installApp(dlgDescription);
    		}
			LinphonePreferences.instance().setLastUpdateBelribexDav(Long.toString(System.currentTimeMillis()));
    	}
		// Every button click ends by closing the dialog, so listener callbacks must not expect it
		// to stay open.
		dismiss(); 	
	}

	@Override
	public void dismiss() {
		// Restarting the FK timer here covers dismissals not caused by a click, such as the 5000
		// ms auto-close.
		LinphoneActivity.instance().onRestartTimerFK();
		super.dismiss();
	}
	
	public void setOnDialogClickListener(OnDialogClickListener listener){
		this.listener = listener;
	}
	
	/**
	 * Receives DLG_RES_ codes together with the address given to the constructor, which may be
	 * null.
	 */
	public interface OnDialogClickListener{
		public void onCallClick(int status, LinphoneAddress callTo);
	}
}
