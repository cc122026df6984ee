package com.garnorio.core.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

/**
 * This class represents an arbitrary version. A {@code Version} has four components: major, minor, micro, and
 * nano, each with numeric values; plus a string qualifier. The string versions of the {@code Version} components must
 * be separated by ".". Optionally, additional qualifiers can be appended by separating with "-".
 */
public class Version implements Comparable<Version> {
    public static final Version EMPTY_VERSION = new Version(0, 0, 0, 0);
    public static final String UNSPECIFIED_VERSION_STRING = "<unspecified>";
    /**
     * Declared after EMPTY_VERSION, so that static field is set before parse runs. Moving it above
     * EMPTY_VERSION would change the static initialization order.
     */
    public static final Version UNSPECIFIED_VERSION = parse(UNSPECIFIED_VERSION_STRING);
    public static final String UNNAMED_VERSION_STRING = "<unnamed>";

    private static final String SEPARATOR = ".";
    private static final String QUALIFIER_SEPARATOR = "-";

    private final int major;
    private final int minor;
    private final int micro;
    private final int nano;
    private final String qualifier;

    /** Version string. */
    private String versionString;

    /**
     * @param major
     *            Major component
     * @param minor
     *            Minor component
     * @param micro
     *            Micro component
     * @param nano
     *            Nano component
     */
    public Version(int major, int minor, int micro, int nano) {
        this(major, minor, micro, nano, null);
    }

    /**
     * @param major
     *            Major component
     * @param minor
     *            Minor component
     * @param micro
     *            Micro component
     */
    public Version(int major, int minor, int micro) {
        this(major, minor, micro, 0, null);

        this.versionString = computeVersionStringWithoutNano();
    }

    /**
     * @param major
     *            Major component
     * @param minor
     *            Minor component
     * @param micro
     *            Micro component
     * @param nano
     *            Nano component
     * @param qualifier
     *            Qualifier component
     */
    public Version(int major, int minor, int micro, int nano, String qualifier) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.nano = nano;
        // A null qualifier is stored as "", which keeps hashCode, compareTo and string building
        // from failing on null. The protected constructor skips this step.
        this.qualifier = (qualifier == null) ? "" : qualifier;
        this.versionString = computeVersionString();
    }

    /**
     * @param major
     *            Major component
     * @param minor
     *            Minor component
     * @param micro
     *            Micro component
     * @param qualifier
     *            Qualifier component
     */
    public Version(int major, int minor, int micro, String qualifier) {
        this(major, minor, micro, 0, qualifier);

        this.versionString = computeVersionStringWithoutNano();
    }

    /**
     * @param major
     *            Major component
     * @param minor
     *            Minor component
     * @param micro
     *            Micro component
     * @param nano
     *            Nano component
     * @param qualifier
     *            Qualifier component
     * @param versionString
     *            Version string representing a version
     */
    protected Version(int major, int minor, int micro, int nano, String qualifier, String versionString) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.nano = nano;
        // Stored as given, with no null check, so a null here makes hashCode and compareTo throw.
        this.qualifier = qualifier;
        this.versionString = versionString;
    }

    /**
     * Parses a string into a version. The format is expected to be "major.minor.micro.nano-qualifier", all of them
     * numbers except the qualifier string.
     *
     * @param version
     *            String decomposed to create a new version
     *
     * @return A version
     */
    public static Version parse(String version) {
        VersionParser parser = new VersionParser();
        Version result = parser.parseVersion(version);
        // toString returns the parser's text instead of a computed string, while equality looks
        // only at the components. Two versions can therefore be equal yet print differently.
        result.versionString = parser.getVersionString();

        return result;
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public int getMicro() {
        return this.micro;
    }

    public int getNano() {
        return this.nano;
    }

    public String getQualifier() {
        return this.qualifier;
    }

    @JsonValue
    @Override
    public String toString() {
        return this.versionString;
    }

    @Override
    public int hashCode() {
        return (this.major << 24) + (this.minor << 16) + (this.micro << 8) + this.nano + this.qualifier.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) { // same object
            return true;
        }

        if (object == null) {
            return false;
        }

        if (getClass() != object.getClass()) {
            return false;
        }

        Version other = (Version) object;

        return Objects.equal(other.getMajor(), getMajor())
                && Objects.equal(other.getMinor(), getMinor())
                && Objects.equal(other.getMicro(), getMicro())
                && Objects.equal(other.getNano(), getNano())
                && Objects.equal(other.getQualifier(), getQualifier());
    }

    @Override
    public int compareTo(Version other) {
        Preconditions.checkNotNull(other);

        if (other == this) {
            return 0;
        }

        int result = ComparisonChain.start().compare(this.getMajor(), other.getMajor()).compare(this.getMinor(), other.getMinor())
                .compare(this.getMicro(), other.getMicro()).compare(this.getNano(), other.getNano()).compare(this.getQualifier(), other.getQualifier()).result();

        return result;
    }

    /**
     * Creates a new version object from the string provided.
     *
     * @param version
     * @return Object created from the string or {@code null} if {@code version} is {@code null}.
     */
    @JsonCreator
    public static Version valueOf(String version) {
        // This is the JSON creator, so a JSON null becomes a null Version rather than a parse
        // error.
        return version == null ? null : parse(version);
    }

    /**
     * @return The version string in the format "major.minor.micro.nano-qualifier"
     */
    private String computeVersionString() {
        String part1 = Joiner.on(SEPARATOR).join(this.major, this.minor, this.micro, this.nano);
        return this.qualifier.length() > 0 ? part1 + QUALIFIER_SEPARATOR + this.qualifier : part1;
    }

    /**
     * @return The version string in the format "major.minor.micro-qualifier"
     */
    private String computeVersionStringWithoutNano() {
        String part1 = Joiner.on(SEPARATOR).join(this.major, this.minor, this.micro);
        return this.qualifier.length() > 0 ? part1 + QUALIFIER_SEPARATOR + this.qualifier : part1;
    }
}
