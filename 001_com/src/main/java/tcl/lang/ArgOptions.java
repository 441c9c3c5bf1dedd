/*
 * Reads option/value pairs from a Tcl command's argument words, starting at index start. Each get
 * call scans for the first unused word that is a prefix of the option name, marks that word and
 * its value word as used, and returns the value or the given default. The used flags are shared by
 * all calls, so a word cannot serve two options, and the order of calls decides which option
 * claims an ambiguous abbreviation.
 */
package tcl.lang;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclObject;

public class ArgOptions {

	private final Interp		interp;
	private final TclObject[]	argv;
	/**
	 * One flag per argv word, set when the word is taken as an option name or value and never
	 * cleared, even when start changes.
	 */
	private final boolean[]		used;
	private int					start;

	public ArgOptions(Interp interp, TclObject[] argv, int start) {
		this.interp = interp;
		this.argv = argv;
		this.start = start;
		used = new boolean[argv.length];
	}

	public void start(int start) {
		this.start = start;
	}

	public String get(String optName, String defValue) throws TclException {

		for (int i = start; i < argv.length && i < used.length; ++i) {

			if (!used[i]) {
				String arg = argv[i].toString();
				// A word matches when it is a prefix of optName: for -width, the words -w, -wid
				// and -width match, and so does a lone -.
				if (optName.startsWith(arg)) {
					used[i] = true;
					// Steps to the value word; an option given as the last word has no value and
					// throws instead of returning the default.
					++i;
					if (i < argv.length && i < used.length) {
						used[i] = true;
						defValue = argv[i].toString();
					} else {
						throw new TclException(interp,
								"No value for argument \"" + optName + "\"");
					}
					break;
				}
			}
		}

		return defValue;
	}

	public double get(String optName, double defValue) throws TclException {

		for (int i = start; i < argv.length && i < used.length; ++i) {

			if (!used[i]) {
				String arg = argv[i].toString();
				if (optName.startsWith(arg)) {
					used[i] = true;
					++i;
					if (i < argv.length && i < used.length) {
						used[i] = true;
						defValue = TclDouble.get(interp, argv[i]);
					} else {
						throw new TclException(interp,
								"No value for argument \"" + optName + "\"");
					}
					break;
				}
			}
		}

		return defValue;
	}

	public int get(String optName, int defValue) throws TclException {

		for (int i = start; i < argv.length && i < used.length; ++i) {
			if (!used[i]) {
				String arg = argv[i].toString();
				// Unlike the string and double variants, one-character words such as - are not
				// taken as an option name here.
				if (arg.length() > 1 && optName.startsWith(arg)) {
					used[i] = true;
					++i;
					if (i < argv.length && i < used.length) {
						used[i] = true;
						defValue = TclInteger.get(interp, argv[i]);
					} else {
						throw new TclException(interp,
								"No value for argument \"" + optName + "\"");
					}
					break;
				}
			}
		}

		return defValue;
	}

	/**
	 * Flag form: true when an unused word of two or more characters abbreviates optName, and only
	 * that word is consumed.
	 */
	public boolean get(String optName) throws TclException {

		boolean defValue = false;

		for (int i = start; i < argv.length && i < used.length; ++i) {
			if (!used[i]) {
				String arg = argv[i].toString();
				if (arg.length() > 1 && optName.startsWith(arg)) {
					used[i] = true;
					defValue = true;
					break;
				}
			}
		}

		return defValue;
	}

	/**
	 * Reads the word after optName as a Tcl list of integers and appends them to values. Returns
	 * true when anything was added.
	 */
	public boolean getOptIntList(String optName, java.util.ArrayList<Integer> values) throws TclException {
		int n = values.size();
		// If the option is absent, get returns an empty string, which is an empty list, so nothing
		// is added and the result is false; -ids "3 5" appends 3 and 5 and gives true.
		for (TclObject obj : TclList.getElements(interp, TclString.newInstance(get(optName, "")))) {
			values.add(TclInteger.get(interp, obj));
		}
		return values.size() > n;
	}

	/** As getOptIntList, for doubles. */
	public boolean getOptDoubleList(String optName, java.util.ArrayList<Double> values) throws TclException {
		int n = values.size();
		for (TclObject obj : TclList.getElements(interp, TclString.newInstance(get(optName, "")))) {
			values.add(TclDouble.get(interp, obj));
		}
		return values.size() > n;
	}
}
