/*
 * Holds the display state of one spectrum window: the visible range per axis in userView, an
 * eight-entry zoom history, groups of view, color, font, slice, integral and graph settings, the
 * selected peaks and regions, and spectrumObjects, a list of attached dataset generators and peak
 * display parameters. Datasets enter through addObject, which registers this instance as their
 * observer and, when the list was empty, sizes userView and the slice arrays and names the graph
 * axes. The dataset callbacks then mark the window changed and redraw through the linked
 * SpectrumShape. Navigation calls such as zoom, move, expand, full and userView edit userView and
 * then push it to the generators, and updateUserView also recomputes the fractional x range in
 * fLimits. Most per-dataset setters and getters share one lookup: a null name reaches every
 * generator (getters read the first), and a name reaches the first generator with that file name.
 */
package com.eltalix.datachord.cvspectra;

import com.eltalix.datachord.cvspectra.draw.SpectrumDraw;
import com.eltalix.datachord.datasets.DataCoordTransformer;
import com.eltalix.datachord.datasets.DataGenerator;
import com.eltalix.datachord.datasets.Dataset;
import com.eltalix.datachord.datasets.DatasetListener;
import com.eltalix.datachord.datasets.FileDataGenerator;
import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.datasets.peaks.PeakOrMulti;
import com.eltalix.datachord.graphing.Graph;
import com.eltalix.datachord.spectra.Region;

import java.awt.Color;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Observes its datasets so that edits, renames and removals of any attached dataset reach this
 * window; each instance is built around one Graph and reads and writes that graph's activeView,
 * axis names, labels and cross-hairs.
 */
public class SpectrumParameters implements DatasetListener {
    public static boolean drawScroller = false;
    public static boolean scrollerEnabled = true;
    /**
     * When true, the dataset callbacks and removeDataset print which of them asked for the redraw
     * to standard output.
     */
    boolean debugDrawing = false;
    /**
     * The x view as fractions of the full x range: updateUserView and userView fill row 0 so that
     * the first max limit maps to 0 and the second to 1. Only this one row exists, so only axis 0
     * is tracked.
     */
    double fLimits[][] = new double[1][2];

    public AxisMode getAxisMode() {
        return axisMode;
    }

    /**
     * Returns the live set, not a copy; newInstance hands the same set to each copy it makes, so a
     * change made through any of them shows in all.
     */
    public CopyOnWriteArraySet<PeakOrMulti> getSelectedPeaks() {
        return selectedPeaks;
    }

    /**
     * These getters read straight through to the parameter groups, so after newInstance replaces
     * viewPar, slicePar or integralPar they report the new group's values.
     */
    public boolean isRotated() {
        return viewPar.rotated;
    }

    public double getxOffset() {
        return viewPar.xOffset;
    }

    public double getyOffset() {
        return viewPar.yOffset;
    }

    public double getxShear() {
        return viewPar.xShear;
    }

    public double getyShear() {
        return viewPar.yShear;
    }

    public double getDeltaOffset() {
        return viewPar.deltaOffset;
    }

    public int getPhaseAxis() {
        return slicePar.phaseAxis;
    }

    public boolean isDrawRegions() {
        return viewPar.drawRegions;
    }

    public boolean isDrawTitles() {
        return viewPar.drawTitles;
    }

    public String getSpectrumName() {
        return spectrumName;
    }

    public boolean isShowIntegrals() {
        return integralPar.showIntegrals;
    }

    public double getIntegralScale() {
        return integralPar.integralScale;
    }

    public double getIntegralNorm() {
        return integralPar.integralNorm;
    }

    public double getIntegralOffset() {
        return integralPar.integralOffset;
    }

    public boolean isDcOffset() {
        return viewPar.dcOffset;
    }

    /**
     * Set to true by datasetModified, datasetRenamed and removeDataset; only changed(boolean) sets
     * it back to false.
     */
    public boolean isChanged() {
        return changed;
    }

    public boolean isDrawLinks() {
        return drawLinks;
    }

    /**
     * Unit used for the axes; each constant keeps the lower-case name that is appended to axis
     * labels. PT, HZ and TIME override transform to rewrite graph.activeView in place through the
     * matching DataCoordTransformer method.
     */
    public enum AxisMode {
        PT("pt") {
            // Converts both ends of the x range, and the y range only when disDim is above 1, so a
            // display of fewer dimensions keeps its y values as they were; returning true marks
            // that a conversion happened.
            public boolean transform(SpectrumDraw s, Graph graph, DataCoordTransformer dataCoordTransformer, SpectrumViewParameters viewPar) {
                graph.activeView[0][0] = dataCoordTransformer.transformToPt(0, graph.activeView[0][0]);
                graph.activeView[0][1] = dataCoordTransformer.transformToPt(0, graph.activeView[0][1]);
                if (viewPar.disDim > 1) {
                    graph.activeView[1][0] = dataCoordTransformer.transformToPt(1, graph.activeView[1][0]);
                    graph.activeView[1][1] = dataCoordTransformer.transformToPt(1, graph.activeView[1][1]);
                }
                return true;
            }
        },
        HZ("hz") {
            // Same steps as PT, with each bound passed through the Hz conversion for its axis.
            public boolean transform(SpectrumDraw s, Graph graph, DataCoordTransformer dataCoordTransformer, SpectrumViewParameters viewPar) {
                graph.activeView[0][0] = dataCoordTransformer.transformToHz(0, graph.activeView[0][0]);
                graph.activeView[0][1] = dataCoordTransformer.transformToHz(0, graph.activeView[0][1]);
                if (viewPar.disDim > 1) {
                    graph.activeView[1][0] = dataCoordTransformer.transformToHz(1, graph.activeView[1][0]);
                    graph.activeView[1][1] = dataCoordTransformer.transformToHz(1, graph.activeView[1][1]);
                }
                return true;
            }
        },
        /**
         * PPM has no body, so it keeps the default transform, which leaves the view unchanged and
         * returns false.
         */
        PPM("ppm"),
        TIME("time") {
            // Same steps as PT, with each bound passed through the time conversion for its axis.
            public boolean transform(SpectrumDraw s, Graph graph, DataCoordTransformer dataCoordTransformer, SpectrumViewParameters viewPar) {
                graph.activeView[0][0] = dataCoordTransformer.transformToTime(0, graph.activeView[0][0]);
                graph.activeView[0][1] = dataCoordTransformer.transformToTime(0, graph.activeView[0][1]);
                if (viewPar.disDim > 1) {
                    graph.activeView[1][0] = dataCoordTransformer.transformToTime(1, graph.activeView[1][0]);
                    graph.activeView[1][1] = dataCoordTransformer.transformToTime(1, graph.activeView[1][1]);
                }
                return true;
            }
        };
        final String modeName;

        private AxisMode(String modeName) {
            this.modeName = modeName;
        }

        public boolean transform(SpectrumDraw s, Graph graph, DataCoordTransformer dataCoordTransformer, SpectrumViewParameters viewPar) {
            return false;
        }

