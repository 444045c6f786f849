package com.ixdelin.mobile.module.business.models;

import java.util.List;

/**
 * The business tab's home page: a title and its entries, each one opening a business screen.
 */
public class BusinessHomepage {
    private String title;
    private List<Entry> entries;

    public String getTitle() {
        return title;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public static class Entry {
        /** category, voucher_center, waimai, stores, bought or gold. */
        private String type;
        private String id;
        private String title;
        private String subtitle;
        /** A category's "has children", a takeaway shop's "closed". */
        private boolean flag;

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public boolean isFlag() {
            return flag;
        }
    }
}
