/*
 * Posts the device id and pid to the server in the background as a JSON setDeviceID request.
 * Callers set id and pid before execute. The response is only logged, and failures are printed
 * without reaching the UI.
 */
package bz.its.client.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class SendIdTask extends AsyncTask<String, Void, Void> {
	public Context context=null;
	Boolean err=false;
	String errText="";
	public String id;
	public String pid;
	JSONObject res;

	@Override
	protected Void doInBackground(String... values) {
		JSONObject json=new JSONObject();
		HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); //Timeout Limit
        HttpResponse response;

        Log.v(getClass().getName(),"getDeviceID: SEND");
        try {
        	json.put("act","setDeviceID");
        	// With org.json, putting a null value removes the key, so an unset pid or id is left
        	// out of the request.
        	json.put("pid",pid);
        	json.put("deviceID",id);

			HttpPost post=new HttpPost("https://sd.example/connector.php");
			Log.v(getClass().getName(),json.toString());
			StringEntity entity=new StringEntity(json.toString(),"UTF-8");
			entity.setContentType(new BasicHeader ("Content-Type","application/json"));
			post.setEntity(entity);
			response=httpClient.execute(post);
			Log.v(getClass().getName(),response.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after both success and failure and frees the client's connections.
		httpClient.getConnectionManager().shutdown();
		return null;
	}
	
}
