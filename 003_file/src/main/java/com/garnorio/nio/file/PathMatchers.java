package com.garnorio.nio.file;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.annotations.Beta;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Objects;
import java.util.Set;

/**
 * Static utility methods pertaining to {@code PathFilter} instances.
 */
public final class PathMatchers {

    /**
     * Joins the extensions for ExtensionGroup's toString. Each entry already carries its leading
     * dot, so the output reads ".gz,.jar".
     */
    private static final Joiner COMMA_JOINER = Joiner.on(',');

    /**
     * Shared by extension normalization and group matching. The dot is the only extension
     * separator these filters recognize.
     */
    private static final CharMatcher DOT_MATCHER = CharMatcher.is('.');

    /**
     * Matches without regard to case. Entries are stored lowercased with a leading dot, and the
     * last extension of each file name is lowercased before lookup, so "Lib.JAR" and "x.tar.GZ"
     * both match. Two-part entries such as "tar.gz" cannot be listed, because normalization
     * rejects more than one dot.
     */
    private static final PathFilter ARCHIVE_PATH_FILTER = new ExtensionGroupPathFilter(true, "apg", "apk", "bz", "bz2", "bzip",
            "car", "ear", "egg", "gem", "gz", "jar", "nbm", "nupg", "nupkg", "rar", "sar", "tar", "tbz", "tbz2",
            "tgz", "txz", "war", "xpi", "xz", "z", "zip");

    /**
     * Abstract {@code PathFilter} that implements the combining and adapter methods of the {@code PathFilter}
     * interface in terms of {@code matches(Path)}.
     */
    public static abstract class AbstractPathFilter implements PathFilter {

        /**
         * The combinators build a new composite and leave this filter untouched. Subclasses
         * override them only to simplify, as All, None and Not do.
         */
        @Override
        public PathFilter and(PathFilter other) {
            return new AndPathFilter(this, other);
        }

        @Override
        public PathFilter or(PathFilter other) {
            return new OrPathFilter(this, other);
        }

        @Override
        public PathFilter negate() {
            return new NotPathFilter(this);
        }

        /**
         * test and apply are final, so Java and Guava predicate callers always get exactly
         * matches(). accept stays overridable so a wrapper can let an IOException through instead
         * of reducing it to false.
         */
        @Override
        public final boolean test(Path path) {
            return matches(path);
        }

        @Override
        public final boolean apply(Path path) {
            return matches(path);
        }

        @Override
        public boolean accept(Path path) throws IOException {
            return matches(path);
        }

    }

    /**
     * Adapts a PathMatcher. Hash and equality cover this class plus the delegate, so two wrappers
     * around equal matchers are equal.
     */
    private static final class PathMatcherPathFilter extends AbstractPathFilter implements Serializable {

        private final PathMatcher pathMatcher;

        private PathMatcherPathFilter(PathMatcher pathMatcher) {
            // A null delegate fails here with NullPointerException rather than at the first match.
            this.pathMatcher = checkNotNull(pathMatcher);
        }

        @Override
        public boolean matches(Path path) {
            return pathMatcher.matches(path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(PathMatcherPathFilter.class, pathMatcher);
        }

        @Override
        public boolean equals(Object obj) {
            return pathMatcher.equals(obj) || obj instanceof PathMatcherPathFilter
                    && pathMatcher.equals(((PathMatcherPathFilter) obj).pathMatcher);
        }

        @Override
        public String toString() {
            return "PathMatcher(" + pathMatcher + ")";
        }

    }

    private static final class PredicatePathFilter extends AbstractPathFilter implements Serializable {

        private final Predicate<Path> predicate;

        private PredicatePathFilter(Predicate<Path> predicate) {
            this.predicate = checkNotNull(predicate);
        }

        @Override
        public boolean matches(Path path) {
            return predicate.apply(path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(PredicatePathFilter.class, predicate);
        }

        @Override
        public boolean equals(Object obj) {
            return predicate.equals(obj) || obj instanceof PredicatePathFilter
                    && predicate.equals(((PredicatePathFilter) obj).predicate);
        }

        @Override
        public String toString() {
            return "Predicate(" + predicate + ")";
        }

    }

