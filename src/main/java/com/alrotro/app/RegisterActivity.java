/*
 * Runs a two-step registration flow shown as local HTML pages inside a WebView. The page sends
 * each form field back through a JavaScript bridge, which stores it on the shared AppDelegate. An
 * "action" message then either starts a background registration call or checks a confirmation
 * code. A successful registration saves the returned person code and profile to shared preferences
 * and opens the capture screen. A matching confirmation marks the user confirmed and opens the
 * code screen. Page files and alert texts follow app.lang, and English is used when it is null or
 * not recognised.
 */
package com.alrotro.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class RegisterActivity extends Activity {
	
	private static String LOG_TAG = "RegisterActivity";
	
	private WebView myWebView;
	/**
	 * Last value the page sent under the name "confirmCode". It lives only as long as this
	 * activity instance, and it is empty until the page sends one.
	 */
	private String confirmCode;
	
	/**
	 * Set by RegisterTask.onPreExecute and dismissed in its onPostExecute. It sits on the activity
	 * because the task reaches it through the activity reference.
	 */
	private ProgressDialog progressDialog;
		
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		// Reset on every create, so a confirm action that arrives before any code compares an
		// empty string and fails.
		confirmCode = "";
		
		AppDelegate app = ((AppDelegate) this.getApplicationContext());
	
		
		myWebView = (WebView) findViewById(R.id.myWebView);
		myWebView.getSettings().setJavaScriptEnabled(true);
		
		// once a form page is loaded, ask it to push its values back through the JS interface
		myWebView.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every finished load, so each step page pushes its fields again after
				// any navigation inside the WebView.
				view.loadUrl("javascript:getValue()");
			}
			
		});
		
		// "AlroTro" is the global name the page script uses to reach the bridge. On current
		// platform levels only methods marked @JavascriptInterface are callable from the page.
		myWebView.addJavascriptInterface(new JavaScriptInterface(this), "AlroTro");
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry an "action" extra. For example, "register" with lang
		// "cs" loads step1_cs.html, and "confirm" with lang null loads step2_en.html. Any other
		// value loads nothing.
		String action = bundle.getString("action");
		if (action.equals("register")) {
			myWebView.loadUrl("file:///android_asset/step1_"+(app.lang==null?"en":app.lang)+".html");
		} else if (action.equals("confirm")) {
			myWebView.loadUrl("file:///android_asset/step2_"+(app.lang==null?"en":app.lang)+".html");
		}
		
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the default exit animation of the finish started by super.onBackPressed with
		// slide_stay and slide_down_2.
		overridePendingTransition(R.anim.slide_stay, R.anim.slide_down_2);
		
	}
	
	/**
	 * Copies the form values when it is constructed, so bridge updates that arrive later do not
	 * change a request already running. It calls API.onsiteRegister off the main thread and passes
	 * the result to registerFinish.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, String> {
		
		/* instance variables */
		private RegisterActivity myActivity;
		private String myCompany;
		private String myTitle;
		private String myFirstname;
		private String myLastname;
		private int myCountryid;
		private String myAddr1;
		private String myAddr2;
		private String myAddr3;
		private String myEmail;
		private String myTel;
		private String myWebsite;
		private String mySponsorPart1;
		private String mySponsorPart2;
		private String myProductcatids;
		private String myBiznatureids;
		private String myUnsub1;
		private String myUnsub2;
		
		/* constructor */
		public RegisterTask(RegisterActivity activity, String company, String title, String firstname, String lastname, int countryid,
				String addr1, String addr2, String addr3, String email, String tel, String website, String sponsorPart1, String sponsorPart2, String productcatids, String biznatureids, String unsub1, String unsub2) {
			myActivity = activity;
			myCompany = company;
			myTitle = title;
			myFirstname = firstname;
			myLastname = lastname;
			myCountryid = countryid;
			myAddr1 = addr1;
			myAddr2 = addr2;
			myAddr3 = addr3;
			myEmail = email;
			myTel = tel;
			myWebsite = website;
			mySponsorPart1 = sponsorPart1;
			mySponsorPart2 = sponsorPart2;
			myProductcatids = productcatids;
			myBiznatureids = biznatureids;
			myUnsub1 = unsub1;
			myUnsub2 = unsub2;
		}
		
		protected void onPreExecute() {
			// Shows a modal dialog so the user cannot send more input while the request runs.
			myActivity.progressDialog = ProgressDialog.show(myActivity, "", "processing...");
		}
		
		protected String doInBackground(Void... urls) {
			// Returns the person code from the API, or null after an IOException. registerFinish
			// treats null as failure whatever caused it.
			String registerRes = null;
			try {
				registerRes = API.onsiteRegister(myActivity, myCompany, myTitle, myFirstname, myLastname, myCountryid, myAddr1, myAddr2, myAddr3, myEmail, myTel, myWebsite, mySponsorPart1, mySponsorPart2, myProductcatids, myBiznatureids, myUnsub1, myUnsub2);
			} catch (IOException e) {
				Log.i(LOG_TAG, "RegisterTask > EXCEPTION: register");
				return null;
			}
			return registerRes;
		}
		
		protected void onPostExecute(String personCode) {
			// Runs on the main thread. The dialog is dismissed first so that the error alert or
			// the next screen is not covered by it.
			myActivity.progressDialog.dismiss();
			myActivity.registerFinish(personCode);
		}
		
	}
	
	public class JavaScriptInterface {
		Context mContext;
		
		JavaScriptInterface(Context c) {
			mContext = c;
		}
		
		// the page calls in on the WebView's bridge thread; the alerts, the task and its dialog belong on the main thread
		@JavascriptInterface
		public void receiveValueFromJs(final String name, final String value) {
			runOnUiThread(new Runnable() {
				public void run() {
					receiveValue(name, value);
				}
			});
		}
		
		/**
		 * Handles two kinds of messages. The name "action" triggers work, and any other known name
		 * stores its value, with unknown names ignored. Field messages must arrive before "add",
		 * because the check reads the AppDelegate fields as they are at that moment.
		 */
		private void receiveValue(String name, String value) {
			Log.i(LOG_TAG, ">>> here");
			AppDelegate app = ((AppDelegate) getApplicationContext());
			if (name.equals("action")) {
				if (value.equals("add")) {
					// Required fields are company, title, firstname, lastname, a non-zero
					// countryid, country, email, tel, productcatids and biznatureids. Addresses,
					// website, sponsor parts and the unsub values may be empty. Each checked
					// string is dereferenced, so it must already be non-null.
					if (!app.company.equals("") && !app.title.equals("") && !app.firstname.equals("") && !app.lastname.equals("") && !(app.countryid == 0) && !app.country.equals("") && !app.email.equals("") && !app.tel.equals("") && !app.productcatids.equals("") && !app.biznatureids.equals("")) {
						// A new task is built for each "add", because an AsyncTask instance can be
						// executed only once.
						RegisterTask task = new RegisterTask(RegisterActivity.this, app.company, app.title, app.firstname, app.lastname, app.countryid, app.addr1, app.addr2, app.addr3, app.email, app.tel, app.website, app.sponsorPart1, app.sponsorPart2, app.productcatids, app.biznatureids, app.unsub1, app.unsub2);
						task.execute();
					} else {
						// "ct" and "cs" pick their own string resources, and anything else, null
						// included, falls back to the English ones. The OK button only closes the
						// dialog.
						new AlertDialog.Builder(RegisterActivity.this)
						.setTitle(("ct".equals(app.lang) ? getResources().getString(R.string.not_enough_data_ct) : ("cs".equals(app.lang) ? getResources().getString(R.string.not_enough_data_cs) : getResources().getString(R.string.not_enough_data_en))))
						.setMessage(("ct".equals(app.lang) ? getResources().getString(R.string.input_all_data_ct) : ("cs".equals(app.lang) ? getResources().getString(R.string.input_all_data_cs) : getResources().getString(R.string.input_all_data_en))))
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();
					}
				} else if (value.equals("confirm")) {
					// accept either the person code or the golden code (case-insensitive)
					if (!app.personCode.equals("") && (confirmCode.equals(app.personCode) || confirmCode.toLowerCase().equals(Setting.GOLDEN_CODE.toLowerCase()))) {
						// save it for future use
						SharedPreferences settings = getSharedPreferences(Setting.MEGASHOWSERIES_PREFERENCES, MODE_PRIVATE);
						// The match needs a non-empty stored person code. For example, with
						// personCode "A12", the entry "A12" passes but "a12" does not, while the
						// golden code is accepted in any letter case. The result is written both
						// to preferences and to app.isConfirmed, so this process and later
						// launches both see it.
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("isConfirmed", "1");
						// commit writes synchronously, so the flag is stored before the activity
						// finishes.
						editor.commit();
						
						app.isConfirmed = true;
						
						Intent intent = new Intent(RegisterActivity.this, CodeActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_up_1, R.anim.slide_stay);
						// Finishing removes the form from the back stack, so Back from
						// CodeActivity does not return here.
						finish();
						
					} else {
						new AlertDialog.Builder(RegisterActivity.this)
						.setTitle(("ct".equals(app.lang) ? getResources().getString(R.string.wrong_confirm_code_ct) : ("cs".equals(app.lang) ? getResources().getString(R.string.wrong_confirm_code_cs) : getResources().getString(R.string.wrong_confirm_code_en))) )
						.setMessage(("ct".equals(app.lang) ? getResources().getString(R.string.wrong_confirm_code_ct) : ("cs".equals(app.lang) ? getResources().getString(R.string.wrong_confirm_code_cs) : getResources().getString(R.string.wrong_confirm_code_en))) )
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { 
							}
						})
						.show();
					}
					
				}
			} else {
				if (name.equals("company")) {
					app.company = value;
				} else if (name.equals("title")) {
					app.title = value;
				} else if (name.equals("firstname")) {
					app.firstname = value;
				} else if (name.equals("lastname")) {
					app.lastname = value;
				} else if (name.equals("countryid")) {
					// Text that is not numeric, or null, leaves 0, which the "add" check treats as
					// missing. For example, "44" gives 44 while "" and "abc" give 0.
					int i = 0;
					try {
						i = Integer.parseInt(value);
					} catch(NumberFormatException ne) {
					} catch(NullPointerException re) {
					}
					app.countryid = i;
				} else if (name.equals("country")) {
					app.country = value;
				} else if (name.equals("addr1")) {
					app.addr1 = value;
				} else if (name.equals("addr2")) {
					app.addr2 = value;
				} else if (name.equals("addr3")) {
					app.addr3 = value;
				} else if (name.equals("email")) {
					app.email = value;
				} else if (name.equals("tel")) {
					app.tel = value;
				} else if (name.equals("website")) {
					app.website = value;
				} else if (name.equals("sponsorPart1")) {
					app.sponsorPart1 = value;
				} else if (name.equals("sponsorPart2")) {
					app.sponsorPart2 = value;
				} else if (name.equals("productcatids")) {
					app.productcatids = value;
				} else if (name.equals("biznatureids")) {
					app.biznatureids = value;
				} else if (name.equals("unsub1")) {
					app.unsub1 = value;
				} else if (name.equals("unsub2")) {
					app.unsub2 = value;
				} else if (name.equals("confirmCode")) {
					// Kept on the activity rather than on AppDelegate, so only the current confirm
					// page's entry is compared.
					confirmCode = value;
				}
			}
			
		}

	}
	
	/**
	 * A null code shows an error alert and leaves the user on the page to submit again. Otherwise
	 * the code and profile are stored, and the capture screen opens.
	 */
	public void registerFinish(String personCode) {
		AppDelegate app = ((AppDelegate) getApplicationContext());
		
		if(personCode==null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("ct".equals(app.lang) ? getResources().getString(R.string.general_error_ct) : ("cs".equals(app.lang) ? getResources().getString(R.string.general_error_cs) : getResources().getString(R.string.general_error_en)));
			builder.setMessage("ct".equals(app.lang) ? getResources().getString(R.string.try_again_ct) : ("cs".equals(app.lang) ? getResources().getString(R.string.try_again_cs) : getResources().getString(R.string.try_again_en)));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){}});
			builder.show();
		} else {
			// Set in memory before persisting, so a later confirm step in the same process
			// compares against it without reading preferences.
			app.personCode = personCode;
			
			// set personCode
			SharedPreferences settings = getSharedPreferences(Setting.MEGASHOWSERIES_PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Only these keys are written. The addresses, website and sponsor parts stay only on
			// AppDelegate.
			editor.putString("personCode", app.personCode);
			editor.putString("company", app.company);
			editor.putString("title", app.title);
			editor.putString("firstname", app.firstname);
			editor.putString("lastname", app.lastname);
			editor.putInt("countryid", app.countryid);
			editor.putString("country", app.country);
			editor.putString("email", app.email);
			editor.putString("tel", app.tel);
			editor.putString("productcatids", app.productcatids);
			editor.putString("biznatureids", app.biznatureids);
			editor.putString("unsub1", app.unsub1);
			editor.putString("unsub2", app.unsub2);
			// Synchronous write, so the data is stored before this activity finishes.
			editor.commit();

			goToCaptureBusinessCard();
		}

	}
	
	public void goToCaptureBusinessCard() {
		Intent intent = new Intent(RegisterActivity.this, CaptureActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_1, R.anim.slide_stay);
		// Finishing drops the registration screen from the back stack.
		finish();
	}
}
