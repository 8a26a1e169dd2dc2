/*
 * Holds one import source's settings, fixed by the constructor and read through getters, with no
 * setters. getPath derives the plain path by passing the stored URL to the static getPathFromURL,
 * which callers can also use on a raw URL string.
 */
package ncase.util;

/**
 * A DICOM import source (dicomsan.import props): name, URL ("path[user,pw]"), switches, calling and
 * called AE titles and archive root.
 */
public class ImportDefinition
{
    private String name, url, fromAE, toAE, root;
    private boolean active, archive, runOnce, delAfter, mirror;

    /**
     * The flag arguments come between the URL and the AE titles, and every argument is stored as
     * given without checks.
     */
    public ImportDefinition(String name, String url, boolean active, boolean archive, boolean runOnce,
                            boolean delAfter, boolean mirror, String fromAE, String toAE, String root)
    {
        this.name = name;
        this.url = url;
        this.active = active;
        this.archive = archive;
        this.runOnce = runOnce;
        this.delAfter = delAfter;
        this.mirror = mirror;
        this.fromAE = fromAE;
        this.toAE = toAE;
        this.root = root;
    }

    /** The URL without its "[user,pw]" part ("" for null). */
    public static String getPathFromURL(String url)
    {
        if (url == null) return "";
        // Cuts at the first '[': "/data/in[user,pw]" gives index 8 and path "/data/in"; without
        // '[' the URL is returned whole.
        int i = url.indexOf('[');
        return i >= 0 ? url.substring(0, i) : url;
    }

    public String getPath() { return getPathFromURL(url); }

    public String getName() { return name; }

    public String getURL() { return url; }

    public String getRoot() { return root; }

    public String getFromAE() { return fromAE; }

    public String getToAE() { return toAE; }

    public boolean getActive() { return active; }

    public boolean getArchive() { return archive; }

    public boolean getRunOnce() { return runOnce; }

    public boolean getDelAfter() { return delAfter; }

    public boolean getMirror() { return mirror; }

    public String toString() { return name; }
}
