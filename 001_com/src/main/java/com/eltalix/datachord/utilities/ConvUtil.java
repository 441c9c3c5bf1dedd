/*
 * Converts a Tcl argument string to a float, turning a Java parse failure into a TclException that
 * quotes the rejected value.
 */
package com.eltalix.datachord.utilities;

import tcl.lang.Interp;
import tcl.lang.TclException;

public class ConvUtil {

	public static float getFloatValue(Interp interp, String value)
			throws TclException {
		float fValue = 0f;
			try{
			fValue = Float.parseFloat(value);
			} catch (NumberFormatException nfE) {
				throw new TclException(interp, "Not a float \"" + value + "\"");
			}
		
		return fValue;
	}

}
