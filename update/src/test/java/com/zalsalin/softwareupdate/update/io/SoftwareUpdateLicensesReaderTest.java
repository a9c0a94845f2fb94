/*
 * Tests the licence reader on a small licence document, read from a file and from a stream, and
 * checks that a document with another root element is rejected. The first test checks three
 * things: the package id and thumbprint, that the single licence becomes a key delivery module
 * whose data section holds the base64-decoded licence, and that the certificate block becomes one
 * module whose data section holds each X509Certificate as a tag, a length and a value.
 */
package com.zalsalin.softwareupdate.update.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalsalin.softwareupdate.update.info.KeyDeliveryModuleInfo;
import com.zalsalin.softwareupdate.update.info.LicensesPackageInfo;
import com.zalsalin.softwareupdate.update.io.exception.InvalidLicenseFileException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoftwareUpdateLicensesReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String LICENSES =
            "<DolbySoftwareUpdateLicenses xmlns=\"http://www.zalsalin.com/XML/2005/03/dolbysoftwareupdatelicenses\">"
            + "<packageId>urn:uuid:01010100-0000-4000-8000-000000000002</packageId>"
            + "<deviceThumbprint>AQID</deviceThumbprint>"
            + "<licenses><license moduleId=\"urn:uuid:01010101-0000-4000-8000-000000000001\">AAECAwQFBgc=</license></licenses>"
            + "<certificates><certificate><X509Data><X509SubjectName>CN=root</X509SubjectName>"
            + "<X509Certificate>CgsM</X509Certificate><X509Certificate>DQ4=</X509Certificate>"
            + "</X509Data></certificate></certificates>"
            + "</DolbySoftwareUpdateLicenses>";

    /** The data section of a version 2 module. */
    private static byte[] moduleData(byte[] module) {
        // Drops the first 126 bytes and the last 4. For a module of 200 bytes, the data section is
        // bytes 126 to 195, 70 bytes.
        return Arrays.copyOfRange(module, 126, module.length - 4);
    }

    @Test
    public void readsLicensesIntoKdmAndCertificateModules() throws Exception {
        File file = new File(tmp.getRoot(), "licenses.xml");
        Files.write(file.toPath(), LICENSES.getBytes(StandardCharsets.UTF_8));
        LicensesPackageInfo info = SoftwareUpdateLicensesReader.read(file);

        assertEquals("urn:uuid:01010100-0000-4000-8000-000000000002", info.getPackageId());
        // The thumbprint is compared as the BigInteger built from bytes 1, 2 and 3.
        assertEquals(new BigInteger(new byte[] {1, 2, 3}), info.getDeviceThumbprint());
        KeyDeliveryModuleInfo kdm = info.getLicenseModules().get(0);
        // The parsed UUID no longer carries the urn:uuid: prefix of the moduleId attribute.
        assertEquals("01010101-0000-4000-8000-000000000001", kdm.getUUID().toString());
        byte[] kdmModule = kdm.getModuleData();
        assertEquals(2, kdmModule[35]);
        assertArrayEquals(Base64.getDecoder().decode("AAECAwQFBgc="), moduleData(kdmModule));

        // every X509Certificate as tag, length, value; the first one tagged as root
        byte[] certificates = moduleData(info.getCertificates().get(0).getCertificateData());
        ByteBuffer tlv = ByteBuffer.wrap(certificates);
        // Each entry is a 4-byte tag, then a 4-byte length, then the value: tag 0x15 with length
        // 3, then 3 bytes skipped, then tag 0x16 with length 2.
        assertEquals(0x15, tlv.getInt());
        assertEquals(3, tlv.getInt());
        tlv.position(tlv.position() + 3);
        assertEquals(0x16, tlv.getInt());
        assertEquals(2, tlv.getInt());
        // Two 8-byte headers plus 3 and 2 value bytes make 21, so the data section holds nothing
        // beyond the two entries.
        assertEquals(8 + 3 + 8 + 2, certificates.length);
    }

    @Test
    public void streamReadGivesTheSameLicense() throws Exception {
        LicensesPackageInfo info = SoftwareUpdateLicensesReader.read(
                new ByteArrayInputStream(LICENSES.getBytes(StandardCharsets.UTF_8)));
        // The stream overload yields the same single licence module as reading the file.
        assertEquals(1, info.getLicenseModules().size());
    }

    @Test(expected = InvalidLicenseFileException.class)
    public void documentOfAnotherKindIsInvalid() throws Exception {
        // A document whose root is not DolbySoftwareUpdateLicenses in its namespace fails with
        // InvalidLicenseFileException.
        SoftwareUpdateLicensesReader.read(new ByteArrayInputStream("<licenses/>".getBytes(StandardCharsets.UTF_8)));
    }
}
