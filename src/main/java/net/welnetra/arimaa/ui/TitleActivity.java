/*
 * Shows the title screen and routes each of its buttons: play, how-to, load and preferences each
 * start their own activity on top of this one, and exit finishes this activity.
 */
package net.welnetra.arimaa.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.welnetra.arimaa.R;

public class TitleActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.title);
    }

    /**
     * Ids matching none of the five buttons are ignored.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.titlePlayButton) {
            Intent myIntent = new Intent(this, NewGameActivity.class);
            startActivity(myIntent);
        } else if (id == R.id.titleHowToButton) {
            Intent myIntent = new Intent(this, HowToActivity.class);
            startActivity(myIntent);
        } else if (id == R.id.titleLoadButton) {
            Intent myIntent = new Intent(this, LoadGameActivity.class);
            startActivity(myIntent);
        } else if (id == R.id.titlePreferencesButton) {
            Intent myIntent = new Intent(this, PreferencesActivity.class);
            startActivity(myIntent);
        } else if (id == R.id.titleExitButton) {
            finish();
        }
    }
}
