/*
 * Writes the results of a clustering run to CSV and peak-list text files. The constructor takes
 * the clusters from getClustersWithNrMembersGt(1) and resolves the SIM selection algorithm. It
 * then gives each cluster a most representative member ion, settling ions that several clusters
 * want in repeated rounds. writeSpectraOutput returns a map from each cluster to its spectrum
 * text, and writeCentrotypesAndMicOutput and writeSimOutput read every cluster's spectrum from
 * that map, so it has to be produced first. All writers share the cluster list and the settings
 * that the constructor fixes.
 */
package com.mitaren.msclust.io;

import com.mitaren.general.Constants;
import com.mitaren.general.Utils;
import com.mitaren.msclust.core.MsClustProcessor;
import com.mitaren.msclust.entities.Ion;
import com.mitaren.msclust.entities.IonCluster;
import com.mitaren.msclust.entities.Sample;
import com.mitaren.msclust.tool.AdvancedSettings;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MsClustOutput {
	private String clusteringType;
	private String dataType;
	private AdvancedSettings advancedSettings;
	private List<IonCluster> ionClusters;
	/**
	 * Resolved once in the constructor and reused by the selection rounds and by writeSimOutput.
	 */
	private String simSelectionAlgorithm;
	
	/**
	 * Orders couples by descending intensity and returns 0 on ties, so the stable Collections.sort
	 * keeps equal intensities in their input order.
	 */
	private static class MassAndIntensityCoupleSorter implements Comparator<MassAndIntensityCouple>{

		@Override
		public int compare(MassAndIntensityCouple o1, MassAndIntensityCouple o2) {
			// reverse, sort descending
			if(o1.intensity > o2.intensity){
				return -1;
			}
			else if(o1.intensity < o2.intensity){
				return 1;
			}
			return 0;
		}		
	}

	/**
	 * The fields must be assigned in this order, because getSimSelectionAlgorithm reads dataType
	 * and advancedSettings, and the selection step works on ionClusters.
	 */
	public MsClustOutput(String clusteringType, String dataType, AdvancedSettings advancedSettings, MsClustProcessor msClustProcessor){
		this.clusteringType = clusteringType;
		this.dataType = dataType;
		this.advancedSettings = advancedSettings;
		this.ionClusters = msClustProcessor.getClustersWithNrMembersGt(1);
		this.simSelectionAlgorithm = getSimSelectionAlgorithm();
		findAndSetMostRepresentativeIons(this.ionClusters, this.simSelectionAlgorithm);
	}
	
	/**
	 * Writes two files that share one header and the same leading columns. The first file lists
	 * the centre ion's intensity for each sample. The second lists each sample's MIC value and
	 * takes its max sample and max value from those MIC values.
	 */
	public void writeCentrotypesAndMicOutput(Sample[] orderedSamples, String outputFile, String outputFileMic, Map<IonCluster, String> spectraMap) throws IOException{
		String line = "clusterId,centrotype,cent.factor,nr of peaks in cluster,scan,retention,retentionMean,mass,max sample name,max value";
		line += getSamplesHeaders(orderedSamples);
		line += ",mass list,(relative)intensity list";
		// The main writer is opened before the try block, so if opening the MIC writer throws, the
		// finally block still closes the main writer.
		FileWriter writer = new FileWriter(outputFile);
		FileWriter writerMic = null;
		try{
			writerMic = new FileWriter(outputFileMic);
			writer.write(line+"\n");
			writerMic.write(line+"\n");
			for(int i=0; i<this.ionClusters.size(); i++){
				IonCluster ionCluster = this.ionClusters.get(i);
				Ion centerIon = ionCluster.getFinalCenterIon();
				int nrOfPeaks = ionCluster.getMembers().size();
				String rtOut = getRtInMsClust1Format(centerIon.getRt());
				// Rounds the factor to six decimals, for example 0.12345678 becomes 123456.78,
				// which rounds to 123457 and gives 0.123457.
				double ctfact = Math.round(centerIon.getCentrotypeFactor()*1000000)/1000000.0;
				line = (ionCluster.getClusterIdx()+1)+","+(centerIon.ionIdx+1)+","+ctfact+","+nrOfPeaks+","+
						centerIon.getScanNr()+","+rtOut+","+getRtInMsClust1Format(centerIon.getRtMean())+","+centerIon.getMz();
				String lineMic = line;
				String quant = ">>";
				String quantMic = ">>";
				// The maxima start at 0, so if no sample value is positive, the row gets an empty
				// sample name and a max of 0.
				double max_Mic_Intensity = 0;
				String max_Mic_Sample = "";
				double maxIntensity = 0;
				String maxSample = "";
				for(int j=0; j < orderedSamples.length; j++){
					// Save the Mic value
					double mic;
					// Without advanced settings, the MIC is computed with a membership threshold
					// of 0.0.
					if( this.advancedSettings != null ) {
						mic = ionCluster.getMic(j, advancedSettings.getMicMembershipThreshold());
					} else {
						mic = ionCluster.getMic(j, 0.0);
					}
					quantMic += ","+mic;

					if( mic > max_Mic_Intensity ) {
						max_Mic_Intensity = mic;
						max_Mic_Sample = orderedSamples[j].getName();
					}
					
					// Save the average intensity value
					quant += ","+centerIon.getSampleInfo(j).intensity;
					if(centerIon.getSampleInfo(j).intensity > maxIntensity){
						maxIntensity = centerIon.getSampleInfo(j).intensity;
						maxSample = orderedSamples[j].getName();
					}
				}
				quant += ",<<";
				quantMic += ",<<";
				// The spectrum text comes from writeSpectraOutput and is parsed again here into
				// the sorted mass and relative-intensity columns.
				String massListAndRelativeIntensList = getMassListAndRelativeIntensList(spectraMap.get(ionCluster));
				line += "," + maxSample +","+maxIntensity+","+quant+","+massListAndRelativeIntensList;
				lineMic += "," + max_Mic_Sample + "," + max_Mic_Intensity + "," + quantMic + "," + massListAndRelativeIntensList;
				writer.write(line+"\n");
				writerMic.write(lineMic + "\n");
			}
		}finally{
			writer.close();
			if (writerMic != null) {
				writerMic.close();
			}
		}
	}

	/**
	 * Writes one row per cluster that describes its most representative member ion instead of its
	 * centre ion. The row includes that ion's membership, whether the ion is shared, and its
	 * ranking.
	 */
	public void writeSimOutput(Sample[] orderedSamples, String outputFile, Map<IonCluster, String> spectraMap) throws IOException{
		String headerLine = "clusterId,centrotype,cent.factor,nr of peaks in cluster," +
								"chosen peak#,scan,retention,retentionMean,mass,membership," +
								"simIsShared,sim ranking of peak,"+
								"max sample name,max value";
		headerLine += getSamplesHeaders(orderedSamples);
		headerLine += ",mass list,(relative)intensity list";
		FileWriter writer = new FileWriter(outputFile);
		try{
			writer.write(headerLine+"\n");
			for(int i=0; i<this.ionClusters.size(); i++){
				IonCluster ionCluster = this.ionClusters.get(i);
				Ion centerIon = ionCluster.getFinalCenterIon();
				int nrOfPeaks = ionCluster.getMembers().size();
				double ctfact = Math.round(centerIon.getCentrotypeFactor()*1000000)/1000000.0;
				String line;
				// A cluster with members gets the full row; a cluster with no members gets a
				// shorter row without a cluster id.
				if(nrOfPeaks > 0){
					line = (ionCluster.getClusterIdx()+1)+","+(centerIon.ionIdx+1)+","+ctfact+","+nrOfPeaks;
					Ion mostRepresentativeMemberIon = ionCluster.getMostRepresentativeMemberIon();
					if(mostRepresentativeMemberIon != null){
						double maxIntensity = 0;
						String maxSample = "";
						String quant = "";
						String rtOut = getRtInMsClust1Format(mostRepresentativeMemberIon.getRt());
						double membershipInCluster = mostRepresentativeMemberIon.getMembershipValueInCluster(ionCluster);
						String membershipInClusterString = ""+Math.round(membershipInCluster*1000000)/1000000.0;
						line +=	"," + (mostRepresentativeMemberIon.ionIdx+1) +","+
								mostRepresentativeMemberIon.getScanNr()+","+
								rtOut+","+getRtInMsClust1Format(mostRepresentativeMemberIon.getRtMean())+","+
								mostRepresentativeMemberIon.getMz()+","+ membershipInClusterString; 
						// The ranking is the number of conflict rounds the cluster lost plus one,
						// so 1 means the cluster got its first-choice ion.
						line += "," + ionCluster.getIsSimShared() + "," + (ionCluster.getNrExtraSimSteps()+1);
						quant = ">>";
						for(int j=0; j < orderedSamples.length; j++){
							double sampleIntensity = 0;
							// Under shared SIM, an ion marked as shared contributes only its
							// membership-weighted share, for example intensity 1000 at membership
							// 0.8 gives 800. Under unique SIM, the raw intensity is used.
							if(Constants.ALGORITHM_SHARED_SIM.equalsIgnoreCase(this.simSelectionAlgorithm)){
								if(ionCluster.getIsSimShared()){
									sampleIntensity = mostRepresentativeMemberIon.getSampleInfo(j).intensity * membershipInCluster;
								} else {
									sampleIntensity = mostRepresentativeMemberIon.getSampleInfo(j).intensity;
								}
							} else if(Constants.ALGORITHM_UNIQUE_SIM.equalsIgnoreCase(this.simSelectionAlgorithm)){
								sampleIntensity = mostRepresentativeMemberIon.getSampleInfo(j).intensity;
							} else {
								throw new RuntimeException("Error: expected simSelectionAlgorithm to be set correctly");
							}
							quant += ","+ sampleIntensity;
							if(sampleIntensity > maxIntensity){
								maxIntensity = sampleIntensity;
								maxSample = orderedSamples[j].getName();
							}
						}
						quant += ",<<";
						line += "," + maxSample +","+maxIntensity+","+quant;
					} else {
						line = Utils.addEmptyColumns(headerLine, line, ",", 2);
					}
					line += ","+getMassListAndRelativeIntensList(spectraMap.get(ionCluster));
					writer.write(line+"\n");
				} else {
					// If ionCluster is empty
					line = (centerIon.ionIdx+1)+","+ctfact+","+nrOfPeaks;
					line = line + "\n";
					writer.write(line);
				}
			}
		}finally{
			writer.close();
		}
	}

	/**
	 * Parses text such as "73.0 999.0; 45.5 120.456; " into mass and intensity pairs and sorts
	 * them by intensity, highest first. It then returns "73;45.5;,999.0;120.46;", with the masses
	 * and the intensities rounded to two decimals. Each piece between semicolons must hold a mass
	 * and a numeric intensity separated by whitespace. Text without a ';' throws.
	 */
	public static String getMassListAndRelativeIntensList(String spectrum){
		String massList = "";
		String intensityList = "";
		if(spectrum.length() > 0 && spectrum.contains(";")){
			// String.split drops the trailing empty piece that the final "; " would otherwise
			// leave after trimming.
			String [] massIntensityCouples = spectrum.trim().split(";");
			List<MassAndIntensityCouple> coupleObjectsList = new ArrayList<MassAndIntensityCouple>();
			for(String  massIntensityCouple: massIntensityCouples){
				massIntensityCouple = massIntensityCouple.trim();
				massIntensityCouple = massIntensityCouple.replaceAll(";", "");
				String[] splitCouple = massIntensityCouple.split("\\s");
				String mass = splitCouple[0];
				double intensity = Double.parseDouble(splitCouple[1]);
				MassAndIntensityCouple couple = new MassAndIntensityCouple(mass, intensity);
				coupleObjectsList.add(couple);
			}
			Collections.sort(coupleObjectsList, new MassAndIntensityCoupleSorter());
			for(MassAndIntensityCouple couple: coupleObjectsList){
				String mass = couple.mass;
				// Whole masses lose their ".0", so "100.0" is written as "100".
				if(couple.mass.endsWith(".0")){
					mass = couple.mass.replace(".0", "");
				}
				String roundedIntensity = round(couple.intensity, 2)+"";
				massList += mass + ";";
				intensityList += roundedIntensity + ";";
			}
			return massList+","+intensityList;
		} else {
			throw new RuntimeException("Error: empty spectrum not expected");
		}
	}
	
	private static class MassAndIntensityCouple{
		String mass;
		double intensity;
		public MassAndIntensityCouple(String mass, double intensity) {
			super();
			this.mass = mass;
			this.intensity = intensity;
		}
	}

	/**
	 * Scales, rounds with Math.round and scales back, for example round(120.456, 2) gives 12045.6,
	 * then 12046, then 120.46.
	 */
	public static double round(double valueToRound, int numberOfDecimalPlaces)
	{
	    double multipicationFactor = Math.pow(10, numberOfDecimalPlaces);
	    double interestedInZeroDPs = valueToRound * multipicationFactor;
	    return Math.round(interestedInZeroDPs) / multipicationFactor;
	}
	
	/**
	 * An explicit setting wins. Otherwise GCMS data defaults to shared SIM and any other data type
	 * defaults to unique SIM. With no settings, dataType must be non-null.
	 */
	private String getSimSelectionAlgorithm(){
		String simSelectionAlgorithm = "";
		if(this.advancedSettings != null){
			simSelectionAlgorithm = this.advancedSettings.getSimSelectionAlgorithm();
		}
		if(simSelectionAlgorithm.length() == 0){
			if(this.dataType.equalsIgnoreCase(Constants.GCMS)){
				simSelectionAlgorithm = Constants.ALGORITHM_SHARED_SIM;
			} else {
				simSelectionAlgorithm = Constants.ALGORITHM_UNIQUE_SIM;
			}
		}
		return simSelectionAlgorithm;
	}
	
	/**
	 * Repeats selection only for clusters that lost a unique-SIM conflict. The loop ends because
	 * every round marks its chosen ions as already selected and later rounds skip them. A cluster
	 * with no eligible ion left gets no candidate and drops out. Shared SIM returns an empty list
	 * after the first round.
	 */
	private void findAndSetMostRepresentativeIons(List<IonCluster> ionClusters, String simSelectionAlgorithm){
		List<IonCluster> remainingClustersWithoutMostRepresentative = setMostRepresentativeIonsAndResolveConflicts(ionClusters, simSelectionAlgorithm);
		while(remainingClustersWithoutMostRepresentative.size() > 0){
			remainingClustersWithoutMostRepresentative = setMostRepresentativeIonsAndResolveConflicts(remainingClustersWithoutMostRepresentative, simSelectionAlgorithm);
		}
	}
	
	/**
	 * Groups clusters by the best candidate ion that each one proposes, then assigns each ion
	 * according to the algorithm. It returns the clusters that still lack an ion.
	 */
	private List<IonCluster> setMostRepresentativeIonsAndResolveConflicts(List<IonCluster> ionClusters, String simSelectionAlgorithm){
		Map<Ion, List<IonCluster>> ionToClusterMap = new HashMap<Ion, List<IonCluster>>();
		for(int i=0; i<ionClusters.size(); i++){
			IonCluster ionCluster = ionClusters.get(i);
			Ion mostRepresentativeMemberIon = getMostRepresentativeMemberIonForCluster(ionCluster, true);
			if(mostRepresentativeMemberIon != null){
				List<IonCluster> listOfClusters = ionToClusterMap.get(mostRepresentativeMemberIon);
				if(listOfClusters == null){
					listOfClusters = new ArrayList<IonCluster>();
					ionToClusterMap.put(mostRepresentativeMemberIon, listOfClusters);
				}
				listOfClusters.add(ionCluster);
			}
		}
		List<IonCluster> remainingIonClusters = new ArrayList<IonCluster>();
		// Each ion's group is handled on its own, so the HashMap's iteration order does not change
		// which clusters win.
		Iterator<Ion> simIonIterator = ionToClusterMap.keySet().iterator();
		while(simIonIterator.hasNext()){
			Ion simIon = simIonIterator.next();
			List<IonCluster> listOfClusters = ionToClusterMap.get(simIon);
			// Shared SIM gives the ion to every cluster that chose it. The shared flag depends on
			// how many clusters the ion has memberships in, not on how many chose it.
			if(Constants.ALGORITHM_SHARED_SIM.equalsIgnoreCase(simSelectionAlgorithm)){
				for(IonCluster ionCluster: listOfClusters){
					ionCluster.setMostRepresentativeMemberIon(simIon);
					if(simIon.getMembershipsList().size() > 1){
						ionCluster.setIsSimShared(true);
					}
				}
			} else if(Constants.ALGORITHM_UNIQUE_SIM.equalsIgnoreCase(simSelectionAlgorithm)){
				// Assign sim simIon to cluster in which it has the highest membership value
				IonCluster selectedCluster = null;
				double highestMembership = 0;
				// The cluster with the strictly highest membership wins, and on a tie the earlier
				// cluster in the list wins. Every contender's extra-step count is raised here.
				for(IonCluster ionCluster: listOfClusters){
					if(simIon.getMembershipValueInCluster(ionCluster) > highestMembership){
						highestMembership = simIon.getMembershipValueInCluster(ionCluster);
						selectedCluster = ionCluster;
					}
					ionCluster.setNrExtraSimSteps(1+ionCluster.getNrExtraSimSteps());
				}
				selectedCluster.setMostRepresentativeMemberIon(simIon);
				// Undoes the increment for the winner, so only the losers carry an extra step into
				// the next round.
				selectedCluster.setNrExtraSimSteps(selectedCluster.getNrExtraSimSteps() - 1);
				listOfClusters.remove(selectedCluster);
				remainingIonClusters.addAll(listOfClusters);
			} else {
				throw new RuntimeException("SIM selection algorithm not supported: "+simSelectionAlgorithm);
			}
			// Marking the ion keeps it from being proposed again in later rounds.
			simIon.setIsAlreadySelectedAsMostRepresentative(true);
		}
		return remainingIonClusters;
	}

	/**
	 * Picks the member with the largest average intensity times membership. For example, 500 at
	 * 0.9 gives 450 and beats 600 at 0.5, which gives 300. Members on the mass filter list, or
	 * beyond any active membership, absence or saturation threshold, are skipped. A filter is
	 * active only when its threshold is above 0. Returns null when no member scores above 0.
	 */
	public Ion getMostRepresentativeMemberIonForCluster(IonCluster ionCluster, boolean skipAlreadySelectedInPreviousRound){
		double peakMax = 0;
		List<Ion> members = ionCluster.getMembers();
		Ion result = null;
		for(int i = 0; i<members.size(); i++){
			Ion memberIon = members.get(i);
			if( advancedSettings != null &&
					((advancedSettings.getSimMassFilterList() != null &&
						Utils.arrayContains(advancedSettings.getSimMassFilterList(), memberIon.getMz())) ||
					(advancedSettings.getSimMembershipThreshold() > 0 &&
						memberIon.getMembershipValueInCluster(ionCluster) < advancedSettings.getSimMembershipThreshold()) ||
					(advancedSettings.getSimAbsenseThreshold() > 0 &&
						memberIon.getOverallAbsencePerc(false) > advancedSettings.getSimAbsenseThreshold()) ||
					(advancedSettings.getSimSaturationThreshold() > 0 &&
						advancedSettings.getSaturationLimit() > 0 &&
						memberIon.getOverallSaturationPerc(false, advancedSettings.getSaturationLimit()) > advancedSettings.getSimSaturationThreshold()))){
				continue;
			}
			if(skipAlreadySelectedInPreviousRound && memberIon.getIsAlreadySelectedAsMostRepresentative()){
				continue;
			}
			double adjustedMean = memberIon.getAvgIntensity()*memberIon.getMembershipValueInCluster(ionCluster);
			if(adjustedMean > peakMax){
				result = members.get(i);
				peakMax = adjustedMean;
			}
		}
		return result;
	}

	/**
	 * Writes one block per non-empty cluster with "Name:", "DB#:" and "Num Peaks:" lines followed
	 * by mass and intensity pairs. It returns each cluster's pairs as one unbroken string for the
	 * CSV writers.
	 */
	public Map<IonCluster, String> writeSpectraOutput(String outputFile) throws IOException{
		FileWriter writer = new FileWriter(outputFile);
		Map<IonCluster, String> ionClusterSpectraMap = new HashMap<IonCluster, String>();
		try{
			for(int i=0; i<this.ionClusters.size(); i++){
				IonCluster ionCluster = this.ionClusters.get(i);
				Ion centerIon = ionCluster.getFinalCenterIon();
				int nrOfPeaks = ionCluster.getMembers().size();
				if(nrOfPeaks > 0){
					String rtOut = getRtInMsClust1Format(centerIon.getRt());
					double ctfact = Math.round(centerIon.getCentrotypeFactor()*1000000)/1000000.0;
					String nameFirstPart = (ionCluster.getClusterIdx()+1)+"";
					// The "original" clustering type names the block after the centre ion's number
					// instead of the cluster's number.
					if(this.clusteringType.equals("original")){
						nameFirstPart = (centerIon.ionIdx+1)+"";
					}
					writer.write(
							"Name: "+ nameFirstPart + "-"+
							ctfact +"-"+
							centerIon.getScanNr()+"-"+rtOut+"-"+
							nrOfPeaks+"\n"
					);
					writer.write("DB#: "+(ionCluster.getClusterIdx()+1)+"\n");
					writer.write("Num Peaks: "+nrOfPeaks+"\n");
					String peakIntensityCorrectionAlgorithm;
					if(advancedSettings != null){
						peakIntensityCorrectionAlgorithm = advancedSettings.getPeakIntensityCorrectionAlgorithm();
					} else {
						peakIntensityCorrectionAlgorithm = Constants.ALGORITHM_PEAK_CORR_MEMBERSHIP_BASED;
					}
					int[] representativeSamples = null;
					double peakMax;
					// With sample selection on, both the normalising maximum and every member's
					// average are computed over the same top 40 samples.
					if(this.advancedSettings != null && this.advancedSettings.isDoSampleSelection()){
						representativeSamples = ionCluster.getTopSamples(40, advancedSettings.getSaturationLimit(), advancedSettings.getSampleSelectionSortType(), advancedSettings.getMicMembershipThreshold());
						if(Constants.ALGORITHM_PEAK_CORR_MEMBERSHIP_BASED.equalsIgnoreCase(peakIntensityCorrectionAlgorithm)){
							peakMax = ionCluster.getHighestMemberAdjustedAverageIntensity(representativeSamples);
						} else {
							peakMax = ionCluster.getCorrelationBasePeakAverageIntensity(representativeSamples);
						}
					} else {
						if(Constants.ALGORITHM_PEAK_CORR_MEMBERSHIP_BASED.equalsIgnoreCase(peakIntensityCorrectionAlgorithm)){
							peakMax = ionCluster.getHighestMemberAdjustedAverageIntensity();
						} else {
							peakMax = ionCluster.getCorrelationBasePeakAverageIntensity();
						}
					}
					// Line wrapping: the first line holds 22 pairs and each later line holds 20.
					int nrValuesPerLine = 22;
					int nrItems = 0;
					String spectrumAsString = "";
					for(int k=0; k<nrOfPeaks; k++){
						nrItems++;
						Ion memberK = ionCluster.getMembers().get(k);
						if(this.advancedSettings != null && this.advancedSettings.isDoSampleSelection()){
							double peakIntensity;
							if(Constants.ALGORITHM_PEAK_CORR_MEMBERSHIP_BASED.equalsIgnoreCase(peakIntensityCorrectionAlgorithm)){
								// Scales intensity to 999 relative to peakMax and weights it by
								// membership. For example, an average of 2000 with peakMax 4000
								// and membership 0.5 gives 249.75.
								peakIntensity = memberK.getAvgIntensity(representativeSamples)*999/peakMax * memberK.getMembershipValueInCluster(ionCluster);
							} else {
								peakIntensity = memberK.getAvgIntensity(representativeSamples)*999/peakMax * memberK.getCorrelationToClusterCentrotype(ionCluster, representativeSamples);
							}
							String newPeak = memberK.getMz()+" "+peakIntensity+"; ";
							writer.write(newPeak);
							// Keeps the same pairs without line breaks, in the form
							// getMassListAndRelativeIntensList parses.
							spectrumAsString += newPeak;
						} else {
							double peakIntensity;
							if(Constants.ALGORITHM_PEAK_CORR_MEMBERSHIP_BASED.equalsIgnoreCase(peakIntensityCorrectionAlgorithm)){
								peakIntensity = memberK.getAvgIntensity()*999/peakMax * memberK.getMembershipValueInCluster(ionCluster);
							} else {
								peakIntensity = memberK.getAvgIntensity()*999/peakMax * memberK.getCorrelationToClusterCentrotype(ionCluster);
							}
							String newPeak = memberK.getMz()+" "+peakIntensity+"; ";
							writer.write(newPeak);
							spectrumAsString += newPeak;
						}
						if((nrItems % nrValuesPerLine) == 0){
							writer.write("\n");
							nrItems = 0;
							nrValuesPerLine = 20;
						}
					}
					writer.write("\n\n");
					// Clusters with no members get no entry in the map.
					ionClusterSpectraMap.put(ionCluster, spectrumAsString);
				}
			}
		}finally{
			writer.close();
		}
		return ionClusterSpectraMap;
	}

	/**
	 * Writes one row per ion with its number, scan, retention and mass, followed by a cluster id,
	 * centre ion number and membership triple for each cluster in the order
	 * getMembershipsListSorted gives.
	 */
	public void writeClassificationOutput(List<Ion> ions, String outputFile) throws IOException{
		FileWriter writer = new FileWriter(outputFile);
		try{
			String header = "peak#,scan,ret.time,mass," +
							"clusterId,centrotype,membership," +
							"clusterId,centrotype,membership," +
							"clusterId,centrotype,membership,...";
			writer.write(header+"\n");
			for(int i=0; i<ions.size(); i++){
				Ion ion = ions.get(i);
				int peakNr = ion.ionIdx+1;
				writer.write(peakNr+","+
							 ion.getScanNr()+","+
							 getRtInMsClust1Format(ion.getRt())+","+ion.getMz());
				List<IonCluster> membershipEntries = ion.getMembershipsListSorted();
				for(int j=0; j<membershipEntries.size(); j++){
					int clusterNr = membershipEntries.get(j).getClusterIdx() + 1;
					int centerIonNr = membershipEntries.get(j).getFinalCenterIon().ionIdx + 1;
					writer.write(","+clusterNr+","+centerIonNr+","+ion.getMembershipValueInCluster(membershipEntries.get(j)));
				}
				writer.write("\n");
			}
		}finally{
			writer.close();
		}
	}

	/**
	 * Writes a whole non-negative retention without decimals, so 12.0 becomes "12", while 12.5
	 * stays "12.5".
	 */
	private String getRtInMsClust1Format(double rt){
		String rtOut = ""+(int)rt;
		if(rt-(int)rt > 0){
			rtOut = ""+rt;
		}
		return rtOut;
	}

	/**
	 * Produces ",QUANT_START,name1,name2,QUANT_END", which lines up with the ">>" and "<<" markers
	 * around each row's per-sample values.
	 */
	private String getSamplesHeaders(Sample[] samples){
		String result = ",QUANT_START";
		for(int i=0; i<samples.length; i++){
			result += ","+samples[i].getName();
		}
		result += ",QUANT_END";
		return result;
	}
}
