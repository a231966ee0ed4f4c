/*
 * Robolectric tests of the App object: the stored account after a login and its removal, and the
 * crash path from report to restart. Each test runs on a fresh Host started in setUp and stopped
 * in tearDown, and it waits on conditions through settleUntil. restarts() scans live thread stacks
 * to find App's pending restart threads.
 */
package com.belribex.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Process;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.Host;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.setup.SetupActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theStoredAccountReadsBackAndCleaningItRemovesTheDeviceAccount() throws Exception {
		SetupActivity screen = host.logIn("201");
		// The login screen finishing marks the login as done, before any stored value is read.
		host.settleUntil("the login", 30000, screen::isFinishing);

		App app = App.getInstance();
		assertTrue(app.isCredentialsAvailableInPreferences());
		assertEquals("12", app.getCurrentUID());
		assertEquals("201", app.getCurrentExtension());
		assertEquals("3351234501", app.getCurrentMobile());
		assertEquals("jane.doe@pbx.example", app.getCurrentEmail());
		assertEquals("127.0.0.1", app.getCurrentHostIp());
		assertEquals("201", app.getCurrentUsername());
		assertEquals("127.0.0.1", app.getCurrentHostWithoutPort());
		AccountManager accounts = AccountManager.get(app);
		assertEquals(1, accounts.getAccountsByType(Constants.ACCOUNT_TYPE).length);

		List<AccountManagerFuture<Boolean>> removed = new ArrayList<AccountManagerFuture<Boolean>>();
		// Removal is asynchronous: the callback hands over the AccountManager future, and the test
		// waits for it before reading its result.
		app.cleanUserCredentials(future -> removed.add(future));
		host.settleUntil("the account is removed", 30000, () -> !removed.isEmpty());
		assertTrue(removed.get(0).getResult());
		assertEquals(0, accounts.getAccountsByType(Constants.ACCOUNT_TYPE).length);
		assertFalse(app.isCredentialsAvailableInPreferences());
		assertNull(app.getCurrentExtension());
		assertNull(app.getCurrentFeatures());
	}

	/** The threads of App.restartAPP that are still waiting or restarting. */
	private static List<Thread> restarts() {
		List<Thread> list = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				// A thread counts only if its class is exactly Thread, not a subclass, and one of
				// its frames is in a class whose name starts with App's name plus "$". The break
				// lists each thread once.
				if (e.getKey().getClass() == Thread.class && frame.getClassName().startsWith(App.class.getName() + "$")) {
					list.add(e.getKey());
					break;
				}
			}
		}
		return list;
	}

	@Test
	public void aCrashIsReportedAndRestartsTheProgramThroughTheLauncher() throws Exception {
		host.firstStart(30000);
		LinphoneActivity main = LinphoneActivity.instance();
		// ACRA's reporter must already be the default uncaught-exception handler, and the process
		// must not have been killed yet; otherwise the checks after the crash would prove nothing.
		assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		long crashed = System.currentTimeMillis();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("a crash");
		});
		crashing.start();
		// join returns once the thrown exception has passed through the default handler on that
		// thread.
		crashing.join();
		List<Map<String, String>> reports = host.standIns.pbx.crashReports();
		host.settleUntil("the crash report", 30000, () -> !reports.isEmpty());
		assertTrue(reports.get(0).get("STACK_TRACE").contains("IllegalStateException: a crash"));
		// Right after the report the same main activity is still in place, so no restart has
		// happened yet.
		assertSame(main, LinphoneActivity.instance());

		// the report sender's restart, about 3 s after the crash
		host.settleUntil("the restart", 30000, () -> ShadowProcess.wasKilled(Process.myPid()));
		long restartedAfter = System.currentTimeMillis() - crashed;
		// The restart must come at least 3000 ms and under 10000 ms after the crash; the failure
		// message carries the measured delay.
		assertTrue(restartedAfter + " ms", restartedAfter >= 3000 && restartedAfter < 10000);
		host.settleUntil("the program runs again", 30000, () -> LinphoneActivity.instance() != main && LinphoneService.isReady() && host.top() instanceof SetupActivity);

		// the crash handler's own restart waits 30 s; the test cuts that wait short
		List<Thread> left = restarts();
		// Exactly one App restart thread must still be waiting after the first restart;
		// interrupting it ends its wait at once.
		assertEquals(1, left.size());
		left.get(0).interrupt();
		host.settleUntil("the second restart", 30000, () -> restarts().isEmpty() && LinphoneService.isReady() && host.top() instanceof SetupActivity);
	}
}
