/*
 * Drives ChatVoiceManager under Robolectric. A fake microphone feeds paced silence. After
 * manager.start, each test builds RecordingService from the intent that start sent, and uploads go
 * to a loopback UploadServer writing into a temporary folder. The SDK receiver turns each message
 * into a "code message" string, which the tests poll with time limits while idling the main
 * looper; tips are read from the latest toast. Cases cover upload and callback, missing
 * permission, cancel, the thirty-second limit, bad server answers, a malformed URL and callback
 * escaping.
 */
package com.raldenor.dhlibrary.dh.chatVoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.Settings;

import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.raldenor.dhlibrary.stubs.UploadServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatVoiceManagerTest {
    /**
     * Every callback message begins this way: the receiver prefixes code 2 and a space, then the
     * JS call opens a quoted argument.
     */
    private static final String JS = "2 JavaScript:txitech.utils.PlatHelper.voiceSendBack('";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * CopyOnWriteArrayList lets the test thread poll the list while the receiver may add to it
     * from another thread.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private ChatVoiceManager manager;
    private Activity activity;
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        RaldeNorSDK.getInstance().init(activity, (code, message) -> messages.add(code + " " + message));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        manager = ChatVoiceManager.getIns();
        server = new UploadServer(folder.getRoot());
        // Each test uploads to a fresh server on a free loopback port unless it sets mediaUrl
        // itself.
        manager.mediaUrl = server.url;
        // the microphone gives silence in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size*1000/88200 ms makes a read last as long as that many bytes of
                    // 44100 Hz 16-bit mono audio; for example, 8192 bytes take 92 ms. data is left
                    // unwritten.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes instead of throwing.
                    return 0;
                }
                return size;
            }
        });
    }

    private ServiceController<RecordingService> startRecording() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        manager.start();
        // Robolectric records the started service intent but does not run it. The service is
        // therefore built from that intent and given onCreate and one onStartCommand.
        return Robolectric.buildService(RecordingService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    private void record() {
        ServiceController<RecordingService> service = startRecording();
        manager.stop();
        service.destroy();
    }

    private String awaitMessage() throws InterruptedException {
        // Waits up to 2500 rounds of 20 ms, about 50 s, idling the main looper so posted work
        // runs; this must exceed the 30 s recording test. If no message came, remove(0) throws
        // IndexOutOfBoundsException and fails the test.
        for (int i = 0; i < 2500 && messages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return messages.remove(0);
    }

    private String awaitTip() throws InterruptedException {
        // Waits up to 500 rounds, about 10 s, and returns null if no toast appeared. A toast left
        // from earlier makes it return at once.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private String answering(String body) throws IOException {
        // Port 0 picks a free port. Every path gets status 200 and the given body, with length 0
        // meaning a chunked body, and this server is never stopped.
        HttpServer answer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body.getBytes("UTF-8"));
            exchange.close();
        });
        answer.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + answer.getAddress().getPort() + "/";
    }

    // MediaRecorder as a device has it without RECORD_AUDIO
    @Implements(MediaRecorder.class)
    public static class ShadowDeniedMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void setAudioSource(int audioSource) {
            throw new RuntimeException("setAudioSource failed.");
        }
    }

    @Test
    public void recordingIsUploadedAndItsUrlSentToJs() throws Exception {
        record();
        String message = awaitMessage();
        // Exactly one file must exist, since UploadServer writes each upload under its own
        // filename into this folder.
        File[] stored = folder.getRoot().listFiles();
        assertEquals(1, stored.length);
        String name = stored[0].getName();
        // The name is the ANDROID_ID set in setUp followed by 8 and 6 digits, for example
        // device1_12345678_123456.mp3.
        assertTrue(name, name.matches("device1_\\d{8}_\\d{6}\\.mp3"));
        byte[] mp3 = Files.readAllBytes(stored[0].toPath());
        // Accepts either an ID3 tag or an MPEG frame sync: 0xff, then a byte whose top three bits
        // are set.
        assertTrue(new String(mp3, 0, 3, "ISO-8859-1").equals("ID3") || (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
        // Pattern.quote keeps the dots and colon of the URL literal. After # come digits, the
        // closing quote and the parenthesis.
        assertTrue(message, message.matches(java.util.regex.Pattern.quote(JS + server.url + "/" + name) + "#\\d+'\\)"));
    }

    @Test
    @Config(shadows = ShadowDeniedMediaRecorder.class)
    public void startWithoutPermissionAsksForItAndRecordsNothing() {
        manager.start();
        manager.stop();
        // Only the code-5 notice may arrive; start and stop both run with no recording.
        assertEquals(List.of("5 没有相关权限，请在设置中开启录音和读写权限"), messages);
        // Both permissions must be requested, storage first.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // No started service intent means no recording began.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void cancelUploadsNothingAndTheNextRecordingUploads() throws Exception {
        ServiceController<RecordingService> service = startRecording();
        manager.cancel();
        service.destroy();
        // One idle of the main looper must be enough for the code-6 cancel notice to arrive, and
        // no file may be uploaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("6 取消发送录音"), messages);
        assertEquals(0, folder.getRoot().list().length);
        messages.clear();
        // A recording after cancel must upload again, so cancel has to leave the manager able to
        // start.
        record();
        assertTrue(awaitMessage().startsWith(JS));
        assertEquals(1, folder.getRoot().list().length);
    }

    @Test
    public void recordingStopsAndUploadsAfterThirtySeconds() throws Exception {
        ServiceController<RecordingService> service = startRecording();
        // No stop comes before this message, so the upload has to start on its own. With the
        // pacing above this takes about 30 s of wall time, and the count after # must be 30.
        String message = awaitMessage();
        manager.stop();
        service.destroy();
        assertTrue(message, message.startsWith(JS) && message.endsWith("#30')"));
    }

    @Test
    public void serverAnswerOtherThanSuccessIsReportedAsUploadFailure() throws Exception {
        // A folder that does not exist makes UploadServer's file write fail, so it answers 200
        // with an empty url and the exception's message.
        manager.mediaUrl = new UploadServer(new File(folder.getRoot(), "missing")).url;
        record();
        assertEquals("6 上传失败", awaitMessage());
        // A JSON object without a success message, a JSON null and text that is not JSON must each
        // count as a failed upload too.
        for (String answer : new String[]{"{\"url\":\"u\"}", "null", "not json"}) {
            manager.mediaUrl = answering(answer);
            record();
            assertEquals(answer, "6 上传失败", awaitMessage());
        }
    }

    @Test
    public void uploadWithoutUsableAnswerShowsATip() throws Exception {
        // The JDK server has no context for /none and answers 404, so upload returns an empty
        // string.
        manager.mediaUrl = server.url.replace("/upload", "/none");
        record();
        assertEquals("上传失败", awaitTip());
        manager.mediaUrl = answering("");
        // Without clearing the last toast, awaitTip would return the first tip at once.
        ShadowToast.reset();
        record();
        assertEquals("上传失败", awaitTip());
    }

    @Test
    public void mediaUrlThatIsNoUrlShowsTheReason() throws Exception {
        manager.mediaUrl = "no url";
        record();
        // The tip carries the MalformedURLException message that new URL gives for a string
        // without a scheme.
        assertEquals("no protocol: no url", awaitTip());
    }

    @Test
    public void jsCallBackEscapesBackslashAndQuote() {
        // The backslash is doubled and the single quote escaped while # passes unchanged, so the
        // argument stays inside the quoted JS string.
        manager.jsCallBack("a\\b'c#1");
        assertEquals(JS + "a\\\\b\\'c#1')", messages.get(0));
    }
}
