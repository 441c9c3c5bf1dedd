/*
 * Draws one axis of a Graph, with tick marks, numeric labels, optional grid lines and a title,
 * horizontal when orientation is 0 and vertical otherwise. Each draw call copies the graph's
 * active view (data units) and corner pixels into fields, then derives tick length, tick step and
 * label precision in fixed order, with the results left in shared fields for the drawing methods.
 * The step is chosen as 1, 2 or 5 times a power of ten so that major ticks fall 80 to 200 pixels
 * apart, unless a fixed tick delta is set. The graph's flags decide which of the two sides get
 * lines, ticks and grid.
 */
package com.eltalix.datachord.graphing;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Axis component
 */

public class Axis {

    public String axisName = "label";

    private String axisLabel = "label";

    /**
     * Orientation: 0 for the horizontal axis, anything else for vertical; also indexes the graph's
     * view arrays.
     */
    private int ax1 = 0;

    private Graph graph = null;

    private double pmin, pmax, hold;

    private double px1, px2, py1, py2, px, py;

    private int wx1, wx2, wy1, wy2;

    /**
     * Working values for one draw; ticppm is tick length in data units, and the major step is mul
     * * inc.
     */
    private double tic, delp, delpix, ticppm, ticppmx, ticppmy, mul, inc, labmax;

    private int nMinor = 4;

    private int ntic, npix, ax, iax, labwid, labprec;

    private String axlab;

    private Font font = null;

    private char[] anchor = { ' ', ' ' };

    /**
     * When above 1.0E-06, used as the major step in place of the automatic 1-2-5 search.
     */
    private double ticDelta = 0.0;

    public Axis(Graph graph, int orientation, String label) {
	this.graph = graph;
	ax1 = orientation;
	axisName = label;
    }

    void setFont(Font font) {
	this.font = font;
	this.font = font;
    }

    Font getFont() {
	return font;
    }

    void setName(String name) {
	axisName = name;
    }

    void setLabel(String name) {
	axisLabel = name;
    }

    int getOrientation() {
	return ax1;
    }

    String getName() {
	return axisName;
    }

    String getLabel() {
	return axisLabel;
    }

    public void setTicDelta(double value) {
	ticDelta = value;
    }

    public double getTicDelta() {
	return ticDelta;
    }

    // draws this axis; returns 0 on success and 1 on failure
    synchronized int draw(Graphics2D g) {
	int var = 0;

	Point pt1 = new Point(0, 0);
	DecimalFormat df = null;

	// The default-locale number format is used as a DecimalFormat whose fraction digits
	// calculateLabelFormat sets before labels are drawn.
	NumberFormat nf = NumberFormat.getInstance();
	try {
	    df = (DecimalFormat) nf;
	} catch (IllegalArgumentException iae) {
	    System.out.println(iae.toString());
	    return 1;
	}

	// set line thickness
	g.setStroke(new BasicStroke(1));

	// Order matters: initialize loads view and corner values, calculateTicSizes needs them,
	// calculateSpacing needs delp and delpix, and the label format needs mul.
	initialize();

	calculateTicSizes();

	if (!calculateSpacing()) {
	    return 1;
	}

	calculateLabelFormat(df);

	if (ax1 == 0) {
	    drawHorizontalAxis(g, pt1, df);
	} else {
	    drawVerticalAxis(g, pt1, df);
	}

	g.setStroke(new BasicStroke(0));

	return var;
    }

    private void calculateTicSizes() {
	// ax was copied from ax1 in initialize, so initialize must run first or stale values are used.
	if (ax == 0) {
	    delp = Math.abs(px1 - px2);
	    delpix = Math.abs(wx1 - wx2);
	    pmax = px1;
	    pmin = px2;
	    ticppm = ticppmx;
	    if (py1 > py2) {
		// The tick length sign follows the direction of the other axis's view, so ticks keep the
		// same side whichever way that range runs.
		ticppm = -ticppm;
	    }
	} else {
	    delp = Math.abs(py1 - py2);
	    delpix = Math.abs(wy1 - wy2);
	    pmax = py1;
	    pmin = py2;
	    ticppm = ticppmy;
	    if (px1 > px2) {
		ticppm = -ticppm;
	    }

	}
	// The view may run high to low; swapping ensures pmin <= pmax so the tick loops walk upward.
	if (pmin > pmax) {
	    hold = pmax;
	    pmax = pmin;
	    pmin = hold;
	}
    }

