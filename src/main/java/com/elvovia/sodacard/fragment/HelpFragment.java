/*
 * Help screen that sets the toolbar title through the hosting activity and offers two contact
 * actions, each logged with TrackerUtil first. The email action opens a compose chooser to the
 * support address, and the WhatsApp action shares text only when that package is installed.
 * onAttach must run before init, because init uses the listener it stores.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.elvovia.util.TrackerUtil;
import com.soda.mobile.android.R;

public class HelpFragment extends BaseFragment {
    private ToolbarChangeListener toolbarCalllBack;
    @Override
    protected int getContainerView() {
        return R.layout.fragment_help;
    }

    /**
     * Fails at attach when the activity doesn't implement ToolbarChangeListener, with a message
     * naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            toolbarCalllBack = (ToolbarChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ToolbarChangeListener");
        }
    }

    @Override
    protected void init() {
        toolbarCalllBack.changeTitle(getResources().getString(R.string.title_help));
        setPageName(getString(R.string.page_name_help));

        aq.id(R.id.tv_help_sodacard_email).clicked(this,"callEmailClicked");
        aq.id(R.id.tv_help_whatsapp).clicked(this,"whatsappClicked");

    }



    public void callEmailClicked(View v) {
        String callTo = getResources().getString(R.string.help_email_sodacard);
        TrackerUtil.trackEvent(getString(R.string.event_category_help),getString(R.string.event_action_email),"");
        String message = getResources().getString(R.string.help_email_body_msg);
        String subject = getResources().getString(R.string.help_email_body_subject);
        // A mailto URI with ACTION_SENDTO limits the chooser to email apps; subject and body come
        // from string resources.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", callTo, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, "Send email..."));

    }

    public void whatsappClicked(View v) {
        TrackerUtil.trackEvent(getString(R.string.event_category_help),getString(R.string.event_action_call),"");

        PackageManager pm=getActivity().getPackageManager();
        try {


            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.whatsapp");

            waIntent.putExtra(Intent.EXTRA_TEXT, "YOUR TEXT HERE");
            startActivity(Intent.createChooser(waIntent, "Share with"));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(getActivity(), "WhatsApp not Installed", Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
