/*
 * Launches an external command with Runtime.exec, prefixing cmd.exe /c on Windows. It reports the
 * command actually run, the exit code and any thrown error in an RC. Only when asked to wait does
 * it drain both output streams on their own threads before collecting the exit code.
 */
package com.ti.ccstudio.startupInstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class RunHelper {

	private static String getOsName() {
		return System.getProperty("os.name");
	}

	private static boolean isWindows() {
		return getOsName().startsWith("Windows");
	}

	/**
	 * Reads the stream to its end and discards the content.
	 * 
	 * @param inputStream
	 */
	private static void readOffStream(final InputStream inputStream) {
		// Both pipes are drained so the child cannot block writing to a full buffer; an
		// IOException sets the interrupt flag of the draining thread.
		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream));
		try {
			String text = reader.readLine();
			while (text != null) {
				text = reader.readLine();
			}
		} catch (IOException e) {
			Thread.currentThread().interrupt();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * exitCode stays 0 when the call does not wait, and becomes -1 with t set when anything
	 * throws.
	 */
	static class RC {
		String[] cmds = null;
		int exitCode = 0;
		Throwable t = null;
	}

	static RC runCmd(String[] cmds, boolean waitForProcessExit) {
		RC rc = new RC();
		try {
			if (isWindows()) {
				cmds = convertCmdToUACCmd(cmds);
			}
			final Runtime r = Runtime.getRuntime();
			final Process process;
			// Recorded before exec, so the caller can log the command even when exec fails.
			rc.cmds = cmds;
			process = r.exec(cmds);
			if (waitForProcessExit) {
				// Start output reading off process error stream.
				final Thread errorThread = new Thread() {
					@Override
					public void run() {
						readOffStream(process.getErrorStream());
					}
				};
				errorThread.start();

				// Start output reading off process input stream.
				final Thread outputThread = new Thread() {
					@Override
					public void run() {
						readOffStream(process.getInputStream());
					}
				};
				outputThread.start();

				rc.exitCode = process.waitFor();
				rc.exitCode = process.exitValue();
			}
		} catch (Throwable t) {
			rc.exitCode = -1;
			rc.t = t;
		}
		return rc;
	}

	private static String[] convertCmdToUACCmd(String cmds[]) {
		// For example, [a.exe, --ccs, true] becomes [cmd.exe, /c, a.exe, --ccs, true]; a command
		// that already starts with cmd.exe /c, in any case, is returned unchanged.
		if (cmds.length >= 2 && "cmd.exe".equalsIgnoreCase(cmds[0])
				&& "/c".equalsIgnoreCase(cmds[1])) {
			return cmds;
		}

		final String sb[] = new String[cmds.length + 2];
		int i = 0;

		sb[i++] = "cmd.exe";
		sb[i++] = "/c";
		System.arraycopy(cmds, 0, sb, i, cmds.length);
		return sb;
	}
}
