package net.welnetra.arimaa.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.ArimaaField;
import net.welnetra.arimaa.core.board.ExternalPlayer;

/** What the tests do on the screens as a user would: touch, drag, read labels and dialogs. */
class Screens {
	/** Runs the UI thread's posts until cond holds; the field animates on its own threads. */
	static void waitFor(BooleanSupplier cond) {
		// 30 seconds allows for bots and animation running on their own threads.
		long end = System.currentTimeMillis() + 30000;
		while(true) {
			// idle runs only the posts already queued; the sleep lets the other threads post more.
			shadowOf(Looper.getMainLooper()).idle();
			if(cond.getAsBoolean())
				return;
			if(System.currentTimeMillis() > end)
				fail("timed out");
			SystemClock.sleep(20);
		}
	}

	static GameActivity startGame(Intent intent) {
		GameActivity a = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		// One idle pass runs what setup posted before the test reads the screen.
		waitFor(() -> true);
		return a;
	}

	/** Starts the game screen with the extras that its callers put in through setIntent. */
	static GameActivity startGame(ExternalPlayer goldPla, ExternalPlayer silvPla, String gameRecord) {
		Intent intent = new Intent();
		GameActivity.setIntent(intent, goldPla, silvPla, gameRecord, null, null);
		return startGame(intent);
	}

	/** The board screen's field, to read positions that the SurfaceView can't show here. */
	static ArimaaField field(Activity a) {
		try {
			// The field is private to the activity, so it is read by reflection under the name
			// "field".
			java.lang.reflect.Field f = a.getClass().getDeclaredField("field");
			f.setAccessible(true);
			return (ArimaaField) f.get(a);
		} catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Touches the board of a view that is not turned round, at square "e2" and so on. */
	static void touch(ArimaaView v, int action, String square) {
		// Column a is 0, rank 8 is the top row, and 1.15 squares sit above rank 8. So e2 gives sx
		// 4.5 and sy 7.15.
		double sx = square.charAt(0) - 'a' + 0.5;
		double sy = 7 - (square.charAt(1) - '1') + 1.15;
		// The scale fits 8.2 squares across and 9.3 down, capped at 222. For 480×800 that is
		// min(58, 86) = 58, so e2 lands at x = 4.5·58 + (480−464)/2 = 269.
		int scale = Math.min(Math.min(v.getWidth() * 10 / 82, (int) (v.getHeight() / 9.3)), 222);
		// The offsets use whole-number division of longs, so odd margins lose half a pixel, as in
		// the e2 example.
		double x = sx * scale + (v.getWidth() - Math.round(scale * 8.0)) / 2;
		// The drag only hits the intended square while these numbers match the board the view
		// draws.
		double y = sy * scale + (v.getHeight() - Math.round(scale * 9.3)) / 2 + Math.min(scale / 24.0, 3.0);
		MotionEvent e = MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void drag(GameActivity a, String from, String to) {
		ArimaaView v = (ArimaaView) a.findViewById(R.id.arimaaView1);
		touch(v, MotionEvent.ACTION_DOWN, from);
		// The move and the release both go to the target square, so the piece is dropped there.
		touch(v, MotionEvent.ACTION_MOVE, to);
		touch(v, MotionEvent.ACTION_UP, to);
		waitFor(() -> true);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		waitFor(() -> true);
	}

	static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		waitFor(() -> true);
	}

	/** The record that the Moves menu shows. */
	static String moves(GameActivity a) {
		menu(a, R.id.menuMoves);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String s = ((TextView) d.findViewById(R.id.movesTxt)).getText().toString();
		// The moves dialog is closed so the next getLatestAlertDialog doesn't find it again.
		d.dismiss();
		return s;
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		waitFor(() -> true);
	}
}
