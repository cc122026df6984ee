/*
 * Mutable record of one signature scan: the scanner and signature-set versions, host, owner token,
 * base directory, timings, counts and Status. It starts either empty, through the no-argument
 * constructor, or from the core settings, which also stamp createdOn with the current UTC time.
 * The remaining fields are filled in later through setters. ScanContainerView copies its id,
 * versions, host, owner token, base directory, creation time and scan time from one of these.
 */
package com.garnorio.scan.api;

import com.garnorio.core.version.Version;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.net.URI;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * ScanView is the API representation of the report of a signature scan.
 */
public class ScanView
{

	private Version scannerVersion;
	private Version signatureVersion;
	private UUID id;
	private String hostName;
	private String ownerEntityKeyToken;
	private DateTime lastModifiedOn;
	private DateTime createdOn;
	private Long timeToScan;
	private String baseDir;
	private UUID createdByUserId;
	private String createdByUserName;
	/**
	 * These defaults hold for the no-argument constructor: status UNSTARTED, deepSystemSize
	 * absent, and every long count and time 0. The seven-argument constructor then overwrites
	 * status, even with null.
	 */
	private Status status = Status.UNSTARTED;
	private String statusMessage;
	/**
	 * Absent rather than null so callers can test for presence; setDeepSystemSize keeps this by
	 * wrapping a null as absent.
	 */
	private Optional<Long> deepSystemSize = Optional.<Long> absent();
	private long matchCount;
	private long numDirs;
	private long numNonDirFiles;

	private String scanSourceType;
	private String scanSourceId;

	/**
	 * Plain longs that default to 0 and are not derived from the DateTime fields; only
	 * timeToPersistMs is documented as milliseconds.
	 */
	private long scanTime;
	private long timeLastModified;
	private long timeToPersistMs;

	/**
	 * Default Constructor
	 */
	public ScanView()
	{

	}

	/**
	 * Constructor.
	 *
	 * @param scannerVersion
	 *            the {@link Version} of the BlackDuck Signature Scanner in use.
	 * @param signatureVersion
	 *            the {@link Version} of the signature set in use.
	 * @param hostName
	 *            the DNS name of the host machine.
	 * @param ownerEntityKeyToken
	 *            the base64d token to identify the KnowledgeBase.
	 * @param baseDir
	 *            the path of the root directory for the Scan.
	 * @param status
	 *            the {@link Status} of the Scan.
	 * @param statusMessage
	 *            optional message related to the Scan status.
	 */
	public ScanView(Version scannerVersion, Version signatureVersion, String hostName,
			String ownerEntityKeyToken, String baseDir, Status status, String statusMessage)
	{
		// No argument is checked, so nulls are stored as given, and hostName and the versions may
		// stay null.
		this.scannerVersion = scannerVersion;
		this.signatureVersion = signatureVersion;
		this.hostName = hostName;
		this.ownerEntityKeyToken = ownerEntityKeyToken;
		this.baseDir = baseDir;
		// createdOn is taken at construction time in UTC, so a view built now and stored later
		// still reports when it was made, until setCreatedOn replaces it.
		this.createdOn = DateTime.now(DateTimeZone.UTC);
		this.status = status;
		this.statusMessage = statusMessage;
	}

	public ScanView(Version scannerVersion, Version signatureVersion, String hostName,
			String ownerEntityKeyToken, URI baseDir, Status status, String statusMessage)
	{
		// Only the path part of the URI is kept, so file:/data/src gives /data/src, and a null URI
		// gives a null base directory.
		this(scannerVersion, signatureVersion, hostName, ownerEntityKeyToken,
				baseDir != null ? baseDir.getPath() : null, status, statusMessage);
	}

	/**
	 * Entity type.
	 *
	 * @return "SN"
	 */
	public String getEntityType()
	{
		// A fixed code, the same for every instance and not stored in any field.
		return "SN";
	}

	/**
	 * Get the ID of the entity.
	 *
	 * @return The ID of the entity
	 */
	public UUID getId()
	{
		return id;
	}

	public void setId(UUID id)
	{
		this.id = id;
	}

	/**
	 * @return the scanner version
	 */
	public Version getScannerVersion()
	{
		return scannerVersion;
	}

	public Version getSignatureVersion()
	{
		return signatureVersion;
	}

	public void setScannerVersion(Version scannerVersion)
	{
		this.scannerVersion = scannerVersion;
	}

	public void setSignatureVersion(Version signatureVersion)
	{
		this.signatureVersion = signatureVersion;
	}

	/**
	 * @return the base64dOwnerEntityKey which identifies a KnowledgeBase that
	 *         owns this scan
	 */
	public String getOwnerEntityKeyToken()
	{
		return ownerEntityKeyToken;
	}

	public void setOwnerEntityKeyToken(String ownerEntityKeyToken)
	{
		this.ownerEntityKeyToken = ownerEntityKeyToken;
	}
  
	
	/**
	 * A boxed Long, so unlike the long counters it is null until it is set.
	 */
	public Long getTimeToScan()
	{
		return timeToScan;
	}

