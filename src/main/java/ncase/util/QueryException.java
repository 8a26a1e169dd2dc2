/*
 * Exception with a message and an optional underlying Exception, which toString appends after "
 * <<" when present.
 */
package ncase.util;

public class QueryException extends Exception {
     /**
      * Stays null with the message-only constructor, so toString then omits the suffix.
      */
     private Exception failure = null;

     public QueryException(String msg, Exception failure) {
          super(msg);
          this.failure = failure;
     }
     public QueryException(String msg) {
          super(msg);
     }
     
     public String toString() {
          if (failure == null) {
               return "QueryException:" + this.getMessage();
          } else {
               return "QueryException:" + this.getMessage() + " <<" + failure;
          }
     }
}
