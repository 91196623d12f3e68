/*
 * Tests Main2.main, which takes its settings from system properties and downloads each named zip
 * from an app store over HTTP. A local HttpServer records every JSON request body in order and
 * answers with the zip whose name is in the body's "file" field. A second test checks that a store
 * error reaches the caller.
 */
package kd.bos.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

public class Main2Test {

	/**
	 * Each test sets these by index from a values array of the same order, and tearDown clears all
	 * of them.
	 */
	private static final String[] KEYS = { "APPSTORE_URL", "isv", "appName", "version", "BIZLIBS", "CUSLIBS",
			"TRDLIBS", "webapp" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read when the test object is built, so tearDown can restore the real working directory after
	 * the tests change it.
	 */
	private final String userDir = System.getProperty("user.dir");

	private HttpServer server;

	@After
	public void tearDown() {
		// Every test assigns server, so tearDown can stop it without a null check.
		server.stop(0);
		System.setProperty("user.dir", userDir);
		for (String key : KEYS) {
			System.clearProperty(key);
		}
	}

	@Test
	public void fetchesEachFileOfTheAppFromTheStore() throws Exception {
		File served = tmp.newFolder("served");
		MainTest.zip(new File(served, "b1.zip"), "b1/b1.jar");
		MainTest.zip(new File(served, "b2.zip"), "b2/b2.jar");
		MainTest.zip(new File(served, "c1.zip"), "c1/c1.jar");
		MainTest.zip(new File(served, "trd.zip"), "trd/t.jar");
		MainTest.zip(new File(served, "webapp.zip"), "index.html");
		List<Map<?, ?>> requests = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back later through getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Map<?, ?> body = new Gson().fromJson(
					new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
			// Requests are kept in arrival order so the assertions below can match them to the
			// expected file order.
			requests.add(body);
			byte[] zip = Files.readAllBytes(new File(served, (String) body.get("file")).toPath());
			exchange.sendResponseHeaders(200, zip.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(zip);
			}
		});
		server.start();
		File deploy = tmp.newFolder("deploy");
		new File(deploy, "bin").mkdirs();
		// The files are expected under deploy, one level above this bin folder, for example
		// deploy/lib/biz/b1.jar.
		System.setProperty("user.dir", new File(deploy, "bin").getAbsolutePath());
		String[] values = { "http://127.0.0.1:" + server.getAddress().getPort() + "/", "供应商", "应用", "1.0",
				"b1,b2", "c1", "trd", "webapp" };
		for (int i = 0; i < KEYS.length; i++) {
			System.setProperty(KEYS[i], values[i]);
		}

		Main2.main(new String[0]);

		// Each zip's top folder is dropped, so b1.zip's "b1/b1.jar" ends up as lib/biz/b1.jar. The
		// webapp zip is unpacked straight into deploy.
		for (String path : new String[] { "lib/biz/b1.jar", "lib/biz/b2.jar", "lib/cus/c1.jar", "lib/trd/t.jar",
				"index.html" }) {
			assertTrue(path, new File(deploy, path).isFile());
		}
		String[] files = { "b1.zip", "b2.zip", "c1.zip", "trd.zip", "webapp.zip" };
		// "b1,b2" in BIZLIBS gives one request per name. With the c1, trd and webapp requests that
		// makes five, in biz, cus, trd, webapp order.
		assertEquals(files.length, requests.size());
		for (int i = 0; i < files.length; i++) {
			Map<?, ?> request = requests.get(i);
			assertEquals("供应商", request.get("isv"));
			assertEquals("应用", request.get("type"));
			assertEquals("1.0", request.get("version"));
			assertEquals(files[i], request.get("file"));
		}
	}

	@Test
	public void storeErrorIsThrownToTheCaller() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends the 500 status with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("user.dir", tmp.newFolder("deploy", "bin").getAbsolutePath());
		// Only the first five keys are set, so CUSLIBS, TRDLIBS and webapp stay unset, and the b1
		// download is the one that fails.
		String[] values = { "http://127.0.0.1:" + server.getAddress().getPort() + "/", "isv", "app", "1.0", "b1" };
		for (int i = 0; i < values.length; i++) {
			System.setProperty(KEYS[i], values[i]);
		}

		Exception e = assertThrows(Exception.class, () -> Main2.main(new String[0]));
		// The exception message must name the zip whose download failed.
		assertTrue(e.getMessage(), e.getMessage().contains("b1.zip"));
	}
}
