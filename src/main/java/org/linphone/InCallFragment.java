/*
 * Drives the in-call screen. It inflates the incall layout and hosts either an audio or a video
 * child fragment. It keeps a ViewPager with one slide per call and turns button clicks, hardware
 * keys and dialer text into call-control requests on the Linphone core. Call state changes arrive
 * through onCallStateChanged. That method caches per-remote-URI header values in static maps,
 * replays actions that were deferred until a video-disabling update finished, and posts UI
 * refreshes to mHandler. The selected call travels as the tag of the pause view, set by setTabNum,
 * and most actions read it from there. onCreateView must run first because it binds every view;
 * the first onResume registers the core and avatar listeners, and onDestroy removes them.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.PbxHelper;
import com.belribex.cti2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.CallTypeDialog.OnDialogClickListener;
import org.linphone.LinphoneSimpleListener.LinphoneOnCallEncryptionChangedListener;
import org.linphone.LinphoneSimpleListener.LinphoneOnCallStateChangedListener;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.MediaDirection;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.ui.AddressText;
import org.linphone.ui.CallButton;
import org.linphone.ui.EraseButton;
import org.linphone.ui.GlobalViewPager;
import org.linphone.ui.ListViewFastSearch;
import org.linphone.ui.SlideContainer;

/**
 *
 * InCallFragment. Controls calls
 *
 */
