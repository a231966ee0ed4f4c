/*
 * Drives the dialer screen, a fragment with a number field, a fast contact search list and a call
 * button. Each edit of the number cancels any pending autodial timer, restarts autodial when voice
 * source 1 is active and the text has no letters, places the call when the configured dial
 * character is typed, and refreshes the contact search. Hardware keys reach the field through a
 * key listener that handles erase-repeat, Enter and F2, and other classes can feed keys or text in
 * through the public methods. A static instance is set on view creation and cleared on destroy.
 */
package org.linphone;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belribex.cti2.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.mediastream.Log;
import org.linphone.ui.AddressText;
import org.linphone.ui.CallButton;
import org.linphone.ui.EraseButton;
import org.linphone.ui.ListViewFastSearch;

public class NewCallFragment extends Fragment implements View.OnClickListener{
    private AddressText mAddress;

    /**
     * Set in onCreateView and cleared in onDestroy, so it is null whenever no view of this
     * fragment exists.
     */
    private static NewCallFragment instance = null;
    private Handler mHandler = new Handler();
    private ListViewFastSearch fastContactList;
    private CallButton mCall;
    private TextView callType;
    /**
     * Counts DEL key-down events since the last DEL key-up; the key listener uses it to tell a
     * first press from held repeats.
     */
    private int removeButRepeatCount = 0;
    /**
     * At most one pending autodial timer; every text change and touch on the stop button or
     * contact list cancels it and clears this field.
     */
    private Timer timer;
    private View keyboardArray;
    
    public void cancelSearchTimer(){
    	if(timer != null){
			timer.cancel();
			timer = null;
		}
    }
    
    @Override
	public void onClick(View v) {
    	if(v.getId() == R.id.newCallStopAutoDial){
    		cancelSearchTimer();
    		return;
    	}
    	if(v.getId() == R.id.keyboardBut){
    		try{
    			InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			// Toggles: shows the soft keyboard for the number field when the activity reports
    			// it hidden, otherwise hides it. Any failure here is ignored.
    			if(!LinphoneActivity.instance().getKeyboardVisible()){
    				keyboard.showSoftInput(mAddress, 0);    				
    			}else{
    				keyboard.hideSoftInputFromWindow(mAddress.getWindowToken(), 0);
    			}
    		}catch(Exception e){}
    		return;
    	}
    	
	}
                
	public Editable getTextNumber(){
		return mAddress.getText();
	}
    
	  public void setEditableNumber(Editable text,int cursorPos){
		  mAddress.setText(text);
		  mAddress.setSelection(cursorPos);
		  // Focus is requested through the handler, so it runs after the current UI event has been
		  // processed.
		  mHandler.post(new Runnable() { public void run() {
			  	mAddress.requestFocus();			  	
				} 
		  });
	}
	  
	public int getCursorPos(){
		return mAddress.getSelectionStart();
	}
	
	public void clearNumField(){
		mAddress.getText().clear();
	}
	
	/**
	 * Static so other screens can focus the field; nothing happens when no fragment view exists or
	 * the field already has focus.
	 */
	public static void setNumberFieldFocus(){
		if (instance != null && !instance.mAddress.isFocused()) {
            instance.mAddress.requestFocus();
        }
	}

	public void onShowKeyboardArray(){
		if(keyboardArray.getVisibility() != View.VISIBLE )
			keyboardArray.setVisibility(View.VISIBLE);
	}
	
	public void onHideKeyboardArray(){
		if(keyboardArray.getVisibility() == View.VISIBLE )
			keyboardArray.setVisibility(View.GONE);
	}
	
	 public List<String[]> getCurrentAdapter(){
		  return fastContactList.getCurrentAdapter();
	  }
	  
	  public void setCurrentAdapter(List<String[]> adapter){
		  fastContactList.setCurrentAdapter(adapter); 
	  }
	
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        instance = this;

