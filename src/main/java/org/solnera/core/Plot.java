package org.solnera.core;

/** The inner part of an area where the series are drawn (inside its axes). */
public class Plot {

	private final Appearance fAppearance = new Appearance();

	public Appearance getAppearance() {
		return fAppearance;
	}
}
