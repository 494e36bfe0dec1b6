package com.mitaren.msclust.entities;

/**
 * A sample: one intensity column of the peak list.
 */
public class Sample {
	private String name;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
