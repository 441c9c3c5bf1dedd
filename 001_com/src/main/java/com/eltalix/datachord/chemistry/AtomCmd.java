package com.eltalix.datachord.chemistry;

import com.eltalix.datachord.chemistry.io.PDBAtomParser;
import com.eltalix.datachord.datasets.peaks.Resonance;
import com.eltalix.datachord.datasets.peaks.ResonanceSet;
import com.eltalix.datachord.utilities.NvUtil;

import java.util.ArrayList;
import java.util.Vector;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/** Tcl command to manipulate Atom objects.
  * <blockquote><pre>
  * nv_atom add     atomSpec name element bondOrder
  * nv_atom bond    atomSpec1 atomSpec2 bondOrder
  * nv_atom convert -xplor2iupac|-iupac2xplor resName atomName
  * nv_atom coords  atomSpec ?-avg?
  * nv_atom elem    elemName atomID ?value?
  * nv_atom num     atomSpec
  * nv_atom remove  atomSpec
  * </pre></blockquote>
  * <dl>
  *   <dt>add</dt><dd>Adds a named atom of the given element, bonded to the specified atom.</dd>
  *   <dt>bond</dt><dd>Adds a bond of the given order between two atoms.</dd>
  *   <dt>convert</dt><dd>Converts an atom name between XPLOR and IUPAC nomenclature.</dd>
  *   <dt>coords</dt><dd>Dumps the coordinates of the specified atom, or the average coordinates with -avg.</dd>
  *   <dt>num</dt><dd>Returns 1 if the specified atom exists, otherwise -1.</dd>
  *   <dt>remove</dt><dd>Removes the specified atom.</dd>
  *   <dt>elem ppm</dt><dd>Gets or sets the chemical shift of specified atom.</dd>
  *   <dt>elem eppm</dt><dd>Gets or sets the uncertainty in the chemical shift of specified atom.</dd>
  *   <dt>elem parent</dt><dd>Returns the parent of specified atom.</dd>
  *   <dt>elem child</dt><dd>Returns the children of specified atom.</dd>
  *   <dt>elem equiv</dt><dd>Returns all atoms that are equivalent to specified atom.</dd>
  *   <dt>elem stereo</dt><dd>Gets or sets the ambiguity code of specified atom.</dd>
  *   <dt>elem sstereo</dt><dd>Returns the BMRB ambiguity code of specified atom.</dd>
  *   <dt>elem mass</dt><dd>Gets or sets the mass of specified atom.</dd>
  *   <dt>elem class</dt><dd>Gets or sets the class of specified atom.</dd>
  *   <dt>elem dihedral</dt><dd>Gets or sets the dihedral angle (in degrees) of specified atom.</dd>
  *   <dt>elem active</dt><dd>Gets or sets the active of specified atom. </dd>
  *   <dt>elem value</dt><dd>Gets or sets the value (e.g., surface area) of specified atom.</dd>
  *   <dt>elem radius</dt><dd>Gets or sets the radius of specified atom.</dd>
  *   <dt>elem occupancy</dt><dd>Gets or sets the occupancy of specified atom.</dd>
  *   <dt>elem bfactor</dt><dd>Gets or sets the B factor of specified atom.</dd>
  *   <dt>elem x|y|z</dt><dd>Returns a coordinate of specified atom.</dd>
  *   <dt>elem aname</dt><dd>Gets or sets the name of specified atom.</dd>
  *   <dt>elem rname</dt><dd>Returns the name of the entity that the specified atom is part of.</dd>
  *   <dt>elem entity</dt><dd>Returns the name of the polymer or entity that the specified atom is part of.</dd>
  *   <dt>elem iseq|seq</dt><dd>Returns the (internal|external) sequence number
  *                                of the residue that specified atom is part of;
  *                                seq can also renumber the residue.</dd>
  *   <dt>elem rnum</dt><dd>Returns the number of specified atom's residue.</dd>
  *   <dt>elem resonance</dt><dd>Gets or sets the resonances of specified atom.</dd>
  *   <dt>elem symbol</dt><dd>Gets or sets the element symbol of specified atom.</dd>
  *   <dt>elem pseudo1</dt><dd>Returns the name of the pseudoatom for the specified atom</dd>
  *   <dt>elem pseudo2</dt><dd>Returns the alternative name of the pseudoatom for the
  *                             specified atom</dd>
  *   <dt>elem rotgroup</dt><dd>Returns the rotation group for specified atom.</dd>
  *</dl>
  * <p> The atomID of elem is an atom number or an atom specifier.
  * See MolFilter for the definition of atom specifiers.
  *
  */

