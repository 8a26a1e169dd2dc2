/*
 * Shows one image component full-screen in a non-modal dialog the size of the screen, with next
 * and previous buttons floating over a scrollable display. The component is never moved into this
 * dialog: addClient takes its data file and colour bar and hands them to a separate TvContainer,
 * `copy`. The constructor or setClient only stores the client, and show loads it through
 * addClient. The buttons and the mouse wheel both lead to stepFrame, which swaps the client for a
 * neighbouring component and reloads it. The clientAdded flag tells whether the current client is
 * already loaded, so every change of client clears it before addClient runs.
 */
package ncase.query;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ncase.swing.NextPrevious;
import ncase.swing.ScrollWheelListener;
import ncase.swing.Tv;
import ncase.swing.TvContainer;
import ncase.swing.TvPane;
import ncase.swing.colour.ColorBarContainer;
import ncase.util.DataFile;
import ncase.util.NCaseUI;

/**
 * The dialog is its own action and wheel listener, so button commands and wheel turns reach the
 * same stepping code.
 */
public class FullScreen extends JDialog implements WindowListener, ActionListener, ScrollWheelListener {

   private JComponent       client;
   /**
    * Set once the current client's data is in `copy`; cleared whenever the client changes, or
    * addClient would skip the reload.
    */
   private boolean          clientAdded;
   /**
    * The screen size is read once here; later resolution changes are not picked up.
    */
   private Dimension        fs;
   private JLayeredPane     layers;
   private JScrollPane      blank;
   private NextPrevious     buttons;
   private TvContainer      copy;
   /**
    * The colour bar last copied into `copy`, compared by identity so an unchanged bar is not
    * copied again; setClient clears it to force a fresh copy.
    */
   private ColorBarContainer clonedBar;

   public FullScreen(String title, JComponent client) {
      // A null owner frame and a modal flag of false, so the dialog stays open without blocking
      // other windows.
      super((Frame)null, title, false);

      // handle a special (thumb) case for images: use its parent which could have a set of images
      this.client = translateTempImage(client);

      fs = Toolkit.getDefaultToolkit().getScreenSize();

      setBounds(0,0,fs.width,fs.height);

      addWindowListener(this);

      // instantiate the copy object and add a mouse wheel listener
      copy = new TvContainer(true);
      copy.addWheelListener(this);
      copy.setDragMode(1, null);

      // add the copy object to the scrollable pane 
      blank = new JScrollPane(copy);
      blank.setPreferredSize(fs);

      // stack the button pane over the scroll pane and use that as the content pane
      buttons = new NextPrevious(this);
      // Adding the button pane at index 0 puts it ahead of the scroll pane in the child list, so
      // Swing paints it on top.
      FSButtonContainer buttonPane = new FSButtonContainer(this, buttons);
      FSLayeredContainer layer = new FSLayeredContainer(this);
      layer.add(blank);
      layer.add(buttonPane, 0);
      layer.setBounds(0, 0, fs.width, fs.height);
      layer.setPreferredSize(fs);
      setContentPane(layer);

      pack();
   }

   public void setClient(String title, JComponent client) {
      this.client = translateTempImage(client);
      // Only marks the new client as not loaded; the data is pushed when show next runs.
      clientAdded = false;
      clonedBar = null;
      if (this.client != null) {
         setTitle(title);
      }
   }

   /**
    * Given a TvPane that holds a temporary image, returns the pane of the enclosing Tv at the temp
    * frame index; any other input, null included, comes back unchanged.
    */
   protected JComponent translateTempImage(JComponent client) {

      if (client instanceof TvPane) {
         TvPane tvp = (TvPane)client;
         if (tvp.getTempImage() != null) {

            int tempFrame = tvp.getTempFrame();

            Tv tv = null;
            // The Tv class is loaded once and cached in the static tvClass for every later
            // ancestor lookup.
            tv = (Tv)SwingUtilities.getAncestorOfClass((null == tvClass) ? (tvClass = loadClass("ncase.swing.Tv")) : tvClass, tvp);
            if (tv != null) {
               client = tv.getPane(tempFrame);
            }
         }
      }
      return client;
   }

   public void show() {
      if (!clientAdded) {
         addClient();
      }
      // addClient runs before the dialog becomes visible, so it opens showing the current client's
      // data.
      super.show();
   }