public class InCallFragment extends Fragment implements LinphoneOnCallStateChangedListener,
		LinphoneOnCallEncryptionChangedListener, OnClickListener, OnDialogClickListener, PbxHelper.OnAvatarUpdateListener, OnTouchListener {
	/**
	 * Period in milliseconds of the Timer in displayOrHideContactPicture that downloads a fresh
	 * camera snapshot for the avatar, so roughly one and a half frames per second.
	 */
	private static final long AVATAR_VIDEO_RATE = 667;
	/**
	 * Length of the CountDownTimer started when the remote side adds video in legacy mode; when it
	 * finishes, acceptCallUpdate(false) declines the video automatically.
	 */
	private static final int MILLIS_BEFORE_DENYING_CALL_UPDATE = 30000;
	/**
	 * Delay after which the runnable posted by resetControlsHidingCallBack hides the call controls
	 * while the video view is active.
	 */
	private static final int MILLIS_BEFORE_HIDING_CONTROLS = 3000;

	/**
	 * Last created fragment. It is set in onCreateView and onResume and cleared in onDestroy, so
	 * instance() returns null between destruction and the next creation.
	 */
	private static InCallFragment instance = null;

	/**
	 * True when the resource flag or the user preference disables animations. In that case initUI
	 * loads no Animation objects, and the show/hide code switches visibility directly instead of
	 * animating.
	 */
	private boolean isAnimationDisabled;
	/**
	 * mControlsHandler only schedules the auto-hide runnable. mHandler carries UI work posted from
	 * core callbacks, timers and worker threads. onDestroy sets both to null, and onAvatarUpdate
	 * and the autodial task check mHandler for null before posting.
	 */
	private Handler mControlsHandler = new Handler(), mHandler = new Handler();
	/**
	 * Pending auto-hide runnable. It is kept so that each reset can remove it before a new one is
	 * posted, which leaves at most one pending at a time.
	 */
	private Runnable mControls;
	private GPagerAdapter slidePAdapter;
	private View mControlsLayout;
	private ImageView switchCamera;
	private TextView micro, video, hangUp, pause, dialer, disableRingButView;
	/**
	 * Views bound in initUI and onCreateView. Several tags carry state: pause holds the selected
	 * call, transfer holds the call being transferred, tranferPostCall is read as the target call
	 * by onPostCall, and unlock/unlock2 hold the DTMF string sent by the unlock buttons.
	 */
	private View fragmentContainer_a, pauseContainer, videoContainer, microContainer, newCallContainer, conferenceContainer, diallerBlock, newCall, TransferCall, offset_view1, offset_view2, offset_view3, transfer, transfer_cancel, shadow, disableRingBut, bigAvatarContainer, Call2, Call_container, tranferPostCall, conference, unlock, unlock2, unlockContainer, unlockContainer2;
	private View transferContainer, transferContainerIncall, transferOffsetButtons, transferOffsetMeter;
	/**
	 * isSpeakerEnabled, isMicMuted and isVideoCallPaused are saved in onSaveInstanceState and
	 * restored in onCreateView. isNumpadEnabled stays false while the dialer is opened by
	 * newCallShow and is set true by newCallHide, which makes diallerShow a no-op afterwards.
	 */
	private boolean mIsDtmfStarted, isSpeakerEnabled = false, isMicMuted = false, isVideoCallPaused = false, isNumpadEnabled = false, isVideoEnabled, showCallListInVideo = false, isTransferAllowed;
	private ImageView contactPicture;
	private AddressText mAddress;
	private EditText avatarContactName;
	private SlideContainer mContainer;
	private EditText avatarContactNumber;
	private LinearLayout callsListScroll;
	private AudioCallFragment audioCallFragment;
	/**
	 * Source of a blind transfer. tryTransferCall records the selected call here and later
	 * transfers it to blindCallDst.
	 */
	private LinphoneCall blindCallSrc;
	/**
	 * Destination of a blind transfer: the newest call in the core's list right after a number was
	 * dialed in transfer mode. Both ends are cleared once their call reaches CallEnd or
	 * CallReleased.
	 */
	private LinphoneCall blindCallDst;
	/**
	 * Dialog asking whether to accept video added by the remote side. It is dismissed when the
	 * call ends or when acceptCallUpdate runs.
	 */
	private AcceptCallUpdateDialog callUpdateDialog;

	private VideoCallFragment videoCallFragment;
	private CallButton mCall;
	private TextView callType;
	public  View globalView = null;
	Bundle globalSavedInstanceState = null;
	private Animation slideInRightToLeft,slideOutLeftToRight,slideInBottomToTop,slideOutBottomToTop,slideInTopToBottom,slideOutTopToBottom;
	
	private int cameraNumber;
	private AudioManager mAudioManager;
	
	/**
	 * Username of the remote contact of the call being transferred, set when transfer mode starts.
	 * onPostCall uses it as the target when no live call is stored on the post-call button.
	 */
	private String initialNumber=null;
	/**
	 * Used only to detect a state change, so that lastUpdateStatus takes the elapsedRealtime of
	 * the moment the state last differed.
	 */
	private LinphoneCall.State lastState=null;
	private long lastUpdateStatus=0;
	/**
	 * True while the child fragment is the VideoCallFragment. Only replaceFragmentAudioByVideo and
	 * replaceFragmentVideoByAudio change it, and many visibility rules branch on it.
	 */
	private boolean videoViewActive=false;	
	
	/**
	 * Set when the number field is touched. hideKeyboardEvent and tryHangUp read it to tell a
	 * deliberately opened keyboard from an empty idle dialer.
	 */
	public boolean isShowKeyboard=false;
	/**
	 * isTransfer is true while the dialer is open to pick a transfer target.
	 * isNeedSwitchDiallerIfShowed is a plain flag that other classes set, read and clear.
	 */
	private boolean isTransfer=false, isNeedSwitchDiallerIfShowed=false;
	/**
	 * Index of the slide selected after the adapter's one-shot finishUpdate, clamped there to the
	 * number of attached children.
	 */
	private int curCall=0;
	/**
	 * Counts DEL key-downs while the key is held. The first press is passed to the field, repeats
	 * are swallowed, and from the tenth repeat on the whole number is cleared. It is reset on DEL
	 * key-up, and tryHangUp does nothing while it is non-zero.
	 */
	private int removeButRepeatCount=0;
	private LayoutInflater inflater;
	/**
	 * Touch-down coordinates. onTouch compares them with the release point to detect a left swipe.
	 */
	private float initTouchDBX=0, initTouchDBY=0;
	
	private long timePoint=0;
	/**
	 * Countdown that declines a remote video request. showVideoView and acceptCallUpdate cancel
	 * it.
	 */
	private CountDownTimer timer;
	/**
	 * Autodial timer started by the text watcher while the voice source is 1. Any edit or touch
	 * cancels it through cancelSearchTimer.
	 */
	private Timer timerAutoCall;
	/**
	 * The first onResume does the full setup (listeners, controls, focus); later resumes only
	 * return to the dialer or show the call gallery.
	 */
	private boolean isFirstStart=true;
	/**
	 * State from the previous onCallStateChanged. It is stored at the end of that method, or
	 * earlier when the last call disappears, so the checks inside compare against the prior event.
	 */
	private LinphoneCall.State previousState=null;
	private CallTypeDialog confirmationDialog;
	/**
	 * Static caches keyed by the remote URI (asStringUriOnly). PAIName holds the quoted display
	 * name from the P-Asserted-Identity header.
	 */
	private static Map<String, String> PAIName = new HashMap<String, String>();
	/**
	 * DTMF string taken from the Unlock-Button header. setTabNum shows the unlock buttons only
	 * while this map has a non-empty entry for the selected call.
	 */
	private static Map<String, String> unlockButtonMap = new HashMap<String, String>();
	/**
	 * Username parsed from the P-Asserted-Identity header. When present, it replaces the URI
	 * username as the number shown and drives avatar lookup.
	 */
	private static Map<String, String> PAIExtension = new HashMap<String, String>();
	/**
	 * Camera header value per remote URI. A later update that lacks the header reuses it, and
	 * entries are removed when the call ends or when no calls remain.
	 */
	private static Map<String, String> videoAvatarMap = new HashMap<String, String>();
	/**
	 * Rolling window of the last 15 quality samples per call, filled by ChronometerListener and
	 * averaged for display.
	 */
	private static Map<LinphoneCall, List<Float>> averageQualityMap=new HashMap<LinphoneCall, List<Float>>();
	private ListViewFastSearch fastContactList;
	/**
	 * Height of the contact list, captured the first time newCallShow runs. onHideKeyboardArray
	 * restores it; until it is captured it is 0.
	 */
	private int heightLists=0;
	/**
	 * Time of the last updatesStreams call. Quality sampling skips ticks within 2000 ms of it so
	 * that stream changes don't pull down the average.
	 */
	private static long timeUpdateStream=0;
	/**
	 * DTMF symbol of the last key-down; '~' means none is pending. A key-up sends DTMF only when
	 * its symbol matches, so an unpaired key-up sends nothing.
	 */
	private char symbolDown='~';

	
	/**
	 * Actions deferred because disableVideo first sent a call update. When StreamsRunning arrives
	 * in new video mode, pauseAnswerIfFlag replays the first one set, in the order invite, answer,
	 * pause/resume, conference toggle, end conference, transfer.
	 */
	private LinphoneCall pendingPauseOrResumeCall=null;
	private LinphoneCall pendingAnswerCall=null;
	private LinphoneAddress pendingInviteAddress=null;
	/**
	 * Flags for the deferred conference and transfer actions. They are cleared together with the
	 * pending calls on StreamsRunning, Error, CallEnd or CallReleased.
	 */
	private boolean isPauseOrResumeConference=false, isEndConference=false, isOnNumberTransferForce=false;
	private String numberTransferForceFK=null;
	
	
	/**
	 * Stores an address to invite once the current video update finishes; only pauseAnswerIfFlag
	 * consumes it.
	 */
	public void setInviteAddress(LinphoneAddress address){
		pendingInviteAddress=address;
	}
	public void setBlindCallDst(LinphoneCall call){
		blindCallDst=call;
	}
	public void setBlindCallSrc(LinphoneCall call){
		blindCallSrc=call;
	}
	public void needSwitchDiallerIfShowed(){
		isNeedSwitchDiallerIfShowed=true;
	}
	public void clearNeedSwitchDiallerIfShowed(){
		isNeedSwitchDiallerIfShowed=false;
	}
	public boolean getNeedSwitchDiallerIfShowed(){
		return isNeedSwitchDiallerIfShowed;
	}
	/**
	 * A null or empty URI or name is ignored, so an existing cached name is never overwritten with
	 * a blank one.
	 */
	public static void putPai(String sipUrl, String pai){
		if(sipUrl!=null && !sipUrl.isEmpty() && pai!=null && !pai.isEmpty()){
			PAIName.put(sipUrl, pai);
		}
	}
	public static String getPai(String sipUrl){
		return PAIName.get(sipUrl);
	}
	public static InCallFragment instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}
	public void setVideo(boolean value){
		isVideoEnabled=value;
	}
	public void setTransfer(boolean value){
		isTransferAllowed=value;
	}
	public void setCallListInVideo(boolean value){
		showCallListInVideo=value;
	}
	public void clearNumField(){
		mAddress.getText().clear();
	}
	
	public Editable getTextNumber(){
		return mAddress.getText();
	}
	public int getCursorPos(){
		return mAddress.getSelectionStart();
	}

	/**
	 * Called on every text change and every touch of the list or dialer, so autodial fires only
	 * after the field has been left untouched for the whole timeout.
	 */
	public void cancelSearchTimer(){
		if(timerAutoCall!=null){
			timerAutoCall.cancel();
			timerAutoCall = null;
		}
	}
	
	/**
	 * Shrinks the contact list to a fixed 120 pixels so it fits above the soft keyboard;
	 * onHideKeyboardArray puts back the height captured by newCallShow.
	 */
	public void onShowKeyboardArray(){
		fastContactList.getLayoutParams().height=120;
		fastContactList.requestLayout();
		Log.i("onShowKeyboardArray()");
	}
	public void onHideKeyboardArray(){
		fastContactList.getLayoutParams().height=heightLists;
		fastContactList.requestLayout();
		Log.i("onHideKeyboardArray()");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published before any setup, so static callers reached during inflation and core
		// callbacks already find this fragment.
		instance = this;
		globalSavedInstanceState=savedInstanceState;
		globalView = inflater.inflate(R.layout.incall, container, false);
		// Animation is off when either the resource flag disables it or the user preference does
		// not allow it.
		isAnimationDisabled = getResources().getBoolean(R.bool.disable_animations) || !LinphonePreferences.instance().areAnimationsEnabled();
		// With more than one camera the switch-camera button can be shown for video calls.
		cameraNumber = AndroidCameraConfiguration.retrieveCameras().length;

		shadow=globalView.findViewById(R.id.shadow);

		if (globalView.findViewById(R.id.fragmentContainer_a) != null) {
			initUI();
			try {
				// When the view is recreated during an established call, video counts as enabled
				// only if local video is on, the camera is on and the remote side has not asked
				// for low bandwidth.
				if(LinphoneManager.getCallsNbLp()>0){
					LinphoneCall currentCall = LinphoneManager.getCallsLp()[0];
	
					if (LinphoneUtils.isCallEstablished(currentCall)) {
						// Calls that are still ringing or connecting are not inspected here;
						// setTabNum enables their controls later.
						isVideoEnabled = LinphoneManager.getVideoEnabledLocal(currentCall) && currentCall.cameraEnabled() && !LinphoneManager.getRemoteParam(currentCall).isLowBandwidthEnabled();
						enableAndRefreshInCallActions();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Restore the state when the fragment is recreated
			if (savedInstanceState != null) {
				isSpeakerEnabled = savedInstanceState.getBoolean("Speaker");
				isMicMuted = savedInstanceState.getBoolean("Mic");
				isVideoCallPaused=savedInstanceState.getBoolean("VideoCallPaused");
				refreshInCallActions();
			}

			// The child fragment is chosen once here from isVideoEnabled. Later switches go
			// through replaceFragmentAudioByVideo and replaceFragmentVideoByAudio, which replace
			// it in the same container.
			Fragment callFragment = null;
			if (isVideoEnabled) {
				callFragment = new VideoCallFragment();
				videoCallFragment = (VideoCallFragment) callFragment;
				if(cameraNumber > 1) {
					switchCamera.setVisibility(View.VISIBLE);
				}
			} else {
				callFragment = new AudioCallFragment();
				audioCallFragment = (AudioCallFragment) callFragment;
				switchCamera.setVisibility(View.INVISIBLE);
			}

			// The child receives this fragment's own arguments unchanged.
			callFragment.setArguments(getArguments());
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.add(R.id.fragmentContainer_a, callFragment);
			transaction.commit();
		}

		// Bluetooth headset connection changes and vendor headset events only trigger
		// refreshInCallActions.
		IntentFilter filter = new IntentFilter();
		filter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
		filter.addAction(Compatibility.getAudioManagerEventForBluetoothConnectionStateChangedEvent());
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
		// Registered on the application context so it outlives view changes. onDestroy unregisters
		// it from the same context.
		getActivity().getApplicationContext().registerReceiver(mReceiver, filter);

		fastContactList=(ListViewFastSearch)globalView.findViewById(R.id.fastContactList);
		diallerBlock=globalView.findViewById(R.id.diallerBlock);
		diallerBlock.setOnClickListener(this);
		diallerBlock.setOnTouchListener(this);
		tranferPostCall=globalView.findViewById(R.id.tranferPostCall);
		mAddress=(AddressText)globalView.findViewById(R.id.Adress);
		globalView.findViewById(R.id.keyboardBut).setOnClickListener(this);
		newCall=globalView.findViewById(R.id.newCall);
		newCall.setOnClickListener(this);
		microContainer=globalView.findViewById(R.id.microContainer);
		conferenceContainer=globalView.findViewById(R.id.conferenceContainer);
		fastContactList.setNumEdit(mAddress);
		fastContactList.setOnTouchListener(this);
		
		globalView.findViewById(R.id.answerBut).setOnClickListener(this);
		globalView.findViewById(R.id.hangUpIcall).setOnClickListener(this);
		
		// Handles hardware keys in the number field. The do/while(false) lets each rule break out
		// with isAllow, and the return value tells Android whether the key was consumed. Returning
		// false lets the EditText process the key itself.
		mAddress.setOnKeyListener(new OnKeyListener3x4Mod() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Defaults to consumed; branches that want normal text handling set it to false.
				boolean isAllow= true;
				do{
					// Keys remapped by the 3x4 keypad mode are consumed immediately.
					if(transform3x4Key((EditText)v, event)){
						break;
					}
					if(keyCode==202){
						isAllow = false;
						break;
					}
					try {
						// ENTER while the dialer is hidden and the selected call is ringing
						// answers that call.
						if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && diallerBlock.getVisibility()!=View.VISIBLE && pause.getTag()!=null && ((LinphoneCall)pause.getTag()).getState()==LinphoneCall.State.IncomingReceived){
							answer((LinphoneCall)pause.getTag());
							isAllow = false;
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Holding DEL: the first key-down returns false, so the field deletes one
					// character. Repeats return true and are swallowed. From the tenth repeat the
					// field is cleared. For example, holding DEL on "12345" removes the 5, pauses
					// for nine repeats, then empties the field.
					if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && mAddress.getText().length()>0){
						isAllow = true;
						if(removeButRepeatCount==0){
							isAllow = false;
						}
						else if(removeButRepeatCount>=10){
							mAddress.getText().clear();
						}
						removeButRepeatCount++;
						break;
					}
					else if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP){
						// Releasing DEL starts the repeat count over, so the next press deletes a
						// single character again.
						removeButRepeatCount=0;
					}
					else if(keyCode==KeyEvent.KEYCODE_F1){
						// F1 is returned unconsumed so other handlers can use it.
						isAllow = false;
						break;
					}
					else if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_F2){
						// F2 with a number typed dials that number prefixed by "vmaccess*", then
						// clears the field.
						if(mAddress.getText().length()>0){
							LinphoneManager.getInstance().newOutgoingCall("vmaccess*"+mAddress.getText().toString(), "vmaccess*"+mAddress.getText().toString());
							mAddress.getText().clear();
							isAllow = false;
							break;
						}
					}
					else if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL){
						
					}
					
					// The 3x4 remapping is tried again for keys that passed the rules above.
					if(transform3x4Key((EditText)v, event)){
						break;
					}
					
					// Everything else goes to setKeyEvent, which either sends DTMF during a call
					// or feeds the dialer; focus returns to the number field either way.
					boolean handled=setKeyEvent(keyCode, event);
					mAddress.requestFocus();
					return handled;
				}while(false);
				
				return isAllow;
			}
		});
		
		// Runs after every edit of the number field. It handles autodial, the dial-suffix
		// character, opening the dialer and the contact search, in that order.
		mAddress.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {
		    	// Every edit restarts the autodial countdown, so only an idle field dials.
		    	cancelSearchTimer();
		    	
		    	// Autodial is armed only while the voice source is 1 and the text has no letters.
		    	if(s.length()>0 && LinphoneActivity.getVoiceSource()==1 && !LinphoneUtils.isLetterContain(s.toString())){
		        	// The autodial timeout setting is in seconds: 3 becomes 3000 ms, and 0 or a
		        	// negative value falls back to 5000 ms.
		        	long timeout =  LinphoneManager.getInstance().mDetails.getAutodialTimeout();
		        	if(timeout>0)
		        		timeout=timeout*1000;
		        	else
		        		timeout=5000;
					// The Timer is scheduled to repeat, but the task cancels it after its first
					// run, so it fires once.
					timerAutoCall = new Timer();
					timerAutoCall.schedule(
							new TimerTask() {
					   		 @Override
					   		 public void run() {
					   			// The task runs on the Timer thread, so the call is posted to the
					   			// UI thread; it is skipped once onDestroy has nulled the handler.
					   			if(mHandler!=null)
					   			mHandler.post(new Runnable() {
				    	                public void run() {
				    	                    	// The voice-source check is repeated at fire time,
				    	                    	// so releasing it during the countdown stops the
				    	                    	// call.
				    	                    	if(LinphoneActivity.getVoiceSource()==1)//check again if PTT held
				    	                		tryCall();
				    	                }
				    	            });
					   			timerAutoCall.cancel();
					   		 }
							}, timeout, timeout);
		    		
		    	}
		    	
		    	// When the configured dial character is typed after at least one other character,
		    	// it is stripped and the rest is dialed. The transfer dialer closes 50 ms later.
		    	// setText re-enters this watcher with the shortened text.
		    	char dialChar=LinphoneManager.getInstance().mDetails.getGEOD();
		        if(s.length() > 1 && s.charAt(s.length()-1) == dialChar){
		        	mAddress.setText(s.toString().substring(0, s.length()-1));
		        	tryCall();
		        	new Handler().postDelayed(new Runnable() {
			            public void run() { onCancelTransfer();}	}, 50);
		        }
		        
		        // Any non-empty text opens the dialer block.
		        if(s.length()>0)
		        	newCallShow(true);
		        
		        // In transfer mode the search gets the call being transferred, so results can be
		        // scoped to that call.
		        if(isTransfer)
		        	fastContactList.searchName(s.toString(), (LinphoneCall)transfer.getTag());
		        else
		        	fastContactList.searchName(s.toString(), null);
		        
		        mAddress.requestFocus();
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after){
		    }
		    public void  onTextChanged (CharSequence s, int start, int before, int count){
		     }
		    });
		// Marks the keyboard as opened by the user; returning false keeps the normal EditText
		// touch handling.
		mAddress.setOnTouchListener(new OnTouchListener(){
			  public boolean onTouch(View v, MotionEvent event) {
				    isShowKeyboard=true;
				    return false;
				  }
				});
		EraseButton erase = (EraseButton) globalView.findViewById(R.id.Erase);
		erase.setAddressWidget(mAddress);
		callType = (TextView) globalView.findViewById(R.id.callTypeText); callType.setOnClickListener(this);
		Call_container=globalView.findViewById(R.id.Call_container);
		mCall = (CallButton) globalView.findViewById(R.id.Call);
		// The call button reads the number and call type from these widgets and shares the
		// fast-search list, so mCall.onClick(null) dials whatever the field holds.
		mCall.setNormalizeMod(false);
		mCall.setAddressWidget(mAddress);
		mCall.setCallTypeWidget(callType);
		mCall.setListFastSearch(fastContactList);
		
		offset_view1=globalView.findViewById(R.id.offset_view1); 
		offset_view2=globalView.findViewById(R.id.offset_view2);
		offset_view3=globalView.findViewById(R.id.offset_view3);
		transferOffsetMeter=globalView.findViewById(R.id.transferOffsetMeter);
		transferOffsetButtons=globalView.findViewById(R.id.transferOffsetButtons);
		bigAvatarContainer=globalView.findViewById(R.id.bigAvatarContainer);
		contactPicture = (ImageView) globalView.findViewById(R.id.contactPicture);
		avatarContactName = (EditText) globalView.findViewById(R.id.avatarContactName);
		avatarContactNumber = (EditText) globalView.findViewById(R.id.avatarContactNumber);
		
		Call2 = globalView.findViewById(R.id.Call2); Call2.setOnClickListener(this);
		// The post-call button performs the transfer through onPostCall, which then closes
		// transfer mode.
		tranferPostCall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPostCall(v);
			}
		});
		fastContactList.setDialler(mAddress);
        // Desktop phones get no erase button; the field padding is tightened to match.
        if (LinphoneService.isDesktopPhone()) {
            mAddress.setPadding(5, 0, 5, 0);
            erase.setVisibility(View.GONE);
            globalView.findViewById(R.id.EraseImage).setVisibility(View.GONE);
        }
        updateCallType();
        
		 // The pager starts with one slide. setNeedFinishUpdate makes the adapter's next
		 // finishUpdate select curCall and fill the slides once.
		 ViewPager pager=mContainer.getViewPager();
		 slidePAdapter=new GPagerAdapter ();
		 slidePAdapter.setCount(1);
		 pager.setAdapter(slidePAdapter);
		 // A high offscreen limit keeps every call slide attached, which the adapter relies on
		 // because destroyItem never detaches views.
		 pager.setOffscreenPageLimit(30);
		 slidePAdapter.setNeedFinishUpdate();
		 slidePAdapter.notifyDataSetChanged();
		 
		 // The audio manager is stored here; the methods shown never read it.
		 mAudioManager = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
		 
		 // recalcSizes is applied to the whole layout before the first call list refresh.
		 LinphoneActivity.recalcSizes(globalView);
		 refreshCallList(getResources());
		return globalView;
	}
		
	/**
	 * Returns true only when the dialer is INVISIBLE and the hang-up was issued. A GONE or visible
	 * dialer does not hang up. With an empty field and no user keyboard, transfer mode is closed
	 * as well.
	 */
	public boolean tryHangUp(){
		boolean res=false;
		do{
			// While DEL is held the method neither hangs up nor closes anything.
			if(removeButRepeatCount!=0)
				break;
			if(diallerBlock!=null && diallerBlock.getVisibility()!=View.VISIBLE && diallerBlock.getVisibility()==View.INVISIBLE){
				hangUp();
				res=true;
			}
			if(mAddress.getText().length()<=0 && !isShowKeyboard)
				onCancelTransfer();
		}while(false);
		return res;
	}
	/**
	 * Injects a synthetic key-down into the number field. The key-up helper below completes the
	 * press, so a digit can be replayed after switching to the dialer tab.
	 */
	public void editViewOnDownKey(final int keyCode){
		if(mAddress!=null)
		mAddress.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}
	public void editViewOnUpKey(final int keyCode){
		if(mAddress!=null)
		mAddress.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}
	/**
	 * Dials the typed number through the call button. In transfer mode the newest call becomes the
	 * blind-transfer destination and the transfer dialer closes. Any error while reading that call
	 * is ignored.
	 */
	public void tryCall(){
		if(mAddress.getText().length()<=0)
			return;
		// The transfer flag is read before dialing, and the saved value decides afterwards whether
		// to record a destination.
		boolean isTransferLocal=isTransfer;
		mCall.onClick(null);
		if(isTransferLocal){
			try{
				// The call just placed is assumed to be last in the core's list; an empty list
				// throws and is swallowed.
				blindCallDst=LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp()-1];
				onCancelTransfer();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Shows a toast and returns false when the service is not ready, so a digit is not sent as
	 * DTMF.
	 */
	private boolean linphoneServiceReady(){
        if (!LinphoneService.isReady()) {
            Log.w("Service is not ready while pressing digit");

            Toast.makeText(globalView.getContext(),
                    globalView.getContext().getString(R.string.skipable_error_service_not_ready),
                    Toast.LENGTH_SHORT)
                    .show();

            return false;
        }
		return true;
	}
	/**
	 * Routes a key either to the dialer or to DTMF. When there is no selected call in an incoming,
	 * running or outgoing state, or the dialer is visible, keys drive the dialer. Otherwise
	 * digits, star and pound become DTMF on the selected call. Returns whether the key was
	 * consumed; exceptions are swallowed and give false.
	 */
	public boolean setKeyEvent(int keyCode, KeyEvent event){
		boolean result=false;
		try{
			LinphoneCall curCall = (LinphoneCall)pause.getTag();
			// Dialer path: no selected call, a call in any other state (paused, ending), or the
			// dialer already shown.
			if(curCall == null || (curCall.getState()!=LinphoneCall.State.IncomingReceived && curCall.getState()!=LinphoneCall.State.StreamsRunning && curCall.getState()!=LinphoneCall.State.OutgoingRinging && curCall.getState()!=LinphoneCall.State.OutgoingEarlyMedia && curCall.getState()!=LinphoneCall.State.OutgoingInit && curCall.getState()!=LinphoneCall.State.OutgoingProgress) || diallerBlock==null || diallerBlock.getVisibility()==View.VISIBLE ){
				// Keys outside the range KEYCODE_0..KEYCODE_POUND, which covers digits, star and
				// pound, are control keys here.
				if(LinphoneActivity.isInstanciated() && (keyCode<KeyEvent.KEYCODE_0 || keyCode>KeyEvent.KEYCODE_POUND)){
					// ENTER answers a ringing selected call; otherwise it dials the typed number,
					// and in transfer mode the new call becomes the blind-transfer destination.
					if(keyCode==KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
						if(pause!=null)
						try {
							if(((LinphoneCall)pause.getTag()).getState()==LinphoneCall.State.IncomingReceived){
								answer((LinphoneCall)pause.getTag());
								return false;
							}
						} catch (Exception e) {}
						// The transfer bookkeeping runs only if a number was typed, because with
						// an empty field no new call was placed.
						boolean isHide=false;
						if(mAddress.getText().length()>0)
							isHide=true;
						
						try{
							if(!LinphoneActivity.instance().isDiallerSelected())
								LinphoneActivity.instance().diallerSelect();
						}catch (Exception e) {e.printStackTrace();}
						
						// The transfer flag is read before dialing, like in tryCall.
						boolean isTransferLocal=isTransfer;
						mCall.onClick(null);
						if(isHide && isTransferLocal){
							try{
								blindCallDst=LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp()-1];
							}catch(Exception e){}
							onCancelTransfer();
						}
					}
					else if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && isTransfer && mAddress.getText().length()<=0){
						
					}
					else if(keyCode == KeyEvent.KEYCODE_F1 && event.getAction() == KeyEvent.ACTION_DOWN && isTransfer){
						onTransferCall();
					}
				}
				else if(event.getAction() == KeyEvent.ACTION_DOWN && LinphoneActivity.isInstanciated() && !LinphoneActivity.instance().isDiallerSelected() && (keyCode>=KeyEvent.KEYCODE_0 && keyCode<=KeyEvent.KEYCODE_POUND || keyCode==KeyEvent.KEYCODE_ENTER)){
					// A digit pressed while another tab is shown switches to the dialer and
					// replays the key into the number field, so the first digit is not lost.
					LinphoneActivity.instance().diallerSelect();
					editViewOnDownKey(keyCode);
					editViewOnUpKey(keyCode);
				}
			}
			else{
        		// DTMF path: the key-down records the symbol and plays a local tone when the
        		// audible-DTMF preference is on; the matching key-up sends the tone.
        		if(event.getAction() == KeyEvent.ACTION_DOWN){
        			// keyToSymbol returns 'x' for anything that is not a dial key; such keys
        			// return false, unconsumed.
        			symbolDown=keyToSymbol(keyCode);

        			if(symbolDown=='x')
        				return false;
        			boolean isEventAllow = true;
        			
            		LinphoneCore lc = LinphoneManager.getLc();
    				// mIsDtmfStarted suppresses repeated tones from auto-repeat key-downs until
    				// the key-up resets it.
    				if (event.getAction() == KeyEvent.ACTION_DOWN && !mIsDtmfStarted) {
    					if(LinphonePreferences.instance().getAudDTMF())
    						LinphoneManager.getInstance().playDtmf(globalView.getContext().getContentResolver(), symbolDown);
    					mIsDtmfStarted = true;
    					isEventAllow=true;
    				} else if (event.getAction() == KeyEvent.ACTION_UP) {
    					if(LinphonePreferences.instance().getAudDTMF())
    						lc.stopDtmf();
    					mIsDtmfStarted = false;
    					isEventAllow=true;
    				}
    				
    				result=isEventAllow;
        		}
        		else if(event.getAction() == KeyEvent.ACTION_UP){
        			char symbolUp=keyToSymbol(keyCode);

        			// DTMF is sent only when the released key matches the pressed one; a release
        			// without a recorded press, or for another key, sends nothing.
        			if(symbolUp!='x' && symbolDown==symbolUp){
        				if(!linphoneServiceReady())
        					return false;
        				
                		LinphoneCore lc = LinphoneManager.getLc();
        				boolean isEventAllow = true;
            			if(LinphonePreferences.instance().getAudDTMF())
            				lc.stopDtmf();
    					mIsDtmfStarted = false;
    				    if (lc.isIncall())
    					  lc.sendDtmf(symbolUp);
						// Clears the pending symbol so the next key-up needs its own key-down.
						symbolDown='~';
						
        				
    					result=isEventAllow;
        			}
        		}
        		else {
        			// Multiple-key and other actions are reported as consumed.
        			result=true;
        		}
			}
        }catch(Exception e){
        	e.printStackTrace();
        }
		return result;
	}
	
	/**
	 * Transfers the current call. With a live target call stored on the button (paused or
	 * running), it is an attended transfer to that call. Otherwise it is a blind transfer to
	 * initialNumber. Transfer mode is closed in every case, even with no current call.
	 */
	public void onPostCall(View v){
		
		if(v==null){
			v=tranferPostCall;
		}
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall currentCall = lc.getCurrentCall();
		if(currentCall!=null){
			LinphoneCall initialCall=(LinphoneCall)v.getTag();
			// Only a paused or running target can take an attended transfer; a ringing or ended
			// one falls through to the number.
			if(initialCall!=null && (initialCall.getState()==LinphoneCall.State.Paused || initialCall.getState()==LinphoneCall.State.StreamsRunning )){
				lc.transferCallToAnother(currentCall, initialCall);
			}
			else if(initialNumber!=null){
            	// Angle brackets are stripped so that "<sip:201@pbx>" becomes "sip:201@pbx" before
            	// transferCall.
            	initialNumber=initialNumber.replace("<", "");
            	initialNumber=initialNumber.replace(">", "");
            	lc.transferCall(lc.getCurrentCall(), initialNumber);
			}
		}
		onCancelTransfer();
	}
	/**
	 * Opens the dialer over the call screen. It ends any conference, hides the big avatar, stops
	 * pager swiping, swaps video for audio, and hides the call controls and the incoming menu.
	 * getFocus selects the last slide. Returns at once if the dialer is already visible.
	 */
	public void newCallShow(boolean getFocus){
		if(diallerBlock.getVisibility()==View.VISIBLE)
			return;
		Log.d("newCallShow");
		// The list scrollbar is hidden during the layout change and re-enabled 500 ms later.
		fastContactList.setVerticalScrollBarEnabled(false);
		try {
			// Opening the dialer always ends a conference first, so a new call or transfer never
			// happens inside one.
			endConference();
			
			diallerBlock.setVisibility(View.VISIBLE);
			if(bigAvatarContainer.getVisibility()==View.VISIBLE)
				bigAvatarContainer.setVisibility(View.INVISIBLE);
			// Paging is disabled so that swipes on the dialer don't switch call slides.
			GlobalViewPager.getInstance().setPagingEnabled(false);
			if(videoViewActive)
				showAudioView();
			
			offset_view1.setVisibility(View.VISIBLE);
			offset_view2.setVisibility(View.VISIBLE);
			
			
			mControlsLayout.setVisibility(View.GONE);
			isNumpadEnabled = false;
			
			globalView.findViewById(R.id.menuIncoming).setVisibility(View.INVISIBLE);
	
			if(getFocus){
				try {
					// The last child is selected; setCount keeps the last slide's content GONE.
					mContainer.getViewPager().setCurrentItem(mContainer.getViewPager().getChildCount()-1);
				} catch (Exception e) {
				}
			}
			// The height is captured only once, so later keyboard-driven shrinking never
			// overwrites the full height that onHideKeyboardArray restores.
			if(heightLists==0)
				heightLists=fastContactList.getHeight();
			fastContactList.setLayoutParams(new android.widget.LinearLayout.LayoutParams(fastContactList.getWidth(), heightLists));
			
			// The transfer buttons strip takes the width of the meter view's height.
			ViewGroup.LayoutParams lp=transferOffsetButtons.getLayoutParams();
			lp.width=transferOffsetMeter.getHeight();
	        transferOffsetButtons.setLayoutParams(lp);
	        
		} catch (Exception e) {}
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				fastContactList.setVerticalScrollBarEnabled(true);
				
			}
		}, 500);
	}
	/**
	 * Brings a call to the front. A paging stream is answered straight away. For SIP calls the
	 * pager moves to the slide whose tag is this call. The incoming menu is hidden on each pass,
	 * whether or not the slide matched.
	 */
	public void fastAnswer(LinphoneCall call){
		if(call instanceof ListenerPaginStream){
			answer(call);
		}
		else for(int i=0; i<mContainer.getViewPager().getChildCount(); i++){
			// Null children are skipped, and a non-call tag throws into the empty catch.
			View child=mContainer.getViewPager().getChildAt(i);
			if(child==null) continue;
			try{LinphoneCall chCall=(LinphoneCall)child.getTag();
				if(call==chCall)
					mContainer.getViewPager().setCurrentItem(i);
				globalView.findViewById(R.id.menuIncoming).setVisibility(View.INVISIBLE);
			}catch(Exception e){}
		}
	}
	/**
	 * Counts INVISIBLE and GONE as hidden.
	 */
	public boolean isDiallerHidden(){
		return (diallerBlock.getVisibility()!=View.VISIBLE);
	}
	/**
	 * Closes the dialer without clearing the number. The big avatar comes back only if it holds a
	 * bitmap and exactly one call exists in both counts. The video view comes back when the
	 * current call is in a media state with local video. Paging is re-enabled.
	 */
	public void diallerHide(){
		Log.d("diallerHide");
		diallerBlock.setVisibility(View.INVISIBLE);
		// Both counts must be 1, so a single SIP call alongside a paging stream gets no big
		// avatar.
		if(bigAvatarContainer.getVisibility()!=View.VISIBLE && contactPicture.getDrawable()!=null && ((BitmapDrawable)contactPicture.getDrawable()).getBitmap()!=null && LinphoneManager.getCallsNb()==1 && LinphoneManager.getCallsNbLp()==1)
			bigAvatarContainer.setVisibility(View.VISIBLE);
		
		//call video
		if(!videoViewActive)try {
			// Only StreamsRunning, Resuming and the two update states bring video back; a paused
			// or ringing call stays in audio view.
			LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
			if(call!=null && (call.getState() == LinphoneCall.State.StreamsRunning || call.getState() == LinphoneCall.State.Resuming || call.getState() == LinphoneCall.State.CallUpdatedByRemote || call.getState() == LinphoneCall.State.CallUpdating) && LinphoneManager.getVideoEnabledLocal(call)) {
				showVideoView();
			}
		} catch (Exception e) {e.printStackTrace();}
		GlobalViewPager.getInstance().setPagingEnabled(true);
	}
	/**
	 * Shows the dialer only while isNumpadEnabled is false. After newCallHide has set it true,
	 * this does nothing.
	 */
	public void diallerShow(){
		Log.d("diallerShow");
		if (!isNumpadEnabled) {
			diallerBlock.setVisibility(View.VISIBLE);
			if(bigAvatarContainer.getVisibility()==View.VISIBLE)
				bigAvatarContainer.setVisibility(View.INVISIBLE);
			GlobalViewPager.getInstance().setPagingEnabled(false);
			// The list takes the full width and keeps its current height.
			fastContactList.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fastContactList.getHeight()));
			
			ViewGroup.LayoutParams lp=transferOffsetButtons.getLayoutParams();
			lp.width=transferOffsetMeter.getHeight();
	        transferOffsetButtons.setLayoutParams(lp);
		
			// In legacy video mode, opening the dialer drops back to the audio view; new video
			// mode keeps the video.
			if(!LinphoneActivity.isNewVideoCallMode())
			if(videoViewActive)
				showAudioView();
		}
	}
	/**
	 * Closes the dialer and restores the call screen. It puts back the big avatar and video under
	 * the same rules as diallerHide, and shows controls and, for a ringing selected call, the
	 * incoming menu. Unlike diallerHide it clears the number and the search list and hides the
	 * soft keyboard.
	 */
	private void newCallHide() {	
		Log.d("newCallHide");
		diallerBlock.setVisibility(View.INVISIBLE);
		// Same rule as in diallerHide: an existing bitmap and exactly one call in both counts.
		if(bigAvatarContainer.getVisibility()!=View.VISIBLE && contactPicture.getDrawable()!=null && ((BitmapDrawable)contactPicture.getDrawable()).getBitmap()!=null && LinphoneManager.getCallsNb()==1 && LinphoneManager.getCallsNbLp()==1)
			bigAvatarContainer.setVisibility(View.VISIBLE);
		GlobalViewPager.getInstance().setPagingEnabled(true);
		offset_view1.setVisibility(View.GONE);
		offset_view2.setVisibility(View.GONE);
		
		if(!videoViewActive) try {
			LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
			if(call!=null && (call.getState() == LinphoneCall.State.StreamsRunning || call.getState() == LinphoneCall.State.Resuming || call.getState() == LinphoneCall.State.CallUpdatedByRemote || call.getState() == LinphoneCall.State.CallUpdating) && LinphoneManager.getVideoEnabledLocal(call)) {
				showVideoView();
			}
		} catch (Exception e) {e.printStackTrace();}
		// Controls and the incoming menu are restored only in audio view; video view manages
		// controls through the auto-hide timer.
		if(!videoViewActive){
			mControlsLayout.setVisibility(View.VISIBLE);
		try {
			LinphoneCall call_=(LinphoneCall)pause.getTag();
			// For a ringing call the incoming menu returns. Paging streams get no transfer button,
			// and the answer glyph depends on the remote video offer.
			if(((LinphoneCall)pause.getTag()).getState()==LinphoneCall.State.IncomingReceived){
				globalView.findViewById(R.id.menuIncoming).setVisibility(View.VISIBLE);
				
				if(call_ instanceof ListenerPaginStream){
					globalView.findViewById(R.id.transferContainerIncall).setVisibility(View.GONE);
					globalView.findViewById(R.id.transferContainerIncallSpliter).setVisibility(View.GONE);
				}
				else{
					globalView.findViewById(R.id.transferContainerIncall).setVisibility(View.VISIBLE);
					globalView.findViewById(R.id.transferContainerIncallSpliter).setVisibility(View.VISIBLE);
				}
				
				TextView answerButView=(TextView) globalView.findViewById(R.id.answerButView);
				// The video glyph is used only when the remote offer has video enabled with a
				// direction other than RecvOnly, Inactive or Invalid; otherwise the audio glyph is
				// used.
				LinphoneCallParams remoteParams = LinphoneManager.getRemoteParam((LinphoneCall)pause.getTag());
				LinphoneCore.MediaDirection direction=remoteParams.getVideoDirection();
				if(remoteParams!=null && remoteParams.getVideoEnabled()){
					if(direction==LinphoneCore.MediaDirection.RecvOnly || direction==LinphoneCore.MediaDirection.Inactive || direction==LinphoneCore.MediaDirection.Invalid)
						answerButView.setText("\uf095");
					else answerButView.setText("\uf03d");
				}
				else answerButView.setText("\uf095");
			}
		} catch (Exception e) {}
		}
		
		// Setting the flag here makes diallerShow a no-op from now on.
		isNumpadEnabled = true;
		mAddress.getText().clear();
		fastContactList.clear();
		try {
			// The soft keyboard is hidden only if the activity reports it as visible.
			InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(LinphoneActivity.instance().getKeyboardVisible())
				keyboard.hideSoftInputFromWindow(mAddress.getWindowToken(), 0);
		} catch (Exception e) {}
	}
	/**
	 * Maps dial keys to their characters: KEYCODE_5 gives '5', KEYCODE_POUND gives '#'. Any other
	 * key gives the sentinel 'x', which callers treat as "not a DTMF key".
	 */
	public static char keyToSymbol(int k){
		char symbol='x';
		switch(k){
		case KeyEvent.KEYCODE_0:symbol='0'; break;
		case KeyEvent.KEYCODE_1:symbol='1'; break;
		case KeyEvent.KEYCODE_2:symbol='2'; break;
		case KeyEvent.KEYCODE_3:symbol='3'; break;
		case KeyEvent.KEYCODE_4:symbol='4'; break;
		case KeyEvent.KEYCODE_5:symbol='5'; break;
		case KeyEvent.KEYCODE_6:symbol='6'; break;
		case KeyEvent.KEYCODE_7:symbol='7'; break;
		case KeyEvent.KEYCODE_8:symbol='8'; break;
		case KeyEvent.KEYCODE_9:symbol='9'; break;
		case KeyEvent.KEYCODE_STAR:symbol='*'; break;
		case KeyEvent.KEYCODE_POUND:symbol='#'; break;
		}
		return symbol;
	}
	/**
	 * Called when the soft keyboard closes. It refocuses the field, and if the user had opened the
	 * keyboard and left the field empty it closes the dialer, except in transfer mode.
	 */
	public void hideKeyboardEvent(){
		if(!mAddress.isFocused())
			mAddress.requestFocus();
		// The flag is reset, so one keyboard close handles this only once.
		if(isShowKeyboard && mAddress.getText().length()<=0){
			isShowKeyboard=false;
			if(!isTransfer)
				newCallHide();
		}
	}
	/**
	 * Shows VOIP or GSM depending on the activity's static flag; it does nothing before the label
	 * is bound.
	 */
	private void updateCallType() {
		if (callType != null) {
			if (LinphoneActivity.callTypeVOIP) {
				callType.setText(R.string.content_description_call_type_voip);
			} else {
				callType.setText(R.string.content_description_call_type_gsm);
			}
		}
	}

	/**
	 * The keys written here are the ones onCreateView reads back when the fragment is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("Speaker", isSpeakerEnabled);
		outState.putBoolean("Mic", isMicMuted);
		outState.putBoolean("VideoCallPaused", isVideoCallPaused);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds the call-control views and their click listeners, loads animations when enabled, and
	 * sets the presence status to on the phone. It runs only when the layout has the child
	 * fragment container.
	 */
	private void initUI() {
		inflater=LayoutInflater.from(globalView.getContext());
		fragmentContainer_a = globalView.findViewById(R.id.fragmentContainer_a);
		pauseContainer = globalView.findViewById(R.id.pauseContainer);
		transferContainer = globalView.findViewById(R.id.transferContainer); transferContainer.setOnClickListener(this);
		newCallContainer = globalView.findViewById(R.id.newCallContainer);
		transferContainerIncall = globalView.findViewById(R.id.transferContainerIncall); transferContainerIncall.setOnClickListener(this);
		disableRingBut = globalView.findViewById(R.id.disableRingBut); disableRingBut.setOnClickListener(this);
		disableRingButView = (TextView) globalView.findViewById(R.id.disableRingButView);
		videoContainer = globalView.findViewById(R.id.videoContainer); 
		mContainer = (SlideContainer)globalView. findViewById(R.id.pager_container);
		// The adapter reference is reset; onCreateView installs a fresh one right after.
		slidePAdapter=null;
		// onCreateView raises this limit to 30 once the adapter is installed.
		mContainer.getViewPager().setOffscreenPageLimit(5);
		callsListScroll = (LinearLayout) globalView.findViewById(R.id.callsScroll);
		pause = (TextView) globalView.findViewById(R.id.pause); pause.setOnClickListener(this);
		video = (TextView) globalView.findViewById(R.id.video); video.setOnClickListener(this);
		// Video stays disabled until enableAndRefreshInCallActions or setTabNum enables it for a
		// suitable call.
		video.setEnabled(false);
		micro = (TextView) globalView.findViewById(R.id.micro); micro.setOnClickListener(this);
		
		
		transfer_cancel  = globalView.findViewById(R.id.transfer_cancel); transfer_cancel.setOnClickListener(this);
		transfer  = globalView.findViewById(R.id.transfer);
		TransferCall = globalView.findViewById(R.id.TransferCall); TransferCall.setOnClickListener(this);
		hangUp = (TextView) globalView.findViewById(R.id.hangUp); hangUp.setOnClickListener(this);
		conference = globalView.findViewById(R.id.conference); conference.setOnClickListener(this);
		dialer = (TextView) globalView.findViewById(R.id.dialer); dialer.setOnClickListener(this);
		
		unlockContainer = globalView.findViewById(R.id.unlockContainer);
		unlock = globalView.findViewById(R.id.unlock); unlock.setOnClickListener(this);
		unlockContainer2 = globalView.findViewById(R.id.unlockContainer2);
		unlock2 = globalView.findViewById(R.id.unlock2); unlock2.setOnClickListener(this);
		
		if(LinphoneService.isDesktopPhone()){
            globalView.findViewById(R.id.dialerDeliver).setVisibility(View.GONE);
            globalView.findViewById(R.id.dialerContainer).setVisibility(View.GONE);
        }
		switchCamera = (ImageView) globalView.findViewById(R.id.switchCamera); switchCamera.setOnClickListener(this);
		mControlsLayout = globalView.findViewById(R.id.menu);


		// With animations disabled the Animation fields stay null; every animated path checks
		// isAnimationDisabled before using them.
		if (!isAnimationDisabled) {
			slideInRightToLeft = AnimationUtils.loadAnimation(globalView.getContext(), R.anim.slide_in_right_to_left);
			slideOutLeftToRight = AnimationUtils.loadAnimation(globalView.getContext(), R.anim.slide_out_left_to_right);
			slideInBottomToTop = AnimationUtils.loadAnimation(globalView.getContext(), R.anim.slide_in_bottom_to_top);
			slideInTopToBottom = AnimationUtils.loadAnimation(globalView.getContext(), R.anim.slide_in_top_to_bottom);
			slideOutBottomToTop = AnimationUtils.loadAnimation(globalView.getContext(), R.anim.slide_out_bottom_to_top);
			slideOutTopToBottom = AnimationUtils.loadAnimation(globalView.getContext(), R.anim.slide_out_top_to_bottom);

		}
		// The matching changeStatusToOnline runs in onDestroy.
		LinphoneManager.getInstance().changeStatusToOnThePhone();
	}
	
	
	/**
	 * Any headset event just re-evaluates the in-call buttons.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshInCallActions();
		}
	};

	/**
	 * Recomputes isVideoEnabled from the current call and repaints the mute button from
	 * isMicMuted. The first statement's result is discarded, and any exception leaves the UI
	 * unchanged.
	 */
	private void refreshInCallActions() {
		try {
			LinphoneManager.getCallsLp();
			
			// With video disabled in preferences only the button is disabled; isVideoEnabled keeps
			// its previous value.
			if (!LinphonePreferences.instance().isVideoEnabled()) {
				video.setEnabled(false);
			} else {
				LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
	
				// Video counts as enabled only with a current call whose camera and local video
				// are both on.
				if (call != null && call.cameraEnabled() && LinphoneManager.getVideoEnabledLocal(call)) {
					isVideoEnabled = true;
				} else {
					isVideoEnabled = false;
				}
			}
	
			// The checked background marks a muted microphone.
			if (isMicMuted) {
				microContainer.setBackgroundResource(R.drawable.circle_but_checked);
			} else {
				microContainer.setBackgroundResource(R.drawable.circle_but);
			}
		} catch (Exception e) {}
		
	}
	
	/**
	 * The video button is enabled only with a current call and an empty conference; microphone and
	 * dialer buttons are always enabled. The mute state is then repainted.
	 */
	private void enableAndRefreshInCallActions() {
		try {
			if(LinphoneManager.getLc().getCurrentCall()!=null && LinphoneManager.getLc().getConferenceSize()==0){
				video.setEnabled(true);
			}
			else video.setEnabled(false);
			micro.setEnabled(true);
			dialer.setEnabled(true);
		} catch (Exception e) {}
		refreshInCallActions();
	}


	/**
	 * Dispatches every click by view id. Every click first refocuses the number field and, during
	 * a video call outside a conference, shows the controls again and restarts their hide timer.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		mAddress.requestFocus();
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
		
		// The update=true argument keeps the controls visible instead of hiding them at once.
		if (isVideoEnabled && call!=null && LinphoneManager.getLc().getConferenceSize()==0) {
			displayVideoCallControlsIfHidden(true);
		}
		// Toggles the soft keyboard according to what the activity reports as visible.
		if(id == R.id.keyboardBut){
			try{
				InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(!LinphoneActivity.instance().getKeyboardVisible())
					keyboard.showSoftInput(mAddress, 0);
				else keyboard.hideSoftInputFromWindow(mAddress.getWindowToken(), 0);
			} catch (Exception e){}
		} 
		else if (id == R.id.video && call!=null && LinphoneManager.getLc().getConferenceSize()==0) {
			// Inside a conference, or with the video container disabled, video clicks do nothing.
			if (lc.isInConference() || !videoContainer.isEnabled()) {
			} 
			else {
				LinphoneCallParams curParam=LinphoneManager.getLocalParam(call); 
				// In new video mode the click changes the local video direction through a call
				// update. With video showing and only receiving, it starts sending (SendRecv).
				// With video showing and sending, it stops sending (to RecvOnly), or drops video
				// entirely when it was SendOnly. With no video view, it asks for SendRecv.
				if(LinphoneActivity.isNewVideoCallMode()){
					if(videoViewActive && curParam.getVideoDirection()==LinphoneCore.MediaDirection.RecvOnly){
						try {
							curParam.setVideoEnabled(true);
							curParam.setVideoDirection(LinphoneCore.MediaDirection.SendRecv);
							LinphoneManager.getLc().updateCall(call, curParam);
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
					else if(videoViewActive){
						try {
							// A SendOnly stream has nothing left to receive once sending stops, so
							// video is disabled instead.
							if(curParam.getVideoDirection()==LinphoneCore.MediaDirection.SendOnly)
								curParam.setVideoEnabled(false);
							else {
								curParam.setVideoEnabled(true);
								curParam.setVideoDirection(LinphoneCore.MediaDirection.RecvOnly);
							}
							LinphoneManager.getLc().updateCall(call, curParam);
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
					else {
						// This update runs outside a try, so an exception reaches the caller.
						curParam.setVideoEnabled(true);
						curParam.setVideoDirection(LinphoneCore.MediaDirection.SendRecv);
						LinphoneManager.getLc().updateCall(call, curParam);
					}
				}
				else {
					// Legacy mode swaps the view immediately and marks the button, then sends the
					// update. If local video is already on, the click only disables it.
					if (!LinphoneManager.getVideoEnabledLocal(call)) {
						if(!videoViewActive){
							curParam.setVideoEnabled(true);
							showVideoView();
							videoContainer.setBackgroundResource(R.drawable.circle_but_checked);
						}
						else {
							curParam.setVideoEnabled(false);
							showAudioView();
							videoContainer.setBackgroundResource(R.drawable.circle_but);
						}
					} else {
						// Local video already on: it is turned off and the view catches up when
						// the state callback runs updateStatusVideoCall.
						curParam.setVideoEnabled(false);
					}
					LinphoneManager.getLc().updateCall(call, curParam);
				}
			}
		}
		else if(id == R.id.newCall){
			// Disabled during calls that are not paused, running or ringing; setTabNum controls
			// this.
			if(!newCallContainer.isEnabled())
				return;
			// Opening a new call clears the video flag.
			if(isVideoEnabled)
				isVideoEnabled=!isVideoEnabled;
			newCallShow(true);
		}
		else if (id == R.id.micro) {
			toggleMicro();
		}
		else if (id == R.id.hangUp || id == R.id.hangUpIcall) {
			hangUp();
		}
		else if (id == R.id.dialer) {

		} else if (id == R.id.conference) {
			// Only paused or running calls count toward a conference.
			LinphoneCall[] allCalls = LinphoneManager.getCallsLp();
			int activeCalls=0;
			for(LinphoneCall linphoneCall:allCalls){
				if(linphoneCall.getState() == LinphoneCall.State.Paused || linphoneCall.getState()==LinphoneCall.State.StreamsRunning)
					activeCalls++;
			}
			
			// The same button leaves a conference or, with at least two paused or running calls,
			// creates one.
			if(lc.isInConference()){
				endConference();
			}
			else {
				if(activeCalls>1)
					enterConference();
			}
		} else if (id == R.id.switchCamera && videoCallFragment != null) {
			videoCallFragment.switchCamera();
		} else if(id == R.id.transferContainer || id == R.id.transferContainerIncall){
			onNumberTransfer();
		} else if(id == R.id.disableRingBut) {
			// The ringing button's enabled state doubles as "ringing is audible"; after muting,
			// stopRingingCallEvent disables it.
			if(disableRingBut.isEnabled()) {
				stopRingingCallEvent();
				LinphoneManager.getInstance().muteRinging();
			}	
		} else if(id == R.id.transfer_cancel || id == R.id.diallerBlock){
			onCancelTransfer();
		}
		else if(id == R.id.Call2){
			// The typed number is read before a pending incoming call is accepted and written back
			// afterwards, then dialed.
			String num_=mAddress.getText().toString();
			try {
				// If accepting a pending incoming call succeeds, the now-current call is paused
				// (taken out of the conference first), so the new outgoing call does not join it.
				if(LinphoneManager.getInstance().acceptCallIfIncomingPending()){
					LinphoneCall curIncomingCall = LinphoneManager.getLc().getCurrentCall();
					if(curIncomingCall!=null){
						if(curIncomingCall.isInConference()){
							// When the last member leaves, the local user leaves the conference
							// and all calls are paused.
							lc.removeFromConference(curIncomingCall);
							lc.pauseCall(curIncomingCall);
							if (lc.getConferenceSize()<1){
								lc.leaveConference();
								lc.pauseAllCalls();
							}
						}
						else lc.pauseCall(curIncomingCall);
					}
				}
			} catch (Exception e) {e.printStackTrace();}
			// The number is restored into the field before dialing.
			mAddress.setText(num_);
			boolean isHide=false;
			if(mAddress.getText().length()>0)
				isHide=true;
			
			// The newest call becomes the blind-transfer destination only when a number was
			// dialed; transfer mode then closes.
			mCall.onClick(null);
			if(isHide){
				try{
					blindCallDst=LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp()-1];
				}catch(Exception e){}
				onCancelTransfer();
			}
		}
		else if(id == R.id.TransferCall){
			onTransferCall();
		}
		else if (id == R.id.answerBut) {
			// The answer button always acts on the selected call.
			LinphoneCall icall=(LinphoneCall)pause.getTag();
			answer(icall);
		}
		else if (id == R.id.callStatus || id == R.id.pause) {
			onPauseCall();
		}
		else if (id == R.id.unlock) {
			// The unlock string is sent only on an established call.
			try {
				LinphoneCall icall=(LinphoneCall)pause.getTag();
				if (icall.getState()==LinphoneCall.State.StreamsRunning) {
					playRawDTMF((String)unlock.getTag(), icall);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (id == R.id.unlock2) {
			try {
				// unlock2 answers the ringing call and queues the DTMF. playRawDTMF waits for the
				// call to reach StreamsRunning before sending.
				LinphoneCall icall=(LinphoneCall)pause.getTag();
				// unlock2 plays the string stored on the first unlock button; setTabNum stores the
				// same value on both.
				answer(icall);
				playRawDTMF((String)unlock.getTag(), icall);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Plays a DTMF string on a worker thread. It uses icall, or the current call when icall is
	 * null. It polls every 100 ms until the call is running or ended. Each character gets a local
	 * tone for 200 ms, then RFC 2833/in-call DTMF and a 200 ms gap. For example "12#" takes about
	 * 1.2 seconds.
	 */
	private void playRawDTMF(final String raw, final LinphoneCall icall){
		Thread syncThread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					LinphoneCore lc = LinphoneManager.getLc();
					LinphoneCall curCall=null;
					// A null icall falls back to whatever call is current when the thread starts.
					if(icall==null)
						curCall = lc.getCurrentCall();
					else curCall=icall;
		            if (curCall!=null) {
		            	// wait up to 10 seconds for the call to be established
		            	if(curCall.getState()!=LinphoneCall.State.StreamsRunning && curCall.getState()!=LinphoneCall.State.CallEnd && curCall.getState()!=LinphoneCall.State.CallReleased)
		            	for(int i=0; i<100; i++){
		            		Thread.sleep(100);
		            		if(curCall.getState()==LinphoneCall.State.StreamsRunning || curCall.getState()==LinphoneCall.State.CallEnd || curCall.getState()==LinphoneCall.State.CallReleased)
		            			break;
		            	}
		            	// Nothing is sent if the call ended, or never reached StreamsRunning
		            	// within the wait.
		            	if(curCall.getState()==LinphoneCall.State.StreamsRunning)
			            	for (int i = 0; i < raw.length(); i++){
								// The local tone goes through the manager's tone player; sendDtmf
								// is skipped when the core is not in a call.
								LinphoneManager.getInstance().playDtmf(getContext().getContentResolver(), raw.charAt(i));
				            	Thread.sleep(200);
				    			lc.stopDtmf();
				            	if(lc.isIncall())
				            		lc.sendDtmf(raw.charAt(i));
				            	Thread.sleep(200);
			            	}
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
		});
		syncThread.start();
	}
	/**
	 * Ends the active conference. Returns true if a conference existed, either torn down now or
	 * deferred; returns false when there is none or on error.
	 */
	public boolean endConference(){
		try {
			LinphoneCore lc = LinphoneManager.getLc();
			if (lc.isInConference()){
				// In new video mode, when disabling video starts an update, the flag defers
				// teardown until StreamsRunning, and pauseAnswerIfFlag calls this method again.
				boolean accepted=disableVideo();
				if(accepted){
					isEndConference=true;
					return true;
				}
				else isEndConference=false;
				// A modal, non-cancelable progress dialog covers the teardown running on the
				// worker thread.
				final ProgressDialog pd=new ProgressDialog(LinphoneActivity.instance());
				pd.setMessage(LinphoneActivity.instance().getText(R.string.conference));
				pd.getWindow().setGravity(Gravity.CENTER);
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
				
				// The worker leaves the conference, removes every call from it and pauses them
				// all, so no call keeps running audio afterwards.
				Thread asyncThread=new Thread(new Runnable() {
					
					@Override
					public void run() {
		    			try {Thread.sleep(100); } catch (InterruptedException e) {e.printStackTrace();}
		    			LinphoneCall[] allCalls = LinphoneManager.getCallsLp();
		    			
		    			LinphoneManager.getLc().leaveConference();
		    			for (int c = 0; c < allCalls.length; c++){
		    				if(allCalls[c]!=null)
		    				LinphoneManager.getLc().removeFromConference(allCalls[c]);
		    			}
		    					
	    				LinphoneManager.getLc().pauseAllCalls();
	    				
	    				if(pd!=null && pd.isShowing())
	    					pd.dismiss();
					}
				});
				asyncThread.start();
				// Returns true as soon as the teardown starts; callers such as hangUp wait before
				// acting on the calls.
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Answers a call, with three paths. If text is typed, it dials that instead. A paging stream
	 * is switched from muted listening to audible. A SIP call is accepted, with video matching the
	 * remote offer and low bandwidth on slow links.
	 */
	public void answer(LinphoneCall call){
		// Typed text takes priority: ENTER or the answer button with a number present places an
		// outgoing call, and the ringing call keeps ringing.
		if(mAddress.getText().length()>0){
			tryCall();
		}
		else if(call instanceof ListenerPaginStream){//check for broadcast stream
			// All SIP calls are paused so the paging audio is heard alone.
			LinphoneManager.getLc().pauseAllCalls();
			ListenerPaginStream lps=(ListenerPaginStream)call;
			// The listening stream is stopped and recreated with broadcast listening unmuted, the
			// reverse of what hangUp does for the same stream.
			LinphoneManager.getLc().audioStreamStop(lps.streamPtr);
			lps.streamPtr=0;
			lps.isMute=false;
			lps.isIncoming=false;
			lps.streamPtr = LinphoneManager.getLc().createAudioStream(lps.listenPort, lps.listenPort, "224.0.0.1");
			LinphoneManager.getLc().audioStreamStartBroadcastListen(lps.streamPtr, false);
			// The start time is set now; hangUp resets it to 0 when the stream is muted again.
			lps.startedTime = System.currentTimeMillis();
			// The state change is reported by hand because no SIP state transition occurs for a
			// paging stream.
			InCallFragment.this.onCallStateChanged(lps, lps.getState(), "");
			// Hardware volume updates are paused for 2000 ms before the manager sets volume 7, so
			// the key handler does not immediately override it.
			BackgroundHardwareKey.setVolumeUpdatePause(2000);
			LinphoneManager.getInstance().setVolume(7);
			try {LinphoneActivity.instance().onRestartTimerFK();}
			catch(Exception e){e.printStackTrace();}
			return;
		}
		else {
			try {
				LinphoneCall curCall = LinphoneManager.getLc().getCurrentCall();
				// If another call is running with video in new video mode, its video is disabled
				// first and this call is answered when that update reaches StreamsRunning.
				if(curCall!=null && curCall.getState()==LinphoneCall.State.StreamsRunning && curCall!=call){
					boolean accepted=disableVideo(curCall);
					if(accepted){
						pendingAnswerCall=call;
						return;
					}
				}
				// Answering ends any conference, so the answered call is not mixed into it.
				endConference();
				LinphoneService.instance().removeAnswerNotification();
				// Fresh parameters are used rather than the offer's, and only the video flag and
				// direction follow the remote side.
				final LinphoneCallParams params = LinphoneManager.getLc().createCallParams(null);
				LinphoneCallParams remoteParams = LinphoneManager.getRemoteParam(call);
				boolean remoteVideo = remoteParams.getVideoEnabled();
				
				// In new video mode a video offer is accepted as receive-only, and the user starts
				// sending with the video button.
				if (remoteVideo) {
					params.setVideoEnabled(true);
					
					if(LinphoneActivity.isNewVideoCallMode())
						params.setVideoDirection(LinphoneCore.MediaDirection.RecvOnly);
				}
				
				// Low bandwidth is requested whenever the connection is not classed as high
				// bandwidth.
				boolean low = !LinphoneUtils.isHighBandwidthConnection(globalView.getContext());

				if (low) {
					params.enableLowBandwidth(true);
					Log.d("Low bandwidth enabled in call params");
				}
				// The pager moves to the call's slide before the accept is posted.
				fastAnswer(call);
				final LinphoneCall answeredCall=call;
				// The accept is posted to the UI thread; a failure shows a toast, and the dialer
				// tab is selected either way.
				mHandler.post(new Runnable() {
					public void run() {
						if (!LinphoneManager.getInstance().acceptCallWithParams(answeredCall, params)) {
							Toast.makeText(globalView.getContext(), R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
						}
						if(LinphoneActivity.isInstanciated())
							LinphoneActivity.instance().diallerSelect();
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
	
	public LinphoneCall getInitialTransferCall(){
		return (LinphoneCall) transfer.getTag();
	}
	public String getInitialTransferCallStr(){
		return initialNumber;
	}
	/**
	 * Uses the core's current call; see the overload below.
	 */
	public static boolean disableVideo(){
		return disableVideo(LinphoneManager.getLc().getCurrentCall());
	}
	/**
	 * Only in new video mode, and never for a ringing call. If either side has video, it sends an
	 * update with video off and returns true. Callers then store their action as pending instead
	 * of running it now. Returns false when nothing was sent, including on error.
	 */
	private static boolean disableVideo(LinphoneCall call){
		boolean accepted=false;
		if(LinphoneActivity.isNewVideoCallMode() && call!=null)
			try {
				if(call.getState()!=LinphoneCall.State.IncomingReceived){
					LinphoneCallParams curParam=call.getCurrentParamsCopy(); 
					// Video counts as present when either local or remote parameters have it
					// enabled.
					if(curParam.getVideoEnabled() || call.getRemoteParams().getVideoEnabled()){
						curParam.setVideoEnabled(false);
						LinphoneManager.getLc().updateCall(call, curParam);
						accepted=true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return accepted;
	}
	/**
	 * Pauses or resumes the selected call; a disabled pause container makes this a no-op. Resuming
	 * a paused call first closes transfer mode.
	 */
	public void onPauseCall(){
		mAddress.requestFocus();
		if(!pauseContainer.isEnabled()){
		}
		else {
	    	LinphoneCall icall=(LinphoneCall)pause.getTag();
	    	// The transfer dialer is closed only when a paused call is about to resume.
	    	if(icall!=null && icall.getState()==LinphoneCall.State.Paused) {
				onCancelTransfer();
			}
			pauseOrResumeCall(icall);
			
			enableAndRefreshInCallActions();
		}
	}
	/**
	 * Shows a custom-layout toast; it is built on the UI thread, so worker threads may call this.
	 */
	public void displayCustomToast(final String message, final int duration) {
		mHandler.post(new Runnable() {
			public void run() {
				// The layout inflates into the toast root found in this fragment's view.
				LayoutInflater inflater = getLayoutInflater(globalSavedInstanceState);
				View layout = inflater.inflate(R.layout.toast,(ViewGroup) globalView.findViewById(R.id.toastRoot));
				LinphoneActivity.recalcSizes(layout);
				TextView toastText = (TextView) layout.findViewById(R.id.toastMessage);
				toastText.setText(message);
				Toast toast = new Toast(globalView.getContext());
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(duration);
				toast.setView(layout);
				toast.show();
			}
		});
	}

	/**
	 * Switches to the audio layout: swaps the child fragment, pins the controls visible and brings
	 * the call list and dialer above the fragment. The activity menu is shown; any failure is
	 * swallowed.
	 */
	private void showAudioView() {
		try {
			shadow.setVisibility(View.INVISIBLE);
			replaceFragmentVideoByAudio();
			
			// Any pending auto-hide is cancelled, so controls stay visible in audio view.
			setCallControlsVisibleAndRemoveCallbacks();
			callsListScroll.bringToFront();
			diallerBlock.bringToFront();
			if(LinphoneActivity.instance()!=null)
				LinphoneActivity.instance().showMenu();
		} catch (Exception e) { }
	}

	/**
	 * Switches to the video layout. It drops a pending video-request countdown and dialog, routes
	 * audio to the speaker when no Bluetooth headset is present, swaps the child fragment and
	 * resets the control auto-hide. The z-order depends on the video mode.
	 */
	private void showVideoView() {
		try {
			// The countdown is cancelled once video shows, so it can no longer decline the update.
			if (timer != null) timer.cancel();
			if (callUpdateDialog != null) callUpdateDialog.hide();
			
			if(!LinphoneActivity.isNewVideoCallMode())
			shadow.setVisibility(View.VISIBLE);
			
			// Without a Bluetooth headset, video calls use the loudspeaker.
			if (!BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
				Log.w("Bluetooth not available, using speaker");
				LinphoneManager.getInstance().routeAudioToSpeaker();
			}
			// The fragment is swapped before the controls are reset, because the reset reads
			// videoViewActive, which this call sets.
			replaceFragmentAudioByVideo();
			
			displayVideoCallControlsIfHidden(false);
			
			// The legacy-mode shadow is hidden again 500 ms later.
			if(shadow.getVisibility()!=View.INVISIBLE)
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						shadow.setVisibility(View.INVISIBLE);
					}
				}, 500);
			
			// In new video mode the video fragment is brought above the dialer; legacy mode keeps
			// the call list and dialer on top.
			if(LinphoneActivity.isNewVideoCallMode()){
				diallerBlock.bringToFront();
				fragmentContainer_a.bringToFront();
			}
			else {
				callsListScroll.bringToFront();
				diallerBlock.bringToFront();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Hides the running video fragment and replaces it with a new audio fragment.
	 * commitAllowingStateLoss lets this run from callbacks after the state has been saved, and a
	 * failed commit is ignored.
	 */
	private void replaceFragmentVideoByAudio() {
		if(VideoCallFragment.getInstance()!=null)
		VideoCallFragment.getInstance().hide();
		
		// The flag is cleared before the commit, so code running during the swap already sees
		// audio view.
		videoViewActive=false;
		audioCallFragment = new AudioCallFragment();
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentContainer_a, audioCallFragment);
		try {
			transaction.commitAllowingStateLoss();
		} catch (Exception e) { }
	}

	/**
	 * Replaces the child with a new video fragment and sets videoViewActive before the commit.
	 */
	private void replaceFragmentAudioByVideo() {
		videoViewActive=true;
		
		// In new video mode controls stay visible while no remote video is received; otherwise
		// they start hidden over the video.
		if(LinphoneActivity.isNewVideoCallMode() && !LinphoneManager.isRecvVideo()){
			mControlsLayout.setVisibility(View.VISIBLE);
		}
		else mControlsLayout.setVisibility(View.INVISIBLE);
		switchCamera.setVisibility(View.INVISIBLE);
		
		videoCallFragment = new VideoCallFragment();
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentContainer_a, videoCallFragment);
		try {
			transaction.commitAllowingStateLoss();
		} catch (Exception e) { }
	}

	/**
	 * Toggles the microphone mute on the core and the local flag together, and repaints the
	 * button. onCallStateChanged later re-reads the flag from the core outside pause transitions.
	 */
	public void toggleMicro() {
		// Call options are folded away first when the transfer view is showing.
		if(transfer.getVisibility()==View.VISIBLE)
			hideOrDisplayCallOptions();
		LinphoneCore lc = LinphoneManager.getLc();
		isMicMuted=!isMicMuted;
		lc.muteMic(isMicMuted);
		if (isMicMuted) {
			microContainer.setBackgroundResource(R.drawable.circle_but_checked);
		} else {
			microContainer.setBackgroundResource(R.drawable.circle_but);
		}
	}

	/**
	 * Toggles the speaker. The echo limiter follows the speaker for every call, and audio is
	 * routed to the speaker or back to the earpiece.
	 */
	private void toggleSpeaker() {
		isSpeakerEnabled = !isSpeakerEnabled;
		LinphoneManager.getLc();
		LinphoneCall[] allCalls = LinphoneManager.getCallsLp();
		// Turning the speaker on also calls enableSpeaker on the core; turning it off only
		// reroutes.
		if (isSpeakerEnabled) {
			for (int c = 0; c < allCalls.length; c++){
				if(allCalls[c]!=null)
				allCalls[c].enableEchoLimiter(true);
			}
			LinphoneManager.getInstance().routeAudioToSpeaker();
			LinphoneManager.getLc().enableSpeaker(isSpeakerEnabled);
		} else {
			for (int c = 0; c < allCalls.length; c++){
				if(allCalls[c]!=null)
				allCalls[c].enableEchoLimiter(false);
			}
			Log.d("Toggle speaker off, routing back to earpiece");
			LinphoneManager.getInstance().routeAudioToReceiver();
		}
	}

	/**
	 * Runs after every state change. In new video mode, StreamsRunning means the video-disabling
	 * update finished, so the first pending action is replayed, in the order checked. Any terminal
	 * state or StreamsRunning then clears all pending actions, so each runs at most once and none
	 * survives a failed call.
	 */
	private void pauseAnswerIfFlag(LinphoneCall.State state){
		if(LinphoneActivity.isNewVideoCallMode()){
			// Only one action runs per StreamsRunning, even if several were flagged.
			if(state==LinphoneCall.State.StreamsRunning){
				if(pendingInviteAddress!=null)
					LinphoneManager.getInstance().inviteAddress(pendingInviteAddress);
				else if(pendingAnswerCall!=null)
					answer(pendingAnswerCall);
				else if(pendingPauseOrResumeCall!=null)
					pauseOrResumeCall(pendingPauseOrResumeCall);
				else if(isPauseOrResumeConference)
					pauseOrResumeConference();
				else if(isEndConference)
					endConference();
				else if(isOnNumberTransferForce)
					onNumberTransferForce(false);
			}
			// Cleared after the replay; the replayed action may set its own flag again, and that
			// is wiped here too.
			if(state == LinphoneCall.State.StreamsRunning || state==LinphoneCall.State.Error || state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased){
				pendingAnswerCall=null;
				pendingPauseOrResumeCall=null;
				pendingInviteAddress=null;
				isPauseOrResumeConference=false;
				isEndConference=false;
				isOnNumberTransferForce=false;
				numberTransferForceFK=null;
			}
		}
	}
	/**
	 * Pauses a running call or resumes a paused one; a ringing call is answered instead. Before
	 * pausing or resuming, video is disabled on the affected call. If that starts an update, the
	 * same request is retried when the update completes.
	 */
	public void pauseOrResumeCall(final LinphoneCall call) {
		// The guard covers the whole if/else, so for a paging stream nothing happens.
		if(!(call instanceof ListenerPaginStream))
		if(call.getState() == LinphoneCall.State.IncomingReceived)
			answer(call);
		else {
			// If disabling video sent an update, the call is remembered and pauseAnswerIfFlag
			// repeats this method when StreamsRunning arrives.
			boolean accepted=disableVideo(call);
			if(accepted){
				pendingPauseOrResumeCall = call;
			}
			else {
				pendingPauseOrResumeCall = null;
				// The actual pause or resume runs on the UI thread.
				mHandler.post(new Runnable() {
					public void run() {
						LinphoneCore lc = LinphoneManager.getLc();
						if (call != null && LinphoneUtils.isCallRunning(call)) {//pause
							// A conference member is taken out before pausing. If the conference
							// is then empty, the local user leaves and all calls are paused.
							if(call.isInConference()){
								lc.removeFromConference(call);
								lc.pauseCall(call);
				    			if (lc.getConferenceSize()<1){
				    				lc.leaveConference();
				    				lc.pauseAllCalls();
				    			}
							}
							else lc.pauseCall(call);
						} else {
							// Resume path. With exactly one paused call, that call is resumed when
							// it is the requested one or none was given. For example, with A
							// running and B paused, a tap on B pauses A and then resumes B.
							List<LinphoneCall> pausedCalls = LinphoneUtils.getCallsInState(lc, Arrays.asList(State.Paused));
							if (pausedCalls.size() == 1) {
								LinphoneCall callToResume = pausedCalls.get(0);
								// With a single paused call that is not the requested one, nothing
								// is resumed.
								if ((call != null && callToResume.equals(call)) || call == null) {
									LinphoneCall[] allCalls = LinphoneManager.getCallsLp();
									for (int c = 0; c < allCalls.length; c++){
										// Every other running non-conference call is paused first.
										// If one of them needs a video update, the resume is
										// deferred and the loop returns.
										if(allCalls[c]!=null && !allCalls[c].equals(callToResume) && LinphoneUtils.isCallRunning(allCalls[c]) && !allCalls[c].isInConference()){
											boolean accepted=disableVideo(allCalls[c]);
											if(accepted){
												pendingPauseOrResumeCall = callToResume;
												return;
											}
											lc.pauseCall(allCalls[c]);
										}
									}
									// Resuming happens only after all competing calls have been
									// paused, so at most one call runs outside a conference.
									lc.resumeCall(callToResume);
								}
							} else if(call != null){
								// With zero or several paused calls, the requested call itself is
								// resumed after pausing the others.
								LinphoneCall[] allCalls = LinphoneManager.getCallsLp();
								for (int c = 0; c < allCalls.length; c++){
									if(allCalls[c]!=null && !allCalls[c].equals(call) && LinphoneUtils.isCallRunning(allCalls[c]) && !allCalls[c].isInConference()){
										boolean accepted=disableVideo(allCalls[c]);
										if(accepted){
											pendingPauseOrResumeCall = call;
											return;
										}
										lc.pauseCall(allCalls[c]);
									}
								}
								lc.resumeCall(call);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Hangs up. During a conference, the conference is ended and all calls are terminated 500 ms
	 * later. Otherwise the call on the visible slide is ended. A paging stream is muted back to
	 * background listening instead. Without a slide call it falls back to the conference, a single
	 * call, or a confirmation dialog for several calls.
	 */
	public void hangUp() {
		Log.i("hangUp");
		// endConference returns true whenever a conference existed, including a deferred teardown;
		// the delay gives its worker thread time to run.
		boolean conferenceEnded=endConference();
		if(conferenceEnded){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LinphoneManager.getLc().terminateAllCalls();
				}
			}, 500);
		}
		else {
			// The target comes from the tag of the child at the pager's current index, not from
			// the core's current call.
			LinphoneCall currentCall = null;
			LinphoneCore lc = LinphoneManager.getLc();
			if(mContainer!=null && mContainer.getViewPager()!=null){
				View child=mContainer.getViewPager().getChildAt(mContainer.getViewPager().getCurrentItem());
				if(child!=null)
					currentCall=(LinphoneCall)child.getTag();
			}
			// A paging stream is not ended. Its stream is recreated muted and marked incoming, so
			// it keeps listening in the background.
			if(currentCall instanceof ListenerPaginStream){
				ListenerPaginStream lps=(ListenerPaginStream)currentCall;
				LinphoneManager.getLc().audioStreamStop(lps.streamPtr);
				lps.streamPtr=0;
				lps.isMute=true;
				lps.isIncoming=true;
				// Broadcast listening restarts with mute true, the reverse of answer.
				lps.streamPtr = LinphoneManager.getLc().createAudioStream(lps.listenPort, lps.listenPort, "224.0.0.1");
				LinphoneManager.getLc().audioStreamStartBroadcastListen(lps.streamPtr, true);
				lps.startedTime = 0;
				InCallFragment.this.onCallStateChanged(lps, lps.getState(), "");
				// The phone wake lock is released when no calls remain.
				if(LinphoneManager.getCallsNb()<=0)
					LinphoneManager.getInstance().wakeLockReleasePhone();
				try {LinphoneActivity.instance().onRestartTimerFK();}
				catch(Exception e){e.printStackTrace();}
				return;
			}
			// The visible slide's call is terminated even if another call is the core's current
			// one.
			if(currentCall != null){
				lc.terminateCall(currentCall);
			}
			else if (lc.isInConference()) {
				lc.terminateConference();
			} else if(LinphoneManager.getCallsNbLp()<=1){
				lc.terminateAllCalls();
			}
			else {
				// Several calls with none on a slide: the dialog asks first, and onCallClick
				// terminates all calls on DLG_RES_CONFIRM.
				confirmationDialog = new CallTypeDialog(globalView.getContext(), CallTypeDialog.DLG_CONFIRMATION);
				confirmationDialog.setOnDialogClickListener(this);
				confirmationDialog.show();
			}
		}
	}

	/**
	 * Merges all calls into a conference on a worker thread while a non-cancelable progress dialog
	 * shows.
	 */
	private void enterConference() {
		try {
			final ProgressDialog pd=new ProgressDialog(LinphoneActivity.instance());
			pd.setMessage(LinphoneActivity.instance().getText(R.string.conference));
			pd.getWindow().setGravity(Gravity.CENTER);
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
			
			Thread asyncThread=new Thread(new Runnable() {
				
				@Override
				public void run() {
	    			// A 100 ms pause lets the dialog appear before the core calls run.
	    			try {Thread.sleep(100); } catch (InterruptedException e) {e.printStackTrace();}
					LinphoneManager.getLc().addAllToConference();
					LinphoneCore lc = LinphoneManager.getLc();
					LinphoneCall[] allCalls = LinphoneManager.getCallsLp();
					// Calls that are still paused after being added are resumed, so every member
					// has active audio.
					for (int c = 0; c < allCalls.length; c++){if(allCalls[c]!=null && !LinphoneUtils.isCallRunning(allCalls[c])) lc.resumeCall(allCalls[c]);}
    				
    				if(pd!=null && pd.isShowing())
    					pd.dismiss();
				}
			});
			asyncThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Leaves the conference when inside one; otherwise enters it and pauses the running calls that
	 * are not members. If disabling video first starts an update, the toggle is deferred through
	 * isPauseOrResumeConference.
	 */
	public void pauseOrResumeConference(){
		boolean accepted=disableVideo();
		if(accepted){
			isPauseOrResumeConference = true;
		}
		else {
			isPauseOrResumeConference = false;
	    	mHandler.post(new Runnable() {public void run() {
				LinphoneCore lc = LinphoneManager.getLc();
				// Leaving keeps the members connected to each other; only the local user is
				// removed.
				if (lc.isInConference()) {
					lc.leaveConference();
				} else {
					// Entering puts the local user back and pauses calls outside the conference so
					// their audio does not mix in.
					lc.enterConference();
					LinphoneCall[] allCalls = LinphoneManager.getCallsLp();
					for (int c = 0; c < allCalls.length; c++){
						if(allCalls[c]!=null && LinphoneUtils.isCallRunning(allCalls[c])  && !allCalls[c].isInConference()) lc.pauseCall(allCalls[c]);
						
					}
				}
	    	}});
		}
	}
	/**
	 * Shows hidden controls, instantly when animations are off or by sliding them in. It always
	 * restarts the hide countdown with the given update flag, even when the controls were already
	 * visible.
	 */
	public void displayVideoCallControlsIfHidden(boolean update) {
		if (mControlsLayout != null) {
			if (mControlsLayout.getVisibility() != View.VISIBLE) {
				if (isAnimationDisabled) {
					if(!LinphoneActivity.isNewVideoCallMode())
						callsListScroll.setVisibility(videoViewActive?View.INVISIBLE:View.VISIBLE);
					if (cameraNumber > 1) {
						switchCamera.setVisibility(View.VISIBLE);
					}
				} else {
					// The animation listener makes the controls visible when the slide starts,
					// unless the dialer is open, and removes itself at the end so the shared
					// Animation carries no stale listener.
					Animation animation = slideInBottomToTop;
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							if(diallerBlock.getVisibility()!=View.VISIBLE)
								mControlsLayout.setVisibility(View.VISIBLE);
							if(!LinphoneActivity.isNewVideoCallMode())
								callsListScroll.setVisibility(videoViewActive?View.INVISIBLE:View.VISIBLE);
							if (cameraNumber > 1) {
								switchCamera.setVisibility(View.VISIBLE);
							}
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							animation.setAnimationListener(null);
						}
					});
					mControlsLayout.startAnimation(animation);
					if (cameraNumber > 1) {
						switchCamera.startAnimation(slideInTopToBottom);
					}
				}
			}
			// Even when nothing was shown, the hide countdown is reset.
			resetControlsHidingCallBack(update);
		}
	}

	/**
	 * Hides the controls unless the dialer is INVISIBLE.
	 */
	public void hideControls(){
		if(diallerBlock.getVisibility()!=View.INVISIBLE)
			mControlsLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Cancels any pending hide, sets the control visibility immediately, and with the video view
	 * active schedules a hide after MILLIS_BEFORE_HIDING_CONTROLS. For example, in legacy mode
	 * with video showing, update=false hides at once, while update=true shows the controls and
	 * hides them 3 s later.
	 */
	public void resetControlsHidingCallBack(boolean update) {
		if (mControlsHandler != null && mControls != null) {
			mControlsHandler.removeCallbacks(mControls);
		}
		mControls = null;
		// Hide now when not updating, remote video is received (or legacy mode is on), and the
		// video view is active (or new mode is on). An open dialer also hides them. All other
		// cases show them.
		if(!update && (!LinphoneActivity.isNewVideoCallMode() || LinphoneManager.isRecvVideo()) && (LinphoneActivity.isNewVideoCallMode() || videoViewActive)||diallerBlock.getVisibility()==View.VISIBLE){
			if(mControlsLayout.getVisibility()!=View.INVISIBLE)
				mControlsLayout.setVisibility(View.INVISIBLE);
		}
		else {
			if(mControlsLayout.getVisibility()!=View.VISIBLE)
				mControlsLayout.setVisibility(View.VISIBLE);
		}
		// Without the video view no hide is scheduled, so audio calls keep their controls.
		if (videoViewActive && mControlsHandler != null) {
			mControlsHandler.postDelayed(mControls = new Runnable() {
				public void run() {
					// The delayed hide follows the mode. New video mode hides only while receiving
					// remote video. Legacy mode hides controls and the call list. The camera
					// switch is hidden in both.
					if (isAnimationDisabled) {
						if(LinphoneActivity.isNewVideoCallMode()){
							if(LinphoneManager.isRecvVideo())
								mControlsLayout.setVisibility(View.INVISIBLE);
							else mControlsLayout.setVisibility(View.VISIBLE);
						}
						else {
							mControlsLayout.setVisibility(View.INVISIBLE);
							callsListScroll.setVisibility(View.INVISIBLE);
						}
						switchCamera.setVisibility(View.INVISIBLE);
					} else {
						Animation animation = slideOutTopToBottom;
						animation.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								// The video button is disabled during the slide-out so that a tap
								// mid-animation cannot toggle video; it is re-enabled at the end.
								video.setEnabled(false);
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								video.setEnabled(true);
								if(LinphoneActivity.isNewVideoCallMode()){
									if(LinphoneManager.isRecvVideo())
										mControlsLayout.setVisibility(View.INVISIBLE);
									else mControlsLayout.setVisibility(View.VISIBLE);
								}
								else {
									mControlsLayout.setVisibility(View.INVISIBLE);
									callsListScroll.setVisibility(View.INVISIBLE);
								}
								switchCamera.setVisibility(View.INVISIBLE);
								animation.setAnimationListener(null);
							}
						});
						mControlsLayout.startAnimation(animation);
						if (cameraNumber > 1) {
							switchCamera.startAnimation(slideOutBottomToTop);
						}
					}
				}
			}, MILLIS_BEFORE_HIDING_CONTROLS);
		}
	}
	/**
	 * Pins the controls visible with no pending hide, unless the dialer is open. The call list
	 * shows in legacy mode, and the camera switch is hidden.
	 */
	public void setCallControlsVisibleAndRemoveCallbacks(){
		if (mControlsHandler != null && mControls != null) {
			mControlsHandler.removeCallbacks(mControls);
		}
		mControls = null;
		// An open dialer keeps the controls hidden even here.
		if(diallerBlock.getVisibility()!=View.VISIBLE)
			mControlsLayout.setVisibility(View.VISIBLE);
		if(!LinphoneActivity.isNewVideoCallMode())
			callsListScroll.setVisibility(View.VISIBLE);
		switchCamera.setVisibility(View.INVISIBLE);
		
	}

	// === HIDING AND DISPLAYING CALL OPTIONS
	
	private void hideAnimatedPortraitCallOptions(){
		Animation animation = slideOutLeftToRight;
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animation.setAnimationListener(null);
			}

		});
        
	}
	
	private void hideAnimatedLandscapeCallOptions() {
		Animation animation = slideOutTopToBottom;
		
		if (isTransferAllowed) {
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					AnimationUtils.loadAnimation(globalView.getContext(), R.anim.slide_out_top_to_bottom).setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
				}
			});
		} else {
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		}
		
	}
	
	private void showAnimatedPortraitCallOptions(){
		Animation animation = slideInRightToLeft; 
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animation.setAnimationListener(null);
			}
		});
		
	}
	
	private void showAnimatedLandscapeCallOptions(){
		Animation animation = slideInBottomToTop;
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isTransferAllowed) {
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
				}
			}
		});
		
	}

	/**
	 * The orientation flag is fixed at false, so only the portrait variants run, and nothing is
	 * animated with animations disabled. Which variant runs depends on whether the transfer view
	 * is visible.
	 */
	private void hideOrDisplayCallOptions() {
		boolean isOrientationLandscape = false;
		if (transfer.getVisibility() == View.VISIBLE) {
			if (!isAnimationDisabled) {
				if (isOrientationLandscape) {
					hideAnimatedLandscapeCallOptions();
				} else {
					hideAnimatedPortraitCallOptions();
				}
			}
		} else {
			if (!isAnimationDisabled) {
				if (isOrientationLandscape) {
					showAnimatedLandscapeCallOptions();
				} else {
					showAnimatedPortraitCallOptions();
				}
			}
		}
	}

	// === END of HIDING AND DISPLAYING CALL OPTIONS

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * The ringing button is enabled with one glyph while ringing is audible; stopRingingCallEvent
	 * disables it with the other. The enabled state serves as the ringing flag that onClick
	 * checks.
	 */
	public void startRingingCallEvent() {
		if(!disableRingBut.isEnabled()) {
			disableRingBut.setEnabled(true);
			disableRingButView.setText("\uf0f3");
		}
	}
	
	/**
	 * Nothing changes if the button is already disabled.
	 */
	public void stopRingingCallEvent() {
		if(disableRingBut.isEnabled()) {
			disableRingBut.setEnabled(false);
			disableRingButView.setText("\uf1f6");
		}
	}
	
	/**
	 * Resets the screen after the last call. It re-arms the ringing button, hides the call
	 * gallery, closes transfer mode, returns to audio view and clears the big avatar and every
	 * slide's picture, name, number and timer. It runs on the UI thread, so it can be called from
	 * core callbacks.
	 */
	public void goBackToDialer() {
		try {
			mHandler.post(new Runnable() {
				public void run() {
					startRingingCallEvent();
					if(LinphoneActivity.isInstanciated())
					LinphoneActivity.instance().hideGalleryCalls();
					onCancelTransfer();
					showAudioView();
		            ViewPager pager=mContainer.getViewPager();
		            avatarContactName.setText("");
		            avatarContactNumber.setText("");
					if (bigAvatarContainer.getVisibility() !=View.INVISIBLE) {
						bigAvatarContainer.setVisibility(View.INVISIBLE);
						contactPicture.setImageBitmap(null);
					}
		            
					// Every pager child is assumed to be a call slide with these views; a missing
					// one throws inside the posted runnable.
					for(int i=0; i<pager.getChildCount(); i++){
						((ImageView)pager.getChildAt(i).findViewById(R.id.contactPicture)).setImageResource(R.drawable.avatar);
	            		((TextView)pager.getChildAt(i).findViewById(R.id.avatarContactName)).setText("");
	            		((TextView)pager.getChildAt(i).findViewById(R.id.avatarContactNumber)).setText("");
	            		// Each slide's chronometer is stopped and blanked, so a reused slide does
	            		// not show the old duration.
	            		Chronometer timer=(Chronometer)pager.getChildAt(i).findViewById(R.id.callTimer);
	            		timer.stop();
	            		timer.setText("");
		            }
					
				}
			});
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Opens transfer mode for the selected call, like the transfer button.
	 */
	public void goBackToDialerAndDisplayTransferButton() {
		onNumberTransfer();
	}
	
	/**
	 * Replaces the whole field; the text watcher then runs its search and autodial logic on the
	 * new number.
	 */
	public void insertNumberToAddressField(String num) {
		mAddress.getText().clear();
		mAddress.getText().insert(0, num);
	}
	
	/**
	 * Blind-transfers in one step. It enters transfer mode for the selected call, dials the
	 * number's username, records the newest call as destination and closes transfer mode. An empty
	 * username does nothing.
	 */
	public void transferAndCall(String number) {
		String usernameFromAddress = LinphoneUtils.getUsernameFromAddress(number);
		// getUsernameFromAddress must return non-null here; its length is read without a check.
		if (usernameFromAddress.length()>0) {
			onNumberTransfer();
			mAddress.setText(usernameFromAddress);
			mCall.onClick(null);
			try{
				blindCallDst=LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp()-1];
			}catch(Exception e){}
			onCancelTransfer();
		}
	}
	
	/**
	 * Completes a blind transfer when possible. It needs both ends set, the destination selected
	 * in the pager and the source still in the core's call list; then the source is transferred to
	 * the destination and both ends are cleared. Otherwise the pair is reset and the selected call
	 * becomes the new source. Returns true only when a transfer was issued; inside a conference it
	 * returns false without touching the pair.
	 */
	public boolean tryTransferCall(){
		LinphoneCore lc = LinphoneManager.getLc();
		if(lc.isInConference())
			return false;
		try {
			// The destination must be the call on the selected slide, so the user confirms by
			// pressing transfer while viewing the new call.
			if(blindCallSrc!=null && blindCallDst!=null && (blindCallDst.equals(pause.getTag())) ){
				LinphoneCall[] calls = LinphoneManager.getCallsLp();
				for(int i=0; i<calls.length; i++){
					if(calls[i].equals(blindCallSrc)){
						// While either end is still dialing, the activity ignores errors for the
						// next 5000 ms; transferring a call that is not yet answered can produce
						// transient errors.
						if(LinphoneActivity.isInstanciated() && (blindCallSrc.getState()==State.OutgoingProgress || blindCallSrc.getState()==State.OutgoingInit || blindCallSrc.getState()==State.OutgoingRinging || blindCallDst.getState()==State.OutgoingProgress || blindCallDst.getState()==State.OutgoingInit || blindCallDst.getState()==State.OutgoingRinging ))
							LinphoneActivity.instance().ignoreErrorToTime=System.currentTimeMillis()+5000;
						lc.transferCallToAnother(blindCallSrc, blindCallDst);
						blindCallSrc=null;
						blindCallDst=null;
						
						return true;
					}
				}
			}
			// No transfer was possible: the old pair is dropped and the selected call is
			// remembered as the source for the next attempt.
			blindCallSrc=null;
			blindCallDst=null;
			blindCallSrc = (LinphoneCall)pause.getTag();
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Enters transfer mode for the selected call. It stores the call on the transfer view and its
	 * remote username in initialNumber, swaps the call button for the transfer button and opens
	 * the dialer without changing slide. It then pauses the call and runs onTransferCall. With an
	 * empty field that shows the list of other calls.
	 */
	private void onNumberTransferForceM(LinphoneCore lc){
		transfer.setTag(pause.getTag());
		// initialNumber is the fallback target for onPostCall.
		initialNumber=LinphoneUtils.getUsernameFromAddress(((LinphoneCall)pause.getTag()).getRemoteContact());
		isTransfer=true;
		offset_view3.setVisibility(View.VISIBLE);
		TransferCall.setVisibility(View.VISIBLE);
		Call_container.setVisibility(View.GONE);
		// getFocus=false keeps the pager on the call being transferred.
		newCallShow(false);
		
		LinphoneCall call = (LinphoneCall)pause.getTag();
		// The transferred call is put on hold. A conference member is removed first, and the
		// conference is left and everything paused when it becomes empty.
		if (call != null && LinphoneUtils.isCallRunning(call)) {
			if(call.isInConference()){
				lc.removeFromConference(call);
				lc.pauseCall(call);
    			if (lc.getConferenceSize()<1){
    				lc.leaveConference();
    				lc.pauseAllCalls();
    			}
			}
			else{
				lc.pauseCall(call);
				if(isVideoEnabled)
					isVideoCallPaused=true;
			}
		}
		// Runs right away, so with the field still empty the list of calls to transfer to is
		// shown.
		onTransferCall();
	}
	/**
	 * Starts transfer mode synchronously with a prefilled number; onNumberTransferForce consumes
	 * and clears the stored number.
	 */
	public void onNumberTransferForceFK(String number){
		numberTransferForceFK=number;
		onNumberTransferForce(true);
	}
	/**
	 * Starts transfer mode unless a blind transfer can be completed right away. If disabling video
	 * first starts an update, it is deferred through isOnNumberTransferForce and replayed with
	 * noAsync=false. noAsync chooses between running now and posting to the UI thread. Inside a
	 * conference it does nothing.
	 */
	public void onNumberTransferForce(boolean noAsync){
		final LinphoneCore lc = LinphoneManager.getLc();
		if(lc.isInConference())
			return;
		// An existing blind pair completes first; only when that fails is a new transfer started.
		if(!tryTransferCall()){
			boolean accepted=disableVideo();
			// A deferred start keeps numberTransferForceFK for the replay; pauseAnswerIfFlag
			// clears it after replaying.
			if(accepted){
				isOnNumberTransferForce=true;
			}
			else {
				isOnNumberTransferForce = false;

				// The prefilled number is inserted after transfer mode starts, so onTransferCall
				// saw an empty field and showed the call list. The number then goes through the
				// text watcher's search.
				if(noAsync){
					onNumberTransferForceM(lc);
					if(numberTransferForceFK!=null)
						insertNumberToAddressField(LinphoneUtils.getUsernameFromAddress(numberTransferForceFK));
					numberTransferForceFK=null;
				}
				else {
					// The pending number is copied before posting, and the field is cleared inside
					// the runnable.
					final String numberTransferForceFKF = numberTransferForceFK;
					mHandler.post(new Runnable() {
						public void run() {
							onNumberTransferForceM(lc);
							if(numberTransferForceFKF!=null)
								insertNumberToAddressField(LinphoneUtils.getUsernameFromAddress(numberTransferForceFKF));
							numberTransferForceFK=null;
						}
					});
				}
				
			}
		}
	}
	public void onNumberTransfer(){
		onNumberTransfer(false);
	}
	/**
	 * Does nothing while setTabNum keeps the transfer container disabled, for example for a call
	 * that is still connecting.
	 */
	public void onNumberTransfer(boolean noAsync){
		if(transferContainer.isEnabled()){
			onNumberTransferForce(noAsync);
		}
	}
	/**
	 * Leaves transfer mode only if the dialer is visible. It restores the call button, hides both
	 * transfer buttons and closes the dialer through newCallHide, which clears the typed number.
	 * Exceptions are ignored.
	 */
	public void onCancelTransfer(){
		try {
		// With the dialer already closed, isTransfer is left unchanged.
		if(diallerBlock.getVisibility()==View.VISIBLE){
			offset_view3.setVisibility(View.INVISIBLE);
			Call_container.setVisibility(View.VISIBLE);
			isTransfer=false;
			TransferCall.setVisibility(View.GONE);
			tranferPostCall.setVisibility(View.GONE);
			transfer.clearAnimation();
			newCallHide();
		}
		} catch (Exception e) {}
	}
	/**
	 * Returns null when the core has no calls, even if the pause view still holds a stale call.
	 */
	public LinphoneCall getCurCall(){
		if(LinphoneManager.getCallsNbLp()<=0)
			return null;
		return (LinphoneCall) pause.getTag();
	}
	/**
	 * True while the transfer offset view shows and the dialer is visible, which is how transfer
	 * mode looks on screen.
	 */
	public boolean isShowTransferDialog(){
		return (offset_view3.getVisibility()==View.VISIBLE && !isDiallerHidden());
	}
	
	/**
	 * Transfers the call stored when transfer mode started to the typed number, then closes
	 * transfer mode. It does nothing without text or without a stored call.
	 */
	public void onTryTransferCall(){
		if (mAddress.getText().length() > 0) {
			final String number = mAddress.getText().toString();
			LinphoneCall curCall = (LinphoneCall)transfer.getTag();
			if(curCall!=null){
				LinphoneUtils.tryTransfer(number, curCall);
				
				onCancelTransfer();
			}
		}
	}
	/**
	 * Transfers to the typed number, or with an empty field lists the other calls as transfer
	 * targets.
	 */
	private void onTransferCall(){
		if (mAddress.getText().length() > 0) {
			onTryTransferCall();
		}
		else fastContactList.showCallsToTransfer((LinphoneCall) transfer.getTag());
	}
	@Override
	public void onClickEvent(int row, int databtn) {
	}
	/**
	 * Dialog result handler. 1 opens transfer mode and switches to the dialer. 0 does nothing.
	 * DLG_RES_CONFIRM, from the hang-up confirmation, terminates all calls.
	 */
	@Override
	public void onCallClick(int callButton, String numberButton) {
		try {
			if(callButton==1){
				onNumberTransfer();
				LinphoneActivity.instance().goToDialer();
			}
			else if(callButton==0){
			}
			else if(callButton==CallTypeDialog.DLG_RES_CONFIRM){
				// Confirmed from the dialog hangUp shows when several calls exist and none is on
				// the visible slide.
				LinphoneCore lc = LinphoneManager.getLc();
				lc.terminateAllCalls();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<String[]> getCurrentFastSearch()
	{
		return fastContactList.getCurrentAdapter();
	}
	public void setCurrentAdapterFastSearch(List<String[]> items) {
		fastContactList.setCurrentAdapter(items);
	}
	/**
	 * Shared touch listener for the dialer block and the contact list. Any touch cancels autodial.
	 * A release more than 10 px left of the press, with vertical drift under 25 px, closes
	 * transfer mode. For example, pressing at x=200 and releasing at x=185 with 5 px drift closes
	 * it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		cancelSearchTimer();
		switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				initTouchDBX = ev.getX(); 
				initTouchDBY = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				// swipe to the left closes the transfer dialer
				if(initTouchDBX-ev.getX()>10 && Math.abs(initTouchDBY-ev.getY())<25)
					onCancelTransfer();
				break;
		}
		// Returning false lets the list still scroll and the block still receive clicks.
		return false;
	}
	/**
	 * Answers a remote request to change the call. The countdown is cancelled and the dialog
	 * dismissed first, so the decision is sent only once. Video is set on or off in the local
	 * parameters before acceptCallUpdate. Without a current call nothing is sent.
	 */
	private void acceptCallUpdate(boolean accept) {
		if (timer != null) timer.cancel();
		if (callUpdateDialog != null) callUpdateDialog.dismiss();
		
		// Uses the core's current call, assuming that is the one that sent the update.
		LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
		if (call != null) {
			if (accept) {
				try {
					LinphoneCallParams params = LinphoneManager.getLocalParam(call);
					params.setVideoEnabled(true);
					LinphoneManager.getLc().acceptCallUpdate(call, params);
				} catch (LinphoneCoreException e) { e.printStackTrace(); }
			} else {
				try {
					LinphoneCallParams params = LinphoneManager.getLocalParam(call);
					params.setVideoEnabled(false);
					LinphoneManager.getLc().acceptCallUpdate(call, params);
				} catch (LinphoneCoreException e) { e.printStackTrace(); }
			}
		}
	}
	/**
	 * Central core callback. It tidies blind-transfer ends and the mute flag, returns to the
	 * dialer when calls are gone, caches header values per remote URI, refreshes controls and
	 * slides on the UI thread, handles remote video updates and auto-answer, and finally replays
	 * pending actions. Failures in the first part are caught so the later steps still run.
	 */
	@Override
	public void onCallStateChanged(final LinphoneCall call, final State state, final String message) {
		
		try{
			android.util.Log.i("video_test", " "+state);
			
			// Stamps the stream-change time, so quality sampling pauses for 2 s after any state
			// change.
			updatesStreams();
			
			// Callbacks arriving while the fragment is being removed are ignored.
			if(InCallFragment.this.isRemoving())
				return;

			// Transfer ends whose calls have finished are dropped, so tryTransferCall never uses a
			// dead call.
			if(blindCallDst!=null && (blindCallDst.getState()==State.CallEnd || blindCallDst.getState()==State.CallReleased))
				blindCallDst=null;
			if(blindCallSrc!=null && (blindCallSrc.getState()==State.CallEnd || blindCallSrc.getState()==State.CallReleased))
				blindCallSrc=null;
			// The mute flag is re-read from the core except during pause transitions.
			if(state!= LinphoneCall.State.Paused && state!= LinphoneCall.State.Pausing && state!= LinphoneCall.State.Resuming)
				isMicMuted = LinphoneManager.getLc().isMicMuted();
			
			
			// An Error state, in this event or the previous one, does not send the screen back to
			// the dialer, so the error can still be shown.
			if(state!=LinphoneCall.State.Error && previousState!=LinphoneCall.State.Error && LinphoneManager.getCallsNb()<=0){
				goBackToDialer();
			}
			
			Log.i("onCallStateChanged->getCallsNb(): "+LinphoneManager.getCallsNb());
			// With two or more calls, the ringing button is disabled once the manager reports
			// ringing has stopped.
			if(LinphoneManager.getCallsNb()>=2){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							if(LinphoneManager.getCallsNb()>=2 && !LinphoneManager.getInstance().isRinging())
								stopRingingCallEvent();
						}
						catch(Exception e){ e.printStackTrace(); }
						
					}
				});
				 
			}
			
			// No calls left: all per-URI caches are cleared and the video button reset, and the
			// method returns early. This skips auto-answer, the UI refresh and pending-action
			// replay.
			if(LinphoneManager.getCallsNb()<=0){
				previousState=state;
				PAIName.clear();
				unlockButtonMap.clear();
				PAIExtension.clear();
				videoAvatarMap.clear();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						videoContainer.setBackgroundResource(R.drawable.circle_but);
					}
				});
				// previousState was set above, because this return skips the assignment at the
				// end.
				return;
			}
			try {
				if(!(call instanceof ListenerPaginStream))
				{
					// The Unlock-Button header is cached per remote URI; setTabNum reads it to
					// show the unlock buttons.
					String unlockButton=null;
					try {unlockButton = LinphoneManager.getRemoteParam(call).getCustomHeader("Unlock-Button");} catch (Exception e) {}
					if(unlockButton!=null){
						String num=call.getRemoteAddress().asStringUriOnly();
						if(call!=null)
							unlockButtonMap.put(num, unlockButton);
					}
					
					// Only headers beginning with a quote are used. For "\"Reception\"
					// <sip:100@pbx>" the name Reception goes to PAIName, and the username parsed
					// from the whole header goes to PAIExtension.
					String PAI=null; try {PAI = LinphoneManager.getRemoteParam(call).getCustomHeader("P-Asserted-Identity");} catch (Exception e) {}
					if (PAI != null && PAI.startsWith("\"")) {
						int sipIdx = 1;
						// Without a closing quote indexOf returns -1, substring throws, and the
						// outer catch skips caching.
						sipIdx = PAI.indexOf("\"", sipIdx);
						Log.d("PAIName.put: "+call.getRemoteAddress().asStringUriOnly()+" | "+PAI.substring(1, sipIdx));
						PAIName.put(call.getRemoteAddress().asStringUriOnly(), PAI.substring(1, sipIdx));
						PAIExtension.put(call.getRemoteAddress().asStringUriOnly(), LinphoneUtils.getUsernameFromAddress(PAI));
					}
					
				}
			}
			catch(Exception e){ e.printStackTrace(); }
			
			// lastUpdateStatus marks when the state last changed, not every repeat of the same
			// state.
			if(state!=lastState)
				lastUpdateStatus=SystemClock.elapsedRealtime();
			lastState = state;
			
			// On these states the UI thread refreshes in-call actions on StreamsRunning and
			// selects the dialer tab for incoming or outgoing ringing.
			if (state == LinphoneCall.State.StreamsRunning || state == LinphoneCall.State.Paused || state==State.OutgoingInit || state==State.CallReleased || state == State.IncomingReceived || state == State.OutgoingRinging || state == State.OutgoingProgress) {
				timePoint = System.currentTimeMillis();
				
				mHandler.post(new Runnable() {
					public void run() {
						if(state == LinphoneCall.State.StreamsRunning ){
							try {
								enableAndRefreshInCallActions();
							} catch (Exception e) {}
						}
						try {
							if(state == LinphoneCall.State.IncomingReceived || state == LinphoneCall.State.OutgoingRinging)
								LinphoneActivity.instance().diallerSelect();
						} catch (Exception e) {e.printStackTrace();}
					}
				});
			}
			
			
	        // && binds tighter than ||, so OutgoingEarlyMedia selects the dialer tab on its own,
	        // and StreamsRunning does so only right after Connected.
	        if(previousState == LinphoneCall.State.Connected && state == LinphoneCall.State.StreamsRunning || state== LinphoneCall.State.OutgoingEarlyMedia)
	        	mHandler.post(new Runnable() {public void run() { LinphoneActivity.instance().diallerSelect(); }});
	        
			android.util.Log.i("video_test", "getVideoDirection_: "+LinphoneManager.getLocalParam(call).getVideoDirection());
			android.util.Log.i("video_test", "isVideoEnable_: "+LinphoneManager.getLocalParam(call).getVideoEnabled());
			
			try{
				android.util.Log.i("video_test", "getVideoDirectionRemote_: "+LinphoneManager.getRemoteParam(call).getVideoDirection());
				android.util.Log.i("video_test", "isVideoEnableRemote_: "+LinphoneManager.getRemoteParam(call).getVideoEnabled());
			}
			catch(Exception e){}
			
			
			// A re-INVITE from the remote side, handled differently in each video mode; paging
			// streams never get here.
			if(state == LinphoneCall.State.CallUpdatedByRemote && !(call instanceof ListenerPaginStream)) {
				
				
				// New video mode accepts at once. Video stays on only if the core and the remote
				// side both enable it. The local direction stays SendRecv if it was sending,
				// otherwise it becomes RecvOnly.
				if(LinphoneActivity.isNewVideoCallMode()){
					boolean videoEnable = LinphoneManager.getLc().isVideoEnabled();
					boolean remoteVideo = LinphoneManager.getRemoteParam(call).getVideoEnabled();
					LinphoneCallParams localParam = LinphoneManager.getLocalParam(call);
					LinphoneCore.MediaDirection cdir=localParam.getVideoDirection();
					
					// For example, a local SendOnly stream and a remote offer with video become
					// SendRecv; a local RecvOnly stays RecvOnly.
					if(videoEnable && remoteVideo){
						localParam.setVideoEnabled(true);
						if(cdir==MediaDirection.SendRecv || cdir==MediaDirection.SendOnly)
						localParam.setVideoDirection(MediaDirection.SendRecv);
						else {
							localParam.setVideoDirection(MediaDirection.RecvOnly);
						}
					}
					else localParam.setVideoEnabled(false);
					LinphoneManager.getLc().acceptCallUpdate(call, localParam);
				}
				else {
					// Legacy mode asks the user when the remote side adds video that is off
					// locally, outside a conference. Other updates are not answered here.
					boolean remoteVideo =LinphoneManager.getRemoteParam(call).getVideoEnabled();
					boolean localVideo=LinphoneManager.getVideoEnabledLocal(call);
					
					if(remoteVideo && !localVideo && !LinphoneManager.getLc().isInConference() && remoteVideo){
						mHandler.post(new Runnable() {
							public void run() {
								showAcceptCallUpdateDialog();
								// The CountDownTimer declines automatically after
								// MILLIS_BEFORE_DENYING_CALL_UPDATE; the 1000 ms tick does
								// nothing.
								timer = new CountDownTimer(MILLIS_BEFORE_DENYING_CALL_UPDATE, 1000) {
									public void onTick(long millisUntilFinished) {
									}
									public void onFinish() {
										acceptCallUpdate(false);
									}
								}.start();
							}
						});
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
		
		// Auto-answer: an incoming call whose Call-Info header has an answer-after parameter is
		// answered after that many seconds, at least 500 ms.
		if(!(call instanceof ListenerPaginStream) && state == LinphoneCall.State.IncomingReceived) {
			String headerCallInfo=null; 
			try {headerCallInfo = LinphoneManager.getRemoteParam(call).getCustomHeader("Call-Info");}
			catch(Exception e){e.printStackTrace();}
			if(headerCallInfo!=null && headerCallInfo.contains("answer-after")){
				// For "<sip:x>;answer-after=3" the parts split on ';', and the part
				// "answer-after=3" gives a delay of 3000 ms.
				String[] dataList = headerCallInfo.split(";");
				long delay = 0;
				for(String data:dataList){
					if(data.contains("answer-after")){
						// without a readable number of seconds the call is answered at once
						try {delay=Long.parseLong(data.split("=")[1])*1000;}
						catch(Exception e){e.printStackTrace();}
						break;
					}
				}
				
				// When the header names a particular gateway URI and contains "force", the call is
				// answered even during another call.
				if(headerCallInfo.contains("sip:wildixgw") && headerCallInfo.contains("force")){
					answerDelay(call, delay);
				}
				else if(!LinphoneManager.isRunningActiveCall()){
					// Otherwise auto-answer happens only when no active call is running.
					answerDelay(call, delay);
				}
				
			}
		}
		
		// A finished SIP call drops its cached header values and closes any open video request
		// dialog.
		if(!(call instanceof ListenerPaginStream) && (state== LinphoneCall.State.Error ||  state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased) ){
			PAIName.remove(call.getRemoteAddress().asStringUriOnly());
			unlockButtonMap.remove(call.getRemoteAddress().asStringUriOnly());
			PAIExtension.remove(call.getRemoteAddress().asStringUriOnly());
			videoAvatarMap.remove(call.getRemoteAddress().asStringUriOnly());
			
			// The dialog is dismissed on the UI thread and re-checked there, since it may have
			// gone in the meantime.
			if (callUpdateDialog != null) try { mHandler.post(new Runnable() { public void run() { if(callUpdateDialog!=null)callUpdateDialog.dismiss(); }});} catch (Exception e) {e.printStackTrace();}
		}
		
		// With no SIP calls left, the first paging stream still marked incoming is answered
		// automatically, so its audio becomes audible.
		if(LinphoneManager.getCallsNbLp()<=0 && LinphoneManager.getInstance().getListenerPagingsAlive().size()>=0) {
			for(ListenerPaginStream stream: LinphoneManager.getInstance().getListenerPagingsAlive()){
				if(stream.isIncoming){
					answer(stream);
					break;
				}
			}
		}
		
		// For these states the call list, in-call actions and control visibility are refreshed on
		// the UI thread. Only settled states re-check the video view.
		if(state== LinphoneCall.State.StreamsRunning || state== LinphoneCall.State.Paused || state==State.OutgoingInit || state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased || state == State.IncomingReceived || state == State.OutgoingRinging || state == State.OutgoingProgress || state == State.OutgoingEarlyMedia ){
			mHandler.post(new Runnable() {
				public void run() {
					try {
						// Ringing and progress states skip the video check, because their media is
						// not settled yet.
						if(state== LinphoneCall.State.StreamsRunning || state== LinphoneCall.State.Paused || state==LinphoneCall.State.CallReleased || state==LinphoneCall.State.CallEnd){
							updateStatusVideoCall();
						}
						refreshCallList(getResources());
						refreshInCallActions();
						resetControlsHidingCallBack(true);
					} catch (Exception e) { e.printStackTrace(); }
				}
			});
		}
		// Pending actions are replayed after the UI refresh has been posted.
		pauseAnswerIfFlag(state);
		// Stored last, so every check above compared against the previous event.
		previousState=state;
	}
	/**
	 * Answers a call after the delay, clamped to at least 500 ms; for example 0 ms becomes 500 ms.
	 * The call is answered even if the user already acted, unless its state prevents it.
	 */
	private void answerDelay(final LinphoneCall call, long delay){
		if(delay<500)
			delay=500;
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				answer(call);
				
			}
		}, delay);
	}
	

	
	/**
	 * Copies the text and cursor from elsewhere into the field; the cursor must be within the new
	 * text's length.
	 */
	public void setEditableNumber(Editable text, int cursorPos){
		mAddress.setText(text);
		mAddress.setSelection(cursorPos);
	}
	/**
	 * Decides between audio and video view from the current call and sets the video button's
	 * checked look. Without a current call it always falls back to audio.
	 */
	private void updateStatusVideoCall(){
		// New video mode shows video when local and remote video are on, the call is
		// StreamsRunning and the local direction is neither Inactive nor Invalid. The button is
		// checked only while this side sends.
		if(LinphoneActivity.isNewVideoCallMode()){
			LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
			if(call!=null){
				boolean videoEnable =LinphoneManager.getVideoEnabledLocal(call);
				boolean remoteVideo=false;
				try {
				remoteVideo =LinphoneManager.getRemoteParam(call).getVideoEnabled();
				} catch (Exception e) {e.printStackTrace();}
				LinphoneCore.MediaDirection md=LinphoneManager.getLocalParam(call).getVideoDirection();
				// A RecvOnly direction still shows video but leaves the button unchecked.
				if(videoEnable && remoteVideo && call.getState() == LinphoneCall.State.StreamsRunning  && md!=LinphoneCore.MediaDirection.Inactive  && md!=LinphoneCore.MediaDirection.Invalid ){
					if(!videoViewActive)
						showVideoView();
					if(md==LinphoneCore.MediaDirection.SendOnly || md==LinphoneCore.MediaDirection.SendRecv)
						videoContainer.setBackgroundResource(R.drawable.circle_but_checked);
					else videoContainer.setBackgroundResource(R.drawable.circle_but);
				}
				else {
					if(videoViewActive)
						showAudioView();
					videoContainer.setBackgroundResource(R.drawable.circle_but);
				}
			}
			else {
				if(videoViewActive)
					showAudioView();
				videoContainer.setBackgroundResource(R.drawable.circle_but);
			}
		}
		else {
			// Legacy mode needs local and remote video and does not check the call state; an open
			// dialer keeps the audio view.
			LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
			if(call!=null){
				boolean videoEnable =LinphoneManager.getVideoEnabledLocal(call);
				boolean remoteVideo=false;
				try {
				remoteVideo =LinphoneManager.getRemoteParam(call).getVideoEnabled();
				} catch (Exception e) {e.printStackTrace();}
				if(videoEnable && remoteVideo){
					if(!videoViewActive && diallerBlock.getVisibility()!=View.VISIBLE)
						showVideoView();
					videoContainer.setBackgroundResource(R.drawable.circle_but_checked);
				}
				else {
					if(videoViewActive)
						showAudioView();
					videoContainer.setBackgroundResource(R.drawable.circle_but);
				}
			}
			else {
				if(videoViewActive)
					showAudioView();
				videoContainer.setBackgroundResource(R.drawable.circle_but);
			}
		}
	}
	/**
	 * Refreshes slides and actions on the UI thread when a paging stream starts ringing, because
	 * no SIP state change reports it.
	 */
	public void incomingPaginStream(){
		mHandler.post(new Runnable() {
		public void run() {
			try {
				refreshCallList(getResources());
				refreshInCallActions();
			} catch (Exception e) { e.printStackTrace(); }
		}
		});
	}
	
	/**
	 * Treats the video request like an incoming event in the service, selects the dialer tab and
	 * shows the accept dialog, also over the lock screen.
	 */
	private void showAcceptCallUpdateDialog() {
		try {
			LinphoneService.instance().onIncomingReceived();
			LinphoneActivity.instance().diallerSelect();
			callUpdateDialog = new AcceptCallUpdateDialog(getActivity());
			callUpdateDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			callUpdateDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken) {
	}

	/**
	 * Translucent full-screen dialog for a remote video request. Yes accepts video. No and a tap
	 * on the background both decline. Each choice dismisses the dialog.
	 */
	@SuppressLint("ValidFragment")
	class AcceptCallUpdateDialog extends Dialog implements View.OnClickListener {
		public AcceptCallUpdateDialog(Context context) {
			// The title bar must be removed before the content view is set in onCreate.
			super(context, android.R.style.Theme_Translucent);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.accept_call_update_dialog);
			
			((TextView) findViewById(R.id.title)).setText(R.string.call_update_title);
			
			// A tap outside the buttons counts as a refusal.
			View backGroundFon=findViewById(R.id.backGroundFon);
			backGroundFon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("Call Update Denied");
					acceptCallUpdate(false);
					dismiss();
				}
			});
			
			View yes = findViewById(R.id.yes);
			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("Call Update Accepted");
					acceptCallUpdate(true);
					dismiss();
				}
			});
			
			View no = findViewById(R.id.no);
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("Call Update Denied");
					acceptCallUpdate(false);
					dismiss();
				}
			});
			
			LinphoneActivity.recalcSizes(findViewById(R.id.mainTop));
		}
		@Override
		public void onClick(View v) {
			
		}
	}

	/**
	 * Re-publishes the instance. The first resume does the full setup: marks the UI visible in
	 * preferences, picks the control mode, registers the core and avatar listeners, refreshes the
	 * slides and sets focus. Later resumes only go back to the dialer or show the call gallery.
	 */
	@Override
	public void onResume() {
		instance = this;
		super.onResume();
		if(!isFirstStart){
			if(LinphoneManager.getCallsNb()<=0){
				goBackToDialer();
			}
			else {
				try {LinphoneActivity.instance().showGalleryCalls();} 
				catch (Exception e) {e.printStackTrace();}
			}
		}
		else {
			isFirstStart=false;
			// A "visible" flag is written to the default shared preferences.
			try{
		        
		        	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(LinphoneActivity.instance());
		            SharedPreferences.Editor editor = sharedPrefs.edit();
		            editor.putBoolean("visible",true);
		            editor.commit();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// With no calls, video is considered off.
			LinphoneCore lc = LinphoneManager.getLc();
	        int callsnb=LinphoneManager.getCallsNbLp();
	        if (callsnb== 0) {
	            isVideoEnabled=false;
	        } else {
	        	LinphoneCall call = lc.getCurrentCall();
	        	// Audio-only, camera-off or pausing calls get pinned controls; a live video call
	        	// gets the auto-hiding controls.
	        	if(call!=null && (!LinphoneManager.getVideoEnabledLocal(call) || !call.cameraEnabled() || call.getState() == LinphoneCall.State.Paused || call.getState() == LinphoneCall.State.Pausing)) {
	        		setCallControlsVisibleAndRemoveCallbacks();
	        	} 
	        	else if(call != null && LinphoneManager.getVideoEnabledLocal(call) && call.cameraEnabled()) {
	        		displayVideoCallControlsIfHidden(false);
	        	}
	        	else {
	        		setCallControlsVisibleAndRemoveCallbacks();
	        	}
	        }
	        updateStatusVideoCall();

			// Registered only on the first resume; onDestroy removes it.
			LinphoneManager.addListener(this);
			try {refreshCallList(getResources());} catch (Exception e) { e.printStackTrace(); }
			LinphoneManager.getPBX().setAvatarUpdateListener(this);
			if(LinphoneManager.getCallsNb()<=0){
				goBackToDialer();
			}
			else {
				try {LinphoneActivity.instance().showGalleryCalls();} 
				catch (Exception e) {e.printStackTrace();}
			}
			
			updateCallType();
			// Focus goes to this number field when the call gallery shows, otherwise to the
			// new-call screen's field.
			try {
				if(LinphoneActivity.instance().isGalleryCallsVisible())
					mAddress.requestFocus();
				else
					NewCallFragment.setNumberFieldFocus();
			}
			catch (Exception e) {e.printStackTrace();}
		}
	}

	@Override
	public void onPause() {
        super.onPause();
	}
	/**
	 * Tears down in order: clears the instance, cancels the hide callback and every slide's
	 * snapshot timer, removes the core and avatar listeners, sets presence back to online,
	 * unregisters the headset receiver and unbinds the view tree. Handlers are set to null last,
	 * and later posts check for null.
	 */
	@Override
	public void onDestroy() {
		instance = null;
        // The hide callback is removed before the handlers are set to null.
        if (mControlsHandler != null && mControls != null) {
            mControlsHandler.removeCallbacks(mControls);
        }
        mControls=null;
		try {
		// the camera snapshots of the slides stop with the screen
		for(int i = 0; i < mContainer.getViewPager().getChildCount(); i++){
			Object tag = mContainer.getViewPager().getChildAt(i).findViewById(R.id.contactPicture).getTag();
			if(tag instanceof Timer)
				((Timer)tag).cancel();
		}
        LinphoneManager.removeListener(this);
		LinphoneManager.getPBX().setAvatarUpdateListener(null);
		
		LinphoneManager.getInstance().changeStatusToOnline();

        if (mControlsHandler != null && mControls != null) {
            mControlsHandler.removeCallbacks(mControls);
        }
		// Unregistered from the application context it was registered on.
		getActivity().getApplicationContext().unregisterReceiver(mReceiver);
		unbindDrawables(globalView.findViewById(R.id.topLayout));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The snapshot timer task keeps its own handler reference because these fields are cleared
		// here.
		mControls=null; mControlsHandler=null; mHandler=null;
		super.onDestroy();
		System.gc();
	}
	/**
	 * Walks the view tree. It detaches background drawable callbacks, drops ImageView click
	 * listeners and empties every ViewGroup. AdapterViews are skipped because they do not support
	 * removeAllViews.
	 */
	private void unbindDrawables(View view) { 
	    if (view.getBackground() != null) { 
	        view.getBackground().setCallback(null); 
	    } 
	    if (  view instanceof ImageView) {
	    	view.setOnClickListener(null);
	    }
	    // Children are unbound before their parent is emptied.
	    if (view instanceof ViewGroup &&  !(view instanceof AdapterView)) { 
	        for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) { 
	            unbindDrawables(((ViewGroup)view).getChildAt(i)); 
	        } 
	        ((ViewGroup)view).removeAllViews(); 
	    } 
	    else {
			return;
	    }
	} 
	public void bindAudioFragment(AudioCallFragment fragment) {
		audioCallFragment = fragment;
	}

	public void bindVideoFragment(VideoCallFragment fragment) {
		videoCallFragment = fragment;
	}



	/**
	 *
	 * Update the slide of one call
	 *
	 */
	private void displayCall(Resources resources, final LinphoneCall call, int ncall,  Boolean isBottom){
		// Fills the slide at position ncall for one call. It returns when there is no adapter or
		// the pager has fewer children than needed.
		if(slidePAdapter==null || mContainer.getViewPager().getChildCount()<=ncall)
			return;
		
		// The slide is found by child index, so slide order follows the order in which children
		// were attached.
		View child=mContainer.getViewPager().getChildAt(ncall);
		if(child!=null){
			float numberNameSize = ((TextView)child.findViewById(R.id.call_quality_value)).getTextSize();
			View gv=child.findViewById(R.id.global_view);
			// setCount hides the last slide's content, so it is made visible again once a call
			// fills it.
			if(gv.getVisibility()!=View.VISIBLE)
				child.findViewById(R.id.global_view).setVisibility(View.VISIBLE);
			// The call stored as the slide tag is what hangUp, fastAnswer and setTabNum read back.
			child.setTag(call);
			// A paging stream shows a generic picture, its group name, no number and no status,
			// plus a running timer.
			if(call instanceof ListenerPaginStream){
				ImageView contactPicture=(ImageView)child.findViewById(R.id.contactPicture);
				contactPicture.setImageResource(R.drawable.unknown_small);
				
				AddressText contactName = (AddressText) child.findViewById(R.id.avatarContactName);
				contactName.setTextSize(numberNameSize);
				contactName.setText(((ListenerPaginStream)call).groupName);
				
				TextView contactNumber= (TextView) child.findViewById(R.id.avatarContactNumber);
				contactNumber.setText("");
				contactNumber.setTextSize(numberNameSize);
				
				View callStatus = child.findViewById(R.id.callStatus);
				if(callStatus.getVisibility() != View.INVISIBLE)
					callStatus.setVisibility(View.INVISIBLE);
				// Returns early, so none of the SIP-only avatar and name logic runs for streams.
				registerCallDurationTimer(child, call);
				return;
			}
			// The Caller-Image header, when present and parseable, replaces the picture found for
			// the local contact.
			String callerImage=null; try{callerImage = LinphoneManager.getRemoteParam(call).getCustomHeader("Caller-Image");}catch(Exception e){e.printStackTrace();}
			String videoAvatar =null;
			try{
	        	videoAvatar = LinphoneManager.getRemoteParam(call).getCustomHeader("Camera");
	        } catch(Exception e){e.printStackTrace();}
			// A Camera header is cached per remote URI. A later update without it reuses the
			// cached URL, so the camera avatar survives re-INVITEs.
			try{
				if(videoAvatar==null)
	        		videoAvatar = videoAvatarMap.get(call.getRemoteAddress().asStringUriOnly());
	        	else videoAvatarMap.put(call.getRemoteAddress().asStringUriOnly(), videoAvatar);
	        } catch(Exception e){e.printStackTrace();}
			Log.i("Camera: "+videoAvatar);
			LinphoneAddress lAddress = call.getRemoteAddress();
			final String sipUri = lAddress.asStringUriOnly();
			// PausedByRemote and Pausing also count as paused for the status overlay.
			Boolean callPaused = (call.getState() == LinphoneCall.State.Paused || call.getState() == LinphoneCall.State.PausedByRemote || call.getState() == LinphoneCall.State.Pausing);
			Uri pictureUri; 
			// The local contact lookup also sets the address's display name when a contact
			// matches.
			pictureUri = LinphoneUtils.findUriPictureOfContactAndSetDisplayName(lAddress, child.getContext().getContentResolver());
			// The parse is inside a try, so a failure keeps the URI from the contact lookup.
			try{
				pictureUri=Uri.parse(callerImage);
			}catch(Exception e){}
			// The picture is resolved and the camera snapshot timer started before the name is
			// set.
			displayOrHideContactPicture(child, pictureUri, false, lAddress.asStringUriOnly(), call, videoAvatar);
			AddressText contactName = (AddressText) child.findViewById(R.id.avatarContactName);
			contactName.setTextSize(numberNameSize);
			registerCallDurationTimer(child, call);
			// A cached P-Asserted-Identity name overrides the display name from the contact or the
			// signaling.
			if(PAIName.get(call.getRemoteAddress().asStringUriOnly())!=null  && !PAIName.get(call.getRemoteAddress().asStringUriOnly()).isEmpty()){
				Log.d("PAIName.get: "+call.getRemoteAddress().asStringUriOnly()+" | "+PAIName.get(call.getRemoteAddress().asStringUriOnly()));
				lAddress.setDisplayName(PAIName.get(call.getRemoteAddress().asStringUriOnly()));	
			}
			// The PAI username, when known, is used both as the fallback for the name and as the
			// number shown.
			String extPai = PAIExtension.get(call.getRemoteAddress().asStringUriOnly());
			String sipUri_= extPai!=null?extPai:sipUri;
			setContactName(contactName, lAddress, sipUri_, resources);
			
			TextView contactNumber= (TextView) child.findViewById(R.id.avatarContactNumber);
			contactNumber.setTextSize(numberNameSize);
			// Without a PAI username, the username from the remote URI is shown.
			if(extPai!=null)
				contactNumber.setText(extPai);
			else contactNumber.setText(LinphoneUtils.getUsernameFromAddress(sipUri));
			// The big avatar is used only with exactly one call in both counts and a camera URL
			// for it.
			boolean isActiveBigAvatar=LinphoneManager.getCallsNb()==1 && LinphoneManager.getCallsNbLp()==1 && videoAvatar!=null;
			
			// The big avatar's name and number copy the slide's text; otherwise the big avatar is
			// hidden and blanked.
			if(isActiveBigAvatar){
				avatarContactNumber.setText(contactNumber.getText());
				avatarContactName.setText(contactName.getText());
			}
			else {
				if (bigAvatarContainer.getVisibility() !=View.INVISIBLE) {
					bigAvatarContainer.setVisibility(View.INVISIBLE);
					this.contactPicture.setImageBitmap(null);
				}	
				avatarContactNumber.setText("");
				avatarContactName.setText("");
			}
			
			// When the name just repeats the number, the number line is hidden on the slide and on
			// the big avatar.
			if(contactName.getText().toString().equals(contactNumber.getText().toString())){
				if(isActiveBigAvatar)
					avatarContactNumber.setVisibility(View.INVISIBLE);
				contactNumber.setVisibility(View.INVISIBLE);
			}
			else {
				if(isActiveBigAvatar)
					avatarContactNumber.setVisibility(View.VISIBLE);
				contactNumber.setVisibility(View.VISIBLE);
			}
			
			// The status overlay shows for any of the three paused states and hides otherwise.
			View callStatus = child.findViewById(R.id.callStatus);
			if (callPaused) {
				if(callStatus.getVisibility() != View.VISIBLE)
					callStatus.setVisibility(View.VISIBLE);
			} else {
				if(callStatus.getVisibility() != View.INVISIBLE)
					callStatus.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Chooses the slide name. It uses the address's display name, then the roster name for the
	 * URI. Without either it shows the username or the full URI, according to a resource flag. An
	 * empty display name with no roster entry is not null, so empty text is shown.
	 */
	private void setContactName(TextView callView, LinphoneAddress lAddress, String sipUri, Resources resources) {
		String displayName = lAddress.getDisplayName();
		Log.d("displayName: "+displayName);
		// The roster is consulted only when the signaling gave no name.
		if (displayName == null || displayName.isEmpty()) {
		    String dname = LinphoneManager.getInstance().getRosterName(lAddress.asStringUriOnly());
		    if (dname != null)
		        displayName = dname;
		}
		Log.d("displayName: "+displayName);
		if (displayName == null) {
			// The username alone is shown only if the resource flag asks for it and the value is a
			// SIP address; anything else is shown verbatim.
			if (resources.getBoolean(R.bool.only_display_username_if_unknown) && LinphoneUtils.isSipAddress(sipUri)) {
				callView.setText(LinphoneUtils.getUsernameFromAddress(sipUri));
			} else {
				callView.setText(sipUri);
			}
		} else {
			callView.setText(displayName);
		}
	}

	/**
	 * Resolves and shows the slide picture, and starts the camera snapshot timer when a Camera URL
	 * exists. Any previous timer on the picture is cancelled first, so one slide never runs two.
	 * All failures are caught.
	 */
	private void displayOrHideContactPicture(final View callView, Uri picUri, boolean hide, final String address, final LinphoneCall call, final String videoAvatar) {
		try {
			final ImageView contactPicture=(ImageView) callView.findViewById(R.id.contactPicture);
			
			// The big avatar is hidden when the call is not ringing, connected or running, when
			// there is no camera URL, or when video is showing.
			if (bigAvatarContainer.getVisibility() !=View.INVISIBLE && (call.getState()!=State.IncomingReceived && call.getState()!=State.Connected && call.getState() != State.StreamsRunning || videoAvatar==null || videoViewActive)) {
				this.contactPicture.setImageBitmap(null);
				bigAvatarContainer.setVisibility(View.INVISIBLE);
			}
			
			// The slide's previous snapshot timer is stopped before a new one may be started.
			Object tag=contactPicture.getTag();
			if(tag!=null && tag instanceof Timer){
				((Timer)tag).cancel();
			}

			// hide is always false from displayCall, so the slide is made visible.
			callView.setVisibility(hide?View.INVISIBLE:View.VISIBLE);
			final String extPai = PAIExtension.get(call.getRemoteAddress().asStringUriOnly());
			// With a PAI username, a local contact matching that username and the call's domain
			// replaces the picture when its URI is a content: URI.
			if(extPai!=null){
				try {
					String domain = call.getRemoteAddress().getDomain();
					
					ContentResolver cr=callView.getContext().getContentResolver();
					ContactHelper helper = new ContactHelper(extPai, domain, cr);
					boolean isExists = helper.query();
					if(isExists){
						Uri url = helper.getUri();
						if(url!=null && url.toString().toLowerCase().startsWith("content:"))
							picUri = url;
					}
				} catch (Exception e) {e.printStackTrace();}
			}
			final Uri pictureUri = picUri;
			Bitmap avImage = null;
			// A cached avatar is looked up only when there is no PAI username or it equals the URI
			// username, so a cached avatar never shows under another identity.
			if(extPai==null || extPai.equals(LinphoneUtils.getUsernameFromAddress(address)))
				avImage=PbxHelper.getAvatarCache(globalView.getContext(), LinphoneUtils.getUsernameFromAddress(address));
			
			// No picture URI, or no address: the cached avatar is used if there is one, otherwise
			// the default avatar.
			if (pictureUri == null) {
				if(avImage!=null)
					contactPicture.setImageBitmap(avImage);
				else contactPicture.setImageResource(R.drawable.avatar);
			} else if(address==null){
				if(avImage!=null)
					contactPicture.setImageBitmap(avImage);
				else contactPicture.setImageResource(R.drawable.avatar);
			} else {
				// For username 201 the suffix is "/201.png". A picture URL with that suffix uses
				// the cached avatar unless the cache says it needs an update.
				String extension = LinphoneUtils.getUsernameFromAddress(address);
				String endUrl = ("/"+extension+".png").toLowerCase();
				String url = pictureUri.toString().toLowerCase();
				if (avImage!=null && url.endsWith(endUrl) && !PbxHelper.isNeedUpdateAvatar(getContext(), address)) {
					if(avImage!=null)
						contactPicture.setImageBitmap(avImage);
				} else if(url.startsWith("content:")){
					// Content URIs go straight to the helper on this thread, with the small
					// unknown image as fallback.
					LinphoneUtils.setImagePictureFromUri(callView.getContext(), contactPicture, pictureUri, R.drawable.unknown_small, extPai);
				} else if(pictureUri!=null && extPai==null || (pictureUri!=null && extPai!=null && url.endsWith(extPai+".png"))){
					final String extPai_=extPai; 
					// The PAI username is copied to a final local for use inside the thread.
					new Thread(new Runnable() {public void run() {
						
						LinphoneUtils.setImagePictureFromUri(callView.getContext(), contactPicture, pictureUri, R.drawable.unknown_small, extPai_);
					}}).start();
				}
				// Snapshots run only while the call rings, connects or streams and no video view
				// is showing; the block below implements this.
				if(videoAvatar!=null && (call.getState()==State.IncomingReceived || call.getState()==State.Connected || call.getState() == State.StreamsRunning) && !videoViewActive){
				// periodically refresh the camera snapshot shown as avatar
				Timer timer = new Timer();
				// The task is scheduled at once and then every AVATAR_VIDEO_RATE ms. Each tick
				// starts a download thread, so slow downloads can overlap.
				timer.schedule(new TimerTask() {
					LinphoneCall call_=call;
					Handler handler=mHandler; // onDestroy clears the field
					// Start time of the newest frame shown. A download that started earlier but
					// finished later is dropped: a frame started at 1000 ms is ignored once one
					// started at 1667 ms has been shown.
					long lastFrameTime=0;
					@Override
					public void run() {
						// When the call leaves the allowed states or video starts, the big avatar
						// is cleared on the UI thread and the task cancels itself.
						if(call_.getState()!=State.IncomingReceived && call_.getState()!=State.Connected && call_.getState() != State.StreamsRunning || videoViewActive){
							handler.post(new Runnable() {
								public void run() {
									if (bigAvatarContainer.getVisibility() !=View.INVISIBLE) {
										InCallFragment.this.contactPicture.setImageBitmap(null);
										bigAvatarContainer.setVisibility(View.INVISIBLE);
									}
								}
							});
							cancel();
							return;
						}
						// The download runs off the Timer thread, so one slow snapshot does not
						// delay the next tick.
						new Thread(new Runnable() {
							long startFrameTime = 0;
				    		public void run() {
				    			// Recorded when the download starts; the UI post compares it
				    			// against lastFrameTime.
				    			startFrameTime = System.currentTimeMillis();
								
								// A null image, meaning a failed download, posts nothing and
								// leaves the previous frame.
								final Bitmap image = PbxHelper.downloadAvatar(videoAvatar);
				            	if(image!=null)
				            		handler.post(new Runnable() {
										public void run() {
											// Stale frames are discarded before they touch the
											// views.
											if(startFrameTime<lastFrameTime)
												return;
											try {
												// The big avatar shows the frame only with exactly
												// one call in both counts, no video view and the
												// dialer closed.
												if((call_.getState()!=State.IncomingReceived && call_.getState()!=State.Connected && call_.getState() != State.StreamsRunning || LinphoneManager.getCallsNb()!=1 || LinphoneManager.getCallsNbLp()!=1 || videoViewActive)){
													if (bigAvatarContainer.getVisibility() !=View.INVISIBLE) {
														bigAvatarContainer.setVisibility(View.INVISIBLE);
														InCallFragment.this.contactPicture.setImageBitmap(null);
													}
												}
												else {
													InCallFragment.this.contactPicture.setImageBitmap(image);
													if (bigAvatarContainer.getVisibility() !=View.VISIBLE && diallerBlock.getVisibility()!=View.VISIBLE) {
														bigAvatarContainer.setVisibility(View.VISIBLE);
													}
												}
											} catch (Exception e) {e.printStackTrace();}
											// The slide's own picture also gets the frame, and
											// lastFrameTime advances only when it is shown.
											if((call_.getState()==State.IncomingReceived || call_.getState()==State.Connected || call_.getState() == State.StreamsRunning) && !videoViewActive){
												contactPicture.setImageBitmap(image);
												lastFrameTime=startFrameTime;
											}
									}});
				    		}}).start();
						}
				},0,AVATAR_VIDEO_RATE);
				// Storing the timer as the picture's tag lets the next displayOrHideContactPicture
				// and onDestroy cancel it.
				contactPicture.setTag(timer);
				}
			}
		} catch (Exception e) { e.printStackTrace();
		}
	}
	/**
	 * Called at every state change; ChronometerListener skips quality samples for 2000 ms
	 * afterwards.
	 */
	public static void updatesStreams(){
		timeUpdateStream=System.currentTimeMillis();
	}
	/**
	 * Sets up a slide's duration display. The chronometer base is set so it shows the call's
	 * duration. For example, 65 seconds sets the base 65000 ms back, and it shows 01:05. With zero
	 * duration the timer and quality views are hidden. A positive duration shows the timer after
	 * 500 ms.
	 */
	private void registerCallDurationTimer(final View v, final LinphoneCall call) {
		// getDuration is in whole seconds, hence the factor 1000 below.
		int callDuration = call.getDuration();
		final Chronometer timer = (Chronometer) v.findViewById(R.id.callTimer);

		// A slide without the timer view is an error, not something to skip.
		if (timer == null) throw new IllegalArgumentException("no callee_duration view found");
		// Zero or negative duration hides the timer and the quality line.
		if(callDuration<=0) {
			// A hidden Chronometer does not tick (API 24+), so its listener never shows it: look again in a second
			if(call.getState() == State.StreamsRunning)
				mHandler.postDelayed(new Runnable() { public void run() { if(v.getTag() == call && call.getState() == State.StreamsRunning) registerCallDurationTimer(v, call); } }, 1100);
			if(timer.getVisibility() != View.INVISIBLE)
				timer.setVisibility(View.INVISIBLE);
			TextView callQuality = (TextView) v.findViewById(R.id.call_quality_value);
			if(callQuality.getVisibility() != View.GONE)
				callQuality.setVisibility(View.GONE);
		}
		else {
			// The previous delayed show for this timer is removed, so repeated refreshes post only
			// one.
			try {
				mHandler.removeCallbacks((Runnable) timer.getTag());
			} catch (Exception e) {}
			
			try {
				// The runnable is kept as the timer's tag, so the next call can remove it.
				Runnable showTimerRun = new Runnable() {
					@Override
					public void run() {
						if(timer.getVisibility() != View.VISIBLE)
							timer.setVisibility(View.VISIBLE);
					}
				};
				mHandler.postDelayed(showTimerRun, 500);
				timer.setTag(showTimerRun);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
		// A fresh listener is installed on every refresh, replacing the one from the previous call
		// on this slide.
		timer.setOnChronometerTickListener(new ChronometerListener(v, call));
		timer.setBase(SystemClock.elapsedRealtime() - 1000 * callDuration);
		// The chronometer runs once there is duration, or during StreamsRunning and early media.
		// Otherwise it is stopped, which also stops its tick listener.
		if (callDuration != 0 || call.getState() == State.StreamsRunning || call.getState() == State.OutgoingEarlyMedia || call.getState() == State.CallIncomingEarlyMedia ) {
			timer.start();
		} else {
			timer.stop();
		}
	}
	/**
	 * Per-second tick for a slide. It samples call quality into a rolling window, shows the timer
	 * once the call has duration, and shows the HD label while G722 is in use. Failures on a tick
	 * are caught and the next tick tries again.
	 */
	class ChronometerListener implements OnChronometerTickListener {
        View callView;
        LinphoneCall call;
		ChronometerListener(View v, LinphoneCall c) {callView=v; call=c;}
		@Override
		public void onChronometerTick(Chronometer chronometer) {
			try {
				TextView callQuality = (TextView) callView.findViewById(R.id.call_quality_value);
				
				// Windows are per call in a static map shared by all slides.
				List<Float> averageQualityList=averageQualityMap.get(call);
				
				if(averageQualityList==null)
					averageQualityList=new ArrayList<Float>();

				// Samples are taken only after 3 seconds of call and 2 seconds after the last
				// state change, so setup and transition dips are left out.
				if(call.getDuration()>3 && System.currentTimeMillis()-timeUpdateStream>2000){
					averageQualityList.add(call.getCurrentQuality());
					// The window keeps the last 15 samples, dropping the oldest.
					if(averageQualityList.size()>15)
						averageQualityList.remove(0);
					averageQualityMap.put(call, averageQualityList);
				}
				// An empty window gives 0/0, which is NaN; NaN cast to int is 0, so the value
				// shown is 0%.
				float avQuality=0;
				for(Float quality:averageQualityList)
					avQuality+=quality;
				avQuality/=averageQualityList.size();
				// Maps the average to a percentage: an average of 4.0 gives (int)(33)=33, then
				// 33*5/2=82 with integer division. The result is clamped to 0..100.
				int quality = (int)(avQuality*8+1)*5/2;
				if(quality<0)
					quality=0;
				if(quality>100)
					quality=100;

				String strValue=getText(R.string.callquality)+" ";
				// Values under 60 are shown in red, the rest in blue.
				if(quality<60)
					strValue+="<font color='#EE0000'>" + String.valueOf(quality).concat("%")+"</font>";
					else strValue+="<font color='#003e69'>" + String.valueOf(quality).concat("%")+"</font>";
				callQuality.setText(Html.fromHtml(strValue));
				// The timer is shown only with positive duration and a call not yet released.
				Chronometer timer = (Chronometer) callView.findViewById(R.id.callTimer);
				if(call.getDuration()>0 && call.getState() != State.CallReleased) {
					if(timer.getVisibility() != View.VISIBLE)
						timer.setVisibility(View.VISIBLE);
				} else {
					if(timer.getVisibility() != View.INVISIBLE)
						timer.setVisibility(View.INVISIBLE);
				}

				
				// The codec read may throw for calls without current parameters; then the label is
				// hidden.
				PayloadType plt=null;
				try { plt = call.getCurrentParamsCopy().getUsedAudioCodec(); } catch (Exception e) {}
				// The HD label shows only while G722 is the audio codec and the call is neither
				// paused, released nor a paging stream. In every other case the quality view is
				// GONE.
				if(plt!=null && "g722".equals(plt.getMime().toLowerCase())  && call.getState() != LinphoneCall.State.Paused && !(call instanceof ListenerPaginStream)&& call.getState() != LinphoneCall.State.CallReleased) {
					if(callQuality.getVisibility() != View.VISIBLE)
						callQuality.setVisibility(View.VISIBLE);
					callQuality.setText(R.string.hd_state);
				} else {
					if(callQuality.getVisibility() != View.GONE)
						callQuality.setVisibility(View.GONE);
				}
				
				// The pager container is invalidated so the slide redraws with the new text.
				InCallFragment.this.mContainer.invalidate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Keeps the pager in step with the calls. With none left it returns to the dialer. Without an
	 * adapter one is created for the current count and fills itself in finishUpdate. With an
	 * unchanged count the slides are refilled directly, otherwise resized first. The video
	 * fragment is told to update afterwards.
	 */
	public void refreshCallList(Resources resources) {
		if(resources==null)
			return;
		
		// getCallsNb counts every call the manager knows, including paging streams, so each gets a
		// slide.
		if(LinphoneManager.getCallsNb()<=0){
			goBackToDialer();
		}
		else {
			// The adapter count equals the number of calls; setCount adds or removes slides from
			// the end.
			int countCalls=LinphoneManager.getCallsNb();
			ViewPager pager=mContainer.getViewPager();
			// A fresh adapter defers filling to its first finishUpdate through
			// setNeedFinishUpdate.
			if(slidePAdapter==null){
				if(slidePAdapter!=null && pager.getChildCount()>0)
					curCall=pager.getCurrentItem();
				 slidePAdapter=new GPagerAdapter ();
				 pager.setAdapter(slidePAdapter);
				 slidePAdapter.setCount(countCalls);
				 slidePAdapter.setNeedFinishUpdate();
				 slidePAdapter.notifyDataSetChanged();
			}
			else if(slidePAdapter.getCount()==countCalls){
				// Same count: only the slide contents change.
				callRefreshCallList(resources);
			}
			else {
				 // Resizing notifies the pager before the slides are refilled, so displayCall
				 // finds the right number of children.
				 slidePAdapter.setCount(countCalls);
				 slidePAdapter.notifyDataSetChanged();
				 callRefreshCallList(resources);
			}
			
			try {
				// The video fragment is refreshed on every list refresh.
				if(VideoCallFragment.getInstance()!=null)
					VideoCallFragment.getInstance().updateFragment();	
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	/**
	 * Fills each slide from the manager's calls by position. It selects the slide of the latest
	 * call that is running or outgoing and less than 3 seconds old, falling back to the current
	 * page. It then updates the controls through setTabNum and adjusts the layout for conferences.
	 */
	public void callRefreshCallList(Resources resources) {
		
		 int index=0;
		 ViewPager pager=mContainer.getViewPager();
		 Boolean isBottom=false;
		 // Starts from the current page, so without a new call the selection stays put.
		 int curCall=pager.getCurrentItem();
		 LinphoneCall[] calls = LinphoneManager.getCalls();
		 // Ignored calls keep their index, so slide positions always match positions in getCalls.
		 for(LinphoneCall call: calls){
			// An ignored call's slide is left as it was.
			if(!LinphoneManager.isIgnoreCall(call))
				displayCall(resources, call, index, isBottom);

        	// A running or outgoing call under 3 seconds old takes the selection, so a newly
        	// placed or answered call comes to the front; older calls don't steal it back.
        	if(call!=null && (LinphoneUtils.isCallRunning(call) || call.getState() == State.OutgoingRinging || call.getState() == State.OutgoingProgress || call.getState() == State.OutgoingInit)){
        		if(call.getDuration()<3)
				curCall=index;
        		isBottom=true;
        	}
			index++;
		}
		// The index is clamped to the last call.
		if(calls.length<=curCall)
			curCall=calls.length-1;
		try {
		if(pager.getCurrentItem()!=curCall)
			pager.setCurrentItem(curCall);
		// setTabNum runs even when the page did not change, so the pause tag and buttons always
		// match the selected slide.
		setTabNum(curCall);
		} catch (Exception e) {}
		
		// The side blocks are hidden during a conference and shown otherwise.
		View leftBlock = globalView.findViewById(R.id.leftBlock);
		View rightBlock = globalView.findViewById(R.id.rightBlock);

		// Entering a conference starts the blinking conference button once; it is detected by the
		// button having no animation yet.
		if (LinphoneManager.getLc().isInConference()) {
			if(leftBlock.getVisibility()!=View.GONE)
				leftBlock.setVisibility(View.GONE);
			if(rightBlock.getVisibility()!=View.GONE)
				rightBlock.setVisibility(View.GONE);
			
			if(conference.getAnimation()==null){//blinking
				Animation animation = AnimationUtils.loadAnimation(globalView.getContext(), R.anim.blinking);
				conference.startAnimation(animation);
				// The pager jumps to the first slide, or to the last when already on the first.
				int ci=pager.getCurrentItem();
				if(ci!=0)
					pager.setCurrentItem(0,false);
				else pager.setCurrentItem(pager.getChildCount()-1,false);
				
				if(mContainer.getVisibility()!=View.VISIBLE)
					mContainer.setVisibility(View.VISIBLE);
			}
		} else {
			// Leaving a conference stops the blinking, jumps the pager away and back to the same
			// page, and makes the container visible.
			if(conference.getAnimation()!=null){//blinking
				conference.clearAnimation();
				int ci=pager.getCurrentItem();
				if(ci!=0)
					 pager.setCurrentItem(0,false);
				else pager.setCurrentItem(pager.getChildCount()-1,false);
				// After the jump away, the pager returns to the page that was showing.
				pager.setCurrentItem(ci,false);
				
				if(mContainer.getVisibility()!=View.VISIBLE)
					mContainer.setVisibility(View.VISIBLE);
			}
			if(leftBlock.getVisibility()!=View.VISIBLE)
				leftBlock.setVisibility(View.VISIBLE);
			if(rightBlock.getVisibility()!=View.VISIBLE)
				rightBlock.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Avatar caches changed, so all slides are refilled on the UI thread; after onDestroy the
	 * handler is null and nothing is posted.
	 */
	@Override
	public void onAvatarUpdate() {
		if(mHandler!=null)
			mHandler.post(new Runnable() {
			public void run() {
				try {
					callRefreshCallList(getResources());
				} catch (Exception e) { e.printStackTrace(); }
			}
		});
	}
	
	/**
	 * Makes the slide at val the selected call. The call becomes the tag of pause, and every call
	 * button is enabled or disabled by that call's state. Unlock buttons follow the cached header.
	 * A paused call gets a blinking pause button after 500 ms, and a ringing call gets the
	 * incoming menu. Ignored calls leave everything as it was.
	 */
	public void setTabNum(final int val) {
		
		try {
			View child=mContainer.getViewPager().getChildAt(val);
			if(child!=null){
				
				
				// The slide's tag is the call displayCall stored; a non-call tag throws into the
				// outer catch.
				final LinphoneCall call = (LinphoneCall) child.getTag();
        	if(!LinphoneManager.isIgnoreCall(call)){

             // Almost every action reads the selected call from here.
             pause.setTag(call);
             // SIP calls get the full control set; paging streams get everything disabled in the
             // branch below.
             if(!(call instanceof ListenerPaginStream)){
	             LinphoneCall curCall = LinphoneManager.getLc().getCurrentCall();
	             // If the core's current call is ignored, it returns after the tag is set but
	             // before any button changes.
	             if(LinphoneManager.isIgnoreCall(curCall)) return;
	             
	     		 LinphoneCall[] calls = LinphoneManager.getCallsLp();
	     		 
	     		 // The base buttons are enabled for any SIP call; the containers below decide what
	     		 // can actually be pressed.
	     		 if(!micro.isEnabled()) micro.setEnabled(true);
	     		 if(!pause.isEnabled()) pause.setEnabled(true);
	     		 if(!dialer.isEnabled()) dialer.setEnabled(true);
	     		 if(!video.isEnabled()) video.setEnabled(true);
	     		 if(!conference.isEnabled()) conference.setEnabled(true);
	     		 if(!newCall.isEnabled()) newCall.setEnabled(true);
	     		 
	     		 // Paused, running or ringing calls allow pause, transfer, video and new call.
	     		 if(call.getState()==LinphoneCall.State.Paused ||
	     				 call.getState()==LinphoneCall.State.StreamsRunning ||
	     				 call.getState()==LinphoneCall.State.IncomingReceived){
	     			if(!pauseContainer.isEnabled()) pauseContainer.setEnabled(true);
	     			if(!transferContainer.isEnabled()) transferContainer.setEnabled(true);
	     			if(!videoContainer.isEnabled()) videoContainer.setEnabled(true);
	     			if(!newCallContainer.isEnabled()) newCallContainer.setEnabled(true);
	 			}
	 			else {
	 				// Calls in other states (dialing, connecting, ending) cannot be paused, take
	 				// video or start another call.
	 				if(pauseContainer.isEnabled()) pauseContainer.setEnabled(false);
	 				// Counts the other calls that are paused, running or ringing.
	 				int countActiveCall=0;
	 				for(LinphoneCall c_:calls){
	 					if(c_!=call && (c_.getState()==LinphoneCall.State.Paused || c_.getState()==LinphoneCall.State.StreamsRunning || c_.getState()==LinphoneCall.State.IncomingReceived))
	 						countActiveCall++;
	 				}
	 				// A dialing call may still be transferred when a blind-transfer source exists
	 				// and another call is active. This lets the user connect the source to a
	 				// destination that is still ringing.
	 				if(blindCallSrc!=null && countActiveCall>=1 && call.getState()==LinphoneCall.State.OutgoingRinging ){
	 					if(!transferContainer.isEnabled()) transferContainer.setEnabled(true);
	 				}
	 				else{
	 					if(transferContainer.isEnabled()) transferContainer.setEnabled(false);
	 				}
	 				if(videoContainer.isEnabled()) videoContainer.setEnabled(false);
	 				if(newCallContainer.isEnabled()) newCallContainer.setEnabled(false);
	 			}

	     		// Conference is offered only with at least two paused or running calls.
	     		LinphoneCall[] allCalls = LinphoneManager.getCallsLp();
	     		int activeCalls=0;
	     		for(LinphoneCall linphoneCall:allCalls){
	     			if(linphoneCall.getState() == LinphoneCall.State.Paused || linphoneCall.getState()==LinphoneCall.State.StreamsRunning)
	     				activeCalls++;
	     		}
	     		
	     		if(activeCalls<2){
	     			if(conferenceContainer.isEnabled()) 
	     				conferenceContainer.setEnabled(false);
	     		}
	     		else {
	     			if(!conferenceContainer.isEnabled())
	        			conferenceContainer.setEnabled(true);
	     		}
	     		
	     		 if(!microContainer.isEnabled()) microContainer.setEnabled(true);
	     		 
	     		 try {
	     			// The unlock buttons appear only when the remote side sent an Unlock-Button
	     			// value; both buttons carry the same DTMF string.
	     			String unlockButtonVal = unlockButtonMap.get(call.getRemoteAddress().asStringUriOnly());
	     			Log.i("unlockButton: "+ unlockButtonVal);
					if(unlockButtonVal!=null && !unlockButtonVal.isEmpty()){
						if(unlockContainer.getVisibility() != View.VISIBLE)
							unlockContainer.setVisibility(View.VISIBLE);
						if(unlockContainer2.getVisibility() != View.VISIBLE)
							unlockContainer2.setVisibility(View.VISIBLE);
						unlock.setTag(unlockButtonVal);
						unlock2.setTag(unlockButtonVal);
					}
					else {
						if(unlockContainer.getVisibility() != View.INVISIBLE)
							unlockContainer.setVisibility(View.INVISIBLE);
						if(unlockContainer2.getVisibility() != View.INVISIBLE)
							unlockContainer2.setVisibility(View.INVISIBLE);
						unlock.setTag(null);
						unlock2.setTag(null);
					}
				} catch (Exception e) {e.printStackTrace();}
             }
             else {
            	 // A paging stream has no unlock, mute, pause, video, conference or transfer;
            	 // every control is disabled.
            	 if(unlockContainer.getVisibility() != View.INVISIBLE)
            		 unlockContainer.setVisibility(View.INVISIBLE);
            	 if(unlockContainer2.getVisibility() != View.INVISIBLE)
            		 unlockContainer2.setVisibility(View.INVISIBLE);
            	unlock.setTag(null);
            	unlock2.setTag(null);
            	
            	
            	// The base buttons are disabled as well as their containers.
            	if(micro.isEnabled()) micro.setEnabled(false);
	     		if(pause.isEnabled()) pause.setEnabled(false);
	     		if(dialer.isEnabled()) dialer.setEnabled(false);
	     		if(video.isEnabled()) video.setEnabled(false);
	     		if(conference.isEnabled()) conference.setEnabled(false);
	     		if(newCall.isEnabled()) newCall.setEnabled(false);
	     		if(microContainer.isEnabled()) microContainer.setEnabled(false);
	     		if(pauseContainer.isEnabled()) pauseContainer.setEnabled(false);
	 			if(transferContainer.isEnabled()) transferContainer.setEnabled(false);
	 			if(videoContainer.isEnabled()) videoContainer.setEnabled(false);
	 		    if(conferenceContainer.isEnabled()) conferenceContainer.setEnabled(false);
             }

				// For a paused call the incoming menu is hidden and the blinking pause indicator
				// is applied after 500 ms.
				if(call.getState()==LinphoneCall.State.Paused){
					globalView.findViewById(R.id.menuIncoming).setVisibility(View.INVISIBLE);
					
					// The delayed runnable re-reads the slide's call and blinks only if it is
					// still paused, so a quick resume shows no stale indicator.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
			            	try{
			            		View child=mContainer.getViewPager().getChildAt(val);
			
			    	            LinphoneCall call = (LinphoneCall)child.getTag();
			    	            // A checked background plus blinking marks the paused state.
			    	            if(call.getState()==LinphoneCall.State.Paused){
								Animation animation = AnimationUtils.loadAnimation(globalView.getContext(), R.anim.blinking);
								pause.startAnimation(animation);
								pauseContainer.setBackgroundResource(R.drawable.circle_but_checked);
			    	            }
			            	}
		            	catch(Exception e){e.printStackTrace();}
						}
					}, 500);
				}
				else if(call.getState()==LinphoneCall.State.IncomingReceived){
					// The incoming menu is shown only while the dialer is closed; a paging stream
					// has no transfer button.
					if(diallerBlock.getVisibility()!=View.VISIBLE){
						globalView.findViewById(R.id.menuIncoming).setVisibility(View.VISIBLE);
						if(call instanceof ListenerPaginStream){
							globalView.findViewById(R.id.transferContainerIncall).setVisibility(View.GONE);
							globalView.findViewById(R.id.transferContainerIncallSpliter).setVisibility(View.GONE);
						}
						else{
							globalView.findViewById(R.id.transferContainerIncall).setVisibility(View.VISIBLE);
							globalView.findViewById(R.id.transferContainerIncallSpliter).setVisibility(View.VISIBLE);
						}
					}
					// The answer glyph follows the remote video offer: the video glyph for a
					// direction other than RecvOnly, Inactive or Invalid, otherwise the audio
					// glyph.
					TextView answerButView=(TextView) globalView.findViewById(R.id.answerButView);
					LinphoneCallParams remoteParams = LinphoneManager.getRemoteParam((LinphoneCall)pause.getTag());
					if(remoteParams!=null && remoteParams.getVideoEnabled()){
						LinphoneCore.MediaDirection direction=remoteParams.getVideoDirection();
						if(direction==LinphoneCore.MediaDirection.RecvOnly || direction==LinphoneCore.MediaDirection.Inactive || direction==LinphoneCore.MediaDirection.Invalid)
							answerButView.setText("\uf095");
						else answerButView.setText("\uf03d");
					}
					else answerButView.setText("\uf095");
					
					// The paused indicator is cleared for ringing calls.
					pause.clearAnimation();
					pauseContainer.setBackgroundResource(R.drawable.circle_but);
				}
				else{
					// Any other state hides the incoming menu and clears the paused indicator.
					globalView.findViewById(R.id.menuIncoming).setVisibility(View.INVISIBLE);
					pause.clearAnimation();
					pauseContainer.setBackgroundResource(R.drawable.circle_but);
				}
				
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pager adapter over a private list of slide views. instantiateItem attaches the first view
	 * with no parent, whatever the position. destroyItem never detaches, so slides stay in the
	 * container. Only setCount adds or removes them.
	 */
	private class GPagerAdapter extends PagerAdapter {
        /**
         * Owned slide views in attach order; index i is slide i for displayCall and setTabNum.
         */
        private ArrayList<View> views = new ArrayList<View>();
        /**
         * Container recorded by every adapter callback; setCount needs it before it can remove
         * views.
         */
        ViewGroup gContainer=null;
        /**
         * One-shot flag: the next finishUpdate selects curCall and fills all slides.
         */
        boolean isFinishUpdate=false;
        public void setNeedFinishUpdate(){
        	isFinishUpdate=true;
        }
        /**
         * Views still in the list keep their index; removed ones return POSITION_NONE, so the
         * pager drops them on notifyDataSetChanged.
         */
        @Override
		public int getItemPosition(Object object) {
			int index = views.indexOf (object);
			if(index==-1)
				index = POSITION_NONE;
				return index;
        }
        
        /**
         * Grows by inflating and sizing new slides, or shrinks by removing slides from the end.
         * Shrinking needs a known container, so before any callback the list cannot shrink. In
         * every case the last slide's content is set GONE until displayCall shows it again.
         */
        public void setCount(int val){
        	
        	
        	
        	// For example, going from 1 to 3 inflates two slides, which the pager attaches through
        	// instantiateItem.
        	if(views.size()<val){
        		for(int i=0, addCount=val-views.size(); i<addCount; i++){
        			
        			View view=inflater.inflate(R.layout.active_call_slide_tab, null, false);
        			LinphoneActivity.recalcSizes(view);
        			views.add(view);

        		}
        	}
        	else if(views.size()>val && gContainer!=null){
        		// Going from 3 to 1 hides and removes the last two slides, newest first.
        		int removeCount=views.size()-val;
        		if(removeCount>0)
        			views.get(views.size()-1).findViewById(R.id.global_view).setVisibility(View.INVISIBLE);
        		for(int i=0; i<removeCount; i++){
        			View v=views.get(views.size()-1);
        			v.setVisibility(View.INVISIBLE);
        			gContainer.removeView(v);
        			views.remove(views.size()-1);
        		}
        	}
        	// The last slide's content is always hidden here; displayCall makes it visible when a
        	// call fills that slide.
        	if(views.size()>0){
        		View newCallItem=views.get(views.size()-1);
        		newCallItem.findViewById(R.id.global_view).setVisibility(View.GONE);
        	}
        	
        	
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	gContainer=container;
        	
        	// Attach order follows list order, so the views attach in list order.
        	for(View v: views){
        		if(v.getParent()==null){
                    container.addView(v);
                    return v; 
        		}
        	}
        	return null;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	gContainer=container;
        }
        @Override
        public int getCount() {
            return views.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
        /**
         * Appends or inserts a view into the list without notifying the pager; the caller must
         * call notifyDataSetChanged.
         */
        public int addView (View v) {
            return addView(v, views.size());
        }
        public int addView (View v, int position) {
        	views.add(position, v);
            return position;
        }
        public View getView (int position) {
            return views.get(position);
        }
        @Override
		public void finishUpdate(ViewGroup container) {
        	gContainer=container;
        	// The flag is cleared before the refresh, so calls that trigger another update don't
        	// repeat it.
        	if(isFinishUpdate){
        		isFinishUpdate=false;
        		 ViewPager pager=mContainer.getViewPager();
        		 // When curCall is past the last child it becomes the last index; with no children
        		 // that is -1.
        		 if(pager.getChildCount()<=curCall)
        			 curCall=pager.getChildCount()-1;
        		 mContainer.getViewPager().setCurrentItem(curCall);
        		  
        		 
        		 
        		 callRefreshCallList(globalView.getResources());
        		 
        	}
        	
			isFinishUpdate=false;
			super.finishUpdate(container);
		}
	}
}
