/*
 * Marks atoms whose ppm properties lie near reference values encoded in the mode string, drawing a
 * green vertical bar through each atom that matches closely enough. The mode is
 * underscore-separated as property_ref, optionally followed by property2_ref2. An empty mode, an
 * unparsable reference or an unknown nucleus prefix returns an empty group.
 */
package com.welledex.swank.canvas;

import java.awt.Color;

import javax.vecmath.Point2d;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.jchempaint.renderer.RendererModel;
import org.openscience.jchempaint.renderer.elements.ElementGroup;
import org.openscience.jchempaint.renderer.elements.IRenderingElement;
import org.openscience.jchempaint.renderer.elements.LineElement;
import org.openscience.jchempaint.renderer.generators.BasicAtomGenerator;
import org.openscience.jchempaint.renderer.generators.IGenerator;

public class AtomValueGenerator extends BasicAtomGenerator implements IGenerator {
    String mode = "";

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
        ElementGroup valueLines = new ElementGroup();
        if (mode.equals("")) {
            return valueLines;               
        }
        // For example, 13Cppm_77.0_1Hppm_7.26 gives mode1 13Cppm, ref1 77.0, mode2 1Hppm and ref2
        // 7.26.
        String[] fields = mode.split("_");
        if (fields.length < 2)  {
            return valueLines;               

        }
        final Double ref1;
        Double ref2 = null;
        // Tolerances scale each deviation, so a 13C miss of 5.0 or a 1H miss of 0.75 counts as one
        // unit.
        double tolH = 0.75;
        double tolC = 5.0;
        double tol2 = tolC;

        try {
            ref1 = Double.parseDouble(fields[1]);
            if (fields.length > 3) {
                ref2 = Double.parseDouble(fields[3]);
            }
        } catch (NumberFormatException nfE) {
            return valueLines;            
        }
        final String mode1 = fields[0];
        final double tol1;
        if (mode1.startsWith("13C")) {
            tol1 = tolC;            
        } else if (mode1.startsWith("1H")) {
            tol1 = tolH;            
        } else {
            return valueLines;
        }
        String mode2 = "";
        if (fields.length > 2) {
            if (fields[2].startsWith("13C")) {
                mode2 = fields[2];
                tol2 = tolC;            
            } else if (fields[2].startsWith("1H")) {
                mode2 = fields[2];
                tol2 = tolH;            
            } else {
                return valueLines;
            }
        }
        
        for (IAtom atom : ac.atoms()) {
            Point2d p = atom.getPoint2d();
            // The properties are cast directly, so they must be stored as Double objects. Atoms
            // lacking the first property get no bar.
            Double ppm1 = (Double) atom.getProperty(mode1);
            Double ppm2 = null;
            if (!mode2.equals("")) {
                ppm2 = (Double) atom.getProperty(mode2);
            }
            double delta = 0.0;
            if (ppm1 != null) {
                delta += Math.abs((ppm1 - ref1)/tol1);
                // The second term is added only when both the reference and the atom's second
                // value exist. Otherwise the score rests on the first value alone.
                if ((ref2 != null) && (ppm2 != null)) {
                    delta += Math.abs((ppm2 - ref2)/tol2);
                }
                // A 13C value 2.5 away from its reference gives delta 0.5 and a score of about
                // 0.78. Bars appear only while delta is below about 1.73, where the score exceeds
                // 0.05. Their length grows from about 0.43 toward 1.0 as the match improves.
                double score = Math.exp(-delta*delta);
                if (score > 0.05) {
                    double radius = score * 0.3 + 0.2; 
                    double x1 = p.x;
                    double x2 = p.x;
                    double y1 = p.y - radius;
                    double y2 = p.y + radius;
                    double width = 0.1;
                    valueLines.add(new LineElement(x1,y1,x2,y2,width,Color.GREEN));  

                }
            }
        }
        return valueLines;
    }

}
