/*
 * Runs the camera and gallery callbacks on a screen that receives their results like any of the
 * app's screens. Each test starts the callback, finds the intent it launched, feeds a result back
 * with receiveResult, and checks what reached photoCb or imageCb. The camera test registers a
 * provider under the media authority; the gallery tests cover a file uri and a document uri that
 * no provider describes.
 */
package com.elvovia.base.callback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.androidquery.callback.AjaxStatus;
import com.elvovia.TestSupport;
import com.elvovia.sodacard.activity.HelpActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureCallbacksTest {

    /** A screen that takes a picture; the app's screens route results through base.BaseActivity. */
    public static class PictureActivity extends HelpActivity {
        /**
         * Holds whatever the last callback delivered, a File from photoCb or a Uri from imageCb.
         */
        Object picture;

        /**
         * Called by the name given to CameraCallback, so its name and parameters must stay as they
         * are.
         */
        public void photoCb(String url, File photo, AjaxStatus status) {
            picture = photo;
        }

        public void imageCb(String url, Uri image, AjaxStatus status) {
            picture = image;
        }
    }

    /** The device's media scanner, which Android asks to turn the camera's file output into a content uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations are not used by the camera path and return nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private PictureActivity act;

    @Before
    public void setUp() {
        TestSupport.backend();
        act = Robolectric.buildActivity(PictureActivity.class).setup().get();
    }

    @Test
    public void theCameraHandsBackThePhotoItWrote() throws Exception {
        // Registers the scanner under MediaStore.AUTHORITY so calls to the media provider reach
        // it.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        new CameraCallback(act, "photoCb").async();
        Intent capture = TestSupport.started(act, MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture intent names the file the camera is to write, in its tempFile extra.
        File photo = new File(capture.getStringExtra("tempFile"));
        // Writes a few bytes so the file exists with content when the result comes back.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});

        // The result carries no data intent; the callback goes by the file it named.
        shadowOf(act).receiveResult(capture, Activity.RESULT_OK, null);
        // The same File it created reaches the screen.
        assertEquals(photo, act.picture);
    }

    @Test
    public void theGalleryHandsBackThePickedImage() {
        new GalleryCallback(act, "imageCb").async();
        Intent pick = TestSupport.started(act, Intent.ACTION_GET_CONTENT);
        // The pick asks for any image type.
        assertEquals("image/*", pick.getType());

        Uri image = Uri.parse("file:///sdcard/DCIM/dish.jpg");
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, act.picture);
    }

    @Test
    public void aPickedImageThatNoProviderDescribesStillReachesTheScreen() {
        new GalleryCallback(act, "imageCb").async();
        Intent pick = TestSupport.started(act, Intent.ACTION_GET_CONTENT);

        Uri image = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // With no provider to describe this document uri, the screen still gets a call, with
        // Uri.EMPTY.
        assertEquals(Uri.EMPTY, act.picture);
    }
}
