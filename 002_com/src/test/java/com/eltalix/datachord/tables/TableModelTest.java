/*
 * Drives the tablemodel Tcl command through a fresh interpreter from Main.createInterp and
 * compares the text Tcl returns. Each test starts from load, which makes a model with header id
 * ppm name and the given rows. $t is the command object and $o the Java model behind it, and cell
 * reads a Java cell back as its toString text. Each script sees the state the earlier ones left,
 * so the order of the eval calls matters.
 */
package com.eltalix.datachord.tables;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.Test;

import com.eltalix.datachord.Main;

import tcl.lang.Interp;
import tcl.lang.TclString;
import tcl.pkg.java.ReflectObject;

/** tablemodel through the start: loading text, column types, queries and model hooks. */
public class TableModelTest {

	/**
	 * Runs the script and returns the interpreter result as a string; a Tcl error comes out of
	 * eval as an exception, so tests that expect an error wrap the call in catch.
	 */
	static String eval(Interp interp, String script) throws Exception {
		interp.eval(script);
		return interp.getResult().toString();
	}

	static Interp load(String lines) throws Exception {
		Interp interp = Main.createInterp();
		// t and o are set at top level, so the cell proc reaches the model as ::o and turns the
		// value at row r, column c into text.
		eval(interp, "set t [tablemodel new]; set o [$t object]; proc cell {r c} {[$::o getValueAt $r $c] toString}");
		// addline -1 takes each following argument as one line of text, and the column types
		// asserted later (integer, double, string) are expected to follow from these values.
		eval(interp, "$t setheader {id ppm name}; $t addline -1 " + lines);
		return interp;
	}

	@Test
	public void loadsAndEditsTextData() throws Exception {
		Interp interp = load("{1 2.5 x} {2 3.5 y} {3 0.5 x}");
		assertEquals("3", eval(interp, "$o getRowCount"));
		eval(interp, "$t insert 1");
		// insert 1 puts a blank row at index 1 whose cells show each column's empty value: 0, 0.0
		// and an empty string.
		assertEquals("0 0.0 {}", eval(interp, "list [cell 1 0] [cell 1 1] [cell 1 2]"));
		eval(interp, "$t delete 0 1");
		assertEquals("2 3.5 y", eval(interp, "list [cell 0 0] [cell 0 1] [cell 0 2]"));
		eval(interp, "$t removecol 1");
		assertEquals("id name", eval(interp, "$t header"));
		assertEquals("y", eval(interp, "cell 0 1"));
		eval(interp, "$t clearall");
		assertEquals("0", eval(interp, "$o getRowCount"));
		// After pattern , lines split on commas and a quoted field keeps its inner comma, so the
		// line gives two cells, 7 and "a, b".
		eval(interp, "$t pattern ,; $t addline -1 {7,\"a, b\"}");
		assertEquals("7 {a, b}", eval(interp, "list [cell 0 0] [cell 0 1]"));
	}

	@Test
	public void setsColumnTypesAndStorage() throws Exception {
		Interp interp = load("{1 2.5 red} {2 3.5 #00f}");
		assertEquals("integer double string", eval(interp, "list [$t type 0] [$t type 1] [$t type 2]"));
		// type with a second argument converts the column and returns the new type; d is accepted
		// for double, and the integer 2 then reads back as 2.0.
		assertEquals("double", eval(interp, "$t type 0 d"));
		assertEquals("2.0", eval(interp, "cell 1 0"));
		assertEquals("string", eval(interp, "$t type 1 string"));
		assertEquals("3.5", eval(interp, "cell 1 1"));
		// column 2 color 1 turns red and #00f into colours; after going back to string, values
		// lists them as #rrggbb text in sorted order, not row order.
		eval(interp, "$t column 2 color 1");
		assertEquals("color", eval(interp, "$t type 2"));
		assertEquals("#0000ff #ff0000", eval(interp, "$t type 2 string; $t values 2"));
		assertEquals("1", eval(interp, "$t usecolt 2"));
		// Column 1 is not editable until editable 1 1 sets it and returns 1; the Java model's
		// isCellEditable then agrees.
		assertEquals("0 1 1", eval(interp, "list [$t editable 1] [$t editable 1 1] [$o isCellEditable 0 1]"));
	}