public class AtomCmd implements Command {
  /**
   * Option names for TclIndex.get; the OPT_* constants below are positions in this array, so
   * reordering or inserting a name means renumbering them.
   */
  static final private String validCmds[] = {
    "add", "bond", "convert", "coords", "elem", "num", "remove" };

  private static final int OPT_ADD = 0;
  private static final int OPT_BOND = 1;
  private static final int OPT_CONVERT = 2;
  private static final int OPT_COORDS = 3;
  private static final int OPT_ELEM = 4;
  private static final int OPT_NUM = 5;
  private static final int OPT_REMOVE = 6;

  private static final String[] validElements = {
    "mass", "ppm", "eppm", "parent", "child", "class", "stereo", "seq", "rnum", "aname",
    "rname", "x", "y", "z", "sstereo", "occupancy", "bfactor", "iseq", "entity", "equiv", "resonance",
    "dihedral", "value", "symbol", "pseudo1", "pseudo2", "rotgroup", "radius", "active" };

  /**
   * Positions in validElements; TclIndex.get returns the array index, so these must stay in the
   * same order as the names.
   */
  private static final int ELEM_MASS = 0;
  private static final int ELEM_PPM = 1;
  private static final int ELEM_EPPM = 2;
  private static final int ELEM_PARENT = 3;
  private static final int ELEM_CHILD = 4;
  private static final int ELEM_CLASS = 5;
  private static final int ELEM_STEREO = 6;
  private static final int ELEM_SEQ = 7;
  private static final int ELEM_RNUM = 8;
  private static final int ELEM_NAME = 9;
  private static final int ELEM_RNAME = 10;
  private static final int ELEM_X = 11;
  private static final int ELEM_Y = 12;
  private static final int ELEM_Z = 13;
  private static final int ELEM_SSTEREO = 14;
  private static final int ELEM_OCCUPANCY = 15;
  private static final int ELEM_BFACTOR = 16;
  private static final int ELEM_ISEQ = 17;
  private static final int ELEM_ENTITY = 18;
  private static final int ELEM_EQUIV = 19;
  private static final int ELEM_RESONANCE = 20;
  private static final int ELEM_DIHEDRAL = 21;
  private static final int ELEM_VALUE = 22;
  private static final int ELEM_SYMBOL = 23;
  private static final int ELEM_PSEUDO1 = 24;
  private static final int ELEM_PSEUDO2 = 25;
  private static final int ELEM_ROTGROUP = 26;
  private static final int ELEM_RADIUS = 27;
  private static final int ELEM_ACTIVE = 28;

  /** The command procedure for the AtomCmd command.
    */
  public void cmdProc( final Interp interp, final TclObject[] argv )
      throws TclException {
    // TclExceptions pass through unchanged, while any other exception (for example a
    // NumberFormatException from Long.parseLong in elem resonance) becomes a TclException prefixed
    // with the command and option words.
    try  {
      cmdProc2( interp, argv );
    } catch ( final TclException tclE ) { // do not interfere with expected behavior of Tcl
      throw tclE;
    } catch ( final Exception e ) {
      e.printStackTrace();
      throw new TclException( interp, argv[0] + " " + argv[1] + " " + e.getMessage() );
    }
  }

