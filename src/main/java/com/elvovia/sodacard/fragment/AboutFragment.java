/*
 * Shows a list of about-menu entries in a RecyclerView and turns a tap on an entry into an action,
 * either starting an activity or showing a dialog. init sets the toolbar title through the host
 * activity, binds the adapter and fills it with the rows built by getMenuData. The adapter tags
 * each row view with its Menu and routes the row's click to itemClicked by method name, so
 * itemClicked reads that tag back and switches on its MenuData value. onAttach must have stored
 * the host as a ToolbarChangeListener before init can set the title.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.HowToUseActivity;
import com.elvovia.sodacard.activity.InboxActivity;
import com.elvovia.sodacard.activity.WebviewActivity;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.SodaWebClient;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AboutFragment extends BaseFragment {

    private List<String> aboutList;
    private RecyclerView recyclerView;
    /**
     * Holds the host activity, cast in onAttach; init calls it to change the toolbar title.
     */
    private ToolbarChangeListener toolbarCalllBack;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast on attach when the host lacks the interface, rethrowing with the host's name
        // in the message so the cause is visible before init needs the listener.
        try {
            toolbarCalllBack = (ToolbarChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ToolbarChangeListener");
        }
    }

    @Override
    protected void init() {

        toolbarCalllBack.changeTitle(getResources().getString(R.string.title_about_soda));

        setPageName(getString(R.string.page_name_about));

        // Arrays.asList gives a fixed-size list backed by the resource array; here it is only
        // logged.
        aboutList = Arrays.asList(getResources().getStringArray(R.array.about_item_list));

        AQUtility.debug("abooutlist", aboutList);

        // getView() must already return the inflated layout from getContainerView, or this lookup
        // fails with a NullPointerException.
        recyclerView = (RecyclerView)getView().findViewById(R.id.rv_about);

        AboutRecyclerViewAdapter adapter = new AboutRecyclerViewAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);

        // The adapter is attached first and then given data, so the four rows appear in the order
        // getMenuData adds them.
        adapter.setData(getMenuData());
    }

    /**
     * Called by name through the AQuery click binding in the adapter's initView, so renaming it or
     * changing its single View parameter breaks row clicks without a compile error.
     */
    public void itemClicked(View view){
        // The tag is the Menu that drawView stored on this row, so the action always matches the
        // row's current position even after views are recycled.
        final Menu m = (Menu)view.getTag();

        AQUtility.debug("item clicked, menu name "+m.getMenuName() );

        switch (m.getMenuData()){
            case HOW_TO_USE:
                openHowToUse();
                break;
            case CONTACT_US:
                openContactUs();
                break;
            case TERMS_OF_SERVICE:
                openTerms();
                break;
            case BLOG:
                openBlog();
                break;
            case RATE:
                rate();
                break;
            case FEEDBACK:
                feedBack();
                break;
            case INBOX:
                inbox();
                break;
        }
    }

    private void feedBack(){

    }

    private void rate(){

    }

    private void openSodaCardWebsite(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.google.com"));
        startActivity(intent);
    }

    private void openHowToUse(){
        Intent intent = new Intent(getActivity(), HowToUseActivity.class);
        startActivity(intent);
    }

    private void openContactUs(){

        // The contact layout is inflated with no parent because the dialog builder hosts it as the
        // dialog's custom view.
        LinearLayout aviewDialog = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_contact_us, null);

        AlertDialog.Builder avBuilder = new AlertDialog.Builder(getActivity());
        avBuilder.setTitle(getResources().getString(R.string.about_contact_us));

        avBuilder.setView(aviewDialog);
        avBuilder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        avBuilder.show();

    }

    private void openTerms(){
        // The page is shown in a WebView built in code and placed inside a dialog, so the terms
        // open without leaving this screen; the URL comes from StartupManager.
        WebView wv = new WebView(getActivity());
        wv.loadUrl(StartupManager.getDefault().getTermsUrl());
        wv.setWebViewClient(new SodaWebClient(act));
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(getActivity());
        myAlertDialog.setTitle(getResources().getString(R.string.privacy_policy_title));
        myAlertDialog.setView(wv);
        myAlertDialog.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        myAlertDialog.show();
    }

    private void openBlog(){
        Intent intent = new Intent(act, WebviewActivity.class);
        intent.putExtra(WebviewActivity.URL_KEY, "http://bit.ly/1ScuMT3");
        intent.putExtra(WebviewActivity.TITLE, getString(R.string.title_blog));
        startActivity(intent);
    }

    private void inbox(){
        Intent intent = new Intent(act, InboxActivity.class);
        startActivity(intent);
    }

    /**
     * Row order here is display order; each Menu pairs the action value that itemClicked switches
     * on with its visible label.
     */
    private List<Menu> getMenuData(){
        List<Menu> menus = new ArrayList<>();
        menus.add(new Menu(MenuData.HOW_TO_USE, getString(R.string.about_menu_how_to)));
        menus.add(new Menu(MenuData.CONTACT_US, getString(R.string.about_contact_us)));
        menus.add(new Menu(MenuData.TERMS_OF_SERVICE, getString(R.string.about_menu_tos)));
        menus.add(new Menu(MenuData.BLOG, getString(R.string.title_blog)));
        return menus;
    }
    /**
     * Inner, non-static row model pairing a MenuData action with its label; instances are stored
     * as view tags and read back on click.
     */
    public class Menu{
        private MenuData menuData;
        private String menuName;

        public Menu(MenuData menuData, String menuName) {
            this.menuData = menuData;
            this.menuName = menuName;
        }

        public MenuData getMenuData() {
            return menuData;
        }

        public void setMenuData(MenuData menuData) {
            this.menuData = menuData;
        }

        public String getMenuName() {
            return menuName;
        }

        public void setMenuName(String menuName) {
            this.menuName = menuName;
        }
    }

    public enum MenuData{
        HOW_TO_USE, CONTACT_US, TERMS_OF_SERVICE, BLOG, RATE, FEEDBACK, INBOX
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_about;
    }

    /**
     * Click wiring is set once per row view in initView, while drawView sets that view's tag and
     * label for each position, so one handler serves every row.
     */
    private class AboutRecyclerViewAdapter extends DataRecyclerViewAdapter<Menu> {

        @Override
        protected void initView(View view) {
            aq2.recycle(view).clicked(AboutFragment.this, "itemClicked");
        }

        @Override
        protected void drawView(View view, int position) {

            Menu menu = get(position);
            aq2.recycle(view).tag(menu);
            aq2.id(R.id.tv_about_menu_name).text(menu.getMenuName());
        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_about;
        }
    }
}
