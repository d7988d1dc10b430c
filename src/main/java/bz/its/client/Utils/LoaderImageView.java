package bz.its.client.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * ImageView declared in layouts that shows a picture fetched from a URL. The download runs in an
 * AsyncTask; the view keeps its layout content until the picture arrives, and keeps it when the
 * download fails.
 */
public class LoaderImageView extends ImageView {

    public LoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageDrawable(final String imageUrl) {
        new AsyncTask<String, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(String... urls) {
                try {
                    InputStream is = new URL(urls[0]).openStream();
                    Drawable d = Drawable.createFromStream(is, "src");
                    is.close();
                    return d;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Drawable d) {
                if (d != null) LoaderImageView.this.setImageDrawable(d);
            }
        }.execute(imageUrl);
    }
}
