/*
 * Implements a Tcl command for VNMR procpar parameter sets. The first argument picks a subcommand:
 * load parses procpar text from a string or file into parameters filed under a new handle, and
 * get, rawget, exists, set and remove then reach those parameters through VNMRPar's static lookups
 * keyed by that handle. cmdProc is the entry point and wraps cmdProc2. processVNMRPar reads each
 * parameter as an attribute line, its value lines and an enumeration line, and getValueLine joins
 * quoted strings that span several lines.
 */
package com.eltalix.datachord.datasets.vendor;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class  VarianCmd implements Command {
	
	/**
	 * Kept in alphabetical order because TclIndex.get returns the position of the matched name, so
	 * each OPT_ constant below must equal its name's index in this array.
	 */
	static final private String[] validCmds = new String[] {
		"exists","get","load","rawget","rawset","remove","set"
	};

	static final private int OPT_EXISTS = 0;
	static final private int OPT_GET = 1;
	static final private int OPT_LOAD = 2;
	static final private int OPT_RAWGET = 3;
	static final private int OPT_RAWSET = 4;
	static final private int OPT_REMOVE = 5;
	static final private int OPT_SET = 6;

    /**
     * A TclException passes through unchanged; any other exception is printed and rethrown as a
     * TclException whose message starts with the command and subcommand words.
     */
    public void cmdProc( Interp interp,  TclObject[] argv)
            throws TclException {
        try {
            cmdProc2(interp,argv);
        } catch (TclException tclE) {
        	throw tclE;
        } catch(Exception e) {
        	e.printStackTrace();
            throw new TclException(interp, argv[0] + " " + argv[1] + " " + e.getMessage());
        }
    }

    /**
     * Each subcommand checks its own argument count; in exists, get, rawget, remove and set,
     * argv[2] is the parameter-group handle.
     */
    public void cmdProc2( Interp interp,  TclObject[] argv)
            throws TclException {
		String handle;

        if (argv.length < 2) {
            throw new TclNumArgsException(interp, 1, argv, "option ?arg arg ...?");
        }
        int opt =
            TclIndex.get(interp, argv[1], validCmds, "option", 0);
        switch (opt) {
            case OPT_EXISTS:
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "handle parName");
                }
                // exists reports false rather than failing whenever getPar returns null.
                VNMRPar vPar = VNMRPar.getPar(argv[2].toString(),argv[3].toString());
                if(vPar == null) interp.setResult(false);
                else interp.setResult(true);
                break;

            case OPT_GET:
                if (argv.length != 3 && argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "handle ?parName?");
                }
                String pGroup = argv[2].toString();
                // With only a handle, the result is a Tcl list of the group's parameter names, and
                // a null name list is reported as an unknown group.
                if(argv.length == 3) {
                	ArrayList<String> aList = VNMRPar.getPars(pGroup);
                	if(aList == null) throw new TclException(interp,"Parameter group \"" + pGroup + "\" doesn't exist");
    				TclObject rList = TclList.newInstance();
            		Iterator<String> itr = aList.iterator();
            		while(itr.hasNext()) {
            			TclList.append(interp,rList,TclString.newInstance(itr.next()));
            		}
            		interp.setResult(rList);
                } else {
                	vPar = VNMRPar.getPar(pGroup,argv[3].toString());
                    if(vPar == null) throw new TclException(interp,"Parameter \"" +  argv[3].toString() + "\" doesn't exist in parameter group \"" + pGroup + "\"");
                    // Nothing is set here; getValues receives the interpreter and sets the result
                    // itself.
                    vPar.getValues(interp);
                }
                break;
            case OPT_LOAD:
                if (argv.length != 3 && argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "?-file? data|fileName");
                }
                // The four-argument form needs the literal -file in argv[2] and reads argv[3] as a
                // path; the three-argument form parses argv[2] as the procpar text. Both return
                // the new handle.
                if(argv.length == 4) {
                	if(!argv[2].toString().equals("-file")) throw new TclException(interp,"No -file argument");
                    try {
            			handle = processVNMRParFile(argv[3].toString());
            		} catch(NMRParException ex) {
            			throw new TclException(interp, ex.getMessage());
            		}
            		interp.setResult(handle);
                } else {
                    try {
            			handle = processVNMRPar(argv[2].toString());
            		} catch(NMRParException ex) {
            			throw new TclException(interp,ex.getMessage());
            		}
            		interp.setResult(handle);
                }
                break;
            case OPT_RAWGET:
                if (argv.length != 3 && argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv, "handle ?parName?");
                }
                pGroup = argv[2].toString();
                if(argv.length == 3) {
                	ArrayList<String> aList = VNMRPar.getPars(pGroup);
                	if(aList == null) throw new TclException(interp,"Parameter group \"" + pGroup + "\" doesn't exist");
                    // Rejoins every raw entry of the group with newlines, with no trailing
                    // newline; the names come from getPars, so each lookup is for a name just
                    // listed.
                    StringBuilder builder = new StringBuilder();
                    boolean firstLine = true;
                	for (String s : aList) {
                		vPar = VNMRPar.getPar(pGroup,s);
                		if(!firstLine) {
                			builder.append('\n');
                		} else {
                			firstLine = false;
                		}
                		builder.append(vPar.getRawEntry());
                	}
                    interp.setResult(builder.toString());
                } else {
                	vPar = VNMRPar.getPar(pGroup,argv[3].toString());
                    if(vPar == null) throw new TclException(interp,"Parameter \"" +  argv[3].toString() + "\" doesn't exist in parameter group \"" + pGroup + "\"");
                    interp.setResult(vPar.getRawEntry());
                }
                break;
            case OPT_RAWSET:
                throw new TclException(interp,"rawset not yet supported");

            case OPT_REMOVE:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "handle");
                }
                VNMRPar.removeParGroup(argv[2].toString());
                break;
            case OPT_SET:
                if (argv.length != 5) {
                    throw new TclNumArgsException(interp, 2, argv, "handle parName data");
                }
                pGroup = argv[2].toString();
            	vPar = VNMRPar.getPar(pGroup,argv[3].toString());
            	// An unknown parameter is created from the data string, while an existing one is
            	// updated in place through setValue.
            	if(vPar == null) {
            		vPar = new VNMRPar(pGroup,argv[3].toString(),argv[4].toString());
            	} else {
            		vPar.setValue(interp,argv[4].toString());
            	}
                break;
            default:
                throw new TclException(interp, "Invalid option \"" + argv[1].toString() + "\"");
        }
    }

	/**
	 * Opens the file and runs the shared line parser over it; a missing file surfaces as an
	 * NMRParException carrying the FileNotFoundException message.
	 */
	public static String processVNMRParFile(String fileName) throws NMRParException {
    	LineNumberReader lineReader = null;
    	FileReader fileReader = null;
		
		try {
			fileReader = new FileReader(fileName);
			lineReader = new LineNumberReader(fileReader);
		} catch(FileNotFoundException fnfE) {
			throw new NMRParException(fnfE.getMessage());
		}
		String handle = processVNMRPar(lineReader);
		try {
			fileReader.close();
			lineReader.close();
		} catch(IOException ioE) {
			throw new NMRParException(ioE.getMessage());
		}
		return handle;
	}
	
	static String processVNMRPar(String data) throws NMRParException {
    	LineNumberReader lineReader = new LineNumberReader(new StringReader(data));
		String handle = processVNMRPar(lineReader);
		try {
			lineReader.close();
		} catch(IOException ioE) {
			throw new NMRParException(ioE.getMessage());
		}
		return handle;
	}

	/**
	 * The handle is taken before any line is read, so empty or all-blank input still yields a
	 * handle with no parameters under it. Each parameter takes at least three lines: the attribute
	 * line, its value lines, then the enumeration line.
	 */
	static String processVNMRPar(LineNumberReader lineReader) throws NMRParException {
		String handle = VNMRPar.getNextHandle();
		try {
			while(lineReader.ready()) {
				String attrLine = lineReader.readLine();
				if(attrLine == null) break;
				if(attrLine.isBlank()) continue;
				// The split is on each single whitespace character, so two adjacent spaces produce
				// an empty field; fields[0] is the name and fields[2] the type.
				String[] fields = attrLine.split("\\s");
				if(fields.length < 3) {
					throw new NMRParException("error reading data from procpar string " + attrLine);
				}
				String parName = fields[0];
				String type = fields[2];
				String valueLine = getValueLine(lineReader);
				String[] valueLines = null;
				// Type 2 values may span several lines: the first token of the first value line is
				// the total count, e.g. a line starting with 3 means two more are read, each
				// through getValueLine. Any other type keeps one value line.
				if(type.equals("2")) {
					String[] values = valueLine.split("\\s");
					// A non-numeric count throws NumberFormatException, which reaches cmdProc's
					// generic handler rather than the NMRParException catch blocks.
					int nLines = Integer.parseInt(values[0]);
					valueLines = new String[nLines];
					valueLines[0] = valueLine.intern();
					for(int i = 1; i < nLines; ++i) {
						valueLines[i] = getValueLine(lineReader).intern();
					}
				} else {
					valueLines = new String[1];
					valueLines[0] = valueLine.intern();
				}
				String enumLine = getValueLine(lineReader).intern();
				// The object is not kept here; later lookups find it only through VNMRPar.getPar
				// with this handle.
				new VNMRPar(handle,parName,attrLine,valueLines,enumLine);
			}
		} catch(IOException ioE) {
			throw new NMRParException("error reading data from procpar string");
		}
		return handle;
	}
	
	/**
	 * A line containing exactly one double quote opens a string that continues over the following
	 * lines, joined with newlines, until a line ends in a quote. Lines with no quote or with two
	 * or more quotes are returned as read.
	 */
	static String getValueLine(LineNumberReader lineReader) throws NMRParException {
		String line = "";
		try {
			line = lineReader.readLine();
			if(line == null) {
				throw new NMRParException("Unexpected end of data while parsing VNMR procpar");
			}
			int firstQuote = line.indexOf('"');
			int lastQuote = line.lastIndexOf('"');
			if(firstQuote != -1 && firstQuote == lastQuote) {
				StringBuffer sbuf = new StringBuffer();
				sbuf.append(line);
				while(true) {
					// sbuf is longer than line on every pass but the first, so a first line ending
					// in its own single quote cannot end the loop.
					int len = line.length();
					// The quote that opened the string on the first line does not close it.
					if(len > 0 && line.charAt(len - 1) == '"' && sbuf.length() > len) break;
					line = lineReader.readLine();
					if(line == null) {
						throw new NMRParException("Unexpected end of data while parsing VNMR procpar");
					}
					sbuf.append('\n');
					sbuf.append(line);
	            }
				line = sbuf.toString();
			}
		} catch(IOException ioE) {
			throw new NMRParException("Unexpected end of data while parsing VNMR procpar");
		}
		return line;
	}
}
