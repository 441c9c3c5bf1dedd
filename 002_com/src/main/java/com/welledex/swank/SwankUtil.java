/*
 * Converts Tk option strings to AWT values and back: colours, cursors, fonts, sizes, points,
 * rectangles, reliefs, anchors and screen distances. The get methods throw a TclException naming
 * the bad value, while the lenient getColor(String) returns null. The parse methods print values
 * in a form the get methods read back. The fixed tables for colour names, cursor names, reliefs
 * and anchors are built once when the class loads.
 */
package com.welledex.swank;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Tk-style option values: parses them from Tcl (get...) and prints them back (parse...).
 */
public class SwankUtil {

    /**
     * Keys are lowercase with no spaces, the form getColor reduces its input to.
     */
    private static final Map<String, Color> colors = new HashMap<String, Color>();
    /**
     * The position of each name is its AWT predefined cursor type, from 0 (arrow, the default
     * cursor) to 13 (fleur, the move cursor). Reordering the array would change both getCursor and
     * parseCursor.
     */
    private static final String[] cursorNames = {"arrow", "crosshair", "xterm", "watch",
        "bottom_left_corner", "bottom_right_corner", "top_left_corner", "top_right_corner",
        "top_side", "bottom_side", "left_side", "right_side", "hand2", "fleur"};
    private static final String[] reliefs = {"flat", "groove", "raised", "ridge", "solid", "sunken"};
    private static final String[] anchors = {"n", "ne", "e", "se", "s", "sw", "w", "nw", "center"};

    static {
        // X11/Tk colour names (name, 0xRRGGBB); "grayNN"/"greyNN" are computed in getColor.
        Object[] table = {"black", 0x000000, "white", 0xffffff, "red", 0xff0000, "green", 0x00ff00,
            "blue", 0x0000ff, "yellow", 0xffff00, "cyan", 0x00ffff, "magenta", 0xff00ff,
            "gray", 0xbebebe, "grey", 0xbebebe, "darkgray", 0xa9a9a9, "darkgrey", 0xa9a9a9,
            "lightgray", 0xd3d3d3, "lightgrey", 0xd3d3d3, "dimgray", 0x696969,
            "orange", 0xffa500, "darkorange", 0xff8c00, "pink", 0xffc0cb, "purple", 0xa020f0,
            "brown", 0xa52a2a, "maroon", 0xb03060, "navy", 0x000080, "darkblue", 0x00008b,
            "lightblue", 0xadd8e6, "skyblue", 0x87ceeb, "steelblue", 0x4682b4,
            "darkgreen", 0x006400, "forestgreen", 0x228b22, "seagreen", 0x2e8b57,
            "lightgreen", 0x90ee90, "darkred", 0x8b0000, "gold", 0xffd700, "violet", 0xee82ee,
            "orchid", 0xda70d6, "plum", 0xdda0dd, "salmon", 0xfa8072, "coral", 0xff7f50,
            "tomato", 0xff6347, "khaki", 0xf0e68c, "tan", 0xd2b48c, "beige", 0xf5f5dc,
            "wheat", 0xf5deb3, "turquoise", 0x40e0d0, "firebrick", 0xb22222,
            "chocolate", 0xd2691e, "ivory", 0xfffff0, "lightyellow", 0xffffe0};
        // The table alternates name and RGB value, so it is read two entries at a time.
        for (int i = 0; i < table.length; i += 2) {
            colors.put((String) table[i], new Color((Integer) table[i + 1]));
        }
    }

