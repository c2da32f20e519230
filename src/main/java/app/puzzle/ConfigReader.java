/*
 * Reads a bracketed-section text resource into memory: readResource loads the raw bytes from the
 * "/b" resource folder, readText decodes them as UTF-8 and trims everything before the first '[',
 * and parse splits the text into sections stored in the sections table. getSection then returns
 * the lines of a named section. The constructor that takes a path parses immediately, while clear
 * empties the table so another file can be parsed into a fresh one.
 */
package app.puzzle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ConfigReader {

  /**
   * Maps each section name to a String[] of its non-blank lines, in file order; sections that end
   * up with no lines are never stored.
   */
  public Hashtable sections = new Hashtable( );

  /**
   * Replaces the table rather than emptying it, so an array already handed out by getSection stays
   * with the caller.
   */
  public final void clear( ) {
    sections = null;
    System.gc( );
    sections = new Hashtable( );
    new StringBuffer( );
  }
  
  public ConfigReader( ) {
    new StringBuffer( );
  }

  /**
   * Loads a config file
   * @throws IOException 
   */
  public ConfigReader(String path ) throws IOException {
    new StringBuffer( );
     parse( path );
  }

  
  /**
   * Walks the text line by line with sta as the line start and eol as the next line feed. A
   * "[name]" line closes the current section and opens a new one; other non-blank lines are added
   * to the open section, and lines before the first header are dropped. A repeated section name
   * overwrites the earlier entry.
   */
  public final void  parse( String path ) throws IOException {
    String line = null;
    String text = null;
    String secName = null;
    Vector vLines = new Vector();

    int sta, eol;
    sta = eol = 0;
    
    text = readText( path );
    // Section and lines extracting
    while  (true)
    {
      if ( (eol = text.indexOf( "\n",  eol)) != -1  || sta < eol  )  {
         // Ending at eol - 1 drops the character just before each line feed, such as the carriage
         // return of a CRLF line, so "[game]\r\n" yields "[game]".
         line =  text.substring( sta, eol != -1 ? eol - 1 : text.length ( )  );
      }
      else  {
         line =  text.substring( sta, text.length () );
      }
      // last line without a line break
      if ( eol == -1 )  {
          // The final line has no line feed after it, so it is added here before the flush below
          // stores the last section.
          if( secName != null && line != null &&  line.trim().length() > 0  )
          {
            vLines.addElement( line );
	  }
      }
      // if new section detect.. 
      if ( (line.startsWith( "[" ) && line.endsWith( "]" )) || eol == -1 )  {
        if (  secName != null && vLines.size () > 0 )   {
          String res[] = new String[vLines.size( )];
          vLines.copyInto( res );
          sections.put( secName, res );
          vLines = new Vector( );
        }
	
        if ( eol == -1 ) {
	  break;
	 }	
        // Strips the brackets, e.g. "[levels]" becomes "levels".
        secName = line.substring( 1, line.length( ) - 1 );
        vLines = new Vector( );
      } 
      else if( secName != null && line != null &&  line.trim().length() > 0  )  {
        vLines.addElement(  line );
      }     
      // Skips past the line feed so the next search starts on the following line.
      sta  = ++eol;
    }
  }

  /**
   * Decodes UTF-8 by hand, supporting 1- to 3-byte sequences, into one char per decoded character.
   * Any malformed or truncated sequence, or a 4-byte lead, abandons the decoding and returns the
   * whole byte array through the platform default charset, without the head trimming done at the
   * end.
   */
  public final String readText(String pathName) throws IOException {
    byte[] b = readResource(pathName);
    if (b == null) {
       throw new IOException("resource not found: " + pathName);
    }

    char[] utf16 = new char[b.length];
    int read  = 0, b1, b2, b3;
    int count = -1;

    while (read < b.length) {
       b1 = b[read] & 0xFF;
       // The top four bits of the lead byte select the sequence length: 0 to 7 is ASCII, 12 or 13
       // starts a 2-byte sequence, 14 a 3-byte one.
       switch (b1 >> 4) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
             // single byte
             utf16[++count] = (char) b1;
             read++;
             break;
          case 12:
          case 13:
             // two byte
             read  += 2;
             if (read > b.length) {
                return new String(b, 0, b.length);
             }
             b2 = b[read  - 1];
             if ((b2 & 0xC0) != 0x80) {
                return new String(b, 0, b.length);
             }
             // Example: bytes C3 A9 give ((0x03) << 6) | 0x29 = 0xE9.
             utf16[++count] = (char) (((b1 & 0x1F) << 6) | (b2 & 0x3F));
             break;
          case 14:
             read  += 3;
             if (read > b.length) {
                return new String(b, 0, b.length);
             }
             b2 = b[read - 2];
             b3 = b[read - 1];
             if ((b2 & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80) {
                return new String(b, 0, b.length);
             }
             utf16[++count] = (char) (
                  ((b1 & 0x0F) << 12) | ((b2 & 0x3F) << 6) | ((b3 & 0x3F) << 0));
             break;
          default:
             return new String(b, 0, b.length);
       }
    }

// remove garbage at the head of the array
    int head = 0;
    // Drops anything before the first '[', such as a byte-order mark decoded as U+FEFF; if no '['
    // exists, head passes count and an empty string is returned.
    while (head <= count) {
       if (utf16[head] == '[') {
          break;
       }
       head++;
    }

    return new String(utf16, head, count - head + 1);
  }

  /**
   * Loads resource from jar.
   * @param pathName the resource name to read.
   * @return Read resource as a byte array or null if not found.
   */

  public final byte[] readResource(final String pathName) {
     ByteArrayOutputStream btArr = null;
     InputStream in = null;
     byte[] data = null;
     // A path with or without a leading slash maps to the same resource: "cfg.txt" and "/cfg.txt"
     // both become "/b/cfg.txt". Any exception leaves data null, so a failed read looks the same
     // as a missing resource.
     try {
         in = getClass().getResourceAsStream( pathName.startsWith( "/") ? "/b" + pathName : "/b/" + pathName );
	 if( null != in  ) {
            btArr = new ByteArrayOutputStream();
            int i = in.read();
            while (i >= 0) {
               btArr.write(i);
               i = in.read();
            }
            data = btArr.toByteArray();
	 }
     } catch (Exception e) {
     } finally {
         try {
             if (in != null) {
                 in.close();
             }
         } catch ( Exception err ){}
         try {
             if ( btArr != null ) {
                 btArr.close();
             }
         }  catch ( Exception err ){}
     }
    return data;
  }

  
  /**
   * Gets a section of the config file.
   * @return An array of lines in the Section or <code>null</code>.
   */
  public final String[] getSection(String key) {
    // A null key or a missing section both give null; the returned array is the one held in the
    // table, not a copy.
    try {
     if (key == null) {
        throw new NullPointerException("key is null");
     }

     if ( sections.get(key) == null) {
        return null;
     }
     return (String[]) sections.get(key);
    }
    catch( Exception e ) {
      return null;
    }
  }
}
