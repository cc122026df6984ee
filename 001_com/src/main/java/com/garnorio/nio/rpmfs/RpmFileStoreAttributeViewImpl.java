package com.garnorio.nio.rpmfs;

import com.garnorio.nio.file.attribute.Compressor;
import com.garnorio.nio.file.attribute.RpmFileStoreAttributeView;
import com.google.common.base.Preconditions;

import java.nio.charset.Charset;

/**
 * Settings of an RPM file store, as its parser found them.
 */
public final class RpmFileStoreAttributeViewImpl implements RpmFileStoreAttributeView {

	private final int blockSize;

	private final Charset encoding;

	private final Compressor payloadCompressor;

	private RpmFileStoreAttributeViewImpl(int blockSize, Charset encoding, Compressor payloadCompressor) {
		this.blockSize = blockSize;
		this.encoding = Preconditions.checkNotNull(encoding);
		this.payloadCompressor = Preconditions.checkNotNull(payloadCompressor);
	}

	static RpmFileStoreAttributeViewImpl fromParserResults(RpmParser parser) {
		return new RpmFileStoreAttributeViewImpl(parser.getBlockSize(), parser.getEncoding(), parser.getPayloadCompressor());
	}

	@Override
	public String name() {
		return "rpm";
	}

	@Override
	public int blockSize() {
		return blockSize;
	}

	@Override
	public Charset encoding() {
		return encoding;
	}

	@Override
	public Compressor payloadCompressor() {
		return payloadCompressor;
	}
}