    /** A colour from a Tk name (case and spaces ignored), grayNN, or #rgb/#rrggbb/#rrrrggggbbbb; null if none. */
    public static Color getColor(String s) {
        if (s == null) return null;
        // "Light Gray" and "LIGHTGRAY" both become "lightgray".
        String name = s.replace(" ", "").toLowerCase(Locale.ROOT);
        Color color = colors.get(name);
        if (color != null) return color;
        try {
            // A hex colour has 1 to 4 digits per channel: total length 1 + 3n with n from 1 to 4,
            // hence at most 13 characters.
            if (name.startsWith("#") && name.length() > 1 && (name.length() - 1) % 3 == 0
                    && name.length() <= 13) {
                int n = (name.length() - 1) / 3;
                int[] rgb = new int[3];
                for (int i = 0; i < 3; i++) {
                    rgb[i] = Integer.parseInt(name.substring(1 + i * n, 1 + (i + 1) * n), 16);
                    // Every channel is reduced to 8 bits. One digit is multiplied by 17 ("#f00"
                    // gives red 255). Two digits are used as they are. Three digits are shifted
                    // right 4 bits, so 0xfff becomes 0xff. Four digits are shifted right 8 bits,
                    // so 0xffff becomes 255.
                    rgb[i] = n == 1 ? rgb[i] * 17 : rgb[i] >> (4 * (n - 2));
                }
                return new Color(rgb[0], rgb[1], rgb[2]);
            }
            // grayNN is a percentage of white: gray0 gives 0 and gray100 gives 255. Levels above
            // 100 fall through to null.
            if (name.matches("gr[ae]y\\d{1,3}")) {
                int level = Integer.parseInt(name.substring(4));
                if (level <= 100) {
                    int v = (int) Math.round(level * 2.55);
                    return new Color(v, v, v);
                }
            }
        } catch (NumberFormatException nfE) {
        }
        return null;
    }

    public static Color getColor(Interp interp, TclObject tObj) throws TclException {
        Color color = getColor(tObj.toString());
        if (color == null) {
            throw new TclException(interp, "unknown color name \"" + tObj.toString() + "\"");
        }
        return color;
    }

