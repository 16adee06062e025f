/*
 * Groups shared string constants: four numeric-looking string values and the key name "type".
 */
package com.weldenia.kangzhanguan.constant;

public class Constant {
	
	public static final String ONE_BIG_KEY="1.0";
	public static final String ONE_SMALL_KEY="2.0";
	public static final String TWO_KEY="3.0";
	public static final String THREE_KEY="4.0";
	public static final String KEY_KEY="type";
}
