/*
 * Renders one spectrum view onto a canvas and also answers pick queries by running the same
 * geometry without drawing. The view can show 1D rows, stacked rows or 2D contours, along with
 * axes, integration regions, integrals, slices, peaks, multiplets and peak links. setSpecPar takes
 * a parameter snapshot, and setCorners and setGraphTransform turn its view limits and pixel
 * borders into the shared transform aT and the canvas transformers that every drawing routine
 * uses. On first use or after a resize, paint creates two translucent buffers sized to coordRect
 * and calls drawSpec2, which submits a SpectrumTask to a single daemon thread; the task draws axes
 * and data into the spectrum buffer, then peaks over a copy of it in the second buffer. Later
 * paints only copy a buffer to the screen and draw slices on top, and the volatile abortDrawing
 * flag, polled in every loop, lets a newer request or stop() end a long draw early.
 */
package com.eltalix.datachord.cvspectra.draw;

import com.eltalix.datachord.cvspectra.PeakDisplayParameters;
import com.eltalix.datachord.cvspectra.PickParameters;
import com.eltalix.datachord.cvspectra.SpectrumColorParameters;
import com.eltalix.datachord.cvspectra.SpectrumFontParameters;
import com.eltalix.datachord.cvspectra.SpectrumGraphParameters;
import com.eltalix.datachord.cvspectra.SpectrumIntegralParameters;
import com.eltalix.datachord.cvspectra.SpectrumParameters;
import com.eltalix.datachord.cvspectra.SpectrumSliceParameters;
import com.eltalix.datachord.cvspectra.SpectrumViewParameters;
import com.eltalix.datachord.datasets.DataCoordTransformer;
import com.eltalix.datachord.datasets.DataGenerator;
import com.eltalix.datachord.datasets.FileDataGenerator;
import com.eltalix.datachord.datasets.peaks.Multiplet;
import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakDim;
import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.datasets.peaks.PeakOrMulti;
import com.eltalix.datachord.graphing.Contour;
import com.eltalix.datachord.graphing.Graph;
import com.eltalix.datachord.math.VecMat;
import com.eltalix.datachord.spectra.Region;
import com.eltalix.datachord.utilities.Format;
import com.welledex.swank.canvas.SwkImageCanvas;
import com.welledex.swank.canvas.Transformer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.commons.math3.complex.Complex;
import org.freehep.graphics2d.VectorGraphics;

/**
 * Draws spectra, axes, regions, integrals, slices and peaks onto a canvas. Spectra are drawn into offscreen
 * buffers by a task run on a single background executor, and the buffers are then copied to the canvas.
 */

public class SpectrumDraw {

    /**
     * When true, each drawing step prints a trace line to standard output; shared by all
     * instances.
     */
    public static boolean debugDrawing = false;
    /**
     * Scale passed to Peak.overlaps when drawMultiplets groups sorted multiplet peaks into
     * overlapping runs for drawSimSum.
     */
    public static double overlapScale = 1.0;
    /**
     * Small fixed font for the per-row titles drawn by the 1D and stacked routines.
     */
    private static Font titleFont = new Font("Courier", Font.PLAIN, 9);
    /**
     * Modes for drawImageBuffer: IMAGE_SPEC_ETC copies the buffer that also holds peaks when it
     * exists, and IMAGE_SPEC_ONLY always copies the spectrum-only buffer.
     */
    static final int IMAGE_SPEC_ETC = 0;
    static final int IMAGE_SPEC_ONLY = 1;
    /**
     * Polled by every drawing loop; volatile because stop() sets it from another thread while the
     * executor thread draws. takeRequest clears it at the start of each new draw, and pick and
     * drawAllPeaks also clear it before their own passes.
     */
    private volatile boolean abortDrawing = false;
    private String name = null;
    /**
     * These parameter groups come from the instance built in setSpecPar and are read by every
     * drawing routine; viewPar.scale1D is swapped temporarily while integral curves are drawn or
     * picked and then restored.
     */
    private SpectrumViewParameters viewPar = null;
    private SpectrumSliceParameters slicePar=null;
    private SpectrumColorParameters colorPar=null;
    private SpectrumFontParameters fontPar=null;
    private SpectrumIntegralParameters integralPar=null;
    private SpectrumGraphParameters graphPar=null;
    /**
     * Mixed list of data generators and peak display parameters; its order is the drawing order,
     * and each pass filters it by type with instanceof.
     */
    private ArrayList spectrumObjects = new ArrayList();
    /**
     * Applied to the graph in drawAxes so the axes can be labelled in other units; the active view
     * is saved before and restored after.
     */
    SpectrumParameters.AxisMode axisMode;
    /**
     * Peaks and multiplets drawn with a selection mark; drawSelectedPeaks removes entries that
     * have become invalid or deleted while iterating.
     */
    public CopyOnWriteArraySet<PeakOrMulti> selectedPeaks=null;

    /**
     * Integration regions and their offsets as flat arrays, passed to VectorIntegral whenever an
     * integral curve is computed.
     */
    double[] ppmRegions = new double[0];
    double[] offsetRegions = new double[0];
    /**
     * Full data limits as one [min, max] pair per view dimension, used for the scroll bars and as
     * the outer limits when locating peaks.
     */
    private double[][] specMaxLimits;
    /**
     * Passed to axisMode.transform when the axes are drawn.
     */
    DataCoordTransformer dataCoordTransformer;
    /**
     * When false, wake runs the draw task at once on the calling thread and the loops ignore
     * abortDrawing.
     */
    private boolean useThread = true;

    /**
     * Reused row buffer that FileDataGenerator.Vector and VectorIntegral fill; its size field, not
     * its array length, gives the valid count.
     */
    private VecMat specVec = new VecMat(32);
    /**
     * Created on the first slice draw and then reused for every slice.
     */
    private VecMat sliceVec = null;
    /**
     * Complex form of the current slice, cached so phase changes can start from the unphased data
     * without reading the slice again; set to null wherever the slice position may change.
     */
    private Complex[] sliceVecData=null;

    /**
     * Holds the corners, active view and transform used for all drawing; setSpecPar replaces it
     * with a clone after setting its axis options.
     */
    private Graph graph = null;
    /**
     * Integration regions; drawRegions and drawActiveRegion iterate them in set order, and
     * drawActiveRegion counts positions in that order to find viewPar.activeRegion.
     */
    private TreeSet regions = null;

    /**
     * Two-pixel stroke used by drawVecAT for selected traces.
     */
    private static BasicStroke highlightStroke2 = new BasicStroke(2.0f);
    private PeakRenderer peakRenderer = null;
    /**
     * Time of the last repaint request; doRepaint uses it to limit throttled repaints to one per
     * 600 ms.
     */
    private long lastRepaintTime = 0;
    /**
     * Number of segments a path collects before detailedSpectrum or speedSpectrum flushes it
     * through drawVecAT and starts a new one at the same point.
     */
    private int gPathLength = 2048;

    /**
     * Graphics stored by setGraphics; used for picking peaks and for refreshing peaks when no
     * offscreen buffer exists.
     */
    private Graphics2D thisGraphics = null;
    /**
     * g2Offscreen and bufOffscreen hold a copy of the spectrum with peaks and shapes drawn over
     * it; g2OffscreenSpec and bufOffscreenSpec hold the spectrum and axes only. paint creates both
     * pairs at coordRect's size.
     */
    private Graphics2D g2Offscreen = null;
    private Graphics2D g2OffscreenSpec = null;
    private BufferedImage bufOffscreenSpec = null;
    public BufferedImage bufOffscreen = null;

    /**
     * Set once peaks are on the combined buffer; paint then copies bufOffscreen and refreshes
     * crosshairs instead of showing only the spectrum buffer.
     */
    private boolean specDrawnOnImage = false;

    /**
     * Shared path that drawSpectrum refills for each contour level.
     */
    private GeneralPath gPath = new GeneralPath(Path2D.WIND_NON_ZERO, 256);
    /**
     * Pick position and tolerance stored by pick and read by the pick routines, which compare
     * screen distances against them.
     */
    private int pickX = 0;
    private int pickY = 0;
    /**
     * Description and pixel distance of the closest hit found so far in a pick pass; any closer
     * hit replaces both, and pick resets them before each data pass.
     */
    private String minPickObject = "";
    private int minPickDel = Integer.MAX_VALUE;
    /**
     * Pick tolerance in pixels, replaced by the jiggle argument of each pick call.
     */
    private int pickJiggle = 11;
    // plane thickness of each dimension, filled from the data generators
    private double[] planeThickness = new double[1];

    /**
     * Canvas area of this view; the buffers and transforms are sized from it, and setCorners does
     * nothing while it is null.
     */
    public Rectangle coordRect = null;

    // AffineTransform to translate points from user coordinates (i.e. ppm) to screen coordinates.
    AffineTransform aT = new AffineTransform();
    // Transformers registered with the canvas
    Transformer swTransformer = null;
    /**
     * All five transformers are registered on the canvas in the constructor and rebuilt by
     * setGraphTransform: swTransformer moves the origin to the southwest corner, fracTransformer
     * maps fractions of the area, wfTransformer maps x in view units and y as a fraction,
     * fwTransformer the reverse, and wwTransformer maps view units in both directions.
     */
    Transformer fracTransformer = null;
    Transformer wfTransformer = null;
    Transformer fwTransformer = null;
    Transformer wwTransformer = null;

    /**
     * View limits as [dimension][first, second] from the parameters; routines that change
     * graph.activeView copy these back into it afterwards.
     */
    double[][] userView = null;

    // The AffineTransform of the Graphics2D passed to paint, used when drawing the image buffers.
    AffineTransform imageBufferTransform = null;

    /**
     * Checked by stopNow, which waits while it is set; an aborted task sets it to null.
     */
    private volatile Thread runner = null;

    /**
     * Set by drawSpec and cleared by takeRequest, so each request is drawn at most once.
     */
    boolean changed = true;
    /**
     * True from drawSpec until the task ends; busy and waitForDrawing poll it.
     */
    boolean drawingActive = false;
    /**
     * Set by dispose and stopNow; after that wake submits nothing and any task that starts only
     * releases its graphics.
     */
    private volatile boolean abortSpecDrawThread = false;
    /**
     * The most recently submitted task; wake cancels it if it has not finished when a newer one
     * arrives.
     */
    private FutureTask specFutureDraw = null;
    /**
     * Most recent task made by drawSpec; takeRequest lets only this task draw.
     */
    private SpectrumTask lastTask = null;
    /**
     * One daemon thread, so draw tasks run one at a time in submission order and do not keep the
     * JVM running.
     */
    ExecutorService execService = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SpectrumDraw");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Offset added to the graph corners, the clear rectangle and the full clip.
     */
    Point origin = new Point(0, 0);

    SwkImageCanvas swkCanvas = null;

    /**
     * Vertical baseline offset of the current row as a fraction of the plot height; the 1D and
     * stacked loops step it per row, and drawAll2 sets it back from viewPar afterwards.
     */
    double xOffset = 0.0;
    double yOffset = 0.0;
    /**
     * Intensity scale of the current dataset; in 1D the vertical view spans level1D * scale1D.
     */
    double level1D = 1.0;
    /**
     * Shared by all instances. The contour drawing rebuilds it with setColorGradient and takes
     * its reference while holding the SpectrumDraw.class lock.
     */
    static Color[] gradColors = new Color[0];

    /**
     * Set when drawSlices drew at least one slice; in XOR mode it tells drawSlices and phaseSlices
     * to erase the old slice before drawing the new one.
     */
    public boolean slicePresent = false;

    // remember position of last slice
    double[] lastSlicePos=new double[2];
    
    /**
     * Default stroke for the handle outlines.
     */
    static BasicStroke bstroke = new BasicStroke();

    /**
     * Registers five transformers on the canvas under names ending in shapeID, so several views on
     * one canvas keep separate transforms; they start empty and are filled by setGraphTransform.
     * setSpecPar runs before swkCanvas is set, and its call to setCorners returns early because
     * coordRect is still null.
     */
    public SpectrumDraw(SwkImageCanvas swkCanvas, SpectrumParameters specPar, PickParameters pickPar, int shapeID) {
        this.setSpecPar(specPar);
        this.swkCanvas = swkCanvas;
        graph = specPar.getGraph();
        peakRenderer = new PeakRenderer(specPar);
        wwTransformer = swkCanvas.setTransformer("world"+shapeID, null);
        swTransformer = swkCanvas.setTransformer("southwest"+shapeID, null);
        fracTransformer = swkCanvas.setTransformer("frac"+shapeID, null);
        wfTransformer = swkCanvas.setTransformer("wf"+shapeID, null);
        fwTransformer = swkCanvas.setTransformer("fw"+shapeID, null);
    }

    /**
     * Takes the slice parameters object of the argument directly, so phaseSlices sees the new
     * phase values on its next slice draw.
     */
    public synchronized void setSlicePar(SpectrumParameters specPar) {
        slicePar = specPar.slicePar;
    }
    /**
     * Copies the given parameters so that drawing works on its own instance of them.
     *
     * @param oldSpecPar - SpectrumParameters Object we want to display
     */
    public synchronized void setSpecPar(SpectrumParameters oldSpecPar) {
        // Every field below is taken from the instance returned by newInstance rather than from
        // the argument; only useThread is read from oldSpecPar itself.
        SpectrumParameters specPar = SpectrumParameters.newInstance(oldSpecPar);
        useThread = oldSpecPar.getUseThread();
        slicePar = specPar.slicePar;
        viewPar = specPar.viewPar;
        graphPar = specPar.graphPar;
        colorPar = specPar.colorPar;
        fontPar = specPar.fontPar;
        integralPar = specPar.integralPar;
        spectrumObjects = specPar.spectrumObjects;
        userView = specPar.getUserView();
        selectedPeaks = specPar.getSelectedPeaks();
        
        ppmRegions = specPar.getRegionAsArray();
        offsetRegions = specPar.getOffsetsAsArray();
        // One [min, max] pair for each view dimension.
        specMaxLimits = new double[userView.length][2];
        for (int j = 0; j < userView.length; j++) {
            specMaxLimits[j] = specPar.getMaxLimits(j);
        }
        axisMode = specPar.getAxisMode();
        dataCoordTransformer = specPar.dataCoordTransformer;

        // The graph receives the axis and font options, gets corners for the current area and is
        // then cloned, and the clone is what this view draws with.
        this.graph = specPar.getGraph();
        graph.axisWidth = graphPar.axisWidth;
        graph.drawAxis = graphPar.drawAxis;
        graph.drawAxisLine = graphPar.drawAxisLine;
        graph.gridOn = graphPar.gridOn;
        graph.setTicDelta(0, graphPar.ticDelta[0]);
        graph.setTicDelta(1, graphPar.ticDelta[1]);
        graph.setAxisFonts(fontPar.labelFont);
        setCorners();
        graph = graph.clone();
        peakRenderer = new PeakRenderer(specPar);
        regions = specPar.regions;
    }

    /**
     * Releases both offscreen graphics, drops the buffers and graph, and stops new draws; after
     * this the object does not draw again, because wake ignores every later request.
     */
    public void dispose() {
        if (g2Offscreen != null) {
            g2Offscreen.dispose();
            g2Offscreen = null;
        }
        if (g2OffscreenSpec != null) {
            g2OffscreenSpec.dispose();
            g2OffscreenSpec = null;
        }
        graph = null;
        bufOffscreen = null;
        bufOffscreenSpec = null;
        // shutdown lets a running task finish but rejects later submissions, which wake skips.
        abortSpecDrawThread = true;
        execService.shutdown();

    }

    /**
     * True once paint has created the spectrum buffer.
     */
    public boolean hasOffScreenBuffer() {
        return bufOffscreenSpec != null;
    }

    public int getDisDim() {
        return viewPar.disDim;
    }

    /**
     * Only g2 is kept, for peak picking and for peak refresh without buffers; offgraphics is not
     * stored.
     */
    public void setGraphics(Graphics2D g2, Graphics2D offgraphics) {
        thisGraphics = g2;
    }

    /**
     * Copies one rectangle from a buffer to g2 to restore screen area, preferring the canvas's own
     * buffer, then the combined buffer, then the spectrum-only buffer.
     */
    public synchronized void refreshRegion(Graphics2D g2, int x1, int y1, int x2, int y2) {
        BufferedImage bImage = swkCanvas.getBuffer();
        if (bImage == null) {
            if (bufOffscreen != null) {
                bImage = bufOffscreen;
            } else {
                bImage = bufOffscreenSpec;
            }
        }
        // A rotated view is copied through imageBufferTransform, so x and y of the request swap
        // and y is flipped against coordRect.height with 2 extra pixels each side; for example x1
        // = 10 and x2 = 20 in a 300-high area copies buffer rows 278 to 292.
        if (viewPar.rotated) {
            AffineTransform saveTrans = g2.getTransform();
            g2.setTransform(imageBufferTransform);
            g2.setClip(0, 0,  coordRect.width,  coordRect.height);
            int extra = 2;
            if (bImage != null) {
                g2.drawImage(bImage, y1, coordRect.height - x2 - extra, y2, coordRect.height - x1 + extra, y1, coordRect.height - x2 - extra, y2, coordRect.height - x1 + extra, null);
            }
            g2.setTransform(saveTrans);
        } else {
            // Unrotated, source and destination are the same rectangle, both shifted by
            // coordRect's origin.
            int xOff = coordRect.x;
            int yOff = coordRect.y;
            if ((g2 != null) && (bImage != null)) {
                g2.drawImage(bImage, x1 + xOff, y1 + yOff, x2 + xOff, y2 + yOff, x1 + xOff, y1 + yOff, x2 + xOff, y2 + yOff, null);
            }
        }

    }
    
