/*
 * Registers the "audio" command, backed by a new AudioSynthesizerCmd, with the interpreter that
 * loads the extension.
 */
package com.eltalix.datachord.audio;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class AudioSynthesizerExt extends Extension {
    public void init(Interp interp) {
        interp.createCommand("audio", new AudioSynthesizerCmd());
    }
}
