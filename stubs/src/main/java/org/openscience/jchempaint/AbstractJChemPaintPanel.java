package org.openscience.jchempaint;

import javax.swing.JPanel;

/** Stand-in for JChemPaint's editor panel (not served): only its type is used, and may be null. */
public abstract class AbstractJChemPaintPanel extends JPanel {
}
