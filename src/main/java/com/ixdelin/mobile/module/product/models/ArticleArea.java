/*
 * Area subtype holding a list of Cms articles; Gson fills it from either an "items" or an
 * "articles" key in the JSON.
 */
package com.ixdelin.mobile.module.product.models;

import com.google.gson.annotations.SerializedName;
import com.ixdelin.mobile.module.common.models.Cms;

import java.util.List;

public class ArticleArea extends Area {

    @SerializedName(value = "items", alternate = "articles")
    private List<Cms> articles;

    public List<Cms> getArticles() {
        return articles;
    }

    public void setArticles(List<Cms> articles) {
        this.articles = articles;
    }
}
