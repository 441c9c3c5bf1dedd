/*
 * Maps data values in a per-axis view range (activeView) to pixel positions inside a corner box,
 * and draws lines, shapes, scroll bars and text through that mapping. It also holds the graph's
 * axes and crosshairs. Translate and Translate2D use a bilinear mapping that allows a skewed
 * quadrilateral, while userXToPix and userYToPix use only the first two corner entries per axis.
 * Non-overlapping labels pass through getMultiLineText, adjustForOverlap, drawing and addBox, and
 * boxList and avoidList persist across calls until cleared. No constructor assigns activeView, so
 * callers must set it before any conversion, scroll or clone call.
 */
package com.eltalix.datachord.graphing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Vector;

public class Graph {
	/**
	 * Translucent fill for the scroll bar body; scrollColor2 is the more opaque fill for its two
	 * end handles.
	 */
	static  Color scrollColor=new Color(30,30,30,30);
	static  Color scrollColor2=new Color(255,255,0,150);
	/**
	 * Index constants for the first dimension of corner and activeView and for the ax1 argument of
	 * hitScroll.
	 */
	final static int X=0;
	final static int Y=1;
	/**
	 * Pixel corners, [0] for x and [1] for y; entries 0 and 1 apply where the other axis's
	 * fraction is 1, and entries 2 and 3 where it is 0, so equal pairs give a plain rectangle.
	 */
	public int[][] corner;
	/**
	 * Visible user range per axis as [start, end]; start may exceed end, and inRange and
	 * constrainToRange accept either order.
	 */
	public double[][] activeView;
	public boolean[][] drawAxis;
	public boolean[][] drawAxisLine;
	boolean xmove=false, ymove=false;
	public int iCrossX=0, iCrossY=0;
	int clickX=0, clickY=0;
	public boolean gridOn=false;
	public double axisWidth=1;
	Box box = new Box(this);
	/**
	 * Holds MultiLineText labels already placed in pixels, which adjustForOverlap checks new
	 * labels against.
	 */
	ArrayList boxList = new ArrayList(5);
	/**
	 * Holds pixel Rectangles added by addRestraintBox; labels are pushed above any of these they
	 * hit.
	 */
	ArrayList avoidList = new ArrayList(5);
	Color background = Color.white;
	boolean movingOneCrossHair=false;
	boolean crossHairSymmetry=false;
	Graphics2D offgraphics=null;
	Image offscreen=null;
	String name;
	Vector crossHairs=new Vector();
	Vector axes=new Vector();
	Component component=null;
	/**
	 * Used by drawPath, myDrawLine and drawShape; setTransform copies values into this object
	 * rather than replacing it.
	 */
	AffineTransform aT=new AffineTransform();

	public LinkedGraph linkedGraph;
	/** xOrMode is draw with XOr for graphics; it only applies if CrossHair.xOrMode is also set */
	public boolean xOrMode=true;

	public Graph() {
		String[] axisNames={"x", "y"};
		initGraph(axisNames, axisNames);
	}

	public Graph(String name) {
		setName(name);
		String[] axisNames={"x", "y"};
		initGraph(axisNames, axisNames);
	}

	@Override
	public Graph clone() {
		// Axis names and labels are read first so the new graph's constructor builds fresh Axis
		// and CrossHair objects with the same names.
		String[] axisNames=new String[this.axes.size()];
		String[] axisLabels=new String[this.axes.size()];
		for(int i=0; i<this.axes.size(); i++) {
			Axis axis=(Axis)this.axes.elementAt(i);
			axisNames[i]=axis.getName();
			axisLabels[i]=axis.getLabel();
		}
		/* Clone all graph properties manually */
		Graph graph = new Graph(this.name, axisNames, axisLabels);
		// Array clone copies only the outer array, so the per-axis rows of corner, activeView,
		// drawAxis and drawAxisLine stay shared with this graph.
		graph.corner = this.corner.clone();
		graph.activeView = this.activeView.clone();
		graph.drawAxis = this.drawAxis.clone();
		graph.drawAxisLine = this.drawAxisLine.clone();
		graph.axisWidth = this.axisWidth;
		graph.gridOn = this.gridOn;
		graph.linkedGraph = this.linkedGraph;
		graph.component = this.component;
		// The same AffineTransform and offscreen buffer objects are shared, so setTransform on
		// either graph changes both.
		graph.aT = this.aT;
		graph.offscreen = this.offscreen;
		graph.offgraphics = this.offgraphics;
		
		// The crosshairs made by the constructor are dropped, and this graph's CrossHair objects
		// are moved over and re-pointed at the copy; both graphs then share them, and each one's
		// graph field refers to the copy.
		graph.crossHairs.clear();
		graph.background = this.background;
		for(int i=0;i<this.crossHairs.size();i++){
			CrossHair crossHairOld=(CrossHair)this.crossHairs.elementAt(i);
			crossHairOld.graph=graph;
			graph.crossHairs.addElement(crossHairOld);
		}
		// Relies on the constructor creating axes in the same order as this graph's, so index i
		// matches on both sides.
		for(int i=0; i<this.axes.size(); i++) {
			Axis axis=(Axis)this.axes.elementAt(i);
			Axis axisNew=(Axis)graph.axes.elementAt(i);
			axisNew.setFont(axis.getFont());
			axisNew.setTicDelta(axis.getTicDelta());
		}
		return graph;
	}

	public Graph(String name, String axisName1, String axisName2) {
		setName(name);
		String[] axisNames={axisName1, axisName2};
		initGraph(axisNames, axisNames);
	}

	public Graph(String name, String[] axisNames, String[] axisLabels) {
		setName(name);
		initGraph(axisNames, axisLabels);
	}

	/** Checks if we should be in XOR mode.
	 * @return True if we are to XOR crosshairs to the plot 
	 */
	public boolean getXOrLocal() {
		// Both this graph's flag and the static CrossHair flag must be true.
		return(xOrMode&&CrossHair.xOrMode);
	}

	public void setTransform(AffineTransform aT) {
		this.aT.setTransform(aT);
	}

	public AffineTransform getTransform() {
		return aT;
	}

	public void setComponent(Component component) {
		this.component=component;
	}

	void setName(String name) {
		this.name=name;
	}

	public void setBackground(Color background) {
		this.background=background;
	}

	public Color getBackground() {
		return background;
	}

	public int getNDims() {
		return axes.size();
	}

	public void clearBoxList() {
		boxList.clear();
	}

	public void clearAvoidList() {
		avoidList.clear();
	}

	public void setAxisFonts(Font font) {
		int nAxes=axes.size();
		for(int j=0; j<nAxes; j++) {
			Axis axis=(Axis)axes.elementAt(j);
			axis.setFont(font);
		}
	}

