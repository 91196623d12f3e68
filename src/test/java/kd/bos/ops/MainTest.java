package kd.bos.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String userDir = System.getProperty("user.dir");

	private File store;

	private File deploy;

	@Before
	public void setUp() throws IOException {
		store = tmp.newFolder("store");
		deploy = tmp.newFolder("deploy");
		File bin = new File(deploy, "bin");
		bin.mkdirs();
		System.setProperty("user.dir", bin.getAbsolutePath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.dir", userDir);
		for (String key : new String[] { "APPSTORE_URL", "BOSLIBS", "BIZLIBS", "TRDLIBS", "isMC" }) {
			System.clearProperty(key);
		}
	}

	/** 生成zip：每个条目的内容就是它的名字 */
	static void zip(File zipFile, String... entries) throws IOException {
		zipFile.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
	}

	private void write(String path, String text) throws IOException {
		FileUtils.writeStringToFile(new File(store, path), text, StandardCharsets.UTF_8);
	}

	private void useStore() {
		System.setProperty("APPSTORE_URL", "file://" + store.getAbsolutePath() + "/");
	}

	@Test
	public void fetchesManifestZipsFlatIntoLib() throws Exception {
		write("bos/bos.xml", "<zips><zip>a</zip><zip>b</zip></zips>");
		zip(new File(store, "bos/a.zip"), "a/a.jar");
		zip(new File(store, "b.zip"), "b/sub/b.jar");
		write("trd/trd.xml", "<zips><zip>t</zip></zips>");
		zip(new File(store, "trd/t.zip"), "t/t.jar");
		zip(new File(store, "biz/c.zip"), "c/c.jar");
		useStore();
		System.setProperty("BIZLIBS", "c");

		Main.main(new String[0]);

		for (String jar : new String[] { "bos/a.jar", "bos/b.jar", "trd/t.jar", "biz/c.jar" }) {
			assertTrue(jar, new File(deploy, "lib/" + jar).isFile());
		}
		assertEquals("a/a.jar", FileUtils.readFileToString(new File(deploy, "lib/bos/a.jar"), StandardCharsets.UTF_8));
		assertFalse(new File(deploy, "lib/bos/a.zip").exists());
	}

	@Test
	public void mcFetchesDbTemplatesAndTools() throws Exception {
		write("bos/bos.xml", "<zips><zip>a</zip></zips>");
		zip(new File(store, "bos/a.zip"), "a/a.jar");
		zip(new File(store, "bos/bos-mc.zip"), "bos-mc/mc.jar");
		write("trd/trd.xml", "<zips></zips>");
		zip(new File(store, "db/ierp.zip"), "ierp/ierp.sql");
		zip(new File(store, "db/mc.zip"), "mc/mc.sql");
		zip(new File(store, "tools.zip"), "tools/run.sh");
		useStore();
		System.setProperty("isMC", "true");

		Main.main(new String[0]);

		for (String path : new String[] { "lib/bos/a.jar", "lib/bos/mc.jar", "db/ierp/ierp.sql", "db/mc/mc.sql",
				"tools/run.sh" }) {
			assertTrue(path, new File(deploy, path).isFile());
		}
	}

	@Test
	public void reportsMissingStoreAndBadManifests() throws Exception {
		assertThrows(RuntimeException.class, () -> Main.main(new String[0]));

		useStore();
		Exception missing = assertThrows(Exception.class, () -> Main.main(new String[0]));
		assertEquals("Can not find the bos.xml file.", missing.getMessage());

		write("bos.xml", "<libs><zip>a</zip></libs>");
		Exception unknown = assertThrows(Exception.class, () -> Main.main(new String[0]));
		assertEquals("Unknown XML format.", unknown.getMessage());
	}
}
