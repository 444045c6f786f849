/*
 * Holds a com string, an int state and a list of Trace entries, each pairing a time string with a
 * context text; every field is read-only through getters.
 */
package com.ixdelin.mobile.module.product.models;

import java.util.List;

public class ExpressInfo {
    private String com;
    private int state;
    private List<Trace> data;

    public String getCom() {
        return com;
    }

    public int getState() {
        return state;
    }

    public List<Trace> getData() {
        return data;
    }

    public static class Trace {
        private String time;
        private String context;

        public String getTime() {
            return time;
        }

        public String getContext() {
            return context;
        }
    }
}
