package tdls.xmlstream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * An input stream for encoding data just prior to an XML parsing.
 *
 * <DL COMPACT>
 * <DT><DD>^ -> \^
 * <DT><DD>\ -> \\
 *
 * if there is a "&lt;" that is not a known XML element subsequence
 * <DT><DD>&lt; -> ^^
 *
 * The constructor must be given the Vector of complete XML Elements
 * (without the &lt; and &gt; char).  The constructor preloads up to 63
 * bytes of the underlying stream as lookahead.
 *
 * </DL>
 * 
 */
public class XMLEncodeInputStream extends FilterInputStream
{
         /**
          * Second char of a two-byte escape still owed to the caller, or -1 when none is pending.
          */
         int nextToReturn = -1;
         CircularByteBuffer circBuffer;
         Vector XMLElementVector;
         
         public XMLEncodeInputStream(InputStream in, Vector XMLElements) {
                  super(in);
                  
                  int readValue;
                  
                  // At most 64 bytes are ever buffered, since one byte is added before each byte
                  // taken out, well under the 1023 that size 1024 allows.
                  circBuffer = new CircularByteBuffer(1024);
                  XMLElementVector = XMLElements;
                 
                  try {
                    // The preload sets the lookahead: only the 63 bytes following a '<' are
                    // searched for an element name.
                    for (int i = 0; i < 63; ++i)
                    {
                        try {
                            readValue = super.read();
                        } catch (IOException e) {
                            // An IOException during preload is treated as the end of input.
                            readValue = -1;
                        }
                    
                        if (readValue == -1)
                            break;
                        circBuffer.write((byte)readValue);
                    }
                  } catch (CircularBufferFullException e)
                  {
                    System.out.println("Internal XML Input Stream error.");
                    e.printStackTrace();
                  }
        }
        
        /**
         * Keeps the circular buffer full and supplied with data from
         * the underlying stream from which this filter is reading.
         * At the end of the underlying stream nothing is written to
         * the buffer.
         */
        public void fillCircBuffer() 
            throws IOException, CircularBufferFullException
        {
                  int readValue;
                  
                  // At end of input nothing is written, so the lookahead drains as the remaining
                  // bytes are returned.
                  readValue = super.read();
                  if (readValue != -1)
                        circBuffer.write((byte)readValue);
        }
                  
        
        public int read() throws IOException {
                 char nextChar;
                 int retChar;
                 
                 // A pending escape half goes out before any new byte is taken, so escape pairs
                 // are never split.
                 if (nextToReturn != -1)
                 {
                           retChar = nextToReturn;
                           nextToReturn = -1;
                 }
                 else
                 {
                                try {    // a full buffer is reported and reading goes on
                                      // The refill happens before the byte is taken, so a failed
                                      // read loses nothing, and before the '<' scan so that the
                                      // scan sees the full lookahead after it.
                                      fillCircBuffer();
                                } catch (CircularBufferFullException e)
                                {
                                           System.out.println("XMLEncodeInputStream internal error.");
                                           e.printStackTrace();
                                }
                                retChar = circBuffer.read();
                                nextChar = (char)retChar;
                                
                                // Escapes: a '<' not starting a known element becomes ^^, '^'
                                // becomes \^, and '\' becomes \\.
                                if (nextChar == '<')
                                {
                                        if (!shouldNotBeEncoded())
                                        {
                                                 retChar = '^';
                                                 nextToReturn = '^';
                                        }
         
                                }
                                if (nextChar == '^')
                                {
                                         retChar = '\\';
                                         nextToReturn = '^';
                                }
                                if (nextChar == '\\')
                                {
                                         retChar = '\\';
                                         nextToReturn = '\\';
                                }
                  }
                 
                  return retChar;
        }
        
        
        public int read(byte[] b, int off, int len) throws IOException
        {
                  int currLen, retVal;
                  
                  if (len <= 0)
                                return 0;
                 
                  retVal = read();
                  if (retVal == -1)
                            return -1;
                  b[off] = (byte)retVal;
                  currLen = 1;
                  
                  try {
                           for(; currLen < len;)
                           {
                                      retVal = read();
                                       
                                      if (retVal != -1)
                                      {
                                                 if (b != null)
                                                           b[off + currLen] = (byte)retVal;
                                                 currLen++;
                                       }
                                       else
                                       {
                                                 break;
                                       }
                            }
                  } catch (IOException e)
                  {
                             // stop and return what has been read so far
                   }
                    
                   return(currLen);
         }
         
         /**
          * This method scans the circular buffer to determine if the chars
          * following a '&lt;' form a known XMLElement name.  If they do,
          * then this is returned as a true value.
          */
         public boolean shouldNotBeEncoded()
         {
                  
                  // A previous scan left copy at the write pointer; without this bytesToCopy would
                  // be 0 and no element would match.
                  circBuffer.copyReset();
                  
                  int tempLen = circBuffer.bytesToCopy();
                  byte[] tempUse = new byte[tempLen];
                           
                  for (int i = 0; i < tempLen; ++i)
                  {
                           int tempInt = circBuffer.copy();
                           if (tempInt == -1)
                                    break;
                           else
                                    tempUse[i] = (byte)tempInt;
                  }
                  // Bytes are decoded with the platform default charset.
                  String searchThis = new String(tempUse);
                  int spaceIndex = searchThis.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').indexOf(' ');
                  int greaterThanIndex = searchThis.indexOf('>');
                  
                  if (spaceIndex == -1)
                            spaceIndex = Integer.MAX_VALUE;
                  if (greaterThanIndex == -1)
                            greaterThanIndex =Integer.MAX_VALUE;
                  // The name ends at the first space, tab, line break or '>', or runs to the end of
                  // the lookahead; "/item>" gives "item" and "br/>" gives "br".
                  searchThis = searchThis.substring(0,Math.min(searchThis.length(), Math.min(spaceIndex, greaterThanIndex)));
                  // Stripping '/' at either end lets closing tags and empty-element tags match
                  // their element names.
                  if (searchThis.startsWith("/"))
                            searchThis = searchThis.substring(1, searchThis.length());
                  if (searchThis.endsWith("/"))
                            searchThis = searchThis.substring(0, searchThis.length() - 1);
                  
                  for (int i = 0; i < XMLElementVector.size(); ++i)
                  {
                           // The match is exact and case-sensitive; with an empty vector every '<'
                           // is encoded.
                           if (searchThis.equals(XMLElementVector.elementAt(i)))
                           {
                                     return true;
                           }
                  }
                  return false;
         }
         
         
}
