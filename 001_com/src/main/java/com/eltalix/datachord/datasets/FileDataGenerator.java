/*
 * Holds one dataset's display settings and its current view, and reads data from the dataset
 * within that view. setBounds turns a ppm view into fractional points (ptd) and clamped, ordered
 * integer points (pt) for each spectrum dimension, using dim to find the data dimension. The
 * readers (getMatrixRegion with Matrix2, Vector, VectorIntegral and getSlice) then read the
 * dataset inside pt. For 1D drawing, getLastChunk and getRowIndex count and place the rows, taking
 * them from drawList when it is non-empty and otherwise from the second dimension's point range.
 * Selection of the dataset, single rows and integrals is kept alongside and copied by clone.
 */
package com.eltalix.datachord.datasets;

import com.eltalix.datachord.math.VecMat;

import java.awt.Color;
import java.io.IOException;
import java.util.TreeSet;

/**
 * The display state of one dataset in a spectrum window: contour levels, colours, which data
 * dimension each spectrum dimension shows (dim), the rows drawn (drawList, 0-based) and the
 * current view in points. A 1D view draws rows: the points of the second spectrum dimension's
 * view (or the drawList) each give one row along the first.
 */
public class FileDataGenerator extends DataGenerator implements Cloneable {
    public String fileName;
    public String title;
    public Dataset theFile;
    public double level;
    public double clm = 1.2;
    public int nlevels = 20;
    /**
     * Only getMatrixRegion writes this, and it returns early for any chunk above 0, so the value
     * stored here is always 0.
     */
    public int mChunk = 0;
    /**
     * Entry 0 of color, lineWidth and drawOn belongs with entry 0 of the others, and entry 1 with
     * entry 1; the constructor sets drawOn[0] from bit 1 and drawOn[1] from bit 2 of the dataset's
     * posneg value.
     */
    public Color[] color = {Color.BLACK, Color.RED};
    public float[] lineWidth = {0.5f, 0.5f};
    public boolean[] drawOn = {true, false};
    /**
     * Indexed by spectrum dimension and holding a data dimension; setDim swaps entries, so a
     * permutation stays a permutation.
     */
    public int[] dim;
    /**
     * Holds absolute row points; when null or empty, rows are taken from the view instead.
     */
    public int[] drawList = null;
    /** Set by a window's "masked" subcommand; datasets hold no mask, so drawing does not change. */
    public boolean masked = false;
    boolean selected = false;
    boolean integralSelected = false;
    /**
     * Selected row indices; when empty while selected is true, isSelected(int) treats every row as
     * selected.
     */
    TreeSet<Integer> selectedElems = new TreeSet<>();

    /**
     * Starts with the identity dimension map and a view over each whole dimension, so a 512-point
     * dimension gets pt {0, 511} and ptd {0.0, 511.0}.
     */
    public FileDataGenerator(Dataset theFile) {
        this.theFile = theFile;
        fileName = theFile.fileName;
        title = theFile.getTitle();
        level = theFile.getLvl();
        drawOn[0] = (theFile.getPosneg() & 1) != 0;
        drawOn[1] = (theFile.getPosneg() & 2) != 0;
        dim = new int[theFile.nDim];
        pt = new int[theFile.nDim][2];
        ptd = new double[theFile.nDim][2];
        for (int i = 0; i < dim.length; i++) {
            dim[i] = i;
            pt[i][1] = theFile.getSize(i) - 1;
            ptd[i][1] = pt[i][1];
        }
    }

