/*
 * Shows a brand's feed posts in a list topped by a header row of image thumbnails. init reads the
 * brand and membership from the arguments, prepares the RecyclerView, then fires an asynchronous
 * Graph request for the brand's feed. Only the request's callback attaches an adapter: it wraps
 * FeedAdapter in a one-section adapter so a header row comes before the posts.
 * SpacesItemDecoration both spaces the rows and, for the first child, binds that header through
 * initViewData. The header's thumbnails, "more" label and link row open other activities through
 * handlers that AQuery calls by method name.
 */
package com.elvovia.sodacard.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.FbFeed;
import com.elvovia.data.Membership;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.GalleryActivity;
import com.elvovia.sodacard.activity.PhotoActivity;
import com.elvovia.sodacard.activity.WebviewActivity;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.ui.SimpleSectionedRecyclerViewAdapter;
import com.elvovia.util.StringUtil;
import com.androidquery.util.AQUtility;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class MomentFragment extends BaseFragment {

    /**
     * Argument keys written by newInstance and read back by init; MomentFragmentV2 uses the same
     * strings.
     */
    public static String BRAND_KEY = "brand.key";
    public static String MEMBERSHIP_KEY = "membership.key";
    private Brand brand;
    private Membership membership;
    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private SimpleSectionedRecyclerViewAdapter mSectionedAdapter;

    /**
     * Both values travel as Serializable arguments; membership may be null, in which case init
     * looks it up from the current profile.
     */
    public static MomentFragment newInstance(Brand brand, Membership membership) {
        MomentFragment f = new MomentFragment();
        Bundle b = new Bundle();
        b.putSerializable(BRAND_KEY, brand);
        b.putSerializable(MEMBERSHIP_KEY, membership);
        f.setArguments(b);
        return f;
    }
    @Override
    protected int getContainerView() {
        return R.layout.fragment_moment;
    }

    @Override
    protected void init() {
        this.brand = (Brand) getArguments().getSerializable(BRAND_KEY);
        this.membership = (Membership) getArguments().getSerializable(MEMBERSHIP_KEY);
        // Without a passed membership, the current profile's membership for this brand is used.
        // brand must be non-null here and in getFbFeeds, or a NullPointerException follows.
        if (membership == null) {
            membership = ProfileManager.getDefault().getProfile().getMembership(brand.getId());
        }
        // initView must run first, because the feed callback writes into the adapter and
        // RecyclerView that it sets up.
        initView();
        getFbFeeds();
    }

    private void initView(){
        recyclerView = (RecyclerView) aq.id(R.id.rv_merchant_moment).getView();
        // The adapter is created here but attached only in the feed callback, so the list stays
        // empty until a response arrives.
        adapter = new FeedAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(act));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.default_line_indicator_line_width)));

    }

    private void getFbFeeds(){
        // A brand without a feed id sends no request, so the progress view is never shown and the
        // list never gets an adapter.
        if(brand.getFbId() !=null ) {
            AQUtility.debug("facebook response", AccessToken.getCurrentAccessToken());
            aq.id(R.id.progress).visible();
        // GET on the brand's feed edge with the current access token. The callback runs when the
        // response arrives, which may be after the fragment has left its screen.
        GraphRequest gr = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/" + brand.getFbId() + "/feed",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    aq.id(R.id.progress).gone();
                    AQUtility.debug("fb response cb", response.getJSONObject());
                    // A null JSON body leaves the RecyclerView without an adapter, so nothing is
                    // listed. A fragment that has left its screen lists nothing either.
                    if (response.getJSONObject() != null && isAdded()) {
                        // The response's "data" array becomes the list of FbFeed items shown as
                        // rows.
                        List fbFeeds = Data.transform(FbFeed.class, response.getJSONObject().optJSONArray("data"));
                        adapter.setData(fbFeeds);
                        List<SimpleSectionedRecyclerViewAdapter.Section> sections = new ArrayList<>();
                        // One section starting at 0 puts a single header row before the first
                        // post, built from include_instagram_item with its title in tv_item_name.
                        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, getString(R.string.instagram_photo)));
                        // toArray fills this array, which is sized to hold the one section.
                        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
                        mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(act, R.layout.include_instagram_item, R.id.tv_item_name, adapter);
                        mSectionedAdapter.setSections(sections.toArray(dummy));
                        // Each response builds and attaches a new wrapper, replacing any earlier
                        // one.
                        recyclerView.setAdapter(mSectionedAdapter);
                    }
                }
            });
            gr.executeAsync();
        }
    }
    /**
     * Binds the header row: up to three thumbnails from getInstagrams, a count label and a link
     * row. Each half sits in its own try block, so a failure while binding the thumbnails is
     * logged and the link row is still bound.
     */
    private void initViewData(View root){


        try {
            TextView tvMorePics = (TextView) root.findViewById(R.id.tv_more_pics);
            ImageView ivMomentInstragram1 = (ImageView) root.findViewById(R.id.iv_moment_instragram_1);
            ImageView ivMomentInstragram2 = (ImageView) root.findViewById(R.id.iv_moment_instragram_2);
            ImageView ivMomentInstragram3 = (ImageView) root.findViewById(R.id.iv_moment_instragram_3);

            if(brand.getInstagrams() !=null){
                AQUtility.debug("instagrams", brand.getInstagrams().size());
                // The "more" label and up to three thumbnails are bound when there is any image.
                // With three or fewer, the label is hidden again below.
                if(brand.getInstagrams().size() >0) {
                    aq.id(tvMorePics).visible().clicked(this, "moreClicked");

                    // Only indices 0 to 2 match a case, so images past the third get no thumbnail
                    // here. Each thumbnail is tagged with its Image so imageClicked can read it
                    // back.
                    for (int i = 0; i < brand.getInstagrams().size(); i++) {
                        switch (i) {
                            case 0:
                                aq.id(ivMomentInstragram1).glide(brand.getInstagrams().get(i));
                                aq.id(ivMomentInstragram1).tag(brand.getInstagrams().get(i)).clicked(this, "imageClicked");
                                break;
                            case 1:
                                aq.id(ivMomentInstragram2).glide(brand.getInstagrams().get(i)).tag(brand.getInstagrams().get(i)).clicked(this, "imageClicked");
                                aq.id(ivMomentInstragram2).tag(brand.getInstagrams().get(i)).clicked(this, "imageClicked");
                                break;
                            case 2:
                                aq.id(ivMomentInstragram3).glide(brand.getInstagrams().get(i)).tag(brand.getInstagrams().get(i)).clicked(this, "imageClicked");
                                aq.id(ivMomentInstragram3).tag(brand.getInstagrams().get(i)).clicked(this, "imageClicked");
                                break;
                        }
                        if (i == 3) break;
                    }
                    String text="";
                    // more counts the images beyond the three thumbnails, and the label caps it at
                    // "+20": 5 images give "+2", 30 give "+20", and 1 to 3 images hide the label
                    // with empty text.
                    int more= brand.getInstagrams().size() - 3;
                    if (more > 20){
                        text="+20";
                    }else if(more >0 ) {
                        text = "+" + more;
                    }else{
                        aq.id(tvMorePics).gone();
                    }
                    aq.id(tvMorePics).text(text);
                }
            }
        }catch(Exception e){
            AQUtility.debug(e);
        }
        try {
            LinearLayout llItemLink = (LinearLayout) root.findViewById(R.id.ll_item_link);
            // The link row carries its target URL as its tag, which linkClicked reads.
            aq.id(llItemLink).tag("http://orientaldaily.on.cc/cnt/lifestyle/20140803/00296_002.html").clicked(this, "linkClicked");
        }catch(Exception e){
            AQUtility.debug(e);
        }
    }

    /**
     * AQuery calls this by name from the clicked bindings, so its name and (View) signature must
     * stay as they are; the tag is the Image set in initViewData.
     */
    public void imageClicked(View v){
        AQUtility.debug("image  Clicked");
        Image image = (Image)v.getTag();
        Intent it = new Intent(act, PhotoActivity.class);
        it.putExtra("image", image);
        startActivity(it);

    }
    /**
     * Opens the full gallery and passes the whole brand rather than only its images.
     */
    public void moreClicked(View v){
        AQUtility.debug("more  Clicked");
        Intent it = new Intent(act, GalleryActivity.class);
        it.putExtra("brand", brand);
        startActivity(it);

    }
    /**
     * Reads the URL from the row's tag and opens it in WebviewActivity.
     */
    public void linkClicked(View v){
        String link = ((String)v.getTag());
        Intent it = new Intent(act, WebviewActivity.class);
        it.putExtra(WebviewActivity.URL_KEY, link);
        startActivity(it);

    }

    /**
     * Binds one row per feed post; every row shows the brand's logo and name, and row clicks go to
     * feedClicked on the fragment.
     */
    private class FeedAdapter extends DataRecyclerViewAdapter<FbFeed> {

        @Override
        protected void initView(View layout) {
            AQUtility.debug("init feed");
            aq2.recycle(layout).clicked(MomentFragment.this, "feedClicked");
        }

        @Override
        protected void drawView(View layout, final int position) {
            FbFeed fbFeed = get(position);
            aq2.recycle(layout).tag(fbFeed);
            String storyHead = "";
            String timeAgo = "";
            String contentBody = "";

            Image page_logo = brand.getImage("logo");
            aq2.id(R.id.iv_page_logo).glide(page_logo);
            // The heading is the brand name plus the post's story when present: a brand named Cafe
            // with story "shared a photo" shows "Cafe shared a photo".
            storyHead = brand.getName();
            if (fbFeed.getStory() != null){
                storyHead += " " + fbFeed.getStory();
            }

            // Without a created time, the date line is left empty.
            if (fbFeed.getCreated_time() != null){
                timeAgo =  StringUtil.fbDateConvert(fbFeed.getCreated_time());
            }
            // The message view is shown or hidden on each bind because recycled rows keep the
            // visibility of the post they last showed.
            if (fbFeed.getMessage() != null){
                contentBody =  fbFeed.getMessage();
                aq2.id(R.id.tv_page_msg).visible();
            }else{
                aq2.id(R.id.tv_page_msg).gone();

            }
            aq2.id(R.id.tv_page_head).text(storyHead);
            aq2.id(R.id.tv_page_date).text(timeAgo);
            aq2.id(R.id.tv_page_msg).text(contentBody);
        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_fb_feed;
        }

    }

    /**
     * Gives every row space on its left, right and bottom, and hooks the header binding into
     * layout.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;
        public SpacesItemDecoration(int space) {
            this.space = space;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            // The child at position 0, the header row when the section sits at 0, gets no side or
            // top inset and is bound by initViewData each time its offsets are measured.
            if (parent.getChildPosition(view) == 0)
            {
                outRect.top = 0;
                outRect.left = 0;
                outRect.right = 0;
                initViewData(view);
            }

        }

    }


}
