/*
 * Fetches a URL over HTTP on a background thread, either into a file (download) or into memory
 * (httpRequest), and reports through a listener that receives mNativeObject back on each call.
 * Both entry points store the URL in a field, start a new thread and return at once. The thread
 * resets mExit and mError, then hands an output stream to httpConnection, which copies the body in
 * 4 KB chunks and reports progress after each one. stop sets the volatile mExit flag, which ends
 * the copy loop before its next read; the data copied so far stays, and finished is still called.
 * One instance holds a single request's state, so starting a second request overwrites mUrl,
 * mError and mThread.
 */
package org.qtproject.whalesbot.scratch;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// JNI
public class HttpDownload {
    private String mUrl;
    private String mFilePath;
    private volatile boolean mExit;

    public byte[] getOutput() {
        return mOutput;
    }

    /**
     * Body of the last httpRequest; it is set only after httpConnection returns, even when that
     * failed, in which case it is an empty array. download never sets it.
     */
    public byte[] mOutput;

    /**
     * 0 once a reply is copied whole or stopped; -2 for a reply other than 200, -1 when the
     * connection or the copy fails. Read it when finished is called.
     */
    public int getError() {
        return mError;
    }

    private Thread mThread;

    private HttpListener mListener = null;
    private int mError = 0;

    /**
     * An opaque handle passed back unchanged in every listener call so the receiving side can find
     * its own object; this class does nothing else with it.
     */
    public long mNativeObject = 0;

    public interface HttpListener {
        void finished(long cppObject);
        void progress(long cppObject, long curlen, long toatllen);
    }


    public void setListener(HttpListener listener) {
        mListener = listener;
    }

    /**
     * Returns at once; the work runs on a new thread, and any existing file at the path is deleted
     * first. finished is skipped only when an IOException reaches this thread. A non-200 reply or
     * a failed connection is logged inside httpConnection, ends in finished and shows in
     * getError.
     */
    public void download(String url, String filePath) {
        mUrl = url;
        mFilePath = filePath;

        Log.e("HttpDownload", "download ");
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mExit = false;
                mError = 0;
                File file = new File(mFilePath);
                if (file.exists()) {
                    file.delete();
                }

                try {
                    file.createNewFile();
                    OutputStream outputStream = new FileOutputStream(file);
                    httpConnection(mUrl, outputStream);
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("HttpDownload", e.getMessage());
                    return;
                }

                if (mListener != null) {
                    mListener.finished(mNativeObject);
                }
            }
        });
        mThread.start();
        Log.e("service", "HttpDownload start");
    }

    public void httpRequest(String url) {
        mUrl = url;

        Log.e("HttpDownload", "httpRequest ");

        mExit = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mExit = false;
                mError = 0;
                try {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    httpConnection(mUrl, outputStream);
                    // mOutput is assigned before finished is called, so the listener can read
                    // getOutput inside that callback.
                    mOutput = outputStream.toByteArray();
                    outputStream.close();

                    if (mListener != null) {
                        mListener.finished(mNativeObject);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("HttpDownload", e.getMessage());
                    return;
                }
            }
        });
        mThread.start();
        Log.e("service", "HttpDownload start");
    }

    private void httpConnection(String url, OutputStream out) {
        try {
            URL targetUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)targetUrl.openConnection();
            // getResponseCode opens the connection and sends the request; any status other than
            // 200, including other 2xx codes, sets mError to -2 and writes nothing to out.
            if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
                // 输入流
                InputStream inputStream = conn.getInputStream();
                // 获取流大小
                long contentLength = conn.getContentLength();
                // contentLength is -1 when the server sends no length, and progress then reports
                // -1 as the total.
                long curLength = 0;
                byte[] buffer = new byte[4096];
                int length = -1;

                // mExit is checked before each read, so stop takes effect after the current chunk,
                // and a stopped copy leaves mError at 0. Example: a 10000-byte body may arrive as
                // reads of 4096, 4096 and 1808 bytes, giving running progress totals of 4096, 8192
                // and 10000.
                while (!mExit && (length = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    curLength += length;
                    if (mListener != null) {
                        mListener.progress(mNativeObject, curLength, contentLength);
                    }
                }
                inputStream.close();

                Log.e("service", "HttpDownload httpConnection " + contentLength + " " + curLength);
            }
            else {
                mError = -2;
                Log.e("HttpDownload", "getResponseCode " + conn.getResponseCode());
                return;
            }
        } catch (MalformedURLException e) {
            // Both kinds of failure set -1 and return normally, so download still closes its file
            // and calls finished, and httpRequest still fills mOutput and calls finished.
            mError = -1;
            e.printStackTrace();
            Log.e("HttpDownload", e.getMessage());
        } catch (IOException e) {
            mError = -1;
            e.printStackTrace();
            Log.e("HttpDownload", e.getMessage());
        }
    }

    public void stop() {
        mExit = true;
    }
}
