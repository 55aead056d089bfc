/*
 * Compiles a markup page into a compact byte form. Tags, attributes and text become one-byte
 * codes, most followed by two-byte indexes into a shared string pool, written into a buffer sized
 * to the input. The tokenizer feeds tokens one at a time, and FormatTables maps names and values
 * to codes. CacheManager supplies the data for attributes that reference resources, and everything
 * lands in a Document. Meta tags before the body fill the document attribute table, while body
 * content fills the page data, and ids on tags with page slots are recorded per page.
 */
package unnamed;

import com.siemens.ct.max.Max;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public final class WmlEncoder {
   private FormatTables formats;
   private CacheManager cacheManager;
   private MarkupTokenizer tokenizer = new MarkupTokenizer();
   /**
    * The Document being built by the current encode call; each call replaces it.
    */
   private Document output;
   /**
    * When true, encode moves the game's progress value upward while writing.
    */
   public boolean showProgress;
   private int progressStart;
   private int progressScale;
   /**
    * When false, the string pool and each loaded resource must fit in 0xffff bytes.
    */
   private boolean extendedLengths;

   public WmlEncoder(FormatTables formats, CacheManager cacheManager) {
      this.formats = formats;
      this.cacheManager = cacheManager;
   }

   /**
    * length must be the input's byte count, since it sizes the output buffer and scales progress.
    * With strict set, unknown names and values and missing resources throw; otherwise those items
    * are dropped.
    */
   public final Document encode(InputStream input, int length, boolean strict) throws CodedException {
      byte[] httpEquiv = null;
      int totalLength = length;
      byte[] buffer = new byte[length];
      int position = 0;
      int tagStart = 0;
      // Code of the latest start or end tag; attribute values are looked up against it.
      byte tagCode = 0;
      boolean inMeta = false;
      boolean inBody = false;
      // Only tag 1 with type 7 or above allows sizes past 0xffff.
      this.extendedLengths = this.formats.getTag() == 1 && this.formats.getType() >= 7;

      try {
         this.tokenizer.load(input, length);
      } catch (IOException e) {
         throw new CodedException(CodedException.FILE_NOT_FOUND);
      }

      this.output = new Document(this.formats.getTag(), this.formats.getType(), this.formats.getBytes());

      int token = this.tokenizer.nextToken();
      if (this.showProgress) {
         this.progressStart = Max.getGame().getProgress();
         // The progress value is read once here and only moved upward from it.
         this.progressScale = (100 - this.progressStart) / 2;
      }

      // token types: 1 start tag, 2 attribute, 0 end tag, 3 text, -2 malformed, -1 end of input
      while(token != -1) {
         // Checked before each token because every new string grows the pool.
         if (!this.extendedLengths && this.output.stringTableSize > 0xffff) {
            throw new CodedException(290);
         }

         String tagName;
         byte[] value;
         if (token == 1) {
            // The body tag itself writes no byte; it only switches from head to body handling.
            if ((tagName = this.tokenizer.tagName).equals("body")) {
               inBody = true;
            } else if (inBody) {
               tagCode = this.formats.getTagCode(tagName);
               // For tags with a page slot, tagStart records where this tag's byte goes so an id
               // can point to it.
               if (this.formats.hasTag(tagCode)) {
                  tagStart = position;
               }

               // Outside strict mode an unknown tag writes nothing, but later tokens are still
               // processed.
               if (tagCode == 0) {
                  if (strict) {
                     throw new CodedException(CodedException.UNKNOWN_NAME, tagName);
                  }
               } else {
                  buffer[position] = tagCode;
                  ++position;
               }
            } else if (tagName.equals("meta")) {
               inMeta = true;
            }
         }

         if (!inBody) {
            if (token == 2) {
               String attrName = this.tokenizer.attrName;
               byte[] attrValue = this.tokenizer.attrValue;
               if (inMeta) {
                  // http-equiv names the entry and a later content attribute supplies its value;
                  // the name is not cleared between meta tags, so content needs some earlier
                  // http-equiv.
                  if (attrName.equals("http-equiv")) {
                     httpEquiv = attrValue;
                  } else if (attrName.equals("content") && httpEquiv != null) {
                     value = attrValue;
                     if ((new String(httpEquiv)).equals("expires")) {
                        value = this.convertExpires(new String(value)).getBytes();
                     }

                     String metaName;
                     this.output.attributes.put(metaName = new String(httpEquiv), value);
                     // Each entry adds its name and value lengths plus 4 to the table size.
                     this.output.attributeTableSize += metaName.length() + value.length + 4;
                  }
               }
            }

            if (token == 0 && this.tokenizer.tagName.equals("meta")) {
               inMeta = false;
            }
         } else {
            // A kept attribute is written as its code byte followed by a two-byte value index.
            if (token == 2) {
               String attrName = this.tokenizer.attrName;
               byte attrCode = this.formats.getAttributeCode(attrName);
               boolean keep = true;
               if (attrCode == 0) {
                  if (strict) {
                     throw new CodedException(CodedException.UNKNOWN_NAME, attrName);
                  }

                  keep = false;
               }

               byte[] attrValue = this.tokenizer.attrValue;
               int valueIndex;
               // findValueIndex returns a fixed value index, -1 for a value not allowed here, or
               // -2 for free text, which is unescaped and added to the string pool.
               if ((valueIndex = this.formats.findValueIndex(tagCode, attrCode, attrValue)) == -1) {
                  if (strict) {
                     throw new CodedException(CodedException.UNKNOWN_NAME, new String(attrValue));
                  }

                  keep = false;
               } else if (valueIndex == -2) {
                  attrValue = this.unescapeEntities(attrValue);
                  // addIfAbsent returns a new index as is and an existing one as -(index + 1), so
                  // -4 means index 3 already holds this text. Only new strings grow the pool size,
                  // by 2 plus their length.
                  if ((valueIndex = this.output.strings.addIfAbsent(attrValue)) >= 0) {
                     this.output.stringTableSize += 2 + attrValue.length;
                  } else {
                     valueIndex = -(valueIndex + 1);
                  }
               }

               String valueText = new String(attrValue);
               // For attributes that name external data, each distinct value index loads its
               // resource once, storing the bytes under that index and the content type string in
               // the pool.
               if (this.formats.matches(tagCode, attrCode)) {
                  if (this.output.contentTable == null) {
                     this.output.contentTable = new Hashtable();
                     this.output.textTable = new Hashtable();
                     this.output.contentKeys = new Vector();
                  }

                  Integer key = new Integer(valueIndex);
                  if (!this.output.contentTable.containsKey(key)) {
                     byte[] resource = this.cacheManager.getData(valueText);
                     String resourceName = this.cacheManager.getContentType(valueText);
                     if (resource != null && resource.length > 0) {
                        // Without extended lengths a resource over 0xffff bytes is refused.
                        if (!this.extendedLengths && resource.length > 0xffff) {
                           if (strict) {
                              throw new CodedException(910, valueText);
                           }

                           keep = false;
                        } else {
                           value = resourceName.getBytes();
                           int nameIndex;
                           if ((nameIndex = this.output.strings.addIfAbsent(value)) >= 0) {
                              this.output.stringTableSize += 2 + value.length;
                           } else {
                              nameIndex = -(nameIndex + 1);
                           }

                           // contentKeys keeps first-seen order; the two tables map the index to
                           // the bytes and to the type's string index.
                           this.output.contentTable.put(key, resource);
                           this.output.contentKeys.addElement(key);
                           this.output.textTable.put(key, new Integer(nameIndex));
                        }
                     } else {
                        if (strict) {
                           throw new CodedException(CodedException.UNKNOWN_FORMAT, valueText);
                        }

                        keep = false;
                     }
                  }
               }

               if (keep) {
                  buffer[position++] = attrCode;
                  ResourceWriter.putShort(buffer, position, valueIndex);
                  position += 2;
                  // The first id of a page names it; each id maps to tagStart in that page's
                  // table, and a repeated id in one page throws. Both steps add their byte counts
                  // to the page size.
                  if (attrName.equals("id") && this.formats.hasTag(tagCode)) {
                     int idIndex = this.formats.getIntValue(tagCode);
                     Hashtable ids = this.output.pageAttributes[idIndex];
                     if (this.output.pageNames[idIndex] == null) {
                        this.output.pageNames[idIndex] = valueText;
                        this.output.pageSizes[idIndex] += valueText.getBytes().length + 2;
                     }

                     if (ids.containsKey(valueText)) {
                        throw new CodedException(CodedException.UNKNOWN_NAME, valueText);
                     }

                     ids.put(valueText, new Integer(tagStart));
                     // Counted in bytes, as the table is written.
                     this.output.pageSizes[idIndex] += valueText.getBytes().length + 4;
                  }
               }
            }

            // A known end tag writes byte 47, the '/' character; the body end tag returns to head
            // handling.
            if (token == 0) {
               if ((tagName = this.tokenizer.tagName).equals("body")) {
                  inBody = false;
               } else if ((tagCode = this.formats.getTagCode(tagName)) == 0) {
                  if (strict) {
                     throw new CodedException(CodedException.UNKNOWN_NAME, tagName);
                  }
               } else {
                  buffer[position++] = 47;
               }
            }

            // Text is written as a zero byte followed by the two-byte string index.
            if (token == 3) {
               buffer[position++] = 0;
               value = this.unescapeEntities(this.tokenizer.text);
               int textIndex;
               if ((textIndex = this.output.strings.addIfAbsent(value)) >= 0) {
                  this.output.stringTableSize += 2 + value.length;
               } else {
                  textIndex = -(textIndex + 1);
               }

               ResourceWriter.putShort(buffer, position, textIndex);
               position += 2;
            }
         }

         if (token == -2) {
            throw new CodedException(CodedException.UNKNOWN_NAME);
         }

         token = this.tokenizer.nextToken();
         int progress;
         // Progress runs from the start value up by the scale, moving by 250 per input length of
         // output. For example, with a start of 20, the scale is 40 and the limit 60.
         if (this.showProgress && (progress = this.progressStart + position * 250 / totalLength) <= this.progressStart + this.progressScale) {
            Max.getGame().setProgress(progress);
         }
      }

      // The last token may have grown the string pool past the two-byte offsets too.
      if (!this.extendedLengths && this.output.stringTableSize > 0xffff) {
         throw new CodedException(290);
      }

      // dataSize counts one byte past the last written one; that byte was never written, so the
      // page ends in a zero.
      this.output.dataSize = position + 1;
      this.output.pageData = new byte[this.output.dataSize];
      if (buffer.length > 0 && this.output.dataSize > 0) {
         System.arraycopy(buffer, 0, this.output.pageData, 0, this.output.pageData.length);
      }

      return this.output;
   }

   // Replaces XML character entities with the bytes they stand for.
   private byte[] unescapeEntities(byte[] source) {
      // The result cannot outgrow the source, because each entity is longer than the one to three
      // bytes it becomes.
      byte[] result = new byte[source.length];
      int count = 0;
      int index = 0;

      for(int length = source.length; index < length; ++index) {
         byte current;
         if ((current = source[index]) != '&') {
            result[count] = current;
            ++count;
         } else {
            int start;
            // The scan stops on the ';', and the outer loop steps past it; without a ';' the rest
            // of the input is consumed.
            for(start = index; index < length && (char)source[index] != ';'; ++index) {
            }

            // Only the first one or two letters are checked, so "&lt;" and "&lxyz;" both give '<'.
            // An '&' at the very end of the input is dropped like an unknown entity.
            if (start + 1 >= length) {
            } else if ((char)source[start + 1] == 'l') {
               result[count] = 60;
               ++count;
            } else if ((char)source[start + 1] == 'g') {
               result[count] = 62;
               ++count;
            } else if ((char)source[start + 1] == 'q') {
               result[count] = 34;
               ++count;
            } else if ((char)source[start + 1] == 'a' && start + 2 < length && (char)source[start + 2] == 'p') {
               result[count] = 39;
               ++count;
            } else if ((char)source[start + 1] == 'a' && start + 2 < length && (char)source[start + 2] == 'm') {
               result[count] = 38;
               ++count;
            } else if ((char)source[start + 1] == '#') {
               try {
                  // This takes the digits between "&#" and ";". For example, "&#x41;" gives "x41",
                  // which is 0x41, or 'A'.
                  byte[] digits = new byte[index - start - 2];
                  System.arraycopy(source, start + 2, digits, 0, digits.length);
                  String number = new String(digits);
                  int code = 0;
                  // Without 'x' the digits are decimal, so "&#233;" gives 233, which becomes two
                  // UTF-8 bytes below. An empty or malformed number is caught and the entity
                  // dropped.
                  if (digits[0] == 'x') {
                     if (number.length() <= 1) {
                        throw new Exception();
                     }

                     code = Integer.parseInt(number.substring(1), 16);
                  } else {
                     code = Integer.parseInt(number);
                  }

                  // The char cast keeps only the low 16 bits of the code.
                  char character = (char)code;
                  String text = String.valueOf(character);

                  byte[] encoded;
                  try {
                     // The name "UTF_8" is tried first, then "UTF-8" if it is not supported.
                     encoded = text.getBytes("UTF_8");
                  } catch (UnsupportedEncodingException e) {
                     encoded = text.getBytes("UTF-8");
                  }

                  System.arraycopy(encoded, 0, result, count, encoded.length);
                  count += encoded.length;
               } catch (Exception e) {
               }
            }
         }
      }

      // Only the bytes actually produced are returned.
      byte[] trimmed = new byte[count];
      System.arraycopy(result, 0, trimmed, 0, count);
      return trimmed;
   }

   // Converts a meta "expires" value to milliseconds since the epoch; "+n" means n minutes from now.
   private String convertExpires(String value) {
      if ("never".equals(value)) {
         return (new Long(Long.MAX_VALUE)).toString();
      } else if ("always".equals(value)) {
         return (new Long(0L)).toString();
      } else {
         // A "+" value with a malformed number falls through to the date checks.
         if (value.length() > 1 && value.charAt(0) == '+') {
            String minutes = value.substring(1);
            long now = System.currentTimeMillis();

            try {
               return Long.toString(now + Long.parseLong(minutes) * 60000L);
            } catch (NumberFormatException e) {
            }
         }

         int length;
         // Dates are fixed-width: 20 characters end in 'Z', while 25 characters carry a signed
         // hh:mm offset after the seconds.
         if ((length = value.length()) == 20 || length == 25) {
            // The all-zero and all-nine forms map to 0 and the maximum value.
            if (value.startsWith("0000-00-00T00:00:00Z")) {
               return (new Long(0L)).toString();
            }

            if (value.startsWith("9999-99-99T99:99:99Z")) {
               return (new Long(Long.MAX_VALUE)).toString();
            }

            String yearText = value.substring(0, 4);
            String monthText = value.substring(5, 7);
            String dayText = value.substring(8, 10);
            String hourText = value.substring(11, 13);
            String minuteText = value.substring(14, 16);
            String secondText = value.substring(17, 19);
            String offsetHourText = null;
            String offsetMinuteText = null;
            char offsetSign = '+';
            if (length == 25) {
               offsetHourText = value.substring(20, 22);
               offsetMinuteText = value.substring(23);
               offsetSign = value.charAt(19);
            }

            try {
               int year = (new Integer(Integer.parseInt(yearText))).intValue();
               int month = (new Integer(Integer.parseInt(monthText))).intValue();
               int day = (new Integer(Integer.parseInt(dayText))).intValue();
               int hour = (new Integer(Integer.parseInt(hourText))).intValue();
               int minute = (new Integer(Integer.parseInt(minuteText))).intValue();
               int second = (new Integer(Integer.parseInt(secondText))).intValue();
               long offset = 0L;
               if (offsetHourText != null && offsetMinuteText != null) {
                  // An offset of "+02:00" gives (2 * 60 + 0) * 60 * 1000 = 7,200,000 ms.
                  offset = (long)(((new Integer(Integer.parseInt(offsetHourText))).intValue() * 60
                        + (new Integer(Integer.parseInt(offsetMinuteText))).intValue()) * 60 * 1000);
                  if (offsetSign == '-') {
                     offset = -offset;
                  }
               }

               TimeZone gmt = TimeZone.getTimeZone("GMT");
               Calendar calendar = Calendar.getInstance(gmt);
               // Fields 1, 2, 5, 11, 12, 13 and 14 are year, zero-based month, day of month, hour
               // of day, minute, second and millisecond, which is why month - 1 is set.
               calendar.set(1, year);
               calendar.set(2, month - 1);
               calendar.set(5, day);
               calendar.set(11, hour);
               calendar.set(12, minute);
               calendar.set(13, second);
               calendar.set(14, 0);
               // Subtracting the offset turns local time into GMT, so 12:00:00 at "+02:00" becomes
               // 10:00:00 GMT.
               return Long.toString(calendar.getTime().getTime() - offset);
            } catch (NumberFormatException e) {
            }
         }

         // Any other text, including malformed dates, counts as already expired.
         return (new Long(0L)).toString();
      }
   }
}
