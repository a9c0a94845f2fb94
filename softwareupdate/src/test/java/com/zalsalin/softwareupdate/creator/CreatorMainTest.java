/*
 * Runs the update creator as a separate process on a configuration written into a temporary
 * folder, then checks the files it leaves: module files, uid files, the zipped package with its
 * manifest, the info properties file and the release history. The manifest is read back through
 * JAXB from the package zip, so each test compares the configuration with what the package
 * declares. Each test writes its inputs afresh with CreatorRun.writeExample, and any extra lines
 * are appended after the example, so a repeated key overrides the earlier value when the creator
 * loads the properties.
 */
package com.zalsalin.softwareupdate.creator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalsalin.xml._2006._06.dolbysoftwareupdate.ActionListType;
import com.zalsalin.xml._2006._06.dolbysoftwareupdate.DolbySoftwareUpdate;
import com.zalsalin.xml._2006._06.dolbysoftwareupdate.Module;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreatorMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opens the package as a zip and unmarshals its manifest.xml entry with the JAXB context of
	 * the generated manifest package; the zip stays open until unmarshal has returned.
	 */
	static DolbySoftwareUpdate readManifest(File dlb) throws Exception {
		try (ZipFile zip = new ZipFile(dlb)) {
			return (DolbySoftwareUpdate) JAXBContext.newInstance("com.zalsalin.xml._2006._06.dolbysoftwareupdate")
					.createUnmarshaller().unmarshal(zip.getInputStream(zip.getEntry("manifest.xml")));
		}
	}

	@Test
	public void buildsPackageFromConfiguration() throws Exception {
		File dir = tmp.getRoot();
		// With no extra lines this writes app.bin (3000 random bytes), boot.bin (1000 bytes) and
		// the two-module configuration.
		CreatorRun.writeExample(dir, "");
		CreatorRun run = CreatorRun.run(dir, "-c", "conf.properties");
		// The process output is the assertion message, so a failing run shows what the creator
		// printed.
		assertEquals(run.output, 0, run.exitCode);

		String appId = CreatorRun.read(new File(dir, "app.uid"));
		String bootId = CreatorRun.read(new File(dir, "boot.uid"));
		// 3000 data bytes plus a 126-byte header and a 4-byte data CRC give 3130, the size the
		// manifest reports below.
		assertEquals(3000 + 126 + 4, new File(dir, "app.mod").length());
		// The configuration names example.xml, but the package is written as example.dlb and its
		// id as example.uid, so the configured extension is replaced.
		try (ZipFile zip = new ZipFile(new File(dir, "example.dlb"))) {
			assertNotNull(zip.getEntry("app.mod"));
			assertNotNull(zip.getEntry("boot.mod"));
			assertNotNull(zip.getEntry("manifest.xml"));
		}
		DolbySoftwareUpdate manifest = readManifest(new File(dir, "example.dlb"));
		assertEquals("Example update", manifest.getName());
		assertEquals("1.2", manifest.getVersion());
		assertEquals("DSP100", manifest.getDevice());
		assertEquals(CreatorRun.read(new File(dir, "example.uid")), manifest.getId());

		DolbySoftwareUpdate.Configurations.Configuration conf = manifest.getConfigurations().getConfiguration().get(0);
		// The dependency keeps the configuration's text, 0x11, rather than a parsed number.
		assertEquals("0x11", conf.getDependency());
		// Actions keep configuration order (upgrade app, reboot, connect, upgrade boot), and
		// upgrade actions refer to modules by the id in their uid file.
		assertEquals(4, conf.getAction().size());
		assertEquals(ActionListType.UPGRADE, conf.getAction().get(0).getType());
		assertEquals(appId, conf.getAction().get(0).getModuleId());
		assertEquals(ActionListType.REBOOT, conf.getAction().get(1).getType());
		assertEquals(ActionListType.CONNECT, conf.getAction().get(2).getType());
		assertEquals(bootId, conf.getAction().get(3).getModuleId());

		Module app = manifest.getModules().getModule().get(0);
		assertEquals("app.mod", app.getFilename());
		assertEquals(3130, app.getSize());
		assertFalse(app.isEncrypted());
		// The manifest digest is the SHA-1 of the whole module file, header and CRC included, not
		// of the input data.
		byte[] sha1 = java.security.MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(new File(dir, "app.mod").toPath()));
		assertArrayEquals(sha1, app.getDigest().getDigestValue());

		// The info file is a properties file whose uuid must equal the manifest id.
		Properties info = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dir, "example.info"))) {
			info.load(in);
		}
		assertEquals("1.2", info.getProperty("packageinfo.version"));
		assertEquals(manifest.getId(), info.getProperty("packageinfo.uuid"));
	}

	@Test
	public void outputNamesFollowTheConfiguration() throws Exception {
		File dir = tmp.getRoot();
		// The output directory is made up front; a directory that does not exist is reported as an
		// error, as the second run shows.
		new File(dir, "out_xml").mkdir();
		CreatorRun.writeExample(dir, "module0.outputfilename = app.img\npackage.outputfilename = out_xml/example.xml\n");
		CreatorRun run = CreatorRun.run(dir, "-c", "conf.properties");
		assertEquals(run.output, 0, run.exitCode);
		// For a module the uid file name is the output name plus .uid, app.img giving app.img.uid,
		// while the package keeps its directory and swaps the extension.
		assertEquals(3130, new File(dir, "app.img").length());
		assertTrue(CreatorRun.read(new File(dir, "app.img.uid")).startsWith("urn:uuid:"));
		assertEquals(CreatorRun.read(new File(dir, "out_xml/example.uid")), readManifest(new File(dir, "out_xml/example.dlb")).getId());

		// Only the message is checked for this failed module output, not the exit code.
		CreatorRun.writeExample(dir, "module0.outputfilename = missing/app.mod\n");
		run = CreatorRun.run(dir, "-c", "conf.properties");
		assertTrue(run.output, run.output.contains("could not create output module"));
	}

	@Test
	public void releaseBuildKeepsUuidOfUnchangedModule() throws Exception {
		File dir = tmp.getRoot();
		CreatorRun.writeExample(dir, "");
		// The first release build writes history.txt with the FIELD_NAMES header and one line per
		// module, three lines in all.
		assertEquals(0, CreatorRun.run(dir, "-c", "conf.properties", "-r", "history.txt").exitCode);
		String appId = CreatorRun.read(new File(dir, "app.uid"));
		String bootId = CreatorRun.read(new File(dir, "boot.uid"));
		List<String> history = Files.readAllLines(new File(dir, "history.txt").toPath());
		assertEquals(ModuleHistoryItem.FIELD_NAMES, history.get(0));
		assertEquals(3, history.size());

		// Only boot's input changes, so on the second release build app keeps its uuid, boot gets
		// a new one and a tab-separated boot line is appended; --conf and --release work like -c
		// and -r.
		CreatorRun.writeData(new File(dir, "boot.bin"), 1000, 99);
		assertEquals(0, CreatorRun.run(dir, "--conf=conf.properties", "--release=history.txt").exitCode);
		assertEquals(appId, CreatorRun.read(new File(dir, "app.uid")));
		assertNotEquals(bootId, CreatorRun.read(new File(dir, "boot.uid")));
		history = Files.readAllLines(new File(dir, "history.txt").toPath());
		assertEquals(4, history.size());
		assertTrue(history.get(3).startsWith("boot\t"));

		// a plain build does not look at the history
		assertEquals(0, CreatorRun.run(dir, "-c", "conf.properties").exitCode);
		// Without -r app's uuid changes even though its input is the same as before.
		assertNotEquals(appId, CreatorRun.read(new File(dir, "app.uid")));
	}

	@Test
	public void encryptsAesModuleThroughProxy() throws Exception {
		File dir = tmp.getRoot();
		// Module app is encrypted with AES, and the security manager settings are given so the
		// creator can reach the proxy; boot stays unencrypted.
		CreatorRun.writeExample(dir, "module0.encryptiontype = AES\n"
				+ "securitymanager.ipaddress = 127.0.0.1\nsecuritymanager.port = 6534\n");
		byte[] plain = Files.readAllBytes(new File(dir, "app.bin").toPath());
		CreatorRun run = CreatorRun.run(dir, "-c", "conf.properties");
		assertEquals(run.output, 0, run.exitCode);
		String appId = CreatorRun.read(new File(dir, "app.uid"));
		// The proxy logs the module ids added to the package; the list holds only app's id, so
		// only the encrypted module is added.
		assertTrue(run.output, run.output.contains("holds [" + appId + "]"));

		byte[] module = Files.readAllBytes(new File(dir, "app.mod").toPath());
		// 3000 bytes padded to whole AES blocks
		assertEquals(126 + 3008 + 4, module.length);
		// The header byte at offset 37 is 1 for this AES module.
		assertEquals(1, module[37]);
		byte[] data = Arrays.copyOfRange(module, 126, 126 + 3008);
		// The data section must differ from the plain input, which shows the bytes were really
		// encrypted.
		assertFalse(Arrays.equals(plain, Arrays.copyOf(data, 3000)));
		CRC32 crc = new CRC32();
		crc.update(data);
		// The trailing CRC32 covers the encrypted, padded data and is stored as a big-endian int.
		assertEquals((int) crc.getValue(), java.nio.ByteBuffer.wrap(module, module.length - 4, 4).getInt());

		DolbySoftwareUpdate manifest = readManifest(new File(dir, "example.dlb"));
		assertTrue(manifest.getModules().getModule().get(0).isEncrypted());
		assertFalse(manifest.getModules().getModule().get(1).isEncrypted());
	}

	@Test
	public void usageErrorsExitWithOne() throws Exception {
		File dir = tmp.getRoot();
		// Running with no arguments prints the usage and exits with 1, and so does an unknown
		// option such as -x even when a valid -c follows.
		CreatorRun run = CreatorRun.run(dir);
		assertEquals(1, run.exitCode);
		assertTrue(run.output.startsWith("usage: java -jar updatecreator.jar"));
		assertEquals(1, CreatorRun.run(dir, "-x", "-c", "conf.properties").exitCode);
		run = CreatorRun.run(dir, "-c", "missing.properties");
		assertEquals(1, run.exitCode);
		assertTrue(run.output.contains("missing.properties not found"));
		// A package output directory that does not exist ends the run with exit code 1, unlike the
		// module output case in the earlier test, where only the message is checked.
		CreatorRun.writeExample(dir, "package.outputfilename = missing/example.xml\n");
		run = CreatorRun.run(dir, "-c", "conf.properties");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("could not create package file missing/example.dlb"));
	}
}
