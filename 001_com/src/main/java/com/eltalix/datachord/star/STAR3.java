/*
 * Reads NMR-STAR 3 text into an ordered map of Saveframe objects and writes it back out. A STAR
 * tokenizer supplies tokens to scan. scan starts a Saveframe at each save_name token and feeds it
 * tag/value pairs and loop_ blocks through splitTag and readLoop. It stores the frame only when
 * its closing save_ arrives. The accessors resolve a saveframe name through getSaveframe and
 * delegate to Saveframe, so a missing name becomes a TclException. Every instance is also
 * registered under its name in the static star3s map when constructed.
 */
package com.eltalix.datachord.star;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * An NMR-STAR 3 file as saveframes ("save_name ... save_"), each with categories of tags
 * ("_Category.Tag value") and loops ("loop_ _Category.Tag ... values ... stop_"). Values are
 * addressed as saveframe.category.tag, with a row number for loops.
 */
public class STAR3 {

  /** Every STAR3 by its name (the star3 handle), so writers can find the one a handle holds. */
  static final Map<String, STAR3> star3s = new HashMap<String, STAR3>();
  final String name;
  final String fileName;
  /**
   * The open tokenizer. Only the two-argument constructor sets it and close clears it;
   * scanFile(interp), scanFileForCategory and getToken depend on it.
   */
  STAR tokens = null;
  /**
   * Keyed by saveframe name in the order first stored; storing the same name again replaces the
   * frame but keeps its place in the order.
   */
  final LinkedHashMap<String, Saveframe> saveframes = new LinkedHashMap<String, Saveframe>();

  public STAR3(String name) {
    this.name = name;
    this.fileName = null;
    // A later STAR3 with the same name replaces this one in star3s; nothing shown removes entries,
    // not even close.
    star3s.put(name, this);
  }

  public STAR3(String fileName, String name) {
    this.name = name;
    this.fileName = fileName;
    tokens = new STAR(fileName);
    star3s.put(name, this);
  }

  public static STAR3 get(String name) {
    return star3s.get(name);
  }

  public String getName() {
    return name;
  }

  public void close() {
    if (tokens != null) {
      tokens.close();
      tokens = null;
    }
  }

  public String getToken(Interp interp) throws TclException {
    return tokens == null ? null : tokens.getToken(interp);
  }

  public void scanFile(Interp interp) throws TclException {
    if (tokens == null) {
      throw new TclException(interp, "No File Open");
    }
    scan(interp, tokens, null);
  }

  public void scanFile(Interp interp, String file) throws TclException {
    // Uses its own tokenizer, closed in the finally block even when scan throws, and leaves the
    // tokens field untouched.
    STAR star = new STAR(file);
    try {
      scan(interp, star, null);
    } finally {
      star.close();
    }
  }

  /** Scans the file, keeping only the saveframes whose Sf_category is category. */
  public void scanFileForCategory(Interp interp, String category) throws TclException {
    if (tokens == null) {
      throw new TclException(interp, "No File Open");
    }
    scan(interp, tokens, category);
  }

  /**
   * Walks the tokens once; sf is the saveframe being built and is null outside a save_name ...
   * save_ pair. data_ and global_ headers are skipped, any other token outside a saveframe is an
   * error, and a quoted token where a tag belongs is a value with no tag.
   */
  void scan(Interp interp, STAR star, String onlyCategory) throws TclException {
    Saveframe sf = null;
    String token;
    while ((token = star.getToken(interp)) != null) {
      if (star.quoted) {
        throw new TclException(interp, "Value \"" + token + "\" without a tag");
      } else if (token.startsWith("data_") || token.startsWith("global_")) {
        continue;
      } else if (token.equals("save_")) {
        // Filtering happens at the close because sf.category is known only after the frame's
        // Sf_category tag has been read; frames of other categories are parsed fully and then
        // dropped.
        if (sf != null && (onlyCategory == null || onlyCategory.equals(sf.category))) {
          saveframes.put(sf.name, sf);
        }
        sf = null;
      } else if (token.startsWith("save_")) {
        // The category starts empty and is replaced by addValue when an Sf_category tag appears.
        sf = new Saveframe(token.substring(5), "");
      } else if (sf == null) {
        throw new TclException(interp, "\"" + token + "\" outside a saveframe");
      } else if (token.equals("loop_")) {
        readLoop(interp, star, sf);
      } else if (token.startsWith("_")) {
        String[] catTag = splitTag(interp, token);
        String value = star.getToken(interp);
        // A tag followed by end of input or by a keyword such as loop_ has no value; this check
        // keeps the keyword from being stored as the value.
        if (value == null || star.isKeyword()) {
          throw new TclException(interp, "No value for tag \"" + token + "\"");
        }
        sf.addValue(catTag[0], catTag[1], value);
      } else {
        throw new TclException(interp, "Value \"" + token + "\" without a tag");
      }
    }
    // End of input inside an open saveframe is rejected, so a truncated file never adds a partial
    // frame.
    if (sf != null) {
      throw new TclException(interp, "Saveframe \"" + sf.name + "\" not ended with save_");
    }
  }

