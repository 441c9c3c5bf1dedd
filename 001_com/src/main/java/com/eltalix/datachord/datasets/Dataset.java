package com.eltalix.datachord.datasets;

import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakDim;
import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.datasets.peaks.PeakPick;
import com.eltalix.datachord.datasets.peaks.SpectralDim;
import com.eltalix.datachord.math.VecMat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * An N-dimensional NMR dataset: a tiled float file (or a vecmat vector), its header, its
 * per-dimension parameters and its display metadata. Open datasets are kept by name.
 * <p>
 * File layout. The file starts with a header of {@code fileHeaderSize} bytes (2048 by default),
 * followed by the blocks. A block holds blockSize[0]*...*blockSize[n-1] points, dimension 0
 * varying fastest, and is preceded by {@code blockHeaderSize} bytes (0 by default, left zero).
 * Blocks follow each other with dimension 0 varying fastest; edge blocks are padded. A point is
 * a 32-bit float (dataType 0) or a 64-bit double (dataType 1). All numbers, header included, use
 * the dataset's byte order (big-endian, or little-endian when {@code swap} is set). Header fields
 * (byte offset: type name):
 * <pre>
 *  0: int magic 0x4E564A44 (read in the wrong order it shows the file is little-endian)
 *  4: int fileHeaderSize    8: int blockHeaderSize   12: int nDim
 * 16: int dataType         20: int rdims            24-31: zero
 * 32+48*d, for each dimension d:
 *    +0 int size  +4 int vsize  +8 int blockSize  +12 int flags (bit 0 complex, bit 1
 *    freqdomain, bits 8-15 refunits)  +16 double sw  +24 double sf  +32 double ref
 *    +40 double refpt (0-based)
 * </pre>
 * A file without the magic opens as raw data: one dimension of all its floats and no header, to
 * be laid out from Tcl with {@code dims}, {@code fileheadersize} and {@code blkheadersize}. The
 * header is written only when fileHeaderSize leaves room for it. Everything else (labels,
 * nucleus, phases, levels, colours, title, solvent, noise, properties, and the referencing again)
 * goes to the parameter file beside the data file (its extension replaced by ".par"), written
 * on {@code writeHeader} and on closing a writable dataset: one {@code nv_dataset} subcommand per
 * line without the dataset name, as {@code ::nv::data::io::nvj::readNVParFile} reads it. When the
 * binary header is not written, the parameter file starts with the layout (dims, header sizes,
 * data type, byte order).
 */
public class Dataset {
    static final int MAGIC = 0x4E564A44, DEFAULT_HEADER = 2048, MAX_BLOCK = 4096;
    static final Map<String, Dataset> theFiles = new LinkedHashMap<>();
    static final TreeSet<String> propertyNames = new TreeSet<>();

    /** The registry name (not the path). */
    public String fileName;
    public File file = null;
    public MappedMatrixInterface dataFile = null;
    RandomAccessFile raf = null;
    public VecMat vecMat = null;
    boolean writable = false;
    public boolean hasBeenWritten = false;
    public int nDim = 0;
    public int[] blockSize = new int[0];
    public int fileHeaderSize = DEFAULT_HEADER;
    public int blockHeaderSize = 0;
    public int dataType = 0;
    public boolean swap = false;
    public boolean gotByteOrder = false;
    public int rdims = 0;
    int[] size = new int[0], vsize, vsize_r, refUnits;
    double[] sw, sw_r, sf, ref, ref_r, refPt, refPt_r, ph0, ph0_r, ph1, ph1_r;
    boolean[] complex, complex_r, freqDomain, freqDomain_r;
    public String[] label;
    String[] dlabel;
    Nucleus[] nucleus;
    double lvl = 1.0, scale = 1.0;
    int posneg = 1;
    String posColor = "black", negColor = "red", title = "", solvent = "";
    public Double noiseLevel = null;
    final Map<String, String> properties = new LinkedHashMap<>();
    public Map<String, Object> paths = new HashMap<>();
    final CopyOnWriteArrayList<DatasetListener> observers = new CopyOnWriteArrayList<>();
    double[][] sliceRMSD = null;
    boolean sliceValid = false;
    int[][] scanPt, scanCur, scanLast;
    int[] scanDim;
    VecMat scanVec;

    /** A nucleus such as 1H or 13C. */
    public static class Nucleus {
        final String name;

        public Nucleus(String name) {
            this.name = name;
        }

        /** Mass number first: "1H", "13C"; "" when unset. */
        public String getNameNumber() {
            return name;
        }
    }

    /** Opens an existing data file and registers it under name, or name_N when name is taken. */
    public Dataset(Interp interp, String fileName, String name, boolean writable) throws TclException {
        file = new File(fileName);
        if (!file.isFile()) throw new TclException(interp, "nv_dataset: can't open \"" + fileName + "\": no such file");
        this.writable = writable;
        try {
            raf = new RandomAccessFile(file, writable ? "rw" : "r");
            readHeader();
            dataFile = new MappedMatrixFile(this, raf, writable);
        } catch (IOException e) {
            throw new TclException(interp, "nv_dataset: can't open \"" + fileName + "\": " + e.getMessage());
        }
        hasBeenWritten = true;
        String regName = name;
        for (int i = 1; theFiles.containsKey(regName); i++) regName = name + "_" + i;
        register(regName);
    }

    /** Creates a new zero-filled data file with the given sizes, open and writable. */
    public Dataset(Interp interp, String fileName, String name, int[] sizes) throws TclException {
        if (theFiles.containsKey(name)) throw new TclException(interp, "nv_dataset: dataset \"" + name + "\" is already open");
        if (sizes.length < 1) throw new TclException(interp, "nv_dataset: no sizes");
        for (int s : sizes) if (s < 1) throw new TclException(interp, "nv_dataset: invalid size " + s);
        for (String n : checkExistingFile(interp, fileName)) {
            if (getFile(n).dataFile != null) throw new TclException(interp, "nv_dataset: file \"" + fileName + "\" is open as dataset " + n);
        }
        file = new File(fileName);
        writable = true;
        nDim = sizes.length;
        setNDim();
        for (int i = 0; i < nDim; i++) setSize(i, sizes[i]);
        newHeader();
        title = file.getName();
        try {
            raf = new RandomAccessFile(file, "rw");
            raf.setLength(0);
            dataFile = new MappedMatrixFile(this, raf, true);
            raf.setLength(((MappedMatrixFile) dataFile).fileLength());
        } catch (IOException e) {
            throw new TclException(interp, "nv_dataset: can't create \"" + fileName + "\": " + e.getMessage());
        }
        register(name);
        writeHeader();
    }

