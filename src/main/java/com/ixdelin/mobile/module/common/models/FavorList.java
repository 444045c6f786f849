/*
 * Two lists: resultList.produceResults holds Product entries, and favorProduct holds entries
 * carrying only a selfId. Either level can be null, so check resultList before calling
 * getProduceResults.
 */
package com.ixdelin.mobile.module.common.models;

import java.util.List;

public class FavorList {
    private ResultList resultList;
    private List<FavorProduct> favorProduct;

    public ResultList getResultList() {
        return resultList;
    }

    public List<FavorProduct> getFavorProduct() {
        return favorProduct;
    }

    public static class ResultList {
        private List<Product> produceResults;

        public List<Product> getProduceResults() {
            return produceResults;
        }
    }

    public static class FavorProduct {
        private String selfId;

        public String getSelfId() {
            return selfId;
        }
    }
}
