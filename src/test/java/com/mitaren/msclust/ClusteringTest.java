/*
 * Parses tiny tab-separated peak lists, clusters them and writes spectra and SIM tables, then
 * checks the results. cluster keeps the parse result in parsed and output reads its samples from
 * there, so each output call must follow the cluster call it writes for.
 */
package com.mitaren.msclust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitaren.general.CsvReader;
import com.mitaren.msclust.core.MsClustProcessor;
import com.mitaren.msclust.entities.Ion;
import com.mitaren.msclust.entities.IonCluster;
import com.mitaren.msclust.io.MsClustInput;
import com.mitaren.msclust.io.MsClustOutput;
import com.mitaren.msclust.tool.AdvancedSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusteringTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// compound A at 10.0 and compound B at 10.2, with the intense ion X (mass 60) in between, nearer to A
	private static final String[] BETWEEN = {
		"1 10.0 50 100 200 300 400 500 600",
		"1 10.0 51 110 220 330 440 550 660",
		"1 10.0 52 120 240 360 480 600 720",
		"9 10.08 60 1000 2000 3000 4000 5000 6000",
		"21 10.2 70 100 200 300 400 500 600",
		"21 10.2 71 110 220 330 440 550 660",
		"21 10.2 72 120 240 360 480 600 720"};
	// one compound: mass 81 follows mass 80 but for the last sample, where it saturates
	private static final String[] SATURATED = {
		"1 10.0 80 100 200 300 400 500 600",
		"1 10.0 81 50 100 150 200 250 10000"};

	private MsClustInput.MsClustInputParsed parsed;

	/**
	 * Spaces in the rows become tabs. The tolerances stay fixed at rt 0.1, correlation 1 and
	 * membership 0.2; only the stop criterion and the retention unit vary.
	 */
	private MsClustProcessor cluster(String header, double stopCriterion, int rtDistTolUnit, String... rows) throws Exception {
		String text = header + "\n";
		for (String row : rows) {
			text += row.replace(' ', '\t') + "\n";
		}
		File peakList = folder.newFile();
		Files.write(peakList.toPath(), text.getBytes());
		this.parsed = new MsClustInput().parsePeaksFile(peakList.getPath(), "metalign", "none", 0, rtDistTolUnit);
		MsClustProcessor processor = new MsClustProcessor(this.parsed.parsedIons, 0.1, rtDistTolUnit, 1, stopCriterion, 0.2);
		processor.run();
		return processor;
	}

	private MsClustProcessor cluster(String... rows) throws Exception {
		return cluster("scan\tretention\tmass\ts1\ts2\ts3\ts4\ts5\ts6", 0.3, 1, rows);
	}

	// writes the spectra and the SIM table, with the advanced settings given as names and values
	private String[] output(MsClustProcessor processor, String names, String values) throws Exception {
		File settingsFile = folder.newFile();
		Files.write(settingsFile.toPath(), (names + "\n" + values + "\n").getBytes());
		CsvReader reader = new CsvReader(settingsFile.getPath(), "\",\"", 1);
		MsClustOutput output = new MsClustOutput("other", "GCMS", new AdvancedSettings(reader, reader.getNextLine()), processor);
		File msp = folder.newFile();
		File sim = folder.newFile();
		output.writeSimOutput(this.parsed.orderedSamples, sim.getPath(), output.writeSpectraOutput(msp.getPath()));
		return new String[] {new String(Files.readAllBytes(msp.toPath())), new String(Files.readAllBytes(sim.toPath()))};
	}

	/**
	 * Row 0 is the header, so clusterNr 1 is the first cluster.
	 */
	private String[] simRow(String[] output, int clusterNr) {
		return output[1].split("\n")[clusterNr].split(",", -1);
	}

	@Test
	public void ionBetweenTwoCentrotypesBelongsToBoth() throws Exception {
		// Every correlation is 1, so retention time alone decides: X is 0.527 like A and 0.237
		// like B. Potentials are 3.582 for A's ions, 3.292 for B's and 3.293 for X. Taking A (mass
		// 50, first of the tie) leaves B at 3.226, factor 0.90, and X at 1.404. After B is taken,
		// X keeps 0.639, factor 0.18, which is below 0.3.
		List<IonCluster> clusters = cluster(BETWEEN).getClustersWithNrMembersGt(1);
		assertEquals(2, clusters.size());
		assertEquals(50.0, clusters.get(0).getFinalCenterIon().getMz(), 0);
		assertEquals(70.0, clusters.get(1).getFinalCenterIon().getMz(), 0);
		Ion between = this.parsed.parsedIons.get(3);
		assertEquals(clusters, between.getMembershipsListSorted());
		double inA = between.getMembershipValueInCluster(clusters.get(0));
		assertEquals(1.0, inA + between.getMembershipValueInCluster(clusters.get(1)), 1e-9);
		// 0.527 / (0.527 + 0.237) = 0.69. A's and B's own ions are only 0.018 alike, below 0.2, so
		// they stay apart.
		assertEquals(0.69, inA, 0.01);
		assertEquals(4, clusters.get(1).getMembers().size());

		// B's factor is 0.9: a stop criterion above it leaves A alone
		assertEquals(1, cluster("scan\tretention\tmass\ts1\ts2\ts3\ts4\ts5\ts6", 0.95, 1, BETWEEN).getClustersWithNrMembersGt(0).size());
	}

	@Test
	public void averageRetentionUnitUsesRetentionMean() throws Exception {
		// By retention time the two ions are identical, so taking one zeroes the other's potential
		// and one cluster forms. By mean, exp(-(10/0.1)^2) is 0, so each ion keeps potential 1 and
		// becomes a centrotype.
		String header = "scan\tretention\tmass\tretentionMean\tretentionSd\ts1\ts2\ts3";
		String[] rows = {"1 10.0 50 10.0 0 1 2 3", "1 10.0 51 20.0 0 1 2 3"};
		assertEquals(1, cluster(header, 0.3, 1, rows).getClustersWithNrMembersGt(0).size());
		assertEquals(2, cluster(header, 0.3, MsClustInput.RT_UNIT_AVG_MICROMIN, rows).getClustersWithNrMembersGt(0).size());
	}

	@Test
	public void uniqueSimGivesSharedIonToHighestMembership() throws Exception {
		// Columns 8, 10 and 11 hold the chosen mass, the shared flag and the ranking; X is
		// expected for A alone.
		String[] output = output(cluster(BETWEEN), "\"simSelectionAlgorithm\"", "\"uniqueSIM\"");
		// chosen mass, shared flag and ranking
		assertEquals("60.0,false,1", simRow(output, 1)[8] + "," + simRow(output, 1)[10] + "," + simRow(output, 1)[11]);
		assertEquals("72.0,false,2", simRow(output, 2)[8] + "," + simRow(output, 2)[10] + "," + simRow(output, 2)[11]);
	}

	@Test
	public void sharedSimGivesIonToBoth() throws Exception {
		String[] output = output(cluster(BETWEEN), "\"simSelectionAlgorithm\"", "\"sharedSIM\"");
		assertEquals("60.0,true,1", simRow(output, 1)[8] + "," + simRow(output, 1)[10] + "," + simRow(output, 1)[11]);
		assertEquals("60.0,true,1", simRow(output, 2)[8] + "," + simRow(output, 2)[10] + "," + simRow(output, 2)[11]);
	}

	@Test
	public void filteredMassIsNeverChosen() throws Exception {
		String[] output = output(cluster(BETWEEN), "\"simSelectionAlgorithm\",\"simMassFilterList\"", "\"uniqueSIM\",\"60;70;71;72\"");
		assertEquals("52.0", simRow(output, 1)[8]);
		// B has no ion left: its row still lines up with the header
		int nrColumns = output[1].split("\n")[0].split(",").length;
		assertEquals(nrColumns, simRow(output, 2).length);
		assertEquals("", simRow(output, 2)[8]);
		assertTrue(simRow(output, 2)[nrColumns - 2].startsWith("60;72;71;70;"));
	}

	@Test
	public void sampleSelectionAndCorrelationScaleTheSpectrum() throws Exception {
		// The correlation of 0.668 gives a similarity of 0.896, so after mass 80 is taken, 81
		// keeps a factor of only 0.10, and both ions join one cluster with membership 1.
		MsClustProcessor processor = cluster(SATURATED);
		// With limit 5000, s6 is skipped because 81 reaches 10000 there; over s1 to s5, 81 is half
		// of 80, hence 999.0 and 499.5.
		String names = "\"doSampleSelection\",\"saturationLimit\",\"peakIntensityCorrectionAlgorithm\"";
		// The averages are 350 and 1791.67, each times membership 1; scaling the larger to 999
		// gives 350 × 999 / 1791.67 = 195.15 for mass 80. With correlation, 81 becomes 1791.67 ×
		// 0.668 = 1196.5, and 80 gets 350 × 999 / 1196.5 = 292.2.
		assertTrue(output(processor, names, "\"NO\",\"None\",\"None\"")[0].contains("80.0 195.153488"));
		// the saturated last sample is left out, and 80 becomes the base peak
		assertTrue(output(processor, names, "\"YES\",\"5000\",\"None\"")[0].contains("80.0 999.0; 81.0 499.5; "));
		// scaled by the correlation to the centrotype (0.668) in place of the membership
		assertTrue(output(processor, names, "\"NO\",\"None\",\"CORRELATION_BASED\"")[0].contains("80.0 292.21466874289746; 81.0 998.9999999999999; "));
	}
}
