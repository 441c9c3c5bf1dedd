/*
 * Wraps a commons-math RealMatrix and renders it as a Tcl list of row lists: a 2x3 matrix gives a
 * list of two elements, each a list of three doubles.
 */
package tcl.lang;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * A 2-D array of doubles held in a Tcl object (see TclMathArray). Its string form is a list of
 * rows, each a list of values.
 */
public class MathArray {
    public final RealMatrix matrix;

    public MathArray(RealMatrix matrix) {
        this.matrix = matrix;
    }

    public String toString() {
        TclObject rows = TclList.newInstance();
        try {
            for (int i = 0; i < matrix.getRowDimension(); i++) {
                TclObject row = TclList.newInstance();
                // A null interp is passed to append; any TclException is rethrown as
                // IllegalStateException because toString cannot throw checked exceptions.
                for (double v : matrix.getRow(i)) TclList.append(null, row, TclDouble.newInstance(v));
                TclList.append(null, rows, row);
            }
        } catch (TclException e) {
            throw new IllegalStateException(e);
        }
        return rows.toString();
    }
}
