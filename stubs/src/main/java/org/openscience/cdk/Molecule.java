package org.openscience.cdk;

/** Stand-in for CDK 1.4's Molecule, gone from CDK 2.x: a CDK 2.x AtomContainer under the old name. */
public class Molecule extends AtomContainer {
}
