/*
 * Shows the zadacha_view_zakaz layout; this class declares no state or handlers.
 */
package bz.its.client.Zadacha;

import android.app.Activity;
import android.os.Bundle;

import bz.its.client.R;

public class ZadachaZakaz extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.zadacha_view_zakaz);
	}


}
