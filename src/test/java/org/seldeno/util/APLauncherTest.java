/*
 * Tests that APLauncher runs a main class from a jar anywhere below a lib folder, passing its
 * arguments through, and that upgrade fetches from an HTTP server only the files that differ.
 * Before replacing them, upgrade keeps the old lib contents in a sibling folder named "lib~".
 */
package org.seldeno.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import apmanager.APManager;

class APLauncherTest {
	@TempDir
	File tmp;

	/**
	 * Creates parent folders first and sets the time only after writing, because the write itself
	 * would reset it.
	 */
	static void write(File file, String text, long lastModified) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		file.setLastModified(lastModified);
	}

	@Test
	void startupRunsMainClassFromJarInLib() throws Exception {
		File lib = new File(tmp, "lib");
		XClassLoaderTest.jar(new File(lib, "sub/hello.jar"), XClassLoaderTest.compile(tmp, "Hello",
			"public class Hello { public static void main(String[] a) { System.setProperty(\"hello\", String.join(\" \", a)); } }"));
		// Hello joins its arguments into the "hello" property, so reading "two words" back proves
		// the arguments arrived intact.
		APLauncher.startup(lib, "Hello", new String[] { "two", "words" });
		assertEquals("two words", System.getProperty("hello"));
	}

	@Test
	void upgradeDownloadsWhatDiffersAndBacksUpLib() throws Exception {
		File app = new File(tmp, "apps/app");
		File lib = new File(tmp, "lib");
		write(new File(app, "same.txt"), "same", 1000000000000L);
		write(new File(app, "sub/new.txt"), "new", 1100000000000L);
		write(new File(lib, "same.txt"), "same", 1000000000000L);
		// Differs from the app copy in both content ("stale" against "new") and time (900000000000
		// against 1100000000000).
		write(new File(lib, "sub/new.txt"), "stale", 900000000000L);
		// Port 0 lets the system pick a free port, which is read back from the address below.
		HttpServer server = APManager.start(0, new File(tmp, "apps"));
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/";
			assertTrue(APLauncher.upgrade(new APLauncher(), lib, url, "app", false));
			for(String name : new String[] { "same.txt", "sub/new.txt" }) {
				assertArrayEquals(Files.readAllBytes(new File(app, name).toPath()), Files.readAllBytes(new File(lib, name).toPath()));
				assertEquals(new File(app, name).lastModified(), new File(lib, name).lastModified());
			}
			assertArrayEquals("stale".getBytes("UTF-8"), Files.readAllBytes(new File(tmp, "lib~/sub/new.txt").toPath()));
			// Returns false the second time because lib now matches the server.
			assertFalse(APLauncher.upgrade(new APLauncher(), lib, url, "app", false));
		}
		finally {
			// Stopping in finally ends the server even when an assertion fails.
			server.stop(0);
		}
	}

}
