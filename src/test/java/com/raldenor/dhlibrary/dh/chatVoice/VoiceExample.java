/*
 * Runs the voice flow by hand with real sound. Each WAV named in the comma-separated voice.wav
 * system property is fed to the fake microphone, recorded through RecordingService and uploaded to
 * a loopback UploadServer in a temp folder, and every SDK message is printed. Each file's answer
 * is awaited before the next file starts.
 */
package com.raldenor.dhlibrary.dh.chatVoice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.raldenor.dhlibrary.stubs.UploadServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/** The host app's part: mvn -q test -Dtest=VoiceExample -Dvoice.wav=a.wav,b.wav */
@RunWith(RobolectricTestRunner.class)
public class VoiceExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new CopyOnWriteArrayList<>();
        RaldeNorSDK.getInstance().init(activity, (code, message) -> {
            System.out.println(code + " " + message);
            answers.add(message);
        });
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        File folder = Files.createTempDirectory("voice").toFile();
        System.out.println("The server stores files in " + folder);
        ChatVoiceManager manager = ChatVoiceManager.getIns();
        manager.mediaUrl = new UploadServer(folder).url;
        // start and stop run once before RECORD_AUDIO is granted, so the no-permission path shows
        // first.
        manager.start();
        manager.stop();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Without the voice.wav property, getProperty returns null and split throws
        // NullPointerException.
        for (String wav : System.getProperty("voice.wav").split(",")) {
            byte[] pcm = Files.readAllBytes(Paths.get(wav));
            // Skips the first 44 bytes, the size of a plain WAV header, and takes the rest as raw
            // PCM.
            ByteArrayInputStream in = new ByteArrayInputStream(pcm, 44, pcm.length - 44);
            // the microphone gives the file's sound in real time
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    try {
                        // Paces reads at 88200 bytes a second, which matches 44100 Hz 16-bit mono
                        // PCM played in real time.
                        Thread.sleep(size * 1000L / 88200);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    // At the end of the file, read gives -1, which becomes 0, so the recorder gets
                    // no bytes but keeps running until stop.
                    return Math.max(in.read(data, offset, size), 0);
                }
            });
            // Clearing first makes the wait below see only this file's answer.
            answers.clear();
            manager.start();
            ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class,
                    shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
            // Waits for the file's length in real time plus 500 ms; for example, 176444 bytes give
            // 2000 + 500 = 2500 ms.
            Thread.sleep(pcm.length * 1000L / 88200 + 500);
            manager.stop();
            service.destroy();
            // No time limit: this loops until the receiver gets a message.
            while (answers.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        // Ends by starting and cancelling, without building the service.
        manager.start();
        manager.cancel();
    }
}
