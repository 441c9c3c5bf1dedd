/*
 * Implements the "star" Tcl command, which keeps one STAR reader per command instance in the star
 * field. "open" creates the reader from a file name and "close" drops it; the reading options
 * silently return when no reader is open. The coordinate, distance, shift and peak readers take an
 * integer index array with built-in defaults, which a Tcl list of exactly the expected length
 * replaces wholesale; a list of any other length leaves the defaults in place. "writepeaks" needs
 * no open reader: it writes a named peak list and the resonances to a channel. cmdProc turns
 * non-Tcl exceptions into TclExceptions carrying the command and option.
 */
package com.eltalix.datachord.star;

import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.datasets.peaks.Resonance;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

class STARCmd
    implements Command {
    
  /**
   * Order must match the OPT_ constants below, since TclIndex.get returns the matched position.
   */
  private static final String validCmds[] = {
    "open", "next", "put", "xyz", "ppm", "peak", "close", "discon", "mmcifxyz", "writepeaks"
  };

  private static final int OPT_OPEN = 0;
  private static final int OPT_NEXT = 1;
  private static final int OPT_PUT = 2;
  private static final int OPT_XYZ = 3;
  private static final int OPT_PPM = 4;
  private static final int OPT_PEAK = 5;
  private static final int OPT_CLOSE = 6;
  private static final int OPT_DISCON = 7;
  private static final int OPT_MMCIFXYZ = 8;
  private static final int OPT_WRITEPEAKS = 9;

  /**
   * Current reader: replaced by each open and set to null by close.
   */
  STAR star = null;

  @Override
  public void
  cmdProc(
      Interp interp,
      TclObject[] argv)
      throws TclException
  {
      try {
          this.cmdProc2(interp, argv);
      } catch(TclException tclE) {
          throw tclE;
      } catch(Exception e) {
          e.printStackTrace();
          throw new TclException(interp,argv[0]+" "+argv[1]+" "+e.getMessage());
      }
  }
  
  public void
  cmdProc2(
      Interp interp,
      TclObject[] argv)
      throws TclException
  {
    if (argv.length < 2) {
      throw new TclNumArgsException(interp, 1, argv, "option ?arg arg ...?");
    }

    int opt = TclIndex.get(interp, argv[1], validCmds, "option", 0);

    switch (opt) {
	// Any arguments after the file name are ignored, and the previous reader is simply replaced.
	case OPT_OPEN:	if(argv.length < 3) {
			throw new TclNumArgsException(interp,2,argv,
	   			"fileName");
			}
			star = new STAR(argv[2].toString());
			break;
	case OPT_NEXT: if(star == null) {return;}
			// The token is stored on the reader before being returned; a null token ends reading
			// with "End of File".
			star.token = star.getToken(interp);
			if(star.token != null)
			    interp.setResult(star.token);
			else
			    throw new TclException(interp,"End of File");
			break;
	case OPT_PUT: if(star == null) { return; }
			// put only sets the reader's usePrevious flag; its effect lives in STAR.
			star.usePrevious = true;
			break;
	case OPT_XYZ: {
			if(star == null) {return;}
			if(argv.length < 3) {
			 throw new TclNumArgsException(interp,2,argv,
			 "Invalid number of arguments ? value ?");
			}
			int structureNumber = 0;
			// Default indices are {10,1,2,3,4,5,6,7,8,9,10}: each entry equals its position except
			// the first, which is 10.
			int index[] = new int[11];
			for(int i=0; i<index.length; i++)
				index[i] = i;
			index[0] = 10;
			if ( argv.length > 2 ) {
				TclObject Argv[] = TclList.getElements(interp,argv[2]);
				// An 11-element list replaces all defaults; other lengths are ignored without
				// error.
				if(Argv.length == 11) {
					for(int i=0; i<11; i++)
						index[i] = (TclInteger.get(interp,Argv[i]));
				}
			}
			// An optional fourth argument sets the structure number, otherwise 0.
			if ( argv.length == 4 ) {
				structureNumber = TclInteger.get(interp,argv[3]);
			}
			star.readStarXYZ(interp,index,structureNumber);
			break;
		}
	case OPT_PPM: {
			if(star == null) {return;}
			if(argv.length < 3) {
			 throw new TclNumArgsException(interp,2,argv,
			 "Invalid number of arguments ? value ?");
			}
			int conditionNumber = 0;
			// argv[2] is passed as a string, argv[3] may give six indices replacing the defaults
			// {8,1,3,5,6,7}, and argv[4] may set the condition number.
			int index[] = new int[6];
			for(int i=0; i<index.length; i++)
				index[i] = -1;
			index[0] = 8;
			index[1] = 1;
			index[2] = 3;
			index[3] = 5;
			index[4] = 6;
			index[5] = 7;
			if ( argv.length > 3 ) {
				TclObject Argv[] = TclList.getElements(interp,argv[3]);
				if(Argv.length == 6) {
					for(int i=0; i<6; i++)
						index[i] = (TclInteger.get(interp,Argv[i]));
				}
			}
			if ( argv.length > 4 ) {
				conditionNumber = TclInteger.get(interp,argv[4]);
			}
			star.readStarPPM(interp,argv[2].toString(),index,
						conditionNumber);
			break;
		}
	case OPT_PEAK: {
			if(star == null) {return;}
			if(argv.length < 3) {
			 throw new TclNumArgsException(interp,2,argv,
			 "Invalid number of arguments ? value ?");
			}
			// Default peak indices: 32, 0 and 12 in the first three entries and -1 in the other
			// twenty; a 23-element list in argv[3] replaces them all.
			int index[] = new int[23];
			for(int i=0; i<index.length; i++)
				index[i] = -1;
			index[0] = 32;
			index[1] = 0;
			index[2] = 12;
			if ( argv.length > 3 ) {
				TclObject Argv[] = TclList.getElements(interp,argv[3]);
				if(Argv.length == 23) {
					for(int i=0; i<23; i++)
						index[i] = (TclInteger.get(interp,Argv[i]));
				}
			}
			star.readStarPeaks(interp,argv[2].toString(),index);
			break;
		}
	case OPT_CLOSE:	if(argv.length != 2) {
	 	  	    throw new TclNumArgsException(interp,2,argv,"");
		}
			// No reader needs to be open; close only clears the reference.
			star = null;
			break;
	case OPT_DISCON: {
			if(star == null) {return;}
			if(argv.length < 3) {
			 throw new TclNumArgsException(interp,2,argv,
			 "Invalid number of arguments ? value ?");
			}
			// Same defaults and list rule as xyz, without a structure number.
			int index[] = new int[11];
			for(int i=0; i<index.length; i++)
				index[i] = i;
			index[0] = 10;
			if ( argv.length > 2 ) {
				TclObject Argv[] = TclList.getElements(interp,argv[2]);
				if(Argv.length == 11) {
					for(int i=0; i<11; i++)
						index[i] = (TclInteger.get(interp,Argv[i]));
				}
			}
			star.readStarDisCon(interp,index);
			break;
		}
	case OPT_MMCIFXYZ: {
			if(star == null) {return;}
			if(argv.length != 3) {
				throw new TclNumArgsException(interp,2,argv,"indices");
			}
			int structureNumber = 0;
			// Here the index array has exactly the list's length with no defaults, each index is
			// echoed to standard output, and the structure number stays 0.
			TclObject Argv[] = TclList.getElements(interp,argv[2]);
			int index[] = new int[Argv.length];

			for(int i=0; i<index.length; i++)
				index[i] = -1;

			for (int i=0; i<index.length; i++) {
				index[i] = (TclInteger.get(interp,Argv[i]));
				System.out.println(i + " " + index[i]);
			}
			star.readMMcifAtomSite(interp, index, structureNumber);
			break;
		}
	case OPT_WRITEPEAKS: {
			if(argv.length != 4) {
				throw new TclNumArgsException(interp,2,argv,
                                    "peaklist channel");
			}
			// Peaks and then resonances are written to the same channel named in argv[3].
			PeakList peakList = PeakList.get(argv[2].toString());
			if(peakList == null) {
				throw new TclException(interp,"Peaklist " +
					argv[2].toString() + " doesn't exist");
			}
			peakList.writePeaksSTAR3(interp,argv[3].toString());
			Resonance.writeResonancesSTAR3(interp,argv[3].toString());
			break;
		}
	default:
      		throw new TclException(interp, "Invalid option \"" +
                                	argv[1].toString()+"\"");
    }
  }
}
