package net.welnetra.arimaa.core.board;

import java.util.Arrays;

/**
 * A base class for random number generators. The subclasses' only task is to implement the {@link #nextInt()} method,
 * which generates 32 new random bits. This class implements methods to generate
 * random between specified ranges, and methods for generating random data
 * based on several different probability distributions.
 *
 * <p>
 * The generator may be used so long as the calling program is single-threaded
 * (i.e. concurrent calls to methods on this object should not occur). 
 *
 */
public abstract class NumberGen {

	private double nextGaussian;
	private boolean nextStored;

	/**
	 * Creates a new generator seeded using currentTimeMillis.
	 * Specifically, it creates a new TwisterNumberGen with the seed set to the return value of System.currentTimeMillis().
	 * A new one is created every time this method is called, so two successive calls to this method will probably result in two different generators.
	 */
	public static NumberGen makeDefault()
	{
		return new TwisterNumberGen((int)System.currentTimeMillis());
	}

	/**
	 * Generates the next pseudorandom positive number. 
	 * @return the next 31 bits of random data as a positive integer
	 */
	public int nextPositiveInt() {
		// Unsigned shift drops the lowest bit and leaves the result in 0..2^31-1.
		return nextInt() >>> 1;
	}

	/**
	 * Generates an integer uniformly from 0 to n-1
	 * @param n the upper bound (excluded) for the returned value. n must be positive
	 * @return the next pseudorandom, uniformly distributed {@code int}
	 * value between 0 (inclusive) and n (exclusive) from this random number
	 * generator's sequence
	 * @throws java.lang.IllegalArgumentException if n is zero or negative
	 */
	public int nextInt(int n) {
		if (n<=0)
			throw new IllegalArgumentException("n must be positive");

		// For powers of two the top bits are scaled directly, e.g. n=8 takes the top 3 of the 31
		// bits.
		if((n&-n)==n)  // i.e., n is a power of 2
			return (int)((n * (long)nextPositiveInt()) >> 31);

		int bits, val;
		do {
			bits = nextPositiveInt();
			val = bits%n;
		} while(bits-val+(n-1) < 0);
		return val;
	}

	/**
	 * Generates an integer uniformly from min to max-1
	 * @param min the lower bound (included) for the returned value.
	 * @param max the upper bound (excluded) for the returned value. 
	 * @return a pseudorandom, uniformly distributed {@code int}
	 * value between min (inclusive) and max (exclusive) from this random number
	 * generator's sequence
	 * @throws java.lang.IllegalArgumentException if min>=max
	 */
	public int nextInt(int min, int max) {
		// Overflows if max-min exceeds Integer.MAX_VALUE.
		return nextInt(max-min)+min;
	}

	/**
	 * Generates the next pseudorandom, uniformly distributed 
	 * {@code long} value from this random number generator's sequence.
	 * 
	 * @return the next pseudorandom, uniformly distributed {@code long} value
	 */
	public long nextLong() {
		// Masking stops the sign of the second int from spreading into the upper 32 bits.
		return ((nextInt() & 0xFFFFFFFFL) << 32) | (nextInt() & 0xFFFFFFFFL);
	}

	/**
	 * Generates the next pseudorandom, uniformly distributed {@code double}
	 * value between 0.0 and 1.0 from this random number generator's sequence.
	 * 
	 * @return the next pseudorandom, uniformly distributed {@code double}
	 * value between 0.0 and 1.0 from this random number generator's sequence
	 */
	public double nextDouble() {  
		double d;
		do{
			long l = nextLong();
			// Maps the full long range onto [0,1]; rounding can hit 1.0, hence the retry.
			d =  ((double)l-((double)Long.MIN_VALUE))*(1.0/(((double)Long.MAX_VALUE)-((double)Long.MIN_VALUE)));
		} while(!(d >= 0 && d < 1.0));  //Repeat if round-off made it do something weird
		return d; 
	}

	/**
	 * Generates the next pseudorandom double value between 0.0 and max
	 * 
	 * @return the next pseudorandom value
	 */
	public double nextDouble(double max) {
		return nextDouble()*max;
	}

	/**
	 * Generates the next pseudorandom double value between min and max
	 * 
	 * @return the next pseudorandom value
	 */
	public double nextDouble(double min, double max) {
		return nextDouble()*(max-min)+min;
	}

	/**
	 * Generates the next pseudorandom, uniformly distributed {@code float}
	 * value between 0.0F and 1.0F from this random number generator's sequence.
	 * 
	 * @return the next pseudorandom, uniformly distributed {@code float}
	 * value between 0.0F and 1.0F from this random number generator's sequence
	 */
	public float nextFloat() {
		float f;
		do {
			f = ((float)nextDouble());
		} while(f >= 1.0F || f < 0.0F);  //Repeat if round-off made it do something weird
		return f;
	}

