/*
 * Tests reading version, build and build time from the named section of a manifest, written to a
 * temporary file and read back through its URL.
 */
package com.garnorio.core.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CurrentVersionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private URL manifest(String bdsInfo) throws Exception {
        File file = folder.newFile();
        // The blank line ends the main section, so the lines passed in form the named section.
        Files.write(file.toPath(), ("Manifest-Version: 1.0\n\nName: BDS-info\n" + bdsInfo).getBytes(StandardCharsets.UTF_8));
        return file.toURI().toURL();
    }

    @Test
    public void manifestNeedsTheWholeBdsInfoSection() throws Exception {
        Manifest manifest = CurrentVersion.findManifestFromUrl(
                manifest("Product-version: 2.1.0\nBuild: 17\nBuild-time: Tue Mar 05 14:30:00 UTC 2019\n"));
        // Equality covers the version, the build and the build-time text; the parsed build time
        // must equal the same instant in UTC.
        assertEquals(new Manifest(Version.parse("2.1.0"), "17", "Tue Mar 05 14:30:00 UTC 2019"), manifest);
        assertEquals(new DateTime(2019, 3, 5, 14, 30, DateTimeZone.UTC).getMillis(),
                manifest.getBuildDateTime().get().getMillis());

        // Without a build time the whole manifest is null, yet the version alone can still be
        // read.
        assertNull(CurrentVersion.findManifestFromUrl(manifest("Product-version: 2.1.0\nBuild: 17\n")));
        assertEquals(Version.parse("2.1.0"), CurrentVersion.findManifestVersionFromUrl(manifest("Product-version: 2.1.0\n")));
    }

    @Test
    public void buildTimeInAnotherFormatIsAbsent() {
        // A build time in another format gives an absent date rather than an exception.
        assertFalse(new Manifest(Version.EMPTY_VERSION, "1", "2019-03-05T14:30:00Z").getBuildDateTime().isPresent());
    }
}
