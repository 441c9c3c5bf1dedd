/*
 * Lets Tcl scripts drive an NvTableModel. A creator command registers one command per model under
 * a name such as tm0. Each call to a model command looks up its option word, checks the argument
 * count, converts the Tcl arguments and hands the work to the model. Most model access goes
 * through a small inner helper: it copies its inputs into fields, calls execOnThread so that run()
 * touches the model, then returns the field that run() filled. addline calls
 * SwingUtilities.invokeAndWait itself instead. A fresh helper is made for every call, while
 * errorLine, iValue and the static name counter are shared state.
 */
package com.eltalix.datachord.tables;

import com.welledex.swank.GetValueOnEventThread;
import com.welledex.swank.SwkJTable;
import com.welledex.swank.TableSorter;
import com.welledex.swank.UpdateOnEventThread;
import com.welledex.swank.Widgets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclBoolean;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclString;
import tcl.pkg.java.ReflectObject;

/**
 * One command object wraps one model for its whole life, since the model reference is final and
 * every option acts on that same instance.
 */
class NvTableModelCmd implements Command {

    /**
     * Option names in the same order as the OPT_ constants below. TclIndex.get returns a position
     * in this array, so adding or moving a name without renumbering the constants would send the
     * switch to the wrong branch.
     */
    private static final String[] validCmds = new String[]{
        "max", "min", "type", "values", "nvalues","state","groups",
        "column","pattern","addline","clearall","usecolt",
        "header", "setheader","insert","delete","new","assign",
        "property","method","fire","object","removecol","editable",
        "justify"
    };

    /**
     * Each value is the index of its name in validCmds; for example OPT_SETHEADER is 13 because
     * setheader is the fourteenth entry, counting from max at 0.
     */
    private static final int OPT_MAX = 0;
    private static final int OPT_MIN = 1;
    private static final int OPT_TYPE = 2;
    private static final int OPT_VALUES = 3;
    private static final int OPT_NVALUES = 4;
    private static final int OPT_STATE = 5;
    private static final int OPT_GROUPS = 6;
    private static final int OPT_COLUMN = 7;
    private static final int OPT_PATTERN = 8;
    private static final int OPT_ADDLINE = 9;
    private static final int OPT_CLEARALL = 10;
    private static final int OPT_USECOLT = 11;
    private static final int OPT_HEADER = 12;
    private static final int OPT_SETHEADER = 13;
    private static final int OPT_INSERT = 14;
    private static final int OPT_DELETE = 15;
    private static final int OPT_NEW = 16;
    private static final int OPT_ASSIGN = 17;
    private static final int OPT_PROPERTY = 18;
    private static final int OPT_METHOD = 19;
    private static final int OPT_FIRE = 20;
    private static final int OPT_OBJECT = 21;
    private static final int OPT_REMOVECOL = 22;
    private static final int OPT_EDITABLE = 23;
    private static final int OPT_JUSTIFY = 24;

    /** The underlying table model */
    final NvTableModel tableModel;

    /** Holds the error line for operations on multiple lines */
    int errorLine = -1;

    /** holds a result of type integer, used by Runnables */
    int iValue;

    /** Create the table model using the default constructor. */
    NvTableModelCmd() {
        this.tableModel = new NvTableModel();
    }

    /** Create the table model communicating with an Interp. */
    NvTableModelCmd(Interp interp) {
        this.tableModel = new NvTableModel(interp);
    }

    /** Command wrapper for a pre-existing NvTableModel. */
    NvTableModelCmd(NvTableModel tableModel) {
        // The wrapped model gets no interpreter here; cmdProc2 calls setInterp right after
        // registering a command built this way.
        this.tableModel = tableModel;
    }

    /**
     * Static, so one counter serves every command object in the JVM, across interpreters. Each
     * tablemodel new increments it before use, so the first model is tm0, the next tm1, and a name
     * is not handed out twice in one run.
     */
    static int lastTableModel=-1;
    
    /**
     * Executes the table model command.
     * We let our cmdProc2 method handle the command,
     * and this method just catches any Exceptions and converts them
     * to TclExceptions.
     *
     * @param interp the current interpreter.
     * @param argv  command arguments.
     * @exception TclException on error.
     */
    public void cmdProc(Interp interp, TclObject argv[]) throws TclException {
        // Tcl errors pass through unchanged. Any other exception is printed and rethrown as a
        // TclException whose message starts with the command name and option, for example tm0 max,
        // followed by the exception's own message.
        try {
            cmdProc2(interp, argv);
        } catch (TclException tclE) {
            throw tclE;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TclException(interp, argv[0] + " " + argv[1] + " " + e.getMessage());
        }

    }

