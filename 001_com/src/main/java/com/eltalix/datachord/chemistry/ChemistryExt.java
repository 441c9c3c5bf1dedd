/*
 * Tcl extension entry point that binds the nv_atom, nv_angleConstraint and nv_disCon command names
 * to their handler objects in an interpreter.
 */
package com.eltalix.datachord.chemistry;

import com.eltalix.datachord.chemistry.constraints.AngleConstraintCmd;
import com.eltalix.datachord.chemistry.constraints.DisConCmd;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class ChemistryExt extends Extension {
 public void init( final Interp interp ) {
  // Registers the molecule and constraint commands when this extension is loaded.
  interp.createCommand("nv_atom", new AtomCmd() );
  interp.createCommand("nv_angleConstraint", new AngleConstraintCmd() );
  interp.createCommand("nv_disCon", new DisConCmd() );
 }
}
