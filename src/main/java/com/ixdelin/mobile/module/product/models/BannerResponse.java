/*
 * Carries one page of products and one page of categories. convertToBannerList merges them into a
 * single Banner list ordered by ascending priority. Gson fills both fields from the "products" and
 * "categories" keys.
 */
package com.ixdelin.mobile.module.product.models;

import com.google.gson.annotations.SerializedName;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.ProductType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BannerResponse {
    @SerializedName("products")
    private MaxResponse<Product> products;
    @SerializedName("categories")
    private MaxResponse<ProductType> categories;

    public MaxResponse<Product> getProducts() {
        return products;
    }

    public void setProducts(MaxResponse<Product> products) {
        this.products = products;
    }

    public MaxResponse<ProductType> getCategories() {
        return categories;
    }

    public void setCategories(MaxResponse<ProductType> categories) {
        this.categories = categories;
    }

    @Override
    public String toString() {
        return "BannerResponse{" +
                "products=" + products +
                ", categories=" + categories +
                '}';
    }

    /**
     * Requires products, categories and both of their result lists to be non-null, because each is
     * dereferenced directly. The returned list is new on each call.
     */
    public ArrayList<Banner> convertToBannerList() {
        ArrayList<Banner> bannerList = new ArrayList<>();
        List<Product> productList = products.getResults();
        for(Product product: productList) {
            Banner banner = new Banner();
            banner.setId(product.getId());
            banner.setPriority(product.getPriorityBanner());
            banner.setUrl(product.getBannerIcon());
            banner.setIsProduct(true);
            banner.setTitle(product.getTitle());
            bannerList.add(banner);
        }

        List<ProductType> productTypeList = categories.getResults();
        for(ProductType productType: productTypeList) {
            Banner banner = new Banner();
            // Concatenation turns the category id into the String form that Banner.id holds.
            banner.setId("" + productType.getId());
            banner.setPriority(productType.getPriorityBanner());
            banner.setUrl(productType.getBannerIcon());
            banner.setIsProduct(false);
            banner.setTitle(productType.getName());
            banner.setParent(productType.getParent());
            banner.setSeq(productType.getSeq());
            banner.setRecommend(productType.isRecommend());
            banner.setAllCategory(productType.isAllCategory());
            banner.setSecondCount(productType.getSecondaryCount());
            bannerList.add(banner);
        }

        // Sorts ascending by priority. For example, priorities 3 and 1 give 3 − 1 = 2 > 0, so the
        // 1 comes first. Collections.sort is stable, so on equal priority product banners stay
        // ahead of category banners.
        Collections.sort(bannerList, new Comparator<Banner>() {
            @Override
            public int compare(Banner b1, Banner b2) {
                return b1.getPriority() - b2.getPriority();
            }
        });

        return bannerList;
    }
}
