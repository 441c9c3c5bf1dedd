/*
 * Draws a secondary-structure layout as JavaFX nodes under this Group. loadCoordinates copies the
 * layout positions and keeps the sequences; the other setters store pairs and modes; drawSS clears
 * every child and rebuilds them, scaled to fit the scene. Position i is matched to a residue by
 * walking the sequences in order, so both must list residues in the same order. Lines are added
 * before circles and text, so the residues sit on top of them.
 */
package com.eltalix.datachord.ssviewer;

import com.eltalix.datachord.chemistry.SSLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * A 2D secondary-structure view: residues (numbered from 1 over all strands in order) as labelled
 * circles at the layout's positions, the backbone within each strand, base pairs (blue) and
 * connections between residues or their atoms (red, dashed). Boolean display modes: "seq"
 * (residue letters), "numbers" (every tenth residue number), "bpairs", "cpairs". With "natoms"
 * n > 0, a connection end "res.atom" sits on one of n points around its residue, one point per
 * atom name. Setters only store; drawSS draws. Runs on the JavaFX thread.
 */
public class SSViewer extends Group {
    final Scene scene;
    /**
     * Residue names strand by strand; the strand lengths mark where the backbone breaks.
     */
    List<List<String>> sequences = new ArrayList<>();
    /**
     * One layout position per residue, in layout units, before scaling.
     */
    double[] x = new double[0];
    double[] y = new double[0];
    /**
     * A flat list of 1-based residue numbers read two at a time.
     */
    int[] basePairs = new int[0];
    /**
     * A flat list of ends read two at a time; an unpaired last entry is ignored.
     */
    ArrayList<String> constraintPairs = new ArrayList<>();
    /**
     * Preset in the constructor because drawSS unboxes these four keys directly.
     */
    final HashMap<String, Boolean> modes = new HashMap<>();
    /**
     * Zero or less puts every atom end at the residue centre.
     */
    int nAtoms = 0;

    public SSViewer(Scene scene) {
        this.scene = scene;
        modes.put("seq", true);
        modes.put("numbers", false);
        modes.put("bpairs", true);
        modes.put("cpairs", true);
    }

    /** Takes the positions of the layout and the residue names, strand by strand. */
    public void loadCoordinates(SSLayout ssLayout, List<List<String>> sequences) {
        // The list is kept as given, not copied, and x and y are sized by the layout rather than
        // by the sequences.
        this.sequences = sequences;
        x = new double[ssLayout.size()];
        y = new double[ssLayout.size()];
        for (int i = 0; i < x.length; i++) {
            x[i] = ssLayout.getX(i);
            y[i] = ssLayout.getY(i);
        }
    }

    /** Pairs of residue numbers (from 1): i1 j1 i2 j2 ... */
    public void setBasePairs(int[] basePairs) {
        // Stored as given; drawSS skips pairs that fall outside the residues.
        this.basePairs = basePairs;
    }

    /** Pairs of connection ends, each "res" or "res.atom". */
    public void setConstraintPairs(ArrayList<String> constraintPairs) {
        this.constraintPairs = constraintPairs;
    }

    public void setDisplay(String mode, boolean state) {
        modes.put(mode, state);
    }

    public void setDisplay(String mode, int value) {
        // natoms is the only integer mode; any other name is ignored.
        if (mode.equals("natoms")) {
            nAtoms = value;
        }
    }

