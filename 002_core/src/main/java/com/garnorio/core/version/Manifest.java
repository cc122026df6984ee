package com.garnorio.core.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates a manifest.
 */
public class Manifest {
    /** Manifest to use when one cannot be found. */
    public static final Manifest EMPTY_MANIFEST = new Manifest(new Version(0, 0, 0, 0), "0", DateTime.now().toString());

    /**
     * Date and time format of the build time.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy");

    /**
     * A per-instance logger. It is used only when parsing the build time fails.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Version version;
    private final String build;
    /**
     * Not final, though nothing in this class reassigns it.
     */
    private String buildTime;

    /**
     * Constructor.
     *
     * @param version
     *            Version.
     * @param build
     *            Build number that produced the application.
     * @param buildTime
     *            Date and time the application was produced.
     */
    @JsonCreator
    public Manifest(@JsonProperty("version") Version version, @JsonProperty("build") String build, @JsonProperty("buildTime") String buildTime) {
        this.version = version;
        this.build = build;
        this.buildTime = buildTime;
    }

    /**
     * Version.
     *
     * @return Version.
     */
    public final Version getVersion() {
        return this.version;
    }

    /**
     * Return the build number that created the application.
     *
     * @return Build number that created the application.
     */
    public final String getBuild() {
        return this.build;
    }

    /**
     * Return the date and time the application was created.
     *
     * @return Date and time the application was created.
     */
    public final String getBuildTime() {
        return this.buildTime;
    }

    /**
     * Returns the build period expressed as a date time.
     *
     * @return Build period expressed as a date time or absent if it cannot be determined.
     */
    @JsonIgnore
    public final Optional<DateTime> getBuildDateTime() {
        DateTime buildDateTime = null;

        if (StringUtils.isNotBlank(this.buildTime)) {
            try {
                // Expects text such as "Tue Mar 05 14:30:00 UTC 2019". Any other format gives an
                // absent result instead of an exception.
                buildDateTime = DATE_TIME_FORMATTER.parseDateTime(this.buildTime);
            } catch (RuntimeException e) {
                logger.debug("Unable to convert build time, '{}', to date time.", this.buildTime, e);
            }
        }

        return Optional.fromNullable(buildDateTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.version,
                this.build,
                this.buildTime);
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        } else if (null == otherObject || (this.getClass() != otherObject.getClass())) {
            return false;
        } else {
            Manifest otherManifest = (Manifest) otherObject;

            return Objects.equals(this.version, otherManifest.version)
                    && Objects.equals(this.build, otherManifest.build)
                    && Objects.equals(this.buildTime, otherManifest.buildTime);
        }
    }

    @Override
    public String toString() {
        return com.google.common.base.Objects.toStringHelper(this).omitNullValues()
                .add("version", this.version)
                .add("build", this.build)
                .add("buildTime", this.buildTime)
                .toString();
    }
}
