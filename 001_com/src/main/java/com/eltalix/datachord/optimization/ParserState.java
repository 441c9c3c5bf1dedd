/*
 * Parser stages, convertible to and from their ordinals, so reordering the constants changes the
 * numbers.
 */
package com.eltalix.datachord.optimization;

/**
 * States of the nlfit argument parser, in the order it passes through them.
 */
public enum ParserState {
  INIT_OPERATION, INIT_EQUATION, EQUATION_NAME, DATA_NAME, DATA_VALUE;

  public int get() {
    return ordinal();
  }

  public static ParserState get(int i) {
    return values()[i];
  }
}
