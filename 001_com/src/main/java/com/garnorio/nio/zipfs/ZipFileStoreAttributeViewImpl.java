/*
 * Holds the zip store settings read from a file system environment map: the charset used for entry
 * names and whether Unicode extra fields are used. create() fills in defaults for absent keys, and
 * ZipFileStore reads both values when it opens the archive.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.file.attribute.ZipFileStoreAttributeView;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class ZipFileStoreAttributeViewImpl implements ZipFileStoreAttributeView {
    private final Charset encoding;
    private final boolean useUnicodeExtraFields;

    private ZipFileStoreAttributeViewImpl(Charset encoding, boolean useUnicodeExtraFields) {
	this.encoding = Preconditions.checkNotNull(encoding);
	this.useUnicodeExtraFields = useUnicodeExtraFields;
    }

    public static ZipFileStoreAttributeView create(Map<String, ?> environment) {
	// A missing or null "encoding" gives UTF-8. A value of another type fails with
	// ClassCastException at this cast.
	final Charset encoding = Optional.fromNullable((Charset) environment.get("encoding")).or(StandardCharsets.UTF_8);
	// A missing or null "useUnicodeExtraFields" gives true; for example, an empty map yields UTF-8
	// and true.
	final boolean useUnicodeExtraFields = Optional.fromNullable((Boolean)environment.get("useUnicodeExtraFields")).or(true);
	return new ZipFileStoreAttributeViewImpl(encoding, useUnicodeExtraFields);
    }

    @Override
    public String name() {
	return "zip";
    }

    @Override
    public Charset encoding() {
	return encoding;
    }

    @Override
    public boolean useUnicodeExtraFields() {
	return useUnicodeExtraFields;
    }

}
