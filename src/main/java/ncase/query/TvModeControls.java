/*
 * Builds a button bar of viewer modes in three groups: cursor modes, image operations and layout
 * formats. Several buttons carry drop-down menus whose items send commands such as
 * "screenformat=..." to the shared listener. With floaterOnly set, only the format group is built.
 * The setters enable buttons, press them or rebind them as the viewer changes state. setDragMode
 * maps a numeric mode to one exclusive cursor button. Registering as a preset window listener
 * makes presetWindowUpdate rebuild the window menu when presets change.
 */
package ncase.query;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import ncase.swing.ButtonBar;
import ncase.swing.MatrixUI;
import ncase.swing.ScreenFormatIcon;
import ncase.swing.ScreenFormatUI;
import ncase.swing.TvMenu;
import ncase.swing.TvMenuUtilities;
import ncase.swing.colour.PresetWindowMenu;
import ncase.util.NCaseUI;
import ncase.util.PresetWindowListener;

/** Button bar with cursor, image and format controls
*/
public class TvModeControls extends ButtonBar implements PresetWindowListener {

	/* ===================================================================================
		Variables 
	   =================================================================================== */

	protected static final String CURSOR_GROUP="Cursor";
	/**
	 * Group names passed to addButton; setImageOpsEnabled switches IMAGE_GROUP as a whole.
	 */
	protected static final String IMAGE_GROUP="Image";
	protected static final String FORMAT_GROUP="Anno";

	/* ===================================================================================
		Constructors 
	   =================================================================================== */  	

	public TvModeControls(ActionListener listener)
		{
		this(listener,false);
		}

	public TvModeControls(ActionListener listener,boolean floaterOnly)
		{
		super(listener);
		// Reused for buttons that need extra setup before they are added.
		BarButton bb=null;
		if (!floaterOnly)
			{
			// Each button's last string is the command it sends to the listener. Some buttons are
			// added with a TvMenu of options as a third argument.
			addButton(new BarButton(this,"Zoom","zoom","zoom",listener,true)
				,CURSOR_GROUP,new TvMenu("Zoom","zoom.gif",TvMenuUtilities.zoomOptions
				,null,listener,null,-1,-1));			
			addButton(new BarButton(this,"Pan","Pan","pan",listener,true)
				,CURSOR_GROUP);
			addButton(new BarButton(this,"Window","window","window",listener,true)
				,CURSOR_GROUP,new PresetWindowMenu(listener,"*"));
			// Registered here so presetWindowUpdate can replace the window button's menu.
			NCaseUI.addPresetWindowListener(this);
			addButton(new BarButton(this,"Arrange","rearrange","rearrange",listener,true)
				,CURSOR_GROUP);
			bb=new BarButton(this,"Select","pointmode","select=point",listener,true);
			bb.setMenuFollower(true);
			addButton(bb,CURSOR_GROUP
				,new SelectMenu(this,"Select","pointmode.gif",listener));
			addButton(new BarButton(this,"Slice","slice","slice",listener,true)
				,CURSOR_GROUP);
			BarButton an=new BarButton(this,"Overlay","annotatepoint","overlay=point",listener,true);
			TvMenu anMenu=new TvMenu("Overlay","annotate.gif",TvMenuUtilities.annoOptions
				,TvMenuUtilities.annoGifs,listener,null,-1,-1);
			an.setMenuFollower(true);
			addButton(an,CURSOR_GROUP,anMenu);
			BarButton mes=new BarButton(this,"Measure","measure","measure=point",listener,true);
			TvMenu mesMenu=new TvMenu("Measure","measure.gif",TvMenuUtilities.measureOptions
				,TvMenuUtilities.measureGifs,listener,null,-1,-1);
			mes.setMenuFollower(true);
			addButton(mes,CURSOR_GROUP,mesMenu);
			addButton(new BarButton(this,"Rotate","rotate","rotate",listener,true)
				,IMAGE_GROUP
				,new TvMenu("Rotate","rotate.gif",TvMenuUtilities.rotOptions
				,null,listener,null,-1,-1));
			// The mirror buttons are added only when "Mirror.enabled" is true (the default), and
			// they start disabled.
			if (NCaseUI.getBoolean("Mirror.enabled",true))
				{
				bb=new BarButton(this,"Mirror X","mirrorx","mirrorx",listener,true);
				bb.setEnabled(false);
				addButton(bb,IMAGE_GROUP);
				bb=new BarButton(this,"Mirror Y","mirrory","mirrory",listener,true);
				bb.setEnabled(false);
				addButton(bb,IMAGE_GROUP);
				}
			}
		addButton(new BarButton(this,"Se Format","ScreenFormat","screenformat",listener,true)
			,FORMAT_GROUP,new FormatMenu(this,"Format Series",false,"ScreenFormat.gif",listener));
		addButton(new BarButton(this,"Im Format","SetMatrix","setmatrix",listener,true)
			,FORMAT_GROUP,new FormatMenu(this,"Format Images",true,"SetMatrix.gif",listener));
		// The MPR button starts disabled; setTriangulationEnabled switches it.
		bb=new BarButton(this,"MPR","triangulate","triangulate",listener,true);
		bb.setEnabled(false);
		addButton(bb,FORMAT_GROUP);
		// Window is the starting cursor mode, which is also setDragMode's default case.
		if (!floaterOnly) setExclusiveGroup(CURSOR_GROUP,"window");
		}
		
