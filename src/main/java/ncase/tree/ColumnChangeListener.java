package ncase.tree;

/**
 * Told when the columns of a list title are reordered, resized or swapped; model is the list whose
 * columns changed.
 */
public interface ColumnChangeListener {
  public void columnOrdered(Object sender, Object model, int column);
  public void columnWidthChanged(Object sender, Object model, int width);
  public void columnSwapped(Object sender, Object model, int from, int to);
}
