package com.garnorio.core.util;

import com.garnorio.core.page.SortDescriptor;
import com.google.common.base.CharMatcher;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * UrlSortQueryParser transforms URL sort queries into SortDescriptors.
 */
public class UrlSortQueryParser {

    /**
     * Parses a URL sort query into a set of sort descriptors A sort query is a arbitrary length string comprised of
     * one or more individual sort field and direction pairs. The sort field and direction are separated by a single
     * space character. Multiple sort field and direction pairs are separated by a nested comma. The direction is given
     * by using "asc" for ascending and "desc" for descending (case-insensitive). For example, stateCode desc, name desc
     *
     * @param sort
     *            The sort query string to parse into an set of SortDescriptors
     * @return A set of SortDescriptors
     */
    public LinkedHashSet<SortDescriptor> parseQuery(String sort) {
        if (StringUtils.isBlank(sort)) {
            return new LinkedHashSet<>();
        }
        // Cleaning first matters for the split. "a desc , b" becomes "a desc,b", so no token keeps
        // a leading space.
        sort = cleanSort(sort);
        LinkedHashSet<SortDescriptor> sortDescriptors = new LinkedHashSet<>();
        List<String> list = Splitter.on(",").splitToList(sort);
        // One empty token, as in "a,,b" or a trailing comma, throws away the whole query rather
        // than only that token.
        if (containsEmptyTokens(list)) {
            //When there's a sort, we don't like empty strings.
            return new LinkedHashSet<>();
        }
        for (String token : list) {
            SortDescriptor sortDescriptor = singleSortDescriptor(token);
            // Tokens with an unknown direction are dropped. Because the set is a LinkedHashSet, a
            // later duplicate field (case ignored) is also dropped, so the first one wins and
            // order is kept.
            if (sortDescriptor != null) {
                sortDescriptors.add(sortDescriptor);
            }
        }
        return sortDescriptors;
    }

    private static SortDescriptor singleSortDescriptor(String token) {
        // Only the first two words count. "name desc extra" is still read as name, descending.
        List<String> sortParam = Splitter.on(" ").omitEmptyStrings().splitToList(token);
        String sortField = sortParam.get(0);
        Boolean direction = null;
        if (sortParam.size() == 1) {
            //intentionally left blank: map to null -> unspecified direction
        } else if ("asc".equalsIgnoreCase(sortParam.get(1))) {
            direction = true;
        } else if ("desc".equalsIgnoreCase(sortParam.get(1))) {
            direction = false;
        } else {
            //neither asc nor desc
            return null;
        }
        return new SortDescriptor(sortField, direction);
    }

    private static String cleanSort(String sort) {
        sort = sort.trim();
        // Collapses each run of whitespace, including tabs, into a single space.
        sort = CharMatcher.WHITESPACE.collapseFrom(sort, ' ');
        sort = sort.replaceAll("\\s*,\\s*", ",");
        return sort;
    }

    private static boolean containsEmptyTokens(List<String> list) {
        return Iterables.any(list, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return StringUtils.isBlank(input);
            }
        });
    }
}
