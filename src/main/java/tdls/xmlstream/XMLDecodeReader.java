/*
 * Decodes the ^^, \^ and \\ escapes back to '<', '^' and '\' on a character stream, with the same
 * logic as the byte-stream decoder. The char held in currentChar is returned by each read, which
 * then reads ahead to replace it. When the held char and the next one form an escape pair, it
 * consumes one more char. A read failure is stored in readError, so the char already taken is
 * still returned and every later call throws.
 */
package tdls.xmlstream;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader for decoding strings that have been previously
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
public class XMLDecodeReader extends FilterReader
{
         /**
          * Char that the next read returns, or -1 after the underlying reader ends.
          */
         int currentChar;
         /**
          * A read error, thrown by the next call to read.
          */
         IOException readError;
         
         /**
          * Reads one char ahead, because read() returns the held char and not a fresh one. A
          * failure here makes the first read throw.
          */
         public XMLDecodeReader(Reader in) {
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
                 // Example: for input x\\^ the first read returns 'x' and holds '\'. The second
                 // read sees '\' then '\', returns '\' and holds '^'. The third read returns '^'
                 // unchanged, because no char follows it. Each substitution changes retChar, so
                 // the later checks cannot match a second time.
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
                             // An IOException is thrown by the next call, once the char already
                             // held is returned.
                             readError = e;
                 }
                 
                 return retChar;
        }
        
        
        /**
         * Fills cbuf from read() one decoded char at a time. Returns -1 only if the first char is
         * end of stream, and otherwise returns the number stored, which is below len when the
         * stream ends or a later read fails.
         */
        public int read(char[] cbuf, int off, int len) throws IOException
        {
                  int currLen, retVal;
                  
                  if (len <= 0)
                                return 0;
                 
                  retVal = read();
                  if (retVal == -1)
                            return -1;
                  cbuf[off] = (char)retVal;
                  currLen = 1;
                  
                  try {
                           for(; currLen < len;)
                           {
                                      retVal = read();
                                       
                                      if (retVal != -1)
                                      {
                                                 if (cbuf != null)
                                                           cbuf[off + currLen] = (char)retVal;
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
