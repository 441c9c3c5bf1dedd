/*
 * Gives the spectrum tests a script and two pixel helpers. dataset builds the data row by row in
 * Tcl. pix turns a data point into a pixel of the default view, and count measures how much of a
 * colour lies around that pixel.
 */
package com.eltalix.datachord;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * What the spectrum window tests share: a 64 x 64 dataset "ds" holding two Gaussian peaks, at
 * points (16,16) and (44,40), and the pixels of a 400 x 300 view of it.
 */
public class TwoPeakSpectrum {

    /** The Tcl script that makes the dataset "ds" in dir. */
    public static String dataset(File dir) {
        String f = new File(dir, "two.nv").getAbsolutePath().replace('\\', '/');
        // Row r goes into plane r+1 along axis 2 and columns run along axis 1; the peaks are 100
        // and 60 high, and 3 points from a centre the height falls by exp(-9/18), e.g. from 100 to
        // about 61.
        return "nv_dataset create " + f + " 64 64; nv_dataset rename " + f + " ds\n"
                + "nv_dataset sw ds 1 6000; nv_dataset sf ds 1 600; nv_dataset ref ds 1 10; nv_dataset refpt ds 1 0\n"
                + "nv_dataset sw ds 2 3000; nv_dataset sf ds 2 60; nv_dataset ref ds 2 130; nv_dataset refpt ds 2 0\n"
                + "nv_dataset label ds 1 H1; nv_dataset label ds 2 N15\n"
                + "vecmat new 64 row\n"
                + "for {set r 0} {$r < 64} {incr r} {\n"
                + "  set vals {}\n"
                + "  for {set c 0} {$c < 64} {incr c} {\n"
                + "    lappend vals [expr {100*exp(-(($c-16)*($c-16)+($r-16)*($r-16))/18.0)+60*exp(-(($c-44)*($c-44)+($r-40)*($r-40))/18.0)}]\n"
                + "  }\n"
                + "  vecmat list2vec row $vals; nv_dataset put ds -p2 [expr {$r+1}] -ob row\n"
                + "}\n";
    }

    /** Pixels of the point (x, y) with the default borders (left 60, right 10, top 10, bottom 45). */
    public static int[] pix(double x, double y) {
        // The plot spans 330 x 245 pixels and y runs upward: (16,16) gives 60 + 83.8 and 10 +
        // 182.8, cut to (143,192).
        return new int[]{(int) (60 + x / 63 * 330), (int) (10 + (63 - y) / 63 * 245)};
    }

    /** Counts pixels of the colour (rgb) within r pixels of pixel p in the image. */
    public static int count(BufferedImage image, int[] p, int r, int rgb) {
        int n = 0;
        // p must lie at least r pixels inside the image, since getRGB throws outside it; the alpha
        // byte is masked off.
        for (int x = p[0] - r; x <= p[0] + r; x++) {
            for (int y = p[1] - r; y <= p[1] + r; y++) {
                if ((image.getRGB(x, y) & 0xffffff) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }
}
