/*
 * Variant entry that fills lib/bos, lib/biz, lib/cus and optionally lib/trd and the folder above
 * lib, all through the app-store request path. Every job carries an AppStoreInfo with the same
 * isv, type (taken from appName) and version, plus a file name, and AppStoreDownload sends it as
 * JSON to APPSTORE_URL. Unlike Main, list entries are used directly as names with no XML
 * manifests, and only biz and cus are wiped first.
 */
package kd.bos.ops;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kd.bos.ops.tool.util.Utils;
import kd.bos.ops.tools.config.Config;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main2 {

	private static final Logger logger = LoggerFactory.getLogger(Main2.class);

	private static String EXTENSION_NAME = ".zip";

	public static void main(String[] args) throws Exception {
		long startMils = System.currentTimeMillis();
		String url = Config.getValue("APPSTORE_URL");
		String baseFilePath = Utils.getProjectPath() + "/../lib";
		logger.info("the base file path is " + baseFilePath);

		// get param
		String isv = Config.getValue("isv");
		String version = Config.getValue("version");
		String type = Config.getValue("appName");
		logger.info("isv::" + isv);
		logger.info("version::" + version);
		logger.info("type::" + type);
		// version is not checked, so a blank version is passed on to the store request. A blank
		// isv or appName ends the process with status 1.
		if (StringUtils.isAnyBlank(isv, type)) {
			logger.error("can not get value from env with:: isv,type");
			System.exit(1);
		}

		// lib/bos and lib/trd are not cleared here, so older files there remain unless moveFile
		// overwrites them.
		File bizLibDir = new File(baseFilePath + "/biz");
		if (bizLibDir.exists()) {
			FileUtils.deleteDirectory(bizLibDir);
			bizLibDir.mkdirs();
		}
		bizLibDir.mkdirs();
		File cusLibDir = new File(baseFilePath + "/cus");
		if (cusLibDir.exists()) {
			FileUtils.deleteDirectory(cusLibDir);
			cusLibDir.mkdirs();
		}
		cusLibDir.mkdirs();

		List<String> boslibs = Config.getList("BOSLIBS");
		String webapp = Config.getValue("webapp");

		String trdLibs = Config.getValue("TRDLIBS");
		List<AppInfo> appInfoList = new ArrayList<AppInfo>();

		for (String lib : boslibs) {
			AppInfo appInfo = new AppInfo();
			// Every job shares this base URL; jobs differ only in local name, target folder and
			// the AppStoreInfo file field.
			appInfo.setUrl(url);
			appInfo.setJar(true);
			appInfo.setName(lib + EXTENSION_NAME);
			appInfo.setSaveTargetPath(baseFilePath + "/bos/");
			AppStoreInfo appStoreInfo = new AppStoreInfo();
			appStoreInfo.setIsv(isv);
			appStoreInfo.setType(type);
			appStoreInfo.setVersion(version);
			appStoreInfo.setFile(lib + EXTENSION_NAME);
			appInfo.setAppStoreInfo(appStoreInfo);
			appInfoList.add(appInfo);
		}

		List<String> deployedAppIds = Config.getList("BIZLIBS");
		for (String lib : deployedAppIds) {
			AppInfo appInfo = new AppInfo();
			appInfo.setUrl(url);
			appInfo.setJar(true);
			appInfo.setName(lib + EXTENSION_NAME);
			appInfo.setSaveTargetPath(baseFilePath + "/biz/");
			AppStoreInfo appStoreInfo = new AppStoreInfo();
			appStoreInfo.setIsv(isv);
			appStoreInfo.setType(type);
			appStoreInfo.setVersion(version);
			appStoreInfo.setFile(lib + EXTENSION_NAME);

			appInfo.setAppStoreInfo(appStoreInfo);
			appInfoList.add(appInfo);
		}

		List<String> cuslibs = Config.getList("CUSLIBS");
		for (String lib : cuslibs) {
			AppInfo appInfo = new AppInfo();
			appInfo.setUrl(url);
			appInfo.setJar(true);
			appInfo.setName(lib + EXTENSION_NAME);
			appInfo.setSaveTargetPath(baseFilePath + "/cus/");
			AppStoreInfo appStoreInfo = new AppStoreInfo();
			appStoreInfo.setIsv(isv);
			appStoreInfo.setType(type);
			appStoreInfo.setVersion(version);
			appStoreInfo.setFile(lib + EXTENSION_NAME);

			appInfo.setAppStoreInfo(appStoreInfo);
			appInfoList.add(appInfo);
		}

		// TRDLIBS is read as one name, not a list. It names the local zip, while the store is
		// always asked for trd.zip.
		if (StringUtils.isNoneBlank(trdLibs)) {
			AppInfo appInfo = new AppInfo();
			appInfo.setUrl(url);
			appInfo.setJar(true);
			appInfo.setName(trdLibs + EXTENSION_NAME);
			appInfo.setSaveTargetPath(baseFilePath + "/trd/");
			AppStoreInfo appStoreInfo = new AppStoreInfo();
			appStoreInfo.setIsv(isv);
			appStoreInfo.setType(type);
			appStoreInfo.setVersion(version);
			appStoreInfo.setFile( "trd" + EXTENSION_NAME);

			appInfo.setAppStoreInfo(appStoreInfo);
			appInfoList.add(appInfo);
		}

		// The webapp zip is saved one level above lib, and the store is asked for webapp.zip. With
		// isJar false, its extracted folder stays where it unpacked instead of being flattened.
		if (StringUtils.isNoneBlank(webapp)) {
			AppInfo appInfo = new AppInfo();
			appInfo.setUrl(url);
			appInfo.setJar(false);
			appInfo.setName(webapp + EXTENSION_NAME);
			appInfo.setSaveTargetPath(baseFilePath + "/../");
			AppStoreInfo appStoreInfo = new AppStoreInfo();
			appStoreInfo.setIsv(isv);
			appStoreInfo.setType(type);
			appStoreInfo.setVersion(version);
			appStoreInfo.setFile( "webapp" + EXTENSION_NAME);

			appInfo.setAppStoreInfo(appStoreInfo);
			appInfoList.add(appInfo);
		}

		logger.info("begin to download jar.....");
		AppStoreDownload download = new AppStoreDownload();
		// Jobs run in list order, one at a time; an exception from any job stops main before the
		// later jobs run.
		for (AppInfo appInfo : appInfoList) {
			download.downloadzip(appInfo);

		}

		long endMils = System.currentTimeMillis();
		logger.info("use time :" + (endMils - startMils) + " millis");
	}

}
