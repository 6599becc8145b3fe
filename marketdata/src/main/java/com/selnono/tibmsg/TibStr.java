package com.selnono.tibmsg;

/**
 * Text helpers for the print routines and the Marketfeed price parser.
 */
public class TibStr
{
    /**
     * Pads s with blanks to the width: a positive width right-aligns, a negative one left-aligns.
     * Longer text is not cut. FormatStr(-5, "ab") gives "ab   ".
     */
    public static String FormatStr(int width, String s)
    {
	int n = Math.abs(width) - s.length();
	if (n <= 0)
	    return s;
	StringBuffer sb = new StringBuffer(s.length() + n);
	if (width < 0)
	    sb.append(s);
	for (int i = 0; i < n; i++)
	    sb.append(' ');
	if (width > 0)
	    sb.append(s);
	return sb.toString();
    }

    public static String FormatInt(int width, int value)
    {
	return FormatStr(width, Integer.toString(value));
    }

    /**
     * Reads the number at the start of s as C's atof does: leading blanks are skipped and the
     * text after the number is ignored. "  -12.5xyz" gives -12.5; text with no number gives 0.
     */
    public static double atof(String s)
    {
	int len = s.length();
	int i = 0;
	while (i < len && (s.charAt(i) == ' ' || s.charAt(i) == '\t'))
	    i++;
	int start = i;
	if (i < len && (s.charAt(i) == '-' || s.charAt(i) == '+'))
	    i++;
	int digits = 0;
	while (i < len && Character.isDigit(s.charAt(i))) {
	    i++;
	    digits++;
	}
	if (i < len && s.charAt(i) == '.') {
	    i++;
	    while (i < len && Character.isDigit(s.charAt(i))) {
		i++;
		digits++;
	    }
	}
	if (digits == 0)
	    return 0.0;
	// An exponent counts only when digits follow it.
	if (i < len && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
	    int j = i + 1;
	    if (j < len && (s.charAt(j) == '-' || s.charAt(j) == '+'))
		j++;
	    if (j < len && Character.isDigit(s.charAt(j))) {
		while (j < len && Character.isDigit(s.charAt(j)))
		    j++;
		i = j;
	    }
	}
	return Double.parseDouble(s.substring(start, i));
    }
}
