/*
 * Outcome of one scan client run: the exit status, data file name, scan container and scan view,
 * start and end times, the settings used and whether a scan was created. ScanExecResultBuilder
 * supplies these values through the constructor, and the getters only read them back.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanView;

import java.util.Date;

/*
 * Immutable; container result of a single scan client execution
 *
 *
 */

public class ScanExecResult {
	private final ExitStatus result;

	private final String dataFileName;

	private final ScanContainerView scanContainer;

	private final ScanView scanResult;

	/**
	 * scanDate holds the run's start time and scanEndDate its completion, both taken by the
	 * builder.
	 */
	private final Date scanDate;

	private final Date scanEndDate;

	private final ScanClientSettings scanClientSettings;

	private final boolean isScanCreated;

	public ScanExecResult(final ScanClientSettings scanClientSettings, final ExitStatus result, final String dataFileName,
			final ScanContainerView scanContainer, final ScanView scanResult, final Date scanDate, final Date scanEndDate,
			final boolean isScanCreated) {
		this.result = result;
		this.dataFileName = dataFileName;
		this.scanContainer = scanContainer;
		this.scanResult = scanResult;
		this.scanDate = scanDate;
		this.scanEndDate = scanEndDate;
		this.scanClientSettings = scanClientSettings;
		this.isScanCreated = isScanCreated;
	}

	public ExitStatus getResult() {
		return result;
	}

	public String getDataFileName() {
		return dataFileName;
	}

	public ScanContainerView getScanContainer() {
		return scanContainer;
	}

	/**
	 * Gives zero when scanContainer is null, so callers need no null check; otherwise it returns
	 * the container's own file count.
	 */
	public long getFileCount() {
		return (scanContainer == null) ? 0 : getScanContainer().getFileCount();
	}

	public ScanView getScanResult() {
		return scanResult;
	}

	public Date getScanDate() {
		return scanDate;
	}

	public Date getScanEndDate() {
		return scanEndDate;
	}

	public ScanClientSettings getScanClientSettings() {
		return scanClientSettings;
	}

	public boolean isScanCreated() {
		return isScanCreated;
	}

	@Override
	public String toString() {
		return "ScanExecResult [scanClientSettings=" + scanClientSettings + ", result=" + result + ", dataFileName=" + dataFileName
				+ ", scanContainer=" + scanContainer + ", scanResult=" + scanResult + ", scanDate=" + scanDate + ", scanEndDate="
				+ scanEndDate + ", scanCreated=" + isScanCreated + "]";
	}

}
