/*
 * Turns peaks and multiplets into pixel shapes and draws or hit-tests them. Every operation starts
 * from getBox or getMultipletBox, which map chemical shifts through the Graph transform of the
 * SpectrumParameters; drawPeak, pickPeak and drawPeakSelection then work on that pixel rectangle.
 * setParameters must be given a list's PeakDisplayParameters before that list is drawn, since
 * display type, label type, colours and off-plane handling all come from pdPar. drawPeak adds each
 * box it draws to drawn, which resetDrawList clears.
 */
package com.eltalix.datachord.cvspectra.draw;

import com.eltalix.datachord.cvspectra.PeakDisplayParameters;
import com.eltalix.datachord.cvspectra.SpectrumParameters;
import com.eltalix.datachord.datasets.peaks.Multiplet;
import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakDim;
import com.eltalix.datachord.datasets.peaks.PeakOrMulti;
import com.eltalix.datachord.graphing.Graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Draws and picks peaks and multiplets of a peak list through the graph's user-to-pixel
 * transform. A 2D peak is a box of its bounds (or 3 pixels each side when it has none) with its
 * label at the top right; a 1D peak or multiplet is a tick down from the top of the plot with its
 * label above it. Peaks off the displayed plane take the list's off colour.
 */
public class PeakRenderer {
    /**
     * Pixel sizes: MIN_HALF is the least half-width or half-height of a 2D box, TICK the length of
     * a 1D tick, PICK the slack added around a box when picking.
     */
    static final int MIN_HALF = 3, TICK = 12, PICK = 4;
    final SpectrumParameters specPar;
    /**
     * Default settings used until setParameters supplies a list's own.
     */
    PeakDisplayParameters pdPar = new PeakDisplayParameters("");
    boolean multipletMode = false;
    ArrayList<Rectangle2D> drawn = new ArrayList<>();

    public PeakRenderer(SpectrumParameters specPar) {
        this.specPar = specPar;
    }

    public void resetDrawList() {
        drawn.clear();
    }

    public void setParameters(PeakDisplayParameters pdPar) {
        this.pdPar = pdPar;
    }

    public void setMultipletMode(boolean mode) {
        multipletMode = mode;
    }

    Graph graph() {
        return specPar.getGraph();
    }

    Point2D toPix(double x, double y) {
        return graph().getTransform().transform(new Point2D.Double(x, y), null);
    }

    /** The pixel box of a peak: a 2D box, or for 1D a tick from the top of the plot. */
    Rectangle2D getBox(Peak peak, int[] dim) {
        // The 1D case is taken when dim gives no y axis, dim[1] is negative or the peak has one
        // dimension; the tick starts 2 pixels below the top of the active view and has width 0,
        // which drawPeak uses to tell ticks from boxes.
        PeakDim pdX = peak.peakDim[dim[0]];
        double x = pdX.getChemShiftValue();
        double[][] view = graph().activeView;
        if (dim.length < 2 || dim[1] < 0 || peak.peakDim.length < 2) {
            Point2D p = toPix(x, view[1][1]);
            return new Rectangle2D.Double(p.getX(), p.getY() + 2, 0, TICK);
        }
        PeakDim pdY = peak.peakDim[dim[1]];
        double y = pdY.getChemShiftValue();
        Point2D p1 = toPix(x - pdX.getBoundsValue() / 2, y - pdY.getBoundsValue() / 2);
        Point2D p2 = toPix(x + pdX.getBoundsValue() / 2, y + pdY.getBoundsValue() / 2);
        // min and abs are needed because the transform can reverse either axis, so p1 may lie
        // right of or below p2.
        Rectangle2D box = new Rectangle2D.Double(Math.min(p1.getX(), p2.getX()), Math.min(p1.getY(), p2.getY()),
                Math.abs(p2.getX() - p1.getX()), Math.abs(p2.getY() - p1.getY()));
        // Example: a 2 by 10 pixel box becomes 6 by 10 about the same centre, since the half-sizes
        // become max(3, 1) and max(3, 5).
        if (box.getWidth() < 2 * MIN_HALF || box.getHeight() < 2 * MIN_HALF) {
            box.setFrameFromCenter(box.getCenterX(), box.getCenterY(),
                    box.getCenterX() + Math.max(MIN_HALF, box.getWidth() / 2), box.getCenterY() + Math.max(MIN_HALF, box.getHeight() / 2));
        }
        return box;
    }

