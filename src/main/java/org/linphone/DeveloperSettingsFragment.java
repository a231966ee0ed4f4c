/*
 * Shows a settings screen for audio, update and debug options and keeps each control in step with
 * LinphonePreferences. onCreateView inflates the layout, reads the stored values into the widgets
 * and attaches listeners. Text watchers and slider listeners save their values as the user edits;
 * some of these values are also pushed straight to the core through LinphoneManager.getLc().
 * Clicks go through one onClick, which writes the matching preference and then posts a commit. A
 * static instance is set in onCreateView and onResume and cleared in onPause and onDestroy, so
 * getInstance only returns the fragment while it is resumed.
 */
package org.linphone;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belribex.cti2.R;

import org.linphone.mediastream.Log;

public class DeveloperSettingsFragment extends Fragment implements View.OnClickListener
   {
   /**
    * Non-null only from onCreateView or onResume until the next onPause or onDestroy; callers must
    * expect null.
    */
   private static DeveloperSettingsFragment instance;
   private LinphonePreferences mPrefs;
   private View view;
   private CheckBox debugCheckBox;
   private CheckBox ecCheckBox;
   private CheckBox elCheckBox;
   private CheckBox stlCheckBox;
   private CheckBox initVideoCheckBox;
   private CheckBox audDTMFCheckBox;
   private View backButton;
   private View aboutButton;
   private CheckBox animationCheckBox;
   private TextView echo_test;
   private CheckBox autoUpdate;
   private CheckBox notifyNewVer;
   private View notifyNewVerContainer;
   private CheckBox chatNotification;
   private TextView uUrlEditText;
   private TextView jittComp;
   private CheckBox dnBringForeground;
   private View blf_per_page;
   /**
    * Holds the last dialog opened from the blf_per_page row; a later click replaces it.
    */
   private CallTypeDialog settingTypeDialog;
   private TextView headsetMicGain;
   private TextView headphonesMicGain;
   private Button checkUpdatesButton;
   private CheckBox dscpCheckBox;

   /**
    * Both sliders run from 0 to 200, and progress 100 means a gain of zero.
    */
   SeekBar micGain, micGainWired;

   /**
    * idkey is ignored; the call leaves the screen through onBack, which also saves the headphones
    * gain.
    */
   public void reqSaveSettings(int idkey)
      {
      onBack();
      }

   public DeveloperSettingsFragment()
      {
      // Taken at construction, so mPrefs is available before any view exists; the null checks
      // below guard against the singleton returning null.
      mPrefs = LinphonePreferences.instance();
      }

   /**
    * @return null if not ready
    */
   public static DeveloperSettingsFragment getInstance()
      {
      return instance;
      }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
      {
      // Each widget looked up below gets the fragment as its click listener, so every click lands
      // in onClick, where it is dispatched on the view id.
      view = inflater.inflate(R.layout.pref_developer, container, false);

      backButton = view.findViewById(R.id.backToSettings);
      backButton.setOnClickListener(this);

      debugCheckBox = (CheckBox) view.findViewById(R.id.debugCheckBox);
      debugCheckBox.setOnClickListener(this);

      ecCheckBox = (CheckBox) view.findViewById(R.id.ecCheckBox);
      ecCheckBox.setOnClickListener(this);

      elCheckBox = (CheckBox) view.findViewById(R.id.elCheckBox);
      elCheckBox.setOnClickListener(this);

      stlCheckBox = (CheckBox) view.findViewById(R.id.stlCheckBox);
      stlCheckBox.setOnClickListener(this);

      initVideoCheckBox = (CheckBox) view.findViewById(R.id.initVideoCheckBox);
      initVideoCheckBox.setOnClickListener(this);

      audDTMFCheckBox = (CheckBox) view.findViewById(R.id.audDTMFCheckBox);
      audDTMFCheckBox.setOnClickListener(this);

      autoUpdate = (CheckBox) view.findViewById(R.id.autoUpdate);
      autoUpdate.setOnClickListener(this);

      notifyNewVer = (CheckBox) view.findViewById(R.id.notifyNewVer);
      notifyNewVer.setOnClickListener(this);

      dnBringForeground = (CheckBox) view.findViewById(R.id.dnBringForeground);
      dnBringForeground.setOnClickListener(this);

      animationCheckBox = (CheckBox) view.findViewById(R.id.animationCheckBox);
      animationCheckBox.setOnClickListener(this);

      echo_test = (TextView) view.findViewById(R.id.echo_test);
      echo_test.setOnClickListener(this);

      aboutButton = view.findViewById(R.id.aboutButton);
      aboutButton.setOnClickListener(this);

      chatNotification = (CheckBox) view.findViewById(R.id.chatNotification);
      chatNotification.setOnClickListener(this);

      blf_per_page = view.findViewById(R.id.blf_per_page);
      blf_per_page.setOnClickListener(this);

      notifyNewVerContainer = view.findViewById(R.id.notifyNewVerContainer);

      dscpCheckBox = (CheckBox) view.findViewById(R.id.dscpCheckBox);
      dscpCheckBox.setOnClickListener(this);

      headphonesMicGain = (TextView) view.findViewById(R.id.headphonesMicGain);
      // The field starts with the stored value, and each later edit is saved through
      // trySaveHeadphonesMicGain.
      headphonesMicGain.setText(mPrefs.getHeadphonesMicGain());

      headphonesMicGain.addTextChangedListener(new TextWatcher()
         {
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

         @Override
         public void afterTextChanged(Editable s)
            {

            trySaveHeadphonesMicGain(s);
            }

         });

      uUrlEditText = (TextView) view.findViewById(R.id.uUrlEditText);
      uUrlEditText.setText(mPrefs.getUpdateSourceOriginal());

      uUrlEditText.addTextChangedListener(new TextWatcher()
         {
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

         @Override
         public void afterTextChanged(Editable s)
            {
            if( mPrefs != null )
               {
               // The text is stored on every change exactly as typed, including partial text.
               mPrefs.setUpdateSource(s.toString());
               }
            }

         });
      uUrlEditText.setOnKeyListener(new OnKeyListener3x4Mod());

      jittComp = (TextView) view.findViewById(R.id.jittComp);
      jittComp.setText(Integer.toString(mPrefs.getJittComp()));
      jittComp.addTextChangedListener(new TextWatcher()
         {
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

         @Override
         public void afterTextChanged(Editable s)
            {
            try
               {
               if( mPrefs != null )
                  {
                  // Empty or non-numeric text throws here and is swallowed by the catch, so the
                  // stored value stays as it was until the text parses.
                  int newVal = Integer.parseInt(s.toString());

                  // Clamps the value: 0 is kept, anything below 10 (negatives too) becomes 10, and
                  // anything above 1000 becomes 1000. For example 5 is stored as 10, 1500 as 1000
                  // and -3 as 10. The text field is not rewritten, so it can show 5 while 10 is
                  // stored.
                  if( newVal != 0 && newVal < 10 )
                     {
                     newVal = 10;
                     }
                  if( newVal > 1000 )
                     {
                     newVal = 1000;
                     }
                  mPrefs.setJittComp(newVal);
                  // Applies the value as read back from the preferences, so the core gets the
                  // clamped number.
                  LinphoneManager.getLc().setAudioJittcomp(mPrefs.getJittComp());
                  }
               } catch( Exception e )
               {
               }
            }

         });

      // MIC_GAIN

      micGain = (SeekBar) view.findViewById(R.id.micGain);
      micGain.setMax(200);
      // Maps gain to progress as gain / 0.75 + 100. A gain of 15 gives 120 and a gain of -75 gives
      // 0. The SeekBar clamps any result outside 0..200.
      micGain.setProgress((int) ((LinphonePreferences.instance().getHandsetMicGainF() / 0.75) + 100));
      Log.i("micGain(setProgress): " + micGain.getProgress());

      micGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
         @Override
         public void onStopTrackingTouch(SeekBar seekBar)
            {
            try
               {
               // Inverse of the mapping above: progress 120 stores 15, 0 stores -75 and 200 stores
               // 75. The core gets a tenth of the stored value, so 15 becomes 1.5.
               LinphonePreferences.instance().setHandsetMicGainF((seekBar.getProgress() - 100) * 0.75f);
               Log.i("micGain: " + (LinphonePreferences.instance().getHandsetMicGainF() / 10.0f) + " (" + seekBar.getProgress()+")");

               // The new gain only reaches the core while the receiver is active; otherwise it is
               // just stored.
               if( LinphoneActivity.isReceiverOn() )
                  {
                  LinphoneManager.getLc().setMicrophoneGain(LinphonePreferences.instance().getHandsetMicGainF() / 10.0f);
                  }
               } catch( Exception e )
               {
               e.printStackTrace();
               }
            }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

         // Nothing is saved while the thumb moves; saving happens once the touch is released.
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {

            }

         });

      // MIC_GAIN_WIRED
      micGainWired = (SeekBar) view.findViewById(R.id.micGainWired);
      micGainWired.setMax(200);
      int startVal;
      // The wired slider maps the two sides differently. Positive gains are divided by 0.75, while
      // zero or negative gains are used 1:1. A stored 30 gives progress 140 and a stored -40 gives
      // 60.
      if ( LinphonePreferences.instance().getHeadsetMicGainF() > 0.0f )
         {
         startVal = (int) ((LinphonePreferences.instance().getHeadsetMicGainF() / 0.75) + 100);
         }
      else
         {
         startVal = (int)(100.0f + LinphonePreferences.instance().getHeadsetMicGainF());
         }
      micGainWired.setProgress(startVal);
      Log.i("micGainWired(setProgress): " + micGainWired.getProgress());

      micGainWired.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
         @Override
         public void onStopTrackingTouch(SeekBar seekBar)
            {
            try
               {
               // Inverse of the start mapping: progress 140 stores 30, 60 stores -40 and 0 stores
               // -100. The stored range is therefore -100 to 75.
               if( seekBar.getProgress() > 100 )
                  {
                  LinphonePreferences.instance().setHeadsetMicGainF((seekBar.getProgress() - 100) * 0.75f);
                  }
               else
                  {
                  LinphonePreferences.instance().setHeadsetMicGainF(seekBar.getProgress() - 100);
                  }

               // The gain is logged and applied to the core only while a headset is connected;
               // otherwise it is only stored.
               if ( LinphoneActivity.isHeadsetOn() )
                  {
                  Log.i("micGainWired: " + (LinphonePreferences.instance().getHeadsetMicGainF() / 10.0f) + " (" + seekBar.getProgress()+")");
                  LinphoneManager.getLc().setMicrophoneGain(LinphonePreferences.instance().getHeadsetMicGainF() / 10.0f);
                  }
               }
            catch( Exception e )
               {
               e.printStackTrace();
               }
            }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

         });

      //MIC_GAIN(END)

      checkUpdatesButton = (Button) view.findViewById(R.id.checkUpdatesButton);
      checkUpdatesButton.setOnClickListener(this);

      // The update section is only shown on desktop phones.
      if( !LinphoneService.isDesktopPhone() )
         {
         view.findViewById(R.id.update_block).setVisibility(View.GONE);
         }

      if( mPrefs != null )
         {

         // With the volume limit on, both gain sliders are hidden, but their stored values stay as
         // they are.
         if( mPrefs.isEUVolumeLimit() )
            {
            view.findViewById(R.id.micGainContainer).setVisibility(View.GONE);
            view.findViewById(R.id.micGainWiredContainer).setVisibility(View.GONE);
            }

         animationCheckBox.setChecked(mPrefs.areAnimationsEnabled());
         debugCheckBox.setChecked(mPrefs.isDebugEnabled());
         ecCheckBox.setChecked(mPrefs.getEchoCancel());
         elCheckBox.setChecked(mPrefs.getEchoLimiter());
         stlCheckBox.setChecked(mPrefs.getSipStl());
         initVideoCheckBox.setChecked(mPrefs.shouldInitiateVideoCall());
         audDTMFCheckBox.setChecked(mPrefs.getAudDTMF());
         autoUpdate.setChecked(mPrefs.isAutoUpdate());
         // The notify option is only visible while auto update is off; onClick keeps it in step
         // when the box is toggled.
         notifyNewVerContainer.setVisibility(mPrefs.isAutoUpdate() ? View.GONE : View.VISIBLE);
         dnBringForeground.setChecked(mPrefs.isDnBringForeground());
         notifyNewVer.setChecked(mPrefs.isNotifyNewVer());
         chatNotification.setChecked(mPrefs.isChatNotification());
         dscpCheckBox.setChecked(mPrefs.isUseDSCPPBX());

         // The DSCP row is shown only when both the SIP and the RTP DSCP values are present and
         // non-empty.
         if(
            LinphoneManager.getInstance().mDetails.getSipDscp() == null ||
            LinphoneManager.getInstance().mDetails.getRtpDscp() == null ||
            LinphoneManager.getInstance().mDetails.getSipDscp().isEmpty() ||
            LinphoneManager.getInstance().mDetails.getRtpDscp().isEmpty()
            )
            {
            view.findViewById(R.id.dscpContainer).setVisibility(View.GONE);
            }

         }

      // The instance is published only after every view is bound.
      instance = this;

      LinphoneActivity.recalcSizes(view);
      return view;
      }

   private void trySaveHeadphonesMicGain(Editable s)
      {

      // Keeps digits only, so "12a3" is saved as "123" and "-5" as "5". If nothing is left,
      // nothing is saved.
      String val = (s.toString()).replaceAll("[^0-9]", "");

      if( val != null && !val.isEmpty() && mPrefs != null )
         {
         mPrefs.setHeadphonesMicGain(val);
         }

      }

   @Override
   public void onResume()
      {
      super.onResume();

      // Set again here because onPause clears it while the view is kept.
      instance = this;

      if( LinphoneActivity.isInstanciated() )
         {
         LinphoneActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);
         if( getResources().getBoolean(R.bool.show_statusbar_only_on_dialer) )
            {
            LinphoneActivity.instance().hideStatusBar();
            }
         }

      }

   @Override
   public void onDestroy()
      {
      try
         {
         // On tablets the settings menu is selected again as the fragment goes away; any failure
         // is only printed.
         if( LinphoneActivity.isTablet() )
            {
            LinphoneActivity.instance().selectMenuTablet(FragmentsAvailable.SETTINGS);
            }
         } catch( Exception ex )
         {

         ex.printStackTrace();

         }

      instance = null;
      super.onDestroy();
      }

   @Override
   public void onPause()
      {
      // Clearing it on pause makes getInstance return null while the screen is not in front.
      instance = null;
      super.onPause();
      }

   private void onBack()
      {
      // On tablets the fragment is removed in place and transaction errors are ignored; on phones
      // the activity's back handling pops the screen.
      if( LinphoneActivity.isTablet() )
         {
         try
            {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
            } catch( Exception e )
            {
            }
         } else
         {
         getActivity().onBackPressed();
         }

      // Saves the headphones gain after navigating, reading the field bound in onCreateView.
      trySaveHeadphonesMicGain(headphonesMicGain.getEditableText());
      }

   @Override
   public void onClick(View v)
      {

      // The checks below are separate ifs rather than an else chain. A back click therefore also
      // enters the preferences block and queues a commit.
      final int id = v.getId();

      if( id == R.id.backToSettings )
         {
         onBack();
         }

      if( mPrefs != null )
         {

         if( id == R.id.debugCheckBox )
            {
            mPrefs.setDebugEnabled(debugCheckBox.isChecked());
            }

         if( id == R.id.animationCheckBox )
            {
            mPrefs.setAnimationsEnabled(animationCheckBox.isChecked());
            }

         if( id == R.id.echo_test )
            {
            // Starts echo calibration; no preference changes here, but the commit below still
            // runs.
            LinphoneActivity.instance().startEcCalibration();
            }
         if( id == R.id.ecCheckBox )
            {
            mPrefs.setEchoCancel(ecCheckBox.isChecked());
            // The setting is stored first so that updateEchoCancellation can read the new value.
            LinphoneActivity.instance().updateEchoCancellation();
            }

         if( id == R.id.elCheckBox )
            {
            mPrefs.setEchoLimiter(elCheckBox.isChecked());
            // The echo limiter is applied to the core at once, using the value read back from the
            // preferences.
            LinphoneManager.getLc().enableEchoLimiter(mPrefs.getEchoLimiter());
            }

         if( id == R.id.stlCheckBox )
            {
            mPrefs.setSipStl(stlCheckBox.isChecked());
            }

         if( id == R.id.initVideoCheckBox )
            {
            mPrefs.setInitiateVideoCall(initVideoCheckBox.isChecked());
            }

         if( id == R.id.audDTMFCheckBox )
            {
            mPrefs.setAudDTMF(audDTMFCheckBox.isChecked());
            }

         if( id == R.id.autoUpdate )
            {
            mPrefs.setAutoUpdate(autoUpdate.isChecked());
            if( autoUpdate.isChecked() )
               {
               notifyNewVerContainer.setVisibility(View.GONE);
               } else
               {
               notifyNewVerContainer.setVisibility(View.VISIBLE);
               }
            }

         if( id == R.id.notifyNewVer )
            {
            mPrefs.setNotifyNewVer(notifyNewVer.isChecked());
            }

         if( id == R.id.chatNotification )
            {
            mPrefs.setChatNotification(chatNotification.isChecked());
            LinphoneActivity.instance().chatNotification(chatNotification.isChecked());
            }

         if( id == R.id.blf_per_page )
            {
            // Opens a dialog for BLF keys per page; this branch writes no preference itself.
            settingTypeDialog = new CallTypeDialog(getActivity(), CallTypeDialog.DLG_BLF_KEYS_PP);
            settingTypeDialog.show();
            }

         if( id == R.id.dnBringForeground )
            {
            mPrefs.setDnBringForeground(dnBringForeground.isChecked());
            }

         if( id == R.id.dscpCheckBox )
            {
            mPrefs.setUseDSCPPBX(dscpCheckBox.isChecked());
            }

         // Every click that reaches this block posts a commit to the current thread's handler, so
         // the commit runs after this click has finished, even when nothing changed.
         new Handler().post(
         new Runnable()
            {
            @Override
            public void run()
               {
               mPrefs.commit();
               }

            });

         }

      if( id == R.id.checkUpdatesButton )
         {
         // The update check runs on a new thread. It first stores the current URL text, so a check
         // uses what is in the field even if the watcher has not saved it.
         Thread t = new Thread(
         new Runnable()
            {

            @Override
            public void run()
               {
               if( mPrefs != null )
                  {
                  mPrefs.setUpdateSource(uUrlEditText.getText().toString());
                  }

               LinphoneActivity.instance().checkUpdates();
               }
         });
         t.start();
         }
      else if( v.getId() == R.id.aboutButton )
         {
         if( LinphoneActivity.isInstanciated() )
            {
            LinphoneActivity.instance().displayAbout();
            }
         }

      }
   }
