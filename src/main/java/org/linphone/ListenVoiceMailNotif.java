/*
 * Handles a tap on the voicemail notification with a screen-less activity: onCreate processes the
 * launching intent and finishes at once. When LinphoneActivity's voicemail view is enabled, it
 * opens that view and refreshes VoiceMailFragment 500 ms later. Otherwise it calls "vmaccess*"
 * plus the user's own extension and switches to the dialer. Any exception is only printed.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class ListenVoiceMailNotif extends Activity {
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        if (intent != null) {
            try {
                if (LinphoneActivity.getShowVoiceMailState()) {
                    LinphoneActivity.instance().voiceMailSelect();
                    // refresh the voicemail fragment once after a short delay
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (VoiceMailFragment.instance() != null) {
                                VoiceMailFragment.instance().updateFragment();
                            }
                        }
                    }, 500);

                } else {

                    // mDetails and its extension must be available; if they are not, the resulting
                    // exception is caught below and no call is placed.
                    String number = LinphoneManager.getInstance().mDetails.getExtension();

                    LinphoneManager.getInstance().newOutgoingCall("vmaccess*"+number, "vmaccess*"+number);
                    LinphoneActivity.instance().diallerSelect();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