        View view = inflater.inflate(R.layout.new_call_fragment,
                container, false);
        fastContactList = (ListViewFastSearch) view.findViewById(R.id.fastContactList);
        fastContactList.setFocusable(false);
        mAddress = (AddressText) view.findViewById(R.id.Adress);
        mAddress.setCursorVisible(true);
        keyboardArray = view.findViewById(R.id.keyboardArray);
        view.findViewById(R.id.keyboardBut).setOnClickListener(this);
        // The search list is linked to the number field.
        fastContactList.setNumEdit(mAddress);
        mAddress.addTextChangedListener(new TextWatcher() {
		        	  
      	  @Override 
      	  public void onTextChanged(CharSequence s, int start, int before, int count) {
      	  }

      	  @Override
      	  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      	  }

      	  @Override
      	  public void afterTextChanged(Editable s) {
      		 // A fresh edit always restarts the autodial countdown from zero, so the call is
      		 // placed only after the user stops typing.
      		 cancelSearchTimer();
      		 try {LinphoneActivity.instance().stopSoundTone();} catch (Exception e) { e.printStackTrace();}
      		 if(s.length() > 0 && LinphoneActivity. getVoiceSource() == 1){
        		 if(!LinphoneUtils.isLetterContain(s.toString())){
        			 // The configured timeout is read as seconds: 3 becomes 3000 ms, while 0 or a
        			 // negative value falls back to 5000 ms.
        			 long timerPause = LinphoneManager.getInstance().mDetails.getAutodialTimeout();
        			 if(timerPause > 0)
        				 timerPause *= 1000;
        			 else
        				 timerPause = 5000;
           			 // The timer is kept in a final local as well, so the task cancels its own
           			 // timer even if the field has since been replaced by a newer one.
           			 final Timer autodialTimer = timer = new Timer();
           			 // Scheduled with a repeat period, but the task cancels its timer after the
           			 // first run, so the autodial fires once after timerPause.
           			 timer.schedule(new TimerTask(){		// Autodial timer
           				 public void run() { 
           					mHandler.post(new Runnable() { public void run() { // Run in UI thread
           						// Voice source is checked again on the UI thread, since it may
           						// have changed while the timer was waiting.
           						if(LinphoneActivity. getVoiceSource() == 1)
           							tryCall();
           						} 
              	  			});
           					autodialTimer.cancel();
           				}
           			 },timerPause ,timerPause);
      		 	}
        	 }
      		 char dialChar = LinphoneManager.getInstance().mDetails.getGEOD();
      		 // A typed dial character acts as a call key: with "123" plus the dial character, the
      		 // field becomes "123" and a call is attempted now and once more 400 ms later. A lone
      		 // dial character (length 1) is left in the field.
      		 if(s.length() > 1 && s.charAt(s.length()-1) == dialChar){
      			 mAddress.setText(s.toString().substring(0, s.length()-1));
      			 mAddress.setSelection(s.length()-1);
      			 tryCall();
      			 mHandler.postDelayed(new Runnable() { public void run() { // Run in UI thread
      				 tryCall();
  				} 
      			 },400);
      		 }
        	  fastContactList.searchName(s.toString(),null);
      	  }
        });
    
        OnKeyListener3x4Mod keyListener = new OnKeyListener3x4Mod(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.i("onKey: "+keyCode);
				try{
                // Keys that transform3x4Key handles are consumed here and never reach the rest of
                // this listener.
                if(transform3x4Key((EditText)v,event)) return true;				
			
				if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
					// The first press is left to the field; held repeats are consumed, long hold clears it
					boolean handled = removeButRepeatCount != 0;
					// Trace: key-down events 1 to 10 see counts 0 to 9 and only delete; the 11th
					// sees 10 and clears the whole field.
					if(removeButRepeatCount >= 10)
						mAddress.getText().clear();
					removeButRepeatCount ++;
					return handled;
				}
				else if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP){
					removeButRepeatCount = 0;
				}				
				else if(LinphoneActivity.isInstanciated()){
					
					if(!LinphoneActivity.instance().isDiallerSelected()){
						// Digits, star, pound or Enter pressed while another tab is shown switch
						// the activity to the dialler first.
						if(((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_POUND) || keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN){
							LinphoneActivity.instance().diallerSelect();
						}
					}
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            mCall.onClick(null);
                        }
                    }else{
                        	// F2 opens voice mail only on key-up and only when the firmware
                        	// compares below the fixed version given here.
                        	if(LinphoneActivity.instance().compareVersionFirmware("47.145.6.100")<0 && (keyCode == KeyEvent.KEYCODE_F2)){
                        		voiceMail();
                        	}
                    }
					if(!mAddress.isFocused()){
						mAddress.requestFocus();
					}
				}
				}catch(Exception e){ e.printStackTrace(); }
				// Returning false lets the field process the key as normal input, except where
				// true was returned above.
				return false;
			}	    	
	    };
     
        mAddress.setOnKeyListener(keyListener);
        EraseButton erase = (EraseButton) view.findViewById(R.id.Erase);
        erase.setAddressWidget(mAddress);
        
        // On desk phones the on-screen erase controls are hidden and the field gets narrow side
        // padding.
        if(LinphoneService.isDesktopPhone()){
        	mAddress.setPadding(5, 0, 5, 0);
        	erase.setVisibility(View.GONE);
        	view.findViewById(R.id.EraseImage).setVisibility(View.GONE);
        }
        
        callType = (TextView)view.findViewById(R.id.callTypeText);
        callType.setOnClickListener(this);
        
        view.findViewById(R.id.newCallStopAutoDial).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				cancelSearchTimer();
				// Returning false leaves the touch to the view's normal handling; only the
				// autodial is cancelled.
				return false;
			}
		});
        view.findViewById(R.id.fastContactList).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				cancelSearchTimer();
				return false;
			}
		});
        
        mCall = (CallButton) view.findViewById(R.id.Call);
        mCall.setNormalizeMod(false);
        mCall.setAddressWidget(mAddress);
        mCall.setCallTypeWidget(callType);
        mCall.setListFastSearch(fastContactList);
        updateCallType();
        
        LinphoneActivity.recalcSizes(view);
        return view;
    }
	
	public void voiceMail(){
		try{
			// The user's extension is used unless the field holds text, in which case that text is
			// used; a field holding "205" dials "vmaccess*205" and then clears the field.
			String number = LinphoneManager.getInstance().mDetails.getExtension();
			if(mAddress.getText().length()>0)
				number = mAddress.getText().toString();
    		if(!number.isEmpty()){
    			LinphoneManager.getInstance().newOutgoingCall("vmaccess*"+number, "vmaccess*"+number);
    			mAddress.getText().clear();
    		}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void insertNumberToAddressField(String num){
		mAddress.getText().clear();
		mAddress.getText().insert(0, num);
	}
	
	/**
	 * Lets other classes feed hardware keys into the field; Enter triggers the call button before
	 * the key itself is passed on.
	 */
	public void editViewOnDownKey(int keyCode){
		if(mAddress != null){
			if(keyCode == KeyEvent.KEYCODE_ENTER){
				mCall.onClick(null);
			}
			mAddress.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		}
	}
	
	public void editViewOnUpKey(int keyCode){
		if(mAddress != null){
			mAddress.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		}
	}

	private void updateCallType() {
			if(LinphoneActivity.callTypeVOIP){
				callType.setText(R.string.content_description_call_type_voip);
			}else{
				callType.setText(R.string.content_description_call_type_gsm);
			}
	}

    /**
     * Returns whether a call was attempted: false with an empty field, otherwise the call button
     * is clicked synchronously.
     */
    public boolean tryCall(){
    	 boolean called = false;
    	if(mAddress.getText().length() > 0){
    		called = true;
    		mCall.onClick(null);   				
    	}
    	return called;
    }
    
    /**
     * Same check as tryCall, but the click is posted to the UI handler, so true only means a call
     * is queued, not yet placed.
     */
    public boolean tryCallAsync(){
   	    boolean called = false;
   	    if(mAddress.getText().length() > 0){
   	    	called = true;
   	    	mHandler.post(new Runnable() { public void run() {
   	    		mCall.onClick(null);
   	    	} 
   	    	});
   	    }
   	    return called;
   }
    
    public static NewCallFragment instance() {
        return instance;
    }

    @Override
    public void onDestroy() {
        // Clearing the static reference and cancelling the timer keeps a pending autodial from
        // running after destroy.
        instance = null;
        cancelSearchTimer();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume because the VoIP/GSM mode is a static flag that can change
        // while the fragment is in the background.
        updateCallType();
    }

}
