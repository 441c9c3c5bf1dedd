package org.openscience.jchempaint.renderer.generators;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for JChemPaint's atom generator (not served): a base for generators that take no parameters. */
public abstract class BasicAtomGenerator implements IGenerator {
    /**
     * Always a fresh empty list, and generate is left to subclasses, whereas JChemPaint's own
     * BasicAtomGenerator is a concrete class that draws the atoms itself.
     */
    public List<IGeneratorParameter> getParameters() {
        return new ArrayList<IGeneratorParameter>();
    }
}
