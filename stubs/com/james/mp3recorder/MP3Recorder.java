// Stand-in for the MP3Recorder library (not served): records the microphone through AudioRecord and
// encodes it to MP3 with the served jump3r encoder. Only the members that RecordingService calls.
package com.james.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {
    private static final int SAMPLE_RATE = 44100;
    private final File file;
    private volatile boolean recording;
    private Thread thread;

    public MP3Recorder(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        final FileOutputStream out = new FileOutputStream(file);
        final LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        final byte[] pcm = new byte[encoder.getPCMBufferSize()];
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(pcm.length, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
        audioRecord.startRecording();
        recording = true;
        thread = new Thread() {
            @Override
            public void run() {
                byte[] mp3 = new byte[encoder.getMP3BufferSize()];
                try (out) {
                    while (recording) {
                        int read = audioRecord.read(pcm, 0, pcm.length);
                        if (read > 0) {
                            out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
                        }
                    }
                    out.write(mp3, 0, encoder.encodeFinish(mp3));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    encoder.close();
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
        };
        thread.start();
    }

    public void stop() {
        recording = false;
        try {
            if (thread != null)
                thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
