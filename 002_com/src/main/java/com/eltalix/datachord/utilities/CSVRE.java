/*
 * parseLine walks the line once, tracking a quoted flag, the field being built and the finished
 * fields. A quote can open anywhere in a field, not only at its start, and the quoted text joins
 * the rest of that field.
 */
package com.eltalix.datachord.utilities;

import java.util.ArrayList;

/**
 * Splits one line of delimited text into fields. A field may be wrapped in double quotes, which
 * are removed (a doubled quote inside stands for one) and which keep separators inside it. With a
 * blank separator (space or tab) a run of blanks is one separator and leading or trailing blanks
 * are ignored; any other separator gives an empty field between two separators in a row.
 */
public class CSVRE {

    public static String[] parseLine(String sep, String line) {
        // A separator made only of whitespace, such as a space or a tab, turns on blank mode.
        boolean blankSep = sep.trim().isEmpty();
        // Trimming keeps leading and trailing blanks from producing empty fields.
        if (blankSep) line = line.trim();
        ArrayList<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int n = line.length();
        for (int i = 0; i < n; i++) {
            char c = line.charAt(i);
            if (quoted) {
                // Inside quotes, a quote followed by another quote adds one quote, and a lone
                // quote ends the quoted part.
                if (c != '"') field.append(c);
                else if (i + 1 < n && line.charAt(i + 1) == '"') field.append(line.charAt(++i));
                else quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (blankSep ? Character.isWhitespace(c) || sep.indexOf(c) >= 0 : line.startsWith(sep, i)) {
                // In blank mode any whitespace splits a field; otherwise the whole separator must
                // match at i, so separators of several characters work.
                fields.add(field.toString());
                field.setLength(0);
                // Blank mode skips the rest of a run of blanks; otherwise i moves past the
                // remaining separator characters.
                if (blankSep) while (i + 1 < n && Character.isWhitespace(line.charAt(i + 1))) i++;
                else i += sep.length() - 1;
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so "a,,b," with "," gives a, "", b, "" and an empty line
        // gives one empty field.
        fields.add(field.toString());
        return fields.toArray(new String[fields.size()]);
    }
}
