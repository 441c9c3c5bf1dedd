/*
 * Translates Tcl option/value pairs into setter calls on a Spectrum widget, reads options back as
 * Tcl strings, and attaches popup menus named by a Tcl widget name. Each option name is resolved
 * in two places: Spectrum.resourceDB must know it, and TclIndex maps it to a position in
 * validCmds. The OPT_ constants mirror those positions, so both switch statements can dispatch on
 * the index. Before an option is first changed, configureET calls jget so the value the widget had
 * is kept as that option's default.
 */
package com.eltalix.datachord.spectra;

import com.welledex.swank.ResourceObject;
import com.welledex.swank.SwankUtil;
import com.welledex.swank.Widgets;

import java.awt.PopupMenu;

import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclInteger;
import tcl.lang.TclObject;
import tcl.pkg.java.ReflectObject;

/**
 * Has only static members; each call works on the Spectrum passed in.
 */
class SpectrumConfigure {

    /**
     * Option names in the order TclIndex reports their positions; each entry's position must equal
     * the OPT_ constant of the same name, so inserting or removing a name means renumbering every
     * constant after it. Several names are aliases: -bd, -border and -borderwidth all reach the
     * border width, -bg matches -background and -fg matches -foreground.
     */
    static String[] validCmds = {"-alignmentx", "-alignmenty", "-autoscrolls",
    "-background", "-bd", "-bg", "-borderwidth", "-border", "-bounds", "-class",
    "-coordFont", "-cursor",
    "-debuggraphicsoptions", "-doublebuffered", "-enabled", "-fg",
    "-focusable", "-focuscycleroot", "-focustraversalkeysenabled", "-font",
    "-foreground", "-height",  "-ignorerepaint",
    "-labelFont", "-location", "-maximumsize", "-minimumsize", "-name",
    "-opaque", "-padx", "-pady", "-peakFont",  "-preferredsize",
    "-relief", "-requestfocusenabled", "-size", "-tooltiptext",
    "-verifyinputwhenfocustarget", "-visible", "-width" 
    };
    /**
     * Indices into validCmds; for example TclIndex returns 10 for "-coordFont", which selects
     * OPT_COORDFONT in both switches.
     */
    private static final int OPT_ALIGNMENTX = 0;
    private static final int OPT_ALIGNMENTY = 1;
    private static final int OPT_AUTOSCROLLS = 2;
    private static final int OPT_BACKGROUND = 3;
    private static final int OPT_BD = 4;
    private static final int OPT_BG = 5;
    private static final int OPT_BORDERWIDTH = 6;
    private static final int OPT_BORDER = 7;
    private static final int OPT_BOUNDS = 8;
    private static final int OPT_CLASS = 9;
    private static final int OPT_COORDFONT = 10;
    private static final int OPT_CURSOR = 11;
    private static final int OPT_DEBUGGRAPHICSOPTIONS = 12;
    private static final int OPT_DOUBLEBUFFERED = 13;
    private static final int OPT_ENABLED = 14;
    private static final int OPT_FG = 15;
    private static final int OPT_FOCUSABLE = 16;
    private static final int OPT_FOCUSCYCLEROOT = 17;
    private static final int OPT_FOCUSTRAVERSALKEYSENABLED = 18;
    private static final int OPT_FONT = 19;
    private static final int OPT_FOREGROUND = 20;
    private static final int OPT_HEIGHT = 21;
    private static final int OPT_IGNOREREPAINT = 22;
    private static final int OPT_LABELFONT = 23;
    private static final int OPT_LOCATION = 24;
    private static final int OPT_MAXIMUMSIZE = 25;
    private static final int OPT_MINIMUMSIZE = 26;
    private static final int OPT_NAME = 27;
    private static final int OPT_OPAQUE = 28;
    private static final int OPT_PADX = 29;
    private static final int OPT_PADY = 30;
    private static final int OPT_PEAKFONT = 31;
    private static final int OPT_PREFERREDSIZE = 32;
    private static final int OPT_RELIEF = 33;
    private static final int OPT_REQUESTFOCUSENABLED = 34;
    private static final int OPT_SIZE = 35;
    private static final int OPT_TOOLTIPTEXT = 36;
    private static final int OPT_VERIFYINPUTWHENFOCUSTARGET = 37;
    private static final int OPT_VISIBLE = 38;
    private static final int OPT_WIDTH = 39;





