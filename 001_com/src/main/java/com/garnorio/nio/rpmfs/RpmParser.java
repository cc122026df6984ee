/*
 * Parses an RPM stream in one pass. parse checks the lead's magic and version, then reads the
 * signature header and the main header through a byte counter. It records how many bytes came
 * before the payload and builds the attribute view from this parser's getters. Last, it opens the
 * payload as an archive and indexes its entries by name. Both headers share readHeader, which
 * reads a 16-byte intro, the index entries and a data store laid out in offset order with per-type
 * alignment; results of the last parse stay in fields for the result and getter methods.
 */
package com.garnorio.nio.rpmfs;

import com.garnorio.nio.file.attribute.Compressor;
import com.garnorio.nio.file.attribute.RpmFileStoreAttributeView;
import com.garnorio.scan.core.io.Compressors;
import com.garnorio.scan.core.io.CopySpyInputStream;
import com.garnorio.scan.core.io.NoCloseInputStream;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.CountingInputStream;
import com.google.common.primitives.Ints;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.cpio.CpioConstants;

/** Container and logic class that parses an RPM. */
class RpmParser {

	/**
	 * First four bytes of the 96-byte lead; checked by both matches and parseLeadSection.
	 */
	private static final int LEAD_MAGIC = 0xedabeedb;
	/**
	 * Magic that starts both the signature header and the main header.
	 */
	private static final int HEADER_MAGIC = 0x8eade801;

	/**
	 * Only stored and exposed through getBlockSize; the no-argument constructor uses the cpio
	 * block size.
	 */
	private final int blockSize;
	private final Charset encoding;

	// section LEAD
	private RpmFileStoreAttributeView.RpmVersion version;

	// section HEADER
	private int payloadOffset;

	/** Information about an RpmIndex entry */
	private static class IndexEntry implements Comparable<IndexEntry> {
		/** Tag identifier */
		private int tag;
		/** Data type identifier */
		private int type;
		/** Offset into data store */
		private int offset;
		/** Number of items */
		private int count;
		/** Raw bytes data */
		@SuppressWarnings("null") private byte[] data;

		@Override
		public int compareTo(IndexEntry entry) {
			// Sorts entries by ascending data store offset so readIndexEntries can read the store
			// front to back.
			return offset - entry.offset;
		}

		private String getStringData() throws RpmException {
			checkType(RpmType.STRING);
			// Drops the trailing NUL kept by readIndexEntryData and decodes as UTF-8, whatever the
			// parser's encoding is.
			return new String(data, 0, data.length - 1, StandardCharsets.UTF_8);
		}

		private void checkType(RpmType expected) throws RpmException {
			// An unknown type code maps to null, so it also fails this check.
			if (RpmType.valueOf(type) != expected)
				throw new RpmException("expected type (%d), but got: %d", expected.ordinal(), type);
		}
	}

	private enum RpmSection {
		/**
		 * Only the lead has a fixed size (96 bytes); the other sections are variable, marked by
		 * -1.
		 */
		LEAD(96, 1),
		/**
		 * The signature header is padded to an 8-byte boundary before the main header starts.
		 */
		SIGNATURE_HEADER(-1, 8),
		HEADER(-1, 1),
		PAYLOAD(-1, 1),
		;
		/** overall size in bytes */
		private final int size;
		/** alignment boundary */
		private final int align;

		private RpmSection(int size, int align) {
			this.size = size;
			this.align = align;
		}

		private int size() {
			return size;
		}

		private boolean isHeader() {
			return this == SIGNATURE_HEADER || this == HEADER;
		}

		private int realign(int offset, DataInputStream inputStream) throws IOException {
			// skip padding up to the next alignment boundary
			int padding = (align - offset % align) % align;
			// Example: 1373 bytes with align 8 gives (8 - 5) % 8 = 3 bytes of padding; with align
			// 1 padding is always 0.
			return inputStream.skipBytes(padding);
		}
	}