    /**
     * Filters spectrumObjects to the peak display parameters, keeping their order.
     */
    ArrayList<PeakDisplayParameters> getPeakDisplayParameters() {
        ArrayList<PeakDisplayParameters> pdPars = new ArrayList<PeakDisplayParameters>();
        for (Object object:spectrumObjects) {
            if (object instanceof PeakDisplayParameters) {
                pdPars.add ((PeakDisplayParameters)object);
            }
        }
        return pdPars;
    }
    /**
     * Returns the file-backed generators in display order; other generators are left out.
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
     * This returns the AffineTransform used by the Graph object to transform data coordinates to screen coordinates.
     */
    AffineTransform getDefaultAffineTransform() {
        // Returns the shared object itself, so callers that need to change it copy it first, as
        // drawVecAT and drawContours do.
        return aT;
    }

    /**
     * Hook called on each target before peaks are drawn; empty here.
     */
    void paintShapes(Graphics2D g){}
    
    public void repaint(){
        swkCanvas.repaint();
    }
    /**
     * Hook for setting the clear state of the backing buffer. This base version does nothing.
     */
    void setClearState(boolean mode) {
    }

    /**
     * This is used to generate a set of colors with a prescribed gradient from color1 to color2. It is used for
     * 2D contour display. The color gradient is specified in HSB color-space (hue, saturation, brightness), and linearly
     * in-between the values for the given input colors. There are n levels for display. The gradient is determined
     * taking color1 as the left side of the gradient and color2 as the right side.
     */
    static void setColorGradient(int nLevels, boolean refresh, Color color1, Color color2) {
        // A new table is built only when refresh is set or the level count has changed. Each entry
        // interpolates hue, saturation and brightness by f = i/(n - 1); with 5 levels f is 0,
        // 0.25, 0.5, 0.75 and 1, so the first color is color1 and the last color2.
        if (refresh || (gradColors.length != nLevels)) {
            float[] hsb1 = new float[3];
            float[] hsb2 = new float[3];
            Color.RGBtoHSB(color1.getRed(), color1.getGreen(), color1.getBlue(), hsb1);
            Color.RGBtoHSB(color2.getRed(), color2.getGreen(), color2.getBlue(), hsb2);

            // A new array is assigned rather than the old one edited, so a caller that already
            // took the old reference keeps a complete table.
            gradColors = new Color[nLevels];
            for (int iColor = 0; iColor < nLevels; iColor++) {
                float f = ((float) iColor) / (nLevels - 1);
                float h = hsb1[0] + ((hsb2[0] - hsb1[0]) * f);
                float s = hsb1[1] + ((hsb2[1] - hsb1[1]) * f);
                float b = hsb1[2] + ((hsb2[2] - hsb1[2]) * f);
                gradColors[iColor] = Color.getHSBColor(h, s, b);
            }
        }
    }

    private synchronized void setCorners() {
        // Uses the display dimension of the current view parameters.
        setCorners(viewPar.disDim);
    }
    
    /** Sets the graph corners and active view for the given display dimension and updates the transforms.
     * @param disDim the display dimension to use
     */
    private synchronized void setCorners(int disDim) {
        int shiftX = 0;
        int shiftY = 0;
        // Nothing can be laid out until the area is known.
        if (coordRect == null) {
            return;
        }
        int width = 0;
        int height = 0;
        // A rotated view is drawn through a 90 degree rotation, so the plot's width is the area's
        // height.
        if (viewPar.rotated && (coordRect != null)) {
            height = coordRect.width;
            width = coordRect.height;
        } else {
            width = coordRect.width;
            height = coordRect.height;
        }
        // The shear shifts are fractions of the plot size inside the borders: width 500, borders
        // 50 and 30 and xShear 0.1 give shiftX = 42.
        if (disDim > -1) {
            shiftX = (int) ((width - viewPar.border[0][0] - viewPar.border[0][1]) * viewPar.xShear);
            shiftY = (int) ((height - viewPar.border[1][1] - viewPar.border[1][0]) * viewPar.yShear);
        }
        // corner[0] holds x values: [0] is the front left edge moved right by shiftX, [1] the
        // right edge, [2] the back left edge and [3] the right edge moved left by shiftX.
        // corner[1] holds y values, with [1] and [3] at the top (border plus shiftY) and [0] and
        // [2] at the bottom, since screen y grows downward.
        graph.corner[0][0] = viewPar.border[0][0] + shiftX + origin.x;
        graph.corner[0][1] = width - viewPar.border[0][1] + origin.x;
        graph.corner[0][2] = viewPar.border[0][0] + origin.x;
        graph.corner[0][3] = width - viewPar.border[0][1] - shiftX + origin.x;
        graph.corner[1][1] = viewPar.border[1][0] + shiftY + origin.y;
        graph.corner[1][0] = height - viewPar.border[1][1] + origin.y;
        graph.corner[1][3] = viewPar.border[1][0] + shiftY + origin.y;
        graph.corner[1][2] = height - viewPar.border[1][1] + origin.y;
        
        // Start from the user's view limits.
        graph.activeView[0][0] = userView[0][0];
        graph.activeView[0][1] = userView[0][1];
        graph.activeView[1][0] = userView[1][0];
        graph.activeView[1][1] = userView[1][1];
        // With one displayed dimension the vertical axis is intensity spanning level1D * scale1D,
        // and xOffset lowers it: level 1000, scale 1 and xOffset 0.2 give a view from -200 to 800,
        // so zero sits 20% above the bottom.
        if (disDim < 2) { 
            graph.activeView[1][1] = level1D * viewPar.scale1D * (1.0 - xOffset);
            graph.activeView[1][0] = -xOffset * level1D * viewPar.scale1D;
        }

        // aT and the canvas transformers must follow every change of corners or view.
        setGraphTransform();
    }

    /**
     * Lays out the graph for one slice over coordRect minus the borders; the active view spans the
     * slice's point indices along one axis and the scaled intensity along the other. In imageMode
     * the corners are not shifted by coordRect's origin.
     */
    private synchronized void setSliceCorners(int disDimX, int size, boolean imageMode,double sliceXOffset, double sliceYOffset,double scale) {
        int shiftX = 0;
        int shiftY = 0;
        if (coordRect == null) {
            return;
        }
        int[][] border = viewPar.border;
        // Only the parity of the slice index chooses the axis: even slices run horizontally and
        // odd ones vertically.
        int disDim = disDimX % 2;
        if (disDim > 1) {
            shiftX = (int) ((coordRect.width - border[0][0] - border[0][1]) * sliceXOffset);
            shiftY = (int) ((coordRect.height - border[1][1] - border[1][0]) * sliceYOffset);
        }
        int xOff = coordRect.x;
        int yOff = coordRect.y;
        if (imageMode) {
            xOff = 0;
            yOff = 0;
        }

        graph.corner[0][0] = border[0][0] + shiftX + xOff;
        graph.corner[0][1] = coordRect.width - border[0][1] + xOff;
        graph.corner[0][2] = border[0][0] + xOff;
        graph.corner[0][3] = coordRect.width - border[0][1] - shiftX + xOff;
        graph.corner[1][1] = border[1][0] + shiftY + yOff;
        graph.corner[1][0] = coordRect.height - border[1][1] + yOff;
        graph.corner[1][3] = border[1][0] + shiftY + yOff;
        graph.corner[1][2] = coordRect.height - border[1][1] + yOff;

        // Horizontal slice: x covers point indices 0 to size - 1, and the intensity range is
        // level1D * scale with sliceXOffset lowering the baseline as setCorners does.
        if ((disDim == 0) || (disDim == 3)) { 
            graph.activeView[0][0] = 0.0;
            graph.activeView[0][1] = size - 1;
            graph.activeView[1][1] = level1D * scale *(1.0 - sliceXOffset);
            graph.activeView[1][0] = -sliceXOffset * level1D * scale;

        }  
        // Vertical slice: intensity goes along x, with sliceYOffset shifting its zero, and the
        // point indices along y.
        if (disDim == 1){
            graph.activeView[0][1] = level1D * scale * (1.0 - sliceYOffset);
            graph.activeView[0][0] = -sliceYOffset * level1D * scale;
            graph.activeView[1][0] = 0;
            graph.activeView[1][1] = size -1;
        }

        setGraphTransform();
    }

    /**
     * Rebuilds aT and the canvas transforms from graph.corner and graph.activeView. The steps are
     * applied to a point in reverse order: shift by the view origin, scale by 1/view span, scale
     * by the pixel size, shear if needed, then move to the plot's corner. With x corners 50 to 450
     * and a view from 10 to 0, x maps at -40 px per unit, so 10 lands at 50 and 0 at 450.
     */
    private void setGraphTransform() {
        int width = 0;
        int height = 0;
        if (viewPar.rotated && (coordRect != null)) {
            height = coordRect.width;
            width = coordRect.height;
        } else {
            width = coordRect.width;
            height = coordRect.height;
        }
        AffineTransform wfAT = wfTransformer.getTransform();
        AffineTransform fwAT = fwTransformer.getTransform();
        AffineTransform wwAT = wwTransformer.getTransform();
        aT.setToIdentity();
        wfAT.setToIdentity();
        fwAT.setToIdentity();
        wwAT.setToIdentity();
        int cx00 = graph.corner[0][0];
        int cx0 = graph.corner[0][2];
        int cx1 = graph.corner[0][3];
        int cy0 = graph.corner[1][1];
        int cy1 = graph.corner[1][2];

        double sx1 = (double) (cx1 - cx0);
        double sy1 = (double) (cy1 - cy0);
        // Shear per pixel of height: corners 50 and 92 with a 420 px plot height give 0.1.
        double shearLocal = ((cx00 - cx0)) / (sy1);

        double sx2 = 1.0 / (graph.activeView[0][1] - graph.activeView[0][0]);
        // Low minus high, so larger y values are placed higher on the screen.
        double sy2 = 1.0 / (graph.activeView[1][0] - graph.activeView[1][1]);

        wwAT.translate(coordRect.x, coordRect.y);
        wfAT.translate(coordRect.x, coordRect.y);
        fwAT.translate(coordRect.x, coordRect.y);
        // The left edge moves from the back corner toward the front one by xOffset; for display
        // dimension 2 the front corner is used.
        double cx = cx0 + ((cx00 - cx0) * xOffset);
        if (viewPar.disDim == 2) {
            cx = cx00;
        }
        aT.translate(cx, cy0);
        wfAT.translate(cx0, cy0);
        fwAT.translate(cx0, cy0);
        if (viewPar.mode2D && (!viewPar.stackMode)) {
            aT.shear(-shearLocal, 0);
        }

        aT.scale(sx1, sy1);
        wfAT.scale(sx1, sy1);
        fwAT.scale(sx1, sy1);
       
        aT.scale(sx2, sy2);
        wfAT.scale(sx2, 1);
        fwAT.scale(1,sy2);
        // shift by the view origin
        aT.translate(-graph.activeView[0][0], -graph.activeView[1][1]);
        wfAT.translate(-graph.activeView[0][0], 0);
        fwAT.translate(0,-graph.activeView[1][1]);
        // concatenate and save
        wwAT.concatenate(aT);
        graph.setTransform(aT);
        AffineTransform swAT = swTransformer.getTransform();
        // translate the origin to the southwest corner
        swAT.setToTranslation(0.0, height);
        AffineTransform fracAT = fracTransformer.getTransform();
        fracAT.setToIdentity();
        // Maps 0 to 1 in each direction onto the whole area, so (0.5, 0.5) is its centre.
        fracAT.translate(coordRect.x, coordRect.y);
        fracAT.scale(width, height);

    }

    private void drawAll(Graphics2D g2) {
        if (SpectrumDraw.debugDrawing) {System.out.println("drawAll " + g2Offscreen);}
        // A full data draw, not a pick.
        this.drawAll2(g2, false);
    }


    /**
     * Fills a band for each integration region across the view; in 1D the band spans the whole
     * intensity range. A band narrower than 2 px is widened by 1 px on each side so it stays
     * visible, and the band reaches 5 px beyond the top and bottom of the view.
     */
    synchronized void drawRegions(Graphics2D g2) {
        if (!viewPar.drawRegions){
            return;
        }
        // regions comes from setSpecPar and must be set before this runs.
        if (regions.size() == 0){
            return;
        }
        // some points for drawing
        Point2D pt1 = new Point2D.Double(0.0, 0.0);
        Point2D pt2 = new Point2D.Double(0.0, 0.0);
        Point2D pt3 = new Point2D.Double(0.0, 0.0);
        Point2D pt4 = new Point2D.Double(0.0, 0.0);
        Point2D ptB1 = new Point2D.Double(0.0, 0.0);
        Point2D ptB2 = new Point2D.Double(0.0, 0.0);
        double rx1,rx2,ry1,ry2,ryB1,ryB2;
        Iterator regionIter = regions.iterator();
        while (regionIter.hasNext()) {
            Region region = (Region) regionIter.next();
            rx2 = region.getRegionStart(0);
            rx1 = region.getRegionEnd(0);
            ryB1 = region.getRegionStartIntensity(0);
            ryB2 = region.getRegionEndIntensity(0);
            if (region.getNDims()>1){
                ry1 = region.getRegionStart(1);
                ry2 = region.getRegionEnd(1);
            } else {
                ry1 = graph.activeView[1][1];
                ry2 = graph.activeView[1][0];
            }
            graph.Translate2D(rx1, ry1, pt1);
            graph.Translate2D(rx2, ry1, pt2);
            graph.Translate2D(rx1,ryB1,ptB1);
            graph.Translate2D(rx2,ryB2,ptB2);
            if (pt2.getX() - pt1.getX() < 2) {
                pt1.setLocation(pt1.getX() - 1.0, pt1.getY());
                pt2.setLocation(pt2.getX() + 1.0, pt2.getY());
            }
            graph.Translate2D(rx2, ry2, pt3);
            graph.Translate2D(rx1, ry2, pt4);
            if (pt4.getX() - pt3.getX() < 2) {
                pt3.setLocation(pt3.getX() - 1.0, pt3.getY());
                pt4.setLocation(pt4.getX() + 1.0, pt4.getY());
            }
            g2.setPaint(colorPar.regionColor);
            pt1.setLocation(pt1.getX(), pt1.getY() - 5.0);
            pt2.setLocation(pt2.getX(), pt2.getY() - 5.0);
            pt3.setLocation(pt3.getX(), pt3.getY() + 5.0);
            pt4.setLocation(pt4.getX(), pt4.getY() + 5.0);
            graph.myFillPolygon(g2, pt1, pt2, pt3, pt4);
            
        }
    }

