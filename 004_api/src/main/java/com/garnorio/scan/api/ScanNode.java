/*
 * Immutable description of one entry in a scanned file tree, linked to its parent by id and
 * carrying a map of content hashes keyed by ClientSignatureType. Jackson builds it through the
 * annotated constructor and reads it back through the getters, with the map carried under the name
 * signatures.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * ScanNode is the API representation of a node in the file tree.
 */
public class ScanNode
{
	private final Long id;
	private final Long parentId;
	private final NodeType type;
	private final String name;
	private final String path;
	private final long size;
	private final String archiveUri;
	private final DateTime createdOn;
	private final DateTime lastModifiedOn;

	/**
	 * Never null, because the constructor stores an empty map when none is given.
	 */
	private final Map<ClientSignatureType, String> clientSignatures;

	public ScanNode(@JsonProperty("id") Long id,
			@JsonProperty("parentId") Long parentId, @JsonProperty("type") NodeType type,
			@JsonProperty("name") String name, @JsonProperty("path") String path,
			@JsonProperty("size") long size, @JsonProperty("archiveUri") String archiveUri,
			@JsonProperty("lastModifiedOn") DateTime lastModifiedOn,
			@JsonProperty("createdOn") DateTime createdOn,
			@JsonProperty("signatures") Map<ClientSignatureType, String> clientSignatures)
	{
		this.id = id;
		this.parentId = parentId;
		this.type = type;
		this.name = name;
		this.path = path;
		this.size = size;
		this.archiveUri = archiveUri;
		this.lastModifiedOn = lastModifiedOn;
		this.createdOn = createdOn;
		// The unmodifiable wrapper is a view, not a copy, so later changes to the caller's map
		// still show through it. Callers of getSignatures cannot change it.
		this.clientSignatures = clientSignatures == null ? Collections.<ClientSignatureType, String> emptyMap()
				: Collections.<ClientSignatureType, String> unmodifiableMap(clientSignatures);
	}

	public Long getId()
	{
		return id;
	}

	public Long getParentId()
	{
		return parentId;
	}

	public NodeType getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public long getSize()
	{
		return size;
	}

	public String getArchiveUri()
	{
		return archiveUri;
	}

	public DateTime getLastModifiedOn()
	{
		return lastModifiedOn;
	}

	public DateTime getCreatedOn()
	{
		return createdOn;
	}

	public Map<ClientSignatureType, String> getSignatures()
	{
		return clientSignatures;
	}

	/**
	 * Ignored by Jackson because it takes an argument. Returns null when the node has no hash of
	 * that type; a map holding only FILE_SHA1, for example, gives null for FILE_MD5.
	 */
	@JsonIgnore
	public String getSignatureHash(ClientSignatureType clientSignatureType)
	{
		return clientSignatures.get(clientSignatureType);
	}

	@Override
	public String toString()
	{
		// Shows only the SHA1 and MD5 hashes plus the map size, and either hash prints as null
		// when it is missing.
		return Objects.toStringHelper(this).add("id", id)
				.add("path", path)
				.add("parentId", parentId)
				.add("type", type)
				.add("name", name)
				.add("size", size)
				.add("archiveUri", archiveUri)
				.add("clientSignatures.size", clientSignatures.size())
				.add("sha1", getSignatureHash(ClientSignatureType.FILE_SHA1))
				.add("md5", getSignatureHash(ClientSignatureType.FILE_MD5))
				.add("modifiedOn", lastModifiedOn)
				.add("createdOn", createdOn)
				.toString();
	}

}