    String getLabel(Peak peak) {
        StringBuilder sBuf = new StringBuilder();
        switch (pdPar.getPeakLabelType()) {
            // Number and Cluster both show the peak's ID number.
            case 0:
            case 4:
                return String.valueOf(peak.getIdNum());
            case 5:
            case 6:
                return pdPar.getPeakLabelType() == 6 ? peak.getComment() : peak.peakDim[0].getUser();
            // Summary writes the ID, then falls through to default to add every dimension's label.
            case 7:
                sBuf.append(peak.getIdNum()).append(' ');
            default:
                for (PeakDim peakDim : peak.peakDim) {
                    String label = peakDim.getLabel();
                    // Residue and Atom take the part of "residue.atom" before or after the dot
                    int dot = label.indexOf('.');
                    // Example: "A12.HN" gives "A12" for Residue, "HN" for Atom and stays whole for
                    // Label or Summary; a label without a dot is kept whole.
                    if (pdPar.getPeakLabelType() == 2 && dot >= 0) {
                        label = label.substring(0, dot);
                    } else if (pdPar.getPeakLabelType() == 3 && dot >= 0) {
                        label = label.substring(dot + 1);
                    }
                    sBuf.append(label).append(' ');
                }
                return sBuf.toString().trim();
        }
    }

    /**
     * Entries 0 and 1 are the displayed x and y axes, so only later ones count; a peak more than
     * half a plane away in any of them is off, e.g. {0, 0, 0.4} is on and {0, 0, -0.7} is off.
     */
    static boolean offPlane(double[] delPlanes) {
        for (int i = 2; i < delPlanes.length; i++) {
            if (Math.abs(delPlanes[i]) > 0.5) {
                return true;
            }
        }
        return false;
    }

    public boolean pickPeak(Graphics2D g2, Peak peak, int[] dim, double[] delPlanes, int x, int y) {
        Rectangle2D box = getBox(peak, dim);
        // The widening is what makes 1D ticks pickable: their width is 0, and Rectangle2D.contains
        // is false for every point of an empty rectangle.
        box.setFrame(box.getX() - PICK, box.getY() - PICK, box.getWidth() + 2 * PICK, box.getHeight() + 2 * PICK);
        return box.contains(x, y);
    }

    public void drawPeak(Graphics2D g2, Peak peak, int[] dim, double[] delPlanes) {
        int disType = pdPar.getPeakDisType();
        // Type 3 None draws neither mark nor label and adds nothing to drawn.
        if (disType == 3) {
            return;
        }
        boolean off = offPlane(delPlanes);
        if (off && pdPar.getPeakOff() == 0) {
            return;
        }
        g2.setPaint(off ? pdPar.getColorOff() : pdPar.getColorOn());
        g2.setStroke(new BasicStroke(1.0f));
        Rectangle2D box = getBox(peak, dim);
        // A zero-width box is a 1D tick and is drawn as a line whatever the display type; 4 Cross
        // draws the box's centre lines, 2 Label draws no mark, and the other types draw the box.
        if (box.getWidth() == 0) {
            g2.draw(new Line2D.Double(box.getX(), box.getY(), box.getX(), box.getMaxY()));
        } else if (disType == 4) {
            g2.draw(new Line2D.Double(box.getX(), box.getCenterY(), box.getMaxX(), box.getCenterY()));
            g2.draw(new Line2D.Double(box.getCenterX(), box.getY(), box.getCenterX(), box.getMaxY()));
        } else if (disType != 2) {
            g2.draw(box);
        }
        String label = getLabel(peak);
        if (label.length() > 0) {
            // drawString places the baseline, so the label sits just above the tick and 3 pixels
            // left of it, or just above the box's top right corner.
            float ly = (float) (box.getWidth() == 0 ? box.getY() - 1 : box.getY() - 2);
            g2.drawString(label, (float) (box.getWidth() == 0 ? box.getX() - 3 : box.getMaxX() + 2), ly);
        }
        drawn.add(box);
    }