    /** A one-dimensional dataset over the vecmat vector of that name, registered under it. */
    public Dataset(Interp interp, String vecMatName) throws TclException {
        vecMat = VecMat.get(vecMatName);
        if (vecMat == null) throw new TclException(interp, "nv_dataset: vector \"" + vecMatName + "\" doesn't exist");
        writable = true;
        nDim = 1;
        setNDim();
        newHeader();
        syncVecMat();
        title = vecMatName;
        register(vecMatName);
    }

    /** Size and referencing follow the vector, whose size may have changed since. */
    void syncVecMat() {
        size[0] = vsize[0] = vsize_r[0] = vecMat.size;
        blockSize[0] = Math.max(1, vecMat.size);
        complex[0] = complex_r[0] = vecMat.complex;
        freqDomain[0] = freqDomain_r[0] = vecMat.freqDomain;
        sf[0] = vecMat.centerFreq;
        sw[0] = sw_r[0] = 1.0 / vecMat.dwellTime;
        ref[0] = ref_r[0] = vecMat.refValue;
        refPt[0] = refPt_r[0] = vecMat.size / 2.0;
    }

    void register(String name) {
        fileName = name;
        synchronized (theFiles) {
            theFiles.put(name, this);
        }
    }

    public static Dataset getFile(String name) {
        synchronized (theFiles) {
            return theFiles.get(name);
        }
    }

    public static TclObject listDatasets() throws TclException {
        TclObject list = TclList.newInstance();
        synchronized (theFiles) {
            for (String name : theFiles.keySet()) TclList.append(null, list, TclString.newInstance(name));
        }
        return list;
    }

    public static boolean checkExistingName(String name) {
        return getFile(name) != null;
    }

    /** Names of the open datasets whose file is the one at path. */
    public static ArrayList<String> checkExistingFile(Interp interp, String path) throws TclException {
        ArrayList<String> names = new ArrayList<>();
        try {
            String canon = new File(path).getCanonicalPath();
            synchronized (theFiles) {
                for (Dataset d : theFiles.values()) {
                    if (d.file != null && d.file.getCanonicalPath().equals(canon)) names.add(d.fileName);
                }
            }
        } catch (IOException e) {
            throw new TclException(interp, e.getMessage());
        }
        return names;
    }

    public String getName() {
        return fileName;
    }

    public boolean isWritable() {
        return writable;
    }

    public void addObserver(DatasetListener l) {
        observers.addIfAbsent(l);
    }

    public void removeObserver(DatasetListener l) {
        observers.remove(l);
    }

    void modified() {
        sliceValid = false;
        for (DatasetListener l : observers) l.datasetModified(this);
    }

    /** Writes header and parameter file of a writable dataset, then unregisters and releases it. */
    public void close(Interp interp) throws TclException {
        try {
            if (writable && dataFile != null) writeHeader();
            if (dataFile != null) dataFile.close();
        } catch (IOException e) {
            throw new TclException(interp, "nv_dataset close: " + e.getMessage());
        } finally {
            synchronized (theFiles) {
                theFiles.remove(fileName);
            }
            dataFile = null;
            for (DatasetListener l : observers) l.datasetRemoved(this);
        }
    }

    public void rename(Interp interp, String newName) throws TclException {
        synchronized (theFiles) {
            if (theFiles.containsKey(newName)) throw new TclException(interp, "nv_dataset rename: dataset \"" + newName + "\" exists");
            theFiles.remove(fileName);
            theFiles.put(newName, this);
        }
        fileName = newName;
        for (DatasetListener l : observers) l.datasetRenamed(this);
    }

