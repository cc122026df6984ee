/*
 * Lists the archive root by reading the TAR stream once from start to end, not by looking entries
 * up. A lazily opened archive input yields entries in archive order. Each entry gets a path that
 * carries the entry and its contents. Channels opened on such a path are independent position
 * views over those shared contents, serialized by locking the contents channel.
 */
package com.garnorio.nio.tarfs;

import com.garnorio.scan.core.io.Closer;
import com.garnorio.scan.core.nio.channels.ForwardingSeekableByteChannel;
import com.garnorio.scan.core.nio.file.spi.AbstractDirectoryStream;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarStreamDirectoryStream extends AbstractDirectoryStream {

	/**
	 * Iterator behind the directory stream. It owns the archive input and the accepted paths
	 * through one closer, so closing it releases them together.
	 */
	private static final class TarArchiveInputStreamIterator extends AbstractIterator<Path> implements Closeable {

		private final Closer closer = Closer.create();
		private final TarFileSystem fileSystem;
		private final DirectoryStream.Filter<? super Path> filter;
		private TarArchiveInputStream input;

		private TarArchiveInputStreamIterator(TarFileSystem fileSystem, DirectoryStream.Filter<? super Path> filter) {
			this.fileSystem = Preconditions.checkNotNull(fileSystem);
			this.filter = Preconditions.checkNotNull(filter);
		}

		@Override
		protected Path computeNext() {
			try {
				TarFileStore fileStore = fileSystem.getFileStore();
				// The input is opened on the first call only, so creating the stream reads nothing
				// and later calls continue after the last entry returned.
				if (input == null) {
					input = closer.register(fileStore.tarFile().getInput());
				}
				for (TarArchiveEntry entry = input.getNextTarEntry(); entry != null; entry = input.getNextTarEntry()) {
					// The contents are taken while the input sits on this entry, before the next
					// getNextTarEntry call moves past it.
					TarStreamPath path = new TarStreamPath(fileSystem, entry, fileStore.nextEntryContents(input));
					if (filter.accept(path)) {
						return closer.registerWeak(path);
					} else {
						// Rejected entries release their contents at once, while accepted ones are
						// registered weakly with the closer.
						path.close();
					}
				}
				return endOfData();
			} catch (IOException e) {
				// DirectoryStream iterators cannot throw IOException, so read failures surface
				// wrapped in DirectoryIteratorException.
				throw new DirectoryIteratorException(e);
			}
		}

		@Override
		public void close() throws IOException {
			closer.close();
		}

	}

	/**
	 * A path that carries the entry and contents read during the stream, so attributes and reads
	 * do not go back to the file store.
	 */
	private static final class TarStreamPath extends TarPath implements Channel {

		private final TarArchiveEntry entry;
		private final SeekableByteChannel content;

		protected TarStreamPath(TarFileSystem fileSystem, TarArchiveEntry entry, SeekableByteChannel content) {
			super(fileSystem, entry.getName());
			this.entry = Preconditions.checkNotNull(entry);
			this.content = Preconditions.checkNotNull(content);
		}

		@Override
		protected TarArchiveEntry entry() {
			return entry;
		}

		@Override
		protected SeekableByteChannel newByteChannel(Set<? extends OpenOption> options, FileAttribute<?>... attrs)
				throws IOException {
			// Each call returns a new view with its own position starting at 0, so several
			// channels can read one entry without disturbing each other.
			return new SharedSeekableByteChannel(content);
		}

		/**
		 * This closes the shared contents, after which views opened from this path report that
		 * they are not open.
		 */
		@Override
		public void close() throws IOException {
			content.close();
		}

		@Override
		public boolean isOpen() {
			return content.isOpen();
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				content.close();
			} finally {
				super.finalize();
			}
		}

	}

	/**
	 * A view over a shared channel. It keeps its own position and, while holding a lock on the
	 * delegate, seeks the delegate there before each operation and copies the delegate's position
	 * back afterwards.
	 */
	private static class SharedSeekableByteChannel extends
			ForwardingSeekableByteChannel.SimpleForwardingSeekableByteChannel {

		/**
		 * The position starts at 0, and -1 marks this view as closed.
		 */
		private long position;

		protected SharedSeekableByteChannel(SeekableByteChannel delegate) {
			super(delegate);
		}

		@Override
		public long position() throws IOException {
			if (position < 0) {
				throw new ClosedChannelException();
			}
			return position;
		}

		@Override
		public SeekableByteChannel position(long newPosition) throws IOException {
			if (position < 0) {
				throw new ClosedChannelException();
			}
			Preconditions.checkArgument(newPosition >= 0, "newPosition: must be non-negative");
			this.position = newPosition;
			return this;
		}

		@Override
		public void close() throws IOException {
			// Only this view is closed; the delegate stays open for other views and for the path
			// that owns it.
			this.position = -1;
		}

		@Override
		public boolean isOpen() {
			if (position < 0) {
				return false;
			}
			synchronized (delegate()) {
				return delegate().isOpen();
			}
		}

		@Override
		public long size() throws IOException {
			synchronized (delegate()) {
				return delegate().size();
			}
		}

		@Override
		public int read(ByteBuffer dst) throws IOException {
			synchronized (delegate()) {
				// For example, with views at 0 and 100, reading 10 bytes through the second seeks
				// the delegate to 100, leaves it at 110 and stores 110. The first view still reads
				// from 0.
				int r = delegate().position(position()).read(dst);
				position(delegate().position());
				return r;
			}
		}

		@Override
		public int write(ByteBuffer src) throws IOException {
			synchronized (delegate()) {
				int w = delegate().position(position()).write(src);
				position(delegate().position());
				return w;
			}
		}

		@Override
		public SeekableByteChannel truncate(long size) throws IOException {
			synchronized (delegate()) {
				delegate().position(position()).truncate(size);
				return position(delegate().position());
			}
		}

	}

	/* package */TarStreamDirectoryStream(TarFileSystem fileSystem, DirectoryStream.Filter<? super Path> filter) {
		super(new TarArchiveInputStreamIterator(fileSystem, filter));
	}

}
