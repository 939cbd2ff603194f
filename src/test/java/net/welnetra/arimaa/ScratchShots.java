package net.welnetra.arimaa;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import net.welnetra.arimaa.ui.*;
import net.welnetra.arimaa.core.players.LocalPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchShots {
	@Test
	public void shots() throws Exception {
		Intent i = new Intent();
		GameActivity.setIntent(i, new LocalPlayer("Gold"), new LocalPlayer("Silver"), null, null, null);
		GameActivity g = Robolectric.buildActivity(GameActivity.class, i).setup().get();
		for(int k=0;k<50;k++){ shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20);} 
		StartExample.writeScreen(g, "game");
		StartExample.writeScreen(Robolectric.setupActivity(NewGameActivity.class), "newgame");
		StartExample.writeScreen(Robolectric.setupActivity(PreferencesActivity.class), "prefs");
		StartExample.writeScreen(Robolectric.setupActivity(HowToActivity.class), "howto");
		StartExample.writeScreen(Robolectric.setupActivity(LoginActivity.class), "login");
		StartExample.writeScreen(Robolectric.setupActivity(LoadGameActivity.class), "load");
	}
}
