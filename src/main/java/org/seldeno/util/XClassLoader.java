/*
 * Loads classes and resources from a root path: a plain file under the root is preferred,
 * otherwise the first matching entry among jar files found recursively beneath it, or the root
 * itself if it is a file. findClass reads the bytes behind the URL that findResource returns and
 * defines the class; both cache results by name so repeated lookups skip the disk.
 */
package org.seldeno.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarFile;

public class XClassLoader extends ClassLoader {
	protected File classPath = null;
	/**
	 * Holds each class this loader defined, keyed by binary name, checked before any search.
	 */
	protected Hashtable classMap = new Hashtable();
	/**
	 * Only successful lookups are cached, so a missing resource is searched again every time.
	 */
	protected Hashtable resourceMap = new Hashtable();
	
	
	/**
	 * Constructor 1
	 */
	protected XClassLoader(ClassLoader parent, File classPath) {
		super(parent);
		this.classPath = classPath;
	}
	
	/**
	 * Constructor 2
	 */
	public XClassLoader(File classPath) {
		// The parent is the loader of this class; since ClassLoader.loadClass asks the parent
		// first, classes it can see are not taken from classPath.
		this(XClassLoader.class.getClassLoader(), classPath);
	}
	
	/**
	 * Constructor 3
	 */
	public XClassLoader() {
		// The root is the current working directory.
		this(XClassLoader.class.getClassLoader(), new File(System.getProperty("user.dir")));
	}

	
	/**
	 * Override Method : ClassLoader.findClass
	 */
	protected Class findClass(String name) throws ClassNotFoundException {
		if(classMap.containsKey(name))
			return (Class) classMap.get(name);
		try {
			// A name such as a.b.C becomes the resource a/b/C.class.
			URL url = findResource(name.replace('.', '/').concat(".class"));
			if(url != null) {
				URLConnection conn = url.openConnection();
				InputStream isIn = conn.getInputStream();
				ByteArrayOutputStream baosOut = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[1024];
					int count = 0;
					while((count = isIn.read(buffer)) > 0)
						baosOut.write(buffer, 0, count);
				}
				finally {
					isIn.close();
				}
				baosOut.flush();
				baosOut.close();
				Class newClass = defineClass(name, baosOut.toByteArray(), 0, baosOut.size());
				classMap.put(name, newClass);
				return newClass;
			}
		}
		catch(Exception e) {
			e.printStackTrace(System.err);
		}
		// Reached when no resource matches or reading or defining fails; failures are printed
		// first.
		throw new ClassNotFoundException(name);
	}

	/**
	 * Override Method : ClassLoader.findResource
	 */
	protected URL findResource(String name) {
		if(resourceMap.containsKey(name))
			return (URL) resourceMap.get(name);
		try {
			File file = new File(classPath, name);
			if(file.exists() && file.isFile()) {
				URL url = file.toURL();
				resourceMap.put(name, url);
				return url;
			}
			Vector jarFiles = new Vector();
			if(classPath.isDirectory())
				jarFiles.addAll(getJarFiles(classPath));
			else if(classPath.isFile())
				jarFiles.add(classPath);
			for(int i = 0; i < jarFiles.size(); i++) {
				JarFile jarFile;
				try {
					// A jar that cannot be opened is skipped.
					jarFile = new JarFile((File) jarFiles.get(i));
				}
				catch(IOException e) {
					e.printStackTrace(System.err);
					continue;
				}
				try {
					if(jarFile.getJarEntry(name) != null) {
						// Each jar is opened and closed per lookup; the jar: URL reopens it when
						// read.
						URL url = new URL("jar:" + ((File) jarFiles.get(i)).toURL() + "!/" + name);
						resourceMap.put(name, url);
						return url;
					}
				}
				finally {
					jarFile.close();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace(System.err);
		}
		return null;
	}
	
	/**
	 * getJarFiles(File path)
	 * @param path Directory Path
	 * @return A List of all Jar Files in this Directory Path
	 */
	protected Vector getJarFiles(File path) {
		Vector results = new Vector();
		File[] files = path.listFiles();
		if(files != null) {
			for(int i = 0; i < files.length; i++) {
				if(files[i].isDirectory())
					results.addAll(getJarFiles(files[i]));
				else if(files[i].isFile() && files[i].getName().toLowerCase().endsWith(".jar"))
					results.add(files[i]);
			}
		}
		return results;
	}

	/**
	 * getter for classPath
	 */
	public File getClassPath() {
		return classPath;
	}

}
