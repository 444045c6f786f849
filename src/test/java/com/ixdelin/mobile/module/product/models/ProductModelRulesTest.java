/*
 * Each test builds models through Gson or setters and pins one rule: HomeArea turning its seq into
 * areas, BannerResponse merging products and categories, presell checks against the current clock,
 * ProductData identity in a set, and a field-for-field ReqOrderFee clone.
 */
package com.ixdelin.mobile.module.product.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ixdelin.mobile.module.common.models.PreSell;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules that the product models hold: home areas, banners, presell windows, fee requests. */
public class ProductModelRulesTest {
    private final Gson gson = new Gson();

    @Test
    public void homeAreasFollowSeqAndSkipEmptySlots() {
        HomeArea home = gson.fromJson("{"
                + "\"home_area_01\":{\"recommendArea\":\"home_area_01\",\"items\":[{\"id\":\"1\",\"title\":\"Tea\"}]},"
                + "\"home_area_02\":{\"recommendArea\":\"home_area_02\",\"items\":[]},"
                + "\"quickMenu\":[{}],"
                + "\"topBanner\":[{}],"
                + "\"seq\":[\"topBanner\",\"home_area_02\",\"unknown\",\"home_area_01\",\"advertising\",\"quickMenu\",\"home_area_01\"]}",
                HomeArea.class);

        List<Area> areas = home.getAreas();

        // Of the seven seq names, home_area_02 (empty items), unknown and advertising (no data in
        // the JSON) give nothing, leaving topBanner, home_area_01, quickMenu and home_area_01
        // again.
        assertEquals(4, areas.size());
        assertTrue(areas.get(0) instanceof BannerArea);
        assertEquals("topBanner", areas.get(0).getRecommendArea());
        assertSame(home.getHome_area_01(), areas.get(1));
        assertEquals("Tea", ((ProductArea) areas.get(1)).getProducts().get(0).getTitle());
        assertTrue(areas.get(2) instanceof QuickArea);
        // A name repeated in seq gives the same area object again, not a copy.
        assertSame(areas.get(1), areas.get(3));
        assertTrue(new HomeArea().getAreas().isEmpty());
    }

    @Test
    public void bannersMergeProductsAndCategoriesByPriority() {
        BannerResponse response = gson.fromJson("{"
                + "\"products\":{\"count\":2,\"results\":[{\"id\":\"p1\",\"title\":\"P1\",\"priorityBanner\":3},"
                + "{\"id\":\"p2\",\"title\":\"P2\",\"priorityBanner\":1}]},"
                + "\"categories\":{\"count\":1,\"results\":[{\"id\":7,\"name\":\"Fruit\",\"priorityBanner\":1,"
                + "\"parent\":2,\"seq\":4,\"secondaryCount\":5}]}}", BannerResponse.class);

        ArrayList<Banner> banners = response.convertToBannerList();

        // Expected order is by priorityBanner, lowest first: p2 and category 7 both have 1 and the
        // product comes first, then p1 with 3.
        assertEquals(3, banners.size());
        assertEquals("p2", banners.get(0).getId());
        // Category fields land on Banner: the int id becomes "7", name becomes the title and
        // secondaryCount comes back through getSecondCount.
        assertEquals("7", banners.get(1).getId());
        assertEquals("Fruit", banners.get(1).getTitle());
        assertEquals(2, banners.get(1).getParent());
        assertEquals(5, banners.get(1).getSecondCount());
        assertEquals("p1", banners.get(2).getId());
    }

    @Test
    public void presellWindowDependsOnTypeAndClock() {
        // Offsets of a minute either way keep these checks clear of the time the test itself takes
        // to run.
        long now = System.currentTimeMillis();
        CartProductItem item = new CartProductItem();
        item.setPresellType(1);
        item.setPresellStartAt(now + 60000);
        assertTrue(item.isPresell());
        item.setPresellStartAt(now - 60000);
        // Type 1 counts as presell only while presellStartAt is still ahead: one minute ahead yes,
        // one minute past no.
        assertFalse(item.isPresell());
        item.setPresellType(2);
        item.setPresellEndAt(now + 60000);
        // Type 2 follows presellEndAt instead, so the start already in the past from above does
        // not stop it.
        assertTrue(item.isPresell());

        ProductData data = new ProductData();
        // With no PreSell set, ProductData is not presell.
        assertFalse(data.isPresell());
        PreSell presell = new PreSell();
        presell.setPresellType(2);
        presell.setPresellEndAt(now + 60000);
        presell.setPresellStartAt(now - 60000);
        data.setPresell(presell);
        assertTrue(data.isPresell());
        presell.setPresellType(1);
        // The PreSell is changed after setPresell and the change still shows, so ProductData reads
        // the object it was given; with type 1 the past start rules it out, and type 0 is not
        // presell either.
        assertFalse(data.isPresell());
        presell.setPresellType(0);
        assertFalse(data.isPresell());
    }

    @Test
    public void sameProductAndKeyIsOneSetEntry() {
        java.util.Set<ProductData> set = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            ProductData data = new ProductData();
            data.setId("101");
            data.setCustomAttrKey("k1");
            set.add(data);
        }
        // Two separate objects sharing id and custom attribute key must collapse to one HashSet
        // entry, so equals and hashCode have to agree on them.
        assertEquals(1, set.size());
    }

    @Test
    public void clonedFeeRequestKeepsEveryField() {
        ReqOrderFee fee = new ReqOrderFee();
        fee.setBalanceSwitch(true);
        fee.setPrepayCardSwitch(true);
        fee.setExpress(2);
        fee.setIntegralSwitch(true);
        fee.setItems(new ArrayList<ReqOrderFee.Item>());
        fee.setVoucherId("v1");
        fee.setZoneCode(9);
        fee.setAddressId("a1");
        fee.setLatitude(30.5);
        fee.setLongitude(114.3);
        fee.setDeliveryPointId("d1");
        fee.setDeliveryPointName("Gate");
        fee.setIntegralShopFlag(true);
        fee.setPresellType(2);

        ReqOrderFee copy = fee.clone();

        // Comparing the Gson output of both checks every serialized field at once, so one that
        // clone leaves out fails here.
        assertEquals(gson.toJson(fee), gson.toJson(copy));
        // The item list is shared rather than copied, so changing it through the copy also changes
        // the original.
        assertSame(fee.getItems(), copy.getItems());
    }
}
