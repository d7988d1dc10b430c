/*
 * Base for background jobs that show a progress dialog while they run. onPreExecute builds the
 * dialog from context, style and message, and onPostExecute dismisses it. Subclasses implement
 * doInBackground, set context before execute and call super in any override.
 */
package bz.its.client.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class MyTask extends AsyncTask<String, Void, String> {
	protected ProgressDialog pd;
	protected int progress;
	public int max=100;
	public int style=ProgressDialog.STYLE_SPINNER;
	public String message="Загрузка..";
	public Context context=null;
	public String res="";
	
	@Override
	protected abstract String doInBackground(String... params);

	/**
	 * Runs after publishProgress and copies the current message and progress fields into the
	 * dialog.
	 */
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		pd.setMessage(message);
		pd.setProgress(progress);
    };	
    
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        pd.dismiss();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd=new ProgressDialog(this.context);
        pd.setProgressStyle(this.style);
        pd.setMessage(this.message);
        pd.show();
    };
}
