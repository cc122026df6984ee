/*
 * Tests how PageRequest chooses its sort descriptors and how it converts to a map of request
 * parameters.
 */
package com.garnorio.core.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PageRequestTest {

    private static List<SortDescriptor> descriptors(PageRequest pageRequest) {
        return new ArrayList<>(pageRequest.getSortDescriptors());
    }

    @Test
    public void fieldAndDirectionTakePriorityOverTheSortString() {
        PageRequest pageRequest = new PageRequest("name", false);
        pageRequest.setSort("code asc");
        List<SortDescriptor> result = descriptors(pageRequest);
        // Descriptors compare by field alone, so the direction is asserted separately.
        assertEquals(Arrays.asList(new SortDescriptor("name", null)), result);
        assertEquals(Boolean.FALSE, result.get(0).getDirection());

        // A sort string is parsed when no field is set: "desc" gives false, and a field with no
        // direction gives null.
        List<SortDescriptor> parsed = descriptors(new PageRequest("stateCode desc, name"));
        assertEquals(Arrays.asList(new SortDescriptor("stateCode", null), new SortDescriptor("name", null)), parsed);
        assertEquals(Boolean.FALSE, parsed.get(0).getDirection());
        assertNull(parsed.get(1).getDirection());
        // With neither a field nor a sort string there are no descriptors.
        assertEquals(0, descriptors(new PageRequest()).size());

        // A paged request has no sort field, so the sort string set afterwards is used.
        PageRequest paged = new PageRequest(0, 5);
        paged.setSort("name desc");
        assertEquals(Arrays.asList(new SortDescriptor("name", null)), descriptors(paged));
        assertEquals(Boolean.FALSE, descriptors(paged).get(0).getDirection());
    }

    @Test
    public void mapLeavesOutBlankFieldsAndMissingDirection() {
        // The constructor takes the offset before the limit: 40 and 20 appear as offset 40 and
        // limit 20.
        assertEquals(ImmutableMap.of("limit", 20, "offset", 40, "ascending", true, "sortField", "name"),
                PageRequest.convertPageRequestToMap(new PageRequest(40, 20, "name", true)));
        // A blank field and a null direction are left out, leaving only limit 10 and offset 0.
        assertEquals(ImmutableMap.of("limit", 10, "offset", 0),
                PageRequest.convertPageRequestToMap(new PageRequest(" ", null)));
        // A null request gives null, not an empty map.
        assertNull(PageRequest.convertPageRequestToMap(null));
    }
}
