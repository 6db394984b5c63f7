package tdls.xmlstream;

/**
 * This is thrown when the buffer becomes full.  The maximum number of elements
 * in the buffer is one less than the buffer size.
 * 
 */
public class CircularBufferFullException extends Exception
{
    /**
     * Thrown by CircularByteBuffer.write once it already holds bufferSize - 1 bytes.
     */
    public CircularBufferFullException(String msg) {
        super(msg);
    }
}
