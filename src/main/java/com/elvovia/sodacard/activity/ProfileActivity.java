/*
 * Runs the edit-profile screen: it reads the current profile from ProfileManager and the region
 * list from StartupManager, fills the personal and region forms, and lets the user change names
 * and phone inline and birthday, gender, language and three regions through dialogs. A shared
 * TextWatcher reveals the update button and sets editStarted on any text change. updateUser posts
 * every field to the profile-edit URL, then refreshes the profile and stores the language
 * preference. When the profile has no Facebook id, a login button links a Facebook account through
 * a server call. Each resume after a pause rebuilds the whole screen through init().
 */
package com.elvovia.sodacard.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovia.data.Profile;
import com.elvovia.data.Region;
import com.elvovia.manager.ProfileManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.DateUtil;
import com.elvovia.util.PrefUtility;
import com.elvovia.util.StringUtil;
import com.androidquery.callback.AjaxCallback;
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
import com.google.gson.Gson;
import com.soda.mobile.android.R;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Members such as aq, ah, SECURE, getProgressDialog, showToast and closeKeyboard are not declared
 * here, so they come from BaseActivity.
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Shown only while the profile has no Facebook id; hidden again once linking succeeds.
     */
    private LoginButton loginButton;
    /**
     * Progress dialog for the Facebook link request; each branch of facebookCb dismisses it, the
     * success branch only after the profile refresh returns.
     */
    private ProgressDialog pDialog;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    /** CardViews */
    private CardView card1, card2, card3;
    /** Edit Linear Layouts */
    private LinearLayout edit1, edit2, edit3;
    /** Edit Text indicators */
    private TextView lblEdit1, lblEdit2, lblEdit3;

    /** Form linear layouts */
    private LinearLayout form1, form2;
    /** List of layouts */
    private FlowLayout flowLayout;
    /** Text Views */
    private TextView txtEmail, txtBirthday, txtGender ;
    /** EditTExts */
    private EditText txtFirstName, txtLastName, txtPhone, txtHoliday;
    private TextView txtFavorites, txtHome, txtOffice,txtLanguage;
    private TextView lblHoliday, lblFavorites, lblHome, lblOffice;
    /** Diplays currently set text on click */
    private String strSave, strEdit;

    /**
     * Snapshot taken from ProfileManager in init(), replaced by the refreshed profile after a
     * Facebook link.
     */
    private Profile profile;
    /**
     * Opens at the stored birthdate, or at today when there is none.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Holds the date last picked in the dialog; updateBirthday formats it into txtBirthday.
     */
    private Calendar calendarNow;
    /**
     * Holds the server language value (the profile_language_english or profile_language_chinese
     * resource), not the label shown in txtLanguage.
     */
    private String language;
    /** List of regions */
    private List<Region> regionList = new ArrayList<Region>();
    /**
     * Always three slots after initForm2: index 0 favorites, 1 home, 2 office. An unmatched slot
     * holds an empty Region whose name and admin1 are null. updateUser reads the admin1 codes from
     * here.
     */
    private List<Region> regionListTemp = new ArrayList<Region>();
    /**
     * The language at the time init ran; after a successful update it is compared with language to
     * decide whether to show the language-change notice.
     */
    private String tempLanguage;
    /**
     * Set by textWatcher, cleared after a successful update; together with a visible update button
     * it makes onBackPressed ask before leaving.
     */
    private boolean editStarted =false;
    /**
     * Set after any successful update so that onDestroy sets RESULT_OK again.
     */
    private boolean isUpdated=false;
    /**
     * Lets onResume rebuild the screen only when coming back from a pause, not on the first
     * resume.
     */
    private boolean wasPause=false;


    /**
     * The toolbar must become the support action bar before init() calls getSupportActionBar().
     */
    @Override
    protected void init(Bundle savedInstanceState){
        setPageName(getString(R.string.page_name_edit_profile));
        Toolbar toolbar =(Toolbar)aq.id(R.id.tb_profile).getView();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.back));
        init();
    }

    /**
     * Initialize the necessary objects
     */
    private void init() {
        // The profile must be loaded first, because initViews, initDatePicker and initFb all read
        // it.
        profile = ProfileManager.getDefault().getProfile();
        regionList = StartupManager.getDefault().getRegionList();
        loginButton = (LoginButton) findViewById(R.id.b_facebook);
        language=profile.getLanguage();
        // With no saved language, the device's display language chooses the value. If it matches
        // profile_lang_english_word, ignoring case, English is used; any other device language
        // gives Chinese.
        if(language==null){
            String deviceLang= Locale.getDefault().getDisplayLanguage();
            if(getString(R.string.profile_lang_english_word).equalsIgnoreCase(deviceLang))
                language=getResources().getString(R.string.profile_language_english);
            else
                language=getResources().getString(R.string.profile_language_chinese);
        }
        // Records the starting language so that a later change can be detected after saving.
        tempLanguage=language;
        AQUtility.debug("language is ",tempLanguage);
        AQUtility.debug(new Gson().toJson(profile));


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.cbt_profile);
        strSave = getResources().getString(R.string.save);
        strEdit = getResources().getString(R.string.edit);
        // The order matters: the forms use language, the date picker reads the birthdate, and
        // initFb reads the Facebook id.
        initViews();
        initDatePicker();

        initFb();

        // Created last because only the Facebook flow uses it.
        pDialog = getProgressDialog(getString(R.string.loading));
    }

    private void initFb() {
        // Enlarges the Facebook icon by 1.45. For example, a 40x40 intrinsic icon gets 58x58
        // bounds, since the float is truncated by the int cast. setCompoundDrawables draws with
        // the bounds as set, so setBounds must come first.
        final Drawable d = getResources().getDrawable(R.drawable.com_facebook_button_icon);

        float scale = 1.45f;
        float newWidth = d.getIntrinsicWidth() * scale;
        float newHeight = d.getIntrinsicHeight() * scale;

        d.setBounds(0, 0, (int) newWidth, (int) newHeight);

        loginButton.setCompoundDrawables(d, null, null, null);
        loginButton.setCompoundDrawablePadding(
                getResources().getDimensionPixelSize(
                        R.dimen.fb_margin_override_textpadding));
        loginButton.setPadding(
                getResources().getDimensionPixelSize(
                        R.dimen.fb_margin_override_lr),
                getResources().getDimensionPixelSize(
                        R.dimen.fb_margin_override_top),
                0,
                getResources().getDimensionPixelSize(
                        R.dimen.fb_margin_override_bottom));
        loginButton.setReadPermissions("public_profile", "user_birthday", "email", "user_friends");

        // The login callback is registered only for profiles without a Facebook id. The callback
        // manager is the shared one from MainApplication; onActivityResult forwards login results
        // to it.
        if(profile.getFacebookId()==null){
            loginButton.setVisibility(View.VISIBLE);
            CallbackManager callbackManager = MainApplication.getFacebookCallbackManager();
            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AQUtility.debug("on success", loginResult)  ;
                    ajaxFacebookLogin(loginResult)  ;
                }

                @Override
                public void onCancel() {
                    AQUtility.debug("onCancel");
                }

                @Override
                public void onError(FacebookException e) {
                    AQUtility.debug("onError", e);
                    // Every Facebook SDK error shows the no-connection notice, whatever caused it.
                    AlertUtil.showAlert(ProfileActivity.this, getString(R.string.title_notice), getString(R.string.prompt_no_internet_connection));
                }
            });

        }else{
            loginButton.setVisibility(View.GONE);

        }
    }

    /**
     * Sends the Facebook user id and access token to the server's Facebook URL, with the locale
     * added. The reply goes to facebookCb.
     */
    private void ajaxFacebookLogin(final LoginResult loginResult) {
        // Pass the Facebook credentials to the server
        AccessToken accessToken = loginResult.getAccessToken();
        String fb_userid = accessToken.getUserId();
        String fb_token = accessToken.getToken();
        AQUtility.debug("Facebook creadentials", fb_userid+":"+accessToken.getExpires());

        String url = URLRecords.addUrlLocale(SECURE + URLRecords.FACEBOOK_URL);

        Map<String, String> params = new HashMap<String, String>();
        params.put("facebookId", fb_userid);
        params.put("token", fb_token);

        pDialog.show();
        // AQuery finds the callback by method name on this activity, so facebookCb must stay
        // public and keep this exact signature.
        aq.auth(ah).ajax(url, params, JSONObject.class, ProfileActivity.this, "facebookCb");

    }

    /**
     * Links succeed only when the server's memberId equals the current profile's id; optLong gives
     * 0 when the key is absent. On a match the profile is refreshed and the forms are rebuilt. On
     * a mismatch the account belongs to another member, so the user is alerted and logged out of
     * the Facebook SDK, which lets the button be used again. A null reply shows the AjaxStatus
     * error.
     */
    public void facebookCb(String url, JSONObject object, AjaxStatus status) {
        AQUtility.debug("facebook cb", object);
        if(object != null){
            long fb_id = object.optLong("memberId");
            AQUtility.debug("facebook id", fb_id);
            if(fb_id==profile.getPId()){
                ProfileManager.getDefault().refresh(new ProfileManager.ProfileListner() {

                    @Override
                    public void profileCallback(Profile profile) {
                        pDialog.dismiss();
                        AQUtility.debug("Refreshed profile cb", profile);
                        if (profile != null){
                            ProfileActivity.this.profile = profile;
                            // Refilling the fields fires textWatcher and makes the update button
                            // visible, so the button is hidden again two lines below.
                            initForm1();
                            initForm2();
                            initForm3();
                            loginButton.setVisibility(View.GONE);
                            aq.id(R.id.tv_profile_update_user).gone();
                        }

                    }
                });
            } else{
                pDialog.dismiss();
                AlertUtil.showAlert(this, getString(R.string.title_notice), getString(R.string.prompt_facebook_is_used));
                LoginManager.getInstance().logOut();
            }

        }else{
            pDialog.dismiss();
            showToast(status.getError());
        }
    }


    /**
     * Bound by name in initViews to the update button; the request is sent only when fieldChecker
     * passes.
     */
    public void saveClicked(View view){
        if(fieldChecker()){
            updateUser();
        }
    }
    /**
     * The dialog's listener copies the picked year, month and day into calendarNow and shows the
     * result in txtBirthday. The positive button is reset to the ok_button label, with the dialog
     * itself as its listener, so pressing it still runs the dialog's own date handling.
     */
    private void initDatePicker(){

        calendarNow = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(android.widget.DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                calendarNow.set(Calendar.YEAR,selectedYear);
                // Month is zero-based in both DatePicker and Calendar; March arrives as 2 and is
                // stored as 2.
                calendarNow.set(Calendar.MONTH,selectedMonth);
                calendarNow.set(Calendar.DAY_OF_MONTH,selectedDay);
                updateBirthday();
            }
        };
        Calendar cCheck = Calendar.getInstance();
        // If reading the birthdate throws, cCheck stays at today and the dialog opens there.
        try{
            if(profile.getBirthdate()!=null){
                cCheck.setTime(profile.getBirthdate());
            }
        }catch (Exception ex){
            AQUtility.debug(ex);
        }
        datePickerDialog = new DatePickerDialog(this,datePickerListener,
                cCheck.get(Calendar.YEAR), cCheck.get(Calendar.MONTH),
                cCheck.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button), datePickerDialog);
    }

    /**
     * Binds the cards, edit rows and edit labels, fills all forms, and wires the update and logout
     * buttons by method name.
     */
    private void initViews() {
        card1 = (CardView) aq.id(R.id.cv_profile1).getView();
        card2 = (CardView) aq.id(R.id.cv_profile2).getView();
        card3 = (CardView) aq.id(R.id.cv_profile3).getView();
        // Stops CardView from adding inner padding to keep content clear of its rounded corners.
        card1.setPreventCornerOverlap(false);
        card2.setPreventCornerOverlap(false);
        card3.setPreventCornerOverlap(false);
        edit1 = (LinearLayout) findViewById(R.id.ll_profile_edit1);
        edit2 = (LinearLayout) findViewById(R.id.ll_profile_edit2);
        edit3 = (LinearLayout) findViewById(R.id.ll_profile_edit3);
        lblEdit1 = (TextView) findViewById(R.id.tv_profile_edit1);
        lblEdit2 = (TextView) findViewById(R.id.tv_profile_edit2);
        lblEdit3 = (TextView) findViewById(R.id.tv_profile_edit3);
        flowLayout =(FlowLayout) findViewById(R.id.fl_profile_professions_list);


        initForm1();
        initForm2();
        initForm3();

        aq.id(R.id.tv_profile_update_user).clicked(this, "saveClicked");
        aq.id(R.id.tv_profile_logout).clicked(this, "logout");
        // Filling the forms above already fired textWatcher, which showed this button, so it is
        // hidden until a real edit.
        aq.id(R.id.tv_profile_update_user).gone();


    }

    /**
     * Finds the personal fields inside the included form layout. The shared textWatcher is
     * attached before any setText, so filling the fields fires it too.
     */
    public void initForm1(){
        form1 = (LinearLayout) findViewById(R.id.inc_profile_form_1);
        txtLastName = (EditText) form1.findViewById(R.id.et_profile_lname);
        txtFirstName = (EditText) form1.findViewById(R.id.et_profile_fname);
        txtPhone = (EditText) form1.findViewById(R.id.et_profile_phone);
        txtEmail = (TextView) form1.findViewById(R.id.tv_profile_email);
        txtBirthday = (TextView) form1.findViewById(R.id.tv_profile_bday);
        txtGender = (TextView) form1.findViewById(R.id.tv_profile_gender);
        txtLanguage = (TextView) form1.findViewById(R.id.tv_profile_language);
        txtLastName.addTextChangedListener(textWatcher);
        txtFirstName.addTextChangedListener(textWatcher);

        txtPhone.addTextChangedListener(textWatcher);
        txtEmail.addTextChangedListener(textWatcher);
        txtBirthday.addTextChangedListener(textWatcher);
        txtGender.addTextChangedListener(textWatcher);
        txtLanguage.addTextChangedListener(textWatcher);
        txtFirstName.requestFocus();
        txtLastName.clearFocus();
        txtPhone.clearFocus();
        txtEmail.clearFocus();
        txtBirthday.clearFocus();
        txtGender.clearFocus();
        txtLanguage.clearFocus();
        // With a null profile the fields keep their layout text and the dialog listeners are not
        // attached.
        if (profile != null) {
            txtLastName.setText(profile.getLastName());
            txtFirstName.setText(profile.getFirstName());
            txtPhone.setText(profile.getPhone());
            txtEmail.setText(profile.getEmail());
            try{
                // Maps the stored gender code: "M" in any case shows the male string, any other
                // non-null value shows female, and null clears the field.
                if(profile.getGender()!=null){
                    if(profile.getGender().equalsIgnoreCase("M"))
                        txtGender.setText(getResources().getString(R.string.male));
                    else
                        txtGender.setText(getResources().getString(R.string.female));
                }else{
                    txtGender.setText("");
                }
                // If formatting the birthdate throws, the exception is swallowed and the field
                // keeps its previous text.
                txtBirthday.setText(StringUtil.dateToMonthDayYear(profile.getBirthdate()));
            }catch (Exception e){

            }

            // A null or empty language falls back to the English server value.
            if(language==null)
                language=getResources().getString(R.string.profile_language_english);
            else if(language.isEmpty())
                language=getResources().getString(R.string.profile_language_english);
            // Shows entry 0 of laguage_list when language contains the English server value,
            // otherwise entry 1. For example, a profile saved with the English value displays item
            // 0.
            txtLanguage.setText(language.contains(getResources().getString(R.string.profile_language_english))?getResources().getStringArray(R.array.laguage_list)[0]:getResources().getStringArray(R.array.laguage_list)[1]);
            // The dialog listeners are attached here as well, so birthday, gender and language can
            // be changed through dialogs before Edit is pressed.
            txtBirthday.setClickable(true);
            txtBirthday.setOnClickListener(bdayClickListener);
            txtGender.setOnClickListener(genderClickListener);
            txtLanguage.setOnClickListener(languageClickListener);

        }
    }

    /**
     * Rebuilds the three region slots from the profile's region codes. Each code's position in the
     * profile list decides its slot, and regionList is searched for the region whose admin1 equals
     * it. For example, codes [a, null, c], with a found at regionList[4], give slot 0 =
     * regionList[4], an empty slot 1, and slot 2 set to the region matching c. Because slots are
     * set by position, the profile may hold at most three codes.
     */
    public void initForm2(){
        form2 = (LinearLayout) findViewById(R.id.inc_profile_form_2);
        txtFavorites = (TextView) form2.findViewById(R.id.tv_profile_favorites);
        txtHome = (TextView) form2.findViewById(R.id.tv_profile_home);
        txtOffice = (TextView) form2.findViewById(R.id.tv_profile_office);

        txtFavorites.addTextChangedListener(textWatcher);
        txtHome.addTextChangedListener(textWatcher);
        txtOffice.addTextChangedListener(textWatcher);

        // Clearing first keeps exactly three slots each time this runs again, on resume or after a
        // Facebook link.
        regionListTemp.clear();
        regionListTemp.add(new Region());
        regionListTemp.add(new Region());
        regionListTemp.add(new Region());

        if(profile.getRegions()!=null){
            for(int i=0;i<profile.getRegions().size();i++){
                for(int x=0; x < regionList.size(); x++){
                    if(profile.getRegions().get(i)!=null){
                        if(profile.getRegions().get(i).equals(regionList.get(x).getAdmin1())){
                            regionListTemp.set(i,regionList.get(x));
                            break;
                        }
                    }
                }
            }
        }
        // Unmatched slots have a null name, so an empty string is shown.
        String nameFavorites = (regionListTemp.get(0).getName()!=null)?regionListTemp.get(0).getName():"";
        String nameHome = (regionListTemp.get(1).getName()!=null)?regionListTemp.get(1).getName():"";
        String namenOffice = (regionListTemp.get(2).getName()!=null)?regionListTemp.get(2).getName():"";
        txtFavorites.setText(nameFavorites);
        txtHome.setText(nameHome);
        txtOffice.setText(namenOffice);
        // Form 2 starts in save mode, which matches the region click listeners being active right
        // away.
        lblEdit2.setText(strSave);

        // Set onClivk listener
        txtFavorites.setOnClickListener(new RegionClicked(0));
        txtHome.setOnClickListener(new RegionClicked(1));
        txtOffice.setOnClickListener(new RegionClicked(2));
    }

    public void initForm3(){
    }

    private void updateBirthday(){
        txtBirthday.setText(StringUtil.dateToMonthDayYear(calendarNow.getTime()));
    }

    /**
     * The label's text is the form's mode. In save mode the dialog listeners are removed, the
     * three EditTexts are locked, and updateUser is called directly, without fieldChecker. In edit
     * mode the fields are unlocked and the listeners reattached. enableOrDisableEditText focuses
     * each field in turn, so first name is focused again afterward.
     */
    public void editForm1Clicked(View view){
        List<EditText> lay = new ArrayList<EditText>();
        lay.add(txtLastName);
        lay.add(txtFirstName);
        lay.add(txtPhone);

        if((lblEdit1.getText().toString()).equals(strSave)){
            txtBirthday.setOnClickListener(null);
            txtGender.setOnClickListener(null);
            txtLanguage.setOnClickListener(null);
            lblEdit1.setText(strEdit);
            for(int x = 0; x < lay.size(); x++){
                enableOrDisableEditText(lay.get(x), false);
            }

            updateUser();

        }else{
            lblEdit1.setText(strSave);
            for(int x = 0; x < lay.size(); x++){
                enableOrDisableEditText(lay.get(x), true);
            }
            txtFirstName.requestFocus();
            txtBirthday.setClickable(true);
            txtBirthday.setOnClickListener(bdayClickListener);
            txtGender.setOnClickListener(genderClickListener);
            txtLanguage.setOnClickListener(languageClickListener);
        }
    }

    /**
     * Same label-driven toggle for the region form. Entering edit mode creates new RegionClicked
     * listeners, so each one preselects the region currently in its slot.
     */
    public void editForm2Clicked(View view){
        if((lblEdit2.getText().toString()).equals(strSave)){
            lblEdit2.setText(strEdit);
            txtFavorites.setOnClickListener(null);
            txtHome.setOnClickListener(null);
            txtOffice.setOnClickListener(null);

            updateUser();


        }else{
            lblEdit2.setText(strSave);
            txtFavorites.setOnClickListener(new RegionClicked(0));
            txtHome.setOnClickListener(new RegionClicked(1));
            txtOffice.setOnClickListener(new RegionClicked(2));
        }
    }

    /**
     * Only logs the response.
     */
    public void profileCb(String url, JSONObject object, AjaxStatus status) {
        AQUtility.debug("profile cb", object);
    }


    /**
     * Only flips the label; form 3 has no fields to lock or save.
     */
    public void editForm3Clicked(View view){
        if((lblEdit3.getText().toString()).equals(strSave)){
            lblEdit3.setText(strEdit);
        }else{
            lblEdit3.setText(strSave);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar arrow goes through onBackPressed, so it gets the same unsaved-changes
            // prompt.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private View.OnClickListener bdayClickListener = new  View.OnClickListener(){
        @Override
        public void onClick(View view) {
            datePickerDialog.show();
        }
    };
    /**
     * Preselects male (0) when the field is empty or shows the male string, otherwise female (1).
     * A tap writes the field at once, which fires textWatcher; the OK button only closes the
     * dialog.
     */
    private View.OnClickListener genderClickListener = new  View.OnClickListener(){
        @Override
        public void onClick(View view) {
            final String[] genderList = new String[]{getString(R.string.male),getString(R.string.female)};
            final boolean[] selectedCheck = new boolean[]{false,false};
            int position =0;
            if(!txtGender.getText().toString().isEmpty()){
                position =  txtGender.getText().toString().equals(getResources().getString(R.string.male))?0:1;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
            builder.setTitle(R.string.dialog_select_gender);
            builder.setSingleChoiceItems(genderList, position, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    txtGender.setText(genderList[which]);
                }
            });
            builder.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };
    /**
     * Preselects 0 when the field shows the first laguage_list entry, otherwise 1. A tap sets both
     * the shown label and the language value at once. Only two entries are handled.
     */
    private View.OnClickListener languageClickListener = new  View.OnClickListener(){
        @Override
        public void onClick(View view) {
            final String[] languageList = getResources().getStringArray(R.array.laguage_list);
            int position =0;
            position =  (txtLanguage.getText().toString().equals(getResources().getStringArray(R.array.laguage_list)[0]))?0:1;
            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
            builder.setTitle(R.string.profile_language);
            builder.setSingleChoiceItems(languageList, position, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case 0:
                            txtLanguage.setText(getResources().getStringArray(R.array.laguage_list)[0]);
                            language=getResources().getString(R.string.profile_language_english);
                            break;
                        case 1:
                            txtLanguage.setText(getResources().getStringArray(R.array.laguage_list)[1]);
                            language=getResources().getString(R.string.profile_language_chinese);
                            break;
                    }

                }
            });
            builder.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };



    /** The class for the selection list of regions */
    private class RegionClicked implements View.OnClickListener{
        /**
         * Slot index 0, 1 or 2; it picks both the regionListTemp slot and the field updated on OK.
         */
        private int what;
        /**
         * Row preselected in the dialog; it stays 0 when the slot is empty or its code is not in
         * regionList.
         */
        private int positionOfTheCurrentRegions = 0;

        /**
         * Looks up the slot's admin1 in regionList. The search stops early when the slot or its
         * admin1 is null, leaving the preselection at 0.
         */
        public RegionClicked(int what){
            this.what = what;
            for(int x=0; x<regionList.size(); x++){
                if(regionListTemp.get(what)==null)
                    break;
                if(regionListTemp.get(what).getAdmin1()==null)
                    break;
                if(regionListTemp.get(what).getAdmin1().equals(regionList.get(x).getAdmin1())){
                    positionOfTheCurrentRegions = x;
                    break;
                }
            }
        }
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
            builder.setTitle(R.string.dialog_select_location);
            builder.setSingleChoiceItems(
                    new ArrayAdapter<Region>(ProfileActivity.this,
                            android.R.layout.select_dialog_singlechoice,
                            regionList), positionOfTheCurrentRegions, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            regionListTemp.set(what,regionList.get(which));
                        }
                    }
            );
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If OK is pressed while the slot still holds the empty placeholder, the first
                    // region is used. For example, an empty office slot confirmed without a tap
                    // becomes regionList.get(0).
                    if(regionListTemp.get(what).getName() == null ){
                        regionListTemp.set(what,regionList.get(0));
                    }
                    String region_name = regionListTemp.get(what).getName();
                    switch (what){
                        case 0:
                            txtFavorites.setText(region_name);
                            break;
                        case 1:
                            txtHome.setText(region_name);
                            break;
                        case 2:
                            txtOffice.setText(region_name);
                            break;
                    }
                    AQUtility.debug("WHAT IS", what);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // just re-add the current value
                    switch (what){
                        case 0:
                            String account_type = txtFavorites.getText().toString();
                            txtFavorites.setText(account_type);
                            break;
                        case 1:
                            String reg_limit   = txtHome.getText().toString();
                            txtHome.setText(reg_limit);
                            break;
                        case 2:
                            String reg_expiration   = txtOffice.getText().toString();
                            txtOffice.setText(reg_expiration);
                            break;
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Asks for confirmation, then finishes with NavDrawerActivity.LOGOUT_CODE as the result; the
     * calling activity performs the logout.
     */
    public void logout(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.attention));
        builder.setMessage(getResources().getString(R.string.profile_logout_msg));
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(NavDrawerActivity.LOGOUT_CODE);
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    /**
     * Locks or unlocks an EditText by toggling focusability and clickability. Unlocking also
     * requests focus, so the last field unlocked holds focus. A locked empty field shows the edit
     * hint.
     */
    private void enableOrDisableEditText(EditText v, boolean enable){
        if(enable){
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.setClickable(true);
            v.requestFocus();
            v.setHint("");
        }else{
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
            v.setClickable(false);
            v.setHint(getString(R.string.edit));
        }
    }

    /**
     * Builds the request from the text now shown in the fields and from regionListTemp, posts it
     * with a progress dialog, and on success refreshes the profile, stores the language preference
     * and hides the update button.
     */
    private void updateUser(){
        closeKeyboard();

        String url = SECURE + URLRecords.PROFILE_EDIT_URL;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("firstName",txtFirstName.getText().toString());
        params.put("lastName",txtLastName.getText().toString());
        params.put("phone",txtPhone.getText().toString());
        try{
            // If DateUtil throws a NullPointerException, the birthdate key is left out of the
            // request.
            params.put("birthdate",DateUtil.STRING_TO_DATE_UNIX(txtBirthday.getText().toString()));
        }catch (NullPointerException ex){
        }
        // Empty gender sends "", the male string sends "M", and any other text sends "F".
        params.put("gender",!txtGender.getText().toString().isEmpty()?txtGender.getText().toString().equals(getResources().getString(R.string.male))?"M":"F":"");
        // language is recomputed from the shown label, so a label equal to
        // profile_lang_english_word, ignoring case, sends the English value and any other label
        // sends Chinese.
        if(txtLanguage.getText().toString().equalsIgnoreCase(getString(R.string.profile_lang_english_word)))
           language= getString(R.string.profile_language_english);
        else
           language= getString(R.string.profile_language_chinese);
        params.put("language",language);

        String admin1_1 =(regionListTemp.get(0).getAdmin1()!=null)?regionListTemp.get(0).getAdmin1():"";
        String admin1_2 =(regionListTemp.get(1).getAdmin1()!=null)?regionListTemp.get(1).getAdmin1():"";
        String admin1_3 =(regionListTemp.get(2).getAdmin1()!=null)?regionListTemp.get(2).getAdmin1():"";

        // Always three comma-separated positions, with empty ones for unset slots; for example,
        // slots a, unset, c send "a,,c".
        params.put("regions",admin1_1+","+admin1_2+","+admin1_3);

        AQUtility.debug("Profile params", params.toString());

        // update the user
        aq.auth(ah).progress(getProgressDialog(getString(R.string.prompt_updating_profile))).ajax(url,
                params, JSONObject.class, new AjaxCallback<JSONObject>(){
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        AQUtility.debug("User update", object);
                        if(object != null){
                            // The caller receives RESULT_OK once an update has succeeded.
                            isUpdated=true;
                            setResult(RESULT_OK);
                            editStarted=false;

                            // The screen closes in the refresh callback only when backFlag is set,
                            // which happens when the user chose Save in the back prompt.
                            ProfileManager.getDefault().refresh(new ProfileManager.ProfileListner() {
                                @Override
                                public void profileCallback(Profile profile) {
                                    if (backFlag)
                                        ProfileActivity.this.finish();
                                }
                            });

                            // The notice appears once per change, because the baseline is updated
                            // right away.
                            if(!tempLanguage.equals(language)){
                                tempLanguage=language;
                                AlertUtil.showAlert(ProfileActivity.this, getString(R.string.title_notice), getString(R.string.prompt_language_change));
                            }

                            // Stored as "en" when the language value contains "en", otherwise
                            // "zh".
                            PrefUtility.put(StartupManager.STARTUP_PREF_LANGUAGE_KEY, language.contains("en")?"en":"zh");

                            AQUtility.debug("Welcome check", StartupManager.getStartupLocale());

                            aq.id(R.id.tv_profile_update_user).gone();

                        } else {
                            // A null reply shows an error toast and leaves the update button and
                            // editStarted unchanged.
                            showToast(getString(R.string.prompt_profile_update_error));
                        }
                    }
                });


    }

    /**
     * Only the phone is checked; an empty phone shows an alert and blocks saving. It reads the
     * same view as txtPhone, through aq.
     */
    private boolean fieldChecker(){
        boolean passed = true;
        String phone = aq.id(R.id.et_profile_phone).getText().toString();
        if(phone.isEmpty()){
            AlertUtil.showAlert(this,getString(R.string.alert_title),getResources().getString(R.string.please_provide_phone_no));
            passed=false;
        }
        return passed;
    }

    /**
     * Asks only when editing has started and the update button is still showing. Discard finishes
     * right away. Save sets backFlag and calls updateUser, so the screen closes only after a
     * successful update and profile refresh; on failure it stays open.
     */
    @Override
    public void onBackPressed() {
        closeKeyboard();
        if (editStarted && aq.id(R.id.tv_profile_update_user).getView().getVisibility()==View.VISIBLE) {
            AQUtility.debug("editstart",editStarted);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.attention));
            builder.setMessage(getResources().getString(R.string.profile_changes_prompt));
            builder.setNegativeButton(R.string.profile_discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    backFlag = false;
                    ProfileActivity.this.finish();
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    backFlag = true;
                    updateUser();
                }
            });
            builder.show();
        } else super.onBackPressed();

    }
    /**
     * Read by the update's refresh callback to decide whether to finish.
     */
    private boolean backFlag = false;
    /**
     * If any update succeeded, RESULT_OK is set again during teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(isUpdated)
            setResult(RESULT_OK);
    }

    /**
     * Only afterTextChanged does anything. Every change, including one made by setText in code,
     * shows the update button and marks editing as started.
     */
    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            aq.id(R.id.tv_profile_update_user).visible();
            editStarted=true;
        }
    };

    /**
     * The Facebook login request code goes to the shared callback manager so that the registered
     * FacebookCallback runs; every other code goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            CallbackManager callbackManager = MainApplication.getFacebookCallbackManager();
            callbackManager.onActivityResult(requestCode, responseCode, intent);

        } else super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the profile and regions and refills every form after a pause, discarding
        // unsaved field edits.
        if(wasPause){
            wasPause=false;
            init();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPause=true;
    }

    /**
     * Layout for BaseActivity to inflate.
     */
    @Override
    protected int getLayout() {
        return R.layout.activity_profile;
    }
}
