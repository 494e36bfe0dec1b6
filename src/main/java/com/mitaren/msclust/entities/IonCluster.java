package com.mitaren.msclust.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A cluster of ions: one pseudo-spectrum per compound, around its centrotype (the final centre ion).
 */
public class IonCluster {
	private int clusterIdx;
	private Ion finalCenterIon;
	private List<Ion> members = new ArrayList<Ion>();
	private Ion mostRepresentativeMemberIon = null;
	private boolean isSimShared = false;
	private int nrExtraSimSteps = 0;

	public IonCluster(int clusterIdx, Ion finalCenterIon, double centrotypeFactor) {
		this.clusterIdx = clusterIdx;
		this.finalCenterIon = finalCenterIon;
		finalCenterIon.centrotypeFactor = centrotypeFactor;
	}

	// members are added in ion index order
	public void addMember(Ion ion, double membership) {
		this.members.add(ion);
		ion.memberships.put(this, membership);
	}

	public int getClusterIdx() {
		return this.clusterIdx;
	}

	public Ion getFinalCenterIon() {
		return this.finalCenterIon;
	}

	public List<Ion> getMembers() {
		return this.members;
	}

	public Ion getMostRepresentativeMemberIon() {
		return this.mostRepresentativeMemberIon;
	}

	public void setMostRepresentativeMemberIon(Ion mostRepresentativeMemberIon) {
		this.mostRepresentativeMemberIon = mostRepresentativeMemberIon;
	}

	public boolean getIsSimShared() {
		return this.isSimShared;
	}

	public void setIsSimShared(boolean isSimShared) {
		this.isSimShared = isSimShared;
	}

	public int getNrExtraSimSteps() {
		return this.nrExtraSimSteps;
	}

	public void setNrExtraSimSteps(int nrExtraSimSteps) {
		this.nrExtraSimSteps = nrExtraSimSteps;
	}

	// the amount in the sample: intensity x membership, summed over the members with at least the threshold
	public double getMic(int sampleIdx, double membershipThreshold) {
		double mic = 0;
		for (Ion member : this.members) {
			double membership = member.getMembershipValueInCluster(this);
			if (membership >= membershipThreshold) {
				mic += member.getSampleInfo(sampleIdx).intensity * membership;
			}
		}
		return mic;
	}

	public double getHighestMemberAdjustedAverageIntensity() {
		return getHighestMemberAdjustedAverageIntensity(null);
	}

	// the highest average intensity x membership among the members
	public double getHighestMemberAdjustedAverageIntensity(int[] sampleIdxs) {
		double result = 0;
		for (Ion member : this.members) {
			result = Math.max(result, member.getAvgIntensity(sampleIdxs) * member.getMembershipValueInCluster(this));
		}
		return result;
	}

	public double getCorrelationBasePeakAverageIntensity() {
		return getCorrelationBasePeakAverageIntensity(null);
	}

	// the highest average intensity x correlation to the centrotype among the members
	public double getCorrelationBasePeakAverageIntensity(int[] sampleIdxs) {
		double result = 0;
		for (Ion member : this.members) {
			result = Math.max(result, member.getAvgIntensity(sampleIdxs) * member.getCorrelation(this.finalCenterIon, sampleIdxs));
		}
		return result;
	}

	/**
	 * The indexes of at most maxNr samples, highest first by sortType (MIC or CENTROTYPE). When
	 * saturationLimit is set, a sample in which a member with at least micMembershipThreshold
	 * reaches it is left out.
	 */
	public int[] getTopSamples(int maxNr, double saturationLimit, String sortType, double micMembershipThreshold) {
		if (!"MIC".equals(sortType) && !"CENTROTYPE".equals(sortType)) {
			throw new RuntimeException("Sample selection sort type not supported: " + sortType);
		}
		int nrOfSamples = this.finalCenterIon.sampleInfo.size();
		List<Integer> samples = new ArrayList<Integer>();
		List<Double> values = new ArrayList<Double>();
		for (int j = 0; j < nrOfSamples; j++) {
			if (saturationLimit > 0 && isSaturated(j, saturationLimit, micMembershipThreshold)) {
				continue;
			}
			double value;
			if ("MIC".equals(sortType)) {
				value = getMic(j, micMembershipThreshold);
			} else {
				value = this.finalCenterIon.getSampleInfo(j).intensity;
			}
			// insert in place, highest first, so that equal values keep the sample order
			int position = 0;
			while (position < values.size() && values.get(position) >= value) {
				position++;
			}
			samples.add(position, j);
			values.add(position, value);
		}
		int[] result = new int[Math.min(maxNr, samples.size())];
		for (int i = 0; i < result.length; i++) {
			result[i] = samples.get(i);
		}
		return result;
	}

	private boolean isSaturated(int sampleIdx, double saturationLimit, double micMembershipThreshold) {
		for (Ion member : this.members) {
			if (member.getMembershipValueInCluster(this) >= micMembershipThreshold && member.getSampleInfo(sampleIdx).intensity >= saturationLimit) {
				return true;
			}
		}
		return false;
	}
}