	private enum RpmType {
		/**
		 * The constant order matters: the ordinal of each constant is the numeric type code found
		 * in index entries.
		 */
		NULL(0, 1),
		CHAR(1, 1),
		INT8(1, 1),
		INT16(2, 2),
		INT32(4, 4),
		INT64(8, 8),
		/**
		 * A size of -1 marks NUL-terminated data whose length comes from the bytes themselves, not
		 * from size times count.
		 */
		STRING(-1, 1),
		BIN(1, 1),
		STRING_ARRAY(-1, 1),
		I18NSTRING(-1, 1),
		ASN1(1, 1),
		OPENPGP(1, 1),
		;

		/** size in bytes */
		private final int size;
		/** alignment boundary */
		private final int align;

		@SuppressWarnings("null")
		private RpmType(int size, int align) {
			this.size = size;
			this.align = align;
		}

		private static @Nullable RpmType valueOf(int i) {
			try {
				// Negative or too-large codes land in the catch and give null.
				return values()[i];
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			}
		}

		private static int size(int i) {
			try {
				return values()[i].size;
			} catch (ArrayIndexOutOfBoundsException e) {
				// Unknown type codes are read as single bytes.
				return 1;
			}
		}

		@SuppressWarnings("null")
		private static int realign(int i, int offset, DataInputStream inputStream) throws IOException {
			try {
				int align = values()[i].align - 1;
				// Rounds up to a power-of-two boundary, since + binds before &: for INT32 the mask
				// is 3, so offset 5 becomes (5 + 3) & ~3 = 8 and 3 bytes are skipped.
				int newOffset = offset + align & ~align;
				return inputStream.skipBytes(newOffset - offset);
			} catch (ArrayIndexOutOfBoundsException e) {
				return 0;
			}
		}
	}

	/**
	 * Defaults stay in effect when the main header has no entries with tags 1124 or 1125.
	 */
	private String payloadFormat = "cpio";

	private Compressor payloadCompressor = Compressor.GZIP;

	// outputs -----------------------------------------------------------------

	private RpmFileStoreAttributeViewImpl attributes;
	/**
	 * Null until parsePayloadSection finishes; payloadFile stays absent unless the payload was
	 * judged expensive.
	 */
	private Multimap<String,ArchiveEntry> entries;
	private Optional<Path> payloadFile = Optional.absent();

	RpmParser() {
		this(CpioConstants.BLOCK_SIZE, StandardCharsets.US_ASCII);
	}

	RpmParser(int blockSize, Charset encoding) {
		this.blockSize = blockSize;
		// Rejects a null encoding when the parser is built, not later.
		this.encoding = Preconditions.checkNotNull(encoding);
	}

	public static boolean matches(ByteBuffer buffer) {
		// need at least four bytes and the starting magic must match
		if (buffer.remaining() < 4 || buffer.getInt() != LEAD_MAGIC)
			return false;
		return true;
	}

	// outputs -----------------------------------------------------------------

	public RpmFileStoreAttributeViewImpl attributesResult() {
		return this.attributes;
	}

	public Multimap<String,ArchiveEntry> entriesResult() {
		return this.entries;
	}

	public Optional<Path> payloadFileResult() {
		return this.payloadFile;
	}

	// parse -------------------------------------------------------------------

	public void parse(InputStream inputStream) throws IOException {
		// Counts every byte the three header parsers pull from the stream, including bytes the
		// lead's buffer reads ahead.
		CountingInputStream countingInputStream = new CountingInputStream(inputStream);
		parseLeadSection(countingInputStream);
		parseSignatureSection(countingInputStream);
		parseHeaderSection(countingInputStream);
		// Saturates rather than wraps if more than Integer.MAX_VALUE bytes were consumed.
		this.payloadOffset = Ints.saturatedCast(countingInputStream.getCount());
		// Must come after the header parse and before the payload, because the view reads version,
		// offset, format and compressor from this parser and the archive stream factory is given
		// it.
		this.attributes = RpmFileStoreAttributeViewImpl.fromParserResults(this);
		parsePayloadSection(inputStream);
	}

