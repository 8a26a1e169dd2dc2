/*
 * Builds a Swing panel for configuring a DICOM server. A connection strip at the top
 * (ServerConnection) pings a server and logs in over a DICOM association, and a tab pane below it
 * (ServerTabPane) swaps its placeholder tabs for editors once login returns a configuration. Every
 * editor reads and writes one shared Hdr property set parsed from that reply, and
 * ServerTabPane.flush runs each editor's flush in turn before ServerConnection sends the whole Hdr
 * back. The outer-class helpers derive node lists, forwarding rules and dicom URLs from the Hdr.
 * Known nodes are passed around as strings of the form "TITLE=host/port/privileges[/max]".
 */
package ncase.query;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleEditor;
import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleTable;
import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleTableModel;
import com.jaltetia.client.swing.tagsubstitution.rules.SubstitutionRule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.Socket;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.Document;

import ncase.dicom.DicomPDU;
import ncase.dicom.DicomServer;
import ncase.dicom.DicomServiceManager;
import ncase.swing.HeadedPanel;
import ncase.swing.ifrules.ForwardingRule;
import ncase.swing.ifrules.RulesDialog;
import ncase.util.DataSource;
import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.MemoryInputStream;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * The top-level panel that owns the connection strip and the tab pane; the inner panes reach back
 * to it for parentDialog and for the node and rule helpers declared here.
 */
public class ServerOptions extends HeadedPanel implements ActionListener {
	/**
	 * The default window placed in the schedule combos when TONIGHT is chosen; loadRuleForIndex
	 * shows a stored window as TONIGHT only when its start and end equal these exact strings.
	 */
	public static String TONIGHT_START="19:00";
	public static String TONIGHT_END="07:30";
	
	/**
	 * A static counter shared by every instance; SecurityTableModel.addNewRow uses it to name rows
	 * AE_TITLE_1, AE_TITLE_2 and so on, and the shown code only increments it.
	 */
	private static int nextNodeNum=1;
	
	private String[] comments={"Configure DICOM services, security, storage, auditing,","auto forward and mirror options for this and remote servers"};

	private ServerTabPane stp;
	private ServerConnection connection;
	private JDialog parentDialog;

    /**
     * Caches filled lazily by ForwardingRules.getColumnClass through classForName, so each class
     * is looked up once.
     */
    static Class booleanClass, stringClass;
	
	/**
	 * Creates the connection strip first and the tab pane second, then links them both ways: the
	 * connection closes and opens the tabs, and the tabs send edited settings back through the
	 * connection.
	 */
	public ServerOptions(JDialog parent){
		parentDialog=parent;
		
		setHeading(NCaseUI.getIcon("computer.gif"),comments);
	
		connection=new ServerConnection(this);
		connection.setBounds(8,52,468,132);
		connection.setFont(bold);
		add(connection);
		
		stp=new ServerTabPane(this);
		stp.setBounds(8,186,468,306);
		add(stp);
		
		connection.setServerConfigRenderer(stp);
		stp.setConnectionManager(connection);
	}
	
	public void actionPerformed(ActionEvent ae){
		String cmd=ae.getActionCommand();
	}
	
	/**
	 * Delegates to ServerTabPane.flush, which writes and sends nothing unless a configuration is
	 * loaded and a connection manager has been set.
	 */
	public void flush(){
		stp.flush();
	}
	
	/**
	 * Gathers every AE title the Hdr mentions into a map from upper-cased title to
	 * "host/port/privileges". It reads the legacy hostport table or the indexed dicomnode entries,
	 * adds the sources and destinations named by forwarding rules, and finally adds three built-in
	 * titles.
	 */
	protected Vector getAllKnownNodes(Hdr props){
		Hashtable ret=new Hashtable();
		String target;
		
		int NUM_INDEXED=props.getNumIndexedEntries("dicomnode");
		if(NUM_INDEXED==0){
			Hashtable hostports=props.getSubHdr("hostport",false);
			Enumeration apts=hostports.keys();
			Enumeration value=hostports.elements();
			String key;
			String host_port;
			
			while(value.hasMoreElements()){
				key=(String)apts.nextElement();//applicationTitle
				host_port=(String)value.nextElement();
				
				// Keys that begin with // are skipped.
				if(key.startsWith("//")) continue;
				
				ret.put(key.toUpperCase(NCaseUI.getSystemLocale()),host_port.replace(' ','/')+"/QRS");
			}
		}
		
		for(int i=0;i<NUM_INDEXED;i++){
			target=props.getString("dicomnode",i);
			int index=target.indexOf("/");
			ret.put(target.substring(0,index).toUpperCase(NCaseUI.getSystemLocale()),target.substring(index+1));
		}

		NUM_INDEXED=props.getNumIndexedEntries("dicomcache.forwardfrom");
		
		String fs, fstar, ts;
		int index;
		for(int i=0;i<NUM_INDEXED;i++){
			target=props.getString("dicomcache.forwardfrom",i);
			index=target.indexOf("/");
			fs=target.substring(0,index);
			if(!"*".equals(fs) && !ret.containsKey(fs)) ret.put(fs,"*/*/");
			
			fstar=target.substring(index+1);
			if(!"*".equals(fstar) && !ret.containsKey(fstar)) ret.put(fstar,"localhost/*/QRS");

			target=props.getString("dicomcache.forwardto",i);
			if(target==null) continue;
			
			int index0=target.indexOf("//");
			if(index0<0) continue;
			
			// The search for the colon starts at the double slash, so the scheme's own colon is
			// passed over.
			index=target.indexOf(":",index0);
			if(index<0) continue;
			
			String host=target.substring(index0+2,index);
			while(host.endsWith("\\")){
				host=host.substring(0,host.length()-1);
			}
			
			int index1=target.indexOf("/",index);
			if(index1<0) continue;
			
			String port=target.substring(index+1,index1);
			
			index0=target.indexOf("/",index1+1);
			if(index0<0) continue;
			
			ts=target.substring(index1+1,index0);
			if(!ret.containsKey(ts)) ret.put(ts,host+"/"+port+"/S");
		}
		
		// The three built-in titles are always present: PJ_SCU from any host, and PJ_SCP and
		// PJ_ADMIN on localhost, each with QRS, unless an earlier source already defined them.
		if(!ret.containsKey("PJ_SCU")) ret.put("PJ_SCU","*/*/QRS");
		if(!ret.containsKey("PJ_SCP")) ret.put("PJ_SCP","localhost/*/QRS");
		if(!ret.containsKey("PJ_ADMIN")) ret.put("PJ_ADMIN","localhost/*/QRS");
		
		// Flattens the map to "KEY=value" strings, relying on keys() and elements() of the
		// unchanged Hashtable running in the same order; the result has no defined order.
		Vector ret2=new Vector();
		Enumeration ee=ret.keys();
		Enumeration ff=ret.elements();
		String key, value;
		
		while(ff.hasMoreElements()){
			key=(String)ee.nextElement();//applicationTitle
			value=(String)ff.nextElement();
			ret2.addElement(key+"="+value);
		}
		
		return ret2;
	}
	
	public String[] getAllNodeNames(Hdr props, boolean incRemote, boolean incLocalHost, boolean excludeAnyHost){
		Vector nodes=getAllKnownNodes(props);
		String str;
		int index;
		Vector nodelist=new Vector();
		String nodename, nodeip;
		
		for(int i=0;i<nodes.size();i++){
			str=(String)nodes.elementAt(i);
			index=str.indexOf("=");
			nodename=str.substring(0,index);
			nodeip=str.substring(index+1,str.indexOf("/",index));
			if("localhost".equalsIgnoreCase(nodeip) || "127.0.0.1".equals(nodeip)) {
				if(incLocalHost) nodelist.addElement(nodename);
				continue;
			} else {
				if(incRemote && (!excludeAnyHost || !"*".equals(nodeip))) nodelist.addElement(nodename);
			}
		}
		
		String[] ret=new String[nodelist.size()];
		for(int i=0;i<nodelist.size();i++) ret[i]=(String)nodelist.elementAt(i);
		
		return ret;
	}
	
	/**
	 * Builds one ForwardingRule per forwardfrom index through ForwardingRule.initRule, skipping
	 * indices that yield null. The result comes from Hashtable values, so its order is not the
	 * order of the indices.
	 */
	protected Vector initForwardingRules(Hdr props){
		int NUM_INDEXED=props.getNumIndexedEntries("dicomcache.forwardfrom");
		ForwardingRule newRule;
		String key;
		Hashtable ruleset=new Hashtable();
		
		ForwardingRule x=null;

		for(int i=0;i<NUM_INDEXED;i++){
			newRule=ForwardingRule.initRule(props, i);
			
			//rules sharing the same key are combined into one
			if(null != newRule){
				key=newRule.getKey();
				if(ruleset.containsKey(key)){
					x=(ForwardingRule)ruleset.get(key);
					x.combineRules(newRule);
				} else {
					ruleset.put(key, newRule);
				}
			}
		}
		
		Vector ret=new Vector();
		ret.addAll(ruleset.values());
		return ret;
	}
	
	/**
	 * Reports whether a title appears in any forwarding rule as source or destination, compared
	 * without regard to case. The rules are rebuilt from the Hdr on every call, so the answer
	 * follows the latest flushed properties.
	 */
	protected boolean isForwardRuleAE(Hdr props, String title){
		Vector rules=initForwardingRules(props);
		String rule, fromAE;
		int index;
		
		for(int i=0;i<rules.size();i++){
			rule=rules.get(i).toString();
			index=rule.indexOf("=");
			// The source ends at ".[" when that marker comes before "=" and is not at position 0.
			// For example, "A.[x]=y/B,C" yields source A, and its destinations are read below as B
			// and C.
			if(index>rule.indexOf(".[") && rule.indexOf(".[")>0) index=rule.indexOf(".[");
			
			fromAE=rule.substring(0,index);
			if(title.equalsIgnoreCase(fromAE)) return true;
			
			// Destinations are the comma-separated names after the last slash of the rule text.
			index=rule.lastIndexOf("/");
			StringTokenizer st;
			try{
				st=new StringTokenizer(rule.substring(index+1),",");
				while(st.hasMoreTokens()){
					if(title.equalsIgnoreCase(st.nextToken())) return true;
				}
			}catch(Exception e){
			
			}
		}
		
		return false;
	}
	
	public String getURLForAE(Hdr props, String title, String username){
		Vector nodes=getAllKnownNodes(props);
		String str;
		int index;
		
		for(int i=0;i<nodes.size();i++){
			str=(String)nodes.elementAt(i);
			index=str.indexOf("=");
			if(!str.substring(0,index).equalsIgnoreCase(title)) continue;
			
			String value=str.substring(index+1);
			StringTokenizer st=new StringTokenizer(value,"/");
			return "dicom://"+st.nextToken()+":"+st.nextToken()+"/"+title+"/"+username;
		}
		
		return "dicom://localhost:104/"+title+"/"+username;
	}
	
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
	 * lookup can sit inside the conditional expressions in getColumnClass.
	 */
	static Class classForName (String className){
        try{
            return Class.forName (className);
        } catch (ClassNotFoundException ex){
            throw new NoClassDefFoundError (ex.getMessage());
        }
    }
	/********************************************************************************/
	private static class IfRules extends JDialog {
		private IfLister iflister;
		private Vector rules;
		private ServerOptions owner;
		private JList ifItems;
		
		public IfRules(ServerOptions owner, String val, ActionListener actAppl){
			super(owner.parentDialog,"If...",true);
			this.owner=owner;
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			Rectangle mine=owner.parentDialog.getBounds();
			// Centres the 480x320 dialog on the parent: x = parent.x + (parent.width - 480) / 2,
			// and the same for y with height 320.
			setBounds(mine.x+(mine.width-480)/2,mine.y+(mine.height-320)/2,480,320);
			setResizable(false);
		
			int index, index2;
			String forwardFrom="";
			String forwardIf="";
			String forwardTo="";
			
			try{
				index=val.indexOf("=");
				forwardFrom=val.substring(0,index);
				forwardTo=val.substring(index+1);
			
				index2=forwardFrom.indexOf(".[");
				if(index2>0){
					// Drops the ".[" prefix and the final character, which is the closing bracket.
					forwardIf=forwardFrom.substring(index2+2,forwardFrom.length()-1);
					forwardFrom=forwardFrom.substring(0,index2);
				}
				
				// Only the text after the last slash is kept as the destination shown in the
				// title.
				forwardTo=forwardTo.substring(forwardTo.lastIndexOf("/")+1);
				
			}catch(Exception e){
			
			}
			
			setTitle(forwardFrom+" => "+forwardTo+" If....");
			
			iflister=new IfLister(this,forwardIf,actAppl);
			setContentPane(iflister);
		}
		
		public String getRuleSet(){
			return iflister.getRuleSet();
		}
		
		private static class IfItem extends JLabel {
			private IfRules dialog;
			
			public IfItem(IfRules owner, String name, String value){
				super(name+" = "+value);
				dialog=owner;
				setOpaque(false);
			}
		}
		
		/**
		 * The list panel shares its state through the dialog's rules and ifItems fields, which it
		 * creates here. Every method below reads or replaces them, and the JList is rebuilt from
		 * the Vector after each change.
		 */
		private static class IfList extends JPanel {
			private IfRules dialog;
			
			public IfList(IfRules owner, String ifs){
				dialog=owner;
				setLayout(null);
				setBackground(Color.white);
				
				dialog.rules=new Vector();
				
				String tag, value;
				StringTokenizer st;
				
				// Reads alternating tag and value tokens until the tokenizer runs out, which ends
				// the loop through the caught exception. For example, "Modality,CT,Body Part,HEAD"
				// gives "Modality=CT" and "Body Part=HEAD", and an odd trailing token is dropped.
				try{
					st=new StringTokenizer(ifs,",");
					while(true){
						tag=st.nextToken();
						value=st.nextToken();
						dialog.rules.addElement(tag+"="+value);
					}
				}catch(Exception e){
				
				}
				
				dialog.ifItems=new JList(dialog.rules);
				dialog.ifItems.setBackground(Color.white);
				add(dialog.ifItems);
			}
			
			/**
			 * Reverses the constructor's parsing by joining entries with commas after turning
			 * every "=" in each entry into a comma, including any "=" inside a value.
			 */
			public String getRules(){
				String retVal="";
				String s;
				for(int i=0;i<dialog.rules.size();i++){
					s=(String)dialog.rules.elementAt(i);
					if(i>0) retVal+=",";
					retVal+=s.replace('=',',');
				}
				
				return retVal;
			}
			
			/**
			 * The prefix includes the "=", so "Modality=" does not match "ModalityX=". The first
			 * entry with the same tag is removed and the new one is appended at the end, which
			 * keeps one condition per tag for entries added here.
			 */
			public void addRule(String rule){
				String tag=rule.substring(0,rule.indexOf("=")+1);
				String test;
				for(int i=0;i<dialog.rules.size();i++){
					test=(String)dialog.rules.elementAt(i);
					if(test.startsWith(tag)){
						dialog.rules.removeElementAt(i);
						break;
					}
				}
				
				dialog.rules.addElement(rule);
				dialog.ifItems.setListData(dialog.rules);
			}
			
			public void addSelectionListener(ListSelectionListener lsl){
				dialog.ifItems.addListSelectionListener(lsl);
			}
			
			public int[] getSelection(){
				return dialog.ifItems.getSelectedIndices();
			}
			
			/**
			 * Rebuilds the Vector without the selected indices instead of removing them in place,
			 * so the indices do not shift during the scan.
			 */
			public void deleteSelection(){
				int[] sels=getSelection();
				
				if(sels==null) return;
				
				Vector newRules=new Vector();
				boolean add=false;
				
				for(int i=0;i<dialog.rules.size();i++){
					add=true;
					for(int j=0;j<sels.length;j++){
						if(sels[j]==i){
							add=false;
							break;
						}
					}
					
					if(add) newRules.addElement(dialog.rules.elementAt(i));
				}
				
				dialog.rules=newRules;
				dialog.ifItems.setListData(dialog.rules);
			}
			
			public void removeRule(String rule){
				dialog.rules.removeElement(rule);
				dialog.ifItems.setListData(dialog.rules);
			}
			
			public boolean containsRule(String rule){
				return dialog.rules.contains(rule);
			}
			
			/**
			 * Tag and value are split at the first "=", matching the format that addRule stores.
			 */
			public String getTagForRule(int index){
				String rule=(String)dialog.rules.elementAt(index);
				return rule.substring(0,rule.indexOf("="));
			}
			
			public String getValueForRule(int index){
				String rule=(String)dialog.rules.elementAt(index);
				return rule.substring(rule.indexOf("=")+1);
			}
			
			/**
			 * The JList fills the whole panel; before it exists, layout is skipped and the
			 * preferred size falls back to 128x48.
			 */
			public void doLayout(){
				if(dialog.ifItems==null) return;
				
				Dimension dim=getSize();
				dialog.ifItems.setBounds(0,0,dim.width,dim.height);
			}
			
			public Dimension getPreferredSize(){
				if(dialog.ifItems==null) return new Dimension(128,48);
				return dialog.ifItems.getPreferredSize();
			}
		}
		
		/**
		 * The condition editor. An editable tag combo, a value field and the Add, Delete, Apply
		 * and Cancel buttons all feed updateAddButton. Apply sends an "apply" ActionEvent to the
		 * listener given at construction, which can then read getRuleSet.
		 */
		private static class IfLister extends JPanel implements DocumentListener, ActionListener, KeyListener, ItemListener, ListSelectionListener {
			private String[] presetTags=new String[]{"Modality", "Station Name","Institution Name","Manufacturer","Procedure","Body Part"};
			private IfRules dialog;
			private JScrollPane list;
			private JTextField val;
			private JLabel title1, title2, tagLabel, equals, tagInfo;
			private JComboBox tag;
			private JButton addb, delb, apply, cancel;
			private IfList ifList;
			private String currentTag="";
			private ActionListener listener;
			
