package com.eltalix.datachord.translate;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class TranslateExt extends Extension {
    ///////////////////////////////////////////////////////////////
    //
    // init --    Initializes extension by registering the
    //            mybinary command
    //
    // Parameters:
    //            interp - the interpreter into which we are being 
    //            initially loaded
    //
    
    public void init(Interp interp) {
	
	// The Tcl command name is mybinary, though its error messages call it nv_binary.
	interp.createCommand("mybinary",      new NvBinary( ));
    }
}
