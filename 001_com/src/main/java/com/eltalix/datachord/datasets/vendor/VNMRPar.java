/*
 * Stores VNMR procpar parameters in static groups keyed by handles, keeping each parameter as its
 * attribute, value and enumeration lines. The third attribute field, the basic type, decides how
 * value lines are read and written: a count followed by numbers, or quoted strings one per line.
 * getValues and getRawEntry read these lines back, while the data constructor and setValue rebuild
 * them through setValues.
 */
package com.eltalix.datachord.datasets.vendor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * One VNMR procpar parameter: its attribute line ("name subtype basictype max min step Ggroup
 * Dgroup protection active intptr"), its value line(s) and its enumeration line. Parameters are
 * kept in groups named by a handle, in the order they were added.
 */
public class VNMRPar {

	static final private HashMap<String, LinkedHashMap<String, VNMRPar>> groups = new HashMap<>();
	static private int nextHandle = 0;

	private String attrLine;
	private String[] valueLines;
	private String enumLine;

	/** Registers a new, empty group and returns its handle. */
	static synchronized String getNextHandle() {
		String handle = "vnmr" + nextHandle++;
		groups.put(handle, new LinkedHashMap<>());
		return handle;
	}

	/** A parameter as read from procpar, added to group handle under name. */
	VNMRPar(String handle, String name, String attrLine, String[] valueLines, String enumLine) {
		this.attrLine = attrLine;
		this.valueLines = valueLines;
		this.enumLine = enumLine;
		// A parameter of the same name already in the group is replaced.
		groups.computeIfAbsent(handle, k -> new LinkedHashMap<>()).put(name, this);
	}

	/**
	 * A new parameter from a Tcl list of values: real (basic type 1) when every value is a number,
	 * else string (basic type 2), with no enumeration.
	 */
	VNMRPar(String group, String name, String data) {
		TclObject[] values;
		try {
			// A malformed list's TclException is rethrown unchecked as IllegalArgumentException.
			values = TclList.getElements(null, TclString.newInstance(data));
		} catch (TclException tclE) {
			throw new IllegalArgumentException(tclE.getMessage());
		}
		String type = "1";
		for (TclObject value : values) {
			if (!value.toString().matches("[-+]?[0-9.]+([eE][-+]?[0-9]+)?")) type = "2";
		}
		// Subtype and basic type both take type; name "sw" with data "5000" gives "sw 1 1 1e+18
		// -1e+18 0 0 0 0 1 64".
		this.attrLine = name + " " + type + " " + type + " 1e+18 -1e+18 0 0 0 0 1 64";
		this.enumLine = "0";
		// Must run after attrLine is set, because setValues reads the basic type from it.
		setValues(values);
		groups.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(name, this);
	}

	/** The parameter, or null if the group or the parameter is missing. */
	static VNMRPar getPar(String group, String name) {
		LinkedHashMap<String, VNMRPar> pars = groups.get(group);
		return pars == null ? null : pars.get(name);
	}

	/** The parameter names of a group in file order, or null if the group is missing. */
	static ArrayList<String> getPars(String group) {
		LinkedHashMap<String, VNMRPar> pars = groups.get(group);
		return pars == null ? null : new ArrayList<>(pars.keySet());
	}

	static void removeParGroup(String group) {
		groups.remove(group);
	}

	private boolean isString() {
		return attrLine.split("\\s")[2].equals("2");
	}

	/**
	 * Sets the result to a Tcl list of the values: the numbers after the count on a real's line,
	 * or the text between the quotes of each of a string's lines.
	 */
	void getValues(Interp interp) throws TclException {
		TclObject result = TclList.newInstance();
		if (isString()) {
			for (String line : valueLines) {
				// Lines without two distinct quotes hold no value and are skipped.
				if (line.lastIndexOf('"') <= line.indexOf('"')) continue;
				String value = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
				// Undoes the escaping that setValues applies to embedded quotes.
				TclList.append(interp, result, TclString.newInstance(value.replace("\\\"", "\"")));
			}
		} else {
			// The first field is the count, so "2 1.5 3" yields {1.5 3}; only the first value line
			// is read for reals.
			String[] fields = valueLines[0].trim().split("\\s+");
			for (int i = 1; i < fields.length; i++) {
				TclList.append(interp, result, TclString.newInstance(fields[i]));
			}
		}
		interp.setResult(result);
	}

	/** The procpar text of the parameter: attribute line, value line(s), enumeration line. */
	String getRawEntry() {
		return attrLine + "\n" + String.join("\n", valueLines) + "\n" + enumLine;
	}

	/** Replaces the values with the Tcl list data; a real parameter takes only numbers. */
	void setValue(Interp interp, String data) throws TclException {
		TclObject[] values = TclList.getElements(interp, TclString.newInstance(data));
		if (!isString()) {
			for (TclObject value : values) {
				// Every value is checked before anything changes, so a non-number throws and
				// leaves the old values in place.
				TclDouble.get(interp, value);
			}
		}
		setValues(values);
	}

	/** Writes the values back in procpar form: "N v1 v2 ..." for reals, "N \"s1\"" then "\"si\"" lines for strings. */
	private void setValues(TclObject[] values) {
		if (isString()) {
			valueLines = new String[Math.max(1, values.length)];
			valueLines[0] = "0";
			for (int i = 0; i < values.length; i++) {
				valueLines[i] = (i == 0 ? values.length + " " : "") + '"' + values[i].toString().replace("\"", "\\\"") + '"';
			}
		} else {
			// Reals fit on one line: {1.5 3} becomes "2 1.5 3".
			StringBuilder builder = new StringBuilder().append(values.length);
			for (TclObject value : values) {
				builder.append(' ').append(value.toString());
			}
			valueLines = new String[] { builder.toString() };
		}
	}
}
