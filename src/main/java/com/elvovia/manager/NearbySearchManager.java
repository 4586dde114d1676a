package com.elvovia.manager;

import android.text.TextUtils;

import com.elvovia.data.Region;
import com.elvovia.data.Tag;
import com.elvovia.util.StringUtil;
import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A singleton class to manage all nearby search terms. This class is accessible through getInstance()
 */
public class NearbySearchManager {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static NearbySearchManager ourInstance = new NearbySearchManager();
    private boolean triggeredSearch = false;
    private List<Tag> cusineList = new ArrayList<>();
    private List<Region> regionList = new ArrayList<>();
    private String keyword = "";
    private String feature = "";

    public static NearbySearchManager getInstance() {
        return ourInstance;
    }

    private NearbySearchManager() {
        triggeredSearch = false;
    }

    public List<Tag> getCuisineList() {
        return cusineList;
    }

    public void setCuisineList(List<Tag> cusineList) {
        this.cusineList = cusineList;
    }

    public List<Region> getRegionList() {
        return regionList;
    }

    public void setRegionList(List<Region> regionList) {
        this.regionList = regionList;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    /**
     * Clears the stored lists in place, so lists handed to the setters are emptied too.
     */
    public void reset() {
        cusineList.clear();
        regionList.clear();
        keyword = "";
        feature = "";
    }

    /**
     * Keys are added only when non-empty, so with no terms this returns an empty map.
     */
    public Map<String, Object> getSearchParameter() {
        Map<String, Object> param = new HashMap<String, Object>();
        if (regionList.size() > 0) {
            param.put("region", getFormattedSelectedRegionCodes());
        }

        if (!TextUtils.isEmpty(getQuery())) {
            param.put("q", getQuery());
        }
        return param;
    }

    /**
     * Join selected region codes into a comma-separated string
     * @return formatted region codes
     */
    private String getFormattedSelectedRegionCodes() {
        List<String> s = new ArrayList<String>();
        for (Region region : regionList) {
            s.add(region.getAdmin1());
        }

        // For example, regions with admin1 "A" and "B" give "A,B".
        String region = StringUtil.join(s, ",");
        AQUtility.debug("Region selected", region);

        return region;
    }


    /**
     * Convert selected cuisine (tags on Brand Object) into lucene format
     * @return formatted region cuisines
     */
    private String getFormattedSelectedCuisine() {
        List<String> s = new ArrayList<String>();
        for (Tag tag : cusineList) {
            s.add(tag.getTag());
        }

        // For example, tags "a" and "b" give "tag:(a OR b)".
        String tags = "tag:(" + StringUtil.join(s, " OR ") + ")";
        AQUtility.debug("Tags selected", tags);

        return tags;
    }

    /**
     * This will gather all selected search terms and convert it into the lucene format
     * @return Lucene formatted query string
     */
    public String getQuery() {
        List<String> query = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            query.add(keyword);
        }

        if (!TextUtils.isEmpty(feature)) {
            query.add(feature);
        }

        if (cusineList.size() > 0) {
            query.add(getFormattedSelectedCuisine());
        }

        // Terms join with spaces in keyword, feature, cuisine order. For example, keyword
        // "noodle", feature "wifi" and tags "a" and "b" give "noodle wifi tag:(a OR b)". The
        // result is empty when nothing is set.
        String code = StringUtil.join(query, " ");
        AQUtility.debug("Q text", code);

        return code;
    }


    /**
     * Check if there are any search query that is saved by this Manager
     */
    public boolean hasData() {
        // Regions count here even though getQuery ignores them.
        return cusineList.size() > 0 || regionList.size() > 0 || !TextUtils.isEmpty(keyword) || !TextUtils.isEmpty(feature);
    }

    /**
     * Unlike reset, this leaves cuisines, regions and feature in place.
     */
    public void clearKeyword() {
        keyword = "";
    }

}
