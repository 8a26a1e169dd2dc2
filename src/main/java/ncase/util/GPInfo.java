/*
 * Carries five public strings for a GP entry; the constructor sets them, and they can be changed
 * directly afterwards.
 */
package ncase.util;

public class GPInfo
{
    public String   code;
    public String   name;
    public String   practice;
    public String   pctCode;
    public String   pctAddress;
    
    public GPInfo(String code, String name, String practice, String pctCode, String pctAddress)
    {
        this.code = code;
        this.name = name;
        this.practice = practice;
        this.pctCode = pctCode;
        this.pctAddress = pctAddress;
    }
    
    /**
     * Joins the fields in constructor order inside GP[...], and null fields print as null.
     */
    public String toString()
    {
        return "GP["
                + code + ","
                + name + ","
                + practice + ","
                + pctCode + ","
                + pctAddress + "]";
    }
}
