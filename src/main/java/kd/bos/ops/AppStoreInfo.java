/*
 * Holds the isv, type, version and file of one app store download, each set through its own setter
 * before the object is sent as JSON.
 */
package kd.bos.ops;

/**
 * 应用商店下载参数，以JSON发送给应用商店
 */
public class AppStoreInfo {

	private String isv;

	private String type;

	private String version;

	private String file;

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setFile(String file) {
		this.file = file;
	}

}
