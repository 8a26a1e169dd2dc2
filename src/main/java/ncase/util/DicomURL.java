package ncase.util;

import java.util.StringTokenizer;

public class DicomURL
{
    /** Representation of the URL components */
    private String  protocol = "dicom";
    /**
     * The default host comes from the configured server; a file: URL replaces it with localhost,
     * and a parsed host of $SERVER or blank falls back to it.
     */
    private String  host = NCaseUI.getServerHost();
    private int     port = 104;
    private String  path;
    private String  calledAE = "PJ_SCP";
    private String  callingAE = "PJ_SCU";
    
    public DicomURL(String urlString) throws NullPointerException, IllegalArgumentException
    {
        if (urlString == null)
            throw new NullPointerException("DicomURL: init null");
        
        if (    !urlString.startsWith("dicom://")
             && !urlString.startsWith("dicom_s://"))
        {
            // This check runs before the file:/ check, so a file: URL ending in .dcm is parsed
            // here. For /data/CALLED/CALLING/st/se/in.dcm, path becomes st/se/in.dcm, callingAE
            // becomes CALLING and calledAE becomes CALLED; shallower paths leave the later fields
            // at their defaults.
            if (        urlString.endsWith(".dcm")
                    ||  urlString.endsWith(".dcm.gz"))
            {
                // A filepath
                int cd = lastDirectoryIndex(urlString, 2);
                if (cd >= 0)
                {
                    path = urlString.substring(skipDelim(urlString, cd));
                    cd = lastDirectoryIndex(urlString, 3);
                    if (cd >= 0)
                    {
                        callingAE = urlString.substring(skipDelim(urlString, cd), lastDirectoryIndex(urlString, 2));
                        cd = lastDirectoryIndex(urlString, 4);
                        if (cd >= 0)
                        {
                            calledAE = urlString.substring(skipDelim(urlString, cd), lastDirectoryIndex(urlString, 3));
                        }
                    }
                }
            }             
            else if (urlString.startsWith("file:/"))
            {
                path = urlString.substring(0);
                host = "localhost";
            }
            else
                throw new IllegalArgumentException("DicomURL: init URL:" + urlString);
            
            return;
        }
        
        int sep = urlString.indexOf("://");
        
        // protocol
        protocol = urlString.substring(0, sep);
        
        // host:port
        sep += 3;
        int sep2 = urlString.indexOf("/", sep);
        if (sep2 < 0)
            host = urlString.substring(sep);
        else
            host = urlString.substring(sep, sep2);
            
        // Test for port suffix
        int sep3 = host.indexOf(":");
        if (sep3 >= 0)
        {
            try
            {
                // A non-numeric or empty port, as in host:, is swallowed and the default 104
                // stays.
                port = Integer.parseInt(host.substring(sep3 + 1));
            }
            catch (Exception err) {}
            
            host = host.substring(0, sep3);
        }
        
        // Substitute the configured server
        if (    "$SERVER".equalsIgnoreCase(host)
             || host.trim().length() < 1)
        {
            host = NCaseUI.getServerHost();
        }
        
        if (sep2 < 0) // No AE's
            return;
        
        int sep4 = urlString.indexOf("/", sep2 + 1);
        if (sep4 < 0)       // No calling AE
        {
            // A trailing slash with nothing after it keeps the default called AE.
            if (sep2 + 1 < urlString.length())
                calledAE = urlString.substring(sep2 + 1);
            return;
        }
        
        calledAE = urlString.substring(sep2 + 1, sep4);
        
        int sep5 = urlString.indexOf("/", sep4 + 1);
        if (sep5 < 0)   // No filepath
        {
            callingAE = urlString.substring(sep4 + 1);
            return;
        }
        
        callingAE = urlString.substring(sep4 + 1, sep5);
        path = urlString.substring(sep5 + 1);
    }
    
    public String getCalledAE()
    {
        return calledAE;
    }
    
    public String getCallingAE()
    {
        return callingAE;
    }
    
    public String getPath()
    {
        return path;
    }
    
    public String getStudyUID()
    {
        return getPathComponent(0);
    }
    
    public String getSeriesUID()
    {
        return getPathComponent(1);
    }
    
    public String getInstanceUID()
    {
        return getPathComponent(2);
    }
    
    /**
     * Splits path on forward slashes only, skipping empty tokens, and returns the token at index;
     * a null path or too few tokens is caught and gives null.
     */
    private String getPathComponent(int index)
    {
        try
        {
            String result = null;
            StringTokenizer tok = new StringTokenizer(path, "/");
            for (int i=0; i<=index; i++)
            {
                String next = tok.nextToken();
                if (i == index)
                {
                    result = next;
                    break;
                }
            }
            
            return result;
        }
        catch (Exception err)
        {
            return null;
        }
    }
    
    public String getServer()
    {
        return host;
    }
    
    public int getPort()
    {
        return port;
    }
    
    public boolean isRemote()
    {
        if (    host == null
             || host.trim().length() < 1)
        {
            return false;
        }
        else if (    "localhost".equalsIgnoreCase(host)
                  || "127.0.0.1".equals(host))
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Runs items+1 passes. Each pass finds the last forward slash or backslash and backs up to the
     * first of a run of separators, and every pass but the last cuts the string there. So items=2
     * returns the start of the separator before the third-last name, and -1 means there were too
     * few separators.
     */
    private int lastDirectoryIndex(String path, int items)
    {
        int result = -1;
        int next = items;
        
        while (next >= 0)
        {
            int lastSlash = path.lastIndexOf("/");
            int lastAcute = path.lastIndexOf("\\");
            
            result = lastSlash;
            if (    lastAcute >= 0
                 && lastAcute > result)
            {
                result = lastAcute;
            }
            
            while (result > 0)
            {
                char c = path.charAt(result -1);
                if (    c == '/'
                     || c == '\\')
                {
                    result--;
                }
                else
                    break;
            }
            
            next--;
            
            if (next >= 0)
            {
                if (result >= 0)
                    path = path.substring(0, result);
            }
        }
        
        return result;
    }
    
    /**
     * Returns the first index at or after index that is neither a forward slash nor a backslash,
     * or the string length if none is found.
     */
    private int skipDelim(String path, int index)
    {
        while (index < path.length())
        {
            char c = path.charAt(index);
            if (    c == '/'
                 || c == '\\')
            {
                index++;
            }
            else
                break;
        }
        
        return index;
    }
    
    /**
     * Omits the port when it is 104 and always writes both AE titles, so default titles appear
     * even when the source had none.
     */
    public String toString()
    {
        String result = protocol + "://" + host;
        if (port != 104)
        {
            result += ":" + port;
        }
        
        result += ("/" + calledAE + "/" + callingAE);
        
        if (    path == null
             || path.length() <= 0)
        {
            return result;
        }
        
        return result + "/" + path;
    }

}
