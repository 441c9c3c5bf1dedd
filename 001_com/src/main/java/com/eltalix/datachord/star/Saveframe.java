/*
 * Holds one saveframe as an ordered map from category name to Category. Each Category has single
 * tag values and one loop, whose rows are String arrays aligned with loopTags. STAR3.scan fills it
 * through addValue and addLoop. The Tcl-facing getters throw a TclException naming the saveframe
 * when a category, tag or row is missing, while the two get methods return null instead. write
 * renders the contents back to STAR text, using quote to choose how each value is written.
 */
package com.eltalix.datachord.star;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * One NMR-STAR 3 saveframe: categories (tag groups such as "Entity" in "_Entity.Name"), each
 * holding single tag values and at most one loop (tag names plus rows of values).
 */
public class Saveframe {

  /** The tags and the loop of one category. */
  static class Category {
    /**
     * Single tags in the order first added; a repeated tag overwrites its value but keeps its
     * place.
     */
    final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
    final ArrayList<String> loopTags = new ArrayList<String>();
    /**
     * Each row has exactly loopTags.size() entries; addLoop builds them that way and column
     * indexes rely on it.
     */
    final ArrayList<String[]> rows = new ArrayList<String[]>();
  }

  final String name;
  /**
   * Changes whenever an Sf_category tag is added in any category; STAR3.scan compares it with the
   * filter category.
   */
  String category;
  final LinkedHashMap<String, Category> categories = new LinkedHashMap<String, Category>();

  public Saveframe(String name, String category) {
    this.name = name;
    this.category = category;
  }

  public String getName() {
    return name;
  }

  public String getCategory() {
    return category;
  }

  Category getCategory(Interp interp, String cat) throws TclException {
    Category c = categories.get(cat);
    if (c == null) {
      throw new TclException(interp, "Category \"" + cat + "\" doesn't exist in saveframe \"" + name + "\"");
    }
    return c;
  }

  /**
   * Creates categories on demand for the adding methods, where getCategory(interp, cat) would
   * throw instead.
   */
  Category category(String cat) {
    Category c = categories.get(cat);
    if (c == null) {
      c = new Category();
      categories.put(cat, c);
    }
    return c;
  }

  public void addValue(String cat, String tag, String value) {
    category(cat).values.put(tag, value);
    // So _Anything.Sf_category sets the saveframe's category and is also stored like any other
    // tag.
    if (tag.equals("Sf_category")) {
      category = value;
    }
  }

  /** A single tag's value, or the value in row 0 of the loop column if the tag is only in the loop. */
  public String getValue(Interp interp, String cat, String tag) throws TclException {
    Category c = getCategory(interp, cat);
    String value = c.values.get(tag);
    // Falls back to row 0 of the loop; if the tag is in neither place or the loop is empty, the
    // row lookup throws.
    return value != null ? value : getValue(interp, cat, tag, 0);
  }

  public String getValue(Interp interp, String cat, String tag, int row) throws TclException {
    Category c = getCategory(interp, cat);
    int col = column(interp, c, cat, tag);
    // The tag is checked before the row, so a missing tag is reported even when the row is also
    // out of range.
    if (row < 0 || row >= c.rows.size()) {
      throw new TclException(interp, "Invalid loop row " + row + " in " + name + "." + cat);
    }
    return c.rows.get(row)[col];
  }

  /** The value in a loop column, or null if the category, tag or row is absent. */
  public String get(String cat, String tag, int row) {
    Category c = categories.get(cat);
    if (c == null || row >= c.rows.size()) {
      return null;
    }
    int col = c.loopTags.indexOf(tag);
    return col < 0 ? null : c.rows.get(row)[col];
  }

  /** A single tag's value, or null if absent. */
  public String get(String cat, String tag) {
    Category c = categories.get(cat);
    return c == null ? null : c.values.get(tag);
  }

  int column(Interp interp, Category c, String cat, String tag) throws TclException {
    int col = c.loopTags.indexOf(tag);
    if (col < 0) {
      throw new TclException(interp, "Tag \"" + tag + "\" doesn't exist in " + name + "." + cat);
    }
    return col;
  }

  public int loopCount(String cat) {
    Category c = categories.get(cat);
    return c == null ? 0 : c.rows.size();
  }

