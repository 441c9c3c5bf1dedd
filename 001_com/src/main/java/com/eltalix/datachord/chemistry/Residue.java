/*
 * A Compound that belongs to a Polymer and maps its residue name to a one-letter code.
 */
package com.eltalix.datachord.chemistry;

/** A Compound that is one link of a Polymer; iRes is its 0-based position there. */
public class Residue extends Compound {
  private static final String THREE = "ALA ARG ASN ASP CYS GLN GLU GLY HIS ILE LEU LYS MET PHE PRO SER THR TRP TYR VAL";
  private static final String ONE = "ARNDCQEGHILKMFPSTWYV";
  public Polymer polymer;
  public int iRes;

  public Residue(String number, String name) {
    super(number, name);
  }

  /** The one-letter code of an amino acid or nucleotide (A C G T U), else 'X'. */
  public char getOneLetter() {
    String rName = name.toUpperCase();
    int i = THREE.indexOf(rName);
    // Each name takes four characters including its space, so a start index divisible by 4 gives
    // the position in ONE: LEU at index 40 gives 10, which is 'L'.
    if ((rName.length() == 3) && (i >= 0) && (i % 4 == 0)) {
      return ONE.charAt(i / 4);
    }
    // A leading D is dropped, so "DA" and "A" both give 'A'.
    rName = rName.startsWith("D") ? rName.substring(1) : rName;
    return ((rName.length() == 1) && ("ACGTU".contains(rName))) ? rName.charAt(0) : 'X';
  }
}
