/*
 * Implements a Tcl command whose first word after the command name selects fit, gen or equations.
 * For fit and gen, calculate reads "-equation <name>" first, loads that equation class by
 * reflection, then collects data, parameter and option switches through NMRCmdArgs. It loads
 * variable data from either Tcl lists or named VecMat vectors. gen evaluates the function at the
 * current estimates, while fit runs a Levenberg-Marquardt optimization and, when -nsim is
 * positive, a Simulation for confidence intervals. Every path reports back by setting the
 * interpreter result, mostly as a flat key/value Tcl list.
 */
package com.eltalix.datachord.optimization;

import com.eltalix.datachord.math.VecMat;
import com.eltalix.datachord.optimization.equations.OptFunction;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optimization.PointVectorValuePair;
import org.apache.commons.math3.optimization.general.LevenbergMarquardtOptimizer;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * The two name arrays are filled once in the constructor and only read afterwards, so one instance
 * can serve repeated invocations.
 */
public class NLFitCmd implements Command {
  private String [] validOpts;
  private String [] validArgs;
  /**
   * These indices must match the declaration order of BaseArgs, because TclIndex.get returns a
   * position in validOpts, which the constructor fills in that order; reordering the enum without
   * changing these would send input to the wrong branch.
   */
  static final int OPT_FIT = 0;
  static final int OPT_GEN = 1;
  static final int OPT_EQUATIONS = 2;

  private enum BaseArgs {
    FIT("fit"),
    GEN("gen"),
    EQUATIONS("equations");
    private final String argName;

    private BaseArgs(String s) {
      argName = s;
    }

    public String toString() {
      return argName;
    }
  }

  /**
   * Command line switches
   */
  private enum CmdLineSwitch {
    EQUATION("-equation"),
    NSIM("-nsim"),
    MAXEVAL("-maxeval"),
    SDEV("-sdev"),
    CLVL("-clvl"),
    NSIG("-nsig");

    private final String switchName;
    /**
     * Maps each switch's text, such as "-nsim", back to its constant; it is filled by the static
     * block below when the enum is initialized.
     */
    private final static HashMap<String, CmdLineSwitch> lookup = new HashMap<String, CmdLineSwitch>();
    static {
      for (CmdLineSwitch cls : EnumSet.allOf(CmdLineSwitch.class))
        lookup.put(cls.toString(), cls);
    }

    private CmdLineSwitch(String str) {
      switchName = str;
    }

    /**
     * Returns null for any text that is not one of the six switches, so callers can compare the
     * result against a constant without a separate check.
     */
    public static CmdLineSwitch get(String i) {
      return lookup.get(i);
    }

    public String toString() {
      return switchName;
    }
  }

  /**
   * Copies the subcommand words and switch texts into plain arrays in enum order, because
   * TclIndex.get and NMRCmdArgs.addValidArg take String arrays.
   */
  NLFitCmd() {
    int n = 0;
    validOpts = new String[BaseArgs.values().length];
    for (BaseArgs carg : BaseArgs.values()) {
      validOpts[n] = carg.toString();
      n++;
    }
    n = 0;
    validArgs = new String[CmdLineSwitch.values().length];
    for (CmdLineSwitch carg : CmdLineSwitch.values()) {
      validArgs[n] = carg.toString();
      n++;
    }
  }

  /**
   * A TclException is passed on unchanged so its message reaches Tcl intact; any other exception
   * is printed and wrapped with the first two command words prepended to its message.
   */
  public void cmdProc(Interp interp, TclObject[] argv)
      throws TclException {
    try {
      cmdProc2(interp, argv);
    } catch (TclException tclE) {
      throw tclE;
    } catch (Exception e) {
      e.printStackTrace();
      throw new TclException(interp, argv[0] + " " + argv[1] + " " + e.getMessage());
    }
  }

  public void cmdProc2(Interp interp, TclObject[] argv)
      throws TclException {
    if (argv.length < 2) {
      throw new TclNumArgsException(interp, 1, argv, "option arg ?arg ...?");
    }
    // Converts argv[1] into a position in validOpts; an unmatched word makes TclIndex.get throw
    // with the "option" label, so the default branch below only runs if the constants and the enum
    // disagree.
    int opt = TclIndex.get(interp, argv[1], validOpts, "option", 0);
    switch (opt) {
      case OPT_FIT:
        calculate(interp, argv, 2, true);
        break;
      case OPT_GEN:
        calculate(interp, argv, 2, false);
        break;
      case OPT_EQUATIONS:
        // Exactly one extra word asks for one equation's metadata; any other count lists every
        // equation, so "equations a b" also gives the full list.
        if (argv.length == 3) {
          equationData(interp, argv[2].toString());
        } else {
          equations(interp);
        }
        break;
      default:
        throw new TclException(interp, "Invalid Option.");
    }
  }

