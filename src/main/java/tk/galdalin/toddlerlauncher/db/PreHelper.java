/*
 * Keeps one long value under the key "time" in the app's private preferences file. The getter
 * re-reads it on every call, defaulting to 0. The setter writes it with a synchronous commit.
 */
package tk.galdalin.toddlerlauncher.db;

import android.content.Context;
import android.content.SharedPreferences;

import tk.galdalin.toddlerlauncher.Config;

public class PreHelper {

	private long istoday;
	private SharedPreferences sp;

	public PreHelper(Context context) {
		sp = context.getSharedPreferences(Config.CONFIG_FILE_NAME, Context.MODE_PRIVATE);
	}

	public long getIstoday() {
		istoday = sp.getLong("time", 0);
		return istoday;
	}

	public void setIstoday(long istoday) {
		this.istoday = istoday;
		SharedPreferences.Editor edt = sp.edit();
		edt.putLong("time", istoday);
		edt.commit();
	}
}
