package net.welnetra.arimaa.core.board;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Board class to represent the Arimaa game position and provide related utilities.
 * Default board size is 8x8.
 *
 */
public class Board implements java.io.Serializable
{
	private static final long serialVersionUID = 2L;
	
	//Constants--------------------------------------------------------------------
	public static final int STEPS_PER_TURN = 4;
	public static final Player[] STARTING_PLAS = {Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.SILV,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD,Player.GOLD};
	public static final Piece[] STARTING_PIECES = {Piece.ELE,Piece.CAM,Piece.HOR,Piece.HOR,Piece.DOG,Piece.DOG,Piece.CAT,Piece.CAT,Piece.RAB,Piece.RAB,Piece.RAB,Piece.RAB,Piece.RAB,Piece.RAB,Piece.RAB,Piece.RAB,Piece.ELE,Piece.CAM,Piece.HOR,Piece.HOR,Piece.DOG,Piece.DOG,Piece.CAT,Piece.CAT,Piece.RAB,Piece.RAB,Piece.RAB,Piece.RAB,Piece.RAB,Piece.RAB,Piece.RAB,Piece.RAB};
	/**
	 * Indexed by Piece ordinal: EMP, RAB, CAT, DOG, HOR, CAM, ELE. This gives 8 rabbits, 2 each of
	 * cat, dog and horse, and 1 each of camel and elephant.
	 */
	public static final int[] MAX_PIECE_COUNTS = {0,8,2,2,2,1,1};

	
	//Enums-------------------------------------------------------------------------
	public enum Player {
		SILV,GOLD,NPLA;
		public static Player opp(Player pla) {return pla == SILV ? GOLD : pla == GOLD ? SILV : NPLA;}
	}
	public enum Piece {
		EMP,RAB,CAT,DOG,HOR,CAM,ELE;
		public static boolean gt(Piece p1, Piece p2) {return p1.ordinal() > p2.ordinal();}
		public static boolean geq(Piece p1, Piece p2) {return p1.ordinal() >= p2.ordinal();}
		public static boolean lt(Piece p1, Piece p2) {return p1.ordinal() < p2.ordinal();}
		public static boolean leq(Piece p1, Piece p2) {return p1.ordinal() <= p2.ordinal();}
	}

	
	//Zobrist hash initialization---------------------------------------------------
	private static int ZOBRIST_ARR_SIZE = 0;
	private static final long ZOBRIST0[][][];
	private static final long ZOBRIST1[][][];
	private static final long ZOBRIST_PLA0[];
	private static final long ZOBRIST_PLA1[];
	private static final long ZOBRIST_STEP0[];
	private static final long ZOBRIST_STEP1[];
	static {
		ZOBRIST0 = new long[Player.values().length][Piece.values().length][];
		ZOBRIST1 = new long[Player.values().length][Piece.values().length][];
		ZOBRIST_PLA0 = new long[2];
		ZOBRIST_PLA1 = new long[2];
		ZOBRIST_STEP0 = new long[STEPS_PER_TURN+1];
		ZOBRIST_STEP1 = new long[STEPS_PER_TURN+1];
		initZobrists(8*8);
	}
	private static synchronized void initZobrists(int arrSize) {
		// This only ever grows the tables. Callers assert ZOBRIST_ARR_SIZE >= arrSize before
		// indexing by square.
		if(ZOBRIST_ARR_SIZE >= arrSize)
			return;
		ZOBRIST_ARR_SIZE = arrSize;
		// A fixed seed makes the keys identical on every run, so stored hashes and serialized
		// boards stay comparable.
		NumberGen rand = new TwisterNumberGen(989137299);
		for(int i = 0; i < 2; i++) {
			ZOBRIST_PLA0[i] = rand.nextLong();
			ZOBRIST_PLA1[i] = rand.nextLong();
		}
		for(int i = 0; i < STEPS_PER_TURN+1; i++) {
			ZOBRIST_STEP0[i] = rand.nextLong();
			ZOBRIST_STEP1[i] = rand.nextLong();
		}
		for(int i = 0; i < Player.values().length; i++) {
			for(int j = 0; j < Piece.values().length; j++) {
				ZOBRIST0[i][j] = new long[ZOBRIST_ARR_SIZE];
				for(int k = 0; k < ZOBRIST_ARR_SIZE; k++)
					ZOBRIST0[i][j][k] = rand.nextLong();
			}
		}
		for(int i = 0; i < Player.values().length; i++) {
			for(int j = 0; j < Piece.values().length; j++) {
				ZOBRIST1[i][j] = new long[ZOBRIST_ARR_SIZE];
				for(int k = 0; k < ZOBRIST_ARR_SIZE; k++) {
					//Mix this one a bit
					long r = rand.nextLong();
					// ZOBRIST1 keys are passed through a linear-congruential transform so the two
					// hashes come from differently derived numbers. A collision would then need
					// both 64-bit values to match.
					long s = r * 69069 + 1234567;  
					ZOBRIST1[i][j][k] = s;
				}
			}
		}
	}

	
	//Misc initialization terms----------------------------------------------------------
	private static final char[][] PIECECHARS = {{'@','r','c','d','h','m','e'},{'#','R','C','D','H','M','E'}};

	
	//Search stuctures-----------------------------------------------------------------------
	private final int xSize;
	private final int ySize;
	private final int arrSize;
	private final int[] trapLocs;
	private final int[][] adjLocs;

	
	//Instance variables that constitute position-------------------------------------------------
	private final Player[] owners;
	private final Piece[] pieces;
	private int stepNum;
	private int turnNum;
	private Player player;
	private boolean isSetup;
	private int pushLoc;
	private int pullLoc;
	private Piece pushStr;
	private Piece pullStr;
	private long zobrist0;
	private long zobrist1;
	
	//For checking move legality
	private final ArrayList<Long> zobrist0Hist; //History of 0th zobrist of board AFTER turn number of index
	private final ArrayList<Long> zobrist1Hist;
	private final ArrayList<String> moveList; 
	private final ArrayList<Player> playerList;
	private String setupString;

	//Construct an empty board of standard size 8x8=64 spaces.
	public Board()
	{
		xSize = 8;
		ySize = 8;
		arrSize = 8*8;

		trapLocs = new int[]{
				getLoc(2,2),getLoc(5,2),getLoc(2,5),getLoc(5,5)
		};
		
		//Set up adjacency lists for board
		adjLocs = new int[arrSize][];
		for(int i = 0; i < arrSize; i++) {
			ArrayList<Integer> lst = makeAdj(i);
			adjLocs[i] = new int[lst.size()];
			for(int j = 0; j < adjLocs[i].length; j++)
				adjLocs[i][j] = lst.get(j);
		}
		
		//Set up board state
		owners = new Player[arrSize];
		pieces = new Piece[arrSize];
		for(int i = 0; i < arrSize; i++) {
			owners[i] = Player.NPLA;
			pieces[i] = Piece.EMP;
		}
		stepNum = 0;
		turnNum = 1;
		player = Player.GOLD; //Gold moves first
		isSetup = true;
		pushLoc = -1;
		pullLoc = -1;
		pushStr = Piece.EMP;
		pullStr = Piece.EMP;
		zobrist0 = 0;
		zobrist1 = 0;
		
		zobrist0Hist = new ArrayList<Long>();
		zobrist1Hist = new ArrayList<Long>();
		moveList = new ArrayList<String>();
		// moveList is indexed by turnNum, so slot 0 exists before any step is recorded.
		moveList.add("");
		playerList = new ArrayList<Player>();
		setupString = "";
	}
	
