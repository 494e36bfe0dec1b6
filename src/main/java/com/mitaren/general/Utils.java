package com.mitaren.general;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the other components.
 */
public class Utils {

	/**
	 * Creates the folder and its parents when missing. A null or empty folder (the current one) is left alone.
	 * @param folder
	 */
	public static void makeOutputFolderStructure(String folder) {
		if (folder != null && folder.length() > 0) {
			new File(folder).mkdirs();
		}
	}

	public static boolean arrayContains(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static boolean arrayContains(double[] array, double value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the line with as many empty columns added as it takes to have the column count of
	 * the header less nrColumnsToLeave.
	 */
	public static String addEmptyColumns(String headerLine, String line, String separator, int nrColumnsToLeave) {
		int nrColumnsWanted = headerLine.split(separator, -1).length - nrColumnsToLeave;
		for (int i = line.split(separator, -1).length; i < nrColumnsWanted; i++) {
			line += separator;
		}
		return line;
	}

	/**
	 * Runs a command line, where a part within double quotes is one argument, and waits for it.
	 * What it prints goes to the console, except for lines that hold expectedMessage.
	 * @throws Exception when the command runs longer than timeoutMillis, or, with throwOnError,
	 * when it exits with an error; the message then holds what it printed on its error stream.
	 */
	public static void execCommand(String command, String expectedMessage, boolean throwOnError, long timeoutMillis) throws Exception {
		List<String> arguments = new ArrayList<String>();
		Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
		while (matcher.find()) {
			arguments.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		}
		Process process = new ProcessBuilder(arguments).start();
		StringBuffer errors = new StringBuffer();
		Thread outReader = forwardLines(process.getInputStream(), System.out, expectedMessage, new StringBuffer());
		Thread errReader = forwardLines(process.getErrorStream(), System.err, expectedMessage, errors);
		if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
			process.destroyForcibly();
			throw new Exception("Command did not end within " + timeoutMillis + " ms: " + command);
		}
		outReader.join();
		errReader.join();
		if (throwOnError && process.exitValue() != 0) {
			throw new Exception("Command failed with exit code " + process.exitValue() + ": " + command + "\n" + errors);
		}
	}

	// reads the stream on its own thread, so that the process never blocks on a full pipe
	private static Thread forwardLines(final InputStream stream, final PrintStream console, final String expectedMessage, final StringBuffer collected) {
		Thread thread = new Thread() {
			public void run() {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
					String line;
					while ((line = reader.readLine()) != null) {
						collected.append(line).append("\n");
						if (!line.contains(expectedMessage)) {
							console.println(line);
						}
					}
				} catch (IOException e) {
					// the stream closes when the process is ended
				}
			}
		};
		thread.start();
		return thread;
	}
}
