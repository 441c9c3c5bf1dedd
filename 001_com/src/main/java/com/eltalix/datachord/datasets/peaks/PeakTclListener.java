/*
 * Forwards peak list changes to Tcl by queueing a BindEvent built from the stored command followed
 * by the list's name.
 */
package com.eltalix.datachord.datasets.peaks;

import com.eltalix.datachord.utilities.BindEvent;

import tcl.lang.Interp;
import tcl.lang.TCL;

public class PeakTclListener implements PeakListener {

	Interp interp = null;
	String cmd = null;
	
	public PeakTclListener(Interp interp, String cmd) {
		this.interp = interp;
		this.cmd = cmd.intern();
	}
	
	@Override
	public void peakListChanged(PeakEvent peakEvent) {
		Object object = peakEvent.getSource();
		// Sources that are not a PeakList leave the name empty, so the command gets only a
		// trailing space.
		String name = "";
		
		if ((object instanceof PeakList)) {
			name = ((PeakList)object).getName();
		}
		
		BindEvent bEvent = new BindEvent(interp, cmd + " " + name);
		
		interp.getNotifier().queueEvent(bEvent, TCL.QUEUE_TAIL);	
	}

}
