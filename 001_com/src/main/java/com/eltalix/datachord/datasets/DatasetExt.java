package com.eltalix.datachord.datasets;

import com.eltalix.datachord.datasets.peaks.PeakListCmd;
import com.eltalix.datachord.datasets.peaks.ResonanceCmd;
import com.eltalix.datachord.datasets.vendor.BrukerCmd;
import com.eltalix.datachord.datasets.vendor.VarianCmd;

import tcl.lang.Extension;
import tcl.lang.Interp;

/**
 * Tcl extension registering the dataset, peak, resonance and vendor file commands.
 * 
 */
public class DatasetExt extends Extension {
    
    /**
     * Trivial constructor.
     */
    public DatasetExt() {
        super();
    }

    /**
     * Registers the commands of this extension with the interpreter.
     */
    
    public void init(Interp interp) throws tcl.lang.TclException {
        interp.evalResource("/com/eltalix/datachord/datasets/nvj.tcl");
        interp.createCommand("nv_dataset", new DatasetCmd());
        interp.createCommand("nv_peak", new PeakListCmd());
        interp.createCommand("nv_resonance", new ResonanceCmd());
        interp.createCommand("vnmr", new VarianCmd());
        interp.createCommand("bnmr", new BrukerCmd());
    }
}
