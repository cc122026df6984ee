/*
 * Turns one scan's ScanExecResult into its log text: eight "Name: value" lines in a fixed order.
 * Root, scan id and problem come from the scan container, and when the container, its problem or
 * any single value is null the label is still written with an empty value.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanProblem;

/**
 * The text of one scan's result log.
 */
public class ResultFormatter {

	public String format(final ScanExecResult result) {
		final ScanContainerView scanContainer = result.getScanContainer();
		final ScanProblem scanProblem = scanContainer == null ? null : scanContainer.getScanProblem();
		final StringBuilder text = new StringBuilder();
		line(text, "Status", result.getResult());
		line(text, "Start", result.getScanDate());
		line(text, "End", result.getScanEndDate());
		line(text, "Root", scanContainer == null ? null : scanContainer.getBaseDir());
		line(text, "Files", result.getFileCount());
		line(text, "Data file", result.getDataFileName());
		line(text, "Scan id", scanContainer == null ? null : scanContainer.getScanId());
		// The problem line joins the exception type and message with ": "; only a missing
		// ScanProblem leaves it empty.
		line(text, "Problem", scanProblem == null ? null : scanProblem.getProblem().getExceptionType() + ": "
				+ scanProblem.getProblem().getMessage());
		return text.toString();
	}

	private static void line(final StringBuilder text, final String name, final Object value) {
		text.append(name).append(": ").append(value == null ? "" : value).append(System.lineSeparator());
	}

}
