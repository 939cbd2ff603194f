/*
 * Saves, overwrites, lists, renames, deletes and reopens game files through the game and load
 * screens. It also calls LoadGameActivity's static file helpers directly. Before each test,
 * external storage is reported as mounted; one test switches it to read-only and then removed.
 * Every press acts on the latest alert dialog, so each step relies on the dialog that the previous
 * press opened.
 */
package net.welnetra.arimaa.ui;

import static net.welnetra.arimaa.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.players.BotSharp;
import net.welnetra.arimaa.core.players.LocalPlayer;

@RunWith(RobolectricTestRunner.class)
public class SavedGamesTest {
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The save and rename dialogs hold an EditText as their view, and this replaces its text.
	 */
	private static void typeInDialog(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
	}

	@Test
	public void saveOverwriteQuitAndOpenAgain() {
		// Gold is Ann at this device and silver is BotSharp(2), so after gold's setup and one
		// step, the bot's replies bring the turn to 3g.
		GameActivity a = startGame(new LocalPlayer("Ann"), new BotSharp(2), null);
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		drag(a, "d2", "d3");
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.turnLabel).equals("3g"));
		String record = moves(a);

		menu(a, R.id.menuSave);
		// The suggested name is today's date as yyyyMMdd followed by _AnnvL2, built from the two
		// players.
		String name = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "_AnnvL2";
		assertEquals(name, ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Saved game as " + name, ShadowToast.getTextOfLatestToast());
		// saveGame gives null on success and an error message otherwise. This file exists only so
		// that a later save collides with it.
		assertNull(LoadGameActivity.saveGame("other", ""));
		menu(a, R.id.menuSave);
		typeInDialog(name);
		press(AlertDialog.BUTTON_POSITIVE);
		// Saving under the name just used brings up the overwrite question, and No keeps the file
		// unchanged.
		press(AlertDialog.BUTTON_NEGATIVE);
		// A second existing name is asked about by that name, and Yes overwrites that file.
		menu(a, R.id.menuSave);
		typeInDialog("other");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Overwrite existing file other?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		// The overwritten file now holds Ann's game record. It is then deleted so that only the
		// first name remains.
		assertTrue(LoadGameActivity.loadGame("other").contains("NAME Ann"));
		assertNull(LoadGameActivity.deleteGameFile("other"));

		// The same name again asks before overwriting; saving from the quit dialog closes the game.
		menu(a, R.id.menuQuit);
		assertEquals("Save game before quitting?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		typeInDialog(name);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Overwrite existing file " + name + "?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		// savedFiles now lists exactly one name.
		assertEquals(Arrays.asList(name), Arrays.asList(LoadGameActivity.savedFiles()));

		LoadGameActivity load = Robolectric.setupActivity(LoadGameActivity.class);
		ListView list = load.getListView();
		// The shadow has to populate the list before row 0 can be clicked, and the click starts
		// the game screen on that file.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		GameActivity opened = startGame(shadowOf(load).getNextStartedActivity());
		waitFor(() -> text(opened, R.id.turnLabel).startsWith("3g"));
		assertEquals(record, moves(opened));
		// Gold's name appears in player2Label and the computer's in player1Label.
		assertEquals("Ann", text(opened, R.id.player2Label));
		assertEquals("Computer (L2)", text(opened, R.id.player1Label));
	}

	@Test
	public void backAsksToSaveAndDontSaveCloses() {
		GameActivity a = startGame(new LocalPlayer("Gold"), new LocalPlayer("Silver"), null);
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		waitFor(() -> true);
		assertEquals("Save game before quitting?", message());
		// The neutral button quits without saving.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
	}

	/**
	 * The rows are sorted so the checks do not depend on the adapter's order.
	 */
	private static String[] rows(LoadGameActivity load) {
		String[] rows = new String[load.getListAdapter().getCount()];
		for(int i = 0; i < rows.length; i++)
			rows[i] = (String) load.getListAdapter().getItem(i);
		Arrays.sort(rows);
		return rows;
	}

	private static void longClick(LoadGameActivity load, String row) {
		// Stays -1 when no row has that name. The dialog that opens carries the file name as its
		// message, which is checked below.
		int position = -1;
		for(int i = 0; i < load.getListAdapter().getCount(); i++)
			if(load.getListAdapter().getItem(i).equals(row))
				position = i;
		load.onItemLongClick(load.getListView(), null, position, position);
		waitFor(() -> true);
		assertEquals(row, message());
	}

	@Test
	public void listRenameAndDelete() {
		LoadGameActivity load = Robolectric.setupActivity(LoadGameActivity.class);
		// With no files, the list shows one placeholder row that cannot be selected.
		assertArrayEquals(new String[] {"No saved games"}, rows(load));
		assertFalse(load.getListAdapter().isEnabled(0));

		assertNull(LoadGameActivity.saveGame("a", "1g Ra1\n"));
		assertNull(LoadGameActivity.saveGame("b", "1g Rb1\n"));
		load = Robolectric.setupActivity(LoadGameActivity.class);
		assertArrayEquals(new String[] {"a", "b"}, rows(load));

		longClick(load, "a");
		// On the long-click dialog, the positive button renames and the neutral button deletes.
		press(AlertDialog.BUTTON_POSITIVE);
		typeInDialog("a");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Error: Cannot rename file to same name", ShadowToast.getTextOfLatestToast());
		longClick(load, "a");
		press(AlertDialog.BUTTON_POSITIVE);
		typeInDialog("b");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Error: file already exists", ShadowToast.getTextOfLatestToast());
		longClick(load, "a");
		press(AlertDialog.BUTTON_POSITIVE);
		typeInDialog("c");
		press(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new String[] {"b", "c"}, rows(load));
		// Renaming keeps the file's contents.
		assertEquals("1g Ra1\n", LoadGameActivity.loadGame("c"));

		longClick(load, "b");
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Delete b?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new String[] {"c"}, rows(load));
		assertArrayEquals(new String[] {"c"}, LoadGameActivity.savedFiles());
	}

	@Test
	public void defaultNamesCountUpAndFillGaps() {
		// A free name is used as it is. Otherwise numbering starts at _2 and takes the first free
		// number, so an existing g_4 still leaves g_3.
		assertEquals("g", LoadGameActivity.getDefaultName("g"));
		LoadGameActivity.saveGame("g", "");
		assertEquals("g_2", LoadGameActivity.getDefaultName("g"));
		LoadGameActivity.saveGame("g_2", "");
		assertEquals("g_3", LoadGameActivity.getDefaultName("g"));
		LoadGameActivity.saveGame("g_4", "");
		assertEquals("g_3", LoadGameActivity.getDefaultName("g"));
	}

	@Test
	public void savingWithoutStorageSaysWhy() {
		// Read-only and removed storage each give their own error text instead of null.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals("Error: Could not save game - external storage is read-only", LoadGameActivity.saveGame("x", ""));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("Error: Could not save game - external storage not mounted", LoadGameActivity.saveGame("x", ""));
	}
}
