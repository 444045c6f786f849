/*
 * A generic result page: count, a list of T and a batchUse flag. count is set apart from results,
 * so it can differ from results.size().
 */
package com.ixdelin.mobile.module.common.models;

import java.util.List;

public class MaxResponse<T> {
    private int count;
    private List<T> results;
    private boolean batchUse;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }

    public boolean isBatchUse() {
        return batchUse;
    }
}
