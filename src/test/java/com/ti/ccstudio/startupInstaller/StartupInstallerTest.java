/*
 * Tests start the bundle in a real Equinox framework and check which update installer it launches
 * from a temporary install area. Before each test a downloads and a utils folder are laid out and
 * osgi.install.area points at them. The test then starts the bundle and reads the marker file
 * written by a fake shell installer, plus the bundle's log. The framework and bundle are shared by
 * all tests, and the bundle is stopped after each test so the next start activates it again.
 */
package com.ti.ccstudio.startupInstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** Starts the bundle from target/classes in the real Equinox framework, as the platform does. */
public class StartupInstallerTest {

	private static Framework framework;
	private static Bundle bundle;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Path downloads, utils, marker;

	@BeforeClass
	public static void startFramework() throws Exception {
		// The first FrameworkFactory found on the classpath is used, with storage in a fresh
		// temporary directory that is cleaned on first init.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		// A reference: install reads the classes in place, so target/classes must already be
		// built.
		bundle = framework.getBundleContext()
				.installBundle("reference:file:" + new File("target/classes").getAbsolutePath());
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	@Before
	public void layOutInstallArea() throws Exception {
		Path area = tmp.getRoot().toPath();
		downloads = Files.createDirectory(area.resolve("downloads"));
		utils = Files.createDirectory(area.resolve("utils"));
		marker = area.resolve("ran.txt");
		// System properties are JVM-wide, so each test overwrites the install area left by the
		// previous one.
		System.setProperty("osgi.install.area", "file:" + area + "/");
		// Cleared because pendingUpdateIsLaunched expects the bundle to set it to true, and that
		// value would leak into later tests.
		System.clearProperty("eclipse.ignoreApp");
	}

	@After
	public void stopBundle() throws Exception {
		bundle.stop();
	}

	/** An installer script that writes its path and arguments to the marker file. */
	private Path installer(Path dir, String name, boolean executable) throws Exception {
		// The script writes a temporary file and renames it, so once the marker exists it already
		// holds the whole line.
		Path file = Files.writeString(dir.resolve(name), "#!/bin/sh\necho \"$0 $@\" > " + marker + ".tmp && mv "
				+ marker + ".tmp " + marker + "\n");
		// Passing false for ownerOnly changes the executable bit for all users, not just the
		// owner.
		file.toFile().setExecutable(executable, false);
		return file;
	}

	private String ran() throws Exception {
		// The installer runs as a separate process, so this polls up to 100 times at 50 ms, about
		// 5 seconds; if the marker never appears, readString throws.
		for (int i = 0; i < 100 && !Files.exists(marker); i++) {
			Thread.sleep(50);
		}
		return Files.readString(marker).trim();
	}

	private Path log() {
		return downloads.resolve("startupInstaller_" + bundle.getVersion() + ".log");
	}

	@Test
	public void pendingUpdateIsLaunched() throws Exception {
		Files.createFile(downloads.resolve("x_manifest.xml"));
		installer(downloads, "ccs_update_1.9.0.sh", true);
		installer(downloads, "ccs_update_1.10.0.sh", true);
		installer(downloads, "ccs_update_9.0.0.txt", true);
		installer(utils, "ccs_update_1.10.0.2.sh", false);
		bundle.start();

		String expected = downloads.resolve("ccs_update_1.10.0.2.sh").toString();
		assertEquals(expected + " --ccs true", ran());
		String log = Files.readString(log());
		assertTrue(log, log.contains("SI_Main: Find file to run " + expected + "\n"));
		assertTrue(log, log.contains("SI_Main: exec cmdargs[0] " + expected + "\n"));
		assertTrue(log, log.contains("SI_Main: exec cmdargs[1] --ccs\nSI_Main: exec cmdargs[2] true\n"));
		assertTrue(log, log.contains("SI_Main: exit code 0\n"));
		assertEquals("true", System.getProperty("eclipse.ignoreApp"));
	}

	@Test
	public void utilsAreCopied() throws Exception {
		Files.createFile(downloads.resolve("x_manifest.xml"));
		installer(utils, "setup.sh", false);
		Files.writeString(utils.resolve("notes.txt"), "plain");
		bundle.start();

		// A copied .sh file gains the executable bit, while other files are copied unchanged.
		assertTrue(Files.isExecutable(downloads.resolve("setup.sh")));
		assertEquals("plain", Files.readString(downloads.resolve("notes.txt")));
		assertFalse(Files.isExecutable(downloads.resolve("notes.txt")));
	}

	@Test
	public void nothingPending() throws Exception {
		// Without a *_manifest.xml file, nothing is launched or logged.
		Path update = installer(downloads, "ccs_update_1.0.0.sh", true);
		bundle.start();
		assertFalse(Files.exists(log()));
		assertNull(System.getProperty("eclipse.ignoreApp"));

		bundle.stop();
		Files.delete(update);
		Files.createFile(downloads.resolve("x_manifest.xml"));
		bundle.start();
		assertTrue(Files.readString(log()).contains("SI_Main: No file to run\n"));
		assertNull(System.getProperty("eclipse.ignoreApp"));
	}

	@Test
	public void versionsCompareAsNumbersAndAScriptRanksHigher() throws Exception {
		Files.createFile(downloads.resolve("x_manifest.xml"));
		installer(downloads, "ccs_update_9.0.0.sh", true);
		// 10.0.0 must beat 9.0.0, which a plain string comparison would not do. Among the equal
		// 10.0.0 files, only the .sh one is expected to run.
		installer(downloads, "ccs_update_10.0.0", true);
		installer(downloads, "ccs_update_10.0.0.bin", true);
		installer(downloads, "ccs_update_10.0.0.exe", true);
		installer(downloads, "ccs_update_10.0.0.sh", true);
		bundle.start();

		assertEquals(downloads.resolve("ccs_update_10.0.0.sh") + " --ccs true", ran());
	}

	@Test
	public void failedLaunchIsLoggedAndDoesNotThrow() throws Exception {
		Files.createFile(downloads.resolve("x_manifest.xml"));
		// The script is not executable, so the launch fails with an IOException that is logged
		// with its stack trace and exit code -1, and bundle.start still returns normally.
		installer(downloads, "ccs_update_2.0.0.sh", false);
		bundle.start();

		String log = Files.readString(log());
		assertTrue(log, log.contains("SI_Main: exit code -1\n"));
		assertTrue(log, log.contains("java.io.IOException"));
		assertTrue(log, log.contains("\tat "));
	}
}
