package ncase.util;

/**
 * A Micas curve file ("curve*.hd"): the header as for MicasFile, the values in the .dt file,
 * (0028,0011) points per curve and (0028,0010) x (0028,0008) curves.
 */
public class MicasCurveFile extends CurveFile {

    public MicasCurveFile(String path, String user, String pw, MicasHdr details) throws Exception {
        super();
        MicasFile.readHeader(this, path, user, pw, details);
        int points = getInteger("[0x0028][0x0011]");
        int curves = Math.max(1, getInteger("[0x0028][0x0010]")) * Math.max(1, getInteger("[0x0028][0x0008]"));
        double[] v = MicasFile.readValues(this, points * curves);
        createCurves(points, curves);
        float[] c = (float[]) getData();
        for (int i = 0; i < c.length; i++)
            c[i] = (float) v[i];
    }
}