   private void addClient() {
      if ((client != null) && !clientAdded) {
         clientAdded = true;
         setBounds(0,0,fs.width,fs.height);

         DataFile dload = null;
         ColorBarContainer bar = null;

         Vector dset = new Vector();
         boolean multi = false;
         if (client != null) {
            // Decides if the buttons are shown: true when the client has siblings, or when a lone
            // pane's Tv has sibling Tvs, for example a one-pane Tv among three Tvs.
            Container c = client.getParent();
            if (c != null) {
               multi = (c.getComponentCount() > 1);
               if (!multi && (client instanceof TvPane)) {
                  Tv tvp = null;
                  tvp = (Tv)SwingUtilities.getAncestorOfClass((null == tvClass) ? (tvClass = loadClass("ncase.swing.Tv")) : tvClass, client);
                  if (tvp != null && (tvp.getParent() != null)) {
                     multi = (tvp.getParent().getComponentCount() > 1);
                  }
               }
            }
         }

         if (client instanceof TvPane) {
            TvPane tvp = (TvPane)client;
            dload = tvp.getPaneDataFile();
            DataFile ddata = tvp.getDataFile();
            if (dload != null && ddata != null) {
               // Gives the pane's data file the minimum and maximum of the whole data file before
               // it is displayed.
               dload.setMinMax(ddata.getMinimum(), ddata.getMaximum());
            }
            bar = tvp.getColorBar();
         } else if (client instanceof Tv) {
            Tv tvp = (Tv)client;
            dload = tvp.getDataFile();
            bar = tvp.getColorBar();
         } else {
            // For any other client type dload stays null, so the data set passed on below is
            // empty.
            NCaseUI.trace("ExplorerTool.Fullscreen","Unexpected client:" + client , 2);
         }

         if (dload != null) {
            dset.addElement(dload);
         }

         buttons.setVisible(multi);

         if (copy == null) {
            copy = new TvContainer(true);
            copy.setDragMode(1, null);
            copy.addWheelListener(this);
            blank.setViewportView(copy);
         }

         // install a clone of the color bar only when it changes
         if (clonedBar != bar) {
            // The colour bar is copied only when `copy` supplies one; clonedBar is updated either
            // way.
            ColorBarContainer cbar = copy.getColorBar();
            if (cbar != null) {
               cbar.setDefaultWindowInstalled(true);
               cbar.copy(bar);
            }
            clonedBar = bar;
         }

         // The data set holds at most one data file, the one taken from the client.
         copy.setDataSet(dset, true, null, false);
         repaint();
      }
   }

   public void hide() {
      clientAdded = false;
      super.hide();
      // The client is dropped after hiding, so a later show loads nothing until setClient supplies
      // one.
      client = null;
   }

   public void actionPerformed(ActionEvent evt) {
      String cmd = evt.getActionCommand();
      if ("FSnext".equals(cmd)) {
         stepFrame(true);
      } else if ("FSprevious".equals(cmd)) {
         stepFrame(false);
      }
   }

