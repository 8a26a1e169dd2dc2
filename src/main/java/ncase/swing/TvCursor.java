package ncase.swing;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JComponent;

/**
 * An overlay cursor acting on a set of client components. Clients that are
 * AccessibleData are switched into updating mode while the cursor is used.
 */

public class TvCursor extends OverlayObject implements Serializable {

  /**
   * This field is transient, so it is null after deserialisation until setClients is called.
   */
  protected transient JComponent[] clients;

  public TvCursor(final JComponent[] comp, int startScroll, String title, 
                  int offsets, String label) {
    this(comp, 0, startScroll, title, offsets, label);
  }

  public TvCursor(final JComponent[] comp, int index, int startScroll,
                  String title, int offsets, String label) {
    // comp must hold more than index elements. Only comp[index] is passed to the superclass; the
    // whole array becomes the client list.
    super(comp[index], startScroll, title, -1, -1, offsets);
    clients = comp;
    setTitle(label);

    setIsSnappable(true);
    setIsMoveable(true);
    setIsEditable(true);
  }

  /**
   * A single-client cursor is fixed in place and cannot be edited.
   */
  public TvCursor(JComponent comp) {
    super(comp);
    clients = new JComponent[1];
    clients[0] = comp;
    setIsMoveable(false);
    setIsEditable(false);
  }

  /*
   * Default serialisation; the clients are transient and not written
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }

  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    in.defaultReadObject();
  }

  public void setClients(JComponent[] components) {
    clients = components;
  }

  public void initEvent(JComponent dataComp, MouseEvent e) {}

  public void deltaEvent(JComponent dataComp, MouseEvent e) {}

  /****************************************************************************************
   * The updateEvent, called at the end of a drag. Does nothing by default.
   * @param dataComp
   *            the component in which the event was received
   * @param e
   *            the mouse event that was received
   ****************************************************************************************/
  public void updateEvent(JComponent dataComp, MouseEvent e) {}

  public boolean hasDragFocus() {
    return false;
  }

  /**
   * Sets the updating state of every AccessibleData client.
   */
  protected void activateClients(boolean action) {
    // The loop stops when getClient throws. That happens past the last AccessibleData client, or
    // at once if clients is null.
    try {
      int a = 0;
      while (true) {
        getClient(a++).setUpdating(action);
      }

    } catch (Exception ignore) { /* no more clients */}
  }
  
  
  /**
   * Use to iterate over the component clients of this cursor
   */
  
  protected AccessibleData getClient(int idx) 
    throws ArrayIndexOutOfBoundsException, NullPointerException {
      
      // Only AccessibleData entries are counted. For example, with clients {A, plain, B} where A
      // and B are AccessibleData, idx 1 returns B. Every call rescans the array from the start.
      int key=0; int count = 0;
      while (true) {
        if (clients[key] instanceof AccessibleData) {
          if (count==idx) return (AccessibleData) clients[key];
          else count++;
        }
        key++;
      }
      
    }
  

}
