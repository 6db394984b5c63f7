/*
 * Undoes the escaping that XMLEncodeInputStream applies, turning ^^ into '<', \^ into '^' and \\
 * into '\' in a byte stream. One byte of lookahead is held in currentChar. The constructor fills
 * it, and each read returns it and then refills it, taking one extra byte when the held byte and
 * the next one form an escape pair. A failed underlying read is stored in readError, not thrown at
 * once, so the next call throws it.
 */
package tdls.xmlstream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream for decoding strings that have been previously
 * encoded.
 *
 * <DL COMPACT>
 * <DT><DD>^^ -> &lt;
 * <DT><DD>\^ -> ^
 * <DT><DD>\\ -> \
 * </DL>
 * 
 *
 */
public class XMLDecodeInputStream extends FilterInputStream
{
         /**
          * Byte that the next read returns; it is -1 once the underlying stream has ended.
          */
         int currentChar;
         /**
          * A read error, thrown by the next call to read.
          */
         IOException readError;
         
         /**
          * Reads the first byte ahead so that read() always has a held byte. A failure is stored
          * so that the first read throws it.
          */
         public XMLDecodeInputStream(InputStream in) {
                  super(in);
                  try {
                      this.currentChar = super.read();
                  } catch (IOException e) {
                       e.printStackTrace();
                       readError = e;
                  }
                 
        }
        
        
        public int read() throws IOException {
                 int nextChar;
                 int retChar;
                 
                 if (readError != null)
                          throw readError;
                 // Example: for input a^^b the constructor holds 'a'. The first read returns 'a'
                 // and holds '^'. The second read sees '^' followed by '^', returns '<' and reads
                 // ahead to 'b'. After any match retChar is no longer '\\', so at most one of the
                 // three checks can match.
                 retChar = currentChar;
                 try {
                        nextChar = super.read();
                        currentChar = nextChar;
                        if (retChar == '^' && nextChar == '^')
                        {
                                 retChar = '<';
                                 currentChar = super.read();
                        }
                        if (retChar == '\\' && nextChar == '^')
                        {
                                 retChar = '^';
                                 currentChar = super.read();
                        }
                        if (retChar == '\\' && nextChar == '\\')
                        {
                                 retChar = '\\';
                                 currentChar = super.read();
                        }
                 } catch (IOException e) {
                             // A failed read is thrown by the next call, after the byte already
                             // taken is returned.
                             readError = e;
                 }
                 
                 return retChar;
        }
        
        
        /**
         * Decodes through read() one byte at a time, so an escape pair split across two calls is
         * still decoded. Returns -1 only when the very first byte is end of stream, and otherwise
         * returns the count stored. An IOException on the first byte propagates, while a later one
         * ends the loop early with a short count.
         */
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
         
         
}
