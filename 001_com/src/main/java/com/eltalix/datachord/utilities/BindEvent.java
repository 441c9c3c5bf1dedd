package com.eltalix.datachord.utilities;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclEvent;
import tcl.lang.TclException;

public class BindEvent extends TclEvent {

	Interp	interp	= null;
	String	cmd		= null;

	public BindEvent(Interp interp, String cmd) {
		this.interp = interp;
		this.cmd = cmd;
	}

	/**
	 * Errors from the command are discarded. Returning 1 reports the event as handled.
	 */
	public int processEvent(int flags) {
		if (interp != null && cmd != null) {
			try {
				interp.eval(cmd, TCL.EVAL_GLOBAL);
			} catch (TclException e) {
				// errors from the bound command are ignored
			}
		}
		return 1;
	}

	/**
	 * Queues the event at the tail of the interpreter's event queue; safe from any thread. The
	 * command runs when the interpreter's thread next services events.
	 */
	public void invokeLater() {
		interp.getNotifier().queueEvent(this, TCL.QUEUE_TAIL);
	}
}
