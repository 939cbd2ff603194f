/*
 * Shows a screen of display and input settings and writes each change straight into the shared
 * preference store. onCreate loads the stored values into the checkboxes and spinners, then
 * registers this activity as their listener. From then on, the checkbox callback saves only the
 * box that changed, while the spinner callback saves all three spinner positions at once, each
 * forced back into range. The keys read here are the same keys the callbacks write, so a value
 * saved here is what the screen shows next time.
 */
package net.welnetra.arimaa.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.GamePreferences;
import net.welnetra.arimaa.utils.Preferences;

public class PreferencesActivity extends Activity
        implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Animation speeds are spinner positions, from 0 for the slowest to 4 for instant;
     * ANIM_DEFAULT has the same value as ANIM_NORMAL.
     */
    public static final int ANIM_SLOW = 0;
    public static final int ANIM_NORMAL = 1;
    public static final int ANIM_FAST = 2;
    public static final int ANIM_VFAST = 3;
    public static final int ANIM_INSTANT = 4;
    public static final int ANIM_DEFAULT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);

        // Each read falls back to a default when the key has never been saved, so a fresh install
        // shows normal speed, sound on, no flip, extra enlarged drag, fancy drag and the first
        // board and piece graphics.
        SharedPreferences settings = Preferences.Shared.get(this);
        int animSpeed = settings.getInt("animSpeed", ANIM_NORMAL);
        boolean playSound = settings.getBoolean("playSound", true);
        boolean flipBoardHvH = settings.getBoolean("flipBoardHvH", false);
        boolean extraEnlargeDrag = settings.getBoolean("extraEnlargeDrag", true);
        // Any other stored value than MOVEMENT_DRAG_PP shows the fancy-drag checkbox unchecked.
        int movementControl = settings.getInt("movementControl", GamePreferences.MOVEMENT_DRAG_PP);
        int boardGraphicChoice = settings.getInt("boardGraphicChoice", 0);
        int pieceGraphicChoice = settings.getInt("pieceGraphicChoice", 0);

        ((CheckBox) findViewById(R.id.soundCheck)).setChecked(playSound);
        ((CheckBox) findViewById(R.id.soundCheck)).setOnCheckedChangeListener(this);

        ((Spinner) findViewById(R.id.animSpeedSpinner)).setSelection(animSpeed);
        ((Spinner) findViewById(R.id.animSpeedSpinner)).setOnItemSelectedListener(this);

        ((CheckBox) findViewById(R.id.flipBoardHvHCheck)).setChecked(flipBoardHvH);
        ((CheckBox) findViewById(R.id.flipBoardHvHCheck)).setOnCheckedChangeListener(this);

        ((CheckBox) findViewById(R.id.extraEnlargeDragCheck)).setChecked(extraEnlargeDrag);
        ((CheckBox) findViewById(R.id.extraEnlargeDragCheck)).setOnCheckedChangeListener(this);

        ((CheckBox) findViewById(R.id.fancyDragCheck)).setChecked(movementControl == GamePreferences.MOVEMENT_DRAG_PP);
        ((CheckBox) findViewById(R.id.fancyDragCheck)).setOnCheckedChangeListener(this);

        ((Spinner) findViewById(R.id.boardGraphicsSpinner)).setSelection(boardGraphicChoice);
        ((Spinner) findViewById(R.id.boardGraphicsSpinner)).setOnItemSelectedListener(this);

        ((Spinner) findViewById(R.id.pieceGraphicsSpinner)).setSelection(pieceGraphicChoice);
        ((Spinner) findViewById(R.id.pieceGraphicsSpinner)).setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        // All three spinners are read and saved whichever one changed, so pos and parent are not
        // used. A position outside 0..4, such as -1 when nothing is selected, is stored as
        // ANIM_NORMAL.
        int animSpeed = ((Spinner) findViewById(R.id.animSpeedSpinner)).getSelectedItemPosition();
        if (animSpeed < 0 || animSpeed > ANIM_INSTANT) {
            animSpeed = ANIM_NORMAL;
        }
        Preferences.Shared.setInt(this, "animSpeed", animSpeed);

        int boardGraphicChoice =
                ((Spinner) findViewById(R.id.boardGraphicsSpinner)).getSelectedItemPosition();
        // Board graphics accept only positions 0 and 1, while piece graphics below accept 0 to 2;
        // anything else is saved as 0.
        if (boardGraphicChoice < 0 || boardGraphicChoice >= 2) {
            boardGraphicChoice = 0;
        }
        Preferences.Shared.setInt(this, "boardGraphicChoice", boardGraphicChoice);

        int pieceGraphicChoice =
                ((Spinner) findViewById(R.id.pieceGraphicsSpinner)).getSelectedItemPosition();
        if (pieceGraphicChoice < 0 || pieceGraphicChoice > 2) {
            pieceGraphicChoice = 0;
        }
        Preferences.Shared.setInt(this, "pieceGraphicChoice", pieceGraphicChoice);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button.getId() == R.id.soundCheck) {
            Preferences.Shared.setBoolean(this, "playSound", isChecked);
        } else if (button.getId() == R.id.flipBoardHvHCheck) {
            Preferences.Shared.setBoolean(this, "flipBoardHvH", isChecked);
        } else if (button.getId() == R.id.extraEnlargeDragCheck) {
            Preferences.Shared.setBoolean(this, "extraEnlargeDrag", isChecked);
        } else if (button.getId() == R.id.fancyDragCheck) {
            // The fancy-drag box maps to a movement mode rather than a boolean: checked stores
            // MOVEMENT_DRAG_PP, unchecked stores MOVEMENT_DRAG.
            Preferences.Shared.setInt(this, "movementControl",
                    isChecked ? GamePreferences.MOVEMENT_DRAG_PP : GamePreferences.MOVEMENT_DRAG);
        }
    }

}
