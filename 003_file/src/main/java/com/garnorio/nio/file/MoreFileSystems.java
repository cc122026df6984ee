package com.garnorio.nio.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.spi.FileSystemProvider;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Utilities relating to {@link FileSystem}s and {@link FileSystemProvider}s.
 * 
 * 
 */
public final class MoreFileSystems {

	/**
	 * Cached context {@link FileSystemProvider}s for reuse and performance.
	 */
	private static final Object contextLock = new Object();
	@GuardedBy("contextLock") private static volatile List<FileSystemProvider> installedContextProviders;

	private static final Set<String> BUILT_IN_PACKAGE_NAMES = ImmutableSet.of("com.sun.nio.zipfs", "jdk.nio.zipfs", "sun.nio.fs");

	/**
	 * Predicate that returns {@code false} for built-in file systems.
	 */
	private enum NotBuiltInFilter implements Predicate<FileSystemProvider> {
		INSTANCE {
			@Override
			public boolean apply(@Nullable FileSystemProvider provider) {
				return provider != null
						&& !BUILT_IN_PACKAGE_NAMES.contains(provider.getClass().getPackage().getName());
			}
		};
	}

	private MoreFileSystems() {
	}
	
	/**
	 * Get a predicate for filtering out built-in {@link FileSystemProvider}s.
	 * 
	 * @return the predicate
	 */
	public static Predicate<FileSystemProvider> notBuiltIn() {
		return NotBuiltInFilter.INSTANCE;
	}

	/**
	 * Construct a new file system, first searching the default providers and
	 * then searching for context providers using the provided uri and context
	 * class loaders.
	 * 
	 * @param root
	 *            the path to the file system
	 * @param environment
	 *            a map of provider-specific properties to configure the file
	 *            system; may be empty
	 * @param loaders
	 *            the class loaders used for context {@link FileSystemProvider}
	 *            discovery
	 * @return the new file system
	 * 
	 * @throws ProviderNotFoundException
	 *             if a {@code FileSystemProvider} supporting the URI scheme is
	 *             not installed
	 * @throws FileSystemAlreadyExistsException
	 *             if the file system already exists
	 * @throws IOException
	 *             an error occurs when creating the file system, or an I/O
	 *             error occurs
	 * 
	 * @see FileSystems#newFileSystem(URI, Map)
	 */
	public static FileSystem newFileSystem(URI root, Map<String, ?> environment, ClassLoader... loaders)
			throws ProviderNotFoundException, IOException, IllegalArgumentException {
		Preconditions.checkNotNull(environment);
		String scheme = root.getScheme();
		FileSystem fileSystem = FileSystems.getDefault();
		// The default file system is returned as is, not a new instance, when its scheme matches;
		// the environment is ignored in that case.
		if (fileSystem.provider().getScheme().equalsIgnoreCase(scheme)) {
			return fileSystem;
		}
		// Built-in providers are skipped here, so the default and zip providers never answer
		// through this loop.
		for (FileSystemProvider provider : Iterables.filter(FileSystemProvider.installedProviders(), notBuiltIn())) {
			if (provider.getScheme().equalsIgnoreCase(scheme)) {
				return provider.newFileSystem(root, environment);
			}
		}
		
		// Context providers are cached and deduplicated by scheme, so only the first provider
		// found for a scheme is ever tried.
		for (FileSystemProvider provider : Iterables.filter(installedContextProviders(), notBuiltIn())) {
			if (provider.getScheme().equalsIgnoreCase(scheme)) {
				return provider.newFileSystem(root, environment);
			}
		}

		// Loaders are searched in the given order and the first scheme match wins; with no loaders
		// this loop does nothing.
		for (ClassLoader loader : loaders) {
			for (FileSystemProvider provider : Iterables.filter(ServiceLoader.load(FileSystemProvider.class, loader), notBuiltIn())) {
				if (provider.getScheme().equalsIgnoreCase(scheme)) {
					// A provider found only through a caller's loader is used, but a warning is
					// logged each time.
					issueSystemClassPathWarning(provider.getClass());
					return provider.newFileSystem(root, environment);
				}
			}
		}
		// Reached when no source offers the scheme, including when the URI has no scheme at all.
		throw new ProviderNotFoundException("uri: " + root);
	}

