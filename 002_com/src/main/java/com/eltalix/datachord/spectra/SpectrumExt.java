/*
 * Registers four Tcl commands when the extension is initialised: nv_win, two spectrum widget
 * commands (nv_swin from this package, nv_cwin from cvspectra) and spectrum.
 */
package com.eltalix.datachord.spectra;

import com.eltalix.datachord.graphing.LinkedGraphCmd;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class SpectrumExt extends Extension {

    public void init(Interp interp) {
        interp.createCommand("nv_win", new LinkedGraphCmd());
        interp.createCommand("nv_swin", new SpectrumWidgetCmd());
        interp.createCommand("nv_cwin", new com.eltalix.datachord.cvspectra.SpectrumWidgetCmd());
        interp.createCommand("spectrum", new SpectrumCmd());

    }
}
