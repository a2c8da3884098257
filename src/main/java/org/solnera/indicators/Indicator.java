/*
 * Declares the single accessor that returns an indicator's Area.
 */
package org.solnera.indicators;

import org.solnera.core.Area;

public interface Indicator {

	public Area getArea();

}
