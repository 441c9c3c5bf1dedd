/*
 * Tcl internal representation holding a MathArray. duplicate copies the underlying matrix, so the
 * new object's data is separate, and the string form comes from MathArray.
 */
package tcl.lang;

/**
 * Internal representation of a Tcl object holding a MathArray.
 */
public class TclMathArray implements InternalRep {
    final MathArray array;

    private TclMathArray(MathArray array) {
        this.array = array;
    }

    public static TclObject newInstance(MathArray array) {
        return new TclObject(new TclMathArray(array));
    }

    public void dispose() {
    }

    public InternalRep duplicate() {
        return new TclMathArray(new MathArray(array.matrix.copy()));
    }

    public String toString() {
        return array.toString();
    }
}
