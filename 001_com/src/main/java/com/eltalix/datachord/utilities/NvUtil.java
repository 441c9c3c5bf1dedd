package com.eltalix.datachord.utilities;

import java.util.ArrayList;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Static helpers shared by the Tcl commands.
 */
public class NvUtil {

	/**
	 * Looks for the flag among the unused words from start on, marks it used and returns true
	 * when found.
	 */
	public static boolean getOpt(Interp interp, TclObject[] argv, int start, boolean[] used,
			String flag) {
		for (int i = start; i < argv.length; i++) {
			if (!used[i] && argv[i].toString().equals(flag)) {
				used[i] = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks for the flag among the unused words from start on and returns the number after it,
	 * marking both used, or defValue when the flag is absent.
	 */
	public static double getOpt(Interp interp, TclObject[] argv, int start, boolean[] used,
			String flag, double defValue) throws TclException {
		for (int i = start; i < argv.length; i++) {
			if (!used[i] && argv[i].toString().equals(flag)) {
				if (i + 1 >= argv.length) {
					throw new TclException(interp, "No value for argument \"" + flag + "\"");
				}
				used[i] = true;
				used[i + 1] = true;
				return TclDouble.get(interp, argv[i + 1]);
			}
		}
		return defValue;
	}

	/** Orders a pair so that pair[0] <= pair[1]. */
	public static void swap(int[] pair) {
		if (pair[0] > pair[1]) {
			int hold = pair[0];
			pair[0] = pair[1];
			pair[1] = hold;
		}
	}

	/**
	 * Splits a comma separated list of alternatives, leaving commas inside braces alone:
	 * "ca,cb{$ctr<50}" gives "ca" and "cb{$ctr<50}".
	 */
	public static String[] splitPattern(String pattern) {
		ArrayList<String> parts = new ArrayList<String>();
		int depth = 0;
		int begin = 0;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
			} else if ((c == ',') && (depth == 0)) {
				parts.add(pattern.substring(begin, i));
				begin = i + 1;
			}
		}
		parts.add(pattern.substring(begin));
		return parts.toArray(new String[parts.size()]);
	}
}
