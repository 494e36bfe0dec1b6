/*
 * Reads a tab-separated MetAlign peak table into Ion objects, one per data row, each holding one
 * SamplePeak per sample named in the header. parsePeaksFile uses the header to decide how many
 * leading columns precede the intensities, builds the Sample array with initSamples, then parses
 * each row and flags imputed intensities. The ions, the samples and a count of flagged values are
 * returned together in MsClustInputParsed.
 */
package com.mitaren.msclust.io;

import com.mitaren.general.Utils;
import com.mitaren.msclust.entities.Ion;
import com.mitaren.msclust.entities.Sample;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MsClustInput {

	public static final String INPUT_FORMAT_METALIGN = "metalign";
	public static final int RT_UNIT_AVG_MICROMIN = 2;
	
	public MsClustInputParsed parsePeaksFile(String peaksFileName, String plInputFormat, String imputationMethod, double rangeUpperLimit, int rtDistTolUnit) throws IOException {
		MsClustInputParsed result = new MsClustInputParsed();
		if (INPUT_FORMAT_METALIGN.equals(plInputFormat)) {
			BufferedReader reader = new BufferedReader(new FileReader(peaksFileName));
			try {
				String line = reader.readLine();
				
				String[] headerCols = line.split("\\t"); 
				// Average micro-minute tolerance needs the mean retention time, which each row
				// supplies at index 3 below.
				if (rtDistTolUnit == RT_UNIT_AVG_MICROMIN  &&  !Utils.arrayContains(headerCols, "retentionMean")) {
					throw new RuntimeException("For average micro minutes the column 'retentionMean' should be in the input file (at the 4th position)");
				}
				// Five leading columns when retentionMean is present, otherwise three; a header of
				// 12 cells with retentionMean therefore yields 7 samples.
				int nrPreliminaryCols = 3;
				if ( Utils.arrayContains(headerCols, "retentionMean") ) {
					nrPreliminaryCols = 5;
				}

				result.orderedSamples = initSamples(line, nrPreliminaryCols);
				line = reader.readLine();
				while (line != null) {
					String[] columns = line.split("\\t");
					if (columns.length < (nrPreliminaryCols+1) ) {
						throw new RuntimeException("Not enough data columns found. Check if your file is TAB separated");
					}
					int scanNr          = Integer.parseInt(columns[0]);
					double retentionTime = Double.parseDouble(columns[1]);
					double mass          = Double.parseDouble(columns[2]);
					
					double retentionTimeMean = 0.0;
					if (rtDistTolUnit == RT_UNIT_AVG_MICROMIN) {
						retentionTimeMean = Double.parseDouble(columns[3]); 
					}
					// The ion index equals its position in parsedIons, so indices run from 0 in
					// file order.
					int ionIdx = result.parsedIons.size();
					Ion ion = new Ion(ionIdx, scanNr, retentionTime, mass, retentionTimeMean, result.orderedSamples.length);
					
					for (int i=0 ; i < result.orderedSamples.length ; i++) {
						Ion.SamplePeak samplePeak = new Ion.SamplePeak();
						String intensityString = columns[nrPreliminaryCols + i];
						samplePeak.intensity = Double.parseDouble(intensityString);
						
						if (imputationMethod.equals("metot") ) {
							// A value is flagged when its text has a decimal point but does not
							// end in ".0": "12.5" is flagged, "12.0" and "12" are not.
							samplePeak.generatedValue = !(intensityString.endsWith(".0")) && intensityString.contains("."); 
						} else if (imputationMethod.equals("valueRange") ){
							// Values at or below the limit count as generated; with a limit of
							// 100, 100 is flagged but 100.5 is not.
							samplePeak.generatedValue = (samplePeak.intensity <= rangeUpperLimit); 
						} else {
							samplePeak.generatedValue = false;
						}
						if (samplePeak.generatedValue) { result.nrGeneratedValues++; }
						ion.addSampleInfo(result.orderedSamples[i], samplePeak);
					}

					result.parsedIons.add(ion);
					line = reader.readLine();
				}
				System.out.println("Parsed "+result.parsedIons.size()+" ions with "+result.orderedSamples.length+" intensity columns each");
			} catch (Exception e) {
				throw new RuntimeException("Error while processing MetAlign file. Check if your file complies to the MetAlign output format.", e);
			} finally {
				reader.close();
			}
			// Checked after closing, so a file with only a header line is rejected here.
			if (result.parsedIons.size() == 0) {
				throw new RuntimeException("No data found in the given input file.");
			}
		} else {
			throw new RuntimeException("The input format ["+plInputFormat+"] is not yet supported");
		}
		
		return result;
	}
	
	/**
	 * Sample names are the header cells after the leading columns, in order, so sample i matches
	 * intensity column nrPreliminaryCols + i.
	 */
	private Sample[] initSamples(String line, int nrPreliminaryCols) {
		String[] columns = line.split("\\t");
		int nrOfSamples = columns.length-nrPreliminaryCols;
		Sample[] result = new Sample[nrOfSamples];
		for (int i=0 ; i < nrOfSamples; i++) {
			String sampleName = columns[i+nrPreliminaryCols];
			result[i] = new Sample();
			result[i].setName(sampleName );
		}
		return result;
	}
	
	public static class MsClustInputParsed {
		public int nrGeneratedValues  = 0;
		public List<Ion> parsedIons   = new ArrayList<Ion>();
		public Sample[] orderedSamples = null;
		
		/**
		 * orderedSamples is null until a file is parsed, so this needs a filled result.
		 */
		public int getTotalNrValues() {
			return parsedIons.size() * orderedSamples.length;
		}
	}
}
