/*
 * A bordered Swing panel lets the user choose a study date range, either from preset radio buttons
 * or by typing a start and an end date, and turns that choice into a query parameter string. The
 * outer panel holds a title label and a scrolled inner DateRangeItem. The inner panel builds the
 * radio buttons, text fields and labels but stores them in the outer panel's fields, so those
 * fields stay null until the DateRangeItem constructor has run. Choosing a preset writes dates
 * from NCaseUI into both fields and disables them. Only "Selected Range" makes the fields
 * editable.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

public class DatePanel extends javax.swing.JPanel {
	private JTextField lower;
	private JTextField upper;
	private JLabel lowerLabel;
	private JLabel upperLabel;
	private JRadioButton allButton; 
	private JRadioButton selectedButton;
	private JRadioButton todayButton;
	private JRadioButton last2Button;
	private JRadioButton yesterdayButton;
	private JRadioButton last5Button;
	private JRadioButton last30Button;
	private JRadioButton monthButton;
	private JRadioButton yearButton;	
	private ButtonGroup bg;
	/**
	 * Inner panel that builds, lays out and listens to every control. It is also the source of
	 * getParameter and of the preferred size.
	 */
	private DateRangeItem dateRange;

    public DatePanel() {
        super();
		setBorder(BorderFactory.createLineBorder(Color.black));
		// With a null layout, Swing never places the children, so doLayout below positions them by
		// hand.
		setLayout(null);
		add(new JLabel(NCaseUI.getTranslation("Study Date Range")));
		// This must be created here, before anything calls setEnabled, because its constructor
		// assigns lower, upper and all the buttons that setEnabled dereferences.
		dateRange = new DateRangeItem(this);			
		add(new JScrollPane(dateRange));
    }
	/**
	 * Each JLabel child gets a 24-pixel strip at the top, and every other child (the scroll pane)
	 * fills the rest. For a 300x200 panel, the label is at (8,2,292,24) and the scroll pane at
	 * (2,24,296,172).
	 */
	public void doLayout() {
		Dimension d = getSize();
		int w = d.width;
		int h = d.height;
		Component comp;
		for (int i=0; i<getComponentCount(); i++) {
			comp = getComponent(i);
			if (comp instanceof JLabel)
				comp.setBounds(8, 2, w-8, 24);
			else
				comp.setBounds(2, 24, w-4, h-28);
		}			
	}
	public String getParameter() {
		return dateRange.getParameter();
	}
	
	/**
	 * DateRangeItem.getPreferredSize builds a new Dimension on each call, so adding 34 pixels for
	 * the title strip and 16 for the margins changes no shared value.
	 */
	public Dimension getPreferredSize() {
		Dimension d = dateRange.getPreferredSize();
		d.height+=34;
		d.width+=16;
		return d;
	}		
    
    /**
     * The date fields and their labels turn on only when b is true and "Selected Range" is chosen,
     * the same rule actionPerformed applies. The radio buttons simply follow b.
     */
    public void setEnabled(boolean b) {
    	lower.setEnabled(b && selectedButton.isSelected());    
    	upper.setEnabled(b && selectedButton.isSelected());
    	lowerLabel.setEnabled(b && selectedButton.isSelected());
    	upperLabel.setEnabled(b && selectedButton.isSelected());    		
    	allButton.setEnabled(b);    
    	selectedButton.setEnabled(b);
    	todayButton.setEnabled(b);
    	last2Button.setEnabled(b);
    	yesterdayButton.setEnabled(b);
    	last5Button.setEnabled(b);
    	last30Button.setEnabled(b);
    	monthButton.setEnabled(b);
    	yearButton.setEnabled(b);    	
    }
    
    // Inner Class
    
    private static class DateRangeItem extends javax.swing.JPanel implements ActionListener {
		/**
		 * The DatePanel whose control fields this static inner class fills in and later reads.
		 */
		private final DatePanel outer;

        public DateRangeItem(DatePanel d) {
			super();
			outer = d;
			setBorder(BorderFactory.createLineBorder(Color.black));
			setBackground(Color.white);
			// The font and the white background must be set before createComponents, because the
			// factory methods copy getFont() and getBackground() into each new control.
			setFont(NCaseUI.getFont("Query.font", new Font("ariel", Font.PLAIN, 12)));
			createComponents();
			addComponents();
        }            
		/**
		 * Every button except "Selected Range" disables the date fields and then writes its
		 * preset. The ranges include the upper date, so "Last 5 days" spans getPastDate offsets 4
		 * through 0, five values in all.
		 */
		public void actionPerformed(ActionEvent ae) {
			// The text already in the fields is kept, so the last preset's dates become the
			// starting point for editing.
			if (ae.getSource()==outer.selectedButton) {
				outer.lower.setEnabled(true);
				outer.lowerLabel.setEnabled(true);
				outer.upper.setEnabled(true);
				outer.upperLabel.setEnabled(true);
			}
			else {
				outer.lower.setEnabled(false);
				outer.lowerLabel.setEnabled(false);				
				outer.upper.setEnabled(false);
				outer.upperLabel.setEnabled(false);								
				if (ae.getSource()==outer.allButton) {					
		    		// "All" leaves both fields empty, so getParameter normalizes two empty
		    		// strings.
		    		outer.lower.setText("");
		    		outer.upper.setText("");
		    	}
		    	else if (ae.getSource()==outer.todayButton) {
		    		outer.lower.setText(NCaseUI.getPastDate(0));
		    		outer.upper.setText(NCaseUI.getPastDate(0));
		    	} else if (ae.getSource()==outer.last2Button) {
		    		outer.lower.setText(NCaseUI.getPastDate(1));
		    		outer.upper.setText(NCaseUI.getPastDate(0));
		    	} else if (ae.getSource()==outer.last5Button) {
		    		outer.lower.setText(NCaseUI.getPastDate(4));
		    		outer.upper.setText(NCaseUI.getPastDate(0));
		    	} else if (ae.getSource()==outer.last30Button) {
		    		outer.lower.setText(NCaseUI.getPastDate(29));
		    		outer.upper.setText(NCaseUI.getPastDate(0));
		    	} else if (ae.getSource()==outer.yesterdayButton) {
		    		outer.lower.setText(NCaseUI.getPastDate(1));
		    		outer.upper.setText(NCaseUI.getPastDate(1));
		    	} else if (ae.getSource()==outer.monthButton) {
		    		String today = NCaseUI.getPastDate(0);
		    		outer.upper.setText(today);
		    		// This keeps today's string from index 3 onward and puts "01 " in front. It
		    		// therefore assumes the string starts with a two-character day and a
		    		// separator.
		    		outer.lower.setText("01 "+today.substring(3));
		    	}
		    	else if (ae.getSource()==outer.yearButton) {
		    		String today = NCaseUI.getPastDate(0);
		    		outer.upper.setText(today);
		    		// Index 7 onward is taken as the year. That holds only when the string is a
		    		// two-character day, a space, a three-character month and a space, followed by
		    		// the year.
		    		outer.lower.setText("01 Jan "+today.substring(7));
		    	}
			}
    	}  
    	/**
    	 * Both field texts pass through NCaseUI.getNormalizedDate and are joined with a single
    	 * '-', lower first.
    	 */
    	public String getParameter() {
    		String lower = NCaseUI.getNormalizedDate(outer.lower.getText(), null);
    		String upper = NCaseUI.getNormalizedDate(outer.upper.getText(), null);
    		return lower+"-"+upper;
    	}          	 	 	        
		/**
		 * The ButtonGroup makes the nine buttons mutually exclusive. "All" starts selected, so the
		 * date fields and labels start disabled to match.
		 */
		public void createComponents() {
			outer.allButton = getRadioButton("All");
			outer.allButton.setSelected(true);
			outer.selectedButton = getRadioButton("Selected Range");	
			outer.todayButton = getRadioButton("Today");	
			outer.last2Button = getRadioButton("Last 2 days");
			outer.yesterdayButton = getRadioButton("Yesterday");
			outer.last5Button = getRadioButton("Last 5 days");
			outer.last30Button = getRadioButton("Last 30 days");
			outer.monthButton = getRadioButton("This month");
			outer.yearButton = getRadioButton("This year");
			outer.bg = new ButtonGroup();
			outer.bg.add(outer.allButton);
			outer.bg.add(outer.selectedButton);
			outer.bg.add(outer.todayButton);
			outer.bg.add(outer.last2Button);
			outer.bg.add(outer.yesterdayButton);
			outer.bg.add(outer.last5Button);
			outer.bg.add(outer.last30Button);
			outer.bg.add(outer.monthButton);
			outer.bg.add(outer.yearButton);
			outer.lowerLabel = getLabel("Start Date");
			outer.lowerLabel.setEnabled(false);
			outer.lower = getTextField(10);
			outer.lower.setEnabled(false);
			outer.upperLabel = getLabel("End Date");
			outer.upperLabel.setEnabled(false);
			outer.upper = getTextField(10);
			outer.upper.setEnabled(false);
		}	
		/**
		 * Each button registers this panel as its listener, so every click goes to
		 * actionPerformed. The label text is translated first.
		 */
		private JRadioButton getRadioButton(String s) {
			JRadioButton b = new JRadioButton(NCaseUI.getTranslation(s));
			b.addActionListener(this);
			b.setBackground(getBackground());
			b.setFont(getFont());			
			return b;		
		}	
		private JTextField getTextField(int cols) {
			JTextField tf = new JTextField(cols);
			tf.setBackground(getBackground());
			tf.setFont(getFont());
			return tf;	
		}	
		private JLabel getLabel(String s) {
			JLabel l = new JLabel(NCaseUI.getTranslation(s));
			l.setHorizontalAlignment(JLabel.RIGHT);
			l.setBackground(getBackground());
			l.setFont(getFont());
			return l;		
		}		
		/**
		 * Stacks three rows of three buttons, then a label/field row for the start date and one
		 * for the end date, with glue at the bottom. "Selected Range" sits last, just above the
		 * date fields.
		 */
		public void addComponents() {	
			Box box = Box.createVerticalBox();								
			JPanel p = new JPanel();
			p.setLayout(new GridLayout(1,3));
			p.add(outer.allButton);
			p.add(outer.todayButton);
			p.add(outer.last2Button);
			box.add(p);
			p = new JPanel();
			p.setLayout(new GridLayout(1,3));
			p.add(outer.yesterdayButton);
			p.add(outer.last5Button);
			p.add(outer.last30Button);
			box.add(p);	
			p = new JPanel();
			p.setLayout(new GridLayout(1,3));
			p.add(outer.monthButton);
			p.add(outer.yearButton);			
			p.add(outer.selectedButton);			
			box.add(p);								
			p = new JPanel();
			// Only the two date rows take the white background; the button rows keep the default
			// panel background.
			p.setBackground(getBackground());
			p.setLayout(new GridLayout(1,2,4,4));
			p.add(outer.lowerLabel);
			p.add(outer.lower);
			box.add(p);			
			p = new JPanel();
			p.setBackground(getBackground());
			p.setLayout(new GridLayout(1,2,4,4));
			p.add(outer.upperLabel);
			p.add(outer.upper);
			box.add(p);				
			box.add(Box.createGlue());
			add(box);	
		}	
		/**
		 * Width is three times the width of fifteen '8' characters, and height is nine text lines.
		 * With an '8' 7 pixels wide and a line height of 15, the result is 315x135.
		 */
		public Dimension getPreferredSize() {
			FontMetrics fm = getFontMetrics(getFont());
			int w = fm.stringWidth("888888888888888");
			return new Dimension(w*3,fm.getHeight()*9);		
		}
	}			
}
