/*
 * Turns a Tk event sequence into an SwkBinding holding an AWT event id, a button or key detail, a
 * modifier mask and a click count. The pieces of a sequence are read left to right. The first
 * event-type name sets the type, and later plain digits or single characters are read in the light
 * of it. updateBindingCommand then sets or clears the binding's script from the rest of the
 * arguments.
 */
package com.welledex.swank;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Parses Tk event sequences for "bind": "<Modifier-...-Type-Detail>" with the modifiers Shift,
 * Control, Alt, Meta, B1-B3 (button held), Double and Triple, the types ButtonPress (Button),
 * ButtonRelease, Motion, Enter, Leave, KeyPress (Key) and KeyRelease, a button number or key as
 * detail, and the short forms "<1>" (ButtonPress-1) and "a" (KeyPress-a).
 */
public class SwkBind {

    /**
     * typeNames and typeIds are parallel arrays: the same index gives a name and its AWT id.
     * Button and Key are aliases for ButtonPress and KeyPress.
     */
    static final String[] typeNames = {"ButtonPress", "Button", "ButtonRelease", "Motion", "Enter", "Leave",
        "KeyPress", "Key", "KeyRelease"};
    static final int[] typeIds = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED,
        MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_EXITED, KeyEvent.KEY_PRESSED,
        KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED};

    /** The binding described by the event sequence argv[start]. */
    public static SwkBinding getBinding(Interp interp, TclObject[] argv, int start) throws TclException {
        String seq = argv[start].toString();
        SwkBinding binding = new SwkBinding();
        binding.sequence = seq;
        // A bare character such as "a" is a key press of that character; longer unbracketed text
        // is an error.
        if (!seq.startsWith("<")) {
            if (seq.length() != 1) {
                throw new TclException(interp, "bad event type or keysym \"" + seq + "\"");
            }
            binding.type = KeyEvent.KEY_PRESSED;
            binding.detail = seq.charAt(0);
            return binding;
        }
        // The length check rejects "<>".
        if (!seq.endsWith(">") || (seq.length() < 3)) {
            throw new TclException(interp, "missing \">\" in binding");
        }
        // -1 means no type has been seen yet.
        binding.type = -1;
        // "<Control-Shift-KeyPress-a>" splits into Control, Shift, KeyPress and a.
        String[] fields = seq.substring(1, seq.length() - 1).split("-");
        for (String field : fields) {
            int iType = indexOf(field);
            // Only the first type name is taken. A second one matches nothing below and ends in
            // the error.
            if ((binding.type == -1) && (iType >= 0)) {
                binding.type = typeIds[iType];
            } else if (field.equals("Shift")) {
                binding.modifiers |= InputEvent.SHIFT_DOWN_MASK;
            } else if (field.equals("Control")) {
                binding.modifiers |= InputEvent.CTRL_DOWN_MASK;
            } else if (field.equals("Alt")) {
                binding.modifiers |= InputEvent.ALT_DOWN_MASK;
            } else if (field.equals("Meta")) {
                binding.modifiers |= InputEvent.META_DOWN_MASK;
            } else if (field.equals("Double") || field.equals("Triple")) {
                // When both Double and Triple appear, the later one wins.
                binding.clickCount = field.equals("Double") ? 2 : 3;
            } else if (field.matches("B[1-3]|Button[1-3]")) {
                // B1 and Button1 both add BUTTON1_DOWN_MASK, meaning that button must be held.
                binding.modifiers |= InputEvent.getMaskForButton(field.charAt(field.length() - 1) - '0');
            } else if ((binding.type == -1 || isMouse(binding.type)) && field.matches("[1-5]")) {
                if (binding.type == -1) {
                    binding.type = MouseEvent.MOUSE_PRESSED;
                }
                binding.detail = field.charAt(0) - '0';
            } else if ((binding.type == KeyEvent.KEY_PRESSED || binding.type == KeyEvent.KEY_RELEASED) && (field.length() == 1)) {
                binding.detail = field.charAt(0);
            } else {
                throw new TclException(interp, "bad event type or keysym \"" + field + "\"");
            }
        }
        // A sequence made only of modifiers, such as "<Shift>", has no type and is refused.
        if (binding.type == -1) {
            throw new TclException(interp, "no event type or button # or keysym");
        }
        return binding;
    }

    static int indexOf(String field) {
        for (int i = 0; i < typeNames.length; i++) {
            if (typeNames[i].equals(field)) {
                return i;
            }
        }
        return -1;
    }

    static boolean isMouse(int type) {
        // Only press and release take a button number; motion and enter/leave do not.
        return (type == MouseEvent.MOUSE_PRESSED) || (type == MouseEvent.MOUSE_RELEASED);
    }

    /** Gives the binding its script, argv[start + 1]; none given leaves it null (a query). */
    public static void updateBindingCommand(Interp interp, SwkBinding binding, TclObject[] argv, int start) throws TclException {
        // argv[start] is the sequence and argv[start + 1] the optional script; anything after that
        // is a usage error.
        if (argv.length > start + 2) {
            throw new TclException(interp, "wrong # args: should be \"" + argv[0] + " " + argv[1] + " tag ?sequence? ?command?\"");
        }
        binding.command = argv.length > start + 1 ? argv[start + 1].toString() : null;
    }
}
