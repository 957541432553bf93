/*
 * Lets the visitor photograph a business card and uploads the bitmap the camera app returns,
 * together with the stored person code, off the main thread. The capture button starts the camera
 * for a result. onActivityResult hands the returned bitmap to UploadTask, which shows a progress
 * dialog, calls API.uploadBusinessCard in the background, and back on the main thread routes to
 * uploadFinish or uploadFailed. A successful upload records isUploaded both in the shared
 * preferences and on the application object, then replaces this screen with the confirmation form.
 */
package com.alrotro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

/**
 * The step between registration and confirmation: the camera's photo of the visitor's business
 * card is uploaded with the person code, then the confirmation form opens.
 */
public class CaptureActivity extends Activity {

    private static String LOG_TAG = "CaptureActivity";
    /**
     * Request code that marks the camera's answer in onActivityResult, where it is compared
     * together with the result code.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Shared with UploadTask: it is created in onPreExecute and dismissed in onPostExecute, so it
     * only exists while an upload runs.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        Button captureBtn = (Button) findViewById(R.id.capture_btn);
        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a cancelled camera hands back no photo, and nothing is uploaded
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null) {
            // The camera app returns its bitmap in the "data" extra, and the task uploads that
            // bitmap as is.
            new UploadTask(this, (Bitmap) data.getParcelableExtra("data")).execute();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker. The
     * Boolean result is true only when the upload call returned without an IOException.
     */
    private class UploadTask extends AsyncTask<Void, Void, Boolean> {

        private CaptureActivity myActivity;
        private Bitmap myBitmap;

        public UploadTask(CaptureActivity activity, Bitmap bitmap) {
            myActivity = activity;
            myBitmap = bitmap;
        }

        protected void onPreExecute() {
            myActivity.progressDialog = ProgressDialog.show(myActivity, "", "processing...");
        }

        protected Boolean doInBackground(Void... params) {
            try {
                AppDelegate app = (AppDelegate) myActivity.getApplicationContext();
                // Only IOException is turned into a false result; any other exception thrown here
                // is not caught.
                API.uploadBusinessCard(myActivity, app.personCode, myBitmap);
            } catch (IOException e) {
                Log.i(LOG_TAG, "UploadTask > EXCEPTION: uploadBusinessCard");
                return false;
            }
            return true;
        }

        protected void onPostExecute(Boolean uploaded) {
            // The dialog is dismissed before either branch, so it never stays over the error alert
            // or the next screen.
            myActivity.progressDialog.dismiss();
            if (uploaded) {
                myActivity.uploadFinish();
            } else {
                myActivity.uploadFailed();
            }
        }

    }

    // nothing is stored, and the visitor can take the photo again
    public void uploadFailed() {
        // "ct" and "cs" pick their own strings; any other value, null included, falls through to
        // the English ones.
        AppDelegate app = (AppDelegate) getApplicationContext();
        new AlertDialog.Builder(this)
                .setTitle("ct".equals(app.lang) ? getString(R.string.general_error_ct) : ("cs".equals(app.lang) ? getString(R.string.general_error_cs) : getString(R.string.general_error_en)))
                .setMessage("ct".equals(app.lang) ? getString(R.string.try_again_ct) : ("cs".equals(app.lang) ? getString(R.string.try_again_cs) : getString(R.string.try_again_en)))
                .setPositiveButton("OK", null)
                .show();
    }

    public void uploadFinish() {
        // The flag goes into the preferences so it survives a restart; commit writes synchronously
        // before the screen changes.
        SharedPreferences settings = getSharedPreferences(Setting.MEGASHOWSERIES_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isUploaded", true);
        editor.commit();

        AppDelegate app = (AppDelegate) getApplicationContext();
        // The in-memory copy is what the running app checks, for example the blog's QR button,
        // without reading the preferences again.
        app.isUploaded = true;

        Intent intent = new Intent(CaptureActivity.this, RegisterActivity.class);
        // The "confirm" action opens RegisterActivity on its confirmation form rather than on
        // registration.
        intent.putExtra("action", "confirm");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_1, R.anim.slide_stay);
        // Finishing removes the capture screen, so going back from confirmation does not return
        // here.
        finish();
    }
}
