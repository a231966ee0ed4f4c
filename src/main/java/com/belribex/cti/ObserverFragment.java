/*
 * Base fragment that binds to ObserverService while it is alive and relays message and presence
 * events to subclasses. Binding starts in onStart, and a connection sets observerService and the
 * bound flag. onResume and onServiceConnected can each be first, so both paths trigger onReady,
 * and the ready flag makes it run once per resume. Message and presence listeners are registered
 * in onResumeAndBounded and removed in onPauseAndBounded. Subclasses override the hooks and read
 * the shared fields hasChatNotifications and currentPresence.
 */
package com.belribex.cti;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessageListener;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.PresenceListener;
import com.belribex.cti.service.xmpp.XMPPService;

import java.util.List;

import org.linphone.mediastream.Log;

public class ObserverFragment extends Fragment implements ServiceConnection, MessageListener, PresenceListener {
    private static final String TAG = "ObserverFragment";

    protected ObserverService observerService;
    /**
     * Set on connection and cleared on disconnection; it guards every use of observerService.
     */
    protected boolean observerServiceBounded = false;
    protected boolean hasChatNotifications = false;
    /**
     * Reset in onPause so the next resume, or the next connection, calls onReady again.
     */
    private boolean ready = false;
    protected Presence currentPresence;
    protected boolean presenceChangeDisabled = false;

    public void onStart() {
        super.onStart();

        Log.d(TAG, "ObserverFragment onStart: " + getClass().getName());

        Intent observerServiceIntent = new Intent(getActivity(), ObserverService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and the connection callbacks
        // arrive later on this fragment.
        getActivity().bindService(observerServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        Log.d(TAG, "ObserverFragment onDestroy: " + getClass().getName());

        // Any failure while unbinding is only logged, so super.onDestroy still runs.
        try {
            if (observerServiceBounded) {
                getActivity().unbindService(this);
            }
        } catch (Exception e) {
            Log.d(TAG, "ObserverFragment onDestroy exception", e);
        }

        super.onDestroy();
    }

    public void onResume() {
        super.onResume();

        // Covers the case where the service connected before this resume; otherwise
        // onServiceConnected triggers onReady.
        if (observerServiceBounded && !ready) {
            onReady();
            ready = true;
        }

        // Listeners are attached here only when the application reports the observer service ready
        // and the binding exists.
        if (App.getInstance().isObserverServiceReady() && observerServiceBounded) {
            onResumeAndBounded();
        }
    }

    protected void onResumeAndBounded() {
        invalidateActionBarNotificationsWithoutRefresh();
        observerService.getMessagesDataSource().addListener(this, 2);
        observerService.addPresenceListener(this);
    }

    protected void invalidateActionBarNotificationsWithoutRefresh() {
        // Only updates the flag from the unread state; redrawing the action bar is left to
        // callers.
        hasChatNotifications = observerService.getMessagesDataSource().hasUnreadMessages();
    }

    public void onPause() {
        if (observerServiceBounded) {
            onPauseAndBounded();
        }

        // Cleared after the listeners are removed, so the next resume cycle starts from a fresh
        // ready state.
        ready = false;
        super.onPause();
    }

    protected void onPauseAndBounded() {
        observerService.getMessagesDataSource().removeListener(this);
        observerService.removePresenceListener(this);
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        try {
            ObserverService.ObserverBinder binder = (ObserverService.ObserverBinder)service;

            observerService = binder.getService();
            // The flag must be true before the hooks run, because getXMPPService and the subclass
            // hooks check it.
            observerServiceBounded = true;

            // Subclass setup runs first, then listeners are attached and the unread flag is
            // refreshed.
            onObserverServiceBounded();
            onResumeAndBounded();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; the stale service reference stays but is no longer used by
        // these methods.
        observerServiceBounded = false;
    }

    protected void onObserverServiceBounded() {
        if (!ready) {
            onReady();
            ready = true;
        }
    }

    /**
     * Empty hook for subclasses; it runs at most once between two pauses.
     */
    protected void onReady() {

    }

    protected XMPPService getXMPPService() {
        if (!observerServiceBounded) {
            // IllegalAccessError is an Error, not an Exception, so callers that catch Exception
            // will not catch it.
            throw new IllegalAccessError("Observer service is not bounded yet.");
        }

        return observerService.getXMPPService();
    }

    @Override
    public boolean onMessageReceived(Colleague colleague, Message message) { return false; }

    @Override
    public void onHistoryReceived(Colleague colleague, List<Message> messages) {}

    @Override
    public void onMessageDelivered(String uid) {}

    @Override
    public void onMessageRead(String uid) {
        // A read message can clear the last unread one, so the notification flag is recomputed.
        invalidateActionBarNotificationsWithoutRefresh();
    }

    @Override
    public void onPresenceChanged(Presence presence) {
        // A presence update also re-enables presence changes, which subclasses can disable while a
        // change is pending.
        currentPresence = presence;
        presenceChangeDisabled = false;
    }
}
