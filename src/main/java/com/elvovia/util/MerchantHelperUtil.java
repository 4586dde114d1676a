/*
 * Answers questions about a Brand's stores and features, and rewrites booking URLs, reading
 * strings from the application's resources through MainApplication's context. The store filters
 * match a feature name exactly with List.contains, while the isMerchantHasFeature pair match by
 * substring. displayFeature and both getValidFeatureList overloads keep only names listed in the
 * feature_list string array. okibookUrl needs ProfileManager to hold a profile whenever the URL it
 * is given mentions okibook.
 */
package com.elvovia.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.elvovia.data.Brand;
import com.elvovia.data.Store;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.MainApplication;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MerchantHelperUtil {

    public static final int CHOPE = 1;
    public static final int PREORDER = 2;
    public static final int QUEUE = 3;
    public static final int DELIVEROO = 4;
    public static final int OKIBOOK = 5;
    public static final int FOODPANDA = 6;

    public static Resources getContextResource() {
        return MainApplication.getContext().getResources();
    }

    /**
     * Keeps the brand's store order, and returns an empty list, never null, when the brand has no
     * stores or none lists the feature.
     */
    public static List<Store> getSpecificFeatureStores(Brand brand, String feature) {
        List<Store> stores = new ArrayList<>();
        if (brand.getStores() != null) {
            for (Store s : brand.getStores()) {
                List<String> features = s.getFeatures();
                if (features != null && features.contains(feature)) {
                    stores.add(s);
                }
            }
        }
        return stores;
    }

    /**
     * Uses the same exact match as getSpecificFeatureStores but stops at the first hit, returning
     * null when nothing matches.
     */
    public static Store getSpecificFeatureStore(Brand brand, String feature) {
        if (brand.getStores() != null) {
            for (Store s : brand.getStores()) {
                List<String> features = s.getFeatures();
                if (features != null && features.contains(feature)) {
                    return s;
                }
            }
        }
        return null;
    }

	public static boolean isMerchantHasFeature(Brand brand, String feature) {
		
		if(brand.getFeatures() != null && brand.getFeatures().size() > 0) {
			for(String s : brand.getFeatures()) {
				// This is a substring test, so with feature "reward" an entry such as
				// "reward_points" also returns true.
				if(s.contains(feature)) {
					return true;
				}
			}
		}
		
		return false;
	}

    public static boolean isMerchantHasFeatureStoreVersion(Brand brand, String feature) {
        boolean bool = false;
        List<Store> stores = brand.getStores();
        if (stores != null && brand.getStores().size() > 0) {

            for (Store store : brand.getStores()) {

                List<String> list = store.getFeatures();

                if (list != null) {

                    for (String s : list) {
                        // check is merchant has feature
                        if (s.contains(feature)) {
                            bool = true;
                            // break leaves only the inner loop, so later stores are still scanned,
                            // but bool never returns to false; the result is whether any store has
                            // a matching entry.
                            break;
                        }
                    }
                }

            }
        }
        return bool;
    }

	public static List<String> getValidFeatureList(Brand brand){
		List<String> features = new ArrayList<String>();
		// There are no null guards here, so the brand's store list and every store's feature list
		// must be non-null. Each name goes through displayFeature, which reloads the resource
		// array, and a name repeated across stores is kept once, in first-seen order.
		for(Store store : brand.getStores()){
			for(String s : store.getFeatures()){
				if(displayFeature(s) && !features.contains(s))
					features.add(s);
			}
		}
		return features;
	}
	
	public static List<String> getValidFeatureList(Store store){
		List<String> features = new ArrayList<String>();
		for(String s : store.getFeatures()){
			if(displayFeature(s) && !features.contains(s))
				features.add(s);
		}
		return features;
	}
	
	public static List<String> getValidFeature() {		
		List<String> validFeature = new ArrayList<String>();
		Context context = MainApplication.getContext();
		validFeature.addAll(Arrays.asList(context.getResources().getStringArray(R.array.feature_list)));
		return validFeature;
	}
	
	/**
	 * Compares exactly and case-sensitively against feature_list, and keeps looping through every
	 * entry even after a match.
	 */
	public static boolean displayFeature(String feature) {
		boolean flag = false;
		for(String f : getValidFeature()) {
			if(f.equals(feature)){
				flag = true;
			}
		}
		return flag;
	}

    public static boolean hasReward(Store store) {
        // The store's feature list must be non-null. The reward string is fetched from resources
        // on each iteration and compared exactly.
        for (String feature : store.getFeatures()) {

            if (feature.equals(getContextResource().getString(R.string.feature_reward))) {
                return true;
            }
        }
        return false;

    }

    public static boolean hasReward(Brand brand) {
        // Unlike the Store overload, this brand-level check returns false for a null feature list.
        if(brand.getFeatures() != null) {
            for(String s: brand.getFeatures()) {
                if(s.equals(getContextResource().getString(R.string.feature_reward))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String okibookUrl(String url) {
        Context context = MainApplication.getContext();
        Locale current = context.getResources().getConfiguration().locale;

        // URLs that do not contain okibook come back unchanged.
        if(url.contains("okibook")) {

            long mId = ProfileManager.getDefault().getProfile().getPId();

            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("mid", "" + mId);

            // Any language other than English is tagged zh-TW. For example, an okibook URL with
            // profile id 42 on an English device gets mid=42 and lang=en appended after its
            // existing query.
            if (!current.getLanguage().equals("en")) {
                builder.appendQueryParameter("lang", "zh-TW");
            } else {
                builder.appendQueryParameter("lang", "en");
            }

            builder.build();

            AQUtility.debug("okibook url", builder.toString());
            url = builder.toString();
        }
        return url;
    }

}
