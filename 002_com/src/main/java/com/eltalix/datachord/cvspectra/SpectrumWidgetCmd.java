/*
 * Exposes a spectrum display to Tcl as one command with over a hundred subcommands. Most
 * subcommands read a setting of the display's SpectrumParameters when given no value, and change
 * it first when given one. specParCmd registers a command name and keeps its SpectrumShape in the
 * static specMap. On each call, cmdProc2 matches the subcommand against validCmds, finds the shape
 * by command name or, for names beginning with "nv_", takes the active graph from LinkedGraphs,
 * and switches on the option index. Work on the graph goes through small nested helpers: the
 * caller fills their fields, calls exec, which runs run() through execOnThread, and then reads the
 * fields back. After the switch, a change flag, the static defer mode and the active graph decide
 * whether the Tcl procs that refresh the attribute panel and synchronise spectra are evaluated.
 */
package com.eltalix.datachord.cvspectra;

import com.eltalix.datachord.datasets.DataGenerator;
import com.eltalix.datachord.datasets.Dataset;
import com.eltalix.datachord.datasets.FileDataGenerator;
import com.eltalix.datachord.datasets.peaks.Multiplet;
import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.datasets.peaks.PeakOrMulti;
import com.eltalix.datachord.graphing.LinkedGraphs;
import com.eltalix.datachord.math.VecMat;
import com.eltalix.datachord.spectra.Region;
import com.eltalix.datachord.transfer.VectorGraphicsTransferable;
import com.eltalix.datachord.utilities.Format;
import com.eltalix.datachord.utilities.NvUtil;
import com.eltalix.datachord.utilities.BindEvent;
import com.welledex.swank.GetValueOnEventThread;
import com.welledex.swank.SwankUtil;
import com.welledex.swank.UpdateOnEventThread;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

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

/**
 * Instances hold no shape of their own. specParCmd creates one per registered name, and every call
 * looks its shape up again from argv[0], so any instance would serve any registered name. The only
 * per-instance state is the interpreter of the latest call and a scratch array, both overwritten
 * by each call.
 */
public class SpectrumWidgetCmd implements Command {

    /**
     * Each OPT_ value is the slot of its name in validCmds and usages. TclIndex.get returns that
     * slot and the switch in cmdProc2 dispatches on it, so a constant, its two array entries and
     * its case label must agree or a name runs the wrong branch.
     */
    private static final int OPT_ACLEAR = 0;
    private static final int OPT_ACTIVE = 1;
    private static final int OPT_ADIM = 2;
    private static final int OPT_ATTRIBUTES = 3;
    private static final int OPT_AXIS = 4;
    private static final int OPT_AXISLINE = 5;
    private static final int OPT_AXISMODE = 6;
    private static final int OPT_AXISCOLOR = 7;
    private static final int OPT_AXISWIDTH = 8;
    private static final int OPT_BGCOLOR = 9;
    private static final int OPT_BORDER = 10;
    private static final int OPT_BOX = 11;
    private static final int OPT_BUSY = 12;
    private static final int OPT_CALDELTA = 13;
    private static final int OPT_CENTER = 14;
    private static final int OPT_CLEAR = 15;
    private static final int OPT_CLM = 16;
    private static final int OPT_CLOSEST = 17;
    private static final int OPT_COMMIT = 18;
    private static final int OPT_COPY = 19;
    private static final int OPT_COPYIMAGE = 20;
    private static final int OPT_CROSS1 = 21;
    private static final int OPT_CROSS1X = 22;
    private static final int OPT_CROSS1Y = 23;
    private static final int OPT_CROSS2 = 24;
    private static final int OPT_CROSS2X = 25;
    private static final int OPT_CROSS2Y = 26;
    private static final int OPT_CROSSCOLOR = 27;
    private static final int OPT_CROSSMODE = 28;
    private static final int OPT_CROSSSYM = 29;
    private static final int OPT_CROSSHAIR = 30;
    private static final int OPT_CROSSSTATE = 31;
    private static final int OPT_CURSOR = 32;
    private static final int OPT_CZOOM = 33;
    private static final int OPT_DATASET = 34;
    private static final int OPT_DATATITLES = 35;
    private static final int OPT_DCOFFSET = 36;
    private static final int OPT_DEFER = 37;
    private static final int OPT_DELREGION = 38;
    private static final int OPT_DELTAOFFSET = 39;
    private static final int OPT_DIM = 40;
    private static final int OPT_DISPEAKS = 41;
    private static final int OPT_DISPLAY = 42;
    private static final int OPT_DRAW = 43;
    private static final int OPT_DRAWLIST = 44;
    private static final int OPT_DRAWPEAK = 45;
    private static final int OPT_EDIT = 46;
    private static final int OPT_ERASEPEAK = 47;
    private static final int OPT_EXPAND = 48;
    private static final int OPT_EXTRA = 49;
    private static final int OPT_EXPORT = 50;
    private static final int OPT_FONT = 51;
    private static final int OPT_FULL = 52;
    private static final int OPT_CONTOURGRAD = 53;
    private static final int OPT_GRID = 54;
    private static final int OPT_INBOX = 55;
    private static final int OPT_INTEGRALS = 56;
    private static final int OPT_INTERP = 57;
    private static final int OPT_JMODE = 58;
    private static final int OPT_LABEL = 59;
    private static final int OPT_LINKS = 60;
    private static final int OPT_LVL = 61;
    private static final int OPT_MASKED = 62;
    private static final int OPT_MAXVECLEN = 63;
    private static final int OPT_MODE = 64;
    private static final int OPT_MULTIPLET_LAB_TYPE = 65;
    private static final int OPT_NDIM = 66;
    private static final int OPT_NEAREST = 67;
    private static final int OPT_NEG = 68;
    private static final int OPT_NEGCOLOR = 69;
    private static final int OPT_NEGWIDTH = 70;
    private static final int OPT_NLVLS = 71;
    private static final int OPT_OBJECT = 72;
    private static final int OPT_OPEN = 73;
    private static final int OPT_PASTE = 74;
    private static final int OPT_PEAK_COL_OFF = 75;
    private static final int OPT_PEAK_COL_ON = 76;
    private static final int OPT_PEAK_COL_TYPE = 77;
    private static final int OPT_PEAK_DIS_TYPE = 78;
    private static final int OPT_PEAK_LAB_TYPE = 79;
    private static final int OPT_PEAK_TYPES = 80;
    private static final int OPT_PEAK_TREE = 81;
    private static final int OPT_PEAK_OFF = 82;
    private static final int OPT_PEAKATTRIBUTES = 83;
    private static final int OPT_PEAKLIST = 84;
    private static final int OPT_PICK = 85;
    private static final int OPT_PIX2PPM = 86;
    private static final int OPT_PLOT = 87;
    private static final int OPT_POS = 88;
    private static final int OPT_POSCOLOR = 89;
    private static final int OPT_POSWIDTH = 90;
    private static final int OPT_PPM = 91;
    private static final int OPT_PPMMAX = 92;
    private static final int OPT_PREVIOUS = 93;
    private static final int OPT_PT = 94;
    private static final int OPT_REFRESHCROSSHAIRS = 95;
    private static final int OPT_REGION = 96;
    private static final int OPT_REGIONCOLOR = 97;
    private static final int OPT_REPFILE = 98;
    private static final int OPT_SCALE1D = 99;
    private static final int OPT_SCROLLER = 100;
    private static final int OPT_SEARCH = 101;
    private static final int OPT_SELECTMULTIPLET = 102;
    private static final int OPT_SELECTPEAK = 103;
    private static final int OPT_SELECTDATASET = 104;
    private static final int OPT_SHIFT = 105;
    private static final int OPT_SHOW = 106;
    private static final int OPT_SHOWPEAKS = 107;
    private static final int OPT_SLICE = 108;
    private static final int OPT_STATE = 109;
    private static final int OPT_STOP = 110;
    private static final int OPT_SVG = 111;
    private static final int OPT_TICDELTA = 112;
    private static final int OPT_TITLE = 113;
    private static final int OPT_THUMBNAIL = 114;
    private static final int OPT_THREAD = 115;
    private static final int OPT_TRANSFORMER = 116;
    private static final int OPT_WAIT = 117;
    private static final int OPT_WINPEAK = 118;
    private static final int OPT_XDIM = 119;
    private static final int OPT_XOFFSET = 120;
    private static final int OPT_XSHEAR = 121;
    private static final int OPT_YDIM = 122;
    private static final int OPT_YOFFSET = 123;
    private static final int OPT_Z2DIM = 124;
    private static final int OPT_ZDIM = 125;
    private static final int OPT_ZOOM = 126;
    /**
     * Both arrays are sized for indexes 0 to 126, one past OPT_ZOOM. A new option needs a new
     * constant, a larger size here and both entries filled in the static block; otherwise "usage"
     * meets a null slot and throws.
     */
    private static final String[] validCmds = new String[127];
    private static final String[] usages = new String[127];

    static {
        // Entries are placed by constant, not by the order of these statements, so the few that
        // are out of alphabetical order (clm, commit, closest) do not affect matching. Most usage
        // strings are empty, so "usage name" gives an empty result for those options.
        validCmds[OPT_ACLEAR] = "aclear";
        usages[OPT_ACLEAR] = "?0|1?";
        validCmds[OPT_ACTIVE] = "active";
        usages[OPT_ACTIVE] = "?winName?";
        validCmds[OPT_ADIM] = "adim";
        usages[OPT_ADIM] = "?1|2|3...";
        validCmds[OPT_ATTRIBUTES] = "attributes";
        usages[OPT_ATTRIBUTES] = "";
        validCmds[OPT_AXIS] = "axis";
        usages[OPT_AXIS] = "";
        validCmds[OPT_AXISLINE] = "axisline";
        usages[OPT_AXISLINE] = "";
        validCmds[OPT_AXISMODE] = "axismode";
        usages[OPT_AXISMODE] = "";
        validCmds[OPT_AXISCOLOR] = "axiscolor";
        usages[OPT_AXISCOLOR] = "";
        validCmds[OPT_AXISWIDTH] = "axiswidth";
        usages[OPT_AXISWIDTH] = "";
        validCmds[OPT_BGCOLOR] = "bgcolor";
        usages[OPT_BGCOLOR] = "";
        validCmds[OPT_BORDER] = "border";
        usages[OPT_BORDER] = "";
        validCmds[OPT_BOX] = "box";
        usages[OPT_BOX] = "";
        validCmds[OPT_BUSY] = "busy";
        usages[OPT_BUSY] = "";
        validCmds[OPT_CALDELTA] = "caldelta";
        usages[OPT_CALDELTA] = "";
        validCmds[OPT_CENTER] = "center";
        usages[OPT_CENTER] = "";
        validCmds[OPT_CLEAR] = "clear";
        usages[OPT_CLEAR] = "";
        validCmds[OPT_CLM] = "clm";
        usages[OPT_CLM] = "";
        validCmds[OPT_COMMIT] = "commit";
        usages[OPT_COMMIT] = "";
        validCmds[OPT_CLOSEST] = "closest";
        usages[OPT_CLOSEST] = "";
        validCmds[OPT_COPY] = "copy";
        usages[OPT_COPY] = "";
        validCmds[OPT_COPYIMAGE] = "copyimage";
        usages[OPT_COPYIMAGE] = "";
        validCmds[OPT_CROSS1] = "cross1";
        usages[OPT_CROSS1] = "";
        validCmds[OPT_CROSS1X] = "cross1x";
        usages[OPT_CROSS1X] = "";
        validCmds[OPT_CROSS1Y] = "cross1y";
        usages[OPT_CROSS1Y] = "";
        validCmds[OPT_CROSS2] = "cross2";
        usages[OPT_CROSS2] = "";
        validCmds[OPT_CROSS2X] = "cross2x";
        usages[OPT_CROSS2X] = "";
        validCmds[OPT_CROSS2Y] = "cross2y";
        usages[OPT_CROSS2Y] = "";
        validCmds[OPT_CROSSCOLOR] = "crosscolor";
        usages[OPT_CROSSCOLOR] = "";
        validCmds[OPT_CROSSMODE] = "crossmode";
        usages[OPT_CROSSMODE] = "";
        validCmds[OPT_CROSSSYM] = "crosssym";
        usages[OPT_CROSSSYM] = "";
        validCmds[OPT_CROSSHAIR] = "crosshair";
        usages[OPT_CROSSHAIR] = "";
        validCmds[OPT_CROSSSTATE] = "crossstate";
        usages[OPT_CROSSSTATE] = "";
        validCmds[OPT_CURSOR] = "cursor";
        usages[OPT_CURSOR] = "";
        validCmds[OPT_CZOOM] = "czoom";
        usages[OPT_CZOOM] = "";
        validCmds[OPT_DATASET] = "dataset";
        usages[OPT_DATASET] = "";
        validCmds[OPT_DATATITLES] = "datatitles";
        usages[OPT_DATATITLES] = "";
        validCmds[OPT_DCOFFSET] = "dcoffset";
        usages[OPT_DCOFFSET] = "";
        validCmds[OPT_DEFER] = "defer";
        usages[OPT_DEFER] = "";
        validCmds[OPT_DELREGION] = "delregion";
        usages[OPT_DELREGION] = "";
        validCmds[OPT_DELTAOFFSET] = "deltaoffset";
        usages[OPT_DELTAOFFSET] = "";
        validCmds[OPT_DIM] = "dim";
        usages[OPT_DIM] = "";
        validCmds[OPT_DISPEAKS] = "dispeaks";
        usages[OPT_DISPEAKS] = "";
        validCmds[OPT_DISPLAY] = "display";
        usages[OPT_DISPLAY] = "";
        validCmds[OPT_DRAW] = "draw";
        usages[OPT_DRAW] = "";
        validCmds[OPT_DRAWLIST] = "drawlist";
        usages[OPT_DRAWLIST] = "";
        validCmds[OPT_DRAWPEAK] = "drawpeak";
        usages[OPT_DRAWPEAK] = "";
        validCmds[OPT_EDIT] = "edit";
        usages[OPT_EDIT] = "";
        validCmds[OPT_ERASEPEAK] = "erasepeak";
        usages[OPT_ERASEPEAK] = "";
        validCmds[OPT_EXPAND] = "expand";
        usages[OPT_EXPAND] = "";
        validCmds[OPT_EXPORT] = "export";
        usages[OPT_EXPORT] = "";
        validCmds[OPT_EXTRA] = "extra";
        usages[OPT_EXTRA] = "";
        validCmds[OPT_FONT] = "font";
        usages[OPT_FONT] = "";
        validCmds[OPT_FULL] = "full";
        usages[OPT_FULL] = "";
        validCmds[OPT_CONTOURGRAD] = "contourgrad";
        usages[OPT_CONTOURGRAD] = "";
        validCmds[OPT_GRID] = "grid";
        usages[OPT_GRID] = "";
        validCmds[OPT_INBOX] = "inbox";
        usages[OPT_INBOX] = "";
        validCmds[OPT_INTEGRALS] = "integrals";
        usages[OPT_INTEGRALS] = "";
        validCmds[OPT_INTERP] = "interp";
        usages[OPT_INTERP] = "";
        validCmds[OPT_JMODE] = "jmode";
        usages[OPT_JMODE] = "";
        validCmds[OPT_LABEL] = "label";
        usages[OPT_LABEL] = "";
        validCmds[OPT_LINKS] = "links";
        usages[OPT_LINKS] = "";
        validCmds[OPT_LVL] = "lvl";
        usages[OPT_LVL] = "";
        validCmds[OPT_MASKED] = "masked";
        usages[OPT_MASKED] = "";
        validCmds[OPT_MAXVECLEN] = "maxveclen";
        usages[OPT_MAXVECLEN] = "";
        validCmds[OPT_MODE] = "mode";
        usages[OPT_MODE] = "";
        validCmds[OPT_MULTIPLET_LAB_TYPE] = "multiplet_lab_type";
        usages[OPT_MULTIPLET_LAB_TYPE] = "";
        validCmds[OPT_NDIM] = "ndim";
        usages[OPT_NDIM] = "";
        validCmds[OPT_NEAREST] = "nearest";
        usages[OPT_NEAREST] = "";
        validCmds[OPT_NEG] = "neg";
        usages[OPT_NEG] = "";
        validCmds[OPT_NEGCOLOR] = "negcolor";
        usages[OPT_NEGCOLOR] = "";
        validCmds[OPT_NEGWIDTH] = "negwidth";
        usages[OPT_NEGWIDTH] = "";
        validCmds[OPT_NLVLS] = "nlvls";
        usages[OPT_NLVLS] = "";
        validCmds[OPT_OBJECT] = "object";
        usages[OPT_OBJECT] = "";
        validCmds[OPT_OPEN] = "open";
        usages[OPT_OPEN] = "";
        validCmds[OPT_PASTE] = "paste";
        usages[OPT_PASTE] = "";
        validCmds[OPT_PEAK_COL_OFF] = "peak_col_off";
        usages[OPT_PEAK_COL_OFF] = "";
        validCmds[OPT_PEAK_COL_ON] = "peak_col_on";
        usages[OPT_PEAK_COL_ON] = "";
        validCmds[OPT_PEAK_COL_TYPE] = "peak_col_type";
        usages[OPT_PEAK_COL_TYPE] = "";
        validCmds[OPT_PEAK_DIS_TYPE] = "peak_dis_type";
        usages[OPT_PEAK_DIS_TYPE] = "";
        validCmds[OPT_PEAK_LAB_TYPE] = "peak_lab_type";
        usages[OPT_PEAK_LAB_TYPE] = "";
        validCmds[OPT_PEAK_TYPES] = "peak_types";
        usages[OPT_PEAK_TYPES] = "";
        validCmds[OPT_PEAK_TREE] = "peak_tree";
        usages[OPT_PEAK_TREE] = "";
        validCmds[OPT_PEAK_OFF] = "peak_off";
        usages[OPT_PEAK_OFF] = "";
        validCmds[OPT_PEAKATTRIBUTES] = "peakattributes";
        usages[OPT_PEAKATTRIBUTES] = "";
        validCmds[OPT_PEAKLIST] = "peaklist";
        usages[OPT_PEAKLIST] = "";
        validCmds[OPT_PICK] = "pick";
        usages[OPT_PICK] = "";
        validCmds[OPT_PIX2PPM] = "pix2ppm";
        usages[OPT_PIX2PPM] = "";
        validCmds[OPT_PLOT] = "plot";
        usages[OPT_PLOT] = "";
        validCmds[OPT_POS] = "pos";
        usages[OPT_POS] = "";
        validCmds[OPT_POSCOLOR] = "poscolor";
        usages[OPT_POSCOLOR] = "";
        validCmds[OPT_POSWIDTH] = "poswidth";
        usages[OPT_POSWIDTH] = "";
        validCmds[OPT_PPM] = "ppm";
        usages[OPT_PPM] = "";
        validCmds[OPT_PPMMAX] = "ppmmax";
        usages[OPT_PPMMAX] = "";
        validCmds[OPT_PREVIOUS] = "previous";
        usages[OPT_PREVIOUS] = "";
        validCmds[OPT_PT] = "pt";
        usages[OPT_PT] = "";
        validCmds[OPT_REFRESHCROSSHAIRS] = "refreshcrosshairs";
        usages[OPT_REFRESHCROSSHAIRS] = "";
        validCmds[OPT_REGION] = "region";
        usages[OPT_REGION] = "";
        validCmds[OPT_REGIONCOLOR] = "regioncolor";
        usages[OPT_REGIONCOLOR] = "";
        validCmds[OPT_REPFILE] = "repfile";
        usages[OPT_REPFILE] = "";
        validCmds[OPT_SCALE1D] = "scale1d";
        usages[OPT_SCALE1D] = "";
        validCmds[OPT_SCROLLER] = "scroller";
        usages[OPT_SCROLLER] = "";
        validCmds[OPT_SEARCH] = "search";
        usages[OPT_SEARCH] = "";
        validCmds[OPT_SELECTMULTIPLET] = "selectmultiplet";
        usages[OPT_SELECTMULTIPLET] = "";
        validCmds[OPT_SELECTPEAK] = "selectpeak";
        usages[OPT_SELECTPEAK] = "";
        validCmds[OPT_SELECTDATASET] = "selectdataset";
        usages[OPT_SELECTDATASET] = "";
        validCmds[OPT_SHIFT] = "shift";
        usages[OPT_SHIFT] = "";
        validCmds[OPT_SHOW] = "show";
        usages[OPT_SHOW] = "";
        validCmds[OPT_SHOWPEAKS] = "showpeaks";
        usages[OPT_SHOWPEAKS] = "";
        validCmds[OPT_SLICE] = "slice";
        usages[OPT_SLICE] = "";
        validCmds[OPT_STATE] = "state";
        usages[OPT_STATE] = "";
        validCmds[OPT_STOP] = "stop";
        usages[OPT_STOP] = "";
        validCmds[OPT_SVG] = "svg";
        usages[OPT_SVG] = "";
        validCmds[OPT_THUMBNAIL] = "thumbnail";
        usages[OPT_THUMBNAIL] = "";
        validCmds[OPT_TICDELTA] = "ticdelta";
        usages[OPT_TICDELTA] = "";
        validCmds[OPT_TITLE] = "title";
        usages[OPT_TITLE] = "";
        validCmds[OPT_THREAD] = "thread";
        usages[OPT_THREAD] = "";
        validCmds[OPT_TRANSFORMER] = "transformer";
        usages[OPT_TRANSFORMER] = "";
        validCmds[OPT_WAIT] = "wait";
        usages[OPT_WAIT] = "";
        validCmds[OPT_WINPEAK] = "winpeak";
        usages[OPT_WINPEAK] = "";
        validCmds[OPT_XDIM] = "xdim";
        usages[OPT_XDIM] = "";
        validCmds[OPT_XOFFSET] = "xoffset";
        usages[OPT_XOFFSET] = "";
        validCmds[OPT_XSHEAR] = "xshear";
        usages[OPT_XSHEAR] = "";
        validCmds[OPT_YDIM] = "ydim";
        usages[OPT_YDIM] = "";
        validCmds[OPT_YOFFSET] = "yoffset";
        usages[OPT_YOFFSET] = "";
        validCmds[OPT_Z2DIM] = "z2dim";
        usages[OPT_Z2DIM] = "";
        validCmds[OPT_ZDIM] = "zdim";
        usages[OPT_ZDIM] = "";
        validCmds[OPT_ZOOM] = "zoom";
        usages[OPT_ZOOM] = "";
    }
    /**
     * X and Y are 0 and 1 and are used in two senses: as an axis index, as in center where Y picks
     * the vertical axis, and as the low or high end of a view range, as in pt where X picks end 0
     * and Y end 1.
     */
    private static final int X = 0;
    private static final int Y = 1;
    /**
     * Static, so "defer" given to any widget command turns off the end-of-call attribute panel
     * refresh for every widget command until it is set back to false.
     */
    private static boolean deferMode = false;
    /**
     * Set on every call except "usage". PPMSet, the one non-static helper, reads it through
     * SpectrumWidgetCmd.this to pass to userView, to report background errors and to queue the
     * panel refresh.
     */
    Interp interp = null;
    /**
     * Scratch holder for the two maximum-limit values fetched by ppmmax and by the scroller hit
     * test; its content matters only within the call that filled it.
     */
    double[] dArray;
    /**
     * Maps each registered command name to its shape; specParCmd and removeSpecParCmd keep it in
     * step with the commands created in and deleted from the interpreter.
     */
    static HashMap<String, SpectrumShape> specMap = new HashMap<String, SpectrumShape>();