	/** Copy a board */
	public Board(Board other) {
		xSize = other.xSize;
		ySize = other.ySize;
		arrSize = other.arrSize;
		
		//Transplant search structures
		trapLocs = other.trapLocs;
		// These tables never change after construction, so copies share them instead of
		// rebuilding.
		adjLocs = other.adjLocs;
		
		//Copy board state
		owners = new Player[arrSize];
		pieces = new Piece[arrSize];
		for(int i = 0; i < arrSize; i++) {
			owners[i] = other.owners[i];
			pieces[i] = other.pieces[i];
		}
		stepNum = other.stepNum;
		turnNum = other.turnNum;
		player = other.player;
		isSetup = other.isSetup;
		pushLoc = other.pushLoc;
		pullLoc = other.pullLoc;
		pushStr = other.pushStr;
		pullStr = other.pullStr;
		zobrist0 = other.zobrist0;
		zobrist1 = other.zobrist1;
		
		zobrist0Hist = new ArrayList<Long>(other.zobrist0Hist);
		zobrist1Hist = new ArrayList<Long>(other.zobrist1Hist);
		moveList = new ArrayList<String>(other.moveList);
		playerList = new ArrayList<Player>(other.playerList);
		setupString = other.setupString;
	}
	
	/** Build the list of locations adjacent to loc */
	private ArrayList<Integer> makeAdj(int loc) {
		ArrayList<Integer> lst = new ArrayList<Integer>();
		if(loc / xSize > 0) lst.add(loc-xSize);
		if(loc % xSize > 0) lst.add(loc-1);
		if(loc % xSize < xSize - 1) lst.add(loc+1);
		if(loc / xSize < ySize - 1) lst.add(loc+xSize);
		return lst;
	}
	
	public Board clone() {
		return new Board(this);
	}
	
	public int getSize() {return arrSize;}
	public int getXSize() {return xSize;}
	public int getYSize() {return ySize;}
	public int getLoc(int x, int y) {
		return (x<0 || y<0 || x >= xSize || y >= ySize) ? -1 : (xSize*y+x);
	}
	public static int getLoc(int x, int y, int xSize, int ySize) {
		return (x<0 || y<0 || x >= xSize || y >= ySize) ? -1 : (y*xSize+x);
	}
	public boolean locOnBoard(int loc) {return loc >= 0 && loc < arrSize;}
	public int getX(int loc) {return loc % xSize;}
	public int getY(int loc) {return loc / xSize;}
	public int getStep(int src, int dest) {return arrSize*dest+src;}
	public int getSrc(int step) {return step % arrSize;}
	public int getDest(int step) {return step / arrSize;}
	public Player getOwner(int loc) {return owners[loc];}
	public Piece getPiece(int loc) {return pieces[loc];}
	public int getStepsLeft() {return STEPS_PER_TURN - stepNum;}
	public int getStepNum() {return stepNum;}
	public int getTurnNum() {return turnNum;}
	public Player getPlayer() {return player;}
	public boolean isSetup() {return isSetup;}
	public boolean isEmpty(int src) {return owners[src] == Player.NPLA;}

	/** Get turn num but rounded up, 1 1 2 2 3 3 4 4 etc. */
	public int getDisplayTurnNum() {
		if(isSetup)
			return 1;
		// Ordinary turns start at 0 after resetGame, and (turnNum + 4 + parity) / 2 groups them
		// into pairs. With Gold to move on an even turn the parity is 0, so turn 0 shows as 2 and
		// turn 2 as 3.
		return (turnNum+STEPS_PER_TURN+(((player == Player.GOLD) == (turnNum%2==0)) ? 0 : 1))/2;
	}

	/** Are the two squares adjacent? */
	public boolean isAdjacent(int loc1, int loc2) {
		//Inefficient, but w/e, this is very adhoc
		for(int loc: adjLocs[loc1])
			if(loc == loc2) return true;
		return false;
	}
	
	/** Manhattan distance */
	public int manhattanDist(int loc1, int loc2) {
		int x1 = getX(loc1);
		int x2 = getX(loc2);
		int y1 = getY(loc1);
		int y2 = getY(loc2);
		return Math.abs(x2-x1) + Math.abs(y2-y1);
	}
	
	/** Does this piece obey the rabbit restrictions */
	public boolean isRabOkay(int src, int dest) {
		if(owners[src] == Player.NPLA)
			return false;
		if(pieces[src] != Piece.RAB)
			return true;
		if(owners[src] == Player.GOLD)
			return getY(dest) >= getY(src);
		else
			return getY(dest) <= getY(src);
	}
	
	
	/** Is this piece guarded by another friendly piece */
	public boolean isGuarded(int src) {
		if(owners[src] == Player.NPLA) return false;
		for(int loc: adjLocs[src]) {
			if(owners[loc] == owners[src])
				return true;
		}
		return false;
	}
	