  /** The command procedure for the AtomCmd command.
    */
  public void cmdProc2( final Interp interp, final TclObject[] argv )
      throws TclException {
    // Guarantees argv[1] exists, which both the option lookup and the error message in cmdProc
    // rely on.
    if ( argv.length < 2 )  {
      throw new TclNumArgsException( interp, 1, argv, "option arg ?arg ...?" );
    }
    // With flags 0, TclIndex.get accepts unique abbreviations such as "rem" for "remove" and
    // raises a TclException listing the valid options otherwise.
    final int opt = TclIndex.get( interp, argv[1], validCmds, "option", 0 );
    switch ( opt ) {
    case OPT_ADD:
      {
	if ( argv.length != 6 )  {
	  throw new TclNumArgsException( interp, 2, argv, "atomSpecifier name element bondOrder" );
	}
	MolFilter molFilter = new MolFilter( argv[2].toString() );
	final Atom atom = Molecule.getAtom( interp, molFilter );
	if (atom == null) {
	  throw new TclException( interp, "unknown atom" );
	}
	final int order = TclInteger.get( interp, argv[5] );
	atom.add( argv[3].toString(), argv[4].toString(), order);
      }
      break;
    case OPT_BOND:
      {
	if ( argv.length != 5 )  {
	  throw new TclNumArgsException( interp, 2, argv, "atom1 atom2 bondOrder" );
	}
	MolFilter molFilter = new MolFilter( argv[2].toString() );
	final Atom atom1 = Molecule.getAtom( interp, molFilter );
	molFilter = new MolFilter( argv[3].toString() );
	final Atom atom2 = Molecule.getAtom( interp, molFilter );
	if (atom1 == null) {
	  throw new TclException( interp, "unknown atom " + argv[2].toString() );
	}
	if (atom2 == null) {
	  throw new TclException( interp, "unknown atom " + argv[3].toString() );
	}
	final int order = TclInteger.get( interp, argv[4] );
	Atom.addBond( atom1, atom2, order, true );
      }
      break;
    case OPT_CONVERT:
      {
	if ( argv.length != 5 )  {
	  throw new TclNumArgsException( interp, 2, argv, "-xplor2iupac|-iupac2xplor resName atomName" );
	}
	// The direction flag is only searched from argv[2], but resName and atomName are always read
	// at positions 3 and 4.
	final boolean used[] = new boolean[ argv.length ];
	final int start = 2;
	boolean xplor2IUPAC = false;
	boolean iupac2XPLOR = false;
	xplor2IUPAC = NvUtil.getOpt( interp, argv, start, used, "-xplor2iupac" );
	iupac2XPLOR = NvUtil.getOpt( interp, argv, start, used, "-iupac2xplor" );
	final String resName = argv[3].toString();
	final String atomName = argv[4].toString();
	// Exactly one direction flag is required; giving both or neither is an error.
	if ( (xplor2IUPAC && iupac2XPLOR)

	     || (!xplor2IUPAC && !iupac2XPLOR) ) {
	  throw new TclException( interp, "must specify one of \"-xplor2iupac\" or \"-iupac2xplor\"" );

	} else if ( xplor2IUPAC ) {
	  interp.setResult( PDBAtomParser.xplorToIUPAC( resName, atomName ) );
	} else {
	  interp.setResult( PDBAtomParser.iupacToXPLOR( resName, atomName ) );
	}
	break;
      }
    
    case OPT_COORDS:
      {
	if ( (argv.length < 3) || (argv.length > 4) )  {
	  throw new TclNumArgsException(interp,2,argv,"atomSpecifier ?-avg?");
	}
	MolFilter molFilter = new MolFilter( argv[2].toString() );
	final boolean[] used = new boolean[ argv.length ];
	// -avg is only looked for from argv[3] on, after the atom specifier.
	final int start = 3;
	boolean average = false;
	average = NvUtil.getOpt( interp, argv, start, used, "-avg" );
	if ( average ) {
	  Molecule.avgCoords( interp, molFilter );
	} else {
	  final Atom atom = Molecule.getAtom( interp, molFilter );
	  // An unmatched specifier gives no output and no error here, unlike add and remove.
	  if ( atom != null ) {
	    atom.dumpCoords(interp);
	  }
	}
      }
      break;
    case OPT_ELEM:
      elemProc(interp, argv);
      break;
    case OPT_NUM:
      {
	if ( argv.length != 3 ) {
	  throw new TclNumArgsException(interp, 2, argv, "atomSpecifier");
	}
	MolFilter molFilter = new MolFilter( argv[2].toString() );
	final Atom atom = Molecule.getAtom( interp, molFilter );
	// A missing atom is reported as -1 rather than as an error, so scripts can use this as an
	// existence test.
	if ( atom == null ) {
	  interp.setResult(-1L);
	} else {
	  interp.setResult(1L);
	}
      }
      break;
    case OPT_REMOVE:
      {
	if ( argv.length != 3 )  {
	  throw new TclNumArgsException( interp, 2, argv, "atomSpecifier" );
	}
	MolFilter molFilter = new MolFilter( argv[2].toString() );
	final Atom atom = Molecule.getAtom( interp, molFilter );
	if ( atom == null )  {
	  throw new TclException( interp, "unknown atom" );
	}
	atom.remove(true);
      }
      break;
    default:
      throw new TclException( interp, "Invalid option \"" + argv[1].toString() + "\"" );
    }
  }

