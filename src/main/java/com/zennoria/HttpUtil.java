/*
 * Blocking HTTP helpers that fetch a URL as the first line of text, a file, a bitmap or both. Most
 * of them retry failed reads up to three times (URLToFile twice), reopening the connection each
 * time. In the string and file cases, the read timeout also rises by 1.5 s per failure, up to 10
 * s. After Application.loaded is set, URLToString and URLToFile skip work while no activity is
 * visible unless the URL has a given query marker, and the stream and file-and-bitmap helpers stop
 * retrying in that state. Calls block on network I/O, so they must run off the main thread.
 */
package com.zennoria;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    /**
     * Timeouts are in milliseconds.
     */
    private final int CONNECT_TIMEOUT = 15000;
    private final int READ_TIMEOUT = 3500;
	private final int READ_BITMAP_TIMEOUT = 1000;
    private final int EXTEND_TIMEOUT = 1500;
    private final int MAX_TIMEOUT = 10000;
    private final int READ_ATTEMPTS = 3;

    /**
     * Only the first line is returned, or null when the stream is empty; closing the reader also
     * closes the given stream.
     */
    private String InputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = null;
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(isr);
            return bufferedReader.readLine();
        } finally {
            if (bufferedReader != null) {
				try {
					bufferedReader.close();
                    if (isr != null)
                        isr.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
    }
	
    /**
     * Copies in 1 KB chunks and overwrites any existing file; the input stream is left open for
     * the caller.
     */
    public void InputStreamToFile(InputStream stream, File file) throws IOException {
        DataInputStream dis = new DataInputStream(stream);

        byte[] buffer = new byte[1024];
        int length;

        FileOutputStream fos = new FileOutputStream(file);
        try {
            while ((length = dis.read(buffer)) > 0)
                fos.write(buffer, 0, length);
        } finally {
            fos.close();
        }
        // An empty download deletes the file, so callers find no file rather than a zero-length
        // one.
        if (file.length() == 0)
            file.delete();
    }

    /**
     * Returns an open stream on success, or null after three failed attempts or after a failure
     * while no activity is visible; the caller owns the stream.
     */
    public InputStream URLToStream(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {

            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            for (int i = 0; i < READ_ATTEMPTS; ++i) {

                try {
                    InputStream is = conn.getInputStream();
                    // The caller reads the stream; closing it releases the connection.
                    conn = null;
                    return is;

                } catch (IOException ex) {
                    // With no activity on screen, the retry is abandoned and null is returned.
                    if (!Application.isActivityVisible())
                        break;
                    // A failed connection keeps its error, so a retry needs a new one.
                    conn.disconnect();
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                }
            }

            return null;

        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }


    public String URLToString(URL url) throws IOException {
        String retStr = null;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        String debugURL = null;
        int readTimeOut = READ_TIMEOUT;

        debugURL = url.toString();

        for (int tries = 0; tries < READ_ATTEMPTS; ++tries) {
            try {
                // Once the app has loaded, requests are skipped while no activity is visible,
                // except for URLs containing this marker; skipping returns null.
                if (Application.loaded && !Application.isActivityVisible() && !debugURL.contains("?s=wm&"))
                    break;

                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestProperty("Host", url.getHost());
                conn.setRequestProperty("Content-type", "application/json");

                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(readTimeOut);


                inputStream = new BufferedInputStream(conn.getInputStream());
                retStr = InputStreamToString(inputStream);
                break;
            } catch (FileNotFoundException fe) {
                // HttpURLConnection raises FileNotFoundException for a not-found response; a retry
                // would not change that, so the result stays null.
                if (Application.debug)
                    Log.d("debug", "debug: HttpUtil Exiting cause to FileNotFoundException URL: " + debugURL);

                break;
            }
            catch (IOException ie) {
                // wait before retrying after a failed connect
                if (ie instanceof ConnectException)
                    try { Thread.sleep(readTimeOut); } catch (Exception e) { }

                // Read timeouts run 3500, 5000 and 6500 ms across the three tries; a refused
                // connect also sleeps for the current timeout, 3500 ms after the first failure.
                readTimeOut += EXTEND_TIMEOUT;
                readTimeOut = Math.min(readTimeOut, MAX_TIMEOUT);

                url = new URL(debugURL);
                if (Application.debug)
                    Log.d("debug", "debug: HttpUtil (Retry #" + (tries + 1) + " TTL: " + readTimeOut +") Message: " + ie +" URL: " + debugURL);

            } finally {

                // Each attempt's connection is released here, including after a successful read.
                if (conn != null)
                    conn.disconnect();
            }
        }

        return retStr;
    }


    /**
     * Makes at most two attempts, with read timeouts of 1000 then 2500 ms. A not-found response is
     * rethrown at once; both attempts failing, or the visibility check skipping the download, ends
     * in a plain IOException.
     */
    public void URLToFile(URL url, File f) throws IOException {
        boolean done = false;
        HttpURLConnection conn = null;
        String debugURL = null;
        int readTimeOut = READ_BITMAP_TIMEOUT;

        debugURL = url.toString();

        for (int tries = 0; !done && tries < 2; ++tries) {

            try {
                // Same visibility rule as URLToString, with its own exempt marker.
                if (Application.loaded && !Application.isActivityVisible() && !debugURL.contains("?widget&"))
                    break;

                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(readTimeOut);


                InputStream inputStream = new BufferedInputStream(conn.getInputStream());

                InputStreamToFile(inputStream, f);
                done = true;
            } catch (FileNotFoundException fe) {
                if (Application.debug)
                    Log.d("debug", "debug: HttpUtil throwing FileNotFoundException URL: " + debugURL);

                throw fe;
            } catch (IOException ie) {
                readTimeOut += EXTEND_TIMEOUT;
                readTimeOut = Math.min(readTimeOut, MAX_TIMEOUT);

                url = new URL(debugURL);
                if (Application.debug)
                    Log.d("debug", "debug: HttpUtil (Retry #" + (tries + 1) + " TTL: " + readTimeOut +") Message: " + ie +" URL: " + debugURL);
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }

        if (!done)
            throw new IOException();

        return;
    }

    /**
     * A single attempt with the short bitmap timeout; BitmapFactory returns null when the data
     * cannot be decoded.
     */
    public Bitmap URLToBitmap(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            InputStream is;

            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_BITMAP_TIMEOUT);

            is = conn.getInputStream();
            return BitmapFactory.decodeStream(is);

        } finally {
            conn.disconnect();
        }
    }

    /**
     * Saves the download to f and decodes it from there, retrying up to three times with a fresh
     * connection; after the last failure, or a failure while no activity is visible, the latest
     * IOException is rethrown.
     */
    public Bitmap URLToFileAndBitmap(URL url, File f) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            IOException lastError = null;
            for (int i = 0; i < READ_ATTEMPTS; ++i) {

                try {
                    InputStreamToFile(new BufferedInputStream(conn.getInputStream()), f);

                    // The stream is spent on the file, so the bitmap is read back from it.
                    return BitmapFactory.decodeFile(f.getPath());

                } catch (IOException ex) {
                    lastError = ex;
                    if (!Application.isActivityVisible())
                        break;
                    // A failed connection keeps its error, so a retry needs a new one.
                    conn.disconnect();
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                }
            }

            if (lastError != null)
                throw lastError;
            else
                throw new IOException();

        } finally {
            conn.disconnect();
        }
    }

}
