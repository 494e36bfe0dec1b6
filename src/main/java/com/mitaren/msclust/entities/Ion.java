package com.mitaren.msclust.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One mass peak (one row of the peak list) and its intensity in every sample.
 */
public class Ion {
	public int ionIdx;
	private int scanNr;
	private double rt;
	private double mz;
	private double rtMean;
	List<SamplePeak> sampleInfo;
	// the clusters this ion is a member of, in the order they were added, with its membership
	Map<IonCluster, Double> memberships = new LinkedHashMap<IonCluster, Double>();
	double centrotypeFactor = 0;
	private boolean isAlreadySelectedAsMostRepresentative = false;

	public static class SamplePeak {
		public double intensity;
		public boolean generatedValue; // filled in by the imputation: the peak is absent from the sample
	}

	public Ion(int ionIdx, int scanNr, double rt, double mz, double rtMean, int nrOfSamples) {
		this.ionIdx = ionIdx;
		this.scanNr = scanNr;
		this.rt = rt;
		this.mz = mz;
		this.rtMean = rtMean;
		this.sampleInfo = new ArrayList<SamplePeak>(nrOfSamples);
	}

	public int getScanNr() {
		return this.scanNr;
	}

	public double getRt() {
		return this.rt;
	}

	public double getRtMean() {
		return this.rtMean;
	}

	public double getMz() {
		return this.mz;
	}

	// called in sample order
	public void addSampleInfo(Sample sample, SamplePeak samplePeak) {
		this.sampleInfo.add(samplePeak);
	}

	public SamplePeak getSampleInfo(int sampleIdx) {
		return this.sampleInfo.get(sampleIdx);
	}

	public double getAvgIntensity() {
		return getAvgIntensity(null);
	}

	public double getAvgIntensity(int[] sampleIdxs) {
		return getMean(getIntensities(sampleIdxs));
	}

	private static double getMean(double[] values) {
		double sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += values[i];
		}
		return sum / values.length;
	}

	public double getOverallAbsencePerc(boolean asFraction) {
		int nrAbsent = 0;
		for (SamplePeak samplePeak : this.sampleInfo) {
			if (samplePeak.generatedValue) {
				nrAbsent++;
			}
		}
		return getShare(nrAbsent, asFraction);
	}

	public double getOverallSaturationPerc(boolean asFraction, double saturationLimit) {
		int nrSaturated = 0;
		for (SamplePeak samplePeak : this.sampleInfo) {
			if (samplePeak.intensity >= saturationLimit) {
				nrSaturated++;
			}
		}
		return getShare(nrSaturated, asFraction);
	}

	private double getShare(int count, boolean asFraction) {
		double fraction = (double) count / this.sampleInfo.size();
		return asFraction ? fraction : fraction * 100;
	}

	public double getMembershipValueInCluster(IonCluster ionCluster) {
		Double membership = this.memberships.get(ionCluster);
		return membership == null ? 0 : membership;
	}

	public List<IonCluster> getMembershipsList() {
		return new ArrayList<IonCluster>(this.memberships.keySet());
	}

	// highest membership first; on a tie the lower cluster index first
	public List<IonCluster> getMembershipsListSorted() {
		List<IonCluster> result = getMembershipsList();
		Collections.sort(result, new Comparator<IonCluster>() {
			@Override
			public int compare(IonCluster o1, IonCluster o2) {
				int result = Double.compare(getMembershipValueInCluster(o2), getMembershipValueInCluster(o1));
				return result != 0 ? result : o1.getClusterIdx() - o2.getClusterIdx();
			}
		});
		return result;
	}

	// the factor this ion was chosen with as a centrotype; 0 for any other ion
	public double getCentrotypeFactor() {
		return this.centrotypeFactor;
	}

	public double getCorrelationToClusterCentrotype(IonCluster ionCluster) {
		return getCorrelation(ionCluster.getFinalCenterIon(), null);
	}

	public double getCorrelationToClusterCentrotype(IonCluster ionCluster, int[] sampleIdxs) {
		return getCorrelation(ionCluster.getFinalCenterIon(), sampleIdxs);
	}

	/**
	 * The Pearson correlation of the intensities of this ion and the other one, over the given
	 * samples or over all of them when sampleIdxs is null; 0 when either has no variance.
	 */
	public double getCorrelation(Ion other, int[] sampleIdxs) {
		double[] x = getIntensities(sampleIdxs);
		double[] y = other.getIntensities(sampleIdxs);
		double meanX = getMean(x);
		double meanY = getMean(y);
		double sumXY = 0;
		double sumXX = 0;
		double sumYY = 0;
		for (int i = 0; i < x.length; i++) {
			sumXY += (x[i] - meanX) * (y[i] - meanY);
			sumXX += (x[i] - meanX) * (x[i] - meanX);
			sumYY += (y[i] - meanY) * (y[i] - meanY);
		}
		if (sumXX == 0 || sumYY == 0) {
			return 0;
		}
		return sumXY / Math.sqrt(sumXX * sumYY);
	}

	private double[] getIntensities(int[] sampleIdxs) {
		int nrValues = sampleIdxs == null ? this.sampleInfo.size() : sampleIdxs.length;
		double[] result = new double[nrValues];
		for (int i = 0; i < nrValues; i++) {
			result[i] = this.sampleInfo.get(sampleIdxs == null ? i : sampleIdxs[i]).intensity;
		}
		return result;
	}

	public boolean getIsAlreadySelectedAsMostRepresentative() {
		return this.isAlreadySelectedAsMostRepresentative;
	}

	public void setIsAlreadySelectedAsMostRepresentative(boolean isAlreadySelectedAsMostRepresentative) {
		this.isAlreadySelectedAsMostRepresentative = isAlreadySelectedAsMostRepresentative;
	}
}
