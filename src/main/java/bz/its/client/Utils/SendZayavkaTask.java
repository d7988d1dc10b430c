/*
 * Creates a new request (act addZayavka) on the server, sending nazvanie, opisanie, kontragent_id,
 * object_id, zayavitel_id, element_id and isMyTask as JSON. onPreExecute shows a blocking spinner
 * dialog, and doInBackground posts the JSON and turns the outcome into errText. onPostExecute then
 * replaces the dialog text with that message and makes the dialog dismissible. context and the
 * fields must be set before execute(); failures are only reported, not stored.
 */
package bz.its.client.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SendZayavkaTask extends AsyncTask<String, Void, Void> {
    public Context context = null;
    public String pid;

    public String nazvanie;
    public String opisanie;
    public String kontragent_id;
    public String object_id;
    public String zayavitel_id;
    public String element_id;
    /**
     * Sent as a string value, not a JSON boolean.
     */
    public String isMyTask;

    Boolean err = false;
    String errText = "";
    JSONObject res;
    /**
     * Shared between onPreExecute, which creates it, and onPostExecute, which reuses it for the
     * result.
     */
    private ProgressDialog pd;

    @Override
    protected Void doInBackground(String... name) {
        JSONObject json = new JSONObject();


        int timeoutConnection = 10000;

        HttpClient client = new DefaultHttpClient();
        // Sets only the connect timeout of 10 s; reading the reply falls back to the client's
        // default.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutConnection);

        HttpPost post;

        Log.v(this.getClass().getName(), "addZayavka: SEND");


        try {
            json.put("act", "addZayavka");
            json.put("pid", pid);


            json.put("nazvanie", nazvanie);
            json.put("opisanie", opisanie);
            json.put("kontragent_id", kontragent_id);
            json.put("object_id", object_id);
            json.put("zayavitel_id", zayavitel_id);
            json.put("element_id", element_id);
            json.put("isMyTask", isMyTask);


            post = new HttpPost("https://sd.helpdesk.example/connector.php");
            StringEntity se;

            Log.v(this.getClass().getName(), json.toString());

            se = new StringEntity(json.toString(), HTTP.UTF_8);

            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(se);

            // Execute HTTP Post Request
            HttpResponse response = client.execute(post);
            Log.v(this.getClass().getName(), response.toString());

            // Only a 200 answer carries the new number; any other status is an error.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw new IOException(response.getStatusLine().toString());
            // The full response body is taken as the request number, so a body of 12 puts №12 into
            // the success message.
            errText = "Заявка №" + EntityUtils.toString(response.getEntity()) + " успешно создана.\r\nДиспетчер будет уведомлён.";

        } catch (Exception e) {

            // Shared by every failure path, including a non-200 status thrown as IOException
            // above.
            errText = "Заявка не создана из-за ошибки.\r\nПроверьте интернет.";
            e.printStackTrace();

        }
        // Placed after the catch, so the connection manager shuts down on success and on failure
        // alike.
        client.getConnectionManager().shutdown();
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        pd.hide();
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(true);
        pd.setMessage(errText);
        pd.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        // Not cancellable while sending, so the user cannot dismiss the dialog before
        // onPostExecute replaces its text.
        pd.setCancelable(false);
        pd.setTitle("Новая заявка");
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Отправка заявки..");

        pd.show();
    }

}
