package com.garnorio.nio.file;

import com.google.common.annotations.Beta;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;
import com.google.common.io.ByteSource;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.spi.FileSystemProvider;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utilities relating to {@link Path}s.
 * 
 * 
 */
public final class MorePaths {
	
	private MorePaths() {
	}
	
    private static final class PathByteSource extends ByteSource {
    	
    	private final Path path;
    	
    	private PathByteSource(Path path) {
    		this.path = Preconditions.checkNotNull(path);
    	}

		@Override
		public InputStream openStream() throws IOException {
			return path.getFileSystem().provider().newInputStream(path, StandardOpenOption.READ);
		}
    }
    
	private static final class PathByteSource2 extends ByteSource {

		private final AtomicInteger referenceCount = new AtomicInteger();
		private final Path path;
		private volatile ReadableByteChannel channel;

		private final class SharedChannelInputStream extends FilterInputStream {
			private final AtomicBoolean closed = new AtomicBoolean();

			private SharedChannelInputStream() {
				super(Channels.newInputStream(channel));
			}

			@Override
			public void close() throws IOException {
				// The shared channel is closed only when the last open stream closes; only the first
				// close of a stream counts, so closing it twice cannot close the channel under
				// another reader.
				if (!closed.getAndSet(true) && referenceCount.decrementAndGet() == 0) {
					super.close();
				}
			}
		}

		private PathByteSource2(Path path) {
			this.path = Preconditions.checkNotNull(path);
		}

		@Override
		public synchronized InputStream openStream() throws IOException {
			// The first opener creates the channel and later openers reuse it, so all streams
			// share one read position and interleave reads. A failed open takes its count back,
			// so the next opener tries again.
			if (referenceCount.getAndIncrement() == 0) {
				try {
					channel = path.getFileSystem().provider().newByteChannel(path, EnumSet.of(StandardOpenOption.READ));
				} catch (IOException | RuntimeException e) {
					referenceCount.decrementAndGet();
					throw e;
				}
			}
			return new SharedChannelInputStream();
		}
	}
    
    private enum PathFunnel implements Funnel<Path> { 
    	INSTANCE;
		@Override
		public void funnel(Path from, PrimitiveSink into) {
			// Only the path's string form is hashed, so equal strings on different file systems
			// funnel identically.
			into.putUnencodedChars(from.toString());
		}
    }
    
	public static ByteSource newByteSource(Path path) {
		// The shared-channel source is used only when this system property is "true"; otherwise
		// every stream opens its own channel.
		if (Boolean.getBoolean("blackduck.morePaths.experimentalPathByteSource")) {
			return new PathByteSource2(path);
		} else {
			return new PathByteSource(path);
		}
	}
    
    public static Funnel<Path> pathFunnel() {
    	return PathFunnel.INSTANCE;
    }
	
	/**
	 * Return a {@code Path} by converting the given {@code URI}. This is a
	 * convenience that is slightly different from {@link Paths#get(URI)}. If a
	 * {@link FileSystem} cannot be found using
	 * {@link FileSystems#getFileSystem(URI)}, then this method will search
	 * through the installed context {@link FileSystemProvider}s for a match
	 * based on the scheme in the uri.
	 * 
	 * @param uri the uri to the {@code Path}
	 * @return the path represented by the uri
	 * @throws IllegalArgumentException
	 *             if preconditions on the <tt>uri</tt> parameter do not hold.
	 *             The format of the URI is provider specific.
	 * @throws FileSystemNotFoundException
	 *             if the file system, identified by the URI, does not exist and
	 *             cannot be created automatically, or the provider identified
	 *             by the URI's scheme component is not installed
	 * @throws SecurityException
	 *             if a security manager is installed and it denies an unspecified
	 *             permission to access the file system
	 * @throws NullPointerException
	 *             if {@code uri} is {@code null}
	 */
	public static Path get(URI uri) {
		try {
			return Paths.get(uri);
		} catch (FileSystemNotFoundException e) {
			String scheme = uri.getScheme();

			// Tried only after the standard lookup fails, and matched by scheme alone; the first
			// matching cached provider wins.
			for (FileSystemProvider provider : MoreFileSystems.installedContextProviders()) {
				if (provider.getScheme().equalsIgnoreCase(scheme)) {
					return provider.getPath(uri);
				}
			}

			// Rethrows the original exception when no context provider claims the scheme.
			throw e;
		}
	}

	/**
	 * Return the container {@link Path} of the given path. The container path
	 * is the path of the container file, if the given {@link Path} is nested
	 * inside a container (i.e. a virtual file system, archive file, etc).
	 * 
	 * <p>
	 * Paths on the default file system are never nested. For the standard zip
	 * file system, the container path is the file system's string form resolved
	 * against the default file system. For any other file system, the
	 * {@code <type>:path} attribute of each of its {@link FileStore}s is
	 * queried and the first {@link Path} value found is used.
	 * 
	 * @param path
	 *            the original {@link Path}
	 * @return the container path of the original path if it is nested inside a
	 *         container; {@link Optional#absent()} if the original path is not
	 *         nested in a container.
	 */
	@Beta
	public static Optional<Path> containerPath(Path path) {
		FileSystem fileSystem = path.getFileSystem();
		if (fileSystem.equals(FileSystems.getDefault())) {
			return Optional.absent();
		}

		// note: this is a bit fragile if the ZipFileSystem implementation changes
		// the implementation detail in this package that could change
		if (fileSystem.getClass().getName().equals("com.sun.nio.zipfs.ZipFileSystem")) {
			return Optional.of(FileSystems.getDefault().getPath(fileSystem.toString()));
		}
		
		// not a zip file system and not @ the default file system, so see if the file system implementation
		// uses a path for a file store
		for (FileStore fileStore : fileSystem.getFileStores()) {
			try {
				// The attribute name is built from the store type, e.g. type "zip" queries
				// "zip:path"; values that are not a Path are skipped.
				Object containerPath = fileStore.getAttribute(fileStore.type() + ":path");
				if (!(containerPath instanceof Path)) {
					continue;
				}
				return Optional.of((Path) containerPath);
			} catch (UnsupportedOperationException | IOException e) {
				// ignore
			}
		}

		return Optional.absent();
	}
}
