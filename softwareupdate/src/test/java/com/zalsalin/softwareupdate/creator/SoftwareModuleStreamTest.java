/*
 * Checks the bytes SoftwareModuleStream produces for header versions 2 and 1, reading the stream
 * one byte at a time, then the hex parsers, the byte and text forms of UpdateUUID, and the text
 * form of a history item. Version 2 closes the header with a CRC32 and appends a CRC32 of the
 * data, while version 1 uses byte sums for both.
 */
package com.zalsalin.softwareupdate.creator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;

public class SoftwareModuleStreamTest {

	private static byte[] readAll(SoftwareModuleStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c = stream.read(); c != -1; c = stream.read()) {
			out.write(c);
		}
		return out.toByteArray();
	}

	/**
	 * Every header argument is fixed; only the input data and the header version vary between
	 * tests.
	 */
	private static SoftwareModuleStream stream(byte[] data, String headerVersion) {
		return new SoftwareModuleStream(new ByteArrayInputStream(data), headerVersion, "none", "app", "DSP100",
				"1.2.3.4", "2", "", "0x1A00", "3", "ZIP", "0x0005", "0", "", "0x0040");
	}

	@Test
	public void version2ModuleCarriesHeaderCrcAndDataCrc() throws IOException {
		byte[] data = {5, 6, 7, (byte) 0xFF};
		SoftwareModuleStream stream = stream(data, "2");
		byte[] module = readAll(stream);
		ByteBuffer buf = ByteBuffer.wrap(module);

		// A 126-byte header, 4 data bytes and a 4-byte CRC give 134 bytes.
		assertEquals(126 + 4 + 4, module.length);
		// Byte 0 holds the header length, 126, and the fields sit at fixed offsets: the hex
		// argument 0x1A00 is stored as a long at 58, and 0x0040 and 0x0005 as ints at 114 and 118.
		assertEquals(126, module[0]);
		assertEquals("DSP100", new String(module, 2, 6));
		assertEquals(3, module[34]);
		assertEquals(2, module[35]);
		assertEquals(1, module[36]);
		assertArrayEquals(stream.getModuleId().toByteArray(), Arrays.copyOfRange(module, 38, 54));
		assertEquals(4, buf.getInt(54));
		assertEquals(0x1A00L, buf.getLong(58));
		assertEquals("app", new String(module, 66, 3));
		assertEquals("1.2.3.4", new String(module, 98, 7));
		assertEquals(0x40, buf.getInt(114));
		assertEquals(5, buf.getInt(118));
		CRC32 headerCrc = new CRC32();
		headerCrc.update(module, 0, 122);
		// The header CRC32 covers bytes 0 to 121 and fills the last four header bytes, 122 to 125.
		assertEquals((int) headerCrc.getValue(), buf.getInt(122));
		assertArrayEquals(data, Arrays.copyOfRange(module, 126, 130));
		CRC32 dataCrc = new CRC32();
		dataCrc.update(data);
		assertEquals((int) dataCrc.getValue(), buf.getInt(130));
	}

	@Test
	public void version1ModuleHeaderAndDataSums() throws IOException {
		byte[] data = {5, 6, 7, (byte) 0xFF};
		byte[] module = readAll(stream(data, "1"));
		// The header ends where the 4 data bytes and the 4-byte data sum begin, counted back from
		// the end.
		int headerEnd = module.length - data.length - 4;
		int sum = 0;
		for (int i = 0; i < headerEnd; i++) {
			sum += module[i];
		}
		// The signed header bytes must add up to a total whose low byte is 0xFF.
		assertEquals(0xFF, sum & 0xFF);
		// the size field counts the four checksum bytes
		assertEquals(8, ByteBuffer.wrap(module).getInt(headerEnd - 9));
		// The data sum counts bytes as unsigned: 5 + 6 + 7 + 255 = 273, with 0xFF counted as 255,
		// not -1.
		assertEquals(5 + 6 + 7 + 0xFF, ByteBuffer.wrap(module).getInt(module.length - 4));
	}

	@Test
	public void hexFieldsIgnorePrefixAndCase() {
		// 0x1FFFFFFFF needs 33 bits, so it is parsed with hex2Long and would not fit hex2Int.
		assertEquals(26, SoftwareModuleStream.hex2Int("0x1A"));
		assertEquals(0x1FFFFFFFFL, SoftwareModuleStream.hex2Long("0x1FFFFFFFF"));
	}

	@Test
	public void uuidKeepsFileTypeAndParsesItsText() {
		// The file type 7 goes into byte 3, and the version nibble 4 and variant bits 10 are those
		// of a random UUID; parsing the upper-case text gives back the same lower-case text.
		UpdateUUID uuid = new UpdateUUID(7);
		byte[] bytes = uuid.toByteArray();
		assertEquals(7, bytes[3]);
		assertEquals(4, (bytes[6] >> 4) & 0x0F);
		assertEquals(2, (bytes[8] >> 6) & 0x03);
		UpdateUUID parsed = new UpdateUUID(uuid.toString().toUpperCase());
		assertEquals(uuid.toString(), parsed.toString());
		assertEquals("urn:uuid:01010107-", uuid.toString().substring(0, 18));
	}

	@Test
	public void historyItemWritesTwoHexDigitsPerByte() {
		// Each digest int becomes two hex digits (10 is 0a, 255 is ff, 0 is 00), and the fields
		// are separated by tabs.
		ModuleHistoryItem item = new ModuleHistoryItem();
		item.setName("app");
		item.setDigest(new int[] {10, 255, 0});
		assertEquals("app\t0aff00\t" + item.getUuid(), item.toString());
	}
}
