/*
 * Turns hardware broadcasts from the desk phone (handset hook, call-app and contact keys, headset
 * switch and plug, media button, contacts, SMS and recall keys) into call and audio actions on
 * LinphoneActivity, InCallFragment and NewCallFragment. onReceive reads the action and its integer
 * "state" extra and hands them to a CallUpActionThread, which runs callUpAction off the receiving
 * thread. UI and call changes are mostly posted back through mHandler to the looper of the thread
 * that built the receiver. Static fields hold the hook status shared across broadcasts, plus a
 * running flag and a one-slot pending event guarded by the class lock. After most events,
 * updateStatus refreshes the sound-source notification a second later.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.belribex.cti2.R;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

public class BackgroundHardwareKey extends BroadcastReceiver {

	/**
	 * Broadcast actions compared with intent.getAction() in callUpAction. MEDIA_BUTTON and
	 * HEADSET_PLUG are standard Android platform actions; the others are device-specific.
	 */
	public static String SN_ACTION_CONTACT = "com.starnet.action.contact";
	public static String SN_ACTION_CONTACT_ALT = "com.android.internal.phone.action.OpenBlf";
	public static String SN_ACTION_HANDSET = "com.starnet.phone.action.HANDSET";
	public static String SN_ACTION_CALLAPP = "com.starnet.phone.action.CALLAPP";
	public static String SN_ACTION_FLASH = "com.starnet.phone.action.FLASH";
	public static String SN_ACTION_MEDIA_BUTTON = "android.intent.action.MEDIA_BUTTON";
	public static String SN_ACTION_HEADSET_PLUG = "android.intent.action.HEADSET_PLUG";
    public static String SN_ACTION_OPEN_CONTACTS = "com.android.internal.phone.action.OpenContacts"; // notify from phone service
    public static String SN_ACTION_OPEN_SMS = "com.android.internal.phone.action.OpenSMS";//notify from phone service
    public static String SN_ACTION_HEADSET = "com.android.internal.phone.action.ChangeHeadset"; // notify from phone service
    public static String SN_ACTION_RECALL = "com.android.internal.phone.action.Recall"; // notify from phone service simular to redial feature in LinphoneActivity.onRedial
	
	/**
	 * Set by every constructor call, so getInstance returns the most recently built receiver, or
	 * null before any has been built.
	 */
	private static BackgroundHardwareKey instance = null;
	
    /**
     * Follows the physical hook: set by HANDSET with state 0 and cleared by HANDSET with any other
     * state.
     */
    private static boolean handsetUp = false;
    /**
     * Virtual off-hook raised by the CALLAPP key; cleared at the start of every callUpAction pass
     * and by clearForceHandsetUp.
     */
    private static boolean handsetUpForce = false;
    private static boolean isThreadWorking = false;//set while CallUpActionThread is running
    /**
     * Pending event slot: -1 and null mean nothing is waiting. onReceive fills it while a pass
     * runs, and CallUpActionThread consumes it when the pass ends.
     */
    private static int lastState = -1;
    private static String lastActionStr = null;
    /**
     * Fetched lazily on the first broadcast and then reused; if fetching throws, that broadcast is
     * dropped.
     */
    private AudioManager audioManager = null;
    /**
     * Handler() binds to the looper of the constructing thread, so every posted Runnable runs
     * there and not on CallUpActionThread.
     */
    private Handler mHandler = new Handler();
    /**
     * Written by setVolumeUpdatePause as a future time in milliseconds.
     */
    private static long lastTimeUpdateVolume = 0;
    /**
     * Copy of LinphoneActivity.isPaused that is later passed to onRedial.
     */
    private static boolean isPause = false;
    
	public BackgroundHardwareKey(){
		super();
		instance = this;
	}
	

	/**
	 * Stores the current time plus dt milliseconds; for example, dt 2000 at time T stores T+2000.
	 */
	public  static void setVolumeUpdatePause(long dt){
		lastTimeUpdateVolume = System.currentTimeMillis()+dt;
	}
	
	public static BackgroundHardwareKey getInstance(){
		return instance;
	}
	
    /**
     * True when either the physical hook or the CALLAPP virtual hook is up.
     */
    public static boolean isHandsetUp(){
        return handsetUp || handsetUpForce;
    }
    
    public static void clearForceHandsetUp(){
    	handsetUpForce = false;
    }
    
    public static void forceHandsetUp(){
    	handsetUpForce = true;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra reads as 0, which the HANDSET branch treats as handset up
        // and which the CALLAPP and HEADSET_PLUG branches act on.
        final int state = intent.getIntExtra("state", 0);
        final String actionStr = intent.getAction();
        // Only state-0 broadcasts refresh isPause, so a later nonzero event such as a Recall uses
        // the value seen at the last state-0 one.
        if (state == 0)
        	isPause = LinphoneActivity.isPaused;
    	try{
            if(audioManager == null)
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	}catch(Exception e){
        	e.printStackTrace();
        	return;
        }
    	Log.i("onReceive: "+intent.getAction()+" state:"+state);
        Log.i(actionStr+": "+state);
        // Only one CallUpActionThread runs at a time. Events arriving meanwhile are not queued:
        // each overwrites lastState/lastActionStr, so only the newest survives. It is replayed at
        // most once, after the running pass ends.
        synchronized (BackgroundHardwareKey.class) {
            // Idle: the stale pending slot is cleared and a new worker pass starts with this
            // event.
            if(isThreadWorking == false){
                isThreadWorking = true;
                lastState = -1;
                lastActionStr = null;

                CallUpActionThread thr = new CallUpActionThread(context, state, actionStr);
                thr.start();

            } else {
                lastState = state;
                lastActionStr = actionStr;
            }
        }
    }

    /**
     * Handler key pressed during call
     */
    public void callUpAction(final Context context, final int state, final String actionStr) {
        // Runs on CallUpActionThread and dispatches on actionStr, reading call and UI state
        // directly and posting most changes to mHandler. Any exception ends the pass after
        // printing it, with no updateStatus.
        try{
            if (LinphoneActivity.isInstanciated() == false) //check if application activity exists
                return;
            // Dropping the virtual hook here means only the CALLAPP branch can raise it again, so
            // isHandsetUp in the HEADSET_PLUG branch reflects the physical hook alone.
            handsetUpForce = false;
            // A paused activity is brought forward for every event except handset down (HANDSET
            // with nonzero state).
            if(LinphoneActivity.isPaused && !(actionStr.equals(SN_ACTION_HANDSET) && state != 0))//check background state of application
            	onShowLinphoneActivity();//display application activity from background

            // The headset switch acts only on state 1. It does not return afterwards, so it falls
            // through to the final else branch, which handles the transfer dialog, and then to
            // updateStatus.
            if(actionStr.equals(SN_ACTION_HEADSET)) {//click connect to headphones during call
                if (state != 1 || !LinphoneActivity.isInstanciated())
                    return;
                LinphoneActivity.instance().genSwitchSourceEvent();
            }
            if (LinphoneActivity.isInstanciated() == false)//check if application activity exists
                return;
            
            // isIncoming is true only when the calls gallery is shown and InCallFragment's current
            // call is still ringing (IncomingReceived). actualIncomingCall is then that call;
            // otherwise it is null.
            boolean isIncoming = false;
            LinphoneCall actualIncomingCall = null;
            if(LinphoneActivity.isInstanciated() && LinphoneActivity.instance().isGalleryCallsVisible()){
                actualIncomingCall = InCallFragment.instance().getCurCall();//get current active call
                if(actualIncomingCall != null && LinphoneCall.State.IncomingReceived == actualIncomingCall.getState()){//check if call incoming
                    isIncoming = true;
                }else{
                    actualIncomingCall = null;
                }
            }

            if(actionStr.equals(SN_ACTION_HANDSET)) {// click on handset
            	LinphoneManager.getInstance().clearNeedSwitchSource();//clear flag BT device is connected
                if(state != 0) {//handset down
                    handsetUp = false;
                    handsetUpForce = false;

                    // Stopping the tone is posted to the handler thread and applies only when the
                    // voice source is 1.
                    mHandler.post(new Runnable() {//stop tone if it enabled

                        @Override
                        public void run() {
                            if(LinphoneActivity.getVoiceSource() == 1 && LinphoneActivity.isInstanciated())
                                LinphoneActivity.instance().stopSoundTone();
                        }
                    });

                    // Because of short-circuiting, tryTransferCall runs here on the worker thread
                    // only when calls are shown and the voice source is 1. A successful transfer
                    // skips the whole hang-up block.
                    if(!LinphoneActivity.instance().isGalleryCallsVisible() || LinphoneActivity.getVoiceSource() != 1 || !InCallFragment.instance().tryTransferCall()){//Try transfer call
                        try {
                        	final LinphoneCore lc = LinphoneManager.getLc();//core of linphone for processing call handling
                            if (lc != null) {
                            	// Calls are ended only when the audio mode is not AUDIO_MODE_VOIP_PHONE and neither BT
                            	// nor a wired headset is on. Otherwise putting the handset down
                            	// leaves the call running.
                            	if(audioManager.getMode() != AudioManagementTools.AUDIO_MODE_VOIP_PHONE && LinphoneActivity.isBTSourceOn() == false && audioManager.isWiredHeadsetOn() == false){
	                            	// A conference is ended as a whole. Otherwise a ringing
	                            	// current call is left alone, and when no non-ringing call
	                            	// exists, an alive paging listener is hung up instead.
	                            	if(lc.isInConference()){//if in conference when put down handset- then stop conference
		                                mHandler.post(new Runnable() {
		                                    @Override
		                                    public void run() {
                                            try {
                                                InCallFragment.instance().hangUp();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
		                                    }
		                                });
	                            	}else{
	                                    LinphoneCall call = lc.getCurrentCall();
	                                    if (call != null && call.getState() != LinphoneCall.State.IncomingReceived) {//hang up current call
	                                        mHandler.post(new Runnable() {
	                                            @Override
	                                            public void run() {
                                                    try {
                                                        // The core and the current call are looked up again
                                                        // when the Runnable runs, not captured at post time.
                                                        LinphoneCore lc = LinphoneManager.getLc();
                                                        lc.terminateCall(lc.getCurrentCall());
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
	                                            }
	                                        });
	                                    } else if(LinphoneManager.getInstance().getListenerPagingsAlive().size() > 0) {
	                                        mHandler.post(new Runnable() {
	                                            @Override
	                                            public void run() {
                                                    try {
                                                        InCallFragment.instance().hangUp();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
	                                            }
	                                        });
	                            		
	                                    }
	                            	}
	                            }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // handsetUp is re-read after 500 ms, so lifting the handset within that time
                    // cancels the switch to speaker. The speaker is chosen only with no BT source
                    // and either no wired headset or the headset source off.
                    mHandler.postDelayed(new Runnable() {//put mic to speaker if not be source of BT and not use headphones
                        @Override
                        public void run() {
                            if(handsetUp == false && LinphoneActivity.isBTSourceOn() == false && (audioManager.isWiredHeadsetOn() == false || LinphoneActivity.isHeadsetSourceOn() == false))
                                LinphoneActivity.instance().speakerphoneOn();
                        }
                    }, 500);
                }
                else {//handset up
                    handsetUp = true;
                    // The toast warns when a wired headset is plugged in. It is skipped while
                    // paused with the bring-to-foreground preference on, or when isWP600ACG_HV4_0
                    // is true.
                    if(audioManager.isWiredHeadsetOn() && !(LinphoneActivity.isPaused && LinphonePreferences.instance().isDnBringForeground()) && !LinphoneActivity.isWP600ACG_HV4_0()) {//check headphones connected
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try
                                {
                                Toast.makeText(LinphoneManager.getContext(), LinphoneManager.getContext().getString(R.string.handset_cannot_be_used_when_corded_headset_is_connected), Toast.LENGTH_LONG).show();
                                } catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // Answering path: stop ringing, receiver, answer and onAnswer all run from one
                    // posted Runnable. The branch then calls updateStatus and returns, so the
                    // dialer and tone steps below are skipped.
                    if (isIncoming) {//accept if incoming call
                    final LinphoneCall incomingCall = actualIncomingCall;
                    mHandler.post(new Runnable() {//stop sound of ringtone
                        @Override
                        public void run() {
                            if(LinphoneActivity.isInstanciated()) {
                                LinphoneManager.getInstance().stopRinging();
                                LinphoneActivity.instance().receiverOn();
                                if (LinphoneActivity.instance().isGalleryCallsVisible()) {
                                    InCallFragment.instance().answer(incomingCall);
                                }
                                // Delay before onAnswer is 300 ms when the remote side offers
                                // video, else 0. In new video-call mode, RecvOnly, Inactive or
                                // Invalid give 0 and any other direction, such as SendRecv, gives
                                // 300; otherwise getVideoEnabled decides. With no remote params,
                                // dt stays 0.
                                long dt = 0;
                                LinphoneCallParams params = LinphoneManager.getRemoteParam(incomingCall);
                                if (params != null) {
                                    if (LinphoneActivity.isNewVideoCallMode()) {
                                        LinphoneCore.MediaDirection videoDir = params.getVideoDirection();
                                        dt = (videoDir == LinphoneCore.MediaDirection.RecvOnly
                                                || videoDir == LinphoneCore.MediaDirection.Inactive
                                                || videoDir == LinphoneCore.MediaDirection.Invalid) ? 0 : 300;
                                    } else {
                                        dt = params.getVideoEnabled() ? 300 : 0;
                                    }
                                }
                                mHandler.postDelayed(new Runnable() {//delay answer when remote side sends video
                                    @Override
                                    public void run() {
                                        if (LinphoneActivity.isInstanciated())
                                            LinphoneActivity.instance().onAnswer();
                                    }
                                }, dt);

                            }
                        }
                    });
                	updateStatus();
                    return;
                    } else {
                        // Going off-hook while the dialer is selected starts a call asynchronously
                        // from the worker thread.
                        if(NewCallFragment.instance() != null && LinphoneActivity.instance().isDiallerSelected()){
                            NewCallFragment.instance().tryCallAsync();
                        }
                        // With neither the calls gallery nor the dialer shown, a synthetic View
                        // with id dialer is passed to onClick to open the dialpad.
                        if(!LinphoneActivity.instance().isGalleryCallsVisible() && !LinphoneActivity.instance().isDiallerSelected()) {
                            mHandler.post(new Runnable() {//open dialpad
                                @Override
                                public void run() {
                                    View view = new View(context);
                                    view.setId(R.id.dialer);
                                    LinphoneActivity.instance().onClick(view);
                                }
                            });
                        }
                        mHandler.post(new Runnable() {//set handset on
                            @Override
                            public void run() {
                                if(LinphoneActivity.isInstanciated())
                                    LinphoneActivity.instance().receiverOn();
                            }
                        });
                        // isIncoming is false in this else, so the dial tone starts 500 ms later,
                        // after the posted receiverOn.
                        if (!isIncoming) {
                            mHandler.postDelayed(new Runnable() {//start tone
                                @Override
                                public void run() {
                                    if(LinphoneActivity.isInstanciated())
                                        LinphoneActivity.instance().runSoundTone();
                                }
                            }, 500);
                        }
                    }

                }
            } else if(actionStr.equals(SN_ACTION_CONTACT) || (actionStr.equals(SN_ACTION_CONTACT_ALT) && state != 0)) {//press on inteliphone unit key
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(LinphoneActivity.isInstanciated())
                            LinphoneActivity.instance().onPressContactChatKey();
                    }
                });
            } else if(actionStr.equals(SN_ACTION_CALLAPP)) {
            	// CALLAPP acts only on state 0, and the key first raises the virtual hook.
            	if(state == 0){
            		handsetUpForce = true;
                    if (isIncoming) {
                        mHandler.post(new Runnable() {//accept call
                            @Override
                            public void run() {
                                if (LinphoneActivity.isInstanciated())
                                    LinphoneActivity.instance().onAnswer();
                            }
                        });

                    } else {
                    	// On the dialer with no calls shown and the activity in front, the key
                    	// places the call with the hook cleared. When tryCallAsync reports
                    	// success, the speaker is used for any voice source other than 0 and the
                    	// pass ends without updateStatus. On failure, handling continues with the
                    	// hook still cleared.
                    	if(NewCallFragment.instance() != null && LinphoneActivity.isInstanciated() && LinphoneActivity.instance().isDiallerSelected() && LinphoneActivity.instance().isGalleryCallsVisible() == false && LinphoneActivity.isPaused == false ){
                    		handsetUpForce = false;
                    		if(NewCallFragment.instance().tryCallAsync()){
                    			if(LinphoneActivity.getVoiceSource() != 0)
                    				LinphoneActivity.instance().speakerphoneOn();
                    			return;
                    		}
                    	}
                    }
                	if(!LinphoneActivity.instance().isGalleryCallsVisible() && !LinphoneActivity.instance().isDiallerSelected()){
                        mHandler.post(new Runnable() {//open dialer
                            @Override
                            public void run() {
                                if(LinphoneActivity.isInstanciated()) {
                                    View view = new View(context);
                                    view.setId(R.id.dialer);
                                    LinphoneActivity.instance().onClick(view);
                                }
                            }
                        });
                	}
                	if(LinphoneActivity.instance().isGalleryCallsVisible()){
                        // toneSwitcher runs first for its tone side effect. Only when it finds no
                        // BT or nonzero voice source does the key act on the call: transfer or
                        // hang up when the handset is down, or move audio to the receiver,
                        // directly on this thread, when it is up.
                        if(!isIncoming && toneSwitcher() == false){
                            try{
                                if(handsetUp == false) {
                                    mHandler.post(new Runnable() {//hang up call
                                        @Override
                                        public void run() {
                                            if(InCallFragment.instance().tryTransferCall() == false)
                                                InCallFragment.instance().hangUp();
                                        }
                                    });
                                } else { //set to handset
                                    LinphoneActivity.instance().receiverOn();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                	} else {
                		// With no call shown, a lifted handset restarts the tone and picks speaker
                		// or receiver from the audio mode. With the handset down, the virtual hook
                		// is raised and toneSwitcher decides on the tone.
                		if(handsetUp){//set to handset
                            mHandler.post(new Runnable() {//start tone
                                @Override
                                public void run() {
                                    if(LinphoneActivity.isInstanciated())
                                        LinphoneActivity.instance().runSoundTone();
                                }
                            });
                    		// AUDIO_MODE_VOIP_PHONE keeps the receiver. Any other mode uses the speaker.
                    		if(audioManager.getMode() != AudioManagementTools.AUDIO_MODE_VOIP_PHONE)
                    			LinphoneActivity.instance().speakerphoneOn();
                    		else
                    			LinphoneActivity.instance().receiverOn();
                		}else{
                    		handsetUpForce = true;
                			toneSwitcher();
                		}
                	}
            	}
            } else if(actionStr.equals(SN_ACTION_MEDIA_BUTTON)) {//bluetooth headphones button pressed(accept call)
                // The media button answers on any state.
                if(LinphoneActivity.isInstanciated()){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(LinphoneActivity.isInstanciated())
                                LinphoneActivity.instance().onAnswer();
                        }
                    });
                }
            } else if(actionStr.equals(SN_ACTION_HEADSET_PLUG)) {//headset plug
                // On unplug (state 0) with a voice source other than 2, audio goes back to the
                // receiver if the handset is up, else to the speaker. This is called directly on
                // the worker thread.
                if(state == 0 && LinphoneActivity.getVoiceSource() != 2){
                    if(isHandsetUp())
                        LinphoneActivity.instance().receiverOn();
                    else
                        LinphoneActivity.instance().speakerphoneOn();
                }
            } else if(actionStr.equals(SN_ACTION_OPEN_CONTACTS) && state != 0) {
               // Called directly on the worker thread, not posted.
               LinphoneActivity.instance().onOpenContactApp();
            } else if(actionStr.equals(SN_ACTION_OPEN_SMS) && state != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Voice mail goes through NewCallFragment.voiceMail when the voice-mail
                        // state is not shown, else through voiceMailSelect.
                        if (LinphoneActivity.getShowVoiceMailState() == false) {
                            if (NewCallFragment.instance() != null)
                                NewCallFragment.instance().voiceMail();
                        } else
                            LinphoneActivity.instance().voiceMailSelect();
                    }
                });
            } else if(actionStr.equals(SN_ACTION_RECALL) && state != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(LinphoneActivity.isInstanciated())
                            LinphoneActivity.instance().onRedial(isPause);
                    }
                });
            } else  if(LinphoneActivity.instance().isGalleryCallsVisible()) {
                if(InCallFragment.instance().isShowTransferDialog())
                InCallFragment.instance().onTryTransferCall();
            }
            // Normal end of a pass; the early returns above skip this refresh.
            updateStatus();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Send message to UI update Notification Statuses
     */
    private void updateStatus()
    {
        // wait 1 sec, to the devices stat update (headsets connected / disconnected)
        mHandler.postDelayed(new Runnable() {
            public void run(){
                // Skipped if the activity is gone when the delay ends.
                if(LinphoneActivity.isInstanciated())
                    LinphoneActivity.instance().updateSourceSoundNotif();
            }
        }, 1_000);
    }

    /**
     * Enable tone on speaker
     * @return true when Bluetooth or another non-handset sound source is active
     */
    private  boolean toneSwitcher(){
        // out and isEnablePhoneSound are set together: true when a BT source is on or the voice
        // source is not 0, and a nonzero voice source also switches to speaker. The tone is
        // stopped only when neither holds and it is running; otherwise it is started. Example: no
        // BT, voice source 0 and tone running gives stop and false; voice source 2 gives speaker,
        // tone start and true.
        boolean out = false;
        boolean isEnablePhoneSound = false;
        if(LinphoneActivity.isBTSourceOn()){
            isEnablePhoneSound = true;
            out = true;
        }
        if(LinphoneActivity.getVoiceSource() != 0){
            out = true;
            isEnablePhoneSound = true;
            if(LinphoneActivity.isInstanciated())
                LinphoneActivity.instance().speakerphoneOn();
        }
        if(LinphoneActivity.isInstanciated()){
            if(isEnablePhoneSound == false && LinphoneActivity.instance().isToneRunning()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(LinphoneActivity.isInstanciated())
                            LinphoneActivity.instance().stopSoundTone();
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(LinphoneActivity.isInstanciated())
                            LinphoneActivity.instance().runSoundTone();
                    }
                });
            }
        }
        return out;
    }

    /**
     * Display LinphoneActivity in case when app is background
     */
    private void onShowLinphoneActivity(){
        // Posted to the handler thread; any exception from the service call is printed and
        // ignored.
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    LinphoneService.instance().onIncomingReceived();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Carries one event from onReceive. Each pass handles it, then decides under the class lock
     * whether to chain a replay of the pending event.
     */
    public class CallUpActionThread extends Thread {
        private Context context = null;
        private int state = -1;
        private String actionStr = null;

        public CallUpActionThread(Context context, int state, String actionStr){
            this.context  = context;
            this.state = state;
            this.actionStr = actionStr;
        }

        @Override
        public void run() {
            // An event with state -1, a null context or a null action is not handled.
            if(context != null && state != -1 && actionStr != null) {
                callUpAction(context, state, actionStr);
                synchronized (BackgroundHardwareKey.class) {
                    // The stored event is replayed only when it has the same action and a different
                    // state from the one just handled. For example, handset up (0) followed quickly by
                    // handset down (1) replays the down. An event with a different action, or a
                    // repeated state, is dropped. The replay is the next pass, so the flag stays set
                    // and events arriving meanwhile are stored for it.
                    isThreadWorking = lastState !=  state && actionStr.equals(lastActionStr);
                    if(isThreadWorking) {
                        // The replay reuses this pass's context, and the slot is cleared so that
                        // events arriving during the replay fill it again.
                        new CallUpActionThread(context, lastState, lastActionStr).start();
                        lastState = -1;
                        lastActionStr = null;
                    }
                }
            }
        }
    }
}
