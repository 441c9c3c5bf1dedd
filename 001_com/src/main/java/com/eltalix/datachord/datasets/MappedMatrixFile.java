/*
 * Turns point indices of a Dataset into positions in its block-tiled file, and reads and writes
 * values through memory-mapped views. A point's address is the file header, plus its block number
 * times the block stride (block header plus one block of values), plus the block header, plus its
 * offset inside the block. Dimension 0 varies fastest both among blocks and inside a block.
 * block() builds and caches one typed buffer per block, keyed by the layout, so a changed layout
 * or byte order is picked up on the next access. remap drops every mapping, and close forces,
 * remaps and then closes the file.
 */
package com.eltalix.datachord.datasets;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

/**
 * The memory-mapped, tiled data file of a Dataset. The layout (sizes, block sizes, header sizes,
 * data type, byte order) is read live from the Dataset, so values set from Tcl take effect at
 * once. The file is mapped in windows of 1 GB (overlapping by 64 MB, so a block never straddles
 * two), and each block is seen through a FloatDataBuffer or DoubleDataBuffer made on first use.
 */
public class MappedMatrixFile implements MappedMatrixInterface {
    /**
     * Window k maps WIN + OVER bytes from k * WIN, so a block of at most OVER bytes that starts in
     * [k * WIN, (k + 1) * WIN) ends inside window k.
     */
    static final long WIN = 1L << 30, OVER = 1L << 26;
    final Dataset ds;
    final RandomAccessFile raf;
    final boolean writable;
    final HashMap<Long, MappedByteBuffer> windows = new HashMap<>();
    /**
     * views and keys are indexed by block number; keys holds the layout key each view was built
     * under.
     */
    DataBuffer[] views = new DataBuffer[0];
    long[] keys = new long[0];

    public MappedMatrixFile(Dataset ds, RandomAccessFile raf, boolean writable) {
        this.ds = ds;
        this.raf = raf;
        this.writable = writable;
    }

    public boolean isWritable() {
        return writable;
    }

    int elemSize() {
        // dataType 1 stores 8-byte doubles; any other value stores 4-byte floats.
        return ds.dataType == 1 ? 8 : 4;
    }

    long blockPoints() {
        long n = 1;
        for (int i = 0; i < ds.nDim; i++) n *= ds.blockSize[i];
        return n;
    }

    long blockBytes() {
        return ds.blockHeaderSize + blockPoints() * elemSize();
    }

    public long nBlocks() {
        long n = 1;
        // Rounds up for each dimension: 1000 points in blocks of 64 need 16 blocks, the last one
        // partly padding.
        for (int i = 0; i < ds.nDim; i++) n *= (ds.getSize(i) + ds.blockSize[i] - 1) / ds.blockSize[i];
        return n;
    }

    /** Bytes the file needs for the current layout. */
    public long fileLength() {
        return ds.fileHeaderSize + nBlocks() * blockBytes();
    }

    /**
     * With sizes 1000 x 500 and blocks 64 x 32, point (130, 40) lies in block column 2 and block
     * row 1; with 16 blocks per row that is block 2 + 1 * 16 = 18.
     */
    long blockIndex(int[] idx) {
        long blk = 0, mul = 1;
        for (int i = 0; i < ds.nDim; i++) {
            int bs = ds.blockSize[i];
            // The message gives the point and dimension 1-based.
            if (idx[i] < 0 || idx[i] >= ds.getSize(i)) throw new IndexOutOfBoundsException("point " + (idx[i] + 1) + " outside dimension " + (i + 1));
            blk += (idx[i] / bs) * mul;
            mul *= (ds.getSize(i) + bs - 1) / bs;
        }
        return blk;
    }

    /**
     * For the same point (130, 40) with blocks 64 x 32: (130 % 64) + (40 % 32) * 64 = 2 + 8 * 64 =
     * 514.
     */
    int inBlock(int[] idx) {
        int in = 0, mul = 1;
        for (int i = 0; i < ds.nDim; i++) {
            in += (idx[i] % ds.blockSize[i]) * mul;
            mul *= ds.blockSize[i];
        }
        return in;
    }

    public long position(int... indices) {
        return ds.fileHeaderSize + blockIndex(indices) * blockBytes() + ds.blockHeaderSize + (long) inBlock(indices) * elemSize();
    }

    public int getSize(int index) {
        return ds.getSize(index);
    }

    public long getTotalSize() {
        long n = 1;
        for (int i = 0; i < ds.nDim; i++) n *= ds.getSize(i);
        return n;
    }

    /** Drops all mappings, so the next access maps the file again with the current layout. */
    public void remap() {
        windows.clear();
        views = new DataBuffer[0];
        keys = new long[0];
    }

