package com.garnorio.scan.cli.authentication.api;

/**
 * Logs in to the scan server.
 */
public interface IAuthApi {

	/**
	 * @return true when the server accepts the credentials, false when it rejects them.
	 */
	boolean authenticate(String username, String password);

}
