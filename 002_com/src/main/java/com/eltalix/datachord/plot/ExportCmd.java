/*
 * Implements the Tcl "export" command, which renders a Swing component to a file. The last
 * argument names the widget. With only that argument an interactive export dialog opens; otherwise
 * the -mode, -orientation and -filename options are read by prefix matching, and the inner Export
 * object writes the file. Export picks a vector backend for ps, pdf, emf or svg and treats any
 * other mode as an image format. It stores failures in a field that exec turns into a Tcl error.
 */
package com.eltalix.datachord.plot;

import com.welledex.swank.GetValueOnEventThread;
import com.welledex.swank.Widgets;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageWriter;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsbase.util.export.ExportDialog;
import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.ImageGraphics2D;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.pkg.java.ReflectObject;

public class ExportCmd implements Command {
  Properties userProperties = new Properties();

  /**
   * Tcl errors pass through unchanged; any other exception becomes a TclException naming the
   * command and its first argument.
   */
  @Override
  public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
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
   * The widget path is always the last word. So "export .p" has length 2 and opens the dialog,
   * while "export -mode pdf .p" goes to command-line mode.
   */
  public void cmdProc2(Interp interp, TclObject[] argv) throws TclException {
    if (argv.length < 2) {
      throw new TclNumArgsException(interp, 1, argv, "option arg ?arg ...?");
    }
    TclObject tObj = (TclObject) Widgets.getWidget(interp, argv[argv.length - 1].toString());

    if (tObj == null) {
      throw new TclException(interp, "bad window path name \"" + argv[argv.length - 1].toString() + "\"");
    }
    Object obj = ReflectObject.get(interp, tObj);
    String mode = "png";
    String fileName = "export." + mode;
    Component comp = (Component) (obj);
    // Option search starts at index 1 and marks consumed words in used, so each word matches at
    // most once. For "export -mode pdf .p", -mode matches argv[1] and takes "pdf". -orientation
    // and -filename find nothing, leaving "Landscape" and "export.pdf".
    if (argv.length > 2) { // command line mode
      boolean[] used = new boolean[argv.length];
      int nv = 1;
      String orientation = "Landscape";

      mode = getOpt(interp, argv, nv, used, "-mode", mode);
      orientation = getOpt(interp, argv, nv, used, "-orientation", orientation);
      // The default file name is rebuilt once the mode is known, so its extension follows -mode
      // unless -filename overrides it.
      fileName = "export." + mode;
      fileName = getOpt(interp, argv, nv, used, "-filename", fileName);
      new Export().exec(interp, comp, mode, fileName, orientation);
    } else {
      ExportDialog export = new ExportDialog();
      // Every dialog opened by this command object gets the same userProperties instance, so
      // settings stored in it carry over between calls.
      export.setUserProperties(userProperties);
      export.showExportDialog(comp, "Export view as ...", comp, "export");
    }
  }

  class Export extends GetValueOnEventThread {

    Component comp = null;
    String mode = "";
    String fileName = "";
    String orientation = "";
    String error = null;

    /**
     * Stores the arguments in fields for run, then calls execOnThread. run records failures in
     * error instead of throwing, and exec rethrows them here as a TclException.
     */
    void exec(Interp interp, Component comp, String mode, String fileName, String orientation) throws TclException {
      this.comp = comp;
      this.mode = mode;
      this.fileName = fileName;
      this.orientation = orientation;
      execOnThread();
      if (error != null) {
        throw new TclException(interp, error);
      }
    }

    public void run() {
      exportWin();
    }