    /** The buffer over block b, made or remade when the layout or byte order changed. */
    DataBuffer block(long b) throws IOException {
        if (b >= views.length) {
            // Grows to at least the current block count, so the arrays seldom need to grow again.
            int n = (int) Math.max(b + 1, nBlocks());
            DataBuffer[] nv = new DataBuffer[n];
            System.arraycopy(views, 0, nv, 0, views.length);
            long[] nk = new long[n];
            System.arraycopy(keys, 0, nk, 0, keys.length);
            views = nv;
            keys = nk;
        }
        long start = ds.fileHeaderSize + b * blockBytes() + ds.blockHeaderSize;
        int bytes = (int) (blockPoints() * elemSize());
        // Mixes the block start, byte order, data type and byte count, so a change in any of them
        // makes the check below rebuild the view.
        long key = (start * 4 + (ds.swap ? 2 : 0) + ds.dataType) * 31 + bytes;
        int ib = (int) b;
        if (views[ib] == null || keys[ib] != key) {
            if (start + bytes > raf.length()) {
                if (!writable) throw new IOException("point beyond end of file " + ds.file);
                // Writable files are extended to the full layout length; the windows are dropped
                // because their maps ended at the old length.
                raf.setLength(fileLength());
                windows.clear();
            }
            ByteBuffer bb;
            long k = start / WIN;
            // A block larger than OVER might cross a window edge, so it gets a mapping of its own.
            if (bytes > OVER) {
                bb = raf.getChannel().map(mode(), start, bytes);
            } else {
                MappedByteBuffer w = windows.get(k);
                if (w == null) {
                    // Clipped to the file length so the last window doesn't map past the end.
                    w = raf.getChannel().map(mode(), k * WIN, Math.min(WIN + OVER, raf.length() - k * WIN));
                    windows.put(k, w);
                }
                // A duplicate has its own position and limit, so narrowing it leaves the shared
                // window unchanged.
                bb = w.duplicate();
                int off = (int) (start - k * WIN);
                bb.limit(off + bytes).position(off);
            }
            // slice makes index 0 the block's first value; swap selects little-endian.
            bb = bb.slice().order(ds.swap ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            views[ib] = ds.dataType == 1 ? new DoubleDataBuffer(bb.asDoubleBuffer()) : new FloatDataBuffer(bb.asFloatBuffer());
            keys[ib] = key;
        }
        return views[ib];
    }

    FileChannel.MapMode mode() {
        return writable ? FileChannel.MapMode.READ_WRITE : FileChannel.MapMode.READ_ONLY;
    }

    public float getFloat(int... indices) throws IOException {
        return (float) block(blockIndex(indices)).get(inBlock(indices));
    }

    public double getDouble(int... indices) throws IOException {
        return block(blockIndex(indices)).get(inBlock(indices));
    }

    public void setFloat(float value, int... indices) throws IOException {
        // Widened and stored through setDouble; the block's buffer decides whether a float or a
        // double is written.
        setDouble(value, indices);
    }

    public void setDouble(double value, int... indices) throws IOException {
        if (!writable) throw new IOException("dataset " + ds.fileName + " is not writable");
        block(blockIndex(indices)).put(inBlock(indices), value);
    }

    public void close() throws IOException {
        force();
        remap();
        raf.close();
    }

    /** Sum of every point, visited in index order. */
    public double sum() throws IOException {
        int[] idx = new int[ds.nDim];
        double sum = 0.0;
        for (long n = getTotalSize(), i = 0; i < n; i++) {
            sum += getDouble(idx);
            // Steps the index like an odometer: idx[0] goes up, and when a dimension reaches its
            // size it wraps to 0 and carries into the next.
            for (int d = 0; d < ds.nDim && ++idx[d] == ds.getSize(d); d++) idx[d] = 0;
        }
        return sum;
    }

    /** Sum of every block read whole; the padding of edge blocks is zero, so it adds nothing. */
    public double sumFast() throws IOException {
        double sum = 0.0;
        int len = (int) blockPoints();
        for (long b = 0, n = nBlocks(); b < n; b++) {
            // getBlock hands back floats, so double data is summed through float values here.
            for (float f : block(b).getBlock(len)) sum += f;
        }
        return sum;
    }

    public void zero() throws IOException {
        int len = (int) blockPoints();
        for (long b = 0, n = nBlocks(); b < n; b++) {
            DataBuffer buf = block(b);
            // Covers every value of every block, padding included.
            for (int i = 0; i < len; i++) buf.put(i, 0.0);
        }
    }

    public void force() {
        if (writable) {
            for (MappedByteBuffer w : windows.values()) w.force();
        }
    }
}