  /**
   * Reads the tag header of a loop, then values until a keyword or end of input. All tags must
   * share one category, so _A.x followed by _B.y throws. The first token that is not an unquoted
   * tag stays in token and becomes the first value.
   */
  void readLoop(Interp interp, STAR star, Saveframe sf) throws TclException {
    String cat = null;
    ArrayList<String> tags = new ArrayList<String>();
    ArrayList<String> values = new ArrayList<String>();
    String token;
    while ((token = star.getToken(interp)) != null && !star.quoted && token.startsWith("_")) {
      String[] catTag = splitTag(interp, token);
      if (cat != null && !cat.equals(catTag[0])) {
        throw new TclException(interp, "Loop mixes categories " + cat + " and " + catTag[0]);
      }
      cat = catTag[0];
      tags.add(catTag[1]);
    }
    if (cat == null) {
      throw new TclException(interp, "Loop without tags");
    }
    // Quoted tokens always count as values, even when their text looks like a keyword.
    while (token != null && (star.quoted || !star.isKeyword())) {
      values.add(token);
      token = star.getToken(interp);
    }
    // Only a stop_ ending is treated as consumed; on end of input or any other keyword, such as
    // save_ or a tag, usePrevious is set on the tokenizer.
    if (token == null || !token.equals("stop_")) {
      star.usePrevious = true;
    }
    // tags is never empty here, so the modulus is defined; 6 values for 3 tags give 2 rows, while
    // 7 values throw.
    if (values.size() % tags.size() != 0) {
      throw new TclException(interp, "Loop " + sf.name + "." + cat + " has " + values.size()
          + " values for " + tags.size() + " tags");
    }
    sf.addLoop(cat, tags, values);
  }

  static String[] splitTag(Interp interp, String token) throws TclException {
    int dot = token.indexOf('.');
    // dot < 2 rejects a token with no dot or an empty category, as in "_.Name"; a dot as the last
    // character rejects an empty tag. "_Entity.Name" splits into Entity and Name, dropping the
    // leading underscore.
    if (dot < 2 || dot == token.length() - 1) {
      throw new TclException(interp, "Invalid tag \"" + token + "\"");
    }
    return new String[] {token.substring(1, dot), token.substring(dot + 1)};
  }

  public Saveframe getSaveframe(Interp interp, String sfName) throws TclException {
    Saveframe sf = saveframes.get(sfName);
    if (sf == null) {
      throw new TclException(interp, "Saveframe \"" + sfName + "\" doesn't exist");
    }
    return sf;
  }

  public String getValue(Interp interp, String sf, String cat, String tag) throws TclException {
    return getSaveframe(interp, sf).getValue(interp, cat, tag);
  }

  public String getValue(Interp interp, String sf, String cat, String tag, int row) throws TclException {
    return getSaveframe(interp, sf).getValue(interp, cat, tag, row);
  }

  public int loopCount(Interp interp, String sf, String cat) throws TclException {
    return getSaveframe(interp, sf).loopCount(cat);
  }

  public void addLoop(Interp interp, String sf, String cat, TclObject names, TclObject values) throws TclException {
    ArrayList<String> tags = strings(interp, names);
    ArrayList<String> vals = strings(interp, values);
    // The empty check comes first so the modulus never divides by zero.
    if (tags.isEmpty() || vals.size() % tags.size() != 0) {
      throw new TclException(interp, vals.size() + " values don't fill rows of " + tags.size() + " tags");
    }
    getSaveframe(interp, sf).addLoop(cat, tags, vals);
  }

  static ArrayList<String> strings(Interp interp, TclObject list) throws TclException {
    ArrayList<String> result = new ArrayList<String>();
    for (TclObject obj : TclList.getElements(interp, list)) {
      result.add(obj.toString());
    }
    return result;
  }

  public TclObject getLoopTags(Interp interp, String sf, String cat) throws TclException {
    return getSaveframe(interp, sf).getLoopTags(interp, cat);
  }

  public TclObject getColumn(Interp interp, String sf, String cat, String tag) throws TclException {
    return getSaveframe(interp, sf).getColumn(interp, cat, tag);
  }

  public TclObject getSaveFrames(Interp interp) throws TclException {
    return Saveframe.list(interp, saveframes.keySet().toArray(new String[0]));
  }

  public Map<String, Saveframe> getSaveFrames() {
    // Returns the live map, not a copy, so changes made through it alter what write produces.
    return saveframes;
  }

  public Saveframe addSaveframe(String sfName, String category) {
    Saveframe sf = new Saveframe(sfName, category);
    saveframes.put(sfName, sf);
    return sf;
  }

  public TclObject getCategories(Interp interp, String sf) throws TclException {
    return getSaveframe(interp, sf).getCategories(interp);
  }

  public TclObject getTags(Interp interp, String sf, String cat) throws TclException {
    return getSaveframe(interp, sf).getTags(interp, cat);
  }

  /** The saveframes as one NMR-STAR 3 data block. */
  public String write(String dataName) {
    // Saveframes are written in map order, each ending with a blank line.
    StringBuilder sb = new StringBuilder("data_").append(dataName).append("\n\n");
    for (Saveframe sf : saveframes.values()) {
      sf.write(sb);
    }
    return sb.toString();
  }
}