    /**
     * PS and PDF get Letter page size and the requested orientation, and keep text as text rather
     * than shapes. SVG writes with its defaults. Any other mode is taken as an image format name
     * such as "png" and needs a preferred image writer; if there is none, error is set and nothing
     * is written.
     */
    void exportWin() {
      VectorGraphics out;
      String textAsShapeKey = AbstractVectorGraphicsIO.TEXT_AS_SHAPES;
      Properties p = new Properties();
      p.setProperty(PSGraphics2D.PAGE_SIZE, "Letter");
      p.setProperty(PDFGraphics2D.PAGE_SIZE, "Letter");
      Dimension dim = comp.getSize();
      try {
        out = null;
        if (mode.equals("ps")) {
          out = new PSGraphics2D(new File(fileName), dim);
          String ORIENTATION = PSGraphics2D.ORIENTATION;
          p.setProperty(ORIENTATION, orientation);
          p.setProperty(textAsShapeKey, Boolean.toString(false));
          out.setProperties(p);
        } else if (mode.equals("pdf")) {
          out = new PDFGraphics2D(new File(fileName), dim);
          String ORIENTATION = PDFGraphics2D.ORIENTATION;
          p.setProperty(ORIENTATION, orientation);
          p.setProperty(textAsShapeKey, Boolean.toString(false));
          System.out.println("set orient "+orientation+" "+ORIENTATION);
          out.setProperties(p);
        } else if (mode.equals("emf")) {
          p.setProperty(textAsShapeKey, Boolean.toString(false));
          out = new EMFGraphics2D(new File(fileName), dim);
        } else if (mode.equals("svg")) {
          out = new SVGGraphics2D(new File(fileName), dim);
        } else {
          ImageWriter imageWriter = ImageGraphics2D.getPreferredImageWriter(mode);
          if (imageWriter == null) {
            error = "Invalid format \"" + mode + "\"";
            return;
          }
          out = new ImageGraphics2D(new File(fileName), comp, mode);
        }

        // The component paints itself into the output between startExport and endExport, and
        // dispose then releases the output.
        out.startExport();
        comp.print((Graphics) out);
        out.endExport();
        out.dispose();
      } catch (FileNotFoundException fE) {
        error = fE.getMessage();
      } catch (IOException ioE) {
        error = ioE.getMessage();
      } catch (Exception e) {
        // Some exceptions carry no message, so a fallback naming the mode keeps error non-null and
        // exec still reports the failure.
        error = e.getMessage();
        if (error == null) {
          error = "Image writing error with mode: \"" + mode + "\"";
        }
      }
    }
  }

  /**
   * Scans from index nv for an unused word that is a prefix of optName, so "-m" or "-mo" selects
   * "-mode". It marks that word and the following value as used and returns the value. With no
   * match the default comes back. A matching word with no value after it raises a Tcl error.
   */
  public String getOpt(Interp interp, TclObject[] argv, int nv, boolean[] used, String optName, String defValue) throws TclException {
    for (int i = nv; i < argv.length && i < used.length; i++) {
      if (!used[i]) {
        String arg = argv[i].toString();
        if ((optName.startsWith(arg))) {
          used[i] = true;
          i++;
          if ((i < argv.length) && (i < used.length)) {
            used[i] = true;
            defValue = argv[i].toString();
            return defValue;
          } else {
            throw new TclException(interp, "No value for argument \"" + optName + "\"");
          }
        }
      }
    }
    return defValue;
  }

  /**
   * Same search as the string version, but the value must parse as a Tcl double.
   */
  public double getOpt(Interp interp, TclObject[] argv, int nv, boolean[] used, String optName, double defValue) throws TclException {
    for (int i = nv; i < argv.length && i < used.length; i++) {
      if (!used[i]) {
        String arg = argv[i].toString();
        if ((optName.startsWith(arg))) {
          used[i] = true;
          i++;
          if ((i < argv.length) && (i < used.length)) {
            used[i] = true;
            defValue = TclDouble.get(interp, argv[i]);
            return defValue;
          } else {
            throw new TclException(interp, "No value for argument \"" + optName + "\"");
          }
        }
      }
    }
    return defValue;
  }

  /**
   * Same search again, with the value parsed as a Tcl integer.
   */
  public int getOpt(Interp interp, TclObject[] argv, int nv, boolean[] used, String optName, int defValue) throws TclException {
    for (int i = nv; i < argv.length && i < used.length; i++) {
      if (!used[i]) {
        String arg = argv[i].toString();
        if ((optName.startsWith(arg))) {
          used[i] = true;
          i++;
          if ((i < argv.length) && (i < used.length)) {
            used[i] = true;
            defValue = TclInteger.get(interp, argv[i]);
            return defValue;
          } else {
            throw new TclException(interp, "No value for argument \"" + optName + "\"");
          }
        }
      }
    }
    return defValue;
  }

  /**
   * Flag variant: a matching prefix marks only that word and returns true, and false is returned
   * when none matches; no value word is consumed.
   */
  public boolean getOpt(Interp interp, TclObject[] argv, int nv, boolean[] used, String optName) throws TclException {
    boolean defValue = false;

    for (int i = nv; i < argv.length && i < used.length; i++) {
      if (!used[i]) {
        String arg = argv[i].toString();
        if ((optName.startsWith(arg))) {
          used[i] = true;
          return true;
        }
      }
    }
    return defValue;
  }
}
