/*
 * Runs a background Android service that ties network connectivity, PBX reachability and an XMPP
 * chat connection together and publishes one combined presence to listeners. On start it binds
 * XMPPService, registers a connectivity receiver and prepares the notification player. Once the
 * binding arrives it attaches its XMPP listeners and, if a user is signed in, initializes the
 * colleague and message data sources. A network change drives authorize, then
 * ProcessAuthorizationTask, then onPBXReachable, then xmppConnect. XMPP disconnects return as
 * XMPPErrorPresence through onPresenceChanged, which either reconnects XMPP after 3 s on the next
 * port or drops XMPP and retries authorization after 5 s. The flags xmppConnected, xmppConnecting,
 * networkReachable and forceDisableConnection are shared by timer threads, the AsyncTask and the
 * handler thread.
 */
package com.belribex.cti.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belribex.UserDetails;
import com.belribex.cti.App;
import com.belribex.cti.ChatFragment;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.DbHelper;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessageListener;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.service.presence.AuthenticationErrorPresence;
import com.belribex.cti.service.presence.CombinedErrorPresence;
import com.belribex.cti.service.presence.ErrorPresence;
import com.belribex.cti.service.presence.NetworkErrorPresence;
import com.belribex.cti.service.presence.PartialPresence;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.PresenceListener;
import com.belribex.cti.service.presence.ProgressPresence;
import com.belribex.cti.service.presence.XMPPErrorPresence;
import com.belribex.cti.service.xmpp.SimpleConnectionListener;
import com.belribex.cti.service.xmpp.XMPPService;
import com.belribex.cti2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

public class ObserverService extends Service implements MediaPlayer.OnPreparedListener, MessageListener
{
	public static final String TAG = "ObserverService";
	/**
	 * Returned from onBind, so a client in the same process gets this very instance through
	 * ObserverBinder.getService.
	 */
	private final IBinder binder = new ObserverBinder();
	/**
	 * Set only in onServicesReady when a user is signed in, and cleared first thing in onDestroy;
	 * the static getColleaguesDataSource(Context) reads it.
	 */
	public static ObserverService instance = null;

	protected static final String NOTIFICATION_CHAT_TAG = "chat";
	protected static final String NOTIFICATION_CALL_TAG = "call";
	protected static final int NOTIFICATION_PRESENCE = 1;

	protected BroadcastReceiver networkListener;
	protected ConnectivityManager networkManager;
	/**
	 * Holds the 5 s authorization retry scheduled after a non-reconnectable error; any pending one
	 * is cancelled before it is replaced.
	 */
	protected Timer reconnectionTimer;
	private MediaPlayer notificationPlayer;
	private NotificationManager notificationManager;
	private Vibrator mVibrator;
	/**
	 * Static, so it is true from initService until deinitService no matter which instance made the
	 * call.
	 */
	private static boolean ready = false;

	/**
	 * The last XMPP error seen; a later non-XMPP, non-network error is shown as a
	 * CombinedErrorPresence built from it.
	 */
	private XMPPErrorPresence xmppPreviousError;
	private boolean xmppServiceBound = false;
	private boolean xmppConnected = false;
	/**
	 * True from the moment xmppConnect starts an attempt until the connection listener reports
	 * connected or disconnected; together with xmppConnected it decides whether an XMPP error only
	 * reconnects XMPP.
	 */
	private boolean xmppConnecting = false;
	/**
	 * While true, onPresenceChanged drops everything except NetworkErrorPresence, and
	 * onPBXReachable does not connect.
	 */
	private boolean forceDisableConnection = false;
	protected boolean networkReachable = false;
	protected boolean pbxReachable = false;

	/**
	 * Notified in order on the handler thread; addPresenceListener skips duplicates.
	 */
	protected List<PresenceListener> presenceListeners = new LinkedList<PresenceListener>();
	/**
	 * Created when the service object is built, so it is bound to the main looper, and runnables
	 * posted to it run on that thread.
	 */
	protected Handler handler = new Handler();

	private Presence currentPresence;
	private MessagesDataSource messagesDSInstance;
	private UserDetails userDetails;

	/**
	 * Maps a colleague id to the id of the message shown in that colleague's chat notification;
	 * onMessageRead removes entries from it.
	 */
	private Map<Long, String> chatNotifications = new HashMap<Long, String>();

	protected XMPPConnectionListener xmppConnectionListener = new XMPPConnectionListener();
	protected XMPPPresenceListener xmppPresenceListener = new XMPPPresenceListener();

