/*
 * Holds the constants the activities share: the names of two preference files, the keys stored in
 * them, the app-list endpoint and the folder where APKs are saved.
 */
package tk.galdalin.toddlerlauncher;

import android.os.Environment;

public class Config {
	/**
	 * IS_SET is kept in this file, while the other keys used here go to CONFIG_FILE_NAME.
	 */
	public static final String CONFIG_FILE = "config_file";

	private Config() {
	}
	
	public static final String APP_URL = "http://market.api.example/Interface.php?jar=appinfo&sign=YOUR_SIGN&os=Android&package=tk.galdalin.toddlerlauncher&channel=xingongchang";
	
	/**
	 * Read once when the class loads and ends with "/", so callers append a name plus ".apk"
	 * directly.
	 */
	public static final String APK_SAVE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	
	public static final String CONFIG_FILE_NAME = "config_file_name";
	public static final String PASS_QUESTION = "pass_question";
	public static final String PASS_ANSWER = "pass_answer";
	public static final String PASSWORD = "password";
	public static final String ALERT_SWITCH = "alert_switch";
	public static final String ALERT_INTERVAL = "alert_interval";
	public static final String IS_SET = "is_set";
	public static final String IS_FIRST = "is_first";
	public static final String SET_PLAN = "set_plan";
	public static final String IS_FORCE_STOP = "is_force_stop";
	public static final String IS_PLAN_OUTTIME = "is_plan_outtime";
	public static final String ALERT_MESSAGE = "alert_message";
	public static final String USE_INFO_ID = "use_info_id";
	public static final String USE_LIST_ID = "use_list_id";
}