	public void setAxisName(int i, String name) {
		int nAxes=axes.size();
		// Appends placeholder axes named "D" plus their position until index i exists, so setting
		// a name past the end grows axes; the drawAxis arrays and crosshairs are not grown here.
		for(int j=nAxes; j<=i; j++) {
			axes.addElement(new Axis(this, i, "D"+j));
		}
		((Axis) axes.elementAt(i)).setName(name);
	}

	public void setAxisLabel(int i, String label) {
		((Axis) axes.elementAt(i)).setLabel(label);
	}

	public String getAxisName(int i) {
		// An index at or beyond the axis count gives an empty string instead of throwing; a
		// negative index still throws.
		if(i<axes.size())
			return ((Axis) axes.elementAt(i)).getName();
		else
			return "";
	}

	public String getAxisLabel(int i) {
		if(i<axes.size())
			return ((Axis) axes.elementAt(i)).getLabel();
		else
			return "";
	}

	void initGraph(String[] axisNames, String[] axisLabels) {
		// Defaults give a 200 by 200 pixel box: x runs 0 to 200 and y runs from 200 at the view
		// start to 0 at the view end, so larger y values sit higher on screen.
		corner=new int[2][4];
		//set default graph corner dimensions (in graphics pixels)
		corner[0][0]=corner[0][2]=0;
		corner[0][1]=corner[0][3]=200;
		corner[1][0]=corner[1][2]=200;
		corner[1][1]=corner[1][3]=0;

		drawAxis=new boolean[axisNames.length][2];
		drawAxisLine=new boolean[axisNames.length][2];

		// One crosshair is made per axis, with black for the first and red for every later one.
		for(int i=0; i<axisNames.length; i++) {
			drawAxis[i][0]=true;
			drawAxis[i][1]=false;
			drawAxisLine[i][0]=true;
			drawAxisLine[i][1]=true;
			CrossHair crossHair=new CrossHair(this);
			if(i==0)
				crossHair.setColor(Color.BLACK);
			else
				crossHair.setColor(Color.RED);
			crossHairs.addElement(crossHair);

			Axis axis=new Axis(this, i, axisNames[i]);
			axis.setLabel(axisLabels[i]);
			axes.addElement(axis);

		}
	}

	public void setCorners(int x1, int y1, int x2, int y2) {
		// y2 goes into entries 0 and 2, where the view start maps, and y1 into entries 1 and 3, so
		// y1 is the pixel row for the top of the view.
		corner[0][0]=corner[0][2]=x1;
		corner[0][1]=corner[0][3]=x2;
		corner[1][0]=corner[1][2]=y2;
		corner[1][1]=corner[1][3]=y1;
	}

	public void drawCrossHair(int crossNum) {
		// Converts the stored user position to pixels and redraws it through the general draw
		// method.
		int x=userXToPix(getCrossHairPos(crossNum, 0));
		int y=userYToPix(getCrossHairPos(crossNum, 1));
		drawCrossHair(x, y, crossNum, 2, 3);				
	}

	public Number[] drawCrossHair(int ix, int iy, int crossNum,
			int mode, int mouseType) {
		// An out-of-range index draws nothing and returns {-1, null, -1, null} in place of
		// CrossHair.draw's result.
		if(crossNum>=0&&crossNum<crossHairs.size()) {
			return CrossHair.draw(this, ix, iy, crossNum, mode, mouseType);
		} else {
			Number[] result={-1, null, -1, null};
			return result;
		}
	}

	public double getCrossHairPos(int crossNum, int axis) {
		CrossHair crossHair=(CrossHair)crossHairs.elementAt(crossNum);
		return crossHair.position[axis];
	}

	public double getCrossHairOldPos(int crossNum, int axis) {
		CrossHair crossHair=(CrossHair)crossHairs.elementAt(crossNum);
		return crossHair.oldPosition[axis];
	}

	public void setCrossHairPos(int crossNum, int axis, double value) {
		CrossHair crossHair=(CrossHair)crossHairs.elementAt(crossNum);
		crossHair.position[axis]=value;
	}

	public void setCrossHairOldPos(int crossNum, int axis, double value) {
		CrossHair crossHair=(CrossHair)crossHairs.elementAt(crossNum);
		crossHair.oldPosition[axis]=value;
	}

	/**
	 * Any axis string other than "x" or "y" throws IllegalArgumentException.
	 */
	public boolean getCrossHairMode(int crossNum, String axis)
			throws IllegalArgumentException {
		CrossHair crossHair=(CrossHair)crossHairs.elementAt(crossNum);
		if(axis.equals("x"))
			return crossHair.getXMode();
		else if(axis.equals("y"))
			return crossHair.getYMode();
		else
			throw (
					new IllegalArgumentException("getCrossHairMode axis must be x or y"));
	}

	public void setCrossHairMode(int crossNum, String axis, boolean xyMode)
			throws IllegalArgumentException {
		CrossHair crossHair=(CrossHair)crossHairs.elementAt(crossNum);
		if(axis.equals("x"))
			crossHair.setXMode(xyMode);
		else if(axis.equals("y"))
			crossHair.setYMode(xyMode);
		else
			throw (
					new IllegalArgumentException("setCrossHairMode axis must be x or y"));
	}

	public void setCrossHairSym(boolean symMode) {
		crossHairSymmetry=symMode;
	}

	public boolean getCrossHairSym() {
		return crossHairSymmetry;
	}

	public CrossHair getCrossHair(int crossNum) {
		CrossHair crossHair=(CrossHair)crossHairs.elementAt(crossNum);
		return crossHair;
	}

	public boolean getCrossHairState(int crossNum, int xy) {
		CrossHair crossHair=(CrossHair)crossHairs.elementAt(crossNum);
		return crossHair.getState(xy);				
	}

	public void setCrossHairState(int crossNum, int xy, boolean state) {
		// An index at or beyond the crosshair count is ignored instead of throwing.
		if(crossNum<crossHairs.size()) {
			CrossHair crossHair=(CrossHair)crossHairs.elementAt(crossNum);
			if(crossHair!=null)
				crossHair.setState(xy, state);		
		}
	}

	public Color getCrossHairColor(int crossNum) {
		CrossHair crossHair=(CrossHair)crossHairs.elementAt(crossNum);
		return crossHair.color;
	}

