/*
 * Parses a URI string with a single character-by-character state machine into offsets and path
 * segments, and resolves relative references against it. The public constructor parses the base
 * and records only offsets. resolve builds a second instance for the reference and parses it with
 * keepParts set, so its parts are kept as strings. It then takes the scheme and host from the base
 * where the reference has none, takes the base path and query where needed, and rebuilds the path
 * from both segment stacks. toString assembles the result, and failures surface as CodedException
 * 210.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Stack;

public final class UrlResolver {
   /**
    * Offsets into input found by parse; -1 means the part was not seen.
    */
   private int schemeEnd = -1;
   private int authorityStart = -1;
   private int authorityEnd = -1;
   private int pathStart = 0;
   private int pathEnd = -1;
   private int segmentStart = -1;
   private int queryStart = -1;
   private int queryEnd = -1;
   private int fragmentStart = -1;
   private String input;
   private String baseUri;
   /**
    * These strings are filled only when parse runs with keepParts true, and resolve may set them
    * before toString reads them.
    */
   private String scheme;
   private String host;
   private String path;
   private String query;
   private String fragment;
   private char[] chars;
   /**
    * Set by parse: 1 once a scheme colon is seen, 2 for a leading slash, 3 for a leading '#' (with
    * keepParts), otherwise 0.
    */
   private int kind;
   private int pos = 0;
   /**
    * Start of the part currently being scanned; each mark method moves it past the delimiter it
    * handles.
    */
   private int tokenStart = 0;
   private char current;
   /**
    * 0 at the start, 1 after the scheme colon, 2 inside the authority, 4 in the path, 5 in the
    * query, 10 when parsing is finished.
    */
   private int state = 0;
   private int length = -1;
   private String segment;
   /**
    * Path segments in input order, each after the first keeping its leading '/'.
    */
   private Stack segments;
   /**
    * Built by the first toString call and reused after that.
    */
   private StringBuffer cached;

   /**
    * With parseNow false the caller must run parse itself, as resolve does with keepParts true; a
    * null input fails with 210 before any field is set.
    */
   private UrlResolver(String input, boolean parseNow) throws CodedException {
      if (input == null) {
         throw new CodedException(210);
      } else {
         this.input = input;
         this.kind = 0;
         if (parseNow) {
            this.parse(false);
         }

      }
   }

   public UrlResolver(String input) throws CodedException {
      this(input, true);
   }

   // Returns the kind of the URI: 0 plain, 1 absolute, 2 root-relative, 3 fragment only.
   private int parse(boolean keepParts) throws CodedException {
      try {
         this.chars = this.input.toCharArray();
         this.length = this.chars.length;
         this.segments = new Stack();
         // Empty input skips the loop and yields kind 0 with no segments.
         if (this.length > 0) {
            while(this.state < 10) {
               this.current = this.chars[this.pos];
               switch(this.current) {
               // Only a colon in state 0 marks a scheme; later colons, as in ports or path text,
               // are ignored.
               case ':':
                  switch(this.state) {
                  case 0:
                     this.markScheme(keepParts);
                     this.kind = 1;
                     if (keepParts) {
                        return this.kind;
                     }
                  default:
                     break;
                  }
                  break;
               case '/':
                  switch(this.state) {
                  case 0:
                     // Two slashes in state 0 open an authority; a single slash closes the segment
                     // before it.
                     if (this.pos < this.length - 1 && this.chars[this.pos + 1] == '/') {
                        // a network-path reference ("//host/path") starts at the root as well
                        if (this.pos == 0) {
                           this.kind = 2;
                        }
                        ++this.pos;
                        this.skipSlash();
                     } else {
                        if (this.pos == 0) {
                           this.kind = 2;
                        }

                        // At position 0 the segment is empty and nothing is pushed, but
                        // segmentStart moves so the next segment keeps this slash.
                        this.pushSegment();
                     }
                     break;
                  case 1:
                     // After "scheme:", a double slash starts the authority and a single slash
                     // starts the path at once.
                     if (this.pos < this.length - 1 && this.chars[this.pos + 1] == '/') {
                        ++this.pos;
                        this.skipSlash();
                     } else {
                        this.markSegmentStart();
                     }
                     break;
                  case 2:
                     // markAuthority leaves tokenStart on this slash, so the first path segment
                     // and the path both include it.
                     this.markAuthority(keepParts);
                     this.state = 4;
                     break;
                  case 4:
                     this.pushSegment();
                  }
                  break;
               case '?':
                  switch(this.state) {
                  case 0:
                     // A '?' at position 0, as in "?y", has no path before it, so only the query
                     // starts.
                     if (this.pos > 0) {
                        this.pushSegment();
                        this.markPath(keepParts);
                     }

                     this.markQuery();
                     break;
                  case 2:
                     this.markAuthority(keepParts);
                     this.markQuery();
                     break;
                  case 4:
                     this.pushSegment();
                     this.markPath(keepParts);
                     this.markQuery();
                  }
                  break;
               case '#':
                  switch(this.state) {
                  case 0:
                     if (this.pos > 0) {
                        this.pushSegment();
                        this.markPath(keepParts);
                     }

                     // Only a '#' at position 0 with keepParts set makes the reference
                     // fragment-only.
                     this.markRest(keepParts);
                     if (this.pos == 0 && keepParts) {
                        this.kind = 3;
                     }
                     break;
                  case 1:
                     this.tokenStart = this.pos + 3;
                     this.markRest(keepParts);
                     break;
                  case 2:
                     this.markAuthority(keepParts);
                     // markAuthority leaves tokenStart on the '#', so it is stepped past here.
                     ++this.tokenStart;
                     this.markRest(keepParts);
                     break;
                  case 4:
                     this.pushSegment();
                     this.markPath(keepParts);
                     this.markRest(keepParts);
                     break;
                  case 5:
                     this.markFragment(keepParts);
                     this.markRest(keepParts);
                  }
               }

               // At the last character pos is moved to length, so the open part closes at the end
               // of input as if a delimiter followed.
               if (this.pos < this.length - 1) {
                  ++this.pos;
               } else {
                  switch(this.state) {
                  case 0:
                     ++this.pos;
                     this.pushSegment();
                     this.markPath(keepParts);
                     break;
                  case 2:
                     ++this.pos;
                     this.markAuthority(keepParts);
                     break;
                  case 4:
                     ++this.pos;
                     this.pushSegment();
                     this.markPath(keepParts);
                     break;
                  case 5:
                     ++this.pos;
                     this.markFragment(keepParts);
                  }

                  this.state = 10;
               }
            }
         }

         return this.kind;
      } catch (Exception e) {
         throw new CodedException(210, this.input);
      }
   }

   /**
    * The scheme runs from 0 to the colon; the next part starts after it unless the colon ends the
    * input.
    */
   private void markScheme(boolean keepParts) {
      this.schemeEnd = this.pos;
      if (keepParts) {
         this.scheme = this.input.substring(0, this.schemeEnd);
      }

      if (this.pos < this.length - 1) {
         this.tokenStart = this.pos + 1;
      }

      this.state = 1;
   }

   /**
    * Called with pos on the second slash, so the authority starts right after it.
    */
   private void skipSlash() {
      this.tokenStart = this.pos + 1;
      this.state = 2;
   }

   private void markAuthority(boolean keepParts) {
      this.authorityStart = this.tokenStart;
      this.authorityEnd = this.pos;
      if (keepParts) {
         this.host = this.input.substring(this.authorityStart, this.authorityEnd);
      }

      this.tokenStart = this.pos;
   }

   private void markSegmentStart() {
      this.tokenStart = this.pos;
      this.state = 4;
   }

   /**
    * The first segment starts at tokenStart, later ones at the previous delimiter, which keeps
    * their leading '/'. Example: "a/b" pushes "a" and then "/b". Empty segments are not pushed.
    */
   private void pushSegment() {
      if (this.segmentStart == -1) {
         this.segment = this.input.substring(this.tokenStart, this.pos);
      } else {
         this.segment = this.input.substring(this.segmentStart, this.pos);
      }

      if (this.segment.length() > 0) {
         this.segments.push(this.segment);
      }

      this.segmentStart = this.pos;
      this.state = 4;
   }

   private void markPath(boolean keepParts) {
      this.pathStart = this.tokenStart;
      this.pathEnd = this.pos;
      if (keepParts) {
         this.path = this.input.substring(this.pathStart, this.pathEnd);
      }

      // A delimiter that ends the input starts an empty part after it.
      if (this.pos < this.length) {
         this.tokenStart = this.pos + 1;
      }

   }

   /**
    * Query text begins after the '?'; its end is set later by markFragment.
    */
   private void markQuery() {
      if (this.pos < this.length) {
         this.tokenStart = this.pos + 1;
      }

      this.state = 5;
   }

   /**
    * Closes the query, running from tokenStart to the '#' or the end of input.
    */
   private void markFragment(boolean keepParts) {
      this.queryStart = this.tokenStart;
      this.queryEnd = this.pos;
      if (keepParts) {
         this.query = this.input.substring(this.queryStart, this.queryEnd);
      }

      if (this.pos < this.length) {
         this.tokenStart = this.pos + 1;
      }

   }

   /**
    * Everything from tokenStart to the end is the fragment, and parsing stops.
    */
   private void markRest(boolean keepParts) {
      this.fragmentStart = this.tokenStart;
      if (keepParts) {
         this.fragment = this.input.substring(this.fragmentStart);
      }

      this.state = 10;
   }

   public final String getBaseUri() {
      if (this.baseUri == null) {
         if (this.fragmentStart > 0) {
            this.baseUri = this.input.substring(0, this.fragmentStart - 1);
         } else {
            this.baseUri = this.input;
         }
      }

      return this.baseUri;
   }

   public final String resolve(String reference) throws CodedException {
      if (reference == null) {
         throw new CodedException(210);
      } else {
         UrlResolver target = new UrlResolver(reference, false);
         int targetKind;
         if ((targetKind = target.parse(true)) == 1) {
            return reference;
         } else if (targetKind == 3) {
            // A base with no fragment is used whole.
            return this.fragmentStart == -1 ? this.input + reference : this.getBaseUri() + reference;
         } else {
            boolean wentUp = false;
            if (this.kind != 1) {
               throw new CodedException(210);
            } else {
               // The base kept no strings, so its scheme comes from its offsets.
               if (target.scheme == null) {
                  if (this.schemeEnd <= -1) {
                     throw new CodedException(210);
                  }

                  target.scheme = this.input.substring(0, this.schemeEnd);
               }

               boolean inheritPath = true;
               // A reference with its own host takes no path from the base, and if it has a path
               // it must be root-relative, or 210 is thrown.
               if (target.host != null) {
                  inheritPath = false;
                  if (target.path != null) {
                     if (target.kind != 2) {
                        throw new CodedException(210);
                     }

                     if (target.path == null) {
                        if (this.pathStart > -1 && this.pathEnd > -1 && this.pathStart < this.pathEnd) {
                           target.path = this.input.substring(this.pathStart, this.pathEnd);
                        }

                        if (target.query == null && this.queryStart > -1 && this.queryEnd > -1 && this.queryStart < this.queryEnd) {
                           target.query = this.input.substring(this.queryStart, this.queryEnd);
                        }
                     }
                  }
               } else if (this.host == null && this.authorityStart > -1 && this.authorityEnd > -1 && this.authorityStart < this.authorityEnd) {
                  target.host = this.input.substring(this.authorityStart, this.authorityEnd);
               }

               if (inheritPath) {
                  // A root-relative reference keeps its own path; only without one does it take
                  // the base path, and then the base query if it has none.
                  if (target.kind == 2) {
                     if (target.path == null) {
                        if (this.pathStart > -1 && this.pathEnd > -1 && this.pathStart < this.pathEnd) {
                           target.path = this.input.substring(this.pathStart, this.pathEnd);
                        }

                        if (target.query == null && this.queryStart > -1 && this.queryEnd > -1 && this.queryStart < this.queryEnd) {
                           target.query = this.input.substring(this.queryStart, this.queryEnd);
                        }
                     }
                  } else {
                     // The base stack is copied so popping here leaves this instance reusable for
                     // further resolve calls.
                     target.path = null;
                     Stack base = this.copyStack();
                     // drop the last base segment; the reference replaces it
                     if (target.segments != null && !target.segments.isEmpty() && base != null && !base.isEmpty()) {
                        // Pushing "/" keeps the base directory: "/b", "/c", "/d" becomes "/b",
                        // "/c", "/" for reference "g", which joins to "/b/c/g".
                        base.pop();
                        base.push("/");
                     }

                     String first;
                     // A leading "." segment is removed and the slash is cut from the next one, so
                     // "./g", parsed as "." and "/g", becomes "g".
                     if (target.segments != null && !target.segments.isEmpty() && (first = (String)target.segments.firstElement()).length() == 1 && first.charAt(0) == '.') {
                        target.segments.removeElementAt(0);
                        if (!target.segments.isEmpty()) {
                           String stripped = ((String)target.segments.elementAt(0)).substring(1);
                           target.segments.setElementAt(stripped, 0);
                        }
                     }

                     if (target.segments != null && !target.segments.isEmpty()) {
                        String next = (String)target.segments.firstElement();
                        boolean firstUp = true;

                        // Each leading ".." pops one base segment, and the first also pops the "/"
                        // pushed above. With base "/b", "/c", "/", "../g" leaves "/b" and joins to
                        // "/b/g"; climbing past the first segment throws 210.
                        while(next != null && (next.equals("..") || next.equals("/.."))) {
                           target.segments.removeElementAt(0);
                           if (firstUp && !base.isEmpty() && firstUp) {
                              firstUp = false;
                              base.pop();
                           }

                           if (base.isEmpty()) {
                              throw new CodedException(210);
                           }

                           base.pop();
                           wentUp = true;
                           if (!target.segments.isEmpty()) {
                              next = (String)target.segments.firstElement();
                           } else {
                              next = null;
                           }
                        }

                        // A reference made only of ".." segments must end in a slash, so ".."
                        // against "/b/c/d" gives "/b/".
                        if (wentUp && next == null && base != null) {
                           if (!base.isEmpty()) {
                              String last;
                              if ((last = (String)base.elementAt(base.size() - 1)) != null && !last.endsWith("/")) {
                                 base.push("/");
                              }
                           } else {
                              base.push("/");
                           }
                        }
                     }

                     // Every segment carries its own slash, so base and reference segments are
                     // concatenated without separators.
                     StringBuffer joined = new StringBuffer();
                     Enumeration elements;
                     if (base != null) {
                        elements = base.elements();

                        while(elements.hasMoreElements()) {
                           String part = (String)elements.nextElement();
                           joined.append(part);
                        }
                     }

                     if (target.segments != null) {
                        for(elements = target.segments.elements(); elements.hasMoreElements(); joined.append((String)elements.nextElement())) {
                        }
                     }

                     target.path = joined.toString();
                  }
               }

               // The query may also come from the reference offsets.
               if (target.query == null && target.queryStart > -1 && target.queryEnd > -1 && target.queryStart < target.queryEnd) {
                  target.query = reference.substring(target.queryStart, target.queryEnd);
               }

               if (target.fragment == null && target.fragmentStart > -1 && target.fragmentStart < target.length) {
                  target.query = reference.substring(target.fragmentStart);
               }

               return target.toString();
            }
         }
      }
   }

   /**
    * Shallow copy of the segment stack in the same order.
    */
   private Stack copyStack() {
      Stack copy = new Stack();

      for(Enumeration elements = this.segments.elements(); elements.hasMoreElements(); copy.addElement(elements.nextElement())) {
      }

      return copy;
   }

   /**
    * Absolute and fragment-only inputs are returned as given. Other kinds are assembled once from
    * scheme, host, path, query and fragment, and later calls return that text even if the fields
    * change. A "file" scheme gets "//" after the colon, and a host adds its own "//".
    */
   public final String toString() {
      if (this.kind != 1 && this.kind != 3) {
         if (this.cached == null) {
            this.cached = new StringBuffer();
            if (this.scheme != null) {
               this.cached.append(this.scheme);
               this.cached.append(':');
               if (this.scheme.equals("file")) {
                  this.cached.append("//");
               }
            }

            if (this.host != null) {
               this.cached.append("//");
               this.cached.append(this.host);
            }

            if (this.path != null) {
               this.cached.append(this.path);
            }

            if (this.query != null) {
               this.cached.append('?');
               this.cached.append(this.query);
            }

            if (this.fragment != null) {
               this.cached.append('#');
               this.cached.append(this.fragment);
            }
         }

         return this.cached.toString();
      } else {
         return this.input;
      }
   }
}