    /**
     * Finds the region whose position in iteration order equals viewPar.activeRegion. When
     * drawing, it outlines the region's edges in green, draws its baseline between the start and
     * end intensities, and puts vertical handles at the baseline ends and horizontal handles 25 px
     * above them. When picking, g2 may be null; a hit on a handle or the baseline is recorded in
     * minPickObject and true is returned.
     */
    synchronized boolean drawActiveRegion(Graphics2D g2, boolean pick) {
        if (regions.size() == 0){
            return false;
        }
        // some points for drawing
        Point2D pt1 = new Point2D.Double(0.0, 0.0);
        Point2D pt2 = new Point2D.Double(0.0, 0.0);
        Point2D pt3 = new Point2D.Double(0.0, 0.0);
        Point2D pt4 = new Point2D.Double(0.0, 0.0);
        Point2D ptB1 = new Point2D.Double(0.0, 0.0);
        Point2D ptB2 = new Point2D.Double(0.0, 0.0);
        Point2D ptB1p = new Point2D.Double(0.0, 0.0);
        Point2D ptB2p = new Point2D.Double(0.0, 0.0);
        double rx1,rx2,ry1,ry2,ryB1,ryB2;
        int iRegion = 0;
        boolean foundRegion = false;
        Iterator regionIter = regions.iterator();
        // Positions before the active one are skipped by counting, and the loop ends after the
        // active region has been handled.
        while (regionIter.hasNext() && (!foundRegion)) {
            Region region = (Region) regionIter.next();
            if (iRegion == viewPar.activeRegion){
                foundRegion = true;
            } else {
                iRegion++;
                continue;
            }
            rx2 = region.getRegionStart(0);
            rx1 = region.getRegionEnd(0);
            ryB1 = region.getRegionStartIntensity(0);
            ryB2 = region.getRegionEndIntensity(0);
            if (region.getNDims()>1){
                ry1 = region.getRegionStart(1);
                ry2 = region.getRegionEnd(1);
            } else {
                ry1 = graph.activeView[1][1];
                ry2 = graph.activeView[1][0];
            }
            graph.Translate2D(rx1, ry1, pt1);
            graph.Translate2D(rx2, ry1, pt2);
            graph.Translate2D(rx1,ryB1,ptB1);
            graph.Translate2D(rx2,ryB2,ptB2);
            ptB1p.setLocation(ptB1.getX(),ptB1.getY() - 25.0);
            ptB2p.setLocation(ptB2.getX(),ptB2.getY() - 25.0);
            if (pt2.getX() - pt1.getX() < 2) {
                pt1.setLocation(pt1.getX() - 1.0, pt1.getY());
                pt2.setLocation(pt2.getX() + 1.0, pt2.getY());
            }
            graph.Translate2D(rx2, ry2, pt3);
            graph.Translate2D(rx1, ry2, pt4);
            if (pt4.getX() - pt3.getX() < 2) {
                pt3.setLocation(pt3.getX() - 1.0, pt3.getY());
                pt4.setLocation(pt4.getX() + 1.0, pt4.getY());
            }
            if (pick) {
                // check if we've picked one of the handles or the baseline, and return true if so
                boolean picked = false;
                // Manhattan pixel distances from the pick point to the two baseline ends and the
                // two points 25 px above them; the nearest is reported as handle 1 to 4 in that
                // order.
                int[] deltas= new int[4];
                int delP1 = (int)Math.abs(pickX - ptB1.getX());
                int delP2 = (int)Math.abs(pickY - ptB1.getY());
                deltas[0] = delP1 + delP2;
                delP1 = (int)Math.abs(pickX - ptB2.getX());
                delP2 = (int)Math.abs(pickY - ptB2.getY());
                deltas[1] = delP1 + delP2;
                delP1 = (int)Math.abs(pickX - ptB1p.getX());
                delP2 = (int)Math.abs(pickY - ptB1p.getY());
                deltas[2] = delP1 + delP2;
                delP1 = (int)Math.abs(pickX - ptB2p.getX());
                delP2 = (int)Math.abs(pickY - ptB2p.getY());
                deltas[3] = delP1 + delP2;
                int minDelta = Integer.MAX_VALUE;
                int iMin = -1;
                int iValue=0;
                for (int delta:deltas){
                    if (delta < minDelta){
                        minDelta = delta;
                        iMin = iValue;
                    }
                    iValue++;
                }
                // A handle counts only if it is closer than the tolerance and closer than any
                // earlier hit in this pick pass.
                if ((minDelta < pickJiggle) && (minDelta < minPickDel)){
                    minPickDel=minDelta;
                    minPickObject = "integralh " + (iMin + 1) + " region "+iRegion;
                    picked = true;
                } else {
                    // Otherwise, strictly between the handles with a pickJiggle margin, the
                    // baseline y is interpolated at pickX: ends at (100, 300) and (200, 200) with
                    // pickX 150 give y 250, and a pick within pickJiggle of that selects the whole
                    // baseline.
                    if ((pickX > ptB1.getX() + pickJiggle) && (pickX < ptB2.getX() - pickJiggle)) {
                        double f = ((1.0 * pickX) - ptB1.getX()) / (ptB2.getX() - ptB1.getX());
                        int yVal = (int)(ptB1.getY() + (f * (ptB2.getY() - ptB1.getY())));
                        int delta1 = Math.abs(pickY - yVal);
                        if (delta1 < pickJiggle){
                            minPickDel = delta1;
                            minPickObject = "integralh c region "+ iRegion;
                            picked = true;
                        }

                    }
                }
                // Returns after the active region without drawing it.
                return picked;
            } else {
                g2.setPaint(Color.GREEN);
                pt1.setLocation(pt1.getX(), pt1.getY() - 5.0);
                pt2.setLocation(pt2.getX(), pt2.getY() - 5.0);
                pt3.setLocation(pt3.getX(), pt3.getY() + 5.0);
                pt4.setLocation(pt4.getX(), pt4.getY() + 5.0);
                graph.myDrawLinePts(g2, pt1.getX(), pt1.getY(), pt4.getX(), pt4.getY());
                graph.myDrawLinePts(g2, pt2.getX(), pt2.getY(), pt3.getX(), pt3.getY());
                graph.myDrawLinePts(g2, ptB1.getX(), ptB1.getY(), ptB2.getX(), ptB2.getY());

                drawHandleV(g2, (int) ptB1.getX(), (int) ptB1.getY());
                drawHandleV(g2, (int) ptB2.getX(), (int) ptB2.getY());
                drawHandleH(g2, (int) ptB1p.getX(), (int) ptB1p.getY());
                drawHandleH(g2, (int) ptB2p.getX(), (int) ptB2p.getY());
            }
        }
        return false;
    }

    /**
     * Draws a vertical double-headed arrow 18 px tall around a 6 px square centred on (x, y),
     * filled white and outlined in black.
     */
    void drawHandleV(Graphics2D g2, int x, int y) {
        int handleSize = 6;
        int handleSize2 = 9;
        GeneralPath gPath = new GeneralPath();
        gPath.moveTo(x, y - handleSize2);
        gPath.lineTo(x, y + handleSize2);
        gPath.moveTo(x, y - handleSize2);
        gPath.lineTo(x - (handleSize / 2), y - handleSize);
        gPath.moveTo(x, y - handleSize2);
        gPath.lineTo(x + (handleSize / 2), y - handleSize);
        gPath.moveTo(x, y + handleSize2);
        gPath.lineTo(x - (handleSize / 2), y + handleSize);
        gPath.moveTo(x, y + handleSize2);
        gPath.lineTo(x + (handleSize / 2), y + handleSize);
        gPath.moveTo(x - (handleSize / 2), y - (handleSize / 2));
        gPath.lineTo(x + (handleSize / 2), y - (handleSize / 2));
        gPath.lineTo(x + (handleSize / 2), y + (handleSize / 2));
        gPath.lineTo(x - (handleSize / 2), y + (handleSize / 2));
        gPath.lineTo(x - (handleSize / 2), y - (handleSize / 2));
        g2.setPaint(Color.WHITE);
        g2.fill(gPath);
        g2.setStroke(bstroke);
        g2.setColor(Color.BLACK);
        g2.draw(gPath);
    }

    /**
     * Horizontal counterpart of drawHandleV, with the arrow tips 9 px to the left and right of (x,
     * y).
     */
    void drawHandleH(Graphics2D g2, int x, int y) {
        int handleSize = 6;
        int handleSize2 = 9;
        GeneralPath gPath = new GeneralPath();
        gPath.moveTo(x - handleSize, y);
        gPath.lineTo(x + handleSize, y);
        gPath.moveTo(x - handleSize2, y);
        gPath.lineTo(x - handleSize, y - (handleSize / 2));
        gPath.moveTo(x - handleSize2, y);
        gPath.lineTo(x - handleSize, y + (handleSize / 2));
        gPath.moveTo(x + handleSize2, y);
        gPath.lineTo(x + handleSize, y - (handleSize / 2));
        gPath.moveTo(x + handleSize2, y);
        gPath.lineTo(x + handleSize, y + (handleSize / 2));
        gPath.moveTo(x - (handleSize / 2), y - (handleSize / 2));
        gPath.lineTo(x + (handleSize / 2), y - (handleSize / 2));
        gPath.lineTo(x + (handleSize / 2), y + (handleSize / 2));
        gPath.lineTo(x - (handleSize / 2), y + (handleSize / 2));
        gPath.lineTo(x - (handleSize / 2), y - (handleSize / 2));
        g2.setPaint(Color.WHITE);
        g2.fill(gPath);
        g2.setStroke(bstroke);
        g2.setColor(Color.BLACK);
        g2.draw(gPath);
    }

    private void setFullClip(Graphics2D g2) {
        // Clips to the whole area from the origin.
        g2.setClip(origin.x, origin.y, coordRect.width, coordRect.height);
    }


    private void clearFull(Graphics2D g2) {
        // CLEAR makes the area fully transparent; source-over is restored afterwards so later
        // drawing does not erase. For rotated views the width and height are swapped to match
        // rotated graphics.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
        if (viewPar.rotated && (coordRect != null)) {
            g2.fillRect(origin.x, origin.y, coordRect.height, coordRect.width);
        } else {
            g2.fillRect(origin.x, origin.y, coordRect.width, coordRect.height);
        }
        g2.setComposite(AlphaComposite.SrcOver);
    }

    /**
     * Clears the area and draws the axes. Printer devices and vector graphics outputs are not
     * cleared, so the page background is kept; on screen the area is cleared to transparent and
     * the graph takes the component's background color.
     */
    private synchronized void drawBackgroundAxes(Graphics2D g2) {
        g2.setClip(null);
        // print or image mode

        GraphicsConfiguration gConf = g2.getDeviceConfiguration();
        boolean screenMode = true;
        if (gConf != null) {
            GraphicsDevice gDev = gConf.getDevice();
            if (gDev.getType() == GraphicsDevice.TYPE_PRINTER) {
                screenMode = false;
            }
        }
        if (g2 instanceof VectorGraphics) {
            screenMode = false;
        }
        // screen mode - clear the drawing area to transparent
        if (screenMode == true) {
            g2.setPaint(colorPar.bgcolor);
            graph.setBackground(swkCanvas.getComponent().getBackground());
            clearFull(g2);
        }

        // Draw axes
        if (viewPar.disDim == 3){
            setCorners(2);
        } else {
            setCorners();
        }
        drawAxes(g2, screenMode);

    }

    /**
     * Draws the axes, then clips to the plot and draws the regions and the active region.
     */
    synchronized void drawAxes(Graphics2D g2, boolean screenMode) {
        if (SpectrumDraw.debugDrawing) {System.out.println("drawAxes");}
        xOffset = viewPar.xOffset;

        if (viewPar.disDim == 3){
            setCorners(2);
        } else {
             setCorners();
        }
        g2.setClip(null);

        // Save the active view
        double[][] userView2 = new double[2][2];
        // axisMode.transform may put the view in other units for the axis labels, so the view is
        // saved and restored afterwards and the transform rebuilt; without this, the data drawn
        // next would use the axis units.
        userView2[0][0] = graph.activeView[0][0];
        userView2[0][1] = graph.activeView[0][1];
        userView2[1][0] = graph.activeView[1][0];
        userView2[1][1] = graph.activeView[1][1];
        axisMode.transform(this,graph,dataCoordTransformer,viewPar);
        g2.setPaint(graphPar.axisColor);
        graph.drawAxes(g2);
        
        
        if (screenMode) {
            // The scroll bars are drawn only on screen and only when both static switches are on.
            if (SpectrumParameters.scrollerEnabled && SpectrumParameters.drawScroller) {
                graph.drawScroll(g2,specMaxLimits,viewPar.disDim);
            }
        }


        // restore the active view
        graph.activeView[0][0] = userView2[0][0];
        graph.activeView[0][1] = userView2[0][1];
        graph.activeView[1][0] = userView2[1][0];
        graph.activeView[1][1] = userView2[1][1];
        setGraphTransform();
        setClip(g2);
        drawRegions(g2);
        drawActiveRegion(g2,false);

    }

   

    /**
     * Returns a description of the object nearest (iX, iY). Peaks and multiplets are tried first
     * and returned as "peak" or "multiplet" followed by the list name and number; otherwise
     * drawAll2 runs in pick mode, each routine compares distances, and the best match is left in
     * minPickObject, which stays empty when nothing is within tolerance.
     */
    public synchronized String pick(int jiggle, int iX, int iY) {
        pickX = iX;
        pickY = iY;
        pickJiggle = jiggle;
        // Cleared so that an earlier stop() does not end this pick pass at once.
        abortDrawing = false;
        PeakOrMulti pickedPeak = pickPeaks(iX, iY);
        if (pickedPeak != null) {
            if (pickedPeak instanceof Multiplet){
                Multiplet multiplet = (Multiplet)pickedPeak;
                Peak peak = multiplet.getPeakDim().getPeak();
                
                return "multiplet " + peak.peakList.getName() + "." + multiplet.getIDNum()+"m";
            } else {
                Peak peak = (Peak)pickedPeak;
                return "peak " + peak.peakList.getName() + "." + peak.getIdNum();
            }
        }
        minPickObject = "";
        minPickDel = Integer.MAX_VALUE;
        drawAll2(null, true);
        return minPickObject;
    }
    
    PeakOrMulti pickPeaks(int iX, int iY) {
        // Uses the stored graphics; until setGraphics has supplied one, drawAllPeaks returns null
        // at once, so no peak can be picked.
        PeakOrMulti peak = drawAllPeaks(thisGraphics, true);
        return peak;
    }

    /**
     * Runs through spectrumObjects in order, drawing or picking each valid data generator in the
     * way set by the view mode, then draws peaks onto the combined buffer, or straight onto g2
     * without buffers, and asks for a repaint. In pick mode g2 may be null, and no peaks are drawn
     * and no repaint is made.
     */
    private void drawAll2(Graphics2D g2, boolean pick) {
        if (SpectrumDraw.debugDrawing) {
            if (g2 == g2OffscreenSpec){
                System.out.println("drawAll2 " + pick + " on g2OffscreenSpec");
            } else if (g2 == g2Offscreen) {
                System.out.println("drawAll2 " + pick + " on g2Offscreen");
            } else {
                System.out.println("drawAll2 " + pick + " on " + g2);
            }
        }

        // Drops the cached slice data, so the next phased slice draw transforms the slice again.
        sliceVecData = null;

        // The generator count spreads datasets vertically below, and the first file generator's
        // level is used to set the corners before the loop; each draw routine then takes the level
        // of its own generator.
        int nDataGenerators = 0;
        boolean gotLevel = false;
        for (Object object : spectrumObjects) {
            if (object instanceof DataGenerator) {
                nDataGenerators++;
                if (object instanceof FileDataGenerator) {
                    if (!gotLevel) {
                        level1D = ((FileDataGenerator) object).level;
                        gotLevel = true;
                    }
                }
            }
        }

        setCorners();
        xOffset = viewPar.xOffset;
        yOffset = viewPar.yOffset;

        Object object = null;
        for (int i = 0; i < spectrumObjects.size(); i++) {
            if (useThread && abortDrawing) {
                return;
            }
            object = spectrumObjects.get(i);
            if (object instanceof DataGenerator) {
                if ((object instanceof FileDataGenerator)) {
                    FileDataGenerator fileData = (FileDataGenerator) object;
                    if (!((FileDataGenerator) object).valid()) {
                        continue;
                    }
                    // In the 1D modes a dataset is shown only when its first (positive) drawing
                    // flag is on.
                    if ((viewPar.mode2D == false) && (!fileData.drawOn[0])) {
                        continue;
                    }
                }
                
                if (viewPar.mode2D == false) {
                    draw1Dspectrum(g2, (DataGenerator) object,0,pick);
                } else {

                    if (viewPar.stackMode) {
                        drawStackSpectrum(g2, (DataGenerator) object, 0,pick);
                    } else {
                        drawSpectrum(g2, (DataGenerator) object,pick);
                    }
                    // The 2D routines change graph.activeView, so it is reset from userView before
                    // the next object.
                    graph.activeView[0][0] = userView[0][0];
                    graph.activeView[0][1] = userView[0][1];
                    graph.activeView[1][0] = userView[1][0];
                    graph.activeView[1][1] = userView[1][1];

                }
                // Offset modes raise each later dataset: calDelta 1 and 3 spread them evenly, so
                // with 4 generators each sits a quarter of the height above the previous one, and
                // calDelta 4 divides deltaOffset by the count.
                if (viewPar.calDelta == 1) {
                    xOffset += 1.0 / nDataGenerators;
                } else if (viewPar.calDelta == 3) {
                    xOffset += 1.0 / nDataGenerators;
                } else if (viewPar.calDelta == 4) {
                    xOffset += viewPar.deltaOffset / nDataGenerators;
                }
            }
        }
        xOffset = viewPar.xOffset;
        // only get shear from corner axis on frontmost axis. i.e. corner 0.
        if (viewPar.disDim == 3){
            // In the pseudo-3D display the front corner (no shear) is set before peaks are drawn.
            setCorners(0);
        } else {
             setCorners();
        }

        if (pick == false) {
            // without an offscreen spectrum buffer draw directly on g2, otherwise on the offscreen buffer
            if (g2OffscreenSpec == null) {
                if (SpectrumDraw.debugDrawing) {System.out.println("g2OffscreenSpec null");}
                paintShapes(g2);
                drawAllPeaks(g2,false);
                drawSelectedPeaks(g2,false);
            } else synchronized (this) {
                if (SpectrumDraw.debugDrawing) {System.out.println("g2OffscreenSpec not null");}
                // Peaks go onto the combined buffer when it exists, otherwise onto the spectrum
                // buffer itself.
                Graphics2D g2Off = g2Offscreen;
                if (g2Offscreen == null) {
                    g2Off = g2OffscreenSpec;
                }
                if (g2Off != null) {

                    // The rotation is set before clearing, so the swapped size used by clearFull
                    // matches the rotated graphics.
                    g2Off.setTransform(new AffineTransform());
                    if (viewPar.rotated && (coordRect != null)) {
                        g2Off.translate(0, coordRect.getHeight());
                        g2Off.rotate(-Math.PI / 2);
                    }
                    // set clip to full view area
                    g2Off.setClip(null);
                    clearFull(g2Off);
                    // The buffer is copied unrotated, because bufOffscreenSpec already holds
                    // rotated pixels.
                    g2Off.setTransform(new AffineTransform());
                    g2Off.setClip(origin.x, origin.y, coordRect.width, coordRect.height);
                    // transfer previous offScreen to new buffer
                    if (g2Offscreen != null) {
                        // With the spectrum copied into the combined buffer, refreshPeaks can
                        // redraw the peaks later without drawing the spectrum again.
                        g2Off.drawImage(bufOffscreenSpec, 0, 0, null);
                    }
                    if (SpectrumDraw.debugDrawing) {System.out.println("drew bOsS");}
                    // reset transform in case slice drawing changed it
                    if (viewPar.rotated) {
                        g2Off.translate(0, coordRect.getHeight());
                        g2Off.rotate(-Math.PI / 2);
                    } 
                    paintShapes(g2Off);
                    // draw the peaks and any selected peaks
                    g2Off.setClip(null);
                    drawAllPeaks(g2Off, false);
                    drawSelectedPeaks(g2Off, false);
                    // and reset clip null for rotated cases
                    g2Off.setClip(null);
                    // From now on paint shows the combined buffer.
                    setSpecDrawnOnImage(true);
                }
            }
            if (g2OffscreenSpec != null) {
                // and repaint the canvas
                doRepaint(-1); 
            }
            // Cursors are updated after every draw pass.
            graph.updateCursors();
                    
            setFullClip(g2);
        }
    }

