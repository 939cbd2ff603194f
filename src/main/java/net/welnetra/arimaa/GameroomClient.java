/*
 * Wraps the HTTP POST protocol of a game room and a game server into static calls that each return
 * a small Serializable value object. The calls chain in order. login yields a Login whose session
 * id lets getOpenGames or getMyGames list GameInfo entries. connectToGame reserves a seat as a
 * GameAuth, and sitAtGame turns that into a GameConnection on the game server. The state, move,
 * resign and leave calls then use that connection plus the auth token from the latest GameState.
 * Every request goes through post, which sends the fields as one JSON object and flattens the JSON
 * reply into a string map; each public call wraps its failures in StringException.
 */
package net.welnetra.arimaa;

import static net.welnetra.arimaa.core.board.Board.Player.GOLD;
import static net.welnetra.arimaa.core.board.Board.Player.NPLA;
import static net.welnetra.arimaa.core.board.Board.Player.SILV;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import net.welnetra.arimaa.core.board.Board.Player;
import net.welnetra.arimaa.core.board.Log;
import net.welnetra.arimaa.core.board.StringException;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GameroomClient {
	
	/**
	 * Both endpoints can be overridden with system properties, read once when the class loads.
	 */
	public static final String GAMEROOM_URL = System.getProperty( "arimaa.gameroom.url", "http://arimaa.com/arimaa/gameroom/client2gr.cgi" );
	public static final String GAMESERVER_URL = System.getProperty( "arimaa.gameserver.url", "http://arimaa.com/arimaa/gameserver/client3gs.cgi" );
	
	/**
	 * Varargs are read as alternating key, value pairs: post(url, "action", "login", "username",
	 * "u") sends {action=login, username=u}. An odd count throws ArrayIndexOutOfBoundsException on
	 * the last key, and a repeated key keeps its last value because the TreeMap overwrites it.
	 */
	public static Map<String,String> post( String address, String... data ) throws Exception
	{
		Map<String,String> map = new TreeMap<String,String>();
		for ( int i = 0; i < data.length; i += 2 )
			map.put( data[i], data[i + 1] );
		return post( address, map );
	}
	
	/**
	 * Parses a newline-separated key=value block, as found in each numbered entry of a game list
	 * reply. Only the first '=' splits a line, so "opponent=a=b" gives key "opponent" and value
	 * "a=b". Lines without '=' are skipped, and a line keyed "responseBody" would replace the
	 * cleaned text stored first.
	 */
	private static Map<String,String> parsePairs( final String responseBody )
	{
		String s = responseBody;
		// replaceAll takes a regex, so this removes "&junkvar=" followed by one or more x
		// characters.
		s = s.replaceAll( "&junkvar=x+", "" );
		TreeMap<String,String> map = new TreeMap<String,String>();
		map.put( "responseBody", s );
		String[] pieces = s.split( "\n" );
		for ( int i = 0; i < pieces.length; i++ )
		{
			int equalsPos = pieces[i].indexOf( "=" );
			if ( equalsPos != -1 )
			{
				String key = pieces[i].substring( 0, equalsPos );
				// %13 is turned into a newline before %25 becomes a percent sign. With this order
				// "%2513" decodes to the literal "%13" instead of a newline.
				String value = pieces[i].substring( equalsPos + 1 ).replace( "%13", "\n" ).replace( "%25", "%" );
				map.put( key, value );
			}
		}
		return map;
	}
	
	/**
	 * Sends the map as a single JSON object body and reads the whole reply line by line,
	 * re-terminating each line with a newline. It then parses the reply as a JSON object and
	 * returns every non-null value as a string, plus the raw text. A reply that is not a JSON
	 * object ends in a runtime exception, which every caller catches as a generic Exception.
	 */
	public static Map<String,String> post( String address, Map<String,String> data ) throws Exception
	{
		URL url = new URL( address );
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		// Timeouts are in milliseconds: ten seconds to read and fifteen to connect.
		conn.setReadTimeout( 10000 );
		conn.setConnectTimeout( 15000 );
		conn.setRequestMethod( "POST" );
		conn.setDoInput( true );
		conn.setDoOutput( true );
		
		// The sent object and the logged object are separate copies, so masking the password for
		// the log leaves the real value in the request.
		JSONObject postData = new JSONObject();
		postData.putAll( data );
		
		// Keep the password out of the debug log
		JSONObject logData = new JSONObject();
		logData.putAll( data );
		if ( logData.containsKey( "password" ) )
			logData.put( "password", "***" );
		
		OutputStream os = conn.getOutputStream();
		BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ) );
		Log.debug( "POSTING " + address + " " + logData );
		writer.write( postData.toString() );
		writer.flush();
		// The request body must be fully written and closed before the input stream is read.
		writer.close();
		os.close();
		
		conn.connect();
		StringBuilder response = new StringBuilder();
		Scanner inStream = new Scanner( conn.getInputStream() );
		while ( inStream.hasNextLine() )
			response.append( inStream.nextLine() + "\n" );
		inStream.close();
		
		Log.debug( "GOT " + response );
		
		JSONObject parsed = (JSONObject)JSONValue.parse( response.toString() );
		TreeMap<String,String> map = new TreeMap<String,String>();
		// JSON numbers come back as their toString form, e.g. 42 becomes "42", which callers then
		// parse with Long.parseLong or Double.parseDouble.
		for ( Object key : parsed.keySet() )
		{
			if ( parsed.get(key) != null )
				map.put( key.toString(), parsed.get(key).toString() );
		}
		// The raw reply is kept for error messages and replaces any server key of the same name.
		map.put( "responseBody", response.toString() );
		return map;
	}
	
	/**
	 * Result of login: sid is the game-room session id used to list games and reserve seats, and
	 * grid is later sent to the game server when sitting.
	 */
	public static class Login implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public final long sid;
		public final long grid;
		public final String username;
		
		public Login( final long sid, final long grid, final String username )
		{
			this.sid = sid;
			this.grid = grid;
			this.username = username;
		}
	}
	
	/**
	 * An "error" key in the reply becomes the exception text. Otherwise both sid and grid must be
	 * present and numeric. The outer catch re-wraps every inner StringException, so callers always
	 * see a "Failed to log in: " message holding the inner exception's toString.
	 */
	public static Login login( final String username, final String password ) throws StringException
	{
		try {
			Map<String,String> map = post( GAMEROOM_URL, "action", "login", "username", username, "password", password );
			if ( map.containsKey( "error" ) )
			{
				String error = map.get( "error" );
				// Strip the trailing --END-- marker
				if ( error.endsWith( "--END--" ) )
					error = error.substring( 0, error.length() - "--END--".length() );
				throw new StringException( error );
			}
			
			String body = map.get( "responseBody" );
			if ( !( map.containsKey( "sid" ) && map.containsKey( "grid" ) ) )
				throw new StringException( "Could not parse server response:\n" + body );
			long sid, grid;
			try {
				sid = Long.parseLong( map.get( "sid" ) );
				grid = Long.parseLong( map.get( "grid" ) );
			} catch ( Exception e ) {
				throw new StringException( "Could not parse server response:\n" + body + "\n" + e.toString() );
			}
			
			return new Login( sid, grid, username );
			
		} catch ( Exception e )
		{
			throw new StringException( "Failed to log in: " + e.toString() );
		}
	}
	
	/**
	 * One entry of a game list reply. A missing gid, role, rated or postal key throws
	 * NullPointerException, and a non-numeric gid throws NumberFormatException; the list calls
	 * report either as a parse error.
	 */
	public static class GameInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public long gid;
		public Player role;
		public String timecontrol;
		public boolean rated;
		public boolean postal;
		public String createdts;
		public String opponent;
		
		public GameInfo( Map<String,String> map )
		{
			this.gid = Long.parseLong( map.get( "gid" ) );
			// Both letter sets are accepted, w/g for gold and b/s for silver; any other code, such
			// as "v", maps to NPLA.
			this.role = map.get( "role" ).equals( "w" ) ? GOLD
				: map.get( "role" ).equals("b") ? SILV
				: map.get( "role" ).equals("g") ? GOLD
				: map.get( "role" ).equals("s") ? SILV
				: NPLA;
			this.timecontrol = map.get( "timecontrol" );
			// Only the exact string "1" counts as true.
			this.rated = map.get( "rated" ).equals( "1" );
			this.postal = map.get( "postal" ).equals( "1" );
			this.createdts = map.get( "createdts" );
			this.opponent = map.get( "opponent" );
		}
		
		@Override
		public String toString()
		{
			return String.format( "gid=%d, opp=%s, role=%s, tc=%s, createdts=%s, rated=%b, postal=%b",
					gid, opponent, role, timecontrol, createdts, rated, postal );
		}
	}
	
	
	
	/**
	 * The reply carries a count under "num" and the entries under keys "1" to num, each a
	 * key=value block. num "0" gives an empty list, while a missing numbered key makes parsePairs
	 * throw on null.
	 */
	private static ArrayList<GameInfo> parseGames( Map<String,String> map )
	{
		ArrayList<GameInfo> infos = new ArrayList<GameInfo>();
		int num = Integer.parseInt( map.get( "num" ) );
		for ( int i = 1; i <= num; i++ )
		{
			String key = "" + i;
			infos.add( new GameInfo( parsePairs( map.get( key ) ) ) );
		}
		return infos;
	}
	
	/**
	 * Differs from getMyGames only in the action sent and the error wording.
	 */
	public static ArrayList<GameInfo> getOpenGames( Login login ) throws StringException
	{
		try {
			
			Map<String,String> map = post( GAMEROOM_URL, "action", "opengames", "sid", ""+login.sid );
			String body = map.get( "responseBody" );
			try {
				return parseGames( map );
			} catch ( Exception e )
			{
				throw new StringException( "Could not parse server response:\n" + body + "\n" + e.toString() );
			}
			
		} catch ( Exception e ) {
			throw new StringException( "Failed to get open games:\n" + e.toString() );
		}
	}
	
	public static ArrayList<GameInfo> getMyGames( Login login ) throws StringException
	{
		try {
			
			Map<String,String> map = post( GAMEROOM_URL, "action", "mygames", "sid", ""+login.sid );
			String body = map.get( "responseBody" );
			try {
				return parseGames( map );
			} catch ( Exception e )
			{
				throw new StringException( "Could not parse server response:\n" + body + "\n" + e.toString() );
			}
			
		} catch ( Exception e ) {
			throw new StringException( "Failed to get own games:\n" + e.toString() );
		}
	}
	
	
	/**
	 * Captures printStackTrace output into a String instead of printing it.
	 */
	public static String exceptionStackTraceToString(Exception e)
	{
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    e.printStackTrace(pw);
	    return sw.toString();
	}
	
	
	
	
	
	
	
	/**
	 * Seat reservation result: gid and tid come from the server reply, username and grid from the
	 * Login, and role from the requested GameInfo. gsurl is always the configured game-server
	 * address, whatever the reply holds.
	 */
	public static class GameAuth implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public long gid;
		public long tid;
		public String username;
		public long grid;
		public Player role;
		public String gsurl;
		
		public GameAuth( final Login login, final GameInfo info, Map<String,String> map )
		{
			gid = Long.parseLong( map.get( "gid" ) );
			tid = Long.parseLong( map.get( "tid" ) );
			username = login.username;
			grid = login.grid;
			role = info.role;
			gsurl = GAMESERVER_URL;
		}
		
	}
	
	/**
	 * The role is sent as "w" for GOLD, "b" for SILV and "v" otherwise. A reply naming a different
	 * gid is rejected rather than returned.
	 */
	public static GameAuth connectToGame( final Login login, final GameInfo info ) throws StringException 
	{
		try {
			
			Map<String,String> map = post( GAMEROOM_URL, "action", "reserveseat", "sid", ""+login.sid,
					"gid", ""+info.gid, "role", ( info.role == GOLD ? "w" : ( info.role == SILV ? "b" : "v" ) ) );
			String body = map.get( "responseBody" );
			GameAuth auth;
			try {
				auth = new GameAuth( login, info, map );
			} catch ( Exception e )
			{
				throw new StringException( "Could not parse server response:\n" + body + "\n" + e.toString() );
			}
			if ( auth.gid != info.gid )
				throw new StringException( "Tried to reserve seat for game id " + info.gid + " but server responded for game id " + auth.gid );
			return auth;
			
		} catch ( Exception e ) {
			throw new StringException( "Failed to reserve seat for game:\n" + e.toString() );
		}
	}
	
	
	/**
	 * Game-server session: gssid is the server's own session id, distinct from the game-room sid
	 * in Login.
	 */
	public static class GameConnection implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public String gsurl;
		public long gssid;
		public Player role;
		
		public GameConnection( GameAuth auth, Map<String,String> map )
		{
			gsurl = auth.gsurl;
			gssid = Long.parseLong( map.get( "sid" ) );
			role = map.get( "role" ).equals( "w" ) ? GOLD
					: map.get("role").equals("b") ? SILV
					: map.get("role").equals("g") ? GOLD
					: map.get("role").equals("s") ? SILV
					: NPLA;
		}
	}
	
	/**
	 * The role in the sit reply is decoded like GameInfo's and must equal the reserved role; e.g.
	 * a GOLD reservation answered with role "s" throws.
	 */
	public static GameConnection sitAtGame( final GameAuth auth ) throws StringException 
	{
		try {
			
			Map<String,String> map = post( auth.gsurl, "action", "sit", "tid", ""+auth.tid, "grid", ""+auth.grid );
			String body = map.get( "responseBody" );
			GameConnection conn;
			try {
				conn = new GameConnection( auth, map );
			} catch ( Exception e )
			{
				throw new StringException( "Could not parse server response:\n" + body + "\n" + e.toString() );
			}
			if ( conn.role != auth.role )
				throw new StringException( "Tried to sit as " + auth.role + " but server responded for role " + conn.role );
			return conn;
			
		} catch ( Exception e ) {
			throw new StringException( "Failed to connect to game:\n" + e.toString() );
		}
	}
	
	
	/**
	 * Snapshot of one gamestate reply. auth must be echoed on move, resign and leave, and
	 * lastchange is sent back when waiting for the next state.
	 */
	public static class GameState implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public final String auth;
		public final long lastchange;
		public final String wplayer;
		public final String bplayer;
		public final String moves;
		public final Player nextPla;
		public final long milliTime;
		public final String timecontrol;
		public final double tcwreserve;
		public final double tcbreserve;
		public final double lastmoveused;
		public final double alreadyUsed;
		public final double tcmove;
		public final double tcpercent;
		public final double tctotal;
		public final double tcmax;
		public final double tcturntime;
		public final boolean wpresent;
		public final boolean bpresent;
		public final boolean rated;
		public final Player winner;
		public final String winMessage;
		
		/**
		 * Required-key lookup that names the missing key, unlike a bare NullPointerException.
		 */
		private String get( Map<String,String> map, String key ) throws StringException
		{
			String ret = map.get( key );
			if ( ret == null )
				throw new StringException( "Expected key " + key + " not found when parsing gamestate" );
			return ret;
		}
		
		public GameState( final Map<String,String> map ) throws StringException
		{
			this.auth = get( map, "auth" );
			this.lastchange = Long.parseLong( get( map, "lastchange" ) );
			// Player names may carry a "* " marker prefix; strip it
			String wplayer = get( map, "wplayer" );
			String bplayer = get( map, "bplayer" );
			if ( wplayer.startsWith( "* " ) )
				wplayer = wplayer.substring( 2 );
			this.wplayer = wplayer;
			if ( bplayer.startsWith( "* " ) )
				bplayer = bplayer.substring( 2 );
			this.bplayer = bplayer;
			this.moves = get( map, "moves" );
			// "w" or "g" means GOLD, and every other value means SILV, so nextPla is never NPLA.
			this.nextPla = ( get( map, "turn" ).equals( "w" ) || get( map, "turn" ).equals( "g" ) ) ? GOLD : SILV;
			// Recorded on this machine when the reply is parsed, not taken from the server.
			this.milliTime = System.currentTimeMillis();
			this.timecontrol = get( map, "timecontrol" );
			this.tcwreserve = Double.parseDouble( get( map, "tcwreserve" ) );
			this.tcbreserve = Double.parseDouble( get( map, "tcbreserve" ) );
			// Optional field, with -1 standing for absent.
			this.lastmoveused = ( map.get( "lastmoveused" ) == null ? -1 : Double.parseDouble( get( map, "lastmoveused" ) ) );
			// Reads the used time of whoever is to move: turn "b" with bused "12.5" gives 12.5,
			// and a missing key gives 0.
			this.alreadyUsed = ( nextPla == GOLD
					? ( map.get( "wused" ) == null ? 0 : Double.parseDouble( get( map, "wused" ) ) )
					: ( map.get( "bused" ) == null ? 0 : Double.parseDouble( get( map, "bused" ) ) ) );
			this.tcmove = Double.parseDouble( get( map, "tcmove" ) );
			this.tcpercent = Double.parseDouble( get( map, "tcpercent" ) );
			this.tctotal = Double.parseDouble( get( map, "tctotal" ) );
			this.tcmax = Double.parseDouble( get( map, "tcmax" ) );
			this.tcturntime = Double.parseDouble( get( map, "tcturntime" ) );
			// Optional presence flags default to false; a present value must be an integer string,
			// and any nonzero value means present.
			this.wpresent = ( 0 != Long.parseLong( map.get( "wpresent" ) == null ? "0" : get( map, "wpresent" ) ) );
			this.bpresent = ( 0 != Long.parseLong( map.get( "bpresent" ) == null ? "0" : get( map, "bpresent" ) ) );
			this.rated = ( 0 != Integer.parseInt( get( map, "rated" ) ) );
			// With a result present, "w" or "g" makes GOLD the winner and anything else SILV, and
			// the reason letter becomes a phrase. For example, result "s" with reason "t" gives
			// "Silver wins by timeout!".
			if ( map.containsKey( "result" ) )
			{
				this.winner = ( get( map, "result" ).equals( "w" ) || get( map, "result" ).equals( "g" ) ) ? GOLD : SILV;
				String reason = get( map, "reason" );
				String method;
				if ( reason.equals( "g" ) )
					method = "goal";
				else if ( reason.equals( "t" ) )
					method = "timeout";
				else if ( reason.equals( "r" ) )
					method = "resignation";
				else if ( reason.equals( "e" ) )
					method = "elimination";
				else if ( reason.equals( "m" ) )
					method = "immobilization";
				else if ( reason.equals( "r" ) )
					method = "repetition";
				else if ( reason.equals( "i" ) )
					method = "the opponent submitting an illegal move";
				else if ( reason.equals( "f" ) )
					method = "forfeit";
				else if ( reason.equals( "s" ) )
					method = "score due to game time limit";
				else
					method = "unknown reason code " + reason;
				this.winMessage = ( winner == GOLD ? "Gold" : "Silver" ) + " wins by " + method + "!";
			}
			else
			{
				// With no result yet, the winner is NPLA and the message is empty.
				this.winner = NPLA;
				this.winMessage = "";
			}
		}
	}
	
	
	/**
	 * wait 0 asks the server for the current state without blocking.
	 */
	public static GameState getGameState( final GameConnection conn ) throws StringException 
	{
		try {
			
			Map<String,String> map = post( conn.gsurl, "action", "gamestate", "sid", "" + conn.gssid, "wait", "0" );
			String body = map.get( "responseBody" );
			try {
				return new GameState( map );
			} catch ( Exception e )
			{
				throw new StringException( "Could not parse server response:\n" + body + "\n" + e.toString() );
			}
			
		} catch ( Exception e ) {
			throw new StringException( "Failed to get game state:\n" + e.toString() );
		}
	}
	
	
	/**
	 * Long-polls with wait=1, the previous lastchange and a maxwait of 20. A reply that flattens
	 * to only the "responseBody" entry, i.e. an empty JSON object, returns null rather than a
	 * state.
	 */
	public static GameState waitForNextGameState(
			final GameConnection conn, final GameState prev ) throws StringException 
	{
		try {
			
			Map<String,String> map = post( conn.gsurl,
					"action", "gamestate", "sid", "" + conn.gssid, "wait", "1",
					"lastchange", "" + prev.lastchange, "maxwait", "20"
			);
			String body = map.get( "responseBody" );
			GameState state;
			if ( map.size() <= 1 )
				state = null;
			else
			{
				try {
					state = new GameState( map );
				} catch ( Exception e )
				{
					throw new StringException( "Could not parse server response:\n" + body + "\n" + e.toString() );
				}
			}
			return state;
			
		} catch ( Exception e ) {
			throw new StringException( "Failed to get game state:\n" + e.toString() );
		}
	}
	
	
	/**
	 * Success requires "ok" to be exactly "1"; a missing "ok" raises NullPointerException,
	 * reported as a parse error.
	 */
	public static void disconnectFromGame( final GameConnection conn, final GameState prev ) throws StringException 
	{
		try {
			
			Map<String,String> map = post( conn.gsurl,
					"action", "leave", "sid", "" + conn.gssid, "auth", "" + prev.auth );
			String body = map.get( "responseBody" );
			boolean ok;
			try {
				ok = ( map.get( "ok" ).equals( "1" ) );
			} catch ( Exception e )
			{
				throw new StringException( "Could not parse server response:\n" + body + "\n" + e.toString() );
			}
			if ( !ok )
				throw new StringException( "Server did not acknowledge disconnection:\n" + body );
			
		} catch ( Exception e ) {
			throw new StringException( "Failed to disconnect from game:\n" + e.toString() );
		}
	}
	
	
	/**
	 * Same request and acknowledgement shape as disconnectFromGame, with the action "resign".
	 */
	public static void resignGame( final GameConnection conn, final GameState prev ) throws StringException 
	{
		try {
			
			Map<String,String> map = post( conn.gsurl,
					"action", "resign", "sid", "" + conn.gssid, "auth", "" + prev.auth );
			String body = map.get( "responseBody" );
			boolean ok;
			try {
				ok = ( map.get( "ok" ).equals( "1" ) );
			} catch ( Exception e )
			{
				throw new StringException( "Could not parse server response:\n" + body + "\n" + e.toString() );
			}
			if ( !ok )
				throw new StringException( "Server did not acknowledge resign:\n" + body );
			
		} catch ( Exception e ) {
			throw new StringException( "Failed to resign game:\n" + e.toString() );
		}
	}
	
	/**
	 * moveStr is passed through unchanged, and the same "ok" equals "1" acknowledgement rule
	 * applies.
	 */
	public static void move( final GameConnection conn, final GameState prev, final String moveStr ) throws StringException 
	{
		try {
			
			Map<String,String> map = post( conn.gsurl,
					"action", "move", "sid", "" + conn.gssid, "auth", "" + prev.auth,
					"move", moveStr );
			String body = map.get( "responseBody" );
			boolean ok;
			try {
				ok = ( map.get( "ok" ).equals( "1" ) );
			} catch ( Exception e )
			{
				throw new StringException( "Could not parse server response:\n" + body + "\n" + e.toString() );
			}
			if ( !ok )
				throw new StringException( "Server did not acknowledge move:\n" + body );
			
		} catch ( Exception e ) {
			throw new StringException( "Failed to send move:\n" + e.toString() );
		}
	}
}