    /**
     * Serves both the creator command and the per-model commands. A command whose own name starts
     * with table accepts only new. A model command such as tm0 takes any option listed in
     * validCmds, and each branch sets the interpreter result.
     */
    public void cmdProc2(Interp interp, TclObject argv[]) throws TclException {
        // Every form needs at least an option word, so a bare command name is rejected before
        // either path reads argv[1].
        if (argv.length < 2) {
            throw new TclNumArgsException(interp, 1, argv, "arg? arg? ...");
        }
        
        // Tests the command's own name, not an option, which separates the creator command from
        // model commands named tm0, tm1 and so on.
        if (argv[0].toString().startsWith("table")) {
            if (argv[1].toString().equals("new")) {
                lastTableModel++;
                // The generated name becomes the result and is registered as a new Tcl command
                // bound to its own NvTableModelCmd.
                String modelName = "tm"+lastTableModel;
                interp.setResult(modelName);
                // With no extra argument a new model is built around this interpreter. With one,
                // argv[2] must be a Java object handle holding an existing NvTableModel, such as
                // the result of a model's object option; that model is wrapped and pointed at this
                // interpreter.
                if (argv.length == 2) {
                    interp.createCommand(modelName, new NvTableModelCmd(interp));
                } else {
                    NvTableModel model = (NvTableModel) ReflectObject.get(interp, argv[2]);
                    interp.createCommand(modelName, new NvTableModelCmd(model));
                    model.setInterp(interp);
                }
                return;
            } else {
                throw new TclException(interp, "\"" + argv[1].toString() + "\" is invalid option for tablemodel");
            }
        }
        // Flags of 0 let any unique prefix of an option name match. So ma selects max, while m
        // alone could be max, min or method and raises an error.
        int opt = TclIndex.get(interp, argv[1], validCmds, "option", 0);

        switch (opt) {
            case OPT_MAX:
            case OPT_MIN:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "column");
                }
                int column = TclInteger.get(interp, argv[2]);
                // max and min share one branch; the flag tells getColMinMax which extreme to
                // return.
                boolean getMax = (OPT_MAX == opt);
                Number value = new MinMax().exec(column,getMax);
                // Only Integer and Double results become Tcl numbers; any other Number type, or
                // null from the model, is reported as an error.
                if (value instanceof Integer) {
                    interp.setResult(value.intValue());
                }
                else if (value instanceof Double ) {
                    interp.setResult(value.doubleValue());
                }
                else {
                    throw new TclException(interp,"tablemodel min|max error in column");
                }
                break;
            case OPT_TYPE:
                // With a type argument the column type is set first and then read back, so both
                // forms return the type string the model reports after the call.
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "column ? type?");
                }
                column = TclInteger.get(interp, argv[2]);
                if (argv.length == 4) {
                    int type = parseColumnType(interp,argv[3]);
                    new SetType().exec(column,type);
                    
                }
                interp.setResult(new GetType().exec(column));
                break;
            case OPT_VALUES:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "column");
                }
                column = TclInteger.get(interp,argv[2]);
                // getValues sets the result itself, as a Tcl list of the column's distinct values.
                getValues(interp,column);
                break;
            case OPT_NVALUES:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "column");
                }
                column = TclInteger.get(interp,argv[2]);
                // Returns the count the model reports for the column as a Tcl integer.
                interp.setResult(new NValues().exec(column));
                break;
            case OPT_STATE:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "column");
                }
                column = TclInteger.get(interp,argv[2]);
                break;
            case OPT_GROUPS:
                    // table groups selectVar includeColumns groupColumns
                if (argv.length != 5) {
                    throw new TclNumArgsException(interp, 2, argv, "selectorVar selectableColumns groupColumns");
                }
                // Column count and header names are each fetched once up front; the header names
                // become the prefixes of the selection variable's element names below.
                int nCols = new NCols().exec();
                String[] columnNames = new ColumnNames().exec();
                // Both flag arrays are indexed by column and start all false. Only columns listed
                // in argv[3] (selectable) and argv[4] (grouping) are set, and a listed index equal
                // to or above the column count is rejected.
                boolean[] grouperColumns = new boolean[nCols];
                boolean[] selectorColumns = new boolean[nCols];
                TclObject argList[] = TclList.getElements(interp, argv[3]);
                for (int j = 0; j < argList.length; j++) {
                    int iCol = TclInteger.get(interp, argList[j]);
                    if (iCol >= nCols) {
                         throw new TclException(interp, "Invalid column selector");
                    }
                    selectorColumns[iCol] = true;
                }
                argList = TclList.getElements(interp, argv[4]);
                for (int j = 0; j < argList.length; j++) {
                    int iCol = TclInteger.get(interp, argList[j]);
                    if (iCol >= nCols) {
                         throw new TclException(interp, "Invalid column selector");
                    }
                    grouperColumns[iCol] = true;
                }
                // For each selectable column, every distinct value is looked up in the global
                // array named by argv[2], under the element column,value. For example, with header
                // names Type and Size, selectable list {0} and values a and b in column 0, the
                // elements checked are Type,a and Type,b. The TreeSet keeps the chosen element
                // names unique and sorted.
                Set selectSet = new TreeSet();
                for (int iCol=0;iCol<nCols;iCol++) {
                    TclObject tobj=null;
                    if (selectorColumns[iCol]) {
                        Set valueSet = new Values().exec(iCol);
                        Iterator iter = valueSet.iterator();
                        while (iter.hasNext()) {
                            String svalue = (String) iter.next();
                            String elem = columnNames[iCol] + "," + svalue;
                            // A missing element, or one that does not read as a boolean, raises a
                            // TclException. That exception is caught, so the value simply stays
                            // unselected instead of failing the whole command.
                            try {
                                tobj = interp.getVar(argv[2].toString(), elem, TCL.GLOBAL_ONLY);
                                if ( TclBoolean.get(interp, tobj)) {
                                    selectSet.add(elem);
                                }
                            } catch (TclException e1) {
                            }
                        }
                    }
                }
                TclObject list = TclList.newInstance();
                // getGroups returns a flat list in steps of three: group name, row number and a
                // validity flag. These are appended to the Tcl result in the same order, so two
                // groups give a six-element list; a null list gives an empty one.
                ArrayList groupList = new GetGroups().exec(grouperColumns,selectorColumns,selectSet);
                if (groupList != null) {
                    for (int iGroup=0;iGroup<groupList.size();iGroup+=3) {
                    
                        String groupName = (String) groupList.get(iGroup);
                        TclList.append(interp, list, TclString.newInstance(groupName));
                        Integer rowInt = (Integer) groupList.get(iGroup+1);
                        TclList.append(interp, list, TclInteger.newInstance(rowInt));
                        Boolean validBoolean = (Boolean) groupList.get(iGroup+2);
                         TclList.append(interp, list, TclBoolean.newInstance(validBoolean.booleanValue()));
                    }
                 }
                interp.setResult(list);
                break;
            case OPT_COLUMN:
                if (argv.length != 5) {
                    throw new TclNumArgsException(interp, 2, argv, "column type useColt");
                }
                column = TclInteger.get(interp, argv[2]);
                // Both arguments are parsed before any change, so a bad type word or a bad boolean
                // leaves the column untouched. After that the type is set first and the Colt mode
                // second.
                int type = parseColumnType(interp,argv[3]);
                boolean useColt = TclBoolean.get(interp,argv[4]);
                new SetType().exec(column,type);
                new SetColtMode().exec(column,useColt);
                break;
            case OPT_PATTERN:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "patternString");
                }
                // The separator string is passed to the model exactly as given, with no checking
                // here.
                String sepStr = argv[2].toString();
                new SepString().exec(sepStr);
                break;
            case OPT_ADDLINE:
                if (argv.length < 4) {
                    throw new TclNumArgsException(interp, 2, argv, "row line1 ? line2...?");
                }
                // row1 and strings are final so the anonymous Runnable can read them.
                final int row1 = TclInteger.get(interp, argv[2]);
                final String strings[] = new String[argv.length - 3];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = argv[i + 3].toString();
                }
                // errorLine is a field shared across calls, so it is reset before the Runnable can
                // set it again.
                errorLine = -1;
                try {
                    // invokeAndWait blocks until run() finishes on the event dispatch thread,
                    // which is why errorLine and iValue, written inside run(), can be read
                    // straight after it.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            // Every line is attempted even after a failure. A negative return or
                            // an exception marks that index, so errorLine ends at the last failing
                            // line. For example, with three lines where only the second returns
                            // -1, errorLine is 1 and the error names strings[1].
                            for (int i = 0; i < strings.length; i++) {
                                try {
                                    iValue = tableModel.addLine(strings[i],row1);
                                    if (iValue < 0) {
                                        errorLine = i;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    System.out.println(e.getMessage());
                                    errorLine = i;
                                }
                            }
                        }
                    });

                } catch (Exception e1) {
                    // Exceptions from invokeAndWait itself, such as an interruption while waiting,
                    // become a Tcl error carrying their message.
                    throw new TclException(interp, e1.getMessage());
                }
                if (errorLine >= 0) {
                    throw new TclException(interp, "Error adding line \"" + strings[errorLine] + "\"");
                } else {
                    // On success the result is the value returned by the last addLine call, as
                    // kept in iValue.
                    interp.setResult(iValue);
                }
                break;
            case OPT_CLEARALL:
               if (argv.length != 2) {
                    throw new TclNumArgsException(interp, 2, argv,"");
                }
                // Takes no arguments; the whole model is cleared through a helper in one call.
                new ClearAll().exec();
                break;
            case OPT_USECOLT:
                if ( (argv.length != 3) && (argv.length != 4) ) {
                    throw new TclNumArgsException(interp, 2, argv, "column ? useColt?");
                }
                column = TclInteger.get(interp, argv[2]);
                // Same pattern as type: the optional value is applied first, then the current mode
                // is read back as the result.
                if (argv.length == 4) {
                    useColt = TclBoolean.get(interp,argv[3]);
                    new SetColtMode().exec(column,useColt);
                }
                interp.setResult(new GetColtMode().exec(column));
                break;
            case OPT_HEADER:
                if (argv.length != 2) {
                    throw new TclNumArgsException(interp, 2, argv,"");
                }
                String[] headers = new GetHeader().exec();
                TclObject headerList = TclList.newInstance();
                // A null header from the model gives an empty Tcl list rather than an error.
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        TclList.append(interp, headerList, TclString.newInstance(headers[i]));
                    }
                }
                interp.setResult(headerList);
                break;
            case OPT_SETHEADER:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "columns");
                }
                // Each element of the Tcl list becomes one column name, in list order. The result
                // is the boolean that the model's setHeader returns.
                TclObject[] headerObjs = TclList.getElements(interp, argv[2]);
                String[] newHeader = new String[headerObjs.length];
                for (int iField = 0; iField < newHeader.length; iField++) {
                    newHeader[iField] = headerObjs[iField].toString();
                }
                interp.setResult(new SetHeader().exec(newHeader));
                break;

            case OPT_INSERT:
                if ((argv.length != 2) && (argv.length != 3)) {
                    throw new TclNumArgsException(interp, 2, argv, "? row ?");
                }
                // Without a row argument, -1 is passed on to addBlankRow. Only the upper bound is
                // checked here: for a model with 5 rows, insert 5 fails while insert 4 passes.
                int row = -1;
                if (argv.length == 3) {
                    row = TclInteger.get(interp, argv[2]);
                }
                if (row >= tableModel.getNRows()) {
                    throw new TclException(interp, "error in row in tablemodel insert");
                }
                new AddBlankRow().exec(row);
                break;
            case OPT_DELETE:
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "first ? last ?");
                }
                int first = TclInteger.get(interp, argv[2]);
                // One index deletes a single row. With two, both must be below the row count and
                // first must not exceed last, so with 5 rows delete 2 4 passes and delete 3 5
                // fails.
                int last = first;
                if (argv.length == 4) {
                    last = TclInteger.get(interp, argv[3]);
                }
                int nRows = tableModel.getNRows();
                if ((first >= nRows) || (last >= nRows) || (first > last)) {
                    throw new TclException(interp, "error in indices in tablemodel delete");
                }
                new Delete().exec(first, last);
                break;
            case OPT_NEW:
                break;
            case OPT_ASSIGN:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv, "table");
                }
                // getWidget maps the path name to a Java object handle, from which the SwkJTable
                // is taken. An unknown path gives null and the usual bad window path error.
                TclObject tObj = (TclObject) Widgets.getWidget(interp,argv[2].toString());
                if (tObj == null) {
                    throw new TclException(interp,"bad window path name \""+argv[2].toString()+"\"");
                }
                com.welledex.swank.SwkJTable swkjtable = (com.welledex.swank.SwkJTable) ReflectObject.get(interp,tObj);
                new Assign().exec(swkjtable);
                break;
            case OPT_PROPERTY:
                if ((argv.length != 3) && (argv.length != 4)) {
                    throw new TclNumArgsException(interp, 2, argv, "property ? value ?");
                }
                String property = argv[2].toString();
                // The set form returns the new value as given, without reading it back from the
                // model.
                if (argv.length == 4) {
                    String propValue = argv[3].toString();
                    new SetProperty().exec(property,propValue);
                    interp.setResult(propValue);
                } else {
                    interp.setResult(new GetProperty().exec(property));
                }
                break;
            case OPT_METHOD:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "methodName ?arg1 arg2 ... ?");
                }
                String methodName  = argv[2].toString();
                // Extra words are passed to modelMethod as strings, one per argument, in order.
                Object[] args = new Object[argv.length-3];
                for (int iArg=0;iArg<args.length;iArg++) {
                    args[iArg] = argv[iArg+3].toString();
                }
                Object mResult = new ModelMethod().exec(methodName,args);
                // The Integer test comes before the general Number test so integral results stay
                // Tcl integers. Any other Number becomes a Tcl double, null clears the result, and
                // every other object is converted with toString.
                if (mResult == null) {
                    interp.resetResult();
                } else if (mResult instanceof Integer) {
                    interp.setResult(((Integer) mResult).intValue());
                } else if (mResult instanceof Number) {
                    interp.setResult(((Number) mResult).doubleValue());
                } else {
                    interp.setResult(mResult.toString());
                }
                break;
           case OPT_FIRE:
                if (argv.length < 3) {
                    throw new TclNumArgsException(interp, 2, argv, "type ?arg1 ... ?");
                }
                // Each fire type checks its own word count. data and structure take nothing more,
                // cell takes row and column, and rows takes a mode of deleted, inserted or updated
                // plus first and last rows, for example tm0 fire rows inserted 3 7.
                if (argv[2].toString().equals("data")) {
                    if (argv.length != 3) {
                        throw new TclNumArgsException(interp, 3, argv, "");
                    }
                    new FireEvent().tableDataChanged();
                 } else if (argv[2].toString().equals("structure")) {
                    if (argv.length != 3) {
                        throw new TclNumArgsException(interp, 3, argv, "");
                    }
                    new FireEvent().tableStructureChanged();
                } else if (argv[2].toString().equals("cell")) {
                    if (argv.length != 5) {
                        throw new TclNumArgsException(interp, 3, argv, "row column");
                    }
                    int cellRow = TclInteger.get(interp, argv[3]);
                    int cellColumn = TclInteger.get(interp, argv[4]);
                    new FireEvent().tableCellUpdated(cellRow,cellColumn);
                } else if (argv[2].toString().equals("rows")) {
                    if (argv.length != 6) {
                        throw new TclNumArgsException(interp, 3, argv, "mode firstRow lastRow");
                    }
                    int firstRow = TclInteger.get(interp, argv[4]);
                    int lastRow = TclInteger.get(interp, argv[5]);
                    String mode = argv[3].toString();
                    if (mode.equals("deleted")) {
                        new FireEvent().tableRowsDeleted(firstRow,lastRow);
                    } else if (mode.equals("inserted")) {
                        new FireEvent().tableRowsInserted(firstRow,lastRow);
                    } else if (mode.equals("updated")) {
                        new FireEvent().tableRowsUpdated(firstRow,lastRow);
                    } else {
                        throw new TclException(interp,"Invalid rows mode \""+mode+"\"");
                    }
                } else {
                   throw new TclException(interp, "Invalid fire command \"" + argv[2].toString() + "\"");
                }
                break;
           case OPT_OBJECT:
                if (argv.length != 2) {
                    throw new TclNumArgsException(interp, 2, argv,"");
                }
                // Wraps this command's model in a Java object handle. Passing that handle to
                // tablemodel new creates a second command on the same model.
                TclObject modelObject = ReflectObject.newInstance(interp, NvTableModel.class, this.tableModel);
                interp.setResult(modelObject);
                break;
           case OPT_REMOVECOL:
                if (argv.length != 3) {
                    throw new TclNumArgsException(interp, 2, argv,"columnNum");
                }
                int iCol = TclInteger.get(interp,argv[2]);
                // The result is cleared first so success returns an empty string; a false from
                // removeColumn becomes an error naming the column.
                interp.resetResult();
                boolean foundCol = new RemoveCol().exec(iCol);
                if (!foundCol) {
                    throw new TclException(interp,"Invalid column \""+iCol+"\" in removeCol");
                }
                break;
           case OPT_EDITABLE:
                if ((argv.length < 3) || (argv.length > 4)) {
                    throw new TclNumArgsException(interp, 2, argv,"columnNum ?state?");
                }
                iCol = TclInteger.get(interp,argv[2]);
                // Returns the column's editable flag after any change; EditableCol decides what
                // comes back when the column does not exist.
                boolean editable = false;
                if (argv.length == 4) {
                    boolean state = TclBoolean.get(interp,argv[3]);
                    editable = new EditableCol().exec(iCol, state);
                } else {
                    editable= new EditableCol().exec(iCol);
                }
                interp.setResult(editable);
                break;
           case OPT_JUSTIFY:
                if (argv.length != 4) {
                    throw new TclNumArgsException(interp, 2, argv,"column justifyMode");
                }
                iCol = TclInteger.get(interp,argv[2]);
                // The column index is used against the column model of the table the model
                // reports. The justify word is not checked here but inside Justify.
                new Justify().exec(this.tableModel,iCol,argv[3].toString());
                break;
                    
            default:
                throw new TclException(interp, "Invalid option \"" + argv[1].toString() + "\"");
        }


    }

    /**
     * Like the other helpers below, exec stores its arguments in fields, calls execOnThread and
     * returns the field that run() fills. It therefore relies on run() having finished before
     * execOnThread returns. Here the returned flag stays false unless removeColumn reports the
     * column as found.
     */
    class RemoveCol extends GetValueOnEventThread {

        int iCol = -1;
        boolean foundCol = false;

        boolean exec(int iCol) {
            this.iCol = iCol;
            execOnThread();
            return foundCol;
        }

        public void run() {
            foundCol = NvTableModelCmd.this.tableModel.removeColumn(iCol);
        }
    }

    /**
     * setValue tells run() which exec form was used: the two-argument form applies state and then
     * reads isEditable back, while the one-argument form only reads. When getNvColumn finds no
     * column, the returned field keeps its starting value: false for a query, the requested value
     * for a set.
     */
    class EditableCol extends GetValueOnEventThread {

        int iCol = -1;
        boolean state = false;
        boolean setValue = false;

        boolean exec(int iCol, boolean state) {
            this.iCol = iCol;
            this.state = state;
            this.setValue = true;
            execOnThread();
            return state;
        }
        boolean exec(int iCol) {
            this.iCol = iCol;
            execOnThread();
            return state;
        }

        public void run() {
            NvColumn nvCol = NvTableModelCmd.this.tableModel.getNvColumn(iCol);
            if (nvCol != null) {
                if (setValue) {
                    nvCol.setEditable(state);
                }
                state = nvCol.isEditable();
            }
        }
    }

        /**
         * Returns the boolean from the model's setHeader, held in addedLine.
         */
        class SetHeader extends GetValueOnEventThread {

        String header[] = null;
        boolean addedLine = false;

        boolean exec(String[] header) {
            this.header = header;
            execOnThread();
            return addedLine;
        }

        public void run() {
            addedLine = NvTableModelCmd.this.tableModel.setHeader(header);
        }
    }

    /**
     * Hands the separator string to the model's setSepString from within run().
     */
    class SepString extends GetValueOnEventThread {

        String sepStr = "";

        void exec(String sepStr) {
            this.sepStr = sepStr;
            execOnThread();
        }

        public void run() {
            NvTableModelCmd.this.tableModel.setSepString(sepStr);
        }
    }

    /**
     * Passes the row index unchanged to addBlankRow, including the -1 that insert uses when no row
     * is given.
     */
    class AddBlankRow extends GetValueOnEventThread {

        int row = 0;

        void exec(int row) {
            this.row = row;
            execOnThread();
        }

        public void run() {
            NvTableModelCmd.this.tableModel.addBlankRow(row);
        }
    }

    /**
     * Passes the range already checked in cmdProc2 straight to deleteRows; both ends are given as
     * received.
     */
    class Delete extends GetValueOnEventThread {

        int first = 0;
        int last = 0;

        void exec(int first, int last) {
            this.first = first;
            this.last = last;
            execOnThread();
        }

        public void run() {
            NvTableModelCmd.this.tableModel.deleteRows(first, last);
        }
    }

    /**
     * Any integer is returned as the type code as given. Otherwise the word is treated as a prefix
     * of string, double, integer, boolean or color, tested in that order. The five names start
     * with different letters, so one letter is enough: d gives DOUBLE and col gives COLOR. A word
     * longer than a name, such as strings, matches none and raises an error.
     */
    public static int parseColumnType(Interp interp,TclObject tObj) throws TclException {
        int type = 0;
        try {
            type = TclInteger.get(interp, tObj);
        } catch (TclException tclE) {
            if ("string".startsWith(tObj.toString())) {
                type = NvColumn.STRING;
            } else if ("double".startsWith(tObj.toString())) {
                type = NvColumn.DOUBLE;
            } else if ("integer".startsWith(tObj.toString())) {
                type = NvColumn.INTEGER;
            } else if ("boolean".startsWith(tObj.toString())) {
                type = NvColumn.BOOLEAN;
            } else if ("color".startsWith(tObj.toString())) {
                type = NvColumn.COLOR;
            } else {
                throw new TclException(interp, "invalid type for table column");
            }
        }
        return type;
    }

    /**
     * Each distinct value for the column is turned into a string with toString and appended in the
     * Set's iteration order. The resulting Tcl list becomes the interpreter result.
     */
    void getValues(Interp interp,int column) throws TclException {
        Set valueSet = new Values().exec(column);
        TclObject list = TclList.newInstance();
        Iterator iter = valueSet.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            // fixme for other row types
            TclList.append(interp, list, TclString.newInstance(o.toString()));
        }
        interp.setResult(list);
    }

    /**
     * If the table already shows a TableSorter, the sorter stays in place and only its inner model
     * is swapped, so sorting keeps working; otherwise this model replaces the table's model
     * outright. Either way the table and the model are then told about each other, which is how
     * Justify can later reach the table through getTable.
     */
    class Assign extends GetValueOnEventThread {

        com.welledex.swank.SwkJTable swkjtable=null;

        void exec(com.welledex.swank.SwkJTable swkjtable) {
            this.swkjtable = swkjtable;
            execOnThread();
        }

        public void run() {
            TableModel currentModel = swkjtable.getModel();
            if (currentModel instanceof TableSorter) {
                ((TableSorter) currentModel).setTableModel(tableModel);
            } else {
                swkjtable.setModel(tableModel);
            }
            swkjtable.setSwkModel(tableModel);
            tableModel.setTable(swkjtable);
            
        }
    }

    /**
     * Its own tableModel field, filled by exec, is the one run() reads, not the outer command's
     * field.
     */
    class Justify extends GetValueOnEventThread {

        NvTableModel tableModel=null;
        int iCol=0;
        String justify=null;

        void exec(NvTableModel tableModel, int iCol,String justify) {
            this.tableModel = tableModel;
            this.iCol = iCol;
            this.justify = justify;
            execOnThread();
        }

        public void run() {
            // Uses whatever table the model reports; in this file, assign is what gives a model
            // its table through setTable.
            SwkJTable swkjtable = tableModel.getTable();
            TableCellRenderer renderer = swkjtable.getColumnModel().getColumn(iCol).getCellRenderer();
            // A column with no renderer of its own gets a new DefaultTableCellRenderer, so an
            // alignment can still be set and installed below.
            if ( renderer == null) {
                renderer = new DefaultTableCellRenderer();
            }
            // A renderer of any other class is left as it is, and only the repaint below takes
            // place.
            if ( renderer instanceof DefaultTableCellRenderer) {
               DefaultTableCellRenderer dRenderer = (DefaultTableCellRenderer) renderer;
               // Each alignment keyword changes the renderer in place. For example, right sets
               // JLabel.RIGHT and then, since it is not leftdot, the renderer is installed on the
               // column.
               if ( justify.equals("right")) {
                   dRenderer.setHorizontalAlignment(JLabel.RIGHT);
               } else if ( justify.equals("left")) {
                   dRenderer.setHorizontalAlignment(JLabel.LEFT);
               } else if ( justify.equals("center")) {
                   dRenderer.setHorizontalAlignment(JLabel.CENTER);
               } else if ( justify.equals("leading")) {
                   dRenderer.setHorizontalAlignment(JLabel.LEADING);
               } else if ( justify.equals("trailing")) {
                   dRenderer.setHorizontalAlignment(JLabel.TRAILING);
               } else if ( justify.equals("leftdot")) {
                   // leftdot installs a LeftDotRenderer instead, and the test below keeps it from
                   // being overwritten by dRenderer.
                   swkjtable.getColumnModel().getColumn(iCol).setCellRenderer(new LeftDotRenderer());
               } else if ( justify.equals("rightdot")) {
                   swkjtable.getColumnModel().getColumn(iCol).setCellRenderer(null);
               }
               // Every word other than leftdot, including rightdot and unknown words, ends with
               // dRenderer installed on the column; an unknown word leaves its alignment as it
               // was.
               if (!justify.equals("leftdot")) {
                   swkjtable.getColumnModel().getColumn(iCol).setCellRenderer(dRenderer);
               }
            }
            // Repaints the whole table so the new alignment or renderer shows at once.
            swkjtable.repaint();
            
        }
    }
    
    /**
     * value stays null if the model returns null, which cmdProc2 then reports as a min or max
     * error.
     */
    class MinMax extends GetValueOnEventThread {

        int column = 0;
        boolean getMax = false;
        Number value = null;

        Number exec(int column, boolean getMax) {
            this.column = column;
            this.getMax = getMax;
            execOnThread();
            return value;
        }

        public void run() {
            value = tableModel.getColMinMax(column,getMax);
        }
    }

    /**
     * Applies an already parsed type code to the column from within run().
     */
    class SetType extends GetValueOnEventThread {

        int column = 0;
        int type = 0;

        void exec(int column, int type) {
            this.column = column;
            this.type = type;
            execOnThread();
        }

        public void run() {
            tableModel.setColumnType(column,type);
        }
    }

    /**
     * Returns the type name string the model reports, which becomes the Tcl result of the type
     * option.
     */
    class GetType extends GetValueOnEventThread {

        int column = 0;
        String type = "";

        String exec(int column) {
            this.column = column;
            execOnThread();
            return type;
        }

        public void run() {
            type = tableModel.getColumnType(column);
        }
    }

    /**
     * Stores a property name and value on the model; both are plain strings.
     */
    class SetProperty extends GetValueOnEventThread {

        String property = "";
        String value = "";

       void exec(String property,String value) {
            this.property = property;
            this.value = value;
            execOnThread();
        }

        public void run() {
            tableModel.setProperty(property,value);
        }
    }
    /**
     * Returns the model's string for the property, which cmdProc2 uses as the result of the query
     * form.
     */
    class GetProperty extends GetValueOnEventThread {

        String property = "";
        String value = "";

        String exec(String property) {
            this.property = property;
            execOnThread();
            return value;
        }

        public void run() {
            value = tableModel.getProperty(property);
        }
    }

    /**
     * Forwards the method name and string arguments to modelMethod and returns whatever object it
     * gives back; cmdProc2 then converts that object by its type.
     */
    class ModelMethod extends GetValueOnEventThread {

        String methodName = "";
        Object args[]=null;
        Object result=null;

        Object exec(String methodName,Object args[]) {
            this.methodName = methodName;
            this.args = args;
            execOnThread();
            return result;
        }

        public void run() {
            result = tableModel.modelMethod(methodName,args);
        }
    }

    /**
     * Applies the Colt flag for one column; column and usecolt both use it.
     */
    class SetColtMode extends GetValueOnEventThread {

        int column = 0;
        boolean useColt =  false;

        void exec(int column,boolean useColt) {
            this.column = column;
            this.useColt = useColt;
            execOnThread();
        }

        public void run() {
            tableModel.setColtMode(column,useColt);
        }
    }
    
    /**
     * Reads the column's Colt flag back so usecolt can return it whether or not it was just
     * changed.
     */
    class GetColtMode extends GetValueOnEventThread {

        int column = 0;
        boolean useColt =  false;

        boolean exec(int column) {
            this.column = column;
            execOnThread();
            return useColt;
        }

        public void run() {
            useColt = tableModel.getColtMode(column);
        }
    }

    /**
     * Returns the model's Set for the column as it is. getValues and the groups option both
     * iterate it, and groups casts each element to String.
     */
    class Values extends GetValueOnEventThread {

        int column = 0;
        Set valueSet = null;

        Set exec(int column) {
            this.column = column;
            execOnThread();
            return valueSet;
        }

        public void run() {
            valueSet = tableModel.getValues(column);
        }
    }
    /**
     * Returns the header array or null; the header option turns null into an empty list.
     */
    class GetHeader extends GetValueOnEventThread {

        String[] headers = null;

        String[] exec() {
            execOnThread();
            return headers;
        }

        public void run() {
            headers = tableModel.getHeader();
        }
    }

       /**
        * Returns the model's count of values for the column as a plain int.
        */
       class NValues extends GetValueOnEventThread {

        int column = 0;
        int nValues = 0;

        int exec(int column) {
            this.column = column;
            execOnThread();
            return nValues;
        }

        public void run() {
            nValues = tableModel.nValues(column);
        }
    }

   /**
    * The groups option sizes its two flag arrays from this count and checks listed column indices
    * against it.
    */
   class NCols extends GetValueOnEventThread {

        int nCols = 0;

        int exec() {
            execOnThread();
            return nCols;
        }

        public void run() {
            nCols = tableModel.getNCols();
        }
    }

   /**
    * Clears the whole model from within run(); it takes and returns nothing.
    */
   class ClearAll extends GetValueOnEventThread {

        void exec() {
            execOnThread();
        }

        public void run() {
            tableModel.clearAll();
        }
    }
   /**
    * Reads the same getHeader data as GetHeader; the groups option indexes it by column to build
    * the prefix of each selection element name.
    */
   class ColumnNames extends GetValueOnEventThread {

        String[] names;

        String[] exec() {
            execOnThread();
            return names;
        }

        public void run() {
            names = tableModel.getHeader();
        }
    }

     /**
      * Hands the two column flag arrays and the sorted set of selected element names to getGroups,
      * and returns its flat triple list, or null when the model returns null.
      */
     class GetGroups extends GetValueOnEventThread {

        boolean[] grouperColumns;
        boolean[] selectorColumns;
        Set selectSet;
        ArrayList groupList=null;


        ArrayList exec(boolean[] grouperColumns,boolean[] selectorColumns,Set selectSet) {
            this.grouperColumns = grouperColumns;
            this.selectorColumns = selectorColumns;
            this.selectSet =selectSet;
            execOnThread();
            return groupList;
        }

        public void run() {
            groupList = tableModel.getGroups(grouperColumns,selectorColumns,selectSet);
        }
    }

     /**
      * Based on UpdateOnEventThread since it returns nothing. Each entry method records a mode and
      * up to two integers, then calls execOnThread, and run() calls the fire method that matches
      * the mode.
      */
     class FireEvent extends UpdateOnEventThread {

        private static final int DATA_CHANGED = 0;
        private static final int STRUCTURE_CHANGED = 1;
        private static final int ROWS_DELETED = 2;
        private static final int ROWS_INSERTED = 3;
        private static final int ROWS_UPDATED = 4;
        private static final int CELL_UPDATED = 5;

        /**
         * For the rows modes these hold the first and last row, and for CELL_UPDATED the row and
         * column; the data and structure modes ignore them.
         */
        int arg1=0;
        int arg2=0;
        int mode=0;

        void tableDataChanged() {
            mode = DATA_CHANGED;
            execOnThread();
        }

        void tableStructureChanged() {
            mode = STRUCTURE_CHANGED;
            execOnThread();
        }

        void tableCellUpdated(int row,int column) {
            arg1 = row;
            arg2 = column;
            mode = CELL_UPDATED;
            execOnThread();
        }

        void tableRowsDeleted(int firstRow,int lastRow) {
            arg1 = firstRow;
            arg2 = lastRow;
            mode = ROWS_DELETED;
            execOnThread();
        }

        void tableRowsInserted(int firstRow,int lastRow) {
            arg1 = firstRow;
            arg2 = lastRow;
            mode = ROWS_INSERTED;
            execOnThread();
        }

        void tableRowsUpdated(int firstRow,int lastRow) {
            arg1 = firstRow;
            arg2 = lastRow;
            mode = ROWS_UPDATED;
            execOnThread();
        }

       public void run() {
            // Only the mode set by the entry method that was called is acted on, and each mode
            // fires exactly one event on the model.
            switch (this.mode) {
                case DATA_CHANGED:
                    tableModel.fireTableDataChanged();
                    break;
                case STRUCTURE_CHANGED:
                    tableModel.fireTableStructureChanged();
                    break;
                case ROWS_DELETED:
                    tableModel.fireTableRowsDeleted(arg1,arg2);
                    break;
                case ROWS_INSERTED:
                    tableModel.fireTableRowsInserted(arg1,arg2);
                    break;
                case ROWS_UPDATED:
                    tableModel.fireTableRowsUpdated(arg1,arg2);
                    break;
                case CELL_UPDATED:
                    tableModel.fireTableCellUpdated(arg1,arg2);
                    break;
            }
        }
    }

}
