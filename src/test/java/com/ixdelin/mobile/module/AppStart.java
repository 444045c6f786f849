package com.ixdelin.mobile.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.amap.api.maps2d.model.LatLng;
import com.ixdelin.mobile.module.common.AppConfigManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the backend stand-in, opens one screen by its Intent
 * under Robolectric, lets it load, prints the texts it shows and saves a PNG of it.
 * Properties: start.activity (class name, default the launcher ProductActivity; a leading "."
 * means com.ixdelin.mobile.module), start.data (a deep link URI), start.extras
 * ("name=value;name:int=1;name:long=2;name:boolean=true"), start.signin (a seeded member's phone),
 * start.location ("latitude,longitude": the device's location fix, which the larger app's start
 * hands to AppConfigManager), start.wait (milliseconds to let it load, default 3000), start.png
 * (the PNG path).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppTestSupport.server();
        String phone = System.getProperty("start.signin", "");
        if (!phone.isEmpty()) {
            AppTestSupport.signIn(phone);
        }
        String location = System.getProperty("start.location", "");
        if (!location.isEmpty()) {
            String[] latLng = location.split(",");
            AppConfigManager.getInstance().setLocation(
                    new LatLng(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())));
        }
        String name = System.getProperty("start.activity", ".product.activities.ProductActivity");
        if (name.startsWith(".")) {
            name = "com.ixdelin.mobile.module" + name;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(data));
        }
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            if (extra.trim().isEmpty()) {
                continue;
            }
            String key = extra.substring(0, extra.indexOf('=')).trim();
            String value = extra.substring(extra.indexOf('=') + 1).trim();
            if (key.endsWith(":int")) {
                intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else if (key.endsWith(":long")) {
                intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
            } else if (key.endsWith(":boolean")) {
                intent.putExtra(key.substring(0, key.length() - 8), Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(name), intent).setup();
        AppTestSupport.settle(Long.parseLong(System.getProperty("start.wait", "3000")));
        Activity activity = controller.get();
        System.out.println("=== " + name + " shows:");
        for (String text : AppTestSupport.texts(activity)) {
            System.out.println(text);
        }
        File png = AppTestSupport.savePng(activity, new File(System.getProperty("start.png",
                "target/screens/" + activity.getClass().getSimpleName() + ".png")));
        System.out.println("=== picture: " + png.getAbsolutePath());
    }
}
