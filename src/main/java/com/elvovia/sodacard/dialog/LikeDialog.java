/*
 * Lets the user like a brand's Facebook page and earn points for it. onViewCreated points a
 * Facebook LikeView at the brand page and, when no access token exists, shows a login button and a
 * placeholder like button. A successful login posts the Facebook id and token to the server in
 * ajaxFacebookLogin, and facebookCb accepts it only if the returned member id matches the current
 * profile. Like results come back through onActivityResult, which calls ajaxLike when the page is
 * reported liked. likeCb then refreshes the profile, shows a points popup that also closes this
 * dialog, and informs the host activity through ActivityRefresh.
 */
package com.elvovia.sodacard.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovia.base.BaseActivity;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseDialogFragment;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.StringUtil;
import com.elvovia.util.TrackerUtil;
import com.elvovia.util.ViewUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.widget.LikeView;
import com.inthecheesefactory.lib.fblike.widget.FBLikeView;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for facebook like for brand
 */
public class LikeDialog extends BaseDialogFragment {
    /**
     * Optional callback for the host activity. refreshFromLike receives the brand's liked flag
     * from the freshly refreshed membership.
     */
    public interface ActivityRefresh {
        public void refreshFromLike(boolean likeSuccess);
    }

    private ActivityRefresh actRefresh;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the host does not implement ActivityRefresh, the cast throws. The exception is
        // swallowed and actRefresh stays null, which likeCb checks before calling it.
        try {
            actRefresh = (ActivityRefresh) activity;
        } catch (Exception e) {

        }
    }

    private Brand brand;
    private Membership membership;

    private FBLikeView likeView;
    private LinearLayout fakeLikeButton;

    private LoginButton loginButton;

    private TextView txtPoint;
    private TextView txtPointLabel;

    /**
     * pDialog is created once per view and reused for the login round trip; progressDialog is
     * created anew for each like request.
     */
    ProgressDialog pDialog, progressDialog;

    CallbackManager callbackManager = new CallbackManager() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return true;
        }
    };


    public static LikeDialog newInstance(Brand brand, Membership membership) {
        LikeDialog fragment = new LikeDialog();
        Bundle args = new Bundle();
        args.putSerializable("brand", brand);
        args.putSerializable("membership", membership);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read here, before onViewCreated uses brand for the description, the
        // page URL and the logo.
        brand = (Brand) getArguments().getSerializable("brand");
        membership = (Membership) getArguments().getSerializable("membership");

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView)view.findViewById(R.id.tv_brand_like_desc)).setText(String.format(getString(R.string.earn_more_desc2_v2), brand.getName()));

        loginButton = ((LoginButton) view.findViewById(R.id.b_facebook));

        txtPoint = ((TextView) view.findViewById(R.id.tv_brand_like_point_num));
        txtPointLabel = ((TextView) view.findViewById(R.id.tv_brand_like_point_text));

        likeView = ((FBLikeView) view.findViewById(R.id.like_view));
        fakeLikeButton = (LinearLayout) view.findViewById(R.id.ll_brand_like_btn);

        // The page URL is built from the brand's Facebook id and given to the like view as a PAGE
        // object.
        String url = "https://www.facebook.com/" + brand.getFbId();
        AQUtility.debug("fbpage", "Brand " + brand.getName() + " ** fbid " + url);
        likeView.getLikeView().setFragment(this);
        likeView.getLikeView().setObjectIdAndType(url, LikeView.ObjectType.PAGE);
        likeView.getLikeView().setHorizontalAlignment(LikeView.HorizontalAlignment.RIGHT);
        likeView.getLikeView().setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.TOP);
        likeView.getLikeView().setLikeViewStyle(LikeView.Style.BUTTON);
        // The real like view is scaled tenfold and made almost fully transparent, so it covers a
        // large area while staying barely visible.
        likeView.getLikeView().setScaleX(10f);
        likeView.getLikeView().setScaleY(10f);
        likeView.getLikeView().setAlpha(0.01f);
        likeView.getLikeView().setOnErrorListener(new LikeView.OnErrorListener() {
            @Override
            public void onError(FacebookException e) {

            }
        });
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        ProfileManager.getDefault().getProfile();

        fakeLikeButton.setOnClickListener(clickLike);

        // Without a token, the login button and the placeholder button are shown; the placeholder
        // only shows an alert asking for Facebook. With a token, only the placeholder is hidden
        // here.
        if (accessToken == null) {
            loginButton.setVisibility(View.VISIBLE);
            fakeLikeButton.setVisibility(View.VISIBLE);
        } else {
            fakeLikeButton.setVisibility(View.GONE);
        }

        pDialog = getProgressDialog(getString(R.string.loading));

        ViewUtil.initFacebookButton(getActivity(), loginButton);

        // The login button registers on the application-wide callback manager, which is the same
        // one onActivityResult forwards login results to. Without that forwarding, onSuccess would
        // never run.
        CallbackManager callbackManager = MainApplication.getFacebookCallbackManager();

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                AQUtility.debug("on success", loginResult);
                ajaxFacebookLogin(loginResult);
            }

            @Override
            public void onCancel() {
                AQUtility.debug("onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                AQUtility.debug("onError", exception);
                // Any login error is reported with the no-connection message.
                AlertUtil.showAlert(getActivity(), getString(R.string.title_notice), getString(R.string.prompt_no_internet_connection));
            }
        });

        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        initData();
    }

    public void likeClicked(View v) {
        likeView.callOnClick();
    }

    private void initData() {
        String postfix = StringUtil.changeTextToPlural(5, getString(R.string.point_unit));

        // The shown reward is fixed at +5, the same default likeCb uses. The unit label is
        // pluralised from that same number.
        txtPoint.setText("+5");
        txtPointLabel.setText(postfix);

        Image logo = brand.getImage("logo");
        aq.id(R.id.iv_brand_like_logo).glide(logo);

    }

    /**
     * Shown only while there is no access token. It likes nothing and only prompts the user to
     * connect Facebook.
     */
    private View.OnClickListener clickLike = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertUtil.showAlert(act, getString(R.string.title_notice),
                    getString(R.string.prompt_needs_facebook));
        }
    };

    /**
     * Sends the Facebook user id and token to the locale-tagged secure Facebook URL through the
     * dialog's auth handler. The reply arrives in facebookCb, which is resolved by name, so it
     * must keep its name and signature.
     */
    private void ajaxFacebookLogin(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        String userId = accessToken.getUserId();
        String token = accessToken.getToken();
        AQUtility.debug("Facebook creadentials", userId + ":" + accessToken.getExpires());

        String url = URLRecords.addUrlLocale(BaseActivity.SECURE + URLRecords.FACEBOOK_URL);
        Map<String, Object> params = new HashMap<>();
        params.put("facebookId", userId);
        params.put("token", token);

        pDialog.show();
        aq.auth(ah).ajax(url, params, JSONObject.class, this, "facebookCb");
    }

    public void facebookCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("facebook cb", json);
        // The server replies with the member id that owns this Facebook account. Only when it
        // equals the current profile's id is the profile refreshed and the buttons hidden.
        // Otherwise the account is treated as belonging to another member and Facebook is logged
        // out. A null body means the request failed.
        if (json != null) {
            long fabId = json.optLong("memberId");
            AQUtility.debug("facebook id", fabId);
            if (fabId == ProfileManager.getDefault().getProfile().getPId()) {


                ProfileManager.getDefault().refresh(new ProfileManager.ProfileListner() {
                    @Override
                    public void profileCallback(Profile profile) {
                        pDialog.dismiss();
                        AQUtility.debug("Refreshed profile cb", profile);

                        if (profile != null) {
                            loginButton.setVisibility(View.GONE);
                            fakeLikeButton.setVisibility(View.GONE);
                            // Tells the like view that the login state changed now that a token
                            // exists.
                            likeView.loginStatusChanged();
                            AQUtility.debug("permisiions", AccessToken.getCurrentAccessToken().getPermissions());
                        }
                    }
                });
            } else {
                pDialog.dismiss();
                AlertUtil.showAlert(getActivity(), getString(R.string.title_notice), getString(R.string.prompt_facebook_is_used));
                LoginManager.getInstance().logOut();

            }
        } else {
            pDialog.dismiss();
            showError(status);
        }
    }

    public void showError(AjaxStatus status) {
        Toast.makeText(getActivity(), getErrorMessage(status), Toast.LENGTH_SHORT).show();
    }

    /**
     * Codes 401 and 404 and the library's network-error code get fixed texts; any other code keeps
     * the status error text. The result then goes through the inherited getErorrMessage.
     */
    protected String getErrorMessage(AjaxStatus status) {
        int code = status.getCode();
        String msg = status.getError();
        if (code == 401) {
            msg = "No Permission";
        }
        else if (code == 404) {
            msg = "Content Not Found";
        }
        else if (code == AjaxStatus.NETWORK_ERROR) {
            msg = "Network Failure";
        }
        msg = getErorrMessage(msg);
        return msg;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Login results are forwarded to the shared callback manager so the callback registered in
        // onViewCreated runs.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            AQUtility.debug("facebook connect", "fragment login");
            CallbackManager callbackManager = MainApplication.getFacebookCallbackManager();
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.Like.toRequestCode()) {
            AQUtility.debug("facebook connect", "fragment");

            // The like view gets the result first. The points request then depends only on the
            // object_is_liked flag in the platform result bundle.
            likeView.onActivityResult(requestCode, resultCode, data);

            // A missing extras bundle or result bundle throws here. The catch only logs, so no
            // points request is sent in that case.
            try {
                String key = "com.facebook.platform.protocol.RESULT_ARGS";
                Bundle resultBundle = data.getExtras().getBundle(key);
                Set<String> keys = resultBundle.keySet();
                for (String k : keys) {
                    AQUtility.debug("facebook data", "Key is " + k + " *** " + String.valueOf(resultBundle.get(k)));
                }
                AQUtility.debug("facebook data", resultBundle.getBoolean("object_is_liked"));

                // A false or absent flag (getBoolean defaults to false) sends nothing.
                if (resultBundle.getBoolean("object_is_liked"))
                    ajaxLike();
            } catch (Exception e) {
                AQUtility.debug("facebook change data");
            }
        }
    }

    /**
     * Posts brandId, type "like" and the brand's Facebook id to the activity URL; likeCb handles
     * the reply.
     */
    private void ajaxLike() {
        ProfileManager.getDefault().getProfile();
        String url = URLRecords.addUrlLocale(BaseActivity.SECURE + URLRecords.ACTIVITY_URL);
        Map<String, Object> params = new HashMap<>();
        params.put("brandId", brand.getId());
        params.put("type", "like");
        params.put("fbId", brand.getFbId());

        progressDialog = getProgressDialog(getString(R.string.loading));
        progressDialog.show();
        aq.auth(ah).ajax(url, params, JSONObject.class, this, "likeCb");

    }

    public void likeCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("like cb", json);

        // Success needs both a parsed body and HTTP 200.
        if (json != null && status.getCode() == 200) {
            JSONObject data = json.optJSONObject("data");
            // Defaults to 5, the number initData shows, when getInt throws a JSONException. For
            // example, data {"points": 10} yields 10, while data {} yields 5.
            int points = 5;
            try {
                points = data.getInt("points");
            }catch (JSONException e){
                AQUtility.debug(e);
            }
            // Copied into a final local so the anonymous listener can read it.
            final int finalPoints = points;

            ProfileManager.getDefault().refresh(new ProfileManager.ProfileListner() {
                @Override
                public void profileCallback(Profile profile) {
                    TrackerUtil.trackEvent(getString(R.string.event_category_button), getString(R.string.event_action_like), brand.getName());
                    progressDialog.dismiss();
                    // The popup and the activity callback run only after the profile refresh, so
                    // refreshFromLike sees the updated membership.
                    showCheckinPopup(finalPoints);

                    if (actRefresh != null)
                        actRefresh.refreshFromLike(profile.getMembership(brand.getId()).isLiked());
                }
            });

        } else {
            progressDialog.dismiss();
            error(status);
        }
    }

    /**
     * Closing the points popup, whether by tap or by the timer, also dismisses this dialog through
     * the dismiss listener.
     */
    private void showCheckinPopup(int points) {
        final Dialog dialog = AlertUtil.showPopupPoint(act, points);

        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismiss();
            }
        });
        dialog.show();

        // close the popup automatically after 3 seconds
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 3000);
    }
    /**
     * Whatever the status code, the alert body is the already-liked message formatted with the
     * brand name.
     */
    private void error(AjaxStatus status) {
        status.getError();
        int code = status.getCode();

        String title = getString(R.string.title_notice), body;

        if (code == 404) {
            body = String.format(getString(R.string.prompt_facebook_already_like), brand.getName());

        } else  {
            body = String.format(getString(R.string.prompt_facebook_already_like), brand.getName());

        }

        AlertUtil.showAlert(act, title, body);
    }

    @Override
    protected int getContainerView() {
        // Layout in which onViewCreated looks up the like view, login button, placeholder button,
        // point texts and close icon, and in which initData finds the logo view.
        return R.layout.fragment_brand_like;
    }
}
