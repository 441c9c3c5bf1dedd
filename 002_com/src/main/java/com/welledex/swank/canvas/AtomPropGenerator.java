/*
 * Builds text labels of ppm values for the atoms of a molecule drawing, reading atom properties
 * chosen by the mode string. generate strips a trailing P, A or B from the mode to get the
 * property key. P shows only the predicted value under that key, in red. A shows only the assigned
 * value under the key plus A, in black. Any other mode reads both, and an assigned value overrides
 * the predicted one. Modes starting with 1Hppm can also carry a second assigned value.
 */
package com.welledex.swank.canvas;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.List;

import javax.vecmath.Point2d;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.jchempaint.renderer.RendererModel;
import org.openscience.jchempaint.renderer.elements.ElementGroup;
import org.openscience.jchempaint.renderer.elements.IRenderingElement;
import org.openscience.jchempaint.renderer.elements.TextElement;
import org.openscience.jchempaint.renderer.generators.ExtendedAtomGenerator;
import org.openscience.jchempaint.renderer.generators.IGeneratorParameter;

public class AtomPropGenerator extends ExtendedAtomGenerator {
    String mode = "13Cppm";
    /**
     * format1 keeps exactly one decimal for 13C labels, so 77.16 becomes 77.2. format2 keeps
     * exactly two for 1H labels, so 7.2 becomes 7.20. Both keep a leading digit, as in 0.5.
     */
    static final  DecimalFormat format1 = new DecimalFormat();
    static final  DecimalFormat format2 = new DecimalFormat();
    static {
      format1.setMaximumFractionDigits(1);
      format1.setMinimumIntegerDigits(1);
      format1.setMinimumFractionDigits(1);
      format2.setMaximumFractionDigits(2);
      format2.setMinimumFractionDigits(2);
      format2.setMinimumIntegerDigits(1);
    }
    
    public AtomPropGenerator()
    {
        super();
    }
    
    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * {@inheritDoc}
     */
    public IRenderingElement generate(IAtomContainer ac, RendererModel model) {
        ElementGroup ppmLabels = new ElementGroup();
        // An empty or Off mode returns an empty group rather than null, so the renderer simply
        // draws nothing.
        if (mode.equals("") || mode.equals("Off")) {
            return ppmLabels;
        }
        boolean predictedMode = false;
        boolean assignedMode = false;
        String baseMode = mode;
        // Only the last letter is checked, so 13CppmP reads property 13Cppm. A B suffix is
        // stripped without setting either flag, which gives the same combined behaviour as having
        // no suffix.
        if (mode.endsWith("P")) {
            baseMode = mode.substring(0,mode.length()-1);
            predictedMode = true;
        }
        if (mode.endsWith("A")) {
            baseMode = mode.substring(0,mode.length()-1);
            assignedMode = true;
        }
        if (mode.endsWith("B")) {
            baseMode = mode.substring(0,mode.length()-1);
        }
        for (IAtom atom : ac.atoms()) {
            Point2d p = atom.getPoint2d();
            // Slot 0 holds the single or first value and slot 1 the optional second 1H value. A
            // property that is not a Double is parsed from its string form and stays null if it
            // cannot be parsed.
            Double[] value = new Double[2];
            if (predictedMode || !assignedMode) {
                Object propObject = atom.getProperty(baseMode);
                if (propObject != null) {
                    if (propObject instanceof Double) {
                        value[0] = (Double)propObject;
                    } else {
                        try {
                            value[0] = Double.parseDouble(propObject.toString());
                        } catch (NumberFormatException nfe) {
                            value[0] = null;
                        }
                    }
                }
            }
            Color color = Color.RED;
            // Outside predicted-only mode, an assigned value replaces the predicted one and turns
            // the label black. For example, predicted 128.4 and assigned 128.9 show 128.9 in
            // black. Without an assigned property the predicted value stays red, but in A mode
            // nothing is left to draw.
            if (predictedMode && !assignedMode) {
            } else {
                Object assignedObject = atom.getProperty(baseMode + "A");
                if (assignedObject != null) {
                    color = Color.BLACK;
                    if (assignedObject instanceof Double) {
                        value[0] = (Double)assignedObject;
                    } else {
                        try {
                            value[0] = Double.parseDouble(assignedObject.toString());
                        } catch (NumberFormatException nfe) {
                            value[0] = null;
                        }
                    }
                } 
                if (mode.startsWith("1Hppm")) {
                    // The second assigned value uses the key base plus ,2A, for example 1Hppm,2A,
                    // and goes into slot 1.
                    Object assignedObject2 = atom.getProperty(baseMode + ",2A");
                    if (assignedObject2 != null) {
                        color = Color.BLACK;
                        if (assignedObject2 instanceof Double) {
                            value[1] =(Double) assignedObject2;
                        } else {
                            try {
                                value[1] = Double.parseDouble(assignedObject2.toString());
                            } catch (NumberFormatException nfe) {
                                value[1] = null;
                            }
                        }
                    } 
                }
            }
            String text;
            // Labels sit at the atom's 2D point in model coordinates. A 1H atom with neither value
            // gets no label, and modes matching neither prefix add nothing at all.
            if (mode.startsWith("1Hppm")) {
                if (value[0] != null && value[1] == null) {
                    text = format2.format(value[0]);
                    ppmLabels.add(new  TextElement(p.x,p.y,text,color,0.9));
                } else if (value[0] == null && value[1] != null) {
                    text = format2.format(value[1]);
                    ppmLabels.add(new  TextElement(p.x,p.y,text,color,0.9));
                } else if (value[0] != null && value[1] != null) {
                    // two values: draw one above and one below the atom
                    text = format2.format(value[0]);
                    ppmLabels.add(new  TextElement(p.x,p.y+0.3,text,color,0.8));
                    text = format2.format(value[1]);
                    ppmLabels.add(new  TextElement(p.x,p.y-0.3,text,color,0.8));
                }
            } else if (mode.startsWith("13Cppm")) {
                if (value[0] != null) {
                    text = format1.format(value[0]);
                    ppmLabels.add(new  TextElement(p.x,p.y,text,color,0.9));
                }                
            }
        }
        return ppmLabels;
    }
    
    /**
     * Returns null rather than an empty list of parameters.
     */
    public List<IGeneratorParameter> getParameters() {
        return null;
    }
}
