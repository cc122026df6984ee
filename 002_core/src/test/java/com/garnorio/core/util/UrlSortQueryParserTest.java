/*
 * Tests how a sort query is split into field and direction pairs.
 */
package com.garnorio.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnorio.core.page.SortDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UrlSortQueryParserTest {

    private final UrlSortQueryParser parser = new UrlSortQueryParser();

    @Test
    public void parsesPairsInOrderAndKeepsTheFirstOfAField() {
        // Tabs and spaces around tokens are ignored and directions match in any case; "CODE asc"
        // is dropped because fields compare without case and the first one is kept.
        List<SortDescriptor> result = new ArrayList<>(parser.parseQuery("  code\tDESC ,name asc, CODE asc"));
        assertEquals(Arrays.asList(new SortDescriptor("code", null), new SortDescriptor("name", null)), result);
        assertEquals(Boolean.FALSE, result.get(0).getDirection());
        assertEquals(Boolean.TRUE, result.get(1).getDirection());
    }

    @Test
    public void badQueriesGiveNothingOrDropTheBadPair() {
        // An empty pair, a trailing comma or a blank query empties the whole result.
        assertTrue(parser.parseQuery("a,,b").isEmpty());
        assertTrue(parser.parseQuery("a desc,").isEmpty());
        assertTrue(parser.parseQuery(" ").isEmpty());
        // An unknown direction drops only its own pair.
        assertEquals(new ArrayList<>(Arrays.asList(new SortDescriptor("b", null))),
                new ArrayList<>(parser.parseQuery("a sideways, b")));
    }
}
