package tk.galdalin.toddlerlauncher.app;

/**
 * An app as AppAdapter shows it: its name and the URL of its icon.
 */
public class AppModel {

	private String appName;
	private String appIconUrl;

	public AppModel(String appName, String appIconUrl) {
		this.appName = appName;
		this.appIconUrl = appIconUrl;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}
}
