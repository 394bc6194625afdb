/*
 * Records up to 30 seconds of MP3 audio into a file named by device ID and timestamp, and uploads
 * it when recording stops. ChatVoiceManager starts and stops the service. onStartCommand begins
 * recording and schedules a timer task that stops it after maxTime, and onDestroy stops it if it
 * is still running. stopRecording computes the elapsed seconds and, when isNeedUpload is true,
 * starts a thread that posts the file to mediaUrl and broadcasts the server's reply under the
 * action ChatVoiceManager listens for. Failures are shown as a tip on the main thread.
 */
package com.raldenor.dhlibrary.dh.chatVoice;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.james.mp3recorder.MP3Recorder;
import com.raldenor.dhlibrary.dh.autoupdateversion.DialogHelper;
import com.raldenor.dhlibrary.dh.sdk.RaldeNorSDK;
import com.raldenor.dhlibrary.dh.utils.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingService extends Service {
    private String fileName = null;
    private String filePath = null;
    private static final String LOG_TAG = "RecordingService";

    private MP3Recorder mRecorder = null;
    private long mStartingTimeMillis = 0;
    private int mElapsedSeconds = 0;

    private Timer timer; //计时器。断定说话是否达到最长时间
    private TimerTask mStopRecordingTask = null;
    private Thread httpThread;
    //最长录音30秒
    private final  int maxTime=30*1000;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The Timer and its single TimerTask are created once per service instance; a TimerTask
        // can be scheduled only once, and a Timer cannot be reused after cancel.
        timer=new Timer();
        mStopRecordingTask = new TimerTask() {
            @Override
            public void run() {
                stopRecording();
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startRecording();

        // The service is not recreated if the process is killed, so an interrupted recording is
        // not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mRecorder != null) {
            stopRecording();
        }
        if(httpThread!=null) {
            httpThread.interrupt();
        }
        super.onDestroy();

    }

    public void startRecording() {

        // Besides returning the file, this stores fileName and filePath, which saveToPhp later
        // reads for the upload.
        File f = setFileNameAndPath();
        //初始化录音
        mRecorder = new MP3Recorder(f);
        // 记录开始录音的时间
        mStartingTimeMillis = System.currentTimeMillis();
        //开始计时
        timer.schedule(mStopRecordingTask,maxTime); // 最长录音30秒
        //开始录音
        try {
            mRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 设置录音文件路径，文件名带时间戳
    public File setFileNameAndPath() {
        File f;
        // Names have one-second resolution, such as abc_yyyyMMdd_HHmmss.mp3, so the loop keeps
        // rebuilding the name until the second changes whenever that file already exists.
        do {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String dateTime = sdf.format(new Date()); // 获取当前时间

            //文件名中插入设备号
           String deviceId= CommonUtil.getDeviceID(RaldeNorSDK.getInstance().getActivity());
            fileName =deviceId+"_"+ dateTime+ ".mp3";

            filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/SoundRecorder/";
            filePath += fileName;

            f = new File(filePath);
        } while (f.exists() && !f.isDirectory());

        return f;
    }

    /**
     * Can be called from the timer thread and from onDestroy; the lock and the null check make the
     * second call do nothing.
     */
    public synchronized void stopRecording() {
        if (mRecorder == null)
            return;

        mRecorder.stop();
        // Integer division truncates, so 7,900 ms gives 7 seconds.
        mElapsedSeconds = (int) (System.currentTimeMillis() - mStartingTimeMillis)/1000;
        mRecorder = null;

        //取消计时
        timer.cancel();

        //保存到服务器
        Thread uploadThread = new Thread() {
            @Override
            public void run() {
                saveToPhp();
            }
        };
        // The flag is read when recording stops, so a cancel issued before stopService suppresses
        // the upload.
        if (ChatVoiceManager.getIns().isNeedUpload)
        uploadThread.start();
    }

    // 将文件上传php服务器
    public void saveToPhp() {
        try {
            URL url = new URL(ChatVoiceManager.getIns().mediaUrl);
            File file = new File(filePath);

            if(!file.exists()){
                failHandler("录音失败");
                return;
            }

            // A zero-length file is reported separately, with a message pointing the user to the
            // recording permission.
            if(file.length()<=0) {
                failHandler("录音失败,请检查录音权限");
                return;
            }
            String result = HttpMultipartUpload.upload(url, file, fileName, null);

            // An empty reply counts as a failed upload; any other reply is passed on raw for
            // ChatVoiceManager to parse.
            if (result.equals("")) {

                failHandler("上传失败");

            } else {
                Intent intent = new Intent();
                intent.putExtra("responseResult", result);
                intent.putExtra("file", fileName);
                intent.putExtra("length", "" + mElapsedSeconds);
                intent.setAction("com.raldenor.dhlibrary.dh.chatVoice.RecordingService");

                // The broadcast is local, so it reaches only receivers registered in this app,
                // such as ChatVoiceManager's receiver.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

        }catch(MalformedURLException e){
            e.printStackTrace();
            failHandler(e.getMessage());
        }catch(IOException e){
            e.printStackTrace();
            failHandler(e.getMessage());
        }
    }

    /**
     * Called from the upload thread, so the tip has to be posted to the main thread.
     */
    private void failHandler(String msg){
        // The upload thread has no Looper, so the tip is shown on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> DialogHelper.showTipAuto(msg));

    }




}
