package ncase.util;

import java.util.Vector;

/**
 ** Load up the headers in a study
 **/
public class HeaderFileLoader 
    extends Thread 
    implements DataFileListener
{
    // State variables
    protected Vector sources;
    /**
     * One index per source: run reads fileIndexes[i] for sources.elementAt(i). If the array is
     * shorter than sources, run throws and stops after the sources already read.
     */
    protected int[] fileIndexes;
    protected Vector fileList;
    protected Vector listeners;

    /**
     ** Create a study header loader
     **/
    public HeaderFileLoader(Vector sources, int[] fileIndexes)
    {
        super("HeaderFileLoader");
        this.sources = sources;
        this.fileIndexes = fileIndexes;
        listeners = new Vector();
    }

    //----------------------------------------------------------------------
    // Listener handling
    //----------------------------------------------------------------------

    /**
     ** Add a listener to the listener list
     **/
    public void addDataFileListener(DataFileListener df)
    {
        // Repeated registrations are ignored, so each listener gets an event only once.
        if(!listeners.contains(df))
            listeners.addElement(df);
    }

    /**
     ** Remove a listener from the listener list
     **/
    public void removeDataFileListener(DataFileListener df)
    {
        listeners.remove(df);
    }

    //----------------------------------------------------------------------
    // Data File accessor functions
    //----------------------------------------------------------------------

    /**
     ** Get the loaded data files
     **/
    public Vector getFileList()
    {
        // Null until run finishes. After that it holds whatever was collected, even if loading
        // stopped on an exception.
        return fileList;
    }

    /**
     ** Get the data file headers for the studies/series/images
     **/
    public void run() 
    {
        Vector fl 	   = new Vector();
        ProgressInfo pinfo = null;

        try {
            // Scan for series
            pinfo = new ProgressInfo();

            // The totals are counted before any loading, so pinfo carries them when the first
            // source reports progress.
            for(int i = 0; i < sources.size(); i++) { // for each independent source
                DataFileSource src = ((DataFileSource)sources.elementAt(i));

                if(src.isSeriesList())
                    pinfo.numberOfSeries++;
                else
                    pinfo.numberOfImages++;
            }

            // Process the sources one at a time
            // One source equals one study

            for(int i = 0; i < sources.size(); i++) { 
                DataFileSource src = ((DataFileSource)sources.elementAt(i));

                // If anyone is listening, listen ourselves 
                // and pass any events on

                if(listeners.size() > 0)
                    src.addDataFileListener(this);

                // Determine what type we've got
                pinfo.isSeriesOp = src.isSeriesList();

                if(pinfo.isSeriesOp)
                    pinfo.seriesNumber++;
                else
                    pinfo.imageNumber++;

                // --------------------------------------------------
                // This is the important part
                // --------------------------------------------------

                DataFile dfl[];
                try {
                    dfl = src.getDataFiles(fileIndexes[i], pinfo);
                }
                catch(Exception x) {
                    src.removeDataFileListener(this); // no further updates
                    throw x;
                }

                // A source that returns nothing adds no files, but its relay is still removed.
                if(dfl == null) {
                    src.removeDataFileListener(this); // no further updates
                    continue;
                }
                // Add file if not found already
                for(int j = 0; j < dfl.length; j++) {
                    // Null entries in a source's result are skipped.
                    if(dfl[j] != null) {
                        // Files are deduplicated across all sources, with a linear scan of the
                        // collected list for each file.
                        if(!containsDFL(fl, dfl[j])) {                            
                            fl.addElement(dfl[j]);
                        }
                    }
                }
                src.removeDataFileListener(this); // no further updates
            }
        }
        catch(Exception x) {
            NCaseUI.trace("HeaderFileLoader", "Load Exception:" + x, 2);
        }
        // This also runs after an exception, so listeners always get a closing event with the
        // list.
        fileList = fl;
        // Explicitly end the update
        informListeners(new DataFileEvent(this, fileList, 100));
    }

    /**
     ** Inform the listeners of an update
     **/
    private void informListeners(DataFileEvent ev)
    {
        for(int i = 0; i < listeners.size(); i++) {
            DataFileListener dfl = (DataFileListener)listeners.elementAt(i);
            // Each listener is guarded separately, so one that throws does not keep the others
            // from being told.
            try {
                dfl.dataUpdate(ev);
            }
            catch(Exception x) {
                NCaseUI.trace("HeaderFileLoader", "Update Exception["+dfl+"]:"+x, 2);
            }
        }
    }

    //----------------------------------------------------------------------
    // DataFileListener interface
    //----------------------------------------------------------------------

    /**
     ** Watch all sources we're loading and inform our listeners
     ** when there is an update (they do not have to re-register)
     ** Call this via DataFileSource events
     **/
    public void dataUpdate(DataFileEvent ev)
    {
        // Transparently fire off event
        // The listeners don't need to re-register as the vector
        // of potential listeners remains the same
        
        informListeners(ev);
    }
    
    /**
     ** See if the list already holds a file with the same SOP instance UID
     ** (list entries without a UID are compared by path)
     **/
    private boolean containsDFL(Vector pvFl, DataFile dfl)
    {
        String dfStuid  = dfl.getString("[0x0008][0x0018]");
        // A new file without a UID never matches anything, so it is always added.
        if (dfStuid == null) { return false; }
        dfStuid = dfStuid.trim();
        
        for (int ii = 0; ii < pvFl.size(); ii++)  {
            DataFile dfTmp = (DataFile)pvFl.elementAt(ii);
            String sTmp = dfTmp.getString("[0x0008][0x0018]");
            if (sTmp == null)  {
                sTmp = dfTmp.path;
                if (sTmp == null) { continue; }
            }
            
            // Both sides are trimmed, so padding around a UID value does not prevent a match.
            if (dfStuid.equals(sTmp.trim())) { return true; }
        }
        return false;
    }
}
