/*
 * Draws myVal diagonal strokes, each width / myVal pixels wide; an even stroke and the odd stroke
 * after it cross in the same slot as an X. myVal must be positive, since zero makes the integer
 * division throw.
 */
package com.eltalix.datachord.tables;

import java.awt.Graphics;

public class LineDrawer {
    public static void draw(Graphics g, int width, int height, Integer myVal) {
        int perLine = width / myVal;
        for (int c = 0; c < myVal; c++) {
            if (c % 2 == 0) {
                g.drawLine(perLine * c, height,
                        perLine * c + perLine, 0);
            } else {
                g.drawLine(perLine * c - perLine, 0,
                        perLine * c, height);
            }
        }
    }
}
