/*
 * Unpacks a zip archive into a target directory and keeps the archive's folder layout. Each
 * entry's path is checked against the target before anything is written.
 */
package kd.bos.ops.tools.compress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GzTools {

    private static final Logger logger = LoggerFactory.getLogger(GzTools.class);

    /**
     * 解压zip文件到目标目录，保留其中的目录结构
     *
     * @param zipFile
     * @param targetDir
     * @throws IOException
     */
    public static void unZip(String zipFile, String targetDir) throws IOException {
        // The canonical path with a trailing separator makes the prefix check below exact, so a
        // sibling folder such as "target2" does not pass as being inside "target".
        String base = new File(targetDir).getCanonicalPath() + File.separator;
        logger.info("unzip " + zipFile + " to " + targetDir);
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(base, entry.getName());
                // Entries like "../escape.jar" resolve outside the base and are logged and skipped
                // rather than written.
                if (!target.getCanonicalPath().startsWith(base)) {
                    logger.warn("skip entry outside of " + targetDir + ": " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Creates the parent folders first, because an archive may list a file without a
                // separate entry for its folder.
                target.getParentFile().mkdirs();
                try (InputStream ins = zip.getInputStream(entry)) {
                    // An existing file at the same path is overwritten.
                    Files.copy(ins, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
