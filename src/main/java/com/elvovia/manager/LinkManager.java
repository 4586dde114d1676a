/*
 * Turns push-notification payloads and in-app URLs into screen launches. Each redirect method
 * pulls a numeric id out of the URL, picks a target by matching keywords in the action or the URL,
 * and hands off to a small launcher method that builds one intent and starts it. For a brand, the
 * cached profile's memberships decide whether the brand screen opens at once. Otherwise the brand
 * is first fetched over the network, and brandCb chooses between the join screen and the brand
 * screen. The one shared instance holds the AQuery client and an optional progress dialog used by
 * that fetch.
 */
package com.elvovia.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elvovia.base.data.Data;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.data.PushNotification;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.InboxActivity;
import com.elvovia.sodacard.activity.JoinNowActivity;
import com.elvovia.sodacard.activity.RewardDetailActivity;
import com.elvovia.sodacard.activity.SurveyWebviewActivity;
import com.elvovia.sodacard.activity.WebviewActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.MerchantHelperUtil;
import com.elvovia.util.PrefUtility;
import com.elvovia.util.StringUtil;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import org.json.JSONObject;

public class LinkManager {

    private AQuery aq;
    private Context context;
    /**
     * Created lazily by getDefault, so every caller shares the same AQuery client and progress
     * dialog.
     */
    private static LinkManager singleton;

    /**
     * Progress indicator for ajaxBrand requests; it stays as last set by setpDialog and is null
     * until then.
     */
    private ProgressDialog pDialog;

    public static LinkManager getDefault() {
        if (singleton == null) {
            singleton = new LinkManager();
        }
        return singleton;
    }

    private LinkManager() {
        context = MainApplication.getContext();
        aq = new AQuery(context);
    }

    /**
     * The action is matched in this order: containing "brand", containing "link", exactly
     * "reward", exactly "offer"; any other action launches nothing. For example, an action
     * "brand_link" contains both keywords but takes the brand branch.
     */
    public void redirect(final JSONObject jo) {
        AQUtility.debug("push jo", jo);
        long itemId;
        PushNotification pn = new PushNotification(jo);
        // The id is derived from the notification's URL. When the derived string is not a valid
        // long (for example empty, or above Long.MAX_VALUE), the id falls back to 0 and the
        // branches below still run with that 0.
        String newID = StringUtil.generateNumberFromId(pn.getUrl());
        try {
            itemId = Long.parseLong(newID);
        } catch (Exception ex) {
            AQUtility.debug(ex);
            itemId = 0L;
        }

        if (pn.getAction().contains("brand")) {
            // A membership for this id in the cached profile lets the brand screen open directly,
            // with the notification attached; without one, the brand is fetched first and brandCb
            // picks the screen.
            if (ProfileManager.getDefault().getProfile().getMembership(itemId) != null) {
                brand(itemId, pn);
            } else {
                ajaxBrand(itemId);
            }

        } else if (pn.getAction().contains("link")) {
            // A target of "webview", in any letter case, opens the survey web view; any other
            // target, or none at all, hands the URL to whatever app the system resolves for
            // ACTION_VIEW.
            if (pn.getTarget() != null) {
                if (pn.getTarget().equalsIgnoreCase("webview")) {
                    survey(pn.getUrl());
                } else {
                    actionView(pn.getUrl());
                }
            } else {
                actionView(pn.getUrl());
            }
        } else if (pn.getAction().equals("reward")) {
            rewardNotif(itemId);
        } else if (pn.getAction().equals("offer")) {
            inbox();
        }
    }

    /**
     * Keywords are tested on the whole URL in the order reward, offer, brand, so a URL containing
     * both "offer" and "brand" opens the inbox. A URL with none of them opens in the in-app web
     * view.
     */
    public void redirect(String url) {
        long id;
        String value = StringUtil.generateNumberFromId(url);
        try {
            id = Long.parseLong(value);
        } catch (Exception ex) {
            AQUtility.debug(ex);
            id = 0;
        }

        if (url.contains("reward")) {
            rewardNotif(id);
            AQUtility.debug("item id", "reward");
        } else if (url.contains("offer")) {
            inbox();
            AQUtility.debug("item id", value);
        } else if (url.contains("brand")) {
            AQUtility.debug("item id", "brand");
            if (ProfileManager.getDefault().getProfile().getMembership(id) != null) {
                brand(id);
            } else {
                ajaxBrand(id);
            }
        } else {
            web(url);
        }
    }

