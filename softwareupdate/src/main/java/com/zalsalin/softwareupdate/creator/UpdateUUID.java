/*
 * Holds a 16-byte identifier that is either generated randomly, with bytes 0 to 2 fixed at 1 and
 * the file type in byte 3, or parsed back from text. toString prints it as five dash-separated hex
 * groups behind urn:uuid:, a form the string constructor reads again.
 */
package com.zalsalin.softwareupdate.creator;

import java.util.Random;

import org.apache.commons.logging.LogFactory;

/**
 * <code>UpdateUUID</code> represents a UUID. Currently always random based.
 * 
 */
public final class UpdateUUID {
    private byte uuid[] = new byte[16];
    /**
     * Map of hexadecimal characters
     */
    private static final String hexChars = "0123456789abcdef";
    /**
     * Indices
     */
    private static final byte INDEX_TYPE = 6;
    private static final byte INDEX_VARIATION = 8;

    private static final byte TYPE_RANDOM_BASED = 4;

    private Random rnd;

    /**
     * Create uuid
     */
    UpdateUUID(int aFileType) {
        rnd = new Random();
        rnd.nextBytes(uuid);

        // use version number to indicate version and file type
        uuid[0] = 1;
        uuid[1] = 1;
        uuid[2] = 1;
        // The cast keeps only the low 8 bits, so a file type of 257 is stored as 1.
        uuid[3] = (byte) aFileType;

        // Keep the low nibble of byte 6 and set its high nibble to 4, the random-based version.
        uuid[INDEX_TYPE] &= 15;
        uuid[INDEX_TYPE] |= (byte) (TYPE_RANDOM_BASED << 4);
        // Clear the top two bits of byte 8 and set the top one, so those two bits read binary 10.
        uuid[INDEX_VARIATION] &= ((byte) 63);
        uuid[INDEX_VARIATION] |= ((byte) 128);
    }

    UpdateUUID(String aUuid) {
        // Dashes, braces and any other non-hex characters are dropped, leaving a run of hex digits
        // that is read two at a time.
        String tmpUuid = aUuid.toLowerCase().replaceAll("urn:uuid:", "").replaceAll("[^0-9a-f]", "");
        for (int i = 0; i < 16; i++) {
            // Fewer than 32 hex digits: the bytes parsed so far are kept and the rest stay zero.
            if (tmpUuid.length() < 2) {
                LogFactory.getLog(CreatorMain.class).error("Bad uuid: " + aUuid);
                return;
            }
            uuid[i] = (byte) (Integer.parseInt(tmpUuid.substring(0, 2), 16) & 0xFF);
            tmpUuid = tmpUuid.substring(2);
        }
    }

    boolean equals(UpdateUUID rhs) {
        for (int i = 0; i < 16; i++) {
            if (uuid[i] != rhs.uuid[i]) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("urn:uuid:");
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                b.append('-');
            }
            int hex = uuid[i] & 0xFF;
            b.append(hexChars.charAt(hex >> 4));
            b.append(hexChars.charAt(hex & 0x0F));
        }
        return b.toString();
    }

    public byte[] toByteArray() {
        // Returns the internal array itself, so a caller writing into it changes this identifier.
        return uuid;
    }

}