  /**
   * Function that prints out the meta-data of any implemented estimation equation
   * @param interp reference to the Tcl interpreter
   * @param equName name of the equation to load
   * @throws TclException thrown if anything goes wrong
   */
  public void equationData(Interp interp, String equName) throws TclException {
    // The equation is looked up by simple class name in the fixed equations package and built with
    // newInstance, which needs an accessible no-argument constructor. The result has the form
    // {equation <function name> parameters {...} variables {...}}.
    Class<OptFunction> equClass;
    try {
      equClass = (Class<OptFunction>)Class.forName("com.eltalix.datachord.optimization.equations." + equName);
    } catch(ClassNotFoundException e) {
      throw new TclException(interp, "Equation -> [" + equName + "] does not exist");
    }
    OptFunction optFunc;
    try {
      optFunc = equClass.newInstance();
    } catch(IllegalAccessException e) {
      throw new TclException(interp, "Class not accessible");
    } catch(InstantiationException e) {
      throw new TclException(interp, "Class not instantiable");
    }
    TclObject resultList = TclList.newInstance();
    String equString = optFunc.getFunctionName();
    TclList.append(interp, resultList, TclString.newInstance("equation"));
    TclList.append(interp, resultList, TclString.newInstance(equString));
    VecID [] vecIDs = optFunc.getAllParamNames();
    TclObject paramList = TclList.newInstance();
    for(VecID vecID : vecIDs)
      TclList.append(interp, paramList, TclString.newInstance(vecID.name()));
    TclList.append(interp, resultList, TclString.newInstance("parameters"));
    TclList.append(interp, resultList, paramList);
    vecIDs = optFunc.getAllVarNames();
    TclObject varList = TclList.newInstance();
    for(VecID vecID : vecIDs)
      TclList.append(interp, varList, TclString.newInstance(vecID.name()));
    TclList.append(interp, resultList, TclString.newInstance("variables"));
    TclList.append(interp, resultList, varList);

    interp.setResult(resultList);
  }

  /**
   * Displays a list of all implemented estimation equations
   * @param interp reference to the Tcl interpreter
   * @return always null; the list is set as the interpreter result
   * @throws TclException thrown if anything goes wrong
   */
  public String [] equations(Interp interp) throws TclException {
    // Each entry's class name has its package prefix removed: for
    // "com.eltalix.datachord.optimization.equations.Foo", lastIndexOf('.') points at the dot
    // before "Foo", so only "Foo" is appended; a name with no dot gives -1 and is kept whole.
    Set<Map.Entry<String, Class>> equations = OptFunction.getEquations();
    TclObject listx = TclList.newInstance();
    for (Map.Entry<String, Class> eqEntry : equations) {
      String name = eqEntry.getValue().getName();
      int index = name.lastIndexOf('.');
      name = name.substring(index + 1);
      TclList.append(interp, listx, TclString.newInstance(name));
    }

    interp.setResult(listx);
    return null;
  }

  /**
   * Sets the result to a one-element list holding toprint's string form, so text with spaces stays
   * a single list item.
   */
  public void print(Interp interp, Object toprint) throws TclException {
    TclObject disp = TclList.newInstance();
    TclList.append(interp, disp, TclString.newInstance(toprint.toString()));
    interp.setResult(disp);
  }

