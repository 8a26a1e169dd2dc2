package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

public class TvGraphPaperLayout extends GraphPaperLayout {
	Hashtable dataToRectangle = new Hashtable();
	
	public TvGraphPaperLayout() {
		// Force a width of 100 and height of 100 row Size
		super(new Dimension(100, 100));
	}
	public void addLayoutComponent(Component c, Object obj) {
		// look up the constraints stored for the object and pass them on
		Rectangle r = (Rectangle) dataToRectangle.get(c);
		// The constraints are looked up by obj, so put must be called with the same key before the
		// component is added.
		super.addLayoutComponent(c, dataToRectangle.get(obj));
	}
	public void put(Object tvDataObject, Object r) {
		dataToRectangle.put(tvDataObject,r);
	}
	public Object get(Object rObj) {
		return dataToRectangle.get(rObj);
	}
	public void enumerateHash() {
		// Values are printed first, then keys.
		Enumeration p=dataToRectangle.elements();
		while (p.hasMoreElements())
			System.out.println(((p.nextElement())));
		p=dataToRectangle.keys();
		while (p.hasMoreElements())
			System.out.println(((p.nextElement())));
	}
}
