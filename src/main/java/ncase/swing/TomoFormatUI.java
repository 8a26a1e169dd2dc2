/*
 * Screen format chooser offering four fixed layouts, each an image name, grid specification and
 * label, started in auto grid mode.
 */
package ncase.swing;

public class TomoFormatUI extends ScreenFormatUI {
	
	
	protected static final String[] fixedFormats = {
		"1x1.gif,1*1,FullScreen",
		"2x2.gif,2*2,Triangulation",
		"tomo1.gif,1*4(4*1/1*1/1*1/1*1),Triangulation with Slices",
		"wb2s3.gif,4*1(1*1/1*1/1*1/1*4),Wholebody Triangulation"
	};
	
	
	public TomoFormatUI(java.awt.Frame frame) {
		super(frame);
	}

	
	public void init() {
		init("TomoFormat", fixedFormats, TvGridLayout.AUTO);
	}
	
	
	

}
