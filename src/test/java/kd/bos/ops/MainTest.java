/*
 * Tests Main.main, which reads zip lists from bos.xml and trd.xml in a store given by APPSTORE_URL
 * and unpacks the zips into deploy/lib. It also tests Main.parseHtml, which copies an HTTP
 * directory listing to a local folder. Here the store is a temporary folder reached through a file
 * URL, and user.dir points at deploy/bin so results land in deploy.
 */
package kd.bos.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read when the test object is built, so tearDown can restore the working directory.
	 */
	private final String userDir = System.getProperty("user.dir");

	private File store;

	private File deploy;

	@Before
	public void setUp() throws IOException {
		store = tmp.newFolder("store");
		deploy = tmp.newFolder("deploy");
		File bin = new File(deploy, "bin");
		bin.mkdirs();
		// Main is expected to place its output one level up from user.dir, in deploy.
		System.setProperty("user.dir", bin.getAbsolutePath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.dir", userDir);
		// Clears every property the tests may set, so a later test does not see a store or the
		// isMC flag left over from an earlier one.
		for (String key : new String[] { "APPSTORE_URL", "BOSLIBS", "BIZLIBS", "TRDLIBS", "isMC" }) {
			System.clearProperty(key);
		}
	}

	/** 生成zip：每个条目的内容就是它的名字 */
	static void zip(File zipFile, String... entries) throws IOException {
		// Creates the parent folder so nested store paths such as "bos/a.zip" work. Each entry's
		// content is its own name, so an assertion can tell which entry a file came from.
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
		// The trailing slash lets paths such as "bos/bos.xml" be appended directly to the URL.
		System.setProperty("APPSTORE_URL", "file://" + store.getAbsolutePath() + "/");
	}

	@Test
	public void fetchesManifestZipsFlatIntoLib() throws Exception {
		// The manifest names zips a and b. a.zip sits under bos, while b.zip is at the store root,
		// and both are still expected in lib/bos.
		write("bos/bos.xml", "<zips><zip>a</zip><zip>b</zip></zips>");
		zip(new File(store, "bos/a.zip"), "a/a.jar");
		// The nested "b/sub/b.jar" is expected to be flattened to lib/bos/b.jar.
		zip(new File(store, "b.zip"), "b/sub/b.jar");
		write("trd/trd.xml", "<zips><zip>t</zip></zips>");
		zip(new File(store, "trd/t.zip"), "t/t.jar");
		// The "../escape.jar" entry points above the unpack folder and must not appear in lib.
		zip(new File(store, "biz/c.zip"), "c/c.jar", "../escape.jar");
		useStore();
		System.setProperty("BIZLIBS", "c");
		// A jar already in lib/biz is expected to be gone after the run, so the folder is cleared
		// before the new jars arrive.
		FileUtils.writeStringToFile(new File(deploy, "lib/biz/old.jar"), "old", StandardCharsets.UTF_8);

		Main.main(new String[0]);

		for (String jar : new String[] { "bos/a.jar", "bos/b.jar", "trd/t.jar", "biz/c.jar" }) {
			assertTrue(jar, new File(deploy, "lib/" + jar).isFile());
		}
		// The content shows that lib/bos/a.jar is the "a/a.jar" entry.
		assertEquals("a/a.jar", FileUtils.readFileToString(new File(deploy, "lib/bos/a.jar"), StandardCharsets.UTF_8));
		// The downloaded zip is not left in lib after it has been unpacked.
		assertFalse(new File(deploy, "lib/bos/a.zip").exists());
		assertFalse(new File(deploy, "lib/escape.jar").exists());
		assertFalse(new File(deploy, "lib/biz/old.jar").exists());
	}

	@Test
	public void mcFetchesDbTemplatesAndTools() throws Exception {
		// With isMC set to "true", the run also fetches bos-mc.zip, the db zips and tools.zip,
		// even though the trd manifest lists no zips.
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
		// With no APPSTORE_URL set, the run fails with a RuntimeException.
		assertThrows(RuntimeException.class, () -> Main.main(new String[0]));

		useStore();
		// An empty store fails because no bos.xml is found.
		Exception missing = assertThrows(Exception.class, () -> Main.main(new String[0]));
		assertEquals("Can not find the bos.xml file.", missing.getMessage());

		// A bos.xml at the store root is found, but a root element other than zips is rejected.
		write("bos.xml", "<libs><zip>a</zip></libs>");
		Exception unknown = assertThrows(Exception.class, () -> Main.main(new String[0]));
		assertEquals("Unknown XML format.", unknown.getMessage());
	}

	/** 像nginx autoindex一样列出remote下的目录，每个列表还带一个指向目录外的条目 */
	@Test
	public void parseHtmlMirrorsTwoLevelTree() throws Exception {
		// The remote tree holds a file, a zip one level down and a file two levels down.
		File remote = tmp.newFolder("remote");
		FileUtils.writeStringToFile(new File(remote, "a.txt"), "a", StandardCharsets.UTF_8);
		zip(new File(remote, "sub/b.zip"), "b/b.txt");
		FileUtils.writeStringToFile(new File(remote, "sub/deeper/c.txt"), "c", StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(remote, path);
			byte[] body;
			// Any request for a path ending in x.txt gets "outside", so a download of the extra
			// listing link would show up as a file.
			if (path.endsWith("x.txt")) {
				body = "outside".getBytes(StandardCharsets.UTF_8);
			} else if (file.isDirectory()) {
				// Each listing starts with a "../" link and a "../x.txt" link, and parseHtml is
				// expected to follow neither.
				StringBuilder html = new StringBuilder("<html><body><pre><a href=\"../\">../</a>\n");
				html.append("<a href=\"../x.txt\">../x.txt</a>    12-Dec-2026 13:26    7\n");
				for (File child : file.listFiles()) {
					// Folders get a trailing slash, the way a directory listing tells them apart
					// from files.
					String name = child.getName() + (child.isDirectory() ? "/" : "");
					html.append("<a href=\"" + name + "\">" + name + "</a>    12-Dec-2026 13:26    -\n");
				}
				body = html.append("</pre></body></html>").toString().getBytes(StandardCharsets.UTF_8);
			} else if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				// A path that does not exist gets 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		File local = tmp.newFolder("local");
		try {
			Main.parseHtml("http://127.0.0.1:" + server.getAddress().getPort(), local.getAbsolutePath());
		} finally {
			server.stop(0);
		}

		assertEquals("a", FileUtils.readFileToString(new File(local, "a.txt"), StandardCharsets.UTF_8));
		// sub/b.zip is expected to be unpacked where it was downloaded, giving sub/b/b.txt.
		assertTrue(new File(local, "sub/b/b.txt").isFile());
		assertEquals("c", FileUtils.readFileToString(new File(local, "sub/deeper/c.txt"), StandardCharsets.UTF_8));
		// Neither the temporary root nor sub may hold the x.txt that the listings point to.
		assertFalse(new File(tmp.getRoot(), "x.txt").exists());
		assertFalse(new File(local, "sub/x.txt").exists());
	}
}
