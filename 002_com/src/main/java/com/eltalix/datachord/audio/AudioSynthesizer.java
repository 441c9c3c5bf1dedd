/*
 * Turns an array of double samples into 16-bit signed big-endian PCM and plays it through a Java
 * Sound output line on a background thread. The constructor scales the samples so the largest
 * magnitude becomes 16000 and packs them as shorts into audioData. playData then wraps those bytes
 * in an AudioInputStream, gets a matching SourceDataLine and starts ListenThread. ListenThread
 * reads the format, stream and line fields that playData sets, so playData must run after
 * construction.
 */
package com.eltalix.datachord.audio;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class AudioSynthesizer {
    AudioFormat audioFormat;
    AudioInputStream audioInputStream;
    SourceDataLine sourceDataLine;

    float sampleRate = 16000.0F;
    int sampleSizeInBits = 16;
    int nChannels = 2;
    boolean signed = true;
    boolean bigEndian = true;

    private static final int DATA_SAMP_SIZE = 16000;

    byte[] audioData = new byte[64000];


    public AudioSynthesizer(double[] data, int dataSize, int nChannels) {
        if (dataSize == 0) {
            // Zero means use the whole array: 10 values over 2 channels gives 5 frames.
            dataSize = data.length / nChannels;
        }
        this.nChannels = nChannels;
        // Each frame takes two bytes per channel for its 16-bit samples, so 5 stereo frames need
        // 20 bytes.
        audioData = new byte[dataSize * 2 * nChannels];
        ByteBuffer byteBuffer = ByteBuffer.wrap(audioData);
        // A wrapped ByteBuffer is big-endian by default, which matches the bigEndian flag in the
        // format that playData builds.
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        int bytesPerSamp = 2;
        sampleRate = DATA_SAMP_SIZE;
        // scale samples so the largest magnitude maps to DATA_SAMP_SIZE
        double dataMax = Double.NEGATIVE_INFINITY;
        for (int cnt = 0; cnt < dataSize * nChannels; cnt++) {
            if (Math.abs(data[cnt]) > dataMax) {
                dataMax = Math.abs(data[cnt]);
            }
        }
        for (int cnt = 0; cnt < dataSize * nChannels; cnt++) {
            // With dataMax 0.5, a sample of 0.25 becomes 16000 × 0.25 / 0.5 = 8000; the cast
            // truncates toward zero, and 16000 stays inside the short range.
            short value = (short) ((DATA_SAMP_SIZE * data[cnt]) / dataMax);
            shortBuffer.put(value);
        }

    }
    public void playData() {
        try {
            InputStream byteArrayInputStream = new ByteArrayInputStream(audioData);

            audioFormat =
                    new AudioFormat(
                            sampleRate,
                            sampleSizeInBits,
                            nChannels,
                            signed,
                            bigEndian);
            audioInputStream = new AudioInputStream(
                    byteArrayInputStream,
                    audioFormat,
                    audioData.length / audioFormat.getFrameSize());

            // format is an AudioFormat object
            DataLine.Info dataLineInfo = new DataLine.Info(SourceDataLine.class, audioFormat);

            sourceDataLine = (SourceDataLine) AudioSystem.getLine(dataLineInfo);
            new ListenThread().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class ListenThread extends Thread {
        byte[] playBuffer = new byte[16384];

        @Override
        public void run() {
            try {
                sourceDataLine.open(audioFormat);
                sourceDataLine.start();
                int cnt;
                while ((cnt = audioInputStream.read(playBuffer, 0, playBuffer.length)) != -1) {
                    if (cnt > 0) {
                        sourceDataLine.write(playBuffer, 0, cnt);
                    }
                }
                // drain blocks until the queued audio has played, so stopping and closing do not
                // cut off the end.
                sourceDataLine.drain();
                sourceDataLine.stop();
                sourceDataLine.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
