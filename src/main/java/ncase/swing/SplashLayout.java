package ncase.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Layout of an image page: the Banner on top, the ReportArea at the bottom, Demographics on the
 * right and the image display in the middle. The Splash.layout text has no known form, so every
 * value gives this layout.
 */
public class SplashLayout implements LayoutManager
{
	public SplashLayout(String layout)
	{
	}

	public void addLayoutComponent(String name, Component c) { }

	public void removeLayoutComponent(Component c) { }

	public Dimension preferredLayoutSize(Container parent)
		{ return parent.getSize(); }

	public Dimension minimumLayoutSize(Container parent)
		{ return new Dimension(0, 0); }

	public void layoutContainer(Container parent)
	{
		Insets in = parent.getInsets();
		int top = in.top, left = in.left;
		int bottom = parent.getHeight() - in.bottom, right = parent.getWidth() - in.right;
		Component[] cs = parent.getComponents();
		for (int i = 0; i < cs.length; i++) {
			Component c = cs[i];
			if (!c.isVisible()) continue;
			Dimension p = c.getPreferredSize();
			if (c instanceof Banner) {
				c.setBounds(left, top, right - left, p.height);
				top += p.height;
			} else if (c instanceof ReportArea) {
				c.setBounds(left, bottom - p.height, right - left, p.height);
				bottom -= p.height;
			}
		}
		for (int i = 0; i < cs.length; i++) {
			Component c = cs[i];
			if (c.isVisible() && c instanceof Demographics) {
				int w = c.getPreferredSize().width;
				c.setBounds(right - w, top, w, bottom - top);
				right -= w;
			}
		}
		for (int i = 0; i < cs.length; i++) {
			Component c = cs[i];
			if (!(c instanceof Banner || c instanceof ReportArea || c instanceof Demographics))
				c.setBounds(left, top, right - left, bottom - top);
		}
	}
}
