/*
 * Implements a Tcl command that manages STAR3 objects. The base "star3" command's "open" creates a
 * STAR3, stores it in a shared static map under a generated name such as "star3.0", and registers
 * that name as its own command. Later calls through a generated command find their object by
 * looking up the command word argv[0] in that map, then dispatch the option to it; "clear" removes
 * both the map entry and the command. cmdProc wraps cmdProc2 so that failures always reach Tcl as
 * TclExceptions. Selectors are dot-separated strings of saveframe, tag group, tag and, for some
 * options, a loop index.
 */
package com.eltalix.datachord.star;

import com.eltalix.datachord.chemistry.io.NMRStar;

import java.util.HashMap;
import java.util.Map;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Implement star3 command for DataChord
 */
class STAR3Cmd
    implements Command {
    
  /**
   * Order must match the OPT_ constants below, because TclIndex.get returns the position of the
   * matched name in this array.
   */
  private static final String validCmds[] = {
    "close", "get", "loop", "next", "open", "scan", 
   "saveframe", "write", "clear", "process", "set", "names"
  };

  private static final int OPT_CLOSE = 0;
  private static final int OPT_GET = 1;
  private static final int OPT_LOOP = 2;
  private static final int OPT_NEXT = 3;
  private static final int OPT_OPEN = 4;
  private static final int OPT_SCAN = 5;
  private static final int OPT_SAVEFRAME = 6;
  private static final int OPT_WRITE = 7;
  private static final int OPT_CLEAR = 8;
  private static final int OPT_PROCESS = 9;
  private static final int OPT_SET = 10;
  private static final int OPT_NAMES = 11;  

  STAR3 defaultStar = null;
  /**
   * Shared by all instances: each open uses the current value in the new name and then increments
   * it, so a name is not handed out twice even after a clear.
   */
  private static int iStar = 0;
  /**
   * Registry of open objects keyed by command name, shared by every STAR3Cmd instance; a generated
   * command's own instance holds no object and finds it only through this map.
   */
  private static final Map<String,STAR3> star3s = 
      new HashMap<String,STAR3>();
  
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
          // TclExceptions pass through unchanged so their message is kept. Any other exception is
          // printed and rethrown with the command word and option prefixed to its message.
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

    // Throws a TclException when argv[1] matches none of the option names.
    int opt = TclIndex.get(interp, argv[1], validCmds, "option", 0);
    String starArgName = argv[0].toString();
    // The base "star3" command has no map entry, so star is null there; any other command word
    // must name a registered object.
    STAR3 star = star3s.get(starArgName);
    if(!starArgName.equals("star3") && star == null ) {
    	throw new TclException(interp,
    		"STAR3 object \"" + starArgName + "\" doesn't exist");
    }

    switch (opt) {
	
	case OPT_CLOSE: {
		if ( argv.length != 2 ) {
		    throw new TclNumArgsException(interp,2,argv,"");
		}
		star.close();
		break;
	}

	case OPT_GET: {
        if ( argv.length != 3 ) {
            throw new TclNumArgsException(interp,2,argv,"");
        }
        // Three parts read a single value, e.g. "frame.group.tag"; a fourth part selects a loop
        // row, e.g. "frame.group.tag.2" reads row 2. split drops trailing empty strings, so
        // "a.b.c." counts as three parts.
        String[] selector = argv[2].toString().split("\\.");
        if(selector.length < 3 || selector.length > 4) { 
            throw new TclException(interp,
                "Invalid star selector \"" + argv[2].toString() + "\"" );
        }
        String saveFrame = selector[0];
        String tagGroup = selector[1];
        String tag = selector[2];
        String result = "";
        if(selector.length == 3) {
            result = star.getValue(interp,saveFrame,tagGroup,tag);
        } else {
            int loopIndex = 0;
            try {
                // A fourth part that is not an integer is reported against the whole selector.
                loopIndex = Integer.parseInt(selector[3]);
            } catch(NumberFormatException nFE) {
                throw new TclException(interp,
                  "Invalid loopIndex in selector \"" + argv[2].toString() + "\"");
            }
            result = star.getValue(interp,saveFrame,tagGroup,tag,loopIndex);            
        }
        interp.setResult(result);  
		break;
	}
		
	case OPT_LOOP: {
		if ( argv.length < 4 ) {
		    throw new TclNumArgsException(interp,2,argv,"");
		}
        // For loop, argv[2] is the sub-option and argv[3] the selector.
        String[] selector = argv[3].toString().split("\\.");
        if(selector.length < 2 || selector.length > 3) {
           throw new TclException(interp,
                "Invalid star selector \"" + argv[3].toString() + "\"" );
        }
		String saveFrameName = selector[0];
        String tagGroup = selector[1];
        // count, add and tags take a two-part "frame.group" selector; values and row take three
        // parts.
        if(argv[2].toString().equals("count")) {
            if(selector.length != 2) {
            	throw new TclException(interp,
                    "Invalid star selector \"" + argv[3].toString() + "\"" );            	
            }
            interp.setResult(star.loopCount(interp, saveFrameName,tagGroup));
        } else if(argv[2].toString().equals("add")) {
            if(argv.length != 6) {
            	throw new TclNumArgsException(interp,4,argv,"names values");
            }
            if(selector.length != 2) {
            	throw new TclException(interp,
                    "Invalid star selector \"" + argv[3].toString() + "\"" );
            }
    		// argv[4] and argv[5] are passed on as Tcl objects holding the tag names and values.
    		star.addLoop(interp,saveFrameName,tagGroup,argv[4],argv[5]);
        } else if(argv[2].toString().equals("tags")) {
            if(selector.length != 2) {
            	throw new TclException(interp,
            			"Invalid star selector \"" + argv[3].toString() + "\"" );
            }
            interp.setResult(star.getLoopTags(interp,saveFrameName,tagGroup));
        } else if(argv[2].toString().equals("values")) {
            if(selector.length != 3) {
            	throw new TclException(interp,
            			"Invalid star selector \"" + argv[3].toString() + "\"" );            	
            }
            String tag = selector[2];
            interp.setResult(star.getColumn(interp,saveFrameName,tagGroup,tag));           
        }
        else if(argv[2].toString().equals("row")) {
            if(selector.length != 3) {
            	throw new TclException(interp,
            			"Invalid star selector \"" + argv[3].toString() + "\"" );
            }
            int loopIndex = 0;
            try {
                // For row, the third selector part is the row index, not a tag: "frame.group.3"
                // reads row 3 of that tag group.
                loopIndex = Integer.parseInt(selector[2]);
            } catch(NumberFormatException nFE) {
                throw new TclException(interp,
                  "Invalid loopIndex in selector \"" + argv[3].toString() + "\"");
            }
            Saveframe saveFrame = star.getSaveframe(interp, saveFrameName);
            TclObject result = saveFrame.getLoopRow(interp, tagGroup, loopIndex);
            interp.setResult(result);            	
        } else {
        	throw new TclException(interp,
                "Invalid loop option \"" + argv[2].toString() + "\"");
        }       

        break;
	}

	case OPT_NEXT: {
		// Called on the base command, where no object exists, this reports "No File Open" instead
		// of failing.
		if(star == null) {
			throw new TclException(interp, "No File Open");
		}
		String token = star.getToken(interp);
		if(token != null)
			interp.setResult(token);
		else
			throw new TclException(interp, "End of File");
		break;
	}
		
	case OPT_OPEN: {
		if(argv.length < 2 || argv.length > 3) {
		    throw new TclNumArgsException(interp,2,argv,"?fileName?");
		}
		// Only the base command may open; a generated object command refuses.
		if(star != null) {
			throw new TclException(interp,"Must use \"star3 open\"");
		}
		
        // The first open returns "star3.0", the next "star3.1", and so on; the name is also the
        // result.
        String starName = "star3." + iStar;
        iStar++;
        STAR3 newStar3;
        // With no file name the STAR3 starts empty; with one it is built from that file.
        if ( argv.length == 2) {           
            newStar3 = new STAR3(starName);
        } else {
            newStar3 = new STAR3(argv[2].toString(),starName);
        }
        star3s.put(starName, newStar3);
        // The new command gets its own STAR3Cmd, which only routes calls through the shared map.
        interp.createCommand(starName,new STAR3Cmd());
        interp.setResult(starName);
		break;
	}
		
	case OPT_SCAN: {
		if ((argv.length < 2) || (argv.length > 4)) {
			throw new TclNumArgsException(interp,2,argv,"");
		}
		
		if(argv.length == 2) {
			star.scanFile(interp);
		} else if ( argv.length == 3 ) {
		    star.scanFile(interp,argv[2].toString());
		} else {
			// The flag is matched with startsWith, so any word beginning "-cat" is accepted before
			// the category name in argv[3].
			if(!argv[2].toString().startsWith("-cat"))
		 		throw new TclException(interp,"Must specify -cat");
		    star.scanFileForCategory(interp,argv[3].toString());
		}
		break;
	}
			
	case OPT_SAVEFRAME: {
		 if (argv.length < 3) {
             throw new TclNumArgsException(interp,2,argv,"option");
         }
		 if(argv[2].toString().equals("list")) {
	            if ( argv.length != 3 ) {
	                throw new TclNumArgsException(interp,2,argv,"");
	            }
	        	// list is the only saveframe option that works on the base command, where it gives
	        	// an empty result.
	        	if(star == null) {
	        		interp.resetResult();
	        	} else {
	        		interp.setResult(star.getSaveFrames(interp));
	        	}
	    } else if(argv[2].toString().equals("add")) {
	        if ( argv.length != 5 ) {
	            throw new TclNumArgsException(interp,2,argv,"name category");
	        }	    	
	    	star.addSaveframe(argv[3].toString(),argv[4].toString());    	
	    } else if(argv[2].toString().equals("categories")) {
	        if ( argv.length != 4 ) {
	            throw new TclNumArgsException(interp,2,argv,"");
	        }
	        String saveFrame = argv[3].toString();
	        interp.setResult(star.getCategories(interp, saveFrame));
	    } else if(argv[2].toString().equals("tags")) {
	    	if ( argv.length != 4 ) {
	    		throw new TclNumArgsException(interp,2,argv,"");
	    	}    	
	    	// The tags selector has two parts, "frame.category".
	    	String[] selector = argv[3].toString().split("\\.");
	    	if(selector.length != 2) { 
	    		throw new TclException(interp,
	    				"Invalid star selector \"" + argv[3].toString() + "\"" );
	    	}
	    	String saveFrame = selector[0];
	    	String category = selector[1];
	    	interp.setResult(star.getTags(interp,saveFrame,category));
	    
	    } else {
    		throw new TclException(interp,
                     "Invalid saveframe option \"" + argv[2].toString() + "\"");
	    }
	    break;
	}
	
	case OPT_WRITE: {
	     if (argv.length < 4) {
	    	 throw new TclNumArgsException(interp,2,argv,"mode fileChannel ?args?");
	     }	 
         // Only the argument count is checked here; NMRStar.write gets the full argv and no STAR3
         // object.
         NMRStar.write(interp,argv);
         break;
	}
         
	case OPT_CLEAR: {
	   if( argv.length != 2 ) {
		   throw new TclNumArgsException(interp,2,argv,"");
	   }
	   // After clear the command name no longer exists, so later calls through it fail as an
	   // unknown command.
	   star.getSaveFrames().clear();
       star3s.remove(starArgName);
       interp.deleteCommand(starArgName);
       break;
	}
	
	case OPT_PROCESS: {
		// The current object is wrapped in a new NMRStar, which receives the whole argv and checks
		// its own arguments.
		NMRStar nmrStar = new NMRStar(star);
		nmrStar.process(interp, argv);
		break;
	}
	
	case OPT_SET: {
		if( argv.length != 4 ) {
			throw new TclNumArgsException(interp,2,argv,"selector value");
		}
		// set requires exactly "frame.group.tag"; argv[3] is stored as the value in the saveframe
		// found by getSaveframe.
		String[] selector = argv[2].toString().split("\\.");
	    if(selector.length != 3) { 
	    	throw new TclException(interp,
	    			"Invalid star selector \"" + argv[2].toString() + "\"" );
	    }
	    String saveFrameName = selector[0];
	    String tagGroup = selector[1];
	    String tag = selector[2];
	    Saveframe saveFrame = star.getSaveframe(interp, saveFrameName);
	    saveFrame.addValue(tagGroup,tag,argv[3].toString());
		break;
	}
	
	case OPT_NAMES: {
		if( argv.length != 2 ) {
			throw new TclNumArgsException(interp,1,argv,"option");
		}
  	    TclObject list = TclList.newInstance();
  	    // Lists every registered object name from the shared map, in HashMap iteration order,
  	    // which is unspecified.
  	    for(String starName: star3s.keySet()) {
            TclList.append(interp, list, TclString.newInstance(starName));  	    	
  	    }
  	    interp.setResult(list);
		break;
	}
		
	default:
      throw new TclException(interp, "Invalid option \"" +
                                argv[1].toString()+"\"");		
	}

  }
}
