/*
 * Holds shared constants: marker words such as "None", "YES" and "NO", two integer type codes, two
 * analysis labels and four algorithm names.
 */
package com.mitaren.general;

/**
 * Constant values that are shared among several components.
 *
 */
public class Constants {
	/**
	 * GALAXY_NONE and NONE hold the same text, so a comparison against either one matches the same
	 * string.
	 */
	public static final String GALAXY_NONE = "None";
	public static final String NONE = "None";
	public static final String ERROR = "ERROR";
	public static final String NO = "NO";
	public static final String YES = "YES";
	public static final int TYPE_DOUBLE = 2;
	public static final int TYPE_BYTE = 3;
	public static final String GCMS = "GCMS";
	public static final String LCMS = "LCMS";
	
	public static final String ALGORITHM_SHARED_SIM = "sharedSIM";
	public static final String ALGORITHM_UNIQUE_SIM = "uniqueSIM";
	public static final String ALGORITHM_PEAK_CORR_MEMBERSHIP_BASED = "MEMBERSHIP_BASED";
	public static final String ALGORITHM_PEAK_CORR_CORRELATION_BASED = "CORRELATION_BASED";
}
