/*
 * Samples the microphone as 8 kHz 16-bit PCM on a background thread and reports a loudness level
 * in decibels to a listener about ten times a second. The constructor starts recording at once;
 * stop clears a volatile flag that the worker checks on each pass, and start creates a fresh
 * recorder and thread. mLock guards the shared mAudioRecord reference and is also the wait object
 * for the pacing delay, so each worker stops once the flag drops or a newer recorder replaces its
 * own.
 */
package org.qtproject.whalesbot.scratch;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioRecordHelper {

    public interface VolumeListener {
        void changed(double vlume);
    }

    private static final int SAMPLE_RATE_IN_HZ = 8000;
    /**
     * Smallest buffer the platform accepts for this rate and format, in bytes; the same number is
     * used below as the short-array length and as the read count.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

    private AudioRecord mAudioRecord;

    // 是否正在录音
    private volatile boolean isGetVoiceRun = false;
    private VolumeListener mListener = null;
    private Object mLock = new Object();

    public AudioRecordHelper() {
        start();
    }

    public void stop() {
        isGetVoiceRun = false;
    }

    public void setListener(VolumeListener listener) {
        mListener = listener;
    }

    public void start() {
        if (isGetVoiceRun) {
            Log.e("sound", "还在录着呢");
            return;
        }

        //实例化AudioRecord
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
        synchronized (mLock) {
            mAudioRecord = audioRecord;
        }
        isGetVoiceRun = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                audioRecord.startRecording();
                short[] buffer = new short[BUFFER_SIZE];
                // A start right after stop gives mAudioRecord a new recorder, which ends this loop.
                while (isGetVoiceRun && mAudioRecord == audioRecord) {
                    //r是实际读取的数据长度，一般而言r会小于buffersize
                    int r = audioRecord.read(buffer, 0, BUFFER_SIZE);
                    // The sum of squares is kept in a long because one squared 16-bit sample can
                    // reach about 2^30 and a buffer holds many. Example: samples 100 and 300 give
                    // v = 100000, a mean of 50000, and a level of 10·log10(50000) ≈ 47 dB.
                    long v = 0;
                    // 将 buffer 内容取出，进行平方和运算
                    for (int i = 0; i < r; i++) {
                        v += buffer[i] * buffer[i];
                    }
                    // 平方和除以数据总长度，得到音量大小。
                    double a = 10 * Math.log10(v / (double) r);
                    // The level is computed on every pass, but it is passed on only when read
                    // returned at least one sample.
                    if (null != mListener && r > 0) {
                        mListener.changed(a);
                    }

                    // 大概一秒十次
                    synchronized (mLock) {
                        try {
                            mLock.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Each worker stops and releases only the recorder it captured; mAudioRecord is
                // cleared only if no newer start has already replaced it.
                audioRecord.stop();
                audioRecord.release();
                synchronized (mLock) {
                    if (mAudioRecord == audioRecord) {
                        mAudioRecord = null;
                    }
                }
            }
        }).start();
    }
}
