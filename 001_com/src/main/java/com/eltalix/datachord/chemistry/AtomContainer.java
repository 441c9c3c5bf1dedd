package com.eltalix.datachord.chemistry;

/** Implemented by classes that can be interpreted as atom containers.
  */

interface AtomContainer extends Iterable<Atom> {
	
}
