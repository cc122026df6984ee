/*
 * Collects the parts of a scan run through chained add calls and turns them into a ScanExecResult.
 * Creating the builder records the start time. build records the end time and picks the exit
 * status.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanView;

import java.util.Date;

public final class ScanExecResultBuilder {

	private final long startTime;

	private ExitStatus result;

	private String dataFileName;

	private ScanContainerView scanContainer;

	private ScanView scanResult;

	private ScanClientSettings scanClientSettings;

	private boolean isScanCreated = false;

	private ScanExecResultBuilder() {
		// The start time is fixed when the builder is created, so the measured span covers
		// everything between builder() and build().
		startTime = System.currentTimeMillis();
	}

	public static ScanExecResultBuilder builder() {
		return new ScanExecResultBuilder();
	}

	// Build built scan container, system return code and start and end times
	public ScanExecResult build() {
		// Each build call takes a fresh end time, so building twice yields two results with
		// different end dates.
		final long completionTime = System.currentTimeMillis();
		ExitStatus existStatus = null;
		// A scan problem in the container overrides any status given through add(ExitStatus); the
		// status is then derived from the problem's exception type string.
		if ((scanContainer != null) && (scanContainer.getScanProblem() != null)) {
			existStatus = ExitStatus.forExceptionString(scanContainer.getScanProblem().getProblem().getExceptionType());
		} else {
			existStatus = result;
		}
		return new ScanExecResult(scanClientSettings, existStatus, dataFileName, scanContainer, scanResult, new Date(startTime), new Date(
				completionTime), isScanCreated);
	}

	public ScanExecResultBuilder add(final ScanClientSettings scanClientSettings) {
		this.scanClientSettings = scanClientSettings;
		return this;
	}

	/**
	 * result corresponds to {@link ExitStatus}
	 *
	 * @param result
	 */
	public ScanExecResultBuilder add(final ExitStatus result) {
		this.result = result;
		return this;
	}

	public ScanExecResultBuilder addDataFileName(final String dataFileName) {
		this.dataFileName = dataFileName;
		return this;
	}

	public ScanExecResultBuilder add(final ScanContainerView scanContainer) {
		this.scanContainer = scanContainer;
		return this;
	}

	public ScanExecResultBuilder add(final ScanView scan) {
		this.scanResult = scan;
		return this;
	}

	public ScanExecResultBuilder addScanCreated() {
		isScanCreated = true;
		return this;
	}

}