    /** Prints a colour as #rrggbb. */
    public static String parseColor(Color color) {
        // A null colour prints as an empty string.
        if (color == null) return "";
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    public static Cursor getCursor(Interp interp, TclObject tObj) throws TclException {
        String name = tObj.toString();
        // An empty name and "left_ptr" both give the default arrow.
        if (name.equals("") || name.equals("left_ptr")) return Cursor.getDefaultCursor();
        for (int i = 0; i < cursorNames.length; i++) {
            if (cursorNames[i].equals(name)) return Cursor.getPredefinedCursor(i);
        }
        throw new TclException(interp, "bad cursor spec \"" + name + "\"");
    }

    public static String parseCursor(Cursor cursor) {
        int type = cursor == null ? 0 : cursor.getType();
        // Types outside the name table print the cursor's own name; a null cursor prints as
        // "arrow".
        return type >= 0 && type < cursorNames.length ? cursorNames[type] : cursor.getName();
    }

    /** A font from a list {family ?size? ?bold? ?italic?}, or a Java spec such as Helvetica-bold-12. */
    public static Font getFont(Interp interp, TclObject tObj) throws TclException {
        TclObject[] parts = TclList.getElements(interp, tObj);
        if (parts.length == 0) throw new TclException(interp, "font \"\" doesn't exist");
        // A single word with a dash after its first character goes to Font.decode, so
        // "Helvetica-bold-12" is read the Java way.
        if (parts.length == 1 && parts[0].toString().indexOf('-') > 0) return Font.decode(parts[0].toString());
        int size = 12;
        int style = Font.PLAIN;
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].toString();
            if (part.equals("bold")) style |= Font.BOLD;
            else if (part.equals("italic")) style |= Font.ITALIC;
            else if (!part.equals("normal") && !part.equals("roman")) size = Math.abs(TclInteger.get(interp, parts[i]));
        }
        return new Font(parts[0].toString(), style, size);
    }

    public static String parseFont(Font font) {
        TclObject list = TclList.newInstance();
        try {
            // A null interpreter is passed and errors are ignored. The result is a list such as
            // "Courier 10 bold", with a multi-word family in braces.
            TclList.append(null, list, TclString.newInstance(font.getName()));
            TclList.append(null, list, TclInteger.newInstance(font.getSize()));
            if (font.isBold()) TclList.append(null, list, TclString.newInstance("bold"));
            if (font.isItalic()) TclList.append(null, list, TclString.newInstance("italic"));
        } catch (TclException tclE) {
        }
        return list.toString();
    }

    /**
     * Shared by the point, dimension and rectangle getters. The list must hold exactly n integers,
     * or the error names what and the expected count.
     */
    private static int[] getInts(Interp interp, TclObject tObj, int n, String what) throws TclException {
        TclObject[] parts = TclList.getElements(interp, tObj);
        if (parts.length != n) {
            throw new TclException(interp, "bad " + what + " \"" + tObj.toString() + "\": should be " + n + " integers");
        }
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = TclInteger.get(interp, parts[i]);
        return values;
    }

    public static Dimension getDimension(Interp interp, TclObject tObj) throws TclException {
        int[] v = getInts(interp, tObj, 2, "dimension");
        return new Dimension(v[0], v[1]);
    }

    public static String parseDimension(Dimension d) {
        return d.width + " " + d.height;
    }

    public static Point getPoint(Interp interp, TclObject tObj) throws TclException {
        int[] v = getInts(interp, tObj, 2, "point");
        return new Point(v[0], v[1]);
    }

    public static String parsePoint(Point p) {
        return p.x + " " + p.y;
    }

    public static Rectangle getRectangle(Interp interp, TclObject tObj) throws TclException {
        int[] v = getInts(interp, tObj, 4, "rectangle");
        return new Rectangle(v[0], v[1], v[2], v[3]);
    }

    public static String parseRectangle(Rectangle r) {
        return r.x + " " + r.y + " " + r.width + " " + r.height;
    }

    /**
     * The match is exact and case-sensitive.
     */
    public static String getTkRelief(Interp interp, TclObject tObj) throws TclException {
        for (String relief : reliefs) {
            if (relief.equals(tObj.toString())) return relief;
        }
        throw new TclException(interp, "bad relief \"" + tObj.toString()
                + "\": must be flat, groove, raised, ridge, solid, or sunken");
    }

    public static String parseTkRelief(String relief) {
        return relief;
    }

    /** Tk anchor as two characters, north/south then east/west, blank when centred: "ne" is {'n','e'}. */
    public static char[] getAnchor(Interp interp, TclObject tObj) throws TclException {
        String s = tObj.toString();
        for (String anchor : anchors) {
            if (anchor.equals(s)) {
                if (s.equals("center")) return new char[]{' ', ' '};
                // Only n or s can be the first half. "e" gives {' ', 'e'}, "n" gives {'n', ' '}
                // and "se" gives {'s', 'e'}.
                char ns = s.charAt(0) == 'n' || s.charAt(0) == 's' ? s.charAt(0) : ' ';
                char ew = s.charAt(s.length() - 1);
                return new char[]{ns, ew == 'e' || ew == 'w' ? ew : ' '};
            }
        }
        throw new TclException(interp, "bad anchor position \"" + s
                + "\": must be n, ne, e, se, s, sw, w, nw, or center");
    }

    public static String parseAnchor(char[] anchor) {
        // Blanks are trimmed away, so {' ', 'e'} prints "e" and two blanks print "center".
        String s = (String.valueOf(anchor[0]) + anchor[1]).trim();
        return s.equals("") ? "center" : s;
    }

    /** A Tk distance in pixels: a number, optionally followed by c (cm), i (inch), m (mm) or p (point). */
    public static double getTkSizeD(Interp interp, Component comp, TclObject tObj) throws TclException {
        String s = tObj.toString().trim();
        double scale = 1.0;
        // A trailing c, i, m or p marks a unit only if a number comes before it. A bare "c" keeps
        // no scale and fails to parse.
        if (s.length() > 1 && "cimp".indexOf(s.charAt(s.length() - 1)) >= 0) {
            // Headless mode assumes 72 dpi. There, "1i" is 72 pixels and "2c" is 2 * 72 / 2.54,
            // about 56.7.
            double dpi = GraphicsEnvironment.isHeadless() ? 72.0
                    : (comp != null ? comp.getToolkit() : java.awt.Toolkit.getDefaultToolkit()).getScreenResolution();
            // The divisors follow the order of "cimp": units per inch for cm, inch, mm and point.
            scale = dpi / new double[]{2.54, 1.0, 25.4, 72.0}["cimp".indexOf(s.charAt(s.length() - 1))];
            s = s.substring(0, s.length() - 1);
        }
        try {
            // With no unit the number is already in pixels.
            return Double.parseDouble(s) * scale;
        } catch (NumberFormatException nfE) {
            throw new TclException(interp, "bad screen distance \"" + tObj.toString() + "\"");
        }
    }

    public static int getTkSize(Interp interp, Component comp, TclObject tObj) throws TclException {
        // Rounded to the nearest pixel, so the 56.7 from "2c" becomes 57.
        return (int) Math.round(getTkSizeD(interp, comp, tObj));
    }

    public static String parseTkSize(int size) {
        return String.valueOf(size);
    }

    public static String parseTkSizeD(double size) {
        return TclDouble.newInstance(size).toString();
    }
}
