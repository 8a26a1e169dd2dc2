/*
 * A JTree of patient query nodes that turns mouse gestures into action events, popup menus and
 * drag-and-drop transfers, and keeps node order in step with query list models. Left double-clicks
 * become "display", "open" or renderer-supplied action events sent back to the tree itself.
 * Right-clicks on list entries show a menu from the renderer or from the registered menu
 * generator. The tree is its own Transferable: a drag carries the selected paths, and a drop hands
 * them with the target path to every registered PatientTreeListener. Query order and model
 * callbacks walk the whole model recursively, syncing list models that share a query process.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ncase.tree.PatientListEntryRenderer;
import ncase.tree.PatientListTitleNode;
import ncase.tree.PatientTitleRenderer;
import ncase.tree.PatientTreeListener;
import ncase.tree.PatientTreeNode;
import ncase.tree.PatientTreeRenderer;
import ncase.tree.QueryListModel;
import ncase.util.BusyStatusListener;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.QueryModelListener;

public class QueryTree extends JTree implements ActionListener, BusyStatusListener, QueryModelListener,
	DragSourceListener, DragGestureListener, Transferable, DropTargetListener, Autoscroll
{
	/**
	 * PatientTreeListener registrations that receive drops; dispose sets this to null, after which
	 * drop rejects every transfer.
	 */
	protected Vector listeners;
	/**
	 * Last mouse position, written by CursorController.mouseMoved, so that busyStatusChanged can
	 * recompute the cursor without a mouse event.
	 */
	protected       Point p = new Point( 0,0 );
	protected       boolean busy = false;

	protected boolean autoIndent;
	/**
	 * When true, the query callbacks pass sharePerUpdate=false to updateModel, so other list
	 * models for the same query process get their fields cloned from the changed model.
	 */
	protected boolean shareProcessTitles = true;

	private transient CursorController cursorController = new CursorController( this );
	/**
	 * Selection path at the time of the latest single left click, recorded by
	 * TreeMenuMouseAdapter.
	 */
	protected transient TreePath singleClickPath;
	protected QueryMenuGenerator qmg;

	/**
	 * Created before the constructor body runs; both arguments are this tree.
	 */
	TreeMenuMouseAdapter menuListener = new TreeMenuMouseAdapter( this, this );

	public void processMouseMotionEvent( MouseEvent e ) {
		// Sets NCaseUI.notDead on every mouse motion event before normal dispatch.
		NCaseUI.notDead = true;
		super.processMouseMotionEvent( e );
	}

	@Override
	public void busyStatusChanged( Object  source, boolean isBusy ) {
		this.busy = isBusy;
		// A busy change arrives without a location, so the cursor is re-evaluated at the last
		// recorded mouse point.
		updateCursor( p.x, p.y );
	}

	/**
	 * Chooses the wait cursor when the row's PatientTreeNode list model is updating or the tree is
	 * busy, otherwise the default cursor. When no path is hit at either x position, only the busy
	 * flag decides. Rows whose node is not a PatientTreeNode leave the cursor unchanged.
	 */
	public void updateCursor( int x, int y ) {
		TreePath path = getPathForLocation( x, y );
		if ( path == null ) {
			// Retries at a fixed x of 200 on the same y, so a point beside a row's label still
			// matches if that label covers that column.
			path = getPathForLocation( 200, y );
			if ( path == null ) {
				if ( busy )
					setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
				else setCursor( Cursor.getDefaultCursor() );
				return;
			}
		}
		Object treeNode = path.getLastPathComponent();
		if ( treeNode instanceof PatientTreeNode ) {
			PatientTreeNode ptn = (PatientTreeNode)treeNode;
			// Any exception from reading the list model, such as a null model, is ignored, and the
			// busy flag then decides.
			try {
				if ( ptn.getListModel().getUpdating() ) {
					setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
					return;
				}
			}
			catch ( Exception exc ) {}
			if ( busy )
				setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			else setCursor( Cursor.getDefaultCursor() );
		}
	}

	/**
	 * Registers the menu adapter and the cursor controller, then installs the patient renderer.
	 * Finally the tree becomes a drag source for copy or move gestures, handled by
	 * dragGestureRecognized, and a drop target handled by this class's drop.
	 */
	public QueryTree( TreeNode root, boolean isTreeLeaf ) {
		super( root, isTreeLeaf );
		addMouseListener( menuListener );
		addMouseMotionListener( getCursorController() );
		listeners = new Vector();
		setDefaultRenderer();
		setAutoscrolls( true );
		setScrollsOnExpand( false );
		setForeground( Color.black );
		setFont( NCaseUI.getFont( "PatientTree.font", Font.decode( "ariel-plain-12" ) ) );
		DragSource ds = DragSource.getDefaultDragSource();
		ds.createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_COPY_OR_MOVE, this );
		new DropTarget( this, this );
	}

	public void setRoot( TreeNode root, boolean isTreeLeaf ) {
		// isTreeLeaf is passed on as DefaultTreeModel's asksAllowsChildren flag, as the
		// constructor does for JTree.
		setModel( new DefaultTreeModel( root, isTreeLeaf ) );
	}

	/**
	 * Hides lines by painting them in the background colour, installing TreeGUI first if another
	 * UI is active; passing true does nothing.
	 */
	public void setTreeLinesVisible( boolean truth ) {
		if ( ! truth ) {
			TreeUI ui = getUI();
			if ( ! (ui instanceof TreeGUI) ) {
				ui = new TreeGUI( this );
				setUI( (TreeGUI)ui );
			}
			((TreeGUI)ui).setLineColour( getBackground() );
		}
	}

	/**
	 * Total child indent from TreeGUI, or 32 when a different UI is installed.
	 */
	public int getIndent() {
		TreeUI ui = getUI();
		if ( ui instanceof TreeGUI )
			return( ((TreeGUI)ui).getIndent() );
		return( 32 );
	}

	public void setForeground( Color c ) {
		// The colour is applied as the TreeGUI line colour only and is not passed to the
		// superclass.
		TreeUI ui = getUI();
		if ( ui instanceof TreeGUI )
			((TreeGUI)ui).setLineColour( c );
	}

	public void repaint() {
		NCaseUI.setThrottle( 1000 );
		super.repaint();
	}

	/**
	 * Only one interposed listener is held, so a later call replaces the earlier one.
	 */
	public void addTreeMouseListener( MouseListener listener ) {
		menuListener.interposeListener( listener );
	}

	public void addMenuGenerator( QueryMenuGenerator qmg ) {
		// The generator supplies the popup when a list entry renderer returns no menu of its own;
		// a later call replaces it.
		this.qmg = qmg;
	}

	/* -------------------- DnD - DnD - DnD - DnD - DnD - DnD - DnD - DnD - DnD - DnD - DnD   ----------------- */

	/*
	Transferable methods
	*/
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// Offers one flavor built from the MIME type text/query-results; if building it throws,
		// null is returned.
		try {
			DataFlavor[] ar = new DataFlavor[1];
			ar[0] = new DataFlavor( "text/query-results" );
			return( ar );
		}
		catch ( Exception exc ) {}
		return( null );
	}

	@Override
	public boolean isDataFlavorSupported( DataFlavor flavor ) {
		// This is a prefix match, so the same type with parameters appended is still accepted.
		return( flavor.getMimeType().startsWith( "text/query-results" ) );
	}

	@Override
	public Object getTransferData( DataFlavor flavor ) {
		if ( flavor.getMimeType().startsWith( "text/query-results" ) ) {
			// The payload is the selection at the moment of the call, a TreePath array, or null
			// when nothing is selected.
			return( getSelectionPaths() );
		}
		return( null );
	}

	/*
	DragGestureListener methods
	*/
	@Override
	public void dragGestureRecognized( DragGestureEvent dge ) {
		// Drags start only from a single-press mouse gesture on a PatientTreeNode row; a trigger
		// that isn't a mouse event starts a drag unconditionally. With a null cursor, the drag
		// source picks the drag cursor.
		InputEvent event = dge.getTriggerEvent();
		if ( event instanceof MouseEvent ) {
			MouseEvent me = (MouseEvent)event;
			if ( me.getClickCount() > 1 ) return;
			TreePath path = getPathForLocation( me.getX(), me.getY() );
			if ( path == null ) return;
			Object treeNode = path.getLastPathComponent();
			if ( ! (treeNode instanceof PatientTreeNode) )
				return;
		}
		dge.startDrag( null, this, this );
	}

	/**
	 * The drag source and drop target feedback callbacks do nothing, so acceptance is decided only
	 * in drop.
	 */
	@Override
	public void dragEnter( DragSourceDragEvent dsde ) {
	}

	@Override
	public void dragEnter( DropTargetDragEvent dtde ) {
	}

	@Override
	public void dragOver( DragSourceDragEvent dsde ) {
	}

	@Override
	public void dragOver( DropTargetDragEvent dtde ) {
	}

	@Override
	public void dragDropEnd( DragSourceDropEvent dsde ) {
	}

	@Override
	public void dragExit( DragSourceEvent dse ) {
	}

	@Override
	public void dragExit( DropTargetEvent dte ) {
	}

	/*
	DropTargetListener methods
	*/
	@Override
	public void drop( DropTargetDropEvent dtde ) {
		// Takes the data from the first offered flavor that is supported and can be read, and
		// rejects the drop if there is none. It then accepts the drop as a move and passes the
		// paths, plus the destination path, to each listener's copySelection. The destination is
		// null when the drop lands off any row.
		if ( listeners == null ) {
			dtde.rejectDrop();
			return;
		}
		TreePath[] paths = null;
		DataFlavor[] flavors = dtde.getCurrentDataFlavors();
		for ( int i=0; i < flavors.length; i++ ) {
			if ( ! isDataFlavorSupported( flavors[i] ) ) {
				System.out.println( "Query tree refuses "+flavors[i].getMimeType() );
				continue;
			}
			Transferable tr = dtde.getTransferable();
			try {
				// A failed cast to TreePath[] also lands in the catch, so the loop moves on to the
				// next flavor.
				paths   = (TreePath[]) tr.getTransferData( flavors[i] );
				break;
			}
			catch ( Exception exc ) {
				System.out.println( "Query tree failed for "+flavors[i] );
			}
		}
		if ( paths == null ) {
			dtde.rejectDrop();
			return;
		}
		Point pt = dtde.getLocation();
		TreePath dest = getPathForLocation( pt.x, pt.y );
		dtde.acceptDrop( DnDConstants.ACTION_MOVE );
		for ( int i=0; i < listeners.size(); i++ )
			((PatientTreeListener)listeners.elementAt( i )).copySelection( paths, dest );
		dtde.dropComplete( true );
	}

	@Override
	public void dropActionChanged( DragSourceDragEvent dsde ) {
	}

	@Override
	public void dropActionChanged( DropTargetDragEvent dtde ) {
	}

	/*
	Autoscroll methods
	*/
	@Override
	public Insets getAutoscrollInsets() {
        // The insets are measured against the tree's full size, so each band covers the hidden
        // area plus 20 pixels of the visible rectangle. Example: with a tree height of 1000 and a
        // visible rectangle at y=300 of height 200, the top inset is 320 and the bottom inset is
        // 1000-500+20=520. Autoscroll then fires for y in 300..320 or 480..500.
        Rectangle r = getVisibleRect();
        Dimension size = getSize();
        Insets insets = new Insets( r.y + 20, 0, size.height - (r.y + r.height) + 20, 0 );
		return( insets );
	}

	@Override
	public void autoscroll( Point pt ) {
		// Scrolls one row toward whichever visible edge the pointer is nearer: the next row when
		// nearer the bottom, otherwise the previous row, with ties going up. It stops at the first
		// and last rows.
		int row  = getClosestRowForLocation( pt.x, pt.y );
		if ( row < 0 ) return;

		Rectangle r = getVisibleRect();
		if ( Math.abs( pt.y - r.y ) > Math.abs( (r.y + r.height) - pt.y ) ) {
			if ( row+1 < getRowCount() )
				scrollRowToVisible( row + 1 );
		}
		else {
			if ( row > 0 )
				scrollRowToVisible( row - 1 );
		}
	}

	/*
	CursorController code
	*/

	public MouseMotionListener getCursorController() {
		return cursorController;
	}

	/**
	 * Mouse moves record the point and refresh the cursor; drags scroll the row nearest the
	 * pointer into view.
	 */
	protected static class CursorController extends MouseMotionAdapter {
		private final QueryTree queryTree;
		protected CursorController( QueryTree tree ) {
			this.queryTree = tree;
		}

		public void mouseMoved( MouseEvent e ) {
			queryTree.p.x = e.getX();
			queryTree.p.y = e.getY();
			queryTree.updateCursor( e.getX(), e.getY() );
		}

		public void mouseDragged( MouseEvent e ) {
			int row  = queryTree.getClosestRowForLocation( e.getX(), e.getY() );
			// The closest-row lookup is negative only when the tree shows no rows.
			if ( row < 0 ) return;
			queryTree.scrollRowToVisible( row );
		}
	}

