/*
 * Registers the channel Tcl command, backed by ChannelCmd, on extension load.
 */
package tcl.lang;

public class NvUtilsExtension extends Extension {

	public void init(Interp interp) {

		interp.createCommand("channel", new ChannelCmd());
	}

}