    private void drawVerticalAxis(Graphics2D g, Point pt1, DecimalFormat df) {
	double ticppmX;
	int count;
	// setting variable for vertical axis
	anchor[0] = ' ';

	g.setStroke(new BasicStroke((float) graph.axisWidth));

	if (graph.drawAxisLine[1][0]) {
	    graph.myDrawLine2(g, px1, py1, px1, py2);
	}
	if (graph.drawAxisLine[1][1]) {
	    graph.myDrawLine2(g, px2, py1, px2, py2);
	}

	g.setStroke(new BasicStroke(1));

	boolean gridDrawn = false;
	for (iax = 0; iax < 2; iax++) {
	    if (graph.drawAxis[1][iax]) {
		// draws the 1st perpendicular axis when iax=0
		if (iax == 0) {
		    anchor[0] = ' ';
		    anchor[1] = 'e';
		    ticppmX = -ticppm;
		    px = px1;
		} else {
		    anchor[0] = ' ';
		    anchor[1] = 'w';
		    ticppmX = ticppm;
		    px = px2;

		}

		double fullInc = mul * inc;
		double minorInc = fullInc / nMinor;

		// The first tick is the first multiple of minorInc above pmin: pmin 1.3 with minorInc 0.5
		// gives 1.5.
		if (Math.abs(Math.floor((pmin + minorInc) / minorInc) * minorInc - pmin) < 1.0E-8) {
		    tic = pmin;
		} else {
		    tic = Math.floor((pmin + minorInc) / minorInc) * minorInc;
		}

		count = 0;
		while (tic <= pmax) {
		    // A tick within a tenth of a minor step of a multiple of fullInc is major; with
		    // fullInc 2 and minorInc 0.5, 2.0 is major and 1.5 is a half-length minor tick.
		    if (Math.abs(Math.round(tic / fullInc) * fullInc - tic) < Math.abs(minorInc / 10.0)) {
			// draw the complete ticks
			graph.myDrawLine2(g, px, tic, px + ticppmX, tic);

			// When mul exceeds 100, labels are divided by mul / 100; for mul 1000 a tick at 3000
			// reads 300.
			if (mul > 100) {
			    axlab = df.format(tic / (mul / 100));
			} else {
			    axlab = df.format(tic);
			}

			graph.Translate(px + 1.5 * ticppmX, tic, pt1);
			// draw the text data
			graph.drawText2(g, axlab, font, pt1.x, pt1.y, (float) 0.0, anchor, 0);
			// gridDrawn keeps grid lines from being drawn a second time when both sides are
			// enabled.
			if (graph.gridOn && !gridDrawn) {
			    graph.myDrawLine2(g, px1, tic, px2, tic);
			}
		    } else {
			// draw 1/2 length ticks
			graph.myDrawLine2(g, px, tic, px + ticppmX / 2, tic);
		    }
		    tic = tic + minorInc;
		    count++;
		}
		gridDrawn = true;

		// draw the axis label, offset by the width of the mid-range value
		Point pt2 = new Point(0, 0);
		// The width of the mid-range value stands for the widest tick label and pushes the rotated
		// title clear of the numbers.
		if (mul > 100) {
		    axlab = df.format((pmin + pmax) / 2.0 / (mul / 100));
		} else {
		    axlab = df.format((pmin + pmax) / 2.0);
		}

		FontMetrics fm = g.getFontMetrics();

		int width = fm.stringWidth(axlab);

		if (iax == 0) {
		    anchor[0] = 's';
		    anchor[1] = ' ';
		    graph.Translate(px + 2.5 * ticppmX, (py1 + py2) / 2, pt2);
		    graph.drawText2(g, axisLabel, font, pt2.x - width, pt2.y, (float) -90.0, anchor, (float) 0.0);
		} else {
		    anchor[0] = 'n';
		    anchor[1] = ' ';
		    graph.Translate(px + 2.5 * ticppmX, (py1 + py2) / 2, pt2);
		    graph.drawText2(g, axisLabel, font, pt2.x + width, pt2.y, (float) -90.0, anchor, (float) 0.0);
		}
	    }
	}
    }

