/*
 * Plays the Android system around the program inside Robolectric: one ServiceController per
 * handled service, lists of created, started and bound services, and a stack of
 * ActivityControllers for the activities the program asks for. Each step idles the main looper,
 * drains the shadow application's queues of stopped services, started services and started
 * activities, and sleeps, so that work posted from other threads gets its turn. The nested
 * shadows, registered through robolectric.properties, reach the running Host through the static
 * current field and fall back to Robolectric's own behaviour when it is null or the class is not
 * handled. A test calls start(), drives the program with launch, logIn, settle or settleUntil, and
 * must call stop() so that current is cleared.
 */
package org.linphone;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.SSLCertificateSocketFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.EditText;

import com.belribex.cti.Constants;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.authenticator.AuthenticationService;
import com.belribex.cti.service.xmpp.XMPPService;
import com.belribex.cti2.R;

import org.apache.http.HttpHost;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.linphone.setup.SetupActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import stubs.StandIns;

/**
 * Plays the Android system around the program for the tests and the start runner: the stand-ins
 * run; the services the program starts, binds, unbinds and stops live and die as on a device; the
 * activities it starts are created; and the main looper's clock moves with the wall clock while
 * the stand-ins answer from their own threads.
 */
public final class Host {
	/**
	 * Each step moves the looper's clock by this much and then sleeps as long in real time, which
	 * keeps the two clocks level.
	 */
	private static final long STEP_MS = 20;
	/**
	 * The shadows are made by Robolectric with no reference to a Host, so they find it here; it is
	 * null outside a test.
	 */
	private static Host current;
	/** The program a thread belongs to: the one running when it, or the thread that made it, was made. */
	private static final InheritableThreadLocal<Host> program = new InheritableThreadLocal<Host>();

	public final StandIns standIns;
	private final Application app;
	private final ShadowApplication shadowApp;
	/**
	 * After a destroy the class gets a new controller through fresh, so the next start or bind
	 * creates a new service instance, as on a device.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Kept in creation order, so that end() destroys services in reverse.
	 */
	private final List<Class<?>> created = new ArrayList<Class<?>>();
	private final List<Class<?>> started = new ArrayList<Class<?>>();
	/**
	 * A connection maps to one service class; release keeps a service alive while any connection
	 * still maps to it.
	 */
	private final Map<ServiceConnection, Class<?>> bindings = new HashMap<ServiceConnection, Class<?>>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Activities that another activity covered: they were paused and stopped once and must be
	 * restarted, not stopped again.
	 */
	private final List<ActivityController<? extends Activity>> stopped = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Volatile because Death sets it from whichever thread kills the process, while step reads it
	 * on the test thread.
	 */
	private volatile boolean killed;
	/**
	 * Activity intents gathered in one step and started in the next one.
	 */
	private final List<Intent> asked = new ArrayList<Intent>();

	private Host(StandIns standIns) {
		this.standIns = standIns;
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		// Setting the system property host.log sends the shadow log to standard output.
		if (Boolean.getBoolean("host.log")) {
			ShadowLog.stream = System.out;
		}
		// Only these three services are handled here; intents for any other service are ignored by
		// step and left to Robolectric by Binding.
		fresh(LinphoneService.class);
		fresh(ObserverService.class);
		fresh(XMPPService.class);
		// Set last, so that the shadows never see a half-built Host.
		current = this;
		program.set(this);
	}

	public static Host start() throws Exception {
		return new Host(StandIns.start());
	}

	/** A new, not yet created instance of the service. */
	private <T extends Service> void fresh(Class<T> cls) {
		services.put(cls, Robolectric.buildService(cls));
	}

	private ServiceController<? extends Service> create(Class<?> cls) {
		if (!created.contains(cls)) {
			created.add(cls);
			services.get(cls).create();
		}
		return services.get(cls);
	}

	/** Destroys the service once it is neither started nor bound. */
	private void release(Class<?> cls) {
		// For example, a service that was started and then bound survives stopService while the
		// binding holds and is destroyed by the final unbind, or the other way round.
		if (created.contains(cls) && !started.contains(cls) && !bindings.containsValue(cls)) {
			created.remove(cls);
			services.get(cls).destroy();
			fresh(services.get(cls).get().getClass());
		}
	}

