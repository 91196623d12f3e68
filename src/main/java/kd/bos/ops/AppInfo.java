/*
 * Holds one download job built by Main or Main2 and consumed by AppStoreDownload.downloadzip,
 * whose timing log prints the toString form.
 */
package kd.bos.ops;

public class AppInfo {

	private String url;

	private String name;

	private String saveTargetPath;

	/**
	 * True makes downloadzip flatten the folder extracted from a .zip into saveTargetPath.
	 */
	private boolean isJar;

	/**
	 * When set, downloadzip sends this as JSON through the app-store download call instead of the
	 * plain one.
	 */
	private AppStoreInfo appStoreInfo;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public AppStoreInfo getAppStoreInfo() {
		return appStoreInfo;
	}

	public void setAppStoreInfo(AppStoreInfo appStoreInfo) {
		this.appStoreInfo = appStoreInfo;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSaveTargetPath() {
		return saveTargetPath;
	}

	public void setSaveTargetPath(String saveTargetPath) {
		this.saveTargetPath = saveTargetPath;
	}

	public boolean isJar() {
		return isJar;
	}

	public void setJar(boolean isJar) {
		this.isJar = isJar;
	}

	@Override
	public String toString() {
		return "url:" + url + " saveTargetPath:" + saveTargetPath + " name:" + name + " isJar:" + isJar;
	}

}
