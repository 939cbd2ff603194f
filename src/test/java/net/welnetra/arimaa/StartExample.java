package net.welnetra.arimaa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import net.welnetra.arimaa.stubs.GameroomServerStandIn;
import net.welnetra.arimaa.ui.GameroomActivity;
import net.welnetra.arimaa.ui.LoginActivity;
import net.welnetra.arimaa.ui.TitleActivity;

/**
 * The start: Robolectric is the app's host. This starts the launcher activity and writes what its
 * screen shows to target/screens/title.png. The online entry logs in to the game room stand-in,
 * started here on the port of the arimaa.gameroom.url setting with Bob waiting as silver, and
 * writes the login and game room screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void title() throws Exception {
		writeScreen(Robolectric.setupActivity(TitleActivity.class), "title");
	}

	@Test
	public void online() throws Exception {
		int port = URI.create(System.getProperty("arimaa.gameroom.url")).getPort();
		GameroomServerStandIn server = new GameroomServerStandIn(port, "Bob:b");
		server.start();
		try {
			Activity login = Robolectric.setupActivity(LoginActivity.class);
			((EditText) login.findViewById(R.id.loginUsernameText)).setText("Ann");
			((EditText) login.findViewById(R.id.loginPasswordText)).setText("secret");
			writeScreen(login, "login");
			login.findViewById(R.id.loginButton).performClick();
			// The login activity finishes itself once the server has answered. This polls every 50
			// ms with no time limit.
			while(!login.isFinishing())
				Thread.sleep(50);
			Activity room = Robolectric.buildActivity(GameroomActivity.class,
					Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
			// The game room fetches its list on its own thread and posts it to the UI thread.
			Thread.sleep(1000);
			// Runs the list update posted by the room's thread before the screen is drawn.
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			writeScreen(room, "gameroom");
		} finally {
			// The server is stopped even when a step fails, so the port is free for the next run.
			server.stop();
		}
	}

	static void writeScreen(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The root must already be laid out, since createBitmap throws for a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
