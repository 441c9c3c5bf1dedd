/*
 * Backs a Tcl command that lets scripts drive a spectrum display widget through a table of named
 * subcommands. cmdProc wraps cmdProc2. cmdProc2 resolves the subcommand, strips optional -dataset
 * or -peaklist arguments, and finds the target Spectrum from a widget path or from the graph
 * LinkedGraphs reports as active. It then runs one case of a large switch. Display state is read
 * and written on the Swing event thread, through invokeAndWait with results passed back in
 * instance fields or through small inner helper classes. A static Spectrum serves as the
 * copy/paste buffer, and changed attributes trigger Tcl scripts that refresh the attribute panel.
 */
package com.eltalix.datachord.spectra;

import com.eltalix.datachord.datasets.DataGenerator;
import com.eltalix.datachord.datasets.Dataset;
import com.eltalix.datachord.datasets.FileDataGenerator;
import com.eltalix.datachord.datasets.peaks.Multiplet;
import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.datasets.peaks.PeakOrMulti;
import com.eltalix.datachord.graphing.LinkedGraphs;
import com.eltalix.datachord.transfer.VectorGraphicsTransferable;
import com.eltalix.datachord.utilities.NvUtil;
import com.eltalix.datachord.utilities.BindEvent;
import com.welledex.swank.GetValueOnEventThread;
import com.welledex.swank.ResourceObject;
import com.welledex.swank.SwankUtil;
import com.welledex.swank.SwkBind;
import com.welledex.swank.SwkBinding;
import com.welledex.swank.SwkException;
import com.welledex.swank.UpdateOnEventThread;
import com.welledex.swank.Widgets;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.freehep.graphicsbase.util.export.ExportDialog;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclRuntimeError;
import tcl.lang.TclString;
import tcl.pkg.java.ReflectObject;

/**
 * Besides dispatching, an instance holds scratch fields that event-thread Runnables write and the
 * calling thread reads back, plus the registry filled by newtype. The copy buffer, the defer flag
 * and the update flag are static, so every widget command in the JVM shares them.
 */
public class SpectrumWidgetCmd implements Command {

    /**
     * Each constant is the position of its subcommand name in validCmds and usages. TclIndex.get
     * returns that position, and the switch in cmdProc2 branches on it. A constant and its table
     * slot must therefore always change together.
     */
    private final static int OPT_ACLEAR = 0;
    private final static int OPT_ACTIVE = 1;
    private final static int OPT_ADDTAG = 2;
    private final static int OPT_ADIM = 3;
    private final static int OPT_ATTRIBUTES = 4;
    private final static int OPT_AXIS = 5;
    private final static int OPT_AXISLINE = 6;
    private final static int OPT_AXISMODE = 7;
    private final static int OPT_AXISCOLOR = 8;
    private final static int OPT_BBOX = 9;
    private final static int OPT_BGCOLOR = 10;
    private final static int OPT_BIND = 11;
    private final static int OPT_BORDER = 12;
    private final static int OPT_BOX = 13;
    private final static int OPT_BUSY = 14;
    private final static int OPT_WAIT = 15;
    private final static int OPT_CALDELTA = 16;
    private final static int OPT_CANVASX = 17;
    private final static int OPT_CANVASY = 18;
    private final static int OPT_CENTER = 19;
    private final static int OPT_CGET = 20;
    private final static int OPT_CLEAR = 21;
    private final static int OPT_CLM = 22;
    private final static int OPT_CLOSEST = 23;
    private final static int OPT_CONFIGURE = 24;
    private final static int OPT_COORDS = 25;
    private final static int OPT_COPY = 26;
    private final static int OPT_COPYIMAGE = 27;
    private final static int OPT_CREATE = 28;
    private final static int OPT_CROSS1 = 29;
    private final static int OPT_CROSS1X = 30;
    private final static int OPT_CROSS1Y = 31;
    private final static int OPT_CROSS2 = 32;
    private final static int OPT_CROSS2X = 33;
    private final static int OPT_CROSS2Y = 34;
    private final static int OPT_CROSSCOLOR = 35;
    private final static int OPT_CROSSMODE = 36;
    private final static int OPT_CROSSSYM = 37;
    private final static int OPT_CROSSHAIR = 38;
    private final static int OPT_CROSSSTATE = 39;
    private final static int OPT_CURSOR = 40;
    private final static int OPT_CZOOM = 41;
    private final static int OPT_DATASET = 42;
    private final static int OPT_DATATITLES = 43;
    private final static int OPT_DCOFFSET = 44;
    private final static int OPT_DEFER = 45;
    private final static int OPT_DELETE = 46;
    private final static int OPT_DELREGION = 47;
    private final static int OPT_DELTAOFFSET = 48;
    private final static int OPT_DIM = 49;
    private final static int OPT_DISPEAKS = 50;
    private final static int OPT_DISPLAY = 51;
    private final static int OPT_DRAW = 52;
    private final static int OPT_DRAWLIST = 53;
    private final static int OPT_DRAWPEAK = 54;
    private final static int OPT_DTAG = 55;
    private final static int OPT_EDIT = 56;
    private final static int OPT_ERASEPEAK = 57;
    private final static int OPT_EXPAND = 58;
    private final static int OPT_EXPORT = 59;
    private final static int OPT_FIND = 60;
    private final static int OPT_FULL = 61;
    private final static int OPT_GETTAGS = 62;
    private final static int OPT_GRID = 63;
    private final static int OPT_HIT = 64;
    private final static int OPT_INBOX = 65;
    private final static int OPT_INDEX = 66;
    private final static int OPT_INTEGRALS = 67;
    private final static int OPT_INTERP = 68;
    private final static int OPT_ITEMCGET = 69;
    private final static int OPT_ITEMCONFIGURE = 70;
    private final static int OPT_JADD = 71;
    private final static int OPT_JMODE = 72;
    private final static int OPT_LABEL = 73;
    private final static int OPT_DLABEL = 74;
    private final static int OPT_LINKS = 75;
    private final static int OPT_LOWER = 76;
    private final static int OPT_LVL = 77;
    private final static int OPT_MASKED = 78;
    private final static int OPT_MAXVECLEN = 79;
    private final static int OPT_MODE = 80;
    private final static int OPT_MOVE = 81;
    private final static int OPT_NAME = 82;
    private final static int OPT_NDIM = 83;
    private final static int OPT_NEAREST = 84;
    private final static int OPT_NEG = 85;
    private final static int OPT_NEGCOLOR = 86;
    private final static int OPT_NEGWIDTH = 87;
    private final static int OPT_NEW = 88;
    private final static int OPT_NEWTYPE = 89;
    private final static int OPT_NLVLS = 90;
    private final static int OPT_OBJECT = 91;
    private final static int OPT_OPEN = 92;
    private final static int OPT_PASTE = 93;
    private final static int OPT_PEAK_COL_OFF = 94;
    private final static int OPT_PEAK_COL_ON = 95;
    private final static int OPT_PEAK_COL_TYPE = 96;
    private final static int OPT_PEAK_DIS_TYPE = 97;
    private final static int OPT_PEAK_LAB_TYPE = 98;
    private final static int OPT_PEAK_TYPES = 99;
    private final static int OPT_PEAK_TREE = 100;
    private final static int OPT_PEAK_OFF = 101;
    private final static int OPT_PEAKATTRIBUTES = 102;
    private final static int OPT_PEAKLIST = 103;
    private final static int OPT_PICK = 104;
    private final static int OPT_PIX2PPM = 105;
    private final static int OPT_PLOT = 106;
    private final static int OPT_POS = 107;
    private final static int OPT_POSCOLOR = 108;
    private final static int OPT_POSWIDTH = 109;
    private final static int OPT_PPM = 110;
    private final static int OPT_PPMMAX = 111;
    private final static int OPT_PREVIOUS = 112;
    private final static int OPT_PT = 113;
    private final static int OPT_RAISE = 114;
    private final static int OPT_REFRESHCROSSHAIRS = 115;
    private final static int OPT_REGION = 116;
    private final static int OPT_REGIONCOLOR = 117;
    private final static int OPT_REPFILE = 118;
    private final static int OPT_SCALE = 119;
    private final static int OPT_SCALE1D = 120;
    private final static int OPT_SEARCH = 121;
    private final static int OPT_SELECTMULTIPLET = 122;
    private final static int OPT_SELECTPEAK = 123;
    private final static int OPT_SELECTDATASET = 124;
    private final static int OPT_SHIFT = 125;
    private final static int OPT_SHOW = 126;
    private final static int OPT_SHOWPEAKS = 127;
    private final static int OPT_SLICE = 128;
    private final static int OPT_STOP = 129;
    private final static int OPT_SVG = 130;
    private final static int OPT_THUMBNAIL = 131;
    private final static int OPT_THREAD = 132;
    private final static int OPT_TRANSFORMER = 133;
    private final static int OPT_TYPE = 134;
    private final static int OPT_WINPEAK = 135;
    private final static int OPT_XDIM = 136;
    private final static int OPT_XOFFSET = 137;
    private final static int OPT_XSHEAR = 138;
    private final static int OPT_YDIM = 139;
    private final static int OPT_YOFFSET = 140;
    private final static int OPT_Z2DIM = 141;
    private final static int OPT_ZDIM = 142;
    private final static int OPT_ZOOM = 143;
    /**
     * Subcommand names, indexed by the OPT_ constants and filled in the static block. TclIndex.get
     * matches the lowercased subcommand against this array. The usage listing throws a
     * TclRuntimeError if any slot was left null.
     */
    private final static String[] validCmds = new String[144];
    /**
     * Usage hints returned by "usage name", indexed like validCmds; most entries are empty
     * strings.
     */
    private final static String[] usages = new String[144];
    /**
     * Axis indices passed to getUserCoord when a case needs the horizontal (X) or vertical (Y)
     * user range.
     */
    private final static int X = 0;
    private final static int Y = 1;

    /**
     * Static, so it is shared by every widget command; it is true only while the attribute-panel
     * refresh scripts at the end of cmdProc2 are being evaluated.
     */
    private static boolean inUpdate = false;
    /**
     * Set by the "defer" subcommand; while true, cmdProc2 skips the attribute-panel refresh and
     * the linked-spectrum sync for every widget, because the field is static.
     */
    private static boolean deferMode = false;
    /**
     * Maps a type name registered by "newtype" to its CanvasType. "create" consults it when the
     * type is not one of the built-in shapes. It is an instance field, so registrations live only
     * on this command object.
     */
    Map newTypes = new HashMap();

    /**
     * Holds attributes and data objects copied by "copy" or "edit" and applied again by "paste".
     * cmdProc2 creates it on first use.
     */
    private static Spectrum copyBuffer = null;
    /**
     * Names of axes 0 and 1 saved by copyToBuffer; copyFromBuffer writes them back, because the
     * buffer Spectrum's own graph names are not copied.
     */
    private static String[] copyBufferLabels = new String[2];
    /**
     * Shared loop counter that several cases reuse. Some cases declare a local i that hides it. It
     * carries no meaning from one call to the next.
     */
    int i = 0;

    /**
     * Set near the start of every non-usage call to cmdProc2. PPMSet.run reads it to call userView
     * and to report background errors from the event thread.
     */
    Interp interp = null;
    /**
     * The value fields below (dArray through cValue) carry results out of anonymous Runnables run
     * by invokeAndWait. An anonymous class cannot assign to the caller's local variables. Each
     * case therefore writes here on the event thread and reads the field after invokeAndWait
     * returns.
     */
    double[] dArray;
    double dValue;
    int iValue;
    float fValue;
    Boolean bValue;
    Color cValue;

    static {
        // Fills both tables so that each name sits at the index of its OPT_ constant. Adding a
        // subcommand needs a new constant, a larger array and a new line here.
        validCmds[OPT_ACLEAR] = "aclear";        usages[OPT_ACLEAR] = "?0|1?";
        validCmds[OPT_ACTIVE] = "active";        usages[OPT_ACTIVE] = "?winName?";
        validCmds[OPT_ADDTAG] = "addtag";        usages[OPT_ADDTAG] = "";
        validCmds[OPT_ADIM] = "adim";            usages[OPT_ADIM] = "?1|2|3...";
        validCmds[OPT_ATTRIBUTES] = "attributes";usages[OPT_ATTRIBUTES] = "";
        validCmds[OPT_AXIS] = "axis";            usages[OPT_AXIS] = "";
        validCmds[OPT_AXISLINE] = "axisline";    usages[OPT_AXISLINE] = "";
        validCmds[OPT_AXISMODE] = "axismode";    usages[OPT_AXISMODE] = "";
        validCmds[OPT_AXISCOLOR] = "axiscolor";  usages[OPT_AXISCOLOR] = "";
        validCmds[OPT_BBOX] = "bbox";            usages[OPT_BBOX] = "";
        validCmds[OPT_BGCOLOR] = "bgcolor";      usages[OPT_BGCOLOR] = "";
        validCmds[OPT_BIND] = "bind";            usages[OPT_BIND] = "";
        validCmds[OPT_BORDER] = "border";        usages[OPT_BORDER] = "";
        validCmds[OPT_BOX] = "box";              usages[OPT_BOX] = "";
        validCmds[OPT_BUSY] = "busy";            usages[OPT_BUSY] = "";
        validCmds[OPT_WAIT] = "wait";            usages[OPT_WAIT] = "";
        validCmds[OPT_CALDELTA] = "caldelta";    usages[OPT_CALDELTA] = "";
        validCmds[OPT_CANVASX] = "canvasx";      usages[OPT_CANVASX] = "";
        validCmds[OPT_CANVASY] = "canvasy";      usages[OPT_CANVASY] = "";
        validCmds[OPT_CENTER] = "center";        usages[OPT_CENTER] = "";
        validCmds[OPT_CGET] = "cget";            usages[OPT_CGET] = "";
        validCmds[OPT_CLEAR] = "clear";          usages[OPT_CLEAR] = "";
        validCmds[OPT_CLM] = "clm";              usages[OPT_CLM] = "";
        validCmds[OPT_CLOSEST] = "closest";      usages[OPT_CLOSEST] = "";
        validCmds[OPT_CONFIGURE] = "configure";  usages[OPT_CONFIGURE] = "";
        validCmds[OPT_COORDS] = "coords";        usages[OPT_COORDS] = "";
        validCmds[OPT_COPY] = "copy";            usages[OPT_COPY] = "";
        validCmds[OPT_COPYIMAGE] = "copyimage";  usages[OPT_COPYIMAGE] = "";
        validCmds[OPT_CREATE] = "create";        usages[OPT_CREATE] = "";
        validCmds[OPT_CROSS1] = "cross1";        usages[OPT_CROSS1] = "";
        validCmds[OPT_CROSS1X] = "cross1x";      usages[OPT_CROSS1X] = "";
        validCmds[OPT_CROSS1Y] = "cross1y";      usages[OPT_CROSS1Y] = "";
        validCmds[OPT_CROSS2] = "cross2";        usages[OPT_CROSS2] = "";
        validCmds[OPT_CROSS2X] = "cross2x";      usages[OPT_CROSS2X] = "";
        validCmds[OPT_CROSS2Y] = "cross2y";      usages[OPT_CROSS2Y] = "";
        validCmds[OPT_CROSSCOLOR] = "crosscolor";    usages[OPT_CROSSCOLOR] = "";
        validCmds[OPT_CROSSMODE] = "crossmode";  usages[OPT_CROSSMODE] = "";
        validCmds[OPT_CROSSSYM] = "crosssym";    usages[OPT_CROSSSYM] = "";
        validCmds[OPT_CROSSHAIR] = "crosshair";  usages[OPT_CROSSHAIR] = "";
        validCmds[OPT_CROSSSTATE] = "crossstate";  usages[OPT_CROSSSTATE] = "";
        validCmds[OPT_CURSOR] = "cursor";        usages[OPT_CURSOR] = "";
        validCmds[OPT_CZOOM] = "czoom";          usages[OPT_CZOOM] = "";
        validCmds[OPT_DATASET] = "dataset";      usages[OPT_DATASET] = "";
        validCmds[OPT_DATATITLES] = "datatitles";usages[OPT_DATATITLES] = "";
        validCmds[OPT_DCOFFSET] = "dcoffset";    usages[OPT_DCOFFSET] = "";
        validCmds[OPT_DEFER] = "defer";          usages[OPT_DEFER] = "";
        validCmds[OPT_DELETE] = "delete";        usages[OPT_DELETE] = "";
        validCmds[OPT_DELREGION] = "delregion";  usages[OPT_DELREGION] = "";
        validCmds[OPT_DELTAOFFSET] = "deltaoffset";  usages[OPT_DELTAOFFSET] = "";
        validCmds[OPT_DIM] = "dim";              usages[OPT_DIM] = "";
        validCmds[OPT_DISPEAKS] = "dispeaks";    usages[OPT_DISPEAKS] = "";
        validCmds[OPT_DISPLAY] = "display";      usages[OPT_DISPLAY] = "";
        validCmds[OPT_DRAW] = "draw";            usages[OPT_DRAW] = "";
        validCmds[OPT_DRAWLIST] = "drawlist";    usages[OPT_DRAWLIST] = "";
        validCmds[OPT_DRAWPEAK] = "drawpeak";    usages[OPT_DRAWPEAK] = "";
        validCmds[OPT_DTAG] = "dtag";            usages[OPT_DTAG] = "";
        validCmds[OPT_EDIT] = "edit";            usages[OPT_EDIT] = "";
        validCmds[OPT_ERASEPEAK] = "erasepeak";  usages[OPT_ERASEPEAK] = "";
        validCmds[OPT_EXPAND] = "expand";        usages[OPT_EXPAND] = "";
        validCmds[OPT_EXPORT] = "export";        usages[OPT_EXPORT] = "";
        validCmds[OPT_FIND] = "find";            usages[OPT_FIND] = "";
        validCmds[OPT_FULL] = "full";            usages[OPT_FULL] = "";
        validCmds[OPT_GETTAGS] = "gettags";      usages[OPT_GETTAGS] = "";
        validCmds[OPT_GRID] = "grid";            usages[OPT_GRID] = "";
        validCmds[OPT_HIT] = "hit";              usages[OPT_HIT] = "";
        validCmds[OPT_INBOX] = "inbox";          usages[OPT_INBOX] = "";
        validCmds[OPT_INDEX] = "index";          usages[OPT_INDEX] = "";
        validCmds[OPT_INTEGRALS] = "integrals";  usages[OPT_INTEGRALS] = "";
        validCmds[OPT_INTERP] = "interp";        usages[OPT_INTERP] = "";
        validCmds[OPT_ITEMCGET] = "itemcget";     usages[OPT_ITEMCGET] = "";
        validCmds[OPT_ITEMCONFIGURE] = "itemconfigure";  usages[OPT_ITEMCONFIGURE] = "";
        validCmds[OPT_JADD] = "jadd";            usages[OPT_JADD] = "";
        validCmds[OPT_JMODE] = "jmode";          usages[OPT_JMODE] = "";
        validCmds[OPT_LABEL] = "label";          usages[OPT_LABEL] = "";
        validCmds[OPT_DLABEL] = "dlabel";        usages[OPT_DLABEL] = "";
        validCmds[OPT_LINKS] = "links";          usages[OPT_LINKS] = "";
        validCmds[OPT_LOWER] = "lower";          usages[OPT_LOWER] = "";
        validCmds[OPT_LVL] = "lvl";              usages[OPT_LVL] = "";
        validCmds[OPT_MASKED] = "masked";        usages[OPT_MASKED] = "";
        validCmds[OPT_MAXVECLEN] = "maxveclen";  usages[OPT_MAXVECLEN] = "";
        validCmds[OPT_MODE] = "mode";            usages[OPT_MODE] = "";
        validCmds[OPT_MOVE] = "move";            usages[OPT_MOVE] = "";
        validCmds[OPT_NAME] = "name";            usages[OPT_NAME] = "";
        validCmds[OPT_NDIM] = "ndim";            usages[OPT_NDIM] = "";
        validCmds[OPT_NEAREST] = "nearest";      usages[OPT_NEAREST] = "";
        validCmds[OPT_NEG] = "neg";              usages[OPT_NEG] = "";
        validCmds[OPT_NEGCOLOR] = "negcolor";    usages[OPT_NEGCOLOR] = "";
        validCmds[OPT_NEGWIDTH] = "negwidth";    usages[OPT_NEGWIDTH] = "";
        validCmds[OPT_NEW] = "new";              usages[OPT_NEW] = "";
        validCmds[OPT_NEWTYPE] = "newtype";      usages[OPT_NEWTYPE] = "";
        validCmds[OPT_NLVLS] = "nlvls";          usages[OPT_NLVLS] = "";
        validCmds[OPT_OBJECT] = "object";        usages[OPT_OBJECT] = "";
        validCmds[OPT_OPEN] = "open";            usages[OPT_OPEN] = "";
        validCmds[OPT_PASTE] = "paste";          usages[OPT_PASTE] = "";
        validCmds[OPT_PEAK_COL_OFF] = "peak_col_off";     usages[OPT_PEAK_COL_OFF] = "";
        validCmds[OPT_PEAK_COL_ON] = "peak_col_on"; usages[OPT_PEAK_COL_ON] = "";
        validCmds[OPT_PEAK_COL_TYPE] = "peak_col_type";     usages[OPT_PEAK_COL_TYPE] = "";
        validCmds[OPT_PEAK_DIS_TYPE] = "peak_dis_type"; usages[OPT_PEAK_DIS_TYPE] = "";
        validCmds[OPT_PEAK_LAB_TYPE] = "peak_lab_type"; usages[OPT_PEAK_LAB_TYPE] = "";
        validCmds[OPT_PEAK_TYPES] = "peak_types"; usages[OPT_PEAK_TYPES] = "";
        validCmds[OPT_PEAK_TREE] = "peak_tree"; usages[OPT_PEAK_TREE] = "";
        validCmds[OPT_PEAK_OFF] = "peak_off"; usages[OPT_PEAK_OFF] = "";
        validCmds[OPT_PEAKATTRIBUTES] = "peakattributes";   usages[OPT_PEAKATTRIBUTES] = "";
        validCmds[OPT_PEAKLIST] = "peaklist";    usages[OPT_PEAKLIST] = "";
        validCmds[OPT_PICK] = "pick";            usages[OPT_PICK] = "";
        validCmds[OPT_PIX2PPM] = "pix2ppm";      usages[OPT_PIX2PPM] = "";
        validCmds[OPT_PLOT] = "plot";            usages[OPT_PLOT] = "";
        validCmds[OPT_POS] = "pos";              usages[OPT_POS] = "";
        validCmds[OPT_POSCOLOR] = "poscolor";    usages[OPT_POSCOLOR] = "";
        validCmds[OPT_POSWIDTH] = "poswidth";    usages[OPT_POSWIDTH] = "";
        validCmds[OPT_PPM] = "ppm";              usages[OPT_PPM] = "";
        validCmds[OPT_PPMMAX] = "ppmmax";        usages[OPT_PPMMAX] = "";
        validCmds[OPT_PREVIOUS] = "previous";    usages[OPT_PREVIOUS] = "";
        validCmds[OPT_PT] = "pt";                usages[OPT_PT] = "";
        validCmds[OPT_RAISE] = "raise";          usages[OPT_RAISE] = "";
        validCmds[OPT_REFRESHCROSSHAIRS] = "refreshcrosshairs";  usages[OPT_REFRESHCROSSHAIRS] = "";
        validCmds[OPT_REGION] = "region";        usages[OPT_REGION] = "";
        validCmds[OPT_REGIONCOLOR] = "regioncolor";  usages[OPT_REGIONCOLOR] = "";
        validCmds[OPT_REPFILE] = "repfile";      usages[OPT_REPFILE] = "";
        validCmds[OPT_SCALE] = "scale";          usages[OPT_SCALE] = "";
        validCmds[OPT_SCALE1D] = "scale1d";      usages[OPT_SCALE1D] = "";
        validCmds[OPT_SEARCH] = "search";        usages[OPT_SEARCH] = "";
        validCmds[OPT_SELECTMULTIPLET] = "selectmultiplet";usages[OPT_SELECTMULTIPLET] = "";
        validCmds[OPT_SELECTPEAK] = "selectpeak";usages[OPT_SELECTPEAK] = "";
        validCmds[OPT_SELECTDATASET] = "selectdataset";usages[OPT_SELECTDATASET] = "";
        validCmds[OPT_SHIFT] = "shift";          usages[OPT_SHIFT] = "";
        validCmds[OPT_SHOW] = "show";            usages[OPT_SHOW] = "";
        validCmds[OPT_SHOWPEAKS] = "showpeaks";  usages[OPT_SHOWPEAKS] = "";
        validCmds[OPT_SLICE] = "slice";          usages[OPT_SLICE] = "";
        validCmds[OPT_STOP] = "stop";            usages[OPT_STOP] = "";
        validCmds[OPT_SVG] = "svg";            usages[OPT_SVG] = "";
        validCmds[OPT_THUMBNAIL] = "thumbnail";  usages[OPT_THUMBNAIL] = "";
        validCmds[OPT_THREAD] = "thread";        usages[OPT_THREAD] = "";
        validCmds[OPT_TRANSFORMER] = "transformer";  usages[OPT_TRANSFORMER] = "";
        validCmds[OPT_TYPE] = "type";            usages[OPT_TYPE] = "";
        validCmds[OPT_WINPEAK] = "winpeak";      usages[OPT_WINPEAK] = "";
        validCmds[OPT_XDIM] = "xdim";            usages[OPT_XDIM] = "";
        validCmds[OPT_XOFFSET] = "xoffset";      usages[OPT_XOFFSET] = "";
        validCmds[OPT_XSHEAR] = "xshear";        usages[OPT_XSHEAR] = "";
        validCmds[OPT_YDIM] = "ydim";            usages[OPT_YDIM] = "";
        validCmds[OPT_YOFFSET] = "yoffset";      usages[OPT_YOFFSET] = "";
        validCmds[OPT_Z2DIM] = "z2dim";          usages[OPT_Z2DIM] = "";
        validCmds[OPT_ZDIM] = "zdim";            usages[OPT_ZDIM] = "";
        validCmds[OPT_ZOOM] = "zoom";            usages[OPT_ZOOM] = "";

    }

