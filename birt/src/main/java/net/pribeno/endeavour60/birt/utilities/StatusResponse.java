package net.pribeno.endeavour60.birt.utilities;

/**
 * The body of a 400 or 422 reply: the service's explanation of what went wrong.
 */
public class StatusResponse {

	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}
}