    /**
     * Applies options pairwise starting at argv[first], so argv[first] is a name and argv[first +
     * 1] its value; with no arguments past first nothing happens. Pairs are applied one at a time,
     * so when a later pair fails the earlier ones stay applied. Example: with first = 2 and -bg,
     * red, -padx at positions 2 to 4 of a five-element argv, the background is set, then the loop
     * throws for the missing value of -padx.
     */
    public static void configureET(Interp interp, Spectrum spectrum, TclObject argv[], int first) throws TclException {
        ResourceObject ro = null;
        if (argv.length <= first) {
            return;
        }
        for (int i = first; i < argv.length; i += 2) {
            // A name in the last slot has no value; this is checked before any lookup so the
            // message names the dangling option.
            if (i + 1 >= argv.length) {
                throw new TclException(interp, "value for \"" + argv[i].toString() + "\" missing");
            }
            // The option text is looked up exactly as given; a name missing from resourceDB is
            // rejected here even if validCmds contains it.
            ro = (ResourceObject) Spectrum.resourceDB.get(argv[i].toString());
            if (ro == null) {
                throw new TclException(interp, "unknown option \"" + argv[i].toString() + "\"");
            }
            // Spectrum.resourceDB is reached statically, so the ResourceObject is shared by all
            // spectra: the first configure of an option, on whichever spectrum, records that
            // widget's current value as the default, and later configures leave it untouched. The
            // recording must come before the switch, or the stored default would be the new value.
            if (ro.defaultVal == null) {
                ro.defaultVal = jget(interp, spectrum, argv[i]);
            }
            // TclDouble.get, TclBoolean.get and TclInteger.get in the cases below throw
            // TclException on text they cannot parse, which aborts the remaining pairs.
            int opt = TclIndex.get(interp, argv[i], validCmds, "option", 0);
            switch(opt) {
                case OPT_ALIGNMENTX:
                    // The Tcl double is narrowed to float to match the setter's parameter type.
                    spectrum.setAlignmentX((float) TclDouble.get(interp, argv[i + 1]));
                    break;
                case OPT_ALIGNMENTY:
                    spectrum.setAlignmentY((float) TclDouble.get(interp, argv[i + 1]));
                    break;
                case OPT_AUTOSCROLLS:
                    spectrum.setAutoscrolls(TclBoolean.get(interp, argv[i + 1]));
                    break;
                case OPT_BACKGROUND:
                    spectrum.setBackground(SwankUtil.getColor(interp, argv[i + 1]));
                    break;
                case OPT_BD:
                    // The three border aliases parse with getTkSizeD, a double-valued size, while
                    // -height, -width, -padx and -pady use getTkSize.
                    spectrum.setBorderWidth(SwankUtil.getTkSizeD(interp, spectrum, argv[i + 1]));
                    break;
                case OPT_BG:
                    spectrum.setBackground(SwankUtil.getColor(interp, argv[i + 1]));
                    break;
                case OPT_BORDERWIDTH:
                    spectrum.setBorderWidth(SwankUtil.getTkSizeD(interp, spectrum, argv[i + 1]));
                    break;
                case OPT_BORDER:
                    spectrum.setBorderWidth(SwankUtil.getTkSizeD(interp, spectrum, argv[i + 1]));
                    break;
                case OPT_BOUNDS:
                    spectrum.setBounds(SwankUtil.getRectangle(interp, argv[i + 1]));
                    break;
                case OPT_CLASS:
                    spectrum.setClassName(argv[i + 1].toString());
                    break;
                case OPT_COORDFONT:
                    spectrum.setCoordFont(SwankUtil.getFont(interp, argv[i + 1]));
                    break;
                case OPT_CURSOR:
                    spectrum.setCursor(SwankUtil.getCursor(interp, argv[i + 1]));
                    break;

                case OPT_DEBUGGRAPHICSOPTIONS:
                    spectrum.setDebugGraphicsOptions(TclInteger.get(interp, argv[i + 1]));
                    break;
                case OPT_DOUBLEBUFFERED:
                    spectrum.setDoubleBuffered(TclBoolean.get(interp, argv[i + 1]));
                    break;
                case OPT_ENABLED:
                    spectrum.setEnabled(TclBoolean.get(interp, argv[i + 1]));
                    break;
                case OPT_FG:
                    spectrum.setForeground(SwankUtil.getColor(interp, argv[i + 1]));
                    break;
                case OPT_FOCUSABLE:
                    spectrum.setFocusable(TclBoolean.get(interp, argv[i + 1]));
                    break;
                case OPT_FOCUSCYCLEROOT:
                    spectrum.setFocusCycleRoot(TclBoolean.get(interp, argv[i + 1]));
                    break;
                case OPT_FOCUSTRAVERSALKEYSENABLED:
                    spectrum.setFocusTraversalKeysEnabled(TclBoolean.get(interp, argv[i + 1]));
                    break;
                case OPT_FONT:
                    spectrum.setFont(SwankUtil.getFont(interp, argv[i + 1]));
                    break;
                case OPT_FOREGROUND:
                    spectrum.setForeground(SwankUtil.getColor(interp, argv[i + 1]));
                    break;
                case OPT_HEIGHT:
                    // Height is stored with setSwkHeight, not through setSize or setPreferredSize,
                    // and jget reads it back with getSwkHeight; -width works the same way.
                    spectrum.setSwkHeight(SwankUtil.getTkSize(interp, spectrum, argv[i + 1]));
                    break;
                case OPT_IGNOREREPAINT:
                    spectrum.setIgnoreRepaint(TclBoolean.get(interp, argv[i + 1]));
                    break;

                case OPT_LABELFONT:
                    spectrum.setLabelFont(SwankUtil.getFont(interp, argv[i + 1]));
                    break;
                case OPT_LOCATION:
                    spectrum.setLocation(SwankUtil.getPoint(interp, argv[i + 1]));
                    break;
                case OPT_MAXIMUMSIZE:
                    spectrum.setMaximumSize(SwankUtil.getDimension(interp, argv[i + 1]));
                    break;
                case OPT_MINIMUMSIZE:
                    spectrum.setMinimumSize(SwankUtil.getDimension(interp, argv[i + 1]));
                    break;
                case OPT_NAME:
                    spectrum.setName(argv[i + 1].toString());
                    break;
                case OPT_OPAQUE:
                    spectrum.setOpaque(TclBoolean.get(interp, argv[i + 1]));
                    break;
                case OPT_PADX:
                    spectrum.setPadx(SwankUtil.getTkSize(interp, spectrum, argv[i + 1]));
                    break;
                case OPT_PADY:
                    spectrum.setPady(SwankUtil.getTkSize(interp, spectrum, argv[i + 1]));
                    break;
                case OPT_PEAKFONT:
                    spectrum.setPeakFont(SwankUtil.getFont(interp, argv[i + 1]));
                    break;
                case OPT_PREFERREDSIZE:
                    spectrum.setPreferredSize(SwankUtil.getDimension(interp, argv[i + 1]));
                    break;
                case OPT_RELIEF:
                    spectrum.setRelief(SwankUtil.getTkRelief(interp, argv[i + 1]));
                    break;
                case OPT_REQUESTFOCUSENABLED:
                    spectrum.setRequestFocusEnabled(TclBoolean.get(interp, argv[i + 1]));
                    break;
                case OPT_SIZE:
                    spectrum.setSize(SwankUtil.getDimension(interp, argv[i + 1]));
                    break;
                case OPT_TOOLTIPTEXT:
                    spectrum.setToolTipText(argv[i + 1].toString());
                    break;

                case OPT_VERIFYINPUTWHENFOCUSTARGET:
                    spectrum.setVerifyInputWhenFocusTarget(TclBoolean.get(interp, argv[i + 1]));
                    break;
                case OPT_VISIBLE:
                    spectrum.setVisible(TclBoolean.get(interp, argv[i + 1]));
                    break;
                case OPT_WIDTH:
                    spectrum.setSwkWidth(SwankUtil.getTkSize(interp, spectrum, argv[i + 1]));
                    break;
                // Only reached for an index the switch has no case for; the message matches the
                // unknown-name error above.
                default:
                    throw new TclException(interp, "unknown option \"" + argv[i].toString() + "\"");
            }
        }
    }

