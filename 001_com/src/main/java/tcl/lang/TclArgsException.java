/*
 * Builds a Tcl error whose result lists the first argc argument words followed by the message,
 * like a usage error. Words whose internal form is a TclIndex are printed from that internal form.
 * With a null interpreter, no result is set.
 */
package tcl.lang;

/**
 * Adaption of NumArgsException that appends a message to the output.
 * 
 */
public class TclArgsException extends TclException {

	public TclArgsException(Interp interp, int argc, TclObject[] argv,
			String message) throws TclException {

		super(TCL.ERROR);

		if (interp != null) {
			StringBuffer buff = new StringBuffer(50);

			for (int i = 0; i < argc; i++) {
				if (argv[i].getInternalRep() instanceof TclIndex) {
					buff.append(argv[i].getInternalRep().toString());
				} else {
					buff.append(argv[i].toString());
				}
				if (i < argc - 1) {
					buff.append(" ");
				}
			}

			if (message != null && message.length() != 0) {
				buff.append(" " + message);
			}
			interp.setResult(buff.toString());
		}
	}

}
