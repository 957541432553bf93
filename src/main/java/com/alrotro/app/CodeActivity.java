/*
 * Shows the stored person code as text and renders it as a QR code bitmap with ZXing, black
 * modules on a white background. Going back finishes the screen with a slide-down exit animation.
 */
package com.alrotro.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The visitor's entry pass: the person code as a QR code and as text.
 */
public class CodeActivity extends Activity {

    private static String LOG_TAG = "CodeActivity";
    /**
     * Requested width and height in pixels. The code below reads the real size back from the
     * matrix instead of assuming this value.
     */
    private static final int QR_SIZE = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        AppDelegate app = (AppDelegate) getApplicationContext();

        TextView codeText = (TextView) findViewById(R.id.person_code);
        codeText.setText(app.personCode);

        ImageView codeImage = (ImageView) findViewById(R.id.qr_code);
        try {
            // If encoding fails, the WriterException is only logged and the ImageView stays empty,
            // while the text still shows the code.
            BitMatrix matrix = new QRCodeWriter().encode(app.personCode, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixels are stored row by row. With w = 480, the module at x = 3, y = 2 goes
                    // to index 2*480+3 = 963.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            codeImage.setImageBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            Log.i(LOG_TAG, "EXCEPTION: QR code > " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The override comes after super, so it sets the transition for the finish that super
        // started.
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_down_2);
    }

}
