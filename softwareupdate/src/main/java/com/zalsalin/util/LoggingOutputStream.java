package com.zalsalin.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * An OutputStream that logs each finished line to a log4j category at a fixed priority, so that a
 * PrintStream such as System.err can be routed to the logger.
 */
public class LoggingOutputStream extends OutputStream {

	private final Category category;
	private final Priority priority;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggingOutputStream(Category aCategory, Priority aPriority) {
		category = aCategory;
		priority = aPriority;
	}

	/**
	 * A line feed ends the line and logs it; a carriage return before it is dropped.
	 */
	public void write(int b) {
		if (b == '\n') {
			flushLine();
		} else if (b != '\r') {
			line.write(b);
		}
	}

	private void flushLine() {
		category.log(priority, line.toString());
		line.reset();
	}

	/**
	 * Logs what is left of an unfinished line.
	 */
	public void close() {
		if (line.size() > 0) {
			flushLine();
		}
	}
}
