/*
 * Tests the package reader on zip files built in place. The cases are a manifest in the 2005/03
 * format next to the module file it names, a zip without a manifest, a manifest naming a module
 * the zip lacks, and an empty manifest element. The first test follows a read package from its
 * name and id down to its action list and the module file the reader exposes by filename. The
 * other three tests expect only InvalidSoftwareUpdateFileException.
 */
package com.zalsalin.softwareupdate.update.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalsalin.softwareupdate.update.controller.actions.Action;
import com.zalsalin.softwareupdate.update.controller.actions.RestartAction;
import com.zalsalin.softwareupdate.update.controller.actions.UpgradeAction;
import com.zalsalin.softwareupdate.update.controller.actions.WaitAction;
import com.zalsalin.softwareupdate.update.info.SoftwareModuleInfo;
import com.zalsalin.softwareupdate.update.info.UpdateConfiguration;
import com.zalsalin.softwareupdate.update.info.UpdatePackageInfo;
import com.zalsalin.softwareupdate.update.io.exception.InvalidSoftwareUpdateFileException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoftwareUpdatePackageReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Module id with its urn:uuid: prefix. The parsed UUID drops these 9 characters.
     */
    private static final String MODULE_ID = "urn:uuid:01010101-0000-4000-8000-000000000001";

    /**
     * Manifest with three actions in order: wait 5, upgrade one encrypted module from app.mod, and
     * reboot. It has no version element.
     */
    private static final String MANIFEST_2005_03 =
            "<DolbySoftwareUpdate xmlns=\"http://www.zalsalin.com/XML/2005/03/dolbysoftwareupdate\">"
            + "<name>Old package</name><description>first manifest version</description><device>DSP100</device>"
            + "<issueDate>2005-03-01T10:00:00Z</issueDate><id>urn:uuid:01010100-0000-4000-8000-000000000002</id>"
            + "<action><type>wait</type><argument>5</argument></action>"
            + "<action><type>upgrade</type><module><name>app</name><description>the application</description>"
            + "<moduleId>" + MODULE_ID + "</moduleId><filename>app.mod</filename><size>4</size><type>upgrade</type>"
            + "<version>1.0.0.0</version><encrypted>true</encrypted></module></action>"
            + "<action><type>reboot</type></action>"
            + "</DolbySoftwareUpdate>";

    /**
     * entries alternates entry name and content, so "a", "x", "b", "y" gives two entries. An odd
     * count throws ArrayIndexOutOfBoundsException at the last name. Contents are written as UTF-8.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void readsManifestOf2005_03() throws Exception {
        File pkg = zip("old.dlb", "app.mod", "DATA", "old.xml", MANIFEST_2005_03);
        UpdatePackageInfo info = SoftwareUpdatePackageReader.read(pkg);
        assertEquals("Old package", info.getName());
        // The manifest has no version element, so getVersion returns null.
        assertNull(info.getVersion());
        assertEquals("DSP100", SoftwareUpdatePackageReader.getTargetDevice(pkg));
        assertEquals("urn:uuid:01010100-0000-4000-8000-000000000002", SoftwareUpdatePackageReader.getPackageId(pkg));

        // one action list serves every hardware version the format knew
        UpdateConfiguration configuration = info.getUpdateConfiguration("0x11");
        // assertSame checks identity: 0x11 and UNKNOWN get the very same configuration object,
        // while 0x99 gets null.
        assertSame(configuration, info.getUpdateConfiguration("UNKNOWN"));
        assertNull(info.getUpdateConfiguration("0x99"));
        // True because the manifest marks the module as encrypted.
        assertTrue(configuration.containsEncryptedModule());

        List<Action> actions = configuration.getActions();
        assertEquals(3, actions.size());
        // The wait argument 5 appears in the action's description text.
        assertEquals("Waiting for 5 seconds", ((WaitAction) actions.get(0)).getDescription());
        SoftwareModuleInfo module = ((UpgradeAction) actions.get(1)).getModuleList().get(0);
        assertEquals("app", module.getName());
        // substring(9) strips "urn:uuid:", which gives the form the UUID prints in.
        assertEquals(MODULE_ID.substring(9), module.getUUID().toString());
        // The module's filename leads to a file holding exactly the bytes of the app.mod zip
        // entry.
        assertArrayEquals("DATA".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(module.getFilename()).toPath()));
        // The reboot type becomes a RestartAction.
        assertTrue(actions.get(2) instanceof RestartAction);
    }

    @Test(expected = InvalidSoftwareUpdateFileException.class)
    public void packageWithoutManifestIsInvalid() throws Exception {
        // The zip holds only app.mod and no manifest.
        SoftwareUpdatePackageReader.read(zip("empty.dlb", "app.mod", "DATA"));
    }

    @Test(expected = InvalidSoftwareUpdateFileException.class)
    public void manifestNamingAnAbsentModuleIsInvalid() throws Exception {
        // The manifest names app.mod, but the zip holds only the manifest.
        SoftwareUpdatePackageReader.read(zip("nomodule.dlb", "old.xml", MANIFEST_2005_03));
    }

    @Test(expected = InvalidSoftwareUpdateFileException.class)
    public void manifestOfUnknownShapeIsInvalid() throws Exception {
        // The root element has no namespace and no children.
        SoftwareUpdatePackageReader.read(zip("bad.dlb", "manifest.xml", "<DolbySoftwareUpdate/>"));
    }
}