    public void drawSS() {
        // Every earlier node is removed, so each call redraws from scratch.
        getChildren().clear();
        int n = x.length;
        // With nothing loaded the view is left empty.
        if (n == 0) {
            return;
        }
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            xMin = Math.min(xMin, x[i]);
            xMax = Math.max(xMax, x[i]);
            yMin = Math.min(yMin, y[i]);
            yMax = Math.max(yMax, y[i]);
        }
        // Before layout the scene can report a size of 0, so 500 is used in that case.
        double width = scene.getWidth() > 0 ? scene.getWidth() : 500;
        double height = scene.getHeight() > 0 ? scene.getHeight() : 500;
        // This fits the layout into the scene with a 20-pixel margin on each side, capped at 40
        // pixels per unit; the 1e-6 floor covers a single point or a straight row. A 10 by 5
        // layout in a 500 by 300 scene gives min(460/10, 260/5) = 46, capped to 40.
        double scale = Math.min(40.0, Math.min((width - 40) / Math.max(xMax - xMin, 1.0e-6), (height - 40) / Math.max(yMax - yMin, 1.0e-6)));
        // The offsets centre the scaled layout: with scale 40, xMin 0, xMax 10 and width 500, xOff
        // = (500 - 400) / 2 = 50.
        double xOff = (width - scale * (xMax - xMin)) / 2 - scale * xMin;
        double yOff = (height - scale * (yMax - yMin)) / 2 - scale * yMin;
        double[] px = new double[n];
        double[] py = new double[n];
        for (int i = 0; i < n; i++) {
            px[i] = xOff + scale * x[i];
            py[i] = yOff + scale * y[i];
        }
        // The radius is 35% of one unit, so residues one unit apart do not overlap.
        double radius = 0.35 * scale;
        int start = 0;
        for (List<String> seq : sequences) {
            // Only neighbours within a strand are linked. start jumps past each strand, so no line
            // joins one strand's end to the next strand's start, and residues beyond n are
            // skipped.
            for (int i = start + 1; i < Math.min(start + seq.size(), n); i++) {
                addLine(px[i - 1], py[i - 1], px[i], py[i], Color.GRAY, "backbone");
            }
            start += seq.size();
        }
        if (modes.get("bpairs")) {
            for (int i = 0; i + 1 < basePairs.length; i += 2) {
                // The pairs are 1-based; pairs out of range are skipped.
                int r1 = basePairs[i] - 1;
                int r2 = basePairs[i + 1] - 1;
                if ((r1 >= 0) && (r1 < n) && (r2 >= 0) && (r2 < n)) {
                    addLine(px[r1], py[r1], px[r2], py[r2], Color.BLUE, "bpair");
                }
            }
        }
        if (modes.get("cpairs")) {
            // This list is shared by all pairs in one draw, so an atom name gets the same angle on
            // every residue.
            ArrayList<String> atomNames = new ArrayList<>();
            for (int i = 0; i + 1 < constraintPairs.size(); i += 2) {
                double[] p1 = getEnd(constraintPairs.get(i), px, py, radius, atomNames);
                double[] p2 = getEnd(constraintPairs.get(i + 1), px, py, radius, atomNames);
                if ((p1 != null) && (p2 != null)) {
                    // Dashes are 4 pixels on and 4 off.
                    addLine(p1[0], p1[1], p2[0], p2[1], Color.RED, "cpair").getStrokeDashArray().addAll(4.0, 4.0);
                }
            }
        }
        // iRes runs across all strands, so numbering continues from one strand to the next, and
        // drawing stops when the positions run out.
        int iRes = 0;
        for (List<String> seq : sequences) {
            for (String resName : seq) {
                if (iRes >= n) {
                    break;
                }
                Circle circle = new Circle(px[iRes], py[iRes], radius, Color.WHITE);
                circle.setStroke(Color.BLACK);
                circle.getStyleClass().add("residue");
                getChildren().add(circle);
                if (modes.get("seq")) {
                    addText(resName, px[iRes], py[iRes], radius, "seq");
                }
                // Every tenth residue (10, 20, ...) is labelled above and to the right of its
                // circle.
                if (modes.get("numbers") && ((iRes + 1) % 10 == 0)) {
                    addText(String.valueOf(iRes + 1), px[iRes] + 2 * radius, py[iRes] - 2 * radius, radius, "number");
                }
                iRes++;
            }
        }
    }

    /** The point of a connection end "res" or "res.atom", or null for an unknown residue. */
    double[] getEnd(String end, double[] px, double[] py, double radius, ArrayList<String> atomNames) {
        // The text before the first dot is the residue number; a non-number gives null and the
        // pair is skipped.
        int dot = end.indexOf('.');
        int res;
        try {
            res = Integer.parseInt(dot < 0 ? end : end.substring(0, dot)) - 1;
        } catch (NumberFormatException nfE) {
            return null;
        }
        if ((res < 0) || (res >= px.length)) {
            return null;
        }
        // A plain residue, or any end while natoms is 0 or less, maps to the centre.
        if ((dot < 0) || (nAtoms <= 0)) {
            return new double[]{px[res], py[res]};
        }
        String atomName = end.substring(dot + 1);
        // Each new atom name gets the next slot, and slots wrap modulo nAtoms.
        if (!atomNames.contains(atomName)) {
            atomNames.add(atomName);
        }
        // With nAtoms 4, the third name seen (index 2) gets theta = π, the point on the circle's
        // edge to the left of the centre.
        double theta = 2 * Math.PI * (atomNames.indexOf(atomName) % nAtoms) / nAtoms;
        return new double[]{px[res] + radius * Math.cos(theta), py[res] + radius * Math.sin(theta)};
    }

    /**
     * The line is returned so the caller can style it further, as the dashed connections do.
     */
    Line addLine(double x1, double y1, double x2, double y2, Color color, String styleClass) {
        Line line = new Line(x1, y1, x2, y2);
        line.setStroke(color);
        line.setStrokeWidth(2.0);
        line.getStyleClass().add(styleClass);
        getChildren().add(line);
        return line;
    }

    void addText(String label, double xc, double yc, double radius, String styleClass) {
        Text text = new Text(label);
        // The font size follows the radius but never drops below 6.
        text.setFont(Font.font(Math.max(6.0, radius)));
        // The label is centred horizontally, and a quarter of its height below centre roughly
        // centres the baseline vertically.
        text.setX(xc - text.getLayoutBounds().getWidth() / 2);
        text.setY(yc + text.getLayoutBounds().getHeight() / 4);
        text.getStyleClass().add(styleClass);
        getChildren().add(text);
    }
}
