package com.garnorio.core.page;

import java.util.Objects;

/**
 * SortDescriptor is a value object used to wrap a sort field and direction.
 */
public class SortDescriptor {

    /**
     * May be null. Equality and hashing ignore direction and compare the field without regard to
     * case, so "Name asc" and "name desc" count as one entry in a set.
     */
    private final String sortField;
    private final Boolean direction;

    /**
     * Constructor
     *
     * @param sortField
     *            The field to sort on
     * @param direction
     *            Whether to sort ascending or descending
     */
    public SortDescriptor(String sortField, Boolean direction) {
        this.sortField = sortField;
        this.direction = direction;
    }

    public String getSortField() {
        return sortField;
    }

    public Boolean getDirection() {
        return direction;
    }

    @Override
    public int hashCode() {
        // A null field hashes to 0, which keeps hashCode consistent with equals, where two null
        // fields are equal.
        if (getSortField() == null) {
            return 0;
        }
        return Objects.hash(getSortField().toUpperCase());
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        SortDescriptor left = (SortDescriptor) other;
        if (left.getSortField() == null && getSortField() == null) {
            return true;
        }
        if (left.getSortField() == null || getSortField() == null) {
            return false;
        }
        // toUpperCase uses the default locale, so which fields match can depend on the platform
        // locale.
        return Objects.equals(left.getSortField().toUpperCase(), getSortField().toUpperCase());
    }
}