    /**
     * Registering a name already in use replaces its map entry and creates a fresh command object
     * under that name, so the newest shape is the one the name reaches.
     */
    public static void specParCmd(Interp interp, String specParName, SpectrumShape specShape) {

        specMap.put(specParName, specShape);
        interp.createCommand(specParName, new SpectrumWidgetCmd());
    }

    /**
     * The map entry goes first, so once the command is deleted nothing refers to the shape by that
     * name, and getShape returns null for it.
     */
    public static void removeSpecParCmd(Interp interp, String specParName) {
        specMap.remove(specParName);
        interp.deleteCommand(specParName);
    }

    /**
     * Returns null for names never registered or already removed; cmdProc2 turns that into a "No
     * active spectrum" error.
     */
    public static SpectrumShape getShape(String name) {
        return specMap.get(name);
    }

    /**
     * Returns the option index of argv[1], matched after lowercasing just as in cmdProc2, or -1
     * when TclIndex.get throws. argv needs at least two elements, since argv[1] is read before any
     * check.
     */
    public int hasCmd(Interp interp, TclObject[] argv) {
        int opt = -1;
        TclObject lcSubCommand = TclString.newInstance(argv[1].toString().toLowerCase());
        try {
            opt = TclIndex.get(interp, lcSubCommand, validCmds, "option", 0);
        } catch (TclException tclE) {
            opt = -1;
        }
        return opt;
    }

    /**
     * cmdProc wrapper
     * Enable proper Tcl propagation of errors that would normall be Java Runtime exceptions to Tcl.
     */
    public void cmdProc(Interp interp, TclObject argv[])
            throws TclException {
        try {
            cmdProc2(interp, argv);
            return;
        } catch (TclException tclE) {
            // TclExceptions, including the argument-count errors raised by cmdProc2 and its
            // helpers, pass through unchanged so their messages reach Tcl as written.
            throw tclE;
        } catch (Exception e) {
            // Any other exception, such as a TclRuntimeError (unchecked) or a
            // NullPointerException, is printed with its stack trace and rethrown as a TclException
            // naming the command and subcommand. argv[1] exists here, because a call with fewer
            // than two words fails with a TclException before any other code runs.
            e.printStackTrace();
            throw new TclException(interp, argv[0] + " " + argv[1] + " " + e.getMessage());
        }
    }

