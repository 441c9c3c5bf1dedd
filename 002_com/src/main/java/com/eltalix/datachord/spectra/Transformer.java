package com.eltalix.datachord.spectra;

/**
 * A named transform of a spectrum ("transformer" subcommand). Items naming it with -transformer
 * are drawn through it, so changing it in place moves all of them. It is the toolkit canvas's
 * Transformer, so the spectrum's own drawing keeps its transformers in the same table.
 */
public class Transformer extends com.welledex.swank.canvas.Transformer {
}