	/**
	 * Generates the next pseudorandom float value between 0.0 and max
	 * 
	 * @return the next pseudorandom value
	 */
	public float nextFloat(float max) {
		return nextFloat()*max;
	}

	/**
	 * Generates the next pseudorandom float value between min and max
	 * 
	 * @return the next pseudorandom value
	 */	
	public float nextFloat(float min, float max) {
		return nextFloat()*(max-min)+min;
	}

	/**
	 * Generates a uniformly distributed random boolean value.
	 * 
	 * @return a uniformly distributed random boolean value
	 */
	public boolean nextBoolean() {
		return nextInt() < 0;
	}

	/**
	 * Returns true with the given probability. prob should be between 0 and 1, or else will always return the same value.
	 * 
	 * @return true with probability prob, false otherwise
	 */
	public boolean nextBoolean(double prob) {
		return nextDouble() < prob;
	}

	/**
	 * Given an array of cumulative probabilities, i.e. a double[] array,
	 * with the last element greater than or equal to 1.0,
	 * returns a random integer according to a distribution
	 * determined by this.
	 * 
	 * @param cumulativeProbs an array of cumulative probabilities, ending
	 * in a value greater than or equal to 1.0
	 * @return a random integer, distributed according to the values of
	 * cumulativeProbs
	 */
	public int nextInt(double[] cumulativeProbs) {
		double rand = nextDouble();
		int insertion = Arrays.binarySearch(cumulativeProbs, rand);
		// Not-found binarySearch returns -(insertion point)-1; flipping all bits recovers the
		// insertion point.
		if (insertion<0) insertion = (insertion^0xFFFFFFFF);
		return insertion;
	}

	/**
	 * Given an array of cumulative relative probabilities, i.e. an int[] array,
	 * returns a random integer according to the distriution 
	 * on integers {0,...,n-1} determined by this.
	 * This differs from {@link #nextInt(double[]) nextInt(double[])} only
	 * in that these are relative probabilities, rather than actual 
	 * probabilities.  In particular, the final element of the array is
	 * the denominator of which the other elements are relative weights.
	 * 
	 * @param cumulativeRatios an array of cumulative probabilities, ending
	 * in a integer number greater than or equal to 0.
	 * @return a random integer, distributed according to the values of
	 * cumulativeRatios
	 * 
	 * @throws ArrayIndexOutOfBoundsException if the elements of cumulativeRatios is nonincreasing
	 * @throws IllegalArgumentException if the last element of cumulativeRatios is nonpositive
	 */
	public int nextInt(int[] cumulativeRatios) {
		// rand runs 1..total, and the first index whose cumulative value reaches it is returned;
		// e.g. {2,5} yields 0 for 1-2 and 1 for 3-5.
		int rand = nextInt(cumulativeRatios[cumulativeRatios.length-1])+1;
		int i = 0;
		while(rand > cumulativeRatios[i])
			i++;
		return i;
	}

	/**
	 * Generates the next non-uniformly, according to the standard normal distribution
	 * (mean 0, variance 1)
	 * 
	 * @return a pseudorandom value, normally distributed
	 */
	public double nextGaussian()
	{
		if(nextStored) {
			nextStored = false;
			return nextGaussian;
		}
		else {
			double v1,v2,s;
			// Polar method: points outside the unit disc or at the origin are rejected so log(s)/s
			// stays finite.
			do {
				v1 = 2*nextDouble() - 1;
				v2 = 2*nextDouble() - 1;
				s = v1*v1+v2*v2;
			}
			while(s >= 1.0 || s == 0);

			double multiplier = Math.sqrt(-2* Math.log(s)/s);
			// Each accepted pair gives two independent values; the second is cached for the next
			// call.
			nextGaussian = v2*multiplier;
			nextStored = true;
			return v1*multiplier;
		}
	}

	/**
	 * Generates a non-uniformly distributed pseudorandom double according to
	 * the normal distribution with mean 0.0 and variance sd2
	 * 
	 * @return a normally distributed pseudorandom value with mean 0.0 and variance sd2
	 */
	public double nextGaussian(double sd) {
		return nextGaussian()*sd;
	}

	/**
	 * Generates a non-uniformly distributed pseudorandom double according to
	 * the normal distribution with mean mean and variance sd2
	 * 
	 * @return a normally distributed pseudorandom value with mean mean and variance sd2
	 */
	public double nextGaussian(double mean, double sd) {
		return nextGaussian()*sd+mean;
	}

	/**
	 * Generates a raw uniform 32-bit integer for use in implementation of the other
	 * methods.  Note that it should have a full range over all valid ints, including
	 * negative integers.
	 */
	public abstract int nextInt();
	

}