	private XMPPService xmppService;
	ProcessAuthorizationTask authorizationTask;
	private ColleaguesDataSource colleaguesDSInstance;
	private ChatFragment chatFragment;
	/**
	 * Holds the 3 s XMPP-only reconnection scheduled by onPresenceChanged.
	 */
	private Timer xmppReconnectionTimer;
	/**
	 * Index into the port list built in xmppConnect. It advances after unexpected disconnects, so
	 * the next attempt tries the next port, and wraps to 0 once it runs past the end.
	 */
	private int numCurPort = 0;
	/**
	 * Time of the last connect attempt. It limits xmppConnect to one attempt per 5 s; callers set
	 * it to 0 to allow an immediate attempt.
	 */
	private long xmppLastConnectionTime = 0;

	/**
	 * Called when XMPP reports connected. It resets the service's not-authorized counter,
	 * re-enables the chat UI on the handler thread and refreshes the messaging list after 3 s.
	 * Each runnable checks the fragment again because it may be gone by the time the runnable
	 * runs.
	 */
	public void connectionEvent( )
	{
		Log.d("CONNECT", "ObserverService->connectionEvent()");
		if ( xmppService != null )
			xmppService.clearNotAuthorizedCount( );
		if ( ChatFragment.getInstance() != null )
		{
			handler.post( new Runnable( ) {
				@Override
				public void run( ) {
					if ( ChatFragment.getInstance() != null )
						ChatFragment.getInstance().enableUi();
				}
			} );
		}
		if ( MessagingFragment.instance != null )
		{
			handler.postDelayed( new Runnable( ) {
				@Override
				public void run( ) {
					if ( MessagingFragment.instance != null )
						MessagingFragment.instance.updateList();
				}
			}, 3000 );
		}
		// Set last, after the UI work has been queued; the queued runnables do not read it.
		xmppConnected = true;
	}

	/**
	 * The flag is cleared at once on the calling thread, while the UI updates are posted so they
	 * run on the handler thread.
	 */
	public void disconnectionEvent( )
	{
		Log.d("CONNECT", "ObserverService->disconnectionEvent()");
		xmppConnected = false;
		handler.post( new Runnable( ) {
			@Override
			public void run( ) {
				if ( ChatFragment.getInstance() != null )
					ChatFragment.getInstance().disableUi();
				if ( MessagingFragment.instance != null )
					MessagingFragment.instance.onPresenceOffline();
			}
		} );
	}

	/**
	 * On binding, the listeners are attached and initialization runs; on an unexpected disconnect
	 * only the flag is cleared and the xmppService reference is kept.
	 */
	private ServiceConnection xmppServiceConnection = new ServiceConnection( ) {
		public void onServiceConnected( ComponentName name, IBinder service ) {
			XMPPService.XMPPServiceBinder binder = (XMPPService.XMPPServiceBinder) service;
			xmppService = binder.getService( );
			xmppServiceBound = true;
			onXMPPServiceBound( );
		}

		public void onServiceDisconnected( ComponentName name ) {
			xmppServiceBound = false;
		}
	};

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		org.linphone.mediastream.Log.e( TAG, "onStartCommand" );

		Intent xmppIntent = new Intent( ObserverService.this, XMPPService.class );
		this.bindService( xmppIntent, xmppServiceConnection, Context.BIND_AUTO_CREATE );

		// Network
		IntentFilter filter = new IntentFilter( );
		filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
		networkListener = new NetworkListener( );
		registerReceiver( networkListener, filter );
		networkManager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo networkInfo = networkManager.getActiveNetworkInfo( );
		// Only sets the initial state; later changes come from NetworkListener.
		if ( networkInfo != null && networkInfo.getState( ) == NetworkInfo.State.CONNECTED ) {
			networkReachable = true;
		}

		if ( notificationPlayer != null )
			notificationPlayer.release( );
		notificationPlayer = new MediaPlayer( );
		notificationPlayer.setOnPreparedListener( this );
		notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		// Clears notifications left over from an earlier run of the process.
		notificationManager.cancelAll( );
		mVibrator = (Vibrator) getSystemService( VIBRATOR_SERVICE );

		// Registers the service with App, which is how onPrepared and other code reach it.
		App.getInstance( ).setObserverService( this );

