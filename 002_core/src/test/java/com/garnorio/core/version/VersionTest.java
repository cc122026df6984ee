/*
 * Tests parsing, comparing and JSON conversion of versions.
 */
package com.garnorio.core.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnorio.core.json.JsonUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class VersionTest {

    @Test
    public void parseFillsMissingNumbersAndKeepsItsText() {
        Version version = Version.parse("2.3-beta");
        // Missing micro and nano become 0, yet toString still gives "2.3-beta" rather than the
        // filled-in numbers.
        assertEquals(new Version(2, 3, 0, 0, "beta"), version);
        assertEquals("2.3-beta", version.toString());
        // Surrounding spaces are trimmed before parsing.
        assertEquals(new Version(1, 2, 3, 4), Version.parse(" 1.2.3.4 "));
        assertEquals(new Version(0, 0, 0, 0, Version.UNSPECIFIED_VERSION_STRING), Version.UNSPECIFIED_VERSION);
        assertEquals(Version.UNSPECIFIED_VERSION_STRING, Version.UNSPECIFIED_VERSION.toString());
    }

    @Test
    public void compareGoesByNumbersThenQualifier() {
        // Numbers compare as integers, so a minor of 10 beats 9 whatever follows.
        assertTrue(Version.parse("1.10").compareTo(Version.parse("1.9.9.9")) > 0);
        // With equal numbers the qualifier decides, "a" before "b".
        assertTrue(Version.parse("1.0.0-a").compareTo(Version.parse("1.0.0-b")) < 0);
        assertEquals(0, Version.parse("1.0").compareTo(new Version(1, 0, 0)));
    }

    @Test
    public void jsonRoundTripUsesTheVersionString() throws Exception {
        ObjectMapper objectMapper = JsonUtil.configuredObjectMapper();
        // A version is written as its string and read back through parsing, so even the
        // unspecified text round-trips; JSON null gives null.
        assertEquals("\"5.0.0\"", objectMapper.writeValueAsString(new Version(5, 0, 0)));
        assertEquals(Version.parse("1.2.3.4-rc1"), objectMapper.readValue("\"1.2.3.4-rc1\"", Version.class));
        assertEquals(Version.UNSPECIFIED_VERSION, objectMapper.readValue("\"<unspecified>\"", Version.class));
        assertNull(objectMapper.readValue("null", Version.class));
    }
}