	/** Starts an activity as the launcher does, and lets the program settle. */
	public <T extends Activity> T launch(Class<T> cls, long settleMillis) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(app, cls));
		activities.add(controller);
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// launcher start would.
		controller.setup();
		settle(settleMillis);
		return controller.get();
	}

	/** Launches the program as on a first start, which ends on the login screen within the given time. */
	public SetupActivity firstStart(long millis) {
		launch(LinphoneLauncherActivity.class, 0);
		// The launcher forwards to the login screen through started-activity intents, which only
		// step turns into activities.
		settleUntil("the login screen", millis, () -> top() instanceof SetupActivity);
		return (SetupActivity) top();
	}

	/**
	 * Launches the program as on a first start and logs in on the login screen as a PBX user
	 * (password "pbx" + user); returns the login screen, which closes once the login succeeds.
	 */
	public SetupActivity logIn(String user) {
		SetupActivity screen = firstStart(60000);
		((EditText) screen.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) screen.findViewById(R.id.passwordEditText)).setText("pbx" + user);
		((EditText) screen.findViewById(R.id.hostEditText)).setText(standIns.host());
		screen.findViewById(R.id.login).performClick();
		return screen;
	}

	/** Runs the program for the given time, doing what the system would do for it meanwhile. */
	public void settle(long millis) {
		// do-while runs at least one step, so launch with 0 ms still processes what the launch
		// queued.
		long end = System.currentTimeMillis() + millis;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the program until the condition holds, or fails after the given time. */
	public void settleUntil(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before each step, so a condition that already holds costs no
		// step and no waiting.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached in " + millis + " ms: " + what);
			}
			step();
		}
	}

	private void step() {
		// Runs every main-looper task due within the next 20 ms of looper time, including those
		// that other threads posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		if (killed) { // the process died: what it started just before starts in a new one
			killed = false;
			end();
		}
		Intent intent;
		// Stops are handled before starts, so a service that was stopped and started again within
		// one step ends up running as a new instance.
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			Class<?> cls = classOf(intent);
			started.remove(cls);
			release(cls);
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			Class<?> cls = classOf(intent);
			if (services.containsKey(cls)) {
				if (!started.contains(cls)) {
					started.add(cls);
				}
				// Every start delivers flags 0 and start id 1, created on the first start only.
				create(cls).startCommand(0, 1);
			}
		}
		// activities start a step after they are asked for, so that a kill that follows the ask
		// at once (a restart) ends the program first
		List<Intent> due = new ArrayList<Intent>(asked);
		// The copy is taken before the queue is drained, so intents asked for now wait until the
		// next step.
		asked.clear();
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			asked.add(intent);
		}
		for (Intent ask : due) {
			startActivity(ask);
		}
		// Runs after the new activities have started, and handles at most one finished top
		// activity per step.
		backToCovered();
		try {
			// The real sleep gives the other threads time to answer; an interrupt is restored
			// rather than lost.
			Thread.sleep(STEP_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
		if (cls == null) {
			return; // an intent for another program (dialer, installer, viewer)
		}
		boolean singleTask = singleTask(cls);
		for (ActivityController<? extends Activity> controller : activities) {
			Activity running = controller.get();
			// An existing, unfinished instance is reused when the class is singleTask or the
			// intent asks to be reordered to the front; otherwise a new instance is built.
			if (running.getClass() == cls && !running.isFinishing() && (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)) {
				// Only singleTask clears the activities above, and the activity becomes visible
				// again only when it had been stopped.
				boolean back = singleTask && clearAbove(controller);
				controller.newIntent(intent).resume();
				if (back) {
					controller.visible();
				}
				return;
			}
		}
		// The activity being covered is paused and stopped once; the stopped list keeps a later
		// start from stopping it twice.
		ActivityController<? extends Activity> covered = topController();
		if (covered != null && !stopped.contains(covered)) {
			covered.pause().stop();
			stopped.add(covered);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		activities.add(controller);
		controller.setup();
	}

	/**
	 * When the top activity finishes, it goes, and the one it covered gets its result (if it
	 * asked for one) and comes back to the front.
	 */
	private void backToCovered() {
		ActivityController<? extends Activity> last = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		// A finished activity is destroyed only once: the already destroyed one that stays last
		// returns here on every later step.
		if (last == null || !last.get().isFinishing() || last.get().isDestroyed()) {
			return;
		}
		activities.remove(last);
		last.pause().stop().destroy();
		ActivityController<? extends Activity> covered = topController();
		// The covered activity comes back only if it had been stopped, that is, if it really had
		// been covered.
		if (covered != null && stopped.remove(covered)) {
			returnTo(covered, last.get());
			covered.resume().visible();
		}
		// Put back at the end, still destroyed, so top() and topController() skip it and end()
		// does not destroy it again.
		activities.add(last);
	}

	/** The covered activity comes back, with the result of the one that went if it asked for one. */
	private void returnTo(ActivityController<? extends Activity> covered, Activity gone) {
		covered.restart();
		try {
			// The gone activity's own intent is the request; receiveResult throws when the covered
			// activity never asked for a result with it, and the catch takes that as no result.
			shadowOf(covered.get()).receiveResult(gone.getIntent(), shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
		} catch (RuntimeException e) {
			// it asked for no result
		}
	}

	private boolean singleTask(Class<?> cls) {
		try {
			// The launch mode comes from the manifest; a class the package manager does not know
			// counts as not singleTask.
			return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A singleTask activity started again: the activities above it finish and go, and it comes back
	 * with the result of the one it started. Returns whether it came back.
	 */
	private boolean clearAbove(ActivityController<? extends Activity> target) {
		int at = activities.indexOf(target);
		// Only the activity just above the target can pass a result back to it.
		Activity started = at + 1 < activities.size() ? activities.get(at + 1).get() : null;
		for (int i = activities.size() - 1; i > at; i--) {
			ActivityController<? extends Activity> above = activities.get(i);
			// Destroyed ones, which backToCovered keeps in the list, are skipped; the others are
			// finished and destroyed from the top down.
			if (!above.get().isDestroyed()) {
				above.get().finish();
				// One that was already stopped only needs its destroy; one still in front is
				// paused and stopped first.
				if (!stopped.remove(above)) {
					above.pause().stop();
				}
				above.destroy();
			}
		}
		// A target that was never stopped was still in front: nothing comes back and the caller
		// skips visible().
		if (!stopped.remove(target)) {
			return false;
		}
		returnTo(target, started);
		return true;
	}

	private ActivityController<? extends Activity> topController() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).get().isFinishing()) {
				return activities.get(i);
			}
		}
		return null;
	}

	private Class<?> classOf(Intent intent) {
		// Intents with no component or with another package's component, such as a dialer's, map
		// to null and are ignored by the callers.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			return null;
		}
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The activity on top: the newest one not finishing. */
	public Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i).get();
			if (!activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	/** Ends the program as its process would end, then the stand-ins. */
	public void stop() {
		try {
			end();
		} finally {
			current = null;
			standIns.stop();
		}
	}

	/** Ends the program as its process would end and starts it again from the launcher; its data and the stand-ins stay. */
	public void restart(long settleMillis) {
		end();
		launch(LinphoneLauncherActivity.class, settleMillis);
	}

	private void end() {
		// Activities are destroyed newest first, skipping those already destroyed, as a dying
		// process ends them.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).get().isDestroyed()) {
				activities.get(i).destroy();
			}
		}
		activities.clear();
		stopped.clear();
		// A copy of the creation order, taken before clearing, so services are destroyed in
		// reverse.
		List<Class<?>> running = new ArrayList<Class<?>>(created);
		created.clear();
		started.clear();
		for (int i = running.size() - 1; i >= 0; i--) {
			services.get(running.get(i)).destroy();
			// Fresh controllers let the next run of the program create new service instances.
			fresh(services.get(running.get(i)).get().getClass());
		}
		bindings.clear();
		// Runs whatever the destroys posted to the main looper before anything else starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives the test JVM what Android gives every app process before its Application starts: a
	 * default handler for uncaught exceptions (here it prints them, as the JVM would). The crash
	 * reporter hands each crash on to it; with none it would exit the JVM. Named in app/pom.xml.
	 */
	public static class Runtime extends org.junit.runner.notification.RunListener {
		@Override
		public void testRunStarted(org.junit.runner.Description description) {
			// A handler that is already installed is kept.
			if (Thread.getDefaultUncaughtExceptionHandler() == null) {
				Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
			}
		}
	}

	/**
	 * Binding as on a device: a bind creates the service if needed, binding again with a connection
	 * that is already bound delivers no second onServiceConnected, and the last unbind of a service
	 * that was not started destroys it. Named in robolectric.properties.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class Binding extends ShadowContextImpl {
		@Implementation
		@Override
		protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
			// Read once, so a concurrent stop() between the check and the use cannot hand back
			// null.
			Host host = current;
			if (host == null) {
				return super.bindService(service, connection, flags);
			}
			final Class<?> cls = host.classOf(service);
			if (!host.services.containsKey(cls)) {
				return super.bindService(service, connection, flags);
			}
			// Binding again with the same connection returns true but calls onBind and
			// onServiceConnected no second time.
			if (!host.bindings.containsKey(connection)) {
				host.bindings.put(connection, cls);
				final IBinder binder = host.create(cls).get().onBind(service);
				final ComponentName name = new ComponentName(host.app, cls);
				// Posted to the main looper, so the connection is told on a later step and never
				// inside bindService itself.
				new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
			}
			return true;
		}

		@Implementation
		@Override
		protected void unbindService(ServiceConnection connection) {
			Host host = current;
			if (host != null && host.bindings.containsKey(connection)) {
				// Removing the binding first lets release destroy the service if it is not started
				// and no other connection holds it.
				host.release(host.bindings.remove(connection));
			} else {
				super.unbindService(connection);
			}
		}
	}

	/**
	 * The system's side of AccountManager.addAccount for the program's account type: it binds the
	 * type's authenticator (AuthenticationService), asks it, and starts the activity it names from
	 * the caller's activity. Returns no future. Named in robolectric.properties.
	 */
	@Implements(AccountManager.class)
	public static class Accounts extends ShadowAccountManager {
		@Implementation
		@Override
		protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures, Bundle options,
				final Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
			// Any other account type keeps Robolectric's default handling.
			if (!Constants.ACCOUNT_TYPE.equals(accountType)) {
				return super.addAccount(accountType, authTokenType, requiredFeatures, options, activity, callback, handler);
			}
			Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setClass(activity, AuthenticationService.class);
			// The authenticator is called in the same process rather than by the system, so the
			// app is given the permission the system would hold.
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER); // held by the system, the caller here
			try {
				// The authenticator runs in its own controller outside the Host's service
				// bookkeeping, and its binder is called directly.
				IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticationService.class, bind).create().get().onBind(bind))
						.addAccount(new IAccountAuthenticatorResponse.Stub() {
							@Override
							public void onResult(Bundle result) {
								// The intent the authenticator names is started from the caller,
								// so it joins the started-activity queue that step drains.
								activity.startActivity((Intent) result.getParcelable(AccountManager.KEY_INTENT));
							}

							@Override
							public void onRequestContinued() {
							}

							@Override
							public void onError(int code, String message) {
								// Any error from the authenticator fails the running test.
								throw new AssertionError(message);
							}
						}, accountType, authTokenType, requiredFeatures, options);
			} catch (RemoteException e) {
				throw new AssertionError(e);
			}
			// Callers get no future, so they must rely on the activity that gets started.
			return null;
		}
	}

	/**
	 * The device's Apache HTTP client, which the httpclient jar stands in for: it opens a
	 * connection through a layered (TLS) socket factory in two steps, a plain socket first and the
	 * factory's layer over it, as Android's copy does (ACRA's HTTPS sender relies on that). Named in
	 * robolectric.properties.
	 */
	@Implements(className = "org.apache.http.impl.conn.DefaultClientConnectionOperator", isInAndroidSdk = false)
	public static class HttpConnections {
		@RealObject
		private Object operator;

		@Implementation
		protected void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local, HttpContext context, HttpParams params) throws IOException {
			// The reflector reads the private schemeRegistry field, and its Direct methods run the
			// real code instead of this shadow.
			Operator real = reflector(Operator.class, operator);
			Scheme scheme = real.getSchemeRegistry().getScheme(target.getSchemeName());
			// Schemes without a layered factory, such as plain http, take the real one-step path.
			if (!(scheme.getSocketFactory() instanceof LayeredSocketFactory)) {
				real.openConnection(conn, target, local, context, params);
				return;
			}
			// resolvePort turns a port the target leaves unset into the scheme's default.
			int port = scheme.resolvePort(target.getPort());
			// Local port 0 lets the system pick one.
			Socket sock = PlainSocketFactory.getSocketFactory().connectSocket(null, target.getHostName(), port, local, 0, params);
			// The connection is told about the plain socket first, so it can be shut down during
			// the TLS handshake, and again about the layered one.
			conn.opening(sock, target);
			LayeredSocketFactory layered = (LayeredSocketFactory) scheme.getSocketFactory();
			// autoClose is true, so closing the layered socket also closes the plain one beneath
			// it.
			sock = layered.createSocket(sock, target.getHostName(), port, true);
			conn.opening(sock, target);
			real.prepareSocket(sock, context, params);
			conn.openCompleted(layered.isSecure(sock), params);
		}

		@ForType(className = "org.apache.http.impl.conn.DefaultClientConnectionOperator")
		interface Operator {
			@Accessor("schemeRegistry")
			SchemeRegistry getSchemeRegistry();

			@Direct
			void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local, HttpContext context, HttpParams params) throws IOException;

			@Direct
			void prepareSocket(Socket sock, HttpContext context, HttpParams params) throws IOException;
		}
	}

	/**
	 * Process.killProcess of the program's own process: the program ends at the next step as its
	 * process would, and the activities it asked for just before (a restart's launcher) start
	 * anew. A kill from a thread of an earlier test's program does nothing. Named in
	 * robolectric.properties.
	 */
	@Implements(android.os.Process.class)
	public static class Death extends ShadowProcess {
		@Implementation
		protected static void killProcess(int pid) {
			Host host = current;
			// Threads inherit the Host that was running when they were made, so a thread left over
			// from an earlier test still carries that test's Host.
			if (host != null && host != program.get()) {
				return; // a thread left from an earlier test's program, whose process is gone
			}
			ShadowProcess.killProcess(pid);
			// Only a kill of the program's own pid ends the program, and it ends at the next step
			// on the test thread, not on the killing thread.
			if (host != null && pid == android.os.Process.myPid()) {
				host.killed = true;
			}
		}
	}

	/**
	 * The device's TLS sockets (android.net.SSLCertificateSocketFactory wants the device's own TLS
	 * provider): here the JVM's, with the server name sent. Named in robolectric.properties.
	 */
	@Implements(SSLCertificateSocketFactory.class)
	public static class Tls {
		@Implementation
		protected Socket createSocket(InetAddress address, int port) throws IOException {
			return SSLSocketFactory.getDefault().createSocket(address, port);
		}

		@Implementation
		protected void setHostname(Socket socket, String hostName) {
			SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
			// Sends the host name as the single SNI server name, replacing any names already set.
			parameters.setServerNames(Collections.<SNIServerName>singletonList(new SNIHostName(hostName)));
			((SSLSocket) socket).setSSLParameters(parameters);
		}
	}

	/**
	 * The device's shell: App reads the system log through it at each start (and would clear the
	 * log after a native crash), and LinphoneActivity.runCommand (the crash reporter's sudo
	 * commands) hands on to it. Here the device runs no command and answers with an empty output.
	 * Named in robolectric.properties.
	 */
	@Implements(com.belribex.cti.App.class)
	public static class Shell extends ShadowApplication {
		@Implementation
		protected static String runCommand(String command) {
			// Every command, whatever it is, gets empty output.
			return "";
		}
	}
}