	public void setTimeToScan(Long timeToScan)
	{
		this.timeToScan = timeToScan;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	/**
	 * @return the exact owner key from which the KnowledgeBase is obtained
	 */
	public String ownerEntityKeyToken()
	{
		// Reads the same field as getOwnerEntityKeyToken, so this accessor pair and the get/set
		// pair always agree.
		return ownerEntityKeyToken;
	}

	public void ownerEntityKeyToken(String ownerEntityKeyToken)
	{
		this.ownerEntityKeyToken = ownerEntityKeyToken;
	}

	public String getBaseDir()
	{
		return baseDir;
	}

	public void setBaseDir(String baseDir)
	{
		this.baseDir = baseDir;
	}

	public DateTime getLastModifiedOn()
	{
		return lastModifiedOn;
	}

	public void setLastModifiedOn(DateTime lastModifiedOn)
	{
		this.lastModifiedOn = lastModifiedOn;
	}

	public DateTime getCreatedOn()
	{
		return createdOn;
	}

	public void setCreatedOn(DateTime createdOn)
	{
		this.createdOn = createdOn;
	}

	/**
	 * The user id and name are set separately, and nothing here keeps them consistent with each
	 * other.
	 */
	public UUID getCreatedByUserId()
	{
		return createdByUserId;
	}

	public String getCreatedByUserName()
	{
		return createdByUserName;
	}

	public void setCreatedByUserName(String createdByUserName)
	{
		this.createdByUserName = createdByUserName;
	}

	public void setCreatedByUserId(UUID createdByUserId)
	{
		this.createdByUserId = createdByUserId;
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

	public void setStatusMessage(String statusMessage)
	{
		this.statusMessage = statusMessage;
	}

	public Optional<Long> getDeepSystemSize()
	{
		return deepSystemSize;
	}

	public void setDeepSystemSize(Long deepSystemSize)
	{
		// Wrapping keeps the field non-null: setDeepSystemSize(null) yields absent, and 2048L
		// yields Optional.of(2048).
		this.deepSystemSize = Optional.fromNullable(deepSystemSize);
	}

	public long getMatchCount()
	{
		return matchCount;
	}

	public void setMatchCount(long matchCount)
	{
		this.matchCount = matchCount;
	}

	/**
	 * Starts at 0 and changes only through setNumDirs; nothing in this class counts directories
	 * itself.
	 */
	public long getNumDirs()
	{
		return numDirs;
	}

	public void setNumDirs(long numDirs)
	{
		this.numDirs = numDirs;
	}

	public long getNumNonDirFiles()
	{
		return numNonDirFiles;
	}

	public void setNumNonDirFiles(long numNonDirFiles)
	{
		this.numNonDirFiles = numNonDirFiles;
	}

	public String getScanSourceType()
	{
		return scanSourceType;
	}

	public String getScanSourceId()
	{
		return scanSourceId;
	}

	public long getScanTime()
	{
		return scanTime;
	}

	public long getTimeLastModified()
	{
		return timeLastModified;
	}

	public long getTimeToPersistMs()
	{
		return timeToPersistMs;
	}

	public void setScanSourceType(String scanSourceType)
	{
		this.scanSourceType = scanSourceType;
	}

	public void setScanSourceId(String scanSourceId)
	{
		this.scanSourceId = scanSourceId;
	}

	public void setScanTime(long scanTime)
	{
		this.scanTime = scanTime;
	}

	public void setTimeLastModified(long timeLastModified)
	{
		this.timeLastModified = timeLastModified;
	}

	/**
	 * @param timeToPersistMs
	 *            The time spent persisting, in milliseconds.
	 */
	public void setTimeToPersistMs(long timeToPersistMs)
	{
		this.timeToPersistMs = timeToPersistMs;
	}

	@Override
	public String toString()
	{
		// omitNullValues hides only null references. The long fields always appear, as 0 when
		// never set, and an absent deepSystemSize still prints because the Optional itself is not
		// null.
		return Objects.toStringHelper(this).omitNullValues().add("id", id)
				.add("scannerVersion", scannerVersion)
				.add("signatureVersion", signatureVersion)
				.add("hostName", hostName)
				.add("ownerEntityKeyToken", ownerEntityKeyToken)
				.add("baseDir", baseDir)
				.add("createdOn", createdOn)
				.add("lastModifiedOn", lastModifiedOn)
				.add("timeToScan", timeToScan)
				.add("createdByUserId", createdByUserId)
				.add("matchCount", matchCount)
				.add("numDirs", numDirs)
				.add("numNonDirFiles", numNonDirFiles)
				.add("status", status)
				.add("statusMessage", statusMessage)
				.add("deepSystemSize", deepSystemSize)
				.add("scanSourceType", scanSourceType)
				.add("scanSourceId", scanSourceId)
				.add("timeLastModified", timeLastModified)
				.add("timeToPersistMs", timeToPersistMs)
				.add("scanTime", scanTime)
				.toString();
	}

}
