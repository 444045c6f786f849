/*
 * Sends the per-block requests through RxProductApi, turns the JSON list into areas in a map step
 * before the switch to the main thread, and hands the result to the observer there. A single
 * shared instance holds the api proxy and one Gson, which toArea reuses for every block.
 */
package com.ixdelin.mobile.module.product.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.common.api.BaseApi;
import com.ixdelin.mobile.module.product.models.Area;
import com.ixdelin.mobile.module.product.models.ArticleArea;
import com.ixdelin.mobile.module.product.models.BannerArea;
import com.ixdelin.mobile.module.product.models.ProductArea;
import com.ixdelin.mobile.module.product.models.QuickArea;
import com.ixdelin.mobile.module.product.models.ReqArea;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * The home areas of the visual config's blocks: one request with a ReqArea per block, answered
 * with one JSON object per block in the same order, each turned into the Area subclass of its
 * block type (1 top banner, 2 quick menu, 3 and 8 articles, 4 adverts, 5 to 7 products). Areas
 * with nothing to show are left out.
 */
public class ProductAreaApiManager {
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still get one
     * instance.
     */
    private static ProductAreaApiManager instance;
    private final RxProductApi api = BaseApi.create(RxProductApi.class);
    private final Gson gson = new Gson();

    public static synchronized ProductAreaApiManager getInstance() {
        if (instance == null) {
            instance = new ProductAreaApiManager();
        }
        return instance;
    }

    /**
     * The result keeps the server's order, minus the blocks toArea drops. An error from the
     * request or the mapping reaches the observer's error callback on the main thread.
     */
    public void getAreas(List<ReqArea> reqAreas, SimpleObserver<List<Area>> observer) {
        api.getHomeAreaList(reqAreas)
                .map(new Function<List<JsonObject>, List<Area>>() {
                    @Override
                    public List<Area> apply(List<JsonObject> items) {
                        List<Area> areas = new ArrayList<>();
                        for (JsonObject item : items) {
                            // A null from toArea means an unknown type or a block with nothing to
                            // show. That block is skipped, so the list can be shorter than
                            // reqAreas.
                            Area area = toArea(item);
                            if (area != null) {
                                areas.add(area);
                            }
                        }
                        return areas;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private Area toArea(JsonObject item) {
        // A block with no type field counts as 0, which falls to the default branch and is
        // dropped.
        int type = item.has("type") ? item.get("type").getAsInt() : 0;
        switch (type) {
            case 1:
            case 4:
                // Each case parses the whole object into its model. It keeps the model only when
                // its list is non-null and non-empty; types that share a case share a model.
                BannerArea bannerArea = gson.fromJson(item, BannerArea.class);
                return bannerArea.getBanners() == null || bannerArea.getBanners().isEmpty() ? null : bannerArea;
            case 2:
                QuickArea quickArea = gson.fromJson(item, QuickArea.class);
                return quickArea.getQuicks() == null || quickArea.getQuicks().isEmpty() ? null : quickArea;
            case 3:
            case 8:
                ArticleArea articleArea = gson.fromJson(item, ArticleArea.class);
                return articleArea.getArticles() == null || articleArea.getArticles().isEmpty() ? null : articleArea;
            case 5:
            case 6:
            case 7:
                ProductArea productArea = gson.fromJson(item, ProductArea.class);
                return productArea.getProducts() == null || productArea.getProducts().isEmpty() ? null : productArea;
            default:
                return null;
        }
    }
}