	/** Is this piece guarded by a friendly piece of the given owner, presumes nonempty spot */
	public boolean isGuardedBy(Player p, int src) {
		boolean result = false;
		for(int loc: adjLocs[src]) {
			if(owners[loc] == p) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/** Is this piece dominated by an adjacent opponent piece */
	public boolean isDominated(int src) {
		if(owners[src] == Player.NPLA) return false;
		for(int loc: adjLocs[src]) {
			if(owners[loc] == Player.opp(owners[src]) && Piece.gt(pieces[loc],pieces[src]))
				return true;
		}
		return false;
	}
	
	/** Is this piece frozen by an adjacent opponent piece */
	public boolean isFrozen(int src) {
		return isDominated(src) && !isGuarded(src);
	}
	
	/** Does this piece have an adjacent empty square */
	public boolean isOpen(int src) {
		boolean result = false;
		for(int loc: adjLocs[src]) {
			if(owners[loc] == Player.NPLA) {
				result = true;
				break;
			}
		}
		return result;
	}

	/** Does this piece have an adjacent empty square where it can legally step */
	public boolean isOpenToStep(int src) {
		if(owners[src] == Player.NPLA) return false;
		for(int loc: adjLocs[src]) {
			if(owners[loc] == Player.NPLA && isRabOkay(src,loc))
				return true;
		}
		return false;
	}

	/** Is this piece dominated by an adjacent unfrozen opponent piece */
	public boolean isDominatedByUF(int src) {
		if(owners[src] == Player.NPLA) return false;
		for(int loc: adjLocs[src]) {
			if(owners[loc] == Player.opp(owners[src]) && Piece.gt(pieces[loc],pieces[src]) && !isFrozen(loc))
				return true;
		}
		return false;
	}
	
	/** Is this a trap */
	public boolean isTrap(int src) {
		//Very few traps, just linear search is fine
		for(int i = 0; i < trapLocs.length; i++)
			if(trapLocs[i] == src) return true;
		return false;
	}

	/** Does this piece occupy a trap without any friendly guard */
	public boolean isTrapsafe(int src) {
		return owners[src] != Player.NPLA && isTrap(src) && !isGuarded(src);
	}
	
	/** Is the location a legal setup zone for the player */
	public boolean isSetupZone(Player pla, int src) {
		int y = getY(src);
		if(pla == Player.GOLD && y <= 1)
			return true;
		if(pla == Player.SILV && y >= 6)
			return true;
		return false;
	}

	/** Is the board hash the same as at the start of this turn */
	public boolean sameHashAsStartOfTurn() {
		if(isSetup)
			return false;
		assert(ZOBRIST_ARR_SIZE >= arrSize);
		long z0 = zobrist0;
		long z1 = zobrist1;
		
		// Swaps the current step key for the step-0 key, so the hash compares against the one
		// recorded when this turn began. Piece and player keys already match that record.
		z0 ^= ZOBRIST_STEP0[stepNum];
		z1 ^= ZOBRIST_STEP1[stepNum];
		z0 ^= ZOBRIST_STEP0[0];
		z1 ^= ZOBRIST_STEP1[0];
		
		int size = zobrist0Hist.size();
		return zobrist0Hist.get(size-1) == z0 && zobrist1Hist.get(size-1) == z1;
	}
	
	/** Would passing right now be a 3rd repetition */
	public boolean wouldBeThirdRepetitionIfPassingNow() {
		if(isSetup)
			return false;
		assert(ZOBRIST_ARR_SIZE >= arrSize);
		long z0 = zobrist0;
		long z1 = zobrist1;

		// Recomputes the hash exactly as pass() would leave it: the player key flips to the
		// opponent and the step key resets to step 0. Two earlier matches in the history plus this
		// position make a third occurrence.
		z0 ^= ZOBRIST_PLA0[player.ordinal()];
		z1 ^= ZOBRIST_PLA1[player.ordinal()];
		
		z0 ^= ZOBRIST_STEP0[stepNum];
		z1 ^= ZOBRIST_STEP1[stepNum];
		z0 ^= ZOBRIST_PLA0[Player.opp(player).ordinal()];
		z1 ^= ZOBRIST_PLA1[Player.opp(player).ordinal()];
		z0 ^= ZOBRIST_STEP0[0];
		z1 ^= ZOBRIST_STEP1[0];
		
		int size = zobrist0Hist.size();
		int counts = 0;
		// The loop stops once two matches are found, so positions after turn 1 cost at most one
		// scan of the history.
		for(int i = 0; i < size; i++) {
			if(zobrist0Hist.get(i) == z0 && zobrist1Hist.get(i) == z1) {
				counts++;
				if(counts >= 2)
					return true;
			}
		}
		return false;
	}
	
	/** Is passing right now legal */
	public boolean isPassLegal() {
		if(isSetup)
			return true;
		if(stepNum == 0)
			return false;
		// A push is half done while pushLoc is set. The turn cannot end until the player's own
		// piece steps into pushLoc.
		if(pushLoc != -1)
			return false;
		if(sameHashAsStartOfTurn())
			return false;
		if(wouldBeThirdRepetitionIfPassingNow())
			return false;
		return true;
	}
	
	/** Human-readable reason why passing is illegal, null if it is legal */
	public String cantPassReason() {
		String s = null;
		if(isSetup)
			s = null;
		else if(stepNum == 0)
			s = "Can't make move - did not change board position";
		else if(pushLoc != -1)
			s = "Can't make move - must complete second step of push";
		else if(sameHashAsStartOfTurn())
			s = "Can't make move - did not change board position";
		else if(wouldBeThirdRepetitionIfPassingNow())
			s = "Can't make move - would cause 3rd-time repetition";
		return s;
	}
	
	/** Is the step of moving src one square in direction dest legal */
	public boolean isStepLegal(int step) {
		if(isSetup)
			return false;
		if(stepNum >= STEPS_PER_TURN)
			return false;
		// A step is encoded as arrSize*dest + src, so 64*64 is the bound on an 8x8 board. Step 0
		// is excluded because it would mean moving square 0 onto itself.
		if(step <= 0 || step >= arrSize*arrSize)
			return false;
		int src = step % arrSize;
		int dest = step / arrSize;
		if(!isAdjacent(src,dest))
			return false;
		if(owners[src] == Player.NPLA || owners[dest] != Player.NPLA)
			return false;
		
		if(owners[src] == player) {
			if(isFrozen(src))
				return false;
			if(!isRabOkay(src,dest))
				return false;
			
			// The second half of a push must move into the square the pushed piece vacated, and
			// the pusher must be strictly stronger than it.
			if(pushLoc != -1 && dest != pushLoc)
				return false;
			
			if(pushLoc != -1 && !Piece.gt(pieces[src],pushStr))
				return false;
			
		}
		else {
			//Check if can do a pull
			if(pushLoc == -1) {
				// A pull lets an opposing piece follow into the square the player's stronger piece
				// just left. It is allowed while a push is pending, but only on the very next
				// step.
				if(dest == pullLoc && Piece.lt(pieces[src], pullStr))
					return true;
				//Check if can start a push
				if(stepNum < STEPS_PER_TURN-1) {
					boolean hasDominator = false;
					for(int loc: adjLocs[src])
						if(owners[loc] == player && !isFrozen(loc) && Piece.gt(pieces[loc],pieces[src])) {
							hasDominator = true;
							break;
						}
					if(!hasDominator)
						return false;
				}
				else
					return false;
			}
			else
				return false;
		}
		
		return true;
	}
	
	/** Is any step from this square legal */
	public boolean isAnyStepLegal(int src) {
		boolean result = false;
		for(int loc: adjLocs[src]) {
			int step = getStep(src,loc);
			if(isStepLegal(step)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/** Is there a piece that can be pulled to the square */
	public boolean isAnyPullLegal(int src) {
		if(owners[src] != Player.opp(player))
			return false;
		for(int loc: adjLocs[src]) {
			if(owners[loc] == player && Piece.gt(pieces[loc],pieces[src]) && isAnyStepLegal(loc))
				return true;
		}
		return false;
	}

	/** If it is not a legal step, get a human-readable hint of why every step is illegal, null if there is no clear reason */
	public String getEveryStepIllegalHint(int src) {
		if(isAnyStepLegal(src) || isSetup)
			return null;
		else if(stepNum >= STEPS_PER_TURN)
			return "No steps left";
		else if(owners[src] == player && isFrozen(src))
			return "Piece is frozen";
		else if(pushLoc != -1)
			return "Must complete second step of push";
		else {
			if(owners[src] == Player.opp(player) && isGuardedBy(player, src)) {
				if(!isDominated(src))
					return "No piece strong enough to push";
				if(stepNum >= 3)
					return "Not enough steps left to push";
				if(!isDominatedByUF(src))
					return "No unfrozen piece able to push";
			}				
			return null;
		}
	}
	
	/** Given pushLoc is ready for a push, other squares that can start a push on it */
	public ArrayList<Integer> getPushLocPusherSquares() {
		ArrayList<Integer> locs = null;
		if(pushLoc == -1)
			locs = null;
		else {
			locs = new ArrayList<Integer>();
			for(int loc: adjLocs[pushLoc])
				if(owners[loc] == player && !isFrozen(loc) && Piece.gt(pieces[loc],pushStr)) {
					locs.add(loc);
				}
		}
		return locs;
	}

	/** Finish setup */
	public void endSetup() {
		isSetup = false;
		setupString = currentPlacementMoveStr();
	}

	/** Clear history, making the current position the start of the game */
	public void resetGame() {
		zobrist0Hist.clear();
		zobrist1Hist.clear();
		moveList.clear();
		playerList.clear();
		
		zobrist0Hist.add(zobrist0);
		zobrist1Hist.add(zobrist1);
		moveList.add("");
		setupString = currentPlacementMoveStr();

		stepNum = 0;
		turnNum = 0;
		pushLoc = -1;
		pullLoc = -1;
		pushStr = Piece.EMP;
		pullStr = Piece.EMP;
	}
	
	/** End the turn; during setup, switch the player placing pieces */
	public void pass() {
		if(isSetup) {
			player = Player.opp(player);
			if(player == Player.GOLD)
				endSetup();
			return;
		}
		
		// The outgoing player's key and the current step key are removed before the state changes.
		// The incoming player's key and the step-0 key are added afterwards, keeping the hash a
		// function of the position.
		zobrist0 ^= ZOBRIST_PLA0[player.ordinal()];
		zobrist1 ^= ZOBRIST_PLA1[player.ordinal()];
		
		zobrist0 ^= ZOBRIST_STEP0[stepNum];
		zobrist1 ^= ZOBRIST_STEP1[stepNum];
		
		// A turn that used all four steps gets no "pass" token, because the move string already
		// reads as complete.
		if(stepNum < STEPS_PER_TURN)
			moveList.set(turnNum,moveList.get(turnNum) + "pass");
		
		stepNum = 0;

		turnNum++;
		player = Player.opp(player);
		
		pushLoc = -1;
		pullLoc = -1;
		pushStr = Piece.EMP;
		pullStr = Piece.EMP;

		zobrist0 ^= ZOBRIST_PLA0[player.ordinal()];
		zobrist1 ^= ZOBRIST_PLA1[player.ordinal()];
		
		zobrist0 ^= ZOBRIST_STEP0[stepNum];
		zobrist1 ^= ZOBRIST_STEP1[stepNum];

		// History index turnNum holds the hash after the turn that just ended.
		// sameHashAsStartOfTurn reads the last entry as the start of the current turn.
		zobrist0Hist.add(zobrist0);
		zobrist1Hist.add(zobrist1);
		moveList.add("");
		// Records who made the turn that just ended. getMoveString relies on this to label each
		// history row.
		playerList.add(Player.opp(player));
	}
	
	/** Get locations where captures will occur */
	public ArrayList<Integer> getCapLocs() {
		ArrayList<Integer> locs = new ArrayList<Integer>();
		for(int loc: trapLocs)
			if(owners[loc] != Player.NPLA && !isGuarded(loc))
				locs.add(loc);
		return locs;
	}
	
	/** Do a capture on a location, if it is legal */
	public void resolveCap(int loc) {
		if(owners[loc] == Player.NPLA || isGuarded(loc))
			return;
		String stepStr = PIECECHARS[owners[loc].ordinal()][pieces[loc].ordinal()] + locString(loc) + "x ";
		moveList.set(turnNum,moveList.get(turnNum) + stepStr);
		assert(ZOBRIST_ARR_SIZE >= arrSize);
		// The empty square has its own key, ZOBRIST0[NPLA][EMP][loc]. Every change removes the old
		// occupant's key and adds the new one, including the empty key, so the hash only depends
		// on the final board.
		zobrist0 ^= ZOBRIST0[owners[loc].ordinal()][pieces[loc].ordinal()][loc];
		zobrist1 ^= ZOBRIST1[owners[loc].ordinal()][pieces[loc].ordinal()][loc];
		owners[loc] = Player.NPLA;
		pieces[loc] = Piece.EMP;
		zobrist0 ^= ZOBRIST0[owners[loc].ordinal()][pieces[loc].ordinal()][loc];
		zobrist1 ^= ZOBRIST1[owners[loc].ordinal()][pieces[loc].ordinal()][loc];
	}

	/** Do captures, if they are legal */
	public void resolveCaps() {
		for(int loc: trapLocs)
			resolveCap(loc);
	}
	
	/** Increment step */
	public void incStep() {
		zobrist0 ^= ZOBRIST_STEP0[stepNum];
		zobrist1 ^= ZOBRIST_STEP1[stepNum];
		
		stepNum++;
		
		zobrist0 ^= ZOBRIST_STEP0[stepNum];
		zobrist1 ^= ZOBRIST_STEP1[stepNum];
	}

	/** Do the step, which must be legal, and caps */
	public void step(int step) {
		assert(isStepLegal(step));
		stepNoCaps(step);
		resolveCaps();
		incStep();
	}
	
	/** Do the step, which must be legal, but not caps */
	public void stepNoCaps(int step) {
		assert(isStepLegal(step));
		assert(ZOBRIST_ARR_SIZE >= arrSize);
		
		int src = step % arrSize;
		int dest = step / arrSize;
		String stepStr = PIECECHARS[owners[src].ordinal()][pieces[src].ordinal()] + locString(src) + dirString(src,dest) + " ";
		moveList.set(turnNum,moveList.get(turnNum) + stepStr);
		
		//Update state of pushing and pulling
		if(owners[src] == player) {
			// If no push was pending, the player's move may start a pull from the square it left.
			// If a push was pending, this step completes it and clears both markers.
			if(pushLoc == -1) {
				pullLoc = src;
				pullStr = pieces[src];
			}
			else {
				pullLoc = -1;
				pushLoc = -1;
			}
		}
		else {
			// The opposing piece is completing a pull, which clears pullLoc. Any other opposing
			// move starts a push: pushLoc is set and must be filled next step.
			if(pullLoc != -1 && pullLoc == dest && Piece.lt(pieces[src],pullStr))
				pullLoc = -1;
			else {
				pullLoc = -1;
				pushLoc = src;
				pushStr = pieces[src];
			}
		}
		
		zobrist0 ^= ZOBRIST0[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist1 ^= ZOBRIST1[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist0 ^= ZOBRIST0[owners[dest].ordinal()][pieces[dest].ordinal()][dest];
		zobrist1 ^= ZOBRIST1[owners[dest].ordinal()][pieces[dest].ordinal()][dest];
		owners[dest] = owners[src];
		pieces[dest] = pieces[src];
		owners[src] = Player.NPLA;
		pieces[src] = Piece.EMP;
		zobrist0 ^= ZOBRIST0[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist1 ^= ZOBRIST1[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist0 ^= ZOBRIST0[owners[dest].ordinal()][pieces[dest].ordinal()][dest];
		zobrist1 ^= ZOBRIST1[owners[dest].ordinal()][pieces[dest].ordinal()][dest];
	}
	
	/** Remove any piece, for use in GUI only */
	public void removePiece(int src) {
		assert(ZOBRIST_ARR_SIZE >= arrSize);
		zobrist0 ^= ZOBRIST0[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist1 ^= ZOBRIST1[owners[src].ordinal()][pieces[src].ordinal()][src];
		owners[src] = Player.NPLA;
		pieces[src] = Piece.EMP;
		zobrist0 ^= ZOBRIST0[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist1 ^= ZOBRIST1[owners[src].ordinal()][pieces[src].ordinal()][src];
		// Editing the board through the GUI starts a new history, so old hashes cannot trigger
		// repetition rules.
		resetGame();
	}

	/** Set current player to move */
	public void setPlayer(Player pla) {
		assert(ZOBRIST_ARR_SIZE >= arrSize);
		zobrist0 ^= ZOBRIST_PLA0[player.ordinal()];
		zobrist1 ^= ZOBRIST_PLA1[player.ordinal()];
		player = pla;
		zobrist0 ^= ZOBRIST_PLA0[player.ordinal()];
		zobrist1 ^= ZOBRIST_PLA1[player.ordinal()];
		resetGame();
	}

	/** Set step num */
	public void setStepNum(int s) {
		assert(ZOBRIST_ARR_SIZE >= arrSize);
		zobrist0 ^= ZOBRIST_STEP0[stepNum];
		zobrist1 ^= ZOBRIST_STEP1[stepNum];
		stepNum = s;
		zobrist0 ^= ZOBRIST_STEP0[stepNum];
		zobrist1 ^= ZOBRIST_STEP1[stepNum];
	}
	
	/** Place any piece, for use in GUI only */
	public void setPiece(int src, Player pla, Piece piece) {
		assert(ZOBRIST_ARR_SIZE >= arrSize);
		zobrist0 ^= ZOBRIST0[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist1 ^= ZOBRIST1[owners[src].ordinal()][pieces[src].ordinal()][src];
		owners[src] = pla;
		pieces[src] = piece;
		zobrist0 ^= ZOBRIST0[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist1 ^= ZOBRIST1[owners[src].ordinal()][pieces[src].ordinal()][src];
		resetGame();
	}


	/** Swap two pieces, for use in GUI only */
	public void swapPiece(int src, int dest) {
		assert(ZOBRIST_ARR_SIZE >= arrSize);
		zobrist0 ^= ZOBRIST0[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist1 ^= ZOBRIST1[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist0 ^= ZOBRIST0[owners[dest].ordinal()][pieces[dest].ordinal()][dest];
		zobrist1 ^= ZOBRIST1[owners[dest].ordinal()][pieces[dest].ordinal()][dest];
		Player pla = owners[src];
		Piece piece = pieces[src];
		owners[src] = owners[dest];
		pieces[src] = pieces[dest];
		owners[dest] = pla;
		pieces[dest] = piece;
		zobrist0 ^= ZOBRIST0[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist1 ^= ZOBRIST1[owners[src].ordinal()][pieces[src].ordinal()][src];
		zobrist0 ^= ZOBRIST0[owners[dest].ordinal()][pieces[dest].ordinal()][dest];
		zobrist1 ^= ZOBRIST1[owners[dest].ordinal()][pieces[dest].ordinal()][dest];
		resetGame();
	}
	
	
	/** Has player pla gotten a rabbit to their goal */
	public boolean isGoal(Player pla) {
		if(pla == Player.SILV) {
			for(int i = 0; i < xSize; i++)
				if(owners[i] == pla && pieces[i] == Piece.RAB)
					return true;
		}
		else {
			for(int i = xSize*(ySize-1); i < xSize*ySize; i++)
				if(owners[i] == pla && pieces[i] == Piece.RAB)
					return true;
		}
		return false;
	}

	/** All of player pla's rabbits are dead */
	public boolean isElim(Player pla) {
		for(int i = 0; i < arrSize; i++)
			if(owners[i] == pla && pieces[i] == Piece.RAB)
				return false;
		return true;
	}

	/** Pla has any pieces */
	public boolean hasAnyPieces(Player pla) {
		for(int i = 0; i < arrSize; i++)
			if(owners[i] == pla)
				return true;
		return false;
	}

	/** Any legal steps */
	public boolean anyLegalSteps() {
		for(int i = 0; i < arrSize; i++)
			if(owners[i] != Player.NPLA && isAnyStepLegal(i))
				return true;
		return false;
	}

	/** Any legal moves, including 3rd-time-repetition rules */
	public boolean anyLegalMoves() {
		//Brute-force search over all step sequences
		if(isPassLegal())
			return true;
		if(stepNum >= STEPS_PER_TURN)
			return false;
		// This is an exhaustive search with no pruning. It is bounded only by the four-step turn
		// limit, and each level copies the board.
		for(int src = 0; src < arrSize; src++) {
			if(owners[src] == Player.NPLA)
				continue;
			for(int loc: adjLocs[src]) {
				int step = getStep(src,loc);
				if(isStepLegal(step)) {
					Board copy = new Board(this);
					copy.step(step);
					if(copy.anyLegalMoves())
						return true;
				}
			}
		}
		return false;
	}
	
	/** Get the winner of the game, Player.NPLA if no winner */
	public Player getWinner() {
		Player winner = Player.NPLA;
		if(isSetup || stepNum != 0)
			winner = Player.NPLA;
		else {
			// This is checked only at the start of a turn, so player is the side about to move.
			// pla is the side that just moved, and it takes precedence in the goal checks.
			Player opp = player;
			Player pla = Player.opp(player);
			if(isGoal(pla))
				winner = pla;
			else if(isGoal(opp))
				winner = opp;
			else if(isElim(opp))
				winner = pla;
			else if(isElim(pla))
				winner = opp;
			else if(!(anyLegalSteps() && anyLegalMoves()))
				winner = pla;
			else
				winner = Player.NPLA;
		}
		return winner;
	}
	
	/** Get a human-readable description of who won and why, "" if no winner */
	public String getWinMessage() {
		String msg = "";
		if(isSetup || stepNum != 0)
			msg = "";
		else {
			Player opp = player;
			Player pla = Player.opp(player);
			
			String plaStr = pla == Player.GOLD ? "Gold" : "Silver";
			String oppStr = opp == Player.GOLD ? "Gold" : "Silver";
			
			if(isGoal(pla))
				msg = plaStr + " wins by goal!";
			else if(isGoal(opp))
				msg = oppStr + " wins by goal!";
			else if(isElim(opp))
				msg = plaStr + " wins by elimination!";
			else if(isElim(pla))
				msg = oppStr + " wins by elimination!";
			else if(!(anyLegalSteps()))
				msg = plaStr + " wins by immobilization!";
			else if(!(anyLegalMoves()))
				msg = plaStr + " wins by immobilization (all moves are 3rd-time repetitions)!";
			else
				msg = "";
		}
		return msg;
	}
	
	//Move helper functions-----------------------------------------------------------------
	/** Recursive helper function for tryGetMove. See tryGetMove, but the searchDepth param says how many more steps it is allowed to do. */
	private ArrayList<Integer> tryGetMoveHelper(int src, int dest, int depth, int searchDepth, ArrayList<Integer> sofar, ArrayList<Integer> bias) {
		if(src == dest)
			return sofar;
		// Manhattan distance is a lower bound on the steps still needed, so branches that cannot
		// reach dest within searchDepth are cut off.
		int mDist = Math.abs(getX(dest)-getX(src)) + Math.abs(getY(dest)-getY(src));
		if(mDist > searchDepth)
			return null;
		int biasLoc = -1;
		if(bias != null && bias.size() > depth)
			biasLoc = getDest(bias.get(depth));	
		//Prioritize bias loc
		if(biasLoc != -1 && isAdjacent(src,biasLoc)) {
			int loc = biasLoc;
			int step = getStep(src,loc);
			if(isStepLegal(step)) {
				Board copy = new Board(this);
				copy.step(step);
				sofar.add(step);
				ArrayList<Integer> subSteps = copy.tryGetMoveHelper(loc,dest,depth+1,searchDepth-1,sofar,bias);
				if(subSteps != null)
					return subSteps;
				// sofar is shared across the whole recursion. A failed branch must pop its step so
				// sibling branches start from the same prefix.
				sofar.remove(sofar.size()-1);
			}
		}
		for(int loc: adjLocs[src]) {
			if(loc == biasLoc)
				continue;
			int step = getStep(src,loc);
			if(isStepLegal(step)) {
				Board copy = new Board(this);
				copy.step(step);
				sofar.add(step);
				// The bias is dropped once the search leaves the biased path, because later bias
				// entries assume the earlier biased steps were taken.
				ArrayList<Integer> subSteps = copy.tryGetMoveHelper(loc,dest,depth+1,searchDepth-1,sofar,null);
				if(subSteps != null)
					return subSteps;
				sofar.remove(sofar.size()-1);
			}
		}
		return null;
	}
	
	/** Try to get a sequence of steps that would move the piece at src to dest. Returns integers steps if success, null if fail. */
	public ArrayList<Integer> tryGetMove(int src, int dest) {
		return tryGetMove(src,dest,null);
	}
	/** Try to get a sequence of steps that would move the piece at src to dest, preferring the biased move steps. Returns integers steps if success, null if fail. */
	public ArrayList<Integer> tryGetMove(int src, int dest, ArrayList<Integer> bias) {
		if(!locOnBoard(src) || !locOnBoard(dest))
			return null;
		if(owners[src] == Player.NPLA)
			return null;
		if(owners[dest] != Player.NPLA)
			return null;
		// When a push is pending, a piece closer to dest than the pushed square cannot be the
		// pusher. That mismatch is rejected here.
		if(pushLoc != -1 && manhattanDist(src,dest) < manhattanDist(pushLoc,dest))
			return null;
		
		ArrayList<Integer> sofar = new ArrayList<Integer>();
		int maxDist = getStepsLeft();
		//Search with ever increasing steps to allow to prioritize fewer number of steps
		for(int stepsToDo = 0; stepsToDo <= maxDist; stepsToDo++) {
			ArrayList<Integer> list = tryGetMoveHelper(src,dest,0,stepsToDo,sofar,bias);
			if(list != null)
				return list;
		}
		//Fail
		return null;
	}
	
	//Multimove helper functions--------------------------------------------------------------
	
	/** Helper function to find delta by initial of a piece */
	private int lookupDeltaByInitial(int loc, ArrayList<Pair<Integer,Integer>> deltas) {
		for(int i = 0; i < deltas.size(); i++) {
			if(deltas.get(i).fst == loc) {
				// Maps a piece's original square to its current square through the recorded moves.
				// A piece that has not moved keeps its original square.
				loc = deltas.get(i).snd;
				break;
			}
		}
		return loc;
	}
	/** Helper function to update deltas */
	private void updateDelta(int src, int dest, ArrayList<Pair<Integer,Integer>> deltas) {
		for(int i = 0; i < deltas.size(); i++) {
			// If the moved piece was already tracked, its current square is updated in place.
			// Otherwise a new entry is added for its original square.
			if(deltas.get(i).snd == src) {
				deltas.set(i,new Pair<Integer,Integer>(deltas.get(i).fst,dest));
				return;
			}
		}
		deltas.add(new Pair<Integer,Integer>(src,dest));
	}
	
	/** Helper function for tryGetMultiMove, but with a manual depth */
	private ArrayList<Integer> tryGetMultiMoveHelper(ArrayList<Pair<Integer,Integer>> srcDests, ArrayList<Pair<Integer,Integer>> deltas, int depth, int searchDepth, ArrayList<Integer> sofar, ArrayList<Integer> bias) {
		//Compute rough metric measuring progress
		int mDist = 0;
		for(int i = 0; i < srcDests.size(); i++) {
			int initLoc = srcDests.get(i).fst;
			int loc = lookupDeltaByInitial(initLoc,deltas);
			int dest = srcDests.get(i).snd;
			if(loc != dest) {
				// A piece that must die counts until its tracked square is empty, i.e. it was captured.
				if(dest == -1)
					mDist += owners[loc] == Player.NPLA ? 0 : 1;
				else if(dest == -2)
					mDist += initLoc == loc ? 1 : 0;
				else
					mDist += Math.abs(getX(loc)-getX(dest)) + Math.abs(getY(loc)-getY(dest));
			}
		}
		if(mDist == 0)
			return sofar;
		if(mDist > searchDepth)
			return null;
		
		int biasStep = -1;
		if(bias != null && bias.size() > depth)
			biasStep = bias.get(depth);
		
		//Prioritize bias step
		if(biasStep != -1 && isStepLegal(biasStep)) {
			Board copy = new Board(this);
			// The delta list is cloned for each branch because updateDelta replaces entries, and
			// sibling branches must see the parent's list.
			ArrayList<Pair<Integer,Integer>> deltasCopy = (ArrayList<Pair<Integer,Integer>>)deltas.clone();
			
			copy.step(biasStep);
			updateDelta(getSrc(biasStep),getDest(biasStep),deltasCopy);
			
			sofar.add(biasStep);
			ArrayList<Integer> subSteps = copy.tryGetMultiMoveHelper(srcDests,deltasCopy,depth+1,searchDepth-1,sofar,bias);
			if(subSteps != null)
				return subSteps;
			sofar.remove(sofar.size()-1);
		}
		
		//In theory could be optimized with smarter search
		for(int i = 0; i < srcDests.size(); i++) {
			int initLoc = srcDests.get(i).fst;
			int loc = lookupDeltaByInitial(initLoc,deltas);

			for(int adjLoc: adjLocs[loc]) {
				int step = getStep(loc,adjLoc);
				if(step == biasStep)
					continue;
				if(isStepLegal(step)) {
					Board copy = new Board(this);
					ArrayList<Pair<Integer,Integer>> deltasCopy = (ArrayList<Pair<Integer,Integer>>)deltas.clone();
					
					copy.step(step);
					updateDelta(getSrc(step),getDest(step),deltasCopy);
					
					sofar.add(step);
					ArrayList<Integer> subSteps = copy.tryGetMultiMoveHelper(srcDests,deltasCopy,depth+1,searchDepth-1,sofar,bias);
					if(subSteps != null)
						return subSteps;
					sofar.remove(sofar.size()-1);
				}
			}
		}
		return null;
	}
	
	/** Try to get a sequence of steps that would move all pieces in srcDests their destinations, or pass. -2 dest means freeze or die, -1 means die.
	 * Returns integers steps if success, null if fail. */
	public ArrayList<Integer> tryGetMultiMove(ArrayList<Pair<Integer,Integer>> srcDests) {
		return tryGetMultiMove(srcDests,null);
	}
	
	/** Try to get a sequence of steps that would move all pieces in srcDests their destinations, preferring the biased move steps. -2 dest means freeze or die, -1 means die. 
	 * Returns integers steps if success, null if fail. */
	public ArrayList<Integer> tryGetMultiMove(ArrayList<Pair<Integer,Integer>> srcDests, ArrayList<Integer> bias) {
		// A single-piece request with a square to reach is handed to the path search, whose
		// Manhattan bound is exact for one piece; die and freeze-or-die stay with the search below.
		if(srcDests.size() == 1 && srcDests.get(0).snd >= 0)
			return tryGetMove(srcDests.get(0).fst,srcDests.get(0).snd,bias);

		for(int i = 0; i < srcDests.size(); i++) {
			int src = srcDests.get(i).fst;
			if(owners[src] == Player.NPLA)
				return null;
		}
		
		ArrayList<Integer> sofar = new ArrayList<Integer>();
		ArrayList<Pair<Integer,Integer>> deltas = new ArrayList<Pair<Integer,Integer>>();
		int maxDist = getStepsLeft();
		//Search with ever increasing steps to allow to prioritize fewer number of steps
		for(int stepsToDo = 0; stepsToDo <= maxDist; stepsToDo++) {
			ArrayList<Integer> list = tryGetMultiMoveHelper(srcDests,deltas,0,stepsToDo,sofar,bias);
			if(list != null)
				return list;
		}
		//Fail
		return null;
	}

	/** Get a list of all legal possible step source locations */
	public ArrayList<Integer> getLegalStepSrcs() {
		ArrayList<Integer> stepSrcs = new ArrayList<Integer>();
		for(int loc = 0; loc < arrSize; loc++) {
			if(owners[loc] != Player.NPLA && isAnyStepLegal(loc))
				stepSrcs.add(loc);
		}
		return stepSrcs;
	}
	
	/** Is the nonempty sequence of steps legal to play from the current position */
	public boolean isMoveLegal(ArrayList<Integer> move) {
		if(move.size() == 0)
			return false;
		else {
			Board copy = new Board(this);
			for(int i = 0; i < move.size(); i++) {
				if(!copy.isStepLegal(move.get(i)))
					return false;
				copy.step(move.get(i));
			}
		}
		return true;
	}
	
	//To-string functions------------------------------------------------------------------------
	
	/** Get the player corresponding to char c */
	public Player getPlaOfPieceChar(char c) {
		return Character.isUpperCase(c) ? Player.GOLD : Player.SILV;
	}
	/** Get the piece corresponding to char c */
	public Piece getPieceOfPieceChar(char c) {
		switch(Character.toLowerCase(c)) {
			case('r'): return Piece.RAB;
			case('c'): return Piece.CAT;
			case('d'): return Piece.DOG;
			case('h'): return Piece.HOR;
			case('m'): return Piece.CAM;
			case('e'): return Piece.ELE;
			default: return Piece.EMP;
		}
	}
	
	//Setup functions-----------------------------------------------------------------------
	
	/** Represents side set up of board */
	public static class Placements implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		ArrayList<Integer> placementLocs;
		ArrayList<Player> placementPlas;
		ArrayList<Piece> placementPieces;
		public Placements(ArrayList<Integer> placementLocs, ArrayList<Player> placementPlas, ArrayList<Piece> placementPieces) {
			this.placementLocs = placementLocs;
			this.placementPlas = placementPlas;
			this.placementPieces = placementPieces;
		}
	}
	
	/** Assuming in setup phase, places a set of pieces */ 
	public void makePlacements(Placements p) {
		assert(isPlacementsLegal(p));
		for(int i = 0; i < p.placementLocs.size(); i++) {
			setPiece(p.placementLocs.get(i),p.placementPlas.get(i),p.placementPieces.get(i));
		}
	}

	/** Get a set of piece placements */
	public Placements getPlacementsOfStr(String placements) {
		Placements p = null;
		ArrayList<Integer> placementLocs = new ArrayList<Integer>();
		ArrayList<Player> placementPlas = new ArrayList<Player>();
		ArrayList<Piece> placementPieces = new ArrayList<Piece>();
		String[] terms = placements.trim().split(" "); 
		for(int i = 0; i < terms.length; i++) {
			String placement = terms[i];
			if(placement.length() != 3)
				return p;
			char pieceChar = placement.charAt(0);
			// Files 'a'..'h' map to x 0..7 and ranks '1'..'8' to y 0..7. For example, "Ra1"
			// becomes loc 0 and "eh8" becomes 63.
			int loc = getLoc(placement.charAt(1)-'a',placement.charAt(2)-'1');
			if(loc == -1)
				return p;
			placementLocs.add(loc);
			placementPlas.add(getPlaOfPieceChar(pieceChar));
			placementPieces.add(getPieceOfPieceChar(pieceChar));
		}
		p = new Placements(placementLocs,placementPlas,placementPieces);
		return p;
	}
	
	/** Assuming in setup phase, checks if a set of pieces is a legal placement */ 
	public boolean isPlacementsStrLegal(String placements) {
		Placements p = getPlacementsOfStr(placements);
		return p == null ? false : isPlacementsLegal(p);
	}

	/** Assuming in setup phase, checks if a set of pieces is a legal placement */ 
	public boolean isPlacementsLegal(Placements p) {
		if(!isSetup()) return false;
		
		for(int i = 0; i < p.placementPlas.size(); i++) {
			if(p.placementPlas.get(i) != player) return false;
			if(owners[p.placementLocs.get(i)] != Player.NPLA) return false;

			// A piece placed on a trap must be adjacent to another piece in the same placement
			// set. Pieces already on the board are not counted as guards.
			if(isTrap(p.placementLocs.get(i))) {
				boolean anyGuarding = false;
				for(int j = 0; j < p.placementLocs.size(); j++) {
					if(i == j) continue;
					if(isAdjacent(p.placementLocs.get(i), p.placementLocs.get(j))) {
						anyGuarding = true;
						break;
					}
				}
				if(!anyGuarding) return false;
			}
		}
		
		// Counts the player's pieces already on the board plus those being placed, then compares
		// each count against MAX_PIECE_COUNTS by Piece ordinal. The empty slot's limit of 0
		// rejects placing EMP, which unknown letters parse to.
		int[] pieceCount = new int[MAX_PIECE_COUNTS.length];
		for(int i = 0; i < arrSize; i++) {
			if(owners[i] == player)
				pieceCount[pieces[i].ordinal()]++;
		}

		for(int i = 0; i < p.placementPieces.size(); i++) {
			pieceCount[p.placementPieces.get(i).ordinal()]++;
		}
		
		for(int i = 0; i < pieceCount.length; i++) {
			if(pieceCount[i] > MAX_PIECE_COUNTS[i])
				return false;
		}
		
		return true;
	}
	
	/** Parse a move string into its sequence of steps, null if it is malformed or (unless ignoreLegality) illegal */ 
	public ArrayList<Integer> getMoveOfStr(String moveStr, boolean ignoreLegality) {
		Board copy = clone();
		ArrayList<Integer> moveSoFar = new ArrayList<Integer>();
		String[] moveSplit = moveStr.trim().split(" "); 
		
		boolean hadPrevStep = false;
		
		for(int i = 0; i < moveSplit.length; i++) {
			String step = moveSplit[i];
			if(step.length() != 4)
				return null;
			char pieceChar = step.charAt(0);
			Player originalOwner = getPlaOfPieceChar(pieceChar);
			Piece originalPiece = getPieceOfPieceChar(pieceChar);

			int originalLoc = getLoc(step.charAt(1)-'a',step.charAt(2)-'1');
			if(originalLoc == -1)
				return null;
			//Make sure owner of original location is the corresponding player
			if(!ignoreLegality && copy.owners[originalLoc] != originalOwner)
				return null;
			//Make sure piece of original location is the corresponding piece
			if(!ignoreLegality && copy.pieces[originalLoc] != originalPiece)
				return null;
			char dirChar = step.charAt(3);
			if(dirChar == 'x') {
				// A capture token is only accepted after a step, and only on a trap that is
				// actually unguarded on the copy.
				if(!ignoreLegality && !hadPrevStep)
					return null;
				if(!ignoreLegality && !copy.getCapLocs().contains(originalLoc))
					return null;
				copy.resolveCap(originalLoc);
				continue;
			}
			
			int dest = -1;
			if(dirChar == 's')
				dest = getLoc(step.charAt(1)-'a',step.charAt(2)-'1'-1);
			if(dirChar == 'w')
				dest = getLoc(step.charAt(1)-'a'-1,step.charAt(2)-'1');
			if(dirChar == 'e')
				dest = getLoc(step.charAt(1)-'a'+1,step.charAt(2)-'1');
			if(dirChar == 'n')
				dest = getLoc(step.charAt(1)-'a',step.charAt(2)-'1'+1);
			if(dest == -1)
				return null;
			
			int step1 = copy.getStep(originalLoc,dest);
			// Steps are applied without captures. Before the next step, every pending capture must
			// already be written as an 'x' token, which is checked here before the step counter
			// advances.
			if(hadPrevStep) {
				if(!ignoreLegality && !copy.getCapLocs().isEmpty())
					return null;
				copy.incStep();
			}
			hadPrevStep = true;
			if(!ignoreLegality && !copy.isStepLegal(step1))
				return null;
			
			copy.stepNoCaps(step1);
			
			moveSoFar.add(step1);
		}
		
		if(hadPrevStep) {
			if(!ignoreLegality && !copy.getCapLocs().isEmpty())
				return null;
			copy.incStep();
		}
		
		// The move must also leave a position where passing is legal, so no-op and repetition
		// moves are rejected.
		if(!ignoreLegality && !copy.isPassLegal())
			moveSoFar = null;
		return moveSoFar;
	}
	
	/** Checks if a sequence of steps is a legal move */ 
	public boolean isMoveStrLegal(String moveStr) {
		return getMoveOfStr(moveStr,false) != null;
	}

	/** Get player's char */
	public static char getPlayerChar(Player pla) {
		return (pla == Player.GOLD) ? 'g' : (pla == Player.SILV) ? 's' : 'n';
	}
	
	/** Get the char corresponding to a piece */
	public static char getPieceChar(Player pla, Piece piece) {
		return PIECECHARS[pla.ordinal()][piece.ordinal()];
	}
		
	/** Print board to string, for debugging */
	public String toString() {
		String s = "";
		
		s = s + "P = " + player + " S = " + stepNum + " T = " + turnNum + "\n";
		
		s = s + "+";
		for(int x = 0; x < xSize; x++)
			s = s + "-";
		s = s + "+\n";
		
		for(int y = ySize-1; y >= 0; y--) {
			s = s + "|";
			for(int x = 0; x < xSize; x++) {
				int loc = getLoc(x,y);
				if(owners[loc] == Player.NPLA)
					s = s + ".";
				else
					s = s + PIECECHARS[owners[loc].ordinal()][pieces[loc].ordinal()];
			}
			s = s + "|\n";
		}
		s = s + "+";
		for(int x = 0; x < xSize; x++)
			s = s + "-";
		s = s + "+";
		return s;
	}
	
	public String locString(int loc) {
		return "" + (char)(getX(loc)+'a') + (char)(getY(loc)+'1');
	}
	
	/** Do not use this for legality tests! */
	public String dirString(int src, int dest) {
		int dx = getX(dest)-getX(src);
		int dy = getY(dest)-getY(src);
		// If the squares are not orthogonally adjacent, this falls back to printing the
		// destination square.
		return (dx == 0 && dy == -1) ? "s" :
			(dx == -1 && dy == 0) ? "w" :
			(dx == 1 && dy == 0) ? "e" :
			(dx == 0 && dy == 1) ? "n" :
			locString(dest);
	}
	
	//Game record functions-------------------------------------------------------------
	
	/** Get the current piece placements as setup move strings */
	public String currentPlacementMoveStr() {
		StringBuffer goldPlacement = new StringBuffer();
		StringBuffer silvPlacement = new StringBuffer();
		for(int y = 0; y < 8; y++)
		for(int x = 0; x < 8; x++) {
			int loc = getLoc(x,y);
			Player owner = getOwner(loc);
			Piece piece = getPiece(loc);
			int ownerInt = owner.ordinal();
			int pieceInt = piece.ordinal();
			if(owner == Player.GOLD)
				goldPlacement.append("" + PIECECHARS[ownerInt][pieceInt] + (char)(x+'a') + (char)(y+'1') + " ");
			else if(owner == Player.SILV)
				silvPlacement.append("" + PIECECHARS[ownerInt][pieceInt] + (char)(x+'a') + (char)(y+'1') + " ");
		}
		
		StringBuffer movesString = new StringBuffer();
		movesString.append("1g ");
		movesString.append(goldPlacement);
		movesString.append("\n");
		if(silvPlacement.length() > 0 || getPlayer() == Player.SILV) {
			movesString.append("1s ");
			movesString.append(silvPlacement);
			movesString.append("\n");
		}
	
		return movesString.toString();
	}
	
	/** Get the moves done as a string */
	public String getMoveString() {
		if(isSetup) {
			return currentPlacementMoveStr();
		}
		else {
			StringBuffer buf = new StringBuffer();
			buf.append(setupString);
			for(int i = 0; i < moveList.size(); i++) {
				Player pla;
				if(i < playerList.size())
					pla = playerList.get(i);
				else
					pla = player;
				// Compares the parity of the row index with the recorded mover to detect a game
				// where Silver moved first. A synthetic "2g pass" row keeps the numbering
				// consistent in that case.
				boolean silvWasFirst = (pla == Player.SILV) == (i%2==0);
				if(silvWasFirst && i == 0)
					buf.append("2g pass\n");
				// The same pairing as getDisplayTurnNum: rows 0 and 1 print as turn 2 when Gold
				// moved first.
				buf.append((i+STEPS_PER_TURN+(silvWasFirst ? 1 : 0))/2 + "" + getPlayerChar(pla) + " ");
				buf.append(moveList.get(i));
				buf.append("\n");
			}
			return buf.toString();
		}
	}
	
}
