/*
 * Runs mol3dfx commands through a Tcl interpreter against a JavaFX panel, and is skipped when
 * there is no display. The first test reads three atoms from STAR text into molecule m, adds two
 * bonds, builds the viewer and inspects its scene on the JavaFX thread through onFX, then checks
 * picking, centring, reset, delete and a later read into the same molecule. The second test checks
 * the error messages for bad widgets and arguments.
 */
package com.eltalix.datachord.mol3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.Event;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.paint.Color;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Sphere;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;
import com.welledex.swank.Widgets;

import tcl.lang.Interp;

/** mol3dfx: a molecule read from a STAR file shown in a JavaFX panel (needs a display: xvfb-run). */
public class MolViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void needsDisplay() {
		// Assume skips the tests rather than failing them on a headless machine.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	static String eval(Interp interp, String script) throws Exception {
		interp.eval(script);
		return interp.getResult().toString();
	}

	/** Runs call on the JavaFX thread after everything the commands queued there. */
	static <T> T onFX(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		// runLater runs tasks in the order queued, so work queued by earlier commands is done
		// first.
		Platform.runLater(task);
		// Waits at most 20 s; an exception or failed assertion inside call comes back wrapped in
		// an ExecutionException and fails the test.
		return task.get(20, TimeUnit.SECONDS);
	}

	/**
	 * Three atoms: N and CA of residue 1 MET and O of residue 2 GLN, all in component A, spanning
	 * x 1–4, y 2–5 and z 3–6.
	 */
	static final String XYZ = "data_m\nsave_coords\n  loop_\n   _Atom_ID _Mol_system_component_name _Residue_seq_code\n"
			+ "   _Residue_label _Atom_name _Atom_type _Atom_coord_x _Atom_coord_y _Atom_coord_z\n"
			+ "   1 A 1 MET N N 1.0 2.0 3.0\n   2 A 1 MET CA C 2.0 2.0 3.0\n   3 A 2 GLN O O 4.0 5.0 6.0\n  stop_\nsave_\n";

	@Test
	public void createShowsAtomsAndBondsAndAPickRunsTheScript() throws Exception {
		Interp interp = Main.createInterp();
		File f = tmp.newFile();
		Files.write(f.toPath(), XYZ.getBytes());
		eval(interp, "star open " + f.getAbsolutePath().replace('\\', '/') + "; star next; star next");
		eval(interp, "star xyz {9 1 2 3 4 5 6 7 8 -1 -1} 2; star close");
		// Bond N–CA with order 1 and CA–O with order 2.
		eval(interp, "nv_atom bond A:1.N A:1.CA 1; nv_atom bond A:1.CA A:2.O 2");
		eval(interp, "toplevel .w; fxframe .w.f -width 400 -height 400; mol3dfx .w.f init");
		eval(interp, "mol3dfx .w.f create -molname m -structure 2; mol3dfx .w.f bg white");
		eval(interp, "proc pick {d c s a} {set ::picked [list $d $c $s $a]}; mol3dfx .w.f listener add pick");
		JFXPanel panel = (JFXPanel) Widgets.getWidgetObject(interp, ".w.f");
		Sphere sphere = onFX(() -> {
			Scene scene = panel.getScene();
			MolViewer viewer = (MolViewer) scene.getRoot().getChildrenUnmodifiable().get(0);
			ArrayList<Node> nodes = new ArrayList<>(((Group) viewer.items.getChildren().get(0)).getChildren());
			assertEquals(3, nodes.stream().filter(n -> n instanceof Sphere).count());
			// One sphere per atom and four cylinders for the two bonds.
			assertEquals(4, nodes.stream().filter(n -> n instanceof Cylinder).count());
			assertEquals(Color.WHITE, scene.getFill());
			// The molecule is centered: atom A:1.N lies 1.5 from the middle of its box on each axis.
			assertEquals(new Point3D(-1.5, -1.5, -1.5), nodes.get(0).localToScene(Point3D.ZERO));
			WritableImage image = scene.snapshot(null);
			int drawn = 0;
			// Every other pixel is sampled; more than 50 non-white samples count as drawn.
			for (int x = 0; x < image.getWidth(); x += 2) {
				for (int y = 0; y < image.getHeight(); y += 2) {
					drawn += image.getPixelReader().getColor(x, y).equals(Color.WHITE) ? 0 : 1;
				}
			}
			assertTrue("atoms drawn: " + drawn, drawn > 50);
			// The first node is the sphere of A:1.N, as the centring check and the pick result
			// show.
			return (Sphere) nodes.get(0);
		});
		onFX(() -> {
			// A click on the sphere with shift as the only modifier down; the pick result carries
			// the sphere as the node picked.
			Event.fireEvent(sphere, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					true, false, false, false, false, false, false, false, false, true, new PickResult(sphere, Point3D.ZERO, 10)));
			return null;
		});
		// update lets the interpreter run the pick callback, which sets picked.
		eval(interp, "update");
		assertEquals("A:1.N false true false", eval(interp, "set picked"));
		eval(interp, "mol3dfx .w.f center 1 2 3");
		// center 1 2 3 brings A:1.N's coordinates to the scene origin.
		assertEquals(Point3D.ZERO, onFX(() -> sphere.localToScene(Point3D.ZERO)));
		eval(interp, "mol3dfx .w.f reset");
		// reset centres on the box middle (2.5, 3.5, 4.5) again, putting A:1.N back at -1.5 on
		// each axis.
		assertEquals(new Point3D(-1.5, -1.5, -1.5), onFX(() -> sphere.localToScene(Point3D.ZERO)));
		eval(interp, "mol3dfx .w.f delete");
		assertEquals(0, (int) onFX(() -> ((MolViewer) panel.getScene().getRoot().getChildrenUnmodifiable().get(0)).items.getChildren().size()));
		// an atom read later into a residue of the shown molecule is in the next create
		Files.write(f.toPath(), XYZ.replace("   1 A 1 MET N N 1.0 2.0 3.0\n   2 A 1 MET CA C 2.0 2.0 3.0\n", "").replace("GLN O O", "GLN N N").getBytes());
		eval(interp, "star open " + f.getAbsolutePath().replace('\\', '/') + "; star next; star next");
		eval(interp, "star xyz {9 1 2 3 4 5 6 7 8 -1 -1} 2; star close; mol3dfx .w.f create -molname m -structure 2");
		assertEquals(4, (long) onFX(() -> ((Group) ((MolViewer) panel.getScene().getRoot().getChildrenUnmodifiable().get(0)).items.getChildren().get(0))
				.getChildren().stream().filter(n -> n instanceof Sphere).count()));
	}

	@Test
	public void badWidgetsAndArgumentsAreTclErrors() throws Exception {
		Interp interp = Main.createInterp();
		eval(interp, "toplevel .e; fxframe .e.f");
		assertEquals("bad window path name \".none\"", eval(interp, "catch {mol3dfx .none init} m; set m"));
		// A real widget that is not an fxframe is refused.
		assertEquals("widget not fxframe", eval(interp, "catch {mol3dfx .e init} m; set m"));
		assertEquals("invalid cmd spin", eval(interp, "catch {mol3dfx .e.f spin} m; set m"));
		assertEquals("1", eval(interp, "catch {mol3dfx .e.f bg nocolor}"));
		assertEquals("1", eval(interp, "catch {mol3dfx .e.f center 1 2 z}"));
		// Only the start of the message is checked.
		assertTrue(eval(interp, "catch {mol3dfx .e.f create -molname none} m; set m").startsWith("mol3dfx .e.f "));
	}
}
