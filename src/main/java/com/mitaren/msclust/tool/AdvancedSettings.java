/*
 * Reads the optional output settings from a single values line, looking each one up by its column
 * name in the settings reader's header. getValue falls back to the given default when the column
 * is absent, empty or None, and getDouble parses on top of it, so in those cases each field keeps
 * its initializer. The constructor fills the fields once, in turn, and the getters only return
 * them.
 */
package com.mitaren.msclust.tool;

import com.mitaren.general.Constants;
import com.mitaren.general.CsvReader;

/**
 * The optional settings of the outputs. A setting whose column is missing, empty or None keeps
 * its default.
 */
public class AdvancedSettings {
	private String simSelectionAlgorithm = "";
	private double[] simMassFilterList = null;
	private double simMembershipThreshold = 0;
	private double simAbsenseThreshold = 0; // percent
	private double simSaturationThreshold = 0; // percent
	private double saturationLimit = 0; // an intensity
	private double micMembershipThreshold = 0;
	private String peakIntensityCorrectionAlgorithm = Constants.ALGORITHM_PEAK_CORR_MEMBERSHIP_BASED;
	private boolean doSampleSelection = false;
	private String sampleSelectionSortType = "MIC";

	/**
	 * Reads the settings by name from the values line of the settings file.
	 */
	public AdvancedSettings(CsvReader settings, String valuesLine) {
		this.simSelectionAlgorithm = getValue(settings, valuesLine, "simSelectionAlgorithm", this.simSelectionAlgorithm);
		// Asked with a null default so that absence can be told apart, in which case the list
		// stays null. Otherwise the value is split on semicolons and each part is trimmed and
		// parsed, so "60; 70" gives {60.0, 70.0}, and a part that is not a number throws
		// NumberFormatException.
		String value = getValue(settings, valuesLine, "simMassFilterList", null);
		if (value != null) {
			String[] masses = value.split(";");
			this.simMassFilterList = new double[masses.length];
			for (int i = 0; i < masses.length; i++) {
				this.simMassFilterList[i] = Double.parseDouble(masses[i].trim());
			}
		}
		this.simMembershipThreshold = getDouble(settings, valuesLine, "simMembershipThreshold", this.simMembershipThreshold);
		this.simAbsenseThreshold = getDouble(settings, valuesLine, "simAbsenseThreshold", this.simAbsenseThreshold);
		this.simSaturationThreshold = getDouble(settings, valuesLine, "simSaturationThreshold", this.simSaturationThreshold);
		this.saturationLimit = getDouble(settings, valuesLine, "saturationLimit", this.saturationLimit);
		this.micMembershipThreshold = getDouble(settings, valuesLine, "micMembershipThreshold", this.micMembershipThreshold);
		this.peakIntensityCorrectionAlgorithm = getValue(settings, valuesLine, "peakIntensityCorrectionAlgorithm", this.peakIntensityCorrectionAlgorithm);
		// Only a value equal to Constants.YES turns selection on; an absent, empty or None column,
		// or any other text, leaves it false.
		this.doSampleSelection = Constants.YES.equals(getValue(settings, valuesLine, "doSampleSelection", null));
		this.sampleSelectionSortType = getValue(settings, valuesLine, "sampleSelectionSortType", this.sampleSelectionSortType);
	}

	// defaultValue when the column is missing, empty or None
	private String getValue(CsvReader settings, String valuesLine, String name, String defaultValue) {
		// A negative position means the header has no such column.
		int position = settings.getFieldPosition(name, 1, true);
		if (position < 0) {
			return defaultValue;
		}
		String value = settings.getFieldValue(valuesLine, position);
		// An empty cell and the None placeholder both count as unset.
		if (value.length() == 0 || Constants.GALAXY_NONE.equals(value)) {
			return defaultValue;
		}
		return value;
	}

	private double getDouble(CsvReader settings, String valuesLine, String name, double defaultValue) {
		// Every unset case comes back as null and keeps the default, but a set value that is not a
		// number throws NumberFormatException instead of falling back.
		String value = getValue(settings, valuesLine, name, null);
		if (value == null) {
			return defaultValue;
		}
		return Double.parseDouble(value);
	}

	public String getSimSelectionAlgorithm() {
		return this.simSelectionAlgorithm;
	}

	public double[] getSimMassFilterList() {
		return this.simMassFilterList;
	}

	public double getSimMembershipThreshold() {
		return this.simMembershipThreshold;
	}

	public double getSimAbsenseThreshold() {
		return this.simAbsenseThreshold;
	}

	public double getSimSaturationThreshold() {
		return this.simSaturationThreshold;
	}

	public double getSaturationLimit() {
		return this.saturationLimit;
	}

	public double getMicMembershipThreshold() {
		return this.micMembershipThreshold;
	}

	public String getPeakIntensityCorrectionAlgorithm() {
		return this.peakIntensityCorrectionAlgorithm;
	}

	public boolean isDoSampleSelection() {
		return this.doSampleSelection;
	}

	public String getSampleSelectionSortType() {
		return this.sampleSelectionSortType;
	}
}
