/*
 * Lets the user choose, for gold and silver, a local human or a bot at a difficulty, and hands the
 * two resulting players to the host activity. The same layout is built either as an embedded view
 * in onCreateView or as an alert dialog in onCreateDialog. Both fill the same widget fields, which
 * onActivityCreated then loads from the new-game preferences and wires to onClick. onClick keeps
 * each color's human and AI buttons exclusive and, on OK, builds the players and dismisses the
 * fragment; onDestroy saves the current choices so the next opening shows them.
 */
package net.welnetra.arimaa.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;

import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.ExternalPlayer;
import net.welnetra.arimaa.core.players.BotSharp;
import net.welnetra.arimaa.core.players.LocalPlayer;
import net.welnetra.arimaa.utils.Preferences;

public class SetPlayersFragment extends DialogFragment
        implements View.OnClickListener {

    public SetPlayersFragment() {
    }

    /**
     * The host activity must implement this, because the OK handler casts getActivity() to it; a
     * host that does not will fail with a ClassCastException when OK is pressed.
     */
    public interface Listener {
        public void setPlayersOkButton(ExternalPlayer gold, ExternalPlayer silv);
    }

    RadioButton goldAIButton;
    RadioButton silvAIButton;
    RadioButton goldHumanButton;
    RadioButton silvHumanButton;
    Spinner goldDiffSpinner;
    Spinner silvDiffSpinner;
    Button okButton;
    /**
     * Kept so that text set before the views exist is applied when okButton is created.
     */
    String okButtonText = "";

    /**
     * okButton is null until onCreateView or onCreateDialog runs, so the text is stored first and
     * is also applied right away if the button already exists.
     */
    public void setOkButtonText(String newOkText) {
        okButtonText = newOkText;
        if (okButton != null) {
            okButton.setText(newOkText);
        }
    }

    @Override public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When shown as a dialog, the layout comes from onCreateDialog, so no second view is
        // inflated here and the fields keep pointing at the dialog's widgets.
        if (getDialog() != null) {
            return null;
        }

        View v = inflater.inflate(R.layout.setplayers, container, false);

        goldAIButton = (RadioButton) v.findViewById(R.id.goldAIButton);
        silvAIButton = (RadioButton) v.findViewById(R.id.silvAIButton);
        goldHumanButton = (RadioButton) v.findViewById(R.id.goldHumanButton);
        silvHumanButton = (RadioButton) v.findViewById(R.id.silvHumanButton);
        goldDiffSpinner = (Spinner) v.findViewById(R.id.goldDiffSpinner);
        silvDiffSpinner = (Spinner) v.findViewById(R.id.silvDiffSpinner);
        okButton = (Button) v.findViewById(R.id.setPlayersOkButton);
        okButton.setText(okButtonText);

        return v;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog builder, not a container, takes this view.
        View v = inflater.inflate(R.layout.setplayers, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);

        goldAIButton = (RadioButton) v.findViewById(R.id.goldAIButton);
        silvAIButton = (RadioButton) v.findViewById(R.id.silvAIButton);
        goldHumanButton = (RadioButton) v.findViewById(R.id.goldHumanButton);
        silvHumanButton = (RadioButton) v.findViewById(R.id.silvHumanButton);
        goldDiffSpinner = (Spinner) v.findViewById(R.id.goldDiffSpinner);
        silvDiffSpinner = (Spinner) v.findViewById(R.id.silvDiffSpinner);
        okButton = (Button) v.findViewById(R.id.setPlayersOkButton);
        okButton.setText(okButtonText);

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences settings = Preferences.NewGame.get(getActivity());
        boolean newGoldAIButtonChecked = settings.getBoolean("goldAIButtonChecked", false);
        boolean newSilvAIButtonChecked = settings.getBoolean("silvAIButtonChecked", false);
        int newGoldAIDifficulty = settings.getInt("goldAIDifficulty", 0);
        int newSilvAIDifficulty = settings.getInt("silvAIDifficulty", 0);
        // Stored difficulties outside 0..10 fall back to 0, the first spinner entry.
        if (newGoldAIDifficulty < 0 || newGoldAIDifficulty > 10) {
            newGoldAIDifficulty = 0;
        }
        if (newSilvAIDifficulty < 0 || newSilvAIDifficulty > 10) {
            newSilvAIDifficulty = 0;
        }

        goldAIButton.setChecked(newGoldAIButtonChecked);
        silvAIButton.setChecked(newSilvAIButtonChecked);
        goldHumanButton.setChecked(!newGoldAIButtonChecked);
        silvHumanButton.setChecked(!newSilvAIButtonChecked);
        goldDiffSpinner.setSelection(newGoldAIDifficulty);
        silvDiffSpinner.setSelection(newSilvAIDifficulty);
        // The difficulty spinner is hidden with INVISIBLE rather than GONE, so it keeps its space
        // and the layout does not shift when the player type changes.
        if (goldAIButton.isChecked()) {
            goldDiffSpinner.setVisibility(View.VISIBLE);
        } else {
            goldDiffSpinner.setVisibility(View.INVISIBLE);
        }
        if (silvAIButton.isChecked()) {
            silvDiffSpinner.setVisibility(View.VISIBLE);
        } else {
            silvDiffSpinner.setVisibility(View.INVISIBLE);
        }

        // Listeners go on only after the saved state is applied; onClick receives clicks from all
        // four player buttons and the OK button.
        goldAIButton.setOnClickListener(this);
        silvAIButton.setOnClickListener(this);
        goldHumanButton.setOnClickListener(this);
        silvHumanButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The window is resized only when a dialog exists, that is, when the fragment was shown as
        // a dialog rather than embedded.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            window.setLayout((6 * width) / 7, (4 * height) / 5);
            window.setLayout(width, height);
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onDestroy() {
        // Choices are saved whenever the fragment is destroyed, whether or not OK was pressed, and
        // commit writes them before returning. Spinner positions are stored as they are;
        // onActivityCreated range-checks them when reading.
        SharedPreferences settings = Preferences.NewGame.get(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("goldAIButtonChecked", goldAIButton.isChecked());
        editor.putBoolean("silvAIButtonChecked", silvAIButton.isChecked());
        editor.putInt("goldAIDifficulty", goldDiffSpinner.getSelectedItemPosition());
        editor.putInt("silvAIDifficulty", silvDiffSpinner.getSelectedItemPosition());
        editor.commit();

        super.onDestroy();
    }

    @Override
    public void onClick(View b) {
        int id = b.getId();
        // Checking one button of a color unchecks the other button of that color and shows or
        // hides that color's difficulty spinner, which keeps human and AI exclusive per color.
        if (id == R.id.goldAIButton) {
            goldHumanButton.setChecked(false);
            goldDiffSpinner.setVisibility(View.VISIBLE);
        }
        if (id == R.id.silvAIButton) {
            silvHumanButton.setChecked(false);
            silvDiffSpinner.setVisibility(View.VISIBLE);
        }
        if (id == R.id.goldHumanButton) {
            goldAIButton.setChecked(false);
            goldDiffSpinner.setVisibility(View.INVISIBLE);
        }
        if (id == R.id.silvHumanButton) {
            silvAIButton.setChecked(false);
            silvDiffSpinner.setVisibility(View.INVISIBLE);
        }
        if (id == R.id.setPlayersOkButton) {
            boolean goldPlayerIsAI = false;
            int goldAIDifficulty = 0;
            boolean silvPlayerIsAI = false;
            int silvAIDifficulty = 0;
            // A human side keeps difficulty 0; only an AI side reads its spinner.
            if (goldAIButton.isChecked()) {
                goldPlayerIsAI = true;
                goldAIDifficulty = goldDiffSpinner.getSelectedItemPosition();
            }
            if (silvAIButton.isChecked()) {
                silvPlayerIsAI = true;
                silvAIDifficulty = silvDiffSpinner.getSelectedItemPosition();
            }
            // Difficulty is clamped into 0..10 rather than reset, so a position of -1 becomes 0
            // and a position of 12 would become 10.
            if (goldAIDifficulty < 0) {
                goldAIDifficulty = 0;
            }
            if (goldAIDifficulty > 10) {
                goldAIDifficulty = 10;
            }
            if (silvAIDifficulty < 0) {
                silvAIDifficulty = 0;
            }
            if (silvAIDifficulty > 10) {
                silvAIDifficulty = 10;
            }

            ExternalPlayer newGoldPlayer;
            if (goldPlayerIsAI) {
                // The gold and silver choices are built independently, so both sides may be bots
                // or both may be humans.
                newGoldPlayer = new BotSharp(goldAIDifficulty);
            } else {
                newGoldPlayer = new LocalPlayer("Gold");
            }
            ExternalPlayer newSilvPlayer;
            if (silvPlayerIsAI) {
                newSilvPlayer = new BotSharp(silvAIDifficulty);
            } else {
                newSilvPlayer = new LocalPlayer("Silver");
            }

            // The players are handed to the host before dismiss() closes the fragment.
            Listener listener = (Listener) getActivity();
            listener.setPlayersOkButton(newGoldPlayer, newSilvPlayer);

            dismiss();
        }
    }
}
