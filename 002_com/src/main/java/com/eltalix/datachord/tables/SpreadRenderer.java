/*
 * Table cell renderer that draws a BoundedValue as a horizontal gauge between a fixed min and max.
 * It paints a bar or band colored by whether the value stays within its bounds plus tolerance, a
 * vertical tick at the value, and triangle markers for the lower bound, the upper bound and any
 * DistanceRange maximum. getTableCellRendererComponent copies the cell's fields onto this shared
 * label and paintComponent draws from them, with percDist turning each data value into a pixel
 * offset.
 */
package com.eltalix.datachord.tables;

import com.eltalix.datachord.chemistry.constraints.DistanceRange;
import com.eltalix.datachord.chemistry.constraints.DistanceStat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class SpreadRenderer extends JLabel implements TableCellRenderer {
    Border unselectedBorder = null;
    Border selectedBorder = null;
    boolean isBordered = true;
    double myValue = 0;

    private double max = 100.0;
    private double min = 0.0;
    private double upper = 75.0;
    private double lower = 20.0;
    private double tolerance = 0.2;
    private DistanceRange dRange = null;
    private DistanceStat dStat = null;

    public SpreadRenderer(boolean isBordered) {
        this.isBordered = isBordered;
        setOpaque(true); //MUST do this for background to show up.
    }

    /**
     * Maps a data value to an x offset across the current width, clamped to both edges. Example:
     * with min 0, max 100 and width 200, 75 maps to 150 and 120 maps to 200.
     */
    public double percDist(double a) {
        double perc = (a - min) / (max - min);
        perc = perc < 0 ? 0 : perc; //set mins and maxs
        perc = perc > 1 ? 1 : perc;
        double perc2 = this.getSize().getWidth() * perc;
        return perc2;
    }


    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        Dimension dim = this.getSize();

        int x = (int) percDist(myValue); // position of the value

        g.setColor(Color.WHITE);
        g.fillRect(0, 0, (int) dim.getWidth(), (int) dim.getHeight());

        // When statistics are present, the band spans the statistic's min to max instead of
        // starting at the left edge.
        if (dStat != null) {
            int x1 = (int) percDist(dStat.getMin());
            int x2 = (int) percDist(dStat.getMax());
            int delta = x2-x1;
            int minWidth = 6;
            // A narrow band is widened about its center to at least minWidth pixels. Example: x1
            // 50 and x2 52 give delta 2 and a shift of 2 each way, so the band runs from 48 to 54.
            if (delta < minWidth) {
                x2 += (minWidth- delta +1)/2;
                x1 -= (minWidth- delta +1)/2;
            }
            // A band that would overrun the right edge is moved to the last minWidth pixels.
            if ((x1+minWidth) > dim.getWidth()) {
                x1 = (int)(dim.getWidth()-minWidth);
                x2 = x1+minWidth;
            }
            // The band is red when the value itself lies outside [lower - tolerance, upper +
            // tolerance], orange when only the statistic's range reaches outside it, and green
            // otherwise. Example: with lower 20, upper 75 and tolerance 0.2, value 80 is red,
            // while value 50 with a statistic max of 76 is orange.
            if ((myValue < lower-tolerance) || (myValue > upper+tolerance)) {
                g.setColor(Color.RED);
            } else if ((dStat.getMin() < (lower-tolerance)) || (dStat.getMax() > (upper+tolerance))) {
                g.setColor(Color.ORANGE);
            } else {
                g.setColor(Color.GREEN);
            }
            g.fillRect(x1, 0, (x2 - x1), (int) dim.getHeight());
        } else {
            // Without statistics, the bar runs from the left edge to the value and is red or green
            // by the same bound test.
            if ((myValue < lower-tolerance) || (myValue > upper+tolerance)) {
                g.setColor(Color.RED);
                g.fillRect(0, 0, x, (int) dim.getHeight());
            } else {
                g.setColor(Color.GREEN);
                g.fillRect(0, 0, x, (int) dim.getHeight());
            }
        }
        g.setColor(Color.BLACK); // center line
        g.drawLine(0, (int) (dim.getHeight() / 2.0), (int) dim.getWidth(), (int) (dim.getHeight() / 2.0));
        g.drawLine(x, 0, x, (int) dim.getHeight());

        g.setColor(Color.BLACK);
        Polygon pg = new Polygon();

        // The lower-bound marker is a triangle with its base on the bottom edge, its tip at
        // mid-height, and its corners 5 pixels to either side of the bound's x.
        int x2low = (int) percDist(lower);
        int x1low = x2low - 5;
        int x3low = x2low + 5;

        int y1 = (int) dim.getHeight() / 2;
        int y2 = (int) dim.getHeight();

        pg.addPoint(x1low, y2);
        pg.addPoint(x2low, y1);
        pg.addPoint(x3low, y2);

        g2.draw(pg);
        g2.fill(pg);

        pg = new Polygon();

        // The upper-bound marker mirrors the lower one, hanging from the top edge.
        int x2up = (int) percDist(upper);
        int x1up = x2up - 5;
        int x3up = x2up + 5;

        y1 = (int) dim.getHeight() / 2;
        y2 = 0;

        pg.addPoint(x1up, y2);
        pg.addPoint(x2up, y1);
        pg.addPoint(x3up, y2);

        g2.draw(pg);
        g2.fill(pg);


        // A DistanceRange adds a top triangle at its maximum, orange for status Valid and blue for
        // Fixed; any other status draws nothing.
        if (dRange != null) {
            Double max = null;
            if (dRange != null) {
                String status = dRange.getStatus();
                if (status.equals("Valid")) {
                    g.setColor(Color.ORANGE);
                    max = dRange.getMax();
                } else if (status.equals("Fixed")) {
                    g.setColor(Color.BLUE);
                    max = dRange.getMax();
                }
            }
            if (max != null) {

                pg = new Polygon();

                int x1 = (int) (percDist(max) - 5);
                int x2 = (int) percDist(max);
                int x3 = (int) (percDist(max) + 5);

                y1 = (int) dim.getHeight() / 2;
                y2 = 0;

                pg.addPoint(x1, y2);
                pg.addPoint(x2, y1);
                pg.addPoint(x3, y2);
                g2.draw(pg);
                g2.fill(pg);
            }
        }
        // Redraws the upper marker's two slanted edges in black, on top of any range marker drawn
        // at the same place.
        g.setColor(Color.BLACK);
        g.drawLine((int) (percDist(upper) - 5), 0, (int) percDist(upper), (int) (dim.getHeight() / 2.0));
        g.drawLine((int) percDist(upper), (int) (dim.getHeight() / 2.0), (int) (percDist(upper) + 5), 0);
    }


    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        BoundedValue bValue;
        // Any value that is not a BoundedValue, null included, is shown as value 0 on a 0 to 1
        // bound with tolerance 0.2 and no range or statistics.
        if (value instanceof BoundedValue) {
            bValue = (BoundedValue) value;
        }  else {
            bValue = new BoundedValue(0,1,0,0.2);
        }

        // All per-cell state is overwritten here, because the table paints every cell with this
        // same component.
        lower = bValue.getLower();
        upper = bValue.getUpper();
        myValue = bValue.getValue();
        tolerance = bValue.getTolerance();
        dRange = bValue.getDistanceRange();
        dStat = bValue.getDistanceStat();


        setBackground(Color.WHITE);

        if (isBordered) {
            if (isSelected) {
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

        setToolTipText("lower: " + lower + " upper: " + upper + " value: " + myValue);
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
}
