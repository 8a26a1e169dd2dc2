/*
 * Holds a crosshair's plane, position and span as passed in at creation. The normalized
 * coordinates start as copies of x and y and can later be replaced with setNormalizedXY while the
 * raw ones stay fixed; an owner can be attached after creation.
 */
package ncase.swing;

public class CrosshairEvent {
	/**
	 * Plane codes; the plane field keeps any int the sender passes, even one outside these values.
	 */
	public static final int REF_PLANE = 0;
	public static final int AXIAL_PLANE = 1;
	public static final int COR_PLANE = 2;
	public static final int SAG_PLANE = 3;
	public static final int OBLIQUE = 4;
	private int plane ;
	private double x;
	private double y;
	private double nx;
	private double ny;
	private double w;
	private double h;
	private Object src;
	private Object owner;


	public CrosshairEvent(Object s, int p, double xx, double yy, double ww, double hh) {
		src = s;
		plane = p ;
		x = xx;
		y = yy;
		w = ww;
		h = hh;
		nx = x;
		ny = y;
	}

	public int getPlane() {
		return plane ;
	}
	
	public double getX() {
		return x;
	}
	public double getY() {
		return y;
	}
	public double getNormalizedX() {
		return nx;
	}
	public double getNormalizedY() {
		return ny;
	}
	public double getWidth() {
		return w;
	}
	public double getHeight() {
		return h;
	}
	public Object getSource() {
		return src;
	}
	public void setOwner(Object master) {
		owner = master;
	}
	public Object getOwner() {
		return owner;
	}
	public void setNormalizedXY(double x, double y) {
		nx = x;
		ny = y;
	}
}
