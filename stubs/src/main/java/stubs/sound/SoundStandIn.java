package stubs.sound;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device for machines that have none: a Java Sound mixer provider (registered in
 * META-INF/services, listed after the JDK's own, so a real device still wins) whose SourceDataLine
 * keeps the bytes written to it instead of playing them. The last line opened is in {@link #last}.
 */
public class SoundStandIn extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "stubs", "keeps the bytes", "1") { };
    static final Line.Info OUT_INFO = new DataLine.Info(SourceDataLine.class, (AudioFormat) null);
    static final Mixer MIXER = new Device();
    /** The last line opened on the stand-in device. */
    public static volatile Out last;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("no mixer " + info);
    }

    /** What the mixer and its lines share: open/close and no controls. */
    abstract static class Base implements Line {
        volatile boolean open;
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type t) { return false; }
        public Control getControl(Control.Type t) { throw new IllegalArgumentException("no control " + t); }
        /**
         * Listeners are ignored, so no LineEvent is ever sent, whereas Java Sound lines report
         * open, close, start and stop to their listeners.
         */
        public void addLineListener(LineListener l) { }
        public void removeLineListener(LineListener l) { }
    }

    static class Device extends Base implements Mixer {
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[]{OUT_INFO}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return OUT_INFO.matches(info); }
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("unsupported line " + info);
            return new Out();
        }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    /** A line that appends what is written to {@link #bytes}; closed is set once it is closed. */
    public static class Out extends Base implements SourceDataLine {
        public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        public volatile boolean closed;
        AudioFormat format;
        boolean running;

        public Line.Info getLineInfo() { return OUT_INFO; }
        public void open(AudioFormat format, int bufferSize) { open(format); }
        public void open(AudioFormat format) { this.format = format; open(); last = this; }
        public void close() { super.close(); closed = true; }
        /**
         * Returns at once and takes any length, while a real SourceDataLine blocks until the bytes
         * are written and rejects a length that is not a whole number of frames.
         */
        public synchronized int write(byte[] b, int off, int len) { bytes.write(b, off, len); return len; }
        /**
         * Returns at once, where a real line waits until its buffered data has played.
         */
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return 65536; }
        public int available() { return 65536; }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        /**
         * Counts frames written, not frames played: with 4-byte frames, 1000 bytes written give
         * frame 250.
         */
        public long getLongFramePosition() { return format == null ? 0 : bytes.size() / format.getFrameSize(); }
        public long getMicrosecondPosition() { return format == null ? 0 : (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }
}
