/*
 * Command-line entry that rebuilds lib/bos, lib/biz, lib/cus and lib/trd from a store base URL.
 * main wipes those folders and expands each configured list through preProcessZipsConf, which may
 * fetch XML manifests via readXMLConf. It turns every name into an AppInfo with two candidate URLs
 * and hands the jobs one by one to AppStoreDownload. In MC mode it also clears db/ierp, db/mc and
 * tools and queues their zips. parseHtml, guarded by isInsideDir, separately mirrors a
 * directory-listing page into a local folder.
 */
package kd.bos.ops;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.ops.tool.util.Utils;
import kd.bos.ops.tools.compress.GzTools;
import kd.bos.ops.tools.config.Config;
import kd.bos.ops.tools.http.HttpHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class Main {

	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	/**
	 * Captures the href target as name from a listing row whose anchor is followed by whitespace
	 * and a time shaped like d-Mon-yyyy hh:mm, with one or two day digits.
	 */
	private static String regex = "(href=\"){1}(?<name>.*)\">.+</a>\\s+(?<mtime>\\d{1,2}-\\w{3}-\\d{4}\\s\\d{2}:\\d{2})";

	private static Pattern pattern = Pattern.compile(regex);

	private static String EXTENSION_NAME = ".zip";

	public static void main(String[] args) throws Exception {
		long startMils = System.currentTimeMillis();
		String url = Config.getValue("APPSTORE_URL");
		if (StringUtils.isEmpty(url)) {
			throw new RuntimeException("Please set the environment APPSTORE_URL");
		}

		// A trailing '/' is dropped so that appending '/bos/' and similar parts yields a single
		// slash.
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		// lib is resolved relative to the project path, and every other folder below is built from
		// this base.
		String baseFilePath = Utils.getProjectPath() + "/../lib";
		logger.info("the base file path is " + baseFilePath);
		logger.info("appstoreUrl=" + url);
		List<String> boslibs;
		List<String> deployedAppIds;
		List<String> cuslibs;
		List<String> trdLibs;
		// Each category folder is deleted and recreated so that no file from an earlier run
		// survives.
		File bosLibDir = new File(baseFilePath + "/bos");
		if (bosLibDir.exists()) {
			FileUtils.deleteDirectory(bosLibDir);
		}
		bosLibDir.mkdirs();
		File bizLibDir = new File(baseFilePath + "/biz");
		if (bizLibDir.exists()) {
			FileUtils.deleteDirectory(bizLibDir);
		}
		bizLibDir.mkdirs();
		File cusLibDir = new File(baseFilePath + "/cus");
		if (cusLibDir.exists()) {
			FileUtils.deleteDirectory(cusLibDir);
		}
		cusLibDir.mkdirs();
		File trdLibDir = new File(baseFilePath + "/trd");
		if (trdLibDir.exists()) {
			FileUtils.deleteDirectory(trdLibDir);
		}
		trdLibDir.mkdirs();

		String isMC_str = Config.getValue("isMC");
		boolean isMC = false;
		// Only the exact string "true" enables MC mode; "TRUE" or "yes" leave it off.
		if (StringUtils.isNotEmpty(isMC_str) && isMC_str.equals("true")) {
			logger.info("start MC...");
			isMC = true;
		}

		if (isMC) {
			File ierp_db_dir = new File(baseFilePath + "/../db/ierp");
			if (ierp_db_dir.exists()) {
				FileUtils.deleteDirectory(ierp_db_dir);
			}
			ierp_db_dir.mkdirs();
			File mc_db_dir = new File(baseFilePath + "/../db/mc");
			if (mc_db_dir.exists()) {
				FileUtils.deleteDirectory(mc_db_dir);
			}
			mc_db_dir.mkdirs();
			File tools_dir = new File(baseFilePath + "/../tools");
			if (tools_dir.exists()) {
				FileUtils.deleteDirectory(tools_dir);
			}
			tools_dir.mkdirs();
			// Sets BOSLIBS as a system property, naming the bos.xml manifest and bos-mc, before
			// the BOSLIBS list is read below.
			System.setProperty("BOSLIBS", "bos.xml,bos-mc");
		}

		boslibs = preProcessZipsConf("BOSLIBS", url);
		deployedAppIds = preProcessZipsConf("BIZLIBS", url);
		cuslibs = preProcessZipsConf("CUSLIBS", url);
		trdLibs = preProcessZipsConf("TRDLIBS", url);
		List<AppInfo> appInfoList = new ArrayList<AppInfo>();

		for (String lib : boslibs) {
			AppInfo appInfo = new AppInfo();
			// Two candidates are joined by ',': the category subfolder first, then the store root,
			// e.g. base/bos/foo.zip,base/foo.zip.
			String urls = url + "/bos/" + lib + EXTENSION_NAME + "," + url + "/" + lib + EXTENSION_NAME;
			appInfo.setUrl(urls);
			appInfo.setJar(true);
			appInfo.setName(lib + EXTENSION_NAME);
			appInfo.setSaveTargetPath(baseFilePath + "/bos/");
			appInfoList.add(appInfo);

		}

		for (String lib : deployedAppIds) {
			AppInfo appInfo = new AppInfo();
			String urls = url + "/biz/" + lib + EXTENSION_NAME + "," + url + "/" + lib + EXTENSION_NAME;
			appInfo.setUrl(urls);
			appInfo.setJar(true);
			appInfo.setName(lib + EXTENSION_NAME);
			appInfo.setSaveTargetPath(baseFilePath + "/biz/");
			appInfoList.add(appInfo);
		}

		for (String lib : cuslibs) {
			AppInfo appInfo = new AppInfo();
			String urls = url + "/cus/" + lib + EXTENSION_NAME + "," + url + "/" + lib + EXTENSION_NAME;
			appInfo.setUrl(urls);
			appInfo.setJar(true);
			appInfo.setName(lib + EXTENSION_NAME);
			appInfo.setSaveTargetPath(baseFilePath + "/cus/");
			appInfoList.add(appInfo);
		}

		for (String lib : trdLibs) {
			AppInfo appInfo = new AppInfo();
			String urls = url + "/trd/" + lib + EXTENSION_NAME + "," + url + "/" + lib + EXTENSION_NAME;
			appInfo.setUrl(urls);
			appInfo.setJar(true);
			appInfo.setName(lib + EXTENSION_NAME);
			appInfo.setSaveTargetPath(baseFilePath + "/trd/");
			appInfoList.add(appInfo);
		}

		if (isMC) {
			AppInfo ierpDbTemplate = new AppInfo();
			String ierp_db_tempalte_name = "ierp";
			// Each of the three MC archives, tools included, is looked for under /db/ first, but
			// each is saved to its own folder outside lib.
			String urls = url + "/db/" + ierp_db_tempalte_name + EXTENSION_NAME + "," + url + "/"
					+ ierp_db_tempalte_name + EXTENSION_NAME;
			ierpDbTemplate.setUrl(urls);
			ierpDbTemplate.setJar(true);
			ierpDbTemplate.setName(ierp_db_tempalte_name + EXTENSION_NAME);
			ierpDbTemplate.setSaveTargetPath(baseFilePath + "/../db/ierp/");
			appInfoList.add(ierpDbTemplate);

			AppInfo mcDbTempalte = new AppInfo();
			String mc_db_tempalte_name = "mc";
			urls = url + "/db/" + mc_db_tempalte_name + EXTENSION_NAME + "," + url + "/" + mc_db_tempalte_name
					+ EXTENSION_NAME;
			mcDbTempalte.setUrl(urls);
			mcDbTempalte.setJar(true);
			mcDbTempalte.setName(mc_db_tempalte_name + EXTENSION_NAME);
			mcDbTempalte.setSaveTargetPath(baseFilePath + "/../db/mc/");
			appInfoList.add(mcDbTempalte);

			AppInfo tools = new AppInfo();
			String tools_name = "tools";
			urls = url + "/db/" + tools_name + EXTENSION_NAME + "," + url + "/" + tools_name + EXTENSION_NAME;
			tools.setUrl(urls);
			tools.setJar(true);
			tools.setName(tools_name + EXTENSION_NAME);
			tools.setSaveTargetPath(baseFilePath + "/../tools/");
			appInfoList.add(tools);
		}

		logger.info("begin to download zips ...");
		AppStoreDownload download = new AppStoreDownload();
		// Jobs run in list order, one at a time; an exception from any job ends main before the
		// later jobs run.
		for (AppInfo appInfo : appInfoList) {
			download.downloadzip(appInfo);

		}

		long endMils = System.currentTimeMillis();
		logger.info("use time :" + (endMils - startMils) + " millis");
	}

	/**
	 * Each href in the page is an entry. A name ending in '/' becomes a local subfolder that is
	 * crawled recursively. Any other name is downloaded into filePath and, if it is a .zip,
	 * extracted there, with the archive removed at JVM exit.
	 */
	public static void parseHtml(String url, String filePath) throws Exception {
		logger.info("url::" + url);
		String body = HttpHelper.getResponse(url);
		Matcher matcher = pattern.matcher(body);
		String name = null;
		while (matcher.find()) {
			name = matcher.group("name");
			logger.info("name==" + name);
			if (StringUtils.isNoneBlank(name)) {
				if (name.endsWith("/")) {
					// Removes every '/', so 'sub/' becomes 'sub' and a nested 'a/b/' becomes 'ab'.
					name = name.replaceAll("/", "");
					// create dir
					File saveDir = new File(filePath + "/" + name);
					// A name such as '..' would resolve above filePath, so the entry is skipped
					// instead of created.
					if (!isInsideDir(new File(filePath), saveDir)) {
						logger.warn("skip entry outside of " + filePath + ": " + name);
						continue;
					}
					saveDir.mkdirs();
					parseHtml(url + "/" + name, saveDir.getAbsolutePath());
				} else {
					if (!isInsideDir(new File(filePath), new File(filePath + "/" + name))) {
						logger.warn("skip entry outside of " + filePath + ": " + name);
						continue;
					}

					HttpHelper.download(url + "/" + name, filePath, name, true);

					if (name.endsWith(EXTENSION_NAME)) {
						GzTools.unZip(filePath + "/" + name, filePath);
						new File(filePath + "/" + name).deleteOnExit();
					}

				}
			}
		}
		body = null;

	}

	/**
	 * Compares canonical paths, so '..' and links are resolved first. The base gets a trailing
	 * separator so that /x/lib does not accept /x/lib2, and the directory itself does not count as
	 * inside.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * @param confKey:
	 *            BOSLIBS,BIZLIBS,CUSLIBS,TRDLIBS
	 * @return
	 * @throws Exception
	 */
	private static List<String> preProcessZipsConf(String confKey, String baseUrl) throws Exception {
		ArrayList<String> result = new ArrayList<String>();
		List<String> libs = Config.getList(confKey);
		// An empty list falls back to a manifest: bos.xml for BOSLIBS and trd.xml for TRDLIBS.
		// BIZLIBS and CUSLIBS stay empty and give no jobs.
		if (libs.size() == 0) {
			switch (confKey) {
			case "BOSLIBS":
				libs.add("bos.xml");
				break;
			case "TRDLIBS":
				libs.add("trd.xml");
				break;
			case "BIZLIBS":
				break;
			case "CUSLIBS":
				break;
			default:
				break;

			}
		}

		// A name ending in .xml is a manifest to expand; any other name is a zip base name used as
		// is.
		for (String lib : libs) {
			if (lib.endsWith(".xml")) {
				String urls;
				Document doc;
				switch (confKey) {
				case "BOSLIBS":
					// The category subfolder is tried before the store root, in the comma form
					// that readXMLConf splits.
					urls = baseUrl + "/bos/" + lib + "," + baseUrl + "/" + lib;
					doc = readXMLConf(urls);
					break;
				case "BIZLIBS":
					urls = baseUrl + "/biz/" + lib + "," + baseUrl + "/" + lib;
					doc = readXMLConf(urls);
					break;
				case "CUSLIBS":
					urls = baseUrl + "/cus/" + lib + "," + baseUrl + "/" + lib;
					doc = readXMLConf(urls);
					break;
				case "TRDLIBS":
					urls = baseUrl + "/trd/" + lib + "," + baseUrl + "/" + lib;
					doc = readXMLConf(urls);
					break;
				default:
					doc = null;
					break;
				}

				// None of the candidates parsed, so the whole run fails here.
				if (doc == null) {
					throw new Exception("Can not find the " + lib + " file.");
				} else {
					Element root = doc.getRootElement();
					if (!root.getName().equals("zips")) {
						throw new Exception("Unknown XML format.");
					} else {
						// Only direct <zip> children with text count, in document order; e.g.
						// <zips><zip>a</zip><zip/></zips> yields just 'a'.
						List<Element> elements = root.elements();
						for (Element e : elements) {
							String name = e.getName();
							String text = e.getText();
							if (name.equals("zip") && StringUtils.isNotEmpty(text)) {
								result.add(text);// jar包名称
							}
						}
					}
				}

			} else {
				result.add(lib);
			}
		}
		return result;
	}

	/**
	 *
	 * @param urls
	 *            ','分割
	 * @return
	 */
	private static Document readXMLConf(String urls) {
		final SAXReader reder = new SAXReader();
		// keep external entities and DTDs out of the parsed config
		try {
			reder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (final SAXException e) {
			// A parser that lacks one of these features only logs a warning, and reading still
			// goes ahead.
			logger.warn("Can not disable external entities: " + e.getMessage());
		}
		// Candidates are tried left to right and the first that parses is returned. A parse
		// failure is swallowed so that the next one is tried, and null means all of them failed.
		final String[] urlsArray = urls.split(",");
		for (String url : urlsArray) {
			if (StringUtils.isNotEmpty(url)) {
				// Local file prefixes in either slash form are stripped to leave a plain path for
				// the reader.
				if (url.startsWith("file://") || url.startsWith("file:\\\\")) {
					url = url.replaceFirst("file://", "");
					url = StringUtils.removeStart(url, "file:\\\\");
				}

			}

			try {
				logger.info("Reading xml from " + url);
				return reder.read(url);
			} catch (final DocumentException e) {
				// try the next url
			}
		}
		return null;
	}

}
