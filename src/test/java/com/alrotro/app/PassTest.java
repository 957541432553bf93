/*
 * Walks a visitor through the pass flow: the registration form through RegisterActivity's
 * JavaScript interface, the business-card upload in CaptureActivity, the code confirmation, and
 * the QR entry screen. The page's scripts are replaced by calling the interface registered as
 * "AlroTro" directly. The backend records registrations and photos for the assertions.
 */
package com.alrotro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registration, the business card, confirmation and the entry QR code. */
public class PassTest extends AppTest {

    /**
     * The form as the page pushes it, one name and value per field. productcatids is expected to
     * reach the backend as categoryids.
     */
    private static final String[][] FORM = {
            {"company", "Acme Ltd"}, {"title", "Buyer"}, {"firstname", "Ann"}, {"lastname", "Lee"},
            {"countryid", "1"}, {"country", "Hong Kong"}, {"addr1", "1 Harbour Road"}, {"addr2", ""}, {"addr3", ""},
            {"email", "ann@acme.example"}, {"tel", "12345678"}, {"website", ""}, {"sponsorPart1", ""}, {"sponsorPart2", ""},
            {"productcatids", "1,3"}, {"biznatureids", "2"}, {"unsub1", "0"}, {"unsub2", "1"}};

    /** The page that RegisterActivity loaded, played through the interface that it registered. */
    private static RegisterActivity.JavaScriptInterface page(Activity register, String expectedUrl) {
        // Checks which asset page was loaded; the form step and the language are part of the file
        // name.
        WebView webView = register.findViewById(R.id.myWebView);
        assertEquals(expectedUrl, shadowOf(webView).getLastLoadedUrl());
        return (RegisterActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("AlroTro");
    }

    private static void fill(RegisterActivity.JavaScriptInterface page, String emptyField) {
        // Sends every field in order. The field named by emptyField is sent empty to trip
        // validation; null sends all values.
        for (String[] field : FORM) page.receiveValueFromJs(field[0], field[0].equals(emptyField) ? "" : field[1]);
    }

    /** A value pushed by the page, which a device's WebView hands over on its bridge thread, not the main one. */
    private static void fromPage(RegisterActivity.JavaScriptInterface page, String name, String value) throws InterruptedException {
        // The call runs on its own thread, so the test covers input that arrives off the main
        // thread. join waits for it, and settle then runs whatever it queued.
        Thread bridge = new Thread(() -> page.receiveValueFromJs(name, value));
        bridge.start();
        bridge.join();
        settle();
    }

    private static CharSequence alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void registerSendsFormStoresPersonCodeAndOpensCapture() throws Exception {
        BlogActivity blog = (BlogActivity) launch();
        blog.findViewById(R.id.qr_btn).performClick();
        Activity register = follow(blog);
        RegisterActivity.JavaScriptInterface page = page(register, "file:///android_asset/step1_en.html");

        fill(page, null);
        // The "add" action submits the fields received so far.
        page.receiveValueFromJs("action", "add");
        settle();

        // Registrations are keyed by the person code the backend issued; the test takes the only
        // entry.
        Map.Entry<String, Map<String, String>> sent = backend.registrations.entrySet().iterator().next();
        String code = sent.getKey();
        assertEquals("Acme Ltd", sent.getValue().get("company"));
        assertEquals("1", sent.getValue().get("countryid"));
        assertEquals("1,3", sent.getValue().get("categoryids"));
        assertEquals("1 Harbour Road", sent.getValue().get("addr1"));
        assertEquals(code, app().personCode);
        assertEquals(code, prefs().getString("personCode", ""));
        assertEquals("Acme Ltd", prefs().getString("company", ""));
        // countryid is stored as an int, not as the string the page sent.
        assertEquals(1, prefs().getInt("countryid", 0));
        assertEquals(CaptureActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
    }

    @Test
    public void registerErrorsShowAlertsInAppLanguage() throws Exception {
        prefs().edit().putString("lang", "ct").commit();
        BlogActivity blog = (BlogActivity) launch();
        // The ad image also leads to registration, here on the "ct" page.
        blog.findViewById(R.id.ad_image).performClick();
        Activity register = follow(blog);
        RegisterActivity.JavaScriptInterface page = page(register, "file:///android_asset/step1_ct.html");

        // a required field empty: nothing is sent
        fill(page, "email");
        page.receiveValueFromJs("action", "add");
        settle();
        assertEquals(register.getString(R.string.not_enough_data_ct), alertTitle());
        // /newreg is never requested when a required field is empty.
        assertFalse(backend.requests.contains("/newreg"));

        // no answer from the backend
        backend.stop();
        fill(page, null);
        page.receiveValueFromJs("action", "add");
        settle();
        assertEquals(register.getString(R.string.general_error_ct), alertTitle());
        // The failed submission leaves the person code empty and starts no screen.
        assertEquals("", app().personCode);
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void businessCardPhotoIsUploadedThenConfirmationOpens() throws Exception {
        prefs().edit().putString("personCode", "10000001").commit();
        Activity capture = follow(launch());
        assertTrue(capture instanceof CaptureActivity);

        capture.findViewById(R.id.capture_btn).performClick();
        Intent camera = shadowOf(capture).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled camera result returns no data, so no photo reaches the backend.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(backend.photos.isEmpty());
        assertNull(shadowOf(capture).getNextStartedActivity());

        Bitmap photo = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // a failed upload stores nothing and stays on this screen
        String uploadUrl = Setting.ONSITE_UPLOAD_API_BASE_URL;
        // The upload base URL is pointed at a path the backend doesn't serve, so the upload fails.
        Setting.ONSITE_UPLOAD_API_BASE_URL = uploadUrl + "missing/";
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        settle();
        assertEquals(capture.getString(R.string.general_error_en), alertTitle());
        // The failed upload does not write isUploaded.
        assertFalse(prefs().contains("isUploaded"));
        assertNull(shadowOf(capture).getNextStartedActivity());

        Setting.ONSITE_UPLOAD_API_BASE_URL = uploadUrl;
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        settle();
        byte[] jpeg = backend.photos.get("10000001");
        // Every JPEG starts with the bytes FF D8, so these two bytes show the upload was encoded
        // as JPEG.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        assertTrue(prefs().contains("isUploaded"));
        assertTrue(app().isUploaded);
        Intent confirm = shadowOf(capture).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("confirm", confirm.getStringExtra("action"));
    }

    @Test
    public void confirmationCodeMustMatchPersonCode() throws Exception {
        // With an upload already recorded, launch goes through the blog and on to the "cs"
        // confirmation page.
        prefs().edit().putString("lang", "cs").putString("personCode", "10000001").putBoolean("isUploaded", true).commit();
        Activity confirm = follow(launch());
        RegisterActivity.JavaScriptInterface page = page(confirm, "file:///android_asset/step2_cs.html");

        // 10000002 differs from the stored code, so the first confirmation must be refused.
        fromPage(page, "confirmCode", "10000002");
        fromPage(page, "action", "confirm");
        assertEquals(confirm.getString(R.string.wrong_confirm_code_cs), alertTitle());
        assertFalse(app().isConfirmed);
        assertNull(shadowOf(confirm).getNextStartedActivity());

        fromPage(page, "confirmCode", "10000001");
        fromPage(page, "action", "confirm");
        assertTrue(prefs().contains("isConfirmed"));
        assertTrue(app().isConfirmed);
        assertEquals(CodeActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void entryCodeShowsPersonCodeAsQrCodeAndText() throws Exception {
        // A person code plus an isConfirmed entry makes the QR button open the entry code screen.
        prefs().edit().putString("personCode", "10000001").putString("isConfirmed", "1").commit();
        BlogActivity blog = (BlogActivity) launch();
        blog.findViewById(R.id.qr_btn).performClick();
        Activity code = follow(blog);

        assertEquals("10000001", ((TextView) code.findViewById(R.id.person_code)).getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The rendered bitmap is decoded with ZXing's reader, so the test checks what the image
        // actually holds.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("10000001", new QRCodeReader().decode(image).getText());

        code.onBackPressed();
        assertTrue(code.isFinishing());
        // Going back uses slide_down_2 as the exit animation.
        assertEquals(R.anim.slide_down_2, shadowOf(code).getPendingTransitionExitAnimationResourceId());
    }
}
