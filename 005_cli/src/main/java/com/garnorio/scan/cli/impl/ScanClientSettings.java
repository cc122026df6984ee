/*
 * Mutable holder for one scan client run, filled from parsed command-line options. The *_OPT
 * constants name the options, and the *_DEFAULT_VALUE constants are the placeholder values an
 * option takes when it is missing. The query methods treat null or that placeholder as "not
 * given". Release and project are stored as Guava Optionals that are absent when their placeholder
 * arrives. toString prints every field except the password.
 */
package com.garnorio.scan.cli.impl;

import com.google.common.base.Optional;

import java.net.URI;
import java.util.Set;

import org.apache.commons.cli.CommandLine;

public final class ScanClientSettings {
	public static final String SCHEME_OPT = "scheme";

	public static final String SCHEME_DEFAULT_VALUE = "http";

	public static final String HOST_OPT = "host";

	public static final String HOST_DEFAULT_VALUE = "localhost";

	public static final String PORT_OPT = "port";

	public static final String PORT_DEFAULT_VALUE = "8080";

	public static final String SERVER_CONTEXT_OPT = "serverContext";

	public static final String SERVER_CONTEXT_DEFAULT_VALUE = "";

	public static final String USERNAME_OPT = "username";

	public static final String USERNAME_DEFAULT_VALUE = "none";

	public static final String PASSWORD_OPT = "password";

	public static final String PASSWORD_DEFAULT_VALUE = "none";

	public static final String DRY_RUN_WRITE_DIR_OPT = "dryRunWriteDir";

	public static final String LOG_DIR_OPT = "logDir";

	/**
	 * isLogDirSpecified checks against the same text written out as a literal, so changing only
	 * one of the two alters what counts as a specified log dir.
	 */
	public static final String LOG_DIR_DEFAULT_VALUE = "Unspecified Value";

	public static final String RELEASE_OPT = "release";

	public static final String RELEASE_DEFAULT_VALUE = "Unspecified Value For Release";

	public static final String PROJECT_OPT = "project";

	public static final String PROJECT_DEFAULT_VALUE = "Unspecified Value For Project";

	/**
	 * Both dry-run placeholders share one text, and the read and write predicates each compare
	 * only against their own constant.
	 */
	public static final String DRY_RUN_WRITE_DIR_DEFAULT_VALUE = "No dry run file.";

	public static final String DRY_RUN_READ_FILE_DEFAULT_VALUE = "No dry run file.";

	public static final String DRY_RUN_READ_FILE_OPT = "dryRunReadFile";

	public static final String SELF_TEST_OPT = "selfTest";

	public static final String SELF_TEST_DEFAULT_VALUE = "false";

	private CommandLine commandLine;

	/**
	 * Stored and returned as the same reference, with no copy made.
	 */
	private Set<URI> fileUriSet;

	private String dryRunReadFile;

	private String dryRunWriteDir;

	private String logDir;

	/**
	 * Starts null, so setRelease must run before isReleaseSpecified, which dereferences it and
	 * would otherwise throw NullPointerException; project and setProject follow the same rule.
	 */
	private Optional<String> release;

	private Optional<String> project;

	private boolean selfTest;

	private String scheme;

	private String host;

	private String port;

	private String serverContext;

	private String username;

	private String password;

	public CommandLine getCommandLine() {
		return commandLine;
	}

	public void setCommandLine(final CommandLine commandLine) {
		this.commandLine = commandLine;
	}

	public Set<URI> getFileUriSet() {
		return fileUriSet;
	}

	public void setFileUriSet(final Set<URI> fileUriSet) {
		this.fileUriSet = fileUriSet;
	}

	/**
	 * True only for a non-null path that differs from the placeholder: "scan.json" gives true,
	 * while null or "No dry run file." gives false.
	 */
	public boolean readFromDryRunFile() {
		return (dryRunReadFile != null) && !DRY_RUN_READ_FILE_DEFAULT_VALUE.equals(dryRunReadFile);
	}

	/**
	 * True for any non-null directory other than the placeholder, mirroring readFromDryRunFile.
	 */
	public boolean isWriteDryRunFileOnly() {
		return (dryRunWriteDir != null) && !DRY_RUN_WRITE_DIR_DEFAULT_VALUE.equals(dryRunWriteDir);
	}

	public void setDryRunReadFile(final String dryRunReadFile) {
		this.dryRunReadFile = dryRunReadFile;
	}

	public boolean isLogDirSpecified() {
		return (logDir != null) && !"Unspecified Value".equals(logDir);
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(final String logDir) {
		this.logDir = logDir;
	}

	public Optional<String> getRelease() {
		return release;
	}

	public void setRelease(final String release) {
		// The placeholder becomes an absent Optional, and so does null through fromNullable; any
		// other text, even an empty string, is kept as present.
		if (RELEASE_DEFAULT_VALUE.equals(release)) {
			this.release = Optional.fromNullable(null);
		} else {
			this.release = Optional.fromNullable(release);
		}
	}

	public boolean isReleaseSpecified() {
		return release.isPresent();
	}

	public Optional<String> getProject() {
		return project;
	}

	public void setProject(final String project) {
		if (PROJECT_DEFAULT_VALUE.equals(project)) {
			this.project = Optional.fromNullable(null);
		} else {
			this.project = Optional.fromNullable(project);
		}
	}

	public boolean isProjectSpecified() {
		return project.isPresent();
	}

	public String getDryRunReadfile() {
		return dryRunReadFile;
	}

	public void setDryRunWriteDir(final String dryRunWriteDir) {
		this.dryRunWriteDir = dryRunWriteDir;
	}

	public String getDryRunWriteDir() {
		return dryRunWriteDir;
	}

	public boolean isSelfTest() {
		return selfTest;
	}

	public void setSelfTest(final boolean selfTest) {
		this.selfTest = selfTest;
	}

	public String getHost() {
		return host;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(final String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getScheme() {
		return scheme;
	}

	public String getServerContext() {
		return serverContext;
	}

	public void setScheme(final String scheme) {
		this.scheme = scheme;
	}

	public void setServerContext(final String serverContext) {
		this.serverContext = serverContext;
	}

	@Override
	public String toString() {
		// The password is replaced by a fixed marker so logged settings never show it; username
		// and every other field are printed as stored.
		return "ScanClientSettings [commandLine=" + commandLine + ", fileUriSet=" + fileUriSet + ", dryRunWriteDir=" + dryRunWriteDir
				+ ", dryRunReadFile=" + dryRunReadFile + ", logDir=" + logDir + ", scheme=" + scheme + ", host=" + host + ", port=" + port
				+ ", serverContext=" + serverContext + ", project=" + project + ", release=" + release + ", username=" + username
				+ ", password=<NOT SHOWN>]";
	}

}
