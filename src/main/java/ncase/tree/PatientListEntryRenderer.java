/*
 * Paints one row of a patient tree, which can be a query node or a result entry. The caller first
 * sets the row state through the setters (text, model, first or last position, unread or new,
 * child count, progress), then Swing calls paint. When the model supplies ListFields, the row
 * draws a cached thumbnail, then one column per visible field, with status icons in the status
 * column. Otherwise it draws the plain text, a bracketed child count and a progress bar.
 * getPreferredSize sizes the row with the same column rules that paint uses, so rows stay aligned.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import ncase.util.ListFields;
import ncase.util.NCaseUI;

public class PatientListEntryRenderer extends JComponent {
    /**
     * Extra pixels added below the last entry; paint subtracts them again before it centres the
     * text.
     */
    private final static int LAST_LEAF_MARGIN = 8;
    private final static int EMPTY_FIELD_WIDTH = 128;

    protected QueryListModel model;
    protected String text;
    protected boolean newEntry;
    protected boolean unRead;
    protected boolean drawVerticalLines;
    protected boolean drawHorizontalLines;
    protected int margin = 4;
    protected boolean isFirstEntry;
    protected boolean isLastEntry;
    protected boolean iconsEnabled;
    protected boolean transparentIcon;
    protected Color iconBg;
    protected int iconScale;
    protected int iconWidth;    
    protected int iconHeight;
    protected int iconHGap;
    protected int iconVGap;
    protected boolean showProgress;
    protected int percent;    
    protected int children;
    protected double queryTime;
    /**
     * Thumbnails are keyed by the model's query process plus "=" plus the row text, so the same
     * text under different queries is cached separately.
     */
    protected Hashtable iconCache = new Hashtable();    
    protected Font font = NCaseUI.getFont("PatientTree.font", Font.decode("ariel-plain-12"));
    protected Font unReadFont;
    

    public PatientListEntryRenderer() {                
        super.setFont(font);
        // The unread font is a bold copy one point larger, for example 12 becomes 13.
        unReadFont = font.deriveFont(Font.BOLD, font.getSize()+1);
        drawVerticalLines = NCaseUI.getBoolean("PatientTree.showVerticalLines");
        drawHorizontalLines = NCaseUI.getBoolean("PatientTree.showHorizontalLines");
        setOpaque(false);
        iconsEnabled = true;
        iconWidth = NCaseUI.getInteger("PatientTree.thumbnailWidth");
        // Thumbnail width or height settings that are zero or negative fall back to 24 pixels.
        if (iconWidth <= 0) iconWidth = 24;
        iconHeight = NCaseUI.getInteger("PatientTree.thumbnailHeight");
        if (iconHeight <= 0) iconHeight = 24;
        iconHGap = NCaseUI.getInteger("PatientTree.thumbnailHGap", 2);
        iconVGap = NCaseUI.getInteger("PatientTree.thumbnailVGap", 2);
        iconBg = NCaseUI.getColor("PatientTree.backgroundColor", new Color(0xe8e8e8));
        iconScale = NCaseUI.getInteger("PatientTree.thumbnailColorScale", 2);
        transparentIcon = NCaseUI.getBoolean("PatientTree.thumbnailTransparent", true);
    }

    public void setIsFirstEntry(boolean isFirst) {
	isFirstEntry = isFirst;
    }
    public void setIsLastEntry(boolean isLast) {
	isLastEntry = isLast;
    }    
    public boolean getIsFirstEntry() {
	return isFirstEntry;
    }
    public boolean getIsLastEntry() {
	return isLastEntry;
    }
    public void setNumEntries(int numEntries) {
        children = numEntries;
    }
    public void setQueryDuration(double time) {
	queryTime = time;
    }
    public void setIconsEnabled(boolean iconsEnabled) {
	this.iconsEnabled = iconsEnabled;
    }
    public void showProgress(boolean show, int percent) {
	showProgress = show;
	this.percent = percent;
    } 
    public void setModel(QueryListModel model) {
	this.model = model;
    }
    public QueryListModel getModel() {
	return model;
    }
    public String getText() {
	return text;
    }
    public void setText(String text) {
	this.text = text;
    }
    public void setIsNewEntry(boolean yes) {
        newEntry = yes;
    }
    public void setIsUnRead(boolean yes) {
        unRead = yes;
    }
    /**
     * The default action comes from the thumbnail, so it is null when icons are off or no
     * thumbnail can be found.
     */
    public String getAction() {
        if (iconsEnabled) {            
            Thumbnail t = getThumbnail();
            if (t == null) return null;
            return t.getDefaultAction();
        } else {
            return null;
        }
    }
    public JPopupMenu getMenu(int x, int y, int width, int height) {
        // A model that supplies menus takes priority; the thumbnail menu is used only when the
        // model gives none.
        if (model instanceof MenuSource) {
            JPopupMenu m = ((MenuSource)model).getMenu(text);
            if (m != null) return m;
        }
        if (iconsEnabled) {
            Thumbnail t = getThumbnail();
            if (t == null) return null;
            // Hit test for the icon cell: x must lie in [iconHGap, iconWidth+iconHGap) and y in
            // [iconVGap, height-iconVGap), otherwise there is no menu.
            if (!((x < iconHGap) || (x >= iconWidth+iconHGap) ||
                  (y < iconVGap) || (y >= height-iconVGap))) {
                return t.getMenu();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    public void setFont(Font font) {
	// A null font, or the same font instance, is ignored, so the derived unread font is rebuilt
	// only when the font really changes.
	if (font != null && font != this.font) {
	    this.font = font;
            unReadFont = this.font.deriveFont(Font.BOLD, font.getSize()+1);
            super.setFont(font);
	}       
    }

    public void paint(Graphics g) {
        String text = getText();
        Font f = font;
	if (unRead) f = unReadFont;
        g.setFont(f);
        FontMetrics fm = getFontMetrics(f);
        int fontHeight = fm.getHeight();
        Dimension ps = getSize();
        getPreferredSize();
        // The last entry is drawn in the row minus its bottom margin, so its content centres in
        // the same band as the other rows.
        if (isLastEntry) ps.height = ps.height - LAST_LEAF_MARGIN;        
        // Centres the text vertically; height 24, font height 16 and descent 4 give baseY = 24 -
        // (4 + 4) = 16.
        int baseY = ps.height - (fm.getDescent() + (ps.height-fontHeight)/2);
        g.setColor(getBackground());
        int iconSpace = 0;
        Thumbnail icon = null;

        if (iconsEnabled && model != null) {            
            icon = getThumbnail();            
            if (icon != null) iconSpace = iconWidth;
        }
        // The background is filled only to the right of the thumbnail column, so the transparent
        // icon area keeps the tree's own background.
        g.fillRect(iconSpace,0,ps.width-iconSpace,ps.height);

        // pick the line and text colors.
        Color fg = getForeground();           
	Color c = fg;
        // New entries are drawn in red unless they are also unread, in which case the bold unread
        // font is the only marker.
        if (newEntry && !unRead) {
            c = Color.red;
        }
        g.setColor(fg);
	if (drawVerticalLines) {
	    g.drawLine(iconSpace,0,iconSpace,ps.height-1);
	}
	if (drawHorizontalLines) {
	    // top border
	    if (isFirstEntry) g.drawLine(iconSpace,0,ps.width-1,0);
	    
	    // bottom border
            g.drawLine(iconSpace,ps.height-1,ps.width-1,ps.height-1);
	}
        ListFields fields = null;
        int x = 0;

        if (model != null) fields = model.getFields();

        if (iconsEnabled && icon != null) {
            // Draw area is the icon column minus the gaps on both sides; with iconWidth 24 and gap
            // 2 it is 20 wide.
            int iconDrawWidth = iconWidth - iconHGap*2;
            int iconDrawHeight = ps.height - iconVGap*2;
            int gap = iconVGap;

            // The image is kept no taller than it is wide. In a 30-pixel row the height 26 drops
            // to 20 and the top gap becomes (30-20)/2 = 5.
            if (iconDrawHeight > iconDrawWidth) {
                iconDrawHeight = iconDrawWidth;                
                gap = (ps.height-iconDrawHeight)/2;
            }
            Image image = null;
            if ((image = icon.getImage()) != null) {
                g.drawImage(image, iconHGap, gap, iconDrawWidth, iconDrawHeight, null);
            } else {
                // A thumbnail without an image paints itself as an icon at the computed size.
                icon.setPreferredSize(new Dimension(iconDrawWidth, iconDrawHeight));
                icon.paintIcon(this, g, iconHGap, gap);
            }
        }
        // When icons are enabled the columns start after the icon slot even if no thumbnail was
        // found, so columns line up across rows.
        if (iconsEnabled) x = x + iconWidth;

        if (model != null && fields != null && fields.getNumberOfFields() >= 1) {
            int u = getUnitWidth();
	    int          n    = fields.getNumberOfFields();
	    int          sIdx = model.getStatusField();
            for(int i=0; i<n; i++) {
		if (!fields.getFieldVisible(i)) continue;
		
                String v = fields.getFieldDisplayVal(text, i);
                // A null value skips the column without advancing x, so the following columns
                // shift left.
                if (v == null) {
                    continue;
                }

                // see if the font can display this string.
                int    idx  = f.canDisplayUpTo(v);
                FontMetrics fmv = null;
                if (idx >= 0) {
                    Font fv = NCaseUI.getCapableFont("PatientTree.font", v, f);
                    g.setFont(fv);
                    fmv = getFontMetrics(fv);
                } else {
                    g.setFont(f);
                    fmv = getFontMetrics(f);
                }

                int len;
                // The last column takes whatever width is left in the row.
                if (i == n-1) {
                    len = ps.width - x;
                } else {
                    len = fields.getPreferredFieldWidth(i);
                    if (len <= 0) {
                        // With no preferred pixel width, the width is the unit width times the
                        // field length, so a unit of 8 and length 10 give 80.
                        len = u * fields.getPreferredFieldLength(i);
                    }
                }
                    
                if (v.length() > 0) {
                    String status = null;
                    Icon[] icons = null;
                    // In the status column the model's icons replace the text. They are laid left
                    // to right with 2 pixels between them, each with its bottom edge 2*iconVGap
                    // above the row's bottom.
                    if (i == sIdx && (status = model.getStatus(text)) != null
                            && (icons = model.getStatusIcons(status)) != null) {
                        int offset = 0;
                        int x1     = x+margin;
                        for(int j=0; j<icons.length; j++) {
                            if (icons[j] != null) {
                                icons[j].paintIcon(this, g, x1, 
                                                   ps.height - 2*iconVGap - icons[j].getIconHeight());
                                x1 +=  icons[j].getIconWidth() + 2;
                            }
                        }
                    } else {
                        g.setColor(c);
                        int        l  = v.length();
                        String txt = v;
                        // shorten the text until it fits the field
                        while (fmv.stringWidth(txt)>len && l>=1) {
                            l   = l-1;
                            txt = new StringBuffer().append(v.substring(0,l)).append("..").toString();
                        }
                        g.drawString(txt, x+margin, baseY);
                    }
                }
                // x advances by the column width even for an empty value, which keeps the later
                // columns aligned.
                x = x + len;
		
		if (drawVerticalLines) {
                    g.setColor(fg);
                    g.drawLine(x-1,0,x-1,ps.height-1);
		}                
	    }
        } else {
            // No field layout, so the plain text, the child count and the progress bar are drawn
            // one after another, each followed by a LAST_LEAF_MARGIN gap.
            if (text != null) {
                g.setColor(c);
                g.drawString(text, margin+x, baseY);
                x = x + fm.stringWidth(text) + LAST_LEAF_MARGIN;
            }
            if (children > 0) {
                g.setColor(c);
                String s = new StringBuffer().append("[").append(children).append("]").toString();
                g.drawString(s, margin+x, baseY);
                x = x + fm.stringWidth(s) + LAST_LEAF_MARGIN;
            }
            // The bar is drawn only for 0 to 99 percent. It is at most 200 pixels wide and clipped
            // to the remaining width; 50 percent of 200 fills 100.
            if (showProgress && percent >= 0 && percent < 100) {
                int w = 200;
                if (w > ps.width - x) w = ps.width - x;
                if (w > 0) {
                    g.setColor(Color.darkGray);
                    int h = 6;
                    g.drawRect(margin+x, baseY-h, w, h);
                    int pw = (percent*w)/100;
                    g.fillRect(margin+x, baseY-h, pw, h);
                    g.setColor(c);
                    String s = new StringBuffer().append("").append(percent).append("%").toString();
                    g.drawString(s, margin+x+w+4, baseY);
                }
            }
        }
        
    }

    /**
     * Emptying the cache makes the next paint or lookup fetch the thumbnails again from the
     * model's server.
     */
    public void clearCache() {
        iconCache.clear();
    }

    public int getUnitWidth() {
        int u = 12;    
        try {
            // The width of 'N' in the base font is the unit for field lengths; 12 is used if the
            // metrics lookup throws.
            u = getFontMetrics(font).charWidth('N');
        } catch(Exception e) {
            // keep the default width
        }
        return u;
    }

    public String toString() {
        if (text != null) return text;
        return super.toString();
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(font);
        int fontHeight = fm.getHeight()+4;
        int u = getUnitWidth();
        ListFields fields = null;
        int minFieldWidth = 250;
        int height = fontHeight;

        // With fields, the width is the total field width plus the icon column. The height is the
        // larger of the font height plus 4 and the thumbnail height, plus the last-entry margin.
        if (model != null && (fields = model.getFields()) != null) {
            int width = fields.getPreferredTotalWidth(u, 0);
            if (iconsEnabled) {
                width += iconWidth;
		if (iconHeight > height) height = iconHeight;
            }            
	    if (isLastEntry) height = height+LAST_LEAF_MARGIN;
            return new Dimension(width, height);
        } else {
            Dimension d = null;
            if (text != null) {
                // Without fields, 10 characters at unit 8 plus a margin of 4 give 84. A 24-pixel
                // icon adds 24, children add 6 units and 250 is always added, for 358 with no
                // children.
                d = new Dimension(text.length() * u + margin, height);
            } else {
                d = new Dimension(EMPTY_FIELD_WIDTH, height);
            }
	    if (isLastEntry) d.height += LAST_LEAF_MARGIN;
            if (iconsEnabled) d.width = d.width + iconWidth;
            if (children > 0) d.width = d.width + 6*u;
            
            d.width = d.width + minFieldWidth;
            return d;
        }
    }

    private Thumbnail getThumbnail() {
        // Returns null without a text or a model, since both are needed for the cache key.
        if (text == null || model == null) return null;

        Thumbnail t = null;
        try {
            String key = new StringBuffer().append(model.getQueryProcess()).append("=").append(text).toString();

            if ((t = (Thumbnail)iconCache.get(key)) == null) {                
                ThumbnailServer server = model.getThumbnailServer();
                if (server != null) {
		    // Before fetching, the server is given this row's transparency, background and colour
		    // scale, so the fetched thumbnail uses them.
		    server.setThumbnailTransparent(transparentIcon);
		    server.setThumbnailBackground(iconBg);
		    server.setThumbnailColorScale(iconScale);

                    t = server.getThumbnail(model.getQueryProcess(), 
                                            text, model.getFields());
                    // Only thumbnails that were found are cached, so a miss is retried on the next
                    // call; any exception leaves the result null.
                    if (t != null) iconCache.put(key, t);
                }
            } 
        } catch(Exception e) {
            // Don't do anything.
        }
        return t;
    }
}