  /**
   * Does all the calculations.
   * @param interp reference to the Tcl Interpreter
   * @param argv arguments passed to the Tcl Interpreter
   * @param start index of non-Tcl based arguments
   * @param fit true if fitting data, false if generating data
   * @throws TclException thrown if anything goes wrong
   */
  public void calculate(Interp interp, TclObject[] argv, int start, boolean fit) throws TclException {
    // Parsing is a small state machine that starts in INIT_EQUATION, so the first non-empty
    // argument after the subcommand must be the -equation switch.
    NMRCmdArgs cmdArgs = new NMRCmdArgs();
    OptFunction optFunc = null;
    ParserState pstate = ParserState.INIT_EQUATION;
    Class<OptFunction> equClass = null;
    String eqName = null;
    cmdArgs.addValidArg(validArgs);
    String pendingArg = null;
    boolean equationSpecified = false;

    // parse input arguments
    for (int i = start; i < argv.length; i++) {
      String carg = argv[i].toString();
      // Empty words are skipped in every state, so "" arguments never count as switches or values.
      if (carg.length() == 0) continue;
      switch (pstate) {
        case INIT_OPERATION:
          if (cmdArgs.isValid(carg))
            pstate = ParserState.get(pstate.get() + 1);
          break;
        case INIT_EQUATION:
          // CmdLineSwitch.get returns null for other text, which lands in the error branch; the
          // last-argument check rejects a trailing "-equation" with no name after it.
          if (CmdLineSwitch.get(carg) == CmdLineSwitch.EQUATION) {
            if (i == argv.length - 1)
              throw new TclException(interp, "Missing argument for \"" + carg + "\"");
            else
              pstate = ParserState.EQUATION_NAME;
          } else {
            throw new TclException(interp, "'-equation [eqName]' expected, but found '" + carg + "'");
          }
          break;
        case EQUATION_NAME:
          try {
            // Loading the class sets equationSpecified before instantiation, so a class that
            // exists but cannot be instantiated fails here with its own message rather than with
            // "No equation specified".
            equClass = (Class<OptFunction>)Class.forName("com.eltalix.datachord.optimization.equations." + carg);
            equationSpecified = true;
          } catch(ClassNotFoundException e) {
            throw new TclException(interp, "Equation -> [" + carg + "] does not exist");
          }
          try {
            optFunc = equClass.newInstance();
          } catch(IllegalAccessException e) {
            throw new TclException(interp, "Class not accessible");
          } catch(InstantiationException e) {
            throw new TclException(interp, "Class not instantiable");
          }
          eqName = carg;
          // Moves to the state whose numeric code is one higher, which continues with the data and
          // parameter switches.
          pstate = ParserState.get(pstate.get() + 1);
          break;
        case DATA_NAME:
          // A switch that takes no value is recorded as true at once. A switch needing a value
          // moves to DATA_VALUE, remembering its name in pendingArg. Any other token is passed
          // over without error.
          if (cmdArgs.validArgByPass(carg)) {
            cmdArgs.addRTarg(carg, true);
          } else if (i == argv.length - 1)
            throw new TclException(interp, "Missing argument for \"" + carg + "\"");
          else if (NMRCmdArgs.DataType.isSwitch(carg)) {
            pstate = ParserState.DATA_VALUE;
            pendingArg = carg;
          }
          break;
        case DATA_VALUE:
          // A second switch where a value was expected means the pending switch had no argument.
          if (NMRCmdArgs.DataType.isSwitch(carg))
            throw new TclException(interp, "Missing argument for \"" + pendingArg + "\"");
          // The ArgError result is checked only for the two failure cases below; any other value
          // lets parsing return to DATA_NAME.
          NMRCmdArgs.ArgError ret = cmdArgs.addRTarg(pendingArg, argv[i]);
          switch (ret) {
            case MISSING_ARG:
              throw new TclException(interp, "Missing argument for [" + pendingArg + "]");
            case LIST_VECTOR_COMBO:
              throw new TclException(interp, "Illegal list/vector usage");
          }
          pstate = ParserState.DATA_NAME;
          break;
      }
    }

    // equationSpecified stays false when the loop never reached a class lookup, for example when
    // nothing but empty words followed the subcommand.
    if (!equationSpecified) {
      throw new TclException(interp, "No equation specified");
    }
    if (optFunc == null) {
      throw new TclException(interp, "Invalid equation name");
    }

    VecID [] params = optFunc.getAllParamNames();
    VecID [] vars;
    // gen only needs independent variables because it produces the dependent values, while fit
    // also needs the observed dependent data.
    if (fit) {
      vars = optFunc.getAllVarNames();
    } else {
      vars = optFunc.getIndependentVarNames();
    }
    cmdArgs.addValidVars(vars);
    cmdArgs.addValidParams(params);

    // mark bound parameters and set all parameters pending
    for (VecID v : params) {
      if (cmdArgs.isBound(v)) {
        optFunc.updateParam(v, true);
      }
      optFunc.updateParamPendingStatus(v, true);
    }

    // check data vars input names
    if (!cmdArgs.verifyVarList(vars)) {
      StringBuilder validVars = new StringBuilder();
      validVars.append("For equation " + "[" + eqName + " => " + optFunc.getFunctionName() + "] " +
          "valid vars include: ");
      // Builds the list "a,b,c," and then drops the final comma, so vars {x, y} produce "x,y".
      for (int i = 0; i < vars.length; i++) {
        validVars.append(vars[i].toString() + ",");
      }
      validVars.deleteCharAt(validVars.length() - 1);
      validVars.insert(0, "Function variable mismatch.\n");
      throw new TclException(interp, validVars.toString());
    }
    // check params specified input names
    if (!cmdArgs.verifyParamList(params, optFunc.getEstParamSetPtr())) {
      StringBuilder validParams = new StringBuilder();
      validParams.append("For equation " + "[" + eqName + " => " + optFunc.getFunctionName() + "] " +
          "valid params include: ");
      for (int i = 0; i < params.length; i++) {
        validParams.append(params[i].toString() + ",");
      }
      validParams.deleteCharAt(validParams.length() - 1);
      validParams.insert(0, "Function parameter mismatch.\n");
      throw new TclException(interp, validParams.toString());
    }

    // load estimated parameters
    EstParam [] eps = optFunc.getEstParams();
    // Only estimates that are no longer pending take a value from the command arguments here; in
    // fit mode calcGuessParams runs later, after all data is loaded.
    for (int i = 0; i < eps.length; i++) {
      if (!eps[i].isPending())
        optFunc.loadParamGuess(eps[i].getVecID(), TclDouble.get(interp, (TclObject)cmdArgs.getParamData(eps[i].getVecID())));
    }

    // load data
    double[] weights = null;
    // All variables come from one kind of source: either each is a Tcl list of numbers or each
    // names a VecMat.
    if (cmdArgs.isList()) { // if list
      // load input variable data
      TclObject[][] list = new TclObject[vars.length][];
      for (int i = 0; i < vars.length; i++) {
        list[i] = TclList.getElements(interp, (TclObject)cmdArgs.getData(vars[i]));
        // An empty list is rejected before loadData, and loadData returning false means the length
        // did not fit the data already loaded.
        if (list[i].length == 0) {
          throw new TclException(interp, "Date length is 0 for variable " + vars[i].toString());
        }
        if (!optFunc.loadData(vars[i], toDoubles(interp, list[i])))
          throw new TclException(interp, "Data length mismatch");
      }
      if (!cmdArgs.checkSwitch(NMRCmdArgs.DataType.WGT_VECTOR.toString())) {
        // getDataLen is read only after every variable is loaded, so default weights match the
        // data length; for five points the weights are {1.0, 1.0, 1.0, 1.0, 1.0}.
        weights = filledArray(optFunc.getDataLen(), 1.0);
      } else {
        // load weights
        TclObject [] wgtList = TclList.getElements(interp, (TclObject)cmdArgs.getWeightData());
        if (optFunc.getDataLen() != wgtList.length)
          throw new TclException(interp, "Data length mismatch between variable data and weights");
        weights = toDoubles(interp, wgtList);
      }
    } else { // else is vector
      VecMat[] v = new VecMat[vars.length];
      for (int i = 0; i < vars.length; i++) {
        TclObject argObj = (TclObject)cmdArgs.getData(vars[i]);
        // The argument is taken as a VecMat name and looked up; null means no vector by that name
        // exists.
        v[i] = VecMat.get(argObj.toString());
        if (v[i] == null) {
          throw new TclException(interp, "VecMat \"" + argObj.toString() + "\" doesn't exist");
        }

        if (!optFunc.loadData(vars[i], toDoubles(v[i])))
          throw new TclException(interp, "Data length mismatch");
      }
      if (!cmdArgs.checkSwitch(NMRCmdArgs.DataType.WGT_VECTOR.toString())) {
        weights = filledArray(optFunc.getDataLen(), 1.0);
      } else {
        VecMat vecWeights = VecMat.get(cmdArgs.getWeightData().toString());
        if (vecWeights.size != optFunc.getDataLen())
          throw new TclException(interp, "Data length mismatch between variable data and weights");
        weights = toDoubles(vecWeights);
      }
    }

    if (fit) optFunc.calcGuessParams(); // calculate estimates

    // -1 is a sentinel: simulation runs only when nsim > 0, so omitting -nsim skips it. maxEval
    // defaults to 800 evaluations for the optimizer.
    int nsim = -1;
    if (cmdArgs.checkSwitch(CmdLineSwitch.NSIM.toString()))
      nsim = TclInteger.get(interp, (TclObject)cmdArgs.getArgVal(CmdLineSwitch.NSIM.toString()));
    int maxEval = 800;
    if (cmdArgs.checkSwitch(CmdLineSwitch.MAXEVAL.toString()))
      maxEval = TclInteger.get(interp, (TclObject)cmdArgs.getArgVal(CmdLineSwitch.MAXEVAL.toString()));

    // The -1 default leaves the confidence level unset; it is rejected only when a simulation is
    // requested.
    double clvl = -1.0;
    if (cmdArgs.checkSwitch(CmdLineSwitch.CLVL.toString()))
      clvl = TclDouble.get(interp, (TclObject)cmdArgs.getArgVal(CmdLineSwitch.CLVL.toString()));

    double sdev = 0;
    boolean calcSDEV = false;
    // "-sdev input" leaves sdev at 0 and "-sdev calc" takes the fit's RMS later. Any other value
    // is parsed as a number, and without the switch sdev stays 0, which passes the negative-value
    // check.
    if (cmdArgs.checkSwitch(CmdLineSwitch.SDEV.toString())) {
      String sdevString = cmdArgs.getArgVal(CmdLineSwitch.SDEV.toString()).toString();
      if (!sdevString.equals("input")) {
        if (sdevString.equals("calc"))
          calcSDEV = true;
        else
          sdev = TclDouble.get(interp, (TclObject)cmdArgs.getArgVal(CmdLineSwitch.SDEV.toString()));
      }
    }

    TclObject resultList = TclList.newInstance();
    if (!fit) {
      // gen evaluates the function once at the current estimate of every parameter, taken in
      // getEstParams order, and returns the outputs as a plain list of doubles.
      double[] evalPt = new double[eps.length];
      for ( int i = 0; i < eps.length; i++ ) {
        evalPt[i] = eps[i].getEstimate();
      }
      double[] genOutput = optFunc.value(evalPt);
      for ( int i = 0; i < genOutput.length; i++ ) {
        TclList.append(interp, resultList, TclDouble.newInstance(genOutput[i]));
      }
      interp.setResult(resultList);
    } else {
      try {
        LevenbergMarquardtOptimizer estimator = new LevenbergMarquardtOptimizer();
        // The arguments are, in order: the evaluation limit, the function, the observed targets,
        // the weights and the start point, all taken from the loaded function. Exceeding the limit
        // raises TooManyEvaluationsException.
        PointVectorValuePair v = estimator.optimize(maxEval, // maxEval
            optFunc, // function
            optFunc.target(), // target
            weights, // weights
            optFunc.startpoint()); // startPoint
        double[] retVal = v.getPoint();

        // Get arguments
        for (int i = 0; i < eps.length; i++) {
          // Each parameter adds name,guess, name,best and name,isbound pairs, for example "a,guess
          // 2.0 a,best 2.13 a,isbound 0". A bound parameter reports its fixed estimate as best.
          TclList.append(interp, resultList, TclString.newInstance(params[i].toString() + ",guess"));
          TclList.append(interp, resultList, TclDouble.newInstance(eps[i].getEstimate()));
          if (optFunc.getParamBoundStatus(eps[i].getVecID())) {
            TclList.append(interp, resultList, TclString.newInstance(params[i].toString() + ",best"));
            TclList.append(interp, resultList, TclDouble.newInstance(eps[i].getEstimate()));
            TclList.append(interp, resultList, TclString.newInstance(params[i].toString() + ",isbound"));
            TclList.append(interp, resultList, TclInteger.newInstance(1L));
          } else {
            TclList.append(interp, resultList, TclString.newInstance(params[i].toString() + ",best"));
            TclList.append(interp, resultList,
                TclDouble.newInstance(
                    retVal[optFunc.getUnboundParamIndex(eps[i].getVecID())]));
            TclList.append(interp, resultList, TclString.newInstance(params[i].toString() + ",isbound"));
            TclList.append(interp, resultList, TclInteger.newInstance(0L));
          }
        }
        printOpStats(interp, resultList, estimator);

        if (nsim > 0) {
          // "calc" replaces sdev with the fit's RMS just before simulating, so the fit's residual
          // size sets the simulation's deviation.
          if (calcSDEV)
            sdev = estimator.getRMS();
          if (sdev < 0)
            throw new TclException(interp, "Std. Deviation value invalid or not specified");
          if (clvl < 0)
            throw new TclException(interp, "Confidence Interval level invalid or not specified");
          Simulation sim = new Simulation(optFunc, weights, sdev, nsim);
          sim.simulate();
          // One lower/upper pair is appended per parameter returned by getUnboundEstParams, each
          // named by the interval's own parameter name.
          for (EstParam est : optFunc.getUnboundEstParams()) {
            ConfidenceInterval cfi = sim.getConfidenceInterval(clvl, est.getVecID());
            TclList.append(interp, resultList,
                TclString.newInstance(cfi.getParamName() + ",lower"));
            TclList.append(interp, resultList,
                TclDouble.newInstance(cfi.getLower()));
            TclList.append(interp, resultList,
                TclString.newInstance(cfi.getParamName() + ",upper"));
            TclList.append(interp, resultList,
                TclDouble.newInstance(cfi.getUpper()));
          }
        }

          interp.setResult(resultList);
      } catch (MathIllegalArgumentException oex) {
        // The error text collects the file and method of each stack frame, the loaded data matrix
        // and all parameter values, one per line.
        StackTraceElement[] ste = oex.getStackTrace();
        String strace = "";
        for (StackTraceElement s : ste)
          if (s.getFileName() != null)
            strace += s.getFileName() + "\t" + s.getMethodName() + "\n";
        String jstr = printMatrix(optFunc.getDataSetPtr());
        double[] pdbl = optFunc.getAllParamVals();
        String pstrstr = "";
        for (int x = 0; x < pdbl.length; x++) {
          pstrstr += String.valueOf(pdbl[x]) + "\n";
        }
        throw new TclException(interp, "[ERROR]:" + oex.toString() + "\n" + strace + "\nInternal Data:\n" + jstr + "\n" + pstrstr);
      } catch (TooManyEvaluationsException ex) {
        String sts = "";
        // The full stack, one frame per line, is placed in the Tcl error message.
        for (StackTraceElement ste : ex.getStackTrace())
          sts += ste.toString() + "\n";
        throw new TclException(interp, ex.toString() + "\nFunc. Args:\n" + ex.getLocalizedMessage() + "\nStack Trace:\n" + sts);
      } catch (Exception ex) {
        String sts = "";
        for (StackTraceElement ste : ex.getStackTrace())
          sts += ste.toString() + "\n";
        throw new TclException(interp, ex.toString() + "\nStack Trace\n" + sts);
      }
    }
  }