	public void setCrossHairColor(int crossNum, Color color) {
		CrossHair crossHair=(CrossHair)crossHairs.elementAt(crossNum);
		crossHair.setColor(color);
	}
	public void allCrossHairsOff(){
		for(int i=0;i<crossHairs.size();i++){
			((CrossHair)crossHairs.elementAt(i)).setState(0,false);
			((CrossHair)crossHairs.elementAt(i)).setState(1,false);
		}		
	}
	public void drawAllCrossHairs(LinkedGraph linkedGraph){
		// Every crosshair is cleared at its old position before any is drawn, so no clear step
		// runs after a crosshair has been drawn at its new position.
		for(int i=0;i<crossHairs.size();i++){
			CrossHair crossHair=(CrossHair)crossHairs.elementAt(i);
			// clear using old positon info
			crossHair.clearCrosshairs2(linkedGraph);
		}
		for(int i=0;i<crossHairs.size();i++){
			CrossHair crossHair=(CrossHair)crossHairs.elementAt(i);
			// draw using current positon info
			crossHair.drawCrosshairs2(linkedGraph);
		}
	}

	public void refreshCrossHairs(LinkedGraph linkedGraph, Graphics2D g) {
		for(int i=0;i<crossHairs.size();i++){
			CrossHair crossHair=(CrossHair)crossHairs.elementAt(i);
			crossHair.refresh(linkedGraph,g, this);
		}		
	}

	public void drawBox(int x, int y, int mode) {
		box.draw(x, y, mode);
	}

	public void drawAxes(Graphics2D g2) {

		// Only the first two axes are drawn, even when more exist.
		for(int i=0; i<2&&i<axes.size(); i++) {
			Axis axis=(Axis)axes.elementAt(i);
			axis.draw(g2);
		}

	}

	public Polygon[] getHorizontalScrollPolygons(double[] maxLimits) {
		//horizontal slider
		int handleSize=10;
		int barWidth=20;
		double px1=activeView[0][0];		
		double px2=activeView[0][1];
		double py1=activeView[1][0];
		double py2=activeView[1][1];
		// fx1 and fx2 give where the view's ends fall within maxLimits as fractions, for example a
		// view of 20 to 40 inside 0 to 100 gives 0.2 and 0.4.
		double fx1=(px1-maxLimits[0])/(maxLimits[1]-maxLimits[0]);
		double fx2=(px2-maxLimits[0])/(maxLimits[1]-maxLimits[0]);
		// Scales those fractions back into the view's own span, so the bar covers the same share
		// of the visible width; with the example, 0.2*20+20 gives 24 and 0.4*20+20 gives 28.
		double pfx1=fx1*(px2-px1)+px1;
		double pfx2=fx2*(px2-px1)+px1;

		Point pt3=new Point(0, 0);
		Point pt4=new Point(0, 0);
		// Both ends are placed on the view's lower y edge, and the bar body then extends barWidth
		// pixels below it.
		Translate(pfx2, py1, pt3);
		Translate(pfx1, py1, pt4);
		pt3.y+=0;
		pt4.y+=0;
		Point pt1=new Point(pt4.x, pt4.y+barWidth);
		Point pt2=new Point(pt3.x, pt3.y+barWidth);
		int[] xpoints=new int[4];
		int[] ypoints=new int[4];

		xpoints[0]=pt1.x;
		xpoints[1]=pt2.x;
		xpoints[2]=pt3.x;
		xpoints[3]=pt4.x;
		ypoints[0]=pt1.y;
		ypoints[1]=pt2.y;
		ypoints[2]=pt3.y;
		ypoints[3]=pt4.y;
		Polygon polyMain=new Polygon(xpoints, ypoints, 4);			

		// The left handle is the first handleSize pixels of the body, and the right handle is the
		// last handleSize pixels; the y values are kept from the body.
		xpoints[0]=pt1.x;
		xpoints[1]=pt1.x+handleSize;
		xpoints[2]=pt1.x+handleSize;
		xpoints[3]=pt4.x;

		Polygon polyLeft=new Polygon(xpoints, ypoints, 4);			

		xpoints[0]=pt2.x-handleSize;
		xpoints[1]=pt2.x;
		xpoints[2]=pt3.x;
		xpoints[3]=pt3.x-handleSize;
		Polygon polyRight=new Polygon(xpoints, ypoints, 4);	
		String[] axisNames={"x", "y"};
		Polygon[] polygons={polyLeft, polyMain, polyRight};
		return(polygons);
	}

	/** Creates (but does not fill in) polygons to paint scroll bars.
	 * 
	 * @param maxLimits Extremes of the vertical dimension
	 * @return Array of Polygons for left handle, main bar, and right handle
	 */
	public Polygon[] getVerticalScrollPolygons(double[] maxLimits) {
		//vertical slider
		int handleSize=10;
		int barWidth=20;
		boolean leftMode=true;
		// The bar sits outside the left edge unless drawAxis[1][1] is set, in which case it moves
		// outside the right edge.
		if(drawAxis.length>0&&drawAxis[1]!=null)
			if(drawAxis[1][1])
				leftMode=false;
		double px1=activeView[0][0];		
		double px2=activeView[0][1];
		double py1=activeView[1][0];
		double py2=activeView[1][1];
		double fy1=(py1-maxLimits[0])/(maxLimits[1]-maxLimits[0]);
		double fy2=(py2-maxLimits[0])/(maxLimits[1]-maxLimits[0]);
		// Maps the view's share of maxLimits back into the view's y span, the same way the
		// horizontal bar does for x.
		double pfy1=fy1*(py2-py1)+py1;
		double pfy2=fy2*(py2-py1)+py1;

		Point pt3=new Point(0, 0);
		Point pt4=new Point(0, 0);	
		/* Place the bar beside the left edge unless the right axis is drawn. */
		int sign;
		if(leftMode) {
			Translate(px1, pfy1, pt3);
			Translate(px1, pfy2, pt4);
			sign=-1;
		} else {
			Translate(px2, pfy1, pt3);
			Translate(px2, pfy2, pt4);
			sign=1;
		}
		pt3.y+=0;
		pt4.y+=0;
		// sign carries the bar outward by barWidth pixels: to the left in left mode and to the
		// right otherwise.
		Point pt1=new Point(pt4.x+sign*barWidth, pt4.y);
		Point pt2=new Point(pt3.x+sign*barWidth, pt3.y);

		int[] xpoints=new int[4];
		int[] ypoints=new int[4];

		xpoints[0]=pt1.x;
		xpoints[1]=pt2.x;
		xpoints[2]=pt3.x;
		xpoints[3]=pt4.x;
		ypoints[0]=pt1.y;
		ypoints[1]=pt2.y;
		ypoints[2]=pt3.y;
		ypoints[3]=pt4.y;

		Polygon polyMain=new Polygon(xpoints, ypoints, 4);	

		// The handles keep the body's x values and use handleSize pixels at each end of the body:
		// this one at the pfy2 end, and polyLeft at the pfy1 end.
		ypoints[0]=pt1.y;
		ypoints[1]=pt1.y+handleSize;
		ypoints[2]=pt4.y+handleSize;
		ypoints[3]=pt4.y;

		Polygon polyRight=new Polygon(xpoints, ypoints, 4);			

		ypoints[0]=pt2.y-handleSize;
		ypoints[1]=pt2.y;
		ypoints[2]=pt3.y;
		ypoints[3]=pt3.y-handleSize;
		Polygon polyLeft=new Polygon(xpoints, ypoints, 4);			
		String[] axisNames={"x", "y"};
		Polygon[] polygons={polyLeft, polyMain, polyRight};
		return(polygons);
	}

