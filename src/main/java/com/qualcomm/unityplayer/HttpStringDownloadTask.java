/*
 * Fetches a URL's body as a UTF-8 string on a background thread and hands it to a listener.
 * doInBackground passes the first parameter to httpDownload, which sends a GET with one-second
 * connect and read timeouts and collects the body only when the status is 200. Any failure is
 * logged, and the result is whatever was read before it, an empty string if nothing was; the
 * result is never null. onPostExecute then delivers the string to the Listener on the UI thread.
 */
package com.qualcomm.unityplayer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpStringDownloadTask extends AsyncTask<String, Integer, String> {

    public HttpStringDownloadTask(Listener listener) {
        this.listener = listener;
    }

    interface Listener {
        void onComplete(String result);
    }

    private Listener listener;


    @Override
    protected String doInBackground(String... params) {
        return httpDownload(params[0]);
    }

    void printResponseHeaders( HttpURLConnection connection ) {
        // Index 0 is the status line, which has no key, so the walk starts at 1 and stops at the
        // first index with no key.
        for (int i = 1; true; i++) {

            String key = connection.getHeaderFieldKey(i);
            if (key == null) {
                break;
            }

            String value = connection.getHeaderField(i);
            // Logged at error level under the tag "http", one line per header.
            Log.e("http", i + ".[" + key + "] = [" + value + "]");
        }
    }

    protected String httpDownload(String sourceFile) {

        InputStream inputStream = null;

        ByteArrayOutputStream builder = new ByteArrayOutputStream();

        try {
            URL url = new URL(sourceFile);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Both values are in milliseconds, so each phase gets one second before a
            // SocketTimeoutException.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            connection.setRequestMethod("GET");
            connection.connect();
            // HttpURLConnection throws an IOException here for error statuses, so those end in the
            // catch below with an empty result.
            inputStream = connection.getInputStream();

            // only read the body on HTTP 200 OK
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                byte[] buffer = new byte[256];
                int bufferLength = 0;

                // Stops at end of stream, when read returns -1.
                while ((bufferLength = inputStream.read(buffer)) > 0 ) {
                    builder.write(buffer, 0, bufferLength);
                }
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch( SocketTimeoutException e ) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Decoded once as a whole, so a character split across two reads stays whole.
        return new String(builder.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        listener.onComplete(result);
    }

}
