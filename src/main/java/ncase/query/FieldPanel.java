/*
 * A bordered search-parameter panel: a pulldown menu on top and, below it, a scrollable column of
 * labelled text fields, each keyed by a DICOM tag string. createUI rebuilds everything from four
 * sources in order: read-only user filter entries, fields given through addQuery, numbered
 * queryField[i] settings, and the sixteen default tags. A tag that is already present is skipped,
 * so earlier sources win. getParameters turns the visible, non-blank fields into a tag-to-value
 * table and reshapes person-name values according to the wildcard and comma toggles set from the
 * menu. Callers can read, hide or watch single fields by tag.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.swing.PulldownMenuComponent;
import ncase.util.DicomDict;
import ncase.util.FieldChangeListener;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

class FieldPanel
    extends JPanel
    implements ListSelectionListener {

  /**
   * Parallel to defaultIDs: entry i is the label for tag i, so both arrays must keep the same
   * length and order because createUI walks them with one index.
   */
  private static final String[] defaultParams = new String[] {
      "Patient Name", "Patient ID", "DOB", "Study ID", "Study Date",
      "Study Time", "Accession Number", "Modality", "Procedure",
      "Referring Physician", "Study Description", "Study Status", "From",
      "Source AE", "Destination AE", "Study UID"
  };
  private static final String[] defaultIDs = new String[] {
      "[0x0010][0x0010]", "[0x0010][0x0020]", "[0x0010][0x0030]",
      "[0x0020][0x0010]", "[0x0008][0x0020]", "[0x0008][0x0030]",
      "[0x0008][0x0050]", "[0x0008][0x0060]", "[0x0032][0x1060]",
      "[0x0008][0x0090]", "[0x0008][0x1030]", "[0x0032][0x000a]",
      "[0x0008][0x0080]", "[0x0000][0x1030]", "[0x0000][0x0600]",
      "[0x0020][0x000d]"
  };

  /**
   * Menu captions name the action a click will take, so each one shows the opposite of the current
   * state; while addWildcards is true, item 1 reads NO_WILDCARDS.
   */
  private static final String NO_WILDCARDS = "Dont add Wildcards to Names";
  private static final String WILDCARDS = "Add Wildcards to *Names*";
  private static final String COMMAS = "Allow Commas in Names";
  private static final String NO_COMMAS = "Dont Allow Commas in Names";

  private SearchElements list;
  /**
   * Holds the fields given through addQuery and is never added to the panel; it lasts across
   * rebuilds so each createUI can copy its entries into the new list.
   */
  private SearchElements externalList;
  private PulldownMenuComponent pulldown;
  /**
   * Both toggles start from the settings and default to true.
   */
  private boolean addWildcards = NCaseUI.getBoolean("Query.addWildcards", true);
  private Icon nowild = NCaseUI.getIcon("dicom/PN.gif");
  private Icon wild = NCaseUI.getIcon("wildcard.gif");
  private boolean rmCommas = NCaseUI.getBoolean("Query.removeNameCommas", true);

  public FieldPanel() {
    externalList = new SearchElements(this);
    setLayout(null);
    setBorder(javax.swing.BorderFactory.createLineBorder(Color.black));
    createUI();
  }

  /**
   * An existing tag gets a new name and value, but the value changes only if the field is
   * editable. The rebuild copies this entry only if no earlier source already has the tag, so a
   * user filter value still wins.
   */
  public void addQuery(String name, String id, String value) {
    if (externalList.containsID(id))
			externalList.getElement(id).set(name,value);
    else
			externalList.add(new SearchElement(this,id,name,value));
    createUI();
  }

  /**
   * Keeps the existing name; a new tag gets its label from DicomDict.
   */
  public void addQuery(String id, String value) {
		if (externalList.containsID(id))
			externalList.getElement(id).set(externalList.getElement(id).getName(),
																			value);
    else
      externalList.add(new SearchElement(this,
                                         id,DicomDict.getDescription(id),value));
    createUI();
  }

  /**
   * Replaces the pulldown and the whole field list with new components, so text typed into the old
   * list and listeners attached through addFieldChangeListener do not carry over.
   */
  public void createUI() {
    int i;
    boolean ops[] = {
        true, true, false, true};
    String ss[] = new String[4];
    Icon ia[] = new Icon[4];
    removeAll();
    ss[0] = NCaseUI.getTranslation("Reset All Fields");
    if (this.addWildcards) {
      ss[1] = NCaseUI.getTranslation(NO_WILDCARDS);
    }
    else {
      ss[1] = NCaseUI.getTranslation(WILDCARDS);
    }
    ss[2] = NCaseUI.getTranslation("Add Parameter");
    if (this.rmCommas) {
      ss[3] = NCaseUI.getTranslation(COMMAS);
    }
    else {
      ss[3] = NCaseUI.getTranslation(NO_COMMAS);
    }
    ia[0] = NCaseUI.getIcon("resetfields.gif");
    if (this.addWildcards) {
      ia[1] = this.nowild;
    }
    else {
      ia[1] = this.wild;
    }
    ia[2] = NCaseUI.getIcon("add.gif");
    if (this.rmCommas) {
      // The comma item reuses the two name icons in the opposite sense to the wildcard item: the
      // wildcard icon appears while commas are being removed.
      ia[3] = this.wild;
    }
    else {
      ia[3] = this.nowild;
    }
    this.pulldown = new PulldownMenuComponent(new JLabel(
        NCaseUI.getTranslation("Search Parameters")), ss, ops,
                                              ia, 0);
    this.pulldown.addSelectionListener(this);
    add(this.pulldown);
    this.list = new SearchElements(this);
    Hdr userFilter = NCaseUI.getUserFilter();
    String defValue;
    // Filter entries are made read-only, so reset, set and addQuery cannot change them, and
    // getParameters never wraps them in wildcards.
    if (userFilter != null && userFilter.size() > 0) {
      for (i = 0; i < defaultIDs.length; i++) {
        Object object = userFilter.get(defaultIDs[i]);
        if (object != null) {
          SearchElement element = new SearchElement(this,
              defaultIDs[i], defaultParams[i],
              (String) object, false);
          this.list.add(element);
        }
      }
    }
    for (i = 0; i < this.externalList.getComponentCount(); i++) {
      SearchElement element = (SearchElement) this.externalList.
          getComponent(i);
      // New elements are built rather than moving the existing ones, because a Swing component has
      // only one parent and moving it would drop it from externalList.
      if (!this.list.containsID(element.getID()))
        this.list.add(new SearchElement(this,element.getID(),
                                        element.getName(),element.getValue()));
    }
    i = 0;
    // Reads queryField[0], queryField[1] and so on, and stops at the first index that lacks an id
    // or a name; if 0 and 1 are defined, 2 is missing and 3 is defined, then 3 is never read.
    while (true) {
      String key = "queryField[" + i + "].";
      String string = NCaseUI.getString(key + "id");
      String name = NCaseUI.getString(key + "name");
      defValue = NCaseUI.getString(key + "default","");
      if (string == null || name == null) {
        break;
      }
      if (!this.list.containsID(string)) {
        SearchElement element = new SearchElement( this,
            string, name, defValue);
        this.list.add(element);
      }
      i++;
    }
    for (int paramIndex = 0; paramIndex < defaultParams.length; paramIndex++) {
      if (!this.list.containsID(defaultIDs[paramIndex])) {
        // The default value is looked up under the tag key first and then under the label key.
        defValue = NCaseUI.getString(
            "queryField." + defaultIDs[paramIndex],
            NCaseUI.getString(
                "queryField." + defaultParams[paramIndex]));
        SearchElement element = new SearchElement( this,
            defaultIDs[paramIndex],
            defaultParams[paramIndex], defValue);
        this.list.add(element);
      }
    }

    // doLayout places every child that is not the pulldown, here this scroll pane, in the area
    // below the menu.
    this.add(new JScrollPane(this.list));
  }

  public void valueChanged(ListSelectionEvent e) {
    // The first index of the event is taken as the menu item: 0 resets, 1 toggles wildcards, 2
    // only prints a notice, 3 toggles comma removal.
    int i = e.getFirstIndex();
    if (i == 0) {
      this.clearAllFields();
    }
    else if (i == 1) {
      this.setAutoWildcardNames(!this.addWildcards);
    }
    else if (i == 2) {
      System.out.println("Query Fieldpanel Add param is not available");
    }
    else if (i == 3) {
      this.setAutoRmCommas(!this.rmCommas);
    }
  }

  public void setAutoWildcardNames(boolean bln) {
    this.addWildcards = bln;
    // Updates caption and icon of item 1 in place, without a rebuild.
    if (this.addWildcards) {
      this.pulldown.setMenuOption(1, NCaseUI.getTranslation(NO_WILDCARDS), this.nowild);
    }
    else {
      this.pulldown.setMenuOption(1, NCaseUI.getTranslation(WILDCARDS), this.wild);
    }
  }

  public void setAutoRmCommas(boolean bln) {
    this.rmCommas = bln;
    if (this.rmCommas) {
      this.pulldown.setMenuOption(3, NCaseUI.getTranslation(COMMAS), this.wild);
    }
    else {
      this.pulldown.setMenuOption(3, NCaseUI.getTranslation(NO_COMMAS), this.nowild);
    }
  }

  /**
   * Hidden fields are cleared too; read-only fields keep their text because setValue ignores them.
   */
  public void clearAllFields() {
    for (int i=0; i < list.getComponentCount(); i++) {
      ( (SearchElement) list.getComponent(i)).setValue("");
    }
  }

  public void doLayout() {
    Dimension d = getSize();
    int i = 0;
    for (int s = getComponentCount(); i < s; i++) {
      Component component = getComponent(i);
      if (component instanceof PulldownMenuComponent) {
        // The menu strip is 22 pixels high at the top, and the scroll pane fills the rest from
        // y=24 with a 2-pixel margin.
        component.setBounds(8, 2, d.width - 8, 22);
      }
      else {
        component.setBounds(2, 24, d.width - 4, d.height - 28);
      }
    }
  }

  /**
   * Skips hidden fields and values that are blank after trimming. For PN-type tags, comma removal
   * splits on commas, trims the pieces and joins them with single spaces; wildcards then make sure
   * editable fields start and end with "*". Example: " Doe, John " becomes "Doe, John", then "Doe
   * John", then "*Doe John*". A value of only commas becomes empty and then "*".
   */
  public Hashtable getParameters() {
    Hashtable hashtable = new Hashtable();
    for (int i = 0; i < this.list.getComponentCount(); i++) {
      SearchElement element = (SearchElement) this.list.getComponent(i);
      if (!element.isExcluded()) {
        String id = element.getID();
        String value = element.getValue().trim();
        if (!value.equals("")) {
          if ("PN".equals(DicomDict.getDicomType(id))) {
            if (this.rmCommas && value.indexOf(",") >= 0) {
              String out = "";
              StringTokenizer st = new StringTokenizer(value, ",");
              while (st.hasMoreTokens()) {
                String toke = st.nextToken().trim();
                if (out.length() > 0)
                  out = out + " " + toke;
                else
                  out = toke;
              }
              value = out;
            }
            if (this.addWildcards && element.getEditable()) {
              if (!value.startsWith("*"))
                value = "*" + value;
              if (!value.endsWith("*"))
                value = value + "*";
            }
          }
          hashtable.put(id, value);
        }
      }
    }
    return hashtable;
  }

  public String getValue(String code) {
    // Gives the trimmed text, or null if the current list has no field with that tag.
    SearchElement element = getSearchElement(code);
    if (element != null)
      return element.getValue().trim();
    return null;
  }

  public void excludeFilterElement(String code, boolean exclude) {
    // Hiding uses visibility, so a hidden field keeps its text but is skipped by layout, preferred
    // size and getParameters.
    SearchElement element = getSearchElement(code);
    if (element != null)
      element.setExcluded(exclude);
  }

  public void addFieldChangeListener(String code, FieldChangeListener listener) {
    // Each field holds one listener, and a new one replaces the last; the next rebuild drops it.
    SearchElement element = getSearchElement(code);
    if (element != null)
      element.addFieldChangeListener(listener);
  }

  private SearchElement getSearchElement(String code) {
    return list.getElement(code);
  }

  private static class SearchElements
      extends JPanel
      implements Scrollable {

    private final FieldPanel fPanel;

    public SearchElements(FieldPanel p) {
      super();
      fPanel = p;
      setLayout(null);
      setBorder(javax.swing.BorderFactory.createLineBorder(Color.black));
      setBackground(Color.white);
    }

    /**
     * All rows share one divider at the widest label width plus 32, so the text fields line up.
     * That width also counts hidden rows. Visible rows are stacked from (4,4), each 8 pixels
     * narrower than the list.
     */
    public void doLayout() {
      int x = 4;
      int y = 4;
      Dimension size = getSize();
      int div = getMaxFieldTitleWidth() + 32;
      for (int i=0; i < getComponentCount(); i++) {
        SearchElement se = ( (SearchElement) getComponent(i));
        if (!se.isExcluded()) {
          se.setDivider(div);
          Dimension d = se.getPreferredSize();
          se.setBounds(x, y, size.width - 8, d.height);
          y += d.height;
        }
      }
    }

    public boolean containsID(String code) {
      for (int i=0; i < getComponentCount(); i++) {
				if ( ( (SearchElement) this.getComponent(i)).getID().equals(code)) {
          return true;
        }
      }
      return false;
    }

    public SearchElement getElement(String code) {
      for (int i=0; i < getComponentCount(); i++) {
        SearchElement element = (SearchElement) this.getComponent(i);
        if (element.getID().equals(code)) {
          return element;
        }
      }
      return null;
    }

    public int getMaxFieldTitleWidth() {
      int max = 0;
      for (int i=0; i < getComponentCount(); i++) {
        SearchElement element = (SearchElement) this.getComponent(i);
        int w = element.getLabelWidth();
        if (w > max) {
          max = w;
        }
      }
      return max;
    }

    /**
     * Height is 8 plus the heights of the visible rows. Width is the widest row plus 8, but never
     * less than the parent's width, so the list fills the viewport.
     */
    public Dimension getPreferredSize() {
      Dimension size = new Dimension(0, 8);
      for (int i=0; i < getComponentCount(); i++) {
        SearchElement element = (SearchElement) this.getComponent(i);
        if (!element.isExcluded()) {
          Dimension d = element.getPreferredSize();
          if (d.width > size.width)
            size.width = d.width;
          size.height += d.height;
        }
      }
      size.width += 8;
      Component parent = getParent();
      if (parent != null) {
        Dimension parentSize = parent.getSize();
        if (parentSize.width > size.width)
          size.width = parentSize.width;
      }
      return size;
    }

    public Dimension getPreferredScrollableViewportSize() {
      return new Dimension(-1, -1);
    }

    /**
     * Scrolls by half the first row's height, or by 24 when the list is empty; block scrolling
     * uses the same step.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      if (getComponentCount() > 0)
        return getComponent(0).getPreferredSize().height / 2;
      return 24;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      return this.getScrollableUnitIncrement(visibleRect, orientation, direction);
    }

    /**
     * Following the viewport width means no horizontal scrolling, while the height is left free so
     * a vertical scrollbar appears when the rows overflow.
     */
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }

  private static class SearchElement
      extends JPanel
      implements DocumentListener {

    private Icon type;
    private JLabel label;
    private JTextField value;
    private String id;
    private int division;
    private boolean editable;
    private FieldChangeListener fcl;
    private String name;
    private final FieldPanel fPanel;

    public SearchElement(FieldPanel p, String i, String n, String v) {
      this(p, i, n, v, true);
    }

    /**
     * The type icon is chosen from the tag's DICOM type; edit false makes the text field
     * read-only.
     */
    public SearchElement(FieldPanel p, String i, String n, String v, boolean edit) {
      super();
      fPanel = p;
      id = i;
      name = n;
      editable = edit;
      setLayout(null);
      setBackground(Color.white);
      setFont(NCaseUI.getFont("Query.font"));
      label = new JLabel(NCaseUI.getTranslation(n));
      add(label);
      value = new JTextField(v);
      value.setEditable(editable);
      value.getDocument().addDocumentListener(this);
      add(value);
      type = NCaseUI.getIcon("dicom/" + DicomDict.getDicomType(i) + ".gif");
    }

    public void set(String n, String v) {
      name = n;
      // The label shows n as given, without the translation that the constructor applies.
      label.setText(n);
			if (editable)
				value.setText(v);
    }

    public int getLabelWidth() {
      return label.getPreferredSize().width;
    }

    public void setDivider(int d) {
      division = d;
    }

    public String getName() {
      return name;
    }

    public String getID() {
      return id;
    }

    public String getValue() {
      return value.getText();
    }

    public boolean getEditable() {
      return editable;
    }

    public void setValue(String text) {
			if (editable)
				value.setText(text);
    }

    public void doLayout() {
      Dimension size = getSize();
      int div = division;
      // A divider outside (0, width) falls back to half the width and is stored. The label ends 4
      // pixels left of the divider and the field runs from the divider to 4 pixels short of the
      // right edge, both at y=24 below the icon.
      if (div <= 0 || div >= size.width) {
        div = size.width / 2;
        division = div;
      }
      Dimension d1 = label.getPreferredSize();
      label.setBounds(div - d1.width - 4, 24, d1.width, d1.height);
      Dimension d2 = value.getPreferredSize();
      value.setBounds(div, 24, size.width - div - 4, d2.height);
    }

    public Dimension getPreferredSize() {
      Dimension d1 = label.getPreferredSize();
      Dimension d2 = value.getPreferredSize();
      // The text field counts as at least 200 wide, so a label of 80 with a field of 150 gives
      // 80+200+32=312.
      if (d2.width < 200)
        d2.width = 200;
      return new Dimension(d1.width + d2.width + 32, d2.height + 32);
    }

    public void setExcluded(boolean excluded) {
      setVisible(!excluded);
    }

    public boolean isExcluded() {
      return !isVisible();
    }

    public void paint(Graphics g) {
      // Draws nothing for a hidden row; otherwise it adds a light grey outline and paints the type
      // icon at (4,4) when that icon has a width.
      if (!isVisible())
        return;
      super.paint(g);
      Dimension d = getSize();
      g.setColor(Color.lightGray);
      g.drawRect(0, 0, d.width - 1, d.height - 1);
      if (type != null && type.getIconWidth() > 0) {
        type.paintIcon(this, g, 4, 4);
      }
    }

    // Field Change Listener
    public void addFieldChangeListener(FieldChangeListener l) {
      fcl = l;
    }

// Document Listeners
    public void removeUpdate(DocumentEvent e) {
      // Every document change reports the tag with the field's full current text. setText replaces
      // the text as a removal followed by an insertion, so a change made in code can notify twice.
      if (fcl != null)
        fcl.fieldChange(id, value.getText());
    }

    public void insertUpdate(DocumentEvent e) {
      if (fcl != null)
        fcl.fieldChange(id, value.getText());
    }

    public void changedUpdate(DocumentEvent e) {
      if (fcl != null)
        fcl.fieldChange(id, value.getText());
    }

  }

}
