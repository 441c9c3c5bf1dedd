/*
 * Builds an RNA secondary-structure view with the ssfx command in an embedded JavaFX panel and
 * checks the nodes it draws. The Tcl script sets the layout from a bracket string, the sequence,
 * the base pairs and the connections, then refreshes. drawn reads the viewer's children back on
 * the JavaFX thread and picks them out by style class. The geometry of the lines and circles is
 * then compared against the layout's rules, and display options and bad input are tried last.
 */
package com.eltalix.datachord.ssviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Text;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.eltalix.datachord.Main;
import com.welledex.swank.Widgets;

import tcl.lang.Interp;

/** ssfx: an RNA hairpin laid out and drawn with its base pairs and connections (needs a display: xvfb-run). */
public class SSViewerTest {

	@Before
	public void needsDisplay() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	static String eval(Interp interp, String script) throws Exception {
		interp.eval(script);
		return interp.getResult().toString();
	}

	/**
	 * Runs the call on the JavaFX application thread and waits up to 20 s for its value; a timeout
	 * throws instead of hanging the test.
	 */
	static <T> T onFX(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	static List<Node> drawn(JFXPanel panel, String styleClass) throws Exception {
		// The viewer is the first child of the panel scene's root; the matching children keep the
		// viewer's drawing order.
		return onFX(() -> ((SSViewer) panel.getScene().getRoot().getChildrenUnmodifiable().get(0)).getChildren().stream()
				.filter(n -> n.getStyleClass().contains(styleClass)).collect(Collectors.toList()));
	}

	static double length(Node node) {
		Line line = (Line) node;
		return Math.hypot(line.getEndX() - line.getStartX(), line.getEndY() - line.getStartY());
	}

	@Test
	public void hairpinIsDrawnWithItsPairs() throws Exception {
		Interp interp = Main.createInterp();
		eval(interp, "toplevel .s; fxframe .s.f -width 500 -height 500; ssfx .s.f init");
		eval(interp, "package require java; set lay [java::new com.eltalix.datachord.chemistry.SSLayout {((((....))))}]");
		eval(interp, "ssfx .s.f layout $lay {{G G A C} {U U C G} {G U C C}}");
		// The base pairs 1-12, 2-11, 3-10 and 4-9 match the brackets of ((((....)))). The
		// connections join atom 5.H1' to 6.H8 and residue 1 to residue 12.
		eval(interp, "ssfx .s.f bpairs {1 12 2 11 3 10 4 9}; ssfx .s.f cpairs {5.H1' 6.H8 1 12}");
		eval(interp, "ssfx .s.f display natoms 4; ssfx .s.f display numbers true; ssfx .s.f refresh");
		JFXPanel panel = (JFXPanel) Widgets.getWidgetObject(interp, ".s.f");
		assertEquals(12, drawn(panel, "residue").size());
		// The three sequence groups join into one string of 12 letters, one per residue.
		assertEquals("GGACUUCGGUCC", drawn(panel, "seq").stream().map(n -> ((Text) n).getText()).collect(Collectors.joining()));
		assertEquals("10", ((Text) drawn(panel, "number").get(0)).getText());
		List<Node> backbone = drawn(panel, "backbone");
		assertEquals(9, backbone.size());
		List<Node> pairs = drawn(panel, "bpair");
		assertEquals(4, pairs.size());
		// The layout puts paired residues as far apart as neighbours along the chain.
		for (Node pair : pairs) {
			assertEquals(length(backbone.get(0)), length(pair), 1e-6);
		}
		List<Node> cpairs = drawn(panel, "cpair");
		assertEquals(2, cpairs.size());
		// An atom end sits on its residue's circle; a residue end at its centre.
		List<Node> residues = drawn(panel, "residue");
		// Index 4 is residue 5, since the lists count from zero.
		Circle res5 = (Circle) residues.get(4);
		Line c = (Line) cpairs.get(0);
		assertEquals(res5.getRadius(), Math.hypot(c.getStartX() - res5.getCenterX(), c.getStartY() - res5.getCenterY()), 1e-6);
		assertEquals(((Circle) residues.get(11)).getCenterX(), ((Line) cpairs.get(1)).getEndX(), 1e-9);
		eval(interp, "ssfx .s.f display bpairs false; ssfx .s.f refresh");
		assertTrue(drawn(panel, "bpair").isEmpty());
		assertEquals("invalid cmd spin", eval(interp, "catch {ssfx .s.f spin} m; set m"));
		// Two opening brackets and one closing bracket make the layout reject the string.
		assertTrue(eval(interp, "catch {java::new com.eltalix.datachord.chemistry.SSLayout {((..)}} m; set m").contains("unbalanced"));
	}
}
