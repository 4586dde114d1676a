/*
 * Lets the user share a brand referral by email, WhatsApp or Facebook, and shows the check-in
 * points they can earn. Each share button records the chosen channel in shareCode. The first tap
 * fetches a referral link from the server, and referCb stores the link and opens that channel;
 * later taps reuse the stored link without a request. The Facebook share dialog is created in
 * onViewCreated with callbacks that only log the result.
 */
package com.elvovia.sodacard.dialog;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovia.base.BaseActivity;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.sodacard.BaseDialogFragment;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.StringUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialog extends BaseDialogFragment {
	
	private TextView txtPoint;
	private TextView txtPointLabel;
	
	private Brand brand;
	private Membership membership;
	private com.facebook.share.widget.ShareDialog fbShareDialog;
	
	/**
	 * Tells referCb which channel to open once the link arrives; each button sets it before any
	 * request is made.
	 */
	private int shareCode = 0;// 0 email 1 whatsapp 2 facebook
	/**
	 * Stays empty until referCb stores a link, and an empty value is what makes a button fetch
	 * one.
	 */
	private String referralLink = "";
	
	/**
	 * Brand and membership travel in the arguments and are read back in onCreate. onViewCreated
	 * reads the brand's points, so a brand is required.
	 */
	public static ShareDialog newInstance (Brand b, Membership m) {
		ShareDialog icf = new ShareDialog();
		Bundle a = new Bundle();
		
		a.putSerializable("brand", b);
		a.putSerializable("membership", m);
		
		icf.setArguments(a);
		return icf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		brand = (Brand) getArguments().getSerializable("brand");
		membership = (Membership) getArguments().getSerializable("membership");
			
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
	}
		
	@Override
	protected int getContainerView() {
		return R.layout.fragment_brand_share;
	}


	@Override
	public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		TextView tvDesc = (TextView) root.findViewById(R.id.tv_brand_share_desc);
		// Example: with 5 check-in points, the pluralized point_unit text and the number 5 are
		// both formatted into the description.
		String point = StringUtil.changeTextToPlural(brand.getCheckinPoints(), getString(R.string.point_unit));
		String text = String.format(getString(R.string.earn_more_desc3_v2), brand.getCheckinPoints(), point);
		tvDesc.setText(text);

		txtPoint = (TextView) root.findViewById(R.id.tv_brand_share_point_num);
		txtPointLabel = (TextView) root.findViewById(R.id.tv_brand_share_point_text);

        ImageView ivClose = (ImageView) root.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // Created from this fragment and registered with the app-wide callback manager, which the
        // callbacks below report through.
        fbShareDialog = new com.facebook.share.widget.ShareDialog(this);
        fbShareDialog.registerCallback(MainApplication.getFacebookCallbackManager(), new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                AQUtility.debug("share success", result);
            }

            @Override
            public void onCancel() {
                AQUtility.debug("share cancel");
            }

            @Override
            public void onError(FacebookException e) {
                AQUtility.debug("share error", e.toString());
            }
        });

        // Runs after the point views are looked up, because initData writes to them.
        initData();
	}
	
	private void initData() {
		// Shown as "+" followed by the point count, next to the pluralized unit.
		String point = StringUtil.changeTextToPlural(brand.getCheckinPoints(), getString(R.string.point_unit));
        // earn the brand's check-in points
        txtPoint.setText("+" + brand.getCheckinPoints());
		txtPointLabel.setText(point);

        Image logo = brand.getImage("logo");
        aq.id(R.id.iv_brand_share_logo).glide(logo);
        aq.id(R.id.b_brand_share_email).clicked(this, "emailClicked");
        aq.id(R.id.b_brand_share_whatsapp).clicked(this, "whatsappClicked");
        aq.id(R.id.b_brand_share_facebook).clicked(this, "facebookClicked");
	}
	
	@SuppressWarnings("unused")
	public void emailClicked(View v) {
		AQUtility.debug("email clicked");
        shareCode = 0;
		// The link is fetched only once. While it is still empty, each tap starts a request, and
		// the reply opens the channel chosen by the latest tap.
		if (referralLink.isEmpty()) {
            ajaxRefer();
        } else {
            handleEmail(referralLink);
        }
    }
	
	@SuppressWarnings("unused")
	public void whatsappClicked(View v) {
		AQUtility.debug("whatsapp clicked");
        shareCode = 1;
        if (referralLink.isEmpty()) {
            ajaxRefer();
        } else {
            handleWhatsapp(referralLink);
        }
	}
	
	@SuppressWarnings("unused")
	public void facebookClicked(View v) {
		AQUtility.debug("facebook clicked");
        shareCode = 2;
        if (referralLink.isEmpty()) {
            ajaxRefer();
        } else {
            handleFacebook(referralLink);
        }
    }

    /**
     * Posts a refer activity for this brand while a loading progress dialog is shown; the reply
     * goes to referCb, which is named as a string.
     */
    private void ajaxRefer() {
        String url = BaseActivity.SECURE + URLRecords.ACTIVITY_URL;
        Map<String, Object> params = new HashMap<>();
        params.put("brandId", brand.getId());
        params.put("type", "refer");
        params.put("debug", true);
        AQUtility.debug("refer url", url);
        aq.auth(ah).progress(getProgressDialog(getString(R.string.loading))).ajax(url, params, JSONObject.class, this, "referCb");
    }

    @SuppressWarnings("unused")
    public void referCb(String url, JSONObject jo, AjaxStatus status) {
        AQUtility.debug("referal cb", url);
        // Only a reply with a body and HTTP 200 is used. Any other reply leaves referralLink empty
        // and opens nothing, so the next tap requests again. A missing link key throws
        // JSONException, which is only logged.
        if (jo != null && status.getCode() == 200) {
            JSONObject data = jo.optJSONObject("data");
            try {
                String link = data.getString("link");
                referralLink = link;
                // Example: after a WhatsApp tap, shareCode is 1, so the fetched link goes to
                // handleWhatsapp.
                switch (shareCode) {
                    case 0:
                        handleEmail(link);
                        break;
                    case 1:
                        handleWhatsapp(link);
                        break;
                    case 2:
                        handleFacebook(link);
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleEmail(String link) {
        String emailAddr = getResources().getString(R.string.help_email_sodacard);
        String emailBody = getResources().getString(R.string.sharecoupon_email_body);
        String emailSubject = getResources().getString(R.string.sharecoupon_email_subject);
        // The link is appended to the body after a space. The mailto URI has no recipient, so the
        // user picks one in the mail app chosen from the chooser.
        emailBody += " " + link;
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_title)));
    }

    private void handleWhatsapp(String link) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String whatsapp = act.getString(R.string.share_coupon_by_whatsapp_body);
            // Looks up the WhatsApp package only to check that it is installed.
            // NameNotFoundException jumps to the toast before anything is started, and only the
            // link is sent as the text.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);

            intent.setPackage("com.whatsapp");
            intent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(intent, getString(R.string.share_title)));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(getActivity(), R.string.prompt_whatsapp_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleFacebook(String link) {
        Image logo = brand.getImage("landscape");
        // Shares only when the SDK reports that link content can be shown; otherwise the tap does
        // nothing. The brand's landscape image is used as the preview image.
        if (com.facebook.share.widget.ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent fbContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .setImageUrl(logo.getUri())
                    .setContentTitle(brand.getName())
                    .setContentDescription(brand.getDesc())
                    .build();
            fbShareDialog.show(fbContent);
        }
    }
}