  /**
   * Handles "elem elemName atomID ?value?": 4 arguments read a property, 5 also set it first.
   */
  public void elemProc( final Interp interp, final TclObject[] argv )
      throws TclException {
    if ( (argv.length < 4) || (argv.length > 5) )   {
      throw new TclNumArgsException(interp,2,argv,"elemName atomSpecifier ?value?");
    }
    final int opt = TclIndex.get( interp, argv[2], validElements, "option", 0 );
    MolFilter molFilter = null;
    Atom atom;
    // the atom is given either by its 1-based number or by an atom specifier
    try {
      int iAtom = Integer.parseInt( argv[3].toString() );
      // The atom list is built on first numeric lookup.
      if ( Molecule.atomList == null ) {
	Molecule.makeAtomList();
      }
      iAtom--;
      // Both bounds are checked after the decrement, so 0, negative numbers and numbers past the
      // list size are rejected, and the message shows the number as given.
      if ( iAtom >= Molecule.atomList.size() ) {
	throw new TclException( interp, "invalid atom " + (iAtom+1) );
      }
      if ( iAtom < 0 ) {
	throw new TclException( interp, "invalid atom " + (iAtom+1) );
      }
      atom = (Atom)Molecule.atomList.elementAt( iAtom );
    } catch (NumberFormatException e) {
      molFilter = new MolFilter( argv[3].toString() );
      atom = Molecule.getAtom( interp, molFilter );
    }
    
    if ( atom == null ) {
      throw new TclException( interp, "invalid atom " + argv[3].toString() );
    }
    switch ( opt ) {
    case ELEM_MASS:
      if ( argv.length == 5 ) {
	atom.mass = TclDouble.get( interp, argv[4] );
      }
      interp.setResult( atom.mass );
      break;
    case ELEM_PPM:
    case ELEM_EPPM:
      {
	SpatialSet spSet = null;
	int structureNum = 0;
	// Only a specifier can select a structure; a negative structureNum addresses the reference
	// shift instead of a per-structure one.
	if ( molFilter == null ) {
	  spSet = atom.spatialSet;
	} else {
	  structureNum = molFilter.structureNum;
	  if ( molFilter.getCoordEntity().equals("*") ) {
	    spSet = atom.spatialSet;
	  } else {
	    spSet = atom.spatialSet;
	    if ( spSet == null ) {
	      throw new TclException( interp, "atom elem ppm " +
				      argv[3] + ": invalid spatial set " +
				      molFilter.getCoordSetName() );
	    }
	  }
	}
	if ( spSet == null ) {
	  throw new TclException( interp, "atom elem ppm " +
				  argv[3] + ": invalid spatial set" );
	}
	if ( argv.length == 5 ) {
	  // A blank value clears the shift by marking it invalid instead of parsing a number.
	  if ( argv[4].toString().trim().equals("") ) {
	    if ( structureNum < 0 ) {
	      spSet.setRefPPMValidity(false);
	    } else {
	      spSet.setPPMValidity( structureNum, false);
	    }
	  } else {
	    final double value = TclDouble.get( interp, argv[4] );
	    // The third setPPM argument selects the uncertainty (true) or the shift itself (false).
	    if ( opt == ELEM_PPM ) {
	      spSet.setPPM( structureNum, value, false );
	    } else {
	      spSet.setPPM( structureNum, value, true );
	    }
	  }
	}
	PPMv ppmv = null;
	if ( structureNum < 0 ) {
	  ppmv = spSet.getRefPPM();
	} else {
	  ppmv = spSet.getPPM( structureNum );
	}
	// No stored shift yields an empty result rather than an error.
	if ( ppmv == null ) {
	  interp.resetResult();
	} else if ( opt == ELEM_PPM ) {
	  interp.setResult( ppmv.getValue() );
	} else {
	  interp.setResult( ppmv.getError() );
	}
	break;
      }
    case ELEM_PARENT:
      {
	final Atom parent = atom.getParent();
	if ( parent == null ) {
	  interp.resetResult();
	} else if ( (molFilter == null) || molFilter.getCoordEntity().equals("*")) {
	  interp.setResult( parent.getShortName() );
	} else {
	  interp.setResult( molFilter.getCoordEntity() + ":" + parent.getShortName() );
	}
      }
      break;
    case ELEM_CHILD:
      {
	final Vector children = atom.getChildren();
	final TclObject list=TclList.newInstance();
	for ( int iAtom=0;iAtom<children.size();iAtom++) {
	  atom = (Atom)children.elementAt(iAtom);
	  if ( (molFilter == null) || molFilter.getCoordEntity().equals("*")) {
	    TclList.append( interp, list,
			    TclString.newInstance( atom.getShortName() ));
	  } else {
	    TclList.append( interp, list,
			    TclString.newInstance( molFilter.getCoordEntity() + ":" +
						   atom.getShortName() ));
	  }
	}
	interp.setResult( list );
      }
      break;
    case ELEM_CLASS:
      if ( argv.length == 5 ) {
	atom.type = argv[4].toString();
      }
      interp.setResult( atom.type );
      break;
    case ELEM_STEREO:
      {
	SpatialSet spSet = null;
	int structureNum = 0;
	if ( molFilter == null ) {
	  spSet = atom.spatialSet;
	} else {
	  structureNum = molFilter.structureNum;
	  if ( molFilter.getCoordEntity().equals("*") ) {
	    spSet = atom.spatialSet;
	  } else {
	    spSet = atom.spatialSet;
	    if ( spSet == null ) {
	      throw new TclException( interp, "atom elem ppm " +
				      argv[3] + ": invalid spatial set " +
				      molFilter.getCoordSetName() );
	    }
	  }
	}
	if ( spSet == null ) {
	  throw new TclException( interp, "atom elem ppm " +
				  argv[3] + ": invalid spatial set" );
	}
	// The ambiguity code is kept in the same per-structure shift record. A blank value marks that
	// record invalid; a number marks it valid and is stored truncated to short.
	PPMv ppmv = spSet.getPPM( structureNum );
	if ( argv.length == 5 ) {
	  if ( argv[4].toString().trim().equals( "" ) ) {
	    spSet.setPPMValidity( structureNum, false );
	  } else {
	    spSet.setPPMValidity( structureNum, true );
	    ppmv = spSet.getPPM( structureNum );
	    ppmv.setAmbigCode( (short)TclInteger.get( interp, argv[4] ) );
	  }
	}
	if ( ppmv != null ) {
	  interp.setResult( ppmv.getAmbigCode() );
	}
	break;
      }
    case ELEM_SEQ:
      // Renumbering applies only to atoms in a Residue. The new number is lowercased before
      // comparison, and a positive return from renumberResidue is treated as failure.
      if ( (argv.length == 5)
	   && (atom.entity instanceof Residue) ) {
	final Polymer polymer = ((Residue)atom.entity).polymer;
	final String oldNumber = ((Residue)atom.entity).number;
	final String newNumber = argv[4].toString().toLowerCase();
	if ( !oldNumber.equals( newNumber)) {
	  if ( polymer.renumberResidue( oldNumber, newNumber ) > 0 ) {
	    throw new TclException( interp, "nv_atom elem seq: can't renumber atom " +
				    oldNumber + " to " + newNumber );
	  }
	}
      }
      // Atoms outside a Residue return no sequence number.
      if ( atom.entity instanceof Residue ) {
	interp.setResult( ((Residue)atom.entity).number );
      }
      break;
    case ELEM_RNUM:
      if ( atom.entity instanceof Residue ) {
	interp.setResult( ((Residue)atom.entity).number );
      }
      break;
    case ELEM_NAME:
      // Renaming applies only to atoms in a Residue and is skipped when the name is unchanged; the
      // result is the atom's name after any rename.
      if ( (argv.length == 5)
	   && (atom.entity instanceof Residue)
	   && !atom.name.equals( argv[4].toString() )) {
	if ( ((Residue)atom.entity).renameAtom( atom.name, argv[4].toString() ) > 0 ) {
	  throw new TclException( interp, "atom elem name: can't rename atom " +
				  atom.name + " to " + argv[4].toString() );
	}
      }
      interp.setResult( atom.name );
      break;
    case ELEM_RNAME:
      interp.setResult( atom.entity.name );
      break;
    case ELEM_X:
    case ELEM_Y:
    case ELEM_Z:
      {
	SpatialSet spSet = null;
	int structureNum = 0;
	if ( molFilter == null ) {
	  spSet = atom.spatialSet;
	} else {
	  structureNum = molFilter.structureNum;
	  if ( molFilter.getCoordEntity().equals("*") ) {
	    spSet = atom.spatialSet;
	  } else {
	    spSet = atom.spatialSet;
	    if ( spSet == null ) {
	      throw new TclException( interp, "atom elem ppm " +
				      argv[3] + ": invalid spatial set " +
				      molFilter.getCoordSetName() );
	    }
	  }
	}
	if ( spSet == null ) {
	  throw new TclException( interp, "nv_atom elem x/y/z " +
				  argv[3] + ": invalid spatial set" );
	}
	// A structure without coordinates returns an empty result.
	final Point3 pt = spSet.getPoint( structureNum );
	if ( pt == null ) {
	  interp.resetResult();
	} else if ( opt == ELEM_X ) {
	  interp.setResult( pt.getX() );
	} else if ( opt == ELEM_Y ) {
	  interp.setResult( pt.getY() );
	} else if ( opt == ELEM_Z ) {
	  interp.setResult( pt.getZ() );
	}
	break;
      }
    case ELEM_SSTEREO:
      {
	interp.setResult( atom.getBMRBAmbiguity() );
      }
      break;
    case ELEM_OCCUPANCY:
      {
	SpatialSet spSet = null;
	if ( molFilter == null ) {
	  spSet = atom.spatialSet;
	} else if ( molFilter.getCoordEntity().equals("*") ) {
	  spSet = atom.spatialSet;
	} else {
	  spSet = atom.spatialSet;
	  if ( spSet == null ) {
	    throw new TclException( interp, "atom elem bfactor " +
				    argv[3] + ": invalid spatial set " +
				    molFilter.getCoordSetName() );
	  }
	}
	if ( spSet == null ) {
	  throw new TclException( interp, "atom elem bfactor " +
				  argv[3] + ": invalid spatial set" );
	}
	if ( argv.length == 5 ) {
	  // Occupancy and B factor are stored as float, so the value read back may differ slightly
	  // from the double given.
	  spSet.setOccupancy( (float)TclDouble.get( interp, argv[4] ) );
	}
	interp.setResult( spSet.getOccupancy() );
      }
      break;
    case ELEM_BFACTOR:
      {
	SpatialSet spSet = null;
	if ( molFilter == null ) {
	  spSet = atom.spatialSet;
	} else if ( molFilter.getCoordEntity().equals("*") ) {
	  spSet = atom.spatialSet;
	} else {
	  spSet = atom.spatialSet;
	  if ( spSet == null ) {
	    throw new TclException( interp, "atom elem bfactor " +
				    argv[3] + ": invalid spatial set " +
				    molFilter.getCoordSetName() );
	  }
	}
	if ( spSet == null ) {
	  throw new TclException( interp, "atom elem bfactor " +
				  argv[3] + ": invalid spatial set" );
	}
	if ( argv.length == 5 ) {
	  spSet.setBFactor( (float)TclDouble.get( interp, argv[4] ) );
	}
	interp.setResult( spSet.getBFactor() );
      }
      break;
    case ELEM_ISEQ:
      if ( atom.entity instanceof Residue ) {
	interp.setResult( ((Residue)atom.entity).iRes );
      }
      break;
    case ELEM_ENTITY:
      // For a residue atom the polymer name is returned; otherwise the entity's own name.
      if ( atom.entity instanceof Residue ) {
	interp.setResult( ((Residue)atom.entity).polymer.name );
      } else {
	interp.setResult( atom.entity.name );
      }
      break;
    case ELEM_EQUIV:
      atom.getEquivalency( interp );
      break;
    case ELEM_RESONANCE: {
      if ( argv.length == 5 ) {
        // A blank value detaches the atom from any resonance set. Otherwise the argument must be a
        // numeric resonance ID.
        if ( argv[4].toString().trim().equals( "" ) ) {
          atom.setResonanceSet( (ResonanceSet) null );
        } else {
          final long resID = Long.parseLong( argv[4].toString() );
          final Resonance resonance = Resonance.get( resID );
          if ( resonance == null ) {
            throw new TclException( interp, "atom elem resonance " +
                argv[3] + ": invalid resonance" );
          }
          ResonanceSet resonanceSet = resonance.getResonanceSet();
          // A resonance that has no set yet is wrapped in a new ResonanceSet before being
          // attached.
          if ( resonanceSet == null ) {
            resonanceSet = new ResonanceSet( resonance );
          }
          atom.setResonanceSet( resonanceSet );
        }
      }
      final ResonanceSet resonanceSet = atom.getResonanceSet();
      // The result is the IDs of every resonance in the atom's set, or an empty list when there is
      // none.
      final TclObject list = TclList.newInstance();
      if ( resonanceSet != null ) {
        final ArrayList resonances = resonanceSet.getResonances();
        final int n = resonances.size();
        for ( int j = 0; j < n; j++ ) {
          final Resonance resonance = (Resonance) resonances.get( j );
          TclList.append( interp, list, TclString.newInstance( resonance
              .getIDAsLong().toString() ) );
        }
      }
      interp.setResult( list );
      break;
    }
    case ELEM_DIHEDRAL:
      if ( argv.length == 5 ) {
	// The angle is given and returned in degrees but stored in radians as a float; for example, 90
	// is stored as about 1.5708.
	atom.dihedralAngle = (float)(TclDouble.get( interp, argv[4] ) * Math.PI / 180.0);
      }
      interp.setResult( atom.dihedralAngle * 180.0 / Math.PI );
      break;
    case ELEM_VALUE:
      if ( argv.length == 5 ) {
	atom.value = (float)TclDouble.get( interp, argv[4] );
      }
      interp.setResult( atom.value );
      break;
    case ELEM_SYMBOL:
      {
	if ( argv.length == 5 ) {
	  // The element is stored as a number, and the result is the name mapped back from that
	  // number.
	  atom.aNum = Atom.getElementNumber( argv[4].toString() );
	}
	final String aName = Atom.getElementName( atom.aNum );
	interp.setResult( aName );
	break;
      }
    case ELEM_PSEUDO1:
      interp.setResult( atom.getPseudoName(1) );
      break;
    case ELEM_PSEUDO2:
      interp.setResult( atom.getPseudoName(2) );
      break;
    case ELEM_ROTGROUP:
      // An atom with no rotation group returns an empty result.
      if ( atom.rotGroup == null ) {
	interp.resetResult();
      } else {
	interp.setResult( atom.rotGroup.getFullName() );
      }
      break;
    case ELEM_RADIUS:
      if ( argv.length == 5 ) {
	atom.radius = (float)TclDouble.get( interp, argv[4] );
      }
      interp.setResult( atom.radius );
      break;
    case ELEM_ACTIVE:
      if ( argv.length == 5 ) {
	atom.active = TclBoolean.get( interp, argv[4] );
      }
      interp.setResult( atom.active );
      break;
    default:
      throw new TclException( interp, "Invalid element \"" + argv[2].toString() + "\"" );
    }
    // Any call with a fifth argument marks the atom changed, including options that ignore the
    // value.
    if ( argv.length == 5 ) {
      atom.changed();
    }
  }
}
