/*
 * Shows an image as a Swing Icon, taking it from a wrapped Icon, from a ready Image, or from raw
 * 16-bit pixels that setPixels maps through a 32-entry colour scale into an indexed image.
 * Painting and the reported size both prefer preferredSize, so a large source is scaled to that
 * size when drawn. The class also carries display metadata: a popup menu whose first load command
 * becomes the default action, matching rules, an autorun flag, an author and a description. It
 * also keeps a creation date and time that calcModTime and setLastModified keep in step with the
 * millisecond modTime.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import ncase.swing.colour.ColorScale;
import ncase.swing.colour.ColorScaleFactory;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class Thumbnail implements Icon
{
   private Image image;
   /**
    * Built lazily by setPixels from colorScaleNum and then reused by every later call.
    */
   private ColorScale cs;
   private boolean transparentBackground = false;
   private Color backgroundColor = null;
   /**
    * Only read while cs is still null, so setColorScale must come before the first setPixels to
    * have any effect.
    */
   private int colorScaleNum = 1;
   private JPopupMenu menu = null;
   /**
    * Protected so FixedSizeThumbnail can assign it directly, because its own setPreferredSize
    * ignores calls.
    */
   protected Dimension preferredSize;
   private Icon icon;
   private Hdr rules;
   private boolean autorun;
   private String description;
   private String author;
   private String date; /* creation date */
   private String time; /* creation time */
   /**
    * Stays 0 until setDate, setTime or setLastModified runs, so lastModified reports the epoch for
    * a fresh thumbnail.
    */
   private long modTime;

   public Thumbnail()
   {
      addCreationDetails();
   }

   public Thumbnail(short[]pixels, int width)
   {
      setPixels(pixels, width);
      addCreationDetails();
   }

   public Thumbnail(Icon icon)
   {
      this.icon = icon;
      addCreationDetails();
   }

   public Thumbnail(Image image)
   {
      this.image = image;
      addCreationDetails();
   }

   public Thumbnail(byte[]data, int width, IndexColorModel cm)
   {
      // Height is data.length/width with integer division, so a partial last row is dropped; for
      // example, 1000 bytes at width 64 give 15 rows and use 960 bytes.
      MemoryImageSource mis = new MemoryImageSource(width, (data.length/
                                                 width), cm, data, 0, width);

      image = Toolkit.getDefaultToolkit().createImage(mis);
      addCreationDetails();
   }

   private void addCreationDetails()
   {
      // Date and time come from the same Calendar instant so the two strings agree.
      Calendar c = Calendar.getInstance();
      date = NCaseUI.getNormalizedDate(c.getTime());
      time = NCaseUI.getNormalizedTime(c.getTime());
      description = null;
      author = NCaseUI.getUser();
   }

   public void setPixels(short[]pixels, int width)
   {
      // Starting at 0 means negative pixels never raise the maximum.
      short m = 0;

      try
      {
         // Unrolled four reads per pass with no bound test; the loop ends when the index passes
         // the last element and the ArrayIndexOutOfBoundsException is caught below, so lengths
         // that are not a multiple of four are still fully scanned.
         for(int i=0;;)
         {
            if(pixels[i] > m)
               m = pixels[i];
            i++;
            if(pixels[i] > m)
               m = pixels[i];
            i++;
            if(pixels[i] > m)
               m = pixels[i];
            i++;
            if(pixels[i] > m)
               m = pixels[i];
            i++;
         }
      }
      catch (Exception fin)
      {
      }
      // If the maximum is 0 the bytes stay all zero and map to the scale's first entry.
      byte[] byteData = new byte[pixels.length];
      if(m > 0)
      {
         // The divisor maps 0..m onto 0..31, and adding 0.999 rounds fractions up; with m=310,
         // r=10, so pixel 155 becomes 16, pixel 310 becomes 31 and pixel 0 stays 0.
         double r = (m/(double)31);
         try
         {
            for(int i=0;;)
            {
               byteData[i] = (byte)(pixels[i]/r+0.999);
               i++;
               byteData[i] = (byte)(pixels[i]/r+0.999);
               i++;
               byteData[i] = (byte)(pixels[i]/r+0.999);
               i++;
               byteData[i] = (byte)(pixels[i]/r+0.999);
               i++;
            }
         }
         catch (Exception fin)
         {
         }
      }
      if (cs == null)
      {
         cs = ColorScaleFactory.getScale(colorScaleNum, 32, null, 0);
      }
      // Height is pixels.length/width, so any trailing pixels beyond whole rows are not shown.
      MemoryImageSource mis = new MemoryImageSource(width, (pixels.length/
                                                 width), cs.getColorModel(),
                                                 byteData, 0, width);

      image = Toolkit.getDefaultToolkit().createImage(mis);
   }

   //Icon interface.
   public void paintIcon(Component comp, Graphics g, int x, int y)
   {
      // A wrapped icon takes precedence; the image is drawn instead only when that icon reports a
      // non-positive width or height.
      if (icon != null)
      {
         if (icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0)
         {
            if (this.image != null)
            {
               if(preferredSize != null)
               {
                  int width = preferredSize.width;
                  int height = preferredSize.height;

                  g.drawImage(this.image, x, y, width, height, null);
               }
               else
               {
                  g.drawImage(this.image, x, y, null);
               }
            }
         }
         else
         {
            if(preferredSize != null)
            {
               // The icon is painted at its natural size onto an offscreen image filled with
               // backgroundColor, and that image is then scaled to preferredSize.
               Image im = comp.createImage(icon.getIconWidth(),
                                           icon.getIconHeight());
               Graphics ig = im.getGraphics();

               ig.setColor(backgroundColor);
               ig.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
               icon.paintIcon(comp, ig, 0, 0);
               g.drawImage(im, x, y, preferredSize.width,
                                   preferredSize.height, null);
            }
            else
            {
               icon.paintIcon(comp, g, x, y);
            }
         }
      }
      else
      {
         if (this.image != null)
         {
            if(preferredSize != null)
            {
               int width = preferredSize.width;
               int height = preferredSize.height;

               g.drawImage(this.image, x, y, width, height, null);
            }
            else
            {
               g.drawImage(this.image, x, y, null);
            }
         }
      }
   }

   //Icon interface.
   public int getIconWidth()
   {
      // The precedence is preferredSize, then icon, then image, then 0; Image.getWidth(null)
      // returns -1 while the width is not yet known.
      if (preferredSize != null)
      {
         return preferredSize.width;
      }
      else if (icon != null)
      {
         return icon.getIconWidth();
      }
      else if (image != null)
      {
         return image.getWidth(null);
      }
      else
      {
         return 0;
      }
   }

   //Icon interface.
   public int getIconHeight()
   {
      // Uses the same precedence as getIconWidth so width and height always come from the same
      // source.
      if (preferredSize != null)
      {
         return preferredSize.height;
      }
      else if (icon != null)
      {
         return icon.getIconHeight();
      }
      else if (image != null)
      {
         return image.getHeight(null);
      }
      else
      {
         return 0;
      }
   }

   /*
    * Specifies the preferredSize of the thumbnail. This is useful when
    * the size of the image the icon contains is *much* larger than
    * the size the thumbnail should be displayed at.
    */
   public void setPreferredSize(Dimension preferredSize)
   {
      this.preferredSize = preferredSize;
   }

   /*
    * Specifies the context menu for this thumbnail.
    */
   public void setMenu(JPopupMenu menu)
   {
      this.menu = menu;
   }

   /*
    * Returns the context menu for this thumbnail.
    */
   public JPopupMenu getMenu()
   {
      return menu;
   }

   /*
    * Returns the default thumbnail action. This is done by looking for the
    * first menu item that runs an action.
    */
   public String getDefaultAction()
   {
      // Returns a command only when autorun is on and a menu is set; the first JMenuItem whose
      // action command starts with "load " or "vload " wins, and later items are not examined.
      if(getAutoRun() && menu != null)
      {
         int len = menu.getComponentCount();

         for(int i=0; i<len; i++)
         {
            Component c = menu.getComponent(i);

            if(c instanceof JMenuItem)
            {
               String ac = ((JMenuItem)c).getActionCommand();

               if(ac != null && (ac.startsWith("load ") ||
                                 ac.startsWith("vload ")))
               {
                  return ac;
               }
            }
         }
      }
      return null;
   }

   public void setTransparentBackground(boolean b)
   {
      transparentBackground = b;
   }

   /* specifies the colour scale to use on this thumbnail. */
   public void setColorScale(int i)
   {
      colorScaleNum = i;
   }

   public void setBackground(Color color)
   {
      backgroundColor = color;
   }

   public Image getImage()
   {
      // Renders a wrapped icon into an ARGB BufferedImage once and caches it in image, so later
      // calls skip the rendering.
      if((image == null) && (icon != null))
      {
         int width  = icon.getIconWidth();
         int height = icon.getIconHeight();

         if((width > 0) && (height > 0))
         {
            BufferedImage icon_as_image = new BufferedImage(width, height,
                                                            BufferedImage.TYPE_INT_ARGB);
            // The panel only supplies a Component of the right size for paintIcon.
            JPanel component = new JPanel();

            component.setSize(width, height);
            Graphics g = icon_as_image.getGraphics();

            icon.paintIcon(component, g, 0,0);
            image = icon_as_image;
         }
      }
      // The blank 24x24 fallback is not cached, so each call without an image creates a new one.
      return ((image == null) ? new BufferedImage(24,24, BufferedImage.TYPE_INT_ARGB) : image);
   }

   /*
    * Returns a repesentation of this object as a dicom image.
    * This image will have a key value (currently 0x00093001) of
    * (dec)9.12289 which contains the background color of the
    * Thumbnail (as an RGB hex value).
    */
   public DicomFile getDicomImage()
   {
      Hdr hdr = new Hdr();
      DicomFile df = new DicomFile(getImage(), hdr);

      // The value includes alpha because getRGB does, so Color.BLUE (0xFF0000FF) is stored as
      // "0xff0000ff".
      df.put("[0x0009][0x3001]", "0x"+Integer.toHexString(backgroundColor.getRGB()));
      return df;
   }

   public void addMatchingRules(Hdr hdr)
   {
      this.rules = hdr;
   }

   public Hdr getMatchingRules()
   {
      return rules;
   }

   public Thumbnail getFixedSizeInstance(Dimension dim)
   {
      // The same thumbnail is passed as both delegate and parent, so the wrapper paints this
      // object.
      Thumbnail fixedSizeTN = new FixedSizeThumbnail(this, this, dim);

      return fixedSizeTN;
   }

   /*
    * A wrapper for thumbnail that allows it to be painted at a fixed size.
    */
   private static class FixedSizeThumbnail extends Thumbnail
   {
      private Thumbnail parent;
      private final Thumbnail delegate;

      public FixedSizeThumbnail(Thumbnail delegate, Thumbnail parent, Dimension d)
      {
         this.delegate = delegate;
         this.parent = parent;
         // Assigned directly because the overridden setPreferredSize below ignores calls.
         preferredSize = d;
      }

      /*
       * Overrides Thumbnail.setPreferredSize so that nothing
       * happens. Needed so that if anything tries to pass thru
       * a preferredSize then it does not.
       */
      public void setPreferredSize(Dimension preferredSize)
      {
      }

      /*
       * Overrides Thumbnail.paintIcon so that the parent's
       * preferredSize is set every time and to the correct size.
       */
      public void paintIcon(Component comp, Graphics g, int x, int y)
      {
         // This changes the shared parent's size, so the parent keeps this size after the call and
         // across other wrappers, and each wrapper resets it before painting.
         parent.setPreferredSize(preferredSize);
         parent.paintIcon(comp, g, x, y);
      }
   }

   public void setAutoRun(boolean b)
   {
      this.autorun = b;
   }

   public boolean getAutoRun()
   {
      return autorun;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public String getDescription()
   {
      return description;
   }

   public void setAuthor(String author)
   {
      this.author = author;
   }

   public String getAuthor()
   {
      return author;
   }

   /* @param date yyyymmdd */
   public void setDate(String date)
   {
      // Recomputes modTime from the new date and the existing time.
      this.date = NCaseUI.getNormalizedDate(date, null);
      calcModTime();
   }

   private void calcModTime()
   {
      // Each part adds to 0, and an unparseable part contributes nothing.
      modTime = 0;

      try
      {
         // Parsed in the default time zone, giving the millisecond value at local midnight of that
         // day.
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
         java.util.Date date = dateFormat.parse(this.date);

         modTime = date.getTime();
      }
      catch (Exception ignore)
      {
      }
      try
      {
         SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss.S");
         // Parsed in UTC so the result is only the offset into the day; "123000.0" gives
         // 45,000,000 ms, and "123000.5" gives 45,000,005 because the S pattern reads a plain
         // millisecond count.
         timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
         java.util.Date date = timeFormat.parse(time);

         modTime += date.getTime();
      }
      catch (Exception ignore)
      {
      }
   }

   /* @return date yyyymmdd or null */
   public String getDate()
   {
      return date;
   }

   /* @param time hhmmss.S */
   public void setTime(String time)
   {
      this.time = NCaseUI.getNormalizedTime(time);
      calcModTime();
   }

   /* @return time hhmmss.S or null */
   public String getTime()
   {
      return time;
   }

   /*
    * @return the time of creation
    */
   public java.util.Date lastModified()
   {
      return new java.util.Date(modTime);
   }

   public void setLastModified(long modTime)
   {
      // Date and time strings are regenerated from this instant, the reverse of calcModTime.
      this.modTime = modTime;

      Calendar c = Calendar.getInstance();

      c.setTime(new java.util.Date(modTime));
      date = NCaseUI.getNormalizedDate(new java.util.Date(modTime));
      time = NCaseUI.getNormalizedTime(c.getTime());
   }
}