	/**
	 * Handles are tested before the body because they lie inside it, so a click on a handle
	 * reports "L" or "R" rather than "M"; "0" means no hit.
	 */
	public String hitScroll(int ax1, double[] maxLimits, int posX, int posY) {
		Polygon polygons[];
		if(ax1==X) {
			polygons=getHorizontalScrollPolygons(maxLimits);				
		} else {
			polygons=getVerticalScrollPolygons(maxLimits);
		}
		if(polygons[0].contains(posX, posY))
			return "L";
		else if(polygons[2].contains(posX, posY))
			return "R";
		else if(polygons[1].contains(posX, posY))
			return("M");
		else
			return("0");	

	}

	/** Draws the left, right, and slide scroll box
	 * 
	 * @param g2
	 * @param ax1
	 * @param maxLimits
	 */
	public void drawScroll(Graphics2D g2, int ax1, double[] maxLimits) {
		Polygon polygons[];

		if(ax1==X) {
			polygons=getHorizontalScrollPolygons(maxLimits);				
		} else {
			polygons=getVerticalScrollPolygons(maxLimits);
		}
		
		// The body is filled first, and the handles are filled on top of it.
		g2.setColor(scrollColor);			
		g2.fillPolygon(polygons[1]);
		g2.setColor(scrollColor2);
		g2.fillPolygon(polygons[0]);	
		g2.fillPolygon(polygons[2]);	
	}

	public void drawScroll(Graphics2D g2, double[][] maxLimits, int disDim) {
		drawScroll(g2, 0, maxLimits[0]);			
		// The vertical bar is drawn only when more than one dimension is displayed.
		if(disDim>1) {
			drawScroll(g2, 1, maxLimits[1]);
		}
	}

	public void hitScroll(double[][] maxLimits, int posX, int posY) {			
		hitScroll(X, maxLimits[X], posX, posY);
	}

	public void setTicDelta(int iAxis, double value) {
		Axis axis=(Axis)axes.elementAt(iAxis);
		axis.setTicDelta(value);

	}

	public double getTicDelta(int iAxis) {
		Axis axis=(Axis)axes.elementAt(iAxis);		

		return axis.getTicDelta();
	}

	public synchronized int userXToPix(double x) {
		// Linear map on x only; with the view 0 to 10 and corners 0 to 200, x = 2.5 gives 0.25*200
		// = 50, and the cast truncates toward zero.
		double fx=(x-activeView[0][0])/(activeView[0][1]-activeView[0][0]);
		int ix=(int)(fx*(corner[0][1]-corner[0][0])+corner[0][0]);
		return ix;
	}

	public synchronized double pixXToUser(int ix) {
		// The linked graph's origin is subtracted before the inverse map, so the input is taken as
		// a pixel relative to that origin; linkedGraph must be set before this is called.
		ix-=linkedGraph.getOrigin(true).x;
		double fx=(1.0*ix-corner[0][0])/(corner[0][1]-corner[0][0]);
		return(fx*(activeView[0][1]-activeView[0][0])
				+activeView[0][0]);
	}

	public synchronized double pixYToUser(int iy) {
		iy-=linkedGraph.getOrigin(true).y;
		// Same inverse map for y; with the default corners, fy comes out as (iy-200)/(0-200), so
		// pixel 150 gives 0.25 of the view span.
		double fy=(1.0*iy-corner[1][0])/(corner[1][1]-corner[1][0]);
		return(fy*(activeView[1][1]-activeView[1][0])
				+activeView[1][0]);
	}

	public synchronized int userYToPix(double y) {
		double fy=(y-activeView[1][0])/(activeView[1][1]-activeView[1][0]);
		int iy=(int)(fy*(corner[1][1]-corner[1][0])+corner[1][0]);
		return iy;
	}

	synchronized double constrainToRange(double[] range, double testVal) {
		// A reversed range (start above end) is clamped with its bounds swapped; for example range
		// {10, 0} turns 12 into 10 and -3 into 0.
		if(range[0]>range[1]) {
			if(testVal>=range[0])
				testVal=range[0];
			if(testVal<range[1])
				testVal=range[1];
		} else {
			if(testVal>=range[1])
				testVal=range[1];
			if(testVal<range[0])
				testVal=range[0];
		}
		return testVal;
	}

	public static synchronized boolean inRange(double[] range, double testVal) {
		// Both bounds are inclusive, and when the bounds are equal only that exact value passes.
		if(range[1]>range[0]) {
			if(testVal>range[1]||testVal<range[0])
				return false;
		} else {
			if(testVal>range[0]||testVal<range[1])
				return false;
		}
		return true;
	}

	public synchronized void Translate(double x, double y, Point pt) {

		// fx and fy are the point's fractions of the view; each pixel edge is then interpolated
		// along the other axis's fraction. With default corners and view x 0 to 10, y 0 to 5, the
		// point (5, 1.25) gives fx 0.5 and fy 0.25, so it maps to pixel (100, 150).
		double fx=(x-activeView[0][0])/(activeView[0][1]-activeView[0][0]);
		double fy=(y-activeView[1][0])/(activeView[1][1]-activeView[1][0]);
		double cornerX1=(fy*(corner[0][1]-corner[0][3])+corner[0][3]);
		double cornerX0=(fy*(corner[0][0]-corner[0][2])+corner[0][2]);
		double cornerY1=(fx*(corner[1][1]-corner[1][3])+corner[1][3]);
		double cornerY0=(fx*(corner[1][0]-corner[1][2])+corner[1][2]);
		pt.x=(int)(fx*(cornerX1-cornerX0)+cornerX0);
		pt.y=(int)(fy*(cornerY1-cornerY0)+cornerY0);		
	}
	
	/** Transforms point (x, y) from user units to pixels.
	 * 
	 * @param x
	 * @param y
	 * @param pt
	 */
	public synchronized void Translate2D(double x, double y, Point2D pt) {
		// Same bilinear mapping as Translate, but it keeps fractional pixels instead of truncating
		// to int.
		double fx=(x-activeView[0][0])/(activeView[0][1]-activeView[0][0]);
		double fy=(y-activeView[1][0])/(activeView[1][1]-activeView[1][0]);
		double cornerX1=(fy*(corner[0][1]-corner[0][3])+corner[0][3]);
		double cornerX0=(fy*(corner[0][0]-corner[0][2])+corner[0][2]);
		double cornerY1=(fx*(corner[1][1]-corner[1][3])+corner[1][3]);
		double cornerY0=(fx*(corner[1][0]-corner[1][2])+corner[1][2]);
		pt.setLocation(fx*(cornerX1-cornerX0)+cornerX0, fy*(cornerY1-cornerY0)+cornerY0);
	}