    /**
     * super.clone shares arrays, so every array and the selection set is copied here to keep the
     * clone's view and settings apart from this one; bounds(0) gives a deep copy of pt, while
     * theFile stays shared.
     */
    public Object clone() {
        try {
            FileDataGenerator c = (FileDataGenerator) super.clone();
            c.color = color.clone();
            c.lineWidth = lineWidth.clone();
            c.drawOn = drawOn.clone();
            c.dim = dim.clone();
            c.drawList = drawList == null ? null : drawList.clone();
            c.pt = bounds(0);
            c.ptd = new double[ptd.length][];
            for (int i = 0; i < ptd.length; i++) {
                c.ptd[i] = ptd[i].clone();
            }
            c.selectedElems = new TreeSet<>(selectedElems);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True while the dataset is still open under its name. */
    public boolean valid() {
        // Compares identity, so a different dataset reopened under the same name counts as not
        // valid.
        return Dataset.getFile(theFile.fileName) == theFile;
    }

    /** The fractional point (0-based) of ppm along data dimension d: pointToPPM inverted. */
    static double ppmToDPoint(Dataset theFile, int d, double ppm) {
        // Assumes a linear scale and takes its slope from points 0 and 1: if point 0 is 10.0 ppm
        // and point 1 is 9.99 ppm, then 9.5 ppm gives (9.5 - 10.0) / -0.01 = 50.0.
        double p0 = theFile.pointToPPM(d, 0);
        return (ppm - p0) / (theFile.pointToPPM(d, 1) - p0);
    }

    int size(int specDim) {
        return theFile.getSize(dim[specDim]);
    }

    /** {first point, last point} in ppm (high, low) of a spectrum dimension. */
    public double[] getMaxLimits(int iDim) {
        // A spectrum dimension the dataset doesn't have gets a fixed {1.0, 0.0} range.
        if (iDim >= dim.length) {
            return new double[]{1.0, 0.0};
        }
        return new double[]{theFile.pointToPPM(dim[iDim], 0), theFile.pointToPPM(dim[iDim], size(iDim) - 1)};
    }

    public int[] getMaxLimitsPt(int iDim) {
        return new int[]{0, iDim < dim.length ? size(iDim) - 1 : 0};
    }

    /** The ppm width of the spectral window, by which signals fold. */
    public double getFoldPPM(int iDim) {
        return theFile.getSw(dim[iDim]) / theFile.getSf(dim[iDim]);
    }

    public double getPlaneThickness(int iDim) {
        // Gives ppm per point, made positive: a fold width of 10 ppm over 1000 points gives 0.01.
        return Math.abs(getFoldPPM(iDim) / size(iDim));
    }

    /**
     * Each row of userView is converted to fractional points in ptd, which keeps the unclamped
     * values in their given order. Each value is then rounded, clamped into 0..size-1 and put in
     * ascending order in pt. For example, with 512 points, fractions -3.4 and 600.2 give pt {0,
     * 511}. Spectrum dimensions beyond userView keep their old bounds.
     */
    public DataCoordTransformer setBounds(double[][] userView) {
        for (int i = 0; i < dim.length && i < userView.length; i++) {
            ptd[i][0] = ppmToDPoint(theFile, dim[i], userView[i][0]);
            ptd[i][1] = ppmToDPoint(theFile, dim[i], userView[i][1]);
            for (int j = 0; j < 2; j++) {
                pt[i][j] = (int) Math.max(0, Math.min(size(i) - 1, Math.round(ptd[i][j])));
            }
            if (pt[i][0] > pt[i][1]) {
                int hold = pt[i][0];
                pt[i][0] = pt[i][1];
                pt[i][1] = hold;
            }
        }
        return new DataCoordTransformer(theFile, dim);
    }

    /**
     * iChunk is not used; each row is copied so callers such as Vector and getSlice can narrow the
     * copy without moving the view.
     */
    public int[][] bounds(int iChunk) {
        int[][] copy = new int[pt.length][];
        for (int i = 0; i < pt.length; i++) {
            copy[i] = pt[i].clone();
        }
        return copy;
    }

    /** Sets the point view and returns it in ppm (as userView, whose rows are replaced). */
    public double[][] setPtBounds(int[][] newPt, double[][] userView) {
        // Goes through ppm so that pt and ptd are both recomputed by setBounds, keeping the two
        // consistent.
        for (int i = 0; i < dim.length && i < newPt.length && i < userView.length; i++) {
            userView[i] = new double[]{theFile.pointToPPM(dim[i], newPt[i][0]), theFile.pointToPPM(dim[i], newPt[i][1])};
        }
        setBounds(userView);
        return userView;
    }

    /** Shows data dimension dataDim along spectrum dimension specDim (swapping with the one showing it). */
    public void setDim(int dataDim, int specDim) {
        // Whichever spectrum dimension showed dataDim takes over specDim's old data dimension: dim
        // {0,1,2} with setDim(2, 0) becomes {2,1,0}. The pt and ptd rows are not moved with it.
        for (int i = 0; i < dim.length; i++) {
            if (dim[i] == dataDim) {
                dim[i] = dim[specDim];
            }
        }
        dim[specDim] = dataDim;
    }

    public int getDim(int specDim) {
        return dim[specDim];
    }

    public void setDrawListSize(int n) {
        // The new entries are all 0, so every row draws point 0 until the entries are filled.
        drawList = new int[n];
    }

    public int getMatrixRegion(int iChunk, int mode, int[][] apt, double[] offset, StringBuffer chunkLabel) {
        // Only a single chunk, 0, exists, and only for two or more dimensions; returning 1 tells
        // the caller there is nothing more to draw.
        if (iChunk > 0 || dim.length < 2) {
            return 1;
        }
        mChunk = iChunk;
        for (int i = 0; i < apt.length && i < pt.length; i++) {
            apt[i][0] = pt[i][0];
            apt[i][1] = pt[i][1];
        }
        // The shift between the integer and fractional view starts: ptd 10.3 rounded to pt 10
        // gives an offset of -0.3.
        offset[0] = pt[0][0] - ptd[0][0];
        offset[1] = pt[1][0] - ptd[1][0];
        return 0;
    }

    /**
     * The data is read x-major into m[nx][ny] and then transposed, so z[y][x] holds rows along the
     * second dimension.
     */
    public float[][] Matrix2(int iChunk, String chunkLabel, int[][] apt) throws IOException {
        int nx = apt[0][1] - apt[0][0] + 1;
        int ny = apt[1][1] - apt[1][0] + 1;
        double[][] m = new double[nx][ny];
        theFile.readMatrix(theFile, apt, dim, m);
        float[][] z = new float[ny][nx];
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                z[j][i] = (float) m[i][j];
            }
        }
        return z;
    }

