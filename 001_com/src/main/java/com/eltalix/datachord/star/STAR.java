package com.eltalix.datachord.star;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

import tcl.lang.Interp;
import tcl.lang.TclException;

/**
 * Token reader for STAR 2 / mmCIF / NMR-STAR 3 text: bare words, 'quoted' or "quoted" values,
 * semicolon text fields and # comments. star walks it with next/put; the read* methods take a loop
 * of values from the current position into the molecule and peak models.
 */
class STAR {

  /** The last token read; null at end of file. */
  String token = null;
  /** When set, the next getToken returns token again (a token put back). */
  boolean usePrevious = false;
  /** True if the last token was quoted or a text field, so it is a value even if it looks like a keyword. */
  boolean quoted = false;
  final BufferedReader reader;
  String line = "";
  int pos = 0;

  STAR(String file) {
    this(open(file));
  }

  STAR(Reader reader) {
    this.reader = new BufferedReader(reader);
  }

  static Reader open(String file) {
    try {
      return new FileReader(file);
    } catch (IOException e) {
      throw new UncheckedIOException("can't open \"" + file + "\": " + e.getMessage(), e);
    }
  }

  String getToken(Interp interp) throws TclException {
    if (usePrevious) {
      usePrevious = false;
      return token;
    }
    quoted = false;
    try {
      while (true) {
        if (line == null) {
          return token = null;
        }
        if (pos >= line.length()) {
          line = reader.readLine();
          pos = 0;
          if (line != null && line.startsWith(";")) {
            StringBuilder sb = new StringBuilder(line.substring(1).trim());
            while ((line = reader.readLine()) != null && !line.startsWith(";")) {
              sb.append(sb.length() == 0 ? "" : "\n").append(line);
            }
            if (line == null) {
              throw new TclException(interp, "Unterminated text field");
            }
            pos = 1;
            quoted = true;
            return token = sb.toString();
          }
          continue;
        }
        char c = line.charAt(pos);
        if (Character.isWhitespace(c)) {
          pos++;
        } else if (c == '#') {
          pos = line.length();
        } else if (c == '\'' || c == '"') {
          // a quote ends only where followed by white space or the end of the line
          int end = line.indexOf(c, pos + 1);
          while (end >= 0 && end + 1 < line.length() && !Character.isWhitespace(line.charAt(end + 1))) {
            end = line.indexOf(c, end + 1);
          }
          if (end < 0) {
            throw new TclException(interp, "Unterminated quote in \"" + line + "\"");
          }
          token = line.substring(pos + 1, end);
          pos = end + 1;
          quoted = true;
          return token;
        } else {
          int end = pos;
          while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
            end++;
          }
          token = line.substring(pos, end);
          pos = end;
          return token;
        }
      }
    } catch (IOException e) {
      throw new TclException(interp, e.getMessage());
    }
  }

  /** True if the last token is a bare keyword or tag rather than a value. */
  boolean isKeyword() {
    return !quoted && token != null && (token.startsWith("_") || token.matches("(?i)(data|save|loop|stop|global)_.*"));
  }

  void close() {
    try {
      reader.close();
    } catch (IOException e) {
    }
  }
}
