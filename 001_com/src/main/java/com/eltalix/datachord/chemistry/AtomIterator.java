package com.eltalix.datachord.chemistry;

import java.util.Iterator;

/** An iterator over atoms.
  */
interface AtomIterator extends Iterator {
  boolean hasNext();
  /**
   * Narrows the raw Iterator's next() so callers get an Atom without casting.
   */
  Atom next();
  void remove();
}