	@SuppressWarnings("null")
	protected void parseLeadSection(InputStream inputStream) throws IOException {
		// The buffer is sized to the 96-byte lead, so bytes it reads ahead past the magic and
		// version are dropped with the wrapper instead of reaching the signature parse.
		DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(
				inputStream, RpmSection.LEAD.size()));
		int magic = dataInputStream.readInt();
		if (magic != LEAD_MAGIC)
			throw new RpmException("not an RPM file? (%#010x)", magic);
		short majorMinor = dataInputStream.readShort();
		// Only versions 3.0, 3.1 and 4.0 are accepted; any other value ends the parse.
		switch (majorMinor) {
		case 0x0300:
			this.version = RpmFileStoreAttributeView.RpmVersion.v3_0;
			break;
		case 0x0301:
			this.version = RpmFileStoreAttributeView.RpmVersion.v3_1;
			break;
		case 0x0400:
			this.version = RpmFileStoreAttributeView.RpmVersion.v4_0;
			break;
		default:
			throw new RpmException("unknown version %#06x", majorMinor);
		}
	}

	/** Common logic shared by the signature and the header sections. */
	@SuppressWarnings("null")
	private List<IndexEntry> readHeader(InputStream inputStream, RpmSection section) throws IOException {
		Preconditions.checkArgument(section.isHeader(), "section must be a header: %s", section);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		int magic = dataInputStream.readInt();
		if (magic != HEADER_MAGIC)
			throw new RpmException("invalid header lead %#010x", magic);
		dataInputStream.skipBytes(4);  // reserved (4 bytes)
		// Intro is magic, 4 reserved bytes, index count and store size, 16 bytes in all.
		int indexCount = dataInputStream.readInt();
		int storeSize = dataInputStream.readInt();
		if (indexCount < 0)
			throw new RpmException("invalid header index count %d", indexCount);
		if (storeSize < 0)
			throw new RpmException("invalid header data store size %d", storeSize);
		List<IndexEntry> result = new ArrayList<>();
		for (int i = 0; i < indexCount; i++) {
			IndexEntry entry = new IndexEntry();
			entry.tag = dataInputStream.readInt();
			entry.type = dataInputStream.readInt();
			entry.offset = dataInputStream.readInt();
			entry.count = dataInputStream.readInt();
			if (entry.count < 0)
				throw new RpmException("invalid index entry count %d", entry.count);
			int typeSize = RpmType.size(entry.type);
			// Fixed-size data must fit in the store: an INT32 entry with count 10 needs 40 bytes;
			// the long product avoids overflow, and string types (size -1) and negative offsets
			// are not checked here.
			if (entry.offset >= 0 && typeSize > 0 && (long) typeSize * entry.count > storeSize)
				throw new RpmException("index entry data exceeds data store size %d", storeSize);
			result.add(entry);
		}
		// The store is read in offset order, not in index order.
		Collections.sort(result);
		readIndexEntries(dataInputStream, result);
		// Realigns from the header start: 16 intro bytes, 16 per index entry, then the store; the
		// 96-byte lead before the signature keeps this aligned to the file.
		section.realign(16 + (indexCount * 16) + storeSize, dataInputStream);
		return result;
	}

	private static void readIndexEntries(DataInputStream dataInputStream, List<IndexEntry> indexEntries) throws IOException {
		// Bytes of the data store consumed so far, including alignment padding.
		int offset = 0;
		for (IndexEntry indexEntry : indexEntries) {
			if (indexEntry.offset < 0)
				continue;
			offset += RpmType.realign(indexEntry.type, offset, dataInputStream);
			if (indexEntry.offset != offset)
				throw new RpmException("expected data store offset %d (was %d)", indexEntry.offset, offset);
			offset += readIndexEntryData(dataInputStream, indexEntry);
		}
	}

	@SuppressWarnings("null")
	private static int readIndexEntryData(DataInputStream dataInputStream, IndexEntry indexEntry) throws IOException {
		int size = RpmType.size(indexEntry.type);
		if (size < 0) {
			// implicit NUL terminated type (string)
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Reads count strings and keeps each NUL: a string array "ab","c" with count 2 gives
			// a, b, 0, c, 0, five bytes.
			for (int i = 0; i < indexEntry.count; i++) {
				byte b = dataInputStream.readByte();
				while (b != 0) {
					buffer.write(b);
					b = dataInputStream.readByte();
				}
				buffer.write(b);
			}
			indexEntry.data = buffer.toByteArray();
		} else {
			// NULL type entries have size 0 and get an empty array without reading.
			indexEntry.data = new byte[size * indexEntry.count];
			dataInputStream.readFully(indexEntry.data);
		}
		// The byte count lets readIndexEntries advance its running offset.
		return indexEntry.data.length;
	}

	/** @see #readHeader(InputStream, RpmSection) */
	protected void parseSignatureSection(InputStream inputStream) throws IOException {
		// Signature entries are read only to move the stream past them; their values are
		// discarded.
		readHeader(inputStream, RpmSection.SIGNATURE_HEADER);
	}

	@SuppressWarnings("null")
	protected void parseHeaderSection(InputStream inputStream) throws IOException {
		for (IndexEntry indexEntry : readHeader(inputStream, RpmSection.HEADER)) {
			// Tag 1124 sets payloadFormat, tag 1125 picks the compressor, and all other tags are
			// ignored.
			switch (indexEntry.tag) {
			case 1124:
				// Lowercased; the value is also used as the payload temp file's extension.
				this.payloadFormat = indexEntry.getStringData().toLowerCase(Locale.ROOT);
				break;
			case 1125:
				String data = indexEntry.getStringData().toLowerCase(Locale.ROOT);
				// Matching is case-insensitive through the lowercase; "cpio" here means the
				// payload is not compressed.
				switch (data) {
				case "cpio":
					this.payloadCompressor = Compressor.NONE;
					break;
				case "gzip":
					this.payloadCompressor = Compressor.GZIP;
					break;
				case "bzip2":
					this.payloadCompressor = Compressor.BZIP2;
					break;
				case "xz":
					this.payloadCompressor = Compressor.XZ;
					break;
				case "lzma":
					this.payloadCompressor = Compressor.LZMA;
					break;
				default:
					throw new RpmException("unknown payload compressor: %s", data);
				}
				break;
			}
		}
	}

	/**
	 * Decides if the payload archive needs to be buffered depending on the
	 * compressor and (an estimated) size of the compressed data. If the
	 * overhead of decompressing the data is sufficiently great, then it is
	 * decompressed to disk and the location of the resulting file is stored
	 * as an {@link Optional}.
	 *
	 * @param inputStream target to decompress
	 * @throws IOException if any unexpected archive-related problems occur
	 */
	protected void parsePayloadSection(InputStream inputStream) throws IOException {
		InputStream payloadStream = new NoCloseInputStream(inputStream);
		// Decompression starts right at the stream's current position, which is the first byte
		// after the main header.
		payloadStream = Compressors.createCompressorStream(this.payloadCompressor, payloadStream);
		// available() is only an estimate of bytes readable without blocking, so the expense test
		// works on an approximate compressed size.
		if (Compressors.isExpensive(this.payloadCompressor, inputStream.available())) {
			this.payloadFile = Optional.of(Files.createTempFile("RpmParserPayload", "." + this.payloadFormat));
			// The temp file path is kept in payloadFile, and the decompressed stream is wrapped
			// together with a buffered stream on that file.
			payloadStream = new CopySpyInputStream(payloadStream, new BufferedOutputStream(Files.newOutputStream(this.payloadFile.get(), StandardOpenOption.TRUNCATE_EXISTING)));
		}
		// Needs attributes already set by parse; both streams are closed when reading ends, even
		// on failure.
		try (InputStream payload = payloadStream; ArchiveInputStream archiveInputStream = RpmArchiveStreamFactory.createArchiveStream(payload, this.attributes)) {
			ImmutableMultimap.Builder<String,ArchiveEntry> entries = ImmutableMultimap.builder();
			for (ArchiveEntry entry = archiveInputStream.getNextEntry(); entry != null; entry = archiveInputStream.getNextEntry()) {
				// Keyed by entry name; repeated names keep every entry, in archive order.
				entries.put(entry.getName(), entry);
			}
			this.entries = entries.build();
		}
	}

	// getters -----------------------------------------------------------------

	public int getBlockSize() {
		return this.blockSize;
	}

	public Charset getEncoding() {
		return this.encoding;
	}

	public RpmFileStoreAttributeView.RpmVersion getVersion() {
		// Null until parseLeadSection has run.
		return this.version;
	}

	public int getPayloadOffset() {
		// Byte count of lead, signature and main header, as set by parse.
		return this.payloadOffset;
	}

	public String getPayloadFormat() {
		return this.payloadFormat;
	}

	public Compressor getPayloadCompressor() {
		return this.payloadCompressor;
	}
}
