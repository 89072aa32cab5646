package com.obsatro.restpackager.exceptions;

/**
 * Thrown when no endpoint URL is known for a request, e.g. before the api version of the watch
 * has been received.
 */
public class NoEndpointException extends Exception {

	public NoEndpointException() {
		super("No endpoint available for this request.");
	}
}
