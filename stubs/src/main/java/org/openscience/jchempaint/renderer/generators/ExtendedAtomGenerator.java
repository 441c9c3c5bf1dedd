package org.openscience.jchempaint.renderer.generators;

/** Stand-in for JChemPaint's extended atom generator (not served): a BasicAtomGenerator. */
public abstract class ExtendedAtomGenerator extends BasicAtomGenerator {
}
