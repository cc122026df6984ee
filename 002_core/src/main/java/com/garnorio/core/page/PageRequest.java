/*
 * Holds paging (offset and limit) and sorting, given either as one explicit field and direction
 * pair or as a raw sort string. getSortDescriptors turns whichever form is set into an ordered set
 * of SortDescriptor, and the explicit pair wins when both are present. equals, hashCode and
 * toString cover the five state fields, and convertPageRequestToMap flattens a request into a
 * plain map.
 */
package com.garnorio.core.page;

import com.garnorio.core.annotation.DoNotUse;
import com.garnorio.core.util.StringUtil;
import com.garnorio.core.util.UrlSortQueryParser;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;

/**
 * PageRequest is a value object used to sort and page results in REST or non-REST api requests. In some lower level
 * use cases, such as for method calls, the PageRequest allows us to limit data set in memory in conjunction with the
 * query.
 */
public class PageRequest {

    /**
     * Each instance builds its own parser; it holds no request state and is left out of equals,
     * hashCode and toString.
     */
    private final UrlSortQueryParser urlSortQueryParser = new UrlSortQueryParser();

    @ApiModelProperty(name = "limit", allowableValues = "range[1, infinity]")
    @Min(value = 1, message = "{core.validation.pagerequest.limit.negative}")
    private int limit = 10;

    @ApiModelProperty(name = "offset", allowableValues = "range[1, infinity]")
    @Min(value = 0, message = "{core.validation.pagerequest.offset.negative}")
    private int offset = 0;

    @Nullable
    private String sortField;

    @Nullable
    private String sort;

    /**
     * Null means no direction was given, as opposed to false, which means descending.
     */
    private Boolean ascending;

    @DoNotUse("for JSON serialization")
    public PageRequest() {
    }

    public PageRequest(int offset, int limit) {
        // No field or direction is set, so a sort string set later is parsed by
        // getSortDescriptors.
        this(offset, limit, null, null);
    }

    /**
     * Offset and limit keep their defaults of 0 and 10 here.
     */
    public PageRequest(String sortField, Boolean ascending) {
        this.sortField = sortField;
        this.ascending = ascending;
    }

    public PageRequest(String sort) {
        this.sort = sort;
    }

    public PageRequest(int offset, int limit, String sort) {
        this.offset = offset;
        this.limit = limit;
        this.sort = sort;
    }

    public PageRequest(int offset, int limit, @Nullable String sortField, Boolean ascending) {
        this.offset = offset;
        this.limit = limit;
        this.sortField = sortField;
        this.ascending = ascending;
    }

    public String getSort() {
        return sort;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getOffset() {
        return this.offset;
    }

    public String getSortField() {
        return this.sortField;
    }

    public Boolean getAscending() {
        return this.ascending;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @JsonIgnore
    public boolean isSortFieldPresent() {
        return StringUtils.isNotBlank(sortField);
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public void setAscending(Boolean ascending) {
        this.ascending = ascending;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public LinkedHashSet<SortDescriptor> getSortDescriptors() {
        // The explicit pair takes precedence: if sortField is non-blank or ascending is non-null,
        // a single descriptor is returned and sort is ignored, so sortField null with ascending
        // true and sort "name desc" yields one descriptor (null, true). Otherwise sort is parsed,
        // so "name desc, id" gives (name, false) then (id, null); with neither set, the set is
        // empty.
        if (StringUtils.isNotBlank(sortField) || ascending != null) {
            return new LinkedHashSet<>(Arrays.asList(new SortDescriptor(sortField, ascending)));
        } else if (StringUtils.isNotBlank(sort)) {
            return urlSortQueryParser.parseQuery(sort);
        } else {
            return new LinkedHashSet<>();
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder().append("PageRequest [limit=").append(limit).append(", offset=")
                .append(offset).append(", sortField=").append(sortField).append("")
                .append(", ascending=").append(ascending).append(", sort=").append(sort).append("]");

        return result.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // Comparing runtime classes means an instance of a subclass is never equal to a plain
        // PageRequest.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        PageRequest otherCasted = (PageRequest) other;

        return Objects.equal(this.getOffset(), otherCasted.getOffset())
                && Objects.equal(this.getSortField(), otherCasted.getSortField())
                && Objects.equal(this.getAscending(), otherCasted.getAscending())
                && Objects.equal(this.getLimit(), otherCasted.getLimit())
                && Objects.equal(this.getSort(), otherCasted.getSort());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getOffset(), this.getSortField(), this.getAscending(), this.getLimit(),
                this.getSort());
    }

    public static Map<String, Object> convertPageRequestToMap(@Nullable PageRequest pageRequest) {
        // Null input gives a null map, not an empty one.
        if (pageRequest == null) {
            return null;
        }

        // limit and offset are always present; ascending is added only when non-null, and the raw
        // sort string is not copied into the map at all.
        Map<String, Object> result = Maps.newHashMap();
        result.put("limit", pageRequest.getLimit());
        result.put("offset", pageRequest.getOffset());

        if (pageRequest.getAscending() != null) {
            result.put("ascending", pageRequest.getAscending());
        }
        StringUtil.putToMapIfNotNullOrBlank(result, "sortField", pageRequest.getSortField());
        return result;
    }
}