/*
	Support for adding extra MouseListener
*/
	protected static class TreeMenuMouseAdapter extends MouseAdapter {
		/**
		 * tree and queryTree both refer to the QueryTree the outer class passes in; tree serves
		 * geometry and action dispatch, queryTree the shared fields.
		 */
		private QueryTree tree;
		/**
		 * Optional listener that takes over non-left presses outside title rows, ahead of the
		 * popup logic.
		 */
		private MouseListener interposeListener;
		private final QueryTree queryTree;
		public TreeMenuMouseAdapter(QueryTree  queryTree, QueryTree t ) {
			this.queryTree = queryTree;
			this.tree = t;
		}

		public void interposeListener( MouseListener ml ) {
			interposeListener = ml;
		}

		public void mousePressed( MouseEvent event ) {
			// Shift or Ctrl presses are ignored, leaving multi-selection to the tree.
			if ( event.isShiftDown() || event.isControlDown() )
				return;

			// For a double click on a PatientTreeNode that has a list model, one action event goes
			// to the tree. It carries the entry renderer's action if one is set, else "display"
			// for data lists or non-expandable entries, otherwise "open".
			if ( SwingUtilities.isLeftMouseButton( event ) ) {
				if ( event.getClickCount() == 1 ) {
					// The current selection is read, not the path under the pointer, so both
					// clicks act on whatever JTree has selected.
					queryTree.singleClickPath = tree.getSelectionPath();
				}
				else if ( event.getClickCount() == 2 ) {
					TreePath path = tree.getSelectionPath();
					if ( path == null ) return;
					if ( ! path.equals( queryTree.singleClickPath ) && queryTree.singleClickPath != null ) {
					}
					Object node = path.getLastPathComponent();
					if ( ! (node instanceof PatientTreeNode) )
						return;
					QueryListModel dlm = ((PatientTreeNode)node).getListModel();
					if ( dlm != null ) {
						TreeCellRenderer renderer = tree.getCellRenderer();
						if ( renderer != null ) {
							int x = event.getX();
							int y = event.getY();
							int row = tree.getRowForLocation( x,y );
							// The node is rendered with selection, expansion and focus off, only
							// to learn which renderer component type it uses.
							Component pe = renderer.getTreeCellRendererComponent( tree,
								node, false, false, false, row, false );
							if ( pe instanceof PatientListEntryRenderer ) {
								tree.getPathBounds( path );
								String action = ((PatientListEntryRenderer)pe).getAction();
								if ( action != null ) {
									ActionEvent e = new ActionEvent( node, ActionEvent.ACTION_PERFORMED,  action );
									sendActionEvent( tree, e );
									return;
								}
							}
							if ( dlm.isDataList() || ! dlm.isExpandable( node.toString() ) ) {
								ActionEvent e = new ActionEvent( node, ActionEvent.ACTION_PERFORMED, "display" );
								sendActionEvent( tree, e );
								return;
							}
						}
						// Also reached when the tree has no renderer.
						ActionEvent e = new ActionEvent( node, ActionEvent.ACTION_PERFORMED, "open" );
						sendActionEvent( tree, e );
					}
				}
				return;
			}
			TreeCellRenderer renderer = tree.getCellRenderer();
			if ( renderer == null ) return;
			int x = event.getX();
			int y = event.getY();
			// Other buttons: title rows swallow the press, and an interposed listener takes it
			// next; otherwise only a right click on a PatientTreeNode list entry goes on to show a
			// menu.
			TreePath path = tree.getPathForLocation( x, y );
			if ( path == null ) {
				// A second try 50 pixels to the right catches presses in the gap just left of a
				// row's label.
				path = tree.getPathForLocation( x+50, y );
				if ( path == null ) {
					if ( interposeListener != null )
						interposeListener.mousePressed( event );
					return;
				}
			}
			Object node = path.getLastPathComponent();
			int row = tree.getRowForLocation( x,y );

			Component pe = renderer.getTreeCellRendererComponent( tree,
				node, false, false, false, row, false );
			if ( pe instanceof PatientTitleRenderer )
				return;
			if ( interposeListener != null ) {
				interposeListener.mousePressed( event );
				return;
			}
			if ( ! (node instanceof PatientTreeNode) )
				return;
			if ( ! (pe instanceof PatientListEntryRenderer) )
				return;
			if ( ! SwingUtilities.isRightMouseButton( event ) )
				return;

			Rectangle bounds = tree.getPathBounds( path );
			// The coordinates are relative to the row's bounds, so the renderer can choose a menu
			// by where in the row the press fell.
			JPopupMenu menu = ((PatientListEntryRenderer)pe).getMenu( x-bounds.x,y-bounds.y,bounds.width,bounds.height);
			if ( menu == null ) {
				// Falls back to the menu generator; this menu is shown without selecting the row.
				triggerMenuEvent( x,y );
				return;
			}
			// The row is selected before the menu is shown, so item handlers act on it; every item
			// then gets the tree as its ActionListener.
			queryTree.setSelectionPath( path );
			setActionListener( menu, tree );
			menu.show( tree, x, y );
		}

		private void sendActionEvent( ActionListener al, ActionEvent ae ) {
			// Exceptions from the listener are printed and swallowed, so they don't propagate into
			// mouse event dispatch.
			try {
				al.actionPerformed( ae );
			}
			catch ( Exception exc ) {
				System.out.println( "QueryTree crash in callback "+al+" "+exc+" with event="+ae );
			}
		}

		private void triggerMenuEvent( int x, int y ) {
			if ( queryTree.qmg == null ) return;
			// The generator's menu is shown as returned.
			JPopupMenu menu = queryTree.qmg.makeMenu( tree, x, y );
			menu.show( tree, x, y );
		}

		/**
		 * Recurses into submenus. Leaf items have the listener removed before it is added again,
		 * so showing the same menu repeatedly does not stack duplicate registrations.
		 */
		private void setActionListener( JMenuItem menu, ActionListener queryTree ) {
			if ( menu instanceof JMenu ) {
				int index = 0;
				try {
					Component entry;
					// The walk ends when an index past the end throws; that exception is
					// swallowed. Separators are skipped.
					while ( (entry = ((JMenu)menu).getMenuComponent( index++ )) != null ) {
						if ( entry instanceof JMenuItem ) setActionListener( (JMenuItem)entry, queryTree );
					}
				}
				catch ( Exception exc ) {
				}
			}
			else {
				menu.removeActionListener( queryTree );
				menu.addActionListener( queryTree );
			}
		}

		private void setActionListener( JPopupMenu menu, ActionListener queryTree ) {
			int index = 0;
			try {
				Component entry;
				// Same walk as for JMenu: getComponent past the last index throws, and the
				// swallowed exception ends the loop.
				while ( (entry = menu.getComponent( index++ )) != null ) {
					if ( entry instanceof JMenuItem ) setActionListener( (JMenuItem)entry, queryTree );
				}
			}
			catch ( Exception exc ) {
			}
		}
	}

	public void addPatientTreeListener( PatientTreeListener listener ) {
		// Null listeners are ignored, and so are duplicates as judged by Vector.contains.
		if ( listener == null ) return;
		if ( listeners.contains( listener ) )
			return;
		listeners.addElement( listener );
	}

	/**
	 * Receives the double-click and menu item events sent by TreeMenuMouseAdapter; this class
	 * ignores them.
	 */
	public void actionPerformed( ActionEvent e ) { }

	public void setDefaultRenderer() {
		// One PatientTreeRenderer instance serves as both the cell renderer and the cell editor.
		PatientTreeRenderer renderer = new PatientTreeRenderer();
		setCellRenderer( renderer );
		setCellEditor( renderer );
	}

	public void scrollRectToVisible( Rectangle r ) {
		super.scrollRectToVisible( r );
	}

	/**
	 * Removes child components and drops references; afterwards drop rejects all transfers because
	 * listeners is null.
	 */
	public void dispose() {
		removeAll();
		cursorController = null;
		listeners = null;
		qmg    = null;
		p = null;
	}
	/*
	queryModelListener interface
	*/
	public void useDefaultColumnChangeHandler() {
		((PatientTreeRenderer)getCellRenderer()).addQueryModelListener( this );
	}

	public void validateList( QueryListModel data ) throws QueryException {
		// Uses the list model's own node as the parent whose children are reordered.
		validateList( data, data.getNode() );
	}
	/*
	Reorders the PatientTreeNode children of parent so that they follow
	the order of the list entries.
	*/
	public void validateList( QueryListModel data, DefaultMutableTreeNode parent ) throws QueryException {
		// Non-PatientTreeNode children are skipped. On a label mismatch, the inner scan finds the
		// later child matching the entry and swaps the two. Example: list [A,B,C] with children
		// [C,B,A]; A is found at 2, removals leave [B], inserting A at 0 and C at 2 gives [A,B,C].
		DefaultTreeModel treeModel = (DefaultTreeModel)getModel();
		int listIndex = 0;
		int nodeIndex = 0;

		while ( true ) {
			Object treeNode;
			try {
				// The outer loop ends at the first index getChild cannot serve, whether it throws
				// or returns null.
				treeNode = treeModel.getChild( parent, nodeIndex );
			}
			catch ( Exception exc ) { break; }
			if ( treeNode == null ) break;
			if ( ! (treeNode instanceof PatientTreeNode) ) {
				nodeIndex++;
				continue;
			}
			PatientTreeNode node = (PatientTreeNode)treeNode;
			String entry   = (String)data.getElementAt( listIndex );
			if ( entry.equals( node.toString() ) ) {
				listIndex++;
				nodeIndex++;
				continue;
			}
			int counter   = nodeIndex + 1;
			while ( true ) {
				treeNode = treeModel.getChild( parent, counter );
				// A null child here ends the scan with a QueryException, because the entry has no
				// matching node.
				if ( treeNode == null )
					throw new QueryException( "QueryTree: Validate Short Tree !", null );
				if ( ! (treeNode instanceof PatientTreeNode) ) {
					counter++;
					continue;
				}
				if ( entry.equals( treeNode.toString() ) ) {
					PatientTreeNode other = (PatientTreeNode)treeNode;
					treeModel.removeNodeFromParent( other );
					treeModel.removeNodeFromParent( node );
					treeModel.insertNodeInto( other, parent, nodeIndex );
					treeModel.insertNodeInto( node,  parent, counter );
					// Removing nodes drops their expanded state, so moved nodes that have children
					// are expanded again.
					if ( other.getChildCount() > 0 )
						this.expandPath( new TreePath(other.getPath()) );
					if ( node.getChildCount() > 0 )
						this.expandPath( new TreePath(node.getPath()) );
					listIndex++;
					nodeIndex++;
					break;
				}
				counter++;
			}
		}
	}

	/**
	 * Visits every node depth-first. In share mode, only the node whose model is data itself is
	 * reordered, and descent stops below it. Otherwise, each model with the same query process
	 * clones data's fields and, when reordering, takes data's order field and order and has its
	 * children rebuilt by validateList.
	 */
	private void updateModel( TreeModel treeModel, Object parent, QueryListModel data, boolean sharePerUpdate, boolean reOrdering ) throws QueryException {
		QueryListModel dlm = null;
		String qp = data.getQueryProcess();
		if ( parent instanceof PatientTreeNode ) {
			PatientTreeNode ptn = (PatientTreeNode)parent;
			dlm = ptn.getListModel();
		}
		else if ( parent instanceof PatientListTitleNode ) {
			PatientListTitleNode ptn = (PatientListTitleNode)parent;
			dlm = ptn.getListModel();
		}
		// A null query process on either side counts as no match, and descent continues.
		if ( dlm != null && qp != null && qp.equals( dlm.getQueryProcess() ) ) {
			if ( sharePerUpdate ) {
				if ( dlm == data ) {
					if ( reOrdering ) {
						dlm.setOrder( data.getOrderField(), data.getOrder() );
						validateList( dlm );
					}
					return;
				}
			}
			else {
				if ( dlm != data )
					dlm.cloneFieldsFromModel( data );
				if ( reOrdering ) {
					dlm.setOrder( data.getOrderField(), data.getOrder() );
					validateList( dlm );
				}
			}
		}
		// Children are read through the TreeModel interface, but validateList, called above, casts
		// the tree's model to DefaultTreeModel.
		int size = treeModel.getChildCount( parent );
		for ( int i=0; i < size; i++ ) {
			Object next = treeModel.getChild( parent, i );
			if ( next == null ) continue;
			updateModel( treeModel, next, data, sharePerUpdate, reOrdering );
		}
	}

	/**
	 * data must be a QueryListModel. Any failure, including a wrong type, is printed and skips the
	 * repaint. After the other models are synced, data's own node is reordered too.
	 */
	public void queryOrderChanged( Object data ) {
		TreeModel treeModel = getModel();
		try {
			updateModel( treeModel, treeModel.getRoot(), (QueryListModel)data, ! shareProcessTitles, true );
			validateList( (QueryListModel)data, ((QueryListModel)data).getNode() );
			repaint();
		}
		catch ( Exception exc ) {
			System.out.println( "QueryTree:"+exc );
			exc.printStackTrace();
		}
	}

	/**
	 * Unlike queryOrderChanged, nothing is reordered, and invalidation, the accessibility notice
	 * and the repaint run even if updateModel fails.
	 */
	public void queryModelChanged( Object data )
	{
		TreeModel treeModel = getModel();
		try {
			updateModel( treeModel, treeModel.getRoot(), (QueryListModel)data, ! shareProcessTitles, false );
		}
		catch ( Exception exc ) {
			System.out.println( "QueryTree updateModel Exception: "+exc );
			exc.printStackTrace();
		}
		invalidate();
		// accessibleContext stays null until accessibility support has requested it.
		if ( accessibleContext != null )
			((AccessibleJTree) accessibleContext).fireVisibleDataPropertyChange();
		repaint();
	}

// tree UI with a settable line colour and a readable indent
	protected static class TreeGUI extends BasicTreeUI {
		private final QueryTree queryTree;
		public TreeGUI( QueryTree queryTree) {
			this.queryTree = queryTree;
		}

		/**
		 * The hash colour is the colour BasicTreeUI uses to paint the connecting lines.
		 */
		public void setLineColour( Color c ) { setHashColor( c ); }
		/**
		 * The amount the {@code TreeCellRenderer} is offset from 
		 * the left of the tree.
		 * @return The amount the indent
		 */
		public int getIndent() { return( totalChildIndent ); }
	}
}
