/*
 * Maps each profile sort option to the string key it is sent as and back; toString returns that
 * key, and fromString returns null when no key matches exactly.
 */
package com.galsanix.sdk.domains;

public enum MWProfileSort {
    TIME("time"),
    NAME("name"),
    STATUS("process_status");

    private final String sort;

    MWProfileSort(String sort) {
        this.sort = sort;
    }

    public static MWProfileSort fromString(String sort) {
        for (MWProfileSort type : MWProfileSort.values()) {
            if (type.sort.equals(sort)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return sort;
    }
}
