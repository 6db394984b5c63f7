package tdls.xmlstream;

/**
 *
 * CircularByteBuffer is an alternative to StringBuffers without nearly as much
 * space/time overhead. The data written must be bytes.  Strings can be
 * accomodated, but there might be problems if you get
 * multi-byte characters.  This class is used in the input streams for XML
 * encoding and decoding.
 *
 * The buffer is not expandable.  It is set to size 256 by default.
 * 
 */
public class CircularByteBuffer
{
    public byte[] buffer;
    public int bufferSize = 256; //default size
    /**
     * Read, write and copy run from 0 to bufferSize - 1. Copy stays between read and write, and
     * equal read and write pointers mean empty.
     */
    public int currReadPointer = 0, currWritePointer = 0, currCopyPointer = 0;
    
    /** 
     * creates byte buffer of default size
     */
    public CircularByteBuffer() {
        buffer = new byte[bufferSize];
    }
    
    /** 
     * creates buffer of supplied size
     */
    public CircularByteBuffer(int size) {
        bufferSize = size;
        buffer = new byte[bufferSize];
    }
    
    /**
     * @return number of bytes that would be returned by calls to copy.
     */
    public int bytesToCopy() {
        // When the pointers have wrapped, bufferSize 256 with copy 250 and write 4 gives 256 - 250
        // + 4 = 10 bytes.
        if (currWritePointer >= currCopyPointer)
            return (currWritePointer - currCopyPointer);
        else
            return(bufferSize - currCopyPointer + currWritePointer);
    }

    /**
     * Actually, a class should not have to expose this method.
     *
     *@return available bytes
     */
    public int bytesToRead() {
        if (currWritePointer >= currReadPointer)
            return (currWritePointer - currReadPointer);
        else
            return (bufferSize - currReadPointer + currWritePointer);
    }

    /**
     * Provides its own copy of the bytes aside from those buffered in the
     * CircularByteBuffer.  Keeps track of the number of bytes copied with an
     * extra pointer so as not to eliminate bytes read from the buffer.
     * NOTE: The copy is totally thread unsafe.
     *
     * @return single byte, or -1 if there is nothing left to copy
     */
    public int copy() {
        int val;
        if (bytesToCopy() == 0)
            return -1;

        val = buffer[currCopyPointer] & 0xFF;
        currCopyPointer++;
        if (currCopyPointer == bufferSize)
            currCopyPointer = 0;

        return(val);
    }
    
    /**
     * This moves the copy pointer to the read pointer.  It is used when the
     * the pair of copy/read methods are stationary.
     */
    public void copyReset() {
        // After an earlier scan the copy pointer may be ahead of read; resetting makes copying
        // start again from the oldest unread byte.
        currCopyPointer = currReadPointer;
    }

    /**
     * @return next available byte if present else -1
     */
    public int read() {
        int val;
        if (bytesToRead() == 0)
            return -1;

        val = buffer[currReadPointer] & 0xFF;
        // Moving copy along with read keeps copy from trailing read, which would make bytesToCopy
        // count bytes already consumed.
        if (currReadPointer == currCopyPointer) {
            currReadPointer++;
            currCopyPointer++;
            if (currReadPointer == bufferSize)
                currReadPointer = 0;
            if (currCopyPointer == bufferSize)
                currCopyPointer = 0;
        } else {
            currReadPointer++;
            if (currReadPointer == bufferSize)
                currReadPointer = 0;
        }
        return(val);        
    }
    
    /**
     * Write a single byte
     */
    public void write(byte wrByte) throws CircularBufferFullException
    {
        // One slot always stays unused, since a completely full buffer would leave write equal to
        // read and look empty; size 1024 holds 1023.
        if (this.bytesToRead() == (bufferSize - 1))
            throw new CircularBufferFullException("Circular Buffer Size Exceeded!");

        buffer[currWritePointer] = wrByte;
        currWritePointer += 1;
        if (currWritePointer == bufferSize)
            currWritePointer = 0;
    }
}
