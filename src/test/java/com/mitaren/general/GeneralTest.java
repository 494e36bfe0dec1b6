/*
 * Tests CsvReader, CsvWriter and GnuplotWrapper against small files written into a temporary
 * folder that the JUnit rule makes afresh for each test. The reader tests cover a two-row header,
 * with group names above sample names, and a quoted Galaxy value that runs over two lines. The
 * writer test checks folder creation and three kinds of refused line. The plotting test checks the
 * output type by series count, the clean-up flags and a missing data file.
 */
package com.mitaren.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneralTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text into the temporary folder under the given name and returns the file's path.
	 */
	private String write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes());
		return file.getPath();
	}

	@Test
	public void csvReaderReadsFieldsByHeaderName() throws IOException {
		// With 2 header rows, s2 is found by its second-row name, while the three values and the
		// sub-header names are taken from where intensity starts in the first row.
		CsvReader reader = new CsvReader(write("t.csv", "id|intensity|intensity|intensity\nid|s1|s2|s3\nx1|1|2|3\n"), "\\|", 2);
		String line = reader.getNextLine();
		assertEquals("2", reader.getFieldValue(line, "s2"));
		assertArrayEquals(new String[] {"1", "2", "3"}, reader.getArrayOfValues(line, "intensity", 3));
		assertArrayEquals(new String[] {"s1", "s2", "s3"}, reader.getArrayOfSubHeaderNames("intensity", 3, 2));
		assertFalse(reader.hasMoreLines());
	}

	@Test
	public void csvReaderStitchesGalaxyValueOverTwoLines() throws IOException {
		// The quote-comma-quote separator splits the Galaxy format; the comment value runs over
		// two lines and is expected back joined with one space.
		CsvReader reader = new CsvReader(write("g.txt", "\"name\",\"comment\"\n\"a\",\"first part\nsecond part\"\n"), "\",\"", 1);
		String line = reader.getNextLine();
		assertEquals("a", reader.getFieldValue(line, "name"));
		assertEquals("first part second part", reader.getFieldValue(line, "comment"));

		// a last line without its closing quote keeps its value
		reader = new CsvReader(write("h.txt", "\"name\",\"comment\"\n\"a\",\"last"), "\",\"", 1);
		assertEquals("last", reader.getFieldValue(reader.getNextLine(), "comment"));
	}

	@Test
	public void csvWriterWritesIntoNewFolderAndRefusesBadLines() throws IOException {
		// Neither new nor sub exists yet, so the writer must create them.
		String fileName = new File(folder.getRoot(), "new/sub/t.csv").getPath();
		CsvWriter writer = new CsvWriter(fileName);
		writer.writeHeader("a,b");
		writer.writeLine("1", "2");
		// Each refused line throws an IOException and leaves the file unchanged, as the final
		// content check shows.
		try {
			writer.writeLine("1", "2", "3");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("Expected 2 values"));
		}
		try {
			writer.writeLine("1,5", "2");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("comma"));
		}
		try {
			writer.writeLine("1", "2,5");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("field: b"));
		}
		writer.close();
		assertEquals("a,b\n1,2\n", new String(Files.readAllBytes(new File(fileName).toPath())));
	}

	private GnuplotWrapper.GnuplotSeries series(String dataFile) {
		GnuplotWrapper.GnuplotSeries series = new GnuplotWrapper.GnuplotSeries();
		series.dataFile = dataFile;
		return series;
	}

	@Test
	public void gnuplotPlotsHeatMapsAndCleansUp() throws Exception {
		// The space in the working folder name checks that such a path still works.
		String workingDir = new File(folder.getRoot(), "work dir").getPath();
		String outputDir = new File(folder.getRoot(), "images").getPath();
		GnuplotWrapper plotter = new GnuplotWrapper(workingDir, outputDir, "gnuplot");
		List<GnuplotWrapper.GnuplotSeries> one = new ArrayList<GnuplotWrapper.GnuplotSeries>();
		one.add(series(write("m1.dat", "1 2\n3 4\n")));
		// One series gives a PNG, and with clean-up on by default its data file and the script are
		// removed afterwards.
		String png = plotter.plotHeatMap(one, "t", "x", "y", 0, 4, 0, 1, 0, 1);
		assertTrue(png.endsWith(".png") && new File(png).length() > 0);
		assertFalse(new File(one.get(0).dataFile).exists());
		assertFalse(new File(plotter.getScriptFile()).exists());

		// With both flags off, two series give a GIF and the files are kept.
		plotter.setCleanUpData(false);
		plotter.setCleanUpScripts(false);
		List<GnuplotWrapper.GnuplotSeries> two = new ArrayList<GnuplotWrapper.GnuplotSeries>();
		two.add(series(write("m2.dat", "1 2\n3 4\n")));
		two.add(series(write("m3.dat", "4 3\n2 1\n")));
		String gif = plotter.plotHeatMap(two, "t", "x", "y", 0, 4, 0, 1, 0, 1);
		assertTrue(gif.endsWith(".gif") && new File(gif).length() > 0);
		assertTrue(new File(two.get(1).dataFile).exists());
		assertTrue(new File(plotter.getScriptFile()).exists());

		// This data file is never created, so plotting must fail with a message that names it.
		List<GnuplotWrapper.GnuplotSeries> missing = new ArrayList<GnuplotWrapper.GnuplotSeries>();
		missing.add(series(new File(folder.getRoot(), "missing.dat").getPath()));
		try {
			plotter.plotHeatMap(missing, "t", "x", "y", 0, 4, 0, 1, 0, 1);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("missing.dat"));
		}
	}
}