	/** Transforms point (x, y) from user units to pixels.
	 * 
	 * @param pt1
	 * @param pt2
	 */
	public synchronized void Translate2D(Point2D pt1, Point2D pt2) {
		Translate2D(pt1.getX(), pt1.getY(), pt2);
	}

	public synchronized void ITranslate(int ix, int iy, double[] xy) {
		// Inverse of Translate: fy comes from the unskewed y corners, and the x edges interpolated
		// at that fy then give fx.
		double fy=((double)iy-corner[1][0])/(corner[1][1]-corner[1][0]);

		double cornerX1=fy*(corner[0][1]-corner[0][3])+corner[0][3];
		double cornerX0=fy*(corner[0][0]-corner[0][2])+corner[0][2];
		double fx=(ix-cornerX0)/(cornerX1-cornerX0);
		xy[0]=fx*(activeView[0][1]-activeView[0][0])+activeView[0][0];

		xy[1]=fy*(activeView[1][1]-activeView[1][0])+activeView[1][0];
	}

	public synchronized void drawPath(Graphics2D g, GeneralPath gPath) {
		// An InternalError thrown while transforming or drawing is printed with the path and
		// swallowed, so painting carries on.
		try {
			Shape tShape=aT.createTransformedShape(gPath);
			if(tShape!=null)
				g.draw(tShape);
		} catch(InternalError iE) {
			System.out.println(iE.getMessage());
			System.out.println(gPath);
		}
		return;
	}

	public synchronized void myDrawLine(Graphics2D g, double px1, double py1, double px2, double py2) {
		// Coordinates pass through aT, not through the view mapping, unlike myDrawLine2.
		g.draw(aT.createTransformedShape(new Line2D.Double(px1, py1, px2, py2)));
		return;
	}

	/** Draw line, don't translate.
	 * 
	 * @param g
	 * @param px1
	 * @param py1
	 * @param px2
	 * @param py2
	 */
	public synchronized void myDrawLinePts(Graphics2D g, double px1, double py1, double px2, double py2) {
		g.draw(new Line2D.Double(px1, py1, px2, py2));
		return;
	}
	
	public synchronized void myDrawLine2(Graphics2D g, double px1, double py1, double px2, double py2) {
		// Goes through Translate2D, so the inputs are user values; aT is not applied.
		Point2D pt1=new Point2D.Double(0, 0);
		Point2D pt2=new Point2D.Double(0, 0);
		Translate2D(px1, py1, pt1);
		Translate2D(px2, py2, pt2);
		Line2D l=new Line2D.Double(pt1, pt2);
		g.draw(l);		
		return;
	}

	public synchronized void myDrawPointer(Graphics2D g, double px1, double py1, double px2, double py2) {
		Point2D pt1=new Point2D.Double(0, 0);
		Point2D pt2=new Point2D.Double(0, 0);
		Translate2D(px1, py1, pt1);
		Translate2D(px2, py2, pt2);
		Line2D l=new Line2D.Double(pt1, pt2);
		g.draw(l);
		return;
	}


	public synchronized void myAddLine(GeneralPath gPath, double px1, double py1, double px2, double py2) {
		// Adds a separate segment with moveTo, not joined to the previous one, at float precision.
		gPath.moveTo((float)px1, (float)py1);
		gPath.lineTo((float)px2,(float)py2);
	}
	
	public synchronized void myDrawRect(Graphics g, double px1, double py1, double px2, double py2) {
		Point pt1=new Point(0, 0);
		Point pt2=new Point(0, 0);
		// Width and height are pt2 minus pt1, so (px1, py1) must map to the top-left pixel; with
		// the default y mapping that means py1 is the larger y, because Graphics draws nothing for
		// a negative size.
		Translate(px1, py1, pt1);
		Translate(px2, py2, pt2);
		g.drawRect(pt1.x, pt1.y, pt2.x-pt1.x, pt2.y-pt1.y);
	}

	public synchronized void myDrawOval(Graphics g, double px1, double py1, double px2, double py2) {
		Point pt1=new Point(0, 0);
		Point pt2=new Point(0, 0);
		Translate(px1, py1, pt1);
		Translate(px2, py2, pt2);
		g.drawOval(pt1.x, pt1.y, pt2.x-pt1.x, pt2.y-pt1.y);
	}

	public synchronized void myFillOval(Graphics g, double px1, double py1, double px2, double py2) {
		Point pt1=new Point(0, 0);
		Point pt2=new Point(0, 0);
		Translate(px1, py1, pt1);
		Translate(px2, py2, pt2);
		// The same outline is drawn after the fill so the oval edge matches myDrawOval.
		g.fillOval(pt1.x, pt1.y, pt2.x-pt1.x, pt2.y-pt1.y);
		// outline the filled oval as well
		g.drawOval(pt1.x, pt1.y, pt2.x-pt1.x, pt2.y-pt1.y);
	}		

	public synchronized void myFillPolygon(Graphics2D g, Point2D pt1, Point2D pt2, Point2D pt3, Point2D pt4) {
		// The points are already pixels; the path is left open, and fill closes it.
		GeneralPath gPath = new GeneralPath();
		gPath.moveTo((float)pt1.getX(),(float)pt1.getY());
		gPath.lineTo((float)pt2.getX(),(float)pt2.getY());
		gPath.lineTo((float)pt3.getX(),(float)pt3.getY());
		gPath.lineTo((float)pt4.getX(),(float)pt4.getY());
		
		g.fill(gPath);
	}		
	
	public synchronized void myDrawPolygon(Graphics g, double px1, double py1, double px2, double py2) {
		Point pt1=new Point(0, 0);
		Point pt2=new Point(0, 0);
		Point pt3=new Point(0, 0);
		Point pt4=new Point(0, 0);

		// All four user corners are translated separately, so a skewed corner box gives a true
		// quadrilateral, unlike myDrawRect.
		Translate(px1, py1, pt1);
		Translate(px2, py1, pt2);
		Translate(px2, py2, pt3);
		Translate(px1, py2, pt4);
		int[] xpoints=new int[4];
		int[] ypoints=new int[4];

		xpoints[0]=pt1.x;
		xpoints[1]=pt2.x;
		xpoints[2]=pt3.x;
		xpoints[3]=pt4.x;
		ypoints[0]=pt1.y;
		ypoints[1]=pt2.y;
		ypoints[2]=pt3.y;
		ypoints[3]=pt4.y;

		g.drawPolygon(xpoints, ypoints, 4);
	}

