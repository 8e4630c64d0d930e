/*
 * Formats a packed ARGB color int as "#AARRGGBB" in lowercase hex.
 */
package com.brisavel.frameworkappsutils;

public class ColorUtil{

	/**
	 * Each channel is shifted down and masked with 0xff, so the sign of the int does not matter,
	 * then padded to two digits: 0xFF0A33CC gives "#ff0a33cc".
	 */
	public static String toHexString(int value){
		int val = value;
		val = val >> 16;
		String strRed=Integer.toHexString(val & 0xff);
		val = value;
		val = val >> 8;
		String strGren=Integer.toHexString(val & 0xff);
		val = value;

		String strBlue=Integer.toHexString(val & 0xff);
		val = value;
		val = val >> 24;
		String strAlpha=Integer.toHexString(val & 0xff);
		if(strRed.length()==1)
			strRed = "0"+strRed;
		if(strGren.length()==1)
			strGren = "0"+strGren;
		if(strBlue.length()==1)
			strBlue = "0"+strBlue;
		if(strAlpha.length()==1)
			strAlpha = "0"+strAlpha;
		return "#"+strAlpha+strRed+strGren+strBlue;
	}
}
