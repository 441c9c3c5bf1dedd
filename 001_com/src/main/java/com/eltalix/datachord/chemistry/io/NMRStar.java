package com.eltalix.datachord.chemistry.io;

import com.eltalix.datachord.star.STAR3;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class NMRStar {
  final STAR3 star3;

  public NMRStar(STAR3 star3) {
    this.star3 = star3;
  }

  public void process(Interp interp, TclObject[] argv) throws TclException {
    throw new TclException(interp, "process: molecule model not merged yet");
  }

  public static void write(Interp interp, TclObject[] argv) throws TclException {
    throw new TclException(interp, "write: molecule model not merged yet");
  }
}
