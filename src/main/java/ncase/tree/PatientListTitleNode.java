package ncase.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Leaf drawn as the column titles of the list whose rows follow it.
 */
public class PatientListTitleNode extends DefaultMutableTreeNode {
  private QueryListModel model;

  public PatientListTitleNode(QueryListModel model) {
    super(null, false);
    this.model = model;
  }

  public QueryListModel getListModel() {
    return model;
  }
}