    /**
     * Clips to the quadrilateral formed by the four corners of the active view after they are
     * mapped through aT, so a sheared view gets a slanted clip. The pseudo-3D display clips to the
     * whole area instead.
     */
    private void setClip(Graphics2D g2) {
        if (viewPar.disDim == 3) {
            g2.setClip(0, 0, coordRect.width, coordRect.height);
        } else {
            int[] xcorners = new int[4];
            int[] ycorners = new int[4];
            Point2D clipCorner = getDefaultAffineTransform().transform(new Point2D.Double(graph.activeView[0][0], graph.activeView[1][0]), null);
            xcorners[0] = (int) clipCorner.getX();
            ycorners[0] = (int) clipCorner.getY();
            clipCorner = getDefaultAffineTransform().transform(new Point2D.Double(graph.activeView[0][1], graph.activeView[1][0]), null);
            xcorners[1] = (int) clipCorner.getX();
            ycorners[1] = (int) clipCorner.getY();
            clipCorner = getDefaultAffineTransform().transform(new Point2D.Double(graph.activeView[0][1], graph.activeView[1][1]), null);
            xcorners[2] = (int) clipCorner.getX();
            ycorners[2] = (int) clipCorner.getY();
            clipCorner = getDefaultAffineTransform().transform(new Point2D.Double(graph.activeView[0][0], graph.activeView[1][1]), null);
            xcorners[3] = (int) clipCorner.getX();
            ycorners[3] = (int) clipCorner.getY();
            Polygon polygon = new Polygon(xcorners, ycorners, 4);

            g2.setClip(polygon);
        }
    }

    /**
     * Draws, or picks on, the rows of the vector data in 'sObject', each row offset by deltaY. If the dcOffset option
     * is set, a linear baseline between the end points is subtracted from each row first.
     *
     * @param g2
     */
    private void draw1Dspectrum(Graphics2D g2, DataGenerator sObject, int orientation, boolean pick) {
        FileDataGenerator fileData = null;
        BasicStroke stroke = null;
        boolean selected = false;
        boolean iselected = false;
        if (sObject instanceof FileDataGenerator) {
            fileData = (FileDataGenerator) sObject;
            level1D = fileData.level;
            stroke = new BasicStroke(fileData.lineWidth[0]);
            selected = fileData.isSelected();
            iselected = fileData.getIntegralSelected();
            // When picking with this dataset's integral selected, a hit on the active region's
            // handles or baseline takes priority over the data.
            if (pick && iselected && integralPar.showIntegrals){
                if (this.drawActiveRegion(null, true)){
                    return;
                }
            }
            sObject.setBounds(userView);
            // if shear move front corner
            if (viewPar.disDim == 3){
                setCorners(0);
            } else {
                setCorners();
            }
            // Rows are read from the last chunk down to chunk 0.
            int iChunk = fileData.getLastChunk(orientation);

            int nChunks = iChunk + 1;
            double deltaY = 0.0;
            // deltaY is the baseline step between rows as a fraction of the height: calDelta 1
            // spaces rows evenly (5 rows give 0.2), calDelta 2 divides deltaOffset by the row
            // count, and the other modes overlay the rows.
            if (viewPar.disDim == 3) {
                deltaY = 1.0 / iChunk;
            } else if (viewPar.calDelta == 0) {
                deltaY = 0.0;
            } else if (viewPar.calDelta == 1) {
                deltaY = 1.0 / nChunks;
            } else if (viewPar.calDelta == 2) {
                deltaY = viewPar.deltaOffset / nChunks;
            } else {
                deltaY = 0.0;
            }
            // The first row read starts nChunks - 1 steps above the dataset's offset, and each
            // later row moves down by deltaY: with 5 rows and step 0.2 from offset 0 the baselines
            // are 0.8, 0.6, 0.4, 0.2 and 0.
            xOffset += (nChunks - 1) * deltaY;
            boolean drawnTitle = false;
            String title;
            int rowIndex;
            while (true) {
                // if drawing shears move front corner
                if (viewPar.disDim == 3){
                    setCorners(0);
                } else {
                    setCorners();
                }

                if (useThread && abortDrawing) {
                    break;
                }
                try {
                    // Vector fills specVec and returns false when no chunk is left; iChunk is
                    // decremented after the read, so iChunk + 1 below names the row just read.
                    if (!fileData.Vector(specVec, iChunk--)) {
                        break;
                    }
                } catch (IOException ioE) {
                    break;
                }

                selected = fileData.isSelected(iChunk + 1);

                if (viewPar.dcOffset == true) {
                    // Each row can have the straight line between its end values removed before
                    // drawing or picking.
                    dcOffsetVec(specVec.vec, specVec.size);
                }
                // Picking uses the same offsets as drawing; for integrals the integral scale and
                // offset are swapped in and the corners rebuilt so the pick lines up with the
                // drawn integral curve, and both are restored afterwards.
                if (pick){
                    pick(fileData, specVec.vec,0.0,1.0,false,iChunk + 1);
                    if (integralPar.showIntegrals){
                        double holdScale = viewPar.scale1D;
                        double holdOffset = xOffset;
                        viewPar.scale1D = integralPar.integralScale;
                        xOffset += integralPar.integralOffset;
                        if (viewPar.disDim == 3){
                            setCorners(0);
                        } else {
                            setCorners();
                        }
                        try {
                            fileData.VectorIntegral(specVec, iChunk + 1,ppmRegions,offsetRegions);
                            pick(fileData, specVec.vec,0.0,1.0,true,iChunk+1);
                        } catch (IOException e) {
                        }
                        viewPar.scale1D = holdScale;
                        xOffset = holdOffset;
                    }
                }  else {
                    int pointDim = 0;
                    if (fileData.theFile.nDim < 2) {
                        pointDim = 0;
                        title = fileData.title;
                    } else {
                        pointDim = orientation;
                        rowIndex = fileData.getRowIndex(1, iChunk + 1) + 1;
                        title = fileData.title;
                    }
                    int[] pt = fileData.getPoint(pointDim);
                    double[] ptd = fileData.getPointD(pointDim);
                    if (viewPar.drawTitles) {
                        // The title is drawn for the first row, and for every row when rows are
                        // more than 5% of the height apart. Its y works out to a tenth of a row
                        // step below the row's zero line, at the left edge of the view, anchored
                        // at its top left.
                        if ((!drawnTitle) || (deltaY > 0.05)) {
                            if (title.length()>0) {
                                char[] anchor = {'n','w'};
                                double titleX = graph.activeView[0][0]; 
                                double titleY = graph.activeView[1][1] + ((graph.activeView[1][0] - graph.activeView[1][1]) * (1 - xOffset + (deltaY * 0.1)));
                                g2.setFont(titleFont);
                                g2.setPaint(Color.BLACK);
                                graph.myDrawText(g2,titleX,titleY,title, anchor, 0);
                            }
                            drawnTitle = true;
                        }
                    }
                    drawVec(g2, (FileDataGenerator) sObject, specVec.vec, viewPar.disDim, pt, ptd, fileData.color[0], stroke, selected, false);
                    // The integral curve is drawn over the row with the integral scale and offset
                    // swapped in for the duration, then restored so the next row uses the spectrum
                    // scale.
                    if (integralPar.showIntegrals){
                        double holdScale = viewPar.scale1D;
                        double holdOffset = xOffset;
                        viewPar.scale1D = integralPar.integralScale;
                        xOffset += integralPar.integralOffset;
                        if (viewPar.disDim == 3){
                            setCorners(0);
                        } else {
                            setCorners();
                        }
                        try {
                            fileData.VectorIntegral(specVec, iChunk + 1,ppmRegions,offsetRegions);
                            drawVec(g2, (FileDataGenerator) sObject, specVec.vec, viewPar.disDim, pt, ptd, integralPar.color, stroke, iselected,true);
                        } catch (IOException e) {
                        }
                        viewPar.scale1D = holdScale;
                        xOffset = holdOffset;
                    }
                }
                // Next row one step lower.
                xOffset -= deltaY;
                // Every tenth row asks for a repaint so long stacks show progress; doRepaint
                // limits how often that really happens.
                if ((iChunk % 10 == 0) && (g2OffscreenSpec != null)) {
                    if (SpectrumDraw.debugDrawing) {
                        System.out.println("repaint from draw1DSpectrum");
                    }
                    doRepaint(0); 
                }
            }
            // A final repaint shows the last rows once the dataset is done.
            if (!pick) {
                if (g2OffscreenSpec != null) {
                    if (SpectrumDraw.debugDrawing) {
                        System.out.println("repaint from draw1DSpectrum 2");
                    }
                    doRepaint(0);
                 }
            }
        }
    }


    /**
     * Draws the rows of one dataset from chunk 0 upward, each raised by deltaY, with hidden-line
     * removal: clipVec keeps the highest raised value drawn so far at each horizontal position,
     * shifted by the row's shear, and points of a later row that fall below it are hidden before
     * that row is drawn. In pick mode the rows are tested without this hiding.
     */
    private void drawStackSpectrum(Graphics2D g2, DataGenerator sObject,int orientation, boolean pick) {
        FileDataGenerator fileData = null;
        BasicStroke stroke = null;
        boolean selected = false;
        boolean iselected = false; 
        if (sObject instanceof FileDataGenerator) {
            fileData = (FileDataGenerator) sObject;
            level1D = fileData.level;
            stroke = new BasicStroke(fileData.lineWidth[0]);
            selected = fileData.isSelected();
            iselected = fileData.getIntegralSelected(); 
            sObject.setBounds(userView);
            // if shear move front corner
            if (viewPar.disDim == 3){
                setCorners(0);
            } else {
                setCorners();
            }
            // With no width between the right corners deltaF would divide by zero, so nothing is
            // drawn.
            if (graph.corner[0][3] == graph.corner[0][2])return;
            int iChunk = fileData.getLastChunk(orientation);
            int nChunks = iChunk + 1;
            // Unlike draw1Dspectrum, rows are read from the first chunk upward.
            iChunk = 0;
            double deltaY = 0.0;
            // fraction of the plot width taken by the shear, used to offset rows in the clip vector
            double deltaF = (1.0*graph.corner[0][0] - graph.corner[0][2])/(graph.corner[0][3] - graph.corner[0][2]);
            // In the pseudo-3D display the rows share the height left above the current offset.
            if (viewPar.disDim == 3) {
                deltaY = (1.0 - xOffset)/nChunks;
            } else if (viewPar.calDelta == 0) {
                deltaY = 0.0;
            } else if (viewPar.calDelta == 1) {
                deltaY = 1.0 / nChunks;
            } else if (viewPar.calDelta == 2) {
                deltaY = viewPar.deltaOffset / nChunks;
            } else {
                deltaY = 0.0;
            }
            boolean drawnTitle = false;
            String title;
            int rowIndex;
            double[] currentVec = null;
            double[] clipVec = null;
            while (true) {
                // if drawing shears move front corner
                if (viewPar.disDim == 3){
                    setCorners(0);
                } else {
                    setCorners();
                }

                if (useThread && abortDrawing) {
                    break;
                }
                if (iChunk >= nChunks){
                    break;
                }
                try {
                    if (!fileData.Vector(specVec, iChunk++)) {
                        break;
                    }
                } catch (IOException ioE) {
                    break;
                }
                if (specVec.size == 0) {
                    break;
                }
                // Buffers are sized from the first row: clipVec is three times as long to leave
                // room for the shear shift, and starts at negative infinity so nothing in the
                // first row is hidden.
                if (currentVec == null) {
                    currentVec = new double[specVec.size];
                    clipVec = new double[specVec.size * 3];
                    for (int i=0; i < clipVec.length; i++){
                        clipVec[i] = Double.NEGATIVE_INFINITY;
                    }
                }
                // The row is copied because hidden points are marked in place and specVec is
                // refilled by the next read.
                System.arraycopy(specVec.vec, 0, currentVec, 0, specVec.size);

                selected = fileData.isSelected(iChunk - 1);

                if (viewPar.dcOffset == true) {
                    dcOffsetVec(currentVec, specVec.size);
                }
                if (pick){
                    pick(fileData, currentVec,0.0,1.0,false,iChunk - 1);
                } else {
                    int pointDim = 0;
                    if (fileData.theFile.nDim < 2) {
                        pointDim = 0;
                        title = fileData.title;
                    } else {
                        pointDim = orientation;
                        rowIndex = fileData.getRowIndex(1, iChunk-1) + 1;
                        title = fileData.title;
                    }

                    int[] pt = fileData.getPoint(pointDim);
                    double[] ptd = fileData.getPointD(pointDim);
                    if (viewPar.drawTitles) {
                        if ((!drawnTitle) || (deltaY > 0.05)) {
                            if (title.length()>0) {
                                char[] anchor = {'n','w'};
                                double titleX = graph.activeView[0][0];
                                double titleY = graph.activeView[1][1] + ((graph.activeView[1][0] - graph.activeView[1][1]) * (1 - xOffset + (deltaY * 0.1)));
                                g2.setFont(titleFont);
                                g2.setPaint(Color.BLACK);
                                graph.myDrawText(g2,titleX,titleY,title, anchor, 0);

                            }
                            drawnTitle = true;
                        }
                    }
                    // Each row moves right by its share of the shear: a point range of 1000,
                    // deltaF 0.1 and xOffset 0.5 give a shift of 50 positions in clipVec.
                    int offset = (int)((pt[1] - pt[0]) * deltaF * xOffset);
                    if (offset < 0){
                        offset = 0;
                    }
                    // The row's baseline raise in data units is added to each value, so a later,
                    // higher row is hidden only where it dips below a line already drawn in front
                    // of it.
                    clipVec(clipVec,currentVec,specVec.size,offset,xOffset * level1D * viewPar.scale1D);
                    drawVec(g2, (FileDataGenerator) sObject, currentVec, viewPar.disDim, pt, ptd, fileData.color[0], stroke, selected,false);
                }
                // Next row one step higher.
                xOffset += deltaY;
                if ((iChunk % 10 == 0) && (g2OffscreenSpec != null)) {
                    if (SpectrumDraw.debugDrawing) {
                        System.out.println("repaint from draw1DSpectrum");
                    }
                    doRepaint(0); 
                }
            }
            if (!pick){
                if (g2OffscreenSpec != null) {
                    if (SpectrumDraw.debugDrawing) {
                        System.out.println("repaint from draw1DSpectrum 2");
                    }
                    doRepaint(0);
                 }
            }
        }
    }

    /**
     * Converts a point index on an axis to ppm and then to its fraction across the active view, 0
     * at activeView[axis][0] and 1 at activeView[axis][1].
     */
    private double pointToFrac(FileDataGenerator fDG, int axis,float pt) {
        double ppm = fDG.theFile.pointToPPM(axis,pt);
        double frac = (ppm-graph.activeView[axis][0])/(graph.activeView[axis][1] - graph.activeView[axis][0]);
        return frac;
    }