    /** The index of the last row a 1D view of the orientation draws (-1 for none). */
    public int getLastChunk(int orientation) {
        // A 1D dataset has exactly one row, index 0.
        if (dim.length < 2) {
            return 0;
        }
        if (drawList != null && drawList.length > 0) {
            return drawList.length - 1;
        }
        // Rows run along the orientation's own dimension, so they are counted along the other one:
        // pt[1] = {100, 163} gives 63, which is 64 rows.
        int other = orientation == 0 ? 1 : 0;
        return pt[other][1] - pt[other][0];
    }

    /** The point of row iRow along view dimension rowDim (0 or 1). */
    public int getRowIndex(int rowDim, int iRow) {
        if (drawList != null && drawList.length > 0) {
            return drawList[iRow];
        }
        // Any nonzero rowDim is treated as 1; the row is its offset from the view start.
        return pt[rowDim == 0 ? 0 : 1][0] + iRow;
    }

    /** Reads row iRow of the 1D view into v; false when there is no such row. */
    public boolean Vector(VecMat v, int iRow) throws IOException {
        // Always uses orientation 0, so rows lie along the first spectrum dimension.
        if (iRow < 0 || iRow > getLastChunk(0)) {
            return false;
        }
        int[][] rowPt = bounds(0);
        if (dim.length > 1) {
            int p = getRowIndex(1, iRow);
            // The second dimension is narrowed to the row's single point; any higher dimensions
            // keep their view ranges as they are passed to readVector.
            rowPt[1][0] = rowPt[1][1] = p;
        }
        v.resize(rowPt[0][1] - rowPt[0][0] + 1, false);
        theFile.readVector(rowPt, dim, v, false);
        return true;
    }

