/*
 * Registers the nv_pkcluster Tcl command, handled by PeakClusterCmd, when the extension's init is
 * called.
 */
package com.eltalix.datachord.bionmr;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class BionmrExt extends Extension {
 public void init( final Interp interp ) {
  interp.createCommand("nv_pkcluster", new PeakClusterCmd() );
 }
}
