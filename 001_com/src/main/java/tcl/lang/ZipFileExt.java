/*
 * Registers the zipfile Tcl command, backed by ZipFileCmd, on extension load.
 */
package tcl.lang;

public class ZipFileExt extends Extension {

	public void init(Interp interp) {

		interp.createCommand("zipfile", new ZipFileCmd());
	}

}
