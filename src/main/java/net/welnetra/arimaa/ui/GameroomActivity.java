package net.welnetra.arimaa.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import net.welnetra.arimaa.GameroomClient;
import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.Board;
import net.welnetra.arimaa.core.players.LocalPlayer;

/**
 * Activity for viewing games and players.
 */
public class GameroomActivity
	extends Activity
	implements AdapterView.OnItemClickListener
{
	// DATA:
	
	/*
	 * Basic data:
	 */
	public final Handler uiHandler; // handler for posting to ui thread
	
	private GameroomClient.Login login; // login info
	
	
	/*
	 * Data for Games tab
	 */
	private ListView gamesListView; // list view for playable games
	
	public static final double GAME_REFRESH_DELAY = 10.0; // how often to refresh game info (seconds)
	private final Object gameRefreshLock = new Object(); // syncronize this lock for access to game-refresh data
	private GameRefreshThread gameRefreshThread; // thread to refresh list of games
	private Toast lastToast;
	
	/*
	 * An adapter to store the list of playable games
	 */
	public static class GameInfoAdapter extends ArrayAdapter<GameroomClient.GameInfo> {
		public GameInfoAdapter(Context context, int textViewResourceId) {
			super(context,textViewResourceId);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater li = LayoutInflater.from(getContext());
				// the list view adds the row itself, so don't attach it here
				v = li.inflate(R.layout.opengameitem, parent, false);
			}
			GameroomClient.GameInfo gameInfo = getItem(position);
			
			if (gameInfo != null) {
				TextView topText = (TextView)v.findViewById(android.R.id.text1);
				TextView bottomText = (TextView)v.findViewById(android.R.id.text2);
				
				// A role that is neither GOLD nor SILV shows as "N".
				final String playerRole = "play as " + (gameInfo.role == Board.Player.GOLD? "Gold" : (gameInfo.role == Board.Player.SILV? "Silver" : "N"));
				
				topText.setText(gameInfo.opponent);
				bottomText.setText((gameInfo.rated?"Rated":"Unrated") + ", " + gameInfo.timecontrol + ", " + playerRole);
			}
			
			return v;
		}
	}
	
	private GameInfoAdapter gameInfoAdapter;
	
	/*
	 * Methods
	 */
	public GameroomActivity() {
		// Bound to the main looper, so work posted from the refresh, join and login threads runs
		// on the ui thread whatever thread builds the activity.
		uiHandler = new Handler(Looper.getMainLooper());
	}
	
	/*
	 * Initialize activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.gameroom);
        
        // setup the tab host
        final TabHost tabHost = (TabHost) findViewById(R.id.gameroomTabHost);
        tabHost.setup();

        // Make tab for open games
        //
        TabHost.TabSpec openGamesTabSpec = tabHost.newTabSpec("Open Games");
        openGamesTabSpec.setIndicator("Open Games");
        openGamesTabSpec.setContent(R.id.gamesTab);
        
        // Make tab for players
        //
        TabHost.TabSpec playersTabSpec = tabHost.newTabSpec("Players");
        playersTabSpec.setIndicator("Players");
        playersTabSpec.setContent(R.id.playersTab);
        
        // add all tabs
        tabHost.addTab(openGamesTabSpec);
        tabHost.addTab(playersTabSpec);
        
        // get the login data from Intent
        this.login = (GameroomClient.Login)getIntent().getSerializableExtra("login");
        // finish() does not return, so the rest of onCreate still runs with a null login and the
        // refresh thread started in onResume gets that null.
        if (this.login == null) // just exit, couldn't log in
        	finish();
		
        // init game list view
        this.gameInfoAdapter = new GameInfoAdapter(this,R.layout.opengameitem);
    	// Auto-notify is off so the refresh can clear and refill the adapter and then notify the
    	// list once, without it drawing the half-filled list.
    	this.gameInfoAdapter.setNotifyOnChange(false); // so that we can decide when to notify
        
    	this.gamesListView = (ListView)this.findViewById(R.id.gamesTabList);
    	this.gamesListView.setAdapter(this.gameInfoAdapter);
    	this.gamesListView.setOnItemClickListener(this);
	}
	
	/*
	 * Create threads when activity is resumed
	 */
	@Override
	public void onResume() {
		super.onResume();
		
    	// start up gameRefreshThread, which periodically refreshes the game list
    	synchronized(this.gameRefreshLock) { // start threads
    		// A new thread is made on a resume after onStop, which sets the old one's killed flag
    		// and drops it, since a killed thread cannot be restarted. A resume after a pause alone
    		// keeps the running thread.
    		if (this.gameRefreshThread == null) {
    			this.gameRefreshThread = new GameRefreshThread(this,this.login,this.gameInfoAdapter);
    			this.gameRefreshThread.start();
    		}
    	}
	}
	
	/*
	 * Stop threads when activity is stopped
	 */
	@Override
	protected void onStop() {
	    super.onStop();
	    
	    // stop games refresh thread
	    synchronized(this.gameRefreshLock) { // end threads
	        // The flag is set under gameRefreshLock without waiting for a fetch under way; any
	        // update that fetch posts sees the flag and drops itself.
	        this.gameRefreshThread.killed = true;
	        this.gameRefreshThread = null;
	    }
	}
	
	
	/*
	 * Handle clicking a game from the game list and starting the game
	 */
	@Override
	public void onItemClick(AdapterView<?> av,
			                 View v,
			                 int position,
			                 long id)
	{
		if (av == this.gamesListView) {
			// click a game in the list of playable games
			GameroomClient.GameInfo info;
			try {
				// An index out of range throws here; returning then ignores the click.
				info = this.gameInfoAdapter.getItem(position);
			} catch (Exception e) { // no item at this position
				return;
			}
			
			final GameroomClient.Login myLogin = this.login;
			final Activity activity = this;
			
			new Thread() {
				public void run() {
					GameroomClient.GameConnection conn;
					GameroomClient.GameState gameState;
					GameroomClient.GameAuth gameAuth;
					
					try {
						// Connecting, sitting and fetching the state all do network work, so they
						// run off the ui thread, in this order, each needing the result of the
						// step before.
						gameAuth = GameroomClient.connectToGame(myLogin,info);
						conn = GameroomClient.sitAtGame(gameAuth);
						gameState = GameroomClient.getGameState(conn);
					} catch (Exception e) {
						// Any failure in the three steps shows a toast and no game is opened.
						GameroomActivity.this.doToast(e.toString(),true);
						return;
					}
					
					final GameroomClient.GameConnection finalConn = conn;
					final GameroomClient.GameState finalState = gameState;
					
					uiHandler.post(new Runnable() { public void run() {
					    Intent myIntent = new Intent(activity,GameActivity.class);
						
						myIntent.putExtra("onlineConn",finalConn);
						myIntent.putExtra("onlineState",finalState);
						
				        // Whichever side the local user plays gets a LocalPlayer; the other side
				        // gets an OnlinePlayer for the opponent on the same connection and state.
				        myIntent.putExtra("goldPlayer", (info.role==Board.Player.GOLD)?(Serializable)new LocalPlayer(login.username):(Serializable)new OnlinePlayer(info.opponent,finalConn,finalState));
				        myIntent.putExtra("silvPlayer", (info.role==Board.Player.SILV)?(Serializable)new LocalPlayer(login.username):(Serializable)new OnlinePlayer(info.opponent,finalConn,finalState));
				        
					    activity.startActivity(myIntent);
					}});
				}
			}.start();
		
		}
	}
	
	/*
	 * Display a toast
	 * 
	 * @param s message to display
	 * @param isLong if true, display for longer time
	 */
	public void doToast(final String s, final boolean isLong) {
		final Activity activity = this;
		// The toast is built and shown on the ui thread, so callers on any thread may use this.
		this.uiHandler.post(new Runnable() { public void run() {
			// One toast is reused, so a new message replaces the one on screen rather than
			// queueing behind it.
			if (lastToast == null)
				lastToast = Toast.makeText(activity,s,isLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
			else {
				lastToast.setText(s);
				lastToast.setDuration(isLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
			}
			lastToast.show();
		}});
	}
	
	/*
	 * Thread to periodically update the list of games. This thread fetches
	 *  the player's games and the open games, then posts an update of the
	 *  adapter to the ui thread.
	 */
	public static class GameRefreshThread
		extends Thread
	{
		private GameroomActivity activity; // parent activity
		private GameroomClient.Login login;
		private GameInfoAdapter adapter;
		public volatile boolean killed; // set to true to make this thread stop
		
		/*
		 * @param activity parent activity
		 */
		public GameRefreshThread(GameroomActivity activity, GameroomClient.Login login, GameInfoAdapter adapter) {
			this.activity = activity;
			this.login = login;
			this.adapter = adapter;
			this.killed = false;
		}
		
		/*
		 * Run thread
		 */
		public void run() {
			// Loops until killed is seen; a fetch cannot start after onStop has set the flag.
			while (true) {
			
				final ArrayList<GameroomClient.GameInfo> myGames;
				final ArrayList<GameroomClient.GameInfo> openGames;
				
				// grab gameRefreshLock only to check the flag: held across the fetches, it would
				// make onStop and the posted update wait on the network. A fetch under way when
				// onStop runs finishes on its own, and the update it posts sees the flag and drops
				// itself.
				synchronized(activity.gameRefreshLock) {
					if (this.killed == true)
						break;
				}
				
				// compute my (i.e., active) games and playable (i.e., open) games
				//
				try {
					myGames = GameroomClient.getMyGames(this.login);
					openGames = GameroomClient.getOpenGames(this.login);
					
					// execute uiHandler.post on my games and playable games
					activity.uiHandler.post(new Runnable() { public void run() {
						// Checked again on the ui thread, since onStop may have run between
						// posting and running this update.
						synchronized(activity.gameRefreshLock) {
							if (killed == true)
								return;
							
							// update the list of games
							adapter.clear();
							
							// add my games
							for (int i = 0; i < myGames.size(); ++i)
								adapter.add(myGames.get(i));
							// add open games
		                    for (int i = 0; i < openGames.size(); ++i)
		                    	adapter.add(openGames.get(i));
		                    
		                    adapter.notifyDataSetChanged();
						}
					}});
				} catch (Exception e) {
					// A failed fetch shows a toast and the loop goes on to retry after the
					// sleep.
					activity.doToast(e.toString(),true);
				}
				
				// sleep for a while
				try {
					// 10001 ms is hard coded; GAME_REFRESH_DELAY is not read here.
					Thread.sleep(10001); // sleep for about 10 seconds
				} catch (Exception e) { }
			}
		}
	}
}
