package ncase.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Disk status of this host for a data source's properties: free and total space of each file
 * system root and, where the host reports software RAID (/proc/mdstat), each array and its state.
 */
public class RaidStatus {

    public void addToProps(Hdr props) {
        File[] roots = File.listRoots();
        for (int i = 0; i < roots.length; i++) {
            props.putString("disk", i, roots[i].getPath());
            props.putString("disk free MB", i, "" + (roots[i].getUsableSpace() >> 20));
            props.putString("disk total MB", i, "" + (roots[i].getTotalSpace() >> 20));
        }
        int n = 0;
        try {
            BufferedReader in = new BufferedReader(new FileReader("/proc/mdstat"));
            try {
                String line, array = null;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("md")) {
                        array = line.trim();
                    } else if (array != null && line.indexOf('[') >= 0 && line.trim().endsWith("]")) {
                        String units = line.substring(line.lastIndexOf('['));
                        props.putString("raid", n, array);
                        props.putString("raid status", n++, units.indexOf('_') >= 0 ? "degraded " + units : "ok " + units);
                        array = null;
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }
        if (n == 0)
            props.put("raid", "none reported");
    }
}