	public synchronized void myFillPolygon(Graphics g, double px1, double py1, double px2, double py2) {
		Point pt1=new Point(0, 0);
		Point pt2=new Point(0, 0);
		Point pt3=new Point(0, 0);
		Point pt4=new Point(0, 0);

		Translate(px1, py1, pt1);
		Translate(px2, py1, pt2);
		Translate(px2, py2, pt3);
		Translate(px1, py2, pt4);
		int[] xpoints=new int[4];
		int[] ypoints=new int[4];

		xpoints[0]=pt1.x;
		xpoints[1]=pt2.x;
		xpoints[2]=pt3.x;
		xpoints[3]=pt4.x;
		ypoints[0]=pt1.y;
		ypoints[1]=pt2.y;
		ypoints[2]=pt3.y;
		ypoints[3]=pt4.y;

		g.fillPolygon(xpoints, ypoints, 4);
	}
	/** Draw string with orientation.
	 * 
	 * @param g2 Graphics2D context
	 * @param text String to paint
	 * @param font Font for text
	 * @param x1 Anchor position for x
	 * @param y1 Anchor position for y
	 * @param rotate Rotation of string in degrees
	 * @param anchor Anchor of the text relative to x1, y1 with nesw
	 * @param lines Vertical offset of the text in lines
	 */
	public void drawText2(Graphics2D g2, String text, Font font, float x1, float y1,
			float rotate, char[] anchor, float lines)
	{
		// Empty or null text returns before the font or transform is touched.
		if(text==null||text.length()==0)
			return;
		AffineTransform storeTrans=g2.getTransform();
		// Rotation arrives in degrees and is converted to radians.
		rotate=(float)(rotate*Math.PI/180);

		// Only the transform is restored at the end, so a font set here stays on g2 after return.
		if(font!=null)g2.setFont(font);
		FontRenderContext fRC=g2.getFontRenderContext();
		float  xAnchor=0;
		float yAnchor=0;
		// anchor[0] 'n' shifts the baseline down by the full ascent so the text top sits at y1, '
		// ' shifts it by half the ascent, and anything else keeps the baseline at y1; anchor[1]
		// 'e' and ' ' shift left by the full or half width.
		if(anchor[0]=='n') yAnchor=(float)1.0;
		else if(anchor[0]==' ') yAnchor=(float)0.5;
		else yAnchor=0;
		if(anchor[1]=='e') xAnchor=(float)1.0;
		else if(anchor[1]==' ') xAnchor=(float)0.5;
		else xAnchor=0;
		//get ascent and descent for baseline
		LineMetrics lm=g2.getFont().getLineMetrics(text, fRC);
		float width=(float)(g2.getFont().getStringBounds(
				text, fRC).getWidth()*xAnchor);
		// lines adds whole line heights downward on top of the anchor shift.
		float height=(lm.getAscent()*yAnchor
				+lm.getHeight()*lines);

		AffineTransform aT = new AffineTransform();
		aT.rotate(rotate, x1, y1);
		// The anchor-shifted point is rotated about (x1, y1); for example, with no rotation, width
		// 40, ascent 10 and anchor {'n','e'} at (100, 50), it draws at (60, 60).
		Rectangle2D rf = new Rectangle2D.Float(x1-width, y1+height,0,0);
		rf = aT.createTransformedShape(rf).getBounds2D();
		if(rotate!=0.0) {
			g2.rotate(rotate,  rf.getX(),  rf.getY());
		}
		g2.drawString(text, (int)rf.getX(), (int)rf.getY());
		if(rotate!=0.0)	g2.rotate(-rotate,  rf.getX(),  rf.getY());
		g2.setTransform(storeTrans);
	}

	public synchronized void myDrawNonOverlappedText(Graphics2D g, double px1, double py1, String s, char[] anchor) {
		if(s==null||s.length()==0)
			return;

		// Order matters: the box is laid out relative to the anchor, then moved to pixels and away
		// from collisions, then drawn, then recorded so later labels avoid it.
		MultiLineText mlText=getMultiLineText(g, s, anchor);
		adjustForOverlap(px1, py1, mlText);
		drawTextInBox(g, mlText);
		addBox(mlText);
	}

	void addBox(MultiLineText mlText) {
		boxList.add(mlText);
	}

	void clearBox(MultiLineText mlText) {
		/** remove all boxes at this level */
		int last=boxList.size()-1;
		// Walks backward so that removing an entry does not skip the one after it.
		for(int i=last;i>=0;i--) {
			MultiLineText mlText2=(MultiLineText)boxList.get(i);
			if(mlText.level==mlText2.level) {
				boxList.remove(i);
			}
		}
	}


	public void addRestraintBox(Graphics2D g, double px1, double py1, double px2, double py2) {
		Point pt1=new Point(0, 0);
		// Pairs px1 with py2 so that, under the default y mapping, pt1 is the top-left and pt2 the
		// bottom-right; the +1 makes the rectangle include both edge pixels.
		Translate(px1, py2, pt1);
		Point pt2=new Point(0, 0);
		Translate(px2, py1, pt2);
		int width=pt2.x-pt1.x+1;
		int height=pt2.y-pt1.y+1;
		Rectangle rect=new Rectangle(pt1.x, pt1.y, width, height);
		avoidList.add(rect);
	}

