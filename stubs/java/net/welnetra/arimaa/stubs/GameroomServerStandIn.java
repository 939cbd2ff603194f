package net.welnetra.arimaa.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the game room and game server that GameroomClient posts to, which can't be
 * reached from here. It listens on loopback only and answers GameroomClient's actions with the
 * keys it reads. It plays no moves: it relays them between the two clients seated at a game.
 *
 * Start: GameroomServerStandIn PORT NAME:SIDE ...; each NAME:SIDE opens a game where NAME
 * already holds side w (gold) or b (silver) and waits for an opponent.
 */
public class GameroomServerStandIn {
	private static class Game {
		final long gid;
		final String[] seats = new String[2]; // 0 gold, 1 silver
		final ArrayList<String> moves = new ArrayList<String>();
		long lastchange = 1;
		String result;
		String reason;

		Game(long gid) {
			this.gid = gid;
		}
	}

	private static class Seat {
		final Game game;
		final int side;
		final String username;

		Seat(Game game, int side, String username) {
			this.game = game;
			this.side = side;
			this.username = username;
		}
	}

	private final HttpServer server;
	private final Map<Long, String> logins = new HashMap<Long, String>();
	private final Map<Long, Game> games = new HashMap<Long, Game>();
	private final Map<Long, Seat> tickets = new HashMap<Long, Seat>();
	private final Map<Long, Seat> sessions = new HashMap<Long, Seat>();
	private long nextId = 100;

	public GameroomServerStandIn(int port, String... openGames) throws Exception {
		for(String open : openGames) {
			String[] bits = open.split(":");
			Game game = new Game(nextId++);
			game.seats[bits[1].equals("w") ? 0 : 1] = bits[0];
			games.put(game.gid, game);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Long-polling gamestate requests hold their thread, so each request gets one.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) {
		try {
			Map<?, ?> request = (Map<?, ?>) JSONValue.parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
			Map<String, String> args = new HashMap<String, String>();
			for(Map.Entry<?, ?> e : request.entrySet())
				args.put(e.getKey().toString(), e.getValue().toString());
			byte[] body = JSONObject.toJSONString(answer(args)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private static String sideCode(int side) {
		return side == 0 ? "w" : "b";
	}

	private Map<String, String> answer(Map<String, String> args) throws InterruptedException {
		Map<String, String> out = new HashMap<String, String>();
		String action = args.get("action");
		if(action.equals("login")) {
			// Only an empty password is refused here, and any other password logs in under any
			// username, whereas the real game room checks the password against the account.
			if(args.get("password").isEmpty()) {
				out.put("error", "Wrong username or password--END--");
				return out;
			}
			synchronized(this) {
				long sid = nextId++;
				logins.put(sid, args.get("username"));
				out.put("sid", "" + sid);
				out.put("grid", "" + nextId++);
			}
			return out;
		}
		if(action.equals("opengames") || action.equals("mygames")) {
			synchronized(this) {
				String username = logins.get(Long.parseLong(args.get("sid")));
				int num = 0;
				for(Game game : games.values()) {
					synchronized(game) {
						int mine = username.equals(game.seats[0]) ? 0 : username.equals(game.seats[1]) ? 1 : -1;
						int free = game.seats[0] == null ? 0 : game.seats[1] == null ? 1 : -1;
						int role = action.equals("mygames") ? mine : (mine == -1 && game.result == null ? free : -1);
						if(role == -1)
							continue;
						String opponent = game.seats[1 - role] == null ? "" : game.seats[1 - role];
						out.put("" + (++num), "gid=" + game.gid + "\nrole=" + sideCode(role) + "\ntimecontrol=2/2/100/10/0"
								+ "\nrated=0\npostal=0\ncreatedts=" + game.gid + "\nopponent=" + opponent + "\n");
					}
				}
				out.put("num", "" + num);
			}
			return out;
		}
		if(action.equals("reserveseat")) {
			synchronized(this) {
				Game game = games.get(Long.parseLong(args.get("gid")));
				int side = args.get("role").equals("w") ? 0 : 1;
				String username = logins.get(Long.parseLong(args.get("sid")));
				synchronized(game) {
					if(game.seats[side] == null)
						game.seats[side] = username;
					else if(!game.seats[side].equals(username)) {
						out.put("error", "Seat taken");
						return out;
					}
					game.lastchange++;
					game.notifyAll();
				}
				long tid = nextId++;
				tickets.put(tid, new Seat(game, side, username));
				out.put("gid", "" + game.gid);
				out.put("tid", "" + tid);
			}
			return out;
		}
		if(action.equals("sit")) {
			synchronized(this) {
				Seat seat = tickets.get(Long.parseLong(args.get("tid")));
				long sid = nextId++;
				sessions.put(sid, seat);
				out.put("sid", "" + sid);
				out.put("role", sideCode(seat.side));
			}
			return out;
		}

		Seat seat;
		synchronized(this) {
			seat = sessions.get(Long.parseLong(args.get("sid")));
		}
		Game game = seat.game;
		synchronized(game) {
			if(action.equals("gamestate")) {
				if("1".equals(args.get("wait"))) {
					long since = Long.parseLong(args.get("lastchange"));
					long until = System.currentTimeMillis() + 1000 * Long.parseLong(args.get("maxwait"));
					while(game.lastchange == since && System.currentTimeMillis() < until)
						game.wait(Math.max(1, until - System.currentTimeMillis()));
					if(game.lastchange == since)
						return out;
				}
				StringBuilder moves = new StringBuilder();
				for(int i = 0; i < game.moves.size(); i++)
					moves.append(i / 2 + 1).append(i % 2 == 0 ? "g " : "s ").append(game.moves.get(i)).append('\n');
				out.put("auth", "" + args.get("sid"));
				out.put("lastchange", "" + game.lastchange);
				out.put("wplayer", game.seats[0] == null ? "" : game.seats[0]);
				out.put("bplayer", game.seats[1] == null ? "" : game.seats[1]);
				out.put("moves", moves.toString());
				out.put("turn", sideCode(game.moves.size() % 2));
				// These time-control and reserve values are fixed strings that never count down,
				// whereas the real game room runs each side's clock.
				out.put("timecontrol", "2/2/100/10/0");
				out.put("tcwreserve", "120");
				out.put("tcbreserve", "120");
				out.put("tcmove", "120");
				out.put("tcpercent", "100");
				out.put("tctotal", "0");
				out.put("tcmax", "600");
				out.put("tcturntime", "0");
				out.put("rated", "0");
				if(game.result != null) {
					out.put("result", game.result);
					out.put("reason", game.reason);
				}
				return out;
			}
			boolean ok = args.get("auth").equals(args.get("sid")) && game.result == null;
			if(action.equals("move") && ok && game.moves.size() % 2 == seat.side) {
				game.moves.add(args.get("move"));
				game.lastchange++;
			}
			else if(action.equals("resign") && ok) {
				game.result = sideCode(1 - seat.side);
				game.reason = "r";
				game.lastchange++;
			}
			else if(!action.equals("leave")) {
				out.put("ok", "0");
				return out;
			}
			game.notifyAll();
			out.put("ok", "1");
			return out;
		}
	}

	public static void main(String[] args) throws Exception {
		String[] openGames = new String[args.length - 1];
		System.arraycopy(args, 1, openGames, 0, openGames.length);
		new GameroomServerStandIn(Integer.parseInt(args[0]), openGames).start();
		System.out.println("Game room stand-in listening on 127.0.0.1:" + args[0]);
	}
}
