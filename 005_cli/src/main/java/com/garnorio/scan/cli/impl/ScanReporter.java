/*
 * Writes scan run results to disk: a text log per result through ResultFormatter, and the scan
 * container as JSON. Each file goes under its own root directory, in a "log" or "data"
 * subdirectory created on demand. The file name is built from the scan's base dir and creation
 * time. The no-argument constructor leaves both roots null, so they must be set before any file is
 * written.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.util.ScanApiUtil;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Handle post-processing of result including writing of log and data files
 *
 *
 */

public final class ScanReporter {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final ResultFormatter resultFormatter;

	private String dataRootDir = null;

	private String logRootDir = null;

	/**
	 * One configured mapper is reused for every persisted container.
	 */
	private final ObjectMapper objectMapper = JsonUtil.configuredObjectMapper();

	public ScanReporter() {
		resultFormatter = new ResultFormatter();
	}

	public ScanReporter(final String dataRootDir, final String logDir) {
		resultFormatter = new ResultFormatter();
		logRootDir = logDir;
		this.dataRootDir = dataRootDir;
	}

	public ScanReporter(final ResultFormatter resultFormatter, final String dataRootDir, final String logRootDir) {
		this.resultFormatter = resultFormatter;
		this.dataRootDir = dataRootDir;
		this.logRootDir = logRootDir;
	}

	public String getDataRootDir() {
		return dataRootDir;
	}

	public void setDataRootDir(final String rootDirOverride) {
		dataRootDir = rootDirOverride;
	}

	public String getLogRootDir() {
		return logRootDir;
	}

	public void setLogRootDir(final String logRootDir) {
		this.logRootDir = logRootDir;
	}

	public void reportResultLog(final List<ScanExecResult> resultList) throws URISyntaxException {
		for (final ScanExecResult result : resultList) {
			reportResultLog(result);
		}
	}

	public void reportResultLog(final ScanExecResult result) throws URISyntaxException {
		// Results without a scan container produce no log file.
		if (result.getScanContainer() == null) {
			return;
		}
		final File file = logFile(result.getScanContainer());
		logger.info("Logging to file: {}", file);
		System.out.println("Logging to file: " + file);
		// Opening a PrintWriter on a file replaces any existing file of that name and encodes with
		// the platform default charset; write failures are logged, not rethrown.
		try (final PrintWriter writer = new PrintWriter(file, Charset.defaultCharset().name())) {
			writer.write(resultFormatter.format(result));
		} catch (final IOException ioe) {
			logger.error("reportResultLog: IOException: {}", ioe.getMessage());
		}
	}

	public String persistScanContainer(final ScanContainerView scanContainer) throws URISyntaxException, IOException {
		final File reportFile = dataFile(scanContainer);
		logger.info("Persist ScanContainer to file: {}", reportFile);
		// Unlike the log path, an IOException here reaches the caller; the returned path lets the
		// caller refer to the written file.
		objectMapper.writeValue(reportFile, scanContainer);
		logger.info("Persisted result: {}", reportFile);
		return reportFile.getPath();
	}

	private File logFile(final ScanContainerView scanContainer) throws URISyntaxException {
		return resultFile(scanContainer, "log", "log", logRootDir);
	}

	private File dataFile(final ScanContainerView scanContainer) throws URISyntaxException {
		return resultFile(scanContainer, "data", "json", dataRootDir);
	}

	private File resultFile(final ScanContainerView scanContainer, final String subDirectory, final String ext, final String rootDir)
			throws URISyntaxException {
		// The name is the generated scan name, a dash, and createdOn (or the current time when it
		// is absent), with every colon removed so it stays a valid file name where colons are
		// forbidden; a time text "10:15:30" becomes "101530".
		final String reportFile = (ScanUtil.generatedScanName(scanContainer.getBaseDir()) + "-" + (scanContainer.getCreatedOn() == null ? new DateTime() : scanContainer
				.getCreatedOn())).replaceAll(":", "");

		final String reportDir = createDataOutputDir(subDirectory, rootDir);

		final File file = new File(reportDir + File.separator + reportFile + "." + ext);

		logger.info("Creating data output file: {}", reportDir + File.separator + reportFile + "." + ext);
		return file;

	}

	private String createDataOutputDir(final String name, final String rootDir) throws URISyntaxException, ScanCliException {
		// Root and subdirectory are joined, normalized for "." and ".." segments and converted to
		// the system separator, so a root of "out/." with "data" becomes "out/data".
		String outputDirName = FilenameUtils.normalize(rootDir + File.separator + name);
		outputDirName = FilenameUtils.separatorsToSystem(outputDirName);

		final File dir = new File(outputDirName);
		// mkdirs returns false when the directory already exists, so the exists check below, not
		// this result, decides whether creation failed.
		final boolean createResult = dir.mkdirs();
		logger.debug("Creating output directory for new scan file: - rootDir:'{}' - new directory, {}: ? result={}", rootDir, dir.getPath(),
				createResult);

		if (!dir.exists()) {
			logger.error("Check permissions. Unable to create data output directory: " + dir);
			throw new ScanCliException("Unable to create output directory: " + dir);
		}
		return dir.getPath();

	}

	public ScanContainerView getScanFromFile(final String fileName) throws IOException {
		return ScanApiUtil.getScanFromFile(fileName);
	}

}