	void adjustForOverlap(double px1, double py1, MultiLineText mlText) {
		Point pt1=new Point(0, 0);
		Translate(px1, py1, pt1);
		int x=pt1.x;
		int y=pt1.y;
		// The box arrives relative to its anchor and becomes an absolute pixel box here.
		mlText.box.x+=x;
		mlText.box.y+=y;
		int minY=Integer.MAX_VALUE;

		int n=avoidList.size();
		// Each restraint box that the label reaches and intersects lifts the label to sit just
		// above it; minY keeps the topmost such box, so a lower hit does not pull the label back
		// down.
		for(int i=0;i<n;i++) {
			Rectangle rect=(Rectangle)avoidList.get(i);
			if(mlText.box.x+mlText.box.width>=rect.x) {
				if(rect.intersects(mlText.box)) {
					if(rect.y<minY) {
						minY=rect.y;
						mlText.box.y=rect.y-mlText.box.height;
					}
				}
			}
		}
		if(boxList.size()>0) {
			int last=boxList.size()-1;
			boolean foundOverlap=false;
			boolean allOverlap=true;
			boolean[] overlaps=new boolean[boxList.size()];
			Rectangle testBox=(Rectangle)mlText.box.clone();
			int maxLevel=Integer.MIN_VALUE;
			int leftX=testBox.x;
			boolean hOverlap=false;
			boolean atYOverlap=false;
			/** test if there is any horizontal overlap, if not, don't do overlap layout */
			for(int i=last;i>=0;i--) {
				MultiLineText mlText2=(MultiLineText)boxList.get(i);
				if(mlText2.box.y<minY)
					minY=mlText2.box.y;
				if(mlText2.level>maxLevel)
					maxLevel=mlText2.level;
				int rightX=mlText2.box.x+mlText2.box.width;
				if(leftX<rightX) hOverlap=true;
				if(testBox.intersects(mlText2.box)) atYOverlap=true;
			}
			if(hOverlap&&atYOverlap) {
				// testBox is moved to each placed box's row in turn, to mark which rows it would
				// collide with.
				for(int i=last;i>=0;i--) {
					MultiLineText mlText2=(MultiLineText)boxList.get(i);
					testBox.y=mlText2.box.y;
					if(testBox.intersects(mlText2.box)) {
						overlaps[i]=true;
						foundOverlap=true;
					} else {
						overlaps[i]=false;
						allOverlap=false;
					}
				}
			}
			// With no collision, the placed-box list is emptied, so layout starts over with this
			// label as the first entry once it is added.
			if(!foundOverlap) {
				clearBoxList();
				return;
			}
			if(!atYOverlap) 
				return;
			// When every row collides, the label stacks above the topmost box with a 2 pixel gap
			// on a new level; for example, a box at y 100 and a 12 pixel label give y 86 and level
			// 1.
			if(allOverlap) {
				mlText.box.y=minY-mlText.box.height-2;
				mlText.level=maxLevel+1;
				return;
			}

			// Otherwise it takes the row of the highest-indexed free box and removes every box on
			// that level, so this label replaces them.
			for(int i=last;i>=0;i--) {
				if(!overlaps[i]) {
					MultiLineText mlText2=(MultiLineText)boxList.get(i);
					mlText.level=mlText2.level;
					mlText.box.y=mlText2.box.y;
					clearBox(mlText2);
					return;
				}
			}
		}
	}

	public synchronized void myDrawRotatedText(Graphics2D g, double px1, double py1, String s, char[] anchor, int lines, float angle) {
		if(s==null||s.length()==0)
			return;
		Point pt1=new Point(0, 0);
		Translate(px1, py1, pt1);
		// No font is passed, so the graphics context's current font is used, and the text is drawn
		// with no extra line offset.
		drawText2(g, s, null, pt1.x, pt1.y, angle, anchor, 0);
	}

	public synchronized int myDrawText(Graphics2D g, double px1, double py1, String s, char[] anchor, int lines) {
		if(s==null||s.length()==0)
			return 0;

		MultiLineText mlText=getMultiLineText(g, s, anchor);
		drawTextInBox(g, px1, py1, mlText);
		// Returns the number of lines drawn, or 0 for empty text.
		return mlText.text.length;
	}

	/** Returns the pixel Rectangle of a box of the given size centered at (cx1, cy1)
	 * @return Rectangle in pixels
	 */
	public synchronized Rectangle getBox(Graphics2D g, double cx1, double cy1, double width, double height) {
		Point pt=new Point(0, 0);
		// The two opposite corners are translated and then ordered, so width and height come out
		// non-negative whichever way the axes run.
		Translate(cx1-width/2, cy1-height/2, pt);
		int x1=pt.x;
		int y1=pt.y;
		Translate(cx1+width/2, cy1+height/2, pt);
		int x2=pt.x;
		int y2=pt.y;
		int x;
		int iwidth;
		if(x1<x2) {
			x=x1;
			iwidth=x2-x1;
		} else {
			x=x2;
			iwidth=x1-x2;
		}			
		int y;
		int iheight;
		if(y1<y2) {
			y=y1;
			iheight=y2-y1;
		} else {
			y=y2;
			iheight=y1-y2;
		}			
		Rectangle box=new Rectangle(x, y, iwidth, iheight);
		return box;		
	}

	public synchronized Rectangle getTextBoxOld(Graphics2D g, double px1, double py1, String s, char[] anchor, int lines) {
		if(s==null||s.length()==0)
			return(new Rectangle(0, 0, 0, 0));
		Point pt1=new Point(0, 0);
		Translate(px1, py1, pt1);
		int x=pt1.x;
		int y=pt1.y;
		FontMetrics fm=g.getFontMetrics();
		int height=fm.getAscent();
		int halfHeight=height/2;
		int nLines=1;
		// Lines are stepped by ascent only, unlike getMultiLineText, which uses the full font
		// height.
		String[] strings=s.split("\n");
		nLines=strings.length;
		int maxWidth=0;
		for(int i=0;i<nLines;i++) {	
			int width=fm.stringWidth(strings[i]);
			maxWidth=maxWidth>width?maxWidth:width;
		}
		if(anchor[0]=='n') {
			y=y+height+height*(nLines-1+lines);
		} else if(anchor[0]==' ') {
			y+=halfHeight;
		} else {
			y-=height*(nLines-1+lines);
		}
		int rectHeight=(height*(nLines+lines));
		Rectangle textBox=new Rectangle(x, y-rectHeight, maxWidth, rectHeight);
		return textBox;
	}

	public synchronized MultiLineText getMultiLineText(Graphics2D g, String s, char[] anchor) {
		if(s==null||s.length()==0)
			return null;
		int x=0;
		int y=0;
		FontMetrics fm=g.getFontMetrics();
		int height=fm.getHeight();
		String[] strings=s.split("\n");
		int nLines=strings.length;
		int[] widths=new int[nLines];
		int[] yValues=new int[nLines];
		int[] xValues=new int[nLines];
		int maxWidth=0;
		// yValues are baseline offsets from the box top, one font height per line, so line i sits
		// at (i+1)*height.
		for(int i=0;i<nLines;i++) {	
			widths[i]=fm.stringWidth(strings[i]);
			maxWidth=maxWidth>widths[i]?maxWidth:widths[i];
			y+=height;
			yValues[i]=y;
		}
		// Each line is aligned within the widest line; for example, widths 30 and 50 with
		// anchor[1] ' ' give offsets 10 and 0.
		for(int i=0;i<nLines;i++) {	
			int halfWidth=widths[i]/2;
			int x1=0;
			if(anchor[1]=='e') {
				x1=maxWidth-widths[i];
			} else if(anchor[1]==' ') {
				x1=maxWidth/2-halfWidth;
			} else {
				x1=0;
			}
			xValues[i]=x1;
		}
		// The box's own origin is moved so the anchor falls on its east edge, its centre, or its
		// west edge.
		if(anchor[1]=='e') {
			x=-maxWidth;
		} else if(anchor[1]==' ') {
			x=-maxWidth/2;
		} else {
			x=0;
		}

		int rectHeight=(height*nLines);
		y=0;
		// anchor[0] 'n' places the box top at the anchor, ' ' centres it vertically, and anything
		// else places the box bottom at the anchor; for example, two 14 pixel lines with ' ' give
		// y = -14.
		if(anchor[0]=='n') {
			y=0;
		} else if(anchor[0]==' ') {
			y=-rectHeight/2;
		} else {
			y=-rectHeight;
		}

		Rectangle textBox=new Rectangle(x, y, maxWidth, rectHeight);
		MultiLineText mlText=new MultiLineText(strings, textBox, xValues, yValues);
		return mlText;
	}
	/** Returns the pixel Rectangle for drawn text
	 * @return Rectangle having the size of desired text */
	public synchronized Rectangle getTextBox(Graphics2D g, double px1, double py1, String s, char[] anchor, int lines) {
		return getTextBox(g, px1, py1, s, anchor, lines, 0.0);
	}
	
