/*
 * Typed event carrying a source and an untyped parameter object, with the type taken from the
 * constants below.
 */
package ncase.swing;

/**
 * Allows event / action coupling, e.g., for decoupling of colour changes
 */


public class TvEvent {
  
  public static final int SET_SCROLLABLE_VALUE = 1;
  public static final int COLOR_CHANGE = 2;
  public static final int IMAGE_GENERATED = 3;
  
  private int type;
  private Object src, eventParams;  
  
  
  public TvEvent(int type, Object src, Object eventParams) {
    this.type = type;
    this.src = src;
    this.eventParams = eventParams;
  }
  
  public Object getSource() { return this.src; }
  public Object getParams() { return this.eventParams; }
  public int getType() { return this.type; }
  
  /**
   * Only two types get their own text; IMAGE_GENERATED and any other value print as "Unknown"
   * followed by the parameters.
   */
  public String toString() {
    String cap = "TvEvent:";
    switch (type) {
      case SET_SCROLLABLE_VALUE: return cap + "Set Scrollable = "+eventParams;
      case COLOR_CHANGE: return cap + "Color Change = "+eventParams;
      default: return cap+"Unknown,"+eventParams;
    }
  }
  
  
}
