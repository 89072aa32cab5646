package com.obsatro.restpackager.exceptions;

/**
 * Thrown when no ready settings file can be taken for upload.
 */
public class SettingsFileGetException extends Exception {

	public SettingsFileGetException() {
		super("No settings file ready for upload.");
	}
}