    Rectangle2D getMultipletBox(Multiplet multiplet) {
        Point2D p = toPix(multiplet.getPeakDim().getChemShiftValue(), graph().activeView[1][1]);
        return new Rectangle2D.Double(p.getX(), p.getY() + 2, 0, TICK);
    }

    public boolean pickMultiplet(Graphics2D g2, Multiplet multiplet, int[] dim, double[] delPlanes, int x, int y) {
        Rectangle2D box = getMultipletBox(multiplet);
        // A hit needs x within PICK pixels of the tick's line and y within its length extended by
        // PICK above and below.
        return Math.abs(x - box.getX()) <= PICK && y >= box.getY() - PICK && y <= box.getMaxY() + PICK;
    }

    public void drawMultiplet(Graphics2D g2, Multiplet multiplet, int[] dim, double[] delPlanes) {
        Rectangle2D box = getMultipletBox(multiplet);
        g2.setPaint(pdPar.getColorOn());
        g2.draw(new Line2D.Double(box.getX(), box.getY(), box.getX(), box.getMaxY()));
        // Type 3 None hides the label; every other multiplet label type shows the ID number.
        if (pdPar.getMultipletLabelType() != 3) {
            g2.drawString(String.valueOf(multiplet.getIDNum()), (float) box.getX() - 3, (float) box.getY() - 1);
        }
    }

    /** Draws the sum of the Lorentzian lines of overlapping 1D peaks across the view. */
    public void drawSimSum(Graphics2D g2, ArrayList<Peak> peaks, int[] dim) {
        double[][] view = graph().activeView;
        GeneralPath path = new GeneralPath();
        // The curve is sampled at n + 1 = 257 evenly spaced x values from view[0][0] to
        // view[0][1].
        int n = 256;
        for (int i = 0; i <= n; i++) {
            double x = view[0][0] + (view[0][1] - view[0][0]) * i / n;
            double sum = 0.0;
            for (Peak peak : peaks) {
                PeakDim pd = peak.peakDim[dim[0]];
                // The half-width is half the line width, floored at 1.0e-6 so a zero width cannot
                // divide by zero; each peak adds intensity / (1 + d²), e.g. its full intensity at
                // its centre and half of it one half-width away.
                double hw = Math.max(pd.getLineWidthValue() / 2, 1.0e-6);
                double d = (x - pd.getChemShiftValue()) / hw;
                sum += peak.getIntensity() / (1.0 + d * d);
            }
            if (i == 0) {
                path.moveTo(x, sum);
            } else {
                path.lineTo(x, sum);
            }
        }
        g2.setPaint(pdPar.getColorOn());
        // The path is built in data units and transformed as a whole, so the stroke is applied in
        // pixels after the mapping.
        g2.draw(graph().getTransform().createTransformedShape(path));
    }

    /** Marks a selected peak or multiplet with a thick frame (drawn in XOR when erasing). */
    public void drawPeakSelection(Graphics2D g2, int[] dim, PeakOrMulti pM, boolean erase) {
        Rectangle2D box = pM instanceof Peak ? getBox((Peak) pM, dim) : getMultipletBox((Multiplet) pM);
        // Grows the box by 2 pixels each side so the 2-pixel frame clears the peak's own mark.
        box.setFrame(box.getX() - 2, box.getY() - 2, box.getWidth() + 4, box.getHeight() + 4);
        // In XOR mode against the background, drawing the same frame twice restores the pixels, so
        // an erase must repeat exactly the box that was drawn.
        if (erase) {
            g2.setXORMode(specPar.getBackground());
        }
        g2.setPaint(specPar.getColorOn());
        g2.setStroke(new BasicStroke(2.0f));
        g2.draw(box);
        // Back to paint mode so later drawing on g2 is not XORed.
        g2.setPaintMode();
    }
}
