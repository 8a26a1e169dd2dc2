/*
 * Callbacks a patient tree sends to its owner: load a protocol, show or open the selection, react
 * to tree changes, and copy selected paths.
 */
package ncase.tree;

import javax.swing.tree.TreePath;

import ncase.protocol.Protocol;

/**
 *	Public messaging interface, for delegation of selection commands
 */

public interface PatientTreeListener {
	
	public void loadProtocol(Protocol protocol);
	
	public void displaySelection();
	
	public void openSelection();
	
	public void treeHasChanged();
	
	public void treeUpdate();
	
	public boolean copySelection(TreePath[] path, Object newSource);
}
