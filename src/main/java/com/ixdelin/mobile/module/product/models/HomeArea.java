/*
 * Holds the parts of a home screen: several product areas, two article areas, a quick menu list
 * and three banner lists, plus seq, a list of names that sets their display order. getAreas walks
 * seq and turns each name into an Area. Product and article areas are added as stored, while
 * banner and quick menu lists are wrapped in new BannerArea or QuickArea objects tagged with the
 * list's name. Parts that are null or empty are skipped, so seq controls both order and inclusion.
 * The other methods are plain accessors for each part.
 */
package com.ixdelin.mobile.module.product.models;

import com.ixdelin.mobile.module.common.models.NewBanner;

import java.util.ArrayList;
import java.util.List;

public class HomeArea {

    private ProductArea home_area_01;
    private ProductArea home_area_02;
    private ProductArea home_area_03;
    private ProductArea home_area_04;
    private ArticleArea home_area_article;
    private ArticleArea home_area_article_item;
    private ProductArea home_area_group;
    private ProductArea home_area_panic;

    private List<Quick> quickMenu;
    private List<NewBanner> topBanner;
    private List<NewBanner> advertising;
    private List<NewBanner> rollAdvertising;

    /**
     * Sets the display order for getAreas. Each entry must exactly equal one of the switch labels
     * there, which match this class's field names; any other entry is ignored.
     */
    private List<String> seq;

    /**
     * Builds a new list on every call and keeps no reference to it. Example: seq = [topBanner,
     * home_area_01, other, quickMenu], with a non-empty topBanner, a home_area_01 holding products
     * and an empty quickMenu, gives [BannerArea tagged topBanner, home_area_01]. A name that
     * appears twice in seq gives two entries: the same stored object for product and article
     * areas, or two separate wrappers for banner and quick lists.
     */
    public ArrayList<Area> getAreas() {
        ArrayList<Area> result = new ArrayList<>();
        // A null or empty seq returns an empty list, even when every part is filled.
        if (seq != null && !seq.isEmpty()) {
            for (String name : seq) {
                switch (name) {
                    case "advertising":
                        if (advertising != null && advertising.size() > 0) {
                            // A banner list has no area type of its own, so it is wrapped here.
                            // The tag is the same name as in seq, and it is the only thing that
                            // tells the three otherwise identical banner wrappers apart.
                            BannerArea area = new BannerArea();
                            area.setRecommendArea("advertising");
                            area.setBanners(advertising);
                            result.add(area);
                        }
                        break;
                    case "rollAdvertising":
                        if (rollAdvertising != null && !rollAdvertising.isEmpty()) {
                            BannerArea area = new BannerArea();
                            area.setRecommendArea("rollAdvertising");
                            area.setBanners(rollAdvertising);
                            result.add(area);
                        }
                        break;
                    case "topBanner":
                        if (topBanner != null && !topBanner.isEmpty()) {
                            BannerArea area = new BannerArea();
                            area.setRecommendArea("topBanner");
                            area.setBanners(topBanner);
                            result.add(area);
                        }
                        break;
                    case "home_area_01":
                        // A product area counts only when its product list is non-null and
                        // non-empty; an area object with no products is left out of the result.
                        if (home_area_01 != null && home_area_01.getProducts() != null && !home_area_01.getProducts().isEmpty()) {
                            result.add(home_area_01);
                        }
                        break;
                    case "home_area_02":
                        if (home_area_02 != null && home_area_02.getProducts() != null && !home_area_02.getProducts().isEmpty()) {
                            result.add(home_area_02);
                        }
                        break;
                    case "home_area_03":
                        if (home_area_03 != null && home_area_03.getProducts() != null && !home_area_03.getProducts().isEmpty()) {
                            result.add(home_area_03);
                        }
                        break;
                    case "home_area_04":
                        if (home_area_04 != null && home_area_04.getProducts() != null && !home_area_04.getProducts().isEmpty()) {
                            result.add(home_area_04);
                        }
                        break;
                    case "home_area_group":
                        if (home_area_group != null && home_area_group.getProducts() != null && !home_area_group.getProducts().isEmpty()) {
                            result.add(home_area_group);
                        }
                        break;
                    case "home_area_panic":
                        if (home_area_panic != null && home_area_panic.getProducts() != null && !home_area_panic.getProducts().isEmpty()) {
                            result.add(home_area_panic);
                        }
                        break;
                    case "home_area_article":
                        // Article areas are checked on their article list instead of products, but
                        // the same null-and-empty rule applies.
                        if (home_area_article != null && home_area_article.getArticles() != null && !home_area_article.getArticles().isEmpty()) {
                            result.add(home_area_article);
                        }
                        break;
                    case "home_area_article_item":
                        if (home_area_article_item != null && home_area_article_item.getArticles() != null && !home_area_article_item.getArticles().isEmpty()) {
                            result.add(home_area_article_item);
                        }
                        break;
                    case "quickMenu":
                        if (quickMenu != null && !quickMenu.isEmpty()) {
                            // The quick menu gets its own wrapper type, tagged quickMenu, which
                            // holds the stored list.
                            QuickArea area = new QuickArea();
                            area.setRecommendArea("quickMenu");
                            area.setQuicks(quickMenu);
                            result.add(area);
                        }
                        break;
                    // Names not matched above add nothing, including names that differ only in
                    // letter case.
                    default:
                        break;
                }
            }
        }
        return result;
    }

