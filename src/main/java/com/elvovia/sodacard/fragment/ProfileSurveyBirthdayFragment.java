/*
 * Runs the birthday page of the profile survey. init loads the profile from ProfileManager, shows
 * any saved birthdate, picks the gender picture, and builds a date picker set to that birthdate,
 * or to today if none is saved. When a date is chosen, it goes into calendarNow, updateBirthday
 * passes it to ProfileSurveyActivity and the labels, the survey moves to the next page after a
 * delay, and an analytics event is sent. The busy flag makes sure only the first date callback
 * after each opening is handled.
 */
package com.elvovia.sodacard.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.ProfileSurveyActivity;
import com.elvovia.util.StringUtil;
import com.elvovia.util.TrackerUtil;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.Calendar;

public class ProfileSurveyBirthdayFragment extends BaseFragment {

    private ProfileSurveyActivity surveyAct;
    private Profile profile;

    private Calendar calendarNow;
    private DatePickerDialog datePickerDialog;
    /**
     * birthdayClicked resets this flag, and onDateSet sets it.
     */
    private boolean busy = false;

    @Override
    protected void init() {
        surveyAct = (ProfileSurveyActivity) act;
        aq.id(R.id.ll_profile_survey_birth).clicked(this, "birthdayClicked");
        profile = ProfileManager.getDefault().getProfile();

        // With no saved birthdate this holds the current time, and the labels stay empty until the
        // user picks a date.
        calendarNow = Calendar.getInstance();
        if (profile.getBirthdate() != null) {
            calendarNow.setTime(profile.getBirthdate());
            // updateBirthday needs surveyAct, which is why that field is assigned at the start of
            // init.
            updateBirthday();
        }

        // "M" in any case shows the male picture, and any other non-empty value shows the other
        // one. A null or empty gender leaves the layout's default picture.
        if (profile.getGender() != null && !profile.getGender().isEmpty()) {
            if (profile.getGender().equalsIgnoreCase("M")) {
                updateGenderImage(true);
            } else {
                updateGenderImage(false);
            }
        }

        initDatePicker();
    }

    public void birthdayClicked(View v) {
        busy = false;
        datePickerDialog.show();
    }

    private void initDatePicker() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // ignore repeated callbacks until the picker is opened again
                if (busy) {
                    return;
                }

                busy = true;

                // DatePicker months start at zero, like Calendar.MONTH, so they are passed through
                // unchanged. March arrives as 2.
                calendarNow.set(Calendar.YEAR, year);
                calendarNow.set(Calendar.MONTH, monthOfYear);
                calendarNow.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateBirthday();

                // The page advances before tracking, so a tracking failure cannot block the
                // survey.
                surveyAct.showNextPageWithDelay(ProfileSurveyActivity.NEXT_PAGE_DELAY);

                // Any exception from tracking or date formatting is only logged.
                try {
                    TrackerUtil.trackEvent(getString(R.string.event_category_data),
                            getString(R.string.event_action_survey_bday),
                            StringUtil.dateToMonthDayYear(calendarNow.getTime()));
                } catch (Exception ex) {
                    AQUtility.debug(ex);
                }
            }
        };

        Calendar dateNow = Calendar.getInstance();

        try {
            if (profile.getBirthdate() != null) {
                dateNow.setTime(profile.getBirthdate());
            }
        } catch (Exception e) {
            AQUtility.debug(e);
        }


        // The dialog's starting date is taken once, here, from the saved birthdate. Later picks
        // change calendarNow but not this starting date.
        datePickerDialog = new DatePickerDialog(act, listener,
                dateNow.get(Calendar.YEAR), dateNow.get(Calendar.MONTH), dateNow.get(Calendar.DAY_OF_MONTH));

        // Only the positive button is relabelled. The dialog itself is passed as the click
        // listener, so its own handling still delivers the date to the listener.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button), datePickerDialog);
    }

    private void updateBirthday() {
        surveyAct.setProfileBirthday(calendarNow.getTime());

        aq.id(R.id.tv_profile_survey_month).text(StringUtil.getMonth(calendarNow.getTime()));
        aq.id(R.id.tv_profile_survey_day).text(StringUtil.getDay(calendarNow.getTime()));
        aq.id(R.id.tv_profile_survey_year).text(StringUtil.getYear(calendarNow.getTime()));
    }

    public void updateGenderImage(boolean male) {
        // true shows profile_survey_3_2, and false shows profile_survey_3_3.
        aq.id(R.id.iv_profile_survey_2_gender).image(male ? R.drawable.profile_survey_3_2 : R.drawable.profile_survey_3_3);
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_profile_survey_3;
    }

}