    /**
     * Returns the current value of one option as a Tcl string. Colors, fonts, sizes, points,
     * dimensions, rectangles, cursors and relief go through SwankUtil's parse* formatters;
     * booleans and numbers go through String.valueOf, Float.toString or Integer.toString. -class,
     * -name and -tooltiptext return the stored string unchanged.
     */
    public static String jget(Interp interp, Spectrum spectrum, TclObject arg) throws TclException {
        // Unlike configureET this does not consult resourceDB, so any name in validCmds can be
        // read.
        int opt = TclIndex.get(interp, arg, validCmds, "option", 0);
        switch(opt) {
            case OPT_ALIGNMENTX:
                return Float.toString(spectrum.getAlignmentX());
            case OPT_ALIGNMENTY:
                return Float.toString(spectrum.getAlignmentY());
            case OPT_AUTOSCROLLS:
                return String.valueOf(spectrum.getAutoscrolls());
            case OPT_BACKGROUND:
                return SwankUtil.parseColor(spectrum.getBackground());
            case OPT_BD:
                return SwankUtil.parseTkSizeD(spectrum.getBorderWidth());
            case OPT_BG:
                return SwankUtil.parseColor(spectrum.getBackground());
            case OPT_BORDERWIDTH:
                return SwankUtil.parseTkSizeD(spectrum.getBorderWidth());
            case OPT_BORDER:
                return SwankUtil.parseTkSizeD(spectrum.getBorderWidth());
            case OPT_BOUNDS:
                return SwankUtil.parseRectangle(spectrum.getBounds());
            case OPT_CLASS:
                return spectrum.getClassName();
            case OPT_COORDFONT:
                return SwankUtil.parseFont(spectrum.getCoordFont());
            case OPT_CURSOR:
                return SwankUtil.parseCursor(spectrum.getCursor());
            case OPT_DEBUGGRAPHICSOPTIONS:
                return Integer.toString(spectrum.getDebugGraphicsOptions());
            case OPT_DOUBLEBUFFERED:
                return String.valueOf(spectrum.isDoubleBuffered());
            case OPT_ENABLED:
                return String.valueOf(spectrum.isEnabled());
            case OPT_FG:
                return SwankUtil.parseColor(spectrum.getForeground());
            case OPT_FOCUSABLE:
                return String.valueOf(spectrum.isFocusable());
            case OPT_FOCUSCYCLEROOT:
                return String.valueOf(spectrum.isFocusCycleRoot());
            case OPT_FOCUSTRAVERSALKEYSENABLED:
                return String.valueOf(spectrum.getFocusTraversalKeysEnabled());
            case OPT_FONT:
                return SwankUtil.parseFont(spectrum.getFont());
            case OPT_FOREGROUND:
                return SwankUtil.parseColor(spectrum.getForeground());
            case OPT_HEIGHT:
                return SwankUtil.parseTkSize(spectrum.getSwkHeight());
            case OPT_IGNOREREPAINT:
                return String.valueOf(spectrum.getIgnoreRepaint());
            case OPT_LABELFONT:
                return SwankUtil.parseFont(spectrum.getLabelFont());
            case OPT_LOCATION:
                return SwankUtil.parsePoint(spectrum.getLocation());

            case OPT_MAXIMUMSIZE:
                return SwankUtil.parseDimension(spectrum.getMaximumSize());
            case OPT_MINIMUMSIZE:
                return SwankUtil.parseDimension(spectrum.getMinimumSize());
            case OPT_NAME:
                return spectrum.getName();
            case OPT_OPAQUE:
                return String.valueOf(spectrum.isOpaque());
            case OPT_PADX:
                return SwankUtil.parseTkSize(spectrum.getPadx());
            case OPT_PADY:
                return SwankUtil.parseTkSize(spectrum.getPady());
            case OPT_PEAKFONT:
                return SwankUtil.parseFont(spectrum.getPeakFont());
            case OPT_PREFERREDSIZE:
                return SwankUtil.parseDimension(spectrum.getPreferredSize());
            case OPT_RELIEF:
                return SwankUtil.parseTkRelief(spectrum.getRelief());
            case OPT_REQUESTFOCUSENABLED:
                return String.valueOf(spectrum.isRequestFocusEnabled());
            case OPT_SIZE:
                return SwankUtil.parseDimension(spectrum.getSize());
            case OPT_TOOLTIPTEXT:
                return spectrum.getToolTipText();

            case OPT_VERIFYINPUTWHENFOCUSTARGET:
                return String.valueOf(spectrum.getVerifyInputWhenFocusTarget());
            case OPT_VISIBLE:
                return String.valueOf(spectrum.isVisible());
            case OPT_WIDTH:
                return SwankUtil.parseTkSize(spectrum.getSwkWidth());
            default:
                throw new TclException(interp, "unknown option \"" + arg.toString() + "\"");

        }
    }


    /**
     * Resolves cmdarg as a Tcl widget name, unwraps the Java object behind it with ReflectObject,
     * and adds it to the spectrum only when it is an AWT PopupMenu. When no widget has that name,
     * or the object is of another type, the call returns without adding anything and without
     * raising an error.
     */
    static public void jadd(Interp interp, Spectrum spectrum, 
            TclObject cmdarg)
            throws TclException {
        TclObject tObj = (TclObject) Widgets.getWidget(interp, cmdarg.toString());
        if (tObj != null) {
            Object object = ReflectObject.get(interp, tObj);
            if (object instanceof PopupMenu) {
                spectrum.add((PopupMenu) object);
            } else {
                if (tObj == null) {
                    throw new TclException(interp, "Object not found");
                }
            }
        } else {
            //requested Tcl object does not exist
        }
    } 

}
