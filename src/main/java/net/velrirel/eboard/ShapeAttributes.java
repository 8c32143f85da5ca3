/*
 * Plain holder for a shape's kind, color index and label, with both ints starting at 0.
 */
package net.velrirel.eboard;

public class ShapeAttributes {

	public int kind = 0;
	public int colorIndex = 0;
	public String label;
}
