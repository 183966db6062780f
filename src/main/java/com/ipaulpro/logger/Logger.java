/*
 * Logging entry point whose info method takes a tag and a message and discards both.
 */
package com.ipaulpro.logger;

public abstract class Logger {

	public static void i(String tag, String msg) {
	}
}
