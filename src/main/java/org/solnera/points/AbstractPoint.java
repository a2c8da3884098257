package org.solnera.points;

/**
 * One x position of a series. The ID carries whatever the caller attaches (a bar's Date, a
 * volume bar's close - open).
 */
public abstract class AbstractPoint {

	private Object fID;

	public Object getID() {
		return fID;
	}

	public void setID(Object id) {
		fID = id;
	}

	/** Value number index of this point (an indicator's source value). */
	public abstract double getValueAt(int index);

	public abstract double getHighest();

	public abstract double getLowest();
}
