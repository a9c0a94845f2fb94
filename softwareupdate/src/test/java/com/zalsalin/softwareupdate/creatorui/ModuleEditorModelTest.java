/*
 * Builds a package through ModuleEditorModel as the editor window would, saves it as a properties
 * file, reads that into a fresh model and checks that the values survive. It then runs the creator
 * on the saved file, which shows the editor writes a configuration the creator accepts. Each
 * setter is called right after the module, configuration or action it fills in has been added.
 */
package com.zalsalin.softwareupdate.creatorui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsalin.softwareupdate.creator.CreatorRun;
import com.zalsalin.softwareupdate.fields.Action;
import com.zalsalin.softwareupdate.fields.Configuration;
import com.zalsalin.softwareupdate.fields.Module;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleEditorModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedPackageOpensAgainAndBuilds() throws Exception {
		File dir = tmp.getRoot();
		File input = new File(dir, "app.bin");
		CreatorRun.writeData(input, 500, 3);

		ModuleEditorModel model = new ModuleEditorModel();
		model.setPackageName("Window Package");
		model.setPackageVersion("2.0");
		model.setPackageDescription("edited in the window");
		model.addModule(new Module("app"));
		model.setProductName("DSP100");
		model.setFileVersion("2.0.0.0");
		model.setFileType(Byte.valueOf((byte) 1));
		model.setStartAddress(Long.valueOf(0x1000));
		model.setFileSelectorText(input.getPath());
		// A second module is added and deleted, so only app is left when the package is saved.
		model.addModule(new Module("spare"));
		model.deleteSelectedModule();
		model.addConfiguration(new Configuration("0x11"));
		// The first action gets module index 0 and becomes upgrade(app), type 3 with argument 5 is
		// wait(5), and type 1 is reboot, which moveActionUp places above wait.
		model.addAction(new Action());
		model.setSelectedActionModule(0);
		model.addAction(new Action());
		model.setSelectedActionType(3);
		model.setActionArgument("5");
		model.addAction(new Action());
		model.setSelectedActionType(1);
		model.moveActionUp();
		File saved = new File(dir, "window.properties");
		model.writeToFile(saved.getPath());

		ModuleEditorModel opened = new ModuleEditorModel();
		opened.readFromFile(saved.getPath());
		assertEquals("Window Package", opened.getPackageName());
		assertEquals("2.0", opened.getPackageVersion());
		assertArrayEquals(new String[] {"app"}, opened.getModuleNames());
		assertEquals(Long.valueOf(0x1000), opened.getStartAddress());
		assertEquals(input.getPath(), opened.getFileSelectorText());
		assertArrayEquals(new String[] {"upgrade(app)", "reboot", "wait(5)"},
				opened.getConfiguration(0).getActionNames());

		// The creator runs in dir, and the package name Window Package gives the files
		// window_package.dlb and window_package.uid, lower case with the space replaced by an
		// underscore.
		CreatorRun run = CreatorRun.run(dir, "-c", saved.getPath());
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(new File(dir, "window_package.dlb").exists());
		assertTrue(new File(dir, "window_package.uid").exists());
	}
}