    /**
     * Offers two views of one delegate. matches() turns an IOException into false, while accept()
     * rethrows it so directory stream callers still see the failure.
     */
    private static final class DirectoryStreamFilterPathFilter extends AbstractPathFilter implements Serializable {

        private final DirectoryStream.Filter<? super Path> filter;

        private DirectoryStreamFilterPathFilter(DirectoryStream.Filter<? super Path> filter) {
            this.filter = checkNotNull(filter);
        }

        @Override
        public boolean matches(Path path) {
            // matches() declares no checked exception, so a failed check counts as no match.
            try {
                return filter.accept(path);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public boolean accept(Path path) throws IOException {
            return filter.accept(path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(DirectoryStreamFilterPathFilter.class, filter);
        }

        @Override
        public boolean equals(Object obj) {
            return filter.equals(obj) || obj instanceof DirectoryStreamFilterPathFilter
                    && filter.equals(((DirectoryStreamFilterPathFilter) obj).filter);
        }

        @Override
        public String toString() {
            return "DirectoryStream.Filter(" + filter + ")";
        }

    }

    private static final class AndPathFilter extends AbstractPathFilter implements Serializable {

        private final PathFilter left, right;

        private AndPathFilter(PathFilter left, PathFilter right) {
            this.left = checkNotNull(left);
            this.right = checkNotNull(right);
        }

        /**
         * Short-circuits, so right is never consulted when left fails. Putting the cheaper filter
         * on the left saves work. hasDepth relies on this by checking isAbsolute before counting
         * names.
         */
        @Override
        public boolean matches(Path path) {
            return left.matches(path) && right.matches(path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(AndPathFilter.class, left, right);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AndPathFilter) {
                AndPathFilter other = (AndPathFilter) obj;
                return left.equals(other.left) && right.equals(other.right);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "And(" + left + "," + right + ")";
        }

    }

    private static final class OrPathFilter extends AbstractPathFilter implements Serializable {

        private final PathFilter left, right;

        private OrPathFilter(PathFilter left, PathFilter right) {
            this.left = checkNotNull(left);
            this.right = checkNotNull(right);
        }

        /**
         * Short-circuits, so right runs only when left fails.
         */
        @Override
        public boolean matches(Path path) {
            return left.matches(path) || right.matches(path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(OrPathFilter.class, left, right);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof OrPathFilter) {
                OrPathFilter other = (OrPathFilter) obj;
                return left.equals(other.left) && right.equals(other.right);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "Or(" + left + "," + right + ")";
        }

    }

    private static final class NotPathFilter extends AbstractPathFilter implements Serializable {

        private final PathFilter pathFilter;

        private NotPathFilter(PathFilter pathFilter) {
            this.pathFilter = checkNotNull(pathFilter);
        }

        @Override
        public boolean matches(Path path) {
            return !pathFilter.matches(path);
        }

        /**
         * Double negation unwraps instead of nesting, so negating a Not returns the original
         * filter itself.
         */
        @Override
        public PathFilter negate() {
            return pathFilter;
        }

        @Override
        public int hashCode() {
            return Objects.hash(NotPathFilter.class, pathFilter);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof NotPathFilter && pathFilter.equals(((NotPathFilter) obj).pathFilter);
        }

        @Override
        public String toString() {
            return "Not(" + pathFilter + ")";
        }

    }

    private static final class IsEqualPathFilter extends AbstractPathFilter implements Serializable {

        private final Path path;

        private IsEqualPathFilter(Path path) {
            this.path = checkNotNull(path);
        }

        @Override
        public boolean matches(Path path) {
            return this.path.equals(path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(IsEqualPathFilter.class, path);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof IsEqualPathFilter && path.equals(((IsEqualPathFilter) obj).path);
        }

        @Override
        public String toString() {
            return "IsEqual(" + path + ")";
        }

    }

    private static final class IsSamePathFilter extends AbstractPathFilter implements Serializable {

        private final Path path;

        private IsSamePathFilter(Path path) {
            this.path = checkNotNull(path);
        }

        @Override
        public boolean matches(Path path) {
            return this.path.equals(path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(IsSamePathFilter.class, path);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof IsSamePathFilter && path.equals(((IsSamePathFilter) obj).path);
        }

        @Override
        public String toString() {
            return "IsSame(" + path + ")";
        }

    }

    private static final class AllPathFilter extends AbstractPathFilter implements Serializable {

        /**
         * Singleton. Equality and hash go by type alone, so any other instance, such as one
         * produced by deserialization, still equals it.
         */
        private static AllPathFilter INSTANCE = new AllPathFilter();

        @Override
        public boolean matches(Path path) {
            return true;
        }

        /**
         * Identity laws: all AND x is x, and all OR x is all. No composite is built.
         */
        @Override
        public PathFilter and(PathFilter other) {
            return other;
        }

        @Override
        public PathFilter or(PathFilter other) {
            return this;
        }

        /**
         * Returns the other singleton, so negating all() equals none() with no Not wrapper.
         */
        @Override
        public PathFilter negate() {
            return none();
        }

        @Override
        public int hashCode() {
            return Objects.hash(AllPathFilter.class);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof AllPathFilter;
        }

        @Override
        public String toString() {
            return "All()";
        }

    }

    private static final class NonePathFilter extends AbstractPathFilter implements Serializable {

        private static NonePathFilter INSTANCE = new NonePathFilter();

        @Override
        public boolean matches(Path path) {
            return false;
        }

        /**
         * Zero laws: none AND x is none, and none OR x is x.
         */
        @Override
        public PathFilter and(PathFilter other) {
            return this;
        }

        @Override
        public PathFilter or(PathFilter other) {
            return other;
        }

        /**
         * Returns the other singleton, so negating none() equals all() with no Not wrapper.
         */
        @Override
        public PathFilter negate() {
            return all();
        }

        @Override
        public int hashCode() {
            return Objects.hash(NonePathFilter.class);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof NonePathFilter;
        }

        @Override
        public String toString() {
            return "None()";
        }

    }

    private static final class DirectoriesPathFilter extends AbstractPathFilter implements Serializable {

        private static DirectoriesPathFilter INSTANCE = new DirectoriesPathFilter();

        /**
         * Files.isDirectory follows symbolic links, so a link to a directory matches. A missing
         * path, or one whose type cannot be read, gives false.
         */
        @Override
        public boolean matches(Path path) {
            return Files.isDirectory(path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(DirectoriesPathFilter.class);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof DirectoriesPathFilter;
        }

        @Override
        public String toString() {
            return "Directories()";
        }

    }

    private static final class AbsolutePathFilter extends AbstractPathFilter implements Serializable {

        private static AbsolutePathFilter INSTANCE = new AbsolutePathFilter();

        @Override
        public boolean matches(Path path) {
            return path.isAbsolute();
        }

        @Override
        public int hashCode() {
            return Objects.hash(AbsolutePathFilter.class);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof AbsolutePathFilter;
        }

        @Override
        public String toString() {
            return "Absolute()";
        }

    }

    private static final class HiddenPathFilter extends AbstractPathFilter implements Serializable {

        private static HiddenPathFilter INSTANCE = new HiddenPathFilter();

        /**
         * Files.isHidden can throw. A path whose hidden state cannot be read is treated as not
         * hidden.
         */
        @Override
        public boolean matches(Path path) {
            try {
                return Files.isHidden(path);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(HiddenPathFilter.class);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof HiddenPathFilter;
        }

        @Override
        public String toString() {
            return "Hidden()";
        }

    }

    private static final class SymbolicLinkPathFilter extends AbstractPathFilter implements Serializable {

        private static SymbolicLinkPathFilter INSTANCE = new SymbolicLinkPathFilter();

        @Override
        public boolean matches(Path path) {
            // Does not follow the link itself. A missing path gives false.
            return Files.isSymbolicLink(path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(SymbolicLinkPathFilter.class);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof SymbolicLinkPathFilter;
        }

        @Override
        public String toString() {
            return "SymbolicLink()";
        }

    }

    private static final class DefaultFileSystemPathFilter extends AbstractPathFilter implements Serializable {

        private static final DefaultFileSystemPathFilter INSTANCE = new DefaultFileSystemPathFilter();

        @Override
        public boolean matches(Path path) {
            // Compares against the default FileSystem instance by identity. A path from any other
            // FileSystem does not match.
            return path.getFileSystem() == FileSystems.getDefault();
        }

        @Override
        public int hashCode() {
            return Objects.hash(DefaultFileSystemPathFilter.class);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof DefaultFileSystemPathFilter;
        }

        @Override
        public String toString() {
            return "DefaultFileSystem()";
        }

    }

    private static final class FileSystemSchemePathFilter extends AbstractPathFilter implements Serializable {

        private final String scheme;

        private FileSystemSchemePathFilter(String scheme) {
            this.scheme = checkNotNull(scheme);
        }

        @Override
        public boolean matches(Path path) {
            // The scheme comparison ignores case, so "FILE" matches paths whose provider reports
            // "file".
            return path.getFileSystem().provider().getScheme().equalsIgnoreCase(scheme);
        }

        @Override
        public int hashCode() {
            return Objects.hash(FileSystemSchemePathFilter.class, scheme);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof FileSystemSchemePathFilter && scheme.equals(((FileSystemSchemePathFilter) obj).scheme);
        }

        @Override
        public String toString() {
            return "FileSystemScheme(" + scheme + ")";
        }

    }

    private static final class NameCountPathFilter extends AbstractPathFilter implements Serializable {

        private final int nameCount;

        private NameCountPathFilter(int nameCount) {
            // Zero is accepted and matches paths with no name elements, such as a root. Only a
            // negative count throws IllegalArgumentException.
            checkArgument(nameCount >= 0, "nameCount must be positive");
            this.nameCount = nameCount;
        }

        @Override
        public boolean matches(Path path) {
            // Counts name elements without the root. "/a/b" and "a/b" both count 2.
            return path.getNameCount() == nameCount;
        }

        @Override
        public int hashCode() {
            return Objects.hash(NameCountPathFilter.class, nameCount);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof NameCountPathFilter && nameCount == ((NameCountPathFilter) obj).nameCount;
        }

        @Override
        public String toString() {
            return "NameCount(" + nameCount + ")";
        }

    }

    private static final class StartsWithPathFilter extends AbstractPathFilter implements Serializable {

        private final Path root;

        private StartsWithPathFilter(Path root) {
            this.root = checkNotNull(root);
        }

        @Override
        public boolean matches(Path path) {
            // Path.startsWith compares whole name elements, not characters. "/foo/bar" starts with
            // "/foo" but not with "/fo".
            return path.startsWith(root);
        }

        @Override
        public int hashCode() {
            return Objects.hash(StartsWithPathFilter.class, root);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof StartsWithPathFilter && root.equals(((StartsWithPathFilter) obj).root);
        }

        @Override
        public String toString() {
            return "StartsWith(" + root + ")";
        }

    }

    private static final class ExtensionPathFilter extends AbstractPathFilter implements Serializable {

        private final String extension;

        private ExtensionPathFilter(boolean caseInsensitive, String extension) {
            // Stored in leading-dot form such as ".class", lowercased when caseInsensitive is set.
            this.extension = normalizeExtension(extension, caseInsensitive);
        }

        @Override
        public boolean matches(Path path) {
            // Tested with endsWith against the whole file name. ".gz" matches "a.tar.gz", and
            // because the stored value starts with a dot, "foogz" does not match.
            return path.getFileName().toString().endsWith(extension);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ExtensionPathFilter.class, extension);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ExtensionPathFilter && extension.equals(((ExtensionPathFilter) obj).extension);
        }

        @Override
        public String toString() {
            // substring(1) drops the dot that normalization always adds, so ".class" prints as
            // Extension(class).
            return "Extension(" + extension.substring(1) + ")";
        }

    }

    private static final class ExtensionGroupPathFilter extends AbstractPathFilter implements Serializable {

        private final Set<String> extensions;

        private final boolean caseInsensitive;

        /**
         * Normalized duplicates collapse in the set, so "jar" and ".jar" count once. With no
         * extensions at all, the filter matches only file names without a dot.
         */
        private ExtensionGroupPathFilter(boolean caseInsensitive, String... extensions) {
            ImmutableSet.Builder<String> normalized = ImmutableSet.builder();
            for (String extension : extensions) {
                normalized.add(normalizeExtension(extension, caseInsensitive));
            }
            this.extensions = normalized.build();
            this.caseInsensitive = caseInsensitive;
        }

        @Override
        public boolean matches(Path path) {
            final String fileName = path.getFileName().toString();
            // the extension is everything from the last dot on, dot included
            final int pos = DOT_MATCHER.lastIndexIn(fileName);
            // For "lib.tar.gz" the last dot is at index 7, so the suffix looked up is ".gz". A
            // name with no dot matches only an empty group.
            return pos < 0 ? extensions.isEmpty()
                    : extensions.contains(caseInsensitive ? fileName.substring(pos).toLowerCase() : fileName.substring(pos));
        }

        @Override
        public int hashCode() {
            return Objects.hash(ExtensionPathFilter.class, extensions);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ExtensionGroupPathFilter && extensions.equals(((ExtensionGroupPathFilter) obj).extensions);
        }

        @Override
        public String toString() {
            return "ExtensionGroup(" + COMMA_JOINER.join(extensions) + ")";
        }

    }

    private static final class SizeRangePathFilter extends AbstractPathFilter implements Serializable {

        private final Range<Long> acceptableSize;

        private SizeRangePathFilter(Range<Long> acceptableSize) {
            this.acceptableSize = checkNotNull(acceptableSize);
        }

        @Override
        public boolean matches(Path path) {
            // anything that is not a regular file always matches
            try {
                // The size is read only for regular files. If reading it fails, the catch below
                // rejects the file rather than admitting it.
                return !Files.isRegularFile(path) || acceptableSize.contains(Files.size(path));
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(SizeRangePathFilter.class, acceptableSize);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof SizeRangePathFilter && acceptableSize.equals(((SizeRangePathFilter) obj).acceptableSize);
        }

        @Override
        public String toString() {
            return "SizeRange(" + acceptableSize + ")";
        }

    }

    private PathMatchers() {
    }

    /**
     * Returns a {@code PathFilter} that matches when the tested {@code Path} is equal to the given {@code path}, using
     * {@code Path.equals(java.lang.Object)}.
     *
     * @param path
     *        the {@code Path} that the tested {@code Path} should match
     *
     * @return a new {@code PathFilter}
     *
     * @see Path#equals(Object)
     */
    public static PathFilter isEqual(Path path) {
        return new IsEqualPathFilter(path);
    }

    /**
     * Returns a {@code PathFilter} that matches when the tested {@code Path} is equal to the given {@code path}, using
     * {@code Path.equals(java.lang.Object)}.
     *
     * @param path
     *        the {@code Path} that the tested {@code Path} should match
     *
     * @return a new {@code PathFilter}
     *
     * @see Path#equals(Object)
     */
    public static PathFilter isSame(Path path) {
        return new IsSamePathFilter(path);
    }

    /**
     * Returns the {@code PathFilter} that matches all {@code Path} objects.
     * <p>
     * This method may return the same instance each call.
     * 
     * @return the always-matching {@code PathFilter}
     */
    public static PathFilter all() {
        return AllPathFilter.INSTANCE;
    }

    /**
     * Returns the {@code PathFilter} that never matches any {@code Path} objects.
     * <p>
     * This method may return the same instance each call.
     * 
     * @return the never matching {@code PathFilter}
     */
    public static PathFilter none() {
        return NonePathFilter.INSTANCE;
    }

    /**
     * Returns the {@code PathFilter} that only matches {@code Path} objects that locate directories.
     * <p>
     * This method may return the same instance each call.
     * 
     * @return the directories {@code PathFilter}
     */
    public static PathFilter directories() {
        return DirectoriesPathFilter.INSTANCE;
    }

    /**
     * Returns the {@code PathFilter} that only matches {@code Path} objects that locate hidden files.
     * <p>
     * This method may return the same instance each call.
     * 
     * @return the hidden {@code PathFilter}
     */
    public static PathFilter hidden() {
        return HiddenPathFilter.INSTANCE;
    }

    /**
     * Returns the {@code PathFilter} that only matches {@code Path} objects that locate symbolic links.
     * <p>
     * This method may return the same instance each call.
     * 
     * @return the symbolic link {@code PathFilter}
     */
    public static PathFilter symbolicLink() {
        return SymbolicLinkPathFilter.INSTANCE;
    }

    /**
     * Returns the {@code PathFilter} that only matches {@code Path} objects resolving on the default {@code FileSystem}
     * ({@link FileSystems#getDefault()}).
     * <p>
     * This method may return the same instance each call.
     * 
     * @return the default {@code FileSystem} {@code PathFilter}
     */
    public static PathFilter defaultFileSystem() {
        return DefaultFileSystemPathFilter.INSTANCE;
    }

    /**
     * Returns a {@code PathFilter} that only matches {@code Path} objects resolving on a {@code FileSystem} provided by a
     * {@code FileSystemProvider} with the matching {@code scheme}.
     *
     * @param scheme
     *        the scheme for the matching {@code FileSystems}
     *
     * @return a new {@code PathFilter}
     *
     * @throws NullPointerException
     *         if {@code scheme} is {@code null}
     */
    public static PathFilter fileSystemScheme(String scheme) {
        return new FileSystemSchemePathFilter(scheme);
    }

    /**
     * Returns a {@code PathFilter} that only matches absolute {@code Path} objects with a path depth of exactly
     * {@code depth}.
     *
     * @param depth
     *        the number of Path segments for the matching {@code Path} objects
     *
     * @return a new {@code PathFilter}
     *
     * @throws IllegalArgumentException
     *         if {@code depth} is negative
     */
    public static PathFilter hasDepth(int depth) {
        // Combines an absolute check with an exact name count. hasDepth(2) matches "/a/b" but not
        // "a/b" or "/a/b/c", and the absolute check runs first.
        return AbsolutePathFilter.INSTANCE.and(new NameCountPathFilter(depth));
    }

    /**
     * Returns a {@code PathFilter} that only matches {@code Path} objects that start with the given {@code Path root}.
     * <p>
     * The given root gets compared using {@link Path#startsWith(Path)}.
     *
     * @param root
     *        the {@code Path} that the {@code Path} being filtered has to start with
     *
     * @return a new {@code PathFilter}
     *
     * @throws NullPointerException
     *         if {@code root} is {@code null}
     *
     * @see Path#startsWith(Path)
     */
    public static PathFilter startsWith(Path root) {
        return new StartsWithPathFilter(root);
    }

    /**
     * Returns a {@code PathFilter} that matches when the tested {@code Path}'s file name ends with {@code extension}.
     * <p>
     * The extension check is not case insensitive and is compared using {@code String.endsWith(String)} against the
     * filename, not the {@code extension} alone.
     *
     * @param extension
     *        the file extension to be matched, with or without the leading dot (e.g. <code>".class"</code>)
     *
     * @return a new {@code PathFilter}
     *
     * @throws IllegalArgumentException
     *         if the extension is nested
     * @throws NullPointerException
     *         if the extension is {@code null}
     */
    public static PathFilter extension(String extension) {
        // Case-sensitive, so "Foo.CLASS" does not match extension("class").
        return new ExtensionPathFilter(false, extension);
    }

    /**
     * Case-sensitive, and only the last extension of a name is compared. extensions("gz") matches
     * "a.tar.gz" but extensions("tar") does not. Called with no arguments, it matches only names
     * without a dot. A null array or element throws NullPointerException, and an empty or nested
     * extension is rejected as in extension(String).
     */
    public static PathFilter extensions(String... extensions) {
        return new ExtensionGroupPathFilter(false, extensions);
    }

    /**
     * The upper bound is exclusive: maxSize(100) accepts a 99-byte file and rejects a 100-byte
     * one. Anything that is not a regular file passes.
     */
    public static PathFilter maxSize(long size) {
        return new SizeRangePathFilter(Range.lessThan(size));
    }

    /**
     * The lower bound is inclusive: minSize(100) accepts a 100-byte file. Anything that is not a
     * regular file passes.
     */
    public static PathFilter minSize(long size) {
        return new SizeRangePathFilter(Range.atLeast(size));
    }

    /**
     * Returns a {@code PathFilter} that delegates the operation to the given {@code PathMatcher}.
     *
     * @param pathMatcher
     *        the {@code java.nio.file.PathMatcher} to delegate to
     *
     * @return a new {@code PathFilter}
     *
     * @throws NullPointerException
     *         if {@code pathMatcher} is {@code null}
     */
    public static PathFilter from(PathMatcher pathMatcher) {
        return new PathMatcherPathFilter(pathMatcher);
    }

    /**
     * Returns a {@code PathFilter} that delegates the operation to the given {@code Predicate}.
     *
     * @param predicate
     *        the {@code com.google.common.base.Predicate} to delegate to
     *
     * @return a new {@code PathFilter}
     *
     * @throws NullPointerException
     *         if {@code predicate} is {@code null}
     */
    public static PathFilter from(Predicate<Path> predicate) {
        return new PredicatePathFilter(predicate);
    }

    /**
     * Returns a {@code PathFilter} that delegates the operation to the given
     * {@code java.nio.file.DirectoryStream.Filter}.
     *
     * @param filter
     *        the {@code java.nio.file.DirectoryStream.Filter} to delegate to
     *
     * @return a new {@code PathFilter}
     *
     * @throws NullPointerException
     *         if {@code filter} is {@code null}
     */
    public static PathFilter from(DirectoryStream.Filter<? super Path> filter) {
        return new DirectoryStreamFilterPathFilter(filter);
    }

    /**
     * Returns a {@code PathFilter} that matches when the tested {@code Path} has at most {@code maxNestedDepth} nested
     * parent {@code Path} objects that match the given {@code matcher}.
     *
     * @param matcher
     *        the matcher to test with
     * @param maxNestedDepth
     *        the maximum depth for which the matcher matches
     *
     * @return a new {@code PathFilter}
     */
    public static PathFilter limitNestedDepth(PathMatcher matcher, int maxNestedDepth) {
        // Only the nesting limit is set by the caller. The duplicate-container limit is passed as
        // Integer.MAX_VALUE.
        return NestedDepthPathFilter.limitNestedDepth(matcher, maxNestedDepth, Integer.MAX_VALUE);
    }

    /**
     * Returns a {@code PathFilter} that limits the depth of duplicate nested containers matched by the given
     * {@code matcher} to {@code maxDuplicateContainerDepth}.
     * <p>
     * <b><code>NOTE _This method is <em>experimental</em> and it may be moved, renamed or removed in a future release</code></b>
     * 
     * @param matcher
     *        the matcher to test with
     * @param maxDuplicateContainerDepth
     *        the maximum depth for which any two nested parent {@code Path}s with matching file keys are allowed
     * @return a new {@code PathFilter}
     */
    @Beta
    public static PathFilter limitDuplicateContainerDepth(PathMatcher matcher, int maxDuplicateContainerDepth) {
        // Only the duplicate-container limit is set by the caller. The nesting limit is passed as
        // Integer.MAX_VALUE.
        return NestedDepthPathFilter.limitNestedDepth(matcher, Integer.MAX_VALUE, maxDuplicateContainerDepth);
    }

    /**
     * Returns a {@code PathFilter} that matches paths with file names that have archive extensions like
     * {@code zip, gz, apg, apk, bz, bz2, jar, war} etc., ignoring case.
     * <p>
     * <b><code>NOTE _This method is <em>experimental</em> and it may be moved, renamed or removed in a future release</code></b>
     * 
     * @return the archive {@code PathFilter}
     */
    @Beta
    public static PathFilter isArchive() {
        return ARCHIVE_PATH_FILTER;
    }

    /**
     * The extension must be non-null and non-empty; an empty string throws
     * StringIndexOutOfBoundsException from charAt(0). The result always starts with exactly one
     * dot: "class" and ".class" both give ".class", while "tar.gz" is rejected with
     * IllegalArgumentException.
     */
    private static String normalizeExtension(String extension, boolean caseInsensitive) {
        if (extension.charAt(0) != '.') {
            extension = '.' + extension;
        }
        checkArgument(DOT_MATCHER.countIn(extension) == 1, "nested extension");
        return caseInsensitive ? extension.toLowerCase() : extension;
    }

}