    /**
     * Routes the same way as redirect(String), except that an offer URL opens the reward detail
     * screen, with the raw derived id string as offerId, instead of the inbox.
     */
    public void redirect2(String url) {
        long id;
        String value = StringUtil.generateNumberFromId(url);
        try {
            id = Long.parseLong(value);
        } catch (Exception ex) {
            AQUtility.debug(ex);
            id = 0;
        }

        if (url.contains("reward")) {
            rewardNotif(id);
            AQUtility.debug("item id", "reward");
        } else if (url.contains("offer")) {
            offerNotif(value);
            AQUtility.debug("item id", value);
        } else if (url.contains("brand")) {
            AQUtility.debug("item id", "brand");
            if (ProfileManager.getDefault().getProfile().getMembership(id) != null) {
                brand(id);
            } else {
                ajaxBrand(id);
            }
        } else {
            web(url);
        }
    }

    /**
     * Always fetches the brand, skipping the membership check, so the choice of screen is left
     * entirely to brandCb.
     */
    public void redirect3(String url) {
        long id;
        String value = StringUtil.generateNumberFromId(url);
        try {
            id = Long.parseLong(value);
        } catch (Exception ex) {
            AQUtility.debug(ex);
            id = 0;
        }

        ajaxBrand(id);

    }

    public void brand(Long id) {
        brand1(id,null);
    }

    /**
     * The already loaded Brand is optional; with null, only the id travels in the intent.
     */
    public void brand1(Long id,Brand brand) {
        Intent intent = new Intent(context, BrandDetailActivityV2.class);
        intent.putExtra("brandId", id);

        if(brand != null){
            intent.putExtra("brand", brand);
        }

        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called on a context that
        // is not an Activity; each launcher here adds it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Unlike brand1, this passes the notification itself with the intent under "pushNotification".
     */
    public void brand(Long id, PushNotification pushNotification) {
        Intent intent = new Intent(context, BrandDetailActivityV2.class);
        intent.putExtra("brandId", id);
        intent.putExtra("pushNotification", pushNotification);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Differs from reward only by the "fromNotif" extra, which is set to true.
     */
    public void rewardNotif(Long id) {
        Intent intent = new Intent(context, RewardDetailActivity.class);
        intent.putExtra("rewardId", id);
        intent.putExtra("fromNotif", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The offer id stays a String here, unlike the Long ids used by the other launchers.
     */
    public void offerNotif(String id) {
        Intent intent = new Intent(context, RewardDetailActivity.class);
        intent.putExtra("offerId", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void reward(Long id) {
        Intent intent = new Intent(context, RewardDetailActivity.class);
        intent.putExtra("rewardId", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void web(String link) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("urlkey", link);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void survey(String link) {
        Intent intent = new Intent(context, SurveyWebviewActivity.class);
        intent.putExtra("notification.url.link", link);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void actionView(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void inbox() {
        Intent intent = new Intent(context, InboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void join(Long id) {
        join1(id,null);
    }

    /**
     * The id goes under JoinNowActivity.BRAND_ID_KEY, but the optional Brand goes under the
     * literal "brand", the same key brand1 uses.
     */
    public void join1(Long id,Brand brand) {
        Intent intent = new Intent(context, JoinNowActivity.class);
        intent.putExtra(JoinNowActivity.BRAND_ID_KEY, id);
        if(brand != null){
            intent.putExtra("brand", brand);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Builds the URL from the secure base stored in PrefUtility, for example id 42 gives
     * <base>/api/v1/reward/brand/42.json, and then adds the locale through URLRecords.
     */
    private void ajaxBrand(long id) {
        AQUtility.debug("Brand id", id);
        String brandUrl = PrefUtility.getSecure() + "/api/v1/reward/brand/" + id + ".json";
        brandUrl = URLRecords.addUrlLocale(brandUrl);
        // AQuery finds the callback on this object by the name "brandCb", so that method must stay
        // public and keep its (String, JSONObject, AjaxStatus) signature.
        aq.progress(pDialog).ajax(brandUrl, JSONObject.class, -1, this, "brandCb");
    }

    /**
     * A null response, as on a failed request, launches nothing. If the "data" brand has a reward
     * and the user holds no membership for it, the join screen opens; otherwise the brand screen
     * opens, and either way the parsed Brand is passed along.
     */
    public void brandCb(String url, JSONObject jo, AjaxStatus status) {
        if (jo != null) {
            Brand b = Data.transform(Brand.class, jo.optJSONObject("data"));

            Membership membership = ProfileManager.getDefault().getProfile().getMembership(b.getId());
            if (MerchantHelperUtil.hasReward(b) && membership == null) {
                join1(b.getId(), b);
            } else {
                brand1(b.getId(), b);
            }

        }
    }

    /**
     * Must be set before ajaxBrand runs if a dialog should show during the fetch.
     */
    public void setpDialog(ProgressDialog pDialog) {
        this.pDialog = pDialog;
    }

}