    /**
     * Process the spectrum widget commands
     */
    public void cmdProc2(Interp interp, TclObject[] argv)
            throws TclException {
        boolean gotDefaults = false;
        // The command word and a subcommand are the minimum; the error quotes the expected pattern
        // after argv[0].
        if (argv.length < 2) {
            throw new TclNumArgsException(interp, 1, argv, "option arg ?arg ...?");
        }
        // Dispatch uses the lowercased name, so "ZOOM" and "zoom" select the same option. The
        // "usage" test just below compares the word as typed, so only the lowercase spelling
        // selects it.
        TclObject lcSubCommand = TclString.newInstance(argv[1].toString().toLowerCase());
        // Answered before any shape lookup, so "usage" works when no spectrum is registered or
        // active; with no further word it returns every option name as a Tcl list.
        if (argv[1].toString().equals("usage")) {
            if (argv.length == 2) {
                TclObject list = TclList.newInstance();
                for (int i = 0; i < validCmds.length; i++) {
                    // A null slot means a constant whose name was never set in the static block;
                    // this is reported as a runtime error rather than producing a list with a gap.
                    if (validCmds[i] == null) {
                        throw new TclRuntimeError("null validCmds item at index " + i);
                    }
                    TclList.append(interp, list, TclString.newInstance(validCmds[i]));
                }
                interp.setResult(list);
            } else {
                // The option name after "usage" is matched as typed, not lowercased as in normal
                // dispatch, and the result is the usage string stored in the matching slot.
                int opt = TclIndex.get(interp, argv[2], validCmds, "option", 0);
                interp.setResult(usages[opt]);
            }
            return;
        } else {
            // Stored only on this path, so a "usage" call leaves the interpreter of the previous
            // call in the field.
            this.interp = interp;
        }
        // Flag 0 lets a unique abbreviation match, as in Tcl; an unknown or ambiguous name makes
        // TclIndex.get throw a TclException that lists the valid options.
        int opt = TclIndex.get(interp, lcSubCommand, validCmds, "option", 0);
        // "open" lists the windows known to SpectrumParameters and needs no shape, so it returns
        // before the shape lookup and before the -dataset and -peaklist scan.
        if (opt == OPT_OPEN) {
            interp.setResult(SpectrumParameters.listWindows());
            return;
        }
        // iArg becomes the argument offset for options that take "-dataset name". With the flag at
        // position 2 the name sits at 3 and a value at 4, so "cmd clm -dataset d1 0.5" has five
        // words, passes the 3 + iArg test and reads the value from argv[2 + iArg]. Without the
        // flag the offset is 0 and datasetName stays null.
        int iArg = NvUtil.getArg(interp, argv, "-dataset"); // if single dataset is specified, get it
        String datasetName = null;
        if (iArg < 0) {
            iArg = 0;
            datasetName = null;
        } else {
            // The flag must be followed by a name; as the last word it is an argument-count error.
            if (iArg >= argv.length - 1) {
                throw new TclNumArgsException(interp, iArg + 1, argv, " datasetName");
            }
            datasetName = argv[iArg + 1].toString();
        }
        String peakListName = null; // if single peaklist is specified, get it
        // -peaklist is looked for only when -dataset is absent, so the two flags are not combined,
        // and iArg then holds the position of -peaklist with the same value layout: "cmd
        // peak_col_on -peaklist pl red" reads red from argv[4].
        if (iArg == 0) {
            iArg = NvUtil.getArg(interp, argv, "-peaklist");
            if (iArg < 0) {
                iArg = 0;
                peakListName = null;
            } else {
                if (iArg >= argv.length - 1) {
                    throw new TclNumArgsException(interp, iArg + 1, argv, " peakListName");
                }
                peakListName = argv[iArg + 1].toString();
            }

        }

        SpectrumParameters specPar = null;
        SpectrumShape specShape = null;
        // Names registered through specParCmd are looked up in specMap; names beginning with "nv_"
        // act on whichever graph LinkedGraphs reports as active, whatever shape they were
        // registered with.
        if (!argv[0].toString().startsWith("nv_")) {
            specShape = getShape(argv[0].toString());
        } else {
            Object activeObject = LinkedGraphs.getActiveGraph();
            // When the active graph is not a SpectrumShape the call prints a message and returns
            // normally, so the Tcl caller sees no error and the result is left untouched.
            if (!(activeObject instanceof SpectrumShape)) {
                System.out.println("active graph not SpectrumShape");
                return;
            } else {
                specShape = (SpectrumShape) activeObject;
            }
        }
        // Only the specMap path can reach here with null, for a name that is not registered or was
        // removed.
        if (specShape == null) {
            throw new TclException(interp, argv[0] + "  " + argv[1] + ": No active spectrum");
        }
        specPar = specShape.specPar;
        // Cases set updateSpecAttr when a setting shown in the attribute panel changed and
        // syncSpectra when the visible region moved; both are read once after the switch, and a
        // case that returns early skips that step.
        boolean updateSpecAttr = false;
        boolean syncSpectra = false;

        switch (opt) {
            case OPT_ACLEAR:
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                // The pattern used by most options: a value, when given, is stored first, and the
                // result is always the setting read back afterwards, so a bare call is a query.
                if (argv.length == 3) {
                    specPar.setAutoClear(TclBoolean.get(interp, argv[2]));
                }
                interp.setResult(specPar.getAutoClear());
                break;
            case OPT_ADIM:
            case OPT_Z2DIM:
                // Dimensions are 0-based inside SpectrumParameters and 1-based in Tcl: an internal
                // 2 is reported as 3, and "adim 4" stores 3. z2dim is an alias that also works on
                // display axis 3, and the panel refresh is requested only when the new number
                // differs from the current one.
                int dim = specPar.dim(3, null) + 1;
                if (argv.length == 3) {
                    int dimNew = TclInteger.get(interp, argv[2]);
                    if (dim != dimNew) {
                        specPar.dim(3, dimNew - 1, null);
                        dim = specPar.dim(3, null) + 1;
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(dim);
                break;
            case OPT_ATTRIBUTES:
                break;
            case OPT_AXIS:
                if ((argv.length != 3) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ? drawAxis1 drawAxis2 ?");
                }
                // getAxis accepts a standard axis name or one of the graph's current axis labels;
                // a name matching neither is an error.
                int iAxis = getAxis(specPar, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[2].toString());
                }
                // A known axis beyond the drawAxis table gives an empty result and no error, and
                // returns before the end-of-call refresh.
                if (iAxis >= specPar.graphPar.drawAxis.length) {
                    interp.resetResult();
                    return;
                }
                if (argv.length == 5) {
                    // Each axis has two flags, set from two Tcl booleans in order; the result is
                    // both flags as "true false" style words separated by a space.
                    specPar.graphPar.drawAxis[iAxis][0] = TclBoolean.get(interp, argv[3]);
                    specPar.graphPar.drawAxis[iAxis][1] = TclBoolean.get(interp, argv[4]);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.graphPar.drawAxis[iAxis][0] + " " + specPar.graphPar.drawAxis[iAxis][1]);
                break;
            case OPT_AXISLINE:
                if ((argv.length != 3) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ? drawAxisLine1 drawAxisLine2 ?");
                }
                iAxis = getAxis(specPar, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[2].toString());
                }
                if (iAxis >= specPar.graphPar.drawAxisLine.length) {
                    interp.resetResult();
                    return;
                }
                if (argv.length == 5) {
                    specPar.graphPar.drawAxisLine[iAxis][0] = TclBoolean.get(interp, argv[3]);
                    specPar.graphPar.drawAxisLine[iAxis][1] = TclBoolean.get(interp, argv[4]);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.graphPar.drawAxisLine[iAxis][0] + " " + specPar.graphPar.drawAxisLine[iAxis][1]);
                break;
            case OPT_AXISMODE:
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?mode?");
                }
                if (argv.length == 3) {
                    // An unrecognised mode name is rejected before anything is marked changed;
                    // labels are rebuilt only after a successful change.
                    if (!specPar.setAxisModeByName(argv[2].toString())) {
                        throw new TclException(interp, "Invalid specPar axis mode \""
                                + argv[2].toString() + "\"");
                    }
                    updateSpecAttr = true;
                    specPar.updateLabels();
                }
                interp.setResult(specPar.getAxisModeName());
                break;
            case OPT_AXISCOLOR:
                Color color;
                double width;
                // axiscolor and axiswidth read their value at the -dataset/-peaklist offset
                // although the setting is not per dataset, and they leave updateSpecAttr false, so
                // the attribute panel is not refreshed for them.
                if (argv.length == 3 + iArg) {
                    color = SwankUtil.getColor(interp, argv[2 + iArg]);
                    specPar.graphPar.axisColor = color;
                    updateSpecAttr = false;
                }
                color = specPar.graphPar.axisColor;
                interp.setResult(SwankUtil.parseColor(color));
                break;
            case OPT_AXISWIDTH:
                if (argv.length == 3 + iArg) {
                    width = TclDouble.get(interp, argv[2 + iArg]);
                    specPar.graphPar.axisWidth = width;
                    updateSpecAttr = false;
                }
                interp.setResult(specPar.graphPar.axisWidth);
                break;
            case OPT_BGCOLOR:

                if (argv.length == 3 + iArg) {
                    color = SwankUtil.getColor(interp, argv[2 + iArg]);
                    // The colour is stored both as the bgcolor setting and as the component
                    // background; the result is read from the background.
                    specPar.setBgcolor(color);
                    specPar.setBackground(color);
                    updateSpecAttr = true;
                }
                color = specPar.getBackground();
                interp.setResult(SwankUtil.parseColor(color));
                break;
            case OPT_BORDER:
                if ((argv.length != 3) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ? border1 border2 ?");
                }
                iAxis = getAxis(specPar, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[2].toString());
                }
                if (iAxis >= specPar.viewPar.border.length) {
                    interp.resetResult();
                    return;
                }
                if (argv.length == 5) {
                    // Borders are integers, two per axis, with the same empty-result rule for axes
                    // beyond the table as axis and axisline.
                    specPar.viewPar.border[iAxis][0] = TclInteger.get(interp, argv[3]);
                    specPar.viewPar.border[iAxis][1] = TclInteger.get(interp, argv[4]);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.viewPar.border[iAxis][0] + " " + specPar.viewPar.border[iAxis][1]);
                break;
            case OPT_BUSY:
                interp.setResult(specPar.busy());
                break;
            case OPT_CALDELTA:
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?caldelta?");
                }
                if (argv.length == 3) {
                    specPar.setCalDelta(TclInteger.get(interp, argv[2]));
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.getCalDelta());
                break;
            case OPT_CENTER:
                if ((argv.length < 2) || (argv.length > 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "? xPPM ?  yPPM ?");
                }

                // With one word x is read and y stays 0.0; with two words both are read; with none
                // both come from the display.
                double x, y = 0.0;
                if (argv.length == 3) {
                    x = TclDouble.get(interp, argv[2]);
                } else if (argv.length == 4) {
                    x = TclDouble.get(interp, argv[2]);
                    y = TclDouble.get(interp, argv[3]);
                } else {
                    // With no coordinates the centre is crosshair 0's x position, and y is its y
                    // position in 2D mode or, in 1D mode, the middle of the vertical user range:
                    // limits 0 and 10 give y = 5.
                    x = specPar.graph.getCrossHairPos(0, 0);
                    if (specPar.viewPar.mode2D) {
                        y = specPar.graph.getCrossHairPos(0, 1);
                    } else {
                        y = (specPar.getUserCoord(Y, 0) + specPar.getUserCoord(Y, 1)) / 2.0;
                    }
                }

                // Moving the view changes the visible region, so both the panel refresh and a sync
                // draw of other spectra are requested, and the shape is committed at once.
                specPar.move(x, y);
                updateSpecAttr = true;
                syncSpectra = true;
                specShape.commit();
                break;
            case OPT_CLM:
                // The value is read for the named dataset, or with a null name when no -dataset
                // flag was given; it is written only when different and then read back, so the
                // result is what clm reports after the change.
                double clm = specPar.clm(datasetName);
                if (argv.length == (3 + iArg)) {
                    double clmNew = TclDouble.get(interp, argv[2 + iArg]);
                    if (clm != clmNew) {
                        specPar.clm(clmNew, datasetName);
                        clm = specPar.clm(datasetName);
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(clm);
                break;
            case OPT_COMMIT:
                specShape.commit();
                break;
            case OPT_COPY:

                break;
            case OPT_COPYIMAGE:
                Toolkit kit;
                Clipboard clipboard;
                // copyimage: the Tcl proc ::spectrum::getCopy supplies a string that is passed
                // with the shape's component to VectorGraphicsTransferable, and that transferable
                // goes on the system clipboard with no owner, so no lost-ownership callback is
                // registered.
                kit = Toolkit.getDefaultToolkit();
                clipboard = kit.getSystemClipboard();

                Transferable transferable = null;

                // If the proc is missing or fails, interp.eval throws and nothing is placed on the
                // clipboard.
                interp.eval("::spectrum::getCopy");
                String copyString = interp.getResult().toString();

                transferable = new VectorGraphicsTransferable(specShape.getComponent(), true, copyString);

                if (transferable != null) {
                    clipboard.setContents(transferable, null);

                    updateSpecAttr = false;
                    // The result is reset so the string returned by ::spectrum::getCopy is not
                    // left as this command's result.
                    interp.resetResult();
                } else {
                    throw new TclException(interp, "Couldn't get trasferable");
                }

                break;
            case OPT_CLOSEST:
                break;
            case OPT_CLEAR:
                break;
            case OPT_CROSS1:
            case OPT_CROSS1X:
            case OPT_CROSS1Y:
            case OPT_CROSS2:
            case OPT_CROSS2X:
            case OPT_CROSS2Y:
                // All six crosshair options share DrawCrossHair2, which uses opt to choose the
                // crosshair and whether x, y or both are read or set, and which sets the result
                // itself.
                DrawCrossHair2 drawCrossHair2 = new DrawCrossHair2();
                drawCrossHair2.exec(interp, specPar, argv, opt);
                updateSpecAttr = false;
                break;
            case OPT_CROSSCOLOR:
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "1|2 ? color ?");
                }
                // Crosshairs are numbered 1 and 2 in Tcl and from 0 in the graph.
                int iCross = TclInteger.get(interp, argv[2]) - 1;
                if (argv.length == 4) {
                    specPar.graph.setCrossHairColor(iCross, SwankUtil.getColor(interp, argv[3]));
                }
                interp.setResult(SwankUtil.parseColor(specPar.graph.getCrossHairColor(iCross)));
                updateSpecAttr = false;
                break;
            case OPT_CROSSMODE:
                if ((argv.length != 4) && (argv.length != 5)) {
                    throw new TclNumArgsException(interp, 2, argv, "1|2 x|y ? xyMode ?");
                }
                iCross = TclInteger.get(interp, argv[2]) - 1;
                // The axis must be exactly "x" or "y"; it is checked before any value is parsed,
                // so a bad axis changes nothing.
                if (!argv[3].toString().equals("x") && !argv[3].toString().equals("y")) {
                    throw new TclException(interp, "Invalid axis \"" + argv[3].toString() + "\" for crosshair mode");
                }
                if (argv.length == 5) {
                    boolean newCrossMode = TclBoolean.get(interp, argv[4]);
                    specPar.graph.setCrossHairMode(iCross, argv[3].toString(), newCrossMode);
                }
                interp.setResult(specPar.graph.getCrossHairMode(iCross, argv[3].toString()));
                updateSpecAttr = false;
                break;
            case OPT_CROSSSYM:
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "symOn ?");
                }
                if (argv.length == 3) {
                    boolean newCrossMode = TclBoolean.get(interp, argv[2]);
                    specPar.graph.setCrossHairSym(newCrossMode);
                }
                interp.setResult(specPar.graph.getCrossHairSym());
                updateSpecAttr = false;
                break;
            case OPT_CROSSHAIR: // sets crosshair x y
                // crosshair takes pixel coordinates and a mode; DrawCrossHairPix parses the words
                // and sets a four-entry result.
                new DrawCrossHairPix().exec(interp, specShape, specPar, argv, opt);

                updateSpecAttr = false;
                break;
            case OPT_CROSSSTATE:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "positions | (all off) |  (1|2 x|y)");
                }
                // "all off" turns every crosshair off; "all" followed by any other word is
                // accepted but does nothing and sets no result.
                if (argv[2].toString().equals("all")) {
                    if (argv.length != 4) {
                        throw new TclNumArgsException(interp, 2, argv, "all off");
                    }
                    if (argv[3].toString().equals("off")) {
                        specPar.graph.allCrossHairsOff();
                    }
                } else if (argv[2].toString().startsWith("pos")) {
                    // Any word beginning with "pos" asks for the six-entry list built by
                    // CrossHairPosition; entries for crosshair axes that are off become empty
                    // strings, the rest are formatted by Format.format4.
                    Double[] positions = new CrossHairPosition().exec(specPar);
                    TclObject posList = TclList.newInstance();
                    for (Double position : positions) {
                        if (position != null) {
                            TclList.append(interp, posList, TclString.newInstance(Format.format4(position.doubleValue())));
                        } else {
                            TclList.append(interp, posList, TclString.newInstance(""));
                        }
                    }
                    interp.setResult(posList);
                } else {
                    if (argv.length != 4) {
                        throw new TclNumArgsException(interp, 2, argv, "1|2 x|y");
                    }
                    // Otherwise the words are a 1-based crosshair number and an axis, and the
                    // result is whether that axis of that crosshair is on.
                    iCross = TclInteger.get(interp, argv[2]) - 1;
                    int xyAxis = 0;
                    if (argv[3].toString().equals("x")) {
                        xyAxis = 0;
                    } else if (argv[3].toString().equals("y")) {
                        xyAxis = 1;
                    } else {
                        throw new TclException(interp, "Invalid axis \"" + argv[3].toString() + "\" for crosshair mode");
                    }
                    boolean state = new CrossHairState().exec(specPar, iCross, xyAxis);
                    interp.setResult(state);
                }
                updateSpecAttr = false;
                break;
            case OPT_CURSOR:
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?cursor?");
                }
                if (argv.length == 3) {
                    Cursor cursor = SwankUtil.getCursor(interp, argv[2]);
                    // Before the new cursor is set, all crosshairs are switched off and
                    // drawSpectrum runs with peaksOnly true, which calls drawSpecPeaks rather than
                    // drawSpec2.
                    specPar.graph.allCrossHairsOff();
                    drawSpectrum(specPar, true);
                    specPar.setCursor(cursor);
                    updateSpecAttr = true;
                }
                interp.setResult(SwankUtil.parseCursor(specPar.getCursor()));
                break;
            case OPT_DATASET: {
                updateSpecAttr = false;
                // With names given, the shown datasets are made to match them; the result is
                // always the file names of the DataGenerator objects left in spectrumObjects, in
                // list order, so a bare call is a query.
                boolean shuffleOrder = false;
                if (argv.length > 2) {
                    boolean keep = false;
                    boolean[] present = new boolean[argv.length - 2];
                    int nCurrent = 0;
                    // nCurrent counts the datasets already shown. When it equals the number of
                    // names given, the call may be a pure reordering, and it stays one only if
                    // every shown dataset is named.
                    for (int i = specPar.spectrumObjects.size() - 1; i >= 0; i--) {
                        Object object = specPar.spectrumObjects.get(i);
                        if (object instanceof DataGenerator) {
                            nCurrent++;
                        }
                    }
                    if (nCurrent == present.length) {
                        shuffleOrder = true;
                    }

                    for (int j = 0; j < present.length; j++) {
                        present[j] = false;
                    }
                    FileDataGenerator[] newOrder = new FileDataGenerator[present.length];
                    // The scan runs from the end so that remove(i) never shifts an element not yet
                    // visited. A shown dataset whose fileName equals a name is kept and recorded
                    // in newOrder at that name's position; any other is removed and rules out a
                    // pure reorder.
                    for (int i = specPar.spectrumObjects.size() - 1; i >= 0; i--) {
                        keep = false;
                        Object object = specPar.spectrumObjects.get(i);
                        if (object instanceof DataGenerator) {
                            for (int j = 2; j < argv.length; j++) {
                                // The cast requires every DataGenerator in spectrumObjects to be a
                                // FileDataGenerator; another kind would raise a
                                // ClassCastException, which cmdProc reports as a Tcl error.
                                if (argv[j].toString().equals(((FileDataGenerator) object).fileName)) {
                                    keep = true;
                                    present[j - 2] = true;
                                    newOrder[j - 2] = (FileDataGenerator) object;
                                    break;
                                }
                            }
                            if (!keep) {
                                shuffleOrder = false;
                                specPar.spectrumObjects.remove(i);
                            }
                        }
                    }
                    // For a pure reorder the kept datasets are written into slots 0 to n-1 in the
                    // order the names were given, so this needs the datasets to fill the first n
                    // slots of spectrumObjects. Example: shown a, b and names "b a" give newOrder
                    // {b, a}, and slots 0 and 1 become b then a.
                    if (shuffleOrder) {
                        int iPos = 0;
                        for (FileDataGenerator fGen : newOrder) {
                            specPar.spectrumObjects.set(iPos++, fGen);
                        }
                    } else {
                        // Otherwise each name not yet shown is added once: a later repeat of a
                        // name is marked present, so "c c" adds c for its first occurrence only,
                        // and blank names are skipped.
                        for (int i = 2; i < argv.length; i++) {
                            for (int j = i + 1; j < argv.length; j++) {
                                if (argv[i].toString().trim().equals(argv[j].toString().trim())) {
                                    present[j - 2] = true;
                                }
                            }
                            if (!present[i - 2] && (argv[i].toString().trim().length() > 0)) {
                                // A name Dataset.getFile cannot find is skipped without error. The
                                // axis mode follows the dataset being added: "ppm" when it has no
                                // vecMat or vecMat.freqDomain is true, "pt" otherwise, so the last
                                // dataset added decides the mode.
                                Dataset theFile = Dataset.getFile(argv[i].toString());
                                if (theFile != null) {
                                    if ((theFile.vecMat == null) || theFile.vecMat.freqDomain) {
                                        specPar.setAxisModeByName("ppm");
                                    } else {
                                        specPar.setAxisModeByName("pt");
                                    }
                                    FileDataGenerator fileData = new FileDataGenerator(theFile);
                                    specPar.addObject(fileData);
                                    updateSpecAttr = true;
                                }
                            }
                        }
                    }
                }
                TclObject list = TclList.newInstance();
                for (Object object : specPar.spectrumObjects) {
                    if (object instanceof DataGenerator) {
                        TclList.append(interp, list, TclString.newInstance(((FileDataGenerator) object).fileName));
                    }
                }
                interp.setResult(list);
                break;
            }
            case OPT_DATATITLES:
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    // datatitles, dcoffset, refreshcrosshairs and links change view flags without
                    // requesting a panel refresh.
                    specPar.viewPar.drawTitles = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(specPar.viewPar.drawTitles);
                break;
            case OPT_DCOFFSET:
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    specPar.viewPar.dcOffset = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(specPar.viewPar.dcOffset);
                break;
            case OPT_DEFER:
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    // The static deferMode applies to every widget command; while it is true the
                    // end-of-call refresh is skipped for all of them, even for changes that asked
                    // for it.
                    deferMode = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(deferMode);
                break;
            case OPT_DELTAOFFSET:
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?delta?");
                }
                if (argv.length == 3) {
                    // The offset is stored as given and the panel refresh requested; the result is
                    // the stored value.
                    specPar.viewPar.deltaOffset = TclDouble.get(interp, argv[2]);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.viewPar.deltaOffset);
                break;
            case OPT_NDIM:
                // ndim reports for the named dataset or, without -dataset, with a null name.
                interp.setResult(specPar.ndim(datasetName));
                break;
            case OPT_DIM:
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?displayDim");
                }
                if (argv.length == 3) {
                    // getStringPars matches the word against SpectrumParameters.disDimTypes, and
                    // its index picks one of four layouts: 2 is a plain 2D view, 1 a rotated 1D
                    // view, 0 an unrotated 1D view, and any other index a stacked 2D view with
                    // disDim 3.
                    int i = NvUtil.getStringPars(SpectrumParameters.disDimTypes, argv[2].toString(), 3);
                    if (i == -1) {
                        throw new TclException(interp, "Invalid displayDim: " + argv[2].toString());
                    }
                    if (i == 2) {
                        specPar.viewPar.mode2D = true;
                        specPar.viewPar.stackMode = false;
                        specPar.viewPar.rotated = false;
                        specPar.viewPar.disDim = 2;
                    } else if (i == 1) {
                        specPar.viewPar.mode2D = false;
                        specPar.viewPar.stackMode = false;
                        specPar.viewPar.rotated = true;
                        specPar.viewPar.disDim = 0;
                    } else if (i == 0) {
                        specPar.viewPar.mode2D = false;
                        specPar.viewPar.stackMode = false;
                        specPar.viewPar.rotated = false;
                        specPar.viewPar.disDim = 0;
                    } else {
                        specPar.viewPar.mode2D = true;
                        specPar.viewPar.stackMode = true;
                        specPar.viewPar.rotated = false;
                        specPar.viewPar.disDim = 3;
                    }
                    updateSpecAttr = true;
                }
                // The result is built from the flags rather than from the table, so it is "Stack",
                // "2D", "1Dy" or "1Dx" whatever word was used to set it.
                if (specPar.viewPar.mode2D) {
                    if (specPar.viewPar.stackMode) {
                        interp.setResult("Stack");
                    } else {
                        interp.setResult("2D");
                    }
                } else if (specPar.viewPar.rotated) {
                    interp.setResult("1Dy");
                } else {
                    interp.setResult("1Dx");
                }
                break;
            case OPT_EXTRA:
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ?extra?");
                }
                iAxis = getAxis(specPar, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[2].toString());
                }
                // An axis beyond the extra table gives an empty result; a value is stored as an
                // integer per axis.
                if (iAxis >= specPar.viewPar.extra.length) {
                    interp.resetResult();
                    return;
                }
                if (argv.length == 4) {
                    specPar.viewPar.extra[iAxis] = TclInteger.get(interp, argv[3]);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.viewPar.extra[iAxis]);
                break;
            case OPT_FONT:
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "object ? font ?");
                }

                // font stays null when only queried; the chosen object's stored font is then
                // returned, or an empty result if it has none.
                Font font = null;
                if (argv.length == 4) {
                    font = SwankUtil.getFont(interp, argv[3]);
                    updateSpecAttr = false;
                }

                // Only "peaks", "axes" and "coords" are accepted, mapping to peakFont, labelFont
                // and coordFont; any other word is an error even when no font was given, and a
                // font change does not request a panel refresh.
                if (argv[2].toString().equals("peaks")) {
                    if (font != null) {
                        specPar.fontPar.peakFont = font;
                    }
                    font = specPar.fontPar.peakFont;
                } // end peaks font
                else if (argv[2].toString().equals("axes")) {
                    if (font != null) {
                        specPar.fontPar.labelFont = font;
                    }
                    font = specPar.fontPar.labelFont;
                } // End axes font
                else if (argv[2].toString().equals("coords")) {
                    if (font != null) {
                        specPar.fontPar.coordFont = font;
                    }
                    font = specPar.fontPar.coordFont;
                } // end coords font
                else {
                    throw new TclException(interp, "object must be peaks, axes or coords");
                }

                if (font == null) {
                    interp.setResult("");
                } else {
                    interp.setResult(SwankUtil.parseFont(font));
                }

