/*
 * Sends one HTTP GET to a relay endpoint off the UI thread and shows the outcome as a toast.
 * onPreExecute shows a waiting toast, doInBackground makes the request and chooses the message,
 * and onPostExecute shows that message, so context must be set before execute is called.
 */
package bz.its.client.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class DomofonOpenTask extends AsyncTask<String, Void, Void> {
    public Context context=null;
    Boolean err=false;
    String errText="";
	@Override
	protected Void doInBackground(String... values) {
		HttpClient httpClient = new DefaultHttpClient();
        // This caps only the time to connect, at 10 s; a slow response after the connection is
        // made is not limited by this setting.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); //Timeout Limit
        HttpResponse response;

        Log.v(getClass().getName(),"openDomofon: SEND");
        try{
            response = httpClient.execute(new HttpGet("http://office.example/relay/index.php?action&relay_number=1"));
            // The door is open only when the relay answers 200.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw new IOException(response.getStatusLine().toString());
            this.errText="Домофон открыт";
            Log.v(getClass().getName(),response.toString());
        }catch(Exception ex){
            // Any exception, including the non-200 one thrown above, lands here and selects the
            // failure message.
            this.errText="Домофон не открыт из-за ошибки.\r\nПроверьте интернет.";
            ex.printStackTrace();
        }
        // Runs on both paths and releases the client's connections.
        httpClient.getConnectionManager().shutdown();
        return null;
	}
	protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Toast.makeText(this.context,this.errText, Toast.LENGTH_LONG).show();
	};

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Toast.makeText(this.context,"Пробуем открыть..", Toast.LENGTH_LONG).show();
    }

}