  public TclObject getLoopRow(Interp interp, String cat, int row) throws TclException {
    Category c = getCategory(interp, cat);
    if (row < 0 || row >= c.rows.size()) {
      throw new TclException(interp, "Invalid loop row " + row + " in " + name + "." + cat);
    }
    return list(interp, c.rows.get(row));
  }

  public TclObject getLoopTags(Interp interp, String cat) throws TclException {
    return list(interp, getCategory(interp, cat).loopTags.toArray(new String[0]));
  }

  public TclObject getColumn(Interp interp, String cat, String tag) throws TclException {
    Category c = getCategory(interp, cat);
    int col = column(interp, c, cat, tag);
    TclObject list = TclList.newInstance();
    for (String[] row : c.rows) {
      TclList.append(interp, list, TclString.newInstance(row[col]));
    }
    return list;
  }

  public TclObject getTags(Interp interp, String cat) throws TclException {
    return list(interp, getCategory(interp, cat).values.keySet().toArray(new String[0]));
  }

  public TclObject getCategories(Interp interp) throws TclException {
    return list(interp, categories.keySet().toArray(new String[0]));
  }

  /** Sets the loop of a category: tag names, then rows of values taken in order from one flat list. */
  public void addLoop(String cat, ArrayList<String> tags, ArrayList<String> values) {
    Category c = category(cat);
    c.loopTags.clear();
    c.loopTags.addAll(tags);
    c.rows.clear();
    // Rows are cut in steps of tags.size(), and values left over that don't fill a row are
    // dropped: 3 tags and 7 values give 2 rows and ignore the last value. The STAR3 callers check
    // the count first. Any earlier loop of the category is replaced.
    for (int i = 0; i + tags.size() <= values.size(); i += tags.size()) {
      c.rows.add(values.subList(i, i + tags.size()).toArray(new String[0]));
    }
  }

  static TclObject list(Interp interp, String[] values) throws TclException {
    TclObject list = TclList.newInstance();
    for (String value : values) {
      TclList.append(interp, list, TclString.newInstance(value));
    }
    return list;
  }

  /** Writes the saveframe as NMR-STAR 3 text. */
  public void write(StringBuilder sb) {
    sb.append("save_").append(name).append('\n');
    // All single tags of every category are written first, then all loops, so a category's tags
    // and its loop are not adjacent in the output.
    for (String cat : categories.keySet()) {
      Category c = categories.get(cat);
      for (String tag : c.values.keySet()) {
        sb.append("   _").append(cat).append('.').append(tag).append("   ").append(quote(c.values.get(tag))).append('\n');
      }
    }
    for (String cat : categories.keySet()) {
      Category c = categories.get(cat);
      if (c.loopTags.isEmpty()) {
        continue;
      }
      sb.append("\n   loop_\n");
      for (String tag : c.loopTags) {
        sb.append("      _").append(cat).append('.').append(tag).append('\n');
      }
      sb.append('\n');
      for (String[] row : c.rows) {
        sb.append("     ");
        for (String value : row) {
          sb.append(' ').append(quote(value));
        }
        sb.append('\n');
      }
      sb.append("\n   stop_\n");
    }
    sb.append("save_\n\n");
  }

  /** A value as a STAR token: bare if it can be, else quoted, else a semicolon text field. */
  static String quote(String value) {
    // An absent or empty value is written as ".".
    if (value == null || value.isEmpty()) {
      return ".";
    }
    // Any newline forces a semicolon-delimited text field, with the delimiters on lines of their
    // own.
    if (value.indexOf('\n') >= 0) {
      return "\n;\n" + value + "\n;\n";
    }
    // A value is written bare only with no whitespace, no leading character from _'"#;[] and no
    // reserved-word prefix, checked without case, so "Loop_x" is quoted.
    boolean bare = !value.matches("(?s).*\\s.*") && "_'\"#;[]".indexOf(value.charAt(0)) < 0
        && !value.matches("(?i)(data|save|loop|stop|global)_.*");
    if (bare) {
      return value;
    }
    // A single quote followed by a space, or at the very end, would close a single-quoted value
    // early. "a b" becomes 'a b', while "x' y" falls through to double quotes.
    if (!value.contains("' ") && !value.endsWith("'")) {
      return "'" + value + "'";
    }
    if (!value.contains("\" ") && !value.endsWith("\"")) {
      return "\"" + value + "\"";
    }
    // Both quote styles would close early, so the text-field form is the fallback.
    return "\n;\n" + value + "\n;\n";
  }
}
