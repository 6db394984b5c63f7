package tdls.tags;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import tdls.template.ServerUnaccessibleException;
import tdls.template.Template;
import tdls.utils.ExceptionHandler;
import tdls.xmlstream.CircularBufferFullException;
import tdls.xmlstream.CircularByteBuffer;

/**
 *	<p>
 *	This class handles the @INLINE attribute commands, which specify that the given
 *	file should be inlined into the XML stream.
 *	</p>
 */
public class WWInlineInputStream extends java.io.FilterInputStream {

	CircularByteBuffer circBuffer = new CircularByteBuffer(1024);
	Template template;
	WWInlineInputStream embeddedStream = null;
	boolean caching;

	/**
	 *	Constructor.
	 *	@param is		An InputStream from which this object 
	 *				will read data.
	 *	@param template		The XML Template being used.  This tag
	 *				uses it to request File streams.
	 */
	public WWInlineInputStream(InputStream is, Template template) {
		super(is);
		this.template = template;
		// The first 63 bytes are read ahead so that, after a '<' is read, the whole @INLINE tag is
		// already buffered for shouldBeInlined.
		int init = 63;
		int myIntChar;
		try {
			for(int index =0; index < init; index++) {
				try {
					myIntChar = super.read();
				} catch(IOException i) {
					// A read error is treated like end of stream, and a shorter input just leaves
					// fewer bytes buffered.
					myIntChar = -1;
				}
				if (myIntChar == -1) {
					return;
				}
				circBuffer.write((byte) myIntChar);
			}
		} catch(CircularBufferFullException c) {
                	System.out.println("Internal WW Inline Input Stream error.");
			c.printStackTrace();
		}
	}

	/**
	 *	Keeps the Circular Buffer full by accessing the super InputStream.
	 */
	public void fillCircBuffer() throws IOException, CircularBufferFullException {
		// One byte is taken in for each byte handed out, which keeps the look-ahead at a constant
		// size until the source ends.
		int myIntChar = super.read();
		if (myIntChar != -1) {
			circBuffer.write((byte) myIntChar);
		}
	}

	/**
	 *	Figures out what the file name is while removing
	 *	the tag that represents it.
	 */
	public String getFileNameAndCutTag() {
		byte[] byteName = new byte[circBuffer.bytesToRead()];
		int myIntChar = 0;
		int index = 0;
		String name;
		int indexOf1, indexOf2;

		// Consumes the tag up to and including '>', so none of it reaches the output.
		while (myIntChar != '>') {
			myIntChar = circBuffer.read();
			if (myIntChar == -1) {
				break;
			}
			try {	// each byte cut is replaced, so the look-ahead keeps its size
				fillCircBuffer();
			} catch (Exception e) {
				ExceptionHandler.handleException(e, "WWInlineInputStream internal error.");
			}
			byteName[index] = (byte) myIntChar;
			index++;
		}

		name = new String(byteName);
		// The name lies between the first two quotes. With no such pair the result is "".
		indexOf1 = name.indexOf('"');
		indexOf2 = name.indexOf('"', indexOf1+1);
		if (indexOf1 == -1 || indexOf2 == -1) {
			return "";
		} else {
			return name.substring(indexOf1+1, indexOf2);
		}
	}

	/**
	 *	Replacement routine for read() used by the
	 *	FilterInputStream.
	 */
	public int read() throws IOException {
		int myIntChar = -1;

		// An inlined file is drained first. Once it returns -1 it is dropped and reading goes on
		// with the outer stream.
		if (embeddedStream != null) {
			myIntChar = embeddedStream.read();
		}
		if(myIntChar != -1) {	//If we're in the middle of an inline file, parse it.
			return myIntChar;
		} else {
			embeddedStream = null;	//Else just get the outerfile's next char.
		}
		// The refill comes before the byte is taken, so a failed read loses nothing.
		try {
			fillCircBuffer();
		} catch (CircularBufferFullException e) {
                	ExceptionHandler.handleException(e, "WWInlineInputStream internal error.");
		}
		myIntChar = circBuffer.read();

		// The '<' is already consumed, so the buffer starts with the rest of the tag, such as
		// @INLINE src="a.xml">.
		if ((char) myIntChar=='<'&& shouldBeInlined()) {
			try {
				// The tag is cut before getFileStream runs. If that fails, the whole tag is left
				// out.
				embeddedStream = new WWInlineInputStream(template.getFileStream(getFileNameAndCutTag()), template);
				// If the inlined file is empty, this returns the next outer byte. Each inlined
				// file is itself wrapped, so tags inside it are expanded too.
				return read();		//Return first char of inlined file.
			} catch(ServerUnaccessibleException e) {
                		ExceptionHandler.handleException(e, "WWInlineInputStream internal error.");
				return read();
			}
		}

		return myIntChar;
	}

	/**
	 *	Reads up to length bytes into b, one at a time through read().
	 */
	public int read(byte b[], int offset, int length) throws IOException {
		// -1 is returned only when no byte could be read. An IOException after the first byte
		// returns the count read so far.
		if (length <= 0) {
			return 0;
		}
		int read_value = read();
		if (read_value == -1){
			return -1;
		}
		int index = 1;
		try {
			int temp = read_value;
			b[offset] = (byte)temp;
			while (index < length) {
				temp = read();
				if (temp == -1) {
					return index;
				}
				if (b != null) {
					b[offset + index] = (byte)temp;
				}
				index++;
			}
			return index;
		} catch (IOException e) {
			return index;
		}
	}

	/**
	 *	Checks the Circular Buffer to see if it currently represents
	 *	the tag that specifies a file inline.
	 */
	public boolean shouldBeInlined() {
		// Inspects the buffered bytes through the copy cursor so that getFileNameAndCutTag can
		// still read them.
		circBuffer.copyReset();
                int bytesLeft = circBuffer.bytesToCopy();
                byte[] byteString = new byte[bytesLeft];
                int myIntChar;
                String name;
                int indexOf1, indexOf2, indexOfSpace, indexOfClose;

                for(int index=0; index < bytesLeft; index++) {
                	myIntChar = circBuffer.copy();
			if (myIntChar == -1) {
				break;
			}
			byteString[index] = (byte) myIntChar;
                }
                name = new String(byteString);
                indexOfSpace = name.indexOf(' ');
                indexOfClose = name.indexOf('>');
                indexOf1 = name.indexOf('"');
                if (indexOf1 == -1) {
                        indexOf2 = -1;
                } else {
                        indexOf2 = name.indexOf('"', indexOf1+1);
                }
                // The tag must contain a space, a '>', and two quotes, with the second quote
                // before '>'.
                if (indexOfSpace == -1 || indexOfClose == -1 || indexOf1 == -1 || indexOf2 == -1) {
                        return false;
                }
                if (indexOf2 >= indexOfClose) {
                        return false;
                }
                // With '>' at index 8 or more, the buffer holds at least 9 bytes, so substring(0,
                // 7) is in range.
                if (indexOfClose < 8) {
                        return false;
                }
                if (!(name.substring(0, 7).equals("@INLINE"))) {
                        return false;
                }
                if (name.substring(indexOf1+1, indexOf2).equals("")) {
                        return false;
                }
		return true;
	}


}
