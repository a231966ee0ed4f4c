/*
 * Produces a picture instead of checking anything. The host starts, the launcher activity runs, an
 * optional login goes through the real login form, and the top activity's decor view is drawn into
 * a bitmap and saved. The host is stopped in a finally block, so it shuts down even when drawing
 * or writing fails.
 */
package org.linphone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.belribex.cti2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.setup.SetupActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the program in its host, Robolectric, with the stand-ins up, launches it, lets
 * it settle and writes a PNG of the screen. With -Dstart.user and -Dstart.password it logs in first
 * on the login screen, so the picture shows the main screen of a saved account. Not run by the
 * test command; the README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = Host.start();
		try {
			host.launch(LinphoneLauncherActivity.class, 3000);
			String user = System.getProperty("start.user");
			// Logs in only when the launch stopped on the login screen; with an account already
			// saved, the properties are ignored.
			if (user != null && host.top() instanceof SetupActivity) {
				// The server field is set to the host's own address, so the login goes to the
				// server started with it.
				Activity login = host.top();
				((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
				((EditText) login.findViewById(R.id.passwordEditText)).setText(System.getProperty("start.password", ""));
				((EditText) login.findViewById(R.id.hostEditText)).setText(host.standIns.host());
				login.findViewById(R.id.login).performClick();
				host.settle(8000);
			}
			Activity screen = host.top();
			View root = screen.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; the native graphics mode on the
			// class is what lets draw paint real pixels into it.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// start.png overrides the output path, target/start.png by default, resolved against
			// the working directory.
			File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("START: the screen shows " + screen.getClass().getSimpleName() + "; picture: " + png);
		} finally {
			host.stop();
		}
	}
}
