/*
 * An attribute view with only the name "zip", which ZipPath supplies when its base class has no
 * view for ZipFileAttributeView.
 */
package com.garnorio.nio.zipfs;

import com.garnorio.nio.file.attribute.ZipFileAttributeView;

public class ZipFileAttributeViewImpl implements ZipFileAttributeView {

    ZipFileAttributeViewImpl() {
    }

    @Override
    public final String name() {
	return "zip";
    }
}