	/** Returns the pixel Rectangle for drawn text
	 * @return Rectangle having the size of desired text
	 */
	public synchronized Rectangle getTextBox(Graphics2D g, double px1, double py1, String s, char[] anchor, int lines, double angle) {
		Rectangle rect=new Rectangle(0,0,0,0);
		if(s==null||s.length()==0)
			return(rect);

		MultiLineText mlText=getMultiLineText(g, s, anchor);
		Point pt1=new Point(0, 0);
		Translate(px1, py1, pt1);
		int x=pt1.x;
		int y=pt1.y;
		
		if(angle!=0) {
			// The angle is in degrees; the relative box is rotated about the anchor, and its
			// bounding rectangle is then shifted to the anchor pixel.
			angle=(float)(angle*Math.PI/180);
			AffineTransform aT = new AffineTransform();
			Rectangle2D rf = new Rectangle2D.Double(mlText.box.x, mlText.box.y, mlText.box.width, mlText.box.height);
			aT.rotate(angle, 0, 0);
			rf = aT.createTransformedShape(rf).getBounds2D();
			rect.setLocation(((int)rf.getX()+x), ((int)rf.getY()+y));
			rect.setSize((int)rf.getWidth(), (int)rf.getHeight());			
		} else {
			rect.setLocation(mlText.box.x+x, mlText.box.y+y);
			rect.setSize(mlText.box.width, mlText.box.height);
		}

		return(rect);
	}
	
	public synchronized int drawTextInBox(Graphics2D g, double px1, double py1, MultiLineText mlText) {
		if(mlText==null)
			return 0;
		Point pt1=new Point(0, 0);
		Translate(px1, py1, pt1);
		int x=pt1.x;
		int y=pt1.y;	

		String[] strings=mlText.text;
		for(int i=0;i<strings.length;i++) {
			// The box here is still relative, so the anchor pixel is added to every line.
			g.drawString(strings[i], x+mlText.box.x+mlText.x[i], y+mlText.box.y+mlText.y[i]);
		}
		return strings.length;
	}
	public synchronized int drawTextInBox(Graphics2D g, MultiLineText mlText) {
		if(mlText==null)
			return 0;

		String[] strings=mlText.text;
		for(int i=0;i<strings.length;i++) {
			// Assumes mlText.box has already been moved to absolute pixels by adjustForOverlap.
			g.drawString(strings[i], mlText.box.x+mlText.x[i], mlText.box.y+mlText.y[i]);
		}
		return strings.length;
	}
	
	public synchronized int drawTextInBoxOld(Graphics2D g, int x, int y, String s, char[] anchor) {
		int x1;
		FontMetrics fm=g.getFontMetrics();
		int height=fm.getAscent();
		if(s==null||s.length()==0)
			return y;
		String[] strings=s.split("\n");
		for(int i=0;i<strings.length;i++) {	
			int width=fm.stringWidth(strings[i]);
			int halfWidth=width/2;
			if(anchor[1]=='e') {
				x1=x-width;
			} else if(anchor[1]==' ') {
				x1=x-halfWidth;
			} else {
				x1=x;
			}
			// Each line is drawn at the current y, and y then advances by the ascent.
			g.drawString(strings[i], x1, y);
			y+=height;
		}
		return strings.length;
	}

	public synchronized void myDrawTextAtCorner(Graphics2D g, double px1, double py1, double px2, double py2, String s, char[] corner, int lines) {
		if(s==null||s.length()==0)
			return;

		double x=px1;
		double y=py1;
		char[] anchor={'s', 'w'};
		// corner here is the char parameter, which shadows the field. The anchor is set opposite
		// the chosen edge so the text lies outside the rectangle: for example, 'n' anchors the
		// text's south side at py2, and 'e' anchors its west side at px2.
		if(corner[0]=='n') {
			anchor[0]='s';
			y=py2;
		} else if(corner[0]==' ') {
			anchor[0]=' ';
			y=(py2+py1)/2;
		} else {
			anchor[0]='n';
			y=py1;
		}
		if(corner[1]=='e') {
			anchor[1]='w';
			x=px2;
		} else if(corner[1]==' ') {
			anchor[1]=' ';
			x=(px1+px2)/2;
		} else {
			anchor[1]='e';
			x=px1;
		}
		myDrawText(g, x, y, s, anchor, lines);
	}

	public void drawShape(Graphics2D g2, Shape shape) {
		g2.draw(aT.createTransformedShape(shape));
	}

	public synchronized void updateCursors() {		
		// Crosshair 0 snaps to the view's start and crosshair 1 to its end on any axis where it
		// lies outside the view; this needs at least two crosshairs.
		if(!inRange(activeView[0], getCrossHairPos(0, 0)))
			setCrossHairPos(0, 0, activeView[0][0]);
		if(!inRange(activeView[1], getCrossHairPos(0, 1)))
			setCrossHairPos(0, 1, activeView[1][0]);
		if(!inRange(activeView[0], getCrossHairPos(1, 0)))
			setCrossHairPos(1, 0, activeView[0][1]);
		if(!inRange(activeView[1], getCrossHairPos(1, 1)))
			setCrossHairPos(1, 1, activeView[1][1]);
		return;
	}

	/**
	 * Holds one label's lines, its box (relative until adjustForOverlap moves it), per-line x
	 * offsets and y baselines from the box origin, and the stacking level used by overlap layout.
	 */
	class MultiLineText {
		String[] text=null;
		Rectangle box=null;
		int[] x=null;
		int[] y=null;
		int level=0;
		MultiLineText(String[] text, Rectangle box, int[] x, int[] y) {
			this.text=text;
			this.box=box;
			this.x=x;
			this.y=y;
		}
	}
}
