/*
 * Static helpers for input checks, date formatting in fixed patterns, English plurals, pulling
 * digit runs out of a string, compact number suffixes such as 1.5k, and list joining. Most date
 * formatters catch exceptions and return an empty string. The four without a try block use the
 * device's default locale and throw on a null date.
 */
package com.elvovia.util;

import android.util.Patterns;

import com.elvovia.sodacard.MainApplication;
import com.androidquery.util.AQUtility;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class StringUtil {

    public static boolean isBlank(String s){
        if(s == null || s.isEmpty()){
            return true;
        }

        return false;
    }

    /**
     * Checks only the length, not that the characters are digits, so "abcdef" passes; a null
     * string throws NullPointerException.
     */
    public static boolean has6OrMoreDigits(String s){
        if(s.length() >= 6){
            return true;
        }
        return false;
    }

    /**
     * Length only: any 8 characters pass, and null throws.
     */
    public static boolean mustBe8Digits(String s){
        if(s.length() == 8){
            return true;
        }
        return false;
    }


    /**
     * Length only: any 19 characters pass, and null throws.
     */
    public static boolean has19Digits(String s){
        if(s.length() == 19){
            return true;
        }
        return false;
    }

    public static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Input that cannot be parsed leaves monthNum at 0, so "" or "ab" returns false, while "07"
     * parses to 7 and passes.
     */
    public static boolean isValidMonth(String month){

        int monthNum = 0;

        try{
            monthNum = Integer.parseInt(month);
        }catch (Exception e){

        }

        if(monthNum > 0 && monthNum <= 12){
            return true;
        }

        return false;
    }

    /**
     * Appends s only when the device language is en and count exceeds 1, so 0 and 1 stay singular
     * and other languages always get the word unchanged.
     */
    public static String changeTextToPlural(long count, String word) {
        String wordToDisplay = word;
        String lang = MainApplication.getContext().getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("en") && count > 1) {
            wordToDisplay = word + "s";
        }
        return wordToDisplay;
    }

    public static String dateToYearMonthDayDash(Date date) {
        // Prints month-day-year, then a two-space, bar, two-space separator and 24-hour time,
        // using the default locale.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy  |  HH:mm");
        return df.format(date);
    }

    public static String dateToYearMonthDayAt(Date date){
        SimpleDateFormat df = new SimpleDateFormat("MMMM dd,yyyy HH:mm");
        return df.format(date);
    }

    public static String dateToTime(Date date){
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        return df.format(date);
    }

    public static String dateToYearMonthDaySlash(Date date) {
        // Combines 24-hour HH with the am/pm marker a, so an afternoon time prints as, for
        // example, 14:05PM.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd  HH:mma");
        return df.format(date);
    }

    /**
     * The English locale keeps month names in English on every device; any exception, such as a
     * null date, gives "".
     */
    public static String dateToMonthDayYear(Date date) {
        String value = "";
        try {
            SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
            value = df.format(date);
        } catch (Exception e) {

        }

        return value;
    }

    public static String dateToDayMonthYear(Date date) {
        String value = "";
        try {
            SimpleDateFormat df = new SimpleDateFormat("dd MMMM, yyyy", Locale.ENGLISH);
            value = df.format(date);
        } catch (Exception e) {

        }

        return value;
    }

    public static String dateToDayMonthYearV2(Date date) {
        String value = "";
        try {
            SimpleDateFormat df = new SimpleDateFormat("dd MMM, yyyy", Locale.ENGLISH);
            value = df.format(date);
        } catch (Exception e) {

        }

        return value;
    }

    /**
     * Joda expects ISO-8601 text without fractional seconds but with an offset. Input with
     * milliseconds, or null, throws, since nothing is caught. The Calendar step only rebuilds a
     * Date from the epoch millis.
     */
    public static String fbDateConvert(String timeStamp){
        DateTime dateTime = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(timeStamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTime.getMillis());
        Date date = calendar.getTime();
        return dateToYearMonthDayAt(date);
    }

    /**
     * Collects the digit runs in order and joins them with dots; for example "a12b34" gives
     * "12.34", and text without digits gives "".
     */
    public static String generateNumberFromId(String originMSG){

        // The negative lookahead rejects a run that ends right before a colon with a digit
        // somewhere after it.
        Pattern pattern = Pattern.compile("(\\d+)(?!:.*\\d)");
        Matcher matcher = pattern.matcher(originMSG);
        List<String> list = new ArrayList<String>();

        while (matcher.find()) {
            list.add(matcher.group());
        }

        StringBuilder builder = new StringBuilder();
        String delim = "";

        for (String i : list) {
            builder.append(delim).append(i);
            delim = ".";
        }

        String newMSG = builder.toString();
        AQUtility.debug("New Value for MSG is", newMSG);

        return newMSG;

    }

    /**
     * Thresholds for floorEntry: the largest key not above the value picks the divisor and its
     * letter.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();

    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
        suffixes.put(1_000_000_000_000L, "T");
        suffixes.put(1_000_000_000_000_000L, "P");
        suffixes.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * Truncates rather than rounds: 1500 gives 1.5k, 2000 gives 2k, 12345 gives 12k and 999999
     * gives 999k.
     */
    public static String formatToNumberLetter(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatToNumberLetter(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + formatToNumberLetter(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // The value in tenths of the chosen unit, truncated: 1500 over 100 gives 15, and 12345
        // gives 123.
        long shouldBeDecimal = value / (divideBy / 10);
        //If the number is less than a 100 then we
        //need to see if it has decimal values or
        //not
        boolean haveDecimalValues = false;
        // Only values under 10 units (fewer than 100 tenths) can show a decimal. 15 tenths gives
        // 1.5, which differs from 1, so a decimal is shown; 20 tenths gives 2.0, which equals 2,
        // so it is not.
        if(shouldBeDecimal < 100){
            double numberWithDecimalValues = (double)shouldBeDecimal / 10;
            long shouldNotBeDecimal = shouldBeDecimal / 10;
            if(numberWithDecimalValues != shouldNotBeDecimal){
                //has decimal values
                haveDecimalValues = true;
            }
        }

        if(haveDecimalValues){
            double numberWithDecimalValues = (double)shouldBeDecimal / 10;
            return numberWithDecimalValues + suffix;
        }
        //display it as a whole number
        return (shouldBeDecimal / 10) + suffix;
    }

    /**
     * Matches either text anywhere in the address and is case-sensitive; null returns false.
     */
    public static boolean isEmailForDevs(String email){

        if(email != null){
            if(email.contains("devteam.example") || email.contains("partner.example")){
                return true;
            }
        }

        return false;
    }

    public static String getMonth(Date date) {
        String value = "";
        try {
            SimpleDateFormat df = new SimpleDateFormat("MMMM", Locale.ENGLISH);
            value = df.format(date);
        } catch (Exception e) {

        }

        return value;
    }

    public static String getDay(Date date) {
        String value = "";
        try {
            SimpleDateFormat df = new SimpleDateFormat("dd", Locale.ENGLISH);
            value = df.format(date);
        } catch (Exception e) {

        }

        return value;
    }

    public static String getYear(Date date) {
        String value = "";
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy", Locale.ENGLISH);
            value = df.format(date);
        } catch (Exception e) {

        }

        return value;
    }

    /**
     * DecimalFormat rounds HALF_EVEN by default and uses the default locale's decimal symbol. A
     * null amount makes format throw, which is caught and leaves "0.00".
     */
    public static String getDecimalValue(Double amount){
        String value = "0.00";
        try {
            DecimalFormat df = new DecimalFormat("0.00");
            value = df.format(amount);
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * A null or empty list gives "". Elements go through string conversion, so a null element
     * shows as null; for example, [a, b] with "," gives "a,b".
     */
    public static String join(List<? extends CharSequence> list, String delim) {

        String result = "";

        if(list != null && list.size() > 0){
            result += String.valueOf(list.get(0));
            for(int i = 1; i < list.size(); i++){
                result += delim+list.get(i);
            }
        }

        return result;

    }
}
