/*
 * Opens brand 101's gallery from brand data fetched with an authenticated GET, then checks that
 * tapping a photo starts PhotoActivity with that photo and that its close button finishes it. A
 * member is signed in first because the GET carries the member's authentication.
 */
package com.elvovia.sodacard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.elvovia.TestSupport;
import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void aGalleryPhotoOpensFullScreen() {
        Member.signIn("fb-gallery-1");
        // Data.transform turns the reply's data object into a Brand, the type the gallery reads
        // from its brand extra.
        Brand brand = Data.transform(Brand.class, Member.get("/api/v1/reward/brand/101.json").optJSONObject("data"));
        Intent intent = new Intent().putExtra("brand", brand);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();

        RecyclerView grid = gallery.findViewById(R.id.recycler);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Tapping the second cell must open instagram index 1, so the grid keeps the order of
        // getInstagrams.
        grid.getChildAt(1).performClick();
        Intent photo = TestSupport.started(gallery, PhotoActivity.class);
        assertEquals(brand.getInstagrams().get(1).getUrl(), ((Image) photo.getSerializableExtra("image")).getUrl());

        PhotoActivity full = Robolectric.buildActivity(PhotoActivity.class, photo).setup().get();
        full.findViewById(R.id.iv_close).performClick();
        assertTrue(full.isFinishing());
    }
}
