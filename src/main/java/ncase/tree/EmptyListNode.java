package ncase.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Leaf standing for a list without rows ("No matches found").
 */
public class EmptyListNode extends DefaultMutableTreeNode {
  private QueryListModel model;

  public EmptyListNode(QueryListModel model) {
    super(null, false);
    this.model = model;
  }

  public QueryListModel getListModel() {
    return model;
  }
}
