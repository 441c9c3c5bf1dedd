/*
 * Connects a Tcl spectrum widget to the cvspectra drawing. The constructor creates a SpectrumShape
 * over the whole canvas and registers it as the first item. It then pulls its state so the
 * mirrored public fields start from the parameters' values. View calls push those fields before
 * delegating and re-read userView afterwards. drawSpec2 pushes, commits and repaints. Mouse and
 * key events pass through fire, which finds the top item under the pointer and queues every
 * matching binding script. Canvas items live in a copy-on-write list in stacking order, bottom
 * first, which find, raise, lower and delete rearrange.
 */
package com.eltalix.datachord.spectra;

import com.eltalix.datachord.cvspectra.SpectrumParameters;
import com.eltalix.datachord.cvspectra.SpectrumShape;
import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.datasets.peaks.PeakOrMulti;
import com.eltalix.datachord.graphing.Graph;
import com.eltalix.datachord.graphing.LinkedGraph;
import com.eltalix.datachord.graphing.LinkedGraphs;
import com.eltalix.datachord.utilities.BindEvent;
import com.welledex.swank.ResourceObject;
import com.welledex.swank.SwkBinding;
import com.welledex.swank.SwkException;
import com.welledex.swank.canvas.SwkImageCanvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * The spectrum widget made by "spectrum pathName": a Swing component that shows datasets as
 * contours or 1D traces with axes, crosshairs, peaks, regions, integrals and slices, and holds
 * items of its own ("create line|rect|..."). The spectrum itself is a cvspectra SpectrumShape
 * covering the whole component: its SpectrumParameters keep the state and its SpectrumDraw draws.
 * The public fields here are the widget command's view of that state; they are written into the
 * SpectrumParameters (push) before each drawing and read back (pull) after calls that change it.
 */
public class Spectrum extends SwkImageCanvas implements LinkedGraph {

    /**
     * This map is static, so every spectrum shares it, including the defaults setResourceDefaults
     * fills in.
     */
    public static Map resourceDB = new HashMap();
    public static final String[] disDimTypes = {"1Dx", "1Dy", "2D", "Stack"};
    public static final String[] modeTypes = {"Live", "Record", "Play"};
    public static final String[] winPeakTypes = {"Off", "Expand", "ExpandFix", "Plane"};
    /**
     * The map is keyed by window name in insertion order. Iterating it needs a lock on the map
     * itself, as listWindows takes.
     */
    public static final Map<String, Spectrum> windows = Collections.synchronizedMap(new LinkedHashMap<String, Spectrum>());

    static {
        String[][] resources = {{"-background", "background", "Background"}, {"-bg", "background", "Background"},
            {"-foreground", "foreground", "Foreground"}, {"-fg", "foreground", "Foreground"},
            {"-borderwidth", "borderWidth", "BorderWidth"}, {"-bd", "borderWidth", "BorderWidth"},
            {"-border", "borderWidth", "BorderWidth"}, {"-class", "class", "Class"}, {"-cursor", "cursor", "Cursor"},
            {"-font", "font", "Font"}, {"-coordFont", "coordFont", "Font"}, {"-labelFont", "labelFont", "Font"},
            {"-peakFont", "peakFont", "Font"}, {"-width", "width", "Width"}, {"-height", "height", "Height"},
            {"-padx", "padX", "Pad"}, {"-pady", "padY", "Pad"}, {"-relief", "relief", "Relief"},
            {"-alignmentx", "alignmentX", "AlignmentX"}, {"-alignmenty", "alignmentY", "AlignmentY"},
            {"-autoscrolls", "autoscrolls", "Autoscrolls"}, {"-bounds", "bounds", "Bounds"},
            {"-debuggraphicsoptions", "debugGraphicsOptions", "DebugGraphicsOptions"},
            {"-doublebuffered", "doubleBuffered", "DoubleBuffered"}, {"-enabled", "enabled", "Enabled"},
            {"-focusable", "focusable", "Focusable"}, {"-focuscycleroot", "focusCycleRoot", "FocusCycleRoot"},
            {"-focustraversalkeysenabled", "focusTraversalKeysEnabled", "FocusTraversalKeysEnabled"},
            {"-ignorerepaint", "ignoreRepaint", "IgnoreRepaint"}, {"-location", "location", "Location"},
            {"-maximumsize", "maximumSize", "MaximumSize"}, {"-minimumsize", "minimumSize", "MinimumSize"},
            {"-name", "name", "Name"}, {"-opaque", "opaque", "Opaque"}, {"-preferredsize", "preferredSize", "PreferredSize"},
            {"-requestfocusenabled", "requestFocusEnabled", "RequestFocusEnabled"}, {"-size", "size", "Size"},
            {"-tooltiptext", "toolTipText", "ToolTipText"},
            {"-verifyinputwhenfocustarget", "verifyInputWhenFocusTarget", "VerifyInputWhenFocusTarget"},
            {"-visible", "visible", "Visible"}};
        // Registered under the option as written and in lower case, the two spellings its
        // callers look it up by.
        for (String[] r : resources) {
            // One ResourceObject sits under both spellings, so a default stored through one key is
            // seen through the other.
            ResourceObject ro = new ResourceObject(r[1], r[2]);
            resourceDB.put(r[0], ro);
            resourceDB.put(r[0].toLowerCase(), ro);
        }
    }
    public Interp interp;
    public String windowName;
    String className;
    public Graph graph;
    final SpectrumShape specShape;
    public final SpectrumParameters specPar;
    /**
     * Refreshed from the canvas buffer on every paint.
     */
    public Image bufOffscreen = null;
    // the widget command's view of the SpectrumParameters state
    public int[][] border;
    public boolean autoClear = true, changed = false, dcOffset, drawLinks, drawRegions, drawTitles, mode2D, rotated;
    public boolean refreshCrossHairs = true, showIntegrals, useThread = true;
    public int calDelta, disDim, drawThumbWidth, maxVecLen, mode, winPeak;
    public double deltaOffset, integralNorm, integralOffset, integralScale, scale1D, xOffset, yOffset, xShear;
    /**
     * slicePos is shared with slicePar after pull, while drawSlice keeps its own pair until the
     * parameters supply one.
     */
    public double[] slicePos, sliceOffset = {0.0, 0.0};
    public boolean[] drawSlice = {false, false};
    public Color axisColor, bgcolor, colorOn, colorOff;
    /**
     * regions holds the parameters' own TreeSet after pull, so adding or removing regions changes
     * what is drawn without a push.
     */
    public TreeSet<Region> regions;
    public List spectrumObjects;
    public Iterable<PeakOrMulti> selectedPeaks;
    public double[][] userView;
    // widget options
    double borderWidth = 0.0;
    /**
     * A width or height of 0 means unset; see setSwkWidth and setSwkHeight.
     */
    int swkWidth = 0, swkHeight = 0, padx = 0, pady = 0;
    String relief = "flat";
    // items, bindings and popup menus
    final List<SwkShape> items = new CopyOnWriteArrayList<SwkShape>();
    /**
     * Each entry is {tag, SwkBinding}, where the tag is the window name for widget bindings.
     */
    final List<Object[]> bindings = new CopyOnWriteArrayList<Object[]>();
    /**
     * Only the first popup menu is ever shown.
     */
    final List<PopupMenu> popups = new ArrayList<PopupMenu>();
    /**
     * Created on the first setTransformer call; getTransformer returns null until then.
     */
    Map<String, Transformer> transformers;

