/*
 * Implements a Tcl command whose one subcommand, search, reads a channel repeatedly until the text
 * read fully matches a case-insensitive regex. On a match the text goes into a variable and its
 * length becomes the result; at end of file the result is -1 and the variable is emptied. cmdProc
 * passes Tcl errors through unchanged and turns any other exception into a TclException.
 */
package tcl.lang;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tcl.lang.channel.Channel;

class ChannelCmd implements Command {

	private static final String[]	validCmds	= { "search" };

	private static final int		OPT_SEARCH	= 0;

	public void cmdProc(Interp interp, TclObject[] argv) throws TclException {

		try {
			cmdProc2(interp, argv);
		} catch (TclException tclE) {
			throw tclE;
		} catch (Exception e) {
			e.printStackTrace();
			// argv[1] exists here, because a call with fewer than two words fails in cmdProc2 with
			// a TclException that is rethrown above.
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
		case OPT_SEARCH:

			// Exactly five words are needed: the command, search, channel, pattern and variable
			// name.
			if (argv.length != 5) {
				throw new TclNumArgsException(interp, 2, argv,
						"channel pattern varName");
			}
			searchChannel(interp, argv[2].toString(), argv[3], argv[4]
					.toString());
			return;
		default:

			throw new TclException(interp, "Invalid option \""
					+ argv[1].toString() + "\"");
		}
	}

	/* Search a TclChannel for a pattern */
	public void searchChannel(Interp interp, String chanName, TclObject exp,
			String varName) throws TclException {

		Channel chan = TclIO.getChannel(interp, chanName);

		if (chan == null) {
			throw new TclException(interp, "Couln't find channel " + chanName);
		}

		// matches() must cover the whole text read, not a substring, so the pattern err does not
		// match the text an error.
		Pattern pattern = Pattern.compile(exp.toString(),
				Pattern.CASE_INSENSITIVE);

		TclObject s = TclString.newInstance(new StringBuffer(128));

		do {

			int nRead;
			try {
				nRead = chan.read(interp, s, 2, -1);
			} catch (IOException ioE) {
				throw new TclException(interp, ioE.toString());
			}

			// EOF, no match found
			if (nRead < 0) {
				interp.setResult(-1L);
				interp.setVar(varName, "", 0);
				return;
			}

			Matcher m = pattern.matcher(s.toString());

			if (m.matches()) {
				break;
			}

		} while (true);

		// The result is the length in characters of the matching text.
		interp.setResult(s.toString().length());
		interp.setVar(varName, s, 0);

		return;
	}

}
