package ncase.dicom;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

import ncase.util.Hdr;
import ncase.util.StreamUtil;

/**
 * Client of the alarm service (AlarmService.url): asks it by HTTP GET about a patient and returns
 * its answer, which the cache appends to the patient's alerts (0010,2000).
 */
public class DicomAlarmChecker {
    private final String url;

    public DicomAlarmChecker(String url) {
        this.url = url;
    }

    /**
     * Sends the patient id and the demographics (key=value parameters) and returns the response
     * text; throws when the service cannot be asked.
     */
    public String doAlarmCollection(String patientId, Hdr demographics) throws IOException {
        StringBuffer q = new StringBuffer(url).append(url.indexOf('?') < 0 ? '?' : '&');
        q.append("patientId=").append(URLEncoder.encode(patientId == null ? "" : patientId.trim(), "UTF-8"));
        for (Enumeration e = demographics.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            q.append('&').append(URLEncoder.encode(k, "UTF-8")).append('=')
                .append(URLEncoder.encode(demographics.getString(k), "UTF-8"));
        }
        InputStream in = new URL(q.toString()).openStream();
        try {
            return new String(StreamUtil.readAll(in), "UTF-8").trim();
        } finally {
            in.close();
        }
    }
}