    private void drawHorizontalAxis(Graphics2D g, Point pt1, DecimalFormat df) {
	// draws the first primary axis when ax1=0.
	double ticppmY;
	int count;
	// start of horizontal axes
	g.setStroke(new BasicStroke((float) graph.axisWidth));
	if (graph.drawAxisLine[0][0]) {
	    graph.myDrawLine2(g, px1, py1, px2, py1);
	}
	if (graph.drawAxisLine[0][1]) {
	    graph.myDrawLine2(g, px1, py2, px2, py2);
	}
	g.setStroke(new BasicStroke(1));
	anchor[1] = ' ';

	boolean gridDrawn = false;

	for (iax = 0; iax < 2; iax++) {
	    if (graph.drawAxis[0][iax]) {
		if (iax == 0) {
		    anchor[0] = 'n';
		    ticppmY = -ticppm;
		    py = py1;

		} else {
		    anchor[0] = 's';
		    ticppmY = ticppm;
		    py = py2;
		}
		double fullInc = mul * inc;
		double minorInc = fullInc / nMinor;

		if (Math.abs(Math.floor((pmin + minorInc) / minorInc) * minorInc - pmin) < 1.0E-8) {
		    tic = pmin;
		} else {
		    tic = Math.floor((pmin + minorInc) / minorInc) * minorInc;
		}
		count = 0;
		while (tic <= pmax) {
		    if (Math.abs(Math.round(tic / fullInc) * fullInc - tic) < Math.abs(minorInc / 10.0)) {
			graph.myDrawLine2(g, tic, py, tic, py + ticppmY);
			axlab = df.format(tic);
			graph.Translate(tic, py + ticppmY, pt1);
			graph.drawText2(g, axlab, font, pt1.x, pt1.y, (float) 0.0, anchor, 0);
			if (graph.gridOn && !gridDrawn) {
			    graph.myDrawLine2(g, tic, py1, tic, py2);
			}
		    } else {
			// draw a small tick
			graph.myDrawLine2(g, tic, py, tic, py + ticppmY / 2);
		    }
		    tic = tic + minorInc;
		    count++;
		}
		gridDrawn = true;

		// draw the axis label underneath.
		if (iax == 0) {
		    anchor[0] = 'n';
		    graph.Translate((px1 + px2) / 2, py + ticppmY, pt1);
		    graph.drawText2(g, axisLabel, font, pt1.x, pt1.y, (float) 0.0, anchor, (float) 0.8);
		} else {
		    anchor[0] = 's';
		    graph.Translate((px1 + px2) / 2, py + ticppmY, pt1);
		    graph.drawText2(g, axisLabel, font, pt1.x, pt1.y, (float) 0.0, anchor, (float) -0.9);
		}
	    }
	}
    }

    private void calculateLabelFormat(DecimalFormat df) {

	// determine format for numbering
	labprec = (int) (-Math.log(mul) / Math.log(10.0) + .5) + 1;

	if (labprec < 0) {
	    labprec = 0;
	}

	labmax = (int) ((Math.abs(pmax) > Math.abs(pmin)) ? Math.abs(pmax) : Math.abs(pmin));

	labwid = (int) (Math.log(labmax) / Math.log(10.0) + 1);
	if (labwid < 0) {
	    labwid = 0;
	}
	if (labprec > 0) {
	    labwid = labwid + labprec + 2;
	}

	df.setMinimumFractionDigits(labprec);
	df.setMaximumFractionDigits(labprec);
    }

