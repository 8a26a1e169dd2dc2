package ncase.tree;

/**
 * A list shown under a node of the patient tree: its rows are the elements of a ListModel.
 */
public interface TreeList extends javax.swing.ListModel {
}