			public IfLister(IfRules dialog, String rules, ActionListener listener){
				this.dialog=dialog;
				this.listener=listener;
				setLayout(null);
				setBackground(Color.white);
				
				title1=new JLabel("Add, Modify and Delete Conditions under which a DICOM Object is Auto-Forwarded.");
				add(title1);
				
				title2=new JLabel("Specify the possible values of DICOM Tags using wildcards * and alternatives |");
				add(title2);
				
				ifList=new IfList(dialog,rules);
				ifList.addSelectionListener(this);
				list=new JScrollPane(ifList);
				add(list);
				
				tagLabel=new JLabel("DICOM tag eg 20,10 or a name eg Modality");
				add(tagLabel);
				
				tagInfo=new JLabel("");
				tagInfo.setForeground(Color.blue);
				add(tagInfo);
				
				tag=new JComboBox(presetTags);
				tag.setEditable(true);
				tag.addActionListener(this);
				tag.addKeyListener(this);
				tag.addItemListener(this);
				
				try{
					Component c=tag.getEditor().getEditorComponent();
					if(c instanceof JTextField) {
						JTextField jtf=(JTextField)c;
						jtf.getDocument().addDocumentListener(this);
					}
				} catch(Exception e){
				
				}
				
				add(tag);
				
				equals=new JLabel("=");
				add(equals);
				
				val=new JTextField();
				val.getDocument().addDocumentListener(this);
				add(val);
				
				addb=new JButton("Add");
				add(addb);
				addb.setEnabled(false);
				addb.setActionCommand("add");
				addb.addActionListener(this);
				
				delb=new JButton("Delete Selected Rule(s)");
				add(delb);
				delb.setEnabled(false);
				delb.setActionCommand("del");
				delb.addActionListener(this);
				
				apply=new JButton("Apply");
				add(apply);
				apply.setEnabled(false);
				apply.setActionCommand("apply");
				apply.addActionListener(this);
				cancel=new JButton("Cancel");
				add(cancel);
				cancel.setActionCommand("cancel");
				cancel.addActionListener(this);
				
				// Clearing the combo fires item and action events that reach updateAddButton,
				// which uses val, addb and tagInfo.
				tag.setSelectedItem("");//must be after all the components are added
			}
			
			/**
			 * Controls are placed from the bottom edge: the list keeps the height minus 166 px,
			 * and Cancel sits 16 px to the right of Apply, which starts at x 162.
			 */
			public void doLayout(){
				Dimension dim=getSize();
				Dimension size=title1.getPreferredSize();
				int middle;
				
				title1.setBounds(8,4,dim.width-16,size.height);
				title2.setBounds(8,4+size.height,dim.width-16,size.height);
				
				list.setBounds(8,38,dim.width-16,dim.height-166);
				
				size=tagLabel.getPreferredSize();
				tagLabel.setBounds(8,dim.height-100,size.width,size.height);
				
				tag.setBounds(8,dim.height-80,180,24);
				equals.setBounds(195,dim.height-82,14,24);
				val.setBounds(210,dim.height-80,194,24);
				
				size=addb.getPreferredSize();
				addb.setBounds(dim.width-(size.width+8),dim.height-81,size.width,size.height);
				
				size=delb.getPreferredSize();
				delb.setBounds(dim.width-(size.width+8),dim.height-126,size.width,size.height);
				
				size=tagInfo.getPreferredSize();
				tagInfo.setBounds(8,dim.height-52,dim.width-16,size.height);
				
				size=apply.getPreferredSize();
				middle=size.width;
				apply.setBounds(162,dim.height-30,size.width,size.height);
				size=cancel.getPreferredSize();
				cancel.setBounds(162+middle+16,dim.height-30,size.width,size.height);
			}
			
			public String getRuleSet(){
				return ifList.getRules();
			}
			
			public void changedUpdate(DocumentEvent e){
				updateAddButton();
			}
			
			public void insertUpdate(DocumentEvent e){
				updateAddButton();
			}
			
			public void removeUpdate(DocumentEvent e){
				updateAddButton();
			}
			
			public void keyPressed(KeyEvent e){
				updateAddButton();
			}
			
			public void keyReleased(KeyEvent e){
				updateAddButton();
			}
			
			public void keyTyped(KeyEvent e){
				updateAddButton();
			}
			
			public void itemStateChanged(ItemEvent e){
				updateAddButton();
			}
			
			/**
			 * Reads the text typed in the combo's editor rather than the selected item, so partly
			 * typed names count; if the editor cannot be read, the selected item is used. The name
			 * is mapped through DicomDict.getDicomName, and Add is enabled only for a recognized
			 * tag, a non-blank value and a "tag=value" pair not already listed. Elements 0 and 2
			 * of DicomDict.getInfo fill the Type and Description hint.
			 */
			public void updateAddButton(){
				String options=val.getText();
				Object t=tag.getSelectedItem();
				try{
					Component c=tag.getEditor().getEditorComponent();
					if(c instanceof JTextField) {
						JTextField jtf=(JTextField)c;
						t=jtf.getText();
					}
				} catch(Exception e){
				
				}
				
				if(t!=null && ((String)t).trim().length()>=1){
					String possibleTag=DicomDict.getDicomName((String)t);
					
					if(!DicomDict.isDicomTag(possibleTag)){
						addb.setEnabled(false);
						tagInfo.setText("");
						currentTag="";
					} else {
						// currentTag holds the mapped name, and actionPerformed uses it for Add
						// instead of the raw typed text.
						currentTag=possibleTag;
						
						if(options==null || options.trim().length()<=0) {
							addb.setEnabled(false);
						} else {
							if(!ifList.containsRule(currentTag+"="+options)) addb.setEnabled(true);
							else addb.setEnabled(false);
						}
						
						String[]info=DicomDict.getInfo(currentTag);
						if(info!=null){
							tagInfo.setText(currentTag+"  Type="+info[0]+"  Description="+info[2]);
						} else {
							tagInfo.setText(currentTag);
						}
					}
				} else {
					addb.setEnabled(false);
					tagInfo.setText("");
					currentTag="";
				}
			}
			
			/**
			 * With one row selected, its tag and value are loaded into the editors so the row can
			 * be re-added with a new value. With several rows selected, the editors are cleared.
			 * Delete follows whether anything is selected.
			 */
			public void valueChanged(ListSelectionEvent lse){
				int[] sels=ifList.getSelection();
				if(sels!=null && sels.length>0){
					delb.setEnabled(true);
					if(sels.length==1) {
						String tagName=ifList.getTagForRule(sels[0]);
						
						tag.setSelectedItem(tagName);
						val.setText(ifList.getValueForRule(sels[0]));
					} else {
						tag.setSelectedItem("");
						val.setText("");
					}
					updateAddButton();
				} else {
					delb.setEnabled(false);
				}
			}
			
