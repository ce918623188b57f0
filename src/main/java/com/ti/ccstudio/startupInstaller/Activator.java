/*
 * Runs at bundle start and acts only when the install area's downloads directory holds a file
 * ending in _manifest.xml. It then copies everything from the utils directory into downloads,
 * picks the ccs_update_ file with the highest version and launches it through RunHelper without
 * waiting. Progress is appended to a log in downloads named after the bundle version. logm and
 * loge write only while the logger field is open, and start closes it at the end.
 */
package com.ti.ccstudio.startupInstaller;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static final String INSTALL_LINKS_DIR = "downloads"; //$NON-NLS-1$

	/**
	 * Null until start opens the log and again after closelogger; logm and loge silently drop
	 * output while it is null, so a failed log open never stops the install.
	 */
	PrintWriter logger = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {

		// get osgi.install.area
		String binPath = System.getProperty("osgi.install.area");

		// The property is a URL such as file:/x/y/; stripping the scheme leaves a path that is
		// joined to directory names with no separator added, so the trailing slash must be
		// present.
		if (binPath.startsWith("file:")) {
			binPath = binPath.replaceFirst("file:", "");
		}

		// check for download dir
		final File dir = new File(binPath + INSTALL_LINKS_DIR);

		// Nothing is copied or run unless downloads exists and holds a manifest.
		if (!toDoOrNotToDo(dir)) {
			return;
		}

		// The log opens in append mode with autoflush, so each start adds a dated section and
		// every line reaches disk at once; any failure here leaves logger null.
		try {
			// Create log file
			logger = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(new File(dir,
							"startupInstaller_"
									+ context.getBundle().getVersion()
											.toString() + ".log"), true))),
					true);
			logger.println();
			logger.println("Logging on "
					+ (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"))
							.format(Calendar.getInstance().getTime()));
		} catch (Exception e) {
		}

		// copy utils
		final File scrDir = new File(binPath + "utils");
		// Utils are copied before the search, so an update file shipped in utils is also a
		// candidate.
		copyFiles(scrDir, dir);

		// find highest file
		File fileToRun = findHighestFileToRun(dir);

		if (fileToRun != null) {
			final String[] comand = new String[] { fileToRun.getAbsolutePath(),
					"--ccs", "true" };
			// Passing false makes the call return right after launching, so the exit code stays 0
			// unless exec throws.
			RunHelper.RC rc = RunHelper.runCmd(comand, false);

			if (rc.cmds != null && rc.cmds.length > 0) {
				logm("SI_Main: Find file to run " + comand[0]);
				for (int c = 0; c < rc.cmds.length; c++) {
					logm("SI_Main: exec cmdargs[" + String.valueOf(c) + "] "
							+ rc.cmds[c]);
				}
			}
			logm("SI_Main: exit code " + String.valueOf(rc.exitCode));
			if (rc.t != null) {
				loge(rc.t);
			}

			// Set only after a launch attempt; it tells the Eclipse runtime not to start its
			// default application.
			System.setProperty("eclipse.ignoreApp", "true");
		} else {
			logm("SI_Main: No file to run");
		}
		closelogger();
	}

	void closelogger() {
		try {
			if (logger != null) {
				logger.close();
				logger = null;
			}
		} catch (Exception e) {
		}
	}

	void loge(Throwable e0) {
		if (logger != null)
			e0.printStackTrace(logger);
	}

	void logm(String m) {
		if (logger != null)
			logger.println(m);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
	}

	/**
	 * Returns true only when dir can be listed and at least one entry name ends with
	 * _manifest.xml; a missing directory lists as null and yields false.
	 */
	private static boolean toDoOrNotToDo(final File dir) {
		if (dir == null) {
			return false;
		}

		File[] files = dir.listFiles();

		if (files == null) {
			return false;
		}
		boolean found = false;
		for (final File f : files) {
			if (f.getName().endsWith("_manifest.xml")) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Copies each entry of fromDir into toDir under the same name, then marks the copy executable
	 * for all users when its name ends in .exe, .bin, .bat or .sh or when the source is already
	 * executable. Failures are logged and the loop goes on.
	 */
	private void copyFiles(final File fromDir, final File toDir) {

		if (fromDir == null || toDir == null) {
			return;
		}

		File[] fromFiles = fromDir.listFiles();

		if (fromFiles == null || fromFiles.length == 0) {
			return;
		}
		for (final File file : fromFiles) {
			final String fn = file.getName();
			final File dest = new File(toDir, fn);
			copyFile(file, dest);

			boolean canexe = fn.endsWith(".exe") || fn.endsWith(".bin")
					|| fn.endsWith(".bat") || fn.endsWith(".sh");

			if (!canexe) {
				try {
					canexe = file.canExecute();
				} catch (Exception e) {
					loge(e);
				}
			}
			if (canexe) {
				try {
					dest.setExecutable(true, false);
				} catch (Exception e) {
					loge(e);
				}
			}

		}
	}

	/**
	 * FileOutputStream truncates dest, so it is overwritten, and all source bytes move in one
	 * transferFrom call. Each channel is closed in its own try, so a failed close does not keep
	 * the other open.
	 */
	private void copyFile(final File source, final File dest) {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			logm("copyFile: " + source.getAbsolutePath() + " to "
					+ dest.getAbsolutePath());
			inputChannel = new FileInputStream(source).getChannel();
			outputChannel = new FileOutputStream(dest).getChannel();
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		} catch (FileNotFoundException e) {
			logm("StartupInstaller: Unable to copyFile: "
					+ source.getAbsolutePath() + " to "
					+ dest.getAbsolutePath());
		} catch (IOException e) {
			loge(e);
		} finally {
			try {
				if (inputChannel != null)
					inputChannel.close();
			} catch (IOException e) {
				loge(e);
			}
			try {
				if (outputChannel != null)
					outputChannel.close();
			} catch (IOException e) {
				loge(e);
			}
		}
	}

	/**
	 * Compares element by element up to the shorter length, returning -1 or 1 at the first
	 * difference and 0 when every compared element is equal.
	 */
	private static int cmp(int a[], int b[]) {
		for (int i = 0; i < a.length && i < b.length; i++) {
			if (a[i] < b[i])
				return -1;
			if (a[i] > b[i])
				return 1;
		}
		return 0;
	}

	private static File findHighestFileToRun(final File searchFromDir) {

		if (searchFromDir == null) {
			return null;
		}

		final File[] files = searchFromDir.listFiles();

		if (files == null) {
			return null;
		}
		// highest is replaced only when a name ranks strictly above it, so among equal versions
		// the first listed file wins.
		int[] highest = new int[5];
		File highestfile = null;
		// The fourth part and the extension are optional. For example, ccs_update_5.2.1.7.sh gives
		// [5,2,1,7,1] and ccs_update_5.2.1 or ccs_update_5.2.1.exe gives [5,2,1,0,0].
		final Pattern p = Pattern
				.compile("ccs_update_(\\d+)\\.(\\d+)\\.(\\d+)(?:\\.(\\d+))?(\\.exe|\\.bin|\\.bat|\\.sh)?$");

		for (final File file : files) {
			if (file.isFile()) {
				final String filename = file.getName();
				final Matcher m = p.matcher(filename);
				if (m.matches()) {
					final int gcount = m.groupCount();
					int[] ver = new int[5];
					// Groups 1 to 4 are version numbers, and absent ones stay 0; the last group is
					// the extension.
					for (int g = 1; g <= gcount; g++) {
						final String t = m.group(g);

						if (g < gcount) {
							if (t != null) {
								try {
									ver[g - 1] = Integer.valueOf(t);
								} catch (NumberFormatException e) {
								}
							}
						} else if (!".exe".equals(t) && !".bin".equals(t) && t != null) {
							// a .bat or .sh script ranks above an .exe, a .bin or a name without extension
							ver[g - 1] = 1;
						} else {
							ver[g - 1] = 0;
						}
					}
					// With ccs_update_5.2.1.exe held as [5,2,1,0,0], ccs_update_5.2.1.sh gives
					// [5,2,1,0,1] and takes over, while ccs_update_5.1.9.sh gives [5,1,9,0,1] and
					// loses at the second element.
					if (cmp(highest, ver) == -1) {
						highest = ver;
						highestfile = file;
					}
				}
			}
		}
		return highestfile;
	}

}
