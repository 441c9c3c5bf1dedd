/*
 * Collects one nlfit call's switches in separate stores: VecID values in data, other switch values
 * and flags in args, and -fixNAME parameters in bound. The caller registers what is allowed with
 * addValidArg, addValidVars and addValidParams, feeds each switch to addRTarg, and checks the
 * result with verifyVarList and verifyParamList before reading values back. The hasList and
 * hasVector flags tell the reader how to turn the stored TclObjects into numbers.
 */
package com.eltalix.datachord.optimization;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tcl.lang.TclObject;

/**
 * The switches of an nlfit fit or gen call: -NAME value for a variable (data as a Tcl list or
 * a vecmat vector name) or a parameter (its starting value), -fixNAME value for a parameter held
 * at that value, -w weights (list or vector), the options -nsim -maxeval -sdev -clvl, and
 * value-less flags (valid arguments that are no switch with a value).
 */
public class NMRCmdArgs {
  /**
   * Result of addRTarg: an empty value, or data given partly as lists and partly as vector names.
   */
  public enum ArgError {
    OK, MISSING_ARG, LIST_VECTOR_COMBO
  }

  /**
   * The switches that take a value, besides -NAME and -fixNAME.
   */
  public enum DataType {
    WGT_VECTOR("-w"), NSIM("-nsim"), MAXEVAL("-maxeval"), SDEV("-sdev"), CLVL("-clvl");
    private final String switchName;

    private DataType(String s) {
      switchName = s;
    }

    public String toString() {
      return switchName;
    }

    /**
     * Also true for any -NAME or -fixNAME that names a VecID, so validArgByPass excludes those as
     * well.
     */
    public static boolean isSwitch(String s) {
      for (DataType d : values())
        if (d.switchName.equals(s)) return true;
      return vecID(s) != null;
    }
  }

  private static final String FIX = "-fix";
  private final Set<String> validArgs = new HashSet<String>();
  private final Map<String, Object> args = new HashMap<String, Object>();
  private final Map<VecID, TclObject> data = new EnumMap<VecID, TclObject>(VecID.class);
  /**
   * Parameters given as -fixNAME; their values still go into data.
   */
  private final Set<VecID> bound = EnumSet.noneOf(VecID.class);
  private final Set<VecID> validVars = EnumSet.noneOf(VecID.class);
  private final Set<VecID> validParams = EnumSet.noneOf(VecID.class);
  /**
   * Sticky across calls: once any data value is a list or a vector name, the flag stays set.
   */
  private boolean hasList = false;
  private boolean hasVector = false;

  /**
   * The VecID a switch -NAME or -fixNAME names, or null.
   */
  static VecID vecID(String s) {
    // Examples: -fixA and -a both give A, -lw gives LW, and a name outside the enum or a bare -fix
    // gives null.
    if (!s.startsWith("-")) return null;
    String name = s.startsWith(FIX) ? s.substring(FIX.length()) : s.substring(1);
    try {
      return VecID.valueOf(name.toUpperCase());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public void addValidArg(String[] names) {
    for (String s : names) validArgs.add(s);
  }

  public boolean isValid(String s) {
    return validArgs.contains(s);
  }

  /**
   * True for accepted arguments that take no value, such as flags.
   */
  public boolean validArgByPass(String s) {
    return validArgs.contains(s) && !DataType.isSwitch(s);
  }

  /**
   * Stores a value-less flag, which checkSwitch then reports as present.
   */
  public void addRTarg(String s, boolean flag) {
    args.put(s, flag);
  }

  /**
   * Stores a switch value. Data values (variables and weights) must all be lists or all be
   * vector names: a single word that is no number names a vector, more than one word is a list.
   */
  public ArgError addRTarg(String s, TclObject value) {
    String v = value.toString().trim();
    if (v.length() == 0) return ArgError.MISSING_ARG;
    VecID id = vecID(s);
    if (id != null || s.equals(DataType.WGT_VECTOR.toString())) {
      // For example {1 2 3} counts as a list, xv as a vector name, and a single number such as 0.5
      // sets neither flag.
      if (v.split("\\s+").length > 1) {
        hasList = true;
      } else {
        try {
          Double.parseDouble(v);
        } catch (NumberFormatException e) {
          hasVector = true;
        }
      }
      // When the mix is detected, the value is not stored.
      if (hasList && hasVector) return ArgError.LIST_VECTOR_COMBO;
    }
    // -w and the options go into args; every VecID switch, whether variable or parameter, goes
    // into data, and -fixNAME also marks it bound.
    if (id == null) {
      args.put(s, value);
    } else {
      data.put(id, value);
      if (s.startsWith(FIX)) bound.add(id);
    }
    return ArgError.OK;
  }

  public void addValidVars(VecID[] vars) {
    for (VecID v : vars) validVars.add(v);
  }

  public void addValidParams(VecID[] params) {
    for (VecID v : params) validParams.add(v);
  }

  public boolean isBound(VecID v) {
    return bound.contains(v);
  }

  /**
   * True when every variable has data.
   */
  public boolean verifyVarList(VecID[] vars) {
    for (VecID v : vars)
      if (!data.containsKey(v)) return false;
    return true;
  }

  /**
   * True when every -NAME given is a valid variable or parameter; the parameters given are then
   * no longer pending, as their values are loaded from the command line.
   */
  public boolean verifyParamList(VecID[] params, Map<VecID, EstParam> estParams) {
    // A given name fails if it is not a valid parameter and is either not a valid variable or was
    // given as -fixNAME, so -fixX is rejected.
    for (VecID v : data.keySet())
      if (!validParams.contains(v) && (!validVars.contains(v) || bound.contains(v))) return false;
    for (VecID v : params)
      if (data.containsKey(v)) estParams.get(v).setPending(false);
    return true;
  }

  public Object getParamData(VecID v) {
    return data.get(v);
  }

  public Object getData(VecID v) {
    return data.get(v);
  }

  public Object getWeightData() {
    return args.get(DataType.WGT_VECTOR.toString());
  }

  public Object getArgVal(String s) {
    return args.get(s);
  }

  /**
   * Also true when no data arrived at all, or only single numbers did.
   */
  public boolean isList() {
    return !hasVector;
  }

  public boolean checkSwitch(String s) {
    return args.containsKey(s);
  }
}
