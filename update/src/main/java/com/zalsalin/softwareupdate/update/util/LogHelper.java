/*
 * Writes a byte array to a commons-logging log at debug level as a hex dump of sixteen bytes per
 * line. Each line holds a padded hex offset, the bytes as two-digit hex, and then the same bytes
 * as characters. The one-argument overload sends the dump to the class's own logger.
 */
package com.zalsalin.softwareupdate.update.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogHelper {
	private static final Log logger = LogFactory.getLog(LogHelper.class);
	private static final Charset charset = Charset.forName("ISO-8859-1");
	private static final CharsetDecoder decoder = charset.newDecoder();

	public static void dumpBytes(byte[] data) {
		dumpBytes(data, logger);
	}

    /**
     * The logger parameter shadows the static field, so output goes only to the log passed in.
     */
    public static void dumpBytes(byte[] data, Log logger) {
        logger.debug("data length = " + data.length);
        CharBuffer charBuffer = null;
        try {
            // ISO-8859-1 maps every byte to exactly one char, so charBuffer index col lines up
            // with byte index col.
            // A decoder is not thread-safe, so calls are serialized on the shared one.
            synchronized (decoder) {
                charBuffer = decoder.decode(ByteBuffer.wrap(data));
            }
        } catch ( CharacterCodingException e ) {
            // On failure charBuffer stays null, and each line is printed without its character
            // column.
            logger.warn("unable to create ISO-8859-1 decoder");
        }
        StringBuffer buf = new StringBuffer(100);
        // Example: 20 bytes give two lines, at offsets 0 and 10, and the second line shows four
        // bytes and twelve blank slots.
        for ( int i = 0; i < data.length; i += 16 ) {
            buf.delete(0, buf.length());
            String s = Integer.toHexString(i);
            // Left-pads the offset to four characters, so offset 0x1a0 becomes " 1a0"; longer
            // offsets are not cut.
            for (int k = 0; k < 4 - s.length(); k++) {
                buf.insert(0, " ");
            }
            buf.append(Integer.toHexString(i));
            buf.append(": ");
            StringBuffer cbuf = new StringBuffer();
            for ( int col = i; col < i + 16; col++ ) {
                if ( col < data.length ) {
                    int raw = data[col];
                    // Java bytes are signed, so -1 becomes 255 and prints as "ff".
                    if (raw < 0)
                        raw += 256;
                    String hstr = Integer.toHexString(raw);
                    if (hstr.length() == 1)
                        buf.append("0");
                    buf.append(Integer.toHexString(raw));
                    buf.append(" ");
                    if (charBuffer != null)
                        cbuf.append(charBuffer.get(col));
                }
                else {
                    // Three spaces match the width of "xx ", so the character column still lines
                    // up on a short last line.
                    buf.append("   ");
                }
            }
            buf.append(" ");
            buf.append(cbuf);
            logger.debug(buf);
        }
    }
}