    /**
     * Reads row iRow and replaces it by its running integral within each region (start/end pairs
     * in ppm), less a baseline from the region's start to end offsets; points outside the regions
     * become Double.MAX_VALUE. With no regions the whole row is integrated.
     */
    public void VectorIntegral(VecMat v, int iRow, double[] ppmRegions, double[] offsets) throws IOException {
        // For example, a region over points 2..4 with offsets 1 and 3 and values 5, 5, 5 has
        // baselines 1, 2 and 3, giving running sums 4, 7 and 9.
        if (!Vector(v, iRow)) {
            return;
        }
        double[] vec = v.vec;
        double[] out = new double[v.size];
        java.util.Arrays.fill(out, Double.MAX_VALUE);
        int nRegions = ppmRegions.length / 2;
        // Runs once even with no regions, so p1..p2 then covers the whole row with a zero
        // baseline.
        for (int r = 0; r < Math.max(nRegions, 1); r++) {
            int p1 = 0;
            int p2 = v.size - 1;
            double o1 = 0.0, o2 = 0.0;
            if (nRegions > 0) {
                // v starts at the view's first point, so region points are shifted by pt[0][0] to
                // index into it.
                double a = ppmToDPoint(theFile, dim[0], ppmRegions[2 * r]) - pt[0][0];
                double b = ppmToDPoint(theFile, dim[0], ppmRegions[2 * r + 1]) - pt[0][0];
                p1 = (int) Math.max(0, Math.round(Math.min(a, b)));
                p2 = (int) Math.min(v.size - 1, Math.round(Math.max(a, b)));
                o1 = offsets[2 * r];
                o2 = offsets[2 * r + 1];
            }
            double sum = 0.0;
            for (int i = p1; i <= p2; i++) {
                // A one-point region would divide by zero, so it uses o1 as its baseline.
                double base = p2 == p1 ? o1 : o1 + (o2 - o1) * (i - p1) / (p2 - p1);
                sum += vec[i] - base;
                out[i] = sum;
            }
        }
        System.arraycopy(out, 0, vec, 0, v.size);
    }

    /** Reads into v the slice along spectrum dimension iDim through the point (x, y) in ppm. */
    public void getSlice(VecMat v, int iDim, double x, double y) throws IOException {
        int[][] slicePt = bounds(0);
        int[] sliceDim = dim.clone();
        int other = iDim == 0 ? 1 : 0;
        // A slice along dimension 0 is fixed at y and any other slice at x; the point is rounded
        // and clamped into the dimension.
        int p = (int) Math.round(ppmToDPoint(theFile, dim[other], iDim == 0 ? y : x));
        p = Math.max(0, Math.min(size(other) - 1, p));
        slicePt[other][0] = slicePt[other][1] = p;
        // The vector's length comes from row 0, so the sliced dimension is swapped into position 0
        // of both the bounds and the dimension map.
        if (iDim != 0) {
            int[] hold = slicePt[0];
            slicePt[0] = slicePt[iDim];
            slicePt[iDim] = hold;
            sliceDim[0] = dim[iDim];
            sliceDim[iDim] = dim[0];
        }
        v.resize(slicePt[0][1] - slicePt[0][0] + 1, false);
        theFile.readVector(slicePt, sliceDim, v, false);
    }

    public int[] getPoint(int iDim) {
        return pt[iDim].clone();
    }

    public double[] getPointD(int iDim) {
        return ptd[iDim].clone();
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSelected(int iRow) {
        // A selected dataset with no chosen rows counts every row as selected.
        return selected && (selectedElems.isEmpty() || selectedElems.contains(iRow));
    }

    public int[] getSelected() {
        // In ascending order, because the set is a TreeSet.
        return selectedElems.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Deselecting also forgets the selected rows. */
    public void setSelected(boolean value) {
        selected = value;
        if (!value) {
            selectedElems.clear();
        }
    }

    public void setSelectedElem(int iRow) {
        selectedElems.add(iRow);
    }

    public boolean getIntegralSelected() {
        return integralSelected;
    }

    public void setIntegralSelected(boolean value) {
        integralSelected = value;
    }
}
