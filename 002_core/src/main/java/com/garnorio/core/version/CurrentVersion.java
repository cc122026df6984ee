package com.garnorio.core.version;

import com.google.common.annotations.VisibleForTesting;
import com.simontuffs.onejar.JarClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.Attributes;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility used to find the current version of the application.
 */
public final class CurrentVersion {
    /** Error message logged when unable to find current version from a class loader. */
    public static final String CLASS_LOADER_ERR_MSG = "Unable to find current version from class loader: {}";

    /** Path from the classpath root to the manifest file. */
    public static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    /** Error message logged when unable to find current version from the top of a class loader. */
    public static final String NOT_FOUND_ERR_MSG = "Unable to find current version because " + MANIFEST_PATH
            + " is not present on the classpath according to the class loader that loaded this class: {}";

    /** Logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(CurrentVersion.class);

    // All fields must be first so they are initialized in order.

    /** Current manifest for this microservice. */
    public static final Manifest CURRENT_MANIFEST;

    /** Current version for this microservice. */
    public static final Version CURRENT_VERSION;

    static {
        CURRENT_MANIFEST = findManifest();
        CURRENT_VERSION = CURRENT_MANIFEST != null ? CURRENT_MANIFEST.getVersion() : null;
    }

    /**
     * Do not allow this class to be instantiated.
     */
    private CurrentVersion() {
    }

    /**
     * Returns the version for the given class.
     *
     * @param clazz
     *            Class used to find the version.
     * @return Version or null if it cannot be found.
     */
    public static Version version(Class<?> clazz) {
        // The class's own jar manifest comes first. Only when that yields nothing does this fall
        // back to the process-wide version.
        Version manifestVersion = findManifestVersionFromClassloader(clazz);

        if (manifestVersion != null) {
            logger.info("Manifest version for class {}: {}", clazz.getSimpleName(), manifestVersion);

            return manifestVersion;
        }

        return CURRENT_VERSION;
    }

    /**
     * Returns the manifest obtained from the URL.
     *
     * @param url
     *            URL from which the manifest will be obtained.
     * @return Manifest built from the values in Manifest.MF or null if they cannot be obtained.
     * @throws IOException
     *             Error thrown if the version cannot be found at the given URL.
     */
    @VisibleForTesting
    protected static Manifest findManifestFromUrl(URL url) throws IOException {
        java.util.jar.Manifest manifest = null;

        // RuntimeExceptions from manifest parsing are turned into IOException, so callers only
        // need to handle a single checked type.
        try (InputStream is = url.openStream()) {
            manifest = new java.util.jar.Manifest(is);
        } catch (RuntimeException e) {
            throw new IOException("Unable to find manifest version from URL: " + url, e);
        }

        if (manifest != null) {
            Attributes attributes = manifest.getAttributes("BDS-info");

            if (attributes != null) {
                String versionString = attributes.getValue("Product-version");
                String build = attributes.getValue("Build");
                String buildTimeString = attributes.getValue("Build-time");

                // Only values that are non-blank after trimming count. A manifest lacking any one
                // of the three BDS-info attributes gives null.
                versionString = versionString != null ? versionString.trim() : null;
                build = build != null ? build.trim() : null;
                buildTimeString = buildTimeString != null ? buildTimeString.trim() : null;

                if (StringUtils.isNotBlank(versionString) && StringUtils.isNotBlank(build) && StringUtils.isNotBlank(buildTimeString)) {
                    logger.debug("BDS-info --> Product-version: {} | Build: {} | Build time: {}", versionString, build, buildTimeString);

                    Version version = Version.parse(versionString);
                    return new Manifest(version, build, buildTimeString);
                }
            }
        }

        return null;
    }

