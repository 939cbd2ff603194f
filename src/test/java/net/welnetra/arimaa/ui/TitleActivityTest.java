/*
 * Presses each title-screen button in turn and checks, by class name, the screen it starts,
 * pairing buttons with screens by index in two parallel arrays. The title screen must stay open
 * through all of them and finish only on the exit button.
 */
package net.welnetra.arimaa.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.welnetra.arimaa.R;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
	@Test
	public void buttonsOpenTheirScreensAndExitCloses() {
		TitleActivity title = Robolectric.setupActivity(TitleActivity.class);
		int[] buttons = {R.id.titlePlayButton, R.id.titleHowToButton, R.id.titleLoadButton, R.id.titlePreferencesButton};
		Class<?>[] screens = {NewGameActivity.class, HowToActivity.class, LoadGameActivity.class, PreferencesActivity.class};
		for(int i = 0; i < buttons.length; i++) {
			title.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
		}
		assertFalse(title.isFinishing());
		title.findViewById(R.id.titleExitButton).performClick();
		assertTrue(title.isFinishing());
	}
}
