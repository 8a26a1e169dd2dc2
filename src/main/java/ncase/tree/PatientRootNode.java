package ncase.tree;

/**
 * Top node of one source in the patient tree: it has no list of its own (getListModel is null) but
 * holds the list of the rows below it.
 */
public class PatientRootNode extends PatientTreeNode {
  private QueryListModel childModel;

  public PatientRootNode(String name, QueryListModel childModel, int index) {
    super(name, null, index);
    this.childModel = childModel;
    setRootNode(true);
  }

  public QueryListModel getChildModel() {
    return childModel;
  }
}
