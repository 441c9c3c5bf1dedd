/*
 * Static helpers for Tcl command code: option scanning over argument words with a shared used
 * array, ordering an int pair, splitting comma lists at brace depth zero, and matching axis or
 * choice names.
 */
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
		// used must be as long as argv. A word already marked used is never matched again, so two
		// calls with the same flag find its first and second occurrences.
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
				// A flag in the last word has no value to read. TclDouble.get also throws when the
				// next word is not a number, after both words have already been marked used.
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
		// depth counts open braces and only commas at depth zero split. An empty pattern gives one
		// empty string, and "a,,b" gives "a", "" and "b".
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

	/** The index of the word flag in argv (after the command and subcommand), or -1. */
	public static int getArg(Interp interp, TclObject[] argv, String flag) {
		for (int i = 2; i < argv.length; i++) {
			if (argv[i].toString().equals(flag)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of a standard axis name: x 0, y 1, z 2, a (or z2) 3; -1 for any other. */
	public static int getAxis(String name) {
		int i = java.util.Arrays.asList("x", "y", "z", "a").indexOf(name.toLowerCase());
		// Matching ignores case, so "Z2" and "A" both give 3.
		return (i < 0) && name.equalsIgnoreCase("z2") ? 3 : i;
	}

	/**
	 * The index of the choice value names, ignoring case: the one it equals, else the first it
	 * begins with when it has at least minLen characters (or the whole choice); -1 for none.
	 */
	public static int getStringPars(String[] choices, String value, int minLen) {
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].equalsIgnoreCase(value)) {
				return i;
			}
		}
		// Exact matches are tried across all choices first, so an exact later choice beats a
		// prefix of an earlier one. With choices linear and log and minLen 3, "li" gives -1 (2 <
		// min(3, 6)), "lin" gives 0 and "log" gives 1.
		for (int i = 0; i < choices.length; i++) {
			if ((value.length() >= Math.min(minLen, choices[i].length()))
					&& choices[i].toLowerCase().startsWith(value.toLowerCase())) {
				return i;
			}
		}
		return -1;
	}
}