  /**
   * Returns len copies of val, e.g. filledArray(3, 1.0) gives {1.0, 1.0, 1.0}.
   */
  private static double[] filledArray(int len, double val) {
    double[] arr = new double[len];
    for (int i = 0; i < len; i++) arr[i] = val;
    return arr;
  }

  /**
   * Each element must parse as a double, or TclDouble.get throws and the whole command fails.
   */
  private static double[] toDoubles(Interp interp, TclObject[] tclEls) throws TclException {
    double[] arr = new double[tclEls.length];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = TclDouble.get(interp, tclEls[i]);
    }
    return arr;
  }

  /**
   * Reads vcm.size values by index, starting at 0.
   */
  private static double[] toDoubles(VecMat vcm) {
    double[] arr = new double[vcm.size];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = vcm.getVal(i);
    }
    return arr;
  }

  /**
   * Appends three key/value pairs to the result: the RMS of the final fit, the number of function
   * evaluations and the number of Jacobian evaluations.
   */
  private static void printOpStats(Interp interp, TclObject resultList, LevenbergMarquardtOptimizer opt)
      throws TclException {
    TclList.append(interp, resultList, TclString.newInstance("RMS"));
    TclList.append(interp, resultList, TclDouble.newInstance(opt.getRMS()));
    TclList.append(interp, resultList, TclString.newInstance("evaluations"));
    TclList.append(interp, resultList, TclInteger.newInstance(opt.getEvaluations()));
    TclList.append(interp, resultList, TclString.newInstance("jacobians"));
    TclList.append(interp, resultList, TclInteger.newInstance(opt.getJacobianEvaluations()));
  }

  /**
   * Each row prints as "Row <i>" followed by tab-separated cells in %f form (1.5 becomes
   * "1.500000"). The column count comes from row 0, and an empty matrix yields an empty string.
   */
  private static String printMatrix(DataRMap drm) {
    double[][] data = drm.getMatrix();
    String ret = "";
    for (int i = 0; i < data.length; i++) {
      ret += "Row " + String.format("%d\t", i);
      for (int j = 0; j < data[0].length; j++) {
        ret += String.format("%f\t", data[i][j]);
      }
      ret += "\n";
    }
    return ret;
  }

  /**
   * Creates a fresh interpreter and passes it to XYExt.init.
   */
  public static void main(String [] args) {
    System.out.println("Running Test :(");
    XYExt test = new XYExt();
    Interp interp = new Interp();
    test.init(interp);
  }
}
