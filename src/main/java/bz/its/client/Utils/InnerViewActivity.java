/*
 * Base activity whose onClickHome handler closes the current screen.
 */
package bz.its.client.Utils;

import android.app.Activity;
import android.view.View;

public class InnerViewActivity extends Activity{

    public void onClickHome(View v) {
        finish();
    }
}