	/**
	 * Construct a new file system, first searching the default providers and
	 * then searching for context providers using the path and context class
	 * loaders. This is an alternate construction method to the
	 * {@link #newFileSystem(URI, Map, ClassLoader...)} method that uses the
	 * URI.
	 * 
	 * @param path
	 *            the path representing the file system
	 * @param environment
	 *            a map of provider-specific properties to configure the file
	 *            system; may be empty
	 * @param loaders
	 *            the class loaders used for context {@link FileSystemProvider}
	 *            discovery
	 * @return the new file system
	 * 
	 * @throws ProviderNotFoundException
	 *             if an appropriate FileSystemProvider was not found
	 * @throws IOException
	 *             an error occurs when creating the file system, or an I/O error
	 *             occurs
	 * 
	 * @see FileSystems#newFileSystem(Path, Map)
	 */
	public static FileSystem newFileSystem(Path path, Map<String, ?> environment, ClassLoader... loaders)
			throws ProviderNotFoundException, IOException {
		Preconditions.checkNotNull(path);
		Preconditions.checkNotNull(environment);
		// Unlike the URI overload, installed providers are tried by attempting creation rather
		// than by scheme, and the first that accepts the path wins.
		FileSystem fileSystem = selectProvider(FileSystemProvider.installedProviders(), path, environment);
		if (fileSystem != null) {
			return fileSystem;
		}
		
		fileSystem = selectProvider(installedContextProviders(), path, environment);
		if (fileSystem != null) {
			return fileSystem;
		}

		for (ClassLoader loader : loaders) {
			fileSystem = selectProvider(ServiceLoader.load(FileSystemProvider.class, loader), path, environment);
			if (fileSystem != null) {
				issueSystemClassPathWarning(fileSystem.provider().getClass());
				return fileSystem;
			}
		}
		// The message uses the scheme of the path's own file system, not of any provider tried.
		throw new ProviderNotFoundException("path: {" + path.getFileSystem().provider().getScheme() + "}" + path);
	}

	/**
	 * Construct a singleton {@code List} of the installed and available
	 * {@link FileSystemProvider#installedProviders() context
	 * FileSystemProvider}s. The built-in {@link FileSystemProvider}s are not
	 * included in the {@code List}.
	 * 
	 * @return unmodifiable list of {@code FileSystemProvider}s
	 */
	public static List<FileSystemProvider> installedContextProviders() {
		// Double-checked locking: the volatile read avoids taking the lock once the list is built,
		// and the second read inside the lock stops two threads from both building it.
		List<FileSystemProvider> localProviders = installedContextProviders;
		if (localProviders == null) {
			synchronized (contextLock) {
				localProviders = installedContextProviders;
				if (localProviders == null) {
					ImmutableList.Builder<FileSystemProvider> providers = ImmutableList.builder();
					// Only the first provider seen for each scheme is kept; later ones with the
					// same scheme are dropped.
					Set<String> schemes = Sets.newHashSet();
					// The context loader of whichever thread calls first decides the cached list
					// for every later caller until reset.
					ClassLoader loader = Thread.currentThread().getContextClassLoader();
					for (FileSystemProvider provider : Iterables.filter(ServiceLoader.load(FileSystemProvider.class, loader), notBuiltIn())) {
						if (schemes.add(provider.getScheme())) {
							providers.add(provider);
						}
					}
					localProviders = providers.build();
					
					installedContextProviders = localProviders;
				}
			}
		}
		return localProviders;
	}
	
	@VisibleForTesting
	static void resetContextProviders() {
		synchronized (contextLock) {
			installedContextProviders = null;
		}
	}

	private static FileSystem selectProvider(Iterable<FileSystemProvider> providers, Path path, Map<String, ?> environment)
			throws IOException {
		for (FileSystemProvider provider : Iterables.filter(providers, notBuiltIn())) {
			// Providers reject a path they cannot open by throwing one of these two exceptions, so
			// the next provider is tried; an IOException stops the search and is propagated.
			try {
				return provider.newFileSystem(path, environment);
			} catch (UnsupportedOperationException ignored) {
			} catch (IllegalArgumentException ignored) {
			}
		}
		// Null means no provider accepted the path; callers go on to the next source.
		return null;
	}

	private static void issueSystemClassPathWarning(Class<? extends FileSystemProvider> provider) {
		Logger.getLogger(MoreFileSystems.class.getName()).warning(provider + " was loaded from a non-system class loader");
	}
}
