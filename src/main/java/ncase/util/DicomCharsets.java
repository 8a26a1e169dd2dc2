/*
 * Turns a backslash-separated list of character-set terms into up to three Java charset names:
 * primary, glyph and phonetic, in that order. Each term is mapped by searching it for known
 * substrings in a fixed order, and a term that matches none is kept unchanged. The getters return
 * null for any position the input did not fill, and for all three when the input is null or empty.
 */
package ncase.util;

import java.util.StringTokenizer;

public class DicomCharsets
{
   /**
    * Holds the unparsed input; no getter returns it.
    */
   private String charsets;
   private String primaryCharset = null;
   private String glyphCharset = null;
   private String phoneticCharset = null;

   public DicomCharsets(String charsets)
   {
      this.charsets = charsets;
      // For null or empty input all three names stay null.
      if (charsets == null || charsets.length() < 1)
         return;
      // StringTokenizer skips empty tokens, so in "\\X" the term X becomes the primary charset
      // rather than the glyph charset.
      StringTokenizer s = new StringTokenizer(charsets, "\\");
      int count = 0;

      while (s.hasMoreTokens())
      {
         String temp = s.nextToken();
         // Terms containing "2022" take the first branch and never reach the checks below.
         int id = temp.indexOf("2022");

         if (id >= 0)
         {
            // Math.max is non-negative when either substring occurs; for example, "ISO 2022 IR
            // 149" contains "149" and becomes ISO2022KR.
            id = Math.max(temp.indexOf("KR"), temp.indexOf("149"));
            if (id >= 0)
               temp = "ISO2022KR";
            else
            {
               // A term with 2022 but none of KR, 149 or 13 becomes ISO2022JP.
               id = temp.indexOf("13");
               if (id >= 0)
                  temp = "JISAutoDetect";
               else
                  temp = "ISO2022JP";
            }
         }
         else
         {
            // The first substring found in this chain wins, so a term containing both "100" and
            // "192" becomes ISO8859_1.
            id = temp.indexOf("100");
            if (id >= 0)
               temp = "ISO8859_1";
            else
            {
               id = temp.indexOf("101");
               if (id >= 0)
                  temp = "ISO8859_2";
               else
               {
                  id = temp.indexOf("109");
                  if (id >= 0)
                     temp = "ISO8859_3";
                  else
                  {
                     id = temp.indexOf("110");
                     if (id >= 0)
                        temp = "ISO8859_4";
                     else
                     {
                        id = temp.indexOf("148");
                        if (id >= 0)
                           temp = "ISO8859_9";
                        else
                        {
                           id = temp.indexOf("144");
                           if (id >= 0)
                              temp = "ISO8859_5";
                           else
                           {
                              id = temp.indexOf("127");
                              if (id >= 0)
                                 temp = "ISO8859_6";
                              else
                              {
                                 id = temp.indexOf("126");
                                 if (id >= 0)
                                    temp = "ISO8859_7";
                                 else
                                 {
                                    id = temp.indexOf("138");
                                    if (id >= 0)
                                       temp = "ISO8859_8";
                                    else
                                    {
                                       id = temp.indexOf("166");
                                       if (id >= 0)
                                          temp = "TIS620";
                                       else
                                       {
                                          // Reached only by terms without "2022"; such a term
                                          // containing "149" still becomes ISO2022KR.
                                          id = temp.indexOf("149");
                                          if (id >= 0)
                                             temp = "ISO2022KR";
                                          else
                                          {
                                             id = temp.indexOf("192");
                                             if (id >= 0)
                                                temp = "UTF8";
                                             else
                                             {
                                                id = temp.indexOf("18030");
                                                if (id >= 0)
                                                   temp = "GB18030";
                                                else
                                                {
                                                   id = temp.indexOf("8859_1");
                                                   if (id >= 0)
                                                      temp = "ISO8859_1";
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
         // Positions are filled in input order: the first term is primary, the second glyph and
         // the third phonetic.
         if (count == 0)
            primaryCharset = temp;
         else if (count == 1)
            glyphCharset = temp;
         else
            phoneticCharset = temp;
         // Stops after three terms, so for "A\\B\\C\\D" the term D is ignored.
         if (++count > 2)
            break;
      }
   }

   public String getPrimary()
   {
      return primaryCharset;
   }

   public String getGlyph()
   {
      return glyphCharset;
   }

   public String getPhonetic()
   {
      return phoneticCharset;
   }
}