// end font option
                break;
            case OPT_FULL:
                // full calls specPar.full(), then requests the panel refresh and a sync draw and
                // commits the shape, like the other options that move the view.
                specPar.full();
                updateSpecAttr = true;
                syncSpectra = true;
                specShape.commit();
                break;
            case OPT_CONTOURGRAD:
                if (argv.length == 3) {
                    // contourgrad and grid each take one boolean; the panel refresh is requested
                    // only when a value is given.
                    specPar.colorPar.contourGrad = TclBoolean.get(interp, argv[2]);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.colorPar.contourGrad);
                break;
            case OPT_GRID:
                if (argv.length == 3) {
                    specPar.graphPar.gridOn = TclBoolean.get(interp, argv[2]);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.graphPar.gridOn);
                break;
            case OPT_INTEGRALS:
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 1, argv, "state|scale|offset ?value?");
                }
                String mode = argv[2].toString();
                // A new Integrals object is used for each call. Every exec form runs run(), which
                // copies all five integral settings back into the object, so the getters return
                // stored values rather than the field defaults.
                Integrals integrals = new Integrals();
                // Besides the modes named in the usage text, "color" and "norm" are accepted; with
                // no value each mode only reads the current settings through exec(specPar). An
                // unknown mode sets no result and raises no error.
                if (mode.equals("state")) {
                    boolean state = false;
                    if (argv.length == 4) {
                        state = TclBoolean.get(interp, argv[3]);
                        integrals.exec(specPar, state);
                    } else {
                        integrals.exec(specPar);
                    }
                    state = integrals.getState();
                    interp.setResult(state);
                } else if (mode.equals("color")) {
                    Color intColor = Color.RED;
                    if (argv.length == 4) {
                        color = SwankUtil.getColor(interp, argv[3]);
                        integrals.exec(specPar, color);
                    } else {
                        integrals.exec(specPar);
                    }
                    intColor = integrals.getColor();
                    interp.setResult(SwankUtil.parseColor(intColor));
                } else if (mode.equals("scale")) {
                    double scale = 0.0;
                    if (argv.length == 4) {
                        scale = TclDouble.get(interp, argv[3]);
                        integrals.execScale(specPar, scale);
                    } else {
                        integrals.exec(specPar);
                    }
                    scale = integrals.getScale();
                    interp.setResult(scale);
                } else if (mode.equals("offset")) {
                    double offset = 0.0;
                    if (argv.length == 4) {
                        offset = TclDouble.get(interp, argv[3]);
                        integrals.execOffset(specPar, offset);
                    } else {
                        integrals.exec(specPar);
                    }
                    offset = integrals.getOffset();
                    interp.setResult(offset);
                } else if (mode.equals("norm")) {
                    double norm = 1.0;
                    if (argv.length == 4) {
                        norm = TclDouble.get(interp, argv[3]);
                        // A zero or negative norm is refused before anything is stored.
                        if (norm <= 0.0) {
                            throw new TclException(interp, "Integral norm must be positive");
                        }
                        integrals.execNorm(specPar, norm);
                    } else {
                        integrals.exec(specPar);
                    }
                    norm = integrals.getNorm();
                    interp.setResult(norm);
                }
                break;
            case OPT_INTERP:
                break;
            case OPT_JMODE:
            case OPT_PEAK_OFF:
            case OPT_PEAK_LAB_TYPE:
            case OPT_PEAK_COL_TYPE:
            case OPT_PEAK_DIS_TYPE:
            case OPT_PEAK_COL_OFF:
            case OPT_PEAK_COL_ON:
            case OPT_MULTIPLET_LAB_TYPE:
            case OPT_PEAK_TYPES:
            case OPT_PEAK_TREE:
                TclObject newValueObject = null;
                boolean setValue = false;
                // A value counts as given when exactly one word follows the subcommand, after any
                // -dataset/-peaklist pair, and that word is not empty; an empty string is treated
                // as a query.
                if ((argv.length == (3 + iArg)) && (argv[2 + iArg].toString().length() > 0)) {
                    setValue = true;
                    newValueObject = argv[2 + iArg];
                }
                // The inner switch picks the PeakDisplayParameters parameter and either converts a
                // named choice to its index at once or records the Java type that the generic
                // parser below should use.
                PeakDisplayParameters.Params param = null;
                Object newValue = null;
                Class valueClass = null;
                switch (opt) {
                    case OPT_JMODE:
                        param = PeakDisplayParameters.Params.JMODE;
                        valueClass = Integer.class;
                        break;
                    case OPT_PEAK_OFF:
                        param = PeakDisplayParameters.Params.PEAK_OFF;
                        valueClass = Integer.class;
                        break;
                    case OPT_PEAK_LAB_TYPE:
                        param = PeakDisplayParameters.Params.PEAK_LABEL_TYPE;
                        if (setValue) {
                            // Named choices are matched against the parameter's table after
                            // lowercasing and stored as the index found; label, colour, display
                            // and multiplet label types all work this way.
                            int i = NvUtil.getStringPars(PeakDisplayParameters.peakLabelTypes,
                                    newValueObject.toString().toLowerCase(), 3);
                            if (i == -1) {
                                throw new TclException(interp, "Invalid peakColorType: " + argv[2].toString());
                            } else {
                                newValue = i;
                            }
                        }
                        break;
                    case OPT_PEAK_COL_TYPE:
                        param = PeakDisplayParameters.Params.PEAK_COLOR_TYPE;
                        if (setValue) {
                            int i = NvUtil.getStringPars(PeakDisplayParameters.peakColorTypes,
                                    newValueObject.toString().toLowerCase(), 3);
                            if (i == -1) {
                                throw new TclException(interp, "Invalid peakColorType: " + argv[2].toString());
                            } else {
                                newValue = i;
                            }
                        }
                        break;
                    case OPT_PEAK_DIS_TYPE:
                        param = PeakDisplayParameters.Params.PEAK_DIS_TYPE;
                        if (setValue) {
                            int i = NvUtil.getStringPars(PeakDisplayParameters.peakDisTypes,
                                    newValueObject.toString().toLowerCase(), 3);
                            if (i == -1) {
                                throw new TclException(interp, "Invalid peakColorType: " + argv[2].toString());
                            } else {
                                newValue = i;
                            }
                        }
                        break;

                    case OPT_PEAK_COL_OFF:
                        param = PeakDisplayParameters.Params.COLOR_OFF;
                        valueClass = Color.class;
                        break;
                    case OPT_PEAK_COL_ON:
                        param = PeakDisplayParameters.Params.COLOR_ON;
                        valueClass = Color.class;
                        break;
                    case OPT_MULTIPLET_LAB_TYPE:
                        param = PeakDisplayParameters.Params.MULTIPLET_LABEL_TYPE;
                        if (setValue) {
                            int i = NvUtil.getStringPars(PeakDisplayParameters.multipletLabelTypes,
                                    newValueObject.toString().toLowerCase(), 3);
                            if (i == -1) {
                                throw new TclException(interp, "Invalid peakColorType: " + argv[2].toString());
                            } else {
                                newValue = i;
                            }
                        }
                        break;
                    case OPT_PEAK_TYPES:
                        param = PeakDisplayParameters.Params.PEAK_TYPES;
                        if (setValue) {
                            // "all" stores 0; otherwise each listed type name is turned into its
                            // bit by Peak.getType and the bits are ORed, so names mapping to 1 and
                            // 4 store 5. An unknown name aborts before anything is stored.
                            int peakTypes = 0;
                            if (!newValueObject.toString().toLowerCase().equals("all")) {
                                TclObject[] typeList = TclList.getElements(interp, newValueObject);
                                peakTypes = 0;
                                for (int i = 0; i < typeList.length; i++) {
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
                }

                // Options that left newValue unset are parsed here by their recorded type. With no
                // value given newValue stays null, which value() receives as a query.
                if (setValue && (newValue == null)) {
                    if (valueClass == Integer.class) {
                        newValue = TclInteger.get(interp, argv[iArg + 2]);
                    } else if (valueClass == Boolean.class) {
                        newValue = TclBoolean.get(interp, argv[iArg + 2]);
                    } else if (valueClass == Color.class) {
                        newValue = SwankUtil.getColor(interp, argv[iArg + 2]);
                    }
                }

                // value() applies the change, if any, to the peak display settings for
                // peakListName (null without -peaklist) and returns the current value, which is
                // formatted as an integer, a colour name or plain text.
                Object objResult = PeakDisplayParameters.value(specPar, param, peakListName, newValue);
                if (objResult instanceof Integer) {
                    interp.setResult(((Integer) objResult).intValue());
                } else if (objResult instanceof Color) {
                    interp.setResult(SwankUtil.parseColor((Color) objResult));
                } else {
                    interp.setResult(objResult.toString());
                }
                break;
            case OPT_NEG:
                // Index 0 of drawOn, color and lineWidth is the positive set used by pos, poscolor
                // and poswidth; index 1 is the negative set used here.
                boolean drawNeg = specPar.drawOn(datasetName, 1);
                if (argv.length == (3 + iArg)) {
                    boolean drawNegNew = TclBoolean.get(interp, argv[2 + iArg]);
                    if (drawNeg != drawNegNew) {
                        specPar.drawOn(drawNegNew, datasetName, 1);
                        updateSpecAttr = true;
                        drawNeg = drawNegNew;
                    }
                }
                interp.setResult(drawNeg);
                break;
            case OPT_NEGCOLOR:
                if (argv.length == (3 + iArg)) {
                    // The word "None" switches negative drawing off instead of parsing a colour;
                    // the stored colour is left as it was and is still returned.
                    if (argv[2 + iArg].toString().equals("None")) {
                        specPar.drawOn(false, datasetName, 1);
                        updateSpecAttr = true;
                    } else {
                        color = SwankUtil.getColor(interp, argv[2 + iArg]);
                        specPar.color(color, datasetName, 1);
                        updateSpecAttr = true;
                    }
                }
                color = specPar.color(datasetName, 1);
                interp.setResult(SwankUtil.parseColor(color));
                break;
            case OPT_NEGWIDTH:
                if (argv.length == (3 + iArg)) {
                    // The width is parsed as a double and narrowed to float before it is stored
                    // for the dataset.
                    specPar.lineWidth((float) TclDouble.get(interp, argv[2 + iArg]), datasetName, 1);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.lineWidth(datasetName, 1));
                break;
            case OPT_NLVLS:
                int nlevels = specPar.nlevels(datasetName);
                if (argv.length == (3 + iArg)) {
                    // A fractional count is rounded by Math.round: 7.6 gives 8, 7.5 gives 8 and
                    // -7.5 gives -7; nothing is stored when the rounded count equals the current
                    // one.
                    int nlevelsNew = (int) Math.round(TclDouble.get(interp, argv[2 + iArg]));
                    if (nlevelsNew != nlevels) {
                        specPar.nlevels(nlevelsNew, datasetName);
                        updateSpecAttr = true;
                        nlevels = specPar.nlevels(datasetName);
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(nlevels);
                break;
            case OPT_PICK:
                // pick takes three integers, pixel x, pixel y and the jiggle value passed to
                // SpectrumShape.pick, and the string pick returns becomes the result.
                if (argv.length != 5) {
                    throw new TclNumArgsException(interp, 1, argv, "?xVal yVal jiggle?");
                }
                int iX = TclInteger.get(interp, argv[2]);
                int iY = TclInteger.get(interp, argv[3]);
                int pickJiggle = TclInteger.get(interp, argv[4]);
                String pickResult = new PickSpectrum().exec(specShape, iX, iY, pickJiggle);
                interp.setResult(pickResult);
                updateSpecAttr = false;
                break;
            case OPT_PIX2PPM:
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 1, argv, " ? xVal yVal ?");
                }
                int ix = TclInteger.get(interp, argv[2]);
                int iy = TclInteger.get(interp, argv[3]);
                // The conversion calls the graph directly rather than through an exec helper; the
                // result is the two user values separated by a space.
                double ppmx = specPar.graph.pixXToUser(ix);
                double ppmy = specPar.graph.pixYToUser(iy);
                interp.setResult(ppmx + " " + ppmy);
                updateSpecAttr = false;
                break;
            case OPT_PLOT:
                break;
            case OPT_POS:
                boolean drawPos = specPar.drawOn(datasetName, 0);
                if (argv.length == (3 + iArg)) {
                    boolean drawPosNew = TclBoolean.get(interp, argv[2 + iArg]);
                    if (drawPos != drawPosNew) {
                        specPar.drawOn(drawPosNew, datasetName, 0);
                        updateSpecAttr = true;
                        drawPos = drawPosNew;
                    }
                }
                interp.setResult(drawPos);
                break;
            case OPT_POSCOLOR:
                if (argv.length == (3 + iArg)) {
                    if (argv[2 + iArg].toString().equals("None")) {
                        specPar.drawOn(false, datasetName, 0);
                        updateSpecAttr = true;
                    } else {
                        color = SwankUtil.getColor(interp, argv[2 + iArg]);
                        specPar.color(color, datasetName, 0);
                        updateSpecAttr = true;
                    }
                }
                color = specPar.color(datasetName, 0);
                interp.setResult(SwankUtil.parseColor(color));
                break;
            case OPT_POSWIDTH:
                if (argv.length == (3 + iArg)) {
                    specPar.lineWidth((float) TclDouble.get(interp, argv[2 + iArg]), datasetName, 0);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.lineWidth(datasetName, 0));
                break;
            case OPT_PPM:

                updateSpecAttr = false;
                // ppm parses its own words and sets its own result; see the ppm method.
                ppm(interp, specPar, datasetName, argv);
                break;
            case OPT_PPMMAX:

                if ((argv.length > 5) || (argv.length < 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ??reset? ?lim1 lim2??");
                }
                // parseAxis turns the axis name into an index. With one more word it must be
                // "reset", which calls resetMaxLimits; with two numbers the limits of that axis
                // are set. In every form the result is the axis's current limits.
                ix = SpectrumParameters.parseAxis(argv[2].toString());
                if (argv.length == 4) {
                    if (!argv[3].toString().equals("reset")) {
                        throw new TclException(interp, "ppmMax option not reset");
                    }
                    specPar.resetMaxLimits();
                } else if (argv.length == 5) {
                    specPar.setMaxLimits(ix, TclDouble.get(interp, argv[3]), TclDouble.get(interp, argv[4]));
                }
                dArray = specPar.getMaxLimits(ix);
                interp.setResult(dArray[0] + " " + dArray[1]);
                updateSpecAttr = false;
                break;
            case OPT_PT:

                if (argv.length < 3) {
                    // pt works in 1-based point numbers: the words are made 0-based, put in
                    // ascending order and shifted, keeping their width, to lie inside
                    // getMaxLimitsPt. With limits 0 and 511, "pt x 500 540" becomes 499..539, the
                    // upper end passes 511, so the window becomes 471..511, reported as 472 512.
                    throw new TclNumArgsException(interp, 3, argv, "iDim ? value ?");
                }
                iAxis = getAxis(specPar, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0] + "  " + argv[1] + " " + argv[2] + " : Invalid dimension");
                }
                // An axis the view does not have gives "0 0" rather than an error.
                if (iAxis >= specPar.getUserView().length) {
                    interp.setResult("0 0");
                    break;
                }
                int pt0 = specPar.getUserCoordPt(interp, iAxis, X, datasetName);
                int pt1 = specPar.getUserCoordPt(interp, iAxis, Y, datasetName);
                if ((argv.length == 4) || (argv.length == 5)) {
                    int pt0New = TclInteger.get(interp, argv[3]) - 1;
                    // A single point gives a window whose two ends are the same point.
                    int pt1New = pt0New;
                    if (argv.length == 5) {
                        pt1New = TclInteger.get(interp, argv[4]) - 1;
                    }
                    if (pt0New > pt1New) {
                        int ptHold = pt0New;
                        pt0New = pt1New;
                        pt1New = ptHold;
                    }
                    int[] ptMax = specPar.getMaxLimitsPt(interp, iAxis, datasetName);
                    if (pt0New < ptMax[0]) {
                        pt1New = ptMax[0] + (pt1New - pt0New);
                        pt0New = ptMax[0];
                    }
                    if (pt1New > ptMax[1]) {
                        pt0New = ptMax[1] - (pt1New - pt0New);
                        pt1New = ptMax[1];
                    }

                    // The view is changed only when the clamped window differs from the current
                    // one, and the ends are read back so the result shows what userViewPt stored.
                    if ((pt0New != pt0) || (pt1New != pt1)) {
                        specPar.userViewPt(interp, iAxis, pt0New, pt1New, datasetName);
                        pt0 = specPar.getUserCoordPt(interp, iAxis, X, datasetName);
                        pt1 = specPar.getUserCoordPt(interp, iAxis, Y, datasetName);
                        specPar.changed(true);
                        updateSpecAttr = true;
                    }
                }
                TclObject ptList = TclList.newInstance();
                TclList.append(interp, ptList, TclInteger.newInstance(pt0 + 1));
                TclList.append(interp, ptList, TclInteger.newInstance(pt1 + 1));
                interp.setResult(ptList);
                break;
            case OPT_REFRESHCROSSHAIRS:
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    // The flag is stored without requesting a panel refresh.
                    specPar.refreshCrossHairs = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(specPar.refreshCrossHairs);
                break;
            case OPT_LINKS:
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    specPar.viewPar.drawLinks = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(specPar.viewPar.drawLinks);
                break;

            case OPT_LVL:

                // lvl marks the panel for refresh whenever a value is given, even one equal to the
                // current level, and reports the level read back after storing.
                double level = specPar.level(datasetName);
                if (argv.length == (3 + iArg)) {
                    double levelNew = TclDouble.get(interp, argv[2 + iArg]);
                    specPar.level(levelNew, datasetName);
                    level = specPar.level(datasetName);
                    updateSpecAttr = true;
                }
                interp.setResult(level);
                break;
            case OPT_MAXVECLEN:
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "value");
                }
                if (argv.length == 3) {
                    specPar.setMaxVecLen(TclInteger.get(interp, argv[2]));
                }
                interp.setResult(specPar.getMaxVecLen());
                break;
            case OPT_MODE:
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?live | record |play?");
                }
                if (argv.length == 3) {
                    // mode stores the index found in SpectrumParameters.modeTypes and reports the
                    // table name at the stored index.
                    int i = NvUtil.getStringPars(SpectrumParameters.modeTypes, argv[2].toString(), 3);
                    if (i == -1) {
                        throw new TclException(interp, "Invalid mode: " + argv[2].toString());
                    }
                    specPar.viewPar.mode = i;
                    updateSpecAttr = true;
                }
                interp.setResult(SpectrumParameters.modeTypes[specPar.viewPar.mode]);
                break;
            case OPT_STOP:
                specPar.stop();
                break;
            case OPT_SVG:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "?displayDim");
                }
                break;
            case OPT_THUMBNAIL:
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "?thumbWidth?");
                }
                if (argv.length == 3) {
                    int thumbWidth = TclInteger.get(interp, argv[2]);
                    // Widths from 0 to 512 inclusive are accepted; anything outside is an error
                    // and the stored width is unchanged.
                    if (thumbWidth < 0) {
                        throw new TclException(interp, "Thumbnail image width < 0 (" + thumbWidth + ")");
                    }
                    if (thumbWidth > 512) {
                        throw new TclException(interp, "Thumbnail image width > 512 (" + thumbWidth + ")");
                    }
                    specPar.viewPar.drawThumbWidth = thumbWidth;
                }
                interp.setResult(specPar.viewPar.drawThumbWidth);
                break;
            case OPT_THREAD:
                if (argv.length > 3) {
                    throw new TclNumArgsException(interp, 1, argv, "true|false");
                }
                if (argv.length == 3) {
                    specPar.setUseThread(TclBoolean.get(interp, argv[2]));
                }
                interp.setResult(specPar.getUseThread());
                break;
            case OPT_PASTE:
                break;
            case OPT_PREVIOUS:
                // previous calls expand(1) while expand calls expand(0); both then request the
                // refresh and sync and commit the shape.
                specPar.expand(1);
                updateSpecAttr = true;
                syncSpectra = true;
                specShape.commit();
                break;
            case OPT_PEAKLIST:
                break;
            case OPT_REGION:
                region(interp, argv, specPar);
                break;
            case OPT_REGIONCOLOR:
                if (argv.length == (3 + iArg)) {
                    color = SwankUtil.getColor(interp, argv[2 + iArg]);
                    specPar.regionColor(interp, color);
                    updateSpecAttr = true;
                }
                color = specPar.regionColor(interp);
                interp.setResult(SwankUtil.parseColor(color));
                break;
            case OPT_REPFILE:
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 1, argv, " ? dataset repName ?");
                }
                // repfile copies a shown dataset under a new name. The new name must not belong to
                // any shown dataset; the clone of the first dataset named argv[2] gets the new
                // name and is appended to spectrumObjects.
                FileDataGenerator fileData = null;
                for (Object object : specPar.spectrumObjects) {
                    if (object instanceof DataGenerator) {
                        fileData = (FileDataGenerator) object;
                        if (argv[3].toString().equals(fileData.fileName)) {
                            throw new TclException(interp, "object already exists");
                        }
                    }
                }
                Iterator iterator = specPar.spectrumObjects.iterator();
                while (iterator.hasNext()) {
                    Object object = iterator.next();
                    if (object instanceof DataGenerator) {
                        fileData = (FileDataGenerator) object;
                        if (argv[2].toString().equals(fileData.fileName)) {
                            FileDataGenerator fileDataNew = (FileDataGenerator) fileData.clone();
                            fileDataNew.fileName = argv[3].toString();
                            specPar.spectrumObjects.add(fileDataNew);
                            updateSpecAttr = true;
                            // Leaving the loop right after add also keeps the iterator from moving
                            // on over a list it has just changed. If no dataset has the name,
                            // nothing is added and no error is raised.
                            break;
                        }
                    }
                }

                break;
            case OPT_SCALE1D:
                if (argv.length == 3) {
                    specPar.setScale1D(TclDouble.get(interp, argv[2]));
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.getScale1D());
                break;
            case OPT_SCROLLER:
                if (argv.length > 2) {
                    // "state ?bool?" reads or sets the static scrollerEnabled shared by all
                    // widgets, and "scrolling" asks the shape whether it is scrolling; both return
                    // before the enabled check. Any other form answers false while the scroller is
                    // disabled.
                    if (argv[2].toString().equals("state")) {
                        if (argv.length == 4) {
                            SpectrumParameters.scrollerEnabled = TclBoolean.get(interp, argv[3]);
                        }
                        interp.setResult(SpectrumParameters.scrollerEnabled);
                        return;
                    } else if (argv[2].toString().equals("scrolling")) {
                        interp.setResult(specShape.isScrolling());
                        return;
                    }
                }
                if (!SpectrumParameters.scrollerEnabled) {
                    interp.setResult(false);
                    return;
                }

                // With axis x or y and two pixel coordinates, hitScroll tests the point against
                // that axis's maximum limits, and its string becomes the result.
                if (argv.length == 5) {
                    int hitDim = 0;
                    if (argv[2].toString().equals("x")) {
                        hitDim = 0;
                    } else if (argv[2].toString().equals("y")) {
                        hitDim = 1;
                    } else {
                        throw new TclException(interp, "Invalid scroll hit dimensions \"" + argv[2].toString() + "\"");
                    }
                    dArray = specPar.getMaxLimits(hitDim);
                    int xPix = TclInteger.getInt(interp, argv[3]);
                    int yPix = TclInteger.getInt(interp, argv[4]);
                    String hit = specPar.graph.hitScroll(hitDim, dArray, xPix, yPix);
                    interp.setResult(hit);
                    break;

                }
                // One further word sets the static drawScroller flag, shared by every widget; any
                // other word count just reports it.
                if (argv.length == 3) {
                    SpectrumParameters.drawScroller = TclBoolean.get(interp, argv[2]);
                }
                interp.setResult(SpectrumParameters.drawScroller);
                break;
            case OPT_SEARCH:

                break;
            case OPT_SELECTMULTIPLET:
            case OPT_SELECTPEAK:
                boolean multipletMode = false;
                if (opt == OPT_SELECTMULTIPLET) {
                    multipletMode = true;
                }
                // With no further words the result lists the valid selected entries of the
                // requested kind: peaks by name, multiplets as their peak list name, a dot, the
                // multiplet ID and "m", such as "list1.12m". A multiplet whose peak dimension has
                // no peak is left out.
                if (argv.length == 2) {
                    TclObject list = TclList.newInstance();
                    for (PeakOrMulti pM : specPar.selectedPeaks) {
                        if (pM.isValid()) {
                            Peak peak = null;
                            if (multipletMode && (pM instanceof Multiplet)) {
                                Multiplet multiplet = (Multiplet) pM;
                                peak = multiplet.getPeakDim().getPeak();
                                if (peak != null) {
                                    TclList.append(interp, list, TclString.newInstance(
                                            peak.peakList.getName() + "."
                                            + multiplet.getIDNum() + "m"));
                                }
                            } else if ((!multipletMode) && (pM instanceof Peak)) {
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
                // An empty word clears the selection and returns without setting a result.
                if (argv[2].toString().equals("")) {
                    specPar.selectPeak(null, false);
                    return;
                }
                boolean append = false;
                int peakStart = 2;
                // Any word that is a prefix of "-append", such as "-a" or "-", makes the names add
                // to the current selection and start at argv[3].
                if ("-append".startsWith(argv[2].toString())) {
                    append = true;
                    peakStart = 3;
                }
                int nPeaks = argv.length - peakStart;
                PeakOrMulti[] peaks = new PeakOrMulti[nPeaks];
                // Every name is resolved before selectPeak is called, so one unknown name raises
                // an error and leaves the selection unchanged.
                for (int i = peakStart; i < argv.length; i++) {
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
                specPar.selectPeak(peaks, append);
                break;
            case OPT_SELECTDATASET:
                append = false;
                boolean integral = false;
                int datasetStart = argv.length;
                // Leading words that start with "-" are options, each tried as a prefix of
                // "-append" first and of "-integral" second, so "-" alone means append; other dash
                // words are ignored. The first word without a dash starts the dataset names.
                for (int jArg = 2; jArg < argv.length; jArg++) {
                    String arg = argv[jArg].toString();
                    if (arg.startsWith("-")) {
                        if ("-append".startsWith(arg)) {
                            append = true;
                        } else if ("-integral".startsWith(arg)) {
                            integral = true;
                        }
                    } else {
                        datasetStart = jArg;
                        break;
                    }
                }
                // Without names it calls getSelectedDatasets with the integral flag; otherwise
                // selectDatasets receives the words, the index where names start and both flags.
                if (datasetStart >= argv.length) {
                    specPar.getSelectedDatasets(interp, integral);
                } else {
                    specPar.selectDatasets(interp, argv, datasetStart, append, integral);
                }
                break;
            case OPT_SLICE:
                if ((argv.length < 3) || (argv.length > 6)) {
                    throw new TclNumArgsException(interp, 2, argv, "state|position|offset|draw dimName ? slice ?");
                }
                // When drawSlice has not been created the command answers 0 and does nothing else.
                if ((specPar == null) || (specPar.slicePar.drawSlice == null)) {
                    interp.setResult(0L);
                    return;
                }
                mode = argv[2].toString();
                int iStart = 3;
                // An axis name in place of the mode means "state": "slice x 1" is handled as
                // "slice state x 1", with the axis read from argv[2] instead of argv[3].
                int testAxis = getAxis(specPar, argv[2].toString());
                if (testAxis >= 0) {
                    mode = "state";
                    iStart = 2;
                }
                // Modes are matched as prefixes in the order tested, so "s" and "p" choose state
                // and position, while scale and phase need at least "sc" and "ph".
                if ("state".startsWith(mode) || "position".startsWith(mode) || "offset".startsWith(mode)) {
                    if ((argv.length < (iStart + 1)) || (argv.length > (iStart + 2))) {
                        throw new TclNumArgsException(interp, 2, argv, "state|position|offset dimName ? stateValue|positionValue|offset ?");
                    }
                    // As elsewhere, an unknown axis is an error and a known axis beyond the slice
                    // tables leaves an empty result.
                    iAxis = getAxis(specPar, argv[iStart].toString());
                    if (iAxis < 0) {
                        throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[iStart].toString());
                    }
                    if (iAxis >= specPar.slicePar.drawSlice.length) {
                        interp.resetResult();
                        return;
                    }
                    if ("state".startsWith(mode)) {
                        if (argv.length == (iStart + 2)) {
                            specPar.slicePar.drawSlice[iAxis] = TclBoolean.get(interp, argv[iStart + 1]);
                            updateSpecAttr = false;
                        }
                        interp.setResult(specPar.slicePar.drawSlice[iAxis]);
                    } else if ("position".startsWith(mode)) {
                        if (argv.length == (iStart + 2)) {
                            specPar.slicePar.slicePos[iAxis] = TclDouble.get(interp, argv[iStart + 1]);
                            updateSpecAttr = false;
                        }
                        interp.setResult(specPar.slicePar.slicePos[iAxis]);
                    } else {
                        if (argv.length == (iStart + 2)) {
                            specPar.slicePar.sliceOffset[iAxis] = TclDouble.get(interp, argv[iStart + 1]);
                            updateSpecAttr = false;
                        }
                        interp.setResult(specPar.slicePar.sliceOffset[iAxis]);
                    }

                    // After any state, position or offset request the graph's xOrMode flag is set
                    // to true.
                    specPar.graph.xOrMode = true;
                    for (int iDim = 0; iDim < specPar.slicePar.drawSlice.length; iDim++) {
                        if (specPar.slicePar.drawSlice[iDim]) {
                        }
                    } // end iDim loop
                }// end slice state,position,offset
                else if ("phase".startsWith(mode)) {
                    if ((argv.length != 3) && (argv.length != 5) && (argv.length != 6)) {
                        throw new TclNumArgsException(interp, 2, argv, "phase ? dimName ph0 |ph1 frac?");
                    }
                    // The current phases are read first through getPhases. With "phase" alone they
                    // are the result; with an axis and one value, ph0 is replaced and ph1 kept;
                    // with an axis, ph1 and frac, ph0 is adjusted so ph0 + ph1 * frac is
                    // unchanged: ph0o 10, ph1o 0, ph1 30 and frac 0.5 give ph0 = 10 - 30 * 0.5 =
                    // -5. VecMat.phaseMin then brings ph0 into its range.
                    DrawSlices drawSlices = new DrawSlices();
                    drawSlices.getPhases(specPar, specShape);
                    double ph0o = drawSlices.ph0;
                    double ph1o = drawSlices.ph1;
                    double ph0, ph1, frac;
                    if (argv.length == 3) {
                        TclObject phList = TclList.newInstance();
                        TclList.append(interp, phList, TclDouble.newInstance(ph0o));
                        TclList.append(interp, phList, TclDouble.newInstance(ph1o));
                        interp.setResult(phList);
                    } else {
                        iAxis = getAxis(specPar, argv[iStart].toString());
                        if (iAxis < 0) {
                            throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[iStart].toString());
                        }
                        ph0 = 0.0;
                        ph1 = 0.0;

                        if (argv.length == 5) {
                            ph0 = TclDouble.get(interp, argv[iStart + 1]);
                            ph1 = ph1o;
                        } else {
                            ph1 = TclDouble.get(interp, argv[iStart + 1]);
                            frac = TclDouble.get(interp, argv[iStart + 2]);
                            ph0 = ph0o - (ph1 - ph1o) * frac;
                        }
                        ph0 = VecMat.phaseMin(ph0);
                        drawSlices.exec(specPar, specShape, iAxis, ph0, ph1);
                    }
                }// end slice phase mode
                else if ("draw".startsWith(mode)) {

                    // draw asks the shape to draw its slices through a fresh DrawSlices, whose
                    // iAxis is still -1.
                    new DrawSlices().exec(specPar, specShape);
                } else if ("color".startsWith(mode)) {
                    if ((argv.length != 3) && (argv.length != 4)) {
                        throw new TclNumArgsException(interp, 2, argv, "color ?colorValue?");
                    }
                    if (argv.length == 4) {
                        // color and scale change only the slice colour or scale[0], without
                        // requesting a panel refresh, and report the stored value.
                        specPar.slicePar.color = SwankUtil.getColor(interp, argv[3]);
                        updateSpecAttr = false;
                    }
                    interp.setResult(SwankUtil.parseColor(specPar.slicePar.color));

                } else if ("scale".startsWith(mode)) {
                    if ((argv.length != 3) && (argv.length != 4)) {
                        throw new TclNumArgsException(interp, 2, argv, "color ?colorValue?");
                    }
                    if (argv.length == 4) {
                        specPar.slicePar.scale[0] = TclDouble.get(interp, argv[3]);
                        updateSpecAttr = false;
                    }
                    interp.setResult(specPar.slicePar.scale[0]);

                } else {
                    // Any mode word matching none of the prefixes above is an error.
                    throw new TclException(interp, "Invalid mode for nv_win slice");
                }
                break;
            case OPT_SHIFT:
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "xShiftPPM yShiftPPM");
                }
                // The shifts are fractions of the current window, and the centre moves by that
                // fraction toward lower values: x limits 8 and 6 give width 2 and centre 7, so shx
                // 0.25 moves the centre to 6.5.
                double shx = TclDouble.get(interp, argv[2]);
                double shy = TclDouble.get(interp, argv[3]);

                double szX = Math.abs(specPar.getUserCoord(0, 0) - specPar.getUserCoord(0, 1));
                double cX = (specPar.getUserCoord(0, 0) + specPar.getUserCoord(0, 1)) / 2.0;
                x = cX - (szX * shx);

                if (specPar.viewPar.mode2D) {
                    double szY = Math.abs(specPar.getUserCoord(1, 0) - specPar.getUserCoord(1, 1));
                    // A 2D view with zero height would not move, since szY * shy is 0, so one
                    // point's height is used instead, the y maximum span divided by the file size
                    // of axis 1, and shy is forced to 1, moving by exactly one point.
                    if (szY == 0.0) {
                        double[] maxLimits = specPar.getMaxLimits(1);
                        szY = Math.abs(maxLimits[0] - maxLimits[1]) / specPar.getFileSize(1);
                        shy = 1.0;
                    }
                    double cY = (specPar.getUserCoord(1, 0) + specPar.getUserCoord(1, 1)) / 2.0;
                    y = cY - (szY * shy);
                } else {
                    // In 1D views y is 0.
                    y = 0.0;
                }
                specPar.move(x, y);
                updateSpecAttr = true;
                syncSpectra = true;
                specShape.commit();
                break;
            case OPT_WINPEAK:
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?off | expand |expandfix | plane?");
                }
                if (argv.length == 3) {
                    // winpeak stores the index found in SpectrumParameters.winPeakTypes and
                    // reports the table name at the stored index.
                    int i = NvUtil.getStringPars(SpectrumParameters.winPeakTypes, argv[2].toString(), 7);
                    if (i == -1) {
                        throw new TclException(interp, "Invalid mode: " + argv[2].toString());
                    }
                    specPar.viewPar.winPeak = i;
                    updateSpecAttr = true;
                }
                interp.setResult(SpectrumParameters.winPeakTypes[specPar.viewPar.winPeak]);
                break;
            case OPT_XDIM:
                // xdim and ydim also reset that axis's user range to its full maximum limits after
                // the dimension changes, so the new dimension starts fully shown; zdim does not.
                dim = specPar.dim(0, null) + 1;
                if (argv.length == 3) {
                    int dimNew = TclInteger.get(interp, argv[2]);
                    if (dim != dimNew) {
                        specPar.dim(0, dimNew - 1, null);
                        double[] ppm = specPar.getMaxLimits(0);
                        specPar.setUserCoord(0, 0, ppm[0]);
                        specPar.setUserCoord(0, 1, ppm[1]);
                        dim = specPar.dim(0, null) + 1;
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(dim);
                break;
            case OPT_ZDIM:
                dim = specPar.dim(2, null) + 1;
                if (argv.length == 3) {
                    int dimNew = TclInteger.get(interp, argv[2]);
                    if (dim != dimNew) {
                        specPar.dim(2, dimNew - 1, null);
                        dim = specPar.dim(2, null) + 1;
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(dim);
                break;
            case OPT_XOFFSET:
                if (argv.length == 3) {
                    specPar.viewPar.xOffset = TclDouble.get(interp, argv[2]);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.viewPar.xOffset);
                break;
            case OPT_XSHEAR:
                if (argv.length == 3) {
                    specPar.viewPar.xShear = TclDouble.get(interp, argv[2]);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.viewPar.xShear);
                break;
            case OPT_YDIM:
                dim = specPar.dim(1, null) + 1;
                if (argv.length == 3) {
                    int dimNew = TclInteger.get(interp, argv[2]);
                    if (dim != dimNew) {
                        specPar.dim(1, dimNew - 1, null);
                        double[] ppm = specPar.getMaxLimits(1);
                        specPar.setUserCoord(1, 0, ppm[0]);
                        specPar.setUserCoord(1, 1, ppm[1]);
                        dim = specPar.dim(1, null) + 1;
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }
                }
                interp.setResult(dim);
                break;
            case OPT_YOFFSET:
                if (argv.length == 3) {
                    specPar.viewPar.yOffset = TclDouble.get(interp, argv[2]);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.viewPar.yOffset);
                break;
            case OPT_ZOOM:

                if ((argv.length != 3) && (argv.length != 6)) {
                    throw new TclNumArgsException(interp, 2, argv, "? in | out ?");
                }
                if (argv.length == 3) {
                    // "in" passes -0.25 for all four factors and "out" +0.25; the six-word form
                    // passes its four numbers as given. Every zoom requests the refresh and sync
                    // and commits the shape.
                    if (argv[2].toString().equals("in")) {
                        specPar.zoom(-0.25, -0.25, -0.25, -0.25);
                    } else if (argv[2].toString().equals("out")) {
                        specPar.zoom(0.25, 0.25, 0.25, 0.25);
                    } else {
                        throw new TclNumArgsException(interp, 2, argv, "in | out");
                    }
                } else {
                    double fw = TclDouble.get(interp, argv[2]);
                    double fx = TclDouble.get(interp, argv[3]);
                    double fy = TclDouble.get(interp, argv[4]);
                    double fz = TclDouble.get(interp, argv[5]);
                    specPar.zoom(fw, fx, fy, fz);
                }
                updateSpecAttr = true;
                syncSpectra = true;
                specShape.commit();
                break;
            case OPT_EXPAND:
                // expand calls expand(0) and then, like previous, requests the refresh and sync
                // and commits.
                specPar.expand(0);
                updateSpecAttr = true;
                syncSpectra = true;
                specShape.commit();
                break;
            case OPT_STATE:
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "?mode?");
                }
                if (argv.length == 3) {
                    // state sets the axis mode like axismode, but it neither rebuilds labels nor
                    // requests a refresh.
                    if (!specPar.setAxisModeByName(argv[2].toString())) {
                        throw new TclException(interp, "Invalid specPar axis mode \""
                                + argv[2].toString() + "\"");
                    }
                }
                interp.setResult(specPar.getAxisModeName());
                break;
            case OPT_OBJECT:
                break;
            case OPT_DRAW:
                // With no further word, draw commits the shape and requests the refresh and sync;
                // any prefix of "peaks" redraws only the peaks; any other word does nothing.
                if (argv.length < 3) {
                    updateSpecAttr = true;
                    syncSpectra = true;
                    specShape.commit();
                } else {
                    if ("peaks".startsWith(argv[2].toString())) {
                        specShape.drawSpecPeaks();
                    }
                }
                break;
            case OPT_DRAWLIST:
                if (argv.length == (3 + iArg)) {
                    specPar.drawList(interp, argv[2 + iArg], datasetName);
                    updateSpecAttr = true;
                }
                interp.setResult(specPar.drawList(interp, datasetName));
                break;
            case OPT_DRAWPEAK:
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "peakSpecifier ? order ?");
                }
                // Only the word "selected" draws anything, redrawing peaks through PeakDrawing;
                // the optional order word is accepted but not read here.
                if (argv[2].toString().equals("selected")) {
                    drawPeaks(specPar);
                }
                break;
            case OPT_ERASEPEAK:
                break;
            case OPT_NEAREST:
                break;
            case OPT_DISPEAKS:
                updateSpecAttr = false;
                // dispeaks makes the shown peak lists match the names given, in the same way as
                // dataset but with no reordering; the objects are PeakDisplayParameters matched by
                // getPeakListName.
                if (argv.length > 2) {
                    boolean keep = false;
                    boolean[] present = new boolean[argv.length - 2];
                    for (int j = 0; j < present.length; j++) {
                        present[j] = false;
                    }
                    // The scan runs from the end so removals never shift entries not yet visited;
                    // unnamed displays are removed and mark the panel for refresh.
                    for (int i = specPar.spectrumObjects.size() - 1; i >= 0; i--) {
                        keep = false;

                        Object object = specPar.spectrumObjects.get(i);
                        if (object instanceof PeakDisplayParameters) {
                            for (int j = 2; j < argv.length; j++) {
                                if (argv[j].toString().equals(((PeakDisplayParameters) object).getPeakListName())) {
                                    keep = true;
                                    present[j - 2] = true;
                                    break;
                                }
                            }
                            if (!keep) {
                                specPar.spectrumObjects.remove(i);
                                updateSpecAttr = true;
                            }
                        }
                    }
                    // Each new name is added once, repeats and blank names are skipped, and a name
                    // PeakList.get cannot find is ignored without error.
                    for (int i = 2; i < argv.length; i++) {
                        for (int j = i + 1; j < argv.length; j++) {
                            if (argv[i].toString().trim().equals(argv[j].toString().trim())) {
                                present[j - 2] = true;
                            }
                        }
                        if (!present[i - 2] && (argv[i].toString().trim().length() > 0)) {
                            PeakList peakList = PeakList.get(argv[i].toString());
                            if (peakList != null) {
                                PeakDisplayParameters pdPar = new PeakDisplayParameters(argv[i].toString());
                                specPar.addObject(pdPar);
                                updateSpecAttr = true;
                            }
                        }
                    }
                }

                // The result lists names from getPeakList(), so a display whose peak list can no
                // longer be found is left out of the result though it stays in spectrumObjects.
                TclObject list = TclList.newInstance();
                for (Object object : specPar.spectrumObjects) {
                    if (object instanceof PeakDisplayParameters) {
                        PeakList peakList = ((PeakDisplayParameters) object).getPeakList();
                        if (peakList != null) {
                            TclList.append(interp, list, TclString.newInstance(((PeakDisplayParameters) object).getPeakList().getName()));
                        }
                    }
                }
                interp.setResult(list);
                break;
            case OPT_SHOWPEAKS:
                // showpeaks only checks that the named peak list exists; an unknown name is an
                // error and a known one sets no result.
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "? peakList?");
                }
                PeakList peakList = PeakList.get(argv[2].toString());
                if (peakList == null) {
                    throw new TclException(interp, "can't find peakList " + argv[2].toString());
                }
                break;
            case OPT_PEAKATTRIBUTES:

                break;

            case OPT_DELREGION:

                break;
            case OPT_EDIT:
                updateSpecAttr = false;
                break;
            case OPT_INBOX:
                break;
            case OPT_SHOW:
                break;
            case OPT_DISPLAY:
                break;
            case OPT_EXPORT:
                break;
            case OPT_TITLE:
                String title = specPar.title(datasetName);
                if (argv.length == (3 + iArg)) {
                    String titleNew = argv[2 + iArg].toString();
                    specPar.title(titleNew, datasetName);
                    title = specPar.title(datasetName);
                    updateSpecAttr = true;
                }
                interp.setResult(title);
                break;
            case OPT_WAIT:
                specShape.waitForDrawing();
                break;
            case OPT_TRANSFORMER:
                transformerSet(interp, argv, specPar);
                break;
            case OPT_TICDELTA:
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ? delta ?");
                }
                iAxis = getAxis(specPar, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[2].toString());
                }
                if (iAxis >= specPar.graphPar.ticDelta.length) {
                    interp.resetResult();
                    return;
                }
                if (argv.length == 4) {
                    double ticDelta = TclDouble.get(interp, argv[3]);
                    specPar.graphPar.ticDelta[iAxis] = ticDelta;
                    updateSpecAttr = false;
                }
                interp.setResult(specPar.graphPar.ticDelta[iAxis]);
                break;
            case OPT_LABEL:
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "dimName ? label ?");
                }
                iAxis = getAxis(specPar, argv[2].toString());
                if (iAxis < 0) {
                    throw new TclException(interp, argv[0].toString() + " " + argv[1].toString() + ":  Invalid axis: " + argv[2].toString());
                }
                // The axis must be below the graph's getNDims. A rename marks a refresh only when
                // the name changes, and it also changes what getAxis matches in later calls, since
                // getAxis falls back to these labels.
                if (iAxis >= specPar.graph.getNDims()) {
                    interp.resetResult();
                    return;
                }
                if (argv.length == 4) {
                    if (!specPar.graph.getAxisName(iAxis).equals(argv[3].toString())) {
                        specPar.graph.setAxisName(iAxis, argv[3].toString());
                        updateSpecAttr = true;
                    } else {
                        updateSpecAttr = false;
                    }

                }
                interp.setResult(specPar.graph.getAxisName(iAxis));
                break;

            default:
                // Reached for an index without its own case; of the validCmds entries only active
                // is in that position, since open returned earlier. TclRuntimeError is unchecked,
                // so cmdProc turns it into a TclException.
                throw new TclRuntimeError("TclIndex.get() error");
        }
        // The attribute panel is refreshed only when a case asked for it, defer mode is off and
        // this shape is the active graph; the sync draw needs the same conditions plus
        // syncSpectra, so changes to an inactive shape update nothing here.
        if (updateSpecAttr && !deferMode) {
            Object activeObject = LinkedGraphs.getActiveGraph();
            if (activeObject instanceof SpectrumShape) {
                SpectrumShape activeShape = (SpectrumShape) activeObject;
                if (specShape == activeShape) {
                    // Both procs must exist in the interpreter; if eval fails, the TclException
                    // reaches the caller after the change has already been made.
                    interp.eval("::spectrum::updateAttrPanel");
                    if (syncSpectra) {
                        interp.eval("::spectrum::sync draw " + specShape.getName());
                    }
                }
            }
        }
    } // end cmdProc2

    int getAxis(SpectrumParameters specPars, String axName) {
        // Standard axis names are tried first through NvUtil.getAxis; only when that fails are the
        // graph's current axis labels compared exactly, first match winning. -1 means neither
        // matched.
        int iAxis = NvUtil.getAxis(axName);
        if (iAxis < 0) {
            int nDims = specPars.graph.getNDims();
            for (int i = 0; i < nDims; i++) {
                if (specPars.graph.getAxisName(i).equals(axName)) {
                    iAxis = i;
                    break;
                }
            }
        }
        return iAxis;
    }

    void drawSpectrum(SpectrumParameters specPar, boolean peaksOnly) {
        new DrawSpectrum().exec(specPar, peaksOnly);
    }

    void ppm(Interp interp, SpectrumParameters specPar, String datasetName, TclObject[] argv) throws TclException {
        // Three words read the axis range, four set both ends to one value, and five set a range.
        if (argv.length < 3) {
            throw new TclNumArgsException(interp, 3, argv, "iDim ? value ?");
        }
        int iAxis = getAxis(specPar, argv[2].toString());
        if (iAxis < 0) {
            throw new TclException(interp, argv[0] + "  " + argv[1] + " " + argv[2] + " : Invalid dimension");
        }
        // An axis the view lacks reads "0.0 0.0" even when values were given, and nothing is set.
        if (iAxis >= specPar.getUserView().length) {
            interp.setResult("0.0 0.0");
        } else if ((argv.length == 4) || (argv.length == 5)) {

            double ppm0New = TclDouble.get(interp, argv[3]);
            double ppm1New = ppm0New;
            if (argv.length == 5) {
                ppm1New = TclDouble.get(interp, argv[4]);
            }
            // The ends are put in ascending order before PPMSet clamps and applies them; its
            // boolean return is not used here, and PPMSet queues its own panel refresh.
            if (ppm0New > ppm1New) {
                double ppmHold = ppm0New;
                ppm0New = ppm1New;
                ppm1New = ppmHold;
            }
            new PPMSet().exec(specPar, datasetName, iAxis, ppm0New, ppm1New);
        } else {
            double ppms[] = new PPMGet().exec(specPar, iAxis);
            TclObject ppmList = TclList.newInstance();
            TclList.append(interp, ppmList, TclDouble.newInstance(ppms[0]));
            TclList.append(interp, ppmList, TclDouble.newInstance(ppms[1]));
            interp.setResult(ppmList);
        }
    }

    void transformerSet(Interp interp, TclObject[] argv, SpectrumParameters specPar) throws TclException {
        // Exactly ten words: the transformer name is argv[3] and the six matrix values are argv[4]
        // to argv[9], in the order the usage text names them; argv[2] is not read. A non-numeric
        // value fails before anything is set.
        if (argv.length != 10) {
            throw new TclNumArgsException(interp, 2, argv, "transformerName m00 m10 m01 m11 m02 m12");
        }
        double[] values = new double[6];
        for (int i = 4; i < 10; i++) {
            values[i - 4] = TclDouble.get(interp, argv[i]);
        }
        new TransformerSet().exec(specPar, argv[3].toString(), values);
        // The display is repainted after the transform has been handed to TransformerSet.
        specPar.repaint();
    }

    void drawPeaks(SpectrumParameters specPar) {
        new PeakDrawing().exec(specPar);
    }

    /**
     * Draws crosshair crossNum at pixel ix, iy with the given mode and mouse type 3 through
     * DrawCrossHair, returning the four-entry array from the graph's drawCrossHair.
     */
    public Number[] drawCrossHair(SpectrumParameters specPar, int ix, int iy, int crossNum, int mode) {
        Number[] crossResult = new DrawCrossHair().exec(specPar, ix, iy, crossNum, mode);
        return crossResult;
    }

    void region(Interp interp, TclObject[] argv, SpectrumParameters specPar) throws TclException {
        if (argv.length < 3) {
            throw new TclNumArgsException(interp, 1, argv, "clear|get|add x1 x2|set x1 x2|display (0|1)");
        }
        // "clear" with no more words empties the region list and reports whether it held any
        // region; "clear" with two bounds is handled by the last branch.
        if (argv[2].toString().equals("clear") && (argv.length == 3)) {
            boolean cleared = false;
            if (specPar.regions.size() > 0) {
                cleared = true;
            }
            specPar.regions.clear();
            interp.setResult(cleared);
        } else if (argv[2].toString().equals("display")) {
            // display and active read or set the view's drawRegions flag and activeRegion index.
            if (argv.length == 4) {
                specPar.viewPar.drawRegions = TclBoolean.get(interp, argv[3]);
            }
            interp.setResult(specPar.viewPar.drawRegions);
        } else if (argv[2].toString().equals("active")) {
            if (argv.length == 4) {
                specPar.viewPar.activeRegion = TclInteger.get(interp, argv[3]);
            }
            interp.setResult(specPar.viewPar.activeRegion);
        } else if (argv[2].toString().equals("get")) {
            if (argv.length != 3) {
                throw new TclNumArgsException(interp, 1, argv, "get");
            }
            // get returns two lists per region, its start values and its end values, one per
            // dimension: a region from (1, 2) to (3, 4) gives {1.0 2.0} {3.0 4.0}.
            TclObject resultList = TclList.newInstance();

            Region region;
            int regionDims;
            TclObject ppmList;
            double rStart, rEnd;
            Iterator regionIter = specPar.regions.iterator();
            while (regionIter.hasNext()) {
                region = (Region) regionIter.next();
                regionDims = region.getNDims();

                ppmList = TclList.newInstance();
                for (int iRegion = 0; iRegion < regionDims; iRegion++) {
                    rStart = region.getRegionStart(iRegion);
                    TclList.append(interp, ppmList, TclDouble.newInstance(rStart));
                }
                TclList.append(interp, resultList, ppmList);
                ppmList = TclList.newInstance();
                for (int iRegion = 0; iRegion < regionDims; iRegion++) {
                    rEnd = region.getRegionEnd(iRegion);
                    TclList.append(interp, ppmList, TclDouble.newInstance(rEnd));
                }
                TclList.append(interp, resultList, ppmList);
            }
            interp.setResult(resultList);
        } else if (argv[2].toString().equals("iget")) {
            // iget returns the same lists, then the word "-int", then one list per region with
            // start and end intensities interleaved by dimension, the layout set and add accept.
            if (argv.length != 3) {
                throw new TclNumArgsException(interp, 1, argv, "iget");
            }
            TclObject resultList = TclList.newInstance();
            Region region;
            int regionDims;
            TclObject ppmList;
            double rStart, rEnd;
            Iterator regionIter = specPar.regions.iterator();
            while (regionIter.hasNext()) {
                region = (Region) regionIter.next();
                regionDims = region.getNDims();

                ppmList = TclList.newInstance();
                for (int iRegion = 0; iRegion < regionDims; iRegion++) {
                    rStart = region.getRegionStart(iRegion);
                    TclList.append(interp, ppmList, TclDouble.newInstance(rStart));
                }
                TclList.append(interp, resultList, ppmList);
                ppmList = TclList.newInstance();
                for (int iRegion = 0; iRegion < regionDims; iRegion++) {
                    rEnd = region.getRegionEnd(iRegion);
                    TclList.append(interp, ppmList, TclDouble.newInstance(rEnd));
                }
                TclList.append(interp, resultList, ppmList);
            }
            TclList.append(interp, resultList, TclString.newInstance("-int"));
            regionIter = specPar.regions.iterator();
            while (regionIter.hasNext()) {
                region = (Region) regionIter.next();
                regionDims = region.getNDims();

                TclObject intList = TclList.newInstance();
                for (int iRegion = 0; iRegion < regionDims; iRegion++) {
                    rStart = region.getRegionStartIntensity(iRegion);
                    TclList.append(interp, intList, TclDouble.newInstance(rStart));
                    rEnd = region.getRegionEndIntensity(iRegion);
                    TclList.append(interp, intList, TclDouble.newInstance(rEnd));
                }
                TclList.append(interp, resultList, intList);
            }
            interp.setResult(resultList);
        } else if (argv[2].toString().equals("geti")) {
            // geti returns only the intensity lists, one per region, with start and end
            // interleaved by dimension.
            if (argv.length != 3) {
                throw new TclNumArgsException(interp, 1, argv, "geti");
            }
            TclObject resultList = TclList.newInstance();

            Region region;
            int regionDims;
            TclObject intList;
            double rStart, rEnd;
            Iterator regionIter = specPar.regions.iterator();
            while (regionIter.hasNext()) {
                region = (Region) regionIter.next();
                regionDims = region.getNDims();

                intList = TclList.newInstance();
                for (int iRegion = 0; iRegion < regionDims; iRegion++) {
                    rStart = region.getRegionStartIntensity(iRegion);
                    TclList.append(interp, intList, TclDouble.newInstance(rStart));
                    rEnd = region.getRegionEndIntensity(iRegion);
                    TclList.append(interp, intList, TclDouble.newInstance(rEnd));
                }
                TclList.append(interp, resultList, intList);
            }

            interp.setResult(resultList);
        } else if (argv[2].toString().equals("set") || argv[2].toString().equals("add")) {
            // set replaces all regions and add appends; both take pairs of position lists,
            // optionally followed by "-int" and one intensity list per region.
            if (argv.length < 3) {
                throw new TclNumArgsException(interp, 2, argv, "\"x1 ?y1?\" \"x2 ?y2?\"");
            }
            // Position words run from argv[3] to the word before "-int", or to the end. lastPPM +
            // 1 must be odd, so lastPPM is even and the positions pair up: "region add {1 2} {3
            // 4}" has lastPPM 4.
            int lastPPM = argv.length - 1;
            for (int iArg = 3; iArg < argv.length; iArg++) {
                if (argv[iArg].toString().equals("-int")) {
                    lastPPM = iArg - 1;
                    break;
                }
            }
            if ((lastPPM + 1) % 2 != 1) {
                throw new TclNumArgsException(interp, 2, argv, "\"x1 ?y1?\" \"x2 ?y2?\"");
            }

            Region region;
            ArrayList<Region> regions = new ArrayList<Region>();
            for (int iArg = 3; iArg <= lastPPM; iArg += 2) {
                // Each pair of lists gives one region, and both lists must have one value per
                // dimension; the values are stored interleaved as start, end for each dimension.
                TclObject[] startValues = TclList.getElements(interp, argv[iArg]);
                TclObject[] endValues = TclList.getElements(interp, argv[iArg + 1]);
                if (endValues.length != startValues.length) {
                    throw new TclException(interp, "region start nDim != region end nDim");
                }
                double[] regionValues = new double[2 * startValues.length];
                double[] iValues = new double[2 * startValues.length];
                for (int iR = 0; iR < startValues.length; iR++) {
                    regionValues[2 * iR] = TclDouble.get(interp, startValues[iR]);
                    regionValues[2 * iR + 1] = TclDouble.get(interp, endValues[iR]);
                }
                // When "-int" is present, region k takes its intensities from the k-th list after
                // it: lastPPM + 2 skips the "-int" word and (iArg - 3) / 2 is k, so with positions
                // in argv[3..6] and "-int" at argv[7] the lists come from argv[8] and argv[9].
                // Without "-int" intensities stay 0.
                if ((lastPPM + 1) < argv.length) {
                    TclObject[] iTclValues = TclList.getElements(interp, argv[lastPPM + 2 + (iArg - 3) / 2]);
                    for (int iR = 0; iR < iTclValues.length; iR++) {
                        iValues[iR] = TclDouble.get(interp, iTclValues[iR]);
                    }
                }
                region = new Region(regionValues, iValues);
                regions.add(region);
            }
            // set replaces every region and always answers true, even when no region was given.
            if (argv[2].toString().equals("set")) {
                specPar.regions.clear();
                for (Iterator iter = regions.iterator(); iter.hasNext();) {
                    region = (Region) iter.next();
                    specPar.regions.add(region);
                }
                interp.setResult(true);
                return;
            }
            boolean added = false;
            boolean overlapped;
            // add appends each new region that overlaps none in the list, including ones added
            // earlier in this call, and answers whether any was added.
            for (Iterator iter = regions.iterator(); iter.hasNext();) {
                region = (Region) iter.next();
                overlapped = region.overlaps(specPar.regions);
                if (!overlapped) {
                    specPar.regions.add(region);
                    added = true;
                }
            }
            interp.setResult(added);
        } else if (argv[2].toString().equals("adjust") || argv[2].toString().equals("clear")) {
            // With two bounds, regions overlapping the given one are removed; "adjust" then adds
            // the new region, but only if something was removed. The result tells whether anything
            // overlapped, and any unmatched subcommand sets no result.
            if (argv.length != 5) {
                throw new TclNumArgsException(interp, 2, argv, "\"x1 ?y1?\" \"x2 ?y2?\"");
            }

            TclObject[] startValues = TclList.getElements(interp, argv[3]);
            TclObject[] endValues = TclList.getElements(interp, argv[4]);
            if (endValues.length != startValues.length) {
                throw new TclException(interp, "region start nDim != region end nDim");
            }
            double[] regionValues = new double[2 * startValues.length];
            for (int iR = 0; iR < startValues.length; iR++) {
                regionValues[2 * iR] = TclDouble.get(interp, startValues[iR]);
                regionValues[2 * iR + 1] = TclDouble.get(interp, endValues[iR]);
            }
            Region region = new Region(regionValues);
            boolean overlapped = region.removeOverlapping(specPar.regions);
            interp.setResult(overlapped);
            if (overlapped && argv[2].toString().equals("adjust")) {
                specPar.regions.add(region);
            }

        }
    }

    /**
     * Stores the pick arguments, runs run() through execOnThread and returns the string run()
     * stored; exec reads result right after execOnThread, so it relies on run() having finished by
     * then.
     */
    static class PickSpectrum extends GetValueOnEventThread {

        SpectrumShape specShape = null;
        int x = 0;
        int y = 0;
        int jiggle = 0;
        String result = "";

        String exec(SpectrumShape specShape, int x, int y, int jiggle) {
            this.specShape = specShape;
            this.x = x;
            this.y = y;
            this.jiggle = jiggle;
            execOnThread();
            return result;
        }

        public void run() {
            result = specShape.pick(jiggle, x, y);
        }
    }

    /**
     * peaksOnly chooses between drawSpecPeaks and a full drawSpec2; the cursor option uses it with
     * true.
     */
    static class DrawSpectrum extends GetValueOnEventThread {

        SpectrumParameters specPar = null;
        boolean peaksOnly = false;

        void exec(SpectrumParameters specPar, boolean peaksOnly) {
            this.specPar = specPar;
            this.peaksOnly = peaksOnly;
            execOnThread();
        }

        public void run() {
            if (!peaksOnly) {
                specPar.drawSpec2();
            } else {
                specPar.drawSpecPeaks();
            }
        }
    }

    /**
     * A new instance is made for each call, so the returned ppms array is not shared between
     * calls.
     */
    static class PPMGet extends GetValueOnEventThread {

        SpectrumParameters specPar = null;
        int iAxis = 0;
        double[] ppms = new double[2];

        double[] exec(SpectrumParameters specPar, int iAxis) {
            this.iAxis = iAxis;
            this.specPar = specPar;
            execOnThread();
            return ppms;
        }

        public void run() {
            ppms[0] = specPar.getUserCoord(iAxis, 0);
            ppms[1] = specPar.getUserCoord(iAxis, 1);
        }
    }

    /**
     * The only non-static helper: run() needs the outer command's interp, both for userView and to
     * report failures.
     */
    class PPMSet extends GetValueOnEventThread {

        SpectrumParameters specPar = null;
        double ppm0New = 0.0;
        double ppm1New = 0.0;
        int iAxis = 0;
        String datasetName = null;
        boolean updateSpecAttr = false;

        boolean exec(SpectrumParameters specPar, String datasetName, int iAxis, double ppm0New, double ppm1New) {
            this.ppm0New = ppm0New;
            this.ppm1New = ppm1New;
            this.iAxis = iAxis;
            this.datasetName = datasetName;
            this.specPar = specPar;
            execOnThread();
            return updateSpecAttr;
        }

        public void run() {
            BindEvent bindEvent;
            double ppm0 = specPar.getUserCoord(iAxis, 0);
            double ppm1 = specPar.getUserCoord(iAxis, 1);
            double[] ppmExtremes = specPar.getMaxLimits(iAxis);
            int iMax = 1;
            int iMin = 0;
            // The clamp works whichever way the maximum limits are stored: iMax and iMin point at
            // the larger and smaller of the two.
            if (ppmExtremes[0] > ppmExtremes[1]) {
                iMax = 0;
                iMin = 1;
            }
            // A window past a limit is moved back inside with its width kept and comes out with
            // ppm0New at that limit: limits 10 and 0 with a request of 9 to 12 give ppm0New 10 and
            // ppm1New 7.
            if (ppm1New > ppmExtremes[iMax]) {
                ppm1New = ppmExtremes[iMax] - (ppm1New - ppm0New);
                ppm0New = ppmExtremes[iMax];
            }
            if (ppm0New < ppmExtremes[iMin]) {
                ppm0New = ppmExtremes[iMin] + (ppm1New - ppm0New);
                ppm1New = ppmExtremes[iMin];
            }
            // Only a window that differs from the current one is applied.
            if ((ppm0New != ppm0) || (ppm1New != ppm1)) {
                try {
                    specPar.userView(SpectrumWidgetCmd.this.interp, iAxis, ppm0New, ppm1New, datasetName);
                } catch (TclException tclE) {
                    // run() cannot throw a checked exception, so a TclException from userView is
                    // reported through backgroundError and no refresh is queued.
                    SpectrumWidgetCmd.this.interp.backgroundError();
                    return;
                }
                updateSpecAttr = true;
                // The attribute panel refresh is queued through BindEvent.invokeLater rather than
                // evaluated inside run().
                bindEvent = new BindEvent(SpectrumWidgetCmd.this.interp, "::spectrum::updateAttrPanel");
                bindEvent.invokeLater();
            }
        }
    }

    /**
     * Sets the six values of a named transformer on the linked SpectrumShape's canvas; the name is
     * interned before run() uses it.
     */
    static class TransformerSet extends UpdateOnEventThread {

        SpectrumParameters specPar = null;
        double[] values = null;
        String name = null;

        void exec(SpectrumParameters specPar, String name, double[] newValues) {
            this.specPar = specPar;
            this.values = newValues;
            this.name = name.intern();
            execOnThread();
        }

        public void run() {
            // Nothing is set unless the graph's linked graph is a SpectrumShape; otherwise the
            // call silently does nothing.
            if (specPar.getGraph().linkedGraph instanceof SpectrumShape) {
                ((SpectrumShape) specPar.getGraph().linkedGraph).getCanvas().setTransformer(name, null).getTransform()
                        .setTransform(values[0], values[1], values[2], values[3], values[4], values[5]);
            }
        }
    }

    /**
     * Redraws only the peaks of the display, the same call DrawSpectrum makes with peaksOnly true.
     */
    static class PeakDrawing extends UpdateOnEventThread {

        SpectrumParameters specPar = null;

        void exec(SpectrumParameters specPar) {
            this.specPar = specPar;
            execOnThread();
        }

        public void run() {
            specPar.drawSpecPeaks();
        }
    }

    /**
     * Serves cross1, cross2 and their x and y forms; a new instance is made per call, since getX
     * and getY start true and are only ever cleared.
     */
    static class DrawCrossHair2 extends GetValueOnEventThread {

        SpectrumParameters specPar = null;
        int crossNum = 0;
        int mode = 0;
        Number[] crossResult = new Number[]{-1, null, -1, null};
        double ppmx = 0.0;
        double ppmy = 0.0;
        boolean getX = true;
        boolean getY = true;
        boolean setValues = false;

        void exec(Interp interp, SpectrumParameters specPar, TclObject[] argv, int optNum) throws TclException {
            this.specPar = specPar;
            if (argv.length < 2) {
                throw new TclNumArgsException(interp, 1, argv, " ? xVal yVal ?");
            }
            // Mode 4 is passed to drawCrossHair for every value these options set.
            mode = 4;
            switch (optNum) {
                case OPT_CROSS1:
                    crossNum = 0;
                    break;
                case OPT_CROSS2:
                    crossNum = 1;
                    break;
                // The missing breaks are needed: cross2x sets crosshair 1 and then runs the
                // cross1x branch, so both x forms clear getY, and the y forms likewise clear getX.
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
            }
            // Two values are allowed only for cross1 and cross2; one value only for an x or y
            // form, and it is that axis's value.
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
            // The result is set after run() has read the positions back, so it shows where the
            // crosshair ended up, as one number or as two separated by a space.
            execOnThread();
            switch (optNum) {
                case OPT_CROSS1:
                case OPT_CROSS2: // 2 elements
                    interp.setResult(ppmx + " " + ppmy);
                    break;
                case OPT_CROSS1X:
                case OPT_CROSS2X:
                    interp.setResult(ppmx);
                    break;
                case OPT_CROSS1Y:
                case OPT_CROSS2Y:
                    interp.setResult(ppmy);
                default:
            }

        }

        public void run() {
            // When only one axis is given, the other coordinate comes from the crosshair's current
            // position, so it moves along one axis only; the pair is then turned into pixels and
            // drawn with mouse type 3.
            if (setValues) {
                if (!getX) {
                    ppmx = specPar.graph.getCrossHairPos(crossNum, 0);
                }
                if (!getY) {
                    ppmy = specPar.graph.getCrossHairPos(crossNum, 1);
                }
                int ix = specPar.graph.userXToPix(ppmx);
                int iy = specPar.graph.userYToPix(ppmy);
                crossResult = specPar.graph.drawCrossHair(ix, iy, crossNum, mode, 3);
            }

            // Positions are always read back, so a call with no values just reports the current
            // position.
            ppmx = specPar.graph.getCrossHairPos(crossNum, 0);
            ppmy = specPar.graph.getCrossHairPos(crossNum, 1);
        }
    }

    /**
     * Handles "crosshair n xPix yPix mode ?mouseType?", where mouseType defaults to 1 and may only
     * be 1 or 3.
     */
    static class DrawCrossHairPix extends GetValueOnEventThread {

        SpectrumParameters specPar = null;
        int crossNum = 0;
        int mouseType = 1;
        int mode = 0;
        Number[] crossResult = new Number[]{-1, null, -1, null};
        int ix = 0;
        int iy = 0;

        void exec(Interp interp, SpectrumShape specShape, SpectrumParameters specPar, TclObject[] argv, int optNum) throws TclException {
            this.specPar = specPar;
            if ((argv.length < 6) || (argv.length > 7)) {
                throw new TclNumArgsException(interp, 1, argv, " crossHair xVal yVal mode ? mouseType ?");
            }
            if (argv.length == 7) {
                mouseType = TclInteger.get(interp, argv[6]);
                if ((mouseType != 1) && (mouseType != 3)) {
                    throw new TclException(interp, "invalid mouse type, should be \"1\" or \"3\"");
                }

            }
            // The crosshair number is 1-based in Tcl; anything below 1 is an error before any
            // drawing.
            crossNum = TclInteger.get(interp, argv[2]) - 1;
            if (crossNum < 0) {
                throw new TclException(interp, "invalid crosshair number, less than 1");
            }
            mode = TclInteger.get(interp, argv[5]);
            ix = TclInteger.get(interp, argv[3]);
            iy = TclInteger.get(interp, argv[4]);
            mode = TclInteger.get(interp, argv[5]);

            double x = ix;
            double y = iy;
            // Pixel coordinates are mapped through the inverse of the shape's canvasTransform; if
            // the transform cannot be inverted the message is printed and the point stays as
            // given, because transMouse was created with the same values. The int cast drops the
            // fraction toward zero: 12.7 becomes 12.
            Point2D origMouse = new Point2D.Double(x, y);

            Point2D transMouse = new Point2D.Double(x, y);
            try {
                transMouse = specShape.canvasTransform.inverseTransform(origMouse, transMouse);
            } catch (NoninvertibleTransformException ntE) {
                System.out.println(ntE.getMessage());
            }
            ix = (int) transMouse.getX();
            iy = (int) transMouse.getY();

            execOnThread();
            // Entries 0 and 2 of the graph's result are integers reported plus one, and entries 1
            // and 3 are numbers, or empty strings when null; both integer entries null is an
            // error.
            if ((crossResult[0] == null) && (crossResult[2] == null)) {
                throw new TclException(interp, "Invalid crosshair number");
            } else {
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
        }

        public void run() {
            crossResult = specPar.graph.drawCrossHair(ix, iy, crossNum, mode, mouseType);
        }
    }

    /**
     * Draws one crosshair at pixel coordinates with mouse type 3 and returns the graph's
     * four-entry result through the public drawCrossHair method.
     */
    static class DrawCrossHair extends GetValueOnEventThread {

        SpectrumParameters specPar = null;
        int ix = 0;
        int iy = 0;
        int crossNum = 0;
        int mode = 0;
        Number[] crossResult = new Number[]{-1, null, -1, null};

        Number[] exec(SpectrumParameters specPar, int ix, int iy, int crossNum, int mode) {
            this.specPar = specPar;
            this.ix = ix;
            this.iy = iy;
            this.crossNum = crossNum;
            this.mode = mode;
            execOnThread();
            return crossResult;
        }

        public void run() {
            crossResult = specPar.graph.drawCrossHair(ix, iy, crossNum, mode, 3);
        }
    }

    /**
     * iAxis selects the action of run(): 0 or more phases slices on that axis, -1 (the initial
     * value) draws slices, and -2, set by getPhases, reads the current phases into ph0 and ph1.
     * The two-argument exec does not reset iAxis, so it draws only while iAxis is still -1, as on
     * a fresh instance.
     */
    static class DrawSlices extends GetValueOnEventThread {

        SpectrumShape specShape = null;
        int iAxis = -1;
        double ph0 = 0.0;
        double ph1 = 0.0;

        void exec(SpectrumParameters specPar, SpectrumShape specShape) {
            this.specShape = specShape;
            execOnThread();
        }

        void exec(SpectrumParameters specPar, SpectrumShape specShape, int axis, double ph0, double ph1) {
            this.specShape = specShape;
            iAxis = axis;
            this.ph0 = ph0;
            this.ph1 = ph1;
            // The component is asked to repaint before the phased slices are drawn by run().
            specShape.getComponent().repaint();
            execOnThread();
        }

        void getPhases(SpectrumParameters specPar, SpectrumShape specShape) {
            this.specShape = specShape;
            iAxis = -2;
            execOnThread();
        }

        public void run() {
            Graphics2D g = specShape.getGraphics2D();
            if (iAxis >= 0) {
                specShape.phaseSlices(g, iAxis, ph0, ph1);
            } else if (iAxis == -1) {
                specShape.drawSlices(g);
            } else {
                ph0 = specShape.getSlicePH0();
                ph1 = specShape.getSlicePH1();
            }
        }
    }

    /**
     * Reads whether one axis of one crosshair is on; cmdProc2 passes a 0-based crosshair and 0 or
     * 1 for x or y.
     */
    static class CrossHairState extends GetValueOnEventThread {

        SpectrumParameters specPar = null;
        int iCross = 0;
        int xyAxis = 0;
        boolean result = false;

        boolean exec(SpectrumParameters specPar, int iCross, int xyAxis) {
            this.specPar = specPar;
            this.iCross = iCross;
            this.xyAxis = xyAxis;
            execOnThread();
            return result;
        }

        public void run() {
            result = specPar.graph.getCrossHairState(iCross, xyAxis);
        }
    }

    /**
     * Collects both crosshairs' positions and their distances, for the crossstate positions query.
     */
    static class CrossHairPosition extends GetValueOnEventThread {

        SpectrumParameters specPar = null;
        Double[] result = null;

        Double[] exec(SpectrumParameters specPar) {
            this.specPar = specPar;
            execOnThread();
            return result;
        }

        public void run() {
            // Layout is x1, y1, x2, y2, |x1 - x2|, |y1 - y2|; an entry stays null while that
            // crosshair axis is off, and each distance is filled only when both its inputs are, so
            // x positions 7.25 and 7.0 give 0.25 at index 4.
            result = new Double[6];
            int i = 0;
            for (int crossNum = 0; crossNum < 2; crossNum++) {
                for (int xy = 0; xy < 2; xy++) {
                    boolean state = specPar.graph.getCrossHairState(crossNum, xy);
                    if (state) {
                        double ppm = specPar.graph.getCrossHairPos(crossNum, xy);
                        result[i] = new Double(ppm);
                    }
                    i++;
                }

            }
            if ((result[0] != null) && (result[2] != null)) {
                result[4] = new Double(Math.abs(result[0] - result[2]));
            }
            if ((result[1] != null) && (result[3] != null)) {
                result[5] = new Double(Math.abs(result[1] - result[3]));
            }
        }
    }

    /**
     * One instance per call; the exec form chosen sets mode, which tells run() the single setting
     * to store before it reads all five back.
     */
    static class Integrals extends GetValueOnEventThread {

        SpectrumParameters specPar = null;
        boolean state = false;
        Color color = Color.RED;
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

        Color getColor() {
            return color;
        }

        void exec(SpectrumParameters specPar) {
            this.specPar = specPar;
            mode = 0;
            execOnThread();
        }

        void exec(SpectrumParameters specPar, boolean state) {
            this.specPar = specPar;
            this.state = state;

            mode = 1;
            execOnThread();
        }

        void exec(SpectrumParameters specPar, Color color) {
            this.specPar = specPar;
            this.color = color;

            mode = 5;
            execOnThread();
        }

        void execScale(SpectrumParameters specPar, double scale) {
            this.specPar = specPar;
            this.scale = scale;

            mode = 2;
            execOnThread();
        }

        void execOffset(SpectrumParameters specPar, double offset) {
            this.specPar = specPar;
            this.offset = offset;

            mode = 3;
            execOnThread();
        }

        void execNorm(SpectrumParameters specPar, double norm) {
            this.specPar = specPar;
            this.norm = norm;

            mode = 4;
            execOnThread();
        }

        /**
         * Mode 0 stores nothing, 1 the state, 2 the scale, 3 the offset, 4 the norm and 5 the
         * colour; every mode then copies all five settings back for the getters.
         */
        public void run() {
            switch (mode) {
                case 1:
                    specPar.integralPar.showIntegrals = state;
                    break;
                case 2:
                    specPar.integralPar.integralScale = scale;
                    break;
                case 3:
                    specPar.integralPar.integralOffset = offset;
                    break;
                case 4:
                    specPar.integralPar.integralNorm = norm;
                    break;
                case 5:
                    specPar.integralPar.color = color;
                    break;
            }

            state = specPar.integralPar.showIntegrals;
            offset = specPar.integralPar.integralOffset;
            scale = specPar.integralPar.integralScale;
            norm = specPar.integralPar.integralNorm;
            color = specPar.integralPar.color;
        }
    }
}
