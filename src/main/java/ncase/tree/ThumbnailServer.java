/*
 * Declares what a thumbnail provider must offer. It answers single thumbnail lookups by process
 * key, node name and list fields, or by name, and lists all thumbnails. It takes transparency,
 * background colour and colour-scale settings, and accepts added icons.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Dimension;

import ncase.util.DataFile;
import ncase.util.ListFields;

/**
 * Supplies the icons drawn beside the rows of the patient tree.
 */
public interface ThumbnailServer {
	public void init(String iconResourcePath);
	public Thumbnail getThumbnail(String processKey, String nodeName, ListFields listFields);
	public Thumbnail getThumbnail(String processKey, String nodeName, ListFields listFields, Dimension size);
	public Thumbnail getThumbnail(String name);
	public void setThumbnailTransparent(boolean state);
	public void setThumbnailBackground(Color color);
	/**
	 * The scale is an int, as with the scale numbers used by the colour-scale code.
	 */
	public void setThumbnailColorScale(int scale);
	public Thumbnail[] getAllThumbnails();
	public Thumbnail[] getAllThumbnails(String processKey);
	public void addIcon(String path, DataFile icon);
}