    /**
     * Subtracts the straight line through the first and last values, so both become zero: with
     * ends 10 and 30 over 5 points, the middle point loses 20. Points marked hidden with
     * Double.MAX_VALUE are left as they are so they stay hidden.
     */
    private void dcOffsetVec(double[] vec, int size) {
        int lastPt = size - 1;
        double offset;
        double leftValue = vec[0];
        double rightValue = vec[lastPt];
        for (int i = 0; i <= lastPt; i++) {
            if (vec[i] != Double.MAX_VALUE) {
                offset = ((rightValue - leftValue) * ((double) i / ((double) lastPt))) + leftValue;
                vec[i] -= offset;
            }
        }
    }

    // hides points that lie below the rows already drawn, marking them with Double.MAX_VALUE
    private void clipVec(double[] clipVec, double[] currentVec, int size, int offset, double deltaY) {
        // A point is hidden when its raised value is below the stored maximum at its shifted
        // position; otherwise it becomes the new maximum there. Positions beyond the end of
        // clipVec are neither tested nor hidden.
        int lastPt = size - 1;
        double test;
        for (int i = 0; i <= lastPt; i++) {
            test = currentVec[i] + deltaY;
            if (((i+offset) < clipVec.length) && (test < clipVec[i+offset])){
                currentVec[i] = Double.MAX_VALUE;
            } else if ((i+offset) < clipVec.length){
                clipVec[i+offset] = test;
            }
        }
    }
    
    /**
     * Searches the pixel columns within pickJiggle of pickX for the data point nearest the pick
     * position. Each column maps to a point index through the row's x corners, interpolated by fy2
     * between front and back, and each value maps to a height fraction with the same offset and
     * scale used in drawing. Candidates must lie within twice pickJiggle vertically and beat
     * minPickDel, and the best result is written to minPickObject.
     */
    private void pick(FileDataGenerator sObject, double[] ve,double fy1, double fy2, boolean integralMode,int iChunk) {
        double offset1d = xOffset;
        if (viewPar.disDim == 3){
            offset1d = fy2;
        } else {
            offset1d = fy1 + (xOffset * (fy2-fy1));
        }
        // x and y scale adjust vector data to screen units

        float scaleA = (float) ((sObject.level * viewPar.scale1D) * offset1d);

        float scaleB = (float) ((sObject.level) * viewPar.scale1D);
        // Unit x i.e. frac
        int n = 0;
        // The pick point's fraction of height, measured from the bottom corner.
        double fy = ((1.0 * pickY) - graph.corner[1][0])/(1.0 * graph.corner[1][1] - graph.corner[1][0]);
        int cornerX1 = (int)(fy2 * (graph.corner[0][1] - graph.corner[0][3]) + graph.corner[0][3]);
        int cornerX0 = (int)(fy2 * (graph.corner[0][0] - graph.corner[0][2]) + graph.corner[0][2]);

        int[][] pt = sObject.bounds(0);
        int nPoints = pt[0][1] - pt[0][0] + 1;
        int minX = -1;
        double fx;
        double yValue = 0;
        for (int pickX2 = pickX - pickJiggle; pickX2 <= pickX + pickJiggle; pickX2++) {
            fx = ((1.0 * pickX2) - cornerX0)/(1.0 * cornerX1 - cornerX0);
            // A column a quarter of the way across a 400-point region gives n = 100.
            n = (int) Math.round(fx * nPoints);
            if (n < 0) {
                continue;
            }
            if (n >= ve.length) {
                return;
            } else if (n >= nPoints) {
                break;
            } else if (ve[n] != Double.MAX_VALUE) {
                float py1 = (float) ((ve[n] + scaleA) / scaleB);
                double delY = Math.abs(py1 - fy);
                int delP = (int) (delY * Math.abs(graph.corner[1][1] - graph.corner[1][0]));
                int delPx = Math.abs(pickX2 - pickX);
                // Score is the vertical plus the horizontal pixel distance.
                int delta2 = delP + delPx;

                if (delP < 2 * pickJiggle) {
                    if (delta2 < minPickDel) {
                        minPickDel = delta2;
                        minX = n;
                        yValue = ve[n];
                    }
                }
            }
        }
        double integralValue = 0.0;
        if (minX != -1) {
            // In integral mode the picked run is bounded by hidden points; the value just before
            // the first hidden point to its right is taken and multiplied by the width of one
            // point in view units. The nearer gap is reported as xDelta, negative when it lies to
            // the right.
            if (integralMode){
                // find extent of region around picked point where there are no missing points
                // start with max int value
                int dRight = Integer.MAX_VALUE;
                int dLeft = Integer.MAX_VALUE;
                for (int i=minX+1;i< ve.length;i++){
                    if (ve[i] == Double.MAX_VALUE){
                        integralValue = ve[i-1];
                        dRight = i-minX;
                        break;
                    }
                }
                for (int i=minX-1;i>=0;i--){
                    if (ve[i] == Double.MAX_VALUE){
                        dLeft = minX - i;
                        break;
                    }
                }
                double sxPToU = (graph.activeView[0][1] - graph.activeView[0][0]) / (pt[0][1] - pt[0][0]);
                integralValue *= Math.abs(sxPToU);
                if (dRight < dLeft){
                    minPickObject = "integral " + sObject.fileName + " index " + iChunk + " xMin " + (pt[0][0] + minX) + " y " + yValue + " integral " + integralValue + " xDelta -" +dRight;
                } else {
                    minPickObject = "integral " + sObject.fileName + " index " + iChunk + " xMin " + (pt[0][0] + minX) + " y " + yValue + " integral " + integralValue + " xDelta " +dLeft;
                }
            } else {
                // yRel is the value divided by level times scale.
                minPickObject = "dataset " + sObject.fileName + " index " + iChunk + " xMin " + minX + " y " + yValue + " yRel " + (yValue / scaleB);
            }
        }
    }

    /**
     * Moves the slices to a new position, erasing the previous ones first when drawing in XOR mode.
     *
     * @param g2 - a Graphics2D to use
     * @param newPPMX - the ppm position of the slice along the x dimension
     * @param newPPMY - the ppm position of the slice along the y dimension
     */
    public void drawSlices(Graphics2D g2,double newPPMX,double newPPMY) {
        // In XOR mode the old slice is drawn again at its last position first, which erases it,
        // because XOR drawing the same pixels twice puts them back.
        if (slicePar.xOrMode && slicePresent){
            this.sliceVecData=null;
            slicePar.slicePos[0] = lastSlicePos[0];
            if (slicePar.slicePos.length > 1){
                slicePar.slicePos[1] = lastSlicePos[1];
            }
            drawSlices(g2, false,true);
        }
        // Clearing the cache makes the slice be read again at the new position.
        this.sliceVecData=null;
        slicePar.slicePos[0] = newPPMX;
        if (slicePar.slicePos.length > 1){
            slicePar.slicePos[1] = newPPMY;
        }
        if (slicePar.xOrMode){
            drawSlices(g2,false,true);
        } else {
            // Without XOR, refreshPeaks repaints the canvas when buffers exist, and paint then
            // draws the slices at the new position.
            refreshPeaks();
        }
    }

    /**
     * Erases and redraws the slice for new phase values; the cached complex slice is kept so it is
     * only phased again, not read again.
     */
    public void phaseSlices(Graphics2D g2,SpectrumParameters newPar){
        if (slicePar.xOrMode && slicePresent){
            drawSlices(g2, false,true);
        }
        this.setSlicePar(newPar);
        if (slicePar.xOrMode){
            drawSlices(g2,false,true);
        } else {
            refreshPeaks();
        }
    }

