/*
 * Fetches one AppInfo's file into its target directory. It uses the app-store request, with the
 * AppStoreInfo serialized to JSON by Gson, when that info is present, and the plain download
 * otherwise. A .zip is then extracted in place and the archive deleted. For jar jobs, moveFile
 * flattens the folder named after the zip into the target, and the elapsed time of each job is
 * logged.
 */
package kd.bos.ops;

import java.io.File;
import java.io.IOException;

import kd.bos.ops.tools.compress.GzTools;
import kd.bos.ops.tools.http.HttpHelper;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppStoreDownload {

	private static final Logger logger = LoggerFactory.getLogger(AppStoreDownload.class);

	private static String EXTENSION_NAME = ".zip";

	public void downloadzip(AppInfo appinfo) throws Exception {
		long start = System.currentTimeMillis();
		if (appinfo.getAppStoreInfo() != null) {
			HttpHelper.downloadFromAppStore(appinfo.getUrl(), appinfo.getSaveTargetPath(), appinfo.getName(),
					appinfo.isJar(), new Gson().toJson(appinfo.getAppStoreInfo()));
		} else {
			HttpHelper.download(appinfo.getUrl(), appinfo.getSaveTargetPath(), appinfo.getName(), appinfo.isJar());
		}
		// Joined with '/', so a target ending in '/' gives a double slash, e.g. lib/bos/ plus
		// foo.zip becomes lib/bos//foo.zip.
		String downloadFileName = appinfo.getSaveTargetPath() + "/" + appinfo.getName();
		if (appinfo.getName().endsWith(EXTENSION_NAME)) {
			GzTools.unZip(downloadFileName, appinfo.getSaveTargetPath());
			new File(downloadFileName).delete();
			if (appinfo.isJar()) {
				// Drops the last '.zip', so lib/bos//foo.zip becomes lib/bos//foo, the folder
				// whose files are moved up into the target.
				moveFile(new File(downloadFileName.substring(0, downloadFileName.lastIndexOf(EXTENSION_NAME))),
						new File(appinfo.getSaveTargetPath()));
			}
		}
		long end = System.currentTimeMillis();
		logger.info("download user time mills:" + (end - start) + "   " + appinfo);

	}

	/**
	 * move file
	 * 
	 * @param source
	 * @param targetDir
	 * @throws IOException
	 */
	public void moveFile(File source, File targetDir) throws IOException {
		if (source.isFile()) {
			File targetFile = new File(targetDir.getAbsolutePath() + File.separator + source.getName());
			// moveFileToDirectory refuses an existing destination, so any older copy is removed
			// first; a later file with the same name replaces an earlier one.
			if (targetFile.exists()) {
				targetFile.delete();
			}
			FileUtils.moveFileToDirectory(source, targetDir, true);
		} else if (source.isDirectory()) {
			File[] subfiles = source.listFiles();
			if (subfiles != null) {
				// The recursion sends files from every depth straight into targetDir, so subfolder
				// structure is lost.
				for (File file : subfiles) {
					moveFile(file, targetDir);
				}
			}
			// The directory is only scheduled for deletion at JVM exit, after its files have been
			// moved out.
			source.deleteOnExit();
		}
	}

}