		return START_STICKY;
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return binder;
	}

	@Override
	public void onDestroy( ) {
		instance = null;
		org.linphone.mediastream.Log.d( TAG, "onDestroy" );
		if ( networkListener != null ) {
			unregisterReceiver( networkListener );
			networkListener = null;
		}

		if ( xmppServiceBound ) {
			xmppService.removeSimpleConnectionListener( xmppConnectionListener );
			xmppService.removePresenceListener( xmppPresenceListener );
			xmppService.disconnect( System.currentTimeMillis( ) );
			xmppService = null;
			unbindService( xmppServiceConnection );
		}

		if ( reconnectionTimer != null )
			reconnectionTimer.cancel( );

		if ( xmppReconnectionTimer != null )
			xmppReconnectionTimer.cancel( );

		if ( notificationPlayer != null )
			notificationPlayer.release( );

		if ( App.getInstance( ).getCurrentUID( ) != null ) {
			deinitService( );
		}
		super.onDestroy( );
	}

	public static boolean isReady( ) {
		return ready;
	}

	public boolean isPbxReachable( ) {
		return pbxReachable;
	}

	public boolean isNetworkReachable( ) {
		return networkReachable;
	}

	/**
	 * Both data sources are initialized before this service registers as a message listener, and
	 * the chat fragment is initialized only if one is available.
	 */
	public void initService( ) {
		ready = true;
		getColleaguesDataSource( ).init( this );
		getMessagesDataSource( ).init( this );

		getMessagesDataSource( ).addListener( this, 3 );

		if ( getChatFragment( ) != null )
			getChatFragment( ).init( this );
	}

	/**
	 * Undoes initService. The listener is removed before the messages source is destroyed, and
	 * DbHelper is destroyed last, after both sources.
	 */
	public void deinitService( ) {
		ready = false;
		getColleaguesDataSource( ).destroy( this );
		getMessagesDataSource( ).removeListener( this );
		getMessagesDataSource( ).destroy( this );
		DbHelper.destroy( );
	}

	protected void onServicesReady( ) {
		if ( App.getInstance( ).getCurrentUID( ) != null ) {
			instance = this;
			initService( );
		}
	}

	/**
	 * Builds a notification that opens LinphoneActivity, reusing an existing instance through
	 * CLEAR_TOP with SINGLE_TOP. A reflective probe checks for Notification.Builder.setProgress.
	 * If it is found, the notification gets when=0 and no large icon. If the probe throws (class
	 * or method not found), the fallback stamps the current time.
	 */
	protected Notification buildPresenceNotification( Presence presence ) {
		Intent foregroundIntent = new Intent( this, LinphoneActivity.class );
		foregroundIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		PendingIntent pendIntent = PendingIntent.getActivity( this, 0, foregroundIntent, 0 );
		String contentTitle = getText( R.string.app_name ).toString( );
		String contentText = getString( presence.getDescriptionResId( ) );

		Notification notification;

		try {
			Class<?> notificationBuilderClass = Class.forName( "android.app.Notification$Builder" );
			notificationBuilderClass.getDeclaredMethod( "setProgress", int.class, int.class, boolean.class );
			notification = new NotificationCompat.Builder( this ).setContentTitle( contentTitle )
					.setContentText( contentText )
					.setSmallIcon( R.drawable.notification_singed )
					.setLargeIcon( null )
					.setWhen( 0 )
					.setContentIntent( pendIntent )
					.build( );
		} catch ( Exception ce ) {

			notification = new NotificationCompat.Builder( this ).setContentTitle( contentTitle )
					.setContentText( contentText )
					.setSmallIcon( R.drawable.notification_singed )
					.setWhen( System.currentTimeMillis( ) )
					.setContentIntent( pendIntent )
					.build( );
		}
		return notification;
	}

	/**
	 * Listeners are attached first, then the signed-in user's data layer is initialized.
	 */
	protected void onXMPPServiceBound( ) {
		xmppService.addSimpleConnectionListener( xmppConnectionListener );
		xmppService.addPresenceListener( xmppPresenceListener );
		org.linphone.mediastream.Log.i( TAG, "onXMPPServiceBound" );
		onServicesReady( );
	}

	public boolean isBounded( ) {
		return isXMPPServiceBounded( );
	}

	public boolean isXMPPServiceBounded( ) {
		return xmppServiceBound;
	}

	/**
	 * Throws IllegalAccessError if the service is not bound, so callers should check
	 * isXMPPServiceBounded first.
	 */
	public XMPPService getXMPPService( ) {
		if ( !xmppServiceBound )
			throw new IllegalAccessError( "Can not get xmpp service when it doesn't bound." );
		return xmppService;
	}

	public boolean isXmppConnected( ) {
		return xmppConnected;
	}

	/**
	 * Throws IllegalAccessError unless the service is bound and connected. The update runs on the
	 * XMPP connection thread's handler, and exceptions raised while posting are only printed.
	 */
	public void setPresence( final Presence presence ) {
		if ( !xmppServiceBound || !xmppConnected )
			throw new IllegalAccessError( "Could not update presence on a server, xmpp service or connection is unavailable." );
		try {
			xmppService.getConnectionThread( ).getHandler( ).post( new Runnable( ) {
				public void run( ) {
					xmppService.getConnection( ).getPresenceManager( ).setPresence( presence );
				}
			} );
		} catch ( Exception e ) {
			e.printStackTrace( );
		}
	}

	public Presence getPresence( ) {
		return currentPresence;
	}

	public void addPresenceListener( PresenceListener listener ) {
		if ( !presenceListeners.contains( listener ) )
			presenceListeners.add( listener );
	}

	public void removePresenceListener( PresenceListener listener ) {
		presenceListeners.remove( listener );
	}

	/**
	 * Also reports true while LinphoneManager is in failover, even if the local flag is false.
	 */
	public boolean getForceDisableConnection( ) {
		return forceDisableConnection || LinphoneManager.getInstance( ).isFailover;
	}

	/**
	 * Every call, true or false, marks XMPP disconnected, posts the UI disconnect and cancels both
	 * timers. Passing false therefore does not reconnect; the caller must start the next attempt
	 * itself.
	 */
	public void setForceDisableConnection( boolean val ) {
		Log.d("CONNECT", "ObserverService->setForceDisableConnection() " + val);
		forceDisableConnection = val;
		xmppConnected = false;
		disconnectionEvent();
		if ( xmppReconnectionTimer != null )
			xmppReconnectionTimer.cancel( );
		if ( reconnectionTimer != null )
			reconnectionTimer.cancel( );
	}

	protected void onPresenceChanged( final Presence presence ) {
		// The lost network is still reported while connections are force-disabled.
		if ( getForceDisableConnection( ) && !( presence instanceof NetworkErrorPresence ) ) {
			return;
		}
		Log.d("CONNECT", "ObserverService->onPresenceChanged() " + presence);

		// Calls from other threads, such as timers, the AsyncTask or XMPP callbacks, are reposted,
		// so all state changes below and all listener calls happen on the handler thread.
		if ( handler.getLooper( ).getThread( ) != Thread.currentThread( ) ) {
			handler.post( new Runnable( ) {
				@Override
				public void run( ) {
					onPresenceChanged( presence );
				}
			} );
			return;
		}
		org.linphone.mediastream.Log.d( TAG, "onPresenceChanged: " + presence );

		// Pushes the current SIP registration state to the activity, so its status display is
		// refreshed on every presence change.
		if ( LinphoneActivity.isInstanciated( ) ) {
			LinphoneProxyConfig cfg = LinphoneManager.getLc( ).getDefaultProxyConfig( );
			if ( cfg != null )
				LinphoneActivity.instance( ).onRegistrationStateChanged( cfg.getState( ) );
		}

		boolean disconnectXMPP = false;
		boolean reconnectXMPP = false;

		if ( presence instanceof ErrorPresence ) {
			org.linphone.mediastream.Log.d( TAG, "Presence error \"" + ( (ErrorPresence) presence ).getReason( ) + "\"" );
			if ( presence instanceof XMPPErrorPresence ) {
				xmppPreviousError = (XMPPErrorPresence) presence;
			}

			// Example: an XMPPErrorPresence arrives while xmppConnected is true. Presence becomes
			// a PartialPresence, XMPP is disconnected and reconnected 3 s later. The same error
			// with neither flag set takes the else branch instead: pbxReachable becomes false and
			// authorize is retried after 5 s.
			if ( presence instanceof XMPPErrorPresence && ( xmppConnecting || xmppConnected ) ) {
				currentPresence = new PartialPresence( new Presence( ), (ErrorPresence) presence );
				reconnectXMPP = true;

			} else {
				// The 5 s retry goes through onReconnectTimeout to authorize, which repeats the
				// whole PBX and XMPP sequence rather than only XMPP.
				disconnectXMPP = true;
				if ( reconnectionTimer != null )
					reconnectionTimer.cancel( );
				reconnectionTimer = new Timer( );
				reconnectionTimer.schedule( new TimerTask( ) {
					@Override
					public void run( ) {
						cancel( );
						onReconnectTimeout( );
					}
				}, 5000 );

				// Authentication and network errors are shown as they are; other errors are
				// combined with the last XMPP error. If no XMPP error has been seen yet,
				// currentPresence keeps its previous value.
				if ( presence instanceof AuthenticationErrorPresence || presence instanceof NetworkErrorPresence ) {
					currentPresence = presence;
				} else if ( xmppPreviousError != null ) {
					currentPresence = new CombinedErrorPresence( xmppPreviousError );
					} else {
						org.linphone.mediastream.Log.e(TAG, "xmppPreviousError " + xmppPreviousError);
					}
				pbxReachable = false;
			}

			// A pending XMPP reconnect is dropped before the disconnect, so it cannot fire on the
			// connection being torn down.
			if ( xmppReconnectionTimer != null && ( disconnectXMPP || reconnectXMPP ) )
				xmppReconnectionTimer.cancel( );

			if ( disconnectXMPP || reconnectXMPP ) {
				try {
					if ( xmppService != null )
						xmppService.disconnect( );
				} catch ( Exception e ) {
					org.linphone.mediastream.Log.d( "Warning Exception" );
					e.printStackTrace( );
				}
				// The flags are cleared even if disconnect threw, so the next xmppConnect is not
				// blocked.
				xmppConnected = false;
				xmppConnecting = false;
				disconnectionEvent();
			}

			if ( reconnectXMPP ) {
				org.linphone.mediastream.Log.d( TAG, "Try to reconnect to XMPP server in 3 seconds." );
				if ( xmppReconnectionTimer != null )
					xmppReconnectionTimer.cancel( );
				xmppReconnectionTimer = new Timer( );
					xmppReconnectionTimer.schedule( new TimerTask( ) {
					@Override
					public void run( ) {
						cancel( );
						xmppConnect( );
					}
				}, 3000 );
			}
		} else {
			// Non-error presences replace the current presence directly and leave timers and
			// connections alone.
			currentPresence = presence;
		}

		// Listeners receive currentPresence, which may be a wrapper rather than the argument.
		for ( PresenceListener listener : presenceListeners ) {
			listener.onPresenceChanged( currentPresence );
		}
	}

	/**
	 * Runs on the timer thread. It skips the retry while the network is down because authorize
	 * would throw.
	 */
	private void onReconnectTimeout( ) {
		if ( networkReachable ) {
			authorize( );
		}
	}

	public void setNetworkReachable( boolean val )
	{
		networkReachable = val;
	}

	/**
	 * Sets the flag before authorize, since authorize throws when the network is unreachable; any
	 * exception is only printed.
	 */
	protected void onNetworkReachable( ) {
		Log.d("CONNECT", "ObserverService->onNetworkReachable()");
		networkReachable = true;

		try {
			authorize( );
		} catch ( Exception e ) {
			e.printStackTrace( );
		}
	}

	protected void onNetworkUnreachable( ) {
		networkReachable = false;
		onPresenceChanged( new NetworkErrorPresence( ) );
	}

  private void updateUserDetails( UserDetails response )
  {
	  Log.i("CONNECT", "ObserverService->updateUserDetails()");
	  userDetails = response;
  }
  
	/**
	 * Called from ProcessAuthorizationTask's background thread. The UI disconnect is posted and
	 * the details are stored in every case. The throttle is reset and a connection is attempted
	 * only when connections are not force-disabled.
	 */
	public void onPBXReachable(UserDetails response) {
		Log.d("CONNECT", "ObserverService->onPBXReachable() try");
		disconnectionEvent();
		updateUserDetails(response);

		if ( !getForceDisableConnection( ) ) {
			Log.d("CONNECT", "ObserverService->onPBXReachable()");
			pbxReachable = true;
			xmppLastConnectionTime = 0;
			xmppConnect();
		}
	}

	/**
	 * Returns at once when XMPP is already connected and throws when the network is down. It
	 * publishes ProgressPresence, then takes the password from userDetails if it has an XMPP
	 * password, otherwise the PBX password. A new task starts unless one is still running for the
	 * same UserDetails object, compared by identity. Exceptions from inside the try are logged and
	 * swallowed.
	 */
	private void authorize( ) {
		Log.d("CONNECT", "ObserverService->authorize() try");
		if ( xmppConnected )
			return;
		if ( !networkReachable ) {
			throw new IllegalStateException( "Authorization is impossible when network is not reachable." );
		}
		try {
			onPresenceChanged( new ProgressPresence( ) );
			final String username = App.getInstance( ).getCurrentUsername( );
			String xmppPassword;
			if (userDetails.getXmppPassword() != null ) {
					xmppPassword = userDetails.getXmppPassword();
			} else {
				xmppPassword = App.getInstance().getCurrentPBXPassword();
			}
			final String host = LinphonePreferences.instance( ).getCurrentHost( );

			if ( username == null || xmppPassword == null || host == null ) {
				return;
			}
				Log.d("CONNECT", "ObserverService->authorize() try start ProcessAuthorizationTask");
			if (userDetails != null) {
					Log.d("CONNECT", "ObserverService->authorize() start ProcessAuthorizationTask");
					if ( authorizationTask == null || authorizationTask.getStatus( ) != AsyncTask.Status.RUNNING || authorizationTask.ud != userDetails ) {
					authorizationTask = new ProcessAuthorizationTask( );
					authorizationTask.execute( username, xmppPassword, host );
					}
				}
		} catch ( Exception e ) {
			org.linphone.mediastream.Log.d( "Warning Exception" );
			e.printStackTrace( );
		}

	}

    /**
     * Passes curTime straight to the XMPP service and does nothing if the service is unset.
     */
    public void xmppDisconnect( long curTime )
    {
        if ( xmppService != null )
            xmppService.disconnect( curTime );
    }


	/**
	 * Does nothing while the network is unreachable. It throws if the XMPP service is unbound,
	 * disconnects if username, extension, password or host is missing, and returns silently if the
	 * last attempt was under 5 s ago.
	 */
	protected void xmppConnect( ) {
		if ( isNetworkReachable( ) )
		{
			Log.i("CONNECT", "ObserverService->xmppConnect()");
			org.linphone.mediastream.Log.e( TAG, "xmppConnect----------" );
			String password;
			App app = App.getInstance( );
			final String username = app.getCurrentUsername( );
			String extension = app.getCurrentExtension( );
			if ( userDetails.getXmppPassword( ) != null ) {
				password = userDetails.getXmppPassword( );
			} else {
				password = app.getCurrentPBXPassword( );
			}
			String host = LinphonePreferences.instance( ).getCurrentHost( );

			try {
				// A JID from the stored details, when present, replaces the extension as the login
				// identity.
				if ( LinphoneManager.getInstance( ).mDetails.getJid( ) != null )
					extension = LinphoneManager.getInstance( ).mDetails.getJid( );
			} catch ( Exception e ) {
				e.printStackTrace( );
			}

			if ( !xmppServiceBound ) {
				throw new IllegalStateException( "Can't register to XMPP server when XMPP service is not bound" );
			}

			org.linphone.mediastream.Log.e( TAG, " | extension " + extension + " host " + host + " username " + username );

			if ( username == null || extension == null || password == null || host == null ) {
				org.linphone.mediastream.Log.e( TAG, " Connect error" );
				xmppService.disconnect( );
				return;
			} else {
				long now = System.currentTimeMillis();
				if ( now - xmppLastConnectionTime < 5000) {// not in last 5 sec
					return;
				}
				xmppLastConnectionTime = now;
			}

			xmppConnecting = true;

			// Default ports come first; ports from the details are appended unless already
			// present, then "5060" is removed. Example: details ["5060","443","8443"] give
			// [5223,443,80,5060,8443], then [5223,443,80,8443].
			List<String> ports = new ArrayList<String>( );
			ports.add( "5223" );
			ports.add( "443" );
			ports.add( "80" );
			if ( LinphoneManager.isInstanciated( ) ) {
				if ( LinphoneManager.getInstance( ).mDetails.getPORTs( ) != null ) {
					List<String> sports = LinphoneManager.getInstance( ).mDetails.getPORTs( );
					for ( int i = 0; i < sports.size( ); i++ ) {
						if ( ! ports.contains( sports.get( i ) ) )
							ports.add( sports.get( i ) );
					}
					ports.remove("5060");
				}
			}
			org.linphone.mediastream.Log.d( "XMPP PORTS", ports.toString( ) );

			// Any port already in the host is dropped, so the chosen port is the only one
			// appended.
			if ( host.contains( ":" ) ) {
				host = host.substring( 0, host.indexOf(":") );
			}
			// Example: with four ports and numCurPort at 4 after several disconnects, the index
			// wraps to 0 and the host becomes host:5223.
			if ( ports.size( ) <= numCurPort ) 
			{
				numCurPort = 0;
			}
			int apid = -1;
				Log.i("CONNECT", "ObserverService->xmppConnect() xmppConnected: " + xmppConnected);
				// An already connected session is left as it is and no new connect is issued.
				if (xmppConnected) {
				Log.i("CONNECT", "ObserverService->xmppConnect() STOP");

				} else {

				if ( apid != -1 ) numCurPort = apid;
				if ( ports.size() <= numCurPort || numCurPort < 0)
							numCurPort = 0;
				host += ":" + ports.get( numCurPort );
				try {
							// The chosen port is recorded in App before the connect call, so it is
							// stored even if connect throws.
							App.getInstance( ).setCurrentXMPPPort( ports.get( numCurPort ) );
					xmppService.connect( username, extension, password, host );
					org.linphone.mediastream.Log.e( TAG, " ok" );
				} catch ( Exception e ) {
					org.linphone.mediastream.Log.e( "Exception", " Connect error" );
					e.printStackTrace( );
				}
			}
		}
	}

	/**
	 * Reached when the authorization task is cancelled; the resulting AuthenticationErrorPresence
	 * is shown directly and schedules a 5 s retry.
	 */
	protected void onPBXUnreachable( Exception e ) {
		onPresenceChanged( new AuthenticationErrorPresence( e ) );
	}

	@Override
	public boolean onMessageReceived( Colleague colleague, Message message ) {
		return false;
	}

	@Override
	public void onHistoryReceived( Colleague colleague, List<Message> messages ) {
	}

	@Override
	public void onMessageDelivered( String id ) {
	}

	/**
	 * Removes only the first entry whose message id matches, and cancels the chat notification
	 * tagged with that colleague id cast to int.
	 */
	@Override
	public void onMessageRead( String id ) {
		for ( Iterator<Map.Entry<Long, String>> iter = chatNotifications.entrySet( ).iterator( ); iter.hasNext( ); ) {
			Map.Entry<Long, String> entry = iter.next( );
			long colleagueId = entry.getKey( );
			String messageId = entry.getValue( );
			if ( messageId.equals( id ) ) {
				notificationManager.cancel( NOTIFICATION_CHAT_TAG, (int) colleagueId );
				iter.remove( );
				return;
			}
		}
	}

	public void playMessageReceivedNotification( ) {
	}

	@Override
	public void onPrepared( MediaPlayer mp ) {
		org.linphone.mediastream.Log.d( TAG, "onPrepared" );
		if ( !App.getInstance( ).getObserverService( ).getPresence( ).isDND( ) ) {
			mp.start( );
		} else {// Vibrate
			long pattern[] = { 0, 200 };
			mVibrator.vibrate( pattern, -1 );
		}

	}

	/**
	 * Created lazily from the application context and cached for the life of the service.
	 */
	public ColleaguesDataSource getColleaguesDataSource( ) {
		if ( colleaguesDSInstance == null )
			colleaguesDSInstance = ColleaguesDataSource.getInstance( getApplicationContext( ) );
		return colleaguesDSInstance;
	}

	/**
	 * Prefers the running service's cached instance, filling it if empty; without a running
	 * service, or if that throws, it falls back to the factory with the given context.
	 */
	public static ColleaguesDataSource getColleaguesDataSource( Context context ) {
		try {
			if ( instance != null ) {
				if ( instance.colleaguesDSInstance == null )
					instance.colleaguesDSInstance = ColleaguesDataSource.getInstance( context );
				return instance.colleaguesDSInstance;
			}
		} catch ( Exception e ) {
			e.printStackTrace( );
		}
		return ColleaguesDataSource.getInstance( context );
	}

	public MessagesDataSource getMessagesDataSource( ) {
		if ( messagesDSInstance == null )
			messagesDSInstance = MessagesDataSource.getInstance( this );
		return messagesDSInstance;
	}

	/**
	 * Caches the first non-null active chat fragment from App and keeps returning it afterwards.
	 */
	public ChatFragment getChatFragment( ) {
		if ( this.chatFragment == null )
		{
			chatFragment = (ChatFragment) App.getInstance( ).getActiveChatFragment( );
		}
		return this.chatFragment;
	}

	/**
	 * Replaces the presence with a blank one without notifying listeners.
	 */
	public void clearPresence( ) {
		currentPresence = new Presence( );

	}

	/**
	 * A broadcast counts as unreachable when the state is DISCONNECTED or the no-connectivity
	 * extra is set, and as reachable only when the state is CONNECTED; any other state counts as
	 * unreachable. A missing network-info extra throws and is caught at the bottom.
	 */
	protected class NetworkListener extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			Log.d("CONNECT", "NetworkListener->onReceive()");
			try {
				NetworkInfo networkInfo = intent.getParcelableExtra( ConnectivityManager.EXTRA_NETWORK_INFO );
				Boolean noConnectivity = intent.getBooleanExtra( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
				boolean reachable = false;

				if ( networkInfo.getState( ) == NetworkInfo.State.DISCONNECTED | noConnectivity ) {
					reachable = false;
				} else if ( networkInfo.getState( ) == NetworkInfo.State.CONNECTED ) {
					reachable = true;
				}
				// After 3 s the PBX is restarted if the default proxy is not registered; an
				// exception, for example from a missing default proxy, also leads to a restart.
				if ( reachable ) {
					try {
						final Timer pbxTimer = new Timer( );
						pbxTimer.schedule( new TimerTask( ) {
							@Override
							public void run( ) {
								pbxTimer.cancel( );
								if ( LinphoneManager.isInstanciated( ) ) {
									try {
										if ( LinphoneManager.getLc( ).getDefaultProxyConfig( ).getState( ) != LinphoneCore.RegistrationState.RegistrationOk )
											LinphoneManager.getInstance( ).startPBX( );
									} catch ( Exception e ) {
										LinphoneManager.getInstance( ).startPBX( );
										e.printStackTrace( );
									}
								}
							}
						}, 3000 );

					} catch ( Exception e ) {
						e.printStackTrace( );
					}
				}
				networkReachable = reachable;
				// With at least one account and no failover, XMPP is torn down and force-disabled.
				// After 3 s it is re-enabled, the throttle is reset and onNetworkReachable starts
				// a fresh authorization.
				if ( reachable ) {
					try {
						LinphoneManager.getInstance( ).updateWideband( );
					} catch ( Exception e ) {
						e.printStackTrace( );
					}
					if ( LinphonePreferences.instance( ).getAccountCount( ) > 0 ) {
						Log.d("CONNECT", "NetworkListener->onNetworkReachable()");
						if ( !LinphoneManager.getInstance( ).isFailover ) {
							xmppDisconnect(-2);
							setForceDisableConnection( true );
							final Timer xmppTimer = new Timer( );
							xmppTimer.schedule( new TimerTask( ) {
								@Override
								public void run( ) {
									setForceDisableConnection( false );
									xmppLastConnectionTime = 0;
									onNetworkReachable( );
									xmppTimer.cancel( );
								}
							}, 3000 );
						}
					}
				} else {
					Log.d("CONNECT", "NetworkListener->onNetworkUnreachable()");
					// Force-disable goes first; the NetworkErrorPresence still gets through
					// because onPresenceChanged exempts it. The flag stays set until the next
					// reachable broadcast.
					setForceDisableConnection( true );
					onNetworkUnreachable( );
					xmppDisconnect(-2);
				}
			} catch ( Exception e ) {
				org.linphone.mediastream.Log.d( "Warning Exception" );
				e.printStackTrace( );
			}
		}
	}

	public class ObserverBinder extends Binder
	{
		public ObserverService getService( ) {
			return ObserverService.this;
		}
	}

	/**
	 * Performs no network work of its own. It snapshots userDetails into ud, which authorize
	 * compares to avoid duplicate runs, and calls onPBXReachable from the background thread.
	 */
	public class ProcessAuthorizationTask extends AsyncTask<String, Void, UserDetails> {
		 public UserDetails ud;

		@Override
		protected UserDetails doInBackground( String... params )
		{
		    ud = userDetails;
			Log.d("CONNECT", "ProcessAuthorizationTask->onPostExecute() try");
			if (ud != null) {
				Log.d("CONNECT", "ProcessAuthorizationTask->onPostExecute()");
				onPBXReachable(ud);
			}
			return ud;
		}

		@Override
		protected void onCancelled( ) {
			onPBXUnreachable( new InterruptedException( ) );
		}

		@Override
		protected void onPostExecute( UserDetails response )
		{
		}
	}

	protected class XMPPConnectionListener implements SimpleConnectionListener {
		@Override
		public void onConnecting( ) {

		}

		@Override
		public void onConnected( ) {
			xmppConnecting = false;
			connectionEvent( );
			if ( MessagingFragment.instance != null ) {
				MessagingFragment.instance.onRosterUpdated( );
			}
		}

		@Override
		public void onDisconnected( String reason ) {
			// The port index advances only when the network is up, a reason was given and
			// connections are not forced off. Disconnects that are forced or happen offline
			// therefore retry the same port.
			if ( LinphoneManager.isInstanciated( ) && LinphoneManager.getInstance( ).isNetworkConnected( ) && reason != null && !getForceDisableConnection( ) ) {
				numCurPort++;
			}
			org.linphone.mediastream.Log.d( "onDisconnected: " + reason );
			xmppConnecting = false;
			onPresenceChanged( new XMPPErrorPresence( reason ) );
		}
	}

	/**
	 * Forwards XMPP presence updates into the same handling as local events, including the thread
	 * hop.
	 */
	protected class XMPPPresenceListener implements PresenceListener {
		@Override
		public void onPresenceChanged( final Presence presence ) {
			ObserverService.this.onPresenceChanged(presence);
		}
	}
}
