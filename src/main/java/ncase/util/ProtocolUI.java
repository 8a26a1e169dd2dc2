/*
 * Resolves viewer display settings (text, numbers, points, colours, label positions and annotation
 * text) by looking a name up under progressively broader keys built from cell, screen, protocol,
 * modality and image type. The constructors set those key prefixes and can fill a local Properties
 * table from a URL, from another instance, or from a byte-array entry inside a DataFile. getValue
 * checks that table first and then the inherited getString, and every typed getter, getLocation
 * and getFormattedValue reads through it. getSeriesLabelSet builds the tag list, and entries of
 * the form "tag=format" are turned into label text by getFormattedValue.
 */
package ncase.util;

import java.awt.Color;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProtocolUI extends NCaseUI {

    /**
     * "*" marks an unset level; getValue strips a leading "*." from each key, so an unset modality
     * collapses "*.name" to the bare "name".
     */
    private String modalityName = "*", protocolName = "*", typeName = "*", screenName = "*", cellName = "*";
    /**
     * Checked before the inherited lookup; the copy constructor makes two instances share this
     * same object, so changes or dispose on one reach the other.
     */
    private Properties local = new Properties();

    /**
     * Protocol, screen and cell all become "*."+appName (for example "*.Viewer"), so the first
     * three lookup keys reduce to the same "Viewer.name" and getValue queries it only once.
     */
    public ProtocolUI(URL url, String appName) throws IOException {
        protocolName = modalityName+"."+appName;
        screenName = protocolName;
        cellName = screenName;
        InputStream is = url.openConnection().getInputStream();
        try {
            // The finally block closes the stream even when load fails; the IOException still
            // propagates to the caller.
            local.load(is);
        } finally {
            is.close();
        }
    }

    /**
     * Takes the other instance's protocol name without its prefix and re-prefixes it, for example
     * "*.Viewer" with screen 1 and cell 2 gives cell name "*.Viewer.Screen[1].Cell[2]"; modality
     * and type are not carried over and stay "*".
     */
    public ProtocolUI(ProtocolUI tui, int screen, int cell) {
        this(tui.getProtocolName(), screen, cell);
        // Assigns the same table rather than a copy, so both instances see one set of local
        // settings.
        local = tui.getLocalProperties();
    }
    public ProtocolUI(String name, int screen, int cell) {
        protocolName = modalityName+"."+name;
        screenName = protocolName+".Screen["+screen+"]";
        cellName = screenName+".Cell["+cell+"]";
    }

    /**
     * The protocol name comes from tag [0x0018][0x0015], defaulting to "*"; with a null df every
     * other field keeps its default.
     */
    public ProtocolUI(DataFile df) {
        if (df != null) {
            protocolName = df.getString("[0x0018][0x0015]", "*");
        }
        screenName = "Screen[*]";
        cellName = screenName+".Cell[*]";
        initFromDataFile(df);
    }

    public ProtocolUI(DataFile df, String name) {
        screenName = "Screen[*]";
        cellName = screenName+".Cell[*]";
        protocolName = name;
        initFromDataFile(df);
    }

    /**
     * Does nothing for a null df; otherwise sets the image type, loads any private header entry
     * into the local table, and takes the modality when the file reports one.
     */
    private void initFromDataFile(DataFile df) {
        if (df == null)
            return;

        typeName = ImageFile.getImageType(df.subtype);
        Object data = df.get("[0x0009][0x1200]");
        // Only a byte array is parsed; any other object under this tag is ignored.
        if (data != null && (data instanceof byte[])) {
            Hdr hdr = new Hdr();
            hdr.load(((byte[])data));
            df.copy(hdr);
            Enumeration enumKeys = hdr.keys();
            Enumeration enumElem = hdr.elements();
            // Walks keys() and elements() in step, so each key is paired with the value at the
            // same position; a non-String key or value makes the cast throw.
            while (enumKeys.hasMoreElements()) {
                String key = (String)enumKeys.nextElement();
                String value = (String)enumElem.nextElement();
                local.put(key, value);
            }
        }
        // A null modality leaves modalityName at "*", so modality-specific keys then fall back to
        // the bare name.
        String modality = df.getModalityName();
        if (modality != null)
            modalityName = modality;
    }

    /**
     * Converts the numeric subtype to its type name and delegates, leaving protocol "*".
     */
    public ProtocolUI(String modality, int subtype) {
        this(modality, ImageFile.getImageType(subtype));
    }

    public ProtocolUI(String modality, String type) {
        if (modality != null)
            modalityName = modality;
        screenName = "Screen[*]";
        cellName = screenName+".Cell[*]";
        typeName = type;
    }

    /**
     * Unlike the other constructors, the protocol name is used as given, without a "*." prefix.
     */
    public ProtocolUI(String name, String modality, String type) {
        if (modality != null)
            modalityName = modality;
        protocolName = name;
        screenName = protocolName+".Screen[*]";
        cellName = screenName+".Cell[*]";
        typeName = type;
    }

    //----------------------------------------------------------------------

    public String getValue(String name) {
        return getValue(name, null);
    }

    /**
     * Tries six keys from most to least specific and returns the first hit, else a_value. With
     * cell "*.Viewer.Screen[1].Cell[2]", modality "*", type "*" and name "color", the keys tried
     * are "Viewer.Screen[1].Cell[2].color", "Viewer.Screen[1].color", "Viewer.color",
     * "Default.*.*.color" and "color" (the last two entries both reduce to "color").
     */
    public String getValue(String name, String a_value) {
        String[] keys = {cellName+"."+name,
                         screenName+"."+name,
                         protocolName+"."+name,
                         "Default."+modalityName+"."+typeName+"."+name,
                         modalityName+"."+name,
                         name};

        String lastTested = null;
        for (int i=0; i<keys.length; i++) {
            String key = keys[i];
            // Only a leading "*." is removed; the "*" inside a "Default.*..." key is kept
            // literally.
            if (key.startsWith("*."))
                key = key.substring(2);
            // Only a key equal to the one just tested is skipped; a repeat further down the list
            // is queried again.
            if (key.equals(lastTested))
                continue;
            String value = local.getProperty(key);
            // The local table wins over the inherited settings for the same key.
            if (value == null)
                value = getString(key, null);
            if (value != null)
                return value;
            lastTested = key;
        }
        return a_value;
    }

    //----------------------------------------------------------------------

    public String[] getSeriesLabels(DataFile df) {
        // A comma-separated "FirstImage" setting overrides the built-in list; an empty string
        // gives a zero-length array rather than the basic labels.
        String list = getValue("FirstImage");
        if (list == null)
            list = getDefaultSeriesLabels(df);

        try {
            StringTokenizer st = new StringTokenizer(list, ",");
            String items[] = new String[st.countTokens()];
            for (int i=0; st.hasMoreTokens(); i++)
                items[i] = st.nextToken();
            return items;
        } catch (Exception ex) {
        }
        return getBasicLabels();
    }

    public String[] getBasicLabels() {
            return new String[] {"[0x0010][0x0010]",
                                 "[0x0010][0x0020]",
                                 "[0x0008][0x0020]"};
    }

    /**
     * Joins the label set with commas; a comma inside a translated label text would later split
     * that entry into two labels.
     */
    public String getDefaultSeriesLabels(DataFile df) {
        String labels = "";
        try {
            Vector fields = getSeriesLabelSet(df);
            labels = (String)fields.elementAt(0);
            for (int i=1; i<fields.size(); i++)
                labels = labels+","+(String)fields.elementAt(i);
        } catch (Exception ex) {
        }
        return labels;
    }

    //----------------------------------------------------------------------

    public Vector getSeriesLabelSet(DataFile df) {
        Vector fields = new Vector();

        // A supplied df overrides the instance's modality and type; if the file reports no
        // modality, only the patient and study fields below are returned.
        String modality = getModalityName();
        String type = getImageType();
        if (df != null) {
            modality = df.getModalityName();
            type = ImageFile.getImageType(df.subtype);
        }

        // Patient attributes
        fields.addElement("[0x0008][0x0080]");
        // Text after "=" is the format consumed by getFormattedValue, where %s, %d and %f stand
        // for the tag's value.
        fields.addElement("[0x0008][0x1010]="+NCaseUI.getTranslation("Station")+": %s");
        fields.addElement("[0x0010][0x0010]");
        fields.addElement("[0x0010][0x0030]="+NCaseUI.getTranslation("DOB")+": %s");
        fields.addElement("[0x0010][0x0040]");
        fields.addElement("[0x0010][0x0020]");

        // General study attributes

        fields.addElement("[0x0008][0x0020]");
        fields.addElement("[0x0008][0x0032]");
        fields.addElement("[0x0008][0x1030]");
        fields.addElement("[0x0018][0x0015]");

        // the rest is for images.....
        if ("NM".equals(modality)) {

          fields.addElement("[0x0008][0x103e]"); // Series description

          if ("gated".equals(type)) {

            fields.addElement("[0x0018][0x1061]="+NCaseUI.getTranslation("Method")+":%s");
            fields.addElement("[0x0018][0x1062]="+NCaseUI.getTranslation("Av.Beats")+":%s");
            fields.addElement("[0x0018][0x1083]="+NCaseUI.getTranslation("Accepted")+":%d");
            fields.addElement("[0x0018][0x1084]="+NCaseUI.getTranslation("Rejected")+":%d");

          }

        } else if ("MR".equals(modality)) {

          fields.addElement("[0x0020][0x1041]"); // Slice Location
          fields.addElement("[0x0008][0x103e]"); // Series description
          fields.addElement("[0x0018][0x0087]="+NCaseUI.getTranslation("Field")+": %f T");
          fields.addElement("[0x0020][0x0012]="+NCaseUI.getTranslation("Acq#")+": %s");
          fields.addElement("[0x0020][0x0011]="+NCaseUI.getTranslation("Se#")+": %s");
          fields.addElement("[0x0020][0x4000]"); // MR Image Comments
          fields.addElement("[0x0018][0x0091]="+NCaseUI.getTranslation("Echo Train")+": %s");
          fields.addElement("[0x0018][0x0081]="+NCaseUI.getTranslation("TE")+": %f");
          fields.addElement("[0x0018][0x0080]="+NCaseUI.getTranslation("TR")+": %f");
          fields.addElement("[0x0018][0x1250]="+NCaseUI.getTranslation("COIL")+": %s");
          fields.addElement("[0x0018][0x0050]="+NCaseUI.getTranslation("THK")+": %f mm");
          fields.addElement("[0x0018][0x0088]="+NCaseUI.getTranslation("SPC")+": %f mm");

        } else if ("PT".equals(modality) && ("axial".equals(type))) {
          fields.addElement("[0x0020][0x1041]"); // Slice Location

        } else if ("CT".equals(modality)) {

          fields.addElement("[0x0020][0x1041]"); // Slice Location
          fields.addElement("[0x0008][0x103e]"); // Series description
          fields.addElement("[0x0020][0x0012]="+NCaseUI.getTranslation("Acq#")+": %s");
          fields.addElement("[0x0020][0x0011]="+NCaseUI.getTranslation("Se#")+": %s");
          fields.addElement("[0x0020][0x4000]"); // CT Image Comments
          fields.addElement("[0x0018][0x0050]="+NCaseUI.getTranslation("THK")+": %f mm");

        } else if ("CR".equals(modality)) {

          fields.addElement("[0x0018][0x5101]"); // View Position
          fields.addElement("[0x0008][0x0070]"); // Manufacturer
          fields.addElement("[0x0018][0x1402]");
          fields.addElement("[0x0018][0x1403]");
          fields.addElement("[0x0018][0x6000]="+NCaseUI.getTranslation("Sens")+": %s");
          fields.addElement("[0x0018][0x1260]="+NCaseUI.getTranslation("Plate")+": %s");
          fields.addElement("[0x0018][0x1261]="+NCaseUI.getTranslation("Phosphor")+": %s");

        } else if ("DX".equals(modality)) {
          fields.addElement("[0x0018][0x5101]"); // View Position
          fields.addElement("[0x0008][0x0070]"); // Manufacturer
          fields.addElement("[0x0018][0x6000]="+NCaseUI.getTranslation("Sens")+": %s");
          fields.addElement("[0x0018][0x1260]="+NCaseUI.getTranslation("Plate")+": %s");
        }

        return fields;
    }

    //----------------------------------------------------------------------

    public int getIntegerValue(String name) {
        return getIntegerValue(name, 0);
    }

    /**
     * Tries decimal first, then a "0x" prefix as hexadecimal: "0x1F" gives 31, while "1F" or a
     * missing value gives a_value.
     */
    public int getIntegerValue(String name, int a_value) {
        String value = getValue(name, null);
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            if (value != null && value.startsWith("0x")) {
                try {
                    value = value.substring(2).trim();
                    return Integer.parseInt(value, 16);
                } catch (Exception ex2) {}
            }
            return a_value;
        }
    }

    public double getDoubleValue(String name) {
        return getDoubleValue(name, 0.0);
    }
    public double getDoubleValue(String name, double a_value) {
        try {
            String value = getValue(name, null);
            // A missing value throws when parsed and is caught, returning a_value.
            return (new Double(value)).doubleValue();
        } catch (Exception ex) {
            return a_value;
        }
    }

    /**
     * The default string goes through the same toPoint conversion as a configured value.
     */
    public Point getPointValue(String name, String defaultValue) {
        String value = getValue(name);
        if (value == null)
            return toPoint(defaultValue);
        else
            return toPoint(value);
    }

    public boolean getBooleanValue(String name, boolean defaultValue) {
        String value = getValue(name);
        if (value != null) {
            return toBoolean(value);
        } else {
            return defaultValue;
        }
    }

    /**
     * A configured value is read as a packed RGB integer, so an unparsable value yields 0 (black);
     * with no value the inherited getColor lookup is used.
     */
    public Color getColorValue(String name)
    {
        if (getValue(name)!=null)
            return new Color(getIntegerValue(name));
        else
            return getColor(name);
    }

    //----------------------------------------------------------------------

    public String getProtocolName() {
        // Drops everything up to the first dot: "*.Viewer" gives "Viewer"; with no dot indexOf
        // returns -1 and the whole name is returned.
        try {
            return protocolName.substring(protocolName.indexOf(".")+1);
        } catch (Exception ex) {
            return protocolName;
        }
    }

    public String getModalityName() {
        return modalityName;
    }

    public String getImageType() {
        try {
            // Returns typeName. "static" is returned only when typeName is null, as after
            // dispose.
            return typeName != null ? typeName : "static";
        } catch (Exception ex) {
            return "static";
        }
    }

    public Properties getLocalProperties() {
        return local;
    }

    //----------------------------------------------------------------------

    public Object getLocation(String name) {
        // A "<tag>.position" setting containing a comma after its first character is read as a
        // point, any other value as an anchor name; with none, the anchor depends on the tag's
        // group, so "[0x0008][0x0020]" (group 0x0008) defaults to "tl".
        String tag = name;
        int p = name.indexOf("=");
        if (p > 0) {
            // Drops any "=format" suffix so the position is looked up by the bare tag.
            tag = name.substring(0, p);
        }
        String pos = getValue(tag+".position");
        if (pos == null) {
            getModalityName();
            switch (DicomDict.getDicomGroup(tag)) {
            case 0x0008: return new Integer(toAnchor("tl"));
            case 0x0018: return new Integer(toAnchor("bl"));
            case 0x0020: return new Integer(toAnchor("br"));
            case 0x0028: return new Integer(toAnchor("br"));
            case 0x0032: return new Integer(toAnchor("br"));
            case 0x0038: return new Integer(toAnchor("tl"));
            case 0x0040: return new Integer(toAnchor("br"));
            case 0x0054: return new Integer(toAnchor("bl"));
            default:     return new Integer(toAnchor("tl"));
            }
        } else if (pos.indexOf(",")>0) {
            return getPointValue(tag+".position", "-1,-1");
        } else {
            return new Integer(toAnchor(pos));
        }
    }

    public String getFormattedValue(DataFile df, String tagName)
    {
        return getFormattedValue(df, tagName, -1);
    }

    /**
     * The name may be "tag=format"; a "<tag>.value" setting replaces the file value, unless it
     * starts with "$", in which case the rest names another tag to read from df.
     */
    public String getFormattedValue(DataFile df, String tagName, int dang)
    {
        String e_tag = null;
        int p = tagName.indexOf("=");
        if (p > 0) {
            e_tag = tagName.substring(p+1);
            tagName = tagName.substring(0, p);
        }

        String value = getValue(tagName+".value");
        String dicomTag = tagName;
        if (value != null && value.startsWith("$")) {
            dicomTag = value.substring(1);
            value = null;
        }

        if (value == null) {
            // Tries each alias of the tag and stops at the first non-null string; a non-negative
            // dang is passed through to df.getString. df must be non-null here.
            String tags[] = DicomDict.getAllAliases(dicomTag);
            if (dang >= 0) {
                for (int i=0; i<tags.length; i++) {
                    if ((value = df.getString(tags[i], dang)) != null)
                        break;
                }
            } else {
                for (int i=0; i<tags.length; i++) {
                    if ((value = df.getString(tags[i])) != null)
                        break;
                }
            }
        }

        if (value != null) {
            // Sex codes F and M map to translated words; any other non-blank code is shown in
            // brackets after "Sex Unknown".
            if ("[0x0010][0x0040]".equals(dicomTag)) {
                if (value.equalsIgnoreCase("F")) {
                    value = NCaseUI.getTranslation("FEMALE");
                } else if (value.equalsIgnoreCase("M")) {
                    value = NCaseUI.getTranslation("MALE");
                } else {
                    if (value.trim().length()>0) {
                        value = NCaseUI.getTranslation("Sex Unknown")+"("+value+")";
                    } else {
                        value = NCaseUI.getTranslation("Sex Unspecified");
                    }
                }
            } else if (DicomDict.isDate(dicomTag)) {
                value = NCaseUI.getFormattedDate(value);
            } else if (DicomDict.isTime(dicomTag)) {
                value = NCaseUI.getFormattedTime(value);
            } else if (DicomDict.isName(dicomTag)) {
                // Name components separated by '^' become spaces and '=' becomes a comma.
                value = value.replace('^',' ').replace('=',',');
            }
        }
        if (value == null)
            value = "";

        // An inline format from the "=" suffix takes precedence over a "<tag>.format" setting;
        // with neither, the plain value is returned.
        String fmt = e_tag;
        if (fmt == null)
            fmt = getValue(tagName+".format");
        if (fmt == null)
            return value;


        // a simple state machine to do string formatting;
        // this variant uses '%' and '!!' to recognize format tags
        String data = "";
        int p0 = 0;
        try {
            // Copies literal text and replaces "!!" with the raw value, %s with the value, %d and
            // %f with the value parsed as int or double (the raw value if parsing fails); any
            // other "%x" pair is copied unchanged. "Field: %f T" with value "1.5" gives "Field:
            // 1.5 T". A lone "%" at the very end throws, and only the text built so far is
            // returned.
            while ((p = fmt.indexOf("%", p0)) >= 0 || fmt.indexOf("!!", p0) >= 0) {
                int q = fmt.indexOf("!!", p0);
                // "!!" is handled first when it occurs before the next "%" or when no "%" remains.
                if (q >= p0 && (p < 0 || p > q)) {
                    if (q > p0)
                        data += fmt.substring(p0, q);
                    data += value;
                    p0 = q+2;
                    continue;
                }
                if (p > p0)
                    data += fmt.substring(p0, p);
                String t = fmt.substring(p, p+2);
                if (t.equals("%d")) {
                    try {
                        data += Integer.parseInt(value);
                    } catch (Exception ex4) {
                        data += value;
                    }
                } else if (t.equals("%s")) {
                    data += value;
                } else if (t.equals("%f")) {
                    try {
                        data += (new Double(value)).doubleValue();
                    } catch (Exception ex5) {
                        data += value;
                    }
                } else {
                    data += t;
                }
                p0 = p+2;
            }
            return data + fmt.substring(p0);
        } catch (Exception ex) {
        }
        return data;
    }


    // ---------------------------------------------

    public int getLabelColour(String name) // from DICOM series labels
    {
        // Looks for "<name>.color", "<name>.colour", "color", then "colour"; with none it returns
        // the inherited "Tv.annotationColorIndex" integer, and a non-decimal value gives 0.
        String x = getValue(name+".color");
        if (x == null) {
            x = getValue(name+".colour");
            if (x == null) {
                x = getValue("color");
                if (x == null) {
                    x = getValue("colour");
                    if (x == null) {
                        return getInteger("Tv.annotationColorIndex");
                    }
                }
            }
        }
        try {
            return Integer.parseInt(x);
        } catch (Exception ex) {
            return 0;
        }
    }

    // ----------------------------------------------

    public String toString() {
        return "ProtocolUI["+protocolName+","+modalityName+","+typeName+","+screenName+","+cellName+"]";
    }

    /**
     * Clears the local table, which also empties it for any instance that shares it through the
     * copy constructor, and nulls every name; afterwards getImageType returns "static", while
     * getValue would fail on the null table.
     */
    public void dispose() {
        try {
            local.clear();
        } catch (Exception ex) {
        }
        local = null;
        modalityName = null;
        protocolName = null;
        typeName = null;
        screenName = null;
        cellName = null;
    }
}
