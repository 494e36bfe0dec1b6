package com.mitaren.msclust.core;

import com.mitaren.msclust.entities.Ion;
import com.mitaren.msclust.entities.IonCluster;
import com.mitaren.msclust.io.MsClustInput;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the ions (mass peaks) into clusters, one pseudo-spectrum per compound. Ions that elute
 * together and whose intensities follow the same pattern over the samples are similar; the ions
 * with the highest potential (summed similarity) become the centrotypes, and every ion gets a
 * fuzzy membership in the clusters whose centrotype is similar enough.
 */
public class MsClustProcessor {
	private List<Ion> ions;
	private double rtDistTol;
	private int rtDistTolUnit;
	private double corrDistTol;
	private double stopCriterion;
	private double membershipThreshold;
	private List<IonCluster> clusters = new ArrayList<IonCluster>();

	public MsClustProcessor(List<Ion> ions, double rtDistTol, int rtDistTolUnit, double corrDistTol, double stopCriterion, double membershipThreshold) {
		this.ions = ions;
		this.rtDistTol = rtDistTol;
		this.rtDistTolUnit = rtDistTolUnit;
		this.corrDistTol = corrDistTol;
		this.stopCriterion = stopCriterion;
		this.membershipThreshold = membershipThreshold;
	}

	public void run() {
		int nrOfIons = this.ions.size();
		// potential: the summed similarity of an ion to all ions
		double[] potentials = new double[nrOfIons];
		for (int i = 0; i < nrOfIons; i++) {
			potentials[i] += 1;
			for (int j = i + 1; j < nrOfIons; j++) {
				double similarity = getSimilarity(this.ions.get(i), this.ions.get(j));
				potentials[i] += similarity;
				potentials[j] += similarity;
			}
		}
		// centrotypes: the highest potential each time, until it falls below the stop criterion
		double firstPotential = 0;
		while (true) {
			int c = 0;
			for (int i = 1; i < nrOfIons; i++) {
				if (potentials[i] > potentials[c]) {
					c = i;
				}
			}
			double centrePotential = potentials[c];
			if (firstPotential == 0) {
				firstPotential = centrePotential;
			}
			double centrotypeFactor = centrePotential / firstPotential;
			if (centrePotential <= 0 || centrotypeFactor < this.stopCriterion) {
				break;
			}
			Ion centre = this.ions.get(c);
			this.clusters.add(new IonCluster(this.clusters.size(), centre, centrotypeFactor));
			for (int i = 0; i < nrOfIons; i++) {
				potentials[i] -= centrePotential * getSimilarity(this.ions.get(i), centre);
			}
		}
		// memberships: shared out over the clusters whose centrotype is similar enough
		for (Ion ion : this.ions) {
			double[] similarities = new double[this.clusters.size()];
			double total = 0;
			for (int k = 0; k < this.clusters.size(); k++) {
				similarities[k] = getSimilarity(ion, this.clusters.get(k).getFinalCenterIon());
				if (similarities[k] >= this.membershipThreshold) {
					total += similarities[k];
				}
			}
			for (int k = 0; k < this.clusters.size(); k++) {
				if (similarities[k] >= this.membershipThreshold) {
					this.clusters.get(k).addMember(ion, similarities[k] / total);
				}
			}
		}
	}

	// close in retention time and alike in intensity pattern give a similarity near 1
	private double getSimilarity(Ion a, Ion b) {
		if (a == b) {
			return 1;
		}
		double rtDistance;
		if (this.rtDistTolUnit == MsClustInput.RT_UNIT_AVG_MICROMIN) {
			rtDistance = a.getRtMean() - b.getRtMean();
		} else {
			rtDistance = a.getRt() - b.getRt();
		}
		double rtSimilarity = Math.exp(-Math.pow(rtDistance / this.rtDistTol, 2));
		if (rtSimilarity == 0) {
			// too far apart for any correlation to count
			return 0;
		}
		double correlationDistance = 1 - a.getCorrelation(b, null);
		return rtSimilarity * Math.exp(-Math.pow(correlationDistance / this.corrDistTol, 2));
	}

	public List<IonCluster> getClustersWithNrMembersGt(int nrMembers) {
		List<IonCluster> result = new ArrayList<IonCluster>();
		for (IonCluster cluster : this.clusters) {
			if (cluster.getMembers().size() > nrMembers) {
				result.add(cluster);
			}
		}
		return result;
	}
}
