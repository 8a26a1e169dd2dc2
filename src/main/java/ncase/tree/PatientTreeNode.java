package ncase.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node in the patient tree.  Also stores the QueryListModel which the
 * node came from, as well as the index within that list at which the
 * node was created.
 */
public class PatientTreeNode extends DefaultMutableTreeNode {
  /**
   * List model which this node came from.  Not necessarily the active
   * or latest list from which the node came from, but the list which
   * was visible when the node was created.
   *
   * @see QueryListModel#getExpansionInstance
   */
  protected QueryListModel fromList;

  /**
   * Index of this entry within its list model of origin.  Not necessarily
   * the active or latest index, but the index at which the node was
   * created.
   */
  protected int indexInList;

  /** True if this entry is busy expanding. */
  protected boolean busy;

  /** True if this entry has expanded already. */
  protected boolean expanded;

  /** True if this entry's list model is valid. */
  protected boolean validated;

  /** True if this entry was just added. */
  protected boolean newEntry;

  /** True if this is a top node in the tree. */
  protected boolean isRootNode;

  /**
   * Stores the given index as is. It is not checked against fromList.
   */
  public PatientTreeNode(String name, QueryListModel fromList, int indexInList) {
    super(name);

    this.fromList = fromList;
    this.indexInList = indexInList;
  }

  /**
   * fromList must be non-null here, because the index is looked up in it at once by the node's
   * name.
   */
  public PatientTreeNode(String name, QueryListModel fromList) {
    super(name);
    this.fromList = fromList;
    indexInList = currentIndex();
  }

  /**
   * Gets whether this node's list is valid.
   */
  public boolean getValidated() {
    return validated;
  }

  /**
   * Sets whether this node's list is valid.
   */
  public void setValidated(boolean validated) {
    this.validated = validated;
  }

  /**
   * Makes this node a root node.  A root node is at the top of the tree.
   */
  public void setRootNode(boolean isRootNode) {
    this.isRootNode = isRootNode;
  }

  /**
   * Gets whether this node is a root node.  A root node is at the
   * top of the tree.
   */
  public boolean isRootNode() {
    return isRootNode;
  }

  /**
   * Updates this node to reflect the given list model as its parent.  This
   * updates both the list model and the index, presumably this is because
   * the node was moved within its parent list.
   * <P>
   * This form of the method determines the index dynamically.  Use the
   * updateList(model, index) method instead to update the index explicitly.
   *
   * @see #updateList(QueryListModel, int)
   */
  public void updateList(QueryListModel fromList) {
    // The index is found by name in the new list. The lookup only finds the node if its name is
    // already in that list.
    updateList(fromList, fromList.indexOf(toString()));
  }

  /**
   * Updates this node to reflect the given list model as its parent.  This
   * updates both the list model and the index, presumably this is because
   * the node was moved within its parent list.
   * <P>
   * The given index is used explicitly to determine this node's index in
   * its list of origin.  Use the updateList(model) method instead to update
   * the index using this information to dynamically determine the index.
   *
   * @see #updateList(QueryListModel)
   */
  public void updateList(QueryListModel fromList, int indexInList) {
    // Both fields are replaced together. No listener or tree model is told of the change.
    this.fromList = fromList;
    this.indexInList = indexInList;
  }

  /**
   * Gets the list model at which this node is currently located.  This may
   * be different than the list at which the node was created, if the list
   * has been moved within the parent list.  If, however, a clone model of
   * the parent list is being queried, then this will be the clone instance
   * from which it came.
   */
  public QueryListModel getListModel() {
    return fromList;
  }

  /**
   * Gets the current index of this node within its list.  This may be different
   * than the index at which the node was created, if the node has moved within
   * the list.
   */
  public int currentIndex() {
    // Looks up by display string rather than by identity, so two nodes with the same name in one
    // list get the same index. Throws NullPointerException when fromList is null.
    return fromList.indexOf(toString());
  }

  /**
   * Gets the index of this node within its originating list.  This is the
   * index of the node at the time it was created, and may be different than
   * the index of the node at the current time, if the node has changed indices
   * within its list.
   *
   * @see #currentIndex
   */
  public int getIndexInList() {
    // Stays the value from creation or the last updateList call. Use currentIndex for the live
    // position.
    return indexInList;
  }

  /**
   * Gets whether this node is new.  This refers to whether the node was just
   * added in the current refresh or not, and is only used for display
   * purposes.
   */
  public boolean getNewEntry() {
    return newEntry;
  }

  /**
   * Sets whether this node is new.  This refers to whether the node was just
   * added in the current refresh or not, and is only used for display
   * purposes.
   */
  public void setNewEntry(boolean newEntry) {
    this.newEntry=newEntry;
  }

  /**
   * Gets whether this node is busy expanding.
   */
  public boolean getIsExpanding() {
    return busy;
  }

  /**
   * Sets whether this node is busy expanding.
   */
  public synchronized void setExpanding(boolean busy) {
    // Only this setter takes the node's monitor; getIsExpanding reads the field without it.
    this.busy=busy;
  }

  /**
   * Gets whether this node has expanded.
   */
  public boolean getExpanded() {
    return expanded;
  }

  /**
   * Sets whether this node has expanded.
   */
  public void setExpanded(boolean expanded) {
    this.expanded=expanded;
  }
}
