/*
 * Parses the arguments of a peak-pick Tcl command into public fields: the dataset named at
 * argv[start], then option and value pairs that override the defaults. Region options turn 1-based
 * points or ppm values into 0-based inclusive bounds, put them in ascending order and clamp them
 * to the dataset size.
 */
package com.eltalix.datachord.datasets.peaks;

import com.eltalix.datachord.datasets.Dataset;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclObject;

/**
 * The options of a peak pick: {@code dataset ?-list name? ?-level value? ?-sign pos|neg|both?
 * ?-mode new|append? ?-pN pt1 ?pt2?? ?-dN ppm1 ?ppm2??}. The list defaults to the dataset name,
 * the level to the dataset's contour level, the sign to pos, the mode to new (an existing list
 * of that name is replaced) and the region to the whole dataset. Points are 1-based.
 */
public class PeakPick {
    public Dataset theFile;
    public String listName;
    public double level;
    /**
     * -sign neg sets only neg, pos sets only pos, and any other value, such as both, sets both.
     */
    public boolean pos = true, neg = false, append = false;
    /** 0-based inclusive range per dimension. */
    public int[][] pt;

    public PeakPick(Interp interp, TclObject[] argv, int start) throws TclException {
        theFile = Dataset.getFile(argv[start].toString());
        if (theFile == null) throw new TclException(interp, "peakPick: dataset " + argv[start] + " doesn't exist");
        listName = theFile.getName();
        level = theFile.getLvl();
        pt = new int[theFile.nDim][2];
        for (int i = 0; i < theFile.nDim; i++) pt[i][1] = theFile.getSize(i) - 1;
        for (int i = start + 1; i < argv.length; i++) {
            String opt = argv[i].toString();
            // Every option takes a value, so an option at the end of argv throws.
            if (i + 1 >= argv.length) throw new TclException(interp, "peakPick: no value for " + opt);
            String val = argv[++i].toString();
            if (opt.equals("-list")) {
                listName = val;
            } else if (opt.equals("-level")) {
                level = TclDouble.get(interp, argv[i]);
            } else if (opt.equals("-sign")) {
                pos = !val.equals("neg");
                neg = !val.equals("pos");
            } else if (opt.equals("-mode")) {
                // Any mode value other than append means new.
                append = val.equals("append");
            } else if (opt.matches("-[pd]\\d+")) {
                // Example: -p2 and -d2 both give d = 1.
                int d = Integer.parseInt(opt.substring(2)) - 1;
                if (d < 0 || d >= theFile.nDim) throw new TclException(interp, "peakPick: dimension out of range " + (d + 1));
                for (int j = 0; j < 2; j++, i++) {
                    // The second value is optional: when argv ends or the next argument starts
                    // with a dash and a lowercase letter, the region is the single first value; a
                    // negative number such as -5 is still read as a value.
                    if (j == 1 && (i >= argv.length || argv[i].toString().matches("-[a-z].*"))) {
                        pt[d][1] = pt[d][0];
                        break;
                    }
                    pt[d][j] = opt.charAt(1) == 'p' ? TclInteger.get(interp, argv[i]) - 1 : theFile.ppmToPoint(d, TclDouble.get(interp, argv[i]));
                }
                // The loop leaves i one past the last value it read; stepping back lets the outer
                // i++ land on the next option, e.g. -p1 10 20 -list x continues at -list.
                i--;
                // A reversed range, given as points or produced from ppm values, is swapped into
                // ascending order before clamping.
                if (pt[d][0] > pt[d][1]) pt[d] = new int[]{pt[d][1], pt[d][0]};
                pt[d][0] = Math.max(0, pt[d][0]);
                pt[d][1] = Math.min(theFile.getSize(d) - 1, pt[d][1]);
            } else {
                throw new TclException(interp, "peakPick: invalid option \"" + opt + "\"");
            }
        }
    }
}
