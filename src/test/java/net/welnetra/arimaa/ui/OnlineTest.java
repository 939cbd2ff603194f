/*
 * Plays online games against GameroomServerStandIn, which is started before and stopped after each
 * test on the port of the arimaa.gameroom.url system property. The user logs in as Ann through the
 * login screen and joins Bob's open game from the game room list. Bob then connects with
 * GameroomClient from the test thread, and his moves and his resignation are sent from there.
 * Waits poll either the game screen's labels or Bob's view of the game state.
 */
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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.welnetra.arimaa.GameroomClient;
import net.welnetra.arimaa.R;
import net.welnetra.arimaa.stubs.GameroomServerStandIn;

/**
 * Online play against the game room stand-in on loopback, where Bob waits as silver; the user
 * joins as gold and Bob's moves come from a second client.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	/**
	 * Bob's first move as silver; once it is sent, the game screen's record holds it after "1s ".
	 */
	private static final String SILVER_SETUP = "ra7 hb7 cc7 ed7 me7 cf7 hg7 rh7 ra8 rb8 rc8 dd8 de8 rf8 rg8 rh8";
	private GameroomServerStandIn server;
	private GameroomClient.GameConnection bob;
	/**
	 * Kept so that a test can pause and resume the game screen it joined.
	 */
	private ActivityController<GameActivity> game;

	@Before
	public void startServer() throws Exception {
		int port = URI.create(System.getProperty("arimaa.gameroom.url")).getPort();
		// "Bob:b" opens a single game with Bob already seated as silver, so the user's join takes
		// gold.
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
		// Returns without waiting; callers wait on the error dialog or on the started activity.
		return login;
	}

	private static Intent gameroomIntent() {
		Activity login = login("secret");
		// The login thread starts the game room, then closes the login screen.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null && login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	private static Activity gameroom() {
		return Robolectric.buildActivity(GameroomActivity.class, gameroomIntent()).setup().get();
	}

	/** The game room's refresh threads that nothing has stopped. */
	private static List<GameroomActivity.GameRefreshThread> refreshThreads() {
		// Scans every live thread in the process, so threads left by earlier tests count too;
		// callers compare the count before and after.
		List<GameroomActivity.GameRefreshThread> threads = new ArrayList<GameroomActivity.GameRefreshThread>();
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(t instanceof GameroomActivity.GameRefreshThread && t.isAlive() && !((GameroomActivity.GameRefreshThread) t).killed)
				threads.add((GameroomActivity.GameRefreshThread) t);
		return threads;
	}

	/** Joins Bob's game from the game room; the user plays gold and lays out the default setup. */
	private GameActivity joinAndSetUp() throws Exception {
		Activity room = gameroom();
		ListView list = (ListView) room.findViewById(R.id.gamesTabList);
		// The list fills from a background fetch, so the test waits for the one open game before
		// clicking position 0.
		waitFor(() -> list.getCount() == 1);
		list.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(room).peekNextStartedActivity() != null);
		Intent intent = shadowOf(room).getNextStartedActivity();
		game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		GameActivity a = game.get();
		assertTrue(a.isOnlineGame());
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Setup"));
		// Pass accepts the default setup as gold's first move.
		click(a, R.id.passButton);

		GameroomClient.Login login = GameroomClient.login("Bob", "pw");
		GameroomClient.GameInfo game = GameroomClient.getMyGames(login).get(0);
		bob = GameroomClient.sitAtGame(GameroomClient.connectToGame(login, game));
		// Bob's moves have to wait until gold's setup has reached the server.
		waitFor(() -> bobState().moves.startsWith("1g "));
		return a;
	}

	private GameroomClient.GameState bobState() {
		// Turns the client's checked exceptions into test failures, so this can be called inside
		// waitFor lambdas.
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
		// Builds row 0's view from the adapter to read its two text lines.
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().endsWith("play as Gold"));
	}

	@Test
	public void gameroomRefreshesInOneThreadAndStopsWithoutWaitingForTheServer() throws Exception {
		Intent intent = gameroomIntent();
		// The server takes connections and answers nothing, so each fetch waits for its timeout.
		server.stop();
		int port = URI.create(System.getProperty("arimaa.gameroom.url")).getPort();
		// A backlog of 50 lets the system accept connections that nobody reads, so requests hang
		// instead of failing.
		try(ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			// Counted first, because refresh threads from earlier tests may still be alive.
			int before = refreshThreads().size();
			ActivityController<GameroomActivity> room = Robolectric.buildActivity(GameroomActivity.class, intent).setup();
			room.pause().resume();
			List<GameroomActivity.GameRefreshThread> threads = refreshThreads();
			// Pausing and resuming must not leave a second refresh running, so exactly one more
			// thread is expected.
			assertEquals(before + 1, threads.size());
			Thread refresh = threads.get(threads.size() - 1);
			// The thread is now blocked inside a request to the silent server.
			waitFor(() -> Arrays.toString(refresh.getStackTrace()).contains("GameroomClient.post"));
			long start = System.currentTimeMillis();
			room.pause().stop();
			// Stopping the screen must return within 5 seconds instead of waiting for the fetch's
			// timeout, and the thread then no longer counts as running.
			assertTrue(System.currentTimeMillis() - start < 5000);
			assertEquals(before, refreshThreads().size());
		}
	}

	@Test
	public void movesGoBothWaysAndTheServersResultIsShown() throws Exception {
		GameActivity a = joinAndSetUp();
		GameroomClient.move(bob, bobState(), SILVER_SETUP);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		assertTrue(moves(a).contains("1s " + SILVER_SETUP));

		drag(a, "e2", "e3");
		click(a, R.id.passButton);
		// "\n2g " on Bob's side means gold's second move reached the server.
		waitFor(() -> bobState().moves.contains("\n2g "));

		GameroomClient.resignGame(bob, bobState());
		// Bob's resignation reaches the user's screen only through the server's game state.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message().equals("Gold wins by resignation!"));
	}

	@Test
	public void aMoveThatFailedToSendGoesOutWhenTheGameResumes() throws Exception {
		GameActivity a = joinAndSetUp();
		GameroomClient.move(bob, bobState(), SILVER_SETUP);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		// The game server can't be reached while the move is sent: nothing listens on the port.
		GameroomClient.GameConnection conn = (GameroomClient.GameConnection) a.getIntent().getSerializableExtra("onlineConn");
		String gsurl = conn.gsurl;
		// A free port is bound and then closed so that nothing listens on it, and only the game
		// server URL's port is changed to it.
		int closedPort;
		try(ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		conn.gsurl = gsurl.replace(":" + URI.create(gsurl).getPort() + "/", ":" + closedPort + "/");
		drag(a, "e2", "e3");
		click(a, R.id.passButton);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Failed to send move"));
		// After the failed send the field is no longer waiting on the other player.
		assertFalse(field(a).externalThinking());

		conn.gsurl = gsurl;
		// With the URL restored, resuming the game screen sends the move that failed, and Bob's
		// state then shows it.
		game.pause().resume();
		waitFor(() -> bobState().moves.contains("\n2g Ee2n"));
	}

	@Test
	public void resignFromTheMenuEndsTheGameOnTheServer() throws Exception {
		GameActivity a = joinAndSetUp();
		GameroomClient.move(bob, bobState(), SILVER_SETUP);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		menu(a, R.id.menuQuit);
		// Confirming the quit in an online game resigns it, so the server records silver's win.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> a.isFinishing());
		GameroomClient.GameState state = bobState();
		assertEquals("Silver wins by resignation!", state.winMessage);
	}
}
