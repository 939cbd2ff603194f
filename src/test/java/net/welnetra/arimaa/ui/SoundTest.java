/*
 * Checks that steps and captures play their sounds and that the sound toggle mutes them. It
 * reaches SoundManager's private static soundPool through reflection and asks Robolectric's shadow
 * which resources were played.
 */
package net.welnetra.arimaa.ui;

import static net.welnetra.arimaa.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import net.welnetra.arimaa.R;
import net.welnetra.arimaa.utils.Preferences;
import net.welnetra.arimaa.utils.SoundManager;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	@Test
	public void stepsAndCapturesSoundUntilTheToggleMutesThem() throws Exception {
		GameActivity a = startGame(null, null, LocalGameTest.NEAR_GOAL);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		java.lang.reflect.Field f = SoundManager.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) f.get(null));

		drag(a, "b6", "b7");
		waitFor(() -> pool.wasResourcePlayed(R.raw.step));
		assertFalse(pool.wasResourcePlayed(R.raw.trap));
		// The cat has no friendly piece beside c3, so it is captured there and the trap sound
		// plays.
		drag(a, "d3", "c3");
		waitFor(() -> pool.wasResourcePlayed(R.raw.trap));

		pool.clearPlayed();
		click(a, R.id.soundToggleButton);
		assertFalse(Preferences.Shared.get(a).getBoolean("playSound", true));
		drag(a, "a1", "a2");
		// Steps b6-b7, d3-c3 and a1-a2 leave 1 of 4, so the third step has been handled before the
		// pool is checked.
		waitFor(() -> text(a, R.id.player2StepsLeftLabel).equals("1"));
		assertFalse(pool.wasResourcePlayed(R.raw.step));
	}
}
