/*
 * Holds the API base URL and one static AsyncHttpClient shared by all callers, plus a lazily
 * created singleton guarded by a synchronized getInstance.
 */
package tk.galdalin.toddlerlauncher.app;

import com.loopj.android.http.AsyncHttpClient;

public class AppsApi {
	public static final String BASE_URL = "http://apps.example/api/";

	public static AsyncHttpClient client = new AsyncHttpClient();
	private static AppsApi mApiInstance = null;

	private AppsApi() {
	}

	public static synchronized AppsApi getInstance() {
		if (mApiInstance == null) {
			mApiInstance = new AppsApi();
		}
		return mApiInstance;
	}

}
