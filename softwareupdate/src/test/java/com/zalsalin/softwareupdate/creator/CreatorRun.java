package com.zalsalin.softwareupdate.creator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Runs CreatorMain in its own JVM, in a given working directory, as a user runs the jar. main keeps
 * its settings in static fields and ends with System.exit on errors, so each run needs a fresh JVM.
 */
public final class CreatorRun {

	public final int exitCode;
	public final String output;

	private CreatorRun(int anExitCode, String anOutput) {
		exitCode = anExitCode;
		output = anOutput;
	}

	public static CreatorRun run(File dir, String... args) throws IOException, InterruptedException {
		return java(dir, new String[0], CreatorMain.class.getName(), args);
	}

	/**
	 * Runs mainClass with this test's class path, library path and preferences root, and the given
	 * JVM options.
	 */
	public static CreatorRun java(File dir, String[] options, String mainClass, String... args)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
		command.add("-Djava.util.prefs.userRoot="
				+ System.getProperty("java.util.prefs.userRoot", System.getProperty("user.home")));
		command.addAll(Arrays.asList(options));
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		in.transferTo(out);
		return new CreatorRun(process.waitFor(), out.toString(StandardCharsets.UTF_8));
	}

	/** Writes size random bytes, the input data of a module. */
	public static byte[] writeData(File file, int size, long seed) throws IOException {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return data;
	}

	/**
	 * The configuration of the README's example: modules app and boot, one configuration that
	 * upgrades app, reboots, connects again and upgrades boot.
	 */
	public static File writeExample(File dir, String extraLines) throws IOException {
		writeData(new File(dir, "app.bin"), 3000, 1);
		writeData(new File(dir, "boot.bin"), 1000, 2);
		String conf = "module0.name = app\n"
				+ "module0.productname = DSP100\n"
				+ "module0.inputfilename = app.bin\n"
				+ "module0.outputfilename = app.mod\n"
				+ "module0.version = 1.2.0.0\n"
				+ "module0.filetype = 1\n"
				+ "module1.name = boot\n"
				+ "module1.productname = DSP100\n"
				+ "module1.inputfilename = boot.bin\n"
				+ "module1.outputfilename = boot.mod\n"
				+ "module1.version = 1.0.0.0\n"
				+ "package.name = Example update\n"
				+ "package.version = 1.2\n"
				+ "package.description = An example package\n"
				+ "package.outputfilename = example.xml\n"
				+ "package.infofilename = example.info\n"
				+ "package.configuration0.dependency = 0x11\n"
				+ "package.configuration0.action0.name = upgrade\n"
				+ "package.configuration0.action0.module = app\n"
				+ "package.configuration0.action1.name = reboot\n"
				+ "package.configuration0.action2.name = connect\n"
				+ "package.configuration0.action3.name = upgrade\n"
				+ "package.configuration0.action3.module = boot\n"
				+ extraLines;
		File file = new File(dir, "conf.properties");
		Files.write(file.toPath(), conf.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
