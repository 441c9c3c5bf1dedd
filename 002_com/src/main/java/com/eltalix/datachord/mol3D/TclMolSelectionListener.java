/*
 * Bridges selection callbacks into Tcl. Each selection is wrapped as a TclEvent and queued at the
 * tail of the interpreter's notifier, so the stored script is evaluated by the interpreter's own
 * event processing rather than on the caller's thread.
 */
package com.eltalix.datachord.mol3D;

import javafx.scene.input.MouseEvent;

import tcl.lang.Interp;
import tcl.lang.Notifier;
import tcl.lang.TCL;
import tcl.lang.TclEvent;
import tcl.lang.TclException;

public class TclMolSelectionListener implements MolSelectionListener {

    final Interp interp;
    final String script;

    public TclMolSelectionListener(Interp interp, String script) {
        this.interp = interp;
        this.script = script;
    }

    @Override
    public void processSelection(String nodeDescriptor, MouseEvent event) {
        TclEvent tclEvent = new TclEvent() {
            @Override
            public int processEvent(int i) {
                try {
                    // Builds "script {descriptor} ctrl shift alt", e.g. "onPick {atom 3} true
                    // false false"; the braces keep a descriptor containing spaces as one
                    // argument. Script errors are printed, and returning 1 marks the event as
                    // processed.
                    StringBuilder eventScript = new StringBuilder();
                    eventScript.append(script);
                    eventScript.append(" {");
                    eventScript.append(nodeDescriptor);
                    eventScript.append("} ");
                    eventScript.append(event.isControlDown());
                    eventScript.append(" ");
                    eventScript.append(event.isShiftDown());
                    eventScript.append(" ");
                    eventScript.append(event.isAltDown());
                    interp.eval(eventScript.toString());
                } catch (TclException tclE) {
                    System.out.println(tclE.getMessage());
                }
                return 1;
            }
        };
        Notifier notifier = interp.getNotifier();
        notifier.queueEvent(tclEvent, TCL.QUEUE_TAIL);
    }
}
