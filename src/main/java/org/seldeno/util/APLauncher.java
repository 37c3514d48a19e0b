/*
 * Shows a splash window, reads APLauncher.cfg from the working directory, optionally brings the
 * local lib directory in line with a file list fetched from a remote manager URL, then loads the
 * configured main class from lib through XClassLoader and invokes its main. Remote requests are
 * Java-serialized: an int command (0 lists files, 1 fetches one file) and the UTF id, plus a file
 * name for command 1. These are written to the URL connection's output before its input is read.
 * upgrade compares files, backs lib up to a sibling directory ending in '~', restores unchanged
 * files from it, downloads the rest, and drives the shared progress bar.
 */
package org.seldeno.util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.UIManager;

/**
 * Undecorated window with the splash image above a progress bar; upgrade reads and changes the
 * progress field directly.
 */
public class APLauncher extends JWindow {
	/**
	 * The image is loaded as a resource from this class's own package.
	 */
	protected JLabel splash = new JLabel(new ImageIcon(APLauncher.class.getResource("APLauncher.png")));
	protected JProgressBar progress = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
	
	public APLauncher() {
		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(splash, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(progress, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The bar stays hidden until upgrade has files to write, so pack sizes the window to the
		// image alone.
		progress.setVisible(false);
		pack();
	}
	
	/**
	 * The elements of the returned Vector are cast to FileInfo by upgrade. The output stream is
	 * closed before getInputStream so the whole request is sent before the reply is read.
	 */
	protected static Vector getFileInfo(String ap_manager, String id) throws IOException, ClassNotFoundException {
		URLConnection URLconn = new URL(ap_manager).openConnection();
		URLconn.setDoOutput(true);
		ObjectOutputStream oosOut = new ObjectOutputStream(URLconn.getOutputStream());
		// Command(int, 0=getFileInfo|1=getFile)
		oosOut.writeInt(0);
		// Parameter(String, ID)
		oosOut.writeUTF(id);
		oosOut.flush();
		oosOut.close();
		ObjectInputStream oisIn = new ObjectInputStream(URLconn.getInputStream());
		try {
			// Result(Vector, File List)
			return (Vector) oisIn.readObject();
		}
		finally {
			oisIn.close();
		}
	}
	
	/**
	 * Unlike getFileInfo, the response stream is returned unread and the caller must close it; its
	 * bytes are copied verbatim as the file content.
	 */
	protected static InputStream getFile(String ap_manager, String id, String name) throws IOException, ClassNotFoundException {
		URLConnection URLconn = new URL(ap_manager).openConnection();
		URLconn.setDoOutput(true);
		ObjectOutputStream oosOut = new ObjectOutputStream(URLconn.getOutputStream());
		// Command(int, 0=getFileInfo|1=getFile)
		oosOut.writeInt(1);
		// Parameter(String, ID)
		oosOut.writeUTF(id);
		// Parameter(String, File Name)
		oosOut.writeUTF(name);
		oosOut.flush();
		oosOut.close();
		return URLconn.getInputStream();
	}

	/**
	 * Children are deleted depth-first because File.delete fails on a non-empty directory; the
	 * first failure returns false at once, possibly leaving part of the tree deleted.
	 */
	protected static boolean deleteFile(File path) {
		if(path.isDirectory()) {
			File[] files = path.listFiles();
			if(files != null)
				for(int i = 0; i < files.length; i++)
					if(!deleteFile(files[i]))
						return false;
		}
		return path.delete();
	}
	
	/**
	 * Returns true only when files were written, and false when nothing differs or the user
	 * declines. A local file counts as unchanged only if it exists and both its timestamp and
	 * length equal the server's values, so the same length with a different timestamp still means
	 * a download.
	 */
	protected static boolean upgrade(APLauncher apLauncher, File libDir, String ap_manager, String id, boolean askBeforeUpgrade) throws IOException, ClassNotFoundException {
		Vector fileInfos = getFileInfo(ap_manager, id);
		Vector sames = new Vector();
		Vector diffs = new Vector();
		long lengthSames = 0, lengthDiffs = 0;
		for(int i = 0; i < fileInfos.size(); i++) {
			FileInfo fileInfo = (FileInfo) fileInfos.get(i);
			File file = new File(libDir, fileInfo.getName());
			if(file.exists() && file.lastModified() == fileInfo.getLastModified() && file.length() == fileInfo.getLength()) {
				sames.add(fileInfo);
				lengthSames += fileInfo.getLength();
			}
			else {
				diffs.add(fileInfo);
				lengthDiffs += fileInfo.getLength();
			}
		}
		if(!diffs.isEmpty()) {
			if(askBeforeUpgrade && JOptionPane.showConfirmDialog(apLauncher, "發現有新版本, 是否進行更新?", "是否進行更新?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return false;
			// backup stays true only when lib was moved to lib~ or lib did not exist; when false,
			// lib was left in place and the unchanged files are still in it.
			boolean backup = true;
			// For lib the backup is lib~ in the same parent; an old backup is removed first so
			// renameTo can succeed.
			File libDirBak = new File(libDir.getParentFile(), libDir.getName() + "~");
			if(libDirBak.exists()) {
				if(!deleteFile(libDirBak)) {
					if(JOptionPane.showConfirmDialog(apLauncher, "無法將舊版程式備份!, 是否繼續更新?", "警告", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
						return false;
					else
						backup = false;
				}
			}
			if(backup) {
				if(libDir.exists()) {
					if(!libDir.renameTo(libDirBak)) {
						if(JOptionPane.showConfirmDialog(apLauncher, "無法將舊版程式備份!, 是否繼續更新?", "警告", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
							return false;
						else
							backup = false;
					}
				}
			}
			apLauncher.progress.setStringPainted(true);
			apLauncher.progress.setVisible(true);
			apLauncher.pack();
			long lengthDone = 0, countDone = 0;
			// After the rename lib no longer holds the unchanged files, so each is copied back
			// from lib~ and given the server timestamp, which keeps it matching on the next check.
			if(backup) {
				for(int i = 0; i < sames.size(); i++) {
					FileInfo fileInfo = (FileInfo) sames.get(i);
					apLauncher.progress.setString(fileInfo.getName() + "(" + ++countDone + "/" + (sames.size() + diffs.size()) + ")");
					FileInputStream fisIn = new FileInputStream(new File(libDirBak, fileInfo.getName()));
					try {
						File file = new File(libDir, fileInfo.getName());
						file.getParentFile().mkdirs();
						FileOutputStream fosOut = new FileOutputStream(file);
						try {
							byte[] buffer = new byte[1024];
							int count = 0;
							while((count = fisIn.read(buffer)) > 0) {
								fosOut.write(buffer, 0, count);
								lengthDone += count;
								// Progress is bytes done over the total of all listed files,
								// scaled to the maximum of 100; e.g. 300 of 1200 bytes gives 25.
								apLauncher.progress.setValue((int) (lengthDone * apLauncher.progress.getMaximum() / (lengthSames + lengthDiffs)));
							}
							fosOut.flush();
						}
						finally {
							fosOut.close();
						}
						file.setLastModified(fileInfo.getLastModified());
					}
					finally {
						fisIn.close();
					}
				}
			}
			else {
				// Unchanged files stayed in lib, so they count as done at once, keeping the
				// counter and the bar on the same scale as the copy branch.
				countDone += sames.size();
				lengthDone += lengthSames;
				apLauncher.progress.setValue((int) (lengthDone * apLauncher.progress.getMaximum() / (lengthSames + lengthDiffs)));
			}
			for(int i = 0; i < diffs.size(); i++) {
				FileInfo fileInfo = (FileInfo) diffs.get(i);
				apLauncher.progress.setString(fileInfo.getName() + "(" + ++countDone + "/" + (sames.size() + diffs.size()) + ")");
				// One request per changed file; names may contain subdirectories, hence mkdirs on
				// the parent.
				InputStream isIn = getFile(ap_manager, id, fileInfo.getName());
				try {
					File file = new File(libDir, fileInfo.getName());
					file.getParentFile().mkdirs();
					FileOutputStream fosOut = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[1024];
						int count = 0;
						while((count = isIn.read(buffer)) > 0) {
							fosOut.write(buffer, 0, count);
							lengthDone += count;
							apLauncher.progress.setValue((int) (lengthDone * apLauncher.progress.getMaximum() / (lengthSames + lengthDiffs)));
						}
						fosOut.flush();
					}
					finally {
						fosOut.close();
					}
					// Setting the server timestamp after the stream is closed lets the next
					// upgrade treat this file as unchanged.
					file.setLastModified(fileInfo.getLastModified());
				}
				finally {
					isIn.close();
				}
			}
			apLauncher.progress.setVisible(false);
			apLauncher.pack();
			return true;
		}
		else
			return false;
	}
	
	/**
	 * A fresh XClassLoader rooted at libDir finds classes under it or in any jar beneath it. The
	 * static main(String[]) is invoked, and this returns only when that main returns.
	 */
	protected static void startup(File libDir, String mainClass, String[] argument) 
		throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		XClassLoader xClassLoader = new XClassLoader(libDir);
		Class xClass = xClassLoader.loadClass(mainClass);
		Method xMethod = xClass.getDeclaredMethod("main", new Class[] { String[].class });
		xMethod.invoke(null, new Object[] { argument });
	}

	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			APLauncher apLauncher = new APLauncher();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension windowSize = apLauncher.getSize();
			// The size is clamped to the screen before centring so the offsets never go negative.
			windowSize.width = Math.min(windowSize.width, screenSize.width);
			windowSize.height = Math.min(windowSize.height, screenSize.height);
			apLauncher.setLocation((screenSize.width - windowSize.width) / 2, (screenSize.height - windowSize.height) / 2);
			apLauncher.show();
			Properties cfg = new Properties();
			FileInputStream fisCfg = new FileInputStream("APLauncher.cfg");
			try {
				cfg.load(fisCfg);
			}
			finally {
				fisCfg.close();
			}
			String mainClass = cfg.getProperty("MAIN_CLASS", "");
			// ARGUMENT is split on whitespace; e.g. "-a  b" gives two arguments, and quotes do not
			// keep spaces together.
			StringTokenizer stArgument = new StringTokenizer(cfg.getProperty("ARGUMENT", ""));
			String[] argument = new String[stArgument.countTokens()];
			for(int count = 0; stArgument.hasMoreTokens(); )
				argument[count++] = stArgument.nextToken();
			String ap_manager = cfg.getProperty("AP_MANAGER", "");
			String id = cfg.getProperty("ID", "");
			// Only the text true, in any case, enables a flag; any other value or a missing key
			// means false.
			boolean checkAtStartup = "true".equalsIgnoreCase(cfg.getProperty("CHECK_AT_STARTUP", "false"));
			boolean askBeforeUpgrade = "true".equalsIgnoreCase(cfg.getProperty("ASK_BEFORE_UPGRADE", "false"));
			File libDir = new File("lib");
			if(checkAtStartup && upgrade(apLauncher, libDir, ap_manager, id, askBeforeUpgrade))
				JOptionPane.showMessageDialog(apLauncher, "已完成系統更新!", "訊息", JOptionPane.INFORMATION_MESSAGE);
			startup(libDir, mainClass, argument);
			// Reached only after the started program's main returns.
			apLauncher.hide();
		}
		catch(Exception e) {
			// Any failure, including a missing config file or a failed download, prints the trace
			// and exits with status 0.
			e.printStackTrace(System.err);
			System.exit(0);
		}
	}

}
