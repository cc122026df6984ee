/*
 * Mutable progress snapshot of a scan: its id, its Status, a short message and running counts of
 * directories, other files and matches. Jackson builds it through the six-argument constructor.
 * The two-argument constructor starts a status with an empty message and all counts at zero.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * The current status of the scan including summary stats thus far.
 */
public class ScanStatus
{
	/**
	 * Marked for Bean Validation only; neither the constructors nor setId reject a null.
	 */
	@NotNull
	private java.util.UUID id;
	private Status status;
	private String statusMessage;
	private Long numDirs;
	private Long numNonDirFiles;
	private Long numMatches;

	public ScanStatus(UUID id, Status status)
	{
		this(id, status, "", Long.valueOf(0), Long.valueOf(0), Long.valueOf(0));
	}

	/**
	 * Takes numNonDirFiles before numDirs, the reverse of the field order, so positional callers
	 * must pass arguments in this order.
	 */
	public ScanStatus(@JsonProperty("id") UUID id, @JsonProperty("status") Status status,
			@JsonProperty("statusMessage") String statusMessage,
			@JsonProperty("numNonDirFiles") Long numNonDirFiles, @JsonProperty("numDirs") Long numDirs,
			@JsonProperty("numMatches") Long numMatches)
	{
		super();
		this.id = id;
		this.status = status;
		// The message is stored as given here; the 64-character limit is applied only by
		// setStatusMessage.
		this.statusMessage = statusMessage;
		this.numDirs = numDirs;
		this.numNonDirFiles = numNonDirFiles;
		this.numMatches = numMatches;
	}

	public java.util.UUID getId()
	{
		return id;
	}

	public void setId(java.util.UUID id)
	{
		this.id = id;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	public Long getNumDirs()
	{
		return numDirs;
	}

	public void setNumDirs(Long numDirs)
	{
		this.numDirs = numDirs;
	}

	public Long getNumNonDirFiles()
	{
		return numNonDirFiles;
	}

	public void setNumNonDirFiles(Long numNonDirFiles)
	{
		this.numNonDirFiles = numNonDirFiles;
	}

	public Long getNumMatches()
	{
		return numMatches;
	}

	public void setNumMatches(Long numMatches)
	{
		this.numMatches = numMatches;
	}

	public void setStatusMessage(String statusMessage)
	{
		String result = statusMessage;
		// Messages are limited to 64 characters
		if (statusMessage != null && statusMessage.length() > 64)
		{
			// A 100-character message keeps its first 64 characters, while a null or shorter
			// message is stored unchanged.
			result = statusMessage.substring(0, 64);
		}
		this.statusMessage = result;
	}

	@Override
	public String toString()
	{
		return Objects.toStringHelper(this).add("id", id)
				.add("status", status)
				.add("statusMessage", statusMessage)
				.add("numNonDirFiles", numNonDirFiles)
				.add("numDirs", numDirs)
				.add("numMatches", numMatches)
				.toString();
	}

}