    public Spectrum(Interp interp, String windowName, String className) {
        super(windowName);
        this.interp = interp;
        this.windowName = windowName;
        this.className = className;
        setLayout(null);
        specShape = new SpectrumShape();
        try {
            // The shape spans the unit square under the "frac" transformer, which is how it comes
            // to cover the whole component at any size.
            specShape.coords(this, new double[]{0.0, 0.0, 1.0, 1.0});
            specShape.configShape(interp, this, new TclObject[]{TclString.newInstance("-transformer"),
                TclString.newInstance("frac")}, 0);
        } catch (Exception e) {
            // The constructor declares no checked exception, so a setup failure is rethrown
            // unchecked.
            throw new IllegalStateException(e.getMessage());
        }
        // The shape is drawn as this widget, which is the linked graph.
        LinkedGraphs.remove(specShape.getName());
        // Added first, the spectrum shape starts as the bottom item and gets the first item id.
        addShape(specShape);
        specPar = specShape.specPar;
        graph = specShape.getGraph();
        // This aliases the parameters' border array rather than copying it.
        border = specPar.viewPar.border;
        spectrumObjects = specPar.spectrumObjects;
        selectedPeaks = specPar.getSelectedPeaks();
        // pull must run before any push, because push reads userView[0] and userView[1], which
        // stay null until pulled.
        pull();
        MouseAdapter mouse = new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // The popup is checked on both press and release because platforms differ in which
                // of the two is the popup trigger. The event is still fired to bindings either
                // way.
                if (e.isPopupTrigger() && !popups.isEmpty()) {
                    popups.get(0).show(Spectrum.this, e.getX(), e.getY());
                }
                fire(e);
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger() && !popups.isEmpty()) {
                    popups.get(0).show(Spectrum.this, e.getX(), e.getY());
                }
                fire(e);
            }

            public void mouseMoved(MouseEvent e) {
                fire(e);
            }

            public void mouseDragged(MouseEvent e) {
                fire(e);
            }

            public void mouseEntered(MouseEvent e) {
                fire(e);
            }

            public void mouseExited(MouseEvent e) {
                fire(e);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        // Key events arrive only when the widget has focus, which setupBinding turns on when a key
        // binding is added.
        addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                fire(e);
            }

            public void keyReleased(KeyEvent e) {
                fire(e);
            }
        });
    }

    /** Reads the state back from the SpectrumParameters. */
    final void pull() {
        // Scalars are copied, so changes to them reach the drawing only through push. slicePos,
        // drawSlice, regions and userView are taken by reference.
        SpectrumParameters p = specPar;
        dcOffset = p.viewPar.dcOffset;
        drawLinks = p.viewPar.drawLinks;
        drawRegions = p.viewPar.drawRegions;
        drawTitles = p.viewPar.drawTitles;
        mode2D = p.viewPar.mode2D;
        rotated = p.viewPar.rotated;
        calDelta = p.viewPar.calDelta;
        disDim = p.viewPar.disDim;
        drawThumbWidth = p.viewPar.drawThumbWidth;
        maxVecLen = p.viewPar.maxVecLen;
        mode = p.viewPar.mode;
        winPeak = p.viewPar.winPeak;
        deltaOffset = p.viewPar.deltaOffset;
        scale1D = p.viewPar.scale1D;
        xOffset = p.viewPar.xOffset;
        yOffset = p.viewPar.yOffset;
        xShear = p.viewPar.xShear;
        showIntegrals = p.integralPar.showIntegrals;
        integralNorm = p.integralPar.integralNorm;
        integralOffset = p.integralPar.integralOffset;
        integralScale = p.integralPar.integralScale;
        slicePos = p.slicePar.slicePos;
        // The starting {false, false} is kept when the parameters have no drawSlice array.
        if (p.slicePar.drawSlice != null) {
            drawSlice = p.slicePar.drawSlice;
        }
        axisColor = p.getAxisColor();
        bgcolor = p.getBgcolor();
        colorOn = p.getColorOn();
        colorOff = p.getColorOff();
        regions = p.regions;
        userView = p.getUserView();
        autoClear = p.getAutoClear();
    }

    /** Writes the widget command's view of the state into the SpectrumParameters. */
    void push() {
        // Every mirrored field is written back. Callers push before any delegate call that reads
        // the state, otherwise field changes made by the widget command would be lost.
        SpectrumParameters p = specPar;
        p.viewPar.border = border;
        p.viewPar.dcOffset = dcOffset;
        p.viewPar.drawLinks = drawLinks;
        p.viewPar.drawRegions = drawRegions;
        p.viewPar.drawTitles = drawTitles;
        p.viewPar.mode2D = mode2D;
        p.viewPar.rotated = rotated;
        p.viewPar.calDelta = calDelta;
        p.viewPar.disDim = disDim;
        p.viewPar.drawThumbWidth = drawThumbWidth;
        p.viewPar.maxVecLen = maxVecLen;
        p.viewPar.mode = mode;
        p.viewPar.winPeak = winPeak;
        p.viewPar.deltaOffset = deltaOffset;
        p.viewPar.scale1D = scale1D;
        p.viewPar.xOffset = xOffset;
        p.viewPar.yOffset = yOffset;
        p.viewPar.xShear = xShear;
        p.integralPar.showIntegrals = showIntegrals;
        p.integralPar.integralNorm = integralNorm;
        p.integralPar.integralOffset = integralOffset;
        p.integralPar.integralScale = integralScale;
        p.slicePar.slicePos = slicePos;
        p.slicePar.drawSlice = drawSlice;
        p.setAxisColor(axisColor);
        p.setBgcolor(bgcolor);
        p.setColorOn(colorOn);
        p.setColorOff(colorOff);
        p.regions = regions;
        p.setAutoClear(autoClear);
        // useThread is only ever pushed, never pulled, so the widget's value always overrides.
        p.setUseThread(useThread);
        // Only axes 0 and 1 are written, through setUserCoord, so the parameters' own view array
        // is updated in place rather than replaced.
        for (int i = 0; i < 2; i++) {
            p.setUserCoord(i, 0, userView[i][0]);
            p.setUserCoord(i, 1, userView[i][1]);
        }
    }

    public static String listWindows() {
        StringBuilder sb = new StringBuilder();
        synchronized (windows) {
            for (String name : windows.keySet()) {
                // Names are joined with single spaces, in the order the windows were registered.
                sb.append(sb.length() == 0 ? "" : " ").append(name);
            }
        }
        return sb.toString();
    }

    public static int parseAxis(String aname) {
        return SpectrumParameters.parseAxis(aname);
    }

    // ------------------------------------------------------------ LinkedGraph

    public String getName() {
        return windowName;
    }

    public Graph getGraph() {
        return graph;
    }

    public Point getOrigin(boolean respectRotated) {
        return specShape.getOrigin(respectRotated);
    }

    public Graphics2D getGraphics2D() {
        return specShape.getGraphics2D();
    }

    public Component getComponent() {
        return this;
    }

    public void refreshRegion(Graphics2D g2, int x1, int y1, int x2, int y2) {
        specShape.refreshRegion(g2, x1, y1, x2, y2);
    }

    public int getDisDim() {
        return specShape.getDisDim();
    }

    public boolean hasOffScreenBuffer() {
        return specShape.hasOffScreenBuffer();
    }

    public ArrayList getDataGenerators() {
        return specPar.getDataGenerators();
    }

    // ------------------------------------------------------------ widget options

    public void setBorderWidth(double width) {
        borderWidth = width;
    }

    public double getBorderWidth() {
        return borderWidth;
    }

    public void setClassName(String name) {
        className = name;
    }

    public String getClassName() {
        return className;
    }

    public void setCoordFont(Font font) {
        specPar.setCoordFont(font);
    }

    public Font getCoordFont() {
        return specPar.getCoordFont();
    }

    public void setLabelFont(Font font) {
        specPar.setLabelFont(font);
    }

    public Font getLabelFont() {
        return specPar.getLabelFont();
    }

    public void setPeakFont(Font font) {
        specPar.setPeakFont(font);
    }

    public Font getPeakFont() {
        return specPar.getPeakFont();
    }

    public void setSwkWidth(int width) {
        swkWidth = width;
        // Keeps a height already set through setSwkHeight, or else the current preferred height.
        // For example, width 400 with no height set keeps the old preferred height.
        setPreferredSize(new java.awt.Dimension(width, swkHeight > 0 ? swkHeight : getPreferredSize().height));
    }

    public int getSwkWidth() {
        return swkWidth;
    }

    public void setSwkHeight(int height) {
        swkHeight = height;
        // This mirrors setSwkWidth: a width already set is kept, or else the current preferred
        // width.
        setPreferredSize(new java.awt.Dimension(swkWidth > 0 ? swkWidth : getPreferredSize().width, height));
    }

    public int getSwkHeight() {
        return swkHeight;
    }

    public void setPadx(int pad) {
        padx = pad;
    }

    public int getPadx() {
        return padx;
    }

    public void setPady(int pad) {
        pady = pad;
    }

    public int getPady() {
        return pady;
    }

    public void setRelief(String relief) {
        this.relief = relief;
    }

    public String getRelief() {
        return relief;
    }

    public void setBackground(Color color) {
        super.setBackground(color);
        // bgcolor is mirrored so the next push carries it into the parameters.
        bgcolor = color;
    }

    public void configure(Interp interp, TclObject[] argv, int start) throws TclException {
        // The repaint shows option changes at once without a full drawSpec2.
        SpectrumConfigure.configureET(interp, this, argv, start);
        repaint();
    }

    public String jget(Interp interp, TclObject arg) throws TclException {
        return SpectrumConfigure.jget(interp, this, arg);
    }

    /** Sets the result to {option resource class default value} for every option. */
    public void jgetAll(Interp interp) throws TclException {
        TclObject list = TclList.newInstance();
        for (String opt : SpectrumConfigure.validCmds) {
            ResourceObject ro = (ResourceObject) resourceDB.get(opt);
            TclObject item = TclList.newInstance();
            TclList.append(interp, item, TclString.newInstance(opt));
            TclList.append(interp, item, TclString.newInstance(ro.resource));
            TclList.append(interp, item, TclString.newInstance(ro.className));
            // The default reads as "" until setResourceDefaults has run.
            TclList.append(interp, item, TclString.newInstance(ro.defaultVal == null ? "" : ro.defaultVal));
            // The current value is read through jget, the same path as "cget".
            TclList.append(interp, item, TclString.newInstance(jget(interp, TclString.newInstance(opt))));
            TclList.append(interp, list, item);
        }
        interp.setResult(list);
    }

    /** Takes each option's current value as its default, once. */
    public void setResourceDefaults() {
        for (String opt : SpectrumConfigure.validCmds) {
            ResourceObject ro = (ResourceObject) resourceDB.get(opt);
            // A null defaultVal marks an option whose default is not yet taken. Because resourceDB
            // is static, the first spectrum to call this fixes the defaults for all.
            if ((ro != null) && (ro.defaultVal == null)) {
                try {
                    ro.defaultVal = jget(interp, TclString.newInstance(opt));
                } catch (TclException e) {
                    // An option that jget cannot read gets "" as its default, so it is not
                    // retried.
                    ro.defaultVal = "";
                }
            }
        }
    }

    /** Keeps a popup menu, shown on the platform's popup click. */
    public void add(PopupMenu popup) {
        super.add(popup);
        popups.add(popup);
    }

    // ------------------------------------------------------------ bindings

    /**
     * Binds for tag: the window's own name binds the whole widget, anything else (a tag, an item
     * id or "all") the items carrying it. An empty script removes the binding; a script starting
     * with "+" is added to the one there.
     */
    public void setupBinding(SwkBinding binding, String tag) {
        // A binding without a command leaves the existing bindings untouched.
        if (binding.command == null) {
            return;
        }
        // The copy-on-write list iterates over a snapshot, so removing the old binding inside the
        // loop is allowed.
        for (Object[] b : bindings) {
            SwkBinding old = (SwkBinding) b[1];
            if (b[0].equals(tag) && old.sequence.equals(binding.sequence)) {
                bindings.remove(b);
                // A leading "+" joins the new script after the old one with a newline. For
                // example, old "a" with new "+b" gives "a\nb".
                if (binding.command.startsWith("+")) {
                    binding.command = old.command + "\n" + binding.command.substring(1);
                }
            }
        }
        // The "+" is also stripped when there was no old binding to join, so the script runs
        // without it.
        if (binding.command.startsWith("+")) {
            binding.command = binding.command.substring(1);
        }
        // An empty script is stored nowhere, so it acts purely as a removal.
        if (!binding.command.equals("")) {
            bindings.add(new Object[]{tag, binding});
        }
        // A key binding makes the widget focusable, since keys reach only the focused component.
        if (!binding.command.equals("") && ((binding.type == KeyEvent.KEY_PRESSED) || (binding.type == KeyEvent.KEY_RELEASED))) {
            setFocusable(true);
        }
    }

    /** Queues the scripts of the bindings the event matches on the interpreter's thread. */
    void fire(InputEvent e) {
        SwkShape current = null;
        if (e instanceof MouseEvent) {
            MouseEvent mE = (MouseEvent) e;
            // Items are scanned from the top of the stack down, and the first whose hit returns 1
            // becomes current. Key events leave current null, so item bindings never fire for
            // them.
            for (int i = items.size() - 1; (i >= 0) && (current == null); i--) {
                if (items.get(i).hit(mE.getX(), mE.getY()) == 1) {
                    current = items.get(i);
                }
            }
        }
        for (Object[] b : bindings) {
            String tag = (String) b[0];
            SwkBinding binding = (SwkBinding) b[1];
            // Bindings on the window name apply everywhere. Any other tag needs a current item
            // matching "all", its decimal id, or one of its tags.
            boolean forItem = !tag.equals(windowName);
            if (forItem && ((current == null) || !(tag.equals("all") || tag.equals(String.valueOf(current.id))
                    || current.tags.contains(tag)))) {
                continue;
            }
            if (binding.matches(e)) {
                // substitute fills the event's fields into the script with the window name.
                // invokeLater queues the script instead of running it on the AWT thread.
                new BindEvent(interp, binding.substitute(e, windowName)).invokeLater();
            }
        }
    }

    // ------------------------------------------------------------ items

    public void addShape(SwkShape swkShape) {
        swkShape.canvas = this;
        // The new item takes a fresh id and goes on top of the stack.
        swkShape.id = newShapeId();
        items.add(swkShape);
    }

    /** The first item matching tagOrId. */
    public SwkShape getShape(String tagOrId) throws SwkException {
        // Returns the lowest matching item in stacking order.
        Vector shapes = getShapesWithTags(tagOrId);
        if (shapes.isEmpty()) {
            throw new SwkException("No shape with tag or id \"" + tagOrId + "\"");
        }
        return (SwkShape) shapes.get(0);
    }

    /** The items with the tag, the id, or all of them for "all", in stacking order. */
    public Vector getShapesWithTags(String tagOrId) throws SwkException {
        Vector result = new Vector();
        for (SwkShape swkShape : items) {
            // An item matches on "all", on its id written in decimal, or on any of its tags.
            if (tagOrId.equals("all") || tagOrId.equals(String.valueOf(swkShape.id)) || swkShape.tags.contains(tagOrId)) {
                result.add(swkShape);
            }
        }
        return result;
    }

    /** The union of the bounds of the items matching the tags, or null when there are none. */
    public Rectangle2D getShapeBounds(String[] tags) throws SwkException {
        // Items without bounds are skipped.
        Rectangle2D rect = null;
        for (String tag : tags) {
            for (Object object : getShapesWithTags(tag)) {
                Rectangle2D r = ((SwkShape) object).getBounds();
                if (r != null) {
                    if (rect == null) {
                        // The first bounds are cloned so that rect.add cannot change the item's
                        // own rectangle. An item matched by several tags is added again, which
                        // leaves the union the same.
                        rect = (Rectangle2D) r.clone();
                    } else {
                        rect.add(r);
                    }
                }
            }
        }
        return rect;
    }

    public void addTags(Interp interp, TclObject tagList, SwkShape swkShape) throws TclException {
        for (TclObject tag : TclList.getElements(interp, tagList)) {
            // Tags already present are not added twice.
            if (!swkShape.tags.contains(tag.toString())) {
                swkShape.tags.add(tag.toString());
            }
        }
    }

    public void removeTags(Interp interp, TclObject tagList, boolean all, SwkShape swkShape) throws TclException {
        if (all) {
            // With all set, every tag is removed and tagList is ignored.
            swkShape.tags.clear();
            return;
        }
        for (TclObject tag : TclList.getElements(interp, tagList)) {
            swkShape.tags.remove(tag.toString());
        }
    }

    public TclObject getTags(Interp interp, SwkShape swkShape) throws TclException {
        return new TagParameter().getValue(interp, swkShape);
    }

    /** Deletes the items matching each tagOrId argument from start on. */
    public void delete(Interp interp, TclObject[] argv, int start) throws TclException {
        for (int i = start; i < argv.length; i++) {
            try {
                // getShapesWithTags returns a fresh Vector, so removing from items while looping
                // over it is fine. Each item is disposed after it leaves the list.
                for (Object object : getShapesWithTags(argv[i].toString())) {
                    items.remove(object);
                    ((SwkShape) object).dispose();
                }
            } catch (SwkException swkE) {
                throw new TclException(interp, swkE.getMessage());
            }
        }
    }

    /** Moves the items with tag just above the last item with aboveTag (to the top without one). */
    public void raise(String tag, String aboveTag) throws SwkException {
        restack(tag, aboveTag, true);
    }

    /** Moves the items with tag just below the first item with belowTag (to the bottom without one). */
    public void lower(String tag, String belowTag) throws SwkException {
        restack(tag, belowTag, false);
    }

    synchronized void restack(String tag, String refTag, boolean up) throws SwkException {
        // The moving items keep their relative order.
        Vector moving = getShapesWithTags(tag);
        Vector ref = refTag == null ? null : getShapesWithTags(refTag);
        // A reference tag that matches nothing is an error. A null reference means the top (raise)
        // or the bottom (lower).
        if ((ref != null) && ref.isEmpty()) {
            throw new SwkException("tagOrId \"" + refTag + "\" doesn't match any items");
        }
        List<SwkShape> order = new ArrayList<SwkShape>(items);
        // The moving items are taken out first, so the anchor's index counts only the items that
        // stay.
        order.removeAll(moving);
        int at = up ? order.size() : 0;
        if (ref != null) {
            Object anchor = up ? ref.lastElement() : ref.firstElement();
            // If the anchor is itself among the moving items, indexOf gives -1 and the fallback
            // position is used. Example: [A, B, C, D] raising A above C gives [B, C, D], C at
            // index 1, insert at 2, giving [B, C, A, D].
            int j = order.indexOf(anchor);
            if (j >= 0) {
                at = up ? j + 1 : j;
            }
        }
        order.addAll(at, moving);
        // The stack is rebuilt in two steps; the method is synchronized so two restacks cannot
        // interleave.
        items.clear();
        items.addAll(order);
    }

    /**
     * "find all|withtag t|above t|below t|closest x y|overlapping x1 y1 x2 y2|enclosed x1 y1 x2
     * y2": sets the result to the ids found, in stacking order.
     */
    public void search(Interp interp, TclObject[] argv, int start) throws TclException {
        String how = argv[start].toString();
        List<SwkShape> found = new ArrayList<SwkShape>();
        try {
            if (how.equals("all") || how.equals("withtag")) {
                // "withtag" needs a tag argument. A missing argument raises
                // ArrayIndexOutOfBoundsException, reported below as wrong # args.
                found.addAll(getShapesWithTags(how.equals("all") ? "all" : argv[start + 1].toString()));
            } else if (how.equals("above") || how.equals("below")) {
                Vector ref = getShapesWithTags(argv[start + 1].toString());
                if (!ref.isEmpty()) {
                    // "above" returns the item just over the highest match, and "below" the item
                    // just under the lowest. With matches at 2 and 4 of 6 items, above gives 5 and
                    // below gives 1; a result outside the list gives nothing.
                    int j = items.indexOf(how.equals("above") ? ref.lastElement() : ref.firstElement()) + (how.equals("above") ? 1 : -1);
                    if ((j >= 0) && (j < items.size())) {
                        found.add(items.get(j));
                    }
                }
            } else if (how.equals("closest")) {
                double x = TclDouble.get(interp, argv[start + 1]);
                double y = TclDouble.get(interp, argv[start + 2]);
                double best = Double.MAX_VALUE;
                for (SwkShape s : items) {
                    Rectangle2D r = s.getBounds();
                    if (r != null) {
                        // This is the distance from the point to the bounds, zero inside. For x =
                        // 12 and bounds spanning 0 to 10, dx is 2.
                        double dx = Math.max(Math.max(r.getMinX() - x, 0), x - r.getMaxX());
                        double dy = Math.max(Math.max(r.getMinY() - y, 0), y - r.getMaxY());
                        // Using <= means that on a tie the higher item wins, and only one item is
                        // returned.
                        if (dx * dx + dy * dy <= best) {
                            best = dx * dx + dy * dy;
                            found.clear();
                            found.add(s);
                        }
                    }
                }
            } else if (how.equals("overlapping") || how.equals("enclosed")) {
                double[] c = new double[4];
                for (int i = 0; i < 4; i++) {
                    c[i] = TclDouble.get(interp, argv[start + 1 + i]);
                }
                Rectangle2D area = new Rectangle2D.Double();
                // Building the area from a diagonal accepts the corners in any order.
                area.setFrameFromDiagonal(c[0], c[1], c[2], c[3]);
                for (SwkShape s : items) {
                    Rectangle2D r = s.getBounds();
                    // "enclosed" needs the item's whole bounds inside the area. "overlapping"
                    // accepts any intersection as well as containment.
                    if ((r != null) && (how.equals("enclosed") ? area.contains(r) : area.intersects(r) || area.contains(r))) {
                        found.add(s);
                    }
                }
            } else {
                throw new TclException(interp, "bad search command \"" + how
                        + "\": must be above, all, below, closest, enclosed, overlapping, or withtag");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Any missing coordinate or tag argument lands here.
            throw new TclException(interp, "wrong # args: should be \"" + argv[0] + " find " + how + " ...\"");
        } catch (SwkException swkE) {
            throw new TclException(interp, swkE.getMessage());
        }
        TclObject list = TclList.newInstance();
        for (SwkShape s : found) {
            // Ids are returned as Tcl integers in stacking order.
            TclList.append(interp, list, TclInteger.newInstance(s.id));
        }
        interp.setResult(list);
    }

    /** The named transformer (the canvas's and its spectrum's are all of the spectra kind). */
    public synchronized Transformer getTransformer(String name) {
        return transformers == null ? null : transformers.get(name);
    }

    /** Registers a transformer; null keeps the one there or makes a new one. */
    public synchronized Transformer setTransformer(String name, com.welledex.swank.canvas.Transformer transformer) {
        if (transformers == null) {
            transformers = new HashMap<String, Transformer>();
        }
        // A spectra Transformer is registered as given. A transformer of another kind has its
        // transform copied into the existing spectra Transformer of that name, or into a new one.
        Transformer result = transformer instanceof Transformer ? (Transformer) transformer : transformers.get(name);
        if (result == null) {
            result = new Transformer();
        }
        // Nothing is copied when the transformer is the very object being registered. null with
        // nothing registered stores a fresh Transformer.
        if ((transformer != null) && (transformer != result)) {
            result.getTransform().setTransform(transformer.getTransform());
        }
        transformers.put(name, result);
        return result;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        bufOffscreen = getBuffer();
        // Items draw on a copy of the graphics, so their changes to it do not reach Swing. The
        // copy is disposed afterwards.
        Graphics2D g2 = (Graphics2D) g.create();
        for (SwkShape swkShape : items) {
            if (swkShape.state != 2) {
                swkShape.paintShape(g2);
            }
        }
        g2.dispose();
    }

    // ------------------------------------------------------------ datasets and contours

    public void addObject(Object object) {
        specPar.addObject(object);
        // pull afterwards brings the widget's fields back in line with the parameters.
        pull();
    }

    public double clm(String datasetName) {
        return specPar.clm(datasetName);
    }

    public void clm(double clm, String datasetName) {
        specPar.clm(clm, datasetName);
    }

    public double level(String datasetName) {
        return specPar.level(datasetName);
    }

    public void level(double level, String datasetName) {
        specPar.level(level, datasetName);
    }

    public int nlevels(String datasetName) {
        return specPar.nlevels(datasetName);
    }

    public void nlevels(int nLevels, String datasetName) {
        specPar.nlevels(nLevels, datasetName);
    }

    /** Whether the named dataset (or the first) is drawn through its mask. */
    public boolean masked(String datasetName) {
        // A null name answers for the first generator. Otherwise the first generator whose
        // fileName matches decides, and false means no match.
        for (Object object : specPar.getDataGenerators()) {
            com.eltalix.datachord.datasets.FileDataGenerator fdg = (com.eltalix.datachord.datasets.FileDataGenerator) object;
            if ((datasetName == null) || datasetName.equals(fdg.fileName)) {
                return fdg.masked;
            }
        }
        return false;
    }

    public void masked(boolean masked, String datasetName) {
        // Unlike the getter, a null name sets every generator, and a name sets every generator
        // with that file name.
        for (Object object : specPar.getDataGenerators()) {
            com.eltalix.datachord.datasets.FileDataGenerator fdg = (com.eltalix.datachord.datasets.FileDataGenerator) object;
            if ((datasetName == null) || datasetName.equals(fdg.fileName)) {
                fdg.masked = masked;
            }
        }
    }

    public Color color(String datasetName, int posneg) {
        return specPar.color(datasetName, posneg);
    }

    public void color(Color color, String datasetName, int posneg) {
        specPar.color(color, datasetName, posneg);
    }

    public float lineWidth(String datasetName, int posneg) {
        return specPar.lineWidth(datasetName, posneg);
    }

    public void lineWidth(float width, String datasetName, int posneg) {
        specPar.lineWidth(width, datasetName, posneg);
    }

    public boolean drawOn(String datasetName, int posneg) {
        return specPar.drawOn(datasetName, posneg);
    }

    public void drawOn(boolean on, String datasetName, int posneg) {
        specPar.drawOn(on, datasetName, posneg);
    }

    public int dim(int specDim, String datasetName) {
        return specPar.dim(specDim, datasetName);
    }

    public void dim(int specDim, int dataDim, String datasetName) {
        specPar.dim(specDim, dataDim, datasetName);
        // pull picks up the view state as it stands after the dimension change.
        pull();
    }

    public int ndim(String datasetName) {
        return specPar.ndim(datasetName);
    }

    public TclObject drawList(Interp interp, String datasetName) throws TclException {
        return specPar.drawList(interp, datasetName);
    }

    public void drawList(Interp interp, TclObject arg, String datasetName) throws TclException {
        specPar.drawList(interp, arg, datasetName);
    }

    public void getSelectedDatasets(Interp interp, boolean integralMode) throws TclException {
        specPar.getSelectedDatasets(interp, integralMode);
    }

    public void selectDatasets(TclObject[] argv, int start, boolean append, boolean integralMode) throws TclException {
        specPar.selectDatasets(interp, argv, start, append, integralMode);
    }

    public int getFileSize(int iDim) {
        return specPar.getFileSize(iDim);
    }

    public ArrayList<PeakDisplayParameters> getPeakDisplayParameters() {
        ArrayList<PeakDisplayParameters> result = new ArrayList<PeakDisplayParameters>();
        // The peak displays are filtered from the shared spectrumObjects into a new list on each
        // call.
        for (Object object : spectrumObjects) {
            if (object instanceof PeakDisplayParameters) {
                result.add((PeakDisplayParameters) object);
            }
        }
        return result;
    }

    public int[] getPeakDim(PeakList peakList) {
        return specPar.getPeakDim(peakList);
    }

    public void getPeakPlanes(double[][] lim, int[] dim, int offset) {
        specShape.getPeakPlanes(lim, dim, offset);
    }

    /** Selects the peaks (toggling those already selected); null with append false clears. */
    public void selectPeak(PeakOrMulti[] peaks, boolean append) {
        specPar.selectPeak(peaks, append);
    }

    public void drawSelectedPeaks(boolean all) {
        specShape.drawSpecPeaks();
    }

    public Color regionColor() {
        return specPar.colorPar.regionColor;
    }

    public void regionColor(Color color) {
        specPar.colorPar.regionColor = color;
    }

    // ------------------------------------------------------------ view

    public double getUserCoord(int axis, int end) {
        // Reads the mirror, which the view calls refresh after each change.
        return userView[axis][end];
    }

    public void setUserCoord(int axis, int end, double value) {
        specPar.setUserCoord(axis, end, value);
        // userView is fetched again so the mirror matches whatever array the parameters now hold.
        userView = specPar.getUserView();
    }

    public int getUserCoordPt(int axis, int end, String datasetName) throws TclException {
        return specPar.getUserCoordPt(interp, axis, end, datasetName);
    }

    public void userView(Interp interp, int iDim, double ppm1, double ppm2, String datasetName) throws TclException {
        specPar.userView(interp, iDim, ppm1, ppm2, datasetName);
        userView = specPar.getUserView();
    }

    public void userViewPt(Interp interp, int iDim, int pt1, int pt2, String datasetName) throws TclException {
        specPar.userViewPt(interp, iDim, pt1, pt2, datasetName);
        userView = specPar.getUserView();
    }

    public double[] getMaxLimits(int iDim) {
        return specPar.getMaxLimits(iDim);
    }

    public void setMaxLimits(int iDim, double v0, double v1) {
        specPar.setMaxLimits(iDim, v0, v1);
    }

    public int[] getMaxLimitsPt(int iDim, String datasetName) throws TclException {
        return specPar.getMaxLimitsPt(interp, iDim, datasetName);
    }

    /** Centres the view on x, y (ppm). Declared so JComponent.move(int, int) is not taken. */
    public void move(double x, double y) {
        // push first, so the parameters start from the widget's current fields. Unlike zoom,
        // expand and full, move does not redraw.
        push();
        specPar.move(x, y);
        userView = specPar.getUserView();
    }

    public void zoom(double xl, double xr, double yd, double yu) {
        push();
        specPar.zoom(xl, xr, yd, yu);
        userView = specPar.getUserView();
        drawSpec2();
    }

    /** 0 expands to the box between the crosshairs, 1 goes back to the previous view. */
    public void expand(int previous) {
        push();
        specPar.expand(previous);
        userView = specPar.getUserView();
        drawSpec2();
    }

    public void full() {
        push();
        specPar.full();
        userView = specPar.getUserView();
        drawSpec2();
    }

    /** Names the mode of the axes ("ppm", "pt", ...). */
    public AxisModeName getAxisMode() {
        // A new wrapper is made on each call.
        return new AxisModeName(specPar.getAxisModeName());
    }

    public boolean setAxisModeByName(String name) {
        return specPar.setAxisModeByName(name);
    }

    public void updateLabels() {
        specPar.updateLabels();
    }

    public static class AxisModeName {

        final String name;

        AxisModeName(String name) {
            this.name = name;
        }

        public String getModeName() {
            return name;
        }
    }

    // ------------------------------------------------------------ drawing

    /** Hands the current state to the drawing and redraws the spectrum. */
    public void drawSpec2() {
        // push hands over the mirrored state, and commit gives it to the drawing before the
        // repaint shows the result.
        push();
        specShape.commit();
        repaint();
    }

    public void drawSpecPeaks() {
        specShape.drawSpecPeaks();
        repaint();
    }

    public boolean busy() {
        return specPar.busy();
    }

    public void waitForDrawing() {
        specShape.waitForDrawing();
    }

    public void stop() {
        specPar.stop();
    }

    public void refreshAll(Graphics2D g2) {
        repaint();
    }

    public void drawSlices(Graphics2D g2) {
        // push first, so the slice positions and flags the widget holds are the ones drawn.
        push();
        specShape.drawSlices(g2);
    }

    public void phaseSlices(Graphics2D g2, int iAxis, double ph0, double ph1) {
        specShape.phaseSlices(g2, iAxis, ph0, ph1);
    }

    /** Pick at the pixel x, y: the result of the drawing's pick (a dataset and point). */
    public String pick(int jiggle, int x, int y) {
        return specShape.pick(jiggle, x, y);
    }

    public void drawBox(int x, int y, int mode) {
        graph.drawBox(x, y, mode);
    }

    /** Removes the datasets and peak lists from the view. */
    public void clear() {
        // spectrumObjects is the parameters' own list, so clearing it removes the datasets and
        // peak displays from the drawing, which drawSpec2 then shows.
        spectrumObjects.clear();
        drawSpec2();
    }
}
