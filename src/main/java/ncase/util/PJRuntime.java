/*
 * Keeps shared counts of open connections, incoming keyed by address and outgoing by host:port
 * string; the add and remove calls adjust them and the report methods print them. Every access
 * goes through synchronized static methods, so both tables share the class lock.
 */
package ncase.util;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

/** Counts of open incoming (per address) and outgoing (per host:port) DICOM connections. */
public class PJRuntime
{
    private static final Hashtable in = new Hashtable();
    private static final Hashtable out = new Hashtable();

    private static synchronized void count(Hashtable t, Object key, int d)
    {
        Integer n = (Integer)t.get(key);
        int c = (n == null ? 0 : n.intValue()) + d;
        // A count that reaches zero or below drops its key, so an extra remove leaves no entry and
        // the reports list only open connections.
        if (c > 0) t.put(key, Integer.valueOf(c));
        else t.remove(key);
    }

    private static synchronized String report(Hashtable t)
    {
        int total = 0;
        StringBuffer sb = new StringBuffer();
        for (Enumeration k = t.keys(); k.hasMoreElements();) {
            Object key = k.nextElement();
            int n = ((Integer)t.get(key)).intValue();
            total += n;
            sb.append(sb.length() > 0 ? "," : "").append(key).append('=').append(n);
        }
        // Two connections from one address give "2[address=2]"; an empty table gives "0[]".
        return total + "[" + sb + "]";
    }

    public static void addConnection(InetAddress a) { count(in, a, 1); }

    public static void removeConnection(InetAddress a) { count(in, a, -1); }

    public static void addOutConnection(String hostport) { count(out, hostport, 1); }

    public static void removeOutConnection(String hostport) { count(out, hostport, -1); }

    /** "total[address=count,...]" of incoming connections. */
    public static String getInputReport() { return "in:" + report(in); }

    public static String getOutputReport() { return "out:" + report(out); }
}
