/*
 * Static helpers used across the app: a version comparison against the app's own resource
 * integers, a language check, keyboard hiding, a profile completeness test, and a multi-line
 * diagnostic text. That text combines the last check-in, location and Bluetooth state, device
 * build fields and the profile email. Profile data comes from the shared ProfileManager default
 * instance, and check-in data from a newly built Station. A list of seven identical image URLs and
 * a small longitude/latitude holder round it out.
 */
package com.elvovia.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.elvovia.data.Android;
import com.elvovia.data.Profile;
import com.elvovia.data.Station;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.MainApplication;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HelperUtil {

    /**
     * Returns true when the given Android entry's major.minor is at least the major.minor stored
     * in resources. The major number decides first, and minor counts only on a major tie. With
     * resources at 3.10, an entry of 3.9 gives false, 3.10 or 3.12 gives true, 4.0 gives true and
     * 2.99 gives false.
     */
    public static boolean isVersionLatest(Context context, Android android) {
        int major = context.getResources().getInteger(R.integer.version_major);
        int minor = context.getResources().getInteger(R.integer.version_minor);

        if (android.getMajor() == major) {
            if (android.getMinor() >= minor) {
                return true;
            } else {
                return false;
            }
        } else if (android.getMajor() > major) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the language code of the application context's configuration locale counts, so en-US
     * and en-GB both give true.
     */
    public static boolean isEnglish() {
        String lang = MainApplication.getContext()
                .getResources()
                .getConfiguration().locale.getLanguage();

        if (lang.equals("en")) {
            return true;
        }
        return false;
    }

    /**
     * Hides the soft keyboard for the window holding the current focus, then sets the window's
     * soft input mode so it stays hidden; the activity must have a focused view.
     */
    public static void closeKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * A profile counts as filled when it exists and has a phone number or a first name; one of the
     * two is enough, and email is not checked.
     */
    public static boolean profileFilled() {
        Profile profile = ProfileManager.getDefault().getProfile();
        if (profile == null) {
            return false;
        } else if (profile.getPhone() == null && profile.getFirstName() == null) {
            return false;
        }

        return true;

    }

    /**
     * Builds the text appended to a share message: shareText, then one labelled line per field.
     * The four check-in reads run in order inside one try, so a field keeps its default if a read
     * before it throws. If getLastCheckinStation() fails, for example, points and time are kept,
     * the location stays empty and the type stays the auto check-in string.
     */
    public static String getAdditionalInfo(String shareText) {

        String additionalData = "";
        String checkin_type = MainApplication.getContext().getString(R.string.checkin_type_auto);
        Station s = new Station();
        long points = 0;
        long time = 0;

        try {
            points = s.getLastCheckinPoints();
            time = s.getLastCheckin();
            additionalData = s.getLastCheckinStation().getBrand().getName() + " - " + s.getLastCheckinStation().getLocation().getLine();
            checkin_type = s.getLastCheckinType();

        } catch (Exception e) {
            AQUtility.debug(e);
        }

        String dateStri = "";
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
        // If time is still 0, the printed date is epoch millisecond 0 shown in the default time
        // zone.
        dateStri = sdf.format(new Date(time));

        boolean gpsFlag = false;
        boolean networkFlag = false;
        boolean gpsOnFlag = false;
        // Location shows ON when either the GPS or the network provider is enabled; a provider
        // check that throws counts as disabled.
        LocationManager locManager = (LocationManager) MainApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsFlag = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            networkFlag = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (gpsFlag || networkFlag) {
            gpsOnFlag = true;
        }


        String points_string = points + "";
        // Bluetooth shows ON only when the device has an adapter and it is enabled; Email is blank
        // when no profile is loaded.
        String checkin_info = shareText + "\n" +
                "Location: " + (gpsOnFlag ? "ON" : "OFF") + "\n" +
                "Bluetooth: " + (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled() ? "ON" : "OFF") + "\n" +
                "Last Check-in Time: " + dateStri + "\n" +
                "Last Check-in Location: " + additionalData + "\n" +
                "Last Check-in Points: " + points_string + "\n" +
                "Last Check-in Type: " + checkin_type + "\n" +
                "Model: " + Build.MODEL + "\n" +
                "Manufacturer: " + Build.MANUFACTURER + "\n" +
                "Device: " + Build.DEVICE + "\n" +
                "OS: Android " + Build.VERSION.RELEASE + "\n" +
                "App Version: Android 3.10.18" + "\n" +
                "Email: " + (ProfileManager.getDefault().getProfile() != null ? ProfileManager.getDefault().getProfile().getEmail() : "");

        AQUtility.debug("Addtional data ", checkin_info);

        return checkin_info;

    }

    /**
     * Returns a new mutable list holding the same image URL seven times.
     */
    public static List<String> getDummyAd() {
        List<String> ads = new ArrayList<String>();
        ads.add("http://lh3.googleusercontent.com/hoDNZXS4E6vj5inrPEl5btlxpFsia8OQvcyFjzKjmoOfFsfEl0ceRIGstTVU05umpV8S3BYhMAuS5SNL3hV9JGi6Soc0");
        ads.add("http://lh3.googleusercontent.com/hoDNZXS4E6vj5inrPEl5btlxpFsia8OQvcyFjzKjmoOfFsfEl0ceRIGstTVU05umpV8S3BYhMAuS5SNL3hV9JGi6Soc0");
        ads.add("http://lh3.googleusercontent.com/hoDNZXS4E6vj5inrPEl5btlxpFsia8OQvcyFjzKjmoOfFsfEl0ceRIGstTVU05umpV8S3BYhMAuS5SNL3hV9JGi6Soc0");
        ads.add("http://lh3.googleusercontent.com/hoDNZXS4E6vj5inrPEl5btlxpFsia8OQvcyFjzKjmoOfFsfEl0ceRIGstTVU05umpV8S3BYhMAuS5SNL3hV9JGi6Soc0");
        ads.add("http://lh3.googleusercontent.com/hoDNZXS4E6vj5inrPEl5btlxpFsia8OQvcyFjzKjmoOfFsfEl0ceRIGstTVU05umpV8S3BYhMAuS5SNL3hV9JGi6Soc0");
        ads.add("http://lh3.googleusercontent.com/hoDNZXS4E6vj5inrPEl5btlxpFsia8OQvcyFjzKjmoOfFsfEl0ceRIGstTVU05umpV8S3BYhMAuS5SNL3hV9JGi6Soc0");
        ads.add("http://lh3.googleusercontent.com/hoDNZXS4E6vj5inrPEl5btlxpFsia8OQvcyFjzKjmoOfFsfEl0ceRIGstTVU05umpV8S3BYhMAuS5SNL3hV9JGi6Soc0");

        return ads;
    }

    /**
     * Plain holder for a coordinate pair; the constructor takes longitude first, then latitude.
     */
    public static class LocationModel {

        private double longitude;
        private double latitude;

        public LocationModel(double lng, double lat) {
            longitude = lng;
            latitude = lat;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }

}