	/* ===================================================================================
		Menus 
	   =================================================================================== */  	
	
	static private class SelectMenu extends TvMenu {
		
		private final TvModeControls controls;

		public SelectMenu(TvModeControls controls,String title,String icon,ActionListener listener)
			{
			super(title,icon,null,null,listener,null,-1,-1);
			this.controls=controls;
			Color bg=NCaseUI.getColor("TvMenu.colour",Color.white);
			JMenuItem mi;
			// Each item sends a "select=" command naming the selection kind; "select=none" clears
			// the selection.
			mi=new JMenuItem(NCaseUI.getTranslation("Point"),NCaseUI.getIcon("pointmode.gif"));
			mi.addActionListener(listener);
			mi.setActionCommand("select=point");
			mi.setBackground(bg);
			add(mi);
			mi=new JMenuItem(NCaseUI.getTranslation("Series"),NCaseUI.getIcon("selectseries.gif"));
			mi.addActionListener(listener);
			mi.setActionCommand("select=series");
			mi.setBackground(bg);
			add(mi);
			mi=new JMenuItem(NCaseUI.getTranslation("Image"),NCaseUI.getIcon("selectimage.gif"));
			mi.addActionListener(listener);
			mi.setActionCommand("select=image");
			mi.setBackground(bg);
			add(mi);
			mi=new JMenuItem(NCaseUI.getTranslation("Deselect All"),NCaseUI.getIcon("deselect.gif"));
			mi.addActionListener(listener);
			mi.setActionCommand("select=none");
			mi.setBackground(bg);
			mi.putClientProperty("non-modal",new Boolean(true));
			add(mi);
			}
		}
	
	static private class WindowMenu extends TvMenu {
		
		private final TvModeControls controls;

		public WindowMenu(TvModeControls controls,String title,String icon,ActionListener listener)
			{
			super(title,icon,null,null,listener,null,-1,-1);
			this.controls=controls;
			}
		}
	
	static private class FormatMenu extends TvMenu {
		
		private final TvModeControls controls;