    /**
     * Entry point called by the interpreter. TclExceptions pass through unchanged. Any other
     * exception, such as a ClassCastException when a widget is not a Spectrum, has its stack trace
     * printed and is rethrown as a TclException prefixed with the command and subcommand words.
     * argv[1] is safe to read there because cmdProc2 rejects short argument lists with a
     * TclException before doing anything else.
     */
    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
        try {
            cmdProc2(interp, argv);
        } catch (TclException tclE) {
            throw tclE;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TclException(interp, argv[0] + " " + argv[1] + " " + e.getMessage());
        }

    }

    /**
     * Runs in fixed stages: argument count check, the "usage" shortcut, subcommand lookup, the
     * window-independent subcommands, -dataset/-peaklist parsing, target lookup, the
     * per-subcommand switch, and finally an optional attribute-panel refresh. Most cases leave
     * their answer in the interpreter result and set updateSpecAttr when the visible display
     * changed.
     */
    public void cmdProc2(Interp interp, TclObject[] argv) throws TclException {
        int opt;

        // Local flag initialised to false, so the configure case calls setResourceDefaults on
        // every configure call.
        boolean gotDefaults = false;

        // Every form needs at least the command word and a subcommand; TclNumArgsException reports
        // the expected shape.
        if (argv.length < 2) {
            throw new TclNumArgsException(interp, 1, argv, "option arg ?arg ...?");
        }
        // Lowercased so that, for example, "LVL" and "lvl" select the same subcommand. Flags 0 in
        // the later TclIndex.get call also accept a unique abbreviation.
        TclObject lcSubCommand = TclString.newInstance(argv[1].toString().toLowerCase());

        // "usage" is checked before any lookup, so it works even when no spectrum exists. With no
        // further argument it returns the whole name list; with one it returns the hint for that
        // subcommand.
        if (argv[1].toString().equals("usage")) {
            if (argv.length == 2) {
                TclObject list = TclList.newInstance();
                for (int i = 0; i < validCmds.length; i++) {
                    if (validCmds[i] == null) {
                        throw new TclRuntimeError("null validCmds item at index " + i);
                    }
                    TclList.append(interp, list, TclString.newInstance(validCmds[i]));
                }
                interp.setResult(list);
            } else {
                // The option name is matched as given, not lowercased, against the same table.
                opt = TclIndex.get(interp, argv[2], validCmds, "option", 0);
                interp.setResult(usages[opt]);
            }

            return;
        }

        this.interp = interp;

        // Throws a TclException listing valid options when the name matches nothing or is an
        // ambiguous prefix.
        opt = TclIndex.get(interp, lcSubCommand, validCmds, "option", 0);
        Spectrum targetSpectrum = null;
        // "open" only lists windows, so it returns before a target spectrum or copy buffer is
        // needed.
        if (opt == OPT_OPEN) {
            interp.setResult(Spectrum.listWindows());
            return;

        }
        // Created lazily because the Spectrum constructor needs an Interp, which first becomes
        // available here. Every later copy or paste reuses this one instance.
        if (copyBuffer == null) {
            copyBuffer =
                    new Spectrum(interp, "copyBuffer", "Spectrum");
        }

        // "active" and "new" are accepted but return at once with no result, before any target
        // lookup could fail.
        if (opt == OPT_ACTIVE) {
            return;
        } else if (opt == OPT_NEW) {
            return;
        }


        // optional "-dataset name" or "-peaklist name" arguments shift the value arguments by iArg
        int iArg = NvUtil.getArg(interp, argv, "-dataset");
        String datasetNameArg = null;
        if (iArg < 0) {
            iArg = 0;
            datasetNameArg = null;
        } else {
            // The flag must be followed by a name. For example, "lvl -dataset" alone ends with the
            // flag and is rejected.
            if (iArg >= (argv.length - 1)) {
                throw new TclNumArgsException(interp, iArg + 1, argv, " datasetName");
            } else {
                datasetNameArg = argv[iArg + 1].toString();
            }
        }

        final String datasetName = datasetNameArg;
        String peakListNameArg = null;
        // -peaklist is searched for only when -dataset was absent, so the two options are not
        // combined and iArg reflects at most one of them. As with -dataset, iArg ends up as the
        // flag's position, and value arguments are read at 2 + iArg. For "lvl -peaklist p 3", iArg
        // is 2, the name is argv[3] and the value is argv[4].
        if (iArg == 0) {
            iArg = NvUtil.getArg(interp, argv, "-peaklist");
            if (iArg < 0) {
                iArg = 0;
                peakListNameArg = null;
            } else {
                if (iArg >= (argv.length - 1)) {
                    throw new TclNumArgsException(interp, iArg + 1, argv, " peakListName");
                } else {
                    peakListNameArg = argv[iArg + 1].toString();
                }
            }
        }
        String peakListName = peakListNameArg;
         
        TclObject tObj = null;
        // Under "nv_win" or "nv_swin" the command acts on the graph LinkedGraphs reports as active, and fails
        // when there is none. Any other name must be a registered widget whose Java object is a
        // Spectrum.
        if (!argv[0].toString().startsWith("nv_")) {
            // Widgets.getWidget returns the Tcl handle registered for this path, or null when the
            // path is unknown.
            tObj = (TclObject) Widgets.getWidget(interp, argv[0].toString());
            if (tObj == null) {

                throw new TclException(interp, "bad window path name \"" + argv[0].toString() + "\"");
            }
            // ReflectObject.get unwraps the Java object. A non-Spectrum widget makes the cast
            // throw, which cmdProc turns into a Tcl error.
            targetSpectrum = (Spectrum) ReflectObject.get(interp, tObj);

        } else {
            // The active graph is cast to Spectrum, so nv_ commands only work while a Spectrum is
            // the active linked graph.
            targetSpectrum = (Spectrum) LinkedGraphs.getActiveGraph();
            if (targetSpectrum == null) {
                throw new TclException(interp, argv[0] + "  " + argv[1] + ": No active spectrum");
            }
        }
        final Spectrum spectrum = targetSpectrum;
        // updateSpecAttr asks for the attribute panel to be refreshed after the switch;
        // syncSpectra additionally redraws linked spectra. Both are honoured only under the
        // conditions checked after the switch.
        boolean updateSpecAttr = false;
        boolean syncSpectra = false;
        switch (opt) {
            // Getter/setter for autoClear. Two words query it, a third word sets it, and more
            // words are an error. The result is always the value after any change.
            case OPT_ACLEAR: {
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    spectrum.autoClear = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(spectrum.autoClear);
            }
            break;
            // Form "addtag newTag tagOrId": argv[3] selects the shapes and argv[2] is the tag
            // added to each of them. A selection error from the spectrum becomes a TclException.
            // The widget repaints even when no shape matched.
            case OPT_ADDTAG: {
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                Vector shapeList;
                try {
                    shapeList = spectrum.getShapesWithTags(argv[3].toString());
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }
                for (i = 0; i < shapeList.size(); i++) {
                    SwkShape swkShape = (SwkShape) shapeList.elementAt(i);
                    spectrum.addTags(interp, argv[2], swkShape);
                }
                spectrum.repaint();

            }
            break;
            // adim and z2dim are synonyms for display dimension slot 3. Scripts see dimension
            // numbers one higher than the internal index. An internal 0 is reported as 1, and
            // "adim 2" stores internal 1.
            case OPT_ADIM:
            case OPT_Z2DIM: {
                try {
                    // invokeAndWait blocks this thread until run finishes on the Swing event
                    // thread. That is why iValue already holds the result when the next line reads
                    // it.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            iValue = spectrum.dim(3, null) + 1;
                        }
                    });
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }

                int dim = iValue;
                if (argv.length == 3) {
                    final int dimNew = TclInteger.get(interp, argv[2]);
                    // The dimension is reassigned only when it differs. The value is read back
                    // afterwards, so the result reflects what the spectrum accepted rather than
                    // the requested number.
                    if (dim != dimNew) {
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.dim(3, dimNew - 1, null);
                                    iValue = spectrum.dim(3, null) + 1;
                                }
                            });
                        } catch (Exception e) {
                            throw new TclException(interp, e.getMessage());
                        }
                        dim = iValue;
                        updateSpecAttr = true;
                    }
                }
                interp.setResult(dim);
            }
            break;
            // Evaluates the Tcl procedure spectrum::showAttrPanel; the result is whatever that
            // script leaves.
            case OPT_ATTRIBUTES: {
                interp.eval("spectrum::showAttrPanel");
            }
            break;
            // Form "axis dimName ?drawAxis1 drawAxis2?": reports or sets the two draw flags for
            // the named axis as a "bool bool" string. Names are resolved by getAxis.
            case OPT_AXIS: {
                if ((argv.length != 3) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ? drawAxis1 drawAxis2 ?");
                }
                int iAxis = getAxis(spectrum, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0].toString()
                            + " " + argv[1].toString() + ":  Invalid axis: " + argv[2].toString());
                }
                // A valid axis index that has no drawAxis row, such as a third axis in a two-row
                // table, yields an empty result instead of an array index error.
                if (iAxis >= spectrum.graph.drawAxis.length) {
                    interp.resetResult();
                    return;
                }
                if (argv.length == 5) {

                    spectrum.graph.drawAxis[iAxis][0] = TclBoolean.get(interp, argv[3]);
                    spectrum.graph.drawAxis[iAxis][1] = TclBoolean.get(interp, argv[4]);
                    updateSpecAttr = true;
                }
                interp.setResult(spectrum.graph.drawAxis[iAxis][0] + " " + spectrum.graph.drawAxis[iAxis][1]);
            }
            break;
            // Same shape as the axis case, but it reads and writes drawAxisLine, the per-axis pair
            // of axis-line flags.
            case OPT_AXISLINE: {
                if ((argv.length != 3) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ? drawAxisLine1 drawAxisLine2 ?");
                }
                int iAxis = getAxis(spectrum, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[2].toString());
                }
                if (iAxis >= spectrum.graph.drawAxisLine.length) {
                    interp.resetResult();
                    return;
                }
                if (argv.length == 5) {

                    spectrum.graph.drawAxisLine[iAxis][0] = TclBoolean.get(interp, argv[3]);
                    spectrum.graph.drawAxisLine[iAxis][1] = TclBoolean.get(interp, argv[4]);
                    updateSpecAttr = true;
                }
                interp.setResult(spectrum.graph.drawAxisLine[iAxis][0] + " " + spectrum.graph.drawAxisLine[iAxis][1]);
            }
            break;
            // The mode is set by name. Labels are rebuilt at once so that axis text follows the
            // new mode. An unknown name raises an error and leaves the mode as it was.
            case OPT_AXISMODE: {
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?mode?");
                }
                if (argv.length == 3) {
                    if (!spectrum.setAxisModeByName(argv[2].toString())) {
                        throw new TclException(interp, "Invalid spectrum axis mode \"" + argv[2].toString() + "\"");
                    }
                    spectrum.updateLabels();
                }

                interp.setResult(spectrum.getAxisMode().getModeName());
            }
            break;
            // Sets the colour only when exactly three words are given, reading it at 2 + iArg.
            // updateSpecAttr stays false, so the panel is not refreshed. The result is always the
            // current axis colour formatted by SwankUtil.
            case OPT_AXISCOLOR: {
                if (argv.length == 3) {
                    Color color = SwankUtil.getColor(interp, argv[2 + iArg]);
                    spectrum.axisColor = color;
                    updateSpecAttr = false;
                }
                Color color = spectrum.axisColor;
                interp.setResult(SwankUtil.parseColor(color));
            }
            break;
            // Gathers every tag or id argument and asks the spectrum for the union of the matching
            // shapes' bounds. The answer is the list "x1 y1 x2 y2", built from x, y, x+width and
            // y+height. A null rectangle, meaning nothing matched, gives an empty result.
            case OPT_BBOX: {
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "tagOrId ?tagOrId tagOrId ...?");
                }
                Rectangle2D rect = null;
                String[] tags = new String[argv.length - 2];
                for (int j = 2; j < argv.length; j++) {
                    tags[j - 2] = argv[j].toString();
                }
                try {
                    rect = spectrum.getShapeBounds(tags);
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }
                if (rect != null) {
                    TclObject list = TclList.newInstance();
                    TclList.append(interp, list, TclDouble.newInstance(rect.getX()));
                    TclList.append(interp, list, TclDouble.newInstance(rect.getY()));
                    TclList.append(interp, list, TclDouble.newInstance(rect.getX() + rect.getWidth()));
                    TclList.append(interp, list, TclDouble.newInstance(rect.getY() + rect.getHeight()));
                    interp.setResult(list);
                } else {
                    interp.setResult("");
                }
            }
            break;
            // The colour is stored both in the bgcolor field, which copyToBuffer does not read,
            // and as the Swing background. The reported value comes from getBackground().
            case OPT_BGCOLOR: {
                if (argv.length == 3) {
                    Color color = SwankUtil.getColor(interp, argv[2 + iArg]);
                    spectrum.bgcolor = color;
                    spectrum.setBackground(color);
                    updateSpecAttr = true;
                }
                Color color = spectrum.getBackground();
                interp.setResult(SwankUtil.parseColor(color));

            }
            break;
            // Form "bind tag event ?script?": SwkBind parses the event from index 3. When it
            // recognises the event, the binding command is updated and attached to the tag in
            // argv[2]. An unrecognised event leaves the bindings unchanged.
            case OPT_BIND: {
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                SwkBinding binding = SwkBind.getBinding(interp, argv, 3);
                if (binding != null) {
                    SwkBind.updateBindingCommand(interp, binding, argv, 3);
                    spectrum.setupBinding(binding, argv[2].toString());
                }
            }
            break;
            // Border sizes per axis, as a pair of integers; otherwise it works like the axis case.
            case OPT_BORDER: {
                if ((argv.length != 3) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ? border1 border2 ?");
                }
                int iAxis = getAxis(spectrum, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[2].toString());
                }
                if (iAxis >= spectrum.border.length) {
                    interp.resetResult();
                    return;
                }
                if (argv.length == 5) {

                    spectrum.border[iAxis][0] = TclInteger.get(interp, argv[3]);
                    spectrum.border[iAxis][1] = TclInteger.get(interp, argv[4]);
                    updateSpecAttr = true;
                }
                interp.setResult(spectrum.border[iAxis][0] + " " + spectrum.border[iAxis][1]);

            }
            break;
            // Form "box x y mode" with integer pixel arguments handed straight to drawBox; the
            // result is cleared.
            case OPT_BOX: {

                if (argv.length != 5) {
                    throw new TclNumArgsException(interp, 1, argv, " ?xVal yVal mode?");
                }
                int ix = TclInteger.get(interp, argv[2]);
                int iy = TclInteger.get(interp, argv[3]);
                int imode = TclInteger.get(interp, argv[4]);
                spectrum.drawBox(ix, iy, imode);

                interp.resetResult();
                updateSpecAttr = false;
            }
            break;
            // Reports the spectrum's busy flag. The next case, "wait", blocks until drawing
            // finishes.
            case OPT_BUSY: {
                interp.setResult(spectrum.busy());
            }
            break;
            case OPT_WAIT: {
                spectrum.waitForDrawing();
            }
            break;
            // Integer calibration delta; a third word sets it and the result is the stored value.
            case OPT_CALDELTA: {

                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?caldelta?");
                }
                if (argv.length == 3) {
                    spectrum.calDelta = TclInteger.get(interp, argv[2]);
                    updateSpecAttr = true;
                }
                interp.setResult(spectrum.calDelta);
            }
            break;
            // With a grid argument, the coordinate is snapped to the nearest multiple of the grid
            // and truncated to int. For x = 37 and grid 10, round(3.7) = 4 gives 40. Without a
            // grid, the number comes back unchanged as a double.
            case OPT_CANVASX: {
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                if (argv.length == 4) {
                    double grid = SwankUtil.getTkSizeD(interp, spectrum, argv[3]);
                    double x = TclDouble.get(interp, argv[2]);
                    interp.setResult((int) (Math.round(x / grid) * grid));
                } else {
                    interp.setResult(TclDouble.get(interp, argv[2]));
                }
            }
            break;
            // Identical to canvasx; the local variable is still called x, but the input is a y
            // coordinate.
            case OPT_CANVASY: {
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                if (argv.length == 4) {
                    double grid = SwankUtil.getTkSizeD(interp, spectrum, argv[3]);
                    double x = TclDouble.get(interp, argv[2]);
                    interp.setResult((int) (Math.round(x / grid) * grid));
                } else {
                    interp.setResult(TclDouble.get(interp, argv[2]));
                }
            }
            break;
            //center in ppm
            case OPT_CENTER: {
                if (argv.length < 2 || argv.length > 4) {
                    throw new TclNumArgsException(interp, 2, argv, "? xPPM ?  yPPM ?");
                }
                double x = 0.0;
                double y = 0.0;
                if (argv.length == 3) {
                    x = TclDouble.get(interp, argv[2]);
                } else if (argv.length == 4) {
                    x = TclDouble.get(interp, argv[2]);
                    y = TclDouble.get(interp, argv[3]);
                } else {
                    x = spectrum.graph.getCrossHairPos(0, 0);
                    if (spectrum.mode2D) {
                        y = spectrum.graph.getCrossHairPos(0, 1);
                    } else {
                        y = (spectrum.getUserCoord(Y, 0) + spectrum.getUserCoord(Y, 1)) / 2.0;
                    }
                }
                spectrum.move(x, y);
                updateSpecAttr = true;
                syncSpectra = true;
            }
            break;
            // Returns one configuration value through the spectrum's jget.
            case OPT_CGET: {
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                interp.setResult(spectrum.jget(interp, argv[2]));

            }
            break;
            // Delegates to Spectrum.clear(); no result is set.
            case OPT_CLEAR: {
                spectrum.clear();
            }
            break;
            // Reads the clm value for the dataset (or the default when datasetName is null) on the
            // event thread. A new value is applied only when it differs and is then read back, so
            // the result is what the spectrum actually holds.
            case OPT_CLM: {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            dValue = spectrum.clm(datasetName);
                        }
                    });
                    double clm = dValue;
                    if (argv.length == (3 + iArg)) {
                        final double clmNew = TclDouble.get(interp, argv[2 + iArg]);
                        if (clm != clmNew) {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.clm(clmNew, datasetName);
                                    dValue = spectrum.clm(datasetName);
                                }
                            });
                            clm = dValue;
                            updateSpecAttr = true;
                        }
                    }
                    interp.setResult(clm);
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }

            }
            break;
            case OPT_CLOSEST: {
            }
            break;
            // Follows the Tk configure convention. With no options it reports every option, with
            // one option a five-element description, and otherwise it applies option-value pairs
            // starting at argv[2].
            case OPT_CONFIGURE: {
                if (!gotDefaults) {
                    spectrum.setResourceDefaults();
                    gotDefaults = true;
                }

                if (argv.length == 2) {
                    spectrum.jgetAll(interp);
                } else {
                    if (argv.length == 3) {
                        // jget runs before the resource lookup. The lookup uses the lowercased
                        // option, so the reported list is name, resource name, class, default and
                        // current value.
                        String result = spectrum.jget(interp, argv[2]);
                        ResourceObject ro = (ResourceObject) Spectrum.resourceDB.get(argv[2].toString().toLowerCase());
                        if (ro == null) {
                            throw new TclException(interp, "invalid option \""
                                    + argv[2].toString() + "\"");
                        }
                        TclObject list = TclList.newInstance();
                        TclList.append(interp, list, TclString.newInstance(argv[2].toString()));
                        TclList.append(interp, list, TclString.newInstance(ro.resource));
                        TclList.append(interp, list, TclString.newInstance(ro.className));
                        TclList.append(interp, list, TclString.newInstance(ro.defaultVal));
                        TclList.append(interp, list, TclString.newInstance(result));
                        interp.setResult(list);
                    } else {
                        spectrum.configure(interp, argv, 2);
                    }
                }
            }
            break;
            // With only a tag, the coordinates of the first matching shape become the result. With
            // coordinates, every matching shape receives the same coordinate list, parsed again on
            // each pass through the loop.
            case OPT_COORDS: {
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                Vector shapeList;
                try {
                    // first fetch shapes to determine if it is a multi-shape command
                    shapeList = spectrum.getShapesWithTags(argv[2].toString());
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }
                if (argv.length == 3) {
                    if (shapeList.size() == 0) {
                        throw new TclException(interp, "Must specify at least one shape");
                    } else {
                        SwkShape swkShape = (SwkShape) shapeList.elementAt(0);
                        swkShape.coords(interp);
                    }
                } else {
                    // findCoords and getCoords run once per shape; they read the same argv, so
                    // every shape gets identical values.
                    for (i = 0; i < shapeList.size(); i++) {
                        SwkShape swkShape = (SwkShape) shapeList.elementAt(i);
                        int lastCoord = findCoords(interp, argv, 3);
                        double[] coordArray = getCoords(interp, spectrum, argv, 3, lastCoord);
                        swkShape.coords(interp, spectrum, coordArray);
                    }
                }
                spectrum.repaint();

            }
            break;
            // Snapshots this spectrum's data objects and display attributes into the shared static
            // buffer. "edit" below does the same.
            case OPT_COPY: {
                copyToBuffer(spectrum);
                updateSpecAttr = false;

            }
            break;
            // Places a vector-graphics rendering of the widget on the system clipboard. It returns
            // directly, so the panel refresh after the switch never runs for this subcommand.
            case OPT_COPYIMAGE: {
                Toolkit kit = Toolkit.getDefaultToolkit();
                Clipboard clipboard = kit.getSystemClipboard();
                Transferable transferable = new VectorGraphicsTransferable(spectrum, true);
                System.out.println(transferable);

                if (transferable != null) {
                    clipboard.setContents(transferable, null);
                    updateSpecAttr = false;
                    return;
                } else {
                    throw new TclException(interp, "Couldn't get trasferable");
                }

            }
            // create type coords args 

            case OPT_CREATE: {

                SwkShape swkShape = null;
                Vector shapeList = null;
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "type coords ?arg arg ...?");
                } else if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 3, argv, "coords ?arg arg ...?");
                }
                int lastCoord = findCoords(interp, argv, 3);
                double[] coordArray = getCoords(interp, spectrum, argv, 3, lastCoord);
                // arc, rectangle and oval take exactly four numbers, the two corners of the
                // bounding box. Text, image, bitmap and window take exactly two numbers, one
                // anchor point.
                if (argv[2].toString().equals("arc")) {
                    if (coordArray.length != 4) {
                        throw new TclException(interp, "wrong # coordinates: expected 4, got " + coordArray.length);
                    }
                    {
                        Arc2D arc2D = new Arc2D.Double();
                        SwkArc swkArc = new SwkArc(arc2D, spectrum);
                        swkArc.coords(interp, spectrum, coordArray);
                        swkArc.config(interp, argv, lastCoord + 1);
                        spectrum.addShape(swkArc);
                        spectrum.repaint();
                        interp.setResult(swkArc.id);
                    }

                } else if (argv[2].toString().startsWith("rect")) {
                    if (coordArray.length != 4) {
                        throw new TclException(interp, "wrong # coordinates: expected 4, got " + coordArray.length);
                    }
                    {
                        Rectangle2D rect2D = new Rectangle2D.Double();
                        SwkRectangle swkRect = new SwkRectangle(rect2D, spectrum);
                        swkRect.coords(interp, spectrum, coordArray);
                        swkRect.config(interp, argv, (lastCoord + 1));
                        spectrum.addShape(swkRect);
                        spectrum.repaint();
                        interp.setResult(swkRect.id);
                    }
                } else if (argv[2].toString().equals("oval")) {
                    if (coordArray.length != 4) {
                        throw new TclException(interp, "wrong # coordinates: expected 4, got " + coordArray.length);
                    }
                    {
                        Ellipse2D ellipse2D = new Ellipse2D.Double();
                        swkShape = new SwkEllipse(ellipse2D, spectrum);
                        swkShape.coords(interp, spectrum, coordArray);
                        swkShape.config(interp, argv, lastCoord + 1);
                        spectrum.addShape(swkShape);
                        spectrum.repaint();
                        interp.setResult(swkShape.id);
                    }
                } else if (argv[2].toString().equals("text")) {
                    if (coordArray.length != 2) {
                        throw new TclException(interp, "wrong # coordinates: expected 2, got " + coordArray.length);
                    }
                    {
                        SwkCanvText swkText = new SwkCanvText(null, spectrum);
                        swkText.coords(interp, spectrum, coordArray);
                        swkText.config(interp, argv, lastCoord + 1);
                        spectrum.addShape(swkText);
                        spectrum.repaint();
                        interp.setResult(swkText.id);
                    }
                } else if (argv[2].toString().equals("image")) {
                    if (coordArray.length != 2) {
                        throw new TclException(interp, "wrong # coordinates: expected 2, got " + coordArray.length);
                    }
                    {
                        SwkCanvImage swkImage = new SwkCanvImage(null, spectrum);
                        swkImage.coords(interp, spectrum, coordArray);
                        swkImage.config(interp, argv, lastCoord + 1);
                        spectrum.addShape(swkImage);
                        spectrum.repaint();
                        interp.setResult(swkImage.id);
                    }
                } else if (argv[2].toString().equals("bitmap")) {
                    if (coordArray.length != 2) {
                        throw new TclException(interp, "wrong # coordinates: expected 2, got " + coordArray.length);
                    }
                    {
                        SwkCanvBitmap swkBitmap = new SwkCanvBitmap(null, spectrum);
                        swkBitmap.coords(interp, spectrum, coordArray);
                        swkBitmap.config(interp, argv, lastCoord + 1);
                        spectrum.addShape(swkBitmap);
                        spectrum.repaint();
                        interp.setResult(swkBitmap.id);
                    }
                } else if (argv[2].toString().equals("window")) {
                    if (coordArray.length != 2) {
                        throw new TclException(interp, "wrong # coordinates: expected 2, got " + coordArray.length);
                    }
                    {
                        SwkCanvWindow swkWindow = new SwkCanvWindow(null, spectrum);
                        swkWindow.coords(interp, spectrum, coordArray);
                        swkWindow.config(interp, argv, lastCoord + 1);
                        spectrum.addShape(swkWindow);
                        spectrum.repaint();
                        interp.setResult(swkWindow.id);
                    }
                } else if (argv[2].toString().equals("line")) {
                    if (coordArray.length < 4) {
                        throw new TclException(interp, "wrong # coordinates: expected at least 4, got " + coordArray.length);
                    }
                    if ((coordArray.length % 2) != 0) {
                        throw new TclException(interp, "wrong # coordinates: expected an even number, got " + coordArray.length);
                    }
                    {
                        GeneralPath gPath = new GeneralPath();
                        SwkLine swkLine = new SwkLine(gPath, spectrum);
                        swkLine.coords(interp, spectrum, coordArray);
                        swkLine.config(interp, argv, lastCoord + 1);
                        spectrum.addShape(swkLine);
                        spectrum.repaint();
                        interp.setResult(swkLine.id);
                    }
                } else if (argv[2].toString().startsWith("sym")) {
                    if (coordArray.length < 2) {
                        throw new TclException(interp, "wrong # coordinates: expected at least 2, got " + coordArray.length);
                    }
                    if ((coordArray.length % 2) != 0) {
                        throw new TclException(interp, "wrong # coordinates: expected an even number, got " + coordArray.length);
                    }
                    {
                        GeneralPath gPath = new GeneralPath();
                        SwkSymbols swkSymbols = new SwkSymbols(gPath, spectrum);
                        swkSymbols.coords(interp, spectrum, coordArray);
                        swkSymbols.config(interp, argv, lastCoord + 1);
                        spectrum.addShape(swkSymbols);
                        spectrum.repaint();
                        interp.setResult(swkSymbols.id);
                    }
                } else if (argv[2].toString().startsWith("seg")) {
                    if (coordArray.length < 4) {
                        throw new TclException(interp, "wrong # coordinates: expected at least 4, got " + coordArray.length);
                    }
                    if ((coordArray.length % 4) != 0) {
                        throw new TclException(interp, "wrong # coordinates: expected a multiple of 4, got " + coordArray.length);
                    }
                    {
                        GeneralPath gPath = new GeneralPath();
                        SwkSegments swkSegments = new SwkSegments(gPath, spectrum);
                        swkSegments.coords(interp, spectrum, coordArray);
                        swkSegments.config(interp, argv, lastCoord + 1);
                        spectrum.addShape(swkSegments);
                        spectrum.repaint();
                        interp.setResult(swkSegments.id);
                    }
                } else if (argv[2].toString().startsWith("poly")) {
                    if (coordArray.length < 4) {
                        throw new TclException(interp, "wrong # coordinates: expected at least 4, got " + coordArray.length);
                    }
                    if ((coordArray.length % 2) != 0) {
                        throw new TclException(interp, "wrong # coordinates: expected an even number, got " + coordArray.length);
                    }
                    {
                        GeneralPath gPath = new GeneralPath();
                        SwkPolygon swkPolygon = new SwkPolygon(gPath, spectrum);
                        swkPolygon.coords(interp, spectrum, coordArray);
                        swkPolygon.config(interp, argv, lastCoord + 1);
                        spectrum.addShape(swkPolygon);
                        spectrum.repaint();
                        interp.setResult(swkPolygon.id);
                    }
                } else {
                    // Any other type must have been registered with "newtype". Its class is built
                    // through its no-argument constructor, must extend SwkShape, and must get at
                    // least the registered number of coordinates in x,y pairs. It is then attached
                    // to this spectrum before coords and config are applied.
                    CanvasType spectrumType = (CanvasType) newTypes.get(argv[2].toString());
                    if (spectrumType == null) {
                        throw new TclException(interp, "spectrum type \"" + argv[2].toString() + "\" doesn't exist");
                    }
                    Object newObject = null;
                    try {
                        newObject = spectrumType.myTypeClass.newInstance();
                    } catch (InstantiationException iE) {
                        throw new TclException(interp, "class " + argv[2].toString() + " can't be instantiated");
                    } catch (IllegalAccessException iaE) {
                        throw new TclException(interp, "illegal access to class for object \"" + argv[2].toString() + "\"");
                    }
                    if (!(newObject instanceof SwkShape)) {
                        throw new TclException(interp, "class for object \"" + argv[2].toString() + "\" is not instance of SwkShape");
                    }
                    if (coordArray.length < spectrumType.myNCoords) {
                        throw new TclException(interp, "wrong # coordinates: expected at least 4, got " + coordArray.length);
                    }
                    if ((coordArray.length % 2) != 0) {
                        throw new TclException(interp, "wrong # coordinates: expected an even number, got " + coordArray.length);
                    }
                    {
                        swkShape = (SwkShape) newObject;
                        swkShape.setCanvas(spectrum);
                        swkShape.coords(interp, spectrum, coordArray);
                        swkShape.config(interp, argv, lastCoord + 1);
                        spectrum.addShape(swkShape);
                        spectrum.repaint();
                        interp.setResult(swkShape.id);
                    }

                }
            }
            break;
            // All six crosshair position subcommands share DrawCrossHair2. It maps the subcommand
            // to crosshair 1 or 2 and to both axes, x only or y only.
            case OPT_CROSS1:
            case OPT_CROSS1X:
            case OPT_CROSS1Y:
            case OPT_CROSS2:
            case OPT_CROSS2X:
            case OPT_CROSS2Y: {
                DrawCrossHair2 drawCrossHair = new DrawCrossHair2();
                drawCrossHair.exec(interp, spectrum, argv, opt);
                updateSpecAttr = false;
            }
            break;
            // Crosshairs are numbered from 1 in scripts and from 0 in the graph, hence the
            // subtraction. A fourth word sets the colour; the result is always the current colour.
            case OPT_CROSSCOLOR: {
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "1|2 ? color ?");
                }
                int iCross = TclInteger.get(interp, argv[2]) - 1;
                if (argv.length == 4) {
                    spectrum.graph.setCrossHairColor(iCross, SwankUtil.getColor(interp, argv[3]));
                }
                interp.setResult(SwankUtil.parseColor(spectrum.graph.getCrossHairColor(iCross)));
                updateSpecAttr = false;
            }
            break;
            // Form "crossmode 1|2 x|y ?bool?": reads or sets the per-axis mode flag of one
            // crosshair. Only the literal axis names x and y are accepted.
            case OPT_CROSSMODE: {
                if ((argv.length != 4) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "1|2 x|y ? xyMode ?");
                }
                int iCross = TclInteger.get(interp, argv[2]) - 1;
                if ((!argv[3].toString().equals("x")) && (!argv[3].toString().equals("y"))) {
                    throw new TclException(interp, "Invalid axis \"" + argv[3].toString() + "\" for crosshair mode");
                }
                if (argv.length == 5) {
                    boolean newCrossMode = TclBoolean.get(interp, argv[4]);
                    spectrum.graph.setCrossHairMode(iCross, argv[3].toString(), newCrossMode);
                }
                interp.setResult(spectrum.graph.getCrossHairMode(iCross, argv[3].toString()));
                updateSpecAttr = false;
            }
            break;
            // Single global flag on the graph; two words query it, three set it.
            case OPT_CROSSSYM: {
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "symOn ?");
                }
                if (argv.length == 3) {
                    boolean newCrossMode = TclBoolean.get(interp, argv[2]);
                    spectrum.graph.setCrossHairSym(newCrossMode);
                }
                interp.setResult(spectrum.graph.getCrossHairSym());
                updateSpecAttr = false;
            }
            break;
            // Pixel-based crosshair placement through DrawCrossHairPix, which also builds the
            // result list.
            case OPT_CROSSHAIR: {
                DrawCrossHairPix drawCrossHair = new DrawCrossHairPix();
                drawCrossHair.exec(interp, spectrum, argv, opt);
                updateSpecAttr = false;
            }
            break;
            // "crossstate all off" switches every crosshair off and leaves the result empty.
            // Otherwise it reports, from the event thread, the state of one crosshair (numbered
            // from 1) on axis x or y. Any other axis word is an error.
            case OPT_CROSSSTATE: {
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "1|2 x|y");
                }
                if (argv[2].toString().equals("all")) {
                    if (argv[3].toString().equals("off")) {
                        spectrum.graph.allCrossHairsOff();
                    }
                } else {
                    int iCross = TclInteger.get(interp, argv[2]) - 1;
                    int xyAxis = 0;
                    if (argv[3].toString().equals("x")) {
                        xyAxis = 0;
                    } else if (argv[3].toString().equals("y")) {
                        xyAxis = 1;
                    } else {
                        throw new TclException(interp, "Invalid axis \"" + argv[3].toString() + "\" for crosshair mode");
                    }
                    CrossHairState crossHairState = new CrossHairState();
                    boolean state = crossHairState.exec(spectrum, iCross, xyAxis);
                    interp.setResult(state);
                }
                updateSpecAttr = false;
            }
            break;
            // Before changing the cursor, every crosshair is switched off and the peaks are
            // redrawn. The cursor is reported in SwankUtil's text form.
            case OPT_CURSOR: {
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?cursor?");
                }
                if (argv.length == 3) {

                    Cursor cursor = SwankUtil.getCursor(interp, argv[2]);

                    spectrum.graph.allCrossHairsOff();
                    drawSpectrum(spectrum, true);
                    spectrum.setCursor(cursor);
                    updateSpecAttr = true;
                }
                interp.setResult(SwankUtil.parseCursor(spectrum.getCursor()));

            }
            break;
            case OPT_CZOOM: {
                throw new TclException(interp, "czoom not implemented");
            }
            // Makes the spectrum's data generators match the given dataset names, then returns the
            // names of all its data generators in list order. For objects [A, B] and arguments "B
            // C C", A is removed and B kept. The first C is added and the duplicate C skipped,
            // giving "B C".
            case OPT_DATASET: {
                updateSpecAttr = false;
                if (argv.length > 2) {
                    boolean keep = false;
                    boolean[] present = new boolean[argv.length - 2];
                    for (int j = 0; j < present.length; j++) {
                        present[j] = false;
                    }
                    int i;
                    // Runs backwards so that removing element i never shifts an element not yet
                    // visited. present marks arguments already shown, so the next loop does not
                    // add them twice.
                    for (i = spectrum.spectrumObjects.size() - 1; i >= 0; i--) {
                        keep = false;
                        Object object = spectrum.spectrumObjects.get(i);
                        if (object instanceof DataGenerator) {
                            for (int j = 2; j < argv.length; j++) {
                                if (argv[j].toString().equals(((FileDataGenerator) object).fileName)) {
                                    keep = true;
                                    present[j - 2] = true;
                                    break;
                                }
                            }
                            if (!keep) {
                                spectrum.spectrumObjects.remove(i);
                            }
                        }
                    }

                    // Any later argument equal to the current one, after trimming, is marked
                    // present, so only the first occurrence can be added. Blank names and names
                    // Dataset.getFile cannot find are skipped without an error.
                    for (i = 2; i < argv.length; i++) {
                        for (int j = i + 1; j < argv.length; j++) {
                            if (argv[i].toString().trim().equals(argv[j].toString().trim())) {
                                present[j - 2] = true;
                            }
                        }
                        if ((!present[i - 2]) && (argv[i].toString().trim().length() > 0)) {
                            Dataset theFile = Dataset.getFile(argv[i].toString());
                            if (theFile != null) {
                                FileDataGenerator fileData = new FileDataGenerator(theFile);
                                spectrum.addObject(fileData);
                                updateSpecAttr = true;

                            }
                        }

                    }
                }
                TclObject list = TclList.newInstance();
                for (Object object : spectrum.spectrumObjects) {

                    if (object instanceof DataGenerator) {
                        TclList.append(interp, list, TclString.newInstance(((FileDataGenerator) object).fileName));
                    }
                }
                interp.setResult(list);
            }
            break;
            // Getter/setter for drawTitles; more than one extra word is an error.
            case OPT_DATATITLES: {
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    spectrum.drawTitles = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(spectrum.drawTitles);
            }
            break;
            // Getter/setter for the dcOffset flag, with the same argument rules as datatitles.
            case OPT_DCOFFSET: {
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    spectrum.dcOffset = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(spectrum.dcOffset);
            }
            break;
            // Because deferMode is static, turning it on for one window suppresses the
            // attribute-panel refresh for all of them until it is turned off.
            case OPT_DEFER: {
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    deferMode = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(deferMode);
            }
            break;
            // Deletes the shapes named from argv[2] on, through the spectrum, then repaints.
            case OPT_DELETE: {
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                spectrum.delete(interp, argv, 2);
                spectrum.repaint();
            }
            break;
            case OPT_DELREGION: {
            }
            break;
            // Double-valued offset; setting it asks for a panel refresh.
            case OPT_DELTAOFFSET: {
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?delta?");
                }

                if (argv.length == 3) {
                    spectrum.deltaOffset = TclDouble.get(interp, argv[2]);
                    updateSpecAttr = true;
                }

                interp.setResult(spectrum.deltaOffset);

            }
            break;
            // Chooses among three layouts by name. getStringPars returns the entry index in
            // Spectrum.disDimTypes: 2 selects 2D, 1 selects a rotated 1D trace, and anything else
            // a plain 1D trace. The result is "2D", "1Dy" or "1Dx", derived from the flags rather
            // than from the argument.
            case OPT_DIM: {
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?displayDim");
                }

                if (argv.length == 3) {
                    int i = NvUtil.getStringPars(Spectrum.disDimTypes, argv[2].toString(), 3);
                    if (i == -1) {
                        throw new TclException(interp, "Invalid displayDim: " + argv[2].toString());
                    }
                    if (i == 2) {
                        spectrum.mode2D = true;
                        spectrum.rotated = false;
                        spectrum.disDim = 2;
                    } else if (i == 1) {
                        spectrum.mode2D = false;
                        spectrum.rotated = true;
                        spectrum.disDim = 0;
                    } else {
                        spectrum.mode2D = false;
                        spectrum.rotated = false;
                        spectrum.disDim = 0;
                    }
                    updateSpecAttr = true;
                }
                if (spectrum.mode2D) {
                    interp.setResult("2D");
                } else if (spectrum.rotated) {
                    interp.setResult("1Dy");
                } else {
                    interp.setResult("1Dx");
                }
            }
            break;
            // Same reconciliation as the dataset case, applied to PeakDisplayParameters keyed by
            // peak list name. Here a removal also asks for a panel refresh, and a name is added
            // only when PeakList.get finds that list. The result lists the names of the displayed
            // peak lists.
            case OPT_DISPEAKS: {
                updateSpecAttr = false;
                if (argv.length > 2) {
                    boolean keep = false;
                    boolean[] present = new boolean[argv.length - 2];
                    for (int j = 0; j < present.length; j++) {
                        present[j] = false;
                    }
                    int i;
                    for (i = spectrum.spectrumObjects.size() - 1; i >= 0; i--) {
                        keep = false;
                        Object object = spectrum.spectrumObjects.get(i);
                        if (object instanceof PeakDisplayParameters) {
                            for (int j = 2; j < argv.length; j++) {
                                if (argv[j].toString().equals(((PeakDisplayParameters) object).getPeakListName())) {
                                    keep = true;
                                    present[j - 2] = true;
                                    break;
                                }
                            }
                            if (!keep) {
                                spectrum.spectrumObjects.remove(i);
                                updateSpecAttr = true;
                            }
                        }
                    }

                    for (i = 2; i < argv.length; i++) {
                        for (int j = i + 1; j < argv.length; j++) {
                            if (argv[i].toString().trim().equals(argv[j].toString().trim())) {
                                present[j - 2] = true;
                            }
                        }
                        if ((!present[i - 2]) && (argv[i].toString().trim().length() > 0)) {
                            PeakList peakList = PeakList.get(argv[i].toString());
                            if (peakList != null) {
                                PeakDisplayParameters pdPar = new PeakDisplayParameters(argv[i].toString());
                                spectrum.addObject(pdPar);
                                updateSpecAttr = true;

                            }
                        }

                    }
                }

                TclObject list = TclList.newInstance();
                for (Object object : spectrum.spectrumObjects) {

                    if (object instanceof PeakDisplayParameters) {
                        TclList.append(interp, list, TclString.newInstance(((PeakDisplayParameters) object).getPeakList().getName()));
                    }
                }
                interp.setResult(list);
            }
            break;
            case OPT_DISPLAY: {
            }
            break;
            // With no further word, the whole spectrum is redrawn on the event thread and linked
            // spectra are synced afterwards. Any prefix of "peaks", including an empty string,
            // redraws only the peaks. Other words are accepted and do nothing.
            case OPT_DRAW: {
                if (argv.length < 3) {
                    updateSpecAttr = true;
                    syncSpectra = true;
                    drawSpectrum(spectrum, false);

                } else {
                    if ("peaks".startsWith(argv[2].toString())) {
                        drawSpectrum(spectrum, true);
                    }
                }

            }
            break;
            // With a value at 2 + iArg, the draw list for the dataset is replaced first. The
            // current draw list is always returned.
            case OPT_DRAWLIST: {
                if (argv.length == (3 + iArg)) {
                    spectrum.drawList(interp, argv[2 + iArg], datasetName);
                    updateSpecAttr = true;
                }
                interp.setResult(spectrum.drawList(interp, datasetName));
            }
            break;
            // Only the specifier "selected" has an effect: the selected peaks are drawn on the
            // event thread. The optional order word is accepted but not read.
            case OPT_DRAWPEAK: {
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "peakSpecifier ? order ?");
                }
                if (argv[2].toString().equals("selected")) {
                    drawPeaks(spectrum);
                }
            }
            break;
            // With three words, the tag in argv[2] is removed from the shapes it selects. With
            // four, the tag in argv[3] is removed from the shapes selected by argv[2]. The widget
            // repaints either way.
            case OPT_DTAG: {
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                Vector shapeList;
                try {
                    // first fetch shapes to determine if it is a multi-shape command
                    shapeList = spectrum.getShapesWithTags(argv[2].toString());
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }
                for (i = 0; i < shapeList.size(); i++) {
                    SwkShape swkShape = (SwkShape) shapeList.elementAt(i);
                    if (argv.length == 3) {
                        spectrum.removeTags(interp, argv[2], false, swkShape);
                    } else {
                        spectrum.removeTags(interp, argv[3], false, swkShape);
                    }
                }
                spectrum.repaint();
            }
            break;
            // Identical to copy; the spectrum's state goes into the shared buffer.
            case OPT_EDIT: {
                copyToBuffer(spectrum);
                updateSpecAttr = false;
            }
            break;
            case OPT_ERASEPEAK: {
            }
            break;
            // expand(0) here and expand(1) for "previous" both change the view, so linked spectra
            // are synced afterwards.
            case OPT_EXPAND: {
                spectrum.expand(0);
                updateSpecAttr = true;
                syncSpectra = true;
            }
            break;
            // Opens the FreeHEP export dialog for the widget as a modal file-export choice; no Tcl
            // result is set.
            case OPT_EXPORT: {
                ExportDialog export = new ExportDialog();
                export.showExportDialog(spectrum, "Export view as ...", spectrum, "export");
            }
            break;
            // Hands the query words from argv[2] onward to Spectrum.search, which sets the result.
            case OPT_FIND: {
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                spectrum.search(interp, argv, 2);
            }
            break;
            // Resets the view through Spectrum.full() and requests both a panel refresh and a
            // linked-spectrum sync.
            case OPT_FULL: {
                spectrum.full();
                syncSpectra = true;
                updateSpecAttr = true;
            }
            break;
            //gettags tagOrId 
            case OPT_GETTAGS: {
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                Vector shapeList;
                try {
                    // first fetch shapes to determine if it is a multi-shape command
                    shapeList = spectrum.getShapesWithTags(argv[2].toString());
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }

                if (shapeList.size() > 0) {
                    SwkShape swkShape = (SwkShape) shapeList.elementAt(0);
                    interp.setResult(spectrum.getTags(interp, swkShape));
                    spectrum.repaint();
                }
            }
            break;
            case OPT_GRID: {
            }
            break;
            // hit item x y
            case OPT_HIT: {
                if (argv.length != 5) {
                    throw new TclNumArgsException(interp, 2, argv, "item x y");
                }
                SwkShape swkShape;
                try {
                    swkShape = spectrum.getShape(argv[2].toString());
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }
                double scanX = TclDouble.get(interp, argv[3]);
                double scanY = TclDouble.get(interp, argv[4]);
                interp.setResult(swkShape.hit(scanX, scanY));
            }
            break;
            case OPT_INBOX: {
            }
            break;
            // Form "index tagOrId arg": the first matching shape interprets arg. No match returns
            // with no result.
            case OPT_INDEX: {
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "tagOrId arg");
                }
                Vector shapeList;
                try {
                    // first fetch shapes to determine if it is a multi-shape command
                    shapeList = spectrum.getShapesWithTags(argv[2].toString());
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }

                if (shapeList.size() == 0) {
                    return;
                }
                SwkShape swkShape = (SwkShape) shapeList.elementAt(0);
                interp.setResult(swkShape.getIndex(interp, argv[3]));
            }
            break;
            // Each mode reads, or with a value sets, one integral display setting through the
            // Integrals helper. The helper always reads all four settings back, so the reported
            // value is the stored one. An unknown mode sets no result.
            case OPT_INTEGRALS: {
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 1, argv,
                            "state|scale|offset ?value?");
                }
                String mode = argv[2].toString();
                // A new helper per call starts with its own defaults. They are overwritten on the
                // event thread before any getter is used.
                Integrals integrals = new Integrals();
                if (mode.equals("state")) {
                    boolean state = false;

                    if (argv.length == 4) {
                        state = (TclBoolean.get(interp, argv[3]));
                        integrals.exec(spectrum, state);
                    } else {
                        integrals.exec(spectrum);
                    }
                    state = integrals.getState();
                    interp.setResult(state);

                } else if (mode.equals("scale")) {
                    double scale = 0.0;
                    if (argv.length == 4) {
                        scale = (TclDouble.get(interp, argv[3]));
                        integrals.execScale(spectrum, scale);
                    } else {
                        integrals.exec(spectrum);
                    }
                    scale = integrals.getScale();
                    interp.setResult(scale);
                } else if (mode.equals("offset")) {
                    double offset = 0.0;
                    if (argv.length == 4) {
                        offset = (TclDouble.get(interp, argv[3]));
                        integrals.execOffset(spectrum, offset);
                    } else {
                        integrals.exec(spectrum);
                    }
                    offset = integrals.getOffset();
                    interp.setResult(offset);
                } else if (mode.equals("norm")) {
                    // Norm must be strictly positive; 0 or a negative value is rejected before the
                    // spectrum is touched.
                    double norm = 1.0;
                    if (argv.length == 4) {
                        norm = (TclDouble.get(interp, argv[3]));
                        if (norm <= 0.0) {
                            throw new TclException(interp, "Integral norm must be positive");
                        }
                        integrals.execNorm(spectrum, norm);
                    } else {
                        integrals.exec(spectrum);
                    }
                    norm = integrals.getNorm();
                    interp.setResult(norm);
                }
            }
            break;
            // Points the spectrum at the interpreter running this command.
            case OPT_INTERP: {
                spectrum.interp = interp;
            }
            break;
            // A lookup failure is swallowed, so an unknown item gives an empty result instead of
            // an error.
            case OPT_ITEMCGET: {
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }

                SwkShape swkShape = null;
                try {
                    swkShape = spectrum.getShape(argv[2].toString());
                } catch (SwkException sE) {
                }

                if (swkShape != null) {
                    interp.setResult(swkShape.itemGet(interp, argv[3].toString(), false));

                } else {
                    interp.resetResult();
                }

            }
            break;
            // With three or four words, configuration of the first matching shape is queried. With
            // five or more, the option-value pairs are applied to every matching shape, followed
            // by a repaint.
            case OPT_ITEMCONFIGURE: {
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                Vector shapeList;
                try {
                    // first fetch shapes to determine if it is a multi-shape command
                    shapeList = spectrum.getShapesWithTags(argv[2].toString());
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }
                if (argv.length < 5) {
                    if (shapeList.size() > 0) {
                        SwkShape swkShape = (SwkShape) shapeList.elementAt(0);
                        swkShape.itemConfigure(interp, argv, 3);
                    }
                } else {
                    for (i = 0; i < shapeList.size(); i++) {
                        SwkShape swkShape = (SwkShape) shapeList.elementAt(i);
                        swkShape.config(interp, argv, 3);
                    }
                    spectrum.repaint();
                }
            }

            break;
            // Attaches a popup menu widget to the spectrum; see jadd.
            case OPT_JADD: {

                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                SpectrumWidgetCmd.jadd(interp, spectrum, argv[2]);

            }
            break;
            // Peak display settings share one path. The switch picks the parameter and either
            // converts names to indices here or records the value's class for generic parsing.
            // PeakDisplayParameters.value then applies any new value to the named peak list (or
            // all lists when no -peaklist was given) and returns the current one.
            case OPT_JMODE:
            case OPT_PEAK_COL_OFF:
            case OPT_PEAK_COL_ON:
            case OPT_PEAK_COL_TYPE:
            case OPT_PEAK_DIS_TYPE:
            case OPT_PEAK_LAB_TYPE:
            case OPT_PEAK_TYPES:
            case OPT_PEAK_TREE:
            case OPT_PEAK_OFF: {
                TclObject newValueObject = null;
                boolean setValue = false;
                // A value is applied only when exactly one value word follows the optional
                // -dataset/-peaklist pair and it is not empty. An empty string therefore means a
                // query.
                if ((argv.length == (3 + iArg)) && (argv[2 + iArg].toString().length() > 0)) {
                    setValue = true;
                    newValueObject = argv[2 + iArg];
                }
                PeakDisplayParameters.Params param = null;
                Object newValue = null;
                Class valueClass = null;
                switch (opt) {
                    case OPT_JMODE:
                        param = PeakDisplayParameters.Params.JMODE;
                        valueClass = Integer.class;
                        break;
                    case OPT_PEAK_COL_OFF:
                        param = PeakDisplayParameters.Params.COLOR_OFF;
                        valueClass = Color.class;
                        break;
                    case OPT_PEAK_COL_ON:
                        param = PeakDisplayParameters.Params.COLOR_ON;
                        valueClass = Color.class;
                        break;
                    case OPT_PEAK_COL_TYPE:
                        param = PeakDisplayParameters.Params.PEAK_COLOR_TYPE;
                        if (setValue) {
                            // Name-valued settings are stored as the index of the lowercased name
                            // in the matching PeakDisplayParameters table; an unknown name is an
                            // error.
                            int i = NvUtil.getStringPars(PeakDisplayParameters.peakColorTypes,
                                    newValueObject.toString().toLowerCase(), 3);
                            if (i == -1) {
                                throw new TclException(interp, "Invalid peakColorType: " + argv[2].toString());
                            }
                            newValue = i;

                        }
                        break;
                    case OPT_PEAK_DIS_TYPE:
                        param = PeakDisplayParameters.Params.PEAK_DIS_TYPE;
                        if (setValue) {
                            i = NvUtil.getStringPars(PeakDisplayParameters.peakDisTypes,
                                    newValueObject.toString().toLowerCase(), 3);
                            if (i == -1) {
                                throw new TclException(interp, "Invalid peakColorType: " + argv[2].toString());
                            }
                            newValue = i;

                        }
                        break;
                    case OPT_PEAK_LAB_TYPE:
                        param = PeakDisplayParameters.Params.PEAK_LABEL_TYPE;
                        if (setValue) {
                            i = NvUtil.getStringPars(PeakDisplayParameters.peakLabelTypes,
                                    newValueObject.toString().toLowerCase(), 3);
                            if (i == -1) {
                                throw new TclException(interp, "Invalid peakColorType: " + argv[2].toString());
                            }
                            newValue = i;

                        }
                        break;
                    case OPT_PEAK_TYPES:
                        param = PeakDisplayParameters.Params.PEAK_TYPES;
                        // Peak types are a bit mask built by OR-ing Peak.getType for each listed
                        // name. If those returned 1 and 4, the mask would be 5. "all" stores 0,
                        // and one unknown name rejects the whole list.
                        if (setValue) {
                            int peakTypes = 0;
                            if (!newValueObject.toString().toLowerCase().equals("all")) {
                                TclObject[] typeList = TclList.getElements(interp, newValueObject);
                                peakTypes = 0;
                                for (i = 0; i < typeList.length; i++) {
                                    int iType = Peak.getType(typeList[i].toString());
                                    if (iType == -1) {
                                        throw new TclException(interp, "Invalid Peak Type: " + typeList[i].toString());
                                    }
                                    peakTypes |= iType;
                                }
                            }
                            newValue = peakTypes;

                        }
                        break;
                    case OPT_PEAK_TREE:
                        param = PeakDisplayParameters.Params.PEAK_TREE;
                        valueClass = Boolean.class;
                        break;
                    case OPT_PEAK_OFF:
                        param = PeakDisplayParameters.Params.PEAK_OFF;
                        valueClass = Integer.class;
                        break;

                }
                // Values not already converted in the switch are parsed from the same argument
                // according to valueClass: integer, boolean or colour.
                if (setValue && (newValue == null)) {
                    if (valueClass == Integer.class) {
                        newValue = TclInteger.get(interp, argv[iArg + 2]);
                    } else if (valueClass == Boolean.class) {
                        newValue = TclBoolean.get(interp, argv[iArg + 2]);
                    } else if (valueClass == Color.class) {
                        newValue = SwankUtil.getColor(interp, argv[iArg + 2]);
                    }
                }
                // Integers and colours are formatted specially; anything else uses toString.
                Object objResult = PeakDisplayParameters.value(spectrum, param, peakListName, newValue);
                if (objResult instanceof Integer) {
                    interp.setResult(((Integer) objResult).intValue());
                } else if (objResult instanceof Color) {
                    interp.setResult(SwankUtil.parseColor((Color) objResult));
                } else {
                    interp.setResult(objResult.toString());
                }

            }
            break;
            // Form "label dimName ?name?": reports or sets the graph's axis name. A refresh is
            // requested only when the name actually changes. An axis beyond the graph's dimensions
            // gives an empty result.
            case OPT_LABEL: {
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ? label ?");
                }
                int iAxis = getAxis(spectrum, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[2].toString());
                }
                if (iAxis >= spectrum.graph.getNDims()) {
                    interp.resetResult();
                    return;
                }
                if (argv.length == 4) {
                    if (!spectrum.graph.getAxisName(iAxis).equals(argv[3].toString())) {
                        spectrum.graph.setAxisName(iAxis, argv[3].toString());
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(spectrum.graph.getAxisName(iAxis));
            }
            break;
            // Like label, but for the axis label text instead of the axis name.
            case OPT_DLABEL: {
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ? label ?");
                }
                int iAxis = getAxis(spectrum, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[2].toString());
                }
                if (iAxis >= spectrum.graph.getNDims()) {
                    interp.resetResult();
                    return;
                }
                if (argv.length == 4) {
                    if (!spectrum.graph.getAxisLabel(iAxis).equals(argv[3].toString())) {
                        spectrum.graph.setAxisLabel(iAxis, argv[3].toString());
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(spectrum.graph.getAxisLabel(iAxis));

            }
            break;
            // Getter/setter for drawLinks.
            case OPT_LINKS: {
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    spectrum.drawLinks = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(spectrum.drawLinks);
            }
            break;
            // Moves shapes down the display order, optionally below the tag in argv[3], then
            // repaints.
            case OPT_LOWER: {
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                try {
                    if (argv.length == 3) {
                        spectrum.lower(argv[2].toString(), null);
                    } else {
                        spectrum.lower(argv[2].toString(), argv[3].toString());
                    }
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }
                spectrum.repaint();

            }
            break;
            // Reads the contour level for the dataset on the event thread. A supplied value is
            // always applied, even an equal one, then read back. This differs from clm, which
            // compares first.
            case OPT_LVL: {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            dValue = spectrum.level(datasetName);
                        }
                    });
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }

                double level = dValue;
                if (argv.length == (3 + iArg)) {
                    final double levelNew = TclDouble.get(interp, argv[2 + iArg]);
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {

                            public void run() {
                                spectrum.level(levelNew, datasetName);
                                dValue = spectrum.level(datasetName);
                            }
                        });
                    } catch (Exception e) {
                        throw new TclException(interp, e.getMessage());
                    }
                    level = dValue;
                    updateSpecAttr = true;
                }
                interp.setResult(level);

            }
            break;
            // Same read-compare-write pattern as clm, on the boolean masked setting; an unchanged
            // value leaves updateSpecAttr false.
            case OPT_MASKED: {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            bValue = spectrum.masked(datasetName);
                        }
                    });
                    boolean masked = bValue;
                    if (argv.length == (3 + iArg)) {
                        final boolean maskedNew = TclBoolean.get(interp, argv[2 + iArg]);
                        if (masked != maskedNew) {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.masked(maskedNew, datasetName);
                                    bValue = spectrum.masked(datasetName);
                                }
                            });
                            masked = bValue;
                            updateSpecAttr = true;
                        } else {
                            updateSpecAttr = false;
                        }
                    }
                    interp.setResult(masked);
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }

            }
            break;
            // Getter/setter for maxVecLen; the integer is stored as given, with no range check
            // here.
            case OPT_MAXVECLEN: {
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "value");
                }
                if (argv.length == 3) {
                    spectrum.maxVecLen = TclInteger.get(interp, argv[2]);

                }
                interp.setResult(spectrum.maxVecLen);
            }
            break;
            // The mode is stored as an index into Spectrum.modeTypes and reported by name, so the
            // result is always one of that table's entries.
            case OPT_MODE: {
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?live | record |play?");
                }

                if (argv.length == 3) {
                    int i = NvUtil.getStringPars(Spectrum.modeTypes, argv[2].toString(), 3);
                    if (i == -1) {
                        throw new TclException(interp, "Invalid mode: " + argv[2].toString());
                    }
                    spectrum.mode = i;
                    updateSpecAttr = true;
                }
                interp.setResult(Spectrum.modeTypes[spectrum.mode]);
            }
            break;
            // Moves every matching shape by dX, dY canvas units. When a shape has a transform, the
            // distance is divided by the transform's scale so that the visible displacement
            // matches. For dX = 10 and scaleX = 2, the shape moves 5 of its own units.
            case OPT_MOVE: {
                if (argv.length != 5) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                Vector shapeList;
                try {
                    // first fetch shapes to determine if it is a multi-shape command
                    shapeList = spectrum.getShapesWithTags(argv[2].toString());
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }
                double dX = SwankUtil.getTkSizeD(interp, spectrum, argv[3]);
                double dY = SwankUtil.getTkSizeD(interp, spectrum, argv[4]);
                for (i = 0; i < shapeList.size(); i++) {
                    SwkShape swkShape = (SwkShape) shapeList.elementAt(i);
                    AffineTransform shpTrans = swkShape.getTransform();
                    if (shpTrans != null) {
                        double scaleX = shpTrans.getScaleX();
                        double scaleY = shpTrans.getScaleY();
                        double shpdX = dX / scaleX;
                        double shpdY = dY / scaleY;
                        swkShape.move(shpdX, shpdY);
                    } else {
                        swkShape.move(dX, dY);
                    }
                }
                spectrum.repaint();
            }
            break;
            // Returns the spectrum's windowName field.
            case OPT_NAME: {
                interp.setResult(spectrum.windowName);
                updateSpecAttr = false;
            }
            break;
            // Read-only; returns the number of dimensions of the dataset, or of the default when
            // no -dataset was given.
            case OPT_NDIM: {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            iValue = spectrum.ndim(datasetName);
                        }
                    });
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }

                int dim = iValue;
                interp.setResult(dim);

            }
            break;
            case OPT_NEAREST: {
            }
            break;
            // Slot 1 of drawOn is the negative-contour switch; "pos" uses slot 0. The new value is
            // applied only when it differs, and the result is the requested value rather than a
            // read-back.
            case OPT_NEG: {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            bValue = spectrum.drawOn(datasetName, 1);
                        }
                    });
                    boolean drawNeg = bValue;
                    if (argv.length == (3 + iArg)) {
                        final boolean drawNegNew = TclBoolean.get(interp, argv[2 + iArg]);
                        if (drawNeg != drawNegNew) {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.drawOn(drawNegNew, datasetName, 1);

                                }
                            });
                            updateSpecAttr = true;
                            drawNeg = drawNegNew;
                        }
                    }
                    interp.setResult(drawNeg);
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }

            }
            break;
            // The word "None" turns negative drawing off instead of choosing a colour. The result
            // is always the colour read back from slot 1, even after "None".
            case OPT_NEGCOLOR: {
                try {
                    if (argv.length == (3 + iArg)) {
                        if (argv[2 + iArg].toString().equals("None")) {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.drawOn(false, datasetName, 1);

                                }
                            });
                            updateSpecAttr = true;

                        } else {
                            final Color color = SwankUtil.getColor(interp, argv[2 + iArg]);
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.color(color, datasetName, 1);

                                }
                            });
                            updateSpecAttr = true;
                        }
                    }
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            cValue = spectrum.color(datasetName, 1);
                        }
                    });
                    Color color = cValue;
                    interp.setResult(SwankUtil.parseColor(color));
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }
            }
            break;
            // Sets, then always reports, the negative-contour line width as a float.
            case OPT_NEGWIDTH: {
                try {
                    if (argv.length == (3 + iArg)) {
                        final float lwNew = (float) TclDouble.get(interp, argv[2 + iArg]);
                        SwingUtilities.invokeAndWait(new Runnable() {

                            public void run() {
                                spectrum.lineWidth(lwNew, datasetName, 1);
                            }
                        });
                        updateSpecAttr = true;
                    }
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            fValue = spectrum.lineWidth(datasetName, 1);
                        }
                    });
                    float lw = fValue;
                    interp.setResult(lw);
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }

            }
            break;
            // Form "newtype name className nCoords": registers a class that "create name ..." can
            // instantiate. A name can be registered only once per command object, and the class
            // must load through Class.forName.
            case OPT_NEWTYPE: {
                if (argv.length != 5) {
                    throw new TclNumArgsException(interp, 2, argv,
                            "name class nCoords");
                }
                if (newTypes.containsKey(argv[2].toString())) {
                    throw new TclException(interp, "type \"" + argv[2].toString() + "\" already exists");
                }
                Class newClass = null;
                try {
                    newClass = Class.forName(argv[3].toString());
                } catch (ClassNotFoundException cnfE) {
                    throw new TclException(interp, "class " + argv[3].toString() + " doesn't exist");
                }
                int nCoords = TclInteger.get(interp, argv[4]);
                CanvasType spectrumType = new CanvasType(newClass, nCoords);
                newTypes.put(argv[2].toString(), spectrumType);

            }
            break;
            // Contour level count. The argument is parsed as a double and rounded, so "nlvls 7.6"
            // asks for 8. The count is changed only when it differs and is then read back.
            case OPT_NLVLS: {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            iValue = spectrum.nlevels(datasetName);
                        }
                    });
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }
                int nlevels = iValue;
                if (argv.length == (3 + iArg)) {
                    int nlevelsNew = (int) Math.round(TclDouble.get(interp, argv[2 + iArg]));
                    if (nlevelsNew != nlevels) {
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.nlevels(nlevelsNew, datasetName);
                                    iValue = spectrum.nlevels(datasetName);
                                }
                            });
                        } catch (Exception e) {
                            throw new TclException(interp, e.getMessage());
                        }
                        nlevels = iValue;
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(nlevels);
            }
            break;
            // tObj is assigned only when the command word is a widget path, so under nv_ commands
            // this returns the null handle.
            case OPT_OBJECT: {
                interp.setResult(tObj);
            }
            break;
            // Any prefix of "visual" copies only appearance settings and any prefix of "limits"
            // only the view limits; other words do nothing. With no word, everything is pasted and
            // then redrawn.
            case OPT_PASTE: {

                if (argv.length == 3) {
                    if ("visual".startsWith(argv[2].toString())) {
                        copyVisualAttrFromBuffer(spectrum);
                    } else if ("limits".startsWith(argv[2].toString())) {
                        copyLimitsFromBuffer(spectrum);
                    }
                } else {
                    copyFromBuffer(spectrum);
                    spectrum.drawSpec2();
                    updateSpecAttr = true;
                }

            }
            break;
            case OPT_PEAKATTRIBUTES: {
            }
            break;
            case OPT_PEAKLIST: {
            }
            break;
            // Form "pick x y jiggle": pending drawing is awaited first, so the pick sees the
            // finished display. The pick itself runs on the event thread and its string becomes
            // the result.
            case OPT_PICK: {
                if (argv.length != 5) {
                    throw new TclNumArgsException(interp, 1, argv, "?xVal yVal jiggle?");
                }

                int iX = TclInteger.get(interp, argv[2]);
                int iY = TclInteger.get(interp, argv[3]);
                int pickJiggle = TclInteger.get(interp, argv[4]);
                spectrum.waitForDrawing();
                PickSpectrum pickSpec = new PickSpectrum();
                String pickResult = pickSpec.exec(spectrum, iX, iY, pickJiggle);
                interp.setResult(pickResult);
                updateSpecAttr = false;

            }
            break;
            // Converts pixel coordinates to user units through the graph and returns them as "x
            // y".
            case OPT_PIX2PPM: {
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 1, argv, " ? xVal yVal ?");
                }
                int ix = TclInteger.get(interp, argv[2]);
                int iy = TclInteger.get(interp, argv[3]);
                double ppmx = spectrum.graph.pixXToUser(ix);
                double ppmy = spectrum.graph.pixYToUser(iy);

                interp.setResult(ppmx + " " + ppmy);
                updateSpecAttr = false;
            }
            break;
            case OPT_PLOT: {
            }
            break;
            // Positive-contour switch (drawOn slot 0), handled exactly like "neg".
            case OPT_POS: {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            bValue = spectrum.drawOn(datasetName, 0);
                        }
                    });
                    boolean drawPos = bValue;
                    if (argv.length == (3 + iArg)) {
                        final boolean drawPosNew = TclBoolean.get(interp, argv[2 + iArg]);
                        if (drawPos != drawPosNew) {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.drawOn(drawPosNew, datasetName, 0);

                                }
                            });
                            updateSpecAttr = true;
                            drawPos = drawPosNew;
                        }
                    }
                    interp.setResult(drawPos);
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }
            }
            break;
            // "None" turns positive drawing off. Any other value sets the colour, with black
            // substituted if SwankUtil returns null. The colour read back from slot 0 is always
            // the result.
            case OPT_POSCOLOR: {
                try {
                    if (argv.length == (3 + iArg)) {
                        if (argv[2 + iArg].toString().equals("None")) {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.drawOn(false, datasetName, 0);
                                }
                            });
                            updateSpecAttr = true;
                        } else {
                            Color color2 = SwankUtil.getColor(interp, argv[2 + iArg]);
                            if (color2 == null) {
                                color2 = Color.BLACK;
                            }
                            final Color color = color2;
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.color(color, datasetName, 0);

                                }
                            });
                            updateSpecAttr = true;
                        }
                    }
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            cValue = spectrum.color(datasetName, 0);
                        }
                    });
                    Color color = cValue;
                    interp.setResult(SwankUtil.parseColor(color));
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }
            }
            break;
            // Sets, then always reports, the positive-contour line width.
            case OPT_POSWIDTH: {
                try {
                    if (argv.length == (3 + iArg)) {
                        final float lwNew = (float) TclDouble.get(interp, argv[2 + iArg]);
                        SwingUtilities.invokeAndWait(new Runnable() {

                            public void run() {
                                spectrum.lineWidth(lwNew, datasetName, 0);
                            }
                        });
                        updateSpecAttr = true;
                    }
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            fValue = spectrum.lineWidth(datasetName, 0);
                        }
                    });
                    float lw = fValue;
                    interp.setResult(lw);
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }

            }
            break;
            // See ppm(); updateSpecAttr stays false because any refresh is scheduled from PPMSet
            // itself.
            case OPT_PPM: {
                updateSpecAttr = false;
                ppm(interp, spectrum, datasetName, argv);
            }
            break;
            // Form "ppmmax dimName ?lim1 lim2?": sets the maximum limits on the calling thread if
            // given. It then reads them on the event thread and returns them as "lim1 lim2".
            case OPT_PPMMAX: {
                if ((argv.length != 5) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ?lim1 lim2?");
                }
                final int ix = Spectrum.parseAxis(argv[2].toString());

                if (argv.length == 5) {
                    spectrum.setMaxLimits(ix, TclDouble.get(interp, argv[3]), TclDouble.get(interp, argv[4]));
                }
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            dArray = spectrum.getMaxLimits(ix);
                        }
                    });
                } catch (Exception e) {
                }
                interp.setResult(dArray[0] + " " + dArray[1]);
                updateSpecAttr = false;
            }
            break;
            // Steps the view back through expand(1) and syncs linked spectra.
            case OPT_PREVIOUS: {
                spectrum.expand(1);
                updateSpecAttr = true;
                syncSpectra = true;
            }
            break;
            // View limits in data points. Scripts count points from 1 and the spectrum from 0. A
            // single point gives a zero-width range, and reversed ends are swapped.
            case OPT_PT: {
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 3, argv, "iDim ? value ?");
                }
                int iAxis = getAxis(spectrum, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0] + "  " + argv[1] + " " + argv[2] + " : Invalid dimension");
                }
                if (iAxis >= spectrum.userView.length) {
                    interp.setResult("0 0");
                } else {
                    int pt0 = spectrum.getUserCoordPt(iAxis, 0, datasetName);
                    int pt1 = spectrum.getUserCoordPt(iAxis, 1, datasetName);
                    if ((argv.length == 4) || (argv.length == 5)) {
                        int pt0New = TclInteger.get(interp, argv[3]) - 1;
                        int pt1New = pt0New;
                        if (argv.length == 5) {
                            pt1New = TclInteger.get(interp, argv[4]) - 1;
                        }
                        if (pt0New > pt1New) {
                            int ptHold = pt0New;
                            pt0New = pt1New;
                            pt1New = ptHold;
                        }
                        // A range that falls outside the dataset's point limits is slid back
                        // inside, keeping its width. For limits 0 to 511 and a request of 500 to
                        // 600, internally 499 to 599, the range becomes 411 to 511. The reported
                        // result is "412 512".
                        int[] ptMax = spectrum.getMaxLimitsPt(iAxis, datasetName);
                        if (pt0New < ptMax[0]) {
                            pt1New = ptMax[0] + (pt1New - pt0New);
                            pt0New = ptMax[0];
                        }
                        if (pt1New > ptMax[1]) {
                            pt0New = ptMax[1] - (pt1New - pt0New);
                            pt1New = ptMax[1];
                        }
                        // The view changes only when the clamped range differs. It is read back
                        // afterwards, so the result shows what the spectrum accepted.
                        if ((pt0New != pt0) || (pt1New != pt1)) {
                            spectrum.userViewPt(interp, iAxis, pt0New, pt1New, datasetName);
                            pt0 = spectrum.getUserCoordPt(iAxis, 0, datasetName);
                            pt1 = spectrum.getUserCoordPt(iAxis, 1, datasetName);
                            spectrum.changed = true;
                            updateSpecAttr = true;
                        }
                    }


                    TclObject ptList = TclList.newInstance();
                    TclList.append(interp, ptList, TclInteger.newInstance(pt0 + 1));
                    TclList.append(interp, ptList, TclInteger.newInstance(pt1 + 1));
                    interp.setResult(ptList);
                }

            }
            break;
            // Moves shapes up the display order, optionally above the tag in argv[3], then
            // repaints.
            case OPT_RAISE: {
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }

                try {
                    if (argv.length == 3) {
                        spectrum.raise(argv[2].toString(), null);
                    } else {
                        spectrum.raise(argv[2].toString(), argv[3].toString());
                    }
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }
                spectrum.repaint();
            }
            break;
            // Getter/setter for refreshCrossHairs.
            case OPT_REFRESHCROSSHAIRS: {
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    spectrum.refreshCrossHairs = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(spectrum.refreshCrossHairs);
            }
            break;
            // Region bookkeeping is done by region(), which sets its own result.
            case OPT_REGION: {
                region(interp, argv, spectrum);
            }
            break;
            // The region colour is set on the event thread if given, then always read back.
            case OPT_REGIONCOLOR: {
                try {
                    if (argv.length == (3 + iArg)) {
                        final Color color = SwankUtil.getColor(interp, argv[2 + iArg]);
                        SwingUtilities.invokeAndWait(new Runnable() {

                            public void run() {
                                spectrum.regionColor(color);

                            }
                        });
                        updateSpecAttr = true;
                    }
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            cValue = spectrum.regionColor();
                        }
                    });
                    Color color = cValue;
                    interp.setResult(SwankUtil.parseColor(color));
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }
            }
            break;
            // Form "repfile dataset newName". The new name must not belong to any existing
            // generator. The first generator named dataset is cloned, renamed and appended to
            // spectrumObjects. If no generator has that name, nothing changes and no error is
            // raised.
            case OPT_REPFILE: {
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 1, argv, " ? dataset repName ?");
                }
                FileDataGenerator fileData = null;
                // Check if new object already exists
                for (Object object : spectrum.spectrumObjects) {
                    if (object instanceof DataGenerator) {
                        fileData = (FileDataGenerator) object;
                        if (argv[3].toString().equals(fileData.fileName)) {
                            throw new TclException(interp, "object already exists");
                        }
                    }
                }
                for (Object object : spectrum.spectrumObjects) {
                    if (object instanceof DataGenerator) {
                        fileData = (FileDataGenerator) object;
                        if (argv[2].toString().equals(fileData.fileName)) {
                            FileDataGenerator fileDataNew = (FileDataGenerator) fileData.clone();
                            fileDataNew.fileName = argv[3].toString();
                            spectrum.spectrumObjects.add(fileDataNew);
                            updateSpecAttr = true;
                            break;
                        }
                    }
                }

            }
            break;
            // Form "scale tagOrId xOrigin yOrigin xScale yScale": scales every matching shape
            // about the given origin, then repaints.
            case OPT_SCALE: {
                if (argv.length != 7) {
                    throw new TclNumArgsException(interp, 2, argv, "option");
                }
                Vector shapeList;
                try {
                    // first fetch shapes to determine if it is a multi-shape command
                    shapeList = spectrum.getShapesWithTags(argv[2].toString());
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }
                double xOrigin = TclDouble.get(interp, argv[3]);
                double yOrigin = TclDouble.get(interp, argv[4]);
                double xScale = TclDouble.get(interp, argv[5]);
                double yScale = TclDouble.get(interp, argv[6]);
                for (i = 0; i < shapeList.size(); i++) {
                    SwkShape swkShape = (SwkShape) shapeList.elementAt(i);
                    swkShape.scale(xOrigin, yOrigin, xScale, yScale);
                }
                spectrum.repaint();
            }
            break;
            // Getter/setter for scale1D.
            case OPT_SCALE1D: {
                if (argv.length == 3) {
                    spectrum.scale1D = TclDouble.get(interp, argv[2]);
                    updateSpecAttr = true;
                }
                interp.setResult(spectrum.scale1D);
            }
            break;
            case OPT_SEARCH: {
            }
            break;
            // Both subcommands share one path; multipletMode decides whether the arguments name
            // multiplets or peaks.
            case OPT_SELECTMULTIPLET:
            case OPT_SELECTPEAK: {
                boolean multipletMode = false;
                if (opt == OPT_SELECTMULTIPLET) {
                    multipletMode = true;
                }
                // without arguments, return the names of the selected peaks or multiplets
                if (argv.length == 2) {
                    TclObject list = TclList.newInstance();
                    for (PeakOrMulti pM : spectrum.selectedPeaks) {
                        if (pM.isValid()) {
                            Peak peak = null;
                            if (multipletMode && (pM instanceof Multiplet)) {
                                Multiplet multiplet = (Multiplet) pM;
                                peak = multiplet.getPeakDim().getPeak();
                                if (peak != null) {
                                    // Multiplet names are built as peak list name, ".", multiplet
                                    // id and "m". Multiplet 12 in list "hn" reads "hn.12m".
                                    TclList.append(interp, list, TclString.newInstance(peak.peakList.getName() + "."
                                            + multiplet.getIDNum() + "m"));
                                }
                            } else if (!multipletMode && (pM instanceof Peak)) {
                                peak = (Peak) pM;
                                if (peak != null) {
                                    TclList.append(interp, list, TclString.newInstance(peak.getName()));
                                }
                            }
                        }
                    }
                    interp.setResult(list);
                    return;
                }
                // An empty first argument clears the selection.
                if (argv[2].toString().equals("")) {
                    spectrum.selectPeak(null, false);
                    return;
                }
                boolean append = false;
                int peakStart = 2;
                // Any prefix of "-append", even "-", means "add to the current selection", and the
                // names start one word later.
                if ("-append".startsWith(argv[2].toString())) {
                    append = true;
                    peakStart = 3;
                }
                int nPeaks = argv.length - peakStart;
                PeakOrMulti[] peaks = new PeakOrMulti[nPeaks];
                // Every name is resolved before anything is selected, so one unknown name raises
                // an error and leaves the selection unchanged.
                for (i = peakStart; i < argv.length; i++) {
                    if (multipletMode) {
                        Multiplet multiplet = PeakList.getAMultiplet(interp, argv[i].toString());
                        if (multiplet == null) {
                            throw new TclException(interp, "can't find multiplet " + argv[i].toString());
                        }
                        peaks[i - peakStart] = multiplet;
                    } else {
                        Peak peak = PeakList.getAPeak(interp, argv[i].toString(), null);
                        if (peak == null) {
                            throw new TclException(interp, "can't find peak " + argv[i].toString());
                        }
                        peaks[i - peakStart] = peak;
                    }
                }
                spectrum.selectPeak(peaks, append);
            }
            break;
            // Leading words starting with "-" are options: prefixes of -append and -integral are
            // recognised, and others are ignored. The first word without a dash starts the dataset
            // names. When no name follows, the current selection is reported instead.
            case OPT_SELECTDATASET: {
                boolean append = false;
                boolean integral = false;
                int datasetStart = argv.length;
                for (int jArg = 2; jArg < argv.length; jArg++) {
                    String arg = argv[jArg].toString();
                    if (!arg.startsWith("-")) {
                        datasetStart = jArg;
                        break;
                    }
                    if ("-append".startsWith(arg)) {
                        append = true;
                    } else if ("-integral".startsWith(arg)) {
                        integral = true;
                    }
                }
                if (datasetStart >= argv.length) {
                    spectrum.getSelectedDatasets(interp, integral);
                } else {
                    spectrum.selectDatasets(argv, datasetStart, append, integral);
                }
            }
            break;
            // Shift amounts are fractions of the current view width, and the centre moves by that
            // much. For an x range from 10 to 0 and shx 0.1, the width is 10 and the centre 5, so
            // the new centre is 4. In 1D mode the y target is always 0.
            case OPT_SHIFT: {
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "xShiftPPM yShiftPPM");
                }
                double shx = TclDouble.get(interp, argv[2]);
                double shy = TclDouble.get(interp, argv[3]);
                double szX = Math.abs(spectrum.getUserCoord(0, 0) - spectrum.getUserCoord(0, 1));
                double cX = (spectrum.getUserCoord(0, 0) + spectrum.getUserCoord(0, 1)) / 2.0;
                double x = cX - szX * shx;
                double y;
                if (spectrum.mode2D) {
                    double szY = Math.abs(spectrum.getUserCoord(1, 0) - spectrum.getUserCoord(1, 1));
                    // When the vertical view has zero width, the step becomes one data point: the
                    // full y range divided by the file size, with shy forced to 1.
                    if (szY == 0.0) {
                        double[] maxLimits = spectrum.getMaxLimits(1);
                        szY = Math.abs(maxLimits[0] - maxLimits[1]) / spectrum.getFileSize(1);
                        shy = 1.0;
                    }
                    double cY = (spectrum.getUserCoord(1, 0) + spectrum.getUserCoord(1, 1)) / 2.0;
                    y = cY - szY * shy;
                } else {
                    y = 0.0;
                }
                spectrum.move(x, y);
                syncSpectra = true;
                updateSpecAttr = true;
            }
            break;
            case OPT_SHOW: {
            }
            break;
            // Only checks that the peak list exists; nothing is drawn or returned.
            case OPT_SHOWPEAKS: {
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "? peakList?");
                }

                PeakList peakList = PeakList.get(argv[2].toString());
                if (peakList == null) {
                    throw new TclException(interp, "can't find peakList " + argv[2].toString());
                }
            }
            break;
            // Slice display per axis. The mode words state, position and offset take "dimName
            // ?value?"; phase takes "dimName ph0 ph1"; draw redraws; scale returns a fixed 10.0.
            // When there is no slice array, the result is 0.
            case OPT_SLICE: {
                if ((argv.length < 3) || (argv.length > 6)) {
                    throw new TclNumArgsException(interp, 2, argv, "state|position|offset|draw dimName ? slice ?");
                } else if ((spectrum == null) || (spectrum.drawSlice == null)) {
                    interp.setResult(0L);
                } else {
                    String mode = argv[2].toString();
                    int iStart = 3;
                    // When argv[2] is itself an axis name, the mode defaults to "state" and the
                    // axis is read from argv[2]. "slice x on" therefore works like "slice state x
                    // on".
                    int testAxis = getAxis(spectrum, argv[2].toString());
                    if (testAxis >= 0) {
                        mode = "state";
                        iStart = 2;
                    }
                    // Modes are matched as prefixes in this order, so "p" means position rather
                    // than phase, and "s" means state rather than scale.
                    if ("state".startsWith(mode) || "position".startsWith(mode) || "offset".startsWith(mode)) {
                        if ((argv.length < (iStart + 1)) || (argv.length > (iStart + 2))) {
                            throw new TclNumArgsException(interp, 2, argv, "state|position|offset dimName ? stateValue|positionValue|offset ?");
                        }
                        int iAxis = getAxis(spectrum, argv[iStart].toString());
                        if (iAxis < 0) {
                            throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[iStart].toString());
                        }
                        if (iAxis >= spectrum.drawSlice.length) {
                            interp.resetResult();
                            return;
                        }
                        if ("state".startsWith(mode)) {
                            if (argv.length == (iStart + 2)) {
                                spectrum.drawSlice[iAxis] = TclBoolean.get(interp, argv[iStart + 1]);
                                updateSpecAttr = false;
                            }
                            interp.setResult(spectrum.drawSlice[iAxis]);
                        } else if ("position".startsWith(mode)) {
                            if (argv.length == (iStart + 2)) {
                                spectrum.slicePos[iAxis] = TclDouble.get(interp, argv[iStart + 1]);
                                updateSpecAttr = false;
                            }
                            interp.setResult(spectrum.slicePos[iAxis]);
                        } else {
                            if (argv.length == (iStart + 2)) {
                                spectrum.sliceOffset[iAxis] = TclDouble.get(interp, argv[iStart + 1]);
                                updateSpecAttr = false;
                            }
                            interp.setResult(spectrum.sliceOffset[iAxis]);
                        }
                        //phase dimName ph0 ph1
                    } else if ("phase".startsWith(mode)) {
                        if (argv.length != 6) {
                            throw new TclNumArgsException(interp, 2, argv, "phase dimName ph0 ph1");
                        } else {
                            int iAxis = getAxis(spectrum, argv[iStart].toString());
                            if (iAxis < 0) {
                                throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[iStart].toString());
                            }
                            double ph0 = TclDouble.get(interp, argv[iStart + 1]);
                            double ph1 = TclDouble.get(interp, argv[iStart + 2]);
                            DrawSlices drawSlices = new DrawSlices();
                            drawSlices.exec(spectrum, iAxis, ph0, ph1);
                        }
                    } else if ("draw".startsWith(mode)) {
                        DrawSlices drawSlices = new DrawSlices();
                        drawSlices.exec(spectrum);

                    } else if ("scale".startsWith(mode)) {
                        double scale = 10.0;
                        interp.setResult(scale);
                    } else {
                        throw new TclException(interp, "Invalid mode for nv_win slice");

                    }

                }
            }
            break;
            // Calls Spectrum.stop(); no result is set.
            case OPT_STOP: {
                spectrum.stop();
            }
            break;
            case OPT_SVG: {
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "?displayDim");
                }
            }
            break;
            // Thumbnail width must lie between 0 and 512 inclusive; other values are rejected
            // before anything is stored.
            case OPT_THUMBNAIL: {
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "?thumbWidth?");
                }
                if (argv.length == 3) {
                    int thumbWidth = TclInteger.get(interp, argv[2]);
                    if (thumbWidth < 0) {
                        throw new TclException(interp, "Thumbnail image width < 0 (" + thumbWidth + ")");
                    } else if (thumbWidth > 512) {
                        throw new TclException(interp, "Thumbnail image width > 512 (" + thumbWidth + ")");
                    }
                    spectrum.drawThumbWidth = thumbWidth;
                }
                interp.setResult(spectrum.drawThumbWidth);
            }
            break;
            // Getter/setter for useThread.
            case OPT_THREAD: {
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    spectrum.useThread = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(spectrum.useThread);
            }
            break;
            // Applies an affine transform by name; see transformerSet.
            case OPT_TRANSFORMER: {
                transformerSet(interp, argv, spectrum);
            }
            break;
            // Reports the type of the first shape matching the tag or id, or an empty string when
            // none matches.
            case OPT_TYPE: {
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "tagOrId");
                }
                SwkShape swkShape = null;
                Vector shapes = null;

                try {
                    shapes = spectrum.getShapesWithTags(argv[2].toString());
                } catch (SwkException swkE) {
                    throw new TclException(interp, swkE.getMessage());
                }

                if ((shapes != null) && (shapes.size() != 0)) {
                    swkShape = (SwkShape) shapes.elementAt(0);
                }
                if (swkShape == null) {
                    interp.setResult("");
                } else {
                    interp.setResult(swkShape.getType());
                }
            }
            break;
            // The mode is stored as an index into Spectrum.winPeakTypes and reported by name.
            case OPT_WINPEAK: {
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?off | expand |expandfix | plane?");
                }

                if (argv.length == 3) {
                    int i = NvUtil.getStringPars(Spectrum.winPeakTypes, argv[2].toString(), 7);
                    if (i == -1) {
                        throw new TclException(interp, "Invalid mode: " + argv[2].toString());
                    }
                    spectrum.winPeak = i;
                    updateSpecAttr = true;
                }
                interp.setResult(Spectrum.winPeakTypes[spectrum.winPeak]);
            }
            break;
            // Works like adim but for slot 0. After the dimension changes, the x view is reset to
            // the new dimension's full limits.
            case OPT_XDIM: {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            iValue = spectrum.dim(0, null) + 1;
                        }
                    });
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }

                int dim = iValue;

                if (argv.length == 3) {
                    final int dimNew = TclInteger.get(interp, argv[2]);
                    if (dim != dimNew) {
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.dim(0, dimNew - 1, null);
                                    // The limits are fetched after the dimension change, so they
                                    // belong to the newly selected dimension.
                                    double[] ppm = spectrum.getMaxLimits(0);
                                    spectrum.setUserCoord(0, 0, ppm[0]);
                                    spectrum.setUserCoord(0, 1, ppm[1]);
                                    iValue = spectrum.dim(0, null) + 1;
                                }
                            });
                        } catch (Exception e) {
                            throw new TclException(interp, e.getMessage());
                        }
                        dim = iValue;
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(dim);
            }
            break;
            // Getter/setter for xOffset; setting it requests a panel refresh.
            case OPT_XOFFSET: {
                if (argv.length == 3) {
                    spectrum.xOffset = TclDouble.get(interp, argv[2]);
                    updateSpecAttr = true;
                }
                interp.setResult(spectrum.xOffset);
            }
            break;
            // Getter/setter for xShear; setting it requests a panel refresh.
            case OPT_XSHEAR: {
                if (argv.length == 3) {
                    spectrum.xShear = TclDouble.get(interp, argv[2]);
                    updateSpecAttr = true;
                }
                interp.setResult(spectrum.xShear);
            }
            break;
            // Works like xdim for slot 1, resetting the y view to the new dimension's full limits.
            case OPT_YDIM: {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            iValue = spectrum.dim(1, null) + 1;
                        }
                    });
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }

                int dim = iValue;
                if (argv.length == 3) {
                    final int dimNew = TclInteger.get(interp, argv[2]);
                    if (dim != dimNew) {
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.dim(1, dimNew - 1, null);
                                    double[] ppm = spectrum.getMaxLimits(1);
                                    spectrum.setUserCoord(1, 0, ppm[0]);
                                    spectrum.setUserCoord(1, 1, ppm[1]);
                                    iValue = spectrum.dim(1, null) + 1;
                                }
                            });
                        } catch (Exception e) {
                            throw new TclException(interp, e.getMessage());
                        }
                        dim = iValue;
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(dim);
            }
            break;
            // Getter/setter for yOffset; setting it requests a panel refresh.
            case OPT_YOFFSET: {
                if (argv.length == 3) {
                    spectrum.yOffset = TclDouble.get(interp, argv[2]);
                    updateSpecAttr = true;
                }
                interp.setResult(spectrum.yOffset);
            }
            break;
            // Slot 2. Unlike xdim and ydim, the view limits are not reset after a change.
            case OPT_ZDIM: {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            iValue = spectrum.dim(2, null) + 1;
                        }
                    });
                } catch (Exception e) {
                    throw new TclException(interp, e.getMessage());
                }

                int dim = iValue;
                if (argv.length == 3) {
                    final int dimNew = TclInteger.get(interp, argv[2]);
                    if (dim != dimNew) {
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    spectrum.dim(2, dimNew - 1, null);
                                    iValue = spectrum.dim(2, null) + 1;
                                }
                            });
                        } catch (Exception e) {
                            throw new TclException(interp, e.getMessage());
                        }
                        dim = iValue;
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(dim);
            }
            break;
            // "in" and "out" pass fixed factors of -0.25 and 0.25 for all four arguments of zoom.
            // The six-word form passes four caller-chosen factors. Either way linked spectra are
            // synced.
            case OPT_ZOOM: {
                if ((argv.length != 3) && (argv.length != 6)) {
                    throw new TclNumArgsException(interp, 2, argv, "? in | out ?");
                }
                if (argv.length == 3) {
                    if (argv[2].toString().equals("in")) {
                        spectrum.zoom(-0.25, -0.25, -0.25, -0.25);
                    } else if (argv[2].toString().equals("out")) {
                        spectrum.zoom(0.25, 0.25, 0.25, 0.25);
                    } else {
                        throw new TclNumArgsException(interp, 2, argv, "in | out");
                    }
                } else {
                    double fw = TclDouble.get(interp, argv[2]);
                    double fx = TclDouble.get(interp, argv[3]);
                    double fy = TclDouble.get(interp, argv[4]);
                    double fz = TclDouble.get(interp, argv[5]);
                    spectrum.zoom(fw, fx, fy, fz);
                }
                syncSpectra = true;
                updateSpecAttr = true;
            }
            break;
            // TclIndex.get returns only indices of validCmds, so this is reached only for an index
            // with no case above.
            default:
                throw new TclRuntimeError("TclIndex.get() error");
        }
        // The refresh happens only for the active graph, so changing a background window does not
        // overwrite the panel showing another one. sync redraws linked spectra only after cases
        // that moved the view.
        if (updateSpecAttr && (!deferMode) && (spectrum == LinkedGraphs.getActiveGraph())) {
            inUpdate = true;
            interp.eval("spectrum::updateAttrPanel");
            if (syncSpectra) {
                interp.eval("::spectrum::sync draw " + spectrum.getName());
            }

            inUpdate = false;
        }
    }

    /**
     * Standard axis names are resolved by NvUtil.getAxis. Any other name is compared with the
     * graph's current axis names, and the first equal one wins. -1 means neither matched, which
     * every caller turns into an error.
     */
    int getAxis(Spectrum spectrum, String axName) {
        int iAxis = NvUtil.getAxis(axName);
        if (iAxis < 0) {
            int nDims = spectrum.graph.getNDims();
            for (int i = 0; i < nDims; i++) {
                if (spectrum.graph.getAxisName(i).equals(axName)) {
                    iAxis = i;
                    break;
                }
            }
        }
        return iAxis;

    }

    /**
     * Replaces the buffer's data objects with this spectrum's objects. It then copies display
     * attributes for the first two axes only: borders, axis flags, view limits and axis names.
     */
    private static void copyToBuffer(Spectrum spectrum) {
        // Cleared first so that repeated copies do not pile objects from several spectra into one
        // buffer.
        copyBuffer.spectrumObjects.clear();
        for (int i = 0; i < spectrum.spectrumObjects.size(); i++) {
            copyBuffer.addObject(spectrum.spectrumObjects.get(i));
        }
        copyBuffer.bgcolor = spectrum.getBackground();
        copyBuffer.border[0][0] = spectrum.border[0][0];
        copyBuffer.border[0][1] = spectrum.border[0][1];
        copyBuffer.border[1][0] = spectrum.border[1][0];
        copyBuffer.border[1][1] = spectrum.border[1][1];


        copyBuffer.graph.drawAxis[0][0] = spectrum.graph.drawAxis[0][0];
        copyBuffer.graph.drawAxis[0][1] = spectrum.graph.drawAxis[0][1];
        copyBuffer.graph.drawAxis[1][0] = spectrum.graph.drawAxis[1][0];
        copyBuffer.graph.drawAxis[1][1] = spectrum.graph.drawAxis[1][1];
        copyBuffer.graph.drawAxisLine[0][0] = spectrum.graph.drawAxisLine[0][0];
        copyBuffer.graph.drawAxisLine[0][1] = spectrum.graph.drawAxisLine[0][1];
        copyBuffer.graph.drawAxisLine[1][0] = spectrum.graph.drawAxisLine[1][0];
        copyBuffer.graph.drawAxisLine[1][1] = spectrum.graph.drawAxisLine[1][1];



        copyBuffer.setUserCoord(0, 0, spectrum.getUserCoord(0, 0));
        copyBuffer.setUserCoord(0, 1, spectrum.getUserCoord(0, 1));
        copyBuffer.setUserCoord(1, 0, spectrum.getUserCoord(1, 0));
        copyBuffer.setUserCoord(1, 1, spectrum.getUserCoord(1, 1));
        copyBufferLabels[0] = spectrum.graph.getAxisName(0);
        copyBufferLabels[1] = spectrum.graph.getAxisName(1);

        copyBuffer.xOffset = spectrum.xOffset;
        copyBuffer.yOffset = spectrum.yOffset;
        copyBuffer.scale1D = spectrum.scale1D;
        copyBuffer.maxVecLen = spectrum.maxVecLen;
        copyBuffer.winPeak = spectrum.winPeak;
        copyBuffer.disDim = spectrum.disDim;
        copyBuffer.drawLinks = spectrum.drawLinks;
        copyBuffer.colorOff = spectrum.colorOff;
        copyBuffer.colorOn = spectrum.colorOn;
        copyBuffer.deltaOffset = spectrum.deltaOffset;
        copyBuffer.calDelta = spectrum.calDelta;
        // The region set is cloned, so later region edits on the source spectrum do not change the
        // buffer's set.
        copyBuffer.regions = (TreeSet) spectrum.regions.clone();



    }

    /**
     * Pastes only the view limits of axes 0 and 1 from the buffer.
     */
    private static void copyLimitsFromBuffer(Spectrum spectrum) {
        spectrum.setUserCoord(0, 0, copyBuffer.getUserCoord(0, 0));
        spectrum.setUserCoord(0, 1, copyBuffer.getUserCoord(0, 1));
        spectrum.setUserCoord(1, 0, copyBuffer.getUserCoord(1, 0));
        spectrum.setUserCoord(1, 1, copyBuffer.getUserCoord(1, 1));

    }

    /**
     * Adds the buffer's objects to whatever the target already holds; nothing is cleared first.
     */
    private static void copyFromBuffer(Spectrum spectrum) {
        for (int i = 0; i < copyBuffer.spectrumObjects.size(); i++) {
            Object object = copyBuffer.spectrumObjects.get(i);
            // File generators are rebuilt around the same dataset with their level, mask, clm,
            // level count, colours and draw switches copied. Other objects are added as they are.
            if (object instanceof FileDataGenerator) {
                FileDataGenerator fdGen = (FileDataGenerator) object;
                FileDataGenerator fdGenNew = new FileDataGenerator(fdGen.theFile);
                fdGenNew.level = fdGen.level;
                fdGenNew.masked = fdGen.masked;
                fdGenNew.clm = fdGen.clm;
                fdGenNew.nlevels = fdGen.nlevels;
                fdGenNew.color[0] = fdGen.color[0];
                fdGenNew.color[1] = fdGen.color[1];
                fdGenNew.drawOn[0] = fdGen.drawOn[0];
                fdGenNew.drawOn[1] = fdGen.drawOn[1];

                spectrum.addObject(fdGenNew);
            } else {
                spectrum.addObject(copyBuffer.spectrumObjects.get(i));
            }
        }

        spectrum.setBackground(copyBuffer.bgcolor);
        spectrum.border[0][0] = copyBuffer.border[0][0];
        spectrum.border[0][1] = copyBuffer.border[0][1];
        spectrum.border[1][0] = copyBuffer.border[1][0];
        spectrum.border[1][1] = copyBuffer.border[1][1];


        spectrum.graph.drawAxis[0][0] = copyBuffer.graph.drawAxis[0][0];
        spectrum.graph.drawAxis[0][1] = copyBuffer.graph.drawAxis[0][1];
        spectrum.graph.drawAxis[1][0] = copyBuffer.graph.drawAxis[1][0];
        spectrum.graph.drawAxis[1][1] = copyBuffer.graph.drawAxis[1][1];
        spectrum.graph.drawAxisLine[0][0] = copyBuffer.graph.drawAxisLine[0][0];
        spectrum.graph.drawAxisLine[0][1] = copyBuffer.graph.drawAxisLine[0][1];
        spectrum.graph.drawAxisLine[1][0] = copyBuffer.graph.drawAxisLine[1][0];
        spectrum.graph.drawAxisLine[1][1] = copyBuffer.graph.drawAxisLine[1][1];

        spectrum.setUserCoord(0, 0, copyBuffer.getUserCoord(0, 0));
        spectrum.setUserCoord(0, 1, copyBuffer.getUserCoord(0, 1));
        spectrum.setUserCoord(1, 0, copyBuffer.getUserCoord(1, 0));
        spectrum.setUserCoord(1, 1, copyBuffer.getUserCoord(1, 1));
        // Axis names come from copyBufferLabels because copyToBuffer saved them there, not in the
        // buffer's own graph.
        spectrum.graph.setAxisName(0, copyBufferLabels[0]);
        spectrum.graph.setAxisName(1, copyBufferLabels[1]);

        spectrum.xOffset = copyBuffer.xOffset;
        spectrum.yOffset = copyBuffer.yOffset;
        spectrum.scale1D = copyBuffer.scale1D;
        spectrum.maxVecLen = copyBuffer.maxVecLen;
        spectrum.winPeak = copyBuffer.winPeak;
        spectrum.disDim = copyBuffer.disDim;
        spectrum.drawLinks = copyBuffer.drawLinks;
        spectrum.colorOff = copyBuffer.colorOff;
        spectrum.colorOn = copyBuffer.colorOn;
        spectrum.deltaOffset = copyBuffer.deltaOffset;
        spectrum.calDelta = copyBuffer.calDelta;
        spectrum.regions = (TreeSet) copyBuffer.regions.clone();
    }

    /**
     * Takes the contour settings of the buffer's first file generator and copies clm, level count,
     * colours and draw switches to every file generator in the target. Level and mask are not
     * copied. General appearance fields follow, but view limits, borders and axes are left alone.
     */
    private static void copyVisualAttrFromBuffer(Spectrum spectrum) {
        FileDataGenerator fdGen = null;
        for (Object object : copyBuffer.spectrumObjects) {
            if (object instanceof FileDataGenerator) {
                fdGen = (FileDataGenerator) object;
                break;
            }
        }

        if (fdGen != null) {
            for (Object object : spectrum.spectrumObjects) {
                if (object instanceof FileDataGenerator) {
                    FileDataGenerator fdGenCurr = (FileDataGenerator) object;
                    fdGenCurr.clm = fdGen.clm;
                    fdGenCurr.nlevels = fdGen.nlevels;
                    fdGenCurr.color[0] = fdGen.color[0];
                    fdGenCurr.color[1] = fdGen.color[1];
                    fdGenCurr.drawOn[0] = fdGen.drawOn[0];
                    fdGenCurr.drawOn[1] = fdGen.drawOn[1];
                }
            }
        }

        spectrum.setBackground(copyBuffer.bgcolor);
        spectrum.xOffset = copyBuffer.xOffset;
        spectrum.yOffset = copyBuffer.yOffset;
        spectrum.scale1D = copyBuffer.scale1D;
        spectrum.winPeak = copyBuffer.winPeak;
        spectrum.drawLinks = copyBuffer.drawLinks;
        spectrum.colorOff = copyBuffer.colorOff;
        spectrum.colorOn = copyBuffer.colorOn;
        spectrum.deltaOffset = copyBuffer.deltaOffset;
        spectrum.calDelta = copyBuffer.calDelta;
    }

    /**
     * Registration record for "newtype": the SwkShape subclass to instantiate and the minimum
     * number of coordinates "create" requires.
     */
    class CanvasType {

        Class myTypeClass = null;
        int myNCoords = 0;

        CanvasType(Class typeClass, int nCoords) {
            myTypeClass = typeClass;
            myNCoords = nCoords;
        }
    }

    /**
     * exec stores the pick arguments in fields and calls execOnThread, which runs run(). It then
     * returns the string run() left in result.
     */
    class PickSpectrum extends GetValueOnEventThread {

        Spectrum spectrum = null;
        int x = 0;
        int y = 0;
        int jiggle = 0;
        String result = "";

        String exec(Spectrum spectrum, int x, int y, int jiggle) {
            this.spectrum = spectrum;
            this.x = x;
            this.y = y;
            this.jiggle = jiggle;
            execOnThread();
            return result;
        }

        public void run() {
            result = spectrum.pick(jiggle, x, y);
        }
    }

    /**
     * Redraws on the event thread: the full spectrum, or only the peaks when peaksOnly is set.
     */
    class DrawSpectrum extends GetValueOnEventThread {

        Spectrum spectrum = null;
        boolean peaksOnly = false;

        void exec(Spectrum spectrum, boolean peaksOnly) {
            this.spectrum = spectrum;
            this.peaksOnly = peaksOnly;
            execOnThread();
        }

        public void run() {
            if (!peaksOnly) {
                spectrum.drawSpec2();
            } else {
                spectrum.drawSpecPeaks();
            }
        }
    }

    /**
     * Reads the two user-coordinate ends of one axis on the event thread into ppms; datasetName is
     * not set by exec.
     */
    class PPMGet extends GetValueOnEventThread {

        Spectrum spectrum = null;
        int iAxis = 0;
        String datasetName = null;
        double[] ppms = new double[2];

        double[] exec(Spectrum spectrum, int iAxis) {
            this.iAxis = iAxis;
            this.spectrum = spectrum;
            execOnThread();
            return ppms;
        }

        public void run() {
            ppms[0] = spectrum.getUserCoord(iAxis, 0);
            ppms[1] = spectrum.getUserCoord(iAxis, 1);
        }
    }

    /**
     * Applies a new view range for one axis on the event thread. exec returns the updateSpecAttr
     * flag that run() sets when the view changed.
     */
    class PPMSet extends UpdateOnEventThread {

        Spectrum spectrum = null;
        double ppm0New = 0.0;
        double ppm1New = 0.0;
        int iAxis = 0;
        String datasetName = null;
        boolean updateSpecAttr = false;

        boolean exec(Spectrum spectrum, String datasetName, int iAxis, double ppm0New, double ppm1New) {
            this.ppm0New = ppm0New;
            this.ppm1New = ppm1New;
            this.iAxis = iAxis;
            this.datasetName = datasetName;
            this.spectrum = spectrum;
            execOnThread();
            return updateSpecAttr;
        }

        /**
         * Reads the current ends and the axis's maximum limits. iMin and iMax pick the smaller and
         * larger extreme, since the limits may be stored in either order.
         */
        public void run() {
            double ppm0 = spectrum.getUserCoord(iAxis, 0);
            double ppm1 = spectrum.getUserCoord(iAxis, 1);
            double[] ppmExtremes = spectrum.getMaxLimits(iAxis);
            int iMax = 1;
            int iMin = 0;
            if (ppmExtremes[0] > ppmExtremes[1]) {
                iMin = 1;
                iMax = 0;
            }

            // When the requested upper end passes the larger extreme, the range is moved so that
            // it ends at that extreme. The lower end is treated the same way against the smaller
            // extreme, keeping the requested width.
            if (ppm1New > ppmExtremes[iMax]) {
                ppm1New = ppmExtremes[iMax] - (ppm1New - ppm0New);
                ppm0New = ppmExtremes[iMax];
            }
            if (ppm0New < ppmExtremes[iMin]) {
                ppm0New = ppmExtremes[iMin] + (ppm1New - ppm0New);
                ppm1New = ppmExtremes[iMin];
            }
            // userView is called only when the range changed. A TclException from it is reported
            // through the interpreter's background-error handler, because no script is waiting for
            // it on the event thread.
            if ((ppm0New != ppm0) || (ppm1New != ppm1)) {
                try {
                    spectrum.userView(interp, iAxis, ppm0New, ppm1New, datasetName);
                } catch (TclException tclE) {
                    interp.backgroundError();
                    return;
                }
                ppm0 = spectrum.getUserCoord(iAxis, 0);
                ppm1 = spectrum.getUserCoord(iAxis, 1);
                updateSpecAttr = true;
                // The panel refresh is queued through BindEvent.invokeLater rather than evaluated
                // at once, because this code runs on the event thread and not inside the Tcl
                // command.
                BindEvent bindEvent = new BindEvent(interp, "spectrum::updateAttrPanel");
                bindEvent.invokeLater();
            }
        }
    }

    /**
     * Sets the six entries of a named transformer's AffineTransform on the event thread.
     */
    class TransformerSet extends UpdateOnEventThread {

        Spectrum spectrum = null;
        double[] values = null;
        String name = null;

        void exec(Spectrum spectrum, String name, double[] newValues) {
            this.spectrum = spectrum;
            values = newValues;
            // The name is interned before lookup, so getTransformer and setTransformer see the
            // canonical String instance.
            this.name = name.intern();
            execOnThread();
        }

        public void run() {
            Transformer transformer = spectrum.getTransformer(name);
            if (transformer == null) {
                transformer = spectrum.setTransformer(name, null);
            }
            // AffineTransform.setTransform takes m00, m10, m01, m11, m02, m12 in that order,
            // matching the usage text of transformerSet.
            transformer.getTransform().setTransform(values[0], values[1], values[2], values[3], values[4], values[5]);
        }
    }

    /**
     * Draws the selected peaks on the event thread with drawSelectedPeaks(false).
     */
    class PeakDrawing extends UpdateOnEventThread {

        Spectrum spectrum = null;

        void exec(Spectrum spectrum) {
            this.spectrum = spectrum;
            execOnThread();
        }

        public void run() {
            spectrum.drawSelectedPeaks(false);
        }
    }

    /**
     * Only a PopupMenu widget is attached. A widget of any other type is silently ignored, and an
     * unknown name raises "Object not found".
     */
    public static void jadd(Interp interp, Spectrum spectrum, TclObject tclObject) throws TclException {
        TclObject tObj = (TclObject) Widgets.getWidget(interp, tclObject.toString());
        if (tObj != null) {
            Object object = ReflectObject.get(interp, tObj);
            if (object instanceof PopupMenu) {
                spectrum.add((PopupMenu) object);
                return;
            }
        }
        if (tObj == null) {
            throw new TclException(interp, "Object not found");
        }
    }

    /**
     * Returns the index of the last coordinate word. The scan stops before the first word that
     * starts with "-" followed by a non-digit, so negative numbers such as -5 count as coordinates
     * and -fill ends them. If no option follows, the last argument index is returned.
     */
    int findCoords(Interp interp,
            TclObject[] argv,
            int start)
            throws TclException {
        int lastCoord = 0;
        for (int i = start; i < argv.length; i++) {
            lastCoord = i;
            if (argv[i].toString().startsWith("-")) {
                if (!Character.isDigit(argv[i].toString().charAt(1))) {
                    lastCoord = i - 1;
                    break;
                }
            }
        }
        return lastCoord;
    }

    /**
     * nCoords counts the coordinate words between start and lastCoord.
     */
    double[] getCoords(Interp interp, Spectrum spectrum, TclObject[] argv,
            int start, int lastCoord)
            throws TclException {
        int nCoords = lastCoord - start + 1;
        double[] coords = null;
        // A single word is treated as a Tcl list, so "{0 0 10 10}" and "0 0 10 10" give the same
        // four values. An empty list returns null. Each value passes through getTkSizeD, which
        // also accepts screen-distance units.
        if (nCoords == 1) {
            TclObject[] coordList = TclList.getElements(interp, argv[start]);
            if ((coordList == null) || (coordList.length == 0)) {
                return null;
            }
            coords = new double[coordList.length];
            for (int i = 0; i < coords.length; i++) {
                coords[i] = SwankUtil.getTkSizeD(interp, spectrum, coordList[i]);
            }
        } else {
            coords = new double[nCoords];
            for (int i = start; i <= lastCoord; i++) {
                coords[i - start] = SwankUtil.getTkSizeD(interp, spectrum, argv[i]);
            }
        }
        return coords;
    }

    /**
     * Creates a DrawSpectrum helper for each call, so no field state is shared between redraws.
     */
    void drawSpectrum(Spectrum spectrum, boolean peaksOnly) {
        DrawSpectrum drawSpec = new DrawSpectrum();
        drawSpec.exec(spectrum, peaksOnly);
    }

    /**
     * Form "ppm dimName ?v1 ?v2??". Without values it returns the current user-coordinate range of
     * the axis. With values it sets the range, swapping reversed ends and letting a single value
     * make a zero-width range. Axes beyond the spectrum's userView array report "0.0 0.0".
     */
    void ppm(Interp interp, Spectrum spectrum, String datasetName, TclObject[] argv) throws TclException {
        if (argv.length < 3) {
            throw new TclNumArgsException(interp, 3, argv, "iDim ? value ?");
        }
        int iAxis = getAxis(spectrum, argv[2].toString());
        if (iAxis < 0) {
            throw new TclException(interp, argv[0] + "  " + argv[1] + " " + argv[2] + " : Invalid dimension");
        }
        if (iAxis >= spectrum.userView.length) {
            interp.setResult("0.0 0.0");
        } else {
            // The set path leaves the interpreter result unset; any refresh is scheduled by PPMSet
            // on the event thread.
            if ((argv.length == 4) || (argv.length == 5)) {
                double ppm0New = TclDouble.get(interp, argv[3]);
                double ppm1New = ppm0New;
                if (argv.length == 5) {
                    ppm1New = TclDouble.get(interp, argv[4]);
                }
                if (ppm0New > ppm1New) {
                    double ppmHold = ppm0New;
                    ppm0New = ppm1New;
                    ppm1New = ppmHold;
                }
                PPMSet ppmSetter = new PPMSet();
                ppmSetter.exec(spectrum, datasetName, iAxis, ppm0New, ppm1New);
            } else {
                PPMGet ppmGet = new PPMGet();
                double ppms[] = ppmGet.exec(spectrum, iAxis);
                TclObject ppmList = TclList.newInstance();
                TclList.append(interp, ppmList, TclDouble.newInstance(ppms[0]));
                TclList.append(interp, ppmList, TclDouble.newInstance(ppms[1]));
                interp.setResult(ppmList);
            }

        }
    }

    /**
     * Expects exactly ten words. argv[3] names the transformer and argv[4] through argv[9] give
     * the six matrix entries, parsed before anything is applied. The widget is repainted
     * afterwards.
     */
    void transformerSet(Interp interp, TclObject[] argv, Spectrum spectrum)
            throws TclException {
        if (argv.length != 10) {
            throw new TclNumArgsException(interp, 2, argv,
                    "transformerName m00 m10 m01 m11 m02 m12");
        }
        double[] values = new double[6];
        for (int i = 4; i < 10; i++) {
            values[i - 4] = TclDouble.get(interp, argv[i]);
        }
        TransformerSet transformerSet = new TransformerSet();
        transformerSet.exec(spectrum, argv[3].toString(), values);
        spectrum.repaint();
    }

    /**
     * Draws the selected peaks on the event thread through a new PeakDrawing helper.
     */
    void drawPeaks(Spectrum spectrum) {
        PeakDrawing peakDrawing = new PeakDrawing();
        peakDrawing.exec(spectrum);
    }

    /**
     * Public pixel-based crosshair draw for other Java callers. It returns the graph's
     * four-element crosshair result and always passes 3 as the final argument.
     */
    public Number[] drawCrossHair(Spectrum spectrum, int ix, int iy, int crossNum, int mode) {
        DrawCrossHair drawCanvCrossHair = new DrawCrossHair();
        Number[] crossResult = drawCanvCrossHair.exec(spectrum, ix, iy, crossNum, mode);
        return crossResult;
    }

    /**
     * Region subcommands: "clear" with no coordinates, "display", "get", "set", "add", "adjust",
     * and "clear" with coordinates. Unknown words leave the result unchanged.
     */
    void region(Interp interp, TclObject[] argv, Spectrum spectrum) throws TclException {
        if (argv.length < 3) {
            throw new TclNumArgsException(interp, 1, argv,
                    "clear|get|add x1 x2|set x1 x2|display (0|1)");
        }
        // Returns true only if there was something to clear.
        if (argv[2].toString().equals("clear") && (argv.length == 3)) {
            boolean cleared = false;
            if (spectrum.regions.size() > 0) {
                cleared = true;
            }
            spectrum.regions.clear();
            interp.setResult(cleared);
        } else if (argv[2].toString().equals("display")) {
            if (argv.length == 4) {
                spectrum.drawRegions = TclBoolean.get(interp, argv[3]);
            }
            interp.setResult(spectrum.drawRegions);

        } else if (argv[2].toString().equals("get")) {
            if (argv.length != 3) {
                throw new TclNumArgsException(interp, 1, argv, "get");
            }
            TclObject resultList = TclList.newInstance();
            Iterator regionIter = spectrum.regions.iterator();
            while (regionIter.hasNext()) {
                Region region = (Region) regionIter.next();
                int regionDims = region.getNDims();
                TclObject ppmList = TclList.newInstance();
                for (int iRegion = 0; iRegion < regionDims; iRegion++) {
                    TclList.append(interp, ppmList, TclDouble.newInstance(region.getRegionStart(iRegion)));
                }
                TclList.append(interp, resultList, ppmList);
                ppmList = TclList.newInstance();
                for (int iRegion = 0; iRegion < regionDims; iRegion++) {
                    TclList.append(interp, ppmList, TclDouble.newInstance(region.getRegionEnd(iRegion)));
                }
                TclList.append(interp, resultList, ppmList);
            }
            interp.setResult(resultList);
        } else if (argv[2].toString().equals("set") || argv[2].toString().equals("add")) {
            if ((argv.length < 3) || ((argv.length % 2) != 1)) {
                throw new TclNumArgsException(interp, 2, argv, "\"x1 ?y1?\" \"x2 ?y2?\"");
            }
            ArrayList<Region> regions = new ArrayList();
            for (int iArg = 3; iArg < argv.length; iArg += 2) {
                TclObject[] startValues = TclList.getElements(interp, argv[iArg]);
                TclObject[] endValues = TclList.getElements(interp, argv[iArg + 1]);
                if (endValues.length != startValues.length) {
                    throw new TclException(interp, "region start nDim != region end nDim");
                }
                double[] regionValues = new double[startValues.length * 2];
                for (int iR = 0; iR < startValues.length; iR++) {
                    regionValues[2 * iR] = TclDouble.get(interp, startValues[iR]);
                    regionValues[2 * iR + 1] = TclDouble.get(interp, endValues[iR]);
                }
                Region region = new Region(regionValues);
                regions.add(region);
            }
            // "set" replaces every existing region and always reports true.
            if (argv[2].toString().equals("set")) {
                spectrum.regions.clear();
                for (Region region : regions) {
                    spectrum.regions.add(region);
                }
                interp.setResult(true);

            } else {
                // "add" keeps only regions that overlap nothing already stored and reports whether
                // any was added.
                boolean added = false;
                for (Region region : regions) {
                    boolean overlapped = region.overlaps(spectrum.regions);
                    if (!overlapped) {
                        spectrum.regions.add(region);
                        added = true;
                    }
                }
                interp.setResult(added);
            }
        } else if (argv[2].toString().equals("adjust") || argv[2].toString().equals("clear")) {
            if (argv.length != 5) {
                throw new TclNumArgsException(interp, 2, argv, "\"x1 ?y1?\" \"x2 ?y2?\"");
            }
            TclObject[] startValues = TclList.getElements(interp, argv[3]);
            TclObject[] endValues = TclList.getElements(interp, argv[4]);
            if (endValues.length != startValues.length) {
                throw new TclException(interp, "region start nDim != region end nDim");
            }
            double[] regionValues = new double[startValues.length * 2];
            for (int iR = 0; iR < startValues.length; iR++) {
                regionValues[2 * iR] = TclDouble.get(interp, startValues[iR]);
                regionValues[2 * iR + 1] = TclDouble.get(interp, endValues[iR]);
            }
            Region region = new Region(regionValues);
            boolean overlapped = region.removeOverlapping(spectrum.regions);
            interp.setResult(overlapped);
            if (overlapped && argv[2].toString().equals("adjust")) {
                spectrum.regions.add(region);
            }
        }
    }

    /**
     * Serves cross1, cross1x, cross1y, cross2, cross2x and cross2y. It parses optional values,
     * moves the crosshair on the event thread when values were given, and reports the resulting
     * position in user units.
     */
    class DrawCrossHair2 extends GetValueOnEventThread {

        Spectrum spectrum = null;
        int crossNum = 0;
        int mode = 0;
        Number[] crossResult = {Integer.valueOf(-1), null, Integer.valueOf(-1), null};
        double ppmx = 0.0;
        double ppmy = 0.0;
        boolean getX = true;
        boolean getY = true;
        boolean setValues = false;

        void exec(Interp interp, Spectrum spectrum, TclObject[] argv, int optNum) throws TclException {
            this.spectrum = spectrum;
            if (argv.length < 2) {
                throw new TclNumArgsException(interp, 1, argv, " ? xVal yVal ?");
            }
            mode = 4;
            // The missing breaks are what makes this work: each cross2 case sets crossNum to 1 and
            // then falls into its cross1 partner, which narrows which axes are taken from the
            // arguments.
            switch (optNum) {
                case OPT_CROSS2:
                    crossNum = 1;
                case OPT_CROSS1:
                    break;
                case OPT_CROSS2X:
                    crossNum = 1;
                case OPT_CROSS1X:
                    getY = false;
                    break;
                case OPT_CROSS2Y:
                    crossNum = 1;
                case OPT_CROSS1Y:
                    getX = false;
                    break;
                default:
                    crossNum = 0;
                    break;
            }
            // Two values are allowed only for cross1 and cross2. One value is allowed only for the
            // x or y variants, where it supplies that axis. With no values, the position is only
            // reported.
            if (argv.length == 4) {
                if (!getX || !getY) {
                    throw new TclNumArgsException(interp, 1, argv, "? xVal yVal ?");
                }
                ppmx = TclDouble.get(interp, argv[2]);
                ppmy = TclDouble.get(interp, argv[3]);
                setValues = true;
            } else if (argv.length == 3) {
                setValues = true;
                if (getX && !getY) {
                    ppmx = TclDouble.get(interp, argv[2]);
                } else if (getY && !getX) {
                    ppmy = TclDouble.get(interp, argv[2]);
                } else {
                    throw new TclNumArgsException(interp, 1, argv, "? val ?");
                }
            }
            // The result is set after execOnThread, from the ppmx and ppmy that run() reread from
            // the graph.
            execOnThread();
            switch (optNum) {
                case OPT_CROSS2:
                case OPT_CROSS1:
                    interp.setResult(ppmx + " " + ppmy);
                    break;
                case OPT_CROSS2X:
                case OPT_CROSS1X:
                    interp.setResult(ppmx);
                    break;
                case OPT_CROSS2Y:
                case OPT_CROSS1Y:
                    interp.setResult(ppmy);
                    break;
            }
        }

        /**
         * When only one axis was supplied, the other keeps its current crosshair position. The
         * user coordinates are converted to pixels before drawing. Both positions are read back
         * afterwards, so the caller sees what the graph stored.
         */
        public void run() {
            if (setValues) {
                if (!getX) {
                    ppmx = spectrum.graph.getCrossHairPos(crossNum, 0);
                }
                if (!getY) {
                    ppmy = spectrum.graph.getCrossHairPos(crossNum, 1);
                }
                int ix = spectrum.graph.userXToPix(ppmx);
                int iy = spectrum.graph.userYToPix(ppmy);
                crossResult = spectrum.graph.drawCrossHair(ix, iy, crossNum, mode, 3);
            }
            ppmx = spectrum.graph.getCrossHairPos(crossNum, 0);
            ppmy = spectrum.graph.getCrossHairPos(crossNum, 1);
        }
    }

    /**
     * Serves "crosshair n x y mode ?mouseType?". n counts from 1, and mouseType must be 1 or 3,
     * defaulting to 1. The graph's four-element result comes back as a Tcl list with the two
     * indices shifted to count from 1 and null values shown as empty strings.
     */
    class DrawCrossHairPix extends GetValueOnEventThread {

        Spectrum spectrum = null;
        int crossNum = 0;
        int mouseType = 1;
        int mode = 0;
        Number[] crossResult = {Integer.valueOf(-1), null, Integer.valueOf(-1), null};
        int ix = 0;
        int iy = 0;

        void exec(Interp interp, Spectrum spectrum, TclObject[] argv, int optNum) throws TclException {
            this.spectrum = spectrum;
            if ((argv.length < 6) || (argv.length > 7)) {
                throw new TclNumArgsException(interp, 1, argv,
                        " crossHair xVal yVal mode ? mouseType ?");
            }
            if (argv.length == 7) {
                mouseType = TclInteger.get(interp, argv[6]);
                if ((mouseType != 1) && (mouseType != 3)) {
                    throw new TclException(interp, "invalid mouse type, should be \"1\" or \"3\"");
                }
            }
            crossNum = TclInteger.get(interp, argv[2]) - 1;
            if (crossNum < 0) {
                throw new TclException(interp, "invalid crosshair number, less than 1");
            }
            mode = TclInteger.get(interp, argv[5]);
            ix = TclInteger.get(interp, argv[3]);
            iy = TclInteger.get(interp, argv[4]);
            mode = TclInteger.get(interp, argv[5]);
            execOnThread();
            // When both index entries are null, the crosshair number was not accepted by the
            // graph, and this is reported as an error.
            if ((crossResult[0] == null) && (crossResult[2] == null)) {
                throw new TclException(interp, "Invalid crosshair number");
            }
            TclObject result = TclList.newInstance();
            TclList.append(interp, result, TclInteger.newInstance(crossResult[0].intValue() + 1));
            if (crossResult[1] == null) {
                TclList.append(interp, result, TclString.newInstance(""));
            } else {
                TclList.append(interp, result, TclDouble.newInstance(crossResult[1].doubleValue()));
            }
            TclList.append(interp, result, TclInteger.newInstance(crossResult[2].intValue() + 1));
            if (crossResult[3] == null) {
                TclList.append(interp, result, TclString.newInstance(""));
            } else {
                TclList.append(interp, result, TclDouble.newInstance(crossResult[3].doubleValue()));
            }
            interp.setResult(result);

        }

        public void run() {
            crossResult = spectrum.graph.drawCrossHair(ix, iy, crossNum, mode, mouseType);
        }
    }

    /**
     * Synchronous helper for drawCrossHair: it stores the pixel position, crosshair number and
     * mode, runs the graph's drawCrossHair on the event thread with a fixed final argument of 3,
     * and returns its result.
     */
    class DrawCrossHair extends GetValueOnEventThread {

        Spectrum spectrum = null;
        int ix = 0;
        int iy = 0;
        int crossNum = 0;
        int mode = 0;
        Number[] crossResult = {Integer.valueOf(-1), null, Integer.valueOf(-1), null};

        Number[] exec(Spectrum spectrum, int ix, int iy, int crossNum, int mode) {
            this.spectrum = spectrum;
            this.ix = ix;
            this.iy = iy;
            this.crossNum = crossNum;
            this.mode = mode;
            execOnThread();
            return crossResult;
        }

        public void run() {
            crossResult = spectrum.graph.drawCrossHair(ix, iy, crossNum, mode, 3);
        }
    }

    /**
     * iAxis stays -1 for the plain draw form. A non-negative axis selects phasing of the slices
     * with ph0 and ph1 instead.
     */
    class DrawSlices extends GetValueOnEventThread {

        Spectrum spectrum = null;
        int iAxis = -1;
        double ph0 = 0.0;
        double ph1 = 0.0;

        void exec(Spectrum spectrum) {
            this.spectrum = spectrum;
            execOnThread();
        }

        void exec(Spectrum spectrum, int axis, double ph0, double ph1) {
            this.spectrum = spectrum;
            iAxis = axis;
            this.ph0 = ph0;
            this.ph1 = ph1;
            execOnThread();
        }

        /**
         * The whole widget is refreshed first, so the slices are drawn on a clean display.
         * Crosshairs are redrawn last, so they stay on top of the slices.
         */
        public void run() {
            Graphics2D g = (Graphics2D) spectrum.getGraphics();
            spectrum.refreshAll(g);
            if (iAxis >= 0) {
                spectrum.phaseSlices(g, iAxis, ph0, ph1);
            } else {
                spectrum.drawSlices(g);
            }
            spectrum.graph.refreshCrossHairs(spectrum, g);
        }
    }

    /**
     * Reads, on the event thread, whether crosshair iCross is on for the given axis index (0 for
     * x, 1 for y).
     */
    class CrossHairState extends GetValueOnEventThread {

        Spectrum spectrum = null;
        int iCross = 0;
        int xyAxis = 0;
        boolean result = false;

        boolean exec(Spectrum spectrum, int iCross, int xyAxis) {
            this.spectrum = spectrum;
            this.iCross = iCross;
            this.xyAxis = xyAxis;
            execOnThread();
            return result;
        }

        public void run() {
            result = spectrum.graph.getCrossHairState(iCross, xyAxis);
        }
    }

    /**
     * Mode selects which integral setting run() writes: 0 writes none, 1 the show flag, 2 scale, 3
     * offset, 4 norm. The getters are meaningful only after one of the exec methods has run.
     */
    class Integrals extends GetValueOnEventThread {

        Spectrum spectrum = null;
        boolean state = false;
        double scale = 1.0;
        double offset = 0.5;
        double norm = 1.0;
        int mode = 0;

        double getNorm() {
            return norm;
        }

        double getOffset() {
            return offset;
        }

        double getScale() {
            return scale;
        }

        boolean getState() {
            return state;
        }

        void exec(Spectrum spectrum) {
            this.spectrum = spectrum;
            mode = 0;
            execOnThread();
        }

        void exec(Spectrum spectrum, boolean state) {
            this.spectrum = spectrum;
            this.state = state;
            mode = 1;
            execOnThread();
        }

        void execScale(Spectrum spectrum, double scale) {
            this.spectrum = spectrum;
            this.scale = scale;
            mode = 2;
            execOnThread();
        }

        void execOffset(Spectrum spectrum, double offset) {
            this.spectrum = spectrum;
            this.offset = offset;
            mode = 3;
            execOnThread();
        }

        void execNorm(Spectrum spectrum, double norm) {
            this.spectrum = spectrum;
            this.norm = norm;
            mode = 4;
            execOnThread();
        }

        /**
         * After any write, all four settings are copied back from the spectrum, so every getter
         * reports the stored value rather than the argument.
         */
        public void run() {
            switch (mode) {
                case 0:
                    break;
                case 1:
                    spectrum.showIntegrals = state;
                    break;
                case 2:
                    spectrum.integralScale = scale;
                    break;
                case 3:
                    spectrum.integralOffset = offset;
                    break;
                case 4:
                    spectrum.integralNorm = norm;
                    break;

            }
            state = spectrum.showIntegrals;
            offset = spectrum.integralOffset;
            scale = spectrum.integralScale;
            norm = spectrum.integralNorm;
        }
    }
}
