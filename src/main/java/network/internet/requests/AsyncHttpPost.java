/*
 * Provides the single HTTP path used by the JSON requestors. post packs the service URL and the
 * serialised body into a list and starts an AsyncTask, whose doInBackground sends the body and
 * reads the answer. The listener is called inside doInBackground, so each requestor parses and
 * writes to the database on the worker thread and then posts its own result to the UI thread. A
 * non-200 status, a timeout and any exception all collapse to the empty string.
 */
package network.internet.requests;

import android.content.Context;
import android.os.AsyncTask;

import background.ApplicationContext;
import background.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Posts a JSON body to the web service on a worker thread. The list holds the URL first and the body
 * second. The answer's body, or "" on any failure, is handed to the listener from the worker thread, so
 * the caller parses it off the UI thread.
 */
public class AsyncHttpPost extends AsyncTask<List<String>, Void, String> {
    private HttpResponseInterface listener;

    public interface HttpResponseInterface {
        void httpResult(String result);
    }

    public AsyncHttpPost(HttpResponseInterface listener, Object tag, Context ctx) {
        this.listener = listener;
    }

    /**
     * Posts the request to the web service; false when it could not be sent.
     */
    public static boolean post(JSONObject js, HttpResponseInterface listener) {
        List<String> ls = new ArrayList<String>();
        // The web service setting goes first and the JSON body second.
        ls.add(SettingsManager.webService);
        ls.add(js.toString());
        try {
            // An AsyncTask instance can run only once, so each post creates a new one. An
            // exception from execute is turned into a false result instead of being thrown.
            new AsyncHttpPost(listener, null, ApplicationContext.getContext()).execute(ls);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected String doInBackground(List<String>... params) {
        String result = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0].get(0)).openConnection();
            // Waits up to 15 s to connect and 30 s for each read before throwing, and the catch
            // below turns that into "".
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(params[0].get(1).getBytes("UTF-8"));
            out.close();
            // Only a successful answer counts; its body is read whole.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
                // The bytes are decoded only after all have been read, so a multi-byte UTF-8
                // character split across two 4096-byte reads stays intact.
                result = body.toString("UTF-8");
            }
            connection.disconnect();
        } catch (Exception e) {
            result = "";
        }
        // The listener is called here rather than in onPostExecute, so it runs on the worker
        // thread.
        if (listener != null) {
            listener.httpResult(result);
        }
        return result;
    }
}