	@Test
	public void answersQueries() throws Exception {
		Interp interp = load("{1 2.5 x} {2 3.5 y} {3 0.5 x}");
		// min and max follow the column type: the double column gives 3.5 and 0.5, the integer
		// column 3 and 1.
		assertEquals("3.5 0.5 3 1", eval(interp, "list [$t max 1] [$t min 1] [$t max 0] [$t min 0]"));
		assertEquals("x y", eval(interp, "$t values 2"));
		// nvalues counts distinct values, so x y x gives 2.
		assertEquals("2", eval(interp, "$t nvalues 2"));
		assertEquals("id ppm name", eval(interp, "$t header"));
		eval(interp, "array set sel {name,x 1 name,y 0}");
		// The expected result has one triple per row: the value in column 2, the row index and
		// that value's entry in the sel array.
		assertEquals("x 0 1 y 1 0 x 2 1", eval(interp, "$t groups sel 2 2"));
	}

	@Test
	public void runsModelHooks() throws Exception {
		Interp interp = load("{1 2.5 x}");
		// A tablemodel built on t's Java model reads t's cell, 2.5.
		eval(interp, "set t2 [tablemodel new [$t object]]");
		assertEquals("2.5", eval(interp, "[[$t2 object] getValueAt 0 1] toString"));
		// ReflectObject.get turns the Tcl handle string back into the Java model so that a
		// listener can be added to it directly.
		NvTableModel model = (NvTableModel) ReflectObject.get(interp, TclString.newInstance(eval(interp, "$t object")));
		List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		model.addTableModelListener(events::add);
		eval(interp, "$t fire cell 0 1; $t fire rows deleted 2 4");
		// Runs an empty task on the Swing event thread and waits, so events queued there before it
		// are delivered before they are counted.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(2, events.size());
		assertEquals(1, events.get(0).getColumn());
		assertEquals(TableModelEvent.DELETE, events.get(1).getType());
		assertEquals(4, events.get(1).getLastRow());
	}

	@Test
	public void mendedSlipsKeepColumnsAndRows() throws Exception {
		Interp interp = load("{1 2.5 x} {2 3.5 y}");
		// The short line {3} is padded: column 1 gets 0.0 and the column types stay as they were.
		eval(interp, "$t addline -1 {3}");
		assertEquals("integer double 0.0", eval(interp, "list [$t type 0] [$t type 1] [cell 2 1]"));
		// Column 2 holds x, y and empty text, so asking for double leaves it string, and type
		// returns that.
		assertEquals("string", eval(interp, "$t type 2 double"));
		// Column 1 goes to string and back to double without losing its value 2.5.
		assertEquals("string double 2.5", eval(interp, "list [$t type 1 string] [$t type 1 double] [cell 0 1]"));
		eval(interp, "$o sortColumn 1; $t addline -1 {4 0.5 z}");
		// cell still reads rows in load order after the sort, the new row lands at index 3, and
		// min and max cover all four rows, 0.0 coming from the padded row.
		assertEquals("2.5 0.5 0.0 3.5", eval(interp, "list [cell 0 1] [cell 3 1] [$t min 1] [$t max 1]"));
		eval(interp, "set u [tablemodel new]; $u setheader {1 2.5 3}; $u removecol 1");
		assertEquals("0 1 3", eval(interp, "concat [$u header] [[[$u object] getValueAt 0 1] toString]"));
	}

	@Test
	public void sortedAndTypedColumnsKeepTheirRows() throws Exception {
		Interp interp = load("{1 2.5 red} {2 3.5 #00f} {3 0.5 red}");
		// After two sorts on column 1, cell still gives the rows in load order.
		eval(interp, "$o sortColumn 1; $o sortColumn 1");
		assertEquals("2.5 3.5 0.5", eval(interp, "list [cell 0 1] [cell 1 1] [cell 2 1]"));
		// delete 0 0 removes the first loaded row, not the first row in sorted order.
		eval(interp, "$t delete 0 0");
		assertEquals("3.5 0.5", eval(interp, "list [cell 0 1] [cell 1 1]"));
		// A row inserted into a colour column gets black as its blank colour.
		eval(interp, "$t column 2 color 1; $t insert 0");
		assertEquals("java.awt.Color[r=0,g=0,b=0]", eval(interp, "cell 0 2"));
	}

	@Test
	public void reportsBadColumnsAndNames() throws Exception {
		Interp interp = load("{1 2.5 x}");
		// Each bad call is caught and its message compared word for word: a column out of range,
		// max on the string column, an unknown type name, and a window that does not exist.
		assertEquals("Invalid column \"9\" in removeCol", eval(interp, "catch {$t removecol 9} m; set m"));
		assertEquals("tablemodel min|max error in column", eval(interp, "catch {$t max 2} m; set m"));
		assertEquals("invalid type for table column", eval(interp, "catch {$t type 0 real} m; set m"));
		assertEquals("bad window path name \".none\"", eval(interp, "catch {$t assign .none} m; set m"));
	}
}
