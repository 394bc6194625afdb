/*
 * Controls voice-message recording for the host activity by starting and stopping
 * RecordingService, then reports the upload result back to the page's JavaScript. A lazily created
 * singleton registers a local broadcast receiver when it is constructed. start checks the
 * microphone permission and launches the service. stop and cancel stop the service, and cancel
 * first clears isNeedUpload so the service skips the upload. When the service broadcasts the
 * server's JSON reply, the receiver parses it: on success it hands "url#seconds" to jsCallBack,
 * which builds a JavaScript call and sends it to the SDK; otherwise it sends a failure message.
 */
package com.raldenor.dhlibrary.dh.chatVoice;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;

import java.io.File;
import java.io.IOException;

public class ChatVoiceManager {

    private static ChatVoiceManager _ins;
    /**
     * Set in start before the permission check and cleared only by stop or cancel, so it blocks
     * repeated start calls until one of those runs.
     */
    public Boolean isRecording = false;
    /**
     * Read by RecordingService.stopRecording at stop time to decide whether the upload thread is
     * started.
     */
    public boolean isNeedUpload = true;//为false时不上传录音
    /**
     * RecordingService.saveToPhp turns this into a URL; if it is null or malformed, the upload
     * ends in failHandler instead of a request.
     */
    public String mediaUrl;//文件上传地址
    private MyReceiver receiver = new MyReceiver();

    /**
     * The class-level lock makes concurrent first calls create a single instance, so only one
     * receiver is registered.
     */
    public static ChatVoiceManager getIns() {
        synchronized (ChatVoiceManager.class) {
            if (_ins == null) {
                _ins = new ChatVoiceManager();
            }
        }
        return _ins;
    }

    private ChatVoiceManager() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.raldenor.dhlibrary.dh.chatVoice.RecordingService");
        // The SDK activity must already exist here; the action matches the one RecordingService
        // sets on its result broadcast.
        LocalBroadcastManager.getInstance(RaldeNorSDK.getInstance().getActivity()).registerReceiver(receiver, filter);

    }

    public void dispose() {
    }

    public void start() {
        if (isRecording)
            return;

        isRecording = true;
        // Reset so that an earlier cancel does not suppress the upload of this new recording.
        isNeedUpload = true;

        if (!checkAudioPermission()) {
            RaldeNorSDK.getInstance().sendMessage2SDK(5, "没有相关权限，请在设置中开启录音和读写权限");
            ActivityCompat.requestPermissions(RaldeNorSDK.getInstance().getActivity(), new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO}, 1);
        } else {

            onRecord(true);
        }
    }

    //获取录音权限，未授权时返回false
    private boolean checkAudioPermission() {

        // Returns true only when RECORD_AUDIO is already granted; otherwise it runs a short probe
        // recording and returns false whether or not the probe succeeds.
        boolean isHasPermission = ContextCompat.checkSelfPermission(RaldeNorSDK.getInstance().getActivity().getBaseContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        if (!isHasPermission) {
            // 录音权限检查
            MediaRecorder mMediaRecorder = new MediaRecorder();
            try {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                mMediaRecorder.setAudioChannels(1);
                mMediaRecorder.setAudioSamplingRate(8000);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                String recordPath=Environment.getExternalStorageDirectory().getPath()+"temp"+"/temp";
                mMediaRecorder.setOutputFile(recordPath);
                mMediaRecorder.prepare();
                mMediaRecorder.start();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // The recorder is released before the early return so the microphone is not held
                // after a failed probe.
                mMediaRecorder.release();
                return false;
            }

            mMediaRecorder.stop();
            mMediaRecorder.release();
        }else
            return true;

        return false;
    }

    public void stop() {

        // Stopping the service triggers its onDestroy, which stops the recorder and, if uploading
        // is wanted, starts the upload.
        onRecord(false);
        isRecording = false;

    }

    public void cancel() {
        // Must be cleared before stopService so that stopRecording already sees false and starts
        // no upload thread.
        isNeedUpload = false;
        onRecord(false);
        isRecording = false;

        RaldeNorSDK.getInstance().sendMessage2SDK(6, "取消发送录音");//不上传提示
        dispose();
    }

    /**
     * 回调Js函数
     */
    public void jsCallBack(String url) {

        String funcName = "JavaScript:txitech.utils.PlatHelper.voiceSendBack";
        // 转义后放入JS单引号字符串
        String safeUrl = url == null ? null : url.replace("\\", "\\\\").replace("'", "\\'");
        String param = "('" + safeUrl + "')";
        final String func = funcName + param;

        Log.v("jsFunc", func);
        RaldeNorSDK.getInstance().sendMessage2SDK(2, func);//JS回调
    }

    private void onRecord(boolean start) {
        Intent intent = new Intent(RaldeNorSDK.getInstance().getActivity(), RecordingService.class);

        if (start) {
            // start recording
            File folder = new File(Environment.getExternalStorageDirectory() + "/SoundRecorder");

            // RecordingService writes its file into this folder, so the folder has to exist before
            // the service starts.
            if (!folder.exists()) {
                //folder /SoundRecorder doesn't exist, create the folder
                folder.mkdir();
            }

            RaldeNorSDK.getInstance().getActivity().startService(intent);
        } else {
            //stop recording
            RaldeNorSDK.getInstance().getActivity().stopService(intent);
        }
    }

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {


            // The extras are filled in by RecordingService.saveToPhp.
            Bundle bundle = intent.getExtras();
            String resStr = bundle.getString("responseResult");
            bundle.getString("file");
            String recordeLen = bundle.getString("length");

            Gson gson = new Gson();
            VoiceResponseResult r = null;
            try {
                // Malformed JSON leaves r null, which takes the failure branch below.
                r = gson.fromJson(resStr, VoiceResponseResult.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (r != null && "success".equals(r.message)) {
                // The duration in seconds is appended after '#'; for example, url a.mp3 with
                // length 7 sends a.mp3#7.
                ChatVoiceManager.getIns().jsCallBack(r.url + "#" + recordeLen);
            } else {
                RaldeNorSDK.getInstance().sendMessage2SDK(6, "上传失败");
            }


        }
    }

    /**
     * Gson fills these fields from the reply's url and message keys.
     */
    public class VoiceResponseResult {
        public String url;
        public String message;
    }
}
