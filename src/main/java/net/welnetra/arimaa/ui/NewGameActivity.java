/*
 * Shows a player-setup fragment; when its OK button reports the gold and silver players, this
 * starts a game activity with them and closes itself.
 */
package net.welnetra.arimaa.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.welnetra.arimaa.core.board.ExternalPlayer;

public class NewGameActivity extends FragmentActivity implements SetPlayersFragment.Listener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // Only on a fresh start, since after recreation the fragment manager restores the fragment
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {

            SetPlayersFragment spf = new SetPlayersFragment();
            spf.setOkButtonText("Start Game");
            
            getSupportFragmentManager().beginTransaction().
                add(android.R.id.content, spf).commit();
        }
	}
	
	@Override
	public void setPlayersOkButton(ExternalPlayer goldPlayer, ExternalPlayer silvPlayer) {
		final Intent myIntent = new Intent(this,GameActivity.class);
		
		// Only the two players are set; the slot that LoadGameActivity fills with saved game data
		// stays null.
		GameActivity.setIntent(myIntent, goldPlayer, silvPlayer, null, null, null);
		
		this.startActivity(myIntent);
		
		// Finishing removes setup from the back stack, so Back from the game skips it.
		this.finish();
	}
}
