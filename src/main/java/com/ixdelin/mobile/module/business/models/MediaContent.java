/*
 * One audio content, only its URL, serializable inside a Chapter.
 */
package com.ixdelin.mobile.module.business.models;

import java.io.Serializable;

public class MediaContent implements Serializable {
    private String url;

    public String getUrl() {
        return url;
    }
}
