/*
 * Holds app-wide constants: device and version identifiers, connection and read timeouts in
 * milliseconds, the shared preferences file name, the fallback confirmation code and the API base
 * addresses.
 */
package com.alrotro.app;

public class Setting {
	static final String DEVICE = "android";
	static final String APP_VERSION = "1.0";
	
	static final int CONNECTION_TIMEOUT_INTERVAL = 30000;
	static final int READ_TIMEOUT_INTERVAL = 30000;
	
	static final String MEGASHOWSERIES_PREFERENCES = "AlroTroSeriesPrefs";
	
	static final String GOLDEN_CODE = "ms2019";
	
	static String API_BASE_URL = "http://api.app.tradefair.example/api/";
	static String ONSITE_API_BASE_URL = "https://api.member.tradefair.example/";
	static String ONSITE_UPLOAD_API_BASE_URL = "https://api.upload.tradefair.example/";
}
