package bz.its.client.Utils;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Sends one GET to the URL given to execute. The answer is only logged; errors are printed and
 * otherwise ignored, so no context is needed.
 */
public class ReadUrlTask extends AsyncTask<String, Void, Void> {
	@Override
	protected Void doInBackground(String... urls) {
		HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); //Timeout Limit
        HttpResponse response;

        try {
            response = httpClient.execute(new HttpGet(urls[0]));
            Log.v(getClass().getName(), response.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
	}
}