			/**
			 * Add stores currentTag=value and returns early, skipping the final updateAddButton so
			 * Add stays disabled. Delete falls through to that refresh. Apply notifies the
			 * listener, prints any exception, and then closes the dialog either way.
			 */
			public void actionPerformed(ActionEvent ae){
				String action=ae.getActionCommand();
				
				if("add".equals(action)){
					ifList.addRule(currentTag+"="+val.getText());
					addb.setEnabled(false);
					apply.setEnabled(true);
					return;
				} else if("del".equals(action)){
					ifList.deleteSelection();
					delb.setEnabled(false);
					apply.setEnabled(true);
				} else if("cancel".equals(action)){
					setVisible(false);
					dialog.dispose();
				} else if("apply".equals(action)){
					try{
						listener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"apply"));
					}catch(Exception e){
						e.printStackTrace();
					}
					setVisible(false);
					dialog.dispose();
				}
				updateAddButton();
			}
		}
	}
	/********************************************************************************/
	private class ImportDefinition {
		private String name;
		private String url;
		boolean isActive;
		boolean archiveNative;
		boolean runOnce;
		boolean deleteAfterImport;
		private String archiveRoot;
		
		public ImportDefinition(){
		
		}
		
		/**
		 * Defaults for a new definition: active, archive native files, delete after import, not
		 * run once, empty URL.
		 */
		public ImportDefinition(String name, String root){
			this.name=name;
			url="";
			
			isActive=true;
			archiveNative=true;
			deleteAfterImport=true;
			runOnce=false;

			archiveRoot=root;
		}
		
		public ImportDefinition(String name, String url, boolean isActive, boolean archiveNative,
		 boolean runOnce, boolean deleteAfterImport, String archiveRoot){
			this.name=name;
			this.url=url;
			
			this.isActive=isActive;
			this.archiveNative=archiveNative;
			this.runOnce=runOnce;
			this.deleteAfterImport=deleteAfterImport;

			this.archiveRoot=archiveRoot;
		}
		
		public String getPath(){
			return getPathFromURL(url);
		}
		
		public String getRoot(){
			return archiveRoot;
		}
		
		public String getName(){
			return name;
		}
		
		public String getURL(){
			return url;
		}
		
		public boolean getRunOnce(){
			return runOnce;
		}
		
		public boolean getActive(){
			return isActive;
		}
		
		public boolean getArchive(){
			return archiveNative;
		}
		
		public boolean getDelAfter(){
			return deleteAfterImport;
		}
		
		public String toString(){
			return name;
		}
		
		public String getPathFromURL(String url){
			if(url==null) return "";
			
			int index=url.indexOf("[");
			if(index>=0) return url.substring(0,index);
			return url;
		}
	}
	/********************************************************************************/
	private static class ImportList extends JScrollPane {
		private ServerOptions owner;
		ListSelectionListener ears;
		
		public ImportList(ServerOptions owner_, Vector importDefs, ListSelectionListener ears){
			super(new JList(importDefs));
			owner=owner_;
			this.ears=ears;
			((JList)getViewport().getView()).addListSelectionListener(ears);
		}
		
		public int getSelectedIndex(){
			return ((JList)getViewport().getView()).getSelectedIndex();
		}
		
		public int getListSize(){
			return ((JList)getViewport().getView()).getModel().getSize();
		}
		
		/**
		 * Matches the display text (the definition's name) without regard to case and returns -1
		 * when there is no match.
		 */
		public int getIndexOf(String text){
			ListModel model=((JList)getViewport().getView()).getModel();
			int numItems=model.getSize();
			
			for(int i=0;i<numItems;i++){
				if(text.equalsIgnoreCase(model.getElementAt(i).toString())){
					return i;
				}
			}
			
			return -1;
		}
		
		public void updateList(Vector importDefs){
			JList list=new JList(importDefs);
			
			if(ears!=null) list.addListSelectionListener(ears);
			setViewportView(list);
		}
		
		/**
		 * Selects by name rather than by identity, so a rebuilt definition with the same name is
		 * found again; the list scrolls only when a match exists.
		 */
		public void setSelectedValue(ncase.util.ImportDefinition item){
			int index=getIndexOf(item.toString());
			JList list=((JList)getViewport().getView());
			list.setSelectedIndex(index);
			if(index>=0) list.ensureIndexIsVisible(index);
		}
	}
	/********************************************************************************/
	private static class ImportPane extends JPanel implements ActionListener, ListSelectionListener, DocumentListener {
		private ServerOptions owner;
		private JLabel importTitle, urlTitle, userTitle, pwTitle;
		private JTextField importName, urlName, userName;
		private JPasswordField pwValue;
		private Hdr props;
		private ImportList ilist;
		private JCheckBox active, runOnce, delAfter, archive;
		private Vector idefList;
		private JButton addb, updateb, removeb;
		private JTextField aRoot;//Archive root
		private JCheckBox mirror;
		private JTextField fromAET, toAET;
		private JLabel fromAETitle, toAETitle;
		
		public ImportPane(ServerOptions owner_, Hdr props_){
			owner=owner_;
			
			idefList=new Vector();

			props=props_;

			setLayout(null);
			setBackground(Color.pink);
			
			int i;//index on import definition properties
			String key1;
			// One archive root is derived from the Hdr before the loop and given to every loaded
			// definition.
			String aroot=getDefaultArchiveRoot();//archive root
			String importUrl="", importDefName=""; 
			boolean isActive=false, isRunOnce=false, isDelAfter=false, isArchive=false, isMirror=false;
			String fromAE="", toAE="";
			
			// Indices are read in a row from 0 and stop at the first one with no URL, so entries
			// after a gap are not loaded. The loop leaves its locals holding the last entry read,
			// and those values seed the form fields below.
			for(i=0;;i++){
				key1="dicomsan.import["+i+"]";
				String url=props.getString(key1);
				
				if(url==null) break;
				importUrl=url;
				
				importDefName=props.getString(key1+".name");
				// A definition without a stored name gets the next free "Import N".
				if(importDefName==null) importDefName=getNextImportName();
				isActive=props.getBoolean(key1+".on",true);
				isArchive=props.getBoolean(key1+".archive",true);
				isRunOnce=props.getBoolean(key1+".runOnce");
				isDelAfter=props.getBoolean(key1+".delete",true);
				isMirror=props.getBoolean(key1+".mirror");
				fromAE=props.getString(key1+".fromAE","");
				toAE=props.getString(key1+".toAE","");
				
				ncase.util.ImportDefinition idef=new ncase.util.ImportDefinition(importDefName,importUrl,isActive,isArchive,
				isRunOnce,isDelAfter,isMirror,fromAE,toAE,aroot);
				idefList.addElement(idef);
			}
			
			ilist=new ImportList(owner,idefList,this);
			add(ilist);
		
			importTitle=new JLabel("Name",SwingConstants.RIGHT);
			add(importTitle);
			importName=new JTextField(importDefName);
			importName.getDocument().addDocumentListener(this);
			add(importName);
			
			active=new JCheckBox("Active");
			active.setBackground(getBackground());
			active.setSelected(isActive);
			active.addActionListener(this);
			add(active);
			
			urlTitle=new JLabel("URL",SwingConstants.RIGHT);
			add(urlTitle);
			urlName=new JTextField(ncase.util.ImportDefinition.getPathFromURL(importUrl));
			urlName.getDocument().addDocumentListener(this);
			add(urlName);
			
			userTitle=new JLabel("Login",SwingConstants.RIGHT);
			add(userTitle);
			userName=new JTextField();
			userName.getDocument().addDocumentListener(this);
			add(userName);
			
			pwTitle=new JLabel("Password",SwingConstants.RIGHT);
			add(pwTitle);
			
			fromAETitle=new JLabel("Store from AET",SwingConstants.RIGHT);
			add(fromAETitle);
			fromAET=new JTextField(fromAE);
			fromAET.getDocument().addDocumentListener(this);
			add(fromAET);
			
			toAETitle=new JLabel("To AET",SwingConstants.RIGHT);
			add(toAETitle);
			toAET=new JTextField(toAE);
			toAET.getDocument().addDocumentListener(this);
			add(toAET);
			
			pwValue=new JPasswordField();
			pwValue.getDocument().addDocumentListener(this);
			add(pwValue);

			runOnce=new JCheckBox("Run Once and Deactivate");
			runOnce.setBackground(getBackground());
			runOnce.setSelected(isRunOnce);
			runOnce.addActionListener(this);
			add(runOnce);
			
			delAfter=new JCheckBox("Delete source copy after Import");
			delAfter.setBackground(getBackground());
			delAfter.setSelected(isDelAfter);
			delAfter.addActionListener(this);
			add(delAfter);
			
			mirror=new JCheckBox("Apply Mirror & Forwarding Rules after Import");
			mirror.setBackground(getBackground());
			mirror.setSelected(isMirror);
			mirror.addActionListener(this);
			add(mirror);

			archive=new JCheckBox("Archive & Reference Native Files at..");
			archive.setBackground(getBackground());
			archive.setSelected(isArchive);
			archive.addActionListener(this);
			add(archive);
			
			aRoot=new JTextField(aroot);
			aRoot.setEditable(false);
			add(aRoot);
			
			addb=new JButton("Add");
			addb.addActionListener(this);
			add(addb);
			
			updateb=new JButton("Update");
			updateb.setEnabled(false);
			updateb.addActionListener(this);
			add(updateb);
			
			removeb=new JButton("Delete");
			removeb.setEnabled(false);
			removeb.addActionListener(this);
			add(removeb);
			
			// Fills the login and password fields from the bracketed part of the URL when it is an
			// ftp URL.
			setUserDetails(importUrl);
			
			// Selecting entry 0 fires valueChanged, which reloads the form from the first
			// definition in place of the last one read above.
			if(idefList.size()>0) ilist.setSelectedValue((ncase.util.ImportDefinition)idefList.elementAt(0));
		}
		
		/**
		 * Add and Update leave the Update button disabled afterwards. A checkbox toggle enables
		 * Update only while the URL field is non-blank.
		 */
		public void actionPerformed(ActionEvent ae){
			Object source=ae.getSource();
			
			if(source==addb) {
				addNewImport();
				updateb.setEnabled(false);
			} else if(source==updateb) {
				updateCurrentImportDef();
				updateb.setEnabled(false);
			} else if(source==removeb) {
				deleteCurrentImportDef();
			} else if(source instanceof JCheckBox){
				updateb.setEnabled(urlName.getText().trim().length()>0);
			}
		}
		
		/**
		 * Adjusting events are ignored. A selection of -1 clears the form through selectImport.
		 */
		public void valueChanged(ListSelectionEvent lse){
			if(lse.getValueIsAdjusting()) return;

			int selection=ilist.getSelectedIndex();
			
			selectImport(selection);
		}
		
		/**
		 * Any text edit enables Update, then setUserEnabled may disable it again when the rebuilt
		 * URL is blank; it also switches the login fields on only for ftp URLs.
		 */
		public void changedUpdate(DocumentEvent e) {
			updateb.setEnabled(true);
			setUserEnabled(getCurrentURL());
		}
		
		public void insertUpdate(DocumentEvent e) {
			updateb.setEnabled(true);
			setUserEnabled(getCurrentURL());
		}
		
		public void removeUpdate(DocumentEvent e) {
			updateb.setEnabled(true);
			setUserEnabled(getCurrentURL());
		}
		
		/**
		 * Writes definition i to dicomsan.import[i] with its name, flags as "true" or "false",
		 * mirror flag and AE titles. It then removes whole entries from index size upward until an
		 * index has no URL, so definitions deleted from the end disappear from the Hdr.
		 */
		public void flush(){
			String seqNum;
			int i;
			ncase.util.ImportDefinition idef;
			
			for(i=0;i<idefList.size();i++){
				seqNum="["+i+"]";
				idef=(ncase.util.ImportDefinition)idefList.elementAt(i);
				props.put("dicomsan.import"+seqNum,idef.getURL());
				props.put("dicomsan.import"+seqNum+".name",idef.getName());
				props.put("dicomsan.import"+seqNum+".on",""+idef.getActive());
				props.put("dicomsan.import"+seqNum+".archive",""+idef.getArchive());
				props.put("dicomsan.import"+seqNum+".runOnce",""+idef.getRunOnce());
				props.put("dicomsan.import"+seqNum+".delete",""+idef.getDelAfter());
				props.put("dicomsan.import"+seqNum+".mirror",""+idef.getMirror());
				props.put("dicomsan.import"+seqNum+".fromAE",""+idef.getFromAE());
				props.put("dicomsan.import"+seqNum+".toAE",""+idef.getToAE());
			}
			
			i=idefList.size();
			while(true){
				seqNum="["+i+"]";
				
				if(!props.containsKey("dicomsan.import"+seqNum)) break;
				
				props.remove("dicomsan.import"+seqNum);
				props.remove("dicomsan.import"+seqNum+".name");
				props.remove("dicomsan.import"+seqNum+".on");
				props.remove("dicomsan.import"+seqNum+".runOnce");
				props.remove("dicomsan.import"+seqNum+".delete");
				props.remove("dicomsan.import"+seqNum+".archive");
				props.remove("dicomsan.import"+seqNum+".mirror");
				props.remove("dicomsan.import"+seqNum+".toAE");
				props.remove("dicomsan.import"+seqNum+".fromAE");
				
				i++;
			}
		}
		
		/**
		 * The list takes the left quarter, and fields begin 52 px to its right, with centre
		 * splitting the remaining width into two columns. At width 464: breakWidth 116, left 168,
		 * centre 168 + (464 - 172) / 2 = 314. Rows are 26 px apart from y 56, and the buttons sit
		 * right-aligned along the bottom.
		 */
		public void doLayout(){
			Dimension size=getSize();
			final int LEFT=8;
			final int TOP=56;
			int top=TOP;
			int breakWidth=size.width/4;//width of the import list
			int left=breakWidth+52;//left of the input fields
			int centre=left+(size.width-(left+4))/2;
			int labelWidth2=56;
			ilist.setBounds(LEFT,top,breakWidth,size.height-(top+4));
			
			top-=16;//importTitle top
			importTitle.setBounds(breakWidth+16,top+16,left-(breakWidth+20),20);
			importName.setBounds(left,top+16,centre-(left+4),20);
			active.setBounds(centre+66,top+16,size.width-(centre+50),20);
			
			urlTitle.setBounds(breakWidth+16,top+16+26,left-(breakWidth+20),20);
			urlName.setBounds(left,top+16+26,size.width-(left+4),20);
			
			userTitle.setBounds(breakWidth+16,top+16+52,left-(breakWidth+20),20);
			userName.setBounds(left,top+16+52,centre-(left+4),20);
			pwTitle.setBounds(centre,top+16+52,labelWidth2,20);
			pwValue.setBounds(centre+48+10,top+16+52,size.width-(centre+58+6),20);
			
			fromAETitle.setBounds(breakWidth+16,top+16+78,80,20);
			fromAET.setBounds(breakWidth+80+20,top+16+78,94,20);
			
			toAETitle.setBounds(centre,top+16+78,labelWidth2,20);
			toAET.setBounds(centre+48+10,top+16+78,size.width-(centre+58+6),20);
			
			Dimension ssize=runOnce.getPreferredSize();
			runOnce.setBounds(breakWidth+16,top+16+104,ssize.width,20);
			int delAfterLeft=breakWidth+ssize.width+20;
			ssize=delAfter.getPreferredSize();
			delAfter.setBounds(delAfterLeft,top+16+104,ssize.width,20);

			ssize=mirror.getPreferredSize();
			mirror.setBounds(breakWidth+16,top+16+124,ssize.width,20);
			
			ssize=archive.getPreferredSize();
			archive.setBounds(breakWidth+16,top+16+144,ssize.width,20);
			aRoot.setBounds(left-16,top+16+168,size.width-(left-12),20);
			
			int rhsLeft;
			
			ssize=removeb.getPreferredSize();
			rhsLeft=size.width-(ssize.width+4);
			removeb.setBounds(rhsLeft,size.height-(ssize.height+4),ssize.width,ssize.height);
			ssize=updateb.getPreferredSize();
			rhsLeft-=ssize.width+4;
			updateb.setBounds(rhsLeft,size.height-(ssize.height+4),ssize.width,ssize.height);
			ssize=addb.getPreferredSize();
			rhsLeft-=ssize.width+4;
			addb.setBounds(rhsLeft,size.height-(ssize.height+4),ssize.width,ssize.height);
		}
		
		/**
		 * Draws the three help lines over the children, above the first form row at y 56.
		 */
		public void paint(Graphics gfx){
			super.paint(gfx);
			gfx.setColor(Color.black);
			
			gfx.drawString("Import Folders or URLs are scanned for image files that are then imported into the database.",8,16);
			gfx.drawString("Non-dicom files are automatically converted and optionally archived as native files.",8,30);
			gfx.drawString("When successfully imported & archived the image file can be deleted from the import location.",8,44);

		}
		
		/**
		 * The buttons are disabled even when nothing is selected. After a removal the form is
		 * cleared before the list is rebuilt, because the new JList has no selection.
		 */
		private void deleteCurrentImportDef(){
			int index=ilist.getSelectedIndex();
			removeb.setEnabled(false);
			updateb.setEnabled(false);
			
			if(index<0) return;
			
			idefList.removeElementAt(index);
			
			selectImport(-1);
			
			ilist.updateList(idefList);
		}
		
		/**
		 * Replaces the selected definition with a new one built from the form. A blank name is
		 * replaced by a generated one, and getCurrentURL adds the ftp credentials back into the
		 * stored URL. The list is rebuilt and the entry is reselected by name.
		 */
		private void updateCurrentImportDef(){
			int index=ilist.getSelectedIndex();
			
			if(index<0) return;
			
			String name=importName.getText();
			if(name==null || name.trim().length()==0) {
				name=getNextImportName();
				importName.setText(name);
			}
			
			ncase.util.ImportDefinition idef=new ncase.util.ImportDefinition(name,getCurrentURL(),active.isSelected(),archive.isSelected(),
				runOnce.isSelected(),delAfter.isSelected(),mirror.isSelected(),fromAET.getText(),toAET.getText(),aRoot.getText());
			
			idefList.setElementAt(idef,index);
			ilist.updateList(idefList);
			ilist.setSelectedValue(idef);
		}
		
		/**
		 * Appends a definition with a placeholder ftp URL. Its bracketed part fills the login and
		 * password fields once selectImport loads it.
		 */
		private void addNewImport(){
			int size=ilist.getListSize();

			String name=getNextImportName();
			String defaultUrl="ftp://localhost/path[admin,****]";
			ncase.util.ImportDefinition idef=new ncase.util.ImportDefinition(name,defaultUrl,true,true,false,true,false,"","",getDefaultArchiveRoot());
			idefList.addElement(idef);
			ilist.updateList(idefList);
			
			ilist.setSelectedValue(idef);
		}
		
		/**
		 * Returns the first "Import N" with N from 1 whose name is not yet used, compared exactly;
		 * with "Import 1" and "Import 3" present, it returns "Import 2".
		 */
		private String getNextImportName(){
			String name;
			int counter=1;
			
			while(true){
				name="Import "+counter;
				counter++;
				
				if(getIndexOf(name)<0) break;
			}
			return name;
		}
		
		private int getIndexOf(String text){
			for(int i=0;i<idefList.size();i++){
				if(text.equals(((ncase.util.ImportDefinition)idefList.elementAt(i)).getName())) return i;
			}
			return -1;
		}
		
		/**
		 * A negative index clears the form and leaves only Add enabled. Otherwise the fields are
		 * loaded, with the path shown without credentials and the full URL passed to
		 * setUserDetails. Update is disabled last because the setText calls fire document events
		 * that enable it.
		 */
		private void selectImport(int index){
			if(index<0) {
				importName.setText("");
				urlName.setText("");
				fromAET.setText("");
				toAET.setText("");
				aRoot.setText("");
				setUserDetails("");
				active.setSelected(false);
				mirror.setSelected(false);
				archive.setSelected(false);
				runOnce.setSelected(false);
				delAfter.setSelected(false);
				updateb.setEnabled(false);
				removeb.setEnabled(false);
				addb.setEnabled(true);
				return;
			}
			
			ncase.util.ImportDefinition idef=(ncase.util.ImportDefinition)idefList.elementAt(index);
			importName.setText(idef.getName());
			urlName.setText(idef.getPath());
			fromAET.setText(idef.getFromAE());
			toAET.setText(idef.getToAE());
			aRoot.setText(idef.getRoot());
			runOnce.setSelected(idef.getRunOnce());
			active.setSelected(idef.getActive());
			delAfter.setSelected(idef.getDelAfter());
			mirror.setSelected(idef.getMirror());
			archive.setSelected(idef.getArchive());
			setUserDetails(idef.getURL());
			updateb.setEnabled(false);
			removeb.setEnabled(true);
			addb.setEnabled(true);
		}
		
		/**
		 * Uses the first value set among DicomCache.importRoot, DicomCache.path and
		 * DicomSan.volume[0], else a fixed fallback, and replaces its last path element with
		 * "import" using whichever separator appears last. For example, "/data/dt/study" gives
		 * "/data/dt/import". A separator at position 0, or none at all, gives "".
		 */
		private String getDefaultArchiveRoot(){
			String studyRoot=props.getString("DicomCache.importRoot",
								props.getString("DicomCache.path",
								props.getString("DicomSan.volume[0]","/root/PjApps/dt/admin/study")));
			String separator="/";
			
			if(studyRoot.lastIndexOf("\\")>studyRoot.lastIndexOf("/")) separator="\\";
			
			int index=studyRoot.lastIndexOf(separator);
			
			if(index>0) return studyRoot.substring(0,index+1)+"import";
			return "";
		}
		
		private String getCurrentURL(){
			String uname=urlName.getText();
			
			if(uname.startsWith("ftp:")){
				char[] pw=pwValue.getPassword();
				String pw0="";
				if(pw!=null) pw0=new String(pw);
			
				uname+="["+userName.getText()+","+pw0+"]";
			}
			
			return uname;
		}
		
		/**
		 * A blank URL disables Update and is treated as "". The login widgets are enabled only
		 * when the URL starts with "ftp:", and that same flag is returned.
		 */
		private boolean setUserEnabled(String url){
			if(url==null || url.trim().length()<=0){
				updateb.setEnabled(false);
				url="";
			}
			
			boolean isFtp=url.startsWith("ftp:");
			
			userTitle.setEnabled(isFtp);
			userName.setEnabled(isFtp);
			pwTitle.setEnabled(isFtp);
			pwValue.setEnabled(isFtp);
			
			return isFtp;
		}
		
		private void setUserDetails(String url){
			String u="";
			String p="";
			
			if(setUserEnabled(url)){
				int index=url.lastIndexOf("[");
				
				if(index>0) {
					u=url.substring(index+1);
					
					if(u.endsWith("]")) u=u.substring(0,u.length()-1);
					
					index=u.indexOf(",");
					if(index>=0){
						p=u.substring(index+1);
						u=u.substring(0,index);
					}
				}
			}
			
			userName.setText(u);
			pwValue.setText(p);
		}
	}
	/********************************************************************************/
	private static class ProxyPane extends JPanel {
		DataSourceEditor list;
		private ServerOptions owner;
		
		public ProxyPane(ServerOptions owner_, Hdr props){
			owner=owner_;
			setLayout(null);
			list=new DataSourceEditor(null,false,false,props);
			
			list.setBounds(2,4,492,274);
			add(list);
		}
		
		public void flush(){
			list.flush();
		}
	}
	/********************************************************************************/
	private static class StoragePane extends JPanel implements ActionListener, ItemListener {
		private JCheckBox useDb, committment, compress;
		private JLabel dbUrlMess, dbLoginMess, dbpwMess, storeMess, usingMess, keepMess;
		private JTextField dbLogin, storeURL;
		private JPasswordField dbpw;
		private JComboBox dbURL, keepTime, compressMethod, keepUnits;
		private ServerOptions owner;
		private Hdr props;
		private JTextField date;
		private JButton updateDB;
		
		public StoragePane(ServerOptions owner_, Hdr props){
			owner=owner_;
			this.props=props;
			
			setLayout(null);
			useDb=new JCheckBox("Database");
			useDb.setBounds(16,16,192,20);
			useDb.addActionListener(this);
			final String JDBC_URL_PROP="DicomService.db";
			// The Database box starts ticked whenever a JDBC URL property is present, and the
			// dependent fields take their enabled state from it.
			useDb.setSelected(props.getString(JDBC_URL_PROP)!=null);
			add(useDb);
			
			final int LEFT_IND=32;
			dbUrlMess=new JLabel("JDBC URL");
			dbUrlMess.setBounds(LEFT_IND,48+6,70,20);
			dbUrlMess.setEnabled(useDb.isSelected());
			add(dbUrlMess);
			
			dbURL=new JComboBox(listAllJDBCDriverURLs());
			
			// A stored URL is appended to the presets and selected, so a custom URL still shows in
			// the combo.
			String customURL=props.getString(JDBC_URL_PROP);
			if(null != customURL){
				dbURL.addItem(customURL);
				dbURL.setSelectedItem(customURL);
			}
			
			dbURL.setEditable(true);
			dbURL.setBounds(LEFT_IND+72,54+1,336,20);
			dbURL.setEnabled(useDb.isSelected());
			add(dbURL);
			
			dbLoginMess=new JLabel("Login");
			dbLoginMess.setBounds(LEFT_IND+30,80,40,20);
			dbLoginMess.setEnabled(useDb.isSelected());
			add(dbLoginMess);
			
			dbLogin=new JTextField(props.getString("DicomService.storageUSER","admin"));
			dbLogin.setBounds(LEFT_IND+30+40+2,80,130,20);
			dbLogin.setEnabled(useDb.isSelected());
			add(dbLogin);
			
			dbpwMess=new JLabel("Password");
			dbpwMess.setBounds(LEFT_IND+160+60,80,60,20);
			dbpwMess.setEnabled(useDb.isSelected());
			add(dbpwMess);
			
			dbpw=new JPasswordField(props.getString("DicomService.storagePW","CHANGE_ME"));
			dbpw.setBounds(LEFT_IND+160+4+120,80,124,20);
			dbpw.setEnabled(useDb.isSelected());
			add(dbpw);
			
			committment=new JCheckBox("Storage Committment");
			committment.setBounds(16,110,192,20);
			committment.addActionListener(this);
			committment.setSelected(props.getBoolean("DicomService.commit",true));
			add(committment);
			
			keepMess=new JLabel("Keep for");
			keepMess.setBounds(16+16+20,110+24,50,20);
			keepMess.setEnabled(committment.isSelected());
			add(keepMess);
			
			keepTime=new JComboBox(listAllDaysMonthsYrs());
			keepTime.setBounds(LEFT_IND+72,110+4+20,64,20);
			keepTime.setEnabled(committment.isSelected());
			keepTime.addItemListener(this);
			add(keepTime);
			
			// The stored age is in seconds. A value of 0 or less leaves keepTime at EVER (index 0)
			// with units disabled.
			final int AGE=props.getInteger("dicomcache.maxAge");
			keepUnits=new JComboBox(listAgeUnits());
			keepUnits.setBounds(LEFT_IND+64+72,110+4+20,84,20);
			keepUnits.setEnabled(committment.isSelected() && AGE>0);
			add(keepUnits);
			
			if(AGE>0){
				// Chooses the unit that shows the age as a whole count. Days are used when the age
				// is at most 48 days and not exactly 30, with anything under a day rounded up to
				// 1. Months are used when the count is at most 48 and not whole years; otherwise
				// years. For example, 604800 s gives 7 Day(s), 30 days gives 1 Month(s), 90 days
				// gives 3 Month(s), and 365 days gives months 12 = years 1 x 12, so 1 Year(s).
				int days=AGE/86400;
				int months=days/30;
				int years=days/365;
				int comboItem=0;
				
				if(days<=48 && days!=30) {
					if(days<1) days=1;
				} else if(months<=48 && years*12!=months) {
					comboItem=1;
					days=months;
				} else {
					comboItem=2;
					days=years;
				}
				
				keepUnits.setSelectedIndex(comboItem);
				// keepTime's index equals the count, because entry i of the list is the number i.
				keepTime.setSelectedIndex(days);
			}
			
			compress=new JCheckBox("Auto Compress");
			compress.setBounds(LEFT_IND+236,110,192,20);
			compress.addActionListener(this);
			compress.setSelected(props.getBoolean("dicomcache.gzip",true));
			add(compress);
			
			usingMess=new JLabel("Using");
			usingMess.setBounds(LEFT_IND+160+106,110+24,40,20);
			usingMess.setEnabled(compress.isSelected());
			add(usingMess);
			
			final String[] COMPRESS_METHODS={"GZip"};
			compressMethod=new JComboBox(COMPRESS_METHODS);
			compressMethod.setBounds(LEFT_IND+308,110+24,100,20);
			compressMethod.setEnabled(compress.isSelected());
			add(compressMethod);
			
			storeMess=new JLabel("Storage URL");
			storeMess.setBounds(16,160,90,20);
			add(storeMess);
			
			storeURL=new JTextField(props.getString("dicomcache.path","$USER/study"));
			storeURL.setBounds(16,160+20,424,20);
			add(storeURL);
			
			date=new JTextField();
			date.setBounds(190,244,120,20);
			add(date);
			updateDB=new JButton("Update Now...");
			updateDB.setBounds(320,242,120,25);
			updateDB.setEnabled(false);
			add(updateDB);
		}
		
		/**
		 * Converts the choice back to seconds, with -1 for EVER. A day is 86400 s, a month 30 days
		 * and a year 365 days, so 3 Month(s) writes 7776000, which the constructor reads back as 3
		 * months. The largest value, 48 years = 1513728000 s, fits in an int.
		 */
		public void flush(){
			int timeFactor=-1;
			int time=keepTime.getSelectedIndex();

			if(time>0){
				time=keepTime.getSelectedIndex();
				int units=keepUnits.getSelectedIndex();
	
				if(units==0) timeFactor=time*24*60*60;
				else if(units==1) timeFactor=time*30*24*60*60;
				else timeFactor=time*365*24*60*60;
			}
			
			props.put("dicomcache.maxAge",""+timeFactor);//seconds
			
			props.put("dicomcache.gzip",""+compress.isSelected());
			
			props.put("dicomcache.path",storeURL.getText());
			
			props.put("dicomservice.commit",""+committment.isSelected());
			
			// The JDBC URL, login and password are written only while Database is ticked;
			// otherwise their keys are removed.
			if(useDb.isSelected()){
				props.put("dicomservice.db",dbURL.getSelectedItem());
				props.put("DicomService.storageUser",dbLogin.getText());
				props.put("DicomService.storagePW",new String(dbpw.getPassword()));
			} else {
				props.remove("dicomservice.db");
				props.remove("DicomService.storageUser");
				props.remove("DicomService.storagePW");
			}
		}
		
		/**
		 * Entry 0 is "EVER" and entries 1 to 48 are their own numbers.
		 */
		private String[] listAllDaysMonthsYrs(){
			String[] options=new String[49];
			options[0]="EVER";
			for(int i=1;i<options.length;i++){
				options[i]=""+i;
			}
			return options;
		}
		
		private String[] listAllJDBCDriverURLs(){
			return new String[]{"jdbc:mysql://localhost:3306/dicom","jdbc:postgresql://localhost:5432/dicom"};
		}
		
		private String[] listAgeUnits(){
			return new String[]{"Day(s)", "Months(s)", "Year(s)"};
		}
				
		/**
		 * Item events arrive for the old item's deselection and then the new item's selection, so
		 * the last call leaves units disabled exactly when EVER is chosen.
		 */
		public void itemStateChanged(ItemEvent ie){
			keepUnits.setEnabled(!"EVER".equals(ie.getItem().toString()));
		}
		
		/**
		 * Any checkbox re-syncs every dependent control. Here the units combo follows only the
		 * commitment box, not the EVER choice.
		 */
		public void actionPerformed(ActionEvent ae){
			dbUrlMess.setEnabled(useDb.isSelected());
			dbURL.setEnabled(useDb.isSelected());
			dbLoginMess.setEnabled(useDb.isSelected());
			dbLogin.setEnabled(useDb.isSelected());
			dbpwMess.setEnabled(useDb.isSelected());
			dbpw.setEnabled(useDb.isSelected());
			
			keepMess.setEnabled(committment.isSelected());
			keepTime.setEnabled(committment.isSelected());
			keepUnits.setEnabled(committment.isSelected());
			
			usingMess.setEnabled(compress.isSelected());
			compressMethod.setEnabled(compress.isSelected());
			
			repaint();
		}
		
		/**
		 * The hint text depends on the checkbox states, so actionPerformed repaints after each
		 * toggle.
		 */
		public void paint(Graphics gfx){
			super.paint(gfx);
			
			if(useDb.isSelected()) gfx.drawString("Untick to use a file based indexing system",16+16,48);
			else gfx.drawString("Tick to use an SQL database for indexing",16+16,48);
			
			if(compress.isSelected()) gfx.drawString("Update the database & compress all dicom files from the specified date",16,218);
			else gfx.drawString("Update the database from the specified date",16,218);
			gfx.drawString("Leave the date field blank to update from scratch",16+72,236);
			gfx.drawString("From (ddmmyyyy):",16+72,262);
		}
	}
	/********************************************************************************/
	private static class AEList extends JScrollPane {
		private ServerOptions owner;
		
		public AEList(ServerOptions owner, String[] nodes, ListSelectionListener lsl){
			super(new JList(nodes));
			this.owner=owner;
			((JList)getViewport().getView()).addListSelectionListener(lsl);
		}
		
		public AEList(ServerOptions owner, Vector nodes, ListSelectionListener lsl){
			super(new JList(nodes));
			this.owner=owner;
			((JList)getViewport().getView()).addListSelectionListener(lsl);
		}
		
		public void setMultiSelection(boolean on){
			JList me=(JList)getViewport().getView();
			if(on) me.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			else me.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		
		public void clearSelection(){
			JList me=(JList)getViewport().getView();
			me.clearSelection();
		}
		
		public int getIndexOf(String title){
			ListModel me=((JList)getViewport().getView()).getModel();
			int end=me.getSize();
			
			for(int i=0;i<end;i++){
				if(title.equalsIgnoreCase(me.getElementAt(i).toString())) return i;
			}
			
			return -1;
		}
	}
	/********************************************************************************/
	private class ForwardingRules implements TableModel {
		private Hdr props;
		private Vector listeners=new Vector();
		private String[] columns={"When","AE","Send As","To","At","Z","Active"};
		private Vector rules;
		
		public ForwardingRules(Hdr props){
			this.props=props;
			initTableData();
		}		
		
		public void addTableModelListener(TableModelListener tl){
			if(!listeners.contains(tl)){
				listeners.addElement(tl);
			}
		}
		public void removeTableModelListener(TableModelListener tl){
			listeners.removeElement(tl);
		}				
		/**
		 * Column 6 reports Boolean, so the JTable uses the editor registered for Boolean
		 * (EnabledEditor); every other column is String.
		 */
		public Class getColumnClass(int columnIndex){
            if (columnIndex == 6) {
                return booleanClass == null ?
                    (booleanClass = classForName("java.lang.Boolean")) :
                    booleanClass;
            }

            return stringClass == null ?
                (stringClass = classForName("java.lang.String")) :
                stringClass;
		}
		
		public int getColumnCount(){
			return columns.length;
		}
		
		public String getColumnName(int columnIndex){
			try{
				return columns[columnIndex];
			}catch(Exception e){
				return "Column "+columnIndex;
			}
		}
		
		public int getRowCount(){
			return rules.size();
		}
		
		private void initTableData(){ 
			rules=initForwardingRules(props);
		}
		
		/**
		 * Each column maps to one rule getter, and any exception becomes the string "null", so
		 * painting the table never throws.
		 */
		public Object getValueAt(int rowIndex, int colIndex){
			ForwardingRule rule=(ForwardingRule)rules.get(rowIndex);
			
			try{
				if(colIndex==0){
					try{
						return rule.getRule();
					}catch(Exception e){
						return "null";
					}
				}
			
				if(colIndex==1){
					try{
						return rule.getAe();
					}catch(Exception e){
						return "null";
					}
				}
			
				if(colIndex==2){
					try{
						return rule.getAlias();
					}catch(Exception e){
						return "null";
					}
				}
				
				if(colIndex==3){
					try{
						return rule.getDestinationAe();
					}catch(Exception e){
						return "null";
					}
				}
				
				if(colIndex==4){
					try{
						return rule.getSendAt();
					}catch(Exception e){
						return "null";
					}
				}
				
				if(colIndex==5){
					try{
						return rule.getCompress();
					}catch(Exception e){
						return "null";
					}
				}
				
				if(colIndex==6){
					return rule.getActive();
				}
				
				return "null";
			}catch(Exception e){
				return "null";
			}
		}
		
		/**
		 * Each rule writes its entries starting at the running index, and flushRules returns how
		 * many it wrote, so a combined rule can take several indices. For example, rules writing
		 * 1, 2 and 1 entries fill 0 to 3. The do-while then removes index 4 at least once and
		 * keeps removing while forwardfrom entries remain.
		 */
		public void flush(){
			int index=0;
			ForwardingRule rule;
			for(int i=0;i<rules.size();i++){
				rule=(ForwardingRule)rules.get(i);
				index+=rule.flushRules(props,index,ServerOptions.this);
			}
			
			int del=index;
			do {
				ForwardingRule.remove(props, del);
				del++;
			}while(props.getString("dicomcache.forwardfrom",del)!=null);//get to end of rules and erase
		}
		
		/**
		 * Only column 6 is editable in the table, so the other branches run only on direct calls.
		 * In column 4, "-" is stored as "ASAP", and column 6 is parsed from the value's text, so
		 * both Boolean and "true"/"false" are accepted.
		 */
		public void setValueAt(Object aValue, int rowIndex, int colIndex){
			ForwardingRule rule=(ForwardingRule)rules.get(rowIndex);
			String prevSendAt="-";
			try{
				String sendAt=rule.getSendAt();
				if(sendAt.startsWith("A")) prevSendAt=sendAt;
			}catch(Exception e){
			}
			
			if(colIndex==0){
				try{
					rule.setRule(aValue.toString());
				}catch(Exception e){
				
				}
			} else if(colIndex==1){
				try{
					rule.setAe(aValue.toString());
				}catch(Exception e){
				
				}
			} else if(colIndex==2){
				try{
					rule.setAlias(aValue.toString());
				}catch(Exception e){
				
				}
			} else if(colIndex==3){
				try{
					rule.setDestinationAe(aValue.toString());
				}catch(Exception e){
				
				}
			} else if(colIndex==4){
				String sendAt=aValue.toString();
				try{
					if("-".equals(sendAt)) {
						rule.setSendAt("ASAP");
					} else {
						rule.setSendAt(sendAt);
						if(sendAt.startsWith("A")) prevSendAt=sendAt;
					}
				}catch(Exception e){
				
				}
			} else if(colIndex==5){
				try{
					rule.setCompress(aValue.toString());
				}catch(Exception e){
				
				}
			} else if(colIndex==6){
				try{
					rule.setActive(new Boolean(aValue.toString()));
				}catch(Exception e){
				
				}
			}
		}
		
		public boolean isCellEditable(int rowIndex, int colIndex){
			if(colIndex==6) return true;
			return false;
		}
		
		/**
		 * Keeps every rule whose index is not listed in rows. The rows are then flushed to the Hdr
		 * and listeners are told the whole table changed.
		 */
		public synchronized void deleteRows(int[] rows){
			Vector newList=new Vector();
			boolean skip=false;
			
			for(int i=0;i<rules.size();i++){
				for(int j=0;j<rows.length;j++){
					if(rows[j]==i) {
						skip=true;
						break;
					}
				}
				if(!skip) newList.add(rules.get(i));
				skip=false;
			}
			
			rules=newList;
			
			flush();
			fireModelUpdated();
		}
		
		/**
		 * Keeps at most one rule per source AE, compared without regard to case. A replaced rule
		 * keeps the old rule's active flag and its send-if and don't-send-if conditions. The
		 * returned row index lets the caller reselect the added or replaced rule.
		 */
		public int addNewRule(ForwardingRule newRule){
			int index=indexOfRule(newRule.getAe());
			
			if(index>=0){
				ForwardingRule rule=(ForwardingRule)rules.get(index);//keep the existing active state and conditions
				newRule.setActive(rule.getActive());
				newRule.setSendIf(rule.getSendIf());
				newRule.setDontSendIf(rule.getDontSendIf());
				rules.set(index,newRule);
			} else {
				rules.add(newRule);
				index=rules.size()-1;
			}
			
			flush();
			fireModelUpdated();
			return index;
		}
		
		public int indexOfRule(String ae){
			ForwardingRule rule=null;
			for(int i=0;i<rules.size();i++){
				rule=(ForwardingRule)rules.get(i);
				if(null != rule && rule.getAe().equalsIgnoreCase(ae)) return i;
			}
			return -1;
		}
		
		public ForwardingRule getRule(int index){
			return (ForwardingRule)rules.get(index);
		}
		
		/**
		 * Flushes to the Hdr before notifying, so listeners that reread the rules see the stored
		 * state; the event covers the whole table.
		 */
		private void fireModelUpdated(){
			flush();
			TableModelEvent tme=new TableModelEvent(this);
			for(int i=0;i<listeners.size();i++){
				((TableModelListener)listeners.elementAt(i)).tableChanged(tme);
			}
		}
	}
	/********************************************************************************/
	private static class ForwardingPane extends JPanel implements ActionListener, ListSelectionListener, ItemListener {
		private ForwardingRules forwardingRules;
		private ServerOptions owner;
		private AEList src, dest;
		private JComboBox fromOrTo, at, schedStart, schedEnd, schedLater, compressType, compressValue;
		private JCheckBox useAlias, compress;
		private JButton addRule, deleteRule, updateRule, advanced;
		private JTable table;
		private JScrollPane tablePane;
		private JTextField alias;
		private Font bold, plain;
		private RulesDialog ifrules;
		private JLabel conflict;
		private Hdr props;//server props
		
		public ForwardingPane(ServerOptions owner, Hdr props){
			this.owner=owner;
			this.props=props;
			
			setLayout(null);
			bold=new Font("ariel",Font.BOLD,12);
			plain=new Font("ariel",Font.PLAIN,12);
			
			String[] actions={"From AE","To AE"};
			fromOrTo=new JComboBox(actions);
			fromOrTo.addItemListener(this);
			add(fromOrTo);
		
			String[] times={"IMMEDIATELY","DELAYED..","TONIGHT","AFTER..","BETWEEN.."};
			at=new JComboBox(times);
			at.addItemListener(this);
			at.setSelectedIndex(0);
			add(at);
			
			String[] sits={"17:00","17:30","18:00","18:30","19:00","20:00","21:00","22:00","23:00","00:00","01:00","02:00",
			"03:00","04:00","05:00","06:00","07:00","07:30","08:00","08:30","09:00"};
			
			String[] later={"+0:30","+1:00","+1:30","+2:00","+2:30","+3:00","+3:30","+4:00","+4:30","+5:00","+5:30","+6:00"};
			
			schedStart=new JComboBox(sits);
			schedStart.setEditable(false);
			schedStart.setVisible(false);
			schedStart.addItemListener(this);
			add(schedStart);
			
			schedEnd=new JComboBox(sits);
			schedEnd.setEditable(false);
			schedEnd.setVisible(false);
			schedEnd.addItemListener(this);
			add(schedEnd);
			
			schedLater=new JComboBox(later);
			schedLater.setEditable(false);
			schedLater.setVisible(false);
			schedLater.addItemListener(this);
			add(schedLater);
			
			// The source list shows remote nodes including "*" hosts; the destination list below
			// also drops "*" hosts.
			String[] nodes=owner.getAllNodeNames(props,true,false,false);
			src=new AEList(owner,nodes,this);
			src.setMultiSelection(false);
			add(src);
			
			useAlias=new JCheckBox("Send As");
			useAlias.addActionListener(this);
			add(useAlias);
			
			alias=new JTextField("aliasAE");
			alias.setEnabled(false);
			add(alias);
			
			nodes=owner.getAllNodeNames(props,true,false,true);
			dest=new AEList(owner,nodes,this);
			dest.setMultiSelection(true);
			add(dest);
			
			compress=new JCheckBox("Compress");
			compress.addActionListener(this);
			add(compress);
			
			String[] compresses={"LOSSLESS","LOSSY"};
			compressType=new JComboBox(compresses);
			compressType.addItemListener(this);
			compressType.setSelectedIndex(0);
			compressType.setEnabled(false);
			add(compressType);
			
			String[] ratios={"4:1","5:1","6:1","7:1","8:1","9:1","10:1","11:1","12:1","13:1","14:1","15:1",
							"16:1","17:1","18:1","19:1","20:1"};
			compressValue=new JComboBox(ratios);
			compressValue.setSelectedIndex(0);
			compressValue.setVisible(false);
			compressValue.addItemListener(this);
			add(compressValue);
			
			addRule=new JButton(NCaseUI.getIcon("addrule.gif"));
			addRule.setRolloverIcon(NCaseUI.getIcon("addrulero.gif"));
			addRule.addActionListener(this);
			addRule.setFocusPainted(false);
			addRule.setEnabled(false);
			add(addRule);
			
			table=new JTable();
			// ForwardingRules is an inner class, so it is created through the owner instance.
			forwardingRules=owner.new ForwardingRules(props);
			table.setModel(forwardingRules);
			table.setRowHeight(20);
			table.getColumnModel().getColumn(0).setPreferredWidth(20);//when
			table.getColumnModel().getColumn(1).setPreferredWidth(40);//from
			table.getColumnModel().getColumn(2).setPreferredWidth(40);//as
			table.getColumnModel().getColumn(3).setPreferredWidth(70);//to
			table.getColumnModel().getColumn(4).setPreferredWidth(50);//at
			table.getColumnModel().getColumn(5).setPreferredWidth(20);//compression
			table.getColumnModel().getColumn(6).setPreferredWidth(20);//Active
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getSelectionModel().addListSelectionListener(this);
			// EnabledEditor returns "true" or "false" as text, which ForwardingRules.setValueAt
			// parses through toString.
			try{
				Class cell=Class.forName("java.lang.Boolean");				
				EnabledEditor tableCellEditor=new EnabledEditor(owner,true);
				table.setDefaultEditor(cell,tableCellEditor);
			}catch(Exception e){
			
			}
	
			tablePane=new JScrollPane(table);
			add(tablePane);
			
			advanced=new JButton("Advanced...");
			advanced.addActionListener(this);
			advanced.setEnabled(false);
			add(advanced);
			
			deleteRule=new JButton("Delete Rule");
			deleteRule.addActionListener(this);
			deleteRule.setEnabled(false);
			add(deleteRule);
			
			updateRule=new JButton("Update Rule");
			updateRule.addActionListener(this);
			updateRule.setEnabled(false);
			add(updateRule);
			
			conflict=new JLabel("Cannot Forward to Source AE!");
			conflict.setVisible(false);
			add(conflict);
		}
		
		/**
		 * Rebuilds both AE lists from the current Hdr, for example after the security table adds
		 * or removes titles. The new JLists start unselected, so Add, the conflict warning and the
		 * alias are reset too.
		 */
		public void updateRulesAndAES(){
			String[] nodes=owner.getAllNodeNames(props,true,false,false);
			
			JList srcList=new JList(nodes);
			
			srcList.addListSelectionListener(this);
			src.setViewportView(srcList);
			srcList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			addRule.setEnabled(false);
			conflict.setVisible(false);
			
			nodes=owner.getAllNodeNames(props,true,false,true);
			
			JList destList=new JList(nodes);
			
			destList.addListSelectionListener(this);
			dest.setViewportView(destList);
			destList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			
			useAlias.setSelected(false);
			alias.setText("");
		}
		
		/**
		 * Returns null unless a source and at least one destination are selected. The At combo
		 * itself is not read; the schedule is encoded from which combos are visible: "-" for
		 * immediate, "+h:mm" for delayed, "HH:MM-" for after, and "HH:MM-HH:MM" for between or
		 * tonight. Compression is "1:1" when off, "X:1" when lossless, or the lossy ratio. For
		 * example, TONIGHT with lossy 10:1 gives send-at "19:00-07:30" and compression "10:1".
		 */
		private ForwardingRule makeCurrentRule(){
			ForwardingRule newRule=new ForwardingRule();
			JList srcList=(JList)src.getViewport().getView();
			
			Object srcSel=srcList.getSelectedValue();
			if(srcSel==null) return null;
			Object[] destSel=((JList)dest.getViewport().getView()).getSelectedValues();
			
			if(destSel==null || destSel.length<1) return null;
			
			String aliasVal=alias.getText().trim();
			
			// Without a ticked, non-blank alias, the rule sends under the source's own title.
			if(!useAlias.isSelected() || aliasVal.length()<1){
				aliasVal=srcSel.toString();
			}
			
			if(fromOrTo.getSelectedItem().toString().startsWith("F")){
				newRule.setRule("FROM");
			} else {
				newRule.setRule("TO");
			}
			
			newRule.setAe(srcSel.toString());
			
			newRule.setAlias(aliasVal);
			
			String destAes=destSel[0].toString();
			for(int i=1;i<destSel.length;i++){
				destAes+=","+destSel[i].toString();
			}
			newRule.setDestinationAe(destAes);
			
			String sendAt="-";
			if(schedLater.isVisible()) sendAt=schedLater.getSelectedItem().toString();
			else {
				if(schedStart.isVisible()) sendAt=schedStart.getSelectedItem().toString()+"-";
				if(schedEnd.isVisible()) sendAt+=schedEnd.getSelectedItem().toString();
			}
			
			newRule.setSendAt(sendAt);
			
			String compressMethod="1:1";
			if(compress.isSelected()){
				if(compressValue.isVisible()) compressMethod=compressValue.getSelectedItem().toString();
				else compressMethod="X:1";
			}
			newRule.setCompress(compressMethod);
			newRule.setActive(Boolean.TRUE);
			
			return newRule;
		}
		
		public void actionPerformed(ActionEvent ae){
			Object source=ae.getSource();
			String cmd=ae.getActionCommand();
			
			// Comes from the RulesDialog opened by Advanced; it copies its if and not-if sets onto
			// the selected rows and stores them at once. Nothing happens if no dialog has been
			// opened or no row is selected.
			if("apply".equals(cmd)){
				int[] sels=table.getSelectedRows();
				if(sels==null || sels.length<1) return;
				if(ifrules==null) return;
				ForwardingRule newRule;
				
				String ifrule=ifrules.getIfRuleSet();
				String notIfrule=ifrules.getNotIfRuleSet();
				
				for(int i=0;i<sels.length;i++){
					newRule=forwardingRules.getRule(sels[i]);
					newRule.setSendIf(ifrule);
					newRule.setDontSendIf(notIfrule);
					
					forwardingRules.flush();//apply if rule
					forwardingRules.fireModelUpdated();
				}
				return;
			}
			
			// Clears the placeholder "aliasAE" on first use; unticking puts the selected source's
			// title back as the alias.
			if(source==useAlias){
				if("aliasAE".equals(alias.getText())){
					alias.setText("");
				}
				alias.setEnabled(useAlias.isSelected());
				if(!useAlias.isSelected()){
					JList srcList=(JList)src.getViewport().getView();
					Object srcSel=srcList.getSelectedValue();
					if(srcSel!=null) alias.setText((String)srcSel);
				}
				
				checkUpdateRuleEnable();
				return;
			} else if(source==addRule){
				ForwardingRule newRule=makeCurrentRule();
				
				table.clearSelection();
				
				int index=forwardingRules.addNewRule(newRule);
				
				addRule.setEnabled(false);
				// After an add, the added or replaced row is selected.
				table.changeSelection(index,0,true,false);
			} else if(source==deleteRule){
				int[] sels=table.getSelectedRows();
				forwardingRules.deleteRows(sels);
				JList destList=(JList)dest.getViewport().getView();
				destList.clearSelection();
			} else if(source==updateRule){
				ForwardingRule newRule=makeCurrentRule();
				int index=forwardingRules.addNewRule(newRule);
				table.changeSelection(index,0,true,false);
			} else if(source==advanced){
				int[] sels=table.getSelectedRows();
				if(sels==null || sels.length!=1) return;
				
				ForwardingRule rule=forwardingRules.getRule(sels[0]);
				
				ifrules=new RulesDialog(owner.parentDialog,rule,this);
				
				ifrules.show();
								
				return;
			} else if(source==compress){
				compressType.setEnabled(compress.isSelected());
				compressValue.setVisible(compress.isSelected() && "LOSSY".equals(compressType.getSelectedItem().toString()));
				checkUpdateRuleEnable();
				return;
			} else {
				updateRulesAndAES();
				return;
			}
		}
		
		/**
		 * Handles both AE lists and the table's selection model. For a list change, it first drops
		 * the table selection when a chosen destination is missing from the selected rule, because
		 * the form no longer shows that rule. It then loads any rule for the chosen source, flags
		 * a source that is also picked as a destination, and decides whether Add applies.
		 */
		public void valueChanged(ListSelectionEvent ev){
			if(ev.getValueIsAdjusting()) return;
			
			Object source=ev.getSource();
			
			if(source instanceof JList){
				ListSelectionModel tableSels=table.getSelectionModel();
				JList destList=(JList)dest.getViewport().getView();
				if(source==destList){
					int index=tableSels.getMinSelectionIndex();//single selection
					
					if(index>=0){
						String destAEs=(String)table.getValueAt(index,3);
						int[] sels=destList.getSelectedIndices();
						boolean found=false;
						if(sels!=null){
							for(int i=0;i<sels.length;i++){
								StringTokenizer st=new StringTokenizer(destAEs,",");
								String testDAE=(String)destList.getModel().getElementAt(sels[i]);
								found=false;
								while(st.hasMoreTokens()){
									if(testDAE.equals(st.nextToken())){
										found=true;
										break;
									}
								}
								
								if(!found){
									table.clearSelection();
									break;
								}
							}
						}
					}
				}
				
				JList srcList=(JList)src.getViewport().getView();
				Object value=srcList.getSelectedValue();
				
				String newSrc=null;
				if(value!=null) newSrc=value.toString();
				
				if(newSrc!=null){
					int index=tableSels.getMinSelectionIndex();//single selection
					// Choosing the source that the selected row already shows changes nothing.
					if(index>=0 && ((String)table.getValueAt(index,1)).equals(newSrc)) return;
				}
				
				Object[] selNodeNames=destList.getSelectedValues();
			
				//select any rules for newSrc
				int index=-1;
				
				// Picking a source from the source list fills the alias with the source title
				// unless a custom alias is ticked, and selects and loads that source's existing
				// rule.
				if(source==srcList && newSrc != null){
					String rAE=alias.getText().trim();
					
					if(!useAlias.isSelected() || rAE.length()<1){
						alias.setText(newSrc);
					} 
					
					index=setRuleForAE(newSrc);
				} else if(newSrc != null){
					index=forwardingRules.indexOfRule(newSrc);
				}
				
				if(newSrc==null || selNodeNames==null || selNodeNames.length<=0){
					addRule.setEnabled(false);
					conflict.setVisible(false);
					return;
				}
				
				for(int i=0;i<selNodeNames.length;i++){
					if(newSrc.equalsIgnoreCase((String)selNodeNames[i])){
						conflict.setVisible(true);
						addRule.setEnabled(false);
						return;
					}
				}
				conflict.setVisible(false);
				
				// With no rule for this source, Add is enabled. With a rule, the rule text after
				// "=" is read as slash tokens: the first is the direction, matched against the
				// upper-cased combo text, and the third is the comma-separated destination list.
				if(index<0) addRule.setEnabled(true);
				else {
					String rule=forwardingRules.getRule(index).toString();
					
					String ruleDetails=rule.substring(rule.indexOf("=")+1);
					StringTokenizer st=new StringTokenizer(ruleDetails,"/");
					String when=st.nextToken();
					if(fromOrTo.getSelectedItem().toString().toUpperCase(NCaseUI.getSystemLocale()).startsWith(when)){
						String port=st.nextToken();
						String aeT=st.nextToken();
						
						for(int i=0;i<selNodeNames.length;i++){
							st=new StringTokenizer(aeT,",");
							boolean found=false;
							while(st.hasMoreTokens()) {
								if(st.nextToken().equalsIgnoreCase((String)selNodeNames[i])){
									found=true;
									break;
								}
							}
							// Add is enabled only when a chosen destination is missing from the
							// rule and no table row is selected.
							index=tableSels.getMinSelectionIndex();//singleSelection
							if(!found && index<0) {
								addRule.setEnabled(true);
								return;
							}
						}
						addRule.setEnabled(false);
					} else {
						addRule.setEnabled(false);
						System.out.println("ServerOptions: AE "+newSrc+" cannot be used as SRC and DESTINATION");
					}
				}
			} else if(source instanceof ListSelectionModel) {
				updateRule.setEnabled(false);
				deleteRule.setEnabled(!((ListSelectionModel)source).isSelectionEmpty());
				advanced.setEnabled(!((ListSelectionModel)source).isSelectionEmpty());
				int index=((ListSelectionModel)source).getMinSelectionIndex();//SingleSelection
				if(index>=0) {
					loadRuleForIndex(index,(String)forwardingRules.getValueAt(index,1));
					addRule.setEnabled(false);
				}
			}
		}
		
		/**
		 * Selects and loads the row for the AE, or clears the table selection when it has no rule,
		 * and returns that row index or -1.
		 */
		private int setRuleForAE(String ae){
			int index=forwardingRules.indexOfRule(ae);
			if(index>=0){
				table.changeSelection(index,0,true,false);
				loadRuleForIndex(index,ae);
			} else {
				table.clearSelection();
			}
			
			return index;
		}
		
		/**
		 * Builds the form's rule and compares only the text between the first "=" and the last "/"
		 * of its toString with that of the selected rule; Update is enabled when those spans
		 * differ. Differences outside that span, and any parsing failure, leave Update disabled.
		 */
		private void checkUpdateRuleEnable(){
			int index=table.getSelectionModel().getMinSelectionIndex();//singleSelect
			if(index>=0){
				ForwardingRule currentRule=makeCurrentRule();
				if(currentRule!=null){
					ForwardingRule tableRule=forwardingRules.getRule(index);
					try{
						String rA=currentRule.toString();
						String tA=tableRule.toString();
						if(!rA.substring(rA.indexOf("=")+1,rA.lastIndexOf("/")).equals(
							tA.substring(tA.indexOf("=")+1,tA.lastIndexOf("/")))){
							updateRule.setEnabled(true);
							return;
						}
					}catch(Exception e){
					
					}
				}
			}
			updateRule.setEnabled(false);
		}
		
		/**
		 * Copies one rule into the form: direction, source, alias, destinations, schedule and
		 * compression. The alias box is ticked only when the alias differs from the source title,
		 * compared without regard to case.
		 */
		private void loadRuleForIndex(int index, String ae){
			updateRule.setEnabled(false);
			
			if(index>=0){
				//index is in the rules zone
				if("FROM".equals((String)table.getValueAt(index,0))){
					fromOrTo.setSelectedIndex(0);
				} else {
					fromOrTo.setSelectedIndex(1);
				}
				((JList)src.getViewport().getView()).setSelectedValue(ae, true);
				ForwardingRule rule=(ForwardingRule)forwardingRules.getRule(index);
				
				String aliasT=rule.getAlias();
				alias.setText(aliasT);
				if(!ae.equalsIgnoreCase(aliasT)){
					useAlias.setSelected(true);
					alias.setEnabled(true);
				} else {
					useAlias.setSelected(false);
					alias.setEnabled(false);
				}
					
				String destAE=rule.getDestinationAe();
				JList destNodes=(JList)dest.getViewport().getView();
				destNodes.clearSelection();
				int indexD=-1;
				int[] indices=null;
				// Destination titles are looked up in the destination list, and titles not found
				// there give -1 entries.
				try{
					StringTokenizer st=new StringTokenizer(destAE,",");
					indices=new int[st.countTokens()];
					String node=st.nextToken();
					indices[0]=indexD=dest.getIndexOf(node);
					int k=1;
					while(st.hasMoreTokens()){
						node=st.nextToken();
						indices[k++]=dest.getIndexOf(node);//multi selection allows several
					}
				}catch(Exception e){
				
				}
					
				// The send-at text is decoded in the reverse of makeCurrentRule: length 1 or less
				// is immediate, a leading "+" is delayed, a trailing "-" is after, and anything
				// else is between. "19:00-07:30" is shown as TONIGHT. Setting the At combo fires
				// itemStateChanged, which applies the visibility for that option again.
				try{
					String sendAt=rule.getSendAt();
					String OPTION_STRING="IMMEDIATELY";
					if(sendAt.length()>1){
						if(sendAt.startsWith("+")){
							OPTION_STRING="DELAYED..";
							schedStart.setVisible(false);
							schedEnd.setVisible(false);
							schedLater.setVisible(true);
							schedLater.setSelectedItem(sendAt);
						} else if(sendAt.endsWith("-")){
							OPTION_STRING="AFTER..";
							schedStart.setVisible(true);
							schedStart.setSelectedItem(sendAt.substring(0,sendAt.indexOf("-")));
							schedEnd.setVisible(false);
						} else {
							OPTION_STRING="BETWEEN..";
							String startTime=sendAt.substring(0,sendAt.indexOf("-"));
							String endTime=sendAt.substring(sendAt.indexOf("-")+1);
							schedStart.setVisible(true);
							schedEnd.setVisible(true);
							schedStart.setSelectedItem(startTime);
							schedEnd.setSelectedItem(endTime);
							
							if(ServerOptions.TONIGHT_START.equals(startTime) && ServerOptions.TONIGHT_END.equals(endTime)){
								OPTION_STRING="TONIGHT";
							}
						}
					} else {
						schedStart.setVisible(false);
						schedEnd.setVisible(false);
					}
					
					at.setSelectedItem(OPTION_STRING);
				}catch(Exception e){
					at.setSelectedItem("IMMEDIATELY");
					schedStart.setVisible(false);
					schedEnd.setVisible(false);
				}
				
				// "1:1" means off, and "X:1" means lossless; any other value is taken as a lossy
				// ratio and shown in the ratio combo.
				try{
					compressValue.setVisible(false);
					compressType.setSelectedItem("LOSSLESS");
					compressType.setEnabled(false);
					String compressMethod=rule.getCompress();
					if("1:1".equals(compressMethod)){
						compress.setSelected(false);
					} else if("X:1".equals(compressMethod)) {
						compress.setSelected(true);
						compressType.setEnabled(true);
					} else {
						compress.setSelected(true);
						compressValue.setVisible(true);
						compressValue.setSelectedItem(compressMethod);
						compressType.setEnabled(true);
						compressType.setSelectedItem("LOSSY");
					}
				}catch(Exception e){
					compress.setSelected(false);
				}
				
				if(indices!=null) destNodes.setSelectedIndices(indices);
				if(indexD>=0) destNodes.ensureIndexIsVisible(indexD);
			} else {
				//index is totally new
				alias.setText(ae);
				useAlias.setSelected(false);
				alias.setEnabled(false);
				((JList)dest.getViewport().getView()).clearSelection();
			}
		}
		
		/**
		 * The At combo reacts only to SELECTED events and sets which schedule combos are visible,
		 * since makeCurrentRule reads the schedule from that visibility. Edits to the schedule and
		 * compression controls only re-check Update. The remaining source is the direction combo:
		 * From lists remote nodes, while To lists only localhost nodes.
		 */
		public void itemStateChanged(ItemEvent ie){
			if(ie.getSource()==at){
				if(ie.getStateChange()!=ItemEvent.SELECTED) return;
				String option=ie.getItem().toString();
				if("IMMEDIATELY".equals(option)){
					schedStart.setVisible(false);
					schedEnd.setVisible(false);
					schedLater.setVisible(false);
				} else if("DELAYED..".equals(option)){
					schedStart.setVisible(false);
					schedEnd.setVisible(false);
					schedLater.setVisible(true);
				} else if("TONIGHT".equals(option)){
					schedLater.setVisible(false);
					schedStart.setEnabled(true);
					schedStart.setSelectedItem(ServerOptions.TONIGHT_START);
					schedEnd.setSelectedItem(ServerOptions.TONIGHT_END);
					schedStart.setVisible(true);
					schedEnd.setVisible(true);
				} else if("AFTER..".equals(option)){
					schedLater.setVisible(false);
					schedStart.setVisible(true);
					schedEnd.setVisible(false);
				} else {
					schedLater.setVisible(false);
					schedStart.setVisible(true);
					schedEnd.setVisible(true);
				}
				checkUpdateRuleEnable();
				return;
			} else if(ie.getSource()==compressType){
				//LOSSLESS, LOSSY
				if("LOSSY".equals(ie.getItem().toString())){
					compressValue.setVisible(compress.isSelected());
				} else {
					compressValue.setVisible(false);
				}
				checkUpdateRuleEnable();
				return;
			} else if(ie.getSource()==compressValue){
				checkUpdateRuleEnable();
				return;
			} else if(ie.getSource()==schedStart){
				checkUpdateRuleEnable();
				return;
			} else if(ie.getSource()==schedEnd){
				checkUpdateRuleEnable();
				return;
			} else if(ie.getSource()==schedLater){
				checkUpdateRuleEnable();
				return;
			}
			
			if(ie.getStateChange()==ItemEvent.SELECTED){
				String[] nodes;
				if("From AE".equals(ie.getItem().toString())){
					nodes=owner.getAllNodeNames(props,true,false,false);
				} else {
					nodes=owner.getAllNodeNames(props,false,true,false);
				}
				
				JList srcList=new JList(nodes);
				
				srcList.addListSelectionListener(this);
				srcList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				src.setViewportView(srcList);
				dest.clearSelection();
				
				// A selected rule whose direction no longer matches the combo is deselected.
				int index=table.getSelectionModel().getMinSelectionIndex();//singleSelect
				if(index>=0){
					String rule=(String)table.getValueAt(index,0);
					if(!ie.getItem().toString().toUpperCase(NCaseUI.getSystemLocale()).startsWith(rule)){
						table.clearSelection();
					}
				}
				addRule.setEnabled(false);
				conflict.setVisible(false);
			}
		}
		
		/**
		 * Fixed coordinates. schedStart and schedLater share one slot, and only one of them is
		 * visible at a time.
		 */
		public void doLayout(){
			final int ROW1=10;
			fromOrTo.setBounds(8+16,ROW1,82,20);
			
			final int ROW2=34;
			src.setBounds(2,ROW2,106,94);
			
			useAlias.setBounds(2+110,ROW1,80,20);
			alias.setBounds(2+112,ROW2,106,20);
			addRule.setBounds(2+112,ROW2+28,106,65);
			
			dest.setBounds(2+222,ROW2,106,94);
			at.setBounds(2+334,ROW2,124,20);
			final int ROW3=ROW2+24;
			schedStart.setBounds(2+334,ROW3,54,20);
			schedLater.setBounds(2+334,ROW3,54,20);
			schedEnd.setBounds(2+404,ROW3,54,20);
			
			final int ROW4=ROW3+24;
			compress.setBounds(2+330,ROW4,124,20);
			final int ROW5=ROW4+24;
			compressType.setBounds(2+334,ROW5,78,20);
			compressValue.setBounds(2+414,ROW5,46,20);
			
			final int ROW6=ROW5+44;
			final int COL1=2;
			tablePane.setBounds(COL1,ROW6,458,90);
			
			final int ROW7=ROW6+100;
			advanced.setBounds(140,250,100,24);
			deleteRule.setBounds(140+110,ROW7,100,24);
			updateRule.setBounds(140+110*2,ROW7,100,24);
			
			conflict.setBounds(290,ROW6-20,170,20);
		}
		
		/**
		 * Draws "-" between the start and end combos, or "(hh:mm)" after the delay combo, at the
		 * same x.
		 */
		public void paint(Graphics gfx){
			super.paint(gfx);
			
			final int ROW1=10;
			gfx.setFont(bold);
			gfx.drawString("IF",4,ROW1+16);
			gfx.setFont(plain);
			gfx.drawString("To AE(s)",224,ROW1+16);
			gfx.drawString("Schedule",336,ROW1+16);
			
			if(schedStart.isVisible()) gfx.drawString("-",396,ROW1+45+16);
			if(schedLater.isVisible()) gfx.drawString("(hh:mm)",396,ROW1+45+16);
			
			final int ROW_TABLE=152;
			gfx.drawString("Forwarding Rules:",4,ROW_TABLE-6);
		}
		
		public void flush(){
			forwardingRules.flush();
		}
	}
	/********************************************************************************/
	private static class SubstitutionPane extends JPanel implements ListSelectionListener, ActionListener {
		private JScrollPane scroll;
		private SubstitutionRuleTable table;
		private SubstitutionRuleTableModel model;
		private JButton change, add, remove;
		private Hdr props;
		private SubstitutionRuleEditor editor;
		private ServerOptions owner;
		
		public SubstitutionPane(ServerOptions owner, Hdr props){
			this.owner=owner;
			this.props=props;
			
			table=new SubstitutionRuleTable();
			table.getSelectionModel().addListSelectionListener(this);
			model=(SubstitutionRuleTableModel)table.getModel();
			scroll=new JScrollPane(table);
			add(scroll);
			setLayout(null);
			
			change=new JButton(NCaseUI.getTranslation("Change"));
			change.setActionCommand("change");
			change.addActionListener(this);
			add(change);
			
			add=new JButton(NCaseUI.getTranslation("Add"));
			add.setActionCommand("add");
			add.addActionListener(this);
			add(add);
			
			remove=new JButton(NCaseUI.getTranslation("Remove"));
			remove.setActionCommand("remove");
			remove.addActionListener(this);
			add(remove);
			
			SubstitutionRule[] rules=getRules(this.props);
			table.addRules(rules);
			
			refreshButtons();
		}
		
		/**
		 * Turns each key/value pair of the rule set into a SubstitutionRule; the order follows the
		 * Hashtable.
		 */
		private SubstitutionRule[] getRules(Hdr props){
			Hashtable rules=NCaseUI.getCompleteDicomRuleSet(props);
			Vector vecRules=new Vector();
			Enumeration e=rules.keys();
			String key, val;
			
			while(e.hasMoreElements()){
				key=(String)e.nextElement();
				val=(String)rules.get(key);
				vecRules.add(SubstitutionRule.getRule(key,val));
			}
			
			return (SubstitutionRule[])vecRules.toArray(new SubstitutionRule[vecRules.size()]);
		}
		
		/**
		 * All three buttons take the widest preferred width and are stacked on the right 10 px
		 * apart, while the table fills the rest with 20 px margins. For example, at width 480 with
		 * 90 px buttons, the table is 480 - 90 - 40 = 350 px wide.
		 */
		public void doLayout(){
			Dimension size=getSize();
			Dimension b0=change.getPreferredSize();
			Dimension b1=add.getPreferredSize();
			Dimension b2=remove.getPreferredSize();
			
			int buttonWidth=Math.max(b1.width,Math.max(b2.width,b0.width));
			
			scroll.setBounds(20,20,size.width-buttonWidth-40,size.height-40);
			change.setBounds(size.width-buttonWidth-10,20,buttonWidth,b0.height);
			add.setBounds(size.width-buttonWidth-10,30+b0.height,buttonWidth,b1.height);
			remove.setBounds(size.width-buttonWidth-10,40+b0.height+b1.height,buttonWidth,b2.height);
		}
		
		/**
		 * Remove applies to any selection; Change applies to exactly one row.
		 */
		public void refreshButtons(){
			int selections[]=table.getSelectedRows();
			if(selections!=null && selections.length>0) {
				remove.setEnabled(true);
				if(selections.length==1) change.setEnabled(true);
				else change.setEnabled(false);
			} else {
				remove.setEnabled(false);
				change.setEnabled(false);
			}
		}
		
		public void valueChanged(ListSelectionEvent lse){
			refreshButtons();
		}
		/**
		 * Removing every key in the current rule set before each rule writes itself means rules
		 * deleted from the table also disappear from the Hdr.
		 */
		private void flush(){
			Hashtable rules=NCaseUI.getCompleteDicomRuleSet(props);
			Enumeration EOR=rules.keys();
			
			String tag;
			while(EOR.hasMoreElements()){
				tag=(String)EOR.nextElement();
				props.remove(tag);
			}
			
			SubstitutionRule[] ruleSet=new SubstitutionRule[model.getRowCount()];
			ruleSet=(SubstitutionRule[])model.toArray(ruleSet);
			
			for(int i=0;i<ruleSet.length;i++){
				ruleSet[i].flushRule(props);
			}
		}
		
		public void actionPerformed(ActionEvent ae){
			String command=ae.getActionCommand();
			
			if(command.equals("change")){
				int row=table.getSelectedRow();
				SubstitutionRule rule=table.getRule(row);
				String[] ae_options=owner.getAllNodeNames(props,true,false,false);
				editor=new SubstitutionRuleEditor(owner.parentDialog,this,rule,ae_options);
				editor.setVisible(true);
			} else if (command.equals("add")){
				// With the selection cleared, the later "save" takes the append path.
				table.clearSelection();
				String[] ae_options=owner.getAllNodeNames(props,true,false,false);
				editor=new SubstitutionRuleEditor(owner.parentDialog,this,ae_options);
				editor.setVisible(true);
			} else if (command.equals("remove")){
				int[] rows=table.getSelectedRows();
				if(null!=rows){
					//last row first so earlier row indices stay valid
					for(int i=rows.length-1;i>=0;i--){
						SubstitutionRule rule=table.getRule(rows[i]);
						table.deleteRule(rule);
					}
				}
				
				flush();
			} else if (command.equals("save") ){
				// The new rule is saved when it duplicates nothing in the model, or, when editing,
				// when it equals the rule being edited. Otherwise the user can choose Replace,
				// which deletes the existing equal rule first, or Cancel, which leaves the editor
				// open. An edited rule is reinserted at its old row; a new rule is appended.
				boolean save=false;
				int selectedRow=table.getSelectedRow();
				SubstitutionRule oldRule=model.getRule(selectedRow);
				SubstitutionRule newRule=editor.getRule();
				
				if(null == oldRule){
					if(!model.contains(newRule)){
						save=true;
					}
				} else {
					if( oldRule.equals(newRule) || !model.contains(newRule) ){
						save=true;
					}
				}
				
				if(!save){
					String[] options={"Replace","Cancel"};
					int selection=JOptionPane.showOptionDialog(null,NCaseUI.getTranslation("Another rule already exists with the same details."),"Warning",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[0]);
					
					if(0 != selection) return;
					else {
						save=true;
						model.deleteRule(newRule);
					}
				}
				
				if(save){
					if(selectedRow >= 0){
						model.deleteRule(oldRule);
						model.insertRule(selectedRow,newRule);
					} else {
						table.addRule(newRule);
					}
				}
				editor.setVisible(false);
				editor.dispose();
				editor=null;
				
				table.repaint();
				flush();
			}
		}
	}
	/********************************************************************************/
	private static class TickBoxEditor extends JCheckBox implements TableCellEditor, ActionListener {
		private Vector listeners;
		private int row, col;
		private TableModel model;
		private ServerOptions owner;
		
		public TickBoxEditor(ServerOptions owner, TableModel model){
			super("");
			
			this.owner=owner;
			
			listeners=new Vector();
			row=0;
			col=0;
			this.model=model;
			
			addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent ae){
			if(col==6) {
				model.setValueAt(new Boolean(isSelected()),row,col);
				fireModelUpdate();
			}
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
			if(value instanceof Boolean){
				this.row=row;
				this.col=col;
				setSelected(((Boolean)value).booleanValue());
				
				return this;
			}
			setSelected(false);
			return null;
		}
		
		public void addCellEditorListener(CellEditorListener cel){
			if(!listeners.contains(cel)) listeners.addElement(cel);
		}
		
		public void removeCellEditorListener(CellEditorListener cel){
			listeners.removeElement(cel);
		}
		
		public boolean stopCellEditing(){
			return true;
		}
		
		public void cancelCellEditing(){
		
		}
		
		public boolean shouldSelectCell(EventObject eo){
			return true;
		}
		
		public boolean isCellEditable(EventObject eo){
			return true;
		}
		
		public Object getCellEditorValue(){
			return new Boolean(isSelected());
		}
		
		private void fireModelUpdate(){
			TableModelEvent tme=new TableModelEvent(model);
			TableModelListener listener;
			
			for(int i=0;i<listeners.size();i++){
				listener=(TableModelListener)listeners.elementAt(i);
				listener.tableChanged(tme);
			}
		}
	}
	/********************************************************************************/
	private static class WhenRules extends JDialog {
		private ServerOptions owner;
		
		public WhenRules(ServerOptions owner, String val){
			super(owner.parentDialog,"When Rules...",true);
			this.owner=owner;
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			Rectangle mine=owner.parentDialog.getBounds();
			setBounds(mine.x+(mine.width-256)/2,mine.y+(mine.height-320)/2,256,320);
			setResizable(false);
		}
	}
	/********************************************************************************/
	private static class NotConnectedPane extends JComponent {
		private ServerOptions owner;
		
		public NotConnectedPane(ServerOptions owner){
			this.owner=owner;
		}
		
		public void paint(Graphics gfx){
			Dimension size=getSize();
			gfx.setColor(NCaseUI.getColor("PatientTree.backgroundColor", new Color(0x00e8e8e8)));
			gfx.fillRect(0,0,size.width,size.height);
			final int DIAMETER=size.width<size.height?size.width:size.height;
			gfx.setColor(Color.white);
			gfx.fillOval((size.width-DIAMETER)/2,(size.height-DIAMETER)/2,DIAMETER,DIAMETER);
			gfx.setColor(Color.red);
			final int INNER_DIAMETER=DIAMETER*9/10;
			gfx.fillOval((size.width-INNER_DIAMETER)/2,(size.height-INNER_DIAMETER)/2,INNER_DIAMETER,INNER_DIAMETER);
			gfx.setColor(Color.white);
			gfx.fillRect(size.width/2-80,size.height/2-20,160,40);	
		}
	}
	/********************************************************************************/
	private static class ServerTabPane extends JTabbedPane implements ChangeListener {
		private Hdr serverProps;
		private SecurityPane sp;
		private StoragePane storage;
		private ProxyPane proxies;
		private ForwardingPane forward;
		private SubstitutionPane substitution;
		private ImportPane ip;
		private ServerConnection manager;
		private ServerOptions owner;
		
		public ServerTabPane(ServerOptions owner){
			this.owner=owner;
			
			addTab("Security",new NotConnectedPane(owner));
			addTab("Storage",new NotConnectedPane(owner));
			addTab("Proxies",new NotConnectedPane(owner));
			addTab("Forward",new NotConnectedPane(owner));
			addTab("Tag Substitution",new NotConnectedPane(owner));
			addTab("Import",new NotConnectedPane(owner));
			addTab("Mirror",new NotConnectedPane(owner));
			addTab("Logs",new NotConnectedPane(owner));
			
			addChangeListener(this);
		}
		
		/**
		 * Looks for the first reply item with a value for [0x0009][0x1000] and parses that value
		 * as properties text into the Hdr. An empty reply, as from the "Admin Unsupported" path,
		 * leaves the placeholders.
		 */
		public void setConnection(Vector results){
			boolean hasHdr=false;
			serverProps=null;
			String uid="";
			MessageItem header;
			
			if(results==null) return;
			
			for(int i=0;i<results.size();i++){
				header=(MessageItem)results.elementAt(i);
				
				uid=header.getString("[0x0009][0x1000]");
				if(uid!=null){
					hasHdr=true;
					break;
				}
			}
			
			if(hasHdr){
				setProps(uid);
			}
			
			// setProps always creates an Hdr once a value is found, so the editors are built even
			// when parsing fails partway.
			if(serverProps!=null){
				sp=new SecurityPane(owner, serverProps);
				setComponentAt(0,sp);
				
				storage=new StoragePane(owner, serverProps);
				setComponentAt(1,storage);
				
				proxies=new ProxyPane(owner, serverProps);
				setComponentAt(2,proxies);
				
				forward=new ForwardingPane(owner, serverProps);
				// The security pane tells the forwarding pane about AE changes so its lists are
				// rebuilt.
				sp.addAEChangeListener((ActionListener)forward);
				setComponentAt(3,forward);
				
				substitution=new SubstitutionPane(owner, serverProps);
				setComponentAt(4,substitution);
				
				ip=new ImportPane(owner, serverProps);
				setComponentAt(5,ip);
				
				// The Mirror and Logs tabs get empty panels and are disabled.
				setComponentAt(6,new JPanel());
				setEnabledAt(6,false);
				
				setComponentAt(7,new JPanel());
				setEnabledAt(7,false);
			}
		}
		
		public void setConnectionManager(ServerConnection sc){
			manager=sc;
		}
		
		/**
		 * Clearing serverProps turns stateChanged and flush into no-ops until the next successful
		 * connect.
		 */
		public void closeConnection(){
			serverProps=null;
			for(int i=0;i<getTabCount();i++) {
				setComponentAt(i,new NotConnectedPane(owner));
				setEnabledAt(i,true);
			}
		}
		
		/**
		 * A tab switch stores only the security and storage edits into the Hdr; nothing is sent to
		 * the server here.
		 */
		public void stateChanged(ChangeEvent ce){
			if(serverProps!=null && manager!=null){
				sp.flush();
				storage.flush();
				return;
			}
		}
		
		/**
		 * Runs every editor's flush in order, then sends the whole Hdr through the connection
		 * manager.
		 */
		public void flush(){
			if(serverProps==null || manager==null) return;
			
			sp.flush();
			proxies.flush();
			storage.flush();
			forward.flush();
			substitution.flush();
			ip.flush();
			manager.sendUpdatedProps(serverProps);
		}
		
		/**
		 * The value's bytes are read by Properties.load. A parse error is traced at level 2 and
		 * leaves whatever was copied before it.
		 */
		private void setProps(String val){
			serverProps=new Hdr();
			
			try{
				Properties props=new Properties();
				MemoryInputStream mis=new MemoryInputStream(val.getBytes());
				props.load(mis);
				serverProps.copy(props);
				mis.close();
			}catch(Exception e){
				NCaseUI.trace("ServerOptions","ServerTabPane.setProps>>"+e, 2);
			}
		}
	}
	/********************************************************************************/
	private static class ServerConnection extends JPanel implements ActionListener, ItemListener, DocumentListener {
		private StartButton sb;
		private PingButton pb;
		private ConnectButton cb;
		private JTextField port, serverAE, localAE, login;
		private JComboBox server;
		private JPasswordField pw;
		private JLabel serverLabel, portLabel, serverAELabel, localAELabel, loginLabel, pwLabel;
		private ServerTabPane stp;
		private StatusArea status;
		private String currentServer;
		private boolean isPinged;
		private Vector results;
		private ServerOptions owner;
		
		public ServerConnection(ServerOptions owner){
			this.owner=owner;
			
			// Holds the combo label until setServer resolves it to "localhost" or to the remote
			// host name used for sockets.
			currentServer="Local Server";
			setLayout(null);
			setBackground(NCaseUI.getColor("PatientTree.backgroundColor", new Color(0x00e8e8e8)));
			setForeground(Color.black);
			
			setBorder(BorderFactory.createLineBorder(Color.white));
			sb=new StartButton(owner);
			sb.setBounds(8,6+8,48,48);
			sb.addActionListener(this);
			add(sb);
			
			serverLabel=new JLabel("Server:");
			serverLabel.setBounds(68,8,110,20);
			add(serverLabel);
			
			portLabel=new JLabel("Port:");
			portLabel.setBounds(68+110+8,8,40,20);
			add(portLabel);
			
			serverAELabel=new JLabel("Server AE:");
			serverAELabel.setBounds(68+110+8+40+8,8,75,20);
			add(serverAELabel);
			
			localAELabel=new JLabel("Local AE:");
			localAELabel.setBounds(68+110+8+40+8+75+8,8,75,20);
			add(localAELabel);
			
			server=new JComboBox(listAllDicomServers());
			server.setEditable(true);
			server.setBounds(68,28,110,20);
			add(server);
			server.addItemListener(this);
			// Typing in the editable server combo is tracked through its editor document, which
			// isServerDocument recognizes.
			Component c=server.getEditor().getEditorComponent();
			if(c instanceof JTextField) {
				JTextField jtf=(JTextField)c;
				jtf.getDocument().addDocumentListener(this);
			}
			
			port=new JTextField(NCaseUI.getString("DicomService.port","104"));
			port.getDocument().addDocumentListener(this);
			port.setBounds(68+110+8,28,40,20);
			add(port);
			
			serverAE=new JTextField("PJ_SCP");
			serverAE.getDocument().addDocumentListener(this);
			serverAE.setBounds(68+110+8+40+8,28,75,20);
			add(serverAE);
			
			localAE=new JTextField("PJ_ADMIN");
			localAE.getDocument().addDocumentListener(this);
			localAE.setBounds(68+110+8+40+8+75+8,28,75,20);
			add(localAE);
			
			pb=new PingButton(owner);
			pb.setBounds(402,6+8,48,48);
			pb.addActionListener(this);
			add(pb);
			
			loginLabel=new JLabel("Account:");
			loginLabel.setBounds(21+8,72+8,67,20);
			loginLabel.setEnabled(false);
			add(loginLabel);
			
			login=new JTextField("admin");
			login.setBounds(80,72+8,100,20);
			login.setEnabled(false);
			add(login);
			
			pwLabel=new JLabel("Password:");
			pwLabel.setBounds(8+8,72+8+24,80,20);
			pwLabel.setEnabled(false);
			add(pwLabel);
			
			pw=new JPasswordField("CHANGE_ME");
			pw.setBounds(80,72+8+24,100,20);
			pw.setEnabled(false);
			add(pw);
			
			cb=new ConnectButton(owner);
			cb.setBounds(192+8,68+8,48,48);
			cb.addActionListener(this);
			cb.setEnabled(false);
			add(cb);
			
			status=new StatusArea(owner);
			status.setBounds(270,72+8,184,40);
			add(status);
			
			// Runs after every field exists because setServer writes to them; stp is still null
			// here, so no tabs are closed.
			setServer(currentServer);
		}
		
		public void setServerConfigRenderer(ServerTabPane stp){
			this.stp=stp;
		}
		
		/**
		 * Paints the background and the rounded frame behind the status log, then the children,
		 * then the connector lines, which are solid when pinged and grey and dashed otherwise.
		 */
		public void paint(Graphics gfx){
			Dimension dim=getSize();
			gfx.setColor(getBackground());
			gfx.fillRect(0,0,dim.width,dim.height);
			gfx.setColor(Color.white);
			gfx.fillRoundRect(262,72+4,200,48,15,15);
			gfx.setColor(Color.lightGray);
			gfx.fillRoundRect(262,72+4,199,47,15,15);
			gfx.setColor(Color.white);
			gfx.fillRoundRect(263,72+4+1,198,46,15,15);
			
			paintChildren(gfx);
			
			gfx.setColor(getForeground());
			gfx.setFont(getFont());
			
			final int ROW1=44;
			gfx.drawString(":",68+110+1,ROW1);
			if(serverAE.isVisible()) gfx.drawString("/",68+110+8+40+1,ROW1);
			if(localAE.isVisible()) gfx.drawString("/",68+110+8+40+8+75+2,ROW1);
			if(sb.isVisible()) gfx.drawLine(48+8,38,56+10,38);
			if(localAE.isVisible()) gfx.drawLine(386+8,38,394+8,38);
			else {
				gfx.setColor(Color.lightGray);
				gfx.drawLine(228,38,394+8,38);
			}
			
			final int LHS=8;
			final int TOP=64;
			final int SIDE=452;
			if(isPinged) {
				gfx.drawLine(442+8,38,452+8,38);
				gfx.drawLine(452+8,38,452+8,64);//TOP
				gfx.drawLine(LHS,64,452+8,64);//TOP horiz
				gfx.drawLine(LHS,64,LHS,101);
				gfx.drawLine(LHS,101,18,101);
				gfx.drawLine(176+8,101,196+8,101);
				gfx.drawLine(216+8,124,216+8,134);
			} else {
				gfx.setColor(Color.lightGray);
				gfx.drawLine(442+8,38,452+8,38);
				gfx.drawLine(452+8,38,452+8,48);
				gfx.drawLine(452+8,58,452+8,64);
				
				gfx.drawLine(LHS,TOP,LHS,TOP+10);
				gfx.drawLine(LHS,TOP+20,LHS,TOP+30);
				gfx.drawLine(LHS,101,18,101);
				gfx.drawLine(180+8,101,190+8,101);
				gfx.drawLine(216+8,124,216+8,134);
			
				//dashed line
				final int NUM_SEG=22;
				double tmLen=SIDE/(NUM_SEG*2.0);
				for(int i=0;i<NUM_SEG;i++){
					gfx.drawLine(LHS+(int)(i*2.0*tmLen),TOP,LHS+(int)(i*2.0*tmLen)+(int)tmLen,TOP);
				}
				gfx.drawLine(SIDE+5,TOP,SIDE+8,TOP);
			}
		}
		
		public void sendUpdatedProps(Hdr newProps){
			sendConfig(newProps);
		}
		
		public void actionPerformed(ActionEvent ae){
			String cmd=ae.getActionCommand();
			
			// Every command closes the tab pane first; the editors come back only through a new
			// connect.
			if(stp!=null) stp.closeConnection();//only reconnect will open ServerTabPane again
			
			// Start launches a DicomServer on the configured port (default 104) and re-reads the
			// local server state. Stop closes the running service on that port. Restart only
			// clears the ping, and Connect hands the login reply to the tab pane.
			if("ping".equals(cmd)){
				//ping then display config options according to server state
				boolean ok=pingsOK();
				setPinged(ok);
			} else if("start".equals(cmd)){
				try{
					new DicomServer(NCaseUI.getInteger("DicomService.port",104),false).start();
				}catch(Exception e){
					status.text.append("==>Start Failed: "+e+"\n");
				}
				setServer("Local Server");
			} else if("restart".equals(cmd)){
				setPinged(false);
				  
			} else if("stop".equals(cmd)){
				setPinged(false);
				Object service=NCaseUI.getService(NCaseUI.getInteger("DicomService.port",104));
				if(service instanceof DicomServer) ((DicomServer)service).close();
				setServer("Local Server");
			} else if("connect".equals(cmd)){
				if(stp!=null && loginOK()){
					stp.setConnection(results);
				}
			}
		}
		
		/**
		 * A change fires deselection and then selection events, so setServer ends on the newly
		 * chosen item.
		 */
		public void itemStateChanged(ItemEvent ie){
			setServer(ie.getItem().toString());
		}
		
		/**
		 * Edits to the server editor may switch servers, while edits to the port or AE fields
		 * cancel an earlier ping.
		 */
		public void changedUpdate(DocumentEvent e) {
			validatePingedServer(isServerDocument(e.getDocument()));
		}
		
		public void insertUpdate(DocumentEvent e) {
			validatePingedServer(isServerDocument(e.getDocument()));
		}
		
		public void removeUpdate(DocumentEvent e) {
			validatePingedServer(isServerDocument(e.getDocument()));
		}
		
		/**
		 * Any failure to reach the combo's editor document counts as "not the server field".
		 */
		private boolean isServerDocument(Document doc){
			try{
				return doc==((JTextField)server.getEditor().getEditorComponent()).getDocument();
			} catch(Exception e){
				return false;
			}
		}
		
		/**
		 * Opens a socket to the current host and port, asks for an association, sends a ping and
		 * reads one reply, then releases. Each step is logged, and the status area is painted at
		 * once so the text shows before the blocking network calls. A true result from associate
		 * is treated as a refusal, and close failures, including a manager that was never created,
		 * are ignored.
		 */
		private boolean pingsOK(){
			Socket s=null;
			status.text.append("Ping "+currentServer+"\n");
			status.text.append("On port "+port.getText()+"....\n");
			Dimension dim=status.getSize();
			status.paintImmediately(0,0,dim.width,dim.height);
			
			try{
				s=new Socket(currentServer,Integer.parseInt(port.getText()));
			}catch(Exception e){
				status.text.append("==>Connect Failed"+"\n");
				return false;
			}
			
			DicomServiceManager dsm=null;
			try{
				dsm=new DicomServiceManager(s,false);
				DicomPDU associateRequestPDU=new DicomPDU(1,localAE.getText(),serverAE.getText());
				associateRequestPDU.setAbstractSyntax("1.2.840.10008.1.1");//Verification SOP
				
				if(dsm.associate(associateRequestPDU)){
					status.text.append("==>Association Refused"+"\n");
					try{
						dsm.close();
					}catch(Exception x){};
					return false;
				}
				
				dsm.ping();
				dsm.readServiceObject();//C-ECHO response
				
				dsm.release();
				try{
					dsm.close();
				}catch(Exception x){}
			} catch(Exception e){
				status.text.append("==>Association Failed"+"\n");
				try{
					dsm.close();
				}catch(Exception x){};
				return false;
			}
			
			status.text.append("==>OK\n");
			return true;
		}
		
		/**
		 * Associates with the admin abstract syntax and checks the provider name. It must start
		 * with "DEX" and its numeric suffix must be at least 422: "DEX430" passes, "DEX4" is
		 * reported as unsupported, and a non-numeric suffix ends as "Association Failed". An
		 * unsupported server still returns true with empty results, so Connect leaves the
		 * placeholders in place.
		 */
		private boolean loginOK(){
			Socket s=null;
			status.text.append("Login "+currentServer+"\n");
			status.text.append("On port "+port.getText()+"....\n");
			Dimension dim=status.getSize();
			status.paintImmediately(0,0,dim.width,dim.height);
			results=null;
			
			try{
				s=new Socket(currentServer,Integer.parseInt(port.getText()));
			}catch(Exception e){
				status.text.append("==>Connect Failed\n");
				return false;
			}
			
			DicomServiceManager dsm=null;
			try{
				dsm=new DicomServiceManager(s,false);
				DicomPDU associateRequestPDU=new DicomPDU(1,localAE.getText(),serverAE.getText());
				associateRequestPDU.setAbstractSyntax("1.2.826.0.1.3680043.2.526.5.1.4.1");//admin service
				
				if(dsm.associate(associateRequestPDU)){
					status.text.append("==>Association Refused\n");
					try{
						dsm.close();
					}catch(Exception x){};
					return false;
				}
				String user=dsm.getServiceProvider();
				status.text.append("==>Associated:"+user+"\n");
				
				if(!user.startsWith("DEX") || Integer.parseInt(user.substring(3))<422) {
					status.text.append("==>Admin Unsupported\n");
					results=new Vector();
					
					dsm.release();
					try{
						dsm.close();
					}catch(Exception x){};
					return true;
				}
				
				status.text.append("Reading Server Config...\n");
				// Sends the account and password and keeps the reply; ServerTabPane.setConnection
				// looks for the configuration in it.
				dsm.queryConfig(login.getText(),pw.getPassword());
				
				results=dsm.readServiceObject();
				
				dsm.release();
				try{
					dsm.close();
				}catch(Exception x){};
			} catch(Exception e){
				status.text.append("==>Association Failed\n");
				try{
					dsm.close();
				}catch(Exception x){};
				return false;
			}
			
			status.text.append("==>OK\n");
			return true;
		}
		
		/**
		 * Works like loginOK but needs a provider suffix of at least 430 and sends the whole Hdr.
		 * The server's reply is read and not kept, and results is reset to empty at the start.
		 */
		private boolean sendConfig(Hdr config){
			results=new Vector();
			Socket s=null;
			status.text.append("Update Server...\n");
			
			try{
				s=new Socket(currentServer,Integer.parseInt(port.getText()));
			}catch(Exception e){
				status.text.append("==>Connect Failed\n");
				return false;
			}
			
			DicomServiceManager dsm=null;
			try{
				dsm=new DicomServiceManager(s,false);
				DicomPDU associateRequestPDU=new DicomPDU(1,localAE.getText(),serverAE.getText());
				associateRequestPDU.setAbstractSyntax("1.2.826.0.1.3680043.2.526.5.1.4.1");//admin service
				
				if(dsm.associate(associateRequestPDU)){
					status.text.append("==>Association Refused\n");
					try{
						dsm.close();
					}catch(Exception x){};
					return false;
				}
				String user=dsm.getServiceProvider();
				status.text.append("==>Associated:"+user+"\n");
				
				if(!user.startsWith("DEX") || Integer.parseInt(user.substring(3))<430) {
					status.text.append("==>REConfig Unsupported\n");
					
					dsm.release();
					try{
						dsm.close();
					}catch(Exception x){};
					return false;
				}
				
				status.text.append("==>Sending Server Config\n");
				dsm.sendConfig(login.getText(),pw.getPassword(),config);
				
				dsm.readServiceObject();
				
				dsm.release();
				try{
					dsm.close();
				}catch(Exception x){};
			} catch(Exception e){
				status.text.append("==>Association Failed\n");
				try{
					dsm.close();
				}catch(Exception x){};
				return false;
			}
			status.text.append("==>Server Reconfigured\n");
			return true;
		}
		
		/**
		 * Connect and the account fields are enabled and disabled together with the ping state,
		 * and the repaint redraws the connector lines.
		 */
		private void setPinged(boolean ok){
			isPinged=ok;
			cb.setEnabled(isPinged);
			pw.setEnabled(isPinged);
			pwLabel.setEnabled(isPinged);
			login.setEnabled(isPinged);
			loginLabel.setEnabled(isPinged);
			repaint();
		}
		
		/**
		 * Typing a different server name switches servers, which resets everything. Any other edit
		 * to a pinged connection closes the tabs and clears the ping, so the server must be pinged
		 * again.
		 */
		private void validatePingedServer(boolean updateRequest){
			if(updateRequest) {
				String server_=server.getEditor().getItem().toString();
				
				if(!server_.equals(currentServer)){//if server is changed
					setServer(server_);
					return;
				}
			}
			
			if(!isPinged) return;
		
			if(stp!=null) {
				stp.closeConnection();
			}
			
			setPinged(false);
		}
		
		/**
		 * Counts entries of type "dicom" or "dicom_s" (without regard to case) to size the array,
		 * then fills it after a leading "Local Server".
		 */
		private String[] listAllDicomServers(){
			Vector v=NCaseUI.getDataSources();
			
			//find out how many dicom servers		
			int count=0;
			for(int i=0;i<v.size();i++){
				String type=((DataSource)v.elementAt(i)).type;
				
				if(!"dicom".equalsIgnoreCase(type) && 
					!"dicom_s".equalsIgnoreCase(type)) continue;
				
				count++;
			}
			
			String[] servers=new String[count+1];
			
			int index=0;
			servers[index++]="Local Server";
			
			for(int i=0;i<v.size();i++){
				String type=((DataSource)v.elementAt(i)).type;
				
				if(!"dicom".equalsIgnoreCase(type) && 
					!"dicom_s".equalsIgnoreCase(type)) continue;
				
				servers[index++]=((DataSource)v.elementAt(i)).name;
			}
			
			return servers;
		}
		
		private void setServer(String destserver){//display server details
			if(stp!=null) stp.closeConnection();//is now no longer connected
			setPinged(false);
			
			currentServer=destserver;
			
			if(!"Local Server".equals(currentServer)){
				sb.setVisible(false);//Cannot start Remote Server
				
				Vector v=NCaseUI.getDataSources();
				DataSource ds;
				boolean foundServer=false;
				String url, serverTitle, localTitle;
				int index, index2, index3;
				for(int i=0;i<v.size();i++){
					String type=((DataSource)v.elementAt(i)).type;
					
					if(!"dicom".equalsIgnoreCase(type) && 
							!"dicom_s".equalsIgnoreCase(type)) continue;
					
					String remoteServer=((DataSource)v.elementAt(i)).name;
					if(currentServer.equals((remoteServer))) {
						try{
							ds=(DataSource)v.elementAt(i);
							url=ds.queryString;//dicom://host:port/serverAE/localAE
							index=url.indexOf("//");//skip type://
							index2=url.indexOf(":",index);
							// The colon search starts at the double slash, so the scheme's colon
							// is passed over.
							if(index2>0){
								currentServer=url.substring(index+2,index2);
								this.port.setText(url.substring(index2+1,url.indexOf("/",index2)));
							} else {
								currentServer=url.substring(index+2,url.indexOf("/",index+2));//skip host
								this.port.setText("104");
							}
							// This finds the first slash after the host and any port, so it works
							// whether or not a port was given.
							index2=url.indexOf("/",index+2);//end of host and port
							index3=url.indexOf("/",index2+1);
							serverTitle=url.substring(index2+1,index3);
							localTitle=url.substring(index3+1);
							this.serverAE.setText(serverTitle);
							this.localAE.setText(localTitle);
							foundServer=true;
						} catch(Exception e){
							
						}
						break;
					}
				}
				
				// A name with no matching data source is used as a typed host name. An empty name
				// disables Ping and hides the AE fields; otherwise blank port and AE fields get
				// defaults.
				if(!foundServer){
					if(currentServer.length()<1) {
						pb.setEnabled(false);
						setAEsVisible(false);
						return;
					}
					
					if(this.port.getText().length()<1) this.port.setText("104");//default
					if(this.serverAE.getText().length()<1) this.serverAE.setText("AET");
					if(this.localAE.getText().length()<1) this.localAE.setText("PJ_SCU");
				}
				
				setAEsVisible(true);
			} else {
				currentServer="localhost";
				int[] services=NCaseUI.listServices();
				// With no local service running, the strip switches to start mode and Ping stays
				// disabled.
				if(services.length==0) {//Server NOT running
					setNoLocalServer();
					return;
				}
				
				if(services.length>1){
					NCaseUI.trace("ServerOptions","setServer found "+services.length+" Servers - default to Server[0]",3);
				}
				port.setText(""+services[0]);
				
				serverAE.setText(NCaseUI.getString("dicomcache.ae","PJ_SCP"));
				localAE.setText("PJ_ADMIN");
				
				setAEsVisible(true);
				
				sb.setVisible(true);//Enables SB to Stop Server
				sb.setIcon(NCaseUI.getIcon("stop.gif"));
				sb.setRolloverIcon(NCaseUI.getIcon("stopro.gif"));
				sb.setActionCommand("stop");
			}
				
			pb.setEnabled(true);
		}
		
		/**
		 * Shows the button as a start button; its action command is matched in actionPerformed.
		 */
		private void setNoLocalServer(){
			pb.setEnabled(false);
			sb.setVisible(true);//Enables SB to Start Server
			sb.setIcon(NCaseUI.getIcon("start.gif"));
			sb.setRolloverIcon(NCaseUI.getIcon("startro.gif"));
			sb.setActionCommand("start");
			
			setAEsVisible(false);
		}
		
		private void setAEsVisible(boolean vis){
			serverAELabel.setVisible(vis);
			localAELabel.setVisible(vis);
			serverAE.setVisible(vis);
			localAE.setVisible(vis);
		}
	}
	/********************************************************************************/
	private static class PingButton extends JButton {
		private ServerOptions owner;
		
		public PingButton(ServerOptions owner){
			super(NCaseUI.getIcon("ping.gif"));
			this.owner=owner;
			setRolloverIcon(NCaseUI.getIcon("pingro.gif"));
			setRolloverEnabled(true);
			setBorder(null);
			setBorderPainted(false);
			setFocusPainted(false);
			setOpaque(false);
			setActionCommand("ping");	
		}
	}
	/********************************************************************************/
	private static class EnabledEditor extends JPanel implements TableCellEditor, TableCellRenderer, ActionListener {
		private Vector listeners;
		private JCheckBox cb;
		private JTable table;
		private int row;
		private int column;
		private ServerOptions owner;
		
		public EnabledEditor(ServerOptions owner,boolean selected){
			this.owner=owner;
			listeners=new Vector();
			setLayout(null);
			setBackground(Color.white);
			cb=new JCheckBox();
			cb.setBackground(Color.white);
			cb.setSelected(selected);
			cb.setActionCommand("perms");
			cb.addActionListener(this);
			
			add(cb);
		}
		
		public void doLayout(){
			Dimension dim=getSize();
			Dimension size=cb.getPreferredSize();
			cb.setBounds((dim.width-size.width)/2,(dim.height-size.height)/2,size.width,size.height);
		}
		
		public void addActionListener(ActionListener al){
			cb.addActionListener(al);
		}
		
		public boolean getSelected(){
			return cb.isSelected();
		}
		
		/**
		 * The table is known only after getTableCellEditorComponent; an exception from a click
		 * before that is ignored.
		 */
		public void actionPerformed(ActionEvent ae){
			try{
				table.getModel().setValueAt(new Boolean(getSelected()),row,column);
			}catch(Exception e){
			
			}
		}
		
		public void addCellEditorListener(CellEditorListener cel){
			if(!listeners.contains(cel)){
				listeners.addElement(cel);
			}
		}
		
		public void removeCellEditorListener(CellEditorListener cel){
			listeners.removeElement(cel);
		}
		
		public void cancelCellEditing(){
			fireEditingStopped();
		}
		
		public boolean stopCellEditing(){
			fireEditingStopped();
			return true;
		}
		
		/**
		 * Returns text rather than a Boolean; the models here parse values through toString.
		 */
		public Object getCellEditorValue(){
			return ""+cb.isSelected();
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
			cb.setSelected(("true").equals(value.toString()));
			this.table=table;
			this.row=row;
			this.column=column;
			return this;
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasRowFocus, int row, int column) {
			cb.setSelected(("true").equals(value.toString()));
			return this;
		}
	
		public boolean isCellEditable(EventObject eo){
			return true;
		}
		
		public boolean shouldSelectCell(EventObject eo){
			return true;
		}
		
		private void fireEditingStopped(){
			for(int i=0;i<listeners.size();i++){
				CellEditorListener cel=(CellEditorListener)listeners.elementAt(i);
				cel.editingStopped(new ChangeEvent(this));
			}
		}
	}
	/********************************************************************************/
	private static class StartButton extends JButton {
		private ServerOptions owner;
		
		public StartButton(ServerOptions owner){
			super(NCaseUI.getIcon("start.gif"));
			this.owner=owner;
			setRolloverIcon(NCaseUI.getIcon("startro.gif"));
			setRolloverEnabled(true);
			setBorder(null);
			setBorderPainted(false);
			setFocusPainted(false);
			setOpaque(false);
			setActionCommand("start");	
		}
	}
	/********************************************************************************/
	private static class ConnectButton extends JButton {
		private ServerOptions owner;
		
		public ConnectButton(ServerOptions owner){
			super(NCaseUI.getIcon("logon.gif"));
			this.owner=owner;
			setRolloverIcon(NCaseUI.getIcon("logonro.gif"));
			setRolloverEnabled(true);
			setBorder(null);
			setBorderPainted(false);
			setFocusPainted(false);
			setOpaque(false);
			setActionCommand("connect");	
		}
	}
	/********************************************************************************/
	private static class StatusArea extends JScrollPane {
		public JTextArea text;
		private ServerOptions owner;
		
		public StatusArea(ServerOptions owner){
			this.owner=owner;
			setBorder(null);
			setBackground(Color.white);
			text=new JTextArea();
			text.setBorder(null);
			text.setBackground(Color.white);
			setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
			setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
			setViewportView(text);
		}
	}
	/********************************************************************************/
	private class SecurityTableModel implements TableModel {
		private Hdr props;
		private Vector listeners=new Vector();
		private Vector knownNodes;
		private String[] columns={"AE Title","IP Address","Port","Q","R","S", "Max Results"};
		private String[] title, ip, port;
		private boolean[] allowQuery, allowRetrieve, allowStore;
		private int[] maxQueryResults;
		
		public SecurityTableModel(Hdr props){
			this.props=props;
			// The rows include the built-in and forwarding-derived titles, which are written out
			// as dicomnode entries on the first change.
			knownNodes=getAllKnownNodes(props);
			initTableData();
		}
		
		public void addTableModelListener(TableModelListener tl){
			if(!listeners.contains(tl)){
				listeners.addElement(tl);
			}
		}
		
		public void removeTableModelListener(TableModelListener tl){
			listeners.removeElement(tl);
		}
		
		public Class getColumnClass(int columnIndex){
			try{
				return Class.forName("java.lang.String");
			}catch(Exception e){
				return null;
			}
		}
		
		public int getColumnCount(){
			return columns.length;
		}
		
		public String getColumnName(int columnIndex){
			try{
				return columns[columnIndex];
			}catch(Exception e){
				return "Column "+columnIndex;
			}
		}
		
		public int getRowCount(){
			return knownNodes.size();
		}
		
		private void initTableData(){ 
			title=new String[knownNodes.size()];
			port=new String[knownNodes.size()];
			ip=new String[knownNodes.size()];
			allowQuery=new boolean[knownNodes.size()];
			allowRetrieve=new boolean[knownNodes.size()];
			allowStore=new boolean[knownNodes.size()];
			maxQueryResults=new int[knownNodes.size()];
			for(int i=0;i<knownNodes.size();i++){
				String trec=(String)knownNodes.elementAt(i);
				int index=trec.indexOf("=");
				String c=trec.substring(0,index);
				String info=trec.substring(index+1);
				
				StringTokenizer st=new StringTokenizer(info,"/");
				title[i]=c;
				
				String priv;
				try{
					ip[i]=st.nextToken();
				}catch(Exception e){
					ip[i]="*";
				}
				try{
					port[i]=st.nextToken();
				}catch(Exception e){
					port[i]="*";
				}
				try{
					priv=st.nextToken();
				}catch(Exception e){
					priv="";
				}
				
				if(priv.indexOf("Q")>=0) allowQuery[i]=true;
				else allowQuery[i]=false;
				if(priv.indexOf("R")>=0) allowRetrieve[i]=true;
				else allowRetrieve[i]=false;
				if(priv.indexOf("S")>=0) allowStore[i]=true;
				else allowStore[i]=false;
				
				maxQueryResults[i]=0;
				
				try{
					String max=st.nextToken();
					maxQueryResults[i]=Integer.parseInt(max);
				}catch(Exception e){
					//use no limit => 0
					
				}
			}
		}
		
		/**
		 * The Q, R and S columns are returned as "true"/"false" strings, to match the String
		 * column class, and a maximum of 0 or less shows as "Unlimited".
		 */
		public Object getValueAt(int rowIndex, int colIndex){
			try{
				String nodestr=(String)knownNodes.elementAt(rowIndex);
				if(colIndex==0){
					try{
						return title[rowIndex];
					}catch(Exception e){
						return "null";
					}
				}
			
				if(colIndex==1){
					try{
						return ip[rowIndex];
					}catch(Exception e){
						return "null";
					}
				}
			
				if(colIndex==2){
					try{
						return port[rowIndex];
					}catch(Exception e){
						return "104";
					}
				}
				
				if(colIndex==3){
					try{
						return ""+allowQuery[rowIndex];
					}catch(Exception e){
						return "false";
					}
				}
				
				if(colIndex==4){
					try{
						return ""+allowRetrieve[rowIndex];
					}catch(Exception e){
						return "false";
					}
				}
				
				if(colIndex==5){
					try{
						return ""+allowStore[rowIndex];
					}catch(Exception e){
						return "false";
					}
				}
				
				if(colIndex==6){
					try{
						if(maxQueryResults[rowIndex]<=0) return "Unlimited";
						return ""+maxQueryResults[rowIndex];
					}catch(Exception e){
						return "Unlimited";
					}
				}
				
				return "null";
			}catch(Exception e){
				return "null";
			}
		}
		
		public void setValueAt(Object aValue, int rowIndex, int colIndex){
			if(colIndex==0){
				try{
					title[rowIndex]=aValue.toString();
				}catch(Exception e){
				
				}
			}
			
			if(colIndex==1){
				try{
					ip[rowIndex]=aValue.toString();
				}catch(Exception e){
				
				}
			}
			
			if(colIndex==2){
				try{
					port[rowIndex]=aValue.toString();
				}catch(Exception e){
				
				}
			}
			
			if(colIndex==3){
				try{
					allowQuery[rowIndex]=(new Boolean(aValue.toString())).booleanValue();
				}catch(Exception e){
				
				}
			}
			
			if(colIndex==4){
				try{
					allowRetrieve[rowIndex]=(new Boolean(aValue.toString())).booleanValue();
				}catch(Exception e){
				
				}
			}
			
			if(colIndex==5){
				try{
					allowStore[rowIndex]=(new Boolean(aValue.toString())).booleanValue();
				}catch(Exception e){
				
				}
			}
			
			if(colIndex==6){
				try{
					if(aValue.toString().startsWith("U")) maxQueryResults[rowIndex]=0;
					else maxQueryResults[rowIndex]=Integer.parseInt(aValue.toString());
				}catch(Exception e){
					
				}
			}
			
			try{
				String privs="";
				if(allowQuery[rowIndex]) privs+="Q";
				if(allowRetrieve[rowIndex]) privs+="R";
				if(allowStore[rowIndex]) privs+="S";
				
				knownNodes.setElementAt(title[rowIndex]+"="+ip[rowIndex]+"/"+port[rowIndex]+"/"+
				 privs+"/"+maxQueryResults[rowIndex],rowIndex);
			}catch(Exception e){
			
			}
			
			fireModelUpdated();
		}
		
		/**
		 * Rows whose AE appears in a forwarding rule cannot be edited; the rules are parsed again
		 * on each call.
		 */
		public boolean isCellEditable(int rowIndex, int colIndex){
			Object source=getValueAt(rowIndex,0);
			String AE=source.toString();
			if(isForwardRuleAE(props,AE)) return false;
			return true;
		}
		
		/**
		 * Scans from the end so each removal leaves the indices still to be checked unchanged,
		 * then rebuilds the arrays from knownNodes.
		 */
		public synchronized void deleteRows(int[] rows){
			for(int i=knownNodes.size()-1;i>=0;i--){
				for(int j=0;j<rows.length;j++){
					if(rows[j]==i){
						knownNodes.removeElementAt(i);
						break;
					}
				}
			}
			
			initTableData();//update local tables
			fireModelUpdated();
		}
		
		/**
		 * Grows every array by one and appends a matching string, so both views keep the same row
		 * count. The defaults are localhost, port 104, QRS and unlimited, and the title comes from
		 * the shared static counter.
		 */
		public synchronized void addNewRow(){
			String newTitle="AE_TITLE_"+ServerOptions.nextNodeNum++;//find next node number
			String[] newTitleArray=new String[title.length+1];
			System.arraycopy(title,0,newTitleArray,0,title.length);
			newTitleArray[title.length]=newTitle;
			title=newTitleArray;
			
			String[] newPortArray=new String[port.length+1];
			System.arraycopy(port,0,newPortArray,0,port.length);
			newPortArray[port.length]="104";
			port=newPortArray;
			
			String[] newIpArray=new String[ip.length+1];
			System.arraycopy(ip,0,newIpArray,0,ip.length);
			newIpArray[ip.length]="localhost";
			ip=newIpArray;
			
			boolean[] allowQ=new boolean[allowQuery.length+1];System.arraycopy(allowQuery,0,allowQ,0,allowQuery.length);
			allowQ[allowQuery.length]=true;
			allowQuery=allowQ;
			
			boolean[] allowR=new boolean[allowRetrieve.length+1];System.arraycopy(allowRetrieve,0,allowR,0,allowRetrieve.length);
			allowR[allowRetrieve.length]=true;
			allowRetrieve=allowR;
			
			boolean[] allowS=new boolean[allowStore.length+1];System.arraycopy(allowStore,0,allowS,0,allowStore.length);
			allowS[allowStore.length]=true;
			allowStore=allowS;
			
			int[] maxResults=new int[maxQueryResults.length+1];
			System.arraycopy(maxQueryResults,0,maxResults,0,maxQueryResults.length);
			maxResults[maxQueryResults.length]=0;
			maxQueryResults=maxResults;
			
			knownNodes.addElement(newTitle+"=localhost/104/QRS/0");
			fireModelUpdated();
		}
		
		private void fireModelUpdated(){
			String nodestr;
			for(int i=0;i<knownNodes.size();i++){
				nodestr=(String)knownNodes.elementAt(i);
				props.putString("dicomnode",i,nodestr.replace('=','/'));
			}
			
			for(int i=knownNodes.size();props.getString("dicomnode",i)!=null;i++){
				props.remove("dicomnode["+i+"]");
			}
			TableModelEvent tme=new TableModelEvent(this);
			for(int i=0;i<listeners.size();i++){
				((TableModelListener)listeners.elementAt(i)).tableChanged(tme);
			}
		}
	}
	/********************************************************************************/
	private static class SecurityPane extends JPanel implements ActionListener, ListSelectionListener, TableModelListener, FocusListener {
		private Hdr props;
		private SecurityTableModel securityModel;
		private JCheckBox promiscuous;
		private JTable table;
		private JButton remove;
		private ActionListener aeChangeListener;
		private JLabel forwarded;
		private Font bold, plain;
		private EnabledEditor ed;
		private ServerOptions owner;
		
		public SecurityPane(ServerOptions owner, Hdr props){
			this.owner=owner;
			this.props=props;
			setLayout(null);
			addFocusListener(this);
			
			bold=new Font("ariel",Font.BOLD,14);
			plain=new Font("ariel",Font.PLAIN,12);
			
			promiscuous=new JCheckBox("Allow all Connections");
			promiscuous.setBounds(16,16,192,20);
			promiscuous.addActionListener(this);
			promiscuous.setSelected(props.getBoolean("DicomService.promiscuous",true));
			add(promiscuous);
			
			table=new JTable();
			securityModel=owner.new SecurityTableModel(props);
			securityModel.addTableModelListener(this);
			table.setModel(securityModel);
			table.setRowHeight(20);
			// The editor instance is shared by the three permission columns and also reports its
			// clicks here; a separate instance renders, so painting other cells does not change
			// the editor's checkbox.
			ed=new EnabledEditor(owner,true);
			ed.addActionListener(this);
			EnabledEditor colRenderer=new EnabledEditor(owner,true);
			table.getSelectionModel().addListSelectionListener(this);
			table.getColumnModel().getColumn(0).setPreferredWidth(50);//title
			table.getColumnModel().getColumn(1).setPreferredWidth(50);//ip
			table.getColumnModel().getColumn(2).setPreferredWidth(20);//port
			for(int i=3;i<6;i++){
				table.getColumnModel().getColumn(i).setPreferredWidth(20);
				table.getColumnModel().getColumn(i).setCellEditor(ed);
				table.getColumnModel().getColumn(i).setCellRenderer(colRenderer);
			}
			
			JScrollPane tablePane=new JScrollPane(table);
			tablePane.setBounds(14,84,436,150);
			add(tablePane);
			
			JButton add=new JButton("Add");
			add.setActionCommand("add");
			add.addActionListener(this);
			add.setBounds(300,244,64,24);
			add(add);
			remove=new JButton("Remove");
			remove.setActionCommand("remove");
			remove.addActionListener(this);
			remove.setBounds(372,244,80,24);
			remove.setEnabled(false);
			add(remove);
			
			forwarded=new JLabel("This AE is in a Forwarding Rule");
			forwarded.setVisible(false);
			forwarded.setBounds(14,244,200,20);
			add(forwarded);
		}
		
		public void tableChanged(TableModelEvent tme){
			if(aeChangeListener!=null)
				aeChangeListener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"AE Changed"));
		}
		
		public void addAEChangeListener(ActionListener al){
			aeChangeListener=al;
		}
		
		public void actionPerformed(ActionEvent ae){
			if(ae.getSource()==promiscuous) {
				repaint();
				return;
			}
			String cmd=ae.getActionCommand();
			int[] sels=table.getSelectedRows();
			
			// The editor has already written its value; this writes it again as text at the
			// table's editing cell.
			if("perms".equals(cmd)){//EnabledEditor.actionPerformed
				int row=table.getEditingRow();
				int col=table.getEditingColumn();
				securityModel.setValueAt(""+ed.getSelected(),row,col);
			} else if("remove".equals(cmd)){
				securityModel.deleteRows(sels);
			} else if("add".equals(cmd)){
				table.clearSelection();
				securityModel.addNewRow();
				int index=table.getRowCount()-1;
				table.changeSelection(index,0,true,false);
			}
			
			if(aeChangeListener!=null)
				aeChangeListener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"AE Changed"));
		}
		
		/**
		 * Checkbox columns are committed on each click, so only an open text editor needs
		 * committing here, and only when its text differs from the stored value.
		 */
		public void flush(){
			if(table.isEditing()){
				int row=table.getEditingRow();
				int col=table.getEditingColumn();
				Component tc=table.getEditorComponent();
				if(tc instanceof JTextField){
					String newVal=((JTextField)tc).getText();
					Object oldVal=securityModel.getValueAt(row,col);
					if(!newVal.equals(oldVal.toString())) {
						securityModel.setValueAt(newVal,row,col);
					}
				}
			}
			props.put("DicomService.promiscuous",""+promiscuous.isSelected());
		}
		
		public void focusLost(FocusEvent fe){
			flush();
		}
		
		public void focusGained(FocusEvent fe){
			
		}
		
		/**
		 * Remove is refused when any selected AE is used in a forwarding rule, which also shows
		 * the label, or is PJ_SCU or PJ_ADMIN.
		 */
		public void valueChanged(ListSelectionEvent lse){
			if(aeChangeListener!=null)
				aeChangeListener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"AE Changed"));
			forwarded.setVisible(false);
			
			int[]sels=table.getSelectedRows();
			if(sels==null || sels.length<1){
				remove.setEnabled(false);
			} else {
				for(int i=0;i<sels.length;i++){
					Object source=securityModel.getValueAt(sels[i],0);
					String AE=source.toString();
					if(owner.isForwardRuleAE(props,AE)){
						forwarded.setVisible(true);
						remove.setEnabled(false);
						return;
					}
					if("PJ_SCU".equalsIgnoreCase(AE) || "PJ_ADMIN".equalsIgnoreCase(AE)) {
						remove.setEnabled(false);
						return;
					}
				}
				remove.setEnabled(true);
			}
		}
		
		/**
		 * Draws the section heading, the Q/R/S legend and a hint that changes with the promiscuous
		 * box, which actionPerformed repaints.
		 */
		public void paint(Graphics gfx){
			super.paint(gfx);
			
			gfx.setFont(bold);
			gfx.setColor(Color.black);
			gfx.drawString("Known AE titles...",16,82);
			
			gfx.setFont(plain);
			gfx.drawString("Q = Query",386-6,16+28);
			gfx.drawString("R = Retrieve",386-6,32+28);
			gfx.drawString("S = Store",386-6,48+28);
			
			if(promiscuous.isSelected()) gfx.drawString("Untick to only allow connections from known AEs",16+16,48);
			else gfx.drawString("Tick to allow connections from any AEs",16+16,48);
		}
	}
	/********************************************************************************/
}
