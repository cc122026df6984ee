package com.garnorio.nio.rpmfs;

import com.garnorio.nio.file.attribute.RpmFileStoreAttributeView;
import com.garnorio.nio.spi.archive.StreamArchiveFileStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileStoreAttributeView;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * File store over the entries of an RPM file's payload, which its parser lists once.
 */
public class RpmFileStore extends StreamArchiveFileStore<ArchiveEntry> {

	private final RpmFileStoreAttributeView attributes;

	RpmFileStore(Path rpmFile) throws IOException {
		super(rpmFile);
		RpmParser parser = new RpmParser();
		try (InputStream in = Files.newInputStream(rpmFile)) {
			parser.parse(in);
		}
		this.attributes = parser.attributesResult();
		init(new RpmArchiveStreamFactory(rpmFile, parser), parser.entriesResult());
	}

	@Override
	public String type() {
		return "rpm";
	}

	@Override
	public <V extends FileStoreAttributeView> V getFileStoreAttributeView(Class<V> type) {
		if (type.equals(RpmFileStoreAttributeView.class)) {
			return type.cast(attributes);
		}
		return super.getFileStoreAttributeView(type);
	}
}
