/*
 * Base activity that binds to ObserverService once the application reports the service ready.
 * While the activity is both visible and bound, it registers itself as a message and presence
 * listener, and it unregisters on pause. onStart starts the bind, and onServiceConnected stores
 * the service and does the registration if onResume has already run. Presence updates close any
 * open presence dialog and allow presence changes again. Helper methods open a mail intent or swap
 * a ChatFragment into the chat container.
 */
package org.linphone.chat.common;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.belribex.cti.App;
import com.belribex.cti.ChatFragment;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.MessageListener;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.PresenceListener;
import com.belribex.cti.service.xmpp.XMPPService;
import com.belribex.cti2.R;

import org.linphone.ChangePresenceDialogCallback;
import org.linphone.mediastream.Log;

public abstract class ObserverActivity extends FragmentActivity implements PresenceListener, MessageListener, ServiceConnection {

    private static final String TAG = "ObserverActivity";

    protected Handler handler = new Handler();
    /**
     * Set in onResume and cleared in onPause, so onServiceConnected can tell whether to register
     * the listeners at once.
     */
    private boolean visible;
    protected ObserverService observerService;
    protected boolean observerServiceBounded;
    /**
     * Holds the result of bindService, so onDestroy only unbinds when a bind was accepted.
     */
    private boolean bindAsked;


    protected boolean hasChatNotifications = false;

    /**
     * Set when the user picks a presence and cleared when a presence comes back through
     * onPresenceChanged.
     */
    protected boolean presenceChangeDisabled = false;

    /**
     * Presence of the current user
     */
    protected Presence currentPresence;
    protected Dialog originateDialog;
    protected Dialog presenceDialog;
    protected ChangePresenceDialogCallback presenceChangeDialogCallback = new ChangePresenceCallback();

    private class ChangePresenceCallback implements ChangePresenceDialogCallback {

        @Override
        public void onPresenceChanged(Presence p) {
            // Set before the request, so presence changes stay blocked until onPresenceChanged
            // reports the new presence.
            presenceChangeDisabled = true;
            observerService.setPresence(p);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG+"->onStart()");
        // If the service is not ready yet, no bind is made here, and binding then depends on a
        // later onObserverServiceReady call.
        if(App.getInstance().isObserverServiceReady()) {
            onObserverServiceReady();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        Log.i(TAG+"->onResume()");
        // bindService connects asynchronously, so on a fresh start this is typically skipped and
        // onServiceConnected does the registration instead.
        if(App.getInstance().isObserverServiceReady() && observerServiceBounded) {
            onResumeAndBounded();
        }
    }

    @Override
    protected void onPause() {
        // Listeners are removed before visible is cleared, so none stay registered on the service
        // while the activity is hidden.
        if(observerServiceBounded) {
            onPauseAndBounded();
        }
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            if (bindAsked) {
                // unbindService throws when no binding is registered, and the catch lets
                // destruction continue.
                unbindService(this);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    protected boolean isBounded() {
        return observerServiceBounded;
    }

    protected void onResumeAndBounded() {
        invalidateActionBarNotificationsWithoutRefresh();
        // The closing refreshPresenceIcon call pulls the service's current presence through
        // onPresenceChanged, so the state is current after each resume.
        observerService.getMessagesDataSource().addListener(this, 2);
        observerService.addPresenceListener(this);
        refreshPresenceIcon();
    }

    protected void onPauseAndBounded() {
        observerService.getMessagesDataSource().removeListener(this);
        observerService.removePresenceListener(this);
    }

    protected void onObserverServiceReady() {

        Log.i(TAG+"->onObserverServiceReady()");
        // A finishing activity is not bound, so bindAsked keeps its value and no new binding is
        // created.
        if (!isFinishing()) {
            Intent i = new Intent(this, ObserverService.class);
            Log.i(TAG+"->bindService()");
            bindAsked = bindService(i, this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

        ObserverService.ObserverBinder b = (ObserverService.ObserverBinder) binder;
        observerService = b.getService();
        observerServiceBounded = true;

        if(!observerService.isXMPPServiceBounded()) {
            Log.e(TAG, "XMPPService is not bounded");
        }

        // If onResume already ran before the connection arrived, the listeners are registered
        // here; otherwise onResume registers them later.
        if(visible) {
            onResumeAndBounded();
        }
    }

    protected void onObserverServiceBounded() {
    }


    protected XMPPService getXMPPService() {

        if(!observerServiceBounded) {
            // Throws an Error rather than an Exception when called before onServiceConnected or
            // after onServiceDisconnected.
            throw new IllegalAccessError("Observer service is not bounded yet.");
        }
        return observerService.getXMPPService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is reset here; observerService keeps its old reference and the listeners
        // are not removed.
        observerServiceBounded = false;
    }

    protected void refreshPresenceIcon() {
        if (!observerServiceBounded) {
            throw new IllegalAccessError("Observer service is not bounded yet, not possible to define personal status.");
        }
        // Sends the service's presence through onPresenceChanged, so it gets the same handling as
        // a change pushed by the service.
        onPresenceChanged(observerService.getPresence());
    }

    @Override
    public void onPresenceChanged(Presence p) {
        // An open presence dialog is closed because a presence update has now arrived.
        if(presenceDialog != null) {
            presenceDialog.dismiss();
            presenceDialog = null;
        }
        currentPresence = p;
        presenceChangeDisabled = false;
    }

    protected void invalidateChatNotification() {
        invalidateChatNotificationWithoutRefresh();
    }

    protected void invalidateChatNotificationWithoutRefresh() {
        // Overwrites the flag with whether the message data source reports any unread message.
        hasChatNotifications = observerService.getMessagesDataSource().hasUnreadMessages();
    }

    @Override
    public void onMessageDelivered(String id) {}

    @Override
    public void onMessageRead(String messageId) {
        // Reading a message may clear the last unread one, so the unread flag is recomputed.
        invalidateChatNotification();
    }

    protected void invalidateActionBarNotificationsWithoutRefresh() {
        hasChatNotifications = observerService.getMessagesDataSource().hasUnreadMessages();
    }

    public void startEmailActivity(String email){

        // ACTION_SEND with a text/plain type and the address in EXTRA_EMAIL lets the user pick a
        // mail app with the recipient already filled in.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startActivity(i);
    }

    public void startEmailActivity(Colleague colleague){
        this.startEmailActivity(colleague.getEmail());
    }

    public void startChatActivity(Colleague colleague){
        ChatFragment chat = new ChatFragment();
        chat.setColleague(colleague);
        // Records the colleague's extension on the shared MessagingFragment instance, when one
        // exists, before the chat is swapped in.
        if (MessagingFragment.instanceAlt != null) MessagingFragment.instanceAlt.selectedColleagueExtension = colleague.getExtension();
        // commitAllowingStateLoss lets the replace go through even after the state is saved,
        // though the transaction may then be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.chatFragmentContainer, chat).commitAllowingStateLoss();
    }

}