    /**
     * Draws a trace for every enabled slice of every multi-dimensional dataset that is shown, each
     * laid out by setSliceCorners over its own point range. With xOrMode the trace is drawn in
     * XOR, so the same call also erases it. Errors are printed, and the finally block restores
     * antialiasing, normal paint mode and the view corners for later drawing.
     */
    public void drawSlices(Graphics2D g2, boolean imageMode, boolean xOrMode) {
        // don't bother if no slice behaviour selected
        boolean slicesActive = false;
        if ((slicePar != null) && (slicePar.drawSlice != null)){
            for (int j=0;j < slicePar.drawSlice.length;j++){
                if (slicePar.drawSlice[j] == true){
                    slicesActive = true;
                    break;
                }
            }
        }
        // Cleared on every call; set again only if a slice is drawn.
        slicePresent = false;
        if (!slicesActive){
            return;
        }
        // maybe redundant and no harm
        g2.setClip(coordRect.x, coordRect.y, coordRect.width, coordRect.height);
        try {
            double sliceXOffset;
            double sliceYOffset;
            for (Object object : spectrumObjects) {
                if (object instanceof DataGenerator) {
                    if (object instanceof FileDataGenerator) {
                        FileDataGenerator fileData = (FileDataGenerator) object;
                        BasicStroke stroke = new BasicStroke(fileData.lineWidth[0]);
                        if ((fileData.theFile.nDim > 1) && ((fileData.drawOn[0] == true) || (fileData.drawOn[1] == true))) {
                            for (int j = 0; j < slicePar.drawSlice.length; j++) {
                                sliceXOffset = xOffset;
                                sliceYOffset = yOffset;
                                if (slicePar.drawSlice[j] == true) {
                                    // Even slices take their own horizontal offset and odd ones
                                    // their own vertical offset; the other offset keeps the view's
                                    // value.
                                    if ((j % 2) == 0) {
                                        sliceXOffset = slicePar.sliceOffset[j];
                                    } else {
                                        sliceYOffset = slicePar.sliceOffset[j];
                                    }
                                    if (sliceVec == null) {
                                        sliceVec = new VecMat(32);
                                    }
                                    boolean phaseIt = false;
                                    if (j == slicePar.phaseAxis){
                                        // zero and first order phase correction
                                        if ((slicePar.slicePhase[0] != 0) || (slicePar.slicePhase[1] != 0)){
                                            phaseIt = true;
                                        }
                                    }
                                    // don't bother to reget vector if have it already and only want to phase (and not shift)
                                    if ((!phaseIt) || (sliceVecData == null) || (viewPar.disDim != 0)) {
                                        if (viewPar.disDim == 0) {
                                            // make slice from stack of planes in file data
                                            boolean selected = fileData.isSelected();
                                            int iChunk = fileData.getLastChunk(j);
                                            if (iChunk < 0) {
                                                continue;
                                            }
                                            int[] selectionList;
                                            if (selected) {
                                                selectionList = fileData.getSelected();
                                                if (selectionList.length > 0) {
                                                    iChunk = selectionList[0];
                                                }
                                            }
                                            fileData.Vector(sliceVec, iChunk);
                                        } else {
                                            // Otherwise the slice is cut through the cursor
                                            // position, and that position is kept for a later XOR
                                            // erase.
                                            fileData.getSlice(sliceVec, j, slicePar.slicePos[0],slicePar.slicePos[1]); 
                                            lastSlicePos[0] = slicePar.slicePos[0];
                                            lastSlicePos[1] = slicePar.slicePos[1];
                                        }
                                    }
                                    // real slice is now in sliceVec;
                                
                                    if (phaseIt){
                                        // The first phased draw converts the real slice to complex
                                        // form with hft and caches it; later draws restore the
                                        // cached data, so each phase setting is applied to the
                                        // unphased slice rather than on top of the previous one.
                                        if (sliceVecData != null){
                                            sliceVec.setComplex(sliceVecData);
                                        } else {
                                             sliceVec.hft();
                                             sliceVecData = sliceVec.getComplex();
                                        }
                                        sliceVec.phase(slicePar.slicePhase[0], slicePar.slicePhase[1]);
                                        lastSlicePos[0]= slicePar.slicePos[0];
                                        lastSlicePos[1]= slicePar.slicePos[1];
                                        sliceVec.real();
                                    }
                                    // need to set corners to reflect slice size 
                                    setSliceCorners(j, sliceVec.size, imageMode, sliceXOffset, sliceYOffset,slicePar.scale[0]);
                                    GeneralPath gPathSpec = new GeneralPath(Path2D.WIND_NON_ZERO, sliceVec.size);
                                    // use the point indices as the ptd range

                                    double[] ptd = new double[2];
                                    ptd[0]=0;
                                    ptd[1]=sliceVec.size -1;
                                    int[] pt = new int[2];
                                    pt[0] = 0;
                                    pt[1] = sliceVec.size -1;
                                    // The orientation is j % 2, so odd slices swap x and y in the
                                    // path; antialiasing is switched off in XOR mode by drawVecAT.
                                    detailedSpectrum(g2, gPathSpec, fileData.color[0], stroke, sliceVec.vec, pt, ptd, j%2, 0, sliceVec.size -1, false,xOrMode);
                                    slicePresent = true;
                                }
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setPaintMode();
            setCorners();
        }

    }

    /**
     * The maximum number of data points that the vector will be compressed to is viewPar.maxVecLen.
     *
     * @param g2
     * @param ve
     */
    private void drawVec(Graphics2D g2, FileDataGenerator sObject, double[] ve, int orientation, int[] pt, double[] ptd, Color color, BasicStroke stroke, boolean selected,boolean checkIntegrals) {
        // Draws each run of points not marked hidden as a separate path, so hidden points leave
        // gaps. When checkIntegrals is set and the curve is broken into runs, one integral label
        // per run is drawn after the last run.
        GeneralPath gPathVec = new GeneralPath(Path2D.WIND_NON_ZERO, ve.length);
        int i, start, end;
        ArrayList integrals = new ArrayList();
        boolean xOrMode = false;
        // Number of points in the row's range, capped at the vector length below.
        int nPoints = Math.abs(pt[1] - pt[0] + 1);
        // test if need to compress
        int nIncr = 1;
        // When the range exceeds maxVecLen, nIncr points are merged into each min/max pair: 16384
        // points with maxVecLen 4096 give 4; a maxVecLen of 0 turns merging off.
        if (viewPar.maxVecLen != 0) {
            nIncr = nPoints / viewPar.maxVecLen;
        }
        if (nIncr < 1) {
            nIncr = 1;
        }
        g2.setStroke(stroke);
        g2.setPaint(color);
        i = 0;
        if (nPoints > ve.length) {
            nPoints = ve.length;
        }
        boolean drawIntegral = false;
        // draw each run of points not marked with Double.MAX_VALUE
        while (true) {
            // Skip hidden points to reach the start of the next run.
            if (i < nPoints) {
                if (ve[i] == Double.MAX_VALUE) {
                    i++;
                    continue;
                }
            }
            start = i;
            while (((i) < nPoints) && (ve[i] != Double.MAX_VALUE)) {
                i++;
            }
            end = i - 1;
            // No run left: draw any collected integral labels and stop.
            if (start >= nPoints) {
                if (drawIntegral) {
                    drawIntegrals(g2, pt, integrals);
                }
                break;
            }
            // Labels are drawn only when some run is shorter than the whole range, that is when
            // the integral curve is broken into separate regions.
            if (checkIntegrals){
                if ((end - start + 1) < nPoints){
                    drawIntegral = true;
                }
            }
            if (nIncr != 1) {
                speedSpectrum(g2, gPathVec, color, stroke, ve, pt, ptd, orientation, start, end, nIncr, selected,xOrMode);
            } else {
                detailedSpectrum(g2, gPathVec, color, stroke, ve, pt, ptd, orientation, start, end, selected,xOrMode);
            }
            if (drawIntegral){
                if (end > start){
                    // Runs of a single point get no label.
                    integrals.add(new Integral(pt[0] + start, ve[start], pt[0] + end, ve[end - 1]));
                }
            }
        }
    }

    /**
     * Builds a path through every point from start to end, with x as the point index plus pt[0]
     * and x and y swapped for vertical orientations, and draws it in pieces of gPathLength
     * segments. Each new piece starts at the last point of the previous one so the line stays
     * continuous.
     */
    private void detailedSpectrum(Graphics2D g2, GeneralPath gPath, Color color, BasicStroke stroke, double[] ve, int[] pt, double[] ptd, int orientation, int start, int end, boolean selected,boolean xOrMode) {
        int i;
        float px, py;
        py = (float) ve[start];
        px = (float) (start + pt[0]);
        gPath.reset();
        if ((orientation == 0) || (orientation == 3)) {
            gPath.moveTo(px,py);
        } else {
            gPath.moveTo(py,px);
        }
        int nLinesTo = 0;
        // start from 1 to skip moveto
        for (i = start + 1; i <= end; i++) {
            px = (float) (i + pt[0]);
            py = (float) ve[i];
            if ((orientation == 0) || (orientation == 3)) {
                gPath.lineTo(px,py);
            } else {
                gPath.lineTo(py,px);
            }
            nLinesTo++;
            if (nLinesTo > gPathLength) {
                drawVecAT(g2, gPath, orientation, color, stroke, ptd,selected,xOrMode);
                gPath.reset();
                if ((orientation == 0) || (orientation == 3)) {
                    gPath.moveTo(px,py);
                } else {
                    gPath.moveTo(py,px);
                }
                nLinesTo = 0;
            }
        }
        if (nLinesTo > 0) {
            drawVecAT(g2, gPath, orientation, color, stroke, ptd,selected,xOrMode);
        }
    }

    /**
     * This draws the vector in region from start to end using the low high method: each group of nIncr points is
     * drawn as a line between its minimum and maximum values.
     *
     * @param ve - vector being drawn
     */
    private void speedSpectrum(Graphics2D g2, GeneralPath gPath, Color color, BasicStroke stroke, double[] ve, int[] pt, double[] ptd, int orientation, int start, int end, int nIncr, boolean selected,boolean xOrMode) {
        int i;
        float px1, py1, pxmax, pxmin, maxValue, minValue;
        float iMax, iMin, regionMinValue;
        int k, nLinesTo;
        minValue = Float.MAX_VALUE;
        maxValue = Float.NEGATIVE_INFINITY;
        regionMinValue = Float.MAX_VALUE;
        pxmin = pxmax = iMax = iMin = 0;
        k = 0;
        nLinesTo = 0;
        gPath.reset();
        if ((orientation == 0) || (orientation == 3)) {
            gPath.moveTo((float)(start + pt[0]),(float) ve[start]);
        } else {
            gPath.moveTo((float)ve[start],(float) (start + pt[0]));
        }
        // start from 1 to skip moveto
        for (i = start + 1; i < end; i++) {
            px1 = (float) (i + pt[0]);
            py1 = (float) ve[i];
            if (py1 < minValue) {
                minValue = py1;
                iMin = (float) (i + pt[0]);
            }
            if (py1 > maxValue) {
                maxValue = py1;
                iMax = (float) (i + pt[0]);
            }
            pxmin = iMin;
            pxmax = iMax;
            k++;
            if ((k >= nIncr) || (i >= end)) {
                k = 0;

                if (minValue < regionMinValue) {
                    regionMinValue = minValue;
                }
                if (pxmin < pxmax) {
                    if ((orientation == 0) || (orientation == 3)) {
                        gPath.lineTo(pxmin,minValue);
                        gPath.lineTo(pxmax,maxValue);
                    } else {
                        gPath.lineTo(minValue,pxmin);
                        gPath.lineTo(maxValue,pxmax);
                    }
                    px1 = pxmax;
                    py1 = maxValue;
                } else {
                    if ((orientation == 0) || (orientation == 3)) {
                        gPath.lineTo(pxmax,maxValue);
                        gPath.lineTo(pxmin,minValue);
                    } else {
                        gPath.lineTo(maxValue,pxmax);
                        gPath.lineTo(minValue,pxmin);
                    }
                    px1 = pxmin;
                    py1 = minValue;
                }
                nLinesTo += 1;
                // A flushed path restarts at the last point added, so the pieces join.
                if (nLinesTo > gPathLength) {
                    drawVecAT(g2, gPath, orientation, color, stroke, ptd,selected,xOrMode);
                    gPath.reset();
                    if ((orientation == 0) || (orientation == 3)) {
                        gPath.moveTo(px1,py1);
                    } else {
                        gPath.moveTo(py1,px1);
                    }
                    nLinesTo = 0;
                }
                minValue = Float.MAX_VALUE;
                maxValue = Float.NEGATIVE_INFINITY;
            }
        }
        // and out to last point:
        if ((orientation == 0) || (orientation == 3)) {
            gPath.lineTo(pt[0] + end, (float) ve[end]);
        } else {
            gPath.lineTo((float) ve[end], pt[0] + end);
        }
        nLinesTo++;
        if (nLinesTo > 0) {
            drawVecAT(g2, gPath, orientation, color, stroke, ptd,selected,xOrMode);
        }
    }

    /**
     * Maps a path from data points to the screen: along the point axis the range ptd[0] to ptd[1]
     * is scaled onto the active view range, then aT maps to pixels; the other axis is already in
     * view units. With ptd 0 to 1000 and a view from 10 to 0, point 500 maps to 5.
     */
    private void drawVecAT(Graphics2D g2, GeneralPath gPath, int orientation, Color color, BasicStroke stroke, double[] pt, boolean selected,boolean xOrMode) {
        double sxPToU;
        double syPToU;
        AffineTransform at = new AffineTransform(getDefaultAffineTransform());
        if ((orientation == 0) || (orientation == 3)) {
            sxPToU = (graph.activeView[0][1] - graph.activeView[0][0]) / (pt[1] - pt[0]);
            at.translate(graph.activeView[0][0], 0);
            at.scale(sxPToU, 1);
            at.translate(-pt[0], 0);
        } else {
            syPToU = (graph.activeView[1][1] - graph.activeView[1][0]) / (pt[1] - pt[0]);
            at.translate(0, graph.activeView[1][0]);
            at.scale(1, syPToU);
            at.translate(0, -pt[0]);
        }

        Shape shape = at.createTransformedShape(gPath);
        // Selected traces use a 2 px contrasting color: red and green each become 0 if above 128
        // and a fixed level otherwise, and blue is 255 unless the background's blue is above 128.
        // For example red (255, 0, 0) on a dark background becomes (0, 160, 255).
        if (selected){
            int red = color.getRed();
            int green = color.getGreen();
            int blue = 255;
            if (red > 128){
                red = 0;
            } else {
                red = 200;
            }
            if (green > 128){
                green = 0;
            } else {
                green = 160;
            }
            if (colorPar.bgcolor.getBlue() > 128){
                blue = 0;
            }
            Color newColor = new Color(red,green,blue);
            g2.setPaint(newColor);
            g2.setStroke(highlightStroke2);
            g2.draw(shape);
        } else {
            // Antialiasing is turned off for XOR so that a second identical draw restores every
            // pixel exactly.
            if (xOrMode){
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g2.setColor(graph.getBackground());
                g2.setXORMode(color);
            } else {
                g2.setStroke(stroke);
                g2.setPaint(color);
            }
            g2.draw(shape);
        }
    }

    /**
     * Ends of one integral run, in data points, with values taken from the curve, collected by
     * drawVec for labelling.
     */
    static class Integral {

        double x1 = 0.0;
        double y1 = 0.0;
        double x2 = 0.0;
        double y2 = 0.0;

        Integral(double x1, double y1, double x2, double y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

    }

    /**
     * Clears the graph's box and avoid lists, adds a box for every run before any label is drawn,
     * then draws one label per run at its mid point; x values are converted from points to view
     * units.
     */
    private void drawIntegrals(Graphics2D g2, int[] pt, ArrayList integrals) {
        graph.clearBoxList();
        graph.clearAvoidList();
        double sxPToU = (graph.activeView[0][1] - graph.activeView[0][0]) / (pt[1] - pt[0]);
        Integral integral;
        double xp1;
        double xp2;
        int n = integrals.size();
        for (int i = 0; i < n; i++) {
            integral = (Integral) integrals.get(i);
            xp1 = (integral.x1 - pt[0]) * sxPToU + userView[0][0];
            xp2 = (integral.x2 - pt[0]) * sxPToU + userView[0][0];
            graph.addRestraintBox(g2, xp1, integral.y1, xp2, integral.y2);
        }
        int n1 = integrals.size();
        for (int i = 0; i < n1; i++) {
            integral = (Integral) integrals.get(i);
            drawIntegral(g2, pt, (integral.x1 + integral.x2) / 2.0, integral.y2);
        }
    }

    /**
     * The label is the value divided by integralNorm and multiplied by the view units per point:
     * 10 units over 1000 points is 0.01 per point, so a value of 5000 with norm 1 reads 50.
     */
    private void drawIntegral(Graphics2D g2, int[] pt, double x, double y) {
        char[] anchor = {'s', ' '};
        double sxPToU = (graph.activeView[0][1] - graph.activeView[0][0]) / (pt[1] - pt[0]);
        String text = Format.format3((y / integralPar.integralNorm) * Math.abs(sxPToU));
        double xp = (x - pt[0]) * sxPToU + userView[0][0];

        g2.setFont(fontPar.peakFont);
        graph.myDrawNonOverlappedText(g2, xp, y, text, anchor);

    }

    /**
     * Aborts the drawing thread, waiting while a runner is still set.
     */
    public void stopNow() {
        // Sets the abort flag and waits in 50 ms steps while runner is set, setting the flag again
        // on each step.
        abortSpecDrawThread = true;
        while (runner != null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            abortSpecDrawThread = true;
        }
    }

    /**
     * Requests the current drawing to stop.
     */
    public synchronized void stop() {
        if (SpectrumDraw.debugDrawing) {System.out.println("stop drawing");}
        abortDrawing = true;
    }

    /**
     * Submits a task for drawing the spectrum into the backing buffer, cancelling an unfinished one.
     */
    private void wake(SpectrumTask specDraw) {
        // After dispose or stopNow requests are ignored.
        if (abortSpecDrawThread) {
            return;
        }
        // An unfinished earlier task is cancelled without interrupting it, and stop() sets
        // abortDrawing so a running draw leaves its loops at the next check.
        if (specFutureDraw != null) {
            if (!specFutureDraw.isDone()) {
                specFutureDraw.cancel(false);
                stop();
            }
        }
        specFutureDraw = new FutureTask(specDraw, Boolean.TRUE);
        // Without threading the task runs at once on the caller's thread.
        if (!useThread) {
            specFutureDraw.run();
            return;
        }
        execService.execute(specFutureDraw);
        if (runner != null) {
            if (!runner.isAlive()) {
            }
        }
    }

    /**
     * Draws the title of the first file generator with a non-empty title, centred above the view
     * in that dataset's positive color.
     */
    private void drawTitleOn2D(Graphics2D g2) {
        FileDataGenerator fileData;
        if (viewPar.drawTitles) {
            for (int i = 0; i < spectrumObjects.size(); i++) {
                Object object = spectrumObjects.get(i);
                if (object instanceof FileDataGenerator) {
                    fileData = (FileDataGenerator) object;
                    String title = fileData.title;
                    if (title == null ) {
                        continue;
                    }
                    if (title.length() > 0) {
                        char[] anchor = {'s',' '};
                        double titleX = (graph.activeView[0][0] + graph.activeView[0][1]) / 2.0;
                        double titleY = graph.activeView[1][1];
                        g2.setFont(fontPar.labelFont);
                        g2.setPaint(fileData.color[0]);
                        graph.myDrawText(g2,titleX,titleY,title, anchor, 0);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Contours a dataset chunk by chunk: getMatrixRegion names the next chunk and its offset,
     * Matrix2 reads its values, and the positive and then the negative contours are drawn when
     * each is enabled. The loop ends when no chunk is left or a read fails, and it returns early
     * on abort.
     */
    private void drawSpectrum(Graphics2D g2, DataGenerator sObject, boolean pick) {
        // ignore pick request
        if (pick){
            return;
        }

        float levels[];
        double[] offset = {0.0, 0.0};
        float[][] z = null;
        double clm;
        BasicStroke[] stroke = {null, null};
        int nlevels;
        int[][] apt;
        StringBuffer chunkLabel = new StringBuffer();
        FileDataGenerator fileData = null;

        if (sObject instanceof FileDataGenerator) {
            fileData = (FileDataGenerator) sObject;
            nlevels = fileData.nlevels;
            levels = new float[nlevels];
            levels[0] = (float) fileData.level;
            clm = fileData.clm;
            stroke[0] = new BasicStroke(fileData.lineWidth[0]);
            stroke[1] = new BasicStroke(fileData.lineWidth[1]);
            apt = new int[((FileDataGenerator) sObject).theFile.nDim][2];
            int nDim = ((FileDataGenerator) sObject).theFile.nDim;
          
            planeThickness = new double[nDim];
            for (int i = 0; i < nDim; i++) {
                planeThickness[i] = fileData.getPlaneThickness(i);
            }
        } else {
            nlevels = 1;
            levels = new float[nlevels];
            levels[0] = 300000f;
            clm = 1.5;
            stroke[0] = new BasicStroke(1.0f);
            stroke[1] = new BasicStroke(1.0f);
            apt = new int[2][2];
        }

        // Levels form a geometric series from the base level: level 1000, clm 1.5 and 3 levels
        // give 1000, 1500 and 2250.
        for (int i = 1; i < nlevels; i++) {
            levels[i] = (float) (levels[i - 1] * clm);
        }
        int iChunk = 0;

        sObject.setBounds(userView);

        graph.activeView[0][0] = userView[0][0];
        graph.activeView[0][1] = userView[0][1];
        graph.activeView[1][0] = userView[1][0];
        graph.activeView[1][1] = userView[1][1];
        Contour contours[] = new Contour[2];

        int fileStatus;
        int nDrawLevels = 1;
        Color[] levelColors = gradColors;

        // With a gradient each level gets its own color, running from color[1] at the lowest level
        // to color[0] at the highest; the shared table is rebuilt and read under the class lock so
        // another view cannot replace it in between. Without a gradient nDrawLevels stays 1 and
        // only coordinate set 0 is drawn.
        if (colorPar.contourGrad) {
            contours[0] = new Contour(graph, nlevels);
            contours[1] = new Contour(graph, nlevels);
            nDrawLevels = nlevels;
            if (colorPar.contourGrad) {
                synchronized (SpectrumDraw.class) {
                    if ((fileData.color[0] != null) && (fileData.color[1] != null)) {
                        SpectrumDraw.setColorGradient(nlevels, true, fileData.color[1], fileData.color[0]);
                    }
                    levelColors = gradColors;
                }
            }
        } else {
            contours[0] = new Contour(graph);
            contours[1] = new Contour(graph);
        }

        // Graphics for this spec
        int nChunks = 0;

        boolean ok;
        long startTime = System.currentTimeMillis();
        lastRepaintTime = startTime;
        // contour the file
        while (true) {
            // test to see if we should give up
            if (useThread && abortDrawing) {
                return;
            }
            chunkLabel.setLength(0);

            // status will indicate if got data in chunk or not
            fileStatus = sObject.getMatrixRegion(iChunk, viewPar.mode, apt, offset, chunkLabel);
            if (fileStatus != 0) {
                break;
            }
            if ((viewPar.mode != 2) || (fileData.drawOn[0] && (contours[0] == null)) || (fileData.drawOn[1] && (contours[1] == null))) {
                try {
                    z = sObject.Matrix2(fileData.mChunk, chunkLabel.toString(), apt);
                } catch (IOException ioE) {
                    z = null;
                }
                if (z == null) {
                    break;
                }
            }
            //
            iChunk = fileData.mChunk + 1;
            //
            int iPosNeg;
            ok = false;
            // Pass 0 draws positive contours and pass 1 negative ones; checkLevels negates the
            // matrix in place for pass 1, so the same positive levels serve both signs.
            for (iPosNeg = 0; iPosNeg < 2; iPosNeg++) {

                if (fileData.drawOn[iPosNeg]) {
                    if (useThread && abortDrawing) {
                        return;
                    }
                    // In mode 1 a new contour is made for every chunk and sign and stored in the
                    // file's path cache under the chunk label, chunk number and sign.
                    if (viewPar.mode == 1) {
                        contours[iPosNeg] = colorPar.contourGrad ? new Contour(graph, nlevels) : new Contour(graph);
                    }

                    if (viewPar.mode != 2) {
                        // A chunk with no value above the lowest level has nothing to contour and
                        // is skipped.
                        ok = checkLevels(z, iPosNeg, levels);
                        if (!ok) {
                            if ((viewPar.mode != 1) && ((viewPar.mode != 2) || (contours[iPosNeg] != null))) {
                                continue;
                            }
                            fileData.theFile.paths.put(chunkLabel.toString() + fileData.mChunk + "." + iPosNeg, contours[iPosNeg]);
                            continue;
                        }
                    }

                    sObject.bounds(0);

                    g2.setPaint(Color.RED);
                    if (fileData.color[iPosNeg] != null) {
                        g2.setPaint(fileData.color[iPosNeg]);
                    }
                    g2.setStroke(stroke[iPosNeg]);
                    if ((viewPar.mode != 2) || (contours[iPosNeg] == null)) {
                        contours[iPosNeg].setLineCount(0);
                        // A true result from contour ends the drawing.
                        if (contours[iPosNeg].contour(levels, z)) {
                            return;
                        }
                        // The chunk offset plus the first point of the displayed range, used by
                        // drawContours to place the chunk's coordinates.
                        contours[iPosNeg].xOffset = offset[0]+sObject.ptd[0][0];
                        contours[iPosNeg].yOffset = offset[1]+sObject.ptd[1][0];
                        if (viewPar.mode == 1) {
                            fileData.theFile.paths.put(chunkLabel.toString() + fileData.mChunk + "." + iPosNeg, contours[iPosNeg]);
                        }
                    }
                    for (int iLevel = 0; iLevel < nDrawLevels; iLevel++) {
                        if (colorPar.contourGrad) {
                            g2.setPaint(levelColors[iLevel]);
                        }
                        if (genContourPath(contours[iPosNeg], iLevel, gPath)) {
                            return;
                        }
                        drawContours(contours[iPosNeg], g2, gPath, sObject);
                    }
                    // repaint backing buffer
                    doRepaint(nChunks);
                    nChunks++;
                }
            }
        }
        setClearState(false);
        if (g2Offscreen != null) {
            doRepaint(0);
        }
    }

    /**
     * Returns true at the first value above the lowest level. For negative contours the matrix is
     * first negated in place, which the caller relies on when it contours the same matrix
     * afterwards.
     */
    private boolean checkLevels(float[][] z, int iPosNeg, float levels[]) {
        int ny = z.length;
        int nx = z[0].length;
        boolean ok = false;
        if (iPosNeg == 1) {
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    z[j][i] = -z[j][i];
                }
            }
        }
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                if (z[j][i] > levels[0]) {
                    ok = true;
                    break;
                }
            }
            if (ok) {
                return ok;
            }
        }
        return ok;
    }

    /**
     * Each segment takes four values x1, y1, x2, y2 in coords[level], so the count steps by 4 and
     * each segment becomes its own moveTo and lineTo. Returns true on abort.
     */
    private boolean genContourPath(Contour contours, int coordIndex, GeneralPath gPath) {
        int lineCount = contours.getLineCount(coordIndex);
        int iLine;
        gPath.reset();
        for (iLine = 0; iLine < lineCount; iLine += 4) {
            if (useThread && abortDrawing) {
                return true;
            }
            gPath.moveTo(contours.coords[coordIndex][iLine], contours.coords[coordIndex][iLine + 1]);
            gPath.lineTo(contours.coords[coordIndex][iLine + 2], contours.coords[coordIndex][iLine + 3]);
        }
        return false;
    }

    /**
     * Coordinates are scaled by getScaleFac() / 32767 into points within the chunk, moved by the
     * chunk offset into the dataset's point range, mapped from points to view units and finally
     * through aT to the screen. A one-point range in either dimension would divide by zero, so
     * nothing is drawn then.
     */
    private void drawContours(Contour contours, Graphics2D g2, GeneralPath gPath, DataGenerator sObject) {

        float scale = Contour.getScaleFac() / 32767f;
        double cxOffset = contours.xOffset; 
        double cyOffset = contours.yOffset; 
        if ((sObject.pt[0][1] == sObject.pt[0][0]) || (sObject.pt[1][1] == sObject.pt[1][0])) {
            return;
        }
        double sxPToU = (userView[0][1] - userView[0][0]) / (sObject.ptd[0][1] - sObject.ptd[0][0]);
        double syPToU = (userView[1][0] - userView[1][1]) / (sObject.ptd[1][0] - sObject.ptd[1][1]);
        // translate from point units to user coordinates (ppm presumably)
        AffineTransform at = new AffineTransform(getDefaultAffineTransform());
        AffineTransform atPtToU = new AffineTransform();
        atPtToU.translate(userView[0][0], userView[1][1]);
        atPtToU.scale(sxPToU, syPToU);
        atPtToU.translate(-sObject.ptd[0][0], -sObject.ptd[1][1]);
        
        atPtToU.translate(cxOffset,cyOffset);
        atPtToU.scale(scale, scale);
        at.concatenate(atPtToU);
        g2.draw(at.createTransformedShape(gPath));
    }

    /**
     * Uses the level of the file generator whose file name matches the peak list, a later match
     * overriding an earlier one; otherwise the first file generator's level, or 1.0 when there is
     * none.
     */
    private double getLevelForPeakList(PeakList peakList) {
        double level = 1.0;
        boolean gotLevel = false;
        for (Object object : spectrumObjects) {
            if (object instanceof FileDataGenerator) {
                FileDataGenerator fdGen = (FileDataGenerator) object;
                if (!gotLevel) {
                    level = fdGen.level;
                    gotLevel = true;
                }
                if (fdGen.theFile.fileName.equals(peakList.fileName)) {
                    level = fdGen.level;
                }
            }
        }
        return level;
    }

    /**
     * Draws, or picks among, the peak lists in spectrumObjects order; in pick mode the first list
     * with a hit returns it. Each list uses the level of its own dataset. All displayed lists are
     * collected first so links are drawn only to peaks in shown lists, and linksDrawn is shared
     * across lists so each link set is drawn once.
     */
    private PeakOrMulti drawAllPeaks(Graphics2D g2, boolean pick) {

        if (g2 == null) {
            return null;
        }
        if (SpectrumDraw.debugDrawing) {System.out.println("drawAllPeaks");}
        abortDrawing = false;
        peakRenderer.resetDrawList();
        if (pick == false) {
            setClip(g2);
        }
        PeakList peakList;
        ArrayList<PeakDisplayParameters> pdPars = this.getPeakDisplayParameters();
        // We need a HashSet of peak lists for peak linking
        HashSet<PeakList> pdHash = new HashSet<PeakList>();
        for (PeakDisplayParameters pdPar:pdPars){
            pdHash.add(pdPar.getPeakList());
        }
        HashSet<PeakDim> linksDrawn = null;
        if (!pick && viewPar.drawLinks){
            linksDrawn = new HashSet<PeakDim>();
        }
        for (int i = 0; i < spectrumObjects.size(); i++) {
            if (useThread && abortDrawing) {
                return null;
            }
            Object object = spectrumObjects.get(i);
            if (object instanceof PeakDisplayParameters) {
                PeakDisplayParameters pdPar = (PeakDisplayParameters)object;
                peakList = pdPar.getPeakList();
                if (peakList != null) {
                    level1D = getLevelForPeakList(peakList);
                    PeakOrMulti pickedPeak = drawPeakList(g2, pdHash,pdPar,pick,linksDrawn);
                    if (pick) {
                        if (pickedPeak != null) {
                            return pickedPeak;
                        }
                    }
                }
            }
        }
        if (!pick) {
            // The clip is set to the whole area and then cleared before the titles are drawn.
            g2.setClip(0, 0, coordRect.width, coordRect.height);
        }
        // now clear to null;
        g2.setClip(null);
        drawTitleOn2D(g2);
        return null;
    }

    /**
     * Widens the limits of each plane dimension (index 2 and up) that the peak list maps to by
     * (0.5 + offset) plane thicknesses on each side and puts the larger value first. A plane at
     * 50.0 with thickness 0.2 and offset 1 becomes 50.3 to 49.7.
     */
    public void getPeakPlanes(double[][] lim, int[] dim, int offset) {
        for (int i = 2; i < dim.length; i++) {
            if ( i >= lim.length){
                break;
            }
            if (dim[i] != -1) {
                    if (lim[i][0] > lim[i][1]) {
                        lim[i][0] = lim[i][0] + (0.5 + offset) * planeThickness[i];
                        lim[i][1] = lim[i][1] - (0.5 + offset) * planeThickness[i];

                    } else {
                        double hold = lim[i][0];
                        lim[i][0] = lim[i][1] + (0.5 + offset) * planeThickness[i];
                        lim[i][1] = hold - (0.5 + offset) * planeThickness[i];
                    }
            }
        }
    }

    /**
     * Multiplets are drawn or picked first when enabled; display type 5 means multiplets only. The
     * search box comes from the user view, widened in plane dimensions by getPeakPlanes. Peaks in
     * the box are sorted, deleted peaks (negative status) and types outside the mask are skipped,
     * and each remaining peak is drawn or tested for a pick.
     */
    private PeakOrMulti drawPeakList(Graphics2D g2, HashSet<PeakList> pdHash, PeakDisplayParameters pdPar, boolean pick,HashSet<PeakDim> linksDrawn) {
        peakRenderer.setParameters(pdPar);
        PeakList peakList = pdPar.getPeakList();
        if (!pick){
                if ((pdPar.getPeakDisType() == 5) && (!pdPar.drawMultiplet())){
                    return null;
                }
        }
        if (SpectrumDraw.debugDrawing) {System.out.println("drawPeakList");}
        if (pdPar.drawMultiplet()) {
            Multiplet multiplet = drawMultiplets(g2, pdPar,pick);
            if (multiplet != null) {
                return multiplet;
            }
        }
        if (!pick) {
            if (pdPar.getPeakDisType() == 5) {
                return null;
            }
        }

        peakRenderer.setParameters(pdPar);
        peakRenderer.setMultipletMode(false);
        // Prepare to draw or pick peaks in this PeakList

        double[][] peakLims = new double[peakList.nDim][2];
        double[][] maxLimits = new double[peakList.nDim][];
        boolean onePlane = true;
        // planeThickness holds one entry until drawSpectrum fills it for each dimension of a
        // dataset.
        if (peakList.nDim > planeThickness.length) {
            return null;
        }
        // initialize the limits array. 
    
        for (int j = 0; j < peakList.nDim; j++) {
            if (userView.length > j) {
                peakLims[j][0] = userView[j][0];
                peakLims[j][1] = userView[j][1];
                maxLimits[j] = specMaxLimits[j];
            } else {
                maxLimits[j] = null;
            }
            // onePlane stays true only when every plane dimension shows a single value.
            if ((j > 1) && (peakLims[j][0] != peakLims[j][1])) {
                onePlane = false;
            }
        }
        int[] dim = this.getPeakDim(peakList);
        if (dim == null) {
            return null;
        }
        // adjust the limits of the plane dimensions to the plane thickness
        getPeakPlanes(peakLims, dim, pdPar.getPeakOff());
        // Locate all the peaks in this region
        Vector peaksInRegion = peakList.locatePeaks(peakLims,dim,maxLimits);
        // sort the peaks
        PeakList.sortPeaks(peaksInRegion, 0, false);

        if (!pick){
            g2.setFont(fontPar.peakFont);
        }
        double[] delPlanes = new double[peakList.nDim];

        // Iterate the peaksInRegion
        for (int i = 0; i < peaksInRegion.size(); i++) {
            if (useThread && abortDrawing) {
                return null;
            }
            Peak peak = (Peak) peaksInRegion.elementAt(i);

            // skip deleted peaks
            if (peak.getStatus() < 0) {
                continue;
            }
            // skip peak types or peaks not selected for display
            if ((pdPar.getPeakTypes() != 0) && ((peak.getType() & pdPar.getPeakTypes()) == 0)) {
                continue;
            }

            // When nearby planes are shown, each peak's distance from the current plane, in plane
            // thicknesses, is passed to the renderer.
            if ((pdPar.getPeakOff() > 0) && onePlane) {
                for (int j = 2; j < peakList.nDim; j++) {
                    delPlanes[j] = getOffset(peak.peakDim[dim[j]].getChemShiftValue(), userView[j][0], j);
                }
            }
            if (pick) {
                if (peakRenderer.pickPeak(g2, peak, dim, delPlanes, pickX, pickY)) {
                    return peak;
                }
            } else {

                peakRenderer.drawPeak(g2, peak, dim, delPlanes);
                if (this.viewPar.drawLinks){
                    drawLinks(g2,pdHash,peak,dim,linksDrawn);
                }

            }

        }
        return null;
    }

    /**
     * Used only for 1D peak lists. Each valid multiplet is drawn or tested for a pick. For display
     * type 1 the drawn peaks are also sorted and grouped into runs where each later peak overlaps
     * the first peak of the run, and each run is drawn as one simulated sum.
     */
    private Multiplet drawMultiplets(Graphics2D g2, PeakDisplayParameters pdPar,boolean pick) {
        peakRenderer.setParameters(pdPar);
        peakRenderer.setMultipletMode(true);
        PeakList peakList = pdPar.getPeakList();

        // don't draw multiplets for n dim
        if (peakList.nDim > 1) {
            return null;
        }
        if ((!pick) && (!pdPar.drawMultiplet())) {
            return null;
        }
        if (SpectrumDraw.debugDrawing) {System.out.println("drawPeakList");}
        
        double[][] peakLims = new double[peakList.nDim][2];
        double[][] maxLimits = new double[peakList.nDim][];

        boolean onePlane = true;
        // initialize the limits array.

        for (int j = 0; j < peakList.nDim; j++) {
            if (userView.length > j) {
                peakLims[j][0] = userView[j][0];
                peakLims[j][1] = userView[j][1];
                maxLimits[j] = specMaxLimits[j];
            } else {
                maxLimits[j] = null;
            }
            if ((j > 1) && (peakLims[j][0] != peakLims[j][1])) {
                onePlane = false;
            }
        }
        int[] dim = this.getPeakDim(peakList);
        if (dim == null) {
            return null;
        }
        getPeakPlanes(peakLims, dim, pdPar.getPeakOff());

        if (!pick) {
            g2.setPaint(colorPar.bgcolor);
            g2.setFont(fontPar.peakFont);
        }
        double[] delPlanes = new double[peakList.nDim];
        ArrayList complexSimPeaks = new ArrayList();
        ArrayList<Multiplet> multiplets = peakList.getMultiplets();
        int nDrawn = 0;
        for (Multiplet multiplet:multiplets) {

            if (useThread && abortDrawing) {
                break;
            }

            Peak peak = multiplet.getPeakDim().getPeak();
            // skip deleted peaks
            if (peak.getStatus() < 0) {
                continue;
            }
            // skip peak types or peaks not selected for display
            if ((pdPar.getPeakTypes() != 0) && ((peak.getType() & pdPar.getPeakTypes()) == 0)) {
                continue;
            }

            if ((pdPar.getPeakOff() > 0) && onePlane) {
                for (int j = 2; j < peakList.nDim; j++) {
                    delPlanes[j] = getOffset(peak.peakDim[dim[j]].getChemShiftValue(), userView[j][0], j);
                }
            }

            if (pick) {
                if (peakRenderer.pickMultiplet(g2, multiplet, dim, delPlanes, pickX, pickY)) {
                    return multiplet;
                }
            } else {
                nDrawn++;
                peakRenderer.drawMultiplet(g2, multiplet, dim, delPlanes);
                if ((peakList.nDim == 1) && (pdPar.getPeakDisType() == 1)) {
                    complexSimPeaks.add(peak);
                }
            }
        }
        if (!pick) {
            if (complexSimPeaks.size() > 0) {
                PeakList.sortPeaks(complexSimPeaks, 0, true);
                ArrayList overlappedPeaks = new ArrayList();
                int n = complexSimPeaks.size();
                for (int iPeak = 0; iPeak < n; iPeak++) {
                    Peak aPeak = (Peak) complexSimPeaks.get(iPeak);
                    overlappedPeaks.add(aPeak);
                    for (int jPeak = iPeak + 1; jPeak < n; jPeak++) {
                        Peak bPeak = (Peak) complexSimPeaks.get(jPeak);
                        if (aPeak.overlaps(bPeak, 0, overlapScale)) {
                            overlappedPeaks.add(bPeak);
                            iPeak++;
                        } else {
                            break;
                        }
                    }
                    peakRenderer.drawSimSum(g2, overlappedPeaks, dim);
                    overlappedPeaks.clear();
                }
            }
        }
        return null;

    }

    /**
     * Draws the selection marks. Entries that are no longer valid or have negative status are
     * removed from the set while it is iterated, which the copy-on-write set allows because its
     * iterator works on a snapshot.
     */
    synchronized void drawSelectedPeaks(Graphics2D g2,boolean erase) {
        if (SpectrumDraw.debugDrawing) {System.out.println("drawSelectedPeak "+g2);}
        if (g2 == null) {
            return;
        }
        g2.setFont(fontPar.peakFont);
        setClip(g2);
        synchronized (selectedPeaks) {
            for (PeakOrMulti pM : selectedPeaks) {
                if (!pM.isValid() || (pM.getStatus() < 0)) {
                    selectedPeaks.remove(pM);
                    continue;
                }
                int[] dim = this.getPeakDim(pM.getPeakList());
                if (dim == null) {
                    continue;
                }
                peakRenderer.drawPeakSelection(g2, dim, pM,erase);
            }
        }
        // Clip reset to the whole area for later drawing.
        g2.setClip(0, 0, coordRect.width, coordRect.height);

    }

    /**
     * A value of -1 forces an immediate repaint. Other values repaint only when the combined
     * buffer exists, at most once every 600 ms, and in view mode 2 only on every 128th chunk, so
     * chunk 128 may repaint while 129 does not.
     */
    private void doRepaint(int nChunks) 
    {
        if (SpectrumDraw.debugDrawing) {System.out.println("doRepaint " + nChunks + " " + viewPar.mode + " " + lastRepaintTime);}
        if (nChunks == -1) {
            long nowTime = System.currentTimeMillis();
            lastRepaintTime = nowTime;
            setClearState(false);
            repaint();
        } else if ((g2Offscreen != null)) {
            if ((viewPar.mode != 2) || (nChunks % 128 == 0)) {
                long nowTime = System.currentTimeMillis();
                if ((nowTime - lastRepaintTime) > 600) {
                    lastRepaintTime = nowTime;
                    setClearState(false);
                    repaint();
                }
            }
        }
    }

    /**
     * End point of a link, ordered by x then y, or by y then x when sortDim is not 0, so drawLinks
     * can join linked peaks in order along one axis.
     */
    private static class SortablePoint implements Comparable {
        final double x;
        final double y;
        final int sortDim;
        SortablePoint(int sortDim,double x, double y) {
            this.sortDim = sortDim;
            this.x = x;
            this.y = y;
        }
        @Override
        public int hashCode() {
            // Built from x and y only; equals also compares sortDim, so equal objects still share
            // a hash.
            int hash = 5;
            hash = 61 * hash + (int) (Double.doubleToLongBits(this.x) ^ (Double.doubleToLongBits(this.x) >>> 32));
            hash = 61 * hash + (int) (Double.doubleToLongBits(this.y) ^ (Double.doubleToLongBits(this.y) >>> 32));
            return hash;
        }
        @Override
        public boolean equals(Object other) {
            boolean value = false;
            if (other instanceof SortablePoint){
                SortablePoint otherPoint = (SortablePoint) other;
                if ((otherPoint.x == this.x) && (otherPoint.y == this.y) && (otherPoint.sortDim == this.sortDim)){
                    value = true;
                }
            }
            return value;
        }
        @Override
        public int compareTo(final Object other) {
            int xResult = 0;
            int yResult = 0;
            int result = 0;
            SortablePoint otherPoint = (SortablePoint) other;
            if (x == otherPoint.x) {
                xResult = 0;
            } else if (x < otherPoint.x) {
                xResult = -1;
            } else {
                xResult = 1;
            }
            if (y == otherPoint.y) {
                yResult = 0;
            } else if (y < otherPoint.y) {
                yResult = -1;
            } else {
                yResult = 1;
            }
            if (sortDim == 0){
                if (xResult != 0){
                    result = xResult;
                 } else {
                    result = yResult;
                }
            } else {
                if (yResult != 0){
                    result = yResult;
                 } else {
                    result = xResult;
                }
            }
            return result;
        }
    }
    /** Routine to draw any links between a peak and the peaks linked to it. The links are 
     * drawn only if the other peak is associated with a peaklist which is being displayed in the
     * current plot  
     * @param g2 the graphics to draw on
     * @param pdHash - HashSet containing the PeakLists being displayed
     * @param peak1 - the peak whose links are drawn
     * @param dim - the dimensions of the current spectrum that are associated with the data
     * @param linksDrawn - the peak dimensions whose links have already been drawn
     */
    synchronized void drawLinks(final Graphics2D g2, final HashSet<PeakList> pdHash,final Peak peak1,final int[] dim,final HashSet<PeakDim> linksDrawn){
        // Links need two displayed axes, a peak list with at least two dimensions, and peak
        // dimensions matched to both axes.
        if (dim.length < 2){
            return;
        }
        int nPeakDim = peak1.peakList.nDim;
        if (nPeakDim < 2) {
            return;
        }
        if ((dim[0]==-1) || (dim[1]==-1)){
            return;
        }
        PeakDim peakDimX = peak1.getPeakDim(dim[0]);
        PeakDim peakDimY = peak1.getPeakDim(dim[1]);
        String[] dimNames = new String[2];
        dimNames[0] = peakDimX.getDimName();
        dimNames[1] = peakDimY.getDimName();
        // sort the linked points along the dimension other than the linked one
        for (int iDim=0;iDim<2;iDim++){
            int sortDim = 0;
            if (iDim == 0){
                sortDim = 1; 
            }
            // A dimension already in linksDrawn was covered when another peak of its link set was
            // drawn, so its lines are not drawn again.
            if (!((iDim == 0) && linksDrawn.contains(peakDimX)) && !((iDim == 1) && linksDrawn.contains(peakDimY))){
                double ctr1x = peakDimX.getChemShiftValue();
                double ctr1y = peakDimY.getChemShiftValue();
                ArrayList<SortablePoint> sortablePoints = new ArrayList<SortablePoint>();
                ArrayList<PeakDim> linkedDims= PeakList.getLinkedPeakDims(peak1,dim[iDim]);
                for (int i=0; i< linkedDims.size(); i++){
                    PeakDim pDim2 = linkedDims.get(i);
                    Peak peak2 = pDim2.getPeak();
                    if (pdHash.contains(peak2.getPeakList())){
                        // Only linked dimensions with this axis's name count; the linked peak's
                        // position is read through the graph's axis names.
                        if (pDim2.getDimName().equals(dimNames[iDim])){
                            peakDimX = peak2.getPeakDim(this.graph.getAxisName(0));
                            double ctr2x = peakDimX.getChemShiftValue();
                            peakDimY = peak2.getPeakDim(this.graph.getAxisName(1));
                            double ctr2y = peakDimY.getChemShiftValue();
                            SortablePoint pt = new SortablePoint(sortDim,ctr2x,ctr2y);
                            sortablePoints.add(pt);
                            if (iDim == 0){
                                linksDrawn.add(peakDimX);
                            } else {
                                linksDrawn.add(peakDimY);
                            }
                        }
                    }
                }
                // Consecutive sorted points are joined, giving one polyline through the linked
                // peaks.
                Collections.sort(sortablePoints);
                SortablePoint pt1,pt2;
                for (int j=1; j< sortablePoints.size(); j++){
                    pt1 = sortablePoints.get(j-1);
                    pt2 = sortablePoints.get(j);
                    graph.myDrawLine(g2,pt1.x,pt1.y,pt2.x,pt2.y);
                }
            }
        }
    }
    
    /**
     * Draws a line between fractions of the front plot area, with (0, 0) at the bottom left and
     * (1, 1) at the top right.
     */
    private void drawFracLine(Graphics g, double fx1, double fy1, double fx2, double fy2) {
        int x1 = (int) ((fx1 * (graph.corner[0][1] - graph.corner[0][0])) + graph.corner[0][0]);
        int x2 = (int) ((fx2 * (graph.corner[0][1] - graph.corner[0][0])) + graph.corner[0][0]);
        int y1 = (int) ((fy1 * (graph.corner[1][1] - graph.corner[1][0])) + graph.corner[1][0]);
        int y2 = (int) ((fy2 * (graph.corner[1][1] - graph.corner[1][0])) + graph.corner[1][0]);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Distance of a peak from the shown plane in plane thicknesses: a peak at 50.4 with the plane
     * at 50.0 and thickness 0.2 gives 2. Index -1 gives 0.
     */
    private double getOffset(double peakPPM, double planePPM, int iDim) {
        if (iDim == -1) {
            return 0.0;
        }
        double planeDel = planeThickness[iDim];
        double offset = (peakPPM - planePPM) / planeDel;
        return offset;
    }

    /**
     * Position of peakList among the PeakList entries of spectrumObjects; when it is not found,
     * the index of the last such entry, or -1 when there is none.
     */
    private int getPeakListIndex(PeakList peakList) {
        Object object;
        int iList = -1;
        for (int i = 0; i < spectrumObjects.size(); i++) {
            object = spectrumObjects.get(i);
            if (object instanceof PeakList) {
                iList++;
                if (object == peakList) {
                    return iList;
                }
            }
        }
        return iList;
    }

    /**
     * Maps each graph axis to the peak list dimension with the same name, leaving -1 where none
     * matches; with display dimension 0 only the first axis is matched. A missing match for the
     * first or second axis prints a message and returns null, and the callers then skip the list.
     */
    private synchronized int[] getPeakDim(PeakList peakList) {
        int[] dim = new int[graph.getNDims()];
        for (int j = 0; j < graph.getNDims(); j++) {
            dim[j] = -1;
            if ((j > 0) && (viewPar.disDim == 0)) {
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

    private void setSpecDrawnOnImage(boolean value) {
        specDrawnOnImage = value;
    }

    /**
     * Starts a full redraw into the spectrum buffer; until peaks are drawn again, paint shows the
     * spectrum buffer only.
     */
    public synchronized void drawSpec2() {
        if (SpectrumDraw.debugDrawing) {System.out.println("drawSpec2");}
        setSpecDrawnOnImage(false);
        drawSpec(g2OffscreenSpec);
    }
    
    /**
     * Each task gets its own graphics from create(), which the task disposes when done, and
     * becomes lastTask so only the newest request draws; drawing is marked active before
     * submission.
     */
    private synchronized void drawSpec(Graphics2D g2) {
        if (coordRect == null) {
            return;
        }
        if (g2OffscreenSpec == null) {
            return;
        }
        Graphics2D taskGraphics = (Graphics2D)g2OffscreenSpec.create();
        SpectrumTask specDraw2 = new SpectrumTask(taskGraphics);
        lastTask = specDraw2;

        if (SpectrumDraw.debugDrawing) {System.out.println("drawSpec");}
        setDrawing(true);
        changed = true;
        wake(specDraw2);

    }

    /**
     * Repaint the peaks.
     */
    public synchronized void refreshPeaks() {
        // Redraws peaks without redrawing the spectrum: the combined buffer is cleared, refilled
        // from the spectrum buffer and the peaks drawn over it, then a repaint is forced. Without
        // buffers the peaks go straight onto the stored graphics. A NullPointerException in this
        // part is ignored, and the repaint still follows.
        if (g2OffscreenSpec == null) {
            if (thisGraphics != null) {
                paintShapes(thisGraphics);
                drawAllPeaks(thisGraphics, false);
                drawSelectedPeaks(thisGraphics,false);
            }
        } else {
            if (SpectrumDraw.debugDrawing) {System.out.println("repaint from refreshPeaks");}
            try {
                Graphics2D g2Off = g2Offscreen;
                if (g2Offscreen == null) {
                    g2Off = g2OffscreenSpec;
                }

                g2Off.setClip(null);
                clearFull(g2Off);

                g2Off.setTransform(new AffineTransform());
                // Only the combined buffer gets the spectrum copied in; without it the peaks go
                // onto the spectrum buffer.
                if ((g2Offscreen != null) && (bufOffscreenSpec != null)) {
                    g2Off.drawImage(bufOffscreenSpec, 0, 0, null);
                }
                if ( viewPar.rotated && (coordRect != null)) {
                    g2Off.translate(0, coordRect.getHeight());
                    g2Off.rotate(-Math.PI / 2);
                }
                setSpecDrawnOnImage(true);
                paintShapes(g2Off);
                drawAllPeaks(g2Off, false);
                drawSelectedPeaks(g2Off,false);
            } catch (NullPointerException npE) {
            }
            doRepaint(-1);
        }
        graph.updateCursors();
    }


    
    /**
     * Draws in the transform paint received, undoing its rotation, because the buffers already
     * hold rotated pixels; prints a message when called off the event thread.
     */
    private void drawImageBuffer(Graphics2D g2, int mode) {
        if (!EventQueue.isDispatchThread()) {
            System.out.println("draw image buffer not event thread " + mode);
        }
        if (SpectrumDraw.debugDrawing) {System.out.println("draw bufOffscreen " + mode);}
        AffineTransform saveTrans = g2.getTransform();
        g2.setTransform(imageBufferTransform);
        g2.setClip(null);
        if (mode == IMAGE_SPEC_ETC) {
            if (bufOffscreen == null) {
                g2.drawImage(bufOffscreenSpec, coordRect.x, coordRect.y, null);
            } else {
                g2.drawImage(bufOffscreen, coordRect.x, coordRect.y, null);
            }
        } else {
            g2.drawImage(bufOffscreenSpec, coordRect.x, coordRect.y, null);
        }
        g2.setTransform(saveTrans);
        doRepaint(0);

    }

    /**
     * Draws straight onto print graphics. g2OffscreenSpec is hidden for the duration so drawAll2
     * draws peaks onto g3 instead of a buffer, and the finally block restores it. The view is
     * drawn shifted by coordRect's origin, then slices are drawn on the original graphics without
     * XOR and the slice cache is cleared.
     */
    public void print(Graphics2D g2) {
        Graphics2D g3 = (Graphics2D)g2.create();
        Graphics2D g2Store = g2OffscreenSpec;
        try{
            g2OffscreenSpec = null;
            g3.translate(coordRect.x, coordRect.y);
            drawBackgroundAxes(g3);
            drawAll(g3);
            g3.translate(-coordRect.x, -coordRect.y);
            this.drawSlices( g2, false, false);
            this.sliceVecData=null;
        } finally {
            g2OffscreenSpec = g2Store;
            g3.dispose();
        }
    }
    /**
     * Records the incoming transform for buffer copies, rotates for rotated views and rebuilds the
     * graph transform; printer graphics are handed to print. If the buffers are missing or the
     * area size changed, both are recreated and a background redraw starts, and this paint copies
     * no buffer. Otherwise the current buffer is copied, crosshairs refreshed when peaks are on
     * it, and slices drawn on top.
     */
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        if (SpectrumDraw.debugDrawing) {System.out.println("paint " + g);}

        imageBufferTransform = g2.getTransform();
        if (viewPar.rotated && (coordRect != null)) {
            g2.translate(0, coordRect.getHeight());
            g2.rotate(-Math.PI / 2);
        }
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.getFontRenderContext();
        
        int w = coordRect.width;
        int h = coordRect.height;
        if ((w <= 0) || (h <= 0)) {
            return;
        }
        // set up default transform - used with peakMarks and other off screen drawing
        setGraphTransform();
        GraphicsConfiguration gConf = g2.getDeviceConfiguration();
        if (gConf != null) {
            GraphicsDevice gDev = gConf.getDevice();
            if (gDev.getType() == GraphicsDevice.TYPE_PRINTER) {
                System.out.println("printer");
                this.print(g2);
                return;
            }
        }
        if ((bufOffscreenSpec == null) || (w != bufOffscreenSpec.getWidth()) || (h != bufOffscreenSpec.getHeight())) synchronized (this) {
            // Create or recreate our offscreen images.

            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();

            // first kill of the old Graphics2D as they are not needed and create new images
            if (g2Offscreen != null) {
                g2Offscreen.dispose();
                g2Offscreen = null;
            }
            if (g2OffscreenSpec != null) {
                g2OffscreenSpec.dispose();
                g2OffscreenSpec = null;
            }

            // Both buffers are translucent, so areas cleared by clearFull stay transparent when
            // copied to the canvas.
            bufOffscreen = gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
            g2Offscreen = bufOffscreen.createGraphics();
         
            bufOffscreenSpec = gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
            g2OffscreenSpec = bufOffscreenSpec.createGraphics();
     

            drawSpec2();
        } else {
            if (specDrawnOnImage) {
                drawImageBuffer(g2, IMAGE_SPEC_ETC);
                graph.refreshCrossHairs(graph.linkedGraph, g2);
                
            } else {
                drawImageBuffer(g2, IMAGE_SPEC_ONLY);
            }
            Toolkit.getDefaultToolkit().sync();
            // Reset before drawSlices, which sets it again if a slice is drawn.
            slicePresent=false;
            this.drawSlices(g2, false,slicePar.xOrMode);
        }
    }
    

    /**
     * @return true if drawing Graphics are still being worked on.
     */
    public boolean busy() {
        // Reports whether a draw request is still being worked on.
        return isDrawing();
    }

    boolean isDrawing() {
        return drawingActive;
    }

    synchronized void setDrawing(boolean value) {
        drawingActive = value;
    }

    /**
     * Polls every 50 ms until the draw is no longer marked active.
     */
    public void waitForDrawing() {
        while (true) {
            if (isDrawing()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            } else {
                return;
            }
        }
    }

    /**
     * Checked under the lock drawSpec holds, so an older task cannot take a newer request and then
     * be stopped by it, or draw it with an old buffer's graphics.
     */
    private synchronized boolean takeRequest(SpectrumTask task) {
        if (!changed || (task != lastTask)) {
            return false;
        }
        // Clearing changed means a second run of the same task draws nothing.
        changed = false;
        abortDrawing = false;
        return true;
    }

    /**
     * Runnable for one drawSpec request; it owns taskGraphics and disposes of it on every exit
     * path.
     */
    class SpectrumTask implements Runnable {
        final Graphics2D taskGraphics;

        SpectrumTask(Graphics2D g2) {
            this.taskGraphics = g2;
        }

        @Override
        public void run() {
            if (SpectrumDraw.debugDrawing) {System.out.println("runner");}
            // After dispose or stopNow the task only releases its graphics.
            if (abortSpecDrawThread) {
                runner = null;
                taskGraphics.dispose();
                return;
            }
            try {
                if (SpectrumDraw.debugDrawing) System.out.println("runner "+changed + " "+taskGraphics);
                // Only the task drawSpec submitted last does the work; older ones that were
                // already running only release their graphics.
                if (takeRequest(this)) {
                    if (taskGraphics != null) {
                        taskGraphics.getTransform();
                        // The copy is reset and rotated as paint does, so the drawing matches the
                        // canvas orientation.
                        taskGraphics.setTransform(new AffineTransform());
                        if (viewPar.rotated && (coordRect != null)) {
                            taskGraphics.translate(0, coordRect.getHeight());
                            taskGraphics.rotate(-Math.PI / 2);
                        }
                        
                        // Axes and data are guarded separately, so an error while drawing the axes
                        // still lets the data be drawn.
                        try {
                            drawBackgroundAxes(taskGraphics);
                        } catch (Exception e) {
                        }
                        // Draw the spectrum and paths into the offscreen buffer.

                        try {
                            drawAll(taskGraphics);
                        } catch (Exception e){
                        }
                        setDrawing(false);

                    }
                }

            } catch (Exception e) {
                System.out.println("Error in SpectrumDraw.run: ");
            } finally {
                // Drawing is marked finished on every exit path so waitForDrawing and busy do not
                // wait forever.
                taskGraphics.dispose();
                setDrawing(false);
                
            }
        }
    }
}
