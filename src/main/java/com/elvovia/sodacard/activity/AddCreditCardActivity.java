/*
 * Activity that collects a card number, an MM/YY expiry and a CVV, turns them into a Stripe token
 * and registers that token with the backend. init wires the fields and their text watchers, which
 * reformat input as it is typed and move focus forward. doneClicked validates through checker,
 * then calls Stripe asynchronously; the token callback stores tokenId and posts it, and submitCb
 * returns tokenId to the caller as the activity result. The progress dialog is shown before
 * tokenization and dismissed on a Stripe error or when the server callback arrives.
 */
package com.elvovia.sodacard.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.PrefUtility;
import com.elvovia.util.StringUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddCreditCardActivity extends BaseActivity {
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    private ProgressDialog pDialog;
    private Stripe mstripe;
    private AppCompatEditText txtMonth, txtYear, txtCardNo, txtCvv;
    private String tokenId;

    @Override
    protected void init(Bundle savedInstanceState) {
        // The handler is bound by its method name, so doneClicked must stay public with a single
        // View parameter or the click does nothing.
        aq.id(R.id.tv_save).clicked(this, "doneClicked");
        initToolbar();

        txtCardNo = (AppCompatEditText) findViewById(R.id.et_card_no);
        txtMonth = (AppCompatEditText) findViewById(R.id.et_card_expiry_month);
        txtYear = (AppCompatEditText) findViewById(R.id.et_card_expiry_year);
        txtCvv = (AppCompatEditText) findViewById(R.id.et_card_security);
        initTextListener();
        // The Stripe publishable key is chosen from resources by the dev flag; if the constructor
        // throws, the exception is only logged and mstripe is left unassigned.
        try {
            if (PrefUtility.isDev()) {
                mstripe = new Stripe(this.getString(R.string.stripe_key));
            } else {
                mstripe = new Stripe(this.getString(R.string.stripe_key_live));
            }

        } catch (AuthenticationException e) {
            AQUtility.debug(e);
        }
        pDialog = getProgressDialog();
    }

    private void initTextListener() {
        txtCardNo.addTextChangedListener(new TextWatcher() {
            private static final char space = ' ';
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nineteen characters is 16 digits plus three separating spaces, so the number is
                // complete and input moves on to the expiry.
                if(s.length() == 19){
                    txtMonth.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remove spacing char
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    final char c = s.charAt(s.length() - 1);
                    if (space == c) {
                        s.delete(s.length() - 1, s.length());
                    }
                }
                // Insert char where needed.
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    char c = s.charAt(s.length() - 1);
                    // Only if its a digit where there should be a space we insert a space
                    if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
                        s.insert(s.length() - 1, String.valueOf(space));
                    }
                }
            }
        });

        txtMonth.addTextChangedListener(new TextWatcher() {
            private static final char space = '/';

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                boolean goodDate = false;

                // before == 0 limits this to insertions, so deleting back to two characters does
                // not re-add the slash; the slash is appended even when the month is out of range,
                // only the error flag differs.
                if (str.length() == 2 && before == 0) {
                    if (Integer.parseInt(str) < 1 || Integer.parseInt(str) > 12) {
                        goodDate = false;
                        str = str + "/";
                        // setText re-enters onTextChanged with three characters, which sets the
                        // error; once that nested call returns, this outer call's goodDate decides
                        // the final error state.
                        txtMonth.setText(str);
                        txtMonth.setSelection(str.length());
                    } else {
                        goodDate = true;
                        str = str + "/";
                        txtMonth.setText(str);
                        txtMonth.setSelection(str.length());
                    }
                } else if (str.length() == 5 && before == 0) {
                    String year = str.substring(3);
                    Calendar calendar = Calendar.getInstance();
                    int currentYear = calendar.get(Calendar.YEAR);
                    if (Integer.parseInt("20" + year) >= currentYear) {
                        goodDate = true;
                    }
                } else if (str.length() == 7) {
                    goodDate = true;
                } else {
                    goodDate = false;
                }
                if (!goodDate) {
                    txtMonth.setError(getString(R.string.enter_a_valid_date_mm_yy));
                } else {
                    txtMonth.setError(null);
                }

                // A full "MM/YY" of five characters moves focus straight to the CVV field.
                if (s.length() == 5) {
                    txtCvv.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txtYear.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Two characters counts as a complete two-digit year, so focus jumps to the CVV.
                if (s.length() == 2) {
                    txtCvv.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txtCvv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Three CVV digits are taken as complete input, so the keyboard is hidden.
                if (s.length() == 3) {
                    closeKeyboard();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) aq.id(R.id.toolbar).getView();
        toolbar.setTitle(getString(R.string.payment_methods));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_add_credit_card;
    }

    private void initDatePicker() {
        calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener datePickerListener
                = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                updateField(selectedMonth + 1, selectedYear);
            }
        };
        // The dialog starts on the current year and month from calendar; its result is passed to
        // updateField with the month made 1-based.
        datePickerDialog = new DatePickerDialog(
                this, datePickerListener
                , calendar.get(Calendar.YEAR)
                , calendar.get(Calendar.MONTH)
                , calendar.get(Calendar.DAY_OF_YEAR)
        );
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.ok_button), datePickerDialog);
    }


    public void expiryClicked(View view) {
        if (!datePickerDialog.isShowing()) {
            datePickerDialog.show();
        }
    }

    public void doneClicked(View v) {
        AQUtility.debug("done clicked");
        // Nothing is sent and no dialog is shown unless checker passes; checker itself shows the
        // alert for the first invalid field.
        if (checker()) {
            closeKeyboard();
            pDialog.show();

            String last4 = aq.id(R.id.et_card_no).getEditText().getText().toString();
            String cvv = aq.id(R.id.et_card_security).getEditText().getText().toString();
            String month = getMonth();
            String year = getYear();
            // Spaces added by the number watcher are stripped so Stripe receives digits only;
            // despite its name last4 holds the whole number.
            last4 = last4.replace(" ", "");
            // Month and year come from the "MM/YY" field, so the year passed to Card is the
            // two-digit form, for example 27.
            Card card = new Card(last4, Integer.valueOf(Integer.parseInt(month)), Integer.valueOf(Integer.parseInt(year)), cvv);
            mstripe.createToken(card, new TokenCallback() {

                @Override
                public void onSuccess(Token token) {
                    AQUtility.debug("token returned");
                    // The token id is kept in the field as well because submitCb reads it later to
                    // put into the result intent.
                    tokenId = token.getId();
                    ajaxAddCreditCard(tokenId);
                }

                @Override
                public void onError(Exception error) {
                    showToast(getString(R.string.prompted_something_wrong));
                    pDialog.dismiss();
                }
            });
        }
    }

    private void ajaxAddCreditCard(String tokenId) {
        // SECURE is the base address; URLRecords adds the locale to the path before the
        // authenticated AQuery request is sent.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/pay/token.json");
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("token", tokenId);
        param.put("groupId", "1000");
        param.put("type", "stripe");
        // The response is delivered to submitCb by name, so that method must stay public with the
        // (String, JSONObject, AjaxStatus) signature.
        aq.auth(ah).ajax(url, param, JSONObject.class, this, "submitCb");
    }

    public void submitCb(String url, JSONObject jo, AjaxStatus status) {
        AQUtility.debug("submitCb", jo);
        pDialog.dismiss();
        // A non-null JSON body counts as success regardless of its contents; the caller receives
        // the Stripe token id under the "tokenId" extra.
        if (jo != null) {
            Intent intent = new Intent();
            intent.putExtra("tokenId", tokenId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showToast(status.getError());
        }
    }

    /**
     * Checks run in order and stop at the first failure: card number shape, expiry length, month,
     * year, then a non-empty CVV; it returns true only when every check passes.
     */
    private boolean checker() {
        EditText etCardNo = (EditText) aq.id(R.id.et_card_no).getView();
        EditText etCardSecurity = (EditText) aq.id(R.id.et_card_security).getView();
        if (!StringUtil.has19Digits(etCardNo.getText().toString())) {
            AlertUtil.showAlert(this, getString(R.string.title_notice), getString(R.string.prompt_input_16_digit_for));
        } else if (txtMonth.getText().toString().length() < 5) {
            AlertUtil.showAlert(this, getString(R.string.title_notice), getString(R.string.please_input_a_valid) + getString(R.string.date));
        } else if (!StringUtil.isValidMonth(getMonth())) {
            AlertUtil.showAlert(this, getString(R.string.title_notice), getString(R.string.prompt_input_month));
        } else if (getYear().isEmpty()) {
            AlertUtil.showAlert(this, getString(R.string.title_notice), getString(R.string.please_input_a_valid) + getString(R.string.year));
        } else if (etCardSecurity.getText().toString().isEmpty()) {
            AlertUtil.showAlert(this, getString(R.string.title_notice), getString(R.string.please_input_a_valid) + getString(R.string.cvv));

        } else {
            return true;
        }

        return false;
    }

    public void countryClicked(View view) {
        showToast(("Contry!"));
    }

    private void ajaxAddCreditCard() {
        String url = SECURE + "/api/v1/pay/token.json";
    }

    @NonNull
    private String getMonth() {
        // The expiry field holds "MM/YY"; the first two characters are the month, and "0" is
        // returned whenever the text is not exactly five characters long.
        String currentMonth = txtMonth.getText().toString();
        String month = "0";
        if (currentMonth.length() == 5) {
            String a =  currentMonth.charAt(0) + "";
            String b =  currentMonth.charAt(1) + "";
            month = a+b;
        }
        return month;
    }

    @NonNull
    private String getYear() {
        // Reads the same expiry field as getMonth; characters three and four are the two-digit
        // year after the slash, for example "08/27" gives "27", and "0" is returned otherwise.
        String currentMonth = txtMonth.getText().toString();
        String year = "0";
        if (currentMonth.length() == 5) {
            String a =  currentMonth.charAt(3) + "";
            String b =  currentMonth.charAt(4) + "";
            year = a+b;
        }
        return year;
    }

    private void updateField(int month, int year) {
    }
}
