package com.eltalix.datachord.chemistry.io;

/** Atom naming for PDB files, which come in XPLOR or IUPAC names; AtomParser does the conversion. */
public class PDBAtomParser extends AtomParser {
}
