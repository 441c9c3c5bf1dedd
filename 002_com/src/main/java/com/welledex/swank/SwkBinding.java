/*
 * One parsed event binding, checked against AWT input events and expanded into a Tcl script.
 * matches() tests the event id, the required modifiers and then a button and click count or a key
 * character. substitute() replaces %-codes in command with values from the same event. Fields are
 * public and are filled in by SwkBind.
 */
package com.welledex.swank;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * One Tk-style event binding, made by SwkBind from a sequence such as "<Button-1>",
 * "<B1-Motion>", "<Double-1>", "<Enter>" or "<KeyPress-a>": the AWT event id it answers, the
 * button or key it needs, the modifiers, and the Tcl script run with %-substitutions.
 */
public class SwkBinding {

    public String sequence;
    /** AWT event id: MouseEvent.MOUSE_PRESSED, KeyEvent.KEY_PRESSED, ... */
    public int type;
    /** Mouse button (0 for any), or key character (0 for any key). */
    public int detail = 0;
    /** InputEvent *_DOWN_MASK bits that must be held. */
    public int modifiers = 0;
    public int clickCount = 1;
    public String command = null;

    /** Whether the event is one this binding answers. */
    public boolean matches(InputEvent event) {
        int id = event.getID();
        // A Motion binding also takes MOUSE_DRAGGED events, so "<B1-Motion>" fires while dragging
        // with button 1 held.
        if ((id != type) && !((type == MouseEvent.MOUSE_MOVED) && (id == MouseEvent.MOUSE_DRAGGED))) {
            return false;
        }
        // Every required modifier must be held, but extra ones are allowed: "<Control-1>" also
        // fires with Shift down.
        if ((event.getModifiersEx() & modifiers) != modifiers) {
            return false;
        }
        if (event instanceof MouseEvent) {
            MouseEvent mE = (MouseEvent) event;
            // Detail 0 accepts any button. With Double or Triple the click count must match
            // exactly, so a third click does not fire a Double binding.
            return ((detail == 0) || (mE.getButton() == detail)) && ((clickCount <= 1) || (mE.getClickCount() == clickCount));
        } else if (event instanceof KeyEvent) {
            KeyEvent kE = (KeyEvent) event;
            char ch = kE.getKeyChar();
            // Control turns letters into control characters (Ctrl+A gives 0x01). Adding 0x60 maps
            // it back to 'a', or 0x40 to 'A' with Shift, so "<Control-a>" can match.
            if ((ch > 0) && (ch < 0x20) && ((kE.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0)) {
                ch = (char) (ch + (((kE.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) ? 0x40 : 0x60));
            }
            return (detail == 0) || (kE.getKeyChar() == detail) || (ch == detail);
        }
        // Input events that are neither mouse nor key pass on id and modifiers alone.
        return true;
    }

    /** The script with %x %y %X %Y %b %K %A %W and %% replaced for the event. */
    public String substitute(InputEvent event, String widgetName) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            // A lone % at the end of the script is copied as-is.
            if ((c != '%') || (i + 1 == command.length())) {
                sb.append(c);
                continue;
            }
            char s = command.charAt(++i);
            MouseEvent mE = event instanceof MouseEvent ? (MouseEvent) event : null;
            KeyEvent kE = event instanceof KeyEvent ? (KeyEvent) event : null;
            switch (s) {
                // Mouse fields are "??" when the event is not a mouse event, as Tk prints for an
                // unknown field.
                case 'x': sb.append(mE == null ? "??" : String.valueOf(mE.getX())); break;
                case 'y': sb.append(mE == null ? "??" : String.valueOf(mE.getY())); break;
                case 'X': sb.append(mE == null ? "??" : String.valueOf(mE.getXOnScreen())); break;
                case 'Y': sb.append(mE == null ? "??" : String.valueOf(mE.getYOnScreen())); break;
                case 'b': sb.append(mE == null ? "??" : String.valueOf(mE.getButton())); break;
                case 'K': sb.append(kE == null ? "??" : KeyEvent.getKeyText(kE.getKeyCode())); break;
                // Braces and backslash are escaped with a backslash; any other character is braced
                // so it stays one Tcl word: 'a' gives "{a}" and '{' gives "\{".
                case 'A': sb.append(kE == null ? "" : ("{}\\".indexOf(kE.getKeyChar()) >= 0 ? "\\" + kE.getKeyChar() : "{" + kE.getKeyChar() + "}")); break;
                case 'W': sb.append(widgetName); break;
                case '%': sb.append('%'); break;
                // Unknown codes such as %q are kept unchanged.
                default: sb.append('%').append(s);
            }
        }
        return sb.toString();
    }
}
