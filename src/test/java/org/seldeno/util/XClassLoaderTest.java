/*
 * Tests that XClassLoader serves classes and resources from a plain folder or from a jar, and
 * throws for classes it cannot find. The compile and jar helpers build these inputs at run time
 * and are shared with APLauncherTest.
 */
package org.seldeno.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XClassLoaderTest {
	@TempDir
	File tmp;

	/**
	 * Compiles the source of class name into dir
	 * @return the class file
	 */
	static File compile(File dir, String name, String source) throws IOException {
		// javac needs a public class in a file of the same name.
		File java = new File(dir, name + ".java");
		Files.write(java.toPath(), source.getBytes("UTF-8"));
		// A result of 0 means success; with "-d dir" and no package, the class file lands directly
		// in dir.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), java.getPath()));
		return new File(dir, name + ".class");
	}

	/**
	 * Writes a jar holding one class file
	 */
	static void jar(File jar, File classFile) throws IOException {
		jar.getParentFile().mkdirs();
		try(JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The entry takes the bare class file name, so the class sits at the jar root,
			// matching the default package.
			out.putNextEntry(new JarEntry(classFile.getName()));
			out.write(Files.readAllBytes(classFile.toPath()));
		}
	}

	@Test
	void loadsFromFolderOrJarAndFailsOnMissingClass() throws Exception {
		File dir = new File(tmp, "dir");
		dir.mkdirs();
		compile(dir, "Direct", "public class Direct {}");
		Files.write(new File(dir, "r.txt").toPath(), "res".getBytes("UTF-8"));
		XClassLoader folderLoader = new XClassLoader(dir);
		// assertSame shows the loader defined the class itself rather than handing it to a parent
		// loader.
		assertSame(folderLoader, folderLoader.loadClass("Direct").getClassLoader());
		assertEquals("res", new Scanner(folderLoader.getResource("r.txt").openStream()).next());
		assertThrows(ClassNotFoundException.class, () -> folderLoader.loadClass("Missing"));

		File jar = new File(tmp, "one.jar");
		jar(jar, compile(tmp, "InJar", "public class InJar {}"));
		XClassLoader jarLoader = new XClassLoader(jar);
		assertSame(jarLoader, jarLoader.loadClass("InJar").getClassLoader());
	}

}
