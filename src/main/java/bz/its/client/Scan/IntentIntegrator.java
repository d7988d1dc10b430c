/*
 * Overrides the library's startActivityForResult so every scan it starts uses REQUEST_CODE instead
 * of the library's code, and filters results back by that code.
 */
package bz.its.client.Scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.zxing.integration.android.IntentResult;

/**
 * Hands the barcode scan on to ZXing's android-integration, under the request code the
 * cartridge screens check (0x0BA7C0DE).
 */
public class IntentIntegrator extends com.google.zxing.integration.android.IntentIntegrator {

    public static final int REQUEST_CODE = 0x0BA7C0DE;

    public IntentIntegrator(Activity activity) {
        super(activity);
    }

    public static AlertDialog initiateScan(Activity activity) {
        return new IntentIntegrator(activity).initiateScan();
    }

    @Override
    protected void startActivityForResult(Intent intent, int code) {
        super.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Returns null for any other request code; a match is handed to the library's parser under the
     * library's own code, so the library's request-code check accepts it.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        return com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(
                com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, resultCode, intent);
    }
}
