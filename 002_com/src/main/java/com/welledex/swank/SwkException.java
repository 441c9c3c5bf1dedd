/*
 * A checked exception holding only a message; SwkImageCanvasCmd turns it into a Tcl error with
 * that message.
 */
package com.welledex.swank;

public class SwkException extends Exception {

    public SwkException(String message) {
        super(message);
    }
}
