/*
 * Creating a menu checks the path, registers the PopupMenu under it in Widgets and makes a Tcl
 * command of the same name. Every call to that command goes to menuCmd with that one menu. menuCmd
 * parses the entry words and adds either a separator or a MenuItem whose listener runs the item's
 * script through BindEvent. A path must be free before creation, so each name gets one widget and
 * one command.
 */
package com.welledex.swank;

import com.eltalix.datachord.utilities.BindEvent;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

/**
 * "popupmenu pathName" makes a java.awt.PopupMenu widget (for a spectrum's "jadd") and its
 * command: "pathName add command -label text -command script", "pathName add separator" and
 * "pathName size". A chosen item's script runs on the interpreter's thread.
 */
public class SwkPopupMenuCmd implements Command {

    public void cmdProc(final Interp interp, TclObject[] argv) throws TclException {
        if (argv.length != 2) {
            throw new TclNumArgsException(interp, 1, argv, "pathName");
        }
        String path = argv[1].toString();
        // The path must start with a dot and not be registered yet; for example ".m" passes once
        // and fails the second time.
        if (!path.startsWith(".") || (Widgets.getWidgetObject(interp, path) != null)) {
            throw new TclException(interp, "bad window path name \"" + path + "\"");
        }
        final PopupMenu menu = new PopupMenu(path);
        menu.setName(path);
        Widgets.addWidget(interp, path, menu);
        interp.createCommand(path, new Command() {

            public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
                menuCmd(interp, menu, argv);
            }
        });
        interp.setResult(path);
    }

    static void menuCmd(final Interp interp, PopupMenu menu, TclObject[] argv) throws TclException {
        // Separators count too, because PopupMenu holds them as items.
        if ((argv.length == 2) && argv[1].toString().equals("size")) {
            interp.setResult(menu.getItemCount());
            return;
        }
        // "pathName add type" is three words and each option adds two, so a valid count is odd. An
        // even count means an option lacks its value, and this check keeps argv[i + 1] in range in
        // the loop below. For example, ".m add command -label Open" has five words.
        if ((argv.length < 3) || !argv[1].toString().equals("add") || (argv.length % 2 == 0)) {
            throw new TclNumArgsException(interp, 1, argv, "add command|separator ?-label text? ?-command script? | size");
        }
        if (argv[2].toString().equals("separator")) {
            menu.addSeparator();
            return;
        } else if (!argv[2].toString().equals("command")) {
            throw new TclException(interp, "bad menu entry type \"" + argv[2] + "\": must be command or separator");
        }
        final MenuItem item = new MenuItem();
        // A one-slot array lets the listener read the script. A later -command replaces an earlier
        // one, and an item without -command runs the empty script.
        final String[] script = {""};
        for (int i = 3; i < argv.length; i += 2) {
            if (argv[i].toString().equals("-label")) {
                item.setLabel(argv[i + 1].toString());
            } else if (argv[i].toString().equals("-command")) {
                script[0] = argv[i + 1].toString();
            } else {
                throw new TclException(interp, "unknown option \"" + argv[i] + "\"");
            }
        }
        item.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                new BindEvent(interp, script[0]).invokeLater();
            }
        });
        menu.add(item);
    }
}
