/*
 * Declares what a view of image data offers: its bounds and size, zoom, pan and rotation state,
 * its modality, adding, updating and removing masks, measuring a mask's region, and describing a
 * pixel.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public interface AccessibleData {
	Rectangle getDataBounds();
	Dimension getDataSize();
	AccessibleData getImageOwner();
	void setUpdating(boolean updating);
	void setZoom(double zoomAmount, Point center);
	double getZoom();
	void setPan(Point pan);
	Point getPan();
	void setRotation(double rotation);
	double getRotation();
	String getModality();
	void addMask(Mask mask);
	void updateMask(Mask mask);
	void removeMask(Mask mask);
	
	RoiStatistics measureMask(Mask mask);
	
	String getPixelDescription(int x, int y);
}
