/*
 * Holds the settings of one dimension of a peak list as mutable fields with plain getters and
 * setters, with no checks on the values; copy makes a full duplicate.
 */
package com.eltalix.datachord.datasets.peaks;

/**
 * Per-dimension settings of a peak list: name, search template, tolerances, spectral width and
 * frequency, reference, default user-label pattern, relation, precision, data dimension and
 * folding.
 */
public class SpectralDim {
    private String dimName;
    private String findLabel = "";
    private double tol = 0.1;
    /**
     * Resonance.search accepts a resonance whose average shift lies within this distance of the
     * query, so it is in shift units.
     */
    private double idTol = 0.1;
    private double sw = 1000.0;
    private double sf = 500.0;
    private double ref = 0.0;
    private String pattern = "";
    private String relation = "";
    private int precision = 3;
    private int dataDim;
    /**
     * Starts as 'n' with foldCount 0; this class interprets no mode letters.
     */
    private char foldMode = 'n';
    private int foldCount = 0;
    private int size = 0;

    /**
     * iDim is zero-based: iDim 0 gives the dim name "D1" and data dim 0.
     */
    public SpectralDim(int iDim) {
        dimName = "D" + (iDim + 1);
        dataDim = iDim;
    }

    SpectralDim copy(int iDim) {
        // The copied fields overwrite the name and data dim that the constructor set, so iDim has
        // no lasting effect on the result. Strings are shared, which is harmless because they are
        // immutable.
        SpectralDim s = new SpectralDim(iDim);
        s.dimName = dimName; s.findLabel = findLabel; s.tol = tol; s.idTol = idTol; s.sw = sw; s.sf = sf;
        s.ref = ref; s.pattern = pattern; s.relation = relation; s.precision = precision; s.dataDim = dataDim;
        s.foldMode = foldMode; s.foldCount = foldCount; s.size = size;
        return s;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String v) {
        dimName = v;
    }

    public String getFindLabel() {
        return findLabel;
    }

    public void setFindLabel(String v) {
        findLabel = v;
    }

    public double getTol() {
        return tol;
    }

    public void setTol(double v) {
        tol = v;
    }

    public double getIdTol() {
        return idTol;
    }

    public void setIdTol(double v) {
        idTol = v;
    }

    public double getSw() {
        return sw;
    }

    public void setSw(double v) {
        sw = v;
    }

    public double getSf() {
        return sf;
    }

    public void setSf(double v) {
        sf = v;
    }

    public double getRef() {
        return ref;
    }

    public void setRef(double v) {
        ref = v;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String v) {
        pattern = v;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String v) {
        relation = v;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int v) {
        precision = v;
    }

    public int getDataDim() {
        return dataDim;
    }

    public void setDataDim(int v) {
        dataDim = v;
    }

    public char getFoldMode() {
        return foldMode;
    }

    public void setFoldMode(char v) {
        foldMode = v;
    }

    public int getFoldCount() {
        return foldCount;
    }

    public void setFoldCount(int v) {
        foldCount = v;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int v) {
        size = v;
    }
}
