/*
 * Runs one connect-and-login attempt for a given Connection on its own looper thread, then keeps
 * that thread alive while the stream lasts. run connects, registers a listener, logs in, tells
 * XMPPService it is connected, and then blocks in Looper.loop. The listener quits the loop when
 * the connection closes, closes on error or fails to reconnect, and quit does the same on request.
 * When the loop ends or the attempt throws, the thread reports a disconnect to the service unless
 * quit was called first.
 */
package com.belribex.cti.service.xmpp;

import android.os.Handler;
import android.os.Looper;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.linphone.mediastream.Log;

public class ConnectionObserverThread extends Thread{

	public static final String TAG = "ConnectionObserverThread";
	
	public final static int MESSAGE_CONNECTED = 1;
	public final static int MESSAGE_DISCONNECTED = 2;
	public final static int MESSAGE_CONNECTING = 3;
    private final static int RECONNECTION_DELAY = 10* 1000;

    private String username;
    private String password;
    private String resource;
	
	private Connection connection;
	private XMPPService serviceXMPP;
	
	private Handler handler;

	/**
	 * Set by quit so that a thread stopped on purpose ends without reporting a disconnect.
	 */
	private boolean isQuit = false;
	
	private ConnectionListener connectionListener;
	/**
	 * The error that ended the attempt or the stream, read back through getException.
	 */
	private Exception exception;
	
	/**
	 * Counts the threads currently between the increment and the decrement in run, across all
	 * instances; it is only logged.
	 */
	private static int threadsCount = 0;


    public ConnectionObserverThread(
				        		    String username, String password, String resource,
				        		    Connection conn, XMPPService xmpp) {
		super();
    	this.username = username;
    	this.password = password;
    	this.resource = resource;
		this.connection = conn;
		
        connectionListener = new XMPPConnectionListener();
    	
        serviceXMPP = xmpp;
	}

	/**
	 * Stops the loop from outside. If run has not yet created the handler, the null handler
	 * throws, the exception is printed, and only the flag takes effect.
	 */
	public void quit() {
        try {
            Log.i("ConnectionObserverThread quit");
            isQuit = true;
            this.getHandler().getLooper().quit();
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

    @Override
    public void run() {
	    // The looper must exist before the Handler, which binds to it, and before any listener
	    // callback tries to quit it.
	    Looper.prepare();
		handler = new Handler();
		ConnectionObserverThread.threadsCount++;
		Log.i("ConnectionObserverThread add");
		Log.i("ConnectionObserverThread threadsCount: " + ConnectionObserverThread.threadsCount);
		String error = null;
    	try {
    		android.util.Log.d(TAG, "Code before connect");
    		
            // Drops any existing link so each attempt starts from a fresh connect. The listener is
            // added only after connect succeeds.
            if (connection.isConnected()) {
                connection.disconnect();
            }
        	if (!connection.isConnected()) {
                connection.connect();
                connection.addConnectionListener(connectionListener);
        	}
            // Skips login if the connection already reports itself authenticated.
            if (!connection.isAuthenticated()) {
            	android.util.Log.i("CONNECT","ConnectionObserverThread->run()");
                connection.login(this.username, this.password, this.resource);
            }
			
            android.util.Log.d(TAG, "Code after connect");


			// Notifies the service on this thread, then blocks until the listener or quit ends the
			// loop.
			serviceXMPP.fireOnConnected();
	    	Looper.loop();
	    	
    	} catch (Exception exc) {
    		this.exception = exc;
            exc.printStackTrace();

			if (XMPPService.isUnexpectedError(exc)) {
				android.util.Log.e(TAG, exc.toString());
			}

    		error = exc.toString();
    	}
    	
		ConnectionObserverThread.threadsCount--;
		Log.i("ConnectionObserverThread remove");
		Log.i("ConnectionObserverThread threadsCount: " + ConnectionObserverThread.threadsCount);
    	// A thread ended by quit stays silent. Otherwise, a thread that threw reports its error
    	// text, and one whose loop was ended by the listener reports the service's default reason,
    	// even if exception was set.
    	if (!this.isQuit) {
    	
			if (error != null && !error.isEmpty()) {
                    serviceXMPP.fireOnDisconnected(error);
			}
			else {
                serviceXMPP.fireOnDisconnected();
			}
    	}
    }
    
    public Handler getHandler() {
		return handler;
	}

    public Exception getException() {
        return exception;
    }
	
	/**
	 * Turns Smack connection events into loop exits. A normal close, a close on error and a failed
	 * reconnection each quit the looper, and the last two record the exception first; reconnection
	 * progress is only logged.
	 */
	private class XMPPConnectionListener implements ConnectionListener {
		
		public final static String TAG = "ConnectionObserverThread.XMPPConnectionListener";

		@Override
		public void connected(XMPPConnection connection) {
		}

		@Override
		public void authenticated(XMPPConnection connection, boolean resumed) {
		}

		@Override
		public void connectionClosed() {
            handler.getLooper().quit();
		}

		@Override
		public void connectionClosedOnError(Exception exc) {
			ConnectionObserverThread.this.exception = exc;
            handler.getLooper().quit();
		}

		@Override
		public void reconnectingIn(int seconds) {
			android.util.Log.d(TAG, "reconnectingIn: " + seconds);
		}

		@Override
		public void reconnectionSuccessful() {
			android.util.Log.d(TAG, "reconnectionSuccessful");
		}

		@Override
		public void reconnectionFailed(Exception exc) {
			ConnectionObserverThread.this.exception = exc;
            handler.getLooper().quit();
		}
		
	}
}
