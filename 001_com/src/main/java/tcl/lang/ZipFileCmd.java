/*
 * Implements a Tcl command whose one subcommand, extract, unpacks a zip file into a destination
 * directory through UnZipper. Arguments are checked, then the archive's existence, before
 * extraction starts. Tcl errors pass through cmdProc unchanged; any other exception is printed and
 * rethrown as a TclException naming the first two words and the message.
 */
package tcl.lang;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class ZipFileCmd implements Command {

	private static final String[]	validCmds		= { "extract" };

	private static final int		OPT_EXTRACT	= 0;

	public void cmdProc(Interp interp, TclObject[] argv) throws TclException {

		try {
			cmdProc2(interp, argv);
		} catch (TclException tclE) {
			throw tclE;
		} catch (Exception e) {
			e.printStackTrace();
			throw new TclException(interp, argv[0] + " " + argv[1] + " "
					+ e.getMessage());
		}
	}

	public void cmdProc2(Interp interp, TclObject[] argv) throws TclException {

		if (argv.length < 2) {
			throw new TclNumArgsException(interp, 1, argv, "option ?arg arg ...?");
		}
		
		int opt = TclIndex.get(interp, argv[1], validCmds, "option", 0);
		switch (opt) {
		case OPT_EXTRACT:

			// Exactly four words are needed: the command, extract, destination directory and
			// archive path.
			if (argv.length != 4) {
				throw new TclNumArgsException(interp, 2, argv,
						"dir file");
			}
			extractFile(interp, argv[2].toString(), argv[3].toString());

			return;
		default:

			throw new TclException(interp, "Invalid option \""
					+ argv[1].toString() + "\"");
		}
	}

	/* Extract a zip file */
	public void extractFile(Interp interp, String dir, String fileName)
			throws TclException {

		File destDir = new File(dir);
		File zipFile = new File(fileName);

		// Only the archive is checked beforehand; the destination directory goes to UnZipper
		// without a check.
		if (!zipFile.exists()) {
			throw new TclException(interp, "Couldn't find " + fileName);
		}

		try {
			UnZipper unzip = new UnZipper(destDir, fileName);
			unzip.unzip();
		} catch (FileNotFoundException fnfE) {
			throw new TclException(interp, "Couldn't find file while extracting " +
					fileName + " " + fnfE.getMessage());
		} catch (IOException ioE) {
			throw new TclException(interp, "Couldn't extract " + fileName
					+ " " + ioE.getMessage());
		}

	}

}
