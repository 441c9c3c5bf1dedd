package com.eltalix.datachord.cvspectra;

public
class PickParameters {
    //PickObject-related parameters
    public int pickX = 0, pickY = 0;
    public String minPickObject = ""; //coordinates and name of pickObject with minimum del
    public int pickObject = 0;        //coordinates or index of the object to pick up/move
    /**
     * Starts at the largest int, so any smaller distance compared against it becomes the new
     * minimum.
     */
    public int minPickDel = Integer.MAX_VALUE;
    public int pickJiggle = 11;       //radius in pixels added to pickX and pickY;
				      //for certain objects (e.g. cursors) define larger pick regions
}
