/*
 * Holds a spectrum window's view settings as public fields with their defaults, and newInstance
 * makes a copy that can be changed without touching the original. Most fields are plain values;
 * border and extra are arrays and need copying per row.
 */
package com.eltalix.datachord.cvspectra;

/**
 * View settings of a spectrum window. disDim: 0 1D, 2 2D, 3 stack; mode indexes Live, Record,
 * Play; winPeak indexes Off, Expand, ExpandFix, Plane. border[axis] holds the left and right (x)
 * or top and bottom (y) margins in pixels; extra widens the item by pixels (see SpectrumShape).
 */
public class SpectrumViewParameters {
    public int activeRegion = -1;
    public int calDelta = 1;
    public int disDim = 2;
    public int drawThumbWidth = 0;
    public int maxVecLen = 4096;
    public int mode = 0;
    public int winPeak = 0;
    /**
     * Defaults: x margins 60 left and 10 right, y margins 10 top and 45 bottom.
     */
    public int[][] border = {{60, 10}, {10, 45}};
    /**
     * One entry per axis, x then y.
     */
    public int[] extra = {0, 0};
    public boolean dcOffset = false;
    public boolean drawLinks = false;
    public boolean drawRegions = true;
    public boolean drawTitles = false;
    public boolean mode2D = true;
    public boolean rotated = false;
    public boolean stackMode = false;
    public double deltaOffset = 1.0;
    public double level = 1.0;
    public double scale1D = 1.0;
    public double xOffset = 0.1;
    public double yOffset = 0.0;
    public double xShear = 0.0;
    public double yShear = 0.0;

    /** An independent copy: the arrays are copied too. */
    public static SpectrumViewParameters newInstance(SpectrumViewParameters viewPar) {
        SpectrumViewParameters n = new SpectrumViewParameters();
        n.activeRegion = viewPar.activeRegion;
        n.calDelta = viewPar.calDelta;
        n.disDim = viewPar.disDim;
        n.drawThumbWidth = viewPar.drawThumbWidth;
        n.maxVecLen = viewPar.maxVecLen;
        n.mode = viewPar.mode;
        n.winPeak = viewPar.winPeak;
        // Each row of border is cloned; cloning only the outer array would leave both instances
        // sharing the same margin rows, so a margin changed in one window would change in the
        // other.
        n.border = new int[][]{viewPar.border[0].clone(), viewPar.border[1].clone()};
        n.extra = viewPar.extra.clone();
        n.dcOffset = viewPar.dcOffset;
        n.drawLinks = viewPar.drawLinks;
        n.drawRegions = viewPar.drawRegions;
        n.drawTitles = viewPar.drawTitles;
        n.mode2D = viewPar.mode2D;
        n.rotated = viewPar.rotated;
        n.stackMode = viewPar.stackMode;
        n.deltaOffset = viewPar.deltaOffset;
        n.level = viewPar.level;
        n.scale1D = viewPar.scale1D;
        n.xOffset = viewPar.xOffset;
        n.yOffset = viewPar.yOffset;
        n.xShear = viewPar.xShear;
        n.yShear = viewPar.yShear;
        return n;
    }
}
