/*
 * Runs the whole pipeline from the command line, taking the peak list, the settings file and the
 * output folder as its three arguments. The settings come from the first values line of the
 * settings file. The peak list is parsed with them, its ions are clustered, and five files are
 * written into the folder. The writers depend on one another's results, so the order of the output
 * calls matters.
 */
package com.mitaren.msclust.tool;

import com.mitaren.general.CsvReader;
import com.mitaren.general.Utils;
import com.mitaren.msclust.core.MsClustProcessor;
import com.mitaren.msclust.entities.IonCluster;
import com.mitaren.msclust.io.MsClustInput;
import com.mitaren.msclust.io.MsClustOutput;

import java.io.File;
import java.util.Map;

/**
 * The start: reads a peak list and a settings file, clusters the peaks and writes the outputs.
 */
public class MsClustTool {

	public static void main(String[] args) throws Exception {
		// Any other number of arguments prints the usage and exits with status 1 before a file is
		// opened.
		if (args.length != 3) {
			System.err.println("Usage: java -jar msclust.jar <peak list> <settings file> <output folder>");
			System.exit(1);
		}
		// a Galaxy config file: a line of setting names and a line of values, all within quotes
		CsvReader settings = new CsvReader(args[1], "\",\"", 1);
		// The required settings are parsed directly, so a non-numeric value stops the run with
		// NumberFormatException.
		String line = settings.getNextLine();
		String plInputFormat = settings.getFieldValue(line, "plInputFormat");
		String imputationMethod = settings.getFieldValue(line, "imputationMethod");
		double rangeUpperLimit = Double.parseDouble(settings.getFieldValue(line, "rangeUpperLimit"));
		int rtDistTolUnit = Integer.parseInt(settings.getFieldValue(line, "rtDistTolUnit"));
		double rtDistTol = Double.parseDouble(settings.getFieldValue(line, "rtDistTol"));
		double corrDistTol = Double.parseDouble(settings.getFieldValue(line, "corrDistTol"));
		double stopCriterion = Double.parseDouble(settings.getFieldValue(line, "stopCriterion"));
		double membershipThreshold = Double.parseDouble(settings.getFieldValue(line, "membershipThreshold"));
		String dataType = settings.getFieldValue(line, "dataType");
		String clusteringType = settings.getFieldValue(line, "clusteringType");
		AdvancedSettings advancedSettings = new AdvancedSettings(settings, line);
		// Closed only after AdvancedSettings has done its lookups on the same reader and line.
		settings.close();

		// The same rtDistTolUnit goes to the parser and to the processor, which uses it to choose
		// between the retention mean and the retention time.
		MsClustInput.MsClustInputParsed parsed = new MsClustInput().parsePeaksFile(args[0], plInputFormat, imputationMethod, rangeUpperLimit, rtDistTolUnit);
		System.out.println(parsed.nrGeneratedValues + " of " + parsed.getTotalNrValues() + " values were generated");

		MsClustProcessor processor = new MsClustProcessor(parsed.parsedIons, rtDistTol, rtDistTolUnit, corrDistTol, stopCriterion, membershipThreshold);
		processor.run();

		// the spectra go first: their map feeds the tables
		MsClustOutput output = new MsClustOutput(clusteringType, dataType, advancedSettings, processor);
		String folder = args[2];
		// Created with its parents before any writer opens a file in it.
		Utils.makeOutputFolderStructure(folder);
		Map<IonCluster, String> spectraMap = output.writeSpectraOutput(new File(folder, "spectra.msp").getPath());
		output.writeCentrotypesAndMicOutput(parsed.orderedSamples, new File(folder, "centrotypes.csv").getPath(), new File(folder, "mic.csv").getPath(), spectraMap);
		output.writeSimOutput(parsed.orderedSamples, new File(folder, "sim.csv").getPath(), spectraMap);
		output.writeClassificationOutput(parsed.parsedIons, new File(folder, "classification.csv").getPath());
		System.out.println("Wrote " + spectraMap.size() + " clusters to " + folder);
	}
}
