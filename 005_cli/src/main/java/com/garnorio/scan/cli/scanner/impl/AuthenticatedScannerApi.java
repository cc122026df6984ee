/*
 * Wraps another scanner client so that each scan call except the signature-version lookup first
 * authenticates with a fixed username and password through the auth API. Only after authentication
 * succeeds is the call passed to the wrapped client, whose result is returned unchanged; on
 * failure the wrapped client is not called.
 */
package com.garnorio.scan.cli.scanner.impl;

import com.garnorio.core.version.Version;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.client.IScannerClient;
import com.garnorio.scan.cli.authentication.api.IAuthApi;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.google.common.base.Optional;

import java.util.UUID;

import javax.naming.AuthenticationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticatedScannerApi implements IScannerClient {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final IScannerClient scannerApi;
	private final IAuthApi authApi;
	private final String username;
	private final String password;

	/**
	 * The credentials are kept for the object's lifetime and reused on every authenticated call.
	 */
	public AuthenticatedScannerApi(IScannerClient scannerApi, IAuthApi authApi, String username, String password) {
		this.scannerApi = scannerApi;
		this.authApi = authApi;
		this.username = username;
		this.password = password;
	}

	@Override
	public ScanView create(ScanContainerView scanContainer) {
		ensureAuthenticated("create(ScanContainer)", scanContainer);

		return scannerApi.create(scanContainer);
	}

	@Override
	public Version getSignatureVersion() {
		// Delegates directly, with no authentication step.
		return scannerApi.getSignatureVersion();
	}

	@Override
	public ScanView createScan(ScanContainerView scanContainer) {
		ensureAuthenticated("createScan(ScanContainer)", scanContainer);

		return scannerApi.createScan(scanContainer);
	}

	@Override
	public ScanView update(ScanContainerView scanContainer) {
		ensureAuthenticated("update(ScanContainer)", scanContainer);

		return scannerApi.update(scanContainer);
	}

	@Override
	public ScanView updateScanStatus(ScanStatus scanStatus) {
		ensureAuthenticated("updateScanStatus(scanStatus)", scanStatus);

		return scannerApi.updateScanStatus(scanStatus);
	}

	/**
	 * Shared guard run at the start of each authenticated method; the description only labels the
	 * log lines.
	 */
	private void ensureAuthenticated(String methodDesc, Object context) {
		logger.info("{}...", methodDesc, context);
		// Authentication is repeated on every call, since no earlier result is kept between calls.
		if (!authApi.authenticate(username, password)) {
			logger.info("{} - failed AUTH...", methodDesc, context);
			// Callers see a ScanCliException whose cause is an AuthenticationException.
			throw new ScanCliException(new AuthenticationException());
		}
		logger.info("{} - AUTH OK...", methodDesc, context);
	}

	@Override
	public Optional<ScanView> get(UUID scanId) {
		ensureAuthenticated("get(scanId)", scanId);

		return scannerApi.get(scanId);
	}
}
