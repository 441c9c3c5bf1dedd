/*
 * Table cell renderer that paints an Integer cell as a solid color, blended between a start and an
 * end color by where the value falls between min and max. getTableCellRendererComponent stores the
 * cell's value and border on this one shared label, and paintComponent then reads that stored
 * value. Each cell must therefore be configured before it is painted.
 */
package com.eltalix.datachord.tables;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class FloatValueRenderer extends JLabel implements TableCellRenderer {
    Border unselectedBorder = null;
    Border selectedBorder = null;
    boolean isBordered = true;
    Integer myVal = null;

    private Double max = 100.0;
    private Double min = 0.0;

    private Color st = new Color(255, 168, 92);
    private Color en = new Color(45, 3, 200);

    public FloatValueRenderer(boolean isBordered) {
        this.isBordered = isBordered;
        setOpaque(true); //MUST do this for background to show up.
    }

    /**
     * Fills the whole cell with the computed color without calling the superclass, so the label's
     * text is not drawn.
     */
    public void paintComponent(Graphics g) {
        g.setColor(percColor());
        Dimension dim = this.getSize();
        g.fillRect(0, 0, (int) dim.getWidth(), (int) dim.getHeight());
    }

    public Color percColor() {
        // Takes the fraction of the way from min to max, clamped to [0, 1], and blends each
        // channel as (1 - fraction) * start + fraction * end. Example: min 0, max 100 and value 50
        // give 0.5, so with the default colors red is 150, green 85 and blue 146.
        Double perc = Math.max(0.0, Math.min(1.0, (myVal.intValue() - min) / (max - min)));
        Double perc2 = 1.0 - perc;

        int b = st.getBlue();
        int r = st.getRed();
        int g = st.getGreen();
        System.out.println(perc);
        int bblue = (int) (perc2 * b + (perc) * en.getBlue());
        int rred = (int) (perc2 * r + (perc) * en.getRed());
        int ggreen = (int) (perc2 * g + (perc) * en.getGreen());

        return new Color(rred, ggreen, bblue);
    }


    public Component getTableCellRendererComponent(JTable table, Object intVal, boolean isSelected, boolean hasFocus, int row, int column) {

        // The cell value must be an Integer, or this cast fails.
        myVal = (Integer) intVal;

        setBackground(Color.BLACK);

        if (isBordered) {
            if (isSelected) {
                // Each border is built once on first use, taking its color from the table seen at
                // that time.
                if (selectedBorder == null) {
                    selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
                }
                setBorder(selectedBorder);
            } else {
                if (unselectedBorder == null) {
                    unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground());
                }
                setBorder(unselectedBorder);
            }
        }

        setToolTipText("RGB value: " + intVal + ", " + intVal + ", " + intVal);

        return this;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Color getSt() {
        return st;
    }

    public void setSt(Color st) {
        this.st = st;
    }

    public Color getEn() {
        return en;
    }

    public void setEn(Color en) {
        this.en = en;
    }
}