   /**
    * Moves the client to the next or previous sibling in its parent, wrapping at both ends, and
    * reloads it; a pane at either end moves to the neighbouring Tv instead.
    */
   protected void stepFrame(boolean tostep) {
      if (client == null) return;

      Container cparent = client.getParent();
      if (cparent == null) {
         return;
      }

      int count = cparent.getComponentCount();
      // A Tv with no siblings has nowhere to go; a pane is handled even when alone because it can
      // step to another Tv.
      if (!(client instanceof Tv) || (count >= 2)) {

         // Identity search for the client's index; if it is absent, current ends equal to count.
         int current = 0;
         while (current < count) {
            if (cparent.getComponent(current) == client) break;
            current++;
         }

         if (tostep) {
            if (client instanceof TvPane) {
               if (current + 1 == count) {
                  // past the last pane: go to the first pane of the next TV
                  Tv next = null;
                  next = (Tv)SwingUtilities.getAncestorOfClass((null == tvClass) ? (tvClass = loadClass("ncase.swing.Tv")) : tvClass, client);
                  if (next != null && (next.getParent() != null)) {
                     cparent = next.getParent();
                     int nc = cparent.getComponentCount();
                     // With one Tv holding a single pane there is nothing to step to.
                     if (nc == 1 && count == 1) {
                        return;
                     }
                     for (int log=0; log < nc; log++) {
                        if (cparent.getComponent(log) == next) {
                           // The Tv after this one, wrapping from the last to the first, supplies
                           // its first pane; each sibling of the Tv is cast to Tv.
                           client = ((Tv)cparent.getComponent((log+1) % nc)).getPane(0);
                           clientAdded = false;
                           addClient();
                           return;
                        }
                     }
                  }
               }
            }
            // Forward wrap: with count 3 and current 2, (2+1)%3 gives 0, the first component.
            client = (JComponent)cparent.getComponent((current+1) % count);
         } else {
            if (client instanceof TvPane) {
               if (0 == current) {
                  // before the first pane: go to the last pane of the previous TV
                  Tv prev = null;
                  prev = (Tv)SwingUtilities.getAncestorOfClass((null == tvClass) ? (tvClass = loadClass("ncase.swing.Tv")) : tvClass, client);
                  if (prev != null && (prev.getParent() != null)) {
                     cparent = prev.getParent();
                     int nc = cparent.getComponentCount();
                     if (nc == 1 && count == 1) {
                        return;
                     }
                     for (int log=0; log < nc; log++) {
                        if (cparent.getComponent(log) == prev) {
                           // Adding nc-1 steps back one position without going negative: log 0
                           // with nc 4 gives 3, the last Tv.
                           Tv newtv = (Tv)cparent.getComponent((log+(nc-1)) % nc);
                           client = newtv.getPane(newtv.getNumPanes()-1);
                           clientAdded = false;
                           addClient();
                           return;
                        }
                     }
                  }
               }
            }
            // Backward wrap: with count 3 and current 0, (0+2)%3 gives 2, the last component.
            client = (JComponent)cparent.getComponent((current + (count - 1)) % count);
         }

         clientAdded = false;
         addClient();
      }
   }

   public void windowActivated(WindowEvent e) {}

   public void windowDeactivated(WindowEvent e) {}

   public void windowClosed(WindowEvent e) {}

   public void windowOpened(WindowEvent e) {}

   public void windowClosing(WindowEvent e) {}

   public void windowIconified(WindowEvent e) {}

   public void windowDeiconified(WindowEvent e) {}

   public void mouseWheelMoved(MouseWheelEvent e) {
      // Positive rotation steps forward; zero or negative steps back.
      if (e.getWheelRotation() > 0) {
         this.stepFrame(true);
      } else {
         this.stepFrame(false);
      }
   }

   static Class tvClass;
   static Class loadClass(String cname) {
      try {
         return Class.forName(cname);
      } catch (ClassNotFoundException ce) {
            // The checked lookup failure becomes an error, so callers of loadClass need no catch.
            throw new NoClassDefFoundError(ce.getMessage());
      }
   }

   private static class FSButtonContainer extends JComponent {
      private final FullScreen owner;
      public FSButtonContainer(FullScreen owner, JComponent c) {
         this.owner = owner;
         setLayout(null);
         setOpaque(false);
         add(c);
      }

      /**
       * Pins the buttons to the top right, 8 pixels down: with width 1920 and buttons 100 wide, x
       * is 1920-(100+48+16), which is 1756.
       */
      public void doLayout() {
         JComponent c = (JComponent)getComponent(0);
         Dimension mine = getSize();
         Dimension theirs = c.getPreferredSize();
                       // buttons   + hscroll + margin
         int x = mine.width - (theirs.width  + 48    + 16);
         int y = 8;

         c.setBounds(x, y, theirs.width, theirs.height);
      }
   }

   private static class FSLayeredContainer extends JComponent {
      private final FullScreen owner;
      public FSLayeredContainer(FullScreen owner) {
         this.owner = owner;
         setLayout(null);
         setOpaque(false);
      }

      /**
       * Every child is stretched to the full size, so the scroll pane and the button layer overlap
       * exactly.
       */
      public void doLayout() {
         Dimension mine = getSize();
         for (int x=getComponentCount()-1; x>=0; x--) {
            ((JComponent)getComponent(x)).setBounds(0,0,mine.width,mine.height);
         }
      }
   }
}
