package net.welnetra.arimaa.ui;

import static net.welnetra.arimaa.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.welnetra.arimaa.GameroomClient;
import net.welnetra.arimaa.R;
import net.welnetra.arimaa.stubs.GameroomServerStandIn;

/**
 * Online play against the game room stand-in on loopback, where Bob waits as silver; the user
 * joins as gold and Bob's moves come from a second client.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	private static final String SILVER_SETUP = "ra7 hb7 cc7 ed7 me7 cf7 hg7 rh7 ra8 rb8 rc8 dd8 de8 rf8 rg8 rh8";
	private GameroomServerStandIn server;
	private GameroomClient.GameConnection bob;

	@Before
	public void startServer() throws Exception {
		int port = URI.create(System.getProperty("arimaa.gameroom.url")).getPort();
		server = new GameroomServerStandIn(port, "Bob:b");
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static Activity login(String password) {
		Activity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.loginUsernameText)).setText("Ann");
		((EditText) login.findViewById(R.id.loginPasswordText)).setText(password);
		click(login, R.id.loginButton);
		return login;
	}

	private static Activity gameroom() {
		Activity login = login("secret");
		// The login thread starts the game room, then closes the login screen.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null && login.isFinishing());
		return Robolectric.buildActivity(GameroomActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Joins Bob's game from the game room; the user plays gold and lays out the default setup. */
	private GameActivity joinAndSetUp() throws Exception {
		Activity room = gameroom();
		ListView list = (ListView) room.findViewById(R.id.gamesTabList);
		waitFor(() -> list.getCount() == 1);
		list.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(room).peekNextStartedActivity() != null);
		Intent intent = shadowOf(room).getNextStartedActivity();
		GameActivity a = startGame(intent);
		assertTrue(a.isOnlineGame());
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Setup"));
		click(a, R.id.passButton);

		GameroomClient.Login login = GameroomClient.login("Bob", "pw");
		GameroomClient.GameInfo game = GameroomClient.getMyGames(login).get(0);
		bob = GameroomClient.sitAtGame(GameroomClient.connectToGame(login, game));
		waitFor(() -> bobState().moves.startsWith("1g "));
		return a;
	}

	private GameroomClient.GameState bobState() {
		try {
			return GameroomClient.getGameState(bob);
		} catch(Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void loginWithoutPasswordShowsTheError() {
		login("");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(message(), message().contains("Wrong username or password"));
	}

	@Test
	public void gameroomListsTheOpenGame() {
		Activity room = gameroom();
		ListView list = (ListView) room.findViewById(R.id.gamesTabList);
		waitFor(() -> list.getCount() == 1);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().endsWith("play as Gold"));
	}

	@Test
	public void movesGoBothWaysAndTheServersResultIsShown() throws Exception {
		GameActivity a = joinAndSetUp();
		GameroomClient.move(bob, bobState(), SILVER_SETUP);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		assertTrue(moves(a).contains("1s " + SILVER_SETUP));

		drag(a, "e2", "e3");
		click(a, R.id.passButton);
		waitFor(() -> bobState().moves.contains("\n2g "));

		GameroomClient.resignGame(bob, bobState());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message().equals("Gold wins by resignation!"));
	}

	@Test
	public void resignFromTheMenuEndsTheGameOnTheServer() throws Exception {
		GameActivity a = joinAndSetUp();
		GameroomClient.move(bob, bobState(), SILVER_SETUP);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		menu(a, R.id.menuQuit);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> a.isFinishing());
		GameroomClient.GameState state = bobState();
		assertEquals("Silver wins by resignation!", state.winMessage);
	}
}