    private boolean calculateSpacing() {
	int n;

	// Without a fixed delta, the search starts at a step of 1 and moves mul by factors of ten
	// until a step of 1, 2 or 5 times mul fits.
	if (!(ticDelta > 1.0E-06)) {

	    n = 0;

	    mul = 1.0;
	    inc = 1.0;
	    nMinor = 4;

	    // try steps of 1, 2 and 5 times a power of ten until major tics are 80-200 pixels apart
	    do {
		n++;
		inc = 1.0;
		nMinor = 4;
		ntic = (int) (delp / (mul * inc));
		// Pixels between major ticks; for 10 data units over 500 pixels, inc 1 gives 50, too
		// small, and inc 2 gives 100, which stops the search with ntic 5.
		npix = (int) ((delpix / delp) * (mul * inc));
		if (npix > 200) {
		    mul = mul * .1;
		} else if ((npix >= 80) && (npix <= 200)) {
		    break;
		} else {
		    inc = 2.0;
		    nMinor = 4;
		    ntic = (int) (delp / (mul * inc));
		    npix = (int) ((delpix / delp) * (mul * inc));
		    if ((npix >= 80) && (npix <= 200)) {
			break;
		    } else {
			inc = 5.0;
			nMinor = 5;
			ntic = (int) (delp / (mul * inc));
			npix = (int) ((delpix / delp) * (mul * inc));
			if ((npix >= 80) && (npix <= 200)) {
			    break;
			} else
			    mul = mul * 10;
		    }
		}
	    } while (n < 10);
	    // Reaching the tenth pass makes draw give up and return 1.
	    if (n == 10) {
		System.out.println("Invalid axis");
		return (false);
	    }

	    // More than 9 major ticks moves to the next larger step in the 1, 2, 5, 10 sequence; fewer
	    // than 2 moves to the next smaller one.
	    if (ntic > 9) {
		if (inc == 1.0) {
		    inc = 2.0;
		    nMinor = 4;
		} else if (inc == 2.0) {
		    inc = 5.0;
		    nMinor = 5;
		} else {
		    inc = 1.0;
		    nMinor = 4;
		    mul = mul * 10;
		}
	    }

	    if (ntic < 2) {
		if (inc == 1.0) {
		    inc = 5.0;
		    nMinor = 5;
		    mul = mul / 10.0;
		} else if (inc == 2.0) {
		    inc = 1.0;
		    nMinor = 4;
		} else {
		    inc = 2.0;
		    nMinor = 4;
		}
	    }
	} else {
	    // A fixed delta uses mul 1, so major ticks land on multiples of ticDelta, and nMinor keeps
	    // its previous value.
	    mul = 1;
	    inc = ticDelta;
	}
	return (true);
    }

    private void initialize() {
	// determining the starting and the end point of an axes and initializing
	// the values
	pmin = graph.activeView[ax1][0];
	pmax = graph.activeView[ax1][1];
	px1 = graph.activeView[0][0];
	px2 = graph.activeView[0][1];
	py1 = graph.activeView[1][0];
	py2 = graph.activeView[1][1];
	wx1 = graph.corner[0][0];
	wx2 = graph.corner[0][1];
	wy1 = graph.corner[1][0];
	wy2 = graph.corner[1][1];
	ax = ax1;
	// Four pixels converted to data units of the other axis, since ticks on a horizontal axis
	// extend vertically and the reverse.
	ticppmx = Math.abs(py1 - py2) / Math.abs(wy1 - wy2) * 4;
	ticppmy = Math.abs(px1 - px2) / Math.abs(wx1 - wx2) * 4;
    }

    synchronized void drawText(Graphics g, String s, int x, int y, char[] anchor) {
	FontMetrics fm = g.getFontMetrics();

	int halfWidth = fm.stringWidth(s) / 2;
	int halfHeight = fm.getAscent() / 2;

	// anchor[0] 'n' drops the baseline by the full ascent so text hangs below y, ' ' by half so it
	// is centred; other values leave the baseline at y.
	if (anchor[0] == 'n') {
	    y = y + halfHeight * 2;
	} else if (anchor[0] == ' ') {
	    y = y + halfHeight;
	}

	// horizontal
	if (anchor[1] == 'e') {
	    x = x - halfWidth * 2;
	} else if (anchor[1] == ' ') {
	    x = x - halfWidth;
	}

	g.drawString(s, x, y);
    }

}