        String getModeName() {
            return modeName;
        }
    }
    /**
     * Replaced through setAxisModeByName; addObject, updateAxes and updateLabels put its mode name
     * in parentheses at the end of each axis label.
     */
    AxisMode axisMode = AxisMode.PPM;
    /**
     * Set by updateUserView to the transformer that setBounds returns for the first
     * FileDataGenerator in the list. It stays null until a dataset is attached, keeps its old
     * value when no generator is left, and newInstance shares it with the copy.
     */
    public DataCoordTransformer dataCoordTransformer = null;
    /**
     * Axis indexes used as columns of the zoom history stacks and for the tic-delta accessors.
     */
    static final int X = 0;
    static final int Y = 1;
    /**
     * Raw table from window name to instance, read by get, listWindows and setActiveWindow; this
     * class never puts entries into it.
     */
    public static Hashtable windowTable = new Hashtable();
    /**
     * Replaced by every constructor call, newInstance included, and by setActiveWindow when the
     * name is known.
     */
    static SpectrumParameters activeSpectrum = null;
    /**
     * Display names indexed by the COLOR_BY constants below; each position in the array matches
     * the constant of the same name.
     */
    static final String[] peakColorTypes = {"Plane",
        "Assigned",
        "Error",
        "Status"};
    static final int COLOR_BY_PLANE = 0;
    static final int COLOR_BY_ASSIGNED = 1;
    static final int COLOR_BY_ERROR = 2;
    static final int COLOR_BY_STATUS = 3;
    /**
     * Display names indexed by the LABEL constants below, position for position.
     */
    static final String[] peakLabelTypes = {"Number",
        "Label",
        "Residue",
        "Atom",
        "Cluster",
        "User",
        "Comment",
        "Summary"};
    static final int LABEL_NUMBER = 0;
    static final int LABEL_LABEL = 1;
    static final int LABEL_RESIDUE = 2;
    static final int LABEL_ATOM = 3;
    static final int LABEL_CLUSTER = 4;
    static final int LABEL_USER = 5;
    static final int LABEL_COMMENT = 6;
    static final int LABEL_SUMMARY = 7;
    /**
     * Display names indexed by the DISPLAY constants below, position for position.
     */
    static final String[] peakDisTypes = {"Peak",
        "Simulated",
        "Label",
        "None"};
    static final int DISPLAY_PEAK = 0;
    static final int DISPLAY_SIMULATED = 1;
    static final int DISPLAY_LABEL = 2;
    static final int DISPLAY_NONE = 3;
    static final String[] modeTypes = {"Live",
        "Record",
        "Play"};
    static final String[] disDimTypes = {"1Dx",
        "1Dy",
        "2D",
        "Stack"};
    static final String[] winPeakTypes = {"Off",
        "Expand",
        "ExpandFix",
        "Plane"};
    /**
     * Ring buffers of saved views used by expand: ulstk holds the userView[..][0] values of x and
     * y and uustk the userView[..][1] values. stkpt is the next slot to write and stknum is how
     * many saved views can still be popped, capped at the buffer length of eight.
     */
    private double[][] ulstk;
    private double[][] uustk;
    private int stknum;
    private int stkpt;
    /**
     * Optional bounds set by the user for axes 0 and 1, each row stored largest first; while null,
     * or while a row is null, getMaxLimits uses only the datasets for that axis.
     */
    private double userMaxLimits[][] = (double[][]) null;
    /**
     * Visible range per axis, one two-value row per dimension; the constructor makes it 2 by 2,
     * and addObject resizes it to the first dataset's dimension count.
     */
    private double userView[][] = (double[][]) null;
    private String spectrumName = null;
    /**
     * Kept here so getCursor answers even when no SpectrumShape is linked; setCursor also passes
     * it on to the shape's component.
     */
    Cursor cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    Graph graph = null;
    boolean refreshCrossHairs = true;
    CopyOnWriteArraySet<PeakOrMulti> selectedPeaks = null;
    /**
     * Kept in the order set by a Region instance used as comparator; getRegionAsArray and
     * getOffsetsAsArray walk it in that order.
     */
    public TreeSet<Region> regions = new TreeSet(new Region());
    /**
     * Holds FileDataGenerator and PeakDisplayParameters entries in insertion order, and that order
     * matters, because many lookups below use the first dataset generator found.
     */
    public ArrayList spectrumObjects = new ArrayList(); // contour par, dataset, peak par;
    /**
     * Each group is replaced as a whole by newInstance with a copy made by that group's own
     * newInstance.
     */
    public SpectrumViewParameters viewPar = new SpectrumViewParameters();
    public SpectrumIntegralParameters integralPar = new SpectrumIntegralParameters();
    public SpectrumColorParameters colorPar = new SpectrumColorParameters();
    public SpectrumSliceParameters slicePar = new SpectrumSliceParameters();
    public SpectrumFontParameters fontPar = new SpectrumFontParameters();
    public SpectrumGraphParameters graphPar = new SpectrumGraphParameters();
    boolean drawLinks = false;
    private boolean changed = false;
    boolean useThread = true;
    boolean autoClear = true;

    /**
     * These accessors read and write straight through to viewPar, colorPar and graphPar without
     * checking values or asking for a redraw.
     */
    public int getCalDelta() {
        return viewPar.calDelta;
    }

    public void setCalDelta(int calDelta) {
        this.viewPar.calDelta = calDelta;
    }

    public double getScale1D() {
        return viewPar.scale1D;
    }

    public void setScale1D(double scale1D) {
        this.viewPar.scale1D = scale1D;
    }

    public int getMaxVecLen() {
        return viewPar.maxVecLen;
    }

    public void setMaxVecLen(int maxVecLen) {
        this.viewPar.maxVecLen = maxVecLen;
    }

    public double getLevel() {
        return viewPar.level;
    }

    public void setLevel(double level) {
        this.viewPar.level = level;
    }

    public Color getRegionColor() {
        return colorPar.regionColor;
    }

    public void setRegionColor(Color regionColor) {
        this.colorPar.regionColor = regionColor;
    }

    public Color getColorOn() {
        return colorPar.colorOn;
    }

    public void setColorOn(Color colorOn) {
        this.colorPar.colorOn = colorOn;
    }

    public Color getColorOff() {
        return colorPar.colorOff;
    }

    public void setColorOff(Color colorOff) {
        this.colorPar.colorOff = colorOff;
    }

    public Color getBgcolor() {
        return colorPar.bgcolor;
    }

    public void setBgcolor(Color bgcolor) {
        this.colorPar.bgcolor = bgcolor;
    }

    public Color getAxisColor() {
        return graphPar.axisColor;
    }

    public void setAxisColor(Color axisColor) {
        this.graphPar.axisColor = axisColor;
    }
    
    /**
     * clone copies only the outer array, so the returned rows are the live userView rows and
     * writing into them changes the view.
     */
    public double[][] getUserView() {
        return userView.clone();
    }

    /**
     * Starts with a default view of 0 to 30 on x and 0 to 200 on y, and gives the graph a new
     * activeView array with the same values, so every new instance resets the view of the graph it
     * is given. It also makes itself the active spectrum and sets up an eight-entry zoom history
     * and an empty peak selection.
     */
    public SpectrumParameters(Graph graph) {
        activeSpectrum = this;
        this.graph = graph;
        userView = new double[2][2];
        userView[0][0] = 0.0;
        userView[0][1] = 30.0;
        userView[1][0] = 0.0;
        userView[1][1] = 200.0;
        graph.activeView = new double[2][2];
        graph.activeView[0][0] = 0.0;
        graph.activeView[0][1] = 30.0;
        graph.activeView[1][0] = 0.0;
        graph.activeView[1][1] = 200.0;
        ulstk = new double[8][2];
        uustk = new double[8][2];

        stkpt = 0;
        stknum = 0;
        selectedPeaks = new CopyOnWriteArraySet<PeakOrMulti>();
    }

