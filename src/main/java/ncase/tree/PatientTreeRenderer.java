/*
 * Draws and edits the rows of the patient tree: patient entries, placeholders for empty result
 * lists, and column-title rows for each query list model. One shared entry component is
 * reconfigured for every painted entry row, and a second one for editing. Title rows get a title
 * component cached per model, held in three parallel vectors keyed by the model's text form. The
 * title editor reports column reorders, width changes and swaps back here; these are written into
 * the model's fields and passed on to registered query model listeners. Cell editor listeners are
 * called only from the stop and cancel methods.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ncase.util.NCaseUI;
import ncase.util.QueryModelListener;

public class PatientTreeRenderer
  implements TreeCellRenderer, TreeCellEditor, ColumnChangeListener,
             Serializable
{
  /**
   * Component returned for every painted entry row; configureEntryForNode reconfigures it on each
   * call, so its state reflects only the last row painted.
   */
  private transient PatientListEntryRenderer entry;
  /**
   * titles, processes and models are parallel: the same index holds a title renderer, the toText
   * form of its model, and the model itself. putTitleForModel and clearCache change all three
   * together.
   */
  private Vector titles;
  private Vector processes;
  private Vector models;
  /**
   * Single title component used for editing any title row, and the only title this class registers
   * itself with as a ColumnChangeListener.
   */
  private transient PatientTitleRenderer titleEditor;
  private transient PatientListEntryRenderer entryEditor;
  private transient EmptyRenderer empty;
  /**
   * Component handed out by the last getTreeCellEditorComponent call; getCellEditorValue reads it.
   */
  private transient Component editor;
  private Vector editListeners;
  private Vector queryListeners;
  private Color selectedColor=
      NCaseUI.getColor("PatientTree.selectedColor",new Color(0xB7B7FF));
  private Color entryColor, titleColor=
      NCaseUI.getColor("PatientTree.titleColor",Color.black);
  /**
   * Row background shades, picked in configureEntryForNode by level modulo the array length.
   */
  private Color[] tableShades;
  private boolean iconsEnabled;

  public PatientTreeRenderer() {
    entryColor=
      NCaseUI.getColor("PatientTree.foregroundColor",Color.black);
    iconsEnabled=
      NCaseUI.getBoolean("PatientTree.showThumbnails",true);

    // Painting and editing use separate entry components, so configuring one for an edit leaves
    // the other as it was painted.
    entry=new PatientListEntryRenderer();
    entry.setForeground(entryColor);
    entry.setIconsEnabled(iconsEnabled);

    entryEditor=new PatientListEntryRenderer();
    entryEditor.setForeground(entryColor);
    entryEditor.setIconsEnabled(iconsEnabled);

    titles=new Vector();
    processes=new Vector();
    models=new Vector();

    titleEditor=new PatientTitleRenderer();
    titleEditor.setForeground(titleColor);
    titleEditor.addColumnChangeListener(this);

    empty=new EmptyRenderer();

    editListeners=new Vector();
    queryListeners=new Vector();

    // look for color values set with vector parameter call
    int numItems=NCaseUI.getVectorSize("PatientTree.backgroundColor");
    // Shades come from the indexed keys PatientTree.backgroundColor[0] upward when that vector has
    // any items; otherwise seven built-in colors are used.
    if (numItems>0) {
      tableShades=new Color[numItems];
      for (int i=0; i<numItems; i++) {
        tableShades[i]=NCaseUI.getColor(
          "PatientTree.backgroundColor["+i+"]");
      }
    }
    else {
      tableShades=new Color[7];
      tableShades[0]=new Color(0x8DA2F5);
      tableShades[1]=new Color(0xE8E8E8);
      tableShades[2]=new Color(0xFFFFFF);
      tableShades[3]=new Color(0xFFFFFF);
      tableShades[4]=new Color(0xFFFFFF);
      tableShades[5]=new Color(0xFFFFFF);
      tableShades[6]=new Color(0xFFFFFF);
    }
  }

  // TreeCellRenderer methods
  synchronized public Component getTreeCellRendererComponent(JTree tree,
                                                             Object value,
                                                             boolean selected,
                                                             boolean expanded,
                                                             boolean leaf,
                                                             int row,
                                                             boolean focus)
  {
    // Entry rows get the shared entry component, empty lists the empty placeholder, and title rows
    // a per-model title; any other value yields null.
    if (value instanceof PatientTreeNode) {
      PatientTreeNode node=(PatientTreeNode)value;

      configureEntryForNode(tree,entry,node,selected);
      return entry;
    }

    if (value instanceof EmptyListNode) {
      EmptyListNode node=(EmptyListNode)value;

      configureEmptyRenderer(empty,node);
      return empty;
    }

    if (value instanceof PatientListTitleNode) {
      PatientListTitleNode node=(PatientListTitleNode)value;

      QueryListModel model=node.getListModel();

      PatientTitleRenderer title=getTitleForModel(model);

      // The first time a model's title is painted, a new title component is cached for it; that
      // cached title is also what later makes the row editable in getEditableFromEvent.
      if (title==null) {
        title=new PatientTitleRenderer();
        putTitleForModel(model,title);
      }

      // The title takes the entry component's unit width, so titles and entries are laid out with
      // the same unit.
      title.setUnitWidth(entry.getUnitWidth());
      title.setTitleModel(model);
      title.setForeground(titleColor);
      title.setSize(title.getPreferredSize());
      return title;
    }

    // error
    return null;
  }

  /**
   * Replaces the painting component; title and empty rows also read their unit width from it.
   */
  public void setListItemRenderer(PatientListEntryRenderer entry) {
    this.entry=entry;
  }

  public void setListItemEditor(PatientListEntryRenderer entry) {
    this.entryEditor=entry;
  }

  /**
   * Finds the list model in the cache which matches the one given.
   */
  public QueryListModel findEquivalentQueryModel(QueryListModel model) {
    // Matching is by toText equality, not identity: the first cached model with the same text is
    // returned, and null when none matches or the cache is empty.
    int numItems=processes.size();
    String check=model.toText();

    for (int i=0; i<numItems; i++) {
      String textModel=(String)processes.elementAt(i);
      if (textModel.equals(check)) {
        QueryListModel checkModel=(QueryListModel)models.elementAt(i);
        return checkModel;
      }
    }

    return null;
  }

  private PatientTitleRenderer getTitleForModel(QueryListModel model) {
    // Returns null when no title has been cached for a model with this text, including after
    // clearCache.
    int index=processes.indexOf(model.toText());
    if (index<0) return null;
    return (PatientTitleRenderer)titles.elementAt(index);
  }

  private void putTitleForModel(QueryListModel model,PatientTitleRenderer title)
  {
    // keep the existing entry if this model is already cached
    if (processes.indexOf(model.toText())>=0) return;


    // All three vectors grow together, so one index keeps addressing the matching text, title and
    // model.
    processes.addElement(model.toText());
    titles.addElement(title);
    models.addElement(model);
  }

  // ColumnChangeListener methods
  public void columnOrdered(Object sender,Object source,int column)
  {
    // Listeners are called in order until elementAt runs past the end and throws; the empty catch
    // ends the loop, and it also ends it early if a listener itself throws.
    int index=0;

    try {
      while (true) {
        QueryModelListener listener=
          (QueryModelListener)queryListeners.elementAt(index++);

        // Only the source object is passed on; the column argument is not used.
        listener.queryOrderChanged(source);
      }
    }
    catch (Exception e) { }
  }

  /**
   * Stores a resized column in the model's fields under the column's model index, then resizes the
   * title editor, refreshes the cached title for the model, and notifies query model listeners.
   * For example, a TableColumn with model index 2 and a column argument of 120 leads to
   * setPreferredVisibleFieldWidth(2, 120).
   */
  public void columnWidthChanged(Object sender,Object source,int column) {
    // ignore changes for non-QueryListModel source
    if (!(source instanceof QueryListModel)) return;
    // ignore changes if this isn't a column
    if (!(sender instanceof TableColumn)) return;
    // ignore changes if the model has no fields
    if (((QueryListModel)source).getFields()==null) return;

    // The model index, not the view position, selects the field; columnSwapped keeps the two in
    // step.
    int index=((TableColumn)sender).getModelIndex();

    ((QueryListModel)source).getFields().
      setPreferredVisibleFieldWidth(index,column);

    // update the main title by manually setting it to its new
    // preferred size
    titleEditor.updateColumnModel(false);

    Dimension max=titleEditor.getPreferredSize();
    Rectangle b=titleEditor.getBounds();

    // Only the width is changed, so the editor keeps its laid-out position and height.
    if (b.width!=max.width) {
      titleEditor.setBounds(b.x,b.y,max.width,b.height);
    }

    // also update the title for this model
    PatientTitleRenderer title=getTitleForModel((QueryListModel)source);

    // A model whose title has never been painted has no cached title to refresh.
    if (title!=null) {
      title.updateColumnModel(false);
    }

    // notify anyone who cares, that the query process has changed
    int index2=0;

    try {
      while (true) {
        QueryModelListener listener=
          (QueryModelListener)queryListeners.elementAt(index2++);

        listener.queryModelChanged(source);
      }
    }
    catch (Exception e) {
      // force the title's parent to re-layout
      titleEditor.getParent().validate();
      return;
    }
  }

  /**
   * Handles two columns trading places: each moved column's model index is reset to its new
   * position, then the same two fields are swapped in the model and query model listeners are
   * notified. After swapping columns 0 and 3, column 0 gets model index 0 and column 3 gets model
   * index 3, matching the swapped field order.
   */
  public void columnSwapped(Object sender,Object source,int off1,int off2) {
    // swap indices as well
    if (sender instanceof DefaultTableColumnModel) {
      DefaultTableColumnModel model=(DefaultTableColumnModel)sender;

      model.getColumn(off1).setModelIndex(off1);
      model.getColumn(off2).setModelIndex(off2);
    }

    // ignore changes for non-QueryListModel source
    if (!(source instanceof QueryListModel)) return;

    // swap the fields
    ((QueryListModel)source).getFields().swapColumns(off1,off2);

    // notify anyone who cares, that the query process has changed
    int index2=0;

    // Same listener loop as in columnOrdered, ending on the first exception.
    try {
      while (true) {
        QueryModelListener listener=
            (QueryModelListener)queryListeners.elementAt(index2++);
        listener.queryModelChanged(source);
      }
    }
    catch (Exception e) { }
  }

  // TreeCellEditor methods
  public Component getTreeCellEditorComponent(JTree tree,Object value,
                                              boolean selected,
                                              boolean expanded,
                                              boolean leaf,
                                              int row)
  {
    editor=null;

    if (value instanceof PatientListTitleNode) {
      PatientListTitleNode node=(PatientListTitleNode)value;

      QueryListModel model=node.getListModel();

      PatientTitleRenderer title=getTitleForModel(model);

      // When a cached title exists for this model's text but holds another model instance (the one
      // it was last painted with), that instance is edited instead.
      if (title!=null) {
        QueryListModel title_model=title.getTitleModel();

        if (title_model!=model) {
          // use the selected title model
          model=title_model;
        }
      }

      // The single titleEditor is retargeted to this row's model for each edit.
      titleEditor.setUnitWidth(entry.getUnitWidth());
      titleEditor.setTitleModel(model);
      titleEditor.setForeground(titleColor);

      editor=titleEditor;
    }
    else if (value instanceof PatientTreeNode) {
      PatientTreeNode node=(PatientTreeNode)value;

      // Entry rows are configured exactly as for painting, but on the separate editor component.
      configureEntryForNode(tree,entryEditor,node,selected);
      editor=entryEditor;
    }

    editor.setSize(editor.getPreferredSize());
    return editor;
  }

  /**
   * Duplicates are ignored, so each listener is called at most once per stop or cancel.
   */
  public void addCellEditorListener(CellEditorListener p1) {
    if (!editListeners.contains(p1)) editListeners.addElement(p1);
  }

  public void removeCellEditorListener(CellEditorListener p1) {
    editListeners.removeElement(p1);
  }

  /**
   * Duplicates are ignored, so each query model listener hears each change once.
   */
  public void addQueryModelListener(QueryModelListener l) {
    if (!queryListeners.contains(l)) queryListeners.addElement(l);
  }

  public void removeQueryModelListener(QueryModelListener l) {
    queryListeners.removeElement(l);
  }

  /**
   * Clears the title cache.
   */
  public void clearCache() {
    // Empties the three title-cache vectors together, then clears both entry components' own
    // caches; titles must be painted again before they become editable.
    processes.removeAllElements();
    titles.removeAllElements();
    models.removeAllElements();
    entry.clearCache();
    entryEditor.clearCache();
  }

  private JTree getTreeFromEvent(EventObject e) {
    Object source=e.getSource();

    if (source instanceof JTree) return (JTree)source;
    return null;
  }

  private TreePath getPathFromEvent(EventObject e) {
    JTree tree;

    // Events whose source is not a JTree give no path, so they are not editable.
    if ((tree=getTreeFromEvent(e))==null) return null;

    // Mouse events use the row nearest the pointer; other events fall back to the current
    // selection, which may be null.
    if (e instanceof MouseEvent) {
      return tree.getClosestPathForLocation(
        ((MouseEvent)e).getX(),((MouseEvent)e).getY());
    }

    return tree.getSelectionPath();
  }

  private boolean getEditableFromEvent(EventObject e) {
    TreePath path;

    if ((path=getPathFromEvent(e))==null) return false;

    Object component=path.getLastPathComponent();

    // can't edit a regular node
    if (component instanceof PatientTreeNode) return false;

    // Only a title row whose model already has a cached title component can be edited; entry rows,
    // empty rows and uncached titles cannot.
    if (component instanceof PatientListTitleNode) {
      PatientListTitleNode node=(PatientListTitleNode)component;
      QueryListModel model=node.getListModel();
      PatientTitleRenderer title=getTitleForModel(model);

      if (title!=null) return true;
    }

    return false;
  }

  // TreeCellEditor methods
  public boolean isCellEditable(EventObject e) {
    return getEditableFromEvent(e);
  }

  public boolean shouldSelectCell(EventObject p1) {
    return true;
  }

  /**
   * Each listener receives its own new ChangeEvent with this object as source; the result is
   * always true, so stopping is never refused.
   */
  public boolean stopCellEditing() {
    int index=0;

    try {
      while (true) {
        CellEditorListener listener=
          (CellEditorListener)editListeners.elementAt(index++);

        listener.editingStopped(new ChangeEvent(this));
      }
    }
    catch (Exception e) { }

    return true;
  }

  /**
   * Notifies listeners in the same way as stopCellEditing, but through editingCanceled.
   */
  public void cancelCellEditing() {
    int index=0;

    try {
      while (true) {
        CellEditorListener listener=
          (CellEditorListener)editListeners.elementAt(index++);

        listener.editingCanceled(new ChangeEvent(this));
      }
    }
    catch (Exception e) { }
  }

  /**
   * The value is the toString of the last editor component, or null if no editor has been handed
   * out yet.
   */
  public Object getCellEditorValue() {
    if (editor!=null) return editor.toString();

    return null;
  }

  private void configureEmptyRenderer(EmptyRenderer renderer,
                                      EmptyListNode node)
  {
    QueryListModel model=node.getListModel();

    renderer.setEmptyModel(model);
    renderer.setUnitWidth(entry.getUnitWidth());

    String process=model.getLastQuery();

    // Lists whose last query text starts with pop3: are labelled Empty; all others, including a
    // null last query, show No matches found, both passed through translation.
    if (process==null || !process.startsWith("pop3:")) {
      renderer.setText(NCaseUI.getTranslation("No matches found"));
    }
    else {
      renderer.setText(NCaseUI.getTranslation("Empty"));
    }

    renderer.setSize(renderer.getPreferredSize());
  }

  /**
   * Sets an entry component's first and last flags, text, unread and new marks, icons, progress,
   * duration, entry count and background for one node.
   */
  protected void configureEntryForNode(JTree tree,
                                       PatientListEntryRenderer entry,
                                       PatientTreeNode node,boolean selected)
  {
    // keep track of node indices as only top level nodes
    // will be entries if expanded, so the index as passed
    // to the renderer is not exactly the true position
    QueryListModel model=node.getListModel();

    TreeNode parent;
    DefaultMutableTreeNode sibling;
    int unalteredIndexInParent=0;
    int indexInParent=0;
    boolean entryIsLast=false;

    // Any exception in this block, such as a node without a parent, skips the rest and keeps
    // whatever values indexInParent and entryIsLast had reached.
    try {
      parent=node.getParent();

      indexInParent=parent.getIndex(node);

      // An entry counts as last only when it is its parent's final child and is itself collapsed.
      if (indexInParent==(parent.getChildCount()-1) &&
          !tree.isExpanded(new TreePath(node.getPath())))
        entryIsLast=true;

      // For the first child this asks for child -1 and throws, leaving indexInParent at 0, so the
      // node is marked first.
      sibling=(DefaultMutableTreeNode)parent.getChildAt(indexInParent-1);

      // is the node above expanded
      if (!tree.isExpanded(new TreePath(sibling.getPath()))) {
        // the node above is NOT expanded, so adjust our 'displayed' position
        // by looking to see if ANY of the siblings before it are entries

        // skip back from current position and decrement index if
        // sibling is NOT an entry
        unalteredIndexInParent=indexInParent;

        // Example: children [title, entry, entry] with this node at 2 and its collapsed sibling at
        // 1; the loop finds the title at 0, so indexInParent drops from 2 to 1, counting only
        // entry rows.
        for (int i=0; i<unalteredIndexInParent; i++) {
          TreeNode previousNode=parent.getChildAt(i);
          // if NOT an entry then assume an empty or title and skip it
          if (!(previousNode instanceof PatientTreeNode)) indexInParent--;
        }
      }
    }
    catch (Exception e) { }

    entry.setIsFirstEntry(indexInParent==0);
    entry.setIsLastEntry(entryIsLast);
    entry.setModel(model);
    entry.setText(node.toString());

    boolean isUnRead=false;

    if (model!=null) isUnRead=model.isUnRead(node.toString());

    entry.setIsUnRead(isUnRead);

    // The new-entry flag is applied only to read entries.
    if (!isUnRead) entry.setIsNewEntry(node.getNewEntry());

    entry.setForeground(entryColor);
    // Root nodes never show icons, whatever the thumbnail setting.
    entry.setIconsEnabled(iconsEnabled && !node.isRootNode());
    // Progress and duration are reset on each call because one component is shared across rows.
    entry.showProgress(false,0);
    entry.setQueryDuration(0);

    // A PatientRootNode shows its child list's query duration, progress while updating, and size,
    // and takes its shade from that child list; with no child model it shows progress with the
    // value -1.
    if (node instanceof PatientRootNode) {
      QueryListModel childModel=((PatientRootNode)node).getChildModel();
      // a root node is shaded by its child list's level
      model=childModel;

      if (childModel!=null) {
        entry.setQueryDuration(childModel.getLastQueryDuration());

        if (childModel.getUpdating()) {
          entry.showProgress(true,childModel.getPercentThru());
        }
      }
      else {
        entry.showProgress(true,-1);
      }

      // A root node that has no parent in the tree shows a count of 0.
      if (node.getParent()==null)
        entry.setNumEntries(0);
      else
        entry.setNumEntries(childModel==null ? 0 : childModel.getSize());
    }

    if (selected)
      entry.setBackground(selectedColor);
    else {
      int level=node.getLevel();

      int modelLevel=-1;

      if (model!=null) modelLevel=model.getLevel();

      // The model's level is used when it is zero or more; otherwise the node's tree depth is.
      // With the seven default shades, level 8 picks tableShades[8 % 7], which is tableShades[1].
      int choiceName=(modelLevel>=0) ? modelLevel : level;

      entry.setBackground(tableShades[choiceName%tableShades.length]);
    }

    entry.setSize(entry.getPreferredSize());
  }
}
