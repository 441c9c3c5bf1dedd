/*
 * Parses Bruker JCAMP-DX text into named groups of parameters held in a static map, and reads and
 * rewrites their values. process assigns a fresh handle, splits the text into lines and grows each
 * "##$" entry with its continuation lines, keeping the raw text. getValues and setValue work only
 * from that raw text, and use its first line to tell arrays and strings apart.
 */
package com.eltalix.datachord.datasets.vendor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * One Bruker parameter from the JCAMP-DX text of an acqus/procs file: "##$NAME= value", or
 * "##$NAME= (0..n)" with the n+1 values on the lines that follow. Strings are written "<text>".
 * Parameters are kept in groups named by a handle, in file order.
 */
public class BrukerPar {

	static final private HashMap<String, LinkedHashMap<String, BrukerPar>> groups = new HashMap<>();
	/**
	 * Group 1 captures a <string> without its brackets, keeping spaces, and is empty for "<>";
	 * group 2 captures any other whitespace-free token.
	 */
	static final private Pattern TOKEN = Pattern.compile("<([^>]*)>|(\\S+)");
	static private int nextHandle = 0;

	private final String name;
	private String rawEntry;

	/**
	 * Registering replaces any parameter of the same name in the group, and creates a missing
	 * group.
	 */
	BrukerPar(String group, String name, String rawEntry) {
		this.name = name;
		this.rawEntry = rawEntry;
		groups.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(name, this);
	}

	static BrukerPar getPar(String group, String name) {
		LinkedHashMap<String, BrukerPar> pars = groups.get(group);
		return pars == null ? null : pars.get(name);
	}

	static ArrayList<String> getPars(String group) {
		LinkedHashMap<String, BrukerPar> pars = groups.get(group);
		return pars == null ? null : new ArrayList<>(pars.keySet());
	}

	static void removeParGroup(String group) {
		groups.remove(group);
	}

	static String processFile(String fileName) throws NMRParException {
		try {
			// ISO-8859-1 maps every byte to a char, so decoding never fails; only reading the file
			// can throw.
			return process(new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.ISO_8859_1));
		} catch (IOException ioE) {
			throw new NMRParException("couldn't read file \"" + fileName + "\": " + ioE);
		}
	}

	/**
	 * Parses JCAMP-DX text into a new group and returns its handle. Only "##$" lines start a
	 * parameter; other "##" labels and "$$" comments end it and are skipped; other lines continue it.
	 */
	static synchronized String process(String data) throws NMRParException {
		// The group is registered before parsing, so after an exception the partly filled group
		// stays under a handle that is never returned.
		String handle = "bnmr" + nextHandle++;
		LinkedHashMap<String, BrukerPar> pars = new LinkedHashMap<>();
		groups.put(handle, pars);
		BrukerPar par = null;
		for (String line : data.split("\r?\n")) {
			if (line.startsWith("##$")) {
				int eq = line.indexOf('=');
				if (eq < 0) throw new NMRParException("error reading data from JCAMP-DX string " + line);
				// The name is the text between "##$" and the first "=": "##$TD= 65536" yields TD.
				par = new BrukerPar(handle, line.substring(3, eq), line);
			} else if (line.startsWith("##") || line.startsWith("$$")) {
				par = null;
			} else if (!line.isBlank()) {
				if (par == null) throw new NMRParException("error reading data from JCAMP-DX string " + line);
				// Continuation lines are joined with newlines, so an array's values stay on the
				// lines after its size.
				par.rawEntry += "\n" + line;
			}
		}
		return handle;
	}

	/** The text after "=" on the first line; for an array, the "(0..n)" size. */
	private String firstValue() {
		int end = rawEntry.indexOf('\n');
		// From "##$TD= (0..3)\n1 2 3 4" this returns "(0..3)"; without a newline the tail of the
		// whole entry is used.
		return rawEntry.substring(rawEntry.indexOf('=') + 1, end < 0 ? rawEntry.length() : end).trim();
	}

	private boolean isArray() {
		return firstValue().startsWith("(");
	}

	/** Sets the result to a Tcl list of the values, strings without their angle brackets. */
	void getValues(Interp interp) throws TclException {
		int nl = rawEntry.indexOf('\n');
		// An array takes its tokens from everything after the first line, and a single value from
		// the first line's value: "##$NUC1= <1H>" gives the list {1H}.
		Matcher matcher = TOKEN.matcher(isArray() ? (nl < 0 ? "" : rawEntry.substring(nl)) : firstValue());
		TclObject result = TclList.newInstance();
		while (matcher.find()) {
			String value = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			TclList.append(interp, result, TclString.newInstance(value));
		}
		interp.setResult(result);
	}

	String getRawEntry() {
		return rawEntry;
	}

	/**
	 * Replaces the values. A parameter keeps its form (array or single value,
	 * string or number); a new one (null rawEntry) is a string if any value is not a number and an
	 * array if it has more than one value.
	 */
	void setValue(TclObject[] values) {
		boolean string = false;
		boolean array = values.length != 1;
		if (rawEntry != null) {
			// An array counts as a string when any "<" appears in its raw text.
			string = firstValue().startsWith("<") || (isArray() && rawEntry.contains("<"));
			array = isArray();
		} else {
			for (TclObject value : values) {
				string |= !value.toString().matches("[-+]?[0-9.]+([eE][-+]?[0-9]+)?");
			}
		}
		StringBuilder builder = new StringBuilder("##$" + name + "=");
		// Values {1.0 2.0} for an array give "##$P= (0..1)\n1.0 2.0": the first value follows the
		// newline with no space, and a single value follows "=" after one space.
		if (array) builder.append(" (0..").append(values.length - 1).append(")\n");
		for (int i = 0; i < values.length; i++) {
			builder.append(array && i == 0 ? "" : " ").append(string ? "<" + values[i] + ">" : values[i].toString());
		}
		rawEntry = builder.toString();
	}
}