    /** Copies the inner rows too, so the copy does not share them; a null row stays null. */
    private static double[][] cloneRows(double[][] source) {
        // A null source throws NullPointerException here, which is why newInstance checks
        // userMaxLimits for null before calling.
        double[][] copy = source.clone();
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] != null) {
                copy[i] = copy[i].clone();
            }
        }
        return copy;
    }

    /**
     * Builds a copy on the same Graph: each parameter group and userView, fLimits and
     * userMaxLimits get their own storage, while dataCoordTransformer and the selected-peaks set
     * stay shared with the source. Only peak display parameters and file generators are carried
     * over from spectrumObjects; entries of any other type are left out.
     */
    public static SpectrumParameters newInstance(SpectrumParameters specPar) {

        // Since the copy gets the source's graph, its constructor also replaces that graph's
        // activeView with the default ranges and makes the copy the active spectrum.
        SpectrumParameters newPar = new SpectrumParameters(specPar.getGraph());
        newPar.viewPar = SpectrumViewParameters.newInstance(specPar.viewPar);
        newPar.integralPar = SpectrumIntegralParameters.newInstance(specPar.integralPar);
        newPar.slicePar = SpectrumSliceParameters.newInstance(specPar.slicePar);
        newPar.colorPar = SpectrumColorParameters.newInstance(specPar.colorPar);
        newPar.fontPar = SpectrumFontParameters.newInstance(specPar.fontPar);
        newPar.graphPar = SpectrumGraphParameters.newInstance(specPar.graphPar);
        newPar.dataCoordTransformer = specPar.dataCoordTransformer;
        // The rows of userView and fLimits are copied too, so neither is shared with the source
        // instance.
        newPar.userView = cloneRows(specPar.userView);
        newPar.axisMode = specPar.axisMode;
        newPar.spectrumName = specPar.spectrumName;
        newPar.refreshCrossHairs = specPar.refreshCrossHairs;
        // Shared, not copied: selecting peaks through either instance changes both.
        newPar.selectedPeaks = specPar.selectedPeaks;
        // A new set that holds the same Region objects, so editing a region in one instance shows
        // in the other.
        newPar.regions = new TreeSet<Region>();
        newPar.regions.addAll(specPar.regions);
        newPar.spectrumObjects = new ArrayList();
        newPar.fLimits = cloneRows(specPar.fLimits);
        // The copy keeps null userMaxLimits when the source has none, so its getMaxLimits also
        // uses only the datasets.
        if (specPar.userMaxLimits != null) {
            newPar.userMaxLimits = cloneRows(specPar.userMaxLimits);
        }

        // Entries are added straight to the list rather than through addObject, so the copy is not
        // registered as observer of their datasets and the first-dataset setup is not repeated.
        for (Object object : specPar.spectrumObjects) {
            if (object instanceof PeakDisplayParameters) {
                PeakDisplayParameters peakPar = PeakDisplayParameters.newInstance((PeakDisplayParameters) object);
                newPar.spectrumObjects.add(peakPar);
            } else if (object instanceof FileDataGenerator) {
                FileDataGenerator fdGen = (FileDataGenerator) object;
                // clone returns Object, hence the cast back to FileDataGenerator before the copy
                // is added.
                newPar.spectrumObjects.add((FileDataGenerator) fdGen.clone());
            }
        }
        return newPar;
    }

    public Graph getGraph() {
        return this.graph;
    }

    /**
     * clone copies only the outer array; the rows are still shared with viewPar.border.
     */
    public int[][] getBorder() {
        return viewPar.border.clone();
    }

    /**
     * Called by an observed dataset after it changes; marks the window changed and redraws at once
     * through repaint.
     */
    public void datasetModified(Dataset dataset) {
        changed = true;
        if (debugDrawing) {
            System.out.println("repaint from datasetModified");
        }
        repaint();
    }

    /**
     * Drops each generator of the dataset and unregisters this instance; unlike the other two
     * callbacks it does not redraw.
     */
    public void datasetRemoved(Dataset dataset) {
        removeDataset(dataset);
    }

    /**
     * Only generators whose theFile is this same dataset object, compared by identity, take its
     * new fileName, so the name lookups below keep finding the renamed dataset.
     */
    public void datasetRenamed(Dataset dataset) {
        for (Object object : spectrumObjects) {
            if (object instanceof FileDataGenerator) {
                FileDataGenerator fdG = (FileDataGenerator) object;
                if ((fdG != null) && (fdG.theFile != null) && (fdG.theFile == dataset)) {
                    fdG.fileName = fdG.theFile.fileName;
                }
            }
        }
        changed = true;
        if (debugDrawing) {
            System.out.println("repaint from datasetRenamed");
        }
        repaint();
    }

    /**
     * Cuts only the observer links; the generators stay in spectrumObjects and keep their
     * settings.
     */
    public void removeListeners() {
        for (Object object : spectrumObjects) {
            if (object instanceof FileDataGenerator) {
                FileDataGenerator fdG = (FileDataGenerator) object;
                if ((fdG != null) && (fdG.theFile != null)) {
                    fdG.theFile.removeObserver(this);
                }
            }
        }
    }

    public String getName() {
        return spectrumName;
    }

    /**
     * Returns null for an unknown name; the cast expects every value in the table to be a
     * SpectrumParameters.
     */
    public static SpectrumParameters get(String name) {
        return (SpectrumParameters) windowTable.get(name);
    }

    /**
     * Each name is followed by a space, so a non-empty result ends with one and an empty table
     * gives an empty string; the order is whatever the Hashtable enumerates, not sorted.
     */
    public static String listWindows() {
        StringBuffer result = new StringBuffer();
        String sep = " ";
        for (Enumeration e = windowTable.keys(); e.hasMoreElements();) {
            result.append((String) e.nextElement() + sep);
        }
        return result.toString();

    }

    /**
     * An unknown name returns null and leaves the active spectrum as it was.
     */
    public static SpectrumParameters setActiveWindow(String name) {
        SpectrumParameters spec;
        spec = (SpectrumParameters) windowTable.get(name);
        if (spec == null) {
            return null;
        } else {
            activeSpectrum = spec;
            return activeSpectrum;
        }
    }

    /**
     * Writes the same field as setBgcolor and does not redraw.
     */
    public void setBackground(Color newColor) {
        colorPar.bgcolor = newColor;
    }

    public Color getBackground() {
        return colorPar.bgcolor;
    }

    /**
     * When the graph has no linked SpectrumShape, only the stored cursor changes.
     */
    public void setCursor(Cursor newCursor) {
        this.cursor = newCursor;
        if (shape() != null) {
            shape().getComponent().setCursor(newCursor);
        }
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    /**
     * Synchronized like the other methods that walk spectrumObjects. A FileDataGenerator also
     * registers this instance as observer of its dataset and then pushes the current view to all
     * generators through updateUserView. Display setup runs only when the list was empty, because
     * nPresent counts every kind of entry: a dataset added after peak parameters skips it.
     */
    public synchronized void addObject(Object newObject) {
        // Skip objects that are already present
        for (Object currentObject : spectrumObjects) {
            if (currentObject == newObject) {
                return;
            }
        }
        int i, nPresent = spectrumObjects.size();
        double limits[];
        Dataset theFile;

        spectrumObjects.add(newObject);
        if (newObject instanceof FileDataGenerator) {
            theFile = ((FileDataGenerator) newObject).theFile;
            // theFile is used without a null check, so a generator must already carry its dataset
            // when it is added.
            theFile.addObserver(this);
            if (nPresent == 0) {
                // Below two dimensions a 2-row view is still made so the y row can hold intensity
                // bounds; that row stays 0 to 0 because the loop below fills only row 0, and
                // disDim 0 makes zoom, move, expand and full change only x.
                if (theFile.nDim < 2) {
                    userView = new double[2][2];
                    graph.setAxisName(1, "Intensity");
                    graph.setAxisLabel(1, "Intensity");
                    viewPar.mode2D = false;
                    viewPar.rotated = false;
                    viewPar.disDim = 0;
                } else {
                    // One row per data dimension; rows after the first two are filled below with a
                    // single value.
                    userView = new double[theFile.nDim][2];
                    viewPar.mode2D = true;
                    viewPar.disDim = 2;
                }

                // The slice arrays get one entry per data dimension, each offset starting at 0.5.
                slicePar.drawSlice = new boolean[theFile.nDim];
                slicePar.slicePos = new double[theFile.nDim];
                slicePar.sliceOffset = new double[theFile.nDim];

                for (i = 0; i < theFile.nDim; i++) {
                    slicePar.sliceOffset[i] = 0.5;
                    limits = getMaxLimits(i);
                    // Fill remaining dimensions with single planes
                    if (i < 2) {
                        userView[i][0] = limits[0];
                        userView[i][1] = limits[1];
                    } else {
                        // A higher dimension shows one plane at the midpoint of its limits: limits
                        // 10 and 2 set both ends to 6.0.
                        userView[i][0] = userView[i][1]
                                = (limits[0] + limits[1]) / 2.0;
                    }
                    // Each axis is named after the dataset's label for that dimension, and its
                    // label is the dataset's display label followed by the axis mode name in
                    // parentheses.
                    graph.setAxisName(i, theFile.label[i]);
                    String label = theFile.getDlabel(i) + " (" + getAxisModeName() + ")";
                    graph.setAxisLabel(i, label);
                }
                // Vector data turns off mode2D but keeps disDim at 2.
                if (theFile.vecMat != null) {
                    viewPar.mode2D = false;
                }
                // A dataset with one real dimension gets the 1D intensity setup even when nDim is
                // larger, which overrides the axis-1 name and label set in the loop; userView
                // keeps all its rows.
                if (theFile.rdims == 1) {
                    graph.setAxisName(1, "Intensity");
                    graph.setAxisLabel(1, "Intensity");
                    viewPar.mode2D = false;
                    viewPar.rotated = false;
                    viewPar.disDim = 0;
                }

            }
            // Runs for every FileDataGenerator added, not only the first, so each new dataset
            // receives the current view.
            updateUserView();
        }
    }

    /**
     * Decoded anew on each call as a 10-point Arial font; the three font getters below fall back
     * to it when their field is null.
     */
    public java.awt.Font getFont() {
        return java.awt.Font.decode("Arial 10");
    }

    public void setPeakFont(java.awt.Font font) {
        this.fontPar.peakFont = font;
    }

    public java.awt.Font getPeakFont() {
        if (this.fontPar.peakFont == null) {
            return this.getFont();
        }
        return fontPar.peakFont;
    }

    /**
     * Unlike the peak and coord fonts, the label font is also passed to the graph's axes at once.
     */
    public void setLabelFont(java.awt.Font font) {
        this.fontPar.labelFont = font;
        graph.setAxisFonts(font);
    }

    public java.awt.Font getLabelFont() {
        if (this.fontPar.labelFont == null) {
            return this.getFont();
        }
        return fontPar.labelFont;
    }

    public void setCoordFont(java.awt.Font font) {
        this.fontPar.coordFont = font;
    }

    public java.awt.Font getCoordFont() {
        if (this.fontPar.coordFont == null) {
            return this.getFont();
        }
        return fontPar.coordFont;
    }

    /**
     * Maps x to 0, y to 1, z to 2, and both a and z2 to 3. Any other name, upper-case ones
     * included, falls back to 0 instead of failing, and a null name throws NullPointerException.
     */
    public static int parseAxis(String aname) {
        if (aname.equals("x")) {
            return 0;
        }
        if (aname.equals("y")) {
            return 1;
        }
        if (aname.equals("z")) {
            return 2;
        }
        if (aname.equals("a")) {
            return 3;
        }
        if (aname.equals("z2")) {
            return 3;
        }
        return 0;
    }

    /**
     * Walks backwards so a removal does not shift the entries still to be visited. A
     * RuntimeException during the walk is caught and dropped, the finally block still unregisters
     * this instance, and changed is set either way; no redraw is requested here.
     */
    void removeDataset(Dataset dataset) {
        try {
            for (int i = spectrumObjects.size() - 1; i >= 0; i--) {
                Object object = spectrumObjects.get(i);
                if (object instanceof FileDataGenerator) {
                    FileDataGenerator fileDataGenerator = (FileDataGenerator) object;
                    if ((fileDataGenerator != null) && (fileDataGenerator.theFile == dataset)) {
                        spectrumObjects.remove(i);
                    }
                }
            }
        } catch (RuntimeException e) {
        } finally {
            dataset.removeObserver(this);
        }
        changed = true;
        if (debugDrawing) {
            System.out.println("repaint from removeDataset");
        }
    }

    /**
     * Drops generators whose valid() is false, and peak display parameters whose peak list is null
     * or not valid, blanking such an entry's peak list name before removing it; the backward walk
     * keeps the remaining indexes stable.
     */
    public void purge() {
        for (int i = spectrumObjects.size() - 1; i >= 0; i--) {
            Object object = spectrumObjects.get(i);
            if (object instanceof FileDataGenerator) {
                if (!((FileDataGenerator) object).valid()) {
                    spectrumObjects.remove(i);
                }
            } else if (object instanceof PeakDisplayParameters) {
                PeakDisplayParameters pdPar = (PeakDisplayParameters) object;
                if ((pdPar.getPeakList() == null) || !pdPar.getPeakList().valid()) {
                    pdPar.setPeakListName("");
                    spectrumObjects.remove(i);
                }
            }
        }
    }

    /**
     * Puts the answer into the interpreter's result instead of returning it. In integral mode each
     * integral-selected dataset adds its name; otherwise each selected dataset adds a sublist of
     * its name and selected element numbers, such as {specA 0 2}.
     */
    public synchronized void getSelectedDatasets(Interp interp, boolean integralMode) throws TclException {
        TclObject list = TclList.newInstance();
        for (Object object : spectrumObjects) {
            if (object instanceof FileDataGenerator) {
                FileDataGenerator fdGen = (FileDataGenerator) object;
                if (integralMode) {
                    if (fdGen.getIntegralSelected()) {
                        TclList.append(interp, list, TclString.newInstance(fdGen.fileName));
                    }
                } else if (fdGen.isSelected()) {
                    int[] selectedElems = fdGen.getSelected();
                    TclObject dList = TclList.newInstance();
                    TclList.append(interp, dList, TclString.newInstance(fdGen.fileName));
                    for (int i = 0; i < selectedElems.length; i++) {
                        TclList.append(interp, dList, TclInteger.newInstance(selectedElems[i]));
                    }
                    TclList.append(interp, list, dList);
                }
            }
        }
        interp.setResult(list);
    }

    /**
     * Arguments from Argv[start] on are Tcl lists whose first element is a dataset name; outside
     * integral mode the rest are element numbers to select. Without append every generator is
     * first cleared for the current mode. The first argument naming a generator is used, and an
     * element that is not an integer throws TclException.
     */
    public synchronized void selectDatasets(Interp interp, TclObject[] Argv, int start, boolean append, boolean integralMode) throws TclException {
        for (Object object : spectrumObjects) {
            if (object instanceof FileDataGenerator) {

                FileDataGenerator fdGen = (FileDataGenerator) object;
                if (!append) {
                    if (integralMode) {
                        fdGen.setIntegralSelected(false);
                    } else {
                        fdGen.setSelected(false);
                    }
                }
                String fileName = fdGen.fileName;
                for (int j = start; j < Argv.length; j++) {
                    TclObject[] datasetElems = TclList.getElements(interp, Argv[j]);
                    if (datasetElems[0].toString().equals(fileName)) {
                        if (integralMode) {
                            fdGen.setIntegralSelected(true);
                            break;
                        }
                        for (int k = 1; k < datasetElems.length; k++) {
                            fdGen.setSelectedElem(TclInteger.get(interp, datasetElems[k]));
                        }
                        fdGen.setSelected(true);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Toggles rather than adds, so a peak listed twice in one call is added and then removed
     * again. Without append the set is cleared first, even when peaks is null, so selectPeak(null,
     * false) clears the selection; null peaks, invalid ones and those with negative status are
     * skipped.
     */
    public void selectPeak(PeakOrMulti peaks[], boolean append) {
        synchronized (selectedPeaks) {
            int i;
            if (!append) {
                selectedPeaks.clear();
            }
            if (peaks == null) {
                return;
            }
            for (i = 0; i < peaks.length; i++) {
                if ((peaks[i] != null) && peaks[i].isValid() && (peaks[i].getStatus() >= 0)) {
                    if (selectedPeaks.contains(peaks[i])) {
                        selectedPeaks.remove(peaks[i]);
                    } else {
                        selectedPeaks.add(peaks[i]);
                    }
                }
            }
        }
    }

    /**
     * Only axes 0 and 1 are kept; any other index is ignored without notice. Values are stored
     * largest first whatever the order passed, so (2, 10) and (10, 2) both store 10 then 2, and
     * the other axis's row stays null until it is set.
     */
    public void setMaxLimits(int iDim, double v0, double v1) {

        if ((iDim < 0) || (iDim >= 2)) {
            return;
        }

        if (userMaxLimits == null) {
            userMaxLimits = new double[2][];
        }
        if (userMaxLimits[iDim] == null) {
            userMaxLimits[iDim] = new double[2];
        }
        if (v0 > v1) {
            userMaxLimits[iDim][0] = v0;
            userMaxLimits[iDim][1] = v1;
        } else {
            userMaxLimits[iDim][0] = v1;
            userMaxLimits[iDim][1] = v0;
        }

    }

    /**
     * Only index 0 exists; the live row is returned, not a copy.
     */
    public double[] getFLimits(int iDim) {
        return fLimits[iDim];
    }

    public void resetMaxLimits() {
        userMaxLimits = (double[][]) null;
    }

    /**
     * Returns a new array each call, so callers may keep or change it. The first value is the
     * largest first value among the user limits and every generator, the second the smallest
     * second value; the 1e10 starting values fall away with the first generator. User limits are
     * read only for axes 0 and 1, and with nothing to read the result is 1.0 and 0.0.
     */
    public synchronized double[] getMaxLimits(int iDim) {
        double extremeLimits[] = {-1.0E10, 1.0E10};
        boolean gotLimit = false;

        if ((iDim < 2) && (userMaxLimits != null) && (userMaxLimits[iDim] != null)) {
            extremeLimits[0] = userMaxLimits[iDim][0];
            extremeLimits[1] = userMaxLimits[iDim][1];
            gotLimit = true;
        }
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                double[] limit = ((FileDataGenerator) object).getMaxLimits(iDim);
                if (limit[0] > extremeLimits[0]) {
                    extremeLimits[0] = limit[0];
                }
                if (limit[1] < extremeLimits[1]) {
                    extremeLimits[1] = limit[1];
                }
                gotLimit = true;
            }
        }
        if (!gotLimit) {
            extremeLimits[0] = 1.0;
            extremeLimits[1] = 0.0;
        }
        return extremeLimits;
    }

    /**
     * Uses only the first dataset generator in the list; with none attached the amount is 1.0.
     */
    public synchronized double getFoldAmount(int iDim) {
        double foldValue = 1.0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                foldValue = ((FileDataGenerator) object).getFoldPPM(iDim);
                break;
            }
        }
        return foldValue;
    }

    /**
     * Shifts ppm by whole fold amounts until it lies between the second and first max limits: with
     * limits 10 and 0 and a fold of 12, ppm 15 becomes 3 and ppm -4 becomes 8. When both limits
     * are equal, ppm is returned unchanged.
     */
    public double foldPPM(double ppm, int iDim) {
        double fFoldLim[] = getMaxLimits(iDim);
        // The absolute value is taken, so a negative fold amount from the dataset still steps ppm
        // toward the range.
        double fDelta = Math.abs(getFoldAmount(iDim));
        if (fFoldLim[0] != fFoldLim[1]) {
            while (ppm > fFoldLim[0]) {
                ppm -= fDelta;
            }
            while (ppm < fFoldLim[1]) {
                ppm += fDelta;
            }
        }
        return ppm;
    }

    /**
     * Same folding with a step given by the caller, used as passed without taking its absolute
     * value.
     */
    public double foldPPM(double ppm, double fDelta, int iDim) {
        double fFoldLim[] = getMaxLimits(iDim);
        if (fFoldLim[0] != fFoldLim[1]) {
            while (ppm > fFoldLim[0]) {
                ppm -= fDelta;
            }
            while (ppm < fFoldLim[1]) {
                ppm += fDelta;
            }
        }
        return ppm;
    }

    /**
     * A new raw list on each call, holding the FileDataGenerator entries in list order.
     */
    public ArrayList getDataGenerators() {
        ArrayList dataGenerators = new ArrayList();
        for (Object object : spectrumObjects) {
            if (object instanceof FileDataGenerator) {
                dataGenerators.add((FileDataGenerator) object);
            }
        }
        return dataGenerators;
    }

    /**
     * Returns only entries whose peak list exists and is valid. When any entry fails, purge runs
     * after the walk rather than inside it, so the loop over spectrumObjects is not changed under
     * it; purge then also drops invalid dataset generators.
     */
    public ArrayList<PeakDisplayParameters> getPeakDisplayParameters() {
        ArrayList<PeakDisplayParameters> pdPars = new ArrayList<PeakDisplayParameters>();
        PeakDisplayParameters pdPar;
        // check for peaklists that have been deleted, remove those
        boolean doPurge = false;
        for (Object object : spectrumObjects) {
            if (object instanceof PeakDisplayParameters) {
                pdPar = (PeakDisplayParameters) object;
                if ((pdPar.getPeakList() != null) && pdPar.getPeakList().valid()) {
                    pdPars.add((PeakDisplayParameters) object);
                } else {
                    doPurge = true;
                }
            }
        }
        if (doPurge) {
            purge();
        }
        return pdPars;
    }

    /**
     * Size, in the first dataset generator, of the data dimension that its dim array maps to
     * display axis iDim; 0 when no generator is attached.
     */
    public synchronized int getFileSize(int iDim)
    {
        int size = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                size = ((FileDataGenerator) object).theFile.getSize(((FileDataGenerator) object).dim[iDim]);
                break;
            }
        }
        return size;
    }

    /**
     * Every file generator gets the current userView; the transformer returned for the first one
     * becomes dataCoordTransformer and the others are not kept.
     */
    public void updateUserView() {
        boolean first = true;
        DataCoordTransformer dcT;
        for (Object object : spectrumObjects) {
            if (object instanceof FileDataGenerator) {
                dcT = ((FileDataGenerator) object).setBounds(userView);
                if (first) {
                    dataCoordTransformer = dcT;
                    first = false;
                }
            }
        }
        // Rescales the x view into fLimits: with max limits 10 and 0 and a view of 8 to 2, fLimits
        // becomes 0.2 and 0.8. With nothing attached the limits are 1 and 0, so each fraction is 1
        // minus the x bound.
        double[] limits = getMaxLimits(0);
        fLimits[0][0] = (userView[0][0] - limits[0]) / (limits[1] - limits[0]);
        fLimits[0][1] = (userView[0][1] - limits[0]) / (limits[1] - limits[0]);

    }

    /**
     * Sets one axis's range after putting the two values in order and clipping them to the max
     * limits.
     */
    public synchronized void userView(Interp interp, int iDim, double ppm1, double ppm2, String datasetName) throws TclException {
        double ppmExtremes[];
        double hold;
        int nFiles = 0;

        ppmExtremes = getMaxLimits(iDim);

        if (ppm1 > ppm2) {
            hold = ppm1;
            ppm1 = ppm2;
            ppm2 = hold;
        }
        // The stored order follows the limits: smallest first for limits 0 to 10, largest first
        // for limits 10 to 0. With limits 10 and 0, a request of 12 and 3 stores 10 then 3.
        if (ppmExtremes[0] < ppmExtremes[1]) {
            if (ppm1 < ppmExtremes[0]) {
                ppm1 = ppmExtremes[0];
            }
            if (ppm2 > ppmExtremes[1]) {
                ppm2 = ppmExtremes[1];
            }
            userView[iDim][0] = ppm1;
            userView[iDim][1] = ppm2;
        } else {
            if (ppm1 < ppmExtremes[1]) {
                ppm1 = ppmExtremes[1];
            }
            if (ppm2 > ppmExtremes[0]) {
                ppm2 = ppmExtremes[0];
            }
            userView[iDim][0] = ppm2;
            userView[iDim][1] = ppm1;
        }
        // update fLimits
        double[] limits = getMaxLimits(0);
        fLimits[0][0] = (userView[0][0] - limits[0]) / (limits[1] - limits[0]);
        fLimits[0][1] = (userView[0][1] - limits[0]) / (limits[1] - limits[0]);

        // With no name every generator gets the new bounds; with a name only the first match does.
        // Unlike updateUserView, dataCoordTransformer is not refreshed here.
        for (Object object : spectrumObjects) {
            if (object instanceof FileDataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    ((FileDataGenerator) object).setBounds(userView);
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        ((FileDataGenerator) object).setBounds(userView);
                        return;
                    }
                }
            }
        }
        // A name with no matching generator throws only when at least one generator is attached;
        // with none attached the view change stands and nothing is thrown.
        if ((nFiles > 0) && (datasetName != null)) {
            throw new TclException(interp, datasetName + " not present in window (userView)");
        }
    }

    /**
     * Sets one axis in data points, ordered so pt1 is not above pt2, on the first generator, or
     * the first with the given name. That generator turns its point bounds back into a view, which
     * replaces userView; fLimits and the other generators are left as they were.
     */
    public synchronized void userViewPt(Interp interp, int iDim, int pt1, int pt2, String datasetName) throws TclException {
        int[][] pt;
        int hold;
        int nFiles = 0;

        if (pt2 < pt1) {
            hold = pt1;
            pt1 = pt2;
            pt2 = hold;
        }
        for (Object object : spectrumObjects) {
            if (object instanceof FileDataGenerator) {
                nFiles++;
                if ((datasetName == null) || datasetName.equals(((FileDataGenerator) object).fileName)) {
                    FileDataGenerator fdGen = (FileDataGenerator) object;
                    pt = fdGen.bounds(0);
                    pt[iDim][0] = pt1;
                    pt[iDim][1] = pt2;
                    userView = fdGen.setPtBounds(pt, userView);
                    return;
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new TclException(interp, datasetName + " not present in window (userView)");
        }
    }

    /**
     * With a null name every dataset generator gets the title; with a name only the first match
     * does. A name with no match throws IllegalArgumentException, but only when at least one
     * generator is attached, and the same rule holds for level, clm, nlevels, color, lineWidth and
     * drawOn setters.
     */
    public void title(String title, String datasetName) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    ((FileDataGenerator) object).title = title;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        ((FileDataGenerator) object).title = title;
                        return;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (title)");
        }
    }

    /**
     * A null name reads the first generator; with no generator attached the answer is an empty
     * string.
     */
    public String title(String datasetName) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    return ((FileDataGenerator) object).title;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        return ((FileDataGenerator) object).title;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (title)");
        }
        return "";
    }

    /**
     * Same lookup and error rule as the title setter.
     */
    public void level(double level, String datasetName) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    ((FileDataGenerator) object).level = level;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        ((FileDataGenerator) object).level = level;
                        return;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (level)");
        }
    }

    /**
     * Unlike the other getters, a name with no match does not throw: the first generator's level,
     * caught when the counter reaches 1, is returned instead, or 1.0 when no generator is
     * attached.
     */
    public double level(String datasetName) {
        int nFiles = 0;
        double defaultLevel = 1.;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                if (++nFiles == 1) {
                    defaultLevel = ((FileDataGenerator) object).level;
                }
                if (datasetName == null) {
                    return ((FileDataGenerator) object).level;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        return ((FileDataGenerator) object).level;
                    }
                }
            }
        }
        return defaultLevel;
    }

    /**
     * Same lookup and error rule as the title setter.
     */
    public void clm(double clm, String datasetName) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    ((FileDataGenerator) object).clm = clm;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        ((FileDataGenerator) object).clm = clm;
                        return;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (clm)");
        }
    }

    /**
     * With no generator attached the value is 1.5.
     */
    public double clm(String datasetName) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    return ((FileDataGenerator) object).clm;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        return ((FileDataGenerator) object).clm;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (clm)");
        }
        return 1.5;
    }

    /**
     * Same lookup and error rule as the title setter.
     */
    public void nlevels(int nlevels, String datasetName) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    ((FileDataGenerator) object).nlevels = nlevels;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        ((FileDataGenerator) object).nlevels = nlevels;
                        return;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (nlevels)");
        }
    }

    /**
     * With no generator attached the value is 1.
     */
    public int nlevels(String datasetName) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    return ((FileDataGenerator) object).nlevels;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        return ((FileDataGenerator) object).nlevels;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (nlevels)");
        }
        return 1;
    }

    /**
     * The name is matched case-insensitively against the constant names, so hz selects HZ; an
     * unknown name leaves axisMode unchanged and returns false, and a null name throws
     * NullPointerException. Existing axis labels keep the old unit until updateAxes or
     * updateLabels runs.
     */
    public boolean setAxisModeByName(String axisModeName) {
        boolean validMode = true;
        try {
            axisMode = AxisMode.valueOf(axisModeName.toUpperCase());
        } catch (IllegalArgumentException iaE) {
            validMode = false;
        }
        return validMode;
    }

    public String getAxisModeName() {
        return axisMode.getModeName();
    }

    /**
     * posneg picks the slot in each generator's color array, and a null color is stored as black.
     */
    public void color(Color color, String datasetName, int posneg) {
        int nFiles = 0;
        if (color == null) {
            color = Color.BLACK;
        }
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    ((FileDataGenerator) object).color[posneg] = color;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        ((FileDataGenerator) object).color[posneg] = color;
                        return;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (color)");
        }
    }

    /**
     * With no generator attached the answer is black.
     */
    public Color color(String datasetName, int posneg) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    return ((FileDataGenerator) object).color[posneg];
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        return ((FileDataGenerator) object).color[posneg];
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (color)");
        }
        return Color.black;
    }

    /**
     * These Tcl-facing variants take an Interp but do not use it; they only read or write
     * colorPar.
     */
    public synchronized void regionColor(Interp interp, Color color) throws TclException {
        colorPar.regionColor = color;
    }

    public synchronized Color regionColor(Interp interp) throws TclException {
        return colorPar.regionColor;
    }

    public synchronized void contourGrad(Interp interp, boolean contourGrad) throws TclException {
        colorPar.contourGrad = contourGrad;
    }

    public synchronized boolean contourGrad(Interp interp) throws TclException {
        return colorPar.contourGrad;
    }

    /**
     * Widths below 0.2 are raised to 0.2 before storing, so a request of 0 stores 0.2; posneg
     * picks the slot.
     */
    public void lineWidth(float lineWidth, String datasetName, int posneg) {
        int nFiles = 0;
        if (lineWidth < 0.2F) {
            lineWidth = 0.2F;
        }
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    ((FileDataGenerator) object).lineWidth[posneg] = lineWidth;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        ((FileDataGenerator) object).lineWidth[posneg] = lineWidth;
                        return;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (lineWidth)");
        }
    }

    /**
     * With no generator attached the answer is 0.0, below the 0.2 the setter allows.
     */
    public float lineWidth(String datasetName, int posneg) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    return ((FileDataGenerator) object).lineWidth[posneg];
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        return ((FileDataGenerator) object).lineWidth[posneg];
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (lineWidth)");
        }
        return 0.0F;
    }

    /**
     * posneg picks the slot in each generator's drawOn array.
     */
    public void drawOn(boolean drawOn, String datasetName, int posneg) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    ((FileDataGenerator) object).drawOn[posneg] = drawOn;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        ((FileDataGenerator) object).drawOn[posneg] = drawOn;
                        return;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (drawOn)");
        }
    }

    /**
     * With no generator attached the answer is true.
     */
    public boolean drawOn(String datasetName, int posneg) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    return ((FileDataGenerator) object).drawOn[posneg];
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        return ((FileDataGenerator) object).drawOn[posneg];
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (drawOn)");
        }
        return true;
    }

    /**
     * setDim receives the data dimension first and the display axis second. Axis names and labels
     * are refreshed once after the matching generator, or after all generators when no name is
     * given; a name with no match throws before any refresh.
     */
    public void dim(int specDim, int dataDim, String datasetName) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    ((FileDataGenerator) object).setDim(dataDim, specDim);
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        ((FileDataGenerator) object).setDim(dataDim, specDim);
                        updateAxes();
                        return;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (dim)");
        }
        updateAxes();
    }

    /**
     * Reads the data dimension mapped to display axis specDim; 0 when no generator is attached.
     */
    public int dim(int specDim, String datasetName) {
        int nFiles = 0;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    return ((FileDataGenerator) object).getDim(specDim);
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        return ((FileDataGenerator) object).getDim(specDim);
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new IllegalArgumentException(datasetName + " not present in window (dim)");
        }
        return 0;
    }

    /**
     * Reports rdims when it is non-zero, otherwise nDim, so 2 when nothing is attached. A null
     * name reads the first generator; with a name the loop does not stop, so the last matching
     * generator wins.
     */
    public int ndim(String datasetName) {
        int nFiles = 0;
        int rdims = 0;
        int nDim = 2;
        boolean found = false;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    rdims = ((FileDataGenerator) object).theFile.rdims;
                    nDim = ((FileDataGenerator) object).theFile.nDim;
                    break;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        rdims = ((FileDataGenerator) object).theFile.rdims;
                        nDim = ((FileDataGenerator) object).theFile.nDim;
                        found = true;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null) && !found) {
            throw new IllegalArgumentException(datasetName + " not present in window (ndim)");
        }
        int result = 2;
        if (rdims == 0) {
            result = nDim;
        } else {
            result = rdims;
        }
        return result;
    }

    public boolean getGrid() {
        return graph.gridOn;
    }

    public void setGrid(boolean value) {
        graph.gridOn = value;
    }

    public double getAxisWidth() {
        return graph.axisWidth;
    }

    public void setAxisWidth(double value) {
        graph.axisWidth = value;
    }

    /**
     * The tic-delta accessors pass the X or Y index, 0 or 1, straight to the graph.
     */
    public double getTicDeltaX() {
        return graph.getTicDelta(X);
    }

    public void setTicDeltaX(double value) {
        graph.setTicDelta(X, value);
    }

    public double getTicDeltaY() {
        return graph.getTicDelta(Y);
    }

    public void setTicDeltaY(double value) {
        graph.setTicDelta(Y, value);
    }

    /**
     * Uses only the first dataset generator: for each of its dimensions, display axis j takes the
     * name and label of the data dimension mapped to it, with the axis mode name at the end of the
     * label.
     */
    public void updateAxes() {
        int dDim = 0;

        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                for (int j = 0; j < ((FileDataGenerator) object).theFile.nDim; j++) {
                    dDim = ((FileDataGenerator) object).getDim(j);
                    graph.setAxisName(j, ((FileDataGenerator) object).theFile.label[dDim]);
                    String label = ((FileDataGenerator) object).theFile.getDlabel(dDim) + " (" + getAxisModeName() + ")";
                    graph.setAxisLabel(j, label);
                }
                break;
            }
        }
    }

    /**
     * Same walk as updateAxes but leaves axis names alone, so it refreshes only the unit shown
     * after setAxisModeByName.
     */
    public void updateLabels() {
        int dDim = 0;

        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                for (int j = 0; j < ((FileDataGenerator) object).theFile.nDim; j++) {
                    dDim = ((FileDataGenerator) object).getDim(j);
                    String label = ((FileDataGenerator) object).theFile.getDlabel(dDim) + " (" + getAxisModeName() + ")";
                    graph.setAxisLabel(j, label);
                }
                break;
            }
        }
    }

    /**
     * Any non-zero argument pops the last saved view; popping with nothing saved returns at once.
     */
    public void expand(int previous) {
        double[][] newul = new double[2][2];

        // options are: previous, next
        // expand(0) = next
        if (previous == 0) {
            // Only the x and y bounds are saved; higher dimensions are not part of the history.
            ulstk[stkpt][X] = userView[X][0];
            ulstk[stkpt][Y] = userView[Y][0];
            uustk[stkpt][X] = userView[X][1];
            uustk[stkpt][Y] = userView[Y][1];
            stkpt++;
            stknum++;
            // The ring wraps after eight pushes and overwrites the oldest view, and stknum is
            // capped at eight, so at most eight pops succeed.
            if (stkpt >= ulstk.length) {
                stkpt = 0;
            }
            if (stknum > ulstk.length) {
                stknum = ulstk.length;
            }
            // As used here, the first argument picks cross-hair 0 or 1 and the second the axis, so
            // the two hairs give the two corners of the new view.
            newul[0][0] = graph.getCrossHairPos(0, 0);
            newul[1][0] = graph.getCrossHairPos(0, 1);
            newul[0][1] = graph.getCrossHairPos(1, 0);
            newul[1][1] = graph.getCrossHairPos(1, 1);
        } else {
            if (stknum == 0) {
                return;
            }
            // stkpt points at the next free slot, so it steps back before reading, wrapping to the
            // last slot below 0.
            stkpt--;
            stknum--;
            if (stkpt < 0) {
                stkpt = ulstk.length - 1;
            }
            newul[0][0] = ulstk[stkpt][X];
            newul[1][0] = ulstk[stkpt][Y];
            newul[0][1] = uustk[stkpt][X];
            newul[1][1] = uustk[stkpt][Y];
        }
        // Each axis is stored largest first whatever order the corners came in, so hairs at 3 and
        // 8 give 8 then 3; disDim 1 skips x and disDim 0 skips y.
        if (viewPar.disDim != 1) {
            if (newul[0][1] < newul[0][0]) {
                userView[0][0] = newul[0][0];
                userView[0][1] = newul[0][1];
            } else {
                userView[0][0] = newul[0][1];
                userView[0][1] = newul[0][0];
            }
        }
        if (viewPar.disDim != 0) {
            if (newul[1][1] < newul[1][0]) {
                userView[1][0] = newul[1][0];
                userView[1][1] = newul[1][1];
            } else {
                userView[1][0] = newul[1][1];
                userView[1][1] = newul[1][0];
            }
        }
        updateUserView();
        graph.allCrossHairsOff();
    }

    /**
     * Each factor moves one edge by that fraction of half the current span, and each new bound is
     * capped at the matching max limit. For an x view stored largest first, 8 to 2 with xl and xr
     * of 0.5 becomes 9.5 to 0.5, while -0.5 for both gives 6.5 to 3.5.
     */
    public void zoom(double xl, double xr, double yd, double yu) {

        double[][] newul = new double[2][2];
        double szX, szY;

        if (viewPar.disDim != 1) {
            double maxLimits[] = getMaxLimits(0);
            szX = Math.abs(userView[0][0] - userView[0][1]) / 2.0;
            newul[0][0] = userView[0][0] + szX * xl;
            newul[0][1] = userView[0][1] - szX * xr;
            if (newul[0][0] > maxLimits[0]) {
                newul[0][0] = maxLimits[0];
            }
            if (newul[0][1] < maxLimits[1]) {
                newul[0][1] = maxLimits[1];
            }
            userView[0][0] = newul[0][0];
            userView[0][1] = newul[0][1];
        }
        if (viewPar.disDim != 0) {
            double maxLimits[] = getMaxLimits(1);
            // No absolute value here: for a largest-first y view the half span is negative, which
            // makes positive factors widen y just as they widen x.
            szY = (userView[1][1] - userView[1][0]) / 2.0;
            newul[1][0] = userView[1][0] - szY * yu;
            newul[1][1] = userView[1][1] + szY * yd;
            if (newul[1][0] > maxLimits[0]) {
                newul[1][0] = maxLimits[0];
            }
            if (newul[1][1] < maxLimits[1]) {
                newul[1][1] = maxLimits[1];
            }
            userView[1][0] = newul[1][0];
            userView[1][1] = newul[1][1];
        }
        // Cross-hairs are switched off only when some factor is negative, that is when the view
        // narrows.
        if ((xl < 0) || (xr < 0) || (yd < 0) || (yu < 0)) {
            graph.allCrossHairsOff();
        }
        updateUserView();
    }

    /**
     * Centers each displayed axis on the given point while keeping its width; if an edge passes a
     * max limit, the window slides back so that edge sits on the limit. With limits 10 and 0, a
     * view of 6 to 2 moved to x = 9 gives 11 to 7, then 10 to 6.
     */
    public void move(double x, double y) {

        double[][] newul = new double[2][2];

        double szX, szY;

        if (viewPar.disDim != 1) {
            double maxLimits[] = getMaxLimits(0);
            szX = Math.abs(userView[0][0] - userView[0][1]) / 2.0;
            newul[0][0] = x + szX;
            newul[0][1] = x - szX;
            if (newul[0][0] > maxLimits[0]) {
                newul[0][0] = maxLimits[0];
                newul[0][1] = maxLimits[0] - szX * 2.0;
            }
            if (newul[0][1] < maxLimits[1]) {
                newul[0][1] = maxLimits[1];
                newul[0][0] = maxLimits[1] + szX * 2.0;
            }
            userView[0][0] = newul[0][0];
            userView[0][1] = newul[0][1];
        }
        if (viewPar.disDim != 0) {
            double maxLimits[] = getMaxLimits(1);
            szY = Math.abs(userView[1][0] - userView[1][1]) / 2.0;
            newul[1][0] = y + szY;
            newul[1][1] = y - szY;
            if (newul[1][0] > maxLimits[0]) {
                newul[1][0] = maxLimits[0];
                newul[1][1] = maxLimits[0] - szY * 2.0;
            }
            if (newul[1][1] < maxLimits[1]) {
                newul[1][1] = maxLimits[1];
                newul[1][0] = maxLimits[1] + szY * 2.0;
            }
            userView[1][0] = newul[1][0];
            userView[1][1] = newul[1][1];
        }
        updateUserView();
    }

    /**
     * The rows are replaced by the new arrays getMaxLimits builds on each call, so no row shares
     * storage with another; disDim decides which axes are reset.
     */
    public synchronized void full() {
        if (viewPar.disDim != 1) {
            userView[0] = getMaxLimits(0);
        }
        if (viewPar.disDim != 0) {
            userView[1] = getMaxLimits(1);
        }
        updateUserView();
    }

    /**
     * Reads userView directly with no range check on axis or corner.
     */
    public double getUserCoord(int axis, int corner) {
        return userView[axis][corner];
    }

    /**
     * With a null name the loop keeps overwriting pt, so the last generator's point bounds are
     * used; with a name, the last match. An axis past the bounds array gives 0, and no generator
     * at all throws no datasets in spectrum.
     */
    public int getUserCoordPt(Interp interp, int axis, int corner, String datasetName) throws TclException {
        int nFiles = 0;
        int pt[][] = (int[][]) null;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    pt = ((FileDataGenerator) object).bounds(0);
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        pt = ((FileDataGenerator) object).bounds(0);
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null) && (pt == null)) {
            throw new TclException(interp, datasetName + " not present in window (masked)");
        }
        if (pt == null) {
            throw new TclException(interp, "no datasets in spectrum");
        }
        int result = 0;
        if (axis < pt.length) {
            result = pt[axis][corner];
        }
        return result;
    }

    /**
     * Same lookup as getUserCoordPt: the last generator, or the last one with the given name,
     * supplies the point limits.
     */
    public int[] getMaxLimitsPt(Interp interp, int axis, String datasetName) throws TclException {
        int nFiles = 0;
        int pt[] = null;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    pt = ((FileDataGenerator) object).getMaxLimitsPt(axis);
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        pt = ((FileDataGenerator) object).getMaxLimitsPt(axis);
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null) && (pt == null)) {
            throw new TclException(interp, datasetName + " not present in window (masked)");
        }
        if (pt == null) {
            throw new TclException(interp, "no datasets in spectrum");
        }
        return pt;
    }

    /**
     * Writes one bound without clipping and without telling the generators; updateUserView passes
     * it on to them and recomputes fLimits.
     */
    public void setUserCoord(int axis, int corner, double value) {
        userView[axis][corner] = value;
    }

    /**
     * For each graph axis, finds the peak-list dimension whose name equals the axis name, leaving
     * -1 where none matches. The loop stops at the first axis index above disDim after marking it
     * -1; a missing match on axis 0 or 1 prints a message and returns null.
     */
    public synchronized int[] getPeakDim(PeakList peakList) {
        int[] dim = new int[graph.getNDims()];
        for (int j = 0; j < graph.getNDims(); j++) {
            dim[j] = -1;
            if (j > viewPar.disDim) {
                break;
            }
            for (int i = 0; i < peakList.nDim; i++) {
                if (peakList.getSpectralDim(i).getDimName().equals(graph.getAxisName(j))) {
                    dim[j] = i;
                    break;
                }
            }
            if ((j < 2) && (dim[j] == -1)) {
                System.out.println("No matching peak dimension for axis labeled " + graph.getAxisName(j));
                return null;
            }
        }
        return dim;
    }

    public synchronized void drawList(Interp interp, TclObject arg, String datasetName) throws TclException {
        // set list for all dataSets
        int nFiles = 0;
        // Each element of the Tcl list is a 1-based index that is stored 0-based, so {1 3} stores
        // 0 and 2; an element that is not an integer throws TclException.
        TclObject[] Argv = TclList.getElements(interp, arg);

        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    // An empty list sets the size to 0; otherwise the size is set to the element
                    // count before the entries are written.
                    if (Argv.length == 0) {
                        ((FileDataGenerator) object).setDrawListSize(0);
                    } else {
                        ((FileDataGenerator) object).setDrawListSize(Argv.length);
                        for (int j = 0; j < Argv.length; j++) {
                            ((FileDataGenerator) object).drawList[j] =
                                    TclInteger.get(interp, Argv[j]) - 1;
                        }
                    }
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        if (Argv.length == 0) {
                            ((FileDataGenerator) object).setDrawListSize(0);
                        } else {
                            ((FileDataGenerator) object).setDrawListSize(Argv.length);
                            for (int j = 0; j < Argv.length; j++) {
                                ((FileDataGenerator) object).drawList[j] =
                                        TclInteger.get(interp, Argv[j]) - 1;
                            }
                        }

                        return;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new TclException(interp, datasetName + " not present in window (level)");
        }
    }

    public synchronized TclObject drawList(Interp interp, String datasetName) throws TclException {
        // Return the drawList of the first dataset, or of the named one
        int nFiles = 0;
        int[] drawList = null;
        int j;
        // Indexes are turned back to 1-based on the way out, and a generator with a null drawList
        // gives an empty list.
        TclObject list = TclList.newInstance();

        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nFiles++;
                if (datasetName == null) {
                    drawList = ((FileDataGenerator) object).drawList;
                    if (drawList != null) {
                        for (j = 0; j < drawList.length; j++) {
                            TclList.append(interp, list, TclInteger.newInstance(drawList[j] + 1));
                        }
                    }
                    return list;
                } else {
                    if (datasetName.equals(((FileDataGenerator) object).fileName)) {
                        drawList = ((FileDataGenerator) object).drawList;
                        if (drawList != null) {
                            for (j = 0; j < drawList.length; j++) {
                                TclList.append(interp, list, TclInteger.newInstance(drawList[j] + 1));
                            }
                        }
                        return list;
                    }
                }
            }
        }
        if ((nFiles > 0) && (datasetName != null)) {
            throw new TclException(interp, datasetName + " not present in window (level)");
        }
        return list;
    }

    /** The spectrum item these parameters belong to, through their graph. */
    SpectrumShape shape() {
        // Returns null when the graph has no linked graph or it is not a SpectrumShape, and each
        // caller below checks for null before use.
        return graph.linkedGraph instanceof SpectrumShape ? (SpectrumShape) graph.linkedGraph : null;
    }

    /** Redraws the spectrum with the current parameters. */
    public void drawSpec2() {
        // Does nothing when no SpectrumShape is linked.
        if (shape() != null) {
            shape().commit();
        }
    }

    public void drawSpecPeaks() {
        if (shape() != null) {
            shape().drawSpecPeaks();
        }
    }

    public void stop() {
        if (shape() != null) {
            shape().stop();
        }
    }

    /**
     * False when no SpectrumShape is linked.
     */
    public boolean busy() {
        return (shape() != null) && shape().busy();
    }

    /** Without a thread, drawing runs at once in the caller and cannot be stopped. */
    public boolean getUseThread() {
        return useThread;
    }

    public void setUseThread(boolean newValue) {
        useThread = newValue;
    }

    public boolean getAutoClear() {
        return autoClear;
    }

    public void setAutoClear(boolean newValue) {
        autoClear = newValue;
    }

    /**
     * The dataset callbacks end here; the redraw happens at once through the shape, whatever the
     * changed flag says.
     */
    public void repaint() {
        drawSpec2();
    }

    /**
     * The only method that can set the changed flag back to false.
     */
    public void changed(boolean newValue) {
        changed = newValue;
    }

    /**
     * Flattens the regions, in set order, into start and end pairs for axis 0: two regions give
     * four values, start1, end1, start2, end2, and no regions give an empty array.
     */
    public double[] getRegionAsArray() {
        double[] ppms = new double[regions.size() * 2];
        Iterator regionIter = regions.iterator();
        Region region;
        int i = 0;
        while (regionIter.hasNext()) {
            region = (Region) regionIter.next();
            ppms[i++] = region.getRegionStart(0);
            ppms[i++] = region.getRegionEnd(0);
        }
        return ppms;
    }

    /**
     * Same layout as getRegionAsArray, holding the intensity at each region's start and end on
     * axis 0.
     */
    public double[] getOffsetsAsArray() {
        double[] offsets = new double[regions.size() * 2];
        Iterator regionIter = regions.iterator();
        Region region;
        int i = 0;
        while (regionIter.hasNext()) {
            region = (Region) regionIter.next();
            offsets[i++] = region.getRegionStartIntensity(0);
            offsets[i++] = region.getRegionEndIntensity(0);
        }
        return offsets;
    }

    /**
     * Drops invalid datasets and peak parameters, then pushes userView to the remaining generators
     * and recomputes fLimits; it does not redraw.
     */
    public void commit() {
        purge();
        updateUserView();
    }
}
