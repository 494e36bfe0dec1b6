/*
 * Runs the tool end to end on the example peak and settings files, writing its output into a
 * temporary folder. It then checks the spectra file, three CSV tables and the classification file
 * for expected contents and shape.
 */
package com.mitaren.msclust.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MsClustToolTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads an output file from the temporary folder's root as a list of lines.
	 */
	private List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(folder.getRoot(), name).toPath());
	}

	@Test
	public void runsOnTheExample() throws Exception {
		MsClustTool.main(new String[] {"example/peaks.txt", "example/settings.txt", folder.getRoot().getPath()});
		// one spectrum per compound, with the compound's own masses
		List<String> spectra = new ArrayList<String>();
		for (String line : read("spectra.msp")) {
			if (line.contains(";")) {
				// Drops each space, number and semicolon group down to a semicolon, so "91.0 50.0;
				// 105.0 20.0;" becomes "91.0;105.0;".
				spectra.add(line.replaceAll(" [0-9.]+; ?", ";"));
			}
		}
		// Compared as sets, so the order of spectra in the file does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("91.0;105.0;119.0;", "57.0;71.0;85.0;", "73.0;147.0;221.0;")), new HashSet<String>(spectra));
		for (String table : new String[] {"centrotypes.csv", "mic.csv", "sim.csv"}) {
			List<String> lines = read(table);
			assertEquals(4, lines.size());
			for (String line : lines) {
				// Each row must have as many comma-separated fields as the first row; the table
				// name is the failure message.
				assertEquals(table, lines.get(0).split(",").length, line.split(",").length);
			}
		}
		// the amount of the falling compound: 6000 + 3000 + 1200 in the first sample
		assertTrue(read("mic.csv").get(2).contains(",sample1,10200.0,>>,10200.0,8510.0,"));
		assertEquals(10, read("classification.csv").size());
	}
}