    public ProductArea getHome_area_01() {
        return home_area_01;
    }

    public void setHome_area_01(ProductArea home_area_01) {
        this.home_area_01 = home_area_01;
    }

    public ProductArea getHome_area_02() {
        return home_area_02;
    }

    public void setHome_area_02(ProductArea home_area_02) {
        this.home_area_02 = home_area_02;
    }

    public ProductArea getHome_area_03() {
        return home_area_03;
    }

    public void setHome_area_03(ProductArea home_area_03) {
        this.home_area_03 = home_area_03;
    }

    public ArticleArea getHome_area_article() {
        return home_area_article;
    }

    public void setHome_area_article(ArticleArea home_area_article) {
        this.home_area_article = home_area_article;
    }

    public ProductArea getHome_area_group() {
        return home_area_group;
    }

    public void setHome_area_group(ProductArea home_area_group) {
        this.home_area_group = home_area_group;
    }

    public ProductArea getHome_area_panic() {
        return home_area_panic;
    }

    public void setHome_area_panic(ProductArea home_area_panic) {
        this.home_area_panic = home_area_panic;
    }

    public List<Quick> getQuickMenu() {
        return quickMenu;
    }

    public void setQuickMenu(List<Quick> quickMenu) {
        this.quickMenu = quickMenu;
    }

    public List<NewBanner> getTopBanner() {
        return topBanner;
    }

    public void setTopBanner(List<NewBanner> topBanner) {
        this.topBanner = topBanner;
    }

    public List<NewBanner> getAdvertising() {
        return advertising;
    }

    public void setAdvertising(List<NewBanner> advertising) {
        this.advertising = advertising;
    }

    /**
     * Returns the stored order list itself, so changes made to it alter what the next getAreas
     * call produces.
     */
    public List<String> getSeq() {
        return seq;
    }

    public void setSeq(List<String> seq) {
        this.seq = seq;
    }

    public ProductArea getHome_area_04() {
        return home_area_04;
    }

    public void setHome_area_04(ProductArea home_area_04) {
        this.home_area_04 = home_area_04;
    }

    public List<NewBanner> getRollAdvertising() {
        return rollAdvertising;
    }

    public void setRollAdvertising(List<NewBanner> rollAdvertising) {
        this.rollAdvertising = rollAdvertising;
    }

    public ArticleArea getHome_area_article_item() {
        return home_area_article_item;
    }

    public void setHome_area_article_item(ArticleArea home_area_article_item) {
        this.home_area_article_item = home_area_article_item;
    }
}
