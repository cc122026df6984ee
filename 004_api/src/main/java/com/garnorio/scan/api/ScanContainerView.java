/*
 * Gathers one scan's metadata, the nodes it found and the problems it hit into one object for the
 * API. Its three constructors take that metadata from a ScanView, from another container, or field
 * by field from JSON. Each one ends by passing the lists through the private setters, which turn a
 * null list into an empty one, so getFileCount and toString can call size without a null check.
 * Project and release are Guava Optionals, and their setters wrap a null as absent.
 */
package com.garnorio.scan.api;

import com.garnorio.core.version.Version;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * ScanContainerView is the API representation of a conglomerate of the ScanView and
 *  additional data/metadata related to the scan.
 */
public class ScanContainerView
{
	private ScanProblem scanProblem;
	private List<ScanProblem> scanProblemList;
	private List<ScanNode> scanNodeList;
	private Version scannerVersion;
	private Version signatureVersion;
	private UUID scanId;
	private String hostName;
	private String ownerEntityKeyToken;
	private DateTime createdOn;
	private Long timeToScan;
	private String baseDir;
	/**
	 * Starting as absent means a container built from a null ScanView still reports no project
	 * rather than null.
	 */
	private Optional<String> project = Optional.fromNullable(null);
	private Optional<String> release = Optional.fromNullable(null);

	public ScanContainerView(ScanView scan, ScanProblem scanProblem, List<ScanProblem> scanProblemList,
			List<ScanNode> scanNodeList, Optional<String> project, Optional<String> release)
	{
		// With a null scan, every metadata field stays null and the given project and release are
		// ignored, so both remain absent; only the problem and the two lists are kept.
		if (scan != null)
		{
			this.scanId = scan.getId();
			this.createdOn = scan.getCreatedOn();
			this.timeToScan = scan.getTimeToScan();
			this.scannerVersion = scan.getScannerVersion();
			this.signatureVersion = scan.getSignatureVersion();
			this.hostName = scan.getHostName();
			this.ownerEntityKeyToken = scan.getOwnerEntityKeyToken();
			this.baseDir = scan.getBaseDir();
			this.project = project;
			this.release = release;
		}

		this.scanProblem = scanProblem;

		setScanProblemList(scanProblemList);
		setScanNodeList(scanNodeList);
	}

	/**
	 * Copies another container but swaps in a new scan duration and a new project and release; a
	 * duration of 5000, for example, becomes timeToScan 5000. The lists are passed on by
	 * reference, so both containers share the same list objects.
	 */
	public ScanContainerView(ScanContainerView scanContainer, long duration, Optional<String> project,
			Optional<String> release)
	{
		this(scanContainer.scanProblem, scanContainer.scanProblemList, scanContainer.scanNodeList,
				scanContainer.scannerVersion, scanContainer.signatureVersion, scanContainer.scanId,
				scanContainer.hostName, scanContainer.ownerEntityKeyToken, scanContainer.createdOn, duration,
				scanContainer.baseDir, project, release);
	}

	/**
	 * Jackson builds the view through this constructor. Project and release are stored as given,
	 * so a null argument here stays null, unlike with setProject and setRelease.
	 */
	public ScanContainerView(@JsonProperty("scanProblem") ScanProblem scanProblem, @JsonProperty("scanProblemList") List<ScanProblem> scanProblemList,
			@JsonProperty("scanNodeList") List<ScanNode> scanNodeList, @JsonProperty("scannerVersion") Version scannerVersion,
			@JsonProperty("signatureVersion") Version signatureVersion, @JsonProperty("scanId") UUID scanId,
			@JsonProperty("hostName") String hostName,
			@JsonProperty("ownerEntityKeyToken") String ownerEntityKeyToken,
			@JsonProperty("createdOn") DateTime createdOn, @JsonProperty("timeToScan") Long timeToScan,
			@JsonProperty("baseDir") String baseDir, @JsonProperty("project") Optional<String> project,
			@JsonProperty("release") Optional<String> release)
	{
		this.scanProblem = scanProblem;
		this.scannerVersion = scannerVersion;
		this.signatureVersion = signatureVersion;
		this.scanId = scanId;
		this.hostName = hostName;
		this.ownerEntityKeyToken = ownerEntityKeyToken;
		this.createdOn = createdOn;
		this.timeToScan = timeToScan;
		this.baseDir = baseDir;
		this.project = project;
		this.release = release;

		setScanProblemList(scanProblemList);
		setScanNodeList(scanNodeList);
	}

	public ScanProblem getScanProblem()
	{
		return scanProblem;
	}

	public List<ScanProblem> getScanProblemList()
	{
		return scanProblemList;
	}

	public List<ScanNode> getScanNodeList()
	{
		return scanNodeList;
	}

	public UUID getScanId()
	{
		return scanId;
	}

	public void setScanId(UUID scanId)
	{
		this.scanId = scanId;
	}

	public DateTime getCreatedOn()
	{
		return createdOn;
	}

	public Long getTimeToScan()
	{
		return timeToScan;
	}

	public Version getScannerVersion()
	{
		return scannerVersion;
	}

	public Version getSignatureVersion()
	{
		return signatureVersion;
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getOwnerEntityKeyToken()
	{
		return ownerEntityKeyToken;
	}

	public String getBaseDir()
	{
		return baseDir;
	}

	/**
	 * Kept out of JSON because it is derived. It counts every entry of the node list, whatever its
	 * NodeType, and is 0 when the list was null at construction.
	 */
	@JsonIgnore
	public long getFileCount()
	{
		return scanNodeList.size();
	}

	public Optional<String> getProject()
	{
		return project;
	}

	/**
	 * A null name becomes Optional.absent rather than a null field.
	 */
	public void setProject(String project)
	{
		this.project = Optional.fromNullable(project);
	}

	public Optional<String> getRelease()
	{
		return release;
	}

	public void setRelease(String release)
	{
		this.release = Optional.fromNullable(release);
	}

	/**
	 * Prints the list sizes rather than their contents, which keeps the string short for scans
	 * with many nodes.
	 */
	@Override
	public String toString()
	{
		return Objects.toStringHelper(this).add("scanId", scanId).add("createdOn", createdOn)
				.add("timeToScan", timeToScan)
				.add("scannerVersion", scannerVersion)
				.add("signatureVersion", signatureVersion)
				.add("hostName", hostName)
				.add("ownerEntityKeyToken", ownerEntityKeyToken)
				.add("baseDir", baseDir)
				.add("project", project)
				.add("release", release)
				.add("scanProblem", scanProblem)
				.add("scanProblemList.size()", scanProblemList.size())
				.add("scanNodeList.size()", scanNodeList.size())
				.toString();
	}

	/**
	 * Stores the caller's list itself, not a copy. A null becomes an immutable empty list, so
	 * adding to that list later would throw UnsupportedOperationException.
	 */
	private void setScanNodeList(List<ScanNode> scanNodeList)
	{
		if (scanNodeList == null)
		{
			this.scanNodeList = Collections.emptyList();
		} else
		{
			this.scanNodeList = scanNodeList;
		}
	}

	private void setScanProblemList(List<ScanProblem> scanProblemList)
	{
		if (scanProblemList == null)
		{
			this.scanProblemList = Collections.emptyList();
		} else
		{
			this.scanProblemList = scanProblemList;
		}
	}
}
