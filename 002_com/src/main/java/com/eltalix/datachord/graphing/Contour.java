/*
 * Builds contour segments level by level: contour walks every cell of z and passes each pair of
 * edge crossings to add, which appends four coordinates to the level's list and doubles the array
 * when it is full. contour only appends and never clears, so callers reset the lists with
 * setLineCount(0) before contouring again and read results through coords and getLineCount.
 */
package com.eltalix.datachord.graphing;

/**
 * Contour lines of a float grid z[row][column] by marching squares. Each segment is stored as
 * four values x1, y1, x2, y2 in grid units (x the column, y the row) times 32767 / getScaleFac().
 * One segment list per level, or all levels in list 0 when made without a level count.
 */
public class Contour {
    static final int SCALE_FAC = 32767;
    final Graph graph;
    final boolean perLevel;
    public float[][] coords;
    int[] lineCount;
    public double xOffset = 0.0;
    public double yOffset = 0.0;

    public Contour(Graph graph) {
        this(graph, 1, false);
    }

    public Contour(Graph graph, int nLevels) {
        this(graph, nLevels, true);
    }

    Contour(Graph graph, int nLevels, boolean perLevel) {
        this.graph = graph;
        this.perLevel = perLevel;
        // Each list starts with room for 64 segments.
        coords = new float[Math.max(nLevels, 1)][256];
        lineCount = new int[coords.length];
    }

    public static int getScaleFac() {
        return SCALE_FAC;
    }

    /** Sets the number of stored coordinates of every list (0 empties them). */
    public void setLineCount(int n) {
        java.util.Arrays.fill(lineCount, n);
    }

    /** The number of coordinates (four per segment) in the list of the level. */
    public int getLineCount(int level) {
        return lineCount[level];
    }

    /** Contours z at each level; returns true when the drawing thread was interrupted. */
    public boolean contour(float[] levels, float[][] z) {
        int ny = z.length;
        // Fewer than two rows form no cell, so nothing is added.
        if (ny < 2) {
            return false;
        }
        int nx = z[0].length;
        float[] px = new float[4];
        float[] py = new float[4];
        for (int iLevel = 0; iLevel < levels.length; iLevel++) {
            // The interrupt is checked once per level, so a level already started runs to its end.
            if (Thread.currentThread().isInterrupted()) {
                return true;
            }
            // Levels beyond the number of lists share the last one, e.g. with 3 lists and 5
            // levels, levels 2 to 4 all go to list 2.
            int list = perLevel ? Math.min(iLevel, coords.length - 1) : 0;
            float lvl = levels[iLevel];
            for (int j = 0; j < ny - 1; j++) {
                for (int i = 0; i < nx - 1; i++) {
                    // v00 is the corner at (i, j), v10 the next column, v01 the next row and v11
                    // the diagonal corner.
                    float v00 = z[j][i], v10 = z[j][i + 1], v01 = z[j + 1][i], v11 = z[j + 1][i + 1];
                    int n = 0;
                    // edges: bottom (i..i+1 at j), right, top (at j+1), left
                    if ((v00 > lvl) != (v10 > lvl)) { px[n] = i + (lvl - v00) / (v10 - v00); py[n++] = j; }
                    if ((v10 > lvl) != (v11 > lvl)) { px[n] = i + 1; py[n++] = j + (lvl - v10) / (v11 - v10); }
                    if ((v01 > lvl) != (v11 > lvl)) { px[n] = i + (lvl - v01) / (v11 - v01); py[n++] = j + 1; }
                    if ((v00 > lvl) != (v01 > lvl)) { px[n] = i; py[n++] = j + (lvl - v00) / (v01 - v00); }
                    // Crossings on a cell's edges come in pairs, so n is 0, 2 or 4.
                    if (n == 2) {
                        add(list, px[0], py[0], px[1], py[1]);
                    } else if (n == 4) {
                        // saddle: pair the crossings by the value at the cell centre
                        boolean centreHigh = (v00 + v10 + v01 + v11) / 4 > lvl;
                        // With the centre on v00's side, the lines cut off corners v10 and v01
                        // (bottom with right, top with left); otherwise they cut off v00 and v11.
                        if (centreHigh == (v00 > lvl)) {
                            add(list, px[0], py[0], px[1], py[1]);
                            add(list, px[2], py[2], px[3], py[3]);
                        } else {
                            add(list, px[0], py[0], px[3], py[3]);
                            add(list, px[1], py[1], px[2], py[2]);
                        }
                    }
                }
            }
        }
        return false;
    }

    void add(int list, float x1, float y1, float x2, float y2) {
        int n = lineCount[list];
        if (n + 4 > coords[list].length) {
            coords[list] = java.util.Arrays.copyOf(coords[list], coords[list].length * 2);
        }
        // Since getScaleFac returns SCALE_FAC, f is 1 and the coordinates are stored in grid
        // units.
        float f = (float) SCALE_FAC / getScaleFac();
        coords[list][n] = x1 * f;
        coords[list][n + 1] = y1 * f;
        coords[list][n + 2] = x2 * f;
        coords[list][n + 3] = y2 * f;
        lineCount[list] = n + 4;
    }
}
