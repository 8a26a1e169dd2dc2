/*
 * Shows query results as a patient tree inside a scroll pane and keeps each node's children in
 * step with the list model behind it. Expanding a node only asks its model to expand, and the
 * expansion event is vetoed; queryUpdate and queryDone later add or reconcile the children and
 * expand the path again, and this time the expansion goes through. A repeating timer sends events
 * with no command to actionPerformed, which repaints visible top-level rows whose models are busy.
 * Popup menu items send named commands for copy, paste, send, edit, delete, properties, protocol
 * wizard and CD burning. Selected displayable paths are passed to image selection listeners.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ncase.swing.ImageFileFilter;
import ncase.swing.ImageSelectionListener;
import ncase.swing.ProgressPanel;
import ncase.swing.QueryMenuGenerator;
import ncase.swing.QueryPropsDialog;
import ncase.tree.EmptyListNode;
import ncase.tree.PatientListTitleNode;
import ncase.tree.PatientRootNode;
import ncase.tree.PatientTreeListener;
import ncase.tree.PatientTreeNode;
import ncase.tree.PatientTreeRenderer;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.util.BusyStatusListener;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DataFileSource;
import ncase.util.DataSource;
import ncase.util.DialogGenerator;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.HeaderFileLoader;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryBusyException;
import ncase.util.QueryException;
import ncase.util.QueryModelListener;

public class QueryResultsStep extends JScrollPane implements TreeWillExpandListener,
              QueryResultListener, TreeSelectionListener, QueryModelListener,
              Runnable, BusyStatusListener, TreeExpansionListener, ActionListener, QueryMenuGenerator,
              DataFileListener, DialogGenerator, ListModelProvider
{
    /**
     * Renderer that is also installed as the cell editor; it reports model changes back to this
     * object through QueryModelListener.
     */
    protected transient PatientTreeRenderer dtr;
    /**
     * Built by the first setRoot call and reused after that; most methods use it without a null
     * check, so setRoot must run before them.
     */
    protected transient PatientTree tree;
    /**
     * ImageSelectionListeners that valueChanged notifies; addImageSelectionListener keeps
     * duplicates out.
     */
    private transient Vector selectionListeners;
    private transient PatientTreeListener treeListener;
    /**
     * TreePaths of the currently selected displayable nodes, kept up to date by valueChanged and
     * handed out as the live vector by getImageSelection.
     */
    private transient Vector selection;
    /**
     * Maps a model's last query string to the ErrorListModel that gathers that query's failure
     * messages, so repeated failures of one query end up in one list.
     */
    private transient Hashtable failures;
    /**
     * When true, field layouts and sort order are shared among models that answer the same query;
     * the constructor sets it to false and nothing shown sets it again.
     */
    private boolean shareProcessTitles;
    protected boolean addExpansionTitles = true;
    protected boolean treeLinesVisible = true;
    private boolean autoExpand = false;
    private boolean hasBeenPainted = false;
    /**
     * Set when a column layout differs from the saved preference; while it is set, makeMenu offers
     * Save Column Settings, and a successful saveprefs clears it.
     */
    private boolean userPrefsNeedSaving;
    /**
     * Its events carry no action command, so they reach the repaint part of actionPerformed rather
     * than any menu branch.
     */
    private Timer updateTimer;
    /**
     * Paths captured by the copy command, used as the source when pasting.
     */
    private TreePath[] clipboard;
    private QueryPropsDialog qpd;
    private ProtocolWizard protocolWizard;
    private boolean cdBurningAllowed = true;
    /**
     * The burn dialog; it is non-null only while a burn is being set up, and the newCD command
     * acts on it only then.
     */
    private CDWriteParameterEditor ed;
    private boolean editAllowed = true;
    private boolean menusDisabled = false;
    /**
     * Progress dialog for header edits, opened and closed by dataUpdate events.
     */
    private EditProgress editProgress = null;
    /**
     * The single Expander queued by queryUpdate from a background thread; while it is set, further
     * background updates are dropped until it has run and cleared itself.
     */
    private Expander expanderID = null;

    /**
     * Reads the auto-expand, CD burning and edit switches from NCaseUI, creates the empty
     * selection state and starts the repaint timer; the tree itself is built later by setRoot.
     */
    public QueryResultsStep()
    {
        initRenderer();
        selectionListeners = new Vector();
        selection = new Vector();
        failures = new Hashtable();
        shareProcessTitles = false;
        // The preference defaults to true here, which replaces the field's initial false.
        autoExpand = NCaseUI.getBoolean("PatientTree.autoExpand", true);
        cdBurningAllowed = NCaseUI.getBoolean("CDBurning.allowed", true);
        editAllowed = NCaseUI.getBoolean("Edit.allowed", true);

        // This object is the timer's listener; the first tick comes one second after start and the
        // later ones every 200 ms, and setRoot restarts it with the same one-second delay.
        updateTimer = new Timer(200, this);	// .2 second intervals
        updateTimer.setRepeats(true);
        updateTimer.setInitialDelay(1000);
        updateTimer.start();

        setBackground(NCaseUI.getColor("PatientTree.backgroundColor", new Color(0xe8e8e8)));
        setForeground(Color.black);
    }

    /**
     * Being protected, it can be overridden; whatever renderer it builds must exist before
     * setRoot, which installs dtr as both renderer and editor.
     */
    protected void initRenderer()
    {
        dtr = new PatientTreeRenderer();
        dtr.addQueryModelListener(this);
    }

    /**
     * Uses the PatientTree.showRoot preference, which defaults to true, and always shows root
     * handles.
     */
    public void setRoot(PatientTreeNode root)
    {
        setRoot(root, NCaseUI.getBoolean("PatientTree.showRoot", true), true);
    }

    /**
     * Read only by makeMenu, which returns no menu while menus are disabled.
     */
    public void setMenusEnabled(boolean tf) {
        menusDisabled = !tf;
    }

    /**
     * The repaint timer is stopped for the whole swap and restarted at the end with a one-second
     * first delay, so no tick runs while the root is being replaced.
     */
    public void setRoot(PatientTreeNode root, boolean showRoot, boolean handles)
    {
        updateTimer.stop();
        updateTimer.setInitialDelay(1000);

        // Drops the cached selection paths and the renderer cache, which still refer to the old
        // tree; failures here are ignored.
        try {
            selection.removeAllElements();
            dtr.clearCache();
        } catch (Exception ex) {}

        // On later calls the existing PatientTree is kept and given the new root after the old
        // root's nodes and models are disposed; listeners are wired up only on the first call, so
        // they are never registered twice.
        if (tree != null) {
            try {
                disposeNode((PatientTreeNode)tree.getModel().getRoot());
            }
            catch (Exception ex) { ex.printStackTrace(); }
            tree.setTreeLinesVisible(treeLinesVisible);
            tree.setRoot(root, true);
        }
        else
        {
            // On the first call the tree is built and this object is registered as its menu
            // generator and as its will-expand, expansion and selection listener.
            tree = new PatientTree(root, true);
            tree.setTreeLinesVisible(treeLinesVisible);
            tree.addMenuGenerator(this);
            tree.setFont(NCaseUI.getFont("PatientTree.font", new Font("ariel", Font.PLAIN, 12)));
            // treeListener may still be null at this point; addPatientTreeListener also hands its
            // listener to the tree once the tree exists.
            tree.addPatientTreeListener(treeListener);
            tree.addTreeWillExpandListener(this);
            tree.addTreeExpansionListener(this);
            tree.addTreeSelectionListener(this);
            tree.setBackground(getBackground());
            if (treeLinesVisible)
                tree.setForeground(getForeground());
            else
                tree.setForeground(getBackground());
            tree.setRootVisible(showRoot);
            tree.setShowsRootHandles(handles);
            // A row height of zero or less makes JTree ask the renderer for each row's height, so
            // rows can differ in height.
            tree.setRowHeight(-1);
            tree.setCellRenderer(dtr);
            // The renderer also acts as editor; with invokesStopCellEditing, an edit that is
            // interrupted, for example by a selection change, is committed instead of cancelled.
            tree.setEditable(true);
            tree.setInvokesStopCellEditing(true);
            tree.setCellEditor(dtr);
        }

        setViewportView(tree);
        validate();
        updateTimer.start();
    }

    /**
     * Duplicates are ignored, so each listener is notified once per selection change.
     */
    public void addImageSelectionListener(ImageSelectionListener isl)
    {
        if (!selectionListeners.contains(isl))
            selectionListeners.addElement(isl);
    }

    public void removeImageSelectionListener(ImageSelectionListener isl)
    {
        selectionListeners.removeElement(isl);
    }

    /**
     * Returns the nearest enclosing Frame, or null when this component is not inside one; the
     * Class object is looked up once and cached in frameClass.
     */
    protected Frame getFrame()
    {
        Frame frame = null;
        return (Frame)SwingUtilities.getAncestorOfClass(
                                        frameClass == null? frameClass = classForName("java.awt.Frame") : frameClass
                                        , this);
    }

    public static boolean isFileURL(String url)
    {
        if (url == null || url.trim().length() < 1)
            return false;

        if (url.indexOf("file:") >= 0)
            return true;

        int pos = url.indexOf(":");
        if (pos < 2)
            return true;

        if (pos > 2)
            return false;
        else
            return true;
    }

    /**
     * Handles two kinds of event: menu items carry a command and are dispatched by name, while
     * timer ticks carry none and fall through to the repaint loop at the end.
     */
    public void actionPerformed(ActionEvent evt)
    {
        String cmd = evt.getActionCommand();
        if (cmd != null)
        {
            // here's where we handle matters of copy, paste selection etc.
            if (cmd.startsWith("sendto"))
            {
                if (treeListener != null)
                {
                    TreePath tp[] = tree.getSelectionPaths();
                    // Commands have the form "sendto=<destination>"; substring(7) drops the seven
                    // characters of "sendto=" and leaves the destination that makeDestinationsMenu
                    // put there.
                    treeListener.copySelection(tp,  cmd.substring(7));
                }
            }
            else if (cmd.equals("copyselection"))
            {
                // Copy only remembers the paths; nothing is transferred until a paste.
                clipboard = tree.getSelectionPaths();
            }
            else if (cmd.equals("pasteselection"))
            {
                if (treeListener != null)
                {
                    // makeMenu stored the path under the mouse on the Paste item, and that path
                    // becomes the paste target.
                    TreePath tp = (TreePath)(((JComponent)evt.getSource()).getClientProperty("pasteto"));
                    // makeMenu disables Paste while the clipboard is null or empty.
                    treeListener.copySelection(clipboard, tp);

                }
            }
            else if (cmd.equals("saveprefs"))
            {
                // Success clears userPrefsNeedSaving, which removes Save Column Settings from
                // later menus; on failure the flag stays set and the error is only traced.
                try {
                    NCaseUI.saveLocalProps();
                    userPrefsNeedSaving = false;
                }
                catch (Exception ex) {
                    NCaseUI.trace("QueryResultsStep", "actionPerformed: saveprefs=>" + ex, 3);
                }
            }
            else if (cmd.equals("protocolwiz"))
            {
                // The wizard works only on exactly one selected PatientTreeNode that has a list
                // model; any other selection is ignored.
                TreePath[] selection = tree.getSelectionPaths();
                if (selection == null) return;
                if (selection.length != 1) return;

                Object target = selection[0].getLastPathComponent();
                if (!(target instanceof PatientTreeNode)) return;
                QueryListModel model = ((PatientTreeNode)target).getListModel();
                String query = target.toString();
                if (model == null) return;

                // The wizard is created once and reused; each use loads the current model, the
                // node text as the query, and a file loader built from the selection.
                if (protocolWizard == null)
                    protocolWizard = new ProtocolWizard(NCaseUI.getParentFrame(this));

                protocolWizard.setQueryModel(model, query, getFileLoader());
                protocolWizard.setVisible(true);
            }
            else if (cmd.equals("deleteselection"))
            {
                deleteSelection();
            }
            else if (cmd.equals("editselectionheader"))  {

                // Reached only from the Edit item, which makeMenu adds for a single selection and
                // enables only when anySelectionEditable holds, so one PatientTreeNode with a
                // model is assumed here.
                TreePath[] selection = tree.getSelectionPaths();
                Object target = selection[0].getLastPathComponent();
                QueryListModel model = ((PatientTreeNode)target).getListModel();
                int level = model.getLevel();
                String query = target.toString();
                Hdr hdr = new Hdr();
                // The dialog works on a copy of all field values for the selected entry.
                hdr.copy(model.getFields().getAllFieldValues(query, true));
                DicomEditor editWindow = new DicomEditor(NCaseUI.getParentFrame(this), hdr, level);
                Dimension d = editWindow.getSize();

                try {
                    Toolkit t = Toolkit.getDefaultToolkit();
                    Dimension ds = t.getScreenSize();
                    // Centres the dialog on the screen; if the toolkit fails, it centres on an
                    // assumed 800 by 600 screen.
                    editWindow.setLocation((ds.width - d.width)/2, (ds.height - d.height)/2);
                }
                catch (Exception ex) {
                    editWindow.setLocation((800-d.width)/2,(600-d.height)/2);
                }
                editWindow.setVisible(true);
                // The edited flag and the results are read as soon as setVisible returns.
                if ( editWindow.edited ) {
                    Hdr results = editWindow.getEditResults();
                    // The getById argument of editEntry is true when the model's last query counts
                    // as a local file query under isFileURL.
                    boolean fileSuffix = isFileURL(model.getLastQuery());

                    editSelection(results, model.getLevel(), model, query, fileSuffix);
                }
                // The dialog is released whether or not anything was edited.
                editWindow.DisposeDialog();
            }
            else if (cmd.equals("props"))
            {
                // makeMenu attached the model to the Properties item; without a model the command
                // does nothing.
                QueryListModel model = (QueryListModel)((JComponent)evt.getSource()).getClientProperty("model");
                if (model == null) return;

                Hdr props = model.getQueryProperties();
                if (props != null)
                {
                    // Only one properties dialog is kept: an earlier one is disposed before a new
                    // one opens.
                    if (qpd != null)
                        qpd.dispose();

                    qpd = new QueryPropsDialog(props);
                    qpd.setVisible(true);
                }
            }
            else if (cmd.equals("newCD")) {
                // Acts only while the burn dialog is open. It empties the stager directory, so
                // getCDBurnParams finds no stager settings and falls back to the saved
                // preferences, which are then loaded into the dialog.
                if ( ed != null ) {
                   clearCDStager();
                   CDBurnParams params = getCDBurnParams();

                   ed.setPreferences(params.anonymize, params.anonID, params.anonName,
                                       params.addViewer, params.encrypt, params.addLabel, params.label, params.usePW, params.pw);
                }
            }
            else if (cmd.equals("burn"))
            {
                // Nothing is burned without a selection.
                TreePath[] selection = tree.getSelectionPaths();

                if ( selection == null || selection.length < 1) return;
                // A new dialog is built for every burn, and this object is registered as its reset
                // listener.
                ed = new CDWriteParameterEditor(NCaseUI.getParentFrame(this) );
                ed.addResetListener(this);
                CDBurnParams params = getCDBurnParams();

                // When the stager already holds content, its settings become the dialog's values;
                // otherwise the saved preferences are offered as defaults.
                if ( params.burnContent )
                    ed.setValues(params.anonymize, params.anonID, params.anonName,
                                  params.addViewer, params.encrypt, params.addLabel, params.label, params.usePW, params.pw);
                else
                    ed.setPreferences(params.anonymize, params.anonID, params.anonName,
                                  params.addViewer, params.encrypt, params.addLabel, params.label, params.usePW, params.pw);

                Dimension d = ed.getSize();
                try {
                    Toolkit t = Toolkit.getDefaultToolkit();
                    Dimension ds = t.getScreenSize();
                    ed.setLocation((ds.width - d.width)/2, (ds.height - d.height)/2);
                }
                catch (Exception ex) {
                    ed.setLocation((800-d.width)/2,(600-d.height)/2);
                }

                ed.setVisible(true);

                // Cancelling disposes the dialog and leaves the preferences unchanged.
                if ( !ed.editStatus() ) {
                    ed.disposeDialog();
                    ed = null;
                    return;
                }

                CDImageMaker writer;
                String name = null, id = null;
                boolean createDirs = true;
                // The name and id are taken only when anonymizing, and the password and label only
                // when their options are chosen; otherwise they stay null.
                boolean includeExplorer = ed.includeExplorer();
                boolean anonymize = ed.anonymize();
                if ( anonymize ) {
                  name = ed.getPatientName();
                  id = ed.getPatientID();
                }

                boolean encrypt = ed.encrypt();
                boolean protect = ed.pwdProtect();
                String pw = null;
                if ( protect )
                    pw = ed.getPassword();
                String label = null;
                if ( ed.writeLabel() )
                    label = ed.getCDLabel();

            // save values as current preferences default ...

                NCaseUI.addProperty("CD Burn.encrypted",   "" + encrypt);
                NCaseUI.addProperty("CD Burn.protected",   "" + protect);
                NCaseUI.addProperty("CD Burn.viewer",      "" + includeExplorer);
                NCaseUI.addProperty("CD Burn.anonymized",  "" + anonymize);
                // An unset label is stored as empty text, which getCDBurnParams reads back as no
                // label.
                if ( label == null )
                    NCaseUI.addProperty("CD Burn.label",       "");
                else
                    NCaseUI.addProperty("CD Burn.label",       label);

                // If the preferences cannot be saved, only a warning is printed and the burn still
                // goes ahead.
                try {
                  NCaseUI.saveLocalProps();
                }
                catch ( Exception ex ) {
                  System.out.println("Warning: CD Burn preferences could not be saved");
                }

                // ed is cleared before the writer starts, so from here on newCD does nothing.
                ed.disposeDialog();
                ed = null;

                // The writer receives the selected paths and this component, and directory
                // creation is always requested.
                writer = new CDImageMaker(selection, includeExplorer, anonymize, name, id,
                          createDirs, protect, encrypt, label, pw, this);
                writer.disposeOnDone(true);  // dispose when the process completes                          
                writer.setVisible(true);     // just make it visible, it takes care of itself after that
            }
            return;
        }

        // Only timer ticks reach this point; a hidden component or a missing tree ends the tick.
        if (!isVisible())
            return;

        if (tree == null || tree.getModel() == null)
            return;

        PatientTreeNode root = (PatientTreeNode)tree.getModel().getRoot();
        if (root == null) return;

        // Checks each top-level PatientRootNode; the two-element array is reused as the path from
        // the root to that child.
        int n = root.getChildCount();
        Object path[] = new Object[2];
        path[0] = root;
        for (int x = 0; x < n; x++)
        {
            TreeNode node = root.getChildAt(x);
            if (node instanceof PatientRootNode)
            {
                QueryListModel model = ((PatientRootNode)node).getChildModel();
                if (model == null)
                    continue;

                // set all child model treelines dirty or not ... depending upon what has happened ...
                path[1] = node;
                TreePath tp = new TreePath(path);
                // Rows that are not shown or that lie outside the viewport are skipped, so only
                // visible rows are repainted.
                Rectangle r = tree.getPathBounds(tp);
                Rectangle vr = getViewport().getViewRect();
                if (r == null || vr == null || !vr.intersects(r))
                    continue;

                // A row is repainted while its model updates and once more when the model reports
                // 100 percent; resetting the value to -1 afterwards stops the finished row from
                // being repainted on every later tick.
                int complete = model.getPercentThru();
                if (model.getUpdating() || complete == 100)
                {
                    // Nothing is painted before the pane's first paint. On the event thread the
                    // row is painted at once; on any other thread its rectangle is queued with the
                    // RepaintManager.
                    if (tree.isVisible() && hasBeenPainted)
                    {
                        if (SwingUtilities.isEventDispatchThread())
                            tree.paintImmediately(r);
                        else
                            RepaintManager.currentManager(tree).addDirtyRegion(tree, r.x, r.y, r.width, r.height);
                    }

                    if (complete == 100)
                        model.setPercentThru(-1);
                }
            }
        }
    }

    /**
     * Returns the live vector, which later selection changes keep modifying.
     */
    public Vector getImageSelection()
    {
        return selection;
    }

    public PatientTree getTree()
    {
        return tree;
    }

    /**
     * Returns the node at the end of the first selected path, or null when nothing is selected or
     * that node is not a PatientTreeNode.
     */
    public PatientTreeNode getFirstSelectedNode()
    {
        TreePath[] selection = tree.getSelectionPaths();
        if (selection == null || selection.length <= 0)
            return null;

        Object target = selection[0].getLastPathComponent();
        if (target instanceof PatientTreeNode)
            return (PatientTreeNode)target;
        else
            return null;
    }

    /**
     * True as soon as one selected PatientTreeNode has a model that reports its entry as
     * deletable; makeMenu uses this to enable Delete.
     */
    public boolean anySelectionDeletable()
    {
        TreePath[] selection = tree.getSelectionPaths();
        if (selection == null || selection.length < 1) return false;

        for (int x = 0; x < selection.length; x++)
        {
            Object target = selection[x].getLastPathComponent();
            if (target instanceof PatientTreeNode)
            {
                PatientTreeNode node = (PatientTreeNode)target;
                QueryListModel model = node.getListModel();

                if (model != null && model.isDeletable(node.toString()))
                    return true;
            }
        }

        return false;
    }

    public boolean anySelectionEditable(){//only a single deletable entry of a DicomListModel can be edited
        TreePath[] selection = tree.getSelectionPaths();
        if (selection == null || selection.length != 1) return false;

        Object target = selection[0].getLastPathComponent();
        if (!(target instanceof PatientTreeNode)) return false;

        PatientTreeNode node = (PatientTreeNode)target;
        QueryListModel model = node.getListModel();
        if (model == null) return false;
        if (!model.isDeletable(node.toString())) return false;
        if (model instanceof DicomListModel) return true;
        else return false;
    }

    /**
     * Builds a loader over the selected entries whose models are DataFileSources, recording each
     * model and the entry's index in it side by side. indexes is sized for the whole selection, so
     * when paths are skipped its tail keeps zeros. Example: three selected paths where the second
     * is skipped give lists [m1, m3] and indexes [i1, i3, 0].
     */
    public HeaderFileLoader getFileLoader()
    {
        Vector lists = new Vector();
        TreePath[] selection = tree.getSelectionPaths();

        int indexes[] = new int[selection.length];

        for (int x = 0, n = 0; x < selection.length; x++)
        {
            Object target = selection[x].getLastPathComponent();
            if (!(target instanceof PatientTreeNode))
                continue;

            QueryListModel model = ((PatientTreeNode)target).getListModel();

            if (!(model instanceof DataFileSource))
                continue;

            indexes[n] = model.indexOf(target.toString());
            lists.addElement(model);
            n++;
        }

        return new HeaderFileLoader(lists, indexes);
    }

    /**
     * Only the latest listener is kept in treeListener, which the send, paste and change
     * notifications use; it is also added to the tree if the tree exists.
     */
    public void addPatientTreeListener(PatientTreeListener ptl)
    {
        treeListener = ptl;
        if (tree != null)
            tree.addPatientTreeListener(ptl);
    }

    /**
     * Fills a node with one child per model entry, in model order, with an optional title node
     * first. If there is no saved "Fields[name][level]" layout and sharing is on, the fields and
     * sort order are copied from a model found by findPredicateModel that answers the same query.
     */
    public void expandNode(DefaultMutableTreeNode node, QueryListModel model, boolean addTitle)
    {
        // is there a field entry loaded for this model or others at this level ...
        String entry = NCaseUI.getString("Fields[" + model.getName() + "][" + model.getLevel() + "]");
        if (entry == null && shareProcessTitles && !(model instanceof ErrorListModel))
        {
            // try and clone one out
            QueryListModel clone = findPredicateModel(model);
            if (clone != null)
            {
                // share the field entries
                model.cloneFieldsFromModel(clone);
                model.setOrder(clone.getOrderField(), clone.getOrder());
            }
        }

        // offset counts the title row so that the emptiness test ignores it. Example: with a title
        // and an empty model the node has one child, 1 < 2 holds, and an EmptyListNode is added
        // after the title.
        int offset = 0;
        if (addTitle)
        {
            offset = 1;
            if (node.getChildCount() == 0)
                node.add(new PatientListTitleNode(model));
        }

        // if model empty or no more childs then no results
        if (model.getSize() <= 0 && node.getChildCount() < offset + 1)
        {
            node.add(new EmptyListNode(model));
            return;
        }

        try
        {
            // The loop has no bound: it runs until getElementAt fails past the last entry and the
            // exception is swallowed, so a failure partway through also leaves the list short.
            for (int x = 0; true; x++)
            {
                String key = (String)model.getElementAt(x);
                // Each child holds its model and its index x in that model.
                PatientTreeNode ptn = new PatientTreeNode(key, model, x);

                // Entries the model reports as not expandable become leaves with no expand handle.
                if (!model.isExpandable(key))
                    ptn.setAllowsChildren(false);
                else
                    ptn.setAllowsChildren(true);

                node.add(ptn);
                model.nodeCreated(ptn);
                // With auto-expand on, entries of filtered disc and file-system lists are expanded
                // as soon as they are created.
                if ( autoExpand && isFiltered(model) && 
                         (model instanceof MapsDiscList || model instanceof MapsFSList) )
                       model.expand(ptn,0);
            }
        }
        catch (Exception e) {}
    }// end-method

    /**
     * True when any query parameter other than the one excluded key holds a value.
     */
    private boolean isFiltered(QueryListModel model) {

        return isFiltered(model.getParameters());
    }

    /**
     * Walks keys() and elements() side by side, so it relies on both visiting entries in the same
     * order, and both must be Strings. A pair counts as a filter unless its key is
     * "[0x0008][0x2111]" or its value is "null" or "-". Example: {name="-", id="123"} gives true
     * because of id, while {name="null"} gives false.
     */
    public static boolean isFiltered(Hashtable properties ) {
        Enumeration keys = properties.keys();
        Enumeration elements = properties.elements();
        while ( elements.hasMoreElements() ) {
           String key = (String) keys.nextElement();
           String value = (String) elements.nextElement();
           if ( !key.equals("[0x0008][0x2111]") && !value.equals("null") && !value.equals("-") )
              return true;
        }

        return false;
    }

    /**
     * Disposes the node's children and the node's own model.
     */
    private void disposeNode(PatientTreeNode node)
    {
        disposeNode(node, 0);
    }

    /**
     * Removes and disposes the subtree under the node, depth first. Children are visited from last
     * to first so that a removal never shifts an index still to be visited. With flags 0 the
     * node's own model is disposed too; with other flags, such as the 1 that treeCollapsed passes,
     * the node keeps its model and can be expanded again. An exception stops the walk and is only
     * printed.
     */
    private void disposeNode(PatientTreeNode node, int flags)
    {
        // dispose of the nodes and the model ...
        try
        {
            for (int x = node.getChildCount() - 1; x >= 0; x--)
            {
                TreeNode child = node.getChildAt(x);
                // PatientRootNode is tested before PatientTreeNode because it is passed where a
                // PatientTreeNode is expected, so it is a subtype; for a root it is the child
                // model that gets disposed.
                if (child instanceof PatientRootNode)
                {
                    PatientRootNode rn = (PatientRootNode)child;
                    disposeNode(rn, flags);
                    QueryListModel model = rn.getChildModel();
                    if (model != null)
                        model.dispose(flags);

                    rn.removeFromParent();
                }
                else if (child instanceof PatientTreeNode)
                {
                    PatientTreeNode ptn = (PatientTreeNode)child;
                    disposeNode(ptn, flags);
                    QueryListModel model = ptn.getListModel();
                    if (model != null)
                        model.dispose(flags);

                    ptn.removeFromParent();
                }
                else if (child instanceof PatientListTitleNode)
                {
                    // Title nodes hold a model reference too, and it is disposed along with the
                    // node.
                    QueryListModel model = ((PatientListTitleNode)child).getListModel();
                    if (model != null)
                        model.dispose(flags);

                    node.remove((DefaultMutableTreeNode)child);
                }
                else
                    node.remove((DefaultMutableTreeNode)child);
            }
        }
        catch (Exception _ex) { _ex.printStackTrace();}

        if (flags == 0)
        {
            QueryListModel model = node.getListModel();
            if (model != null)
                model.dispose(flags);
        }
    }

    /**
     * Collapsing a PatientTreeNode that is not a PatientRootNode discards its children and
     * disposes their models, so the next expansion finds no children and queries again. The node
     * keeps its own model, is marked as not expanding, and is allowed children so that its handle
     * stays.
     */
    public void treeCollapsed(TreeExpansionEvent te)
    {
        Object target = te.getPath().getLastPathComponent();
        if (target instanceof PatientRootNode)
            return;

        if ( target instanceof PatientTreeNode)
        {
            PatientTreeNode ptn = (PatientTreeNode)target;
            disposeNode(ptn, 1);
            ptn.setExpanding(false);
            ptn.setAllowsChildren(true);
            ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(ptn);
        }
    }

    public void treeExpanded(TreeExpansionEvent te)
    {
    }

    public void treeWillCollapse(TreeExpansionEvent te) throws ExpandVetoException
    {
    }

    /**
     * Expansion takes two passes. On the first, the node has no children, so its model is asked to
     * expand and the event is vetoed; children are added when queryUpdate or queryDone later run
     * for this node, and both call tree.expandPath. On the second, the node has children and the
     * method returns, so the expansion goes through. A node that is already expanding, a busy
     * parent model, a missing model, or a model still updating or retrieving also causes a veto.
     */
    public void treeWillExpand(TreeExpansionEvent te) throws ExpandVetoException
    {
        Object target = te.getPath().getLastPathComponent();
        if (target instanceof PatientTreeNode) {

            PatientTreeNode ptn = (PatientTreeNode)target;
            if (ptn.getChildCount() > 0)
                return;			 // already open

            if (ptn.getIsExpanding())
                throw new ExpandVetoException(te);

            // fastest way is to not expand if our parent (model) is busy ...
            if (ptn.getParent() != null)
            {
                MutableTreeNode parent = (MutableTreeNode)ptn.getParent();
                QueryListModel model = null;
                if (parent instanceof PatientRootNode)
                    model = ((PatientRootNode)parent).getChildModel();
                else if (parent instanceof PatientTreeNode)
                    model = ((PatientTreeNode)parent).getListModel();

                if (model != null && model.getUpdating())
                        throw new ExpandVetoException(te);
            }

            QueryListModel model = null;
            // A root node's children come from its child model rather than from its own list
            // model.
            if (ptn instanceof PatientRootNode)
                model = ((PatientRootNode)ptn).getChildModel();
            else
                model = ptn.getListModel();

            if (model == null)
            {
        	System.out.println("QueryResultsStep no model for node = " + ptn);
                throw new ExpandVetoException(te);
            }
            else if (model.getUpdating() || model.getRetrieving())        // cannot update or retrieve yet
                throw new ExpandVetoException(te);

            if (tree != null)
            {
                // The expand request is made while holding the tree's monitor, and the veto
                // follows in every case; when tree is null no request is made and nothing is
                // vetoed.
                synchronized(tree)
                {
                    model.expand(ptn, 0);
                    throw new ExpandVetoException(te);
                }
            }
        }
    }

    /**
     * Finds the node through the model; any failure, including a QueryException, gives false.
     */
    public boolean validateList(QueryListModel model)
    {
        try
        {
            return validateList(model, model.getNode());
        }
        catch (Exception _ex)
        {
            return false;
        }
    }

    public boolean validateList(QueryListModel model, DefaultMutableTreeNode node)  throws QueryException
    {
        return validateList(model, node, true);
    }

    /**
     * Rebuilds the node's children from the model's current entries, keeping existing nodes whose
     * identifier still appears so that they and their expanded subtrees survive. Returns false at
     * once when the children already match the model. Otherwise it returns true when an entry
     * arrived after the node was first validated or when an old entry vanished.
     */
    public boolean validateList(QueryListModel model, DefaultMutableTreeNode node,
        boolean isActiveQuery)
        throws QueryException
    {
        DefaultTreeModel tmodel = null;
        java.util.EventListener el[] = null;

        try
        {
            tmodel = (DefaultTreeModel)tree.getModel();
            if (equalModels(model, tmodel, node))
                return false;
        }
        catch (Exception e)
        {
            // If the equality check fails before the tree model is known, true is returned; once
            // the model is known, the rebuild goes ahead.
            NCaseUI.trace("QueryResultsStep", "validateList: Crash on equality check " + e, 2);
            if (tmodel == null)
                return true;
        }

        boolean retryFlag = false;
        Hashtable nodes = new Hashtable();
        int tcount = tmodel.getChildCount(node);

        // Tree model listeners are detached during the rebuild so the single removes and inserts
        // fire no events; they are reattached afterwards and one nodeStructureChanged replaces
        // those events. getListeners needs Java 1.3, so older runtimes keep their listeners
        // attached.
        if (NCaseUI.jvmIsAtLeast(1.3))        // disable the tree listeners from firing 'till we're done
        {
            el = tmodel.getListeners(treeModelListenerClass == null ? (treeModelListenerClass = classForName("javax.swing.event.TreeModelListener")) : treeModelListenerClass);
            for (int x = 0; x < el.length; x++)
                tmodel.removeTreeModelListener((TreeModelListener)el[x]);
        }

        ListFields fields = model.getFields();
        try
        {
            // Walking backwards lets node.remove(x) run without moving lower indexes. Only
            // PatientTreeNodes are taken out and indexed by identifier, so title and empty nodes
            // stay where they are. Each one's expanded state is recorded first, while its path is
            // still in the tree.
            for (int x = tcount - 1; x >= 0; x--)
            {
                Object nd = tmodel.getChild(node, x);

                if (nd instanceof PatientTreeNode)
                {
                    String identifier = fields.getIdentifier(nd.toString());
                    nodes.put(identifier, nd);
                    // also, while we're here ... set up the list of paths denoting which nodes are expanded or not ...
                    recordDescendantTogglePaths(tmodel, (PatientTreeNode)nd);
                    node.remove(x);
                }
            }
        }
        catch (Exception ex)
        {
            NCaseUI.trace("QueryResultsStep", "validateList: Crash on node extract " + ex, 2);
        }

        // now add back the ones that still appear in the list
        model.getSize();
        // After the removals only the leading fixed children remain, so reinsertion starts right
        // after them in model order. Example: a title and five entries, two of them gone: the
        // title stays at 0, and the three survivors and any new entries go in from index 1.
        int nidx = tmodel.getChildCount(node);		// the correct node position in the tree
        try
        {
            for (int x = 0; x < model.getSize(); x++)
            {
                String key = (String)model.getElementAt(x);
                String identifier = fields.getIdentifier(key);
                // A surviving node takes the new key as its user object, so changed display text
                // shows without replacing the node.
                Object ptn = nodes.get(identifier);
                if (ptn != null)
                {
                    nodes.remove(identifier);
                    ((DefaultMutableTreeNode)ptn).setUserObject(key);
                }
                else
                {
                    PatientTreeNode nptn = new PatientTreeNode(key, model);
                    // New entries are flagged only when the node was validated before, so the
                    // first fill does not mark every entry as new; error lists never flag entries.
                    if (!(model instanceof ErrorListModel) && node instanceof PatientTreeNode && 
                             ((PatientTreeNode)node).getValidated())
                    {
                        nptn.setNewEntry(true);
                        retryFlag = true;
                    }
                    if (!model.isExpandable(key)) nptn.setAllowsChildren(false);
                    else nptn.setAllowsChildren(true);
                    ptn = nptn;
                }
                node.insert((MutableTreeNode)ptn, nidx++);
            } // end-for-x
        } // end-try
        catch (Exception ex)
        {
            NCaseUI.trace("QueryResultsStep", "validateList: Crash on node update " + ex, 2);
        }

        if (!nodes.isEmpty())        // these are the expired items still left over from the previous tree ...
            retryFlag = true;        // we want the user to know if others have dissappeared ...

        if (el != null)
            for (int x = 0; x < el.length; x++)
                tmodel.addTreeModelListener((TreeModelListener)el[x]);

        try
        {
            tmodel.nodeStructureChanged(node);
        }
        catch (Exception es) { NCaseUI.trace("QueryResultsStep", "validateList: Crash on node structure update " + es, 2);}

        // Expanded states recorded before the removal are replayed now that the nodes are back.
        if ( node instanceof PatientTreeNode ) {
            try {
                openCollapsedNodes(tmodel, (PatientTreeNode) node);
            }
            catch (Exception ex) { NCaseUI.trace("QueryResultsStep", "validateList: Crash on node reopen " + ex, 2);}
        }
        return retryFlag;
    }// end-method

    /**
     * Compares child texts with model entries in order. A leading child that is not a
     * PatientTreeNode, the title, is skipped and shifts the comparison by one. Example: a title
     * plus "A" and "B" against the model ["A","B"] gives tmcount 2, compares child 1 with entry 0
     * and child 2 with entry 1, and returns true. Any exception gives false, which makes
     * validateList rebuild.
     */
    public boolean equalModels(QueryListModel model, TreeModel tmodel, DefaultMutableTreeNode node)
    {
        try
        {
            int tmcount = tmodel.getChildCount(node);
            int tnc = 0;
            int mcount = tmcount;
            if (tmcount > 0)
            {
                if (!(tmodel.getChild(node, 0) instanceof PatientTreeNode))
                {
                    tmcount--;
                    tnc++;
                }
            }

            if (model.getSize() != tmcount)
                return false;

            for (int x = tnc; x < mcount; x++)
            {
                Object nd = tmodel.getChild(node, x);
                String key = (String)model.getElementAt(x - tnc);

                if (!key.equals(nd.toString()))
                    return false;
            }

            return true;
        }
        catch (Exception _ex)
        {
            NCaseUI.trace("QueryResultsStep", "equalModels:" + _ex, 2);
            return false;
        }
    }

    /**
     * Re-expands each child whose recorded expanded flag is set and then recurses into it. Index 0
     * is skipped as the title slot; a child that is not a PatientTreeNode ends the walk through
     * the swallowed cast exception.
     */
    private  void openCollapsedNodes(DefaultTreeModel model, PatientTreeNode node)        {

        try  {

           int count = model.getChildCount(node);
           for ( int i=1; i < count; i++) {
              PatientTreeNode leaf = (PatientTreeNode) model.getChild(node, i);
              if ( leaf.getExpanded() ) {
                 TreeNode[] nodes =  model.getPathToRoot(leaf);
                 TreePath path = new TreePath(nodes);
                 tree.expandPath(path);
                 openCollapsedNodes(model, leaf);
              }
           }
        }
        catch (Exception ex) {}
    }

    /**
     * Stores whether the node's path is expanded in the node itself, so the state outlives the
     * node's removal from the tree; the recursion starts at index 1 to skip the title slot.
     */
    private void recordDescendantTogglePaths(DefaultTreeModel model, PatientTreeNode ptn)        {
        TreeNode[] nodes =  model.getPathToRoot(ptn);
        TreePath path = new TreePath(nodes);
        ptn.setExpanded(tree.isExpanded(path));            // record if it is expanded, so we can re-expand THAT position

        int count = model.getChildCount(ptn);
        for (int x = 1; x < count; x++)        {
            PatientTreeNode nptn = (PatientTreeNode)model.getChild(ptn, x);
            recordDescendantTogglePaths(model, nptn);
        }
    }

    /**
     * Timer ticks start repainting rows only after this first real paint has set the flag.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
        hasBeenPainted = true;
    }

    /**
     * queryModelChanged hands this object to invokeLater, so it runs on the event thread and gives
     * that thread this name.
     */
    public void run()
    {
        Thread.currentThread().setName("QRS Tree Painter");
        tree.repaint();
    }

    /**
     * Adds entries that arrived since the last call while a query is still running, without
     * removing any. Off the event thread it queues one Expander and drops further calls until that
     * one has run. On the event thread, if the model's class matches that of the last child, new
     * entries are appended after the existing children; a different class, or no comparable child,
     * rebuilds the node through expandNode and expands it.
     */
    public void queryUpdate(Object src, Object node, Object results)
    {
        // is this an expandResult update or a query update ?
        if (!(src instanceof QueryListModel))
            return;

        if (!(node instanceof PatientTreeNode))
            return;

        QueryListModel model = (QueryListModel)src;
        PatientTreeNode ptn = (PatientTreeNode)node;
        if (ptn.getParent() == null)		// been cleared while on queue
            return;

        if (!SwingUtilities.isEventDispatchThread())
        {
	    if ( expanderID == null ) {
                expanderID =  new Expander(model, ptn, false);
                SwingUtilities.invokeLater( expanderID );
            }
            return;
        }

        // for the models, the last list will remain empty until the new one's have been inserted ...
        // in general, the assumption is that all models will be the same ...
        // this class does not currently support mixed matching level lists ...
        QueryListModel tslm = null;
        // If the last child is a PatientTreeNode, classChanged is true when its model's class
        // differs. If it is an EmptyListNode, classChanged is true when the new model has entries,
        // so the empty marker gets replaced. With any other last child, or none, classChanged
        // stays true with tslm null, so no children are removed and expandNode appends.
        QueryListModel qlm = model;
        boolean classChanged = true;
        try {
            tslm = ((PatientTreeNode)ptn.getLastChild()).getListModel();
            classChanged = tslm.getClass() != qlm.getClass();
        }
        catch (Exception _ex) {
            try {
                tslm = ((EmptyListNode)ptn.getLastChild()).getListModel();
                classChanged = qlm.getSize() > 0;
            }
            catch (Exception _ex1) {}
        }

      DefaultTreeModel tmodel = (DefaultTreeModel)tree.getModel();
      if (!classChanged && tslm != null)
      {
        // validate the model ...
        int tcount = tmodel.getChildCount(ptn);
        Hashtable nodes = new Hashtable();
        java.util.EventListener el[] = null;
        // Listeners are detached and reattached as in validateList, so the inserts fire no single
        // events.
        if (NCaseUI.jvmIsAtLeast(1.3))        // disable the tree listeners from firing 'till we're done
        {
            el = tmodel.getListeners(treeModelListenerClass == null ? (treeModelListenerClass = classForName("javax.swing.event.TreeModelListener")) : treeModelListenerClass);
            for (int x = 0; x < el.length; x++)
                tmodel.removeTreeModelListener((TreeModelListener)el[x]);
        }

        ListFields fields = model.getFields();
        // Existing entries are only indexed here, not removed, so the nodes already shown keep
        // their positions.
        for (int x = tcount - 1; x >= 0; x--)
        {
            Object nd = tmodel.getChild(ptn, x);
            if (nd instanceof PatientTreeNode)
            {
                String identifier = fields.getIdentifier(nd.toString());
                nodes.put(identifier, nd);
            }
        }

        model.getSize();
        // New nodes go after all existing children, in model order.
        int nidx = tmodel.getChildCount(ptn);		// the correct node position in the tree
        boolean retryFlag = false;
        try
        {
            for (int x = 0; x < model.getSize(); x++)
            {
                String key = (String)model.getElementAt(x);
                String identifier = fields.getIdentifier(key);
                Object ptnx = nodes.get(identifier);
                if (ptnx == null)
                {
                    ptnx = new PatientTreeNode(key, model);
                    if (!model.isExpandable(key)) ((PatientTreeNode)ptnx).setAllowsChildren(false);
                    else ((PatientTreeNode)ptnx).setAllowsChildren(true);
                    ptn.insert((MutableTreeNode)ptnx, nidx++);
                    TreePath path = new TreePath(((DefaultMutableTreeNode)ptnx).getPath());
                    // Here retryFlag means that at least one node was inserted.
                    retryFlag = true;
                    if (ptn instanceof PatientTreeNode && ptn.getValidated())
                        ((PatientTreeNode)ptnx).setNewEntry(true);
                }
                else
                {
                    nodes.remove(identifier);
                }
            } // end-for-x
        }
        catch (Exception ex)
        {
            NCaseUI.trace("QueryResultsStep", "queryUpdate exception:" + ex, 2);
        }

        // now re-enable the event firing on the tree
        if (el != null)
            for (int x = 0; x < el.length; x++)
                tmodel.addTreeModelListener((TreeModelListener)el[x]);

        // Only an insertion triggers the structure event and the repaint.
        if (retryFlag)        	// got more entries now
        {
            tmodel.nodeStructureChanged(ptn);

            if (treeListener != null)
            {
                repaint();    // if we don't do this, the screen might not update
            }
        }
        return;						// if the cset changed, we are replacing the whole node
      } // end-if

        // we reach here when the node base and the model it represents have been found to be of different classes
        if (classChanged && tslm != null)
	{
	    // A class change removes every child, the title included, so expandNode starts from an
	    // empty node.
	    ptn.removeAllChildren();
	}

        // clone key fields if we haven't yet loaded in order to duplicate previous process' titles
      String entry = NCaseUI.getString("Fields[" + model.getName() + "][" + model.getLevel() + "]");
        // As in expandNode, a missing saved layout is filled from an equivalent model that the
        // renderer finds.
        if (entry == null)
        {
            QueryListModel base = dtr.findEquivalentQueryModel(model);
            if (base != null)
                // share the field entries
                model.cloneFieldsFromModel(base);
        }

        // normal append and update ...
        expandNode(ptn, model, addExpansionTitles);
        // expandPath runs treeWillExpand again; the node now has children, so this time the
        // expansion is allowed.
        tmodel.nodeStructureChanged(ptn);			// we changed the node structure
        TreePath path = new TreePath(ptn.getPath());
        tree.expandPath(path);

        if (classChanged && tslm != null && treeListener != null)
        {
        }
    }// end-method

    public void queryDone(Object src, Object node)
    {
        queryDone(src, node, true);
    }

    /**
     * Final delivery of a query's results for the node. A busy failure is ignored until a later
     * expand; any other failure is added as a timestamped line to the ErrorListModel kept for that
     * query, and that list is shown instead of results. Off the event thread the call is queued as
     * an Expander. On the event thread, a model of the same class as the current children is
     * merged through validateList, otherwise the node is rebuilt as in queryUpdate.
     */
    public void queryDone(Object src, Object node, boolean isActiveFlag)
    {
        // is this an expandResult update or a query update ?
        if (!(src instanceof QueryListModel))
            return;

        if (!(node instanceof PatientTreeNode))
            return;

        QueryListModel model = (QueryListModel)src;
        QueryException failure = model.getFailure();
        if (failure != null)
        {
            // a busy failure is left alone, a later expand event resets it
            if (failure instanceof QueryBusyException)            {
                NCaseUI.trace("QueryResultsStep", "queryDone busy node = " + model, 3);
                return;                // waiting for an expand event to reset
            }

            // String.valueOf turns a null last query into "null", which then serves as a key like
            // any other.
            String query = String.valueOf(model.getLastQuery());
            Object filed = failures.get(query);
            ErrorListModel errors;
            if (filed != null)
                errors = (ErrorListModel)filed;
            else
            {
                errors = new ErrorListModel(model);
                errors.setThumbnailServer( ImageServerFactory.getDefaultThumbnailServer() );
                failures.put(query, errors);
            }
            // Each line is the current time in Date text, a space, and the failure's text.
            String mesg = Calendar.getInstance().getTime().toString() + " " + failure.toString();
            errors.addElement(mesg);
            model = errors;
        }

        PatientTreeNode ptn = (PatientTreeNode)node;
        // If the node left the tree while this call was queued, its subtree and the model, which
        // may be the error list, are disposed instead.
        if (ptn.getParent() == null)		// been cleared while on queue
        {
            disposeNode(ptn);
            model.dispose();
            return;
        }

        if (!SwingUtilities.isEventDispatchThread())
        {
            // Unlike queryUpdate, every completion from another thread is queued, so no final
            // result is dropped.
            SwingUtilities.invokeLater(new Expander(model, ptn));  // protect swingDispatchThread expanding outer containers
            return;
        }

        // for the models, the last list will remain empty until the new one's have been inserted ...
        // in general, the assumption is that all models will be the same ...
        // this class does not currently support mixed matching level lists ...
        QueryListModel tslm = null;
        QueryListModel qlm = model;
        boolean classChanged = true;
        try
        {
            tslm = ((PatientTreeNode)ptn.getLastChild()).getListModel();
            classChanged = tslm.getClass() != qlm.getClass();
        }
        catch (Exception _ex)
        {
            try
            {
                tslm = ((EmptyListNode)ptn.getLastChild()).getListModel();
                classChanged = qlm.getSize() > 0;
            }
            catch (Exception _ex1) { }
        }

        DefaultTreeModel tmodel = (DefaultTreeModel)tree.getModel();
        if (!classChanged && tslm != null)
        {
            int tc = ptn.getChildCount() - 1;
            boolean added = false;
            try
            {
                added = validateList(model, ptn, isActiveFlag);
            }
            catch (Exception ev)
            {
                NCaseUI.trace("QueryResultsStep", "queryDone validation >" + ev + " @ " + ptn, 2);
            }

            // The flag is set after the first merge, so later merges mark arrivals as new entries.
            ptn.setValidated(true);
            // notify validatetree listeners if caretaker likes
            if (added && treeListener != null)
            {
                // Listeners hear of a change only when validateList reported additions or
                // removals.
                treeListener.treeHasChanged();
                repaint();    // if we don't do this, the screen might not update
            }

            return;						// if the cset changed, we are replacing the whole node
        }

        // we reach here when the node base and the model it represents have been found to be of different classes
        if (classChanged && tslm != null)
        {
            ptn.removeAllChildren();
        }

        // do we have preferences previously loaded for this model ... or others at this level ...
        String entry = NCaseUI.getString("Fields[" + model.getName() + "][" + model.getLevel() + "]");
        if (entry == null)
        {
            QueryListModel base = dtr.findEquivalentQueryModel(model);
            if (base != null)
                // share the field entries
                model.cloneFieldsFromModel(base);
        }

        // normal append and update ...
        expandNode(ptn, model, addExpansionTitles);
        tmodel.nodeStructureChanged(ptn);			// we changed the node structure
        TreePath path = new TreePath(ptn.getPath());
        // As in queryUpdate, this expandPath passes treeWillExpand because the node now has
        // children.
        tree.expandPath(path);

        // notify validatetree listeners if caretaker likes
        if (classChanged && tslm != null && treeListener != null)
            treeListener.treeHasChanged();
    }// end-method

    /**
     * Returns the index of the first model entry that matches text, or -1. Without fields the raw
     * strings are compared; with fields, the identifiers that getIdentifier derives from each
     * string are compared instead.
     */
    public int containsEntry(PatientTreeNode node, QueryListModel mlist, String text)
    {
        ListFields fields = mlist.getFields();
        if (fields == null)
        {
            for (int y = 0; y < mlist.getSize(); y++)
            {
                String key = mlist.getElementAt(y).toString();
                if (text.equals(key))
                    return y;			// a match
            }
        }
        else
        {
            String identifier = fields.getIdentifier(text);
            for (int y = 0; y < mlist.getSize(); y++)
            {
                String key = mlist.getElementAt(y).toString();
                String testIdentifier = fields.getIdentifier(key);
                if (identifier.equals(testIdentifier))
                    return y;			// a match
            }
        }

        return -1;		// nothing matched
    }

    /**
     * Clears the new-entry flag on every PatientTreeNode, walking the whole tree from the root.
     */
    public void noNewEntries()
    {
        TreeModel tmodel = tree.getModel();
        noNewEntries(tmodel, tmodel.getRoot());
    }

    public void noNewEntries(TreeModel tmodel, Object node)
    {
        if (node instanceof PatientTreeNode)
        {
            ((PatientTreeNode)node).setNewEntry(false);
        }

        int tc = tmodel.getChildCount(node);
        for (int x = 0; x < tc; x++)
        {
            Object nn = tmodel.getChild(node, x);
            if (nn != null)
                noNewEntries(tmodel, nn);
        }
    }

    /**
     * Searches the whole tree depth first from the root for the first node model that equalsQuery
     * the given one; returns null when nothing matches.
     */
    public QueryListModel findPredicateModel(QueryListModel model)
    {
        TreeModel tmodel = tree.getModel();
        QueryListModel emin = findPredicate(tmodel, tmodel.getRoot(), model);
        return emin;
    }

    private QueryListModel findPredicate(TreeModel tmodel, Object node, QueryListModel base)
    {
        if (base == null)
            return null;

        // A model without a query process matches nothing.
        String query = base.getQueryProcess();
        if (query == null)
            return null;

        if (node instanceof PatientListTitleNode)
        {
            QueryListModel template = ((PatientListTitleNode)node).getListModel();
            if (template != null && base.equalsQuery(template))
                return template;
        }
        else if (node instanceof PatientTreeNode)
        {
            QueryListModel template = ((PatientTreeNode)node).getListModel();
            if (template != null && base.equalsQuery(template))
                return template;
        }

        // now travel down the list and match on any nodes containing models
        int nc = tmodel.getChildCount(node);
        for (int x = 0; x < nc; x++)
        {
            Object child = tmodel.getChild(node, x);
            QueryListModel emin = findPredicate(tmodel, child, base);
            if (emin != null)
                return emin;
        }

        return null;
    }

    /**
     * Walks the tree and applies base's settings to each node model that answers the same query.
     * With includeSelf only base itself is acted on, and only to re-sort it. Without includeSelf
     * every matching model gets base's fields unless it has a saved layout, and when sort is set
     * it also gets base's order and is re-sorted.
     */
    private void updateModel(TreeModel tmodel, Object node, QueryListModel base, boolean includeSelf,
        boolean sort)
    {
        QueryListModel template = null;
        String query = base.getQueryProcess();
        if (node instanceof PatientTreeNode)
            template = ((PatientTreeNode)node).getListModel();
        else if (node instanceof PatientListTitleNode)
            template = ((PatientListTitleNode)node).getListModel();

        if (template != null && query != null && template.equalsQuery(base))
        {
            // take this list and adjust all parameters ...
            if (includeSelf)      	// NB: the list id the same list (e.g. we alter the order from within)
            {
                if (template == base)
                {
                    if (sort)
                    {
                        template.setOrder(base.getOrderField(), base.getOrder());
                        validateList(template);    // re-sort the contents
                    }
                    return;
                }
            }
            else
            {
                // clone the key fields if we haven't yet loaded in order to duplicate previous process' titles
                String entry = NCaseUI.getString("Fields[" + template.getName() + "][" + template.getLevel() + "]");
                if (entry == null)
                    template.cloneFieldsFromModel(base);
                if (sort)
                {
                    template.setOrder(base.getOrderField(), base.getOrder());
                    validateList(template);    // re-sort the contents
                }
            }
        }

        // now travel down the list and match on any nodes containing models
        int nc = tmodel.getChildCount(node);
        for (int x = 0; x < nc; x++)
        {
            Object child = tmodel.getChild(node, x);
            // only travel down paths with more than the emptylistnode and a titleNode
            if (tmodel.getChildCount(child) > 2)
                updateModel(tmodel, child, base, includeSelf, sort);
        }
    }

    // a user has changed a field preference, so let's record this for next time
    private void updateFieldPreferences(Object model, QueryListModel qlm)
    {
        // Saves qlm's visible columns as the preference "Fields[name][level]", where name comes
        // from the nearest model up the tree that has one. The value is a list of name and width
        // pairs joined by commas: visible A at 100 and C at 50 with B hidden give "A,100,C,50".
        // The value is written only when it differs from the saved one, and writing marks the
        // preferences as needing a save. Any exception skips the update.
        try
        {
            int level = qlm.getLevel();
            // do we have preferences previously loaded for this model or others at this level ...
            // we must take the top level process as the basis (e.g. study  x 4 => 3 new process instances)
            QueryListModel tmp = qlm;
            if (model instanceof TreeNode)
            {
                TreeNode tm = (TreeNode)model;
                // Climbs from the given node through its parents until it reaches a model with a
                // name; reaching the top ends the climb with tmp still unnamed.
                while (tmp.getName() == null)
                {
                    if (tm instanceof PatientTreeNode)
                        tmp = ((PatientTreeNode)tm).getListModel();
                    else if (tm instanceof PatientListTitleNode)
                        tmp = ((PatientListTitleNode)tm).getListModel();
                    else if (tm instanceof PatientRootNode)
                        tmp = ((PatientRootNode)tm).getListModel();
                    else if (tm == null)
                        break;
                    tm = tm.getParent();
                }
            }

            // set a user preference for these
            String name = tmp.getName();
            ListFields fields = qlm.getFields();
            String props = "";
            for (int x = 0; x < fields.getNumberOfFields(); x++)
            {
                ListField lf = fields.getField(x);

                if (lf.getVisible())
                {
                    if (props.length() == 0)
                        props = lf.getName() + "," + lf.preferredWidth();
                    else
                        props = props + "," + lf.getName() + "," + lf.preferredWidth();
                }
            }

            // only save if different ...
            String key = "Fields[" + name + "][" + level + "]";
            String saved = NCaseUI.getString(key);
            if (saved == null || !props.equals(saved))
            {
                NCaseUI.addProperty("Fields[" + name + "][" + level + "]", props);
                userPrefsNeedSaving = true;
            }
        }
        catch (Exception _ex) { }
    }

    /**
     * Re-sorts after the sort order changes. With sharing on, updateModel re-sorts src itself
     * through its includeSelf branch; then src's own node is merged again, which reorders its
     * children to the new model order.
     */
    public void queryOrderChanged(Object src)
    {
        // here is were we can make all other trees of the same query name/level/
        // inverse the currently set order field/behaviours
        if (shareProcessTitles && !(src instanceof ErrorListModel))
        {
            TreeModel tmodel = tree.getModel();
            updateModel(tmodel, tmodel.getRoot(), (QueryListModel)src, true, true);
        }
        // when there are multiple ListFields elements within the tree model,
        // changing order of the elements requires that all base model lists get sorted
        try {
           validateList(( QueryListModel) src, ((QueryListModel) src).getNode());
           tree.repaint();
        }
        catch ( Exception ex ) {
          System.out.println("QueryResultsStep.java:" + ex);
        }

    }

    /**
     * Saves the new column layout as a preference, then passes it to every model of the same query
     * when sharing is on; otherwise the includeSelf branch changes nothing, because sort is false.
     * The repaint happens on the event thread, through run when the call comes from another
     * thread.
     */
    public void queryModelChanged(Object src)
    {
        // here is were we can make all other trees of the same query name/level/
        // inverse the currently set order field/behaviours
        TreeModel tmodel = tree.getModel();
        QueryListModel base = (QueryListModel)src;
        updateFieldPreferences(base.getNode(), base);
        if (shareProcessTitles && !(src instanceof ErrorListModel))
            updateModel(tmodel, tmodel.getRoot(), base, false, false);
        else
            updateModel(tmodel, tmodel.getRoot(), base, true, false);

        try {
          if ( SwingUtilities.isEventDispatchThread() )
             tree.repaint();
          else
             SwingUtilities.invokeLater(this);
        }
        catch (Exception _ex) { }
    }

    /**
     * Maps the level number to the scope word passed to editEntry; failures are only traced.
     */
    public void editSelection (Hdr results, int level, QueryListModel model, String query, boolean getById)
    {
        String key;
        switch (level)
        {
            case 1:
                key = "PATIENT";
                break;
            case 2:
                key = "STUDY";
                break;
            case 3:
                key = "SERIES";
                break;
            case 4:
                key = "IMAGE";
                break;
          default:
                key = "ALL";
        }
        try
        {
          // A DefaultListModel reports its progress to dataUpdate, which opens and closes the
          // EditProgress dialog.
          if ( model instanceof DefaultListModel )
             ((DefaultListModel)model).addDataFileListener( this );
          model.editEntry(key, results, query, getById);
        }
        catch (Exception ms)
        {
            NCaseUI.trace("QueryResultsStep", "editSelection failed:" + ms, 2);
        }
    }// end-method

    /**
     * After a yes/no confirmation, deletes every deletable selected entry and then schedules fresh
     * queries so the tree shows the result.
     */
    public void deleteSelection()
    {
        TreePath[] selection = tree.getSelectionPaths();
        if (selection == null)return;

        // showConfirmDialog returns 0 (YES_OPTION) for yes; any other answer, including closing
        // the dialog, cancels.
        if (0 != JOptionPane.showConfirmDialog(this, "Are you sure you want to delete these items?", "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
            return;

        // if a message server, use the collected UIDs for a fast bulk delete ... else use the singular
        String uids[] = new String[selection.length];
        Vector models = new Vector();	// when we are deleting from a list, and it goes empty
        // then we have to query from above it
        QueryListModel messageServers[] = new QueryListModel[selection.length];
        int mcount = 0;

        for (int x = 0; x < selection.length; x++)
        {
            Object target = selection[x].getLastPathComponent();
            if (!(target instanceof PatientTreeNode))
                continue;

            PatientTreeNode node = (PatientTreeNode)target;
            QueryListModel model = node.getListModel();
            String query = target.toString();
            if (!model.isDeletable(query))
                continue;		// user cannot delete

            boolean found = false;
            // Entries of a mail model that was already handled in bulk are skipped.
            for (int y = 0; y < mcount; y++)
                if (messageServers[y] == model)
                {
                    found = true;
                    break;
                }

            if (found)
                continue;		// already handled

            // For a MailServer, every selected entry of the same model from this point on is
            // gathered and deleted in one call; uids is refilled for each server and trimmed to
            // the n names it holds. Example: five paths selected, three of them from this server,
            // fill uids 0 to 2, and a three-element copy is passed.
            if (model instanceof MailServer)
            {
                messageServers[mcount++] = model;

                int n = 1;
                uids[0] = node.toString();			// get the uids we want to delete
                for (int y = x + 1; y < selection.length; y++)
                {
                    target = selection[y].getLastPathComponent();
                    if (!(target instanceof PatientTreeNode))
                        continue;

                    node = (PatientTreeNode)target;
                    if (node.getListModel() == model)
                        uids[n++] = node.toString();
                }

                String nuids[] = uids;
                try
                {
                    if (n < nuids.length)
                    {
                        nuids = new String[n];
                        System.arraycopy(uids, 0, nuids, 0, n);
                    }

                    ((MailServer)model).deleteMessages(nuids);
                }
                catch (QueryException _ex)
                {
                    System.out.println("QueryResultsStep.delete:" + _ex);
                }
            }
            else
            {
                try
                {
                    // Other models delete one entry at a time, and each affected model is recorded
                    // once.
                    model.deleteEntry(query);
                    if (!models.contains(model))
                        models.addElement(model);		// requires a differnced model list to be updated
                }
                catch (Exception ms)
                {
                    NCaseUI.trace("QueryResultsStep", "deleteSelection failed:" + ms, 2);
                }
            }
        }

        // get each model which has been effected, and reschedule an update if they now have an empty list
        boolean refill = false;
        // One emptied model is enough to re-query the child model of every top-level
        // PatientRootNode and stop there, without the per-model rescheduling below.
        for (int x = 0; x < models.size(); x++)
        {
            QueryListModel model = (QueryListModel)models.elementAt(x);
            if (model.getSize() == 0)
            {
                refill = true;
                break;		// need to go higher ...
            }
        }

        // if we are deleting an entire tree, then refill from patient level ...
        if (refill)        // refill from base
        {
            // The tree root is taken to be a PatientTreeNode.
            PatientTreeNode root = (PatientTreeNode)tree.getModel().getRoot();
            boolean dirty = false;
            int n = root.getChildCount();
            Object[] path = new Object[2];
            path[0] = root;
            for (int x = 0; x < n; x++)
            {
                TreeNode node = root.getChildAt(x);
                if (node instanceof PatientRootNode)
                {
                    // find which child models may have been set dirty by the above deletion
                    QueryListModel model = ((PatientRootNode)node).getChildModel();
                    try
                    {
                        // A failed scheduleQuery is printed, and the tree is still counted as
                        // dirty.
                        model.scheduleQuery();
                    }
                    catch (QueryException ex)
                    {
                        ex.printStackTrace();
                    }
                    dirty = true;
                }
            }

            if (dirty)
                repaint();
            return;
        }

        boolean dirty = false;
        for (int x = 0; x < models.size(); x++)
        {
            QueryListModel model = (QueryListModel)models.elementAt(x);
            try
            {
                model.scheduleQuery();
                dirty = true;
            }
            catch (Exception _ex)
            {
                _ex.printStackTrace();
            }
        }
        // and whatever messageServers we found need to be rescheduled
        for (int x = 0; x < mcount; x++)
        {
            QueryListModel model = messageServers[x];
            try
            {
                model.scheduleQuery();
                dirty = true;
            }
            catch (Exception _ex)
            {
                _ex.printStackTrace();
            }
        }

        if (dirty)
            repaint();
    }// end-method

    /**
     * Passed on only once the tree exists.
     */
    public void busyStatusChanged(Object src, boolean busy)
    {
        if (tree != null) tree.busyStatusChanged(src, busy);
    }

    /**
     * Builds the context menu for the point x,y, or returns null when menus are off or the
     * Query.only setting is on. Copy always appears, enabled when there is a selection. The other
     * items depend on the selection and the mouse position: Paste over a row, Send to when
     * destinations exist, Edit for one selection, Delete, Properties over a PatientTreeNode, Save
     * Column Settings after a layout change, Protocol Wizard for one selection, and Burn when the
     * CD folder exists.
     */
    public JPopupMenu makeMenu(JTree jtree, int x, int y)
    {
        if ( menusDisabled || NCaseUI.getBoolean("Query.only") )  // implies that no changes whatsoever are allowed
           return null;

        JMenuItem item;
        Color cm = NCaseUI.getColor("TvMenu.colour", Color.white);    // menu col
        JPopupMenu jpm = new JPopupMenu();

        jpm.setBackground(cm);
        TreePath[] selection = jtree.getSelectionPaths();
        boolean selectionExists = selection != null && selection.length > 0;

        item = new JMenuItem(NCaseUI.getTranslation("Copy"));
        item.setBackground(cm);
        item.setActionCommand("copyselection");
        item.addActionListener(this);
        item.setEnabled(selectionExists);
        jpm.add(item);

        // The row under the mouse, not the selection, is the paste target and the subject of
        // Properties.
        TreePath tp = jtree.getPathForLocation(x, y);
        if (tp != null)
        {
            item = new JMenuItem(NCaseUI.getTranslation("Paste"));
            item.setBackground(cm);
            item.setActionCommand("pasteselection");
            item.addActionListener(this);
            item.setEnabled(clipboard != null && clipboard.length > 0);
            item.putClientProperty("pasteto", tp);
            jpm.add(item);
        }

        // Destinations come from NCaseUI; the submenu appears only when something is selected.
        Hashtable destinationList = NCaseUI.getAllDestinations();
        if (selectionExists && destinationList != null && destinationList.size() > 0)
            jpm.add(makeDestinationsMenu(destinationList));


        // add a menu item for editing the header of a single selected entry
        if (editAllowed)  {
           if (selection != null && selection.length == 1 ) {
              item = new JMenuItem(NCaseUI.getTranslation("Edit")+"..");
              item.setBackground(cm);
              item.setActionCommand("editselectionheader");
              item.addActionListener(this);
              item.setEnabled(anySelectionEditable());
              jpm.add(item);
            }
        }

        item = new JMenuItem(NCaseUI.getTranslation("Delete"));
        item.setBackground(cm);
        item.setActionCommand("deleteselection");
        item.addActionListener(this);
        item.setEnabled(anySelectionDeletable());
        jpm.add(item);

      // add the properties menu item if this is a patient tree node
        if (tp != null)
        {
            Object target = tp.getLastPathComponent();
            if (target instanceof PatientTreeNode)
            {
                QueryListModel model = ((PatientTreeNode)target).getListModel();

                item = new JMenuItem(NCaseUI.getTranslation("Properties"));
                item.setActionCommand("props");
                item.setBackground(cm);
                if (model != null)
                {
                    item.putClientProperty("model", model);
                    item.addActionListener(this);
                }
                else
                    item.setEnabled(false);

                item.setEnabled(false);
                jpm.add(item);
            }
        }

        if (userPrefsNeedSaving && NCaseUI.getBoolean("Desktop.saveProfile", true))
        {
            item = new JMenuItem(NCaseUI.getTranslation("Save Column Settings"));
            item.setBackground(cm);
            item.setActionCommand("saveprefs");
            item.addActionListener(this);
            jpm.add(item);
        }

        if (selection != null && selection.length == 1 &&
                 NCaseUI.getBoolean("Desktop.editProtocols", true))
        {
            item = new JMenuItem(NCaseUI.getTranslation("Protocol Wizard") + "...");
            item.setBackground(cm);
            item.setActionCommand("protocolwiz");
            item.addActionListener(this);
            jpm.add(item);
        }

        // Burning is offered only when this fixed folder under the user's home exists (the path
        // uses backslash separators), burning is allowed, and at least one path is selected.
        File f = new File (NCaseUI.getUserHome()+ "\\" + "Local Settings\\Application Data\\Microsoft\\CD Burning");
        if ( f.isDirectory() && cdBurningAllowed && selection != null && selection.length >= 1 )  {

            item = new JMenuItem(NCaseUI.getTranslation("Burn to CD/DVD") + "...");
            item.setBackground(cm);
            item.setActionCommand("burn");
            item.addActionListener(this);
            jpm.add(item);
        }

        return jpm;
    }

    /**
     * Makes one item per destination, each sending a "sendto=" command that actionPerformed
     * handles. String values are used as they are. For a DataSource, read-only entries are left
     * out and the store URL is preferred, with the query string used when the URL is blank. Keys
     * and values are read from two enumerations of the same table, side by side.
     */
    private JMenu makeDestinationsMenu(Hashtable destinations)
    {
        JMenuItem item;
        Color cm = NCaseUI.getColor("TvMenu.colour", Color.white);    // menu col
        JMenu jm = new JMenu(NCaseUI.getTranslation("Send to") + "..");
        jm.setBackground(cm);

        Enumeration keys = destinations.keys();
        Enumeration dels = destinations.elements();
        while (keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            Object del = dels.nextElement();
            item = new JMenuItem(key);
            item.setBackground(cm);
            if (del instanceof String)
                item.setActionCommand("sendto=" + del);
            else if (del instanceof DataSource)
            {
                DataSource ds = (DataSource)del;
                if (ds.readOnly)
                    continue;

                if (ds.storeURL == null || ds.storeURL.trim().length() <= 0)
                    item.setActionCommand("sendto=" + ds.queryString);
                else
                    item.setActionCommand("sendto=" + ds.storeURL);
            }

            item.addActionListener(this);
            jm.add(item);
        }

        return jm;
    }// end-method

    /**
     * Tracks only displayable PatientTreeNode paths: added paths join the selection and removed
     * ones leave it. Every listener is then told, with the shared vector when something changed or
     * with null when nothing displayable did.
     */
    public void valueChanged(TreeSelectionEvent tse)
    {
        // add or remove from the current set ...
        boolean dirty = false;
        TreePath[] tp = tse.getPaths();
        for (int x = 0; x < tp.length; x++)
        {
            Object node = tp[x].getLastPathComponent();
            if (!(node instanceof PatientTreeNode))
                continue;

            QueryListModel model = ((PatientTreeNode)node).getListModel();
            String key = node.toString();
            if (model == null || !model.isDisplayable(key))
                continue;

            if (tse.isAddedPath(tp[x]))
            {
                selection.addElement(tp[x]);
                dirty = true;
            }
            else
            {
                selection.removeElement(tp[x]);
                dirty = true;
            }
        }

        Vector vasect = selection;
        if (!dirty)
            vasect = null;		// indicate no change

        // fire events to listeners that things have changed
        int x = 0;
        try
        {
            // The loop ends when elementAt runs past the last listener and the exception is
            // swallowed.
            while (true)
            {
                ImageSelectionListener isl = (ImageSelectionListener)selectionListeners.elementAt(x++);
                isl.selectionChanged(tree, vasect);
            }
        }
        catch (Exception _ex) { }
    }

    /**
     * Stops the timer, disposes every node and model and the tree, then drops the references;
     * after this, methods that use tree or selection find them null.
     */
    public void dispose()
    {
        if (updateTimer != null)
            updateTimer.stop();

        try
        {
            disposeNode((PatientTreeNode)tree.getModel().getRoot());
            tree.dispose();
        }
        catch (Exception _ex) { }

        dtr = null;
        tree = null;
        treeListener = null;
        selectionListeners = null;
        selection = null;
        failures = null;

        removeAll();
    }

    /**
     * Hides any open dialogs; the properties dialog is also disposed, while the wizard and the
     * edit progress dialog are only hidden and kept.
     */
    public void collapseDialog()
    {
        if (qpd != null)
        {
            qpd.setVisible(false);
            qpd.dispose();
            qpd = null;
        }

        if (protocolWizard != null)
            protocolWizard.setVisible(false);
        if ( editProgress != null )
           editProgress.setVisible(false);
    }

    public QueryListModel provideModel(String qstr)
    {
        return findModel(qstr);
    }

    /**
     * Searches the root, its children and its grandchildren for a model whose last query matches
     * qstr token by token as far as the shorter of the two goes.
     */
    public QueryListModel findModel(String qstr)
    {
        TreeModel tmodel = tree.getModel();
        return findModel(tmodel, tmodel.getRoot(), qstr, 2);
    }

    /**
     * level counts the remaining depth: the root is searched at 2, its children at 1 and
     * grandchildren at 0, where they are checked but not searched further. A node without a model
     * throws inside the try and is passed over.
     */
    private QueryListModel findModel(TreeModel tmodel, Object node, String qstr, int level)
    {
        QueryListModel model = null;

        if (node instanceof PatientTreeNode)
            model = ((PatientTreeNode)node).getListModel();
        else if (node instanceof PatientListTitleNode)
            model = ((PatientListTitleNode)node).getListModel();

        try
        {
            if (equivalentModels(qstr, model.getLastQuery()))
                return model;
        }
        catch (Exception _ex) { }

        QueryListModel model0 = null;
        if (level > 0)
        {
            // travel down the tree if necc
            int nc = tmodel.getChildCount(node);
            for (int x = 0; x < nc; x++)
            {
                Object child = tmodel.getChild(node, x);
                model0 = findModel(tmodel, child, qstr, level - 1);
                if (model0 != null)
                    return model0;
            }
        }
        return model0;
    }

    /**
     * Takes effect at once when the tree exists, otherwise at the next setRoot.
     */
    public void setTreeLinesVisible(boolean tlv)
    {
        this.treeLinesVisible = tlv;
        if (tree != null)
            tree.setTreeLinesVisible(tlv);
    }

    /**
     * Splits both strings on '/', ':' and '\'. Example: "dicom/host/study" against "dicom/host"
     * gives true, while "dicom/a" against "dicom/b" gives false.
     */
    private boolean equivalentModels(String last, String query)
    {
        // compare token by token; the shorter query may be a leading subset of the longer one

        StringTokenizer cqt = new StringTokenizer(last, "/:\\");
        StringTokenizer ctt = new StringTokenizer(query, "/:\\");

        StringTokenizer base = cqt;
        StringTokenizer child = ctt;
        if (ctt.countTokens() > cqt.countTokens())
        {
            base = ctt;
            child = cqt;
        }

        while (child.hasMoreTokens())
        {
            String tok1 = child.nextToken();
            String tok0 = base.nextToken();

            if (!tok1.equals(tok0))
                return false;
        }

        return true;		// one was a matched subset of the other
    }

    public void setCDBurningAllowed(boolean tf) {
       cdBurningAllowed = tf;
    }

    /**
     * Builds the starting values for the burn dialog. Settings and files found in the stager
     * directory set burnContent and are returned on their own; only when nothing is found there
     * are the CD Burn preferences used.
     */
    protected CDBurnParams getCDBurnParams() {
       CDBurnParams params = new CDBurnParams();

       // settings left in the stager directory take precedence over the preferences
       String stagerPath = CDImageMaker.getStagerPath();
       if ( (new File(stagerPath)).isDirectory() )  {

           try {
              Properties properties = new Properties();

              InputStream inStream = new FileInputStream(
                                stagerPath + NCaseUI.getFileSeparator() + "desktop.txt");

              properties.load(inStream);

              try {
                inStream.close();
              }
              catch (Exception ex) {
              }

              // Anonymization is on whenever a name is present; the id is taken as found and may
              // be null.
              String str = properties.getProperty("Anonymized.name");
              if ( str != null ) {
                  params.burnContent = true;
                  params.anonymize = true;
                  params.anonName = str;
                  params.anonID = properties.getProperty("Anonymized.id");
              }

              str = properties.getProperty("Login.pw");
              if ( str != null ) {
                  params.burnContent = true;
                  params.usePW = true;
                  // The stored password goes through Encoding.decode before use.
                  params.pw = new String(Encoding.decode(str.getBytes()));
              }

              str = properties.getProperty("CDLabel");
              if ( str != null && str.length() > 0 ) {
                  params.burnContent = true;
                  params.addLabel = true;
                  params.label = str;
              }

              // The viewer counts as included only when both jar files are present.
              if ( (new File(stagerPath + NCaseUI.getFileSeparator() + "dt.jar")).exists() &&
                   (new File(stagerPath + NCaseUI.getFileSeparator() + "ncase.jar")).exists() ) {
                  params.burnContent = true;
                  params.addViewer = true;
              }
           } catch ( Exception ex ) {
           }

           // These file checks run even when desktop.txt is missing or unreadable; the marker file
           // turns on encryption, and a DicomDir only marks that content exists.
           if ( (new File(stagerPath + NCaseUI.getFileSeparator() + "criDmoiD")).exists() ) {
                  params.burnContent = true;
                  params.encrypt = true;
           }

           if ( (new File(stagerPath + NCaseUI.getFileSeparator() + "DicomDir")).exists() ) {
                  params.burnContent = true;
           }

       }


       if ( params.burnContent )
           return params;

       // otherwise use the saved preferences
       params.encrypt             = (boolean) NCaseUI.getBoolean("CD Burn.encrypted", false);
       params.addViewer           = (boolean) NCaseUI.getBoolean("CD Burn.viewer", false);
       params.usePW               = (boolean) NCaseUI.getBoolean("CD Burn.protected", false);
       params.anonymize           = (boolean) NCaseUI.getBoolean("CD Burn.anonymized", false);
       // The label flag follows whether a non-empty label is saved.
       params.addLabel            = false;
       params.label               = NCaseUI.getString("CD Burn.label");
       if ( params.label != null && params.label.length() > 0 )
           params.addLabel = true;

       return params;

    }

    /**
     * Empties the stager directory but keeps the directory itself; returns false when the
     * directory is absent or any deletion fails.
     */
    private boolean clearCDStager() {

      String stagerPath = CDImageMaker.getStagerPath();
      if ( (new File(stagerPath)).isDirectory() ) {

          return clearAll(new File(stagerPath));
      }
      return false;
    }

    /**
     * Deletes everything below the given file, depth first, so each directory is already empty
     * when its own delete runs. Stops at the first failure and returns false; a null listing, as
     * for a plain file or an unreadable directory, counts as success.
     */
    private boolean clearAll(File file) {

        try {
            File[] files = file.listFiles();
            if ( files == null )
                return true;

            for ( int i=0; i < files.length; i++ ) {
                if ( files[i].isDirectory() ) {
                    if ( !clearAll(files[i]) ) return false;
                }
                if ( !files[i].delete() ) return false;
            }

             return true;
          }

         catch ( Exception ex ) {
            NCaseUI.trace("QueryResultsStep", "clearAll failed:" + ex, 2);
         }

         return false;
    }

    /**
     * Event id 13 opens the edit progress dialog if needed and shows the reported image count; id
     * 15 closes and drops it; other ids are ignored.
     */
    public void dataUpdate(DataFileEvent evt) {

      if ( evt.eventId == 15 ) {

         if ( editProgress != null ) {
             editProgress.setVisible(false);
             editProgress.dispose();
             editProgress = null;
         }
      }
      else if ( evt.eventId == 13 ) {

         if ( editProgress == null )   {

             editProgress = new EditProgress(this, NCaseUI.getParentFrame(this),
                                        NCaseUI.getTranslation("Edit progress") + "...");
         }
         editProgress.setVisible(true);
         editProgress.setProgress(evt.imagen, evt.totalImages);
      }
    }

   /**
    * Writes the visible fields of every model entry as one line of quoted values to a chosen .csv
    * file, adding the extension when it is missing and remembering the folder for next time.
    */
   public void saveCSV(QueryListModel qlm) {

        // a simple save to csv file dialog ...
        JFileChooser fd = new JFileChooser(NCaseUI.getLocalSavePath());
        fd.setPreferredSize(new Dimension(480, 380));

        ImageFileFilter filter = new ImageFileFilter();
        String exts = "csv";
        filter.addExtension(exts);
        filter.setDescription("Comma Separated Values "+"(.csv)");
        fd.addChoosableFileFilter(filter);
        fd.setFileHidingEnabled(false);
        if (fd.showSaveDialog(NCaseUI.getParentFrame(this)) == JFileChooser.APPROVE_OPTION)
        {
            File file = fd.getSelectedFile();
            File path = fd.getCurrentDirectory();
            if (file != null)
            {
                String fname = file.getName();
                if (!fname.endsWith("." + exts))
                    fname = fname + "." + exts;

                NCaseUI.setLocalSavePath( path.getAbsolutePath() );
                String t = path.getAbsolutePath() + NCaseUI.getFileSeparator() + fname;
                RandomAccessFile raf = null;
                try
                {

                    raf = new RandomAccessFile(t, "rw");
                    raf.setLength(0);     // drop any previous, longer content of the file
                    int x = 0;
                    ListFields fields = qlm.getFields();
                    // The loop ends when elementAt fails past the last entry; that branch closes
                    // the file and returns.
                    while(true) {

                         String text, query;
                         try {
                            query = (String) qlm.elementAt(x++);
                            text = "";
                         }
                         catch ( Exception ex ) {
                            raf.close();
                            return;
                         }

                         for (int y=0; y < fields.getNumberOfFields(); y++) {
                             if ( !fields.getFieldVisible(y) ) continue;
                             String val = fields.getFieldDisplayVal(query, y);
                             if ( text.length() > 0 ) text += ",";
                             // Each value is quoted and every '/' in it becomes ','; for example a
                             // value a/b is written as "a,b".
                             text += "\"" + val.replace('/',',')+"\"";
                         }
                         text += "\n"; 
                         // getBytes uses the platform's default charset.
                         raf.write(text.getBytes());
                    } //end-while
                }
                catch (Exception ex)
                {
                    NCaseUI.trace("QueryResults", "save csv file:" + ex, 2);
                    if (raf != null)
                        try { raf.close(); } catch (Exception e2) { }
                }
            }
        }
    }

    /**
     * Carries a queryUpdate or queryDone call onto the event thread; complete selects queryDone.
     * After running it clears expanderID even when the call failed, so the next background update
     * can queue a new one.
     */
    class Expander implements Runnable
    {
        QueryListModel model;
        DefaultMutableTreeNode node;
        boolean complete;

        Expander(QueryListModel model, DefaultMutableTreeNode node, boolean complete)
        {
            this.model = model;
            this.node = node;
            this.complete = complete;
        }

        /**
         * This two-argument form is the one used for completions.
         */
        Expander(QueryListModel model, DefaultMutableTreeNode node)
        {
            this.model = model;
            this.node = node;
            this.complete = true;
        }

        public void run()
        {
            try {
                if (complete)
                    queryDone(model, node);
                else
                    queryUpdate(model, node, model);
            }
            catch (Exception _ex) {}
            expanderID = null;
        }
    }

    /**
     * Class objects looked up once through classForName, on first use.
     */
    static Class frameClass; 
    static Class treeModelListenerClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError with the same message.
     */
    static Class classForName(String _className) { 
        try { 
            return Class.forName(_className); 
        } catch (ClassNotFoundException cnfe) { 
            throw new NoClassDefFoundError(cnfe.getMessage()); 
        } 
    }



    /**
     * Burn dialog settings gathered by getCDBurnParams; burnContent marks values that came from
     * the stager directory.
     */
    private class CDBurnParams {
       public boolean burnContent = false;
       public boolean anonymize   = false;
       public String anonName     = null;
       public String anonID       = null;
       public boolean usePW       = false;
       public String pw           = null;
       public boolean encrypt     = false;
       public boolean addViewer   = false;
       public boolean addLabel    = false;
       public String label        = null;
     }

    /**
     * Non-modal dialog that shows edit progress in a fixed 512 by 200 layout, centred on the
     * screen, or on 1024 by 768 when the screen size cannot be read. The Abort button is created
     * disabled.
     */
    private static class EditProgress extends JDialog {
        private static final int WIDTH  = 512;
        private static final int HEIGHT = 200;
        private JLabel textProgress;
        private ProgressPanel guiProgress;
        private final QueryResultsStep owner;

        public EditProgress(QueryResultsStep owner, Frame f, String title) {

            super(f, title, false);
            this.owner = owner;

            JPanel panel = new JPanel();
            panel.setLayout(null);
            // The label sits at y 40 with the bar 8 pixels below it, and the button is placed so
            // its bottom edge is 40 pixels above the dialog's height.
            int yp = 40;

            textProgress = new JLabel("Edited 0 of 0");
            textProgress.setFont(new Font("ariel", Font.PLAIN, 16));
            panel.add(textProgress);

            Dimension d = textProgress.getPreferredSize();
            textProgress.setBounds(10, yp, WIDTH - 20, d.height);
            int py = yp + d.height + 8;

            guiProgress = new ProgressPanel(0.0d);
            panel.add(guiProgress);
            guiProgress.setBounds(4, py, WIDTH - 16, 24);

            JButton abortButton = new JButton("Abort");
            abortButton.setEnabled(false);
            panel.add(abortButton);
            d = abortButton.getPreferredSize();
            abortButton.setBounds((WIDTH - d.width) / 2, HEIGHT - (yp + d.height), d.width, d.height);

            panel.setPreferredSize(new Dimension(WIDTH, HEIGHT));

            setContentPane(panel);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            Dimension ds = new Dimension(1024, 768);
            try {
                Toolkit t = Toolkit.getDefaultToolkit();
                ds = t.getScreenSize();
            }
            catch (Exception ex) {
            }
            setBounds((ds.width - WIDTH) / 2, (ds.height - HEIGHT) / 2, WIDTH, HEIGHT);
            setResizable(false);
        }

        /**
         * Example: num 3 of total 12 gives 25.0 percent and the text "Editing DICOM Object 3 of 12
         * 25%..."; a total of zero keeps the percentage at 0.
         */
        public void setProgress(int num, int total)
        {
            double percent = 0.0d;
            if (total > 0)
                percent = (num * 100.0d) / total;

            textProgress.setText("Editing DICOM Object " + num + " of " + total +
                " " + (int)(percent) + "%...");
        guiProgress.setPercent( percent );
        }
    }

}// end-class