    /** Reopens the file read-only or writable. */
    public void changeWriteMode(Interp interp, boolean write) throws TclException {
        if (write == writable || vecMat != null) return;
        try {
            RandomAccessFile newRaf = new RandomAccessFile(file, write ? "rw" : "r");
            dataFile.close();
            raf = newRaf;
            dataFile = new MappedMatrixFile(this, raf, write);
            writable = write;
        } catch (IOException e) {
            throw new TclException(interp, "nv_dataset writable: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- header and layout

    static int[] grow(int[] a, int n, int def) {
        int[] b = Arrays.copyOf(a == null ? new int[0] : a, n);
        for (int i = a == null ? 0 : a.length; i < n; i++) b[i] = def;
        return b;
    }

    static double[] grow(double[] a, int n, double def) {
        double[] b = Arrays.copyOf(a == null ? new double[0] : a, n);
        for (int i = a == null ? 0 : a.length; i < n; i++) b[i] = def;
        return b;
    }

    static boolean[] grow(boolean[] a, int n, boolean def) {
        boolean[] b = Arrays.copyOf(a == null ? new boolean[0] : a, n);
        for (int i = a == null ? 0 : a.length; i < n; i++) b[i] = def;
        return b;
    }

    /** Resizes every per-dimension array to nDim, keeping the values of the dimensions kept. */
    public void setNDim() {
        size = grow(size, nDim, 1);
        vsize = grow(vsize, nDim, 1);
        vsize_r = grow(vsize_r, nDim, 1);
        blockSize = grow(blockSize, nDim, 1);
        refUnits = grow(refUnits, nDim, 3);
        sw = grow(sw, nDim, 5000.0);
        sw_r = grow(sw_r, nDim, 5000.0);
        sf = grow(sf, nDim, 500.0);
        ref = grow(ref, nDim, 0.0);
        ref_r = grow(ref_r, nDim, 0.0);
        refPt = grow(refPt, nDim, 0.0);
        refPt_r = grow(refPt_r, nDim, 0.0);
        ph0 = grow(ph0, nDim, 0.0);
        ph0_r = grow(ph0_r, nDim, 0.0);
        ph1 = grow(ph1, nDim, 0.0);
        ph1_r = grow(ph1_r, nDim, 0.0);
        complex = grow(complex, nDim, false);
        complex_r = grow(complex_r, nDim, false);
        freqDomain = grow(freqDomain, nDim, true);
        freqDomain_r = grow(freqDomain_r, nDim, true);
        int old = label == null ? 0 : label.length;
        label = Arrays.copyOf(label == null ? new String[0] : label, nDim);
        dlabel = Arrays.copyOf(dlabel == null ? new String[0] : dlabel, nDim);
        nucleus = Arrays.copyOf(nucleus == null ? new Nucleus[0] : nucleus, nDim);
        for (int i = old; i < nDim; i++) {
            label[i] = "D" + (i + 1);
            dlabel[i] = "";
            nucleus[i] = new Nucleus("");
        }
        sliceRMSD = null;
    }

    /** Resets the header: default header sizes, float data, all dimensions real, default blocks. */
    public void newHeader() {
        fileHeaderSize = DEFAULT_HEADER;
        blockHeaderSize = 0;
        dataType = 0;
        rdims = nDim;
        defaultBlocks();
        if (dataFile instanceof MappedMatrixFile) ((MappedMatrixFile) dataFile).remap();
    }

    /** Blocks of at most MAX_BLOCK points: the largest block dimension is halved until they fit. */
    void defaultBlocks() {
        for (int i = 0; i < nDim; i++) blockSize[i] = size[i];
        while (true) {
            long n = 1;
            int big = 0;
            for (int i = 0; i < nDim; i++) {
                n *= blockSize[i];
                if (blockSize[i] > blockSize[big]) big = i;
            }
            if (n <= MAX_BLOCK) break;
            blockSize[big] = (blockSize[big] + 1) / 2;
        }
    }

    /** Fits the file to the current layout: a writable file is extended, the mapping is redone. */
    public void dimDataset() {
        if (!(dataFile instanceof MappedMatrixFile)) return;
        for (int i = 0; i < nDim; i++) if (blockSize[i] < 1) blockSize[i] = 1;
        MappedMatrixFile m = (MappedMatrixFile) dataFile;
        try {
            if (writable && raf.length() < m.fileLength()) raf.setLength(m.fileLength());
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
        m.remap();
    }

    int headerBytes() {
        return 32 + 48 * nDim;
    }

    void readHeader() throws IOException {
        long len = raf.length();
        ByteBuffer b = ByteBuffer.allocate((int) Math.min(len, 32));
        raf.getChannel().read(b, 0);
        int magic = len >= 32 ? b.getInt(0) : 0;
        if (magic == MAGIC || magic == Integer.reverseBytes(MAGIC)) {
            swap = magic != MAGIC;
            gotByteOrder = true;
            b.order(swap ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            nDim = b.getInt(12);
            if (nDim < 1 || headerBytes() > len) throw new IOException("bad header");
            setNDim();
            fileHeaderSize = b.getInt(4);
            blockHeaderSize = b.getInt(8);
            dataType = b.getInt(16);
            rdims = b.getInt(20);
            ByteBuffer h = ByteBuffer.allocate(48 * nDim).order(b.order());
            raf.getChannel().read(h, 32);
            for (int i = 0; i < nDim; i++) {
                h.position(48 * i);
                size[i] = h.getInt();
                vsize[i] = vsize_r[i] = h.getInt();
                blockSize[i] = h.getInt();
                int flags = h.getInt();
                complex[i] = complex_r[i] = (flags & 1) != 0;
                freqDomain[i] = freqDomain_r[i] = (flags & 2) != 0;
                refUnits[i] = (flags >> 8) & 0xff;
                sw[i] = sw_r[i] = h.getDouble();
                sf[i] = h.getDouble();
                ref[i] = ref_r[i] = h.getDouble();
                refPt[i] = refPt_r[i] = h.getDouble();
            }
        } else {
            nDim = 1;
            setNDim();
            setSize(0, (int) Math.min(Integer.MAX_VALUE, len / 4));
            newHeader();
            fileHeaderSize = 0;
        }
    }

    /**
     * Writes the binary header (when fileHeaderSize leaves room for it) and the parameter file.
     * A vecmat dataset that has been saved is written out whole instead.
     */
    public void writeHeader() {
        if (vecMat != null) {
            writeVecMat();
            return;
        }
        if (!writable) throw new IllegalStateException("dataset " + fileName + " is not writable");
        try {
            if (fileHeaderSize >= headerBytes()) {
                ByteBuffer b = ByteBuffer.allocate(headerBytes()).order(swap ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                b.putInt(MAGIC).putInt(fileHeaderSize).putInt(blockHeaderSize).putInt(nDim).putInt(dataType).putInt(rdims);
                b.position(32);
                for (int i = 0; i < nDim; i++) {
                    b.putInt(size[i]).putInt(vsize[i]).putInt(blockSize[i]);
                    b.putInt((complex[i] ? 1 : 0) | (freqDomain[i] ? 2 : 0) | ((refUnits[i] & 0xff) << 8));
                    b.putDouble(sw[i]).putDouble(sf[i]).putDouble(ref[i]).putDouble(refPt[i]);
                }
                b.flip();
                raf.getChannel().write(b, 0);
            }
            writeParFile(file);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** The parameter file beside a data file: its extension replaced by ".par". */
    static File parFile(File dataFile) {
        String p = dataFile.getPath();
        int dot = p.lastIndexOf('.');
        if (dot > p.lastIndexOf(File.separatorChar)) p = p.substring(0, dot);
        return new File(p + ".par");
    }

    static String line(Object... words) throws TclException {
        TclObject list = TclList.newInstance();
        for (Object w : words) TclList.append(null, list, TclString.newInstance(String.valueOf(w)));
        return list.toString();
    }

    void writeParFile(File dataFile) throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(parFile(dataFile)))) {
            if (fileHeaderSize < headerBytes()) {
                Object[] dims = new Object[2 + 2 * nDim];
                dims[0] = "dims";
                dims[1] = nDim;
                for (int i = 0; i < nDim; i++) {
                    dims[2 + i] = size[i];
                    dims[2 + nDim + i] = blockSize[i];
                }
                out.println(line(dims));
                out.println(line("fileheadersize", fileHeaderSize));
                out.println(line("blkheadersize", blockHeaderSize));
                out.println(line("datatype", dataType));
                out.println(line("littleendian", swap ? 1 : 0));
            }
            for (int i = 0; i < nDim; i++) {
                int d = i + 1;
                out.println(line("vsize", d, vsize[i]));
                out.println(line("sw", d, sw[i]));
                out.println(line("sf", d, sf[i]));
                out.println(line("ref", d, ref[i]));
                out.println(line("refpt", d, refPt[i] + 1));
                out.println(line("refunits", d, refUnits[i]));
                out.println(line("complex", d, complex[i] ? 1 : 0));
                out.println(line("freqdomain", d, freqDomain[i] ? 1 : 0));
                out.println(line("label", d, label[i]));
                out.println(line("dlabel", d, dlabel[i]));
                if (!nucleus[i].name.equals("")) out.println(line("nucleus", d, nucleus[i].name));
                out.println(line("ph0", d, ph0[i]));
                out.println(line("ph1", d, ph1[i]));
            }
            out.println(line("lvl", lvl));
            out.println(line("posneg", posneg));
            out.println(line("scale", scale));
            out.println(line("poscolor", posColor));
            out.println(line("negcolor", negColor));
            out.println(line("title", title));
            out.println(line("solvent", solvent));
            out.println(line("rdims", rdims));
            if (noiseLevel != null) out.println(line("noise", noiseLevel));
            for (Map.Entry<String, String> e : properties.entrySet()) out.println(line("property", e.getKey(), e.getValue()));
        } catch (TclException e) {
            throw new IOException(e.getMessage());
        }
    }

    public int getSize(int i) {
        return vecMat != null ? vecMat.size : size[i];
    }

    /** Sets the size (and valid size) in the header; the layout follows with dimDataset. */
    public void setSize(int i, int n) {
        size[i] = vsize[i] = vsize_r[i] = n;
    }

    /** Resizes one dimension of the file. */
    public void setNewSize(int i, int n) {
        int[] sizes = size.clone();
        sizes[i] = n;
        resizeTo(sizes);
    }

    public void resize(Interp interp, int[] sizes) throws TclException {
        try {
            resizeTo(sizes);
        } catch (IllegalStateException e) {
            throw new TclException(interp, e.getMessage());
        }
    }

    /** New sizes and default blocks; values already in the file are not moved to the new layout. */
    void resizeTo(int[] sizes) {
        if (vecMat != null) {
            vecMat.resize(sizes[0]);
            syncVecMat();
            return;
        }
        if (!writable) throw new IllegalStateException("dataset " + fileName + " is not writable");
        for (int i = 0; i < nDim; i++) setSize(i, Math.max(1, sizes[i]));
        defaultBlocks();
        dimDataset();
        writeHeader();
    }

    public void setBlockSize(int i, int n) {
        blockSize[i] = n;
        dimDataset();
    }

    public int getVSize(int i) {
        return vsize[i];
    }

    public int getVSize_r(int i) {
        return vsize_r[i];
    }

    public void setVSize(int i, int n) {
        vsize[i] = n;
    }

    public void setVSize_r(int i, int n) {
        vsize_r[i] = n;
    }

    // ---------------------------------------------------------------- data

    double value(int[] idx) throws IOException {
        if (vecMat != null) return vecMat.getVal(idx[0]);
        return ((MappedMatrixFile) dataFile).getDouble(idx);
    }

    void setValue(double v, int[] idx) throws IOException {
        if (vecMat != null) {
            vecMat.setVal(idx[0], v);
        } else {
            ((MappedMatrixFile) dataFile).setDouble(v, idx);
        }
        hasBeenWritten = true;
    }

    /**
     * Reads (write false) or writes (write true) the vector along dim[0] over pt[0] (inclusive,
     * 0-based); the other rows of pt (in dim order) give single points. In a complex file
     * dimension, a complex vector takes interleaved real/imaginary pairs.
     */
    public void readVector(int[][] pt, int[] dim, VecMat v, boolean write) throws IOException {
        int[] idx = new int[nDim];
        for (int i = 1; i < nDim; i++) idx[dim[i]] = pt[i][0];
        boolean pairs = vecMat == null && getComplex_r(dim[0]) && v.complex;
        int n = Math.min(v.size, (pt[0][1] - pt[0][0] + 1) / (pairs ? 2 : 1));
        for (int j = 0; j < n; j++) {
            int p = pt[0][0] + (pairs ? 2 * j : j);
            idx[dim[0]] = p;
            if (vecMat != null && v.complex && vecMat.complex) {
                if (write) {
                    vecMat.setVal(p, v.getVal(j), v.getVal(j, true));
                } else {
                    v.setVal(j, vecMat.getVal(p), vecMat.getVal(p, true));
                }
            } else if (pairs) {
                int[] idx2 = idx.clone();
                idx2[dim[0]] = p + 1;
                if (write) {
                    setValue(v.getVal(j), idx);
                    setValue(v.getVal(j, true), idx2);
                } else {
                    v.setVal(j, value(idx), value(idx2));
                }
            } else if (write) {
                setValue(v.getVal(j), idx);
            } else {
                v.setVal(j, value(idx), 0.0);
            }
        }
        if (write) modified();
    }

    /** Fills m with the plane of the two spanning rows of pt, the first along m's rows. */
    public void readMatrix(Dataset theFile, int[][] pt, int[] dim, double[][] m) throws IOException {
        int r1 = -1, r2 = -1;
        int[] idx = new int[nDim];
        for (int i = 0; i < nDim; i++) {
            idx[dim[i]] = pt[i][0];
            if (pt[i][1] > pt[i][0]) {
                if (r1 < 0) {
                    r1 = i;
                } else if (r2 < 0) {
                    r2 = i;
                }
            }
        }
        for (int i = 0; i < m.length; i++) {
            if (r1 >= 0) idx[dim[r1]] = pt[r1][0] + i;
            for (int j = 0; j < m[i].length; j++) {
                if (r2 >= 0) idx[dim[r2]] = pt[r2][0] + j;
                m[i][j] = value(idx);
            }
        }
    }

    public double readPoint(int[] pt, int[] dim) throws IOException, DatasetException {
        int[] idx = new int[nDim];
        for (int i = 0; i < nDim; i++) {
            if (pt[i] < 0 || pt[i] >= size[dim[i]]) throw new DatasetException("point " + (pt[i] + 1) + " outside dimension " + (dim[i] + 1));
            idx[dim[i]] = pt[i];
        }
        return value(idx);
    }

    public void speedTest() throws IOException {
        if (dataFile == null) return;
        long t0 = System.nanoTime();
        double s1 = dataFile.sum();
        long t1 = System.nanoTime();
        double s2 = dataFile.sumFast();
        long t2 = System.nanoTime();
        System.out.println("sum " + s1 + " " + (t1 - t0) / 1e6 + " ms, sumFast " + s2 + " " + (t2 - t1) / 1e6 + " ms");
    }

    /** Writes a vecmat dataset to the file it was saved to, if any. */
    public void writeVecMat() {
        if (file == null) return;
        try {
            writeVecMat(null, file.getPath());
        } catch (TclException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Saves the vector as a one-dimensional dataset file (complex values interleaved). */
    public void writeVecMat(Interp interp, String outFile) throws TclException {
        syncVecMat();
        int n = vecMat.size * (vecMat.complex ? 2 : 1);
        Dataset out = new Dataset(interp, outFile, "\u0000save", new int[]{n});
        try {
            out.sw[0] = sw[0];
            out.sf[0] = sf[0];
            out.ref[0] = ref[0];
            out.refPt[0] = refPt[0];
            out.complex[0] = out.complex_r[0] = vecMat.complex;
            out.freqDomain[0] = freqDomain[0];
            out.label[0] = label[0];
            out.title = title;
            for (int i = 0; i < vecMat.size; i++) {
                if (vecMat.complex) {
                    out.setValue(vecMat.getVal(i), new int[]{2 * i});
                    out.setValue(vecMat.getVal(i, true), new int[]{2 * i + 1});
                } else {
                    out.setValue(vecMat.getVal(i), new int[]{i});
                }
            }
        } catch (IOException e) {
            throw new TclException(interp, "nv_dataset save: " + e.getMessage());
        } finally {
            out.close(interp);
        }
        file = new File(outFile);
    }

    /**
     * Starts a scan: vectors along dim[0] over pt[0], one for each point of the other rows of pt
     * (dim order, the first of them varying fastest), read into v by scanGet.
     */
    public void startScan(int[][] pt, int[] dim, VecMat v) {
        scanPt = pt;
        scanDim = dim;
        scanVec = v;
        scanLast = null;
        scanCur = new int[nDim][];
        for (int i = 0; i < nDim; i++) scanCur[i] = pt[i].clone();
    }

    /** Reads the next vector of the scan; false when the scan is over. */
    public boolean scanGet() {
        if (scanCur == null) return false;
        int n = scanCur[0][1] - scanCur[0][0] + 1;
        boolean c = getComplex_r(scanDim[0]);
        scanVec.resize(vecMat == null && c ? n / 2 : n, c);
        try {
            readVector(scanCur, scanDim, scanVec, false);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
        scanLast = new int[nDim][];
        for (int i = 0; i < nDim; i++) scanLast[i] = scanCur[i].clone();
        int i = 1;
        for (; i < nDim; i++) {
            if (scanCur[i][0] < scanPt[i][1]) {
                scanCur[i][0]++;
                break;
            }
            scanCur[i][0] = scanPt[i][0];
        }
        if (i == nDim) scanCur = null;
        return true;
    }

    /** Writes the scan vector back where scanGet last read it. */
    public void scanPut() {
        if (scanLast == null) throw new IllegalStateException("no vector read by scanget");
        try {
            readVector(scanLast, scanDim, scanVec, true);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- referencing

    public double pointToPPM(int d, double pt) {
        return ref[d] - (pt - refPt[d]) * sw[d] / (sf[d] * getSize(d));
    }

    public int ppmToPoint(int d, double ppm) {
        return (int) Math.round(refPt[d] + (ref[d] - ppm) * sf[d] * getSize(d) / sw[d]);
    }

    /** Copies every base parameter of dimension d into its _r twin. */
    public void syncPars(int d) {
        sw_r[d] = sw[d];
        ref_r[d] = ref[d];
        refPt_r[d] = refPt[d];
        ph0_r[d] = ph0[d];
        ph1_r[d] = ph1[d];
        complex_r[d] = complex[d];
        freqDomain_r[d] = freqDomain[d];
        vsize_r[d] = vsize[d];
    }

    public double getSw(int d) {
        return sw[d];
    }

    public void setSw(int d, double v) {
        sw[d] = v;
    }

    public void setSw_r(int d, double v) {
        sw_r[d] = v;
    }

    public double getSf(int d) {
        return sf[d];
    }

    public void setSf(int d, double v) {
        sf[d] = v;
    }

    public double getRefValue(int d) {
        return ref[d];
    }

    public void setRefValue(int d, double v) {
        ref[d] = v;
    }

    public void setRefValue_r(int d, double v) {
        ref_r[d] = v;
    }

    public double getRefPt(int d) {
        return refPt[d];
    }

    public void setRefPt(int d, double v) {
        refPt[d] = v;
    }

    public void setRefPt_r(int d, double v) {
        refPt_r[d] = v;
    }

    public int getRefUnits(int d) {
        return refUnits[d];
    }

    public void setRefUnits(int d, int v) {
        refUnits[d] = v;
    }

    public boolean getComplex(int d) {
        return complex[d];
    }

    public boolean getComplex_r(int d) {
        return complex_r[d];
    }

    public void setComplex(int d, boolean v) {
        complex[d] = v;
    }

    public void setComplex_r(int d, boolean v) {
        complex_r[d] = v;
    }

    public boolean getFreqDomain(int d) {
        return freqDomain[d];
    }

    public boolean getFreqDomain_r(int d) {
        return freqDomain_r[d];
    }

    public void setFreqDomain(int d, boolean v) {
        freqDomain[d] = v;
    }

    public void setFreqDomain_r(int d, boolean v) {
        freqDomain_r[d] = v;
    }

    public double getPh0(int d) {
        return ph0[d];
    }

    public void setPh0(int d, double v) {
        ph0[d] = v;
    }

    public void setPh0_r(int d, double v) {
        ph0_r[d] = v;
    }

    public double getPh1(int d) {
        return ph1[d];
    }

    public void setPh1(int d, double v) {
        ph1[d] = v;
    }

    public void setPh1_r(int d, double v) {
        ph1_r[d] = v;
    }

    public String getDlabel(int d) {
        return dlabel[d];
    }

    public void setDlabel(int d, String v) {
        dlabel[d] = v;
    }

    public Nucleus getNucleus(int d) {
        return nucleus[d];
    }

    /** "H1" and "1H" both give 1H. */
    public void setNucleus(int d, String name) {
        nucleus[d] = new Nucleus(name.replaceAll("^([A-Za-z]+)(\\d+)$", "$2$1"));
    }

    // ---------------------------------------------------------------- display and metadata

    public double getLvl() {
        return lvl;
    }

    public void setLvl(double v) {
        lvl = v;
    }

    public int getPosneg() {
        return posneg;
    }

    public void setPosneg(int v) {
        posneg = v;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double v) {
        scale = v;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String v) {
        title = v;
    }

    public String getSolvent() {
        return solvent;
    }

    public void setSolvent(String v) {
        solvent = v;
    }

    public String getColor(boolean pos) {
        return pos ? posColor : negColor;
    }

    public void setColor(boolean pos, String color) {
        if (pos) {
            posColor = color;
        } else {
            negColor = color;
        }
    }

    /** name value pairs. */
    public TclObject getPropertyList(Interp interp) throws TclException {
        TclObject list = TclList.newInstance();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            TclList.append(interp, list, TclString.newInstance(e.getKey()));
            TclList.append(interp, list, TclString.newInstance(e.getValue()));
        }
        return list;
    }

    /** "" when the property is not set. */
    public String getProperty(String name) {
        String v = properties.get(name);
        return v == null ? "" : v;
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
        synchronized (propertyNames) {
            propertyNames.add(name);
        }
    }

    /** Every property name set on any dataset, sorted. */
    public static TclObject getPropertyNames(Interp interp) throws TclException {
        TclObject list = TclList.newInstance();
        synchronized (propertyNames) {
            for (String name : propertyNames) TclList.append(interp, list, TclString.newInstance(name));
        }
        return list;
    }

    // ---------------------------------------------------------------- analysis

    /**
     * Sets the result to the statistics of the region: {npts n sum s mean m rms r min v max v
     * maxpt {p1 ..} center v}, points 1-based by dimension and center the value at cpt.
     */
    public void analyzeRegion(Interp interp, Dataset theFile, int[][] pt, int[] cpt, double[] width, int[] dim) throws TclException {
        int[] idx = new int[nDim], maxIdx = null;
        double sum = 0.0, sum2 = 0.0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        long n = 0;
        try {
            for (int i = 0; i < nDim; i++) idx[dim[i]] = pt[i][0];
            do {
                double v = value(idx);
                sum += v;
                sum2 += v * v;
                n++;
                min = Math.min(min, v);
                if (v > max) {
                    max = v;
                    maxIdx = idx.clone();
                }
            } while (next(idx, pt, dim, 0));
            int[] c = new int[nDim];
            for (int i = 0; i < nDim; i++) c[dim[i]] = cpt[i];
            TclObject list = TclList.newInstance();
            TclObject maxPt = TclList.newInstance();
            for (int i = 0; i < nDim; i++) TclList.append(interp, maxPt, TclString.newInstance(String.valueOf(maxIdx[i] + 1)));
            Object[] kv = {"npts", n, "sum", sum, "mean", sum / n, "rms", Math.sqrt(sum2 / n), "min", min, "max", max};
            for (Object o : kv) TclList.append(interp, list, o instanceof Double ? TclDouble.newInstance((Double) o) : TclString.newInstance(o.toString()));
            TclList.append(interp, list, TclString.newInstance("maxpt"));
            TclList.append(interp, list, maxPt);
            TclList.append(interp, list, TclString.newInstance("center"));
            TclList.append(interp, list, TclDouble.newInstance(value(c)));
            interp.setResult(list);
        } catch (IOException e) {
            throw new TclException(interp, e.getMessage());
        }
    }

    /** Steps idx through the region (rows of pt in dim order) from row first on; false when done. */
    static boolean next(int[] idx, int[][] pt, int[] dim, int first) {
        for (int i = first; i < pt.length; i++) {
            if (++idx[dim[i]] <= pt[i][1]) return true;
            idx[dim[i]] = pt[i][0];
        }
        return false;
    }

    /**
     * Runs script on chunk iChunk (0-based) of nChunk of the region's vectors along dim[0]: each
     * vector is appended to script as a list of values, and a result of the same length is
     * written back (the dataset must then be writable). The result is the count of vectors done.
     */
    public void applyToRegion(Interp interp, int[][] pt, int[] dim, int iChunk, int nChunk, String script) throws TclException {
        int[] idx = new int[nDim];
        for (int i = 0; i < nDim; i++) idx[dim[i]] = pt[i][0];
        int len = pt[0][1] - pt[0][0] + 1, done = 0;
        try {
            for (long row = 0; ; row++) {
                if (nChunk < 1 || row % nChunk == iChunk) {
                    TclObject vals = TclList.newInstance();
                    for (int j = 0; j < len; j++) {
                        idx[dim[0]] = pt[0][0] + j;
                        TclList.append(interp, vals, TclDouble.newInstance(value(idx)));
                    }
                    TclObject word = TclList.newInstance();
                    TclList.append(interp, word, vals);
                    interp.eval(script + " " + word);
                    TclObject res = interp.getResult();
                    if (TclList.getLength(interp, res) == len) {
                        for (int j = 0; j < len; j++) {
                            idx[dim[0]] = pt[0][0] + j;
                            setValue(TclDouble.get(interp, TclList.index(interp, res, j)), idx);
                        }
                    }
                    done++;
                }
                idx[dim[0]] = pt[0][0];
                if (!next(idx, pt, dim, 1)) break;
            }
        } catch (IOException e) {
            throw new TclException(interp, e.getMessage());
        }
        modified();
        interp.setResult(done);
    }

    /** Other dimensions in ascending order, after d itself. */
    public int[] getSliceDims(int d) {
        int[] dims = new int[nDim];
        dims[0] = d;
        for (int i = 0, j = 1; i < nDim; i++) if (i != d) dims[j++] = i;
        return dims;
    }

    /** Index of a slice along d: its points in the other dimensions (getSliceDims order, from 1). */
    long sliceIndex(int d, int[] gPt) {
        int[] dims = getSliceDims(d);
        long k = 0;
        for (int j = nDim - 1; j >= 1; j--) k = k * size[dims[j]] + gPt[j];
        return k;
    }

    /** The RMS deviation from its mean of every vector along d, kept for getSliceRMSD. */
    public void measureSliceRMSD(Interp interp, int d) throws TclException {
        if (sliceRMSD == null || sliceRMSD.length != nDim) sliceRMSD = new double[nDim][];
        int[] dims = getSliceDims(d);
        long nSlices = 1;
        for (int j = 1; j < nDim; j++) nSlices *= size[dims[j]];
        double[] rms = new double[(int) nSlices];
        int[] idx = new int[nDim];
        int[][] pt = new int[nDim][2];
        for (int j = 0; j < nDim; j++) pt[j][1] = size[dims[j]] - 1;
        try {
            for (int s = 0; s < nSlices; s++) {
                double sum = 0.0, sum2 = 0.0;
                int n = size[d];
                for (int i = 0; i < n; i++) {
                    idx[d] = i;
                    double v = value(idx);
                    sum += v;
                    sum2 += v * v;
                }
                double mean = sum / n;
                rms[s] = Math.sqrt(Math.max(0.0, sum2 / n - mean * mean));
                idx[d] = 0;
                next(idx, pt, dims, 1);
            }
        } catch (IOException e) {
            throw new TclException(interp, e.getMessage());
        }
        sliceRMSD[d] = rms;
        sliceValid = true;
        for (double[] r : sliceRMSD) if (r == null) sliceValid = false;
    }

    /** True once every dimension is measured and no data was written since. */
    public boolean sliceRMSDValid() {
        return sliceValid;
    }

    public Double getSliceRMSD(int d, int[] gPt) {
        if (sliceRMSD == null || sliceRMSD[d] == null) return null;
        return sliceRMSD[d][(int) sliceIndex(d, gPt)];
    }

    /** The smallest RMSD of the measured slices through the point; null when none is measured. */
    public Double getRMSDAtPoint(int[] pt) {
        Double best = null;
        for (int d = 0; d < nDim; d++) {
            int[] dims = getSliceDims(d);
            int[] gPt = new int[nDim];
            for (int j = 1; j < nDim; j++) gPt[j] = pt[dims[j]];
            Double r = getSliceRMSD(d, gPt);
            if (r != null && (best == null || r < best)) best = r;
        }
        return best;
    }

    // ---------------------------------------------------------------- peak picking

    /** The list peaks go to: pick.listName, made anew unless appending to a list of nDim. */
    PeakList pickList(PeakPick pick) {
        PeakList list = PeakList.get(pick.listName);
        if (list == null || !pick.append || list.nDim != nDim) list = new PeakList(pick.listName, nDim);
        list.fileName = fileName;
        for (int d = 0; d < nDim; d++) {
            SpectralDim sd = list.getSpectralDim(d);
            sd.setDimName(label[d]);
            sd.setSf(sf[d]);
            sd.setSw(sw[d]);
            sd.setRef(ref[d]);
            sd.setSize(size[d]);
            sd.setDataDim(d);
        }
        return list;
    }

    boolean picked(PeakPick pick, double v) {
        return (pick.pos && v >= pick.level) || (pick.neg && v <= -pick.level);
    }

    /** A peak with intensity v at the (fractional, 0-based) point p; widths and bounds in points. */
    void addPeak(PeakList list, double v, double[] p, double[] width, double[] bounds) {
        Peak peak = new Peak(list, nDim);
        list.addPeak(peak);
        peak.setIntensity((float) v);
        for (int d = 0; d < nDim; d++) {
            double ppmPerPt = sw[d] / (sf[d] * size[d]);
            PeakDim pd = peak.getPeakDim(d);
            pd.setChemShiftValue((float) pointToPPM(d, p[d]));
            pd.setLineWidthValue((float) (width[d] * ppmPerPt));
            pd.setBoundsValue((float) (bounds[d] * ppmPerPt));
        }
    }

    /**
     * Finds the local extrema of the region at or beyond the level (above it for positive peaks,
     * below minus it for negative ones): points greater in magnitude than each of their 3^n-1
     * neighbours (ties go to the first). The position is refined by a parabola through each
     * dimension's neighbours, the width is the full width at half height, and the bounds span the
     * points where the peak stops falling. The result is the number of peaks added to the list.
     */
    public int peakPick(Interp interp, PeakPick pick) throws TclException {
        PeakList list = pickList(pick);
        int[] dim = new int[nDim], idx = new int[nDim];
        for (int d = 0; d < nDim; d++) {
            dim[d] = d;
            idx[d] = pick.pt[d][0];
        }
        int nPeaks = 0;
        try {
            do {
                double v = value(idx);
                if (!picked(pick, v) || !extremum(idx, v)) continue;
                double sign = Math.signum(v);
                double[] p = new double[nDim], width = new double[nDim], bounds = new double[nDim];
                for (int d = 0; d < nDim; d++) {
                    int[] j = idx.clone();
                    double a = idx[d] > 0 ? value(step(j, d, -1)) : v;
                    double c = idx[d] < size[d] - 1 ? value(step(idx.clone(), d, 1)) : v;
                    double den = a - 2 * v + c;
                    p[d] = idx[d] + (den != 0.0 ? Math.max(-0.5, Math.min(0.5, 0.5 * (a - c) / den)) : 0.0);
                    double[] edge = new double[2];
                    for (int side = 0; side < 2; side++) {
                        int dir = side == 0 ? -1 : 1;
                        j = idx.clone();
                        double last = Math.abs(v), half = -1;
                        while (j[d] + dir >= 0 && j[d] + dir < size[d]) {
                            double w = value(step(j, d, dir)) * sign;
                            if (half < 0 && w < Math.abs(v) / 2) half = Math.abs(j[d] - dir - idx[d]) + (last - Math.abs(v) / 2) / (last - w);
                            if (w >= last) {
                                j[d] -= dir;
                                break;
                            }
                            last = w;
                        }
                        width[d] += half < 0 ? Math.abs(j[d] - idx[d]) : half;
                        edge[side] = j[d];
                    }
                    bounds[d] = edge[1] - edge[0];
                }
                addPeak(list, v, p, width, bounds);
                nPeaks++;
            } while (next(idx, pick.pt, dim, 0));
        } catch (IOException e) {
            throw new TclException(interp, e.getMessage());
        }
        return nPeaks;
    }

    static int[] step(int[] idx, int d, int dir) {
        idx[d] += dir;
        return idx;
    }

    /** True if |v| at idx beats each neighbour (strictly those before it in index order). */
    boolean extremum(int[] idx, double v) throws IOException {
        int[] off = new int[nDim], j = new int[nDim];
        Arrays.fill(off, -1);
        boolean before = true;
        do {
            boolean centre = true, inside = true;
            for (int d = 0; d < nDim; d++) {
                j[d] = idx[d] + off[d];
                centre &= off[d] == 0;
                inside &= j[d] >= 0 && j[d] < size[d];
            }
            if (centre) {
                before = false;
            } else if (inside) {
                double w = value(j) * Math.signum(v);
                if (before ? w >= Math.abs(v) : w > Math.abs(v)) return false;
            }
            int d = 0;
            while (d < nDim && ++off[d] > 1) off[d++] = -1;
            if (d == nDim) return true;
        } while (true);
    }

    /**
     * HSVD pick along dimension 1, for each vector of the region: the vector (n points) is cosine
     * transformed, y[t] = sum x[k] cos(pi k t / n), so that a Lorentzian at point k0 with half
     * width g becomes a damped cosine of frequency pi k0 / n and decay pi g / n. A Hankel matrix of
     * y is decomposed (SVD), its components down to 5% of the largest singular value give the
     * signal poles (eigenvalues of the shifted signal space), and each pole inside the vector, at
     * a point whose value passes the level, becomes a peak.
     */
    public int hsvdPick(Interp interp, PeakPick pick) throws TclException {
        PeakList list = pickList(pick);
        int[] dim = new int[nDim], idx = new int[nDim];
        for (int d = 0; d < nDim; d++) {
            dim[d] = d;
            idx[d] = pick.pt[d][0];
        }
        int n = pick.pt[0][1] - pick.pt[0][0] + 1, nPeaks = 0, rows = n / 2, cols = n - rows + 1;
        if (n < 8) throw new TclException(interp, "hsvdPick: region too small");
        try {
            do {
                double[] x = new double[n], y = new double[n];
                int[] j = idx.clone();
                for (int k = 0; k < n; k++) {
                    j[0] = pick.pt[0][0] + k;
                    x[k] = value(j);
                }
                for (int t = 0; t < n; t++) {
                    for (int k = 0; k < n; k++) y[t] += x[k] * Math.cos(Math.PI * k * t / n);
                }
                double[][] h = new double[rows][cols];
                for (int r = 0; r < rows; r++) System.arraycopy(y, r, h[r], 0, cols);
                SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(h, false));
                double[] sv = svd.getSingularValues();
                int rank = 0;
                while (rank < Math.min(40, rows - 2) && sv[rank] >= 0.05 * sv[0] && sv[0] > 0) rank++;
                if (rank == 0) continue;
                RealMatrix u = svd.getU().getSubMatrix(0, rows - 1, 0, rank - 1);
                RealMatrix z = new SingularValueDecomposition(u.getSubMatrix(0, rows - 2, 0, rank - 1)).getSolver().solve(u.getSubMatrix(1, rows - 1, 0, rank - 1));
                EigenDecomposition eig = new EigenDecomposition(z);
                for (int e = 0; e < rank; e++) {
                    double re = eig.getRealEigenvalue(e), im = eig.getImagEigenvalue(e);
                    double k0 = Math.atan2(im, re) * n / Math.PI, g = -Math.log(Math.hypot(re, im)) * n / Math.PI;
                    if (im < 0 || g <= 0 || k0 < 0 || k0 > n - 1) continue;
                    j[0] = pick.pt[0][0] + (int) Math.round(k0);
                    double v = value(j);
                    if (!picked(pick, v)) continue;
                    double[] p = new double[nDim], width = new double[nDim], bounds = new double[nDim];
                    for (int d = 0; d < nDim; d++) p[d] = j[d];
                    p[0] = pick.pt[0][0] + k0;
                    width[0] = 2 * g;
                    bounds[0] = 8 * g;
                    addPeak(list, v, p, width, bounds);
                    nPeaks++;
                }
            } while (next(idx, pick.pt, dim, 1));
        } catch (IOException e) {
            throw new TclException(interp, e.getMessage());
        }
        return nPeaks;
    }
}
