/*
 * Turns tree menu action commands into calls on the registered PatientTreeListener objects. "load
 * <class>" builds a Protocol by reflection, "vload <name>" wraps the name in a VLoadProtocol, and
 * "display" and "open" forward the current selection; other commands are ignored.
 */
package ncase.query;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreeNode;

import ncase.protocol.Protocol;
import ncase.protocols.VLoadProtocol;
import ncase.swing.QueryTree;
import ncase.tree.PatientTreeListener;
import ncase.util.NCaseUI;

public class PatientTree extends QueryTree
{
    public PatientTree(TreeNode root, boolean useIcons)
    {
	super(root, useIcons);
	// Indentation defaults to off unless the UI setting turns it on.
	autoIndent = NCaseUI.getBoolean(
	"PatientTree.autoIndent", false);
    }



    /**
    * Handles tree menu commands and passes them to the listeners
    */
    public void actionPerformed(ActionEvent evt) 
    {
	String actStr=evt.getActionCommand();
	if (actStr.startsWith("load"))
	{
	    // Strips the four letters of "load", e.g. "load a.b.C" gives "a.b.C".
	    String className = actStr.substring(4).trim();
            try
            {
                Class c = Class.forName(className);
                // Needs a public no-argument constructor; an instance that is not a Protocol is
                // dropped without notice.
                Object s = c.newInstance();
                if (s instanceof Protocol)
                {
		    try
		    {
			int idx=0;
			// The loop ends when elementAt runs past the last listener and throws; that exception
			// is swallowed, and so is one thrown by a listener, which also skips the listeners
			// after it.
			while (true)
			{
			    ((PatientTreeListener)listeners.elementAt(idx++))
				.loadProtocol((Protocol)s);
			}
		    }
		    catch (Exception e)
		    {
		    }
                }
            }
            catch (Exception e)
            {
		NCaseUI.trace("PatientTree",
			      "actionPerformed, load protocol "+
			      className+":"+e, 2);
            }
        }
	else if (actStr.startsWith("display"))
	{
	    try
	    {
		int idx=0;
		while (true)
		{
		    ((PatientTreeListener)listeners.elementAt(idx++)).
			displaySelection();
		}
	    } catch (Exception e)
	    {
	    }
	}
	else if (actStr.equals("open"))
	{
	    try
	    {
		int idx=0;
		while (true)
		{
		    ((PatientTreeListener)listeners.elementAt(idx++)).
			openSelection();
		}
	    } catch (Exception e)
	    {
	    }
		
	}
	else if (actStr.startsWith("vload"))
	{
	    // Strips the five letters of "vload"; such a command never reaches the "load" branch,
	    // because it does not start with "load".
	    String className = actStr.substring(5).trim();
	    VLoadProtocol s;
	    try
	    {
		s = new VLoadProtocol(className);
	    } 
	    catch (Exception ex)
	    {
		System.out.println(ex.toString());
		// If the protocol cannot be built, no listener is called.
		return;
	    }
	    try
	    {
		int idx=0;
		while (true)
		{
		    ((PatientTreeListener)listeners.elementAt(idx++))
			.loadProtocol(s);
		}
	    }
	    catch (Exception e)
	    {
	    }
	}
    }
}