    /**
     * Returns the version in the manifest obtained from the URL.
     *
     * @param url
     *            URL from which the version will be obtained.
     * @return Version in the manifest obtained from the URL or null if it cannot be obtained.
     * @throws IOException
     *             Error thrown if the version cannot be found at the given URL.
     */
    @VisibleForTesting
    protected static Version findManifestVersionFromUrl(URL url) throws IOException {
        // Unlike findManifestFromUrl, this needs only Product-version, and it passes that value to
        // Version.parse untrimmed.
        java.util.jar.Manifest manifest = null;

        try (InputStream is = url.openStream()) {
            manifest = new java.util.jar.Manifest(is);
        } catch (RuntimeException e) {
            throw new IOException("Unable to find manifest version from URL: " + url, e);
        }

        if (manifest != null) {
            Attributes attributes = manifest.getAttributes("BDS-info");
            if (attributes != null) {
                String value = attributes.getValue("Product-version");

                if (StringUtils.isNotBlank(value)) {
                    logger.debug("BDS-info --> Product-version: {}", value);

                    return Version.parse(value);
                }
            }

        }
        return null;
    }

    /**
     * Returns the version in the manifest obtained from the jar of the classloader for the provided class.
     *
     * @param clazz
     *            Class used to find the manifest.
     * @return Version in Manifest.MF or null if it cannot be found.
     */
    private static Version findManifestVersionFromClassloader(Class<?> clazz) {
        if (clazz.getClassLoader() instanceof URLClassLoader) {
            try {
                final URLClassLoader urlClassLoader = (URLClassLoader) clazz.getClassLoader();
                // findResource looks only at this loader's own URLs and not at its parents, so it
                // reads the manifest of this class's jar rather than the first one on the
                // classpath.
                final URL url = urlClassLoader.findResource(MANIFEST_PATH);

                if (url != null) {
                    return findManifestVersionFromUrl(url);
                } else {
                    // A missing manifest returns right away, without trying the other loader type.
                    logger.warn(NOT_FOUND_ERR_MSG, clazz);
                    return null;
                }
            } catch (IOException e) {
                // On an IOException, execution falls through to the JarClassLoader check and then
                // to the unsupported-type warning.
                logger.debug(CLASS_LOADER_ERR_MSG, clazz, e);
            }
        }

        if (clazz.getClassLoader() instanceof JarClassLoader) {
            try {
                final JarClassLoader jarClassLoader = (JarClassLoader) clazz.getClassLoader();
                final URL url = jarClassLoader.getResource(MANIFEST_PATH);

                if (url != null) {
                    return findManifestVersionFromUrl(url);
                } else {
                    logger.warn(NOT_FOUND_ERR_MSG, clazz);
                    return null;
                }
            } catch (IOException e) {
                logger.debug(CLASS_LOADER_ERR_MSG, clazz, e);
            }
        }

        // This is also reached after an IOException, so this warning can appear even for a
        // supported loader type.
        logger.warn("Unable to find current version from class loader because class loader is not a supported type "
                + "[Class: {} | Class loader: {}].", clazz, clazz.getClassLoader());
        return null;
    }

    /**
     * Returns the manifest for the current microservice, or an empty manifest if one cannot be found.
     *
     * @return Current manifest or an empty manifest.
     */
    private static Manifest findManifest() {
        Manifest manifest = findManifestFromAllManifests();

        if (manifest == null) {
            logger.warn("No manifest found.");
            return Manifest.EMPTY_MANIFEST;
        } else {
            logger.info("Manifest: {}", manifest);
            return manifest;
        }
    }

    /**
     * Returns the last manifest found among all resources of the same name, or null if none can be found.
     * 
     * @return Last manifest found or null.
     */
    private static Manifest findManifestFromAllManifests() {
        Manifest lastManifest = null;

        try {
            // When several manifests are on the classpath, the last one that holds a complete
            // BDS-info section wins. A bad entry is logged and skipped without stopping the scan.
            Enumeration<URL> resources = CurrentVersion.class.getClassLoader().getResources(MANIFEST_PATH);

            while (resources.hasMoreElements()) {
                try {
                    URL url = resources.nextElement();
                    Manifest foundManifest = findManifestFromUrl(url);
                    if (foundManifest != null) {
                        lastManifest = foundManifest;
                    }
                } catch (IOException e) {
                    logger.debug("Unable to find manifest from all manifests.", e);
                }
            }
        } catch (IOException e) {
            logger.debug("Unable to find manifest from all manifests.", e);
        }

        if (null == lastManifest) {
            logger.warn("Unable to find manifest from all manifests.");
        }
        return lastManifest;
    }
}
