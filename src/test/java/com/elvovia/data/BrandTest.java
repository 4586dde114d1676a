package com.elvovia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.elvovia.TestSupport;
import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void brandsNearAPlaceAreReadWithTheirStores() {
        final AtomicReference<JSONObject> reply = new AtomicReference<JSONObject>();
        Application app = RuntimeEnvironment.getApplication();
        String url = PrefUtility.getSecure() + "/api/v1/reward/brand.json?latitude=22.28&longitude=114.16";
        new AGQuery(app).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus ajaxStatus) {
                reply.set(json);
            }
        });
        TestSupport.waitFor(() -> reply.get() != null);

        List<Brand> brands = Data.transform(Brand.class, reply.get().optJSONArray("data"));
        Brand brand = brands.get(0);
        assertTrue(brands.size() >= 2);
        assertNotNull(brand.getName());
        assertTrue(brand.getStores().size() > 0);
        Store closest = brand.getClosestStore(22.28, 114.16);
        assertNotNull(closest.getLocation());
        assertEquals(brand.getId(), closest.getBrandId());
        assertTrue(brand.getRewards().get(0).getName().length() > 0);
    }
}
