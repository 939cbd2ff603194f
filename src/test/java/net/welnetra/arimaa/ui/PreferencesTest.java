/*
 * Changes each preference on the preferences screen and checks three things. Each change is
 * written to the shared preferences and shown again by a fresh preferences screen. Both a game
 * screen and the how-to screen also read it. Native graphics mode lets the test draw a piece into
 * a real bitmap and read back its pixels.
 */
package net.welnetra.arimaa.ui;

import static net.welnetra.arimaa.ui.Screens.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.AnimBoard;
import net.welnetra.arimaa.core.board.Board;
import net.welnetra.arimaa.core.board.GamePreferences;
import net.welnetra.arimaa.core.players.LocalPlayer;
import net.welnetra.arimaa.utils.Preferences;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {
	/**
	 * The idle lets the spinner's selection listener run and store the choice before the test
	 * reads it.
	 */
	private static void select(PreferencesActivity p, int id, int position) {
		((Spinner) p.findViewById(id)).setSelection(position);
		waitFor(() -> true);
	}

	@Test
	public void choicesAreStoredShownAgainAndUsedByGames() {
		PreferencesActivity p = Robolectric.setupActivity(PreferencesActivity.class);
		click(p, R.id.soundCheck);
		click(p, R.id.flipBoardHvHCheck);
		click(p, R.id.extraEnlargeDragCheck);
		// Each click flips its box from the stored default. Unchecking fancy drag stores
		// movementControl 0.
		click(p, R.id.fancyDragCheck);
		select(p, R.id.animSpeedSpinner, PreferencesActivity.ANIM_INSTANT);
		select(p, R.id.boardGraphicsSpinner, 1);
		select(p, R.id.pieceGraphicsSpinner, 2);
		SharedPreferences s = Preferences.Shared.get(p);
		assertFalse(s.getBoolean("playSound", true));
		assertTrue(s.getBoolean("flipBoardHvH", false));
		assertFalse(s.getBoolean("extraEnlargeDrag", true));
		assertEquals(0, s.getInt("movementControl", 1));
		assertEquals(PreferencesActivity.ANIM_INSTANT, s.getInt("animSpeed", -1));
		assertEquals(1, s.getInt("boardGraphicChoice", -1));
		assertEquals(2, s.getInt("pieceGraphicChoice", -1));

		// A second screen reads the stored values back into its controls.
		PreferencesActivity again = Robolectric.setupActivity(PreferencesActivity.class);
		assertFalse(((CheckBox) again.findViewById(R.id.soundCheck)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.flipBoardHvHCheck)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.extraEnlargeDragCheck)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.fancyDragCheck)).isChecked());
		assertEquals(PreferencesActivity.ANIM_INSTANT, ((Spinner) again.findViewById(R.id.animSpeedSpinner)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) again.findViewById(R.id.pieceGraphicsSpinner)).getSelectedItemPosition());

		GameActivity game = startGame(new LocalPlayer("Gold"), new LocalPlayer("Silver"), null);
		for(GamePreferences prefs : new GamePreferences[] {field(game).getPreferences(),
				field(Robolectric.setupActivity(HowToActivity.class)).getPreferences()}) {
			assertTrue(prefs.flipBoardHvH);
			assertFalse(prefs.extraEnlargeDrag);
			assertEquals(0, prefs.movementControl);
			// The instant entry is expected to give a larger speed factor than the very-fast
			// entry.
			assertTrue(prefs.animSpeedFactor > AnimBoard.ANIM_SPEEDS[PreferencesActivity.ANIM_VFAST]);
		}
		assertFalse(((ToggleButton) game.findViewById(R.id.soundToggleButton)).isChecked());

		// The third set's pieces are diamonds: filled in the middle, empty towards the corners.
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		ArimaaView.ScaleAndOffsets so = new ArimaaView.ScaleAndOffsets();
		// With pixelScale 64, one board square spans the whole 64-pixel bitmap.
		so.pixelScale = 64;
		AnimBoard.Piece piece = new AnimBoard.Piece(Board.Player.GOLD, Board.Piece.ELE, 0);
		piece.spaceX = 0.5;
		piece.spaceY = 0.5;
		piece.scale = 1.0;
		((ArimaaView) game.findViewById(R.id.arimaaView1)).drawPiece(piece, so, new Canvas(bitmap));
		// The centre pixel must be drawn, and (14,14), towards the top-left corner, must stay
		// transparent.
		assertNotEquals(0, Color.alpha(bitmap.getPixel(32, 32)));
		assertEquals(0, Color.alpha(bitmap.getPixel(14, 14)));
	}
}