		public FormatMenu(TvModeControls controls,String title,boolean isImage,String icon,ActionListener listener)
			{
			super(title,icon,null,null,listener,null,-1,-1);
			this.controls=controls;
			String fixedFormats[]=null;
			String prefix=null;
			// isImage chooses both the command prefix and the format table, so one class builds
			// both the image and the series format menus.
			if (isImage)
				{
				prefix="setmatrix=";
				fixedFormats=MatrixUI.fixedFormats;
				}
			else
				{
				prefix="screenformat=";
				fixedFormats=ScreenFormatUI.fixedFormats;
				}
			int s1,s2;
			String format,menu;
			for (int i=0; i<fixedFormats.length; ++i)
				{
				// Each entry is split on commas: the text between the first and last comma is the
				// format, and the text after the last comma is the label. For example "x,2x2,Two"
				// gives the label "Two" and the command prefix+"2x2". An entry with no comma makes
				// substring throw.
				s1 = fixedFormats[i].indexOf(",");
				s2 = fixedFormats[i].lastIndexOf(",");
				format=fixedFormats[i].substring(s1+1,s2);
				menu=fixedFormats[i].substring(s2+1);
				JMenuItem mi=new JMenuItem(menu,new ScreenFormatIcon(format));
				mi.addActionListener(listener);
				mi.setActionCommand(prefix+format);
				mi.setBackground(NCaseUI.getColor("TvMenu.colour",Color.white));
				add(mi);
				}
			}
		}
	
	/* ===================================================================================
		Customise buttons 
	   =================================================================================== */  	
	
	public void setArrangeEnabled(boolean b)
		{
		// When arrange is turned off while it is the active mode, the bar falls back to window and
		// tells the listener, so the view does not stay in a mode whose button is disabled.
		if (!b)
			{
			if (getButtonPressed("rearrange"))
				{
				setExclusiveSelection("window");
				listener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"window"));
				}
			}
		setButtonEnabled("rearrange",b);
		}

	public void setFormatEnabled(boolean b)
		{
		setButtonEnabled("screenformat",b);
		}
		
	public void setTriangulationEnabled(boolean b)
		{
		setButtonEnabled("triangulate",b);
		}

	public void setTriangulated(boolean b)
		{
		setButtonPressed("triangulate",b);
		// The next click sends the opposite state: while pressed, the command becomes
		// "triangulate=false".
		setButtonAction("triangulate=","triangulate="+!b,NCaseUI.getIcon("triangulatero.gif"));
		}

	public void setMatrixEnabled(boolean b)
		{
		setButtonEnabled("setmatrix",b);
		}
		
	/**
	 * "Point" matches neither "image" nor "series", so the select button shows the point icon.
	 */
	public void setDragMode(int i) { setDragMode(i,"Point"); }
	public void setDragMode(int i,String selectMode)
		{
		// Mode numbers map as 2 zoom, 3 pan, 4 rearrange, 5 overlay, 6 select, 7 measure; any
		// other value selects window.
		switch (i)
			{
			case 2:
				setExclusiveSelection("zoom");
				break;
			case 3:
				setExclusiveSelection("pan");
				break;
			case 4:
				setExclusiveSelection("rearrange");
				break;
			case 5:
				setExclusiveSelection("overlay");
				break;
			case 6:
				setExclusiveSelection("select");
				// For select mode, the pressed icon shows the current selection kind.
				if ("image".equals(selectMode))
					setPressedIcon("select","selectimage.gif");
				else if ("series".equals(selectMode))
					setPressedIcon("select","selectseries.gif");
				else
					setPressedIcon("select","pointmode.gif");
				break;
			case 7:
				setExclusiveSelection("measure");
				break;
			default:
				setExclusiveSelection("window");
				break;
			}
		}

	/**
	 * Switches rotate and, when present, both mirror buttons together.
	 */
	public void setImageOpsEnabled(boolean b) { setButtonGroupEnabled(IMAGE_GROUP,b); }
	
	public void setDefaultSeriesLayout(String s,Icon i)
		{
		// Rebinds the button's command and icon, so a plain click applies layout s directly
		// without opening the menu.
		setButtonAction("screenformat","screenformat="+s,i);
		}
	public void setDefaultImageLayout(String s,Icon i)
		{
		setButtonAction("setmatrix","setmatrix="+s,i);
		}

	/* ===================================================================================
		Inherited methods 
	   =================================================================================== */  	

	public void actionPerformed(ActionEvent e)
		{
		super.actionPerformed(e);
		}
		
	public void presetWindowUpdate()
		{
		// A new menu is built from the current presets rather than editing the old one.
		setButtonMenu("window",new PresetWindowMenu(listener,"*"));
  		}
  		

}
