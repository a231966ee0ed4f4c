package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.xmpp.XMPPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.StandIns;

/**
 * Plays the Android system around the program for the tests and the start runner: the stand-ins
 * run, the services and activities the program starts are created, bound services are created on
 * their first bind, and the main looper's clock moves with the wall clock while the stand-ins
 * answer from their own threads.
 */
public final class Host {
	private static final long STEP_MS = 20;

	public final StandIns standIns;
	private final Application app;
	private final ShadowApplication shadowApp;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<Class<?>> createdServices = new ArrayList<Class<?>>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private int boundConnections;

	private Host(StandIns standIns) {
		this.standIns = standIns;
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		register(LinphoneService.class);
		register(ObserverService.class);
		register(XMPPService.class);
	}

	public static Host start() throws Exception {
		return new Host(StandIns.start());
	}

	private <T extends Service> void register(Class<T> cls) {
		ServiceController<T> controller = Robolectric.buildService(cls);
		services.put(cls, controller);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), controller.get().onBind(null));
	}

	private ServiceController<? extends Service> create(Class<?> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (!createdServices.contains(cls)) {
			createdServices.add(cls);
			controller.create();
		}
		return controller;
	}

	/** Starts an activity as the launcher does, and lets the program settle. */
	public <T extends Activity> T launch(Class<T> cls, long settleMillis) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(app, cls));
		activities.add(controller);
		controller.setup();
		settle(settleMillis);
		return controller.get();
	}

	/** Runs the program for the given time, doing what the system would do for it meanwhile. */
	public void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the program until the condition holds, or fails after the given time. */
	public void settleUntil(String what, long millis, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached in " + millis + " ms: " + what);
			}
			step();
		}
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			startService(intent);
		}
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			startActivity(intent);
		}
		int bound = shadowApp.getBoundServiceConnections().size();
		if (bound > boundConnections) {
			// a bind creates the bound service, as BIND_AUTO_CREATE does
			for (Class<?> cls : services.keySet()) {
				create(cls);
			}
		}
		boundConnections = bound;
		try {
			Thread.sleep(STEP_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void startService(Intent intent) {
		Class<?> cls = classOf(intent);
		if (services.containsKey(cls)) {
			create(cls).startCommand(0, 1);
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
		if (cls == null) {
			return; // an intent for another program (dialer, installer, viewer)
		}
		for (ActivityController<? extends Activity> controller : activities) {
			Activity running = controller.get();
			if (running.getClass() == cls && !running.isFinishing() && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
				controller.newIntent(intent).resume();
				return;
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		activities.add(controller);
		controller.setup();
	}

	private Class<?> classOf(Intent intent) {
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
			for (int i = activities.size() - 1; i >= 0; i--) {
				if (!activities.get(i).get().isDestroyed()) {
					activities.get(i).destroy();
				}
			}
			for (int i = createdServices.size() - 1; i >= 0; i--) {
				services.get(createdServices.get(i)).destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			standIns.stop();
		}
	}

	/**
	 * As on a device, binding again with a connection that is already bound delivers no second
	 * onServiceConnected (Robolectric's own bindService would). Named in robolectric.properties.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class BindOnce extends ShadowContextImpl {
		@Implementation
		@Override
		protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
			if (shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection)) {
				return true;
			}
			return super.bindService(service, connection, flags);
		}
	}
}
