/*
 * Mutable holder for one region's statistics, defaulting to unit pixel size and area, with totals
 * and extremes zero.
 */
package ncase.swing;

public class RoiStatistics {
	public String identifier;
	public String sizeUnits  = "pixels";
	public String pixelUnits = "cnts";
	public double pixelWidth = 1.0;
	public double pixelHeight = 1.0;
	public double area    = 1.0;
	public double total   = 0.0;
	public double average = 0.0;
	public double min     = 0.0;
	public double max     = 0.0;
}
