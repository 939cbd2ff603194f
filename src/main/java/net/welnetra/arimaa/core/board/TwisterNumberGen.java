package net.welnetra.arimaa.core.board;

/**
 * This is an implementation of NumberGen using the Mersenne Twister.
 * 
 */
public class TwisterNumberGen extends NumberGen {

	/**
	 * 624 words of state with recurrence offset 397, the standard 32-bit Mersenne Twister
	 * parameters.
	 */
	private static final int N = 624;
	private static final int M = 397;
	private static final int MAGIC0 = 0;
	private static final int MAGIC1 = 0x9908b0df;
	private static final int UPPER_MASK = 0x80000000;
	private static final int LOWER_MASK = 0x7FFFFFFF;
	private static final int TEMPERING_MASK_B = 0x9d2c5680;
	private static final int TEMPERING_MASK_C = 0xefc60000;
	private static final int MATRIX_A = MAGIC1;

	private int mti;
	private int[] mt = new int[N];
	
	/**
	 * Creates a new random number generator, initializing it using the given seed.
	 * 
	 * @param seed the seed used to initialize the generator
	 */
	public TwisterNumberGen(int seed) {
		setSeed(seed);
	}

	/**
	 * Creates a new random number generator, initializing it using a
	 * seed derived from System.nanoTime
	 * 
	 */
	public TwisterNumberGen() {
		this((int)System.nanoTime());
	}

	protected void nextBlock() {
		int i;
		// The state is regenerated in three parts so mt[i+M] wraps around to the start without a
		// modulo.
		for(i = 0; i < N - M; i++) {
			int y = (mt[i] & UPPER_MASK) |  (mt[i+1] & LOWER_MASK);
			mt[i] = mt[i+M] ^ (y >>> 1) ^ ((y & 0x1) == 0 ? MAGIC0 : MAGIC1);
		}
		for(; i < N-1; i++) {
			int y = (mt[i] & UPPER_MASK) |  (mt[i+1] & LOWER_MASK);
			mt[i] = mt[i+(M-N)] ^ (y >>> 1) ^ ((y & 0x1) == 0 ? MAGIC0 : MAGIC1);
		}
		int y = (mt[N-1] & UPPER_MASK) |  (mt[0] & LOWER_MASK);
		mt[N-1] = mt[M-1] ^ (y >>> 1) ^ ((y & 0x1) == 0 ? MAGIC0 : MAGIC1);
		mti = 0;
	}

	public int nextInt()
	{
		// mti equal to N means the block is used up, which is also the state right after seeding.
		if(mti == N)
			nextBlock();
		int y = mt[mti++];

		// Tempering shifts and masks spread state bits across the output.
		y = y ^ (y >>> 11);
		y = y ^ ((y << 7) & TEMPERING_MASK_B);
		y = y ^ ((y << 15) & TEMPERING_MASK_C);
		return y ^ (y >>> 18);
	}

	protected void setSeed(int seed) {
		mt[0] = seed & 0xFFFFFFFF;
		for(int i = 1; i < N; i++) {
			// Standard Mersenne Twister seeding recurrence; int multiplication wraps mod 2^32 as
			// the algorithm needs.
			mt[i] = 1812433253 * (mt[i-1] ^ (mt[i-1] >>> 30)) + i;
			mt[i] = mt[i] & ((int)0xFFFFFFFF);
		}
		mti = N;
	}

}
