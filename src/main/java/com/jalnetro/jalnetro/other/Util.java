/*
 * Static helpers for the app's screens and data: dialogs styled with the app fonts and theme
 * color, hiding the soft keyboard, checking a bundle for a delayed order, and converting prices
 * and times to and from text. The static ANY_DIALOG field is the one piece of shared state. The
 * seven-argument showDialog and showDialogForRemoveCard store their dialog there. Both private
 * builders dismiss whatever it holds before showing a new one, and hideAnyDialogs dismisses it on
 * request. Times of day are handled as milliseconds after midnight GMT, so parseTime and
 * millisTimeToStr convert in opposite directions. Prices appear either as decimal amounts or as
 * whole cents scaled by 100.
 */
package com.jalnetro.jalnetro.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.BuildConfig;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.activity.MainActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Util {

    // THE DIALOG WE ARE SHOWING CURRENTLY ON THE SCREEN
    public static AlertDialog ANY_DIALOG = null;

    /**
     * Color-scheme selectors for the eight-argument showDialog; any other int falls to its default
     * branch.
     */
    public static final int BLUE = 100;
    public static final int RED = 101;

    /**
     * Milliseconds in one day (24 * 60 * 60 * 1000), used by millisTimeToStr to wrap times back
     * into a single day.
     */
    public static final int DATE_LENGTH = 86400000;


    /**
     * Does nothing when either argument is null; the keyboard is hidden through the window token
     * of the given view.
     */
    public static void hideKeyboard(Context context, View editText) {
        if (editText != null && context != null) {

            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Flags 0 hides the keyboard whether it was opened explicitly or implicitly.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Picks a color from colorScheme and passes it to buildDialog. The result is not stored in
     * ANY_DIALOG, so hideAnyDialogs and later builders will not dismiss this dialog.
     */
    public static void showDialog(String title,
                                  String message,
                                  Context context,
                                  DialogInterface.OnClickListener positiveListener,
                                  String positiveBtnText,
                                  DialogInterface.OnClickListener negativeListener,
                                  String negativeBtnText,
                                  int colorScheme) {

        int color;

        switch (colorScheme) {
            case BLUE:

                color = context.getResources().getColor(R.color.iwaiter_theme_color_3);
                break;

            case RED:

                color = context.getResources().getColor(R.color.iwaiter_theme_color_3);
                break;

            default:

                color = context.getResources().getColor(R.color.iwaiter_theme_color_3);
                break;
        }

        Util.buildDialog(title,
                message,
                context,
                positiveListener,
                positiveBtnText,
                negativeListener,
                negativeBtnText,
                color);

    }

    // DISMISSES THE DIALOG CURRENTLY KEPT IN ANY_DIALOG, IF IT IS SHOWING
    public static void hideAnyDialogs() {
        // The isShowing check skips a dialog that was already closed by its buttons.
        if (ANY_DIALOG != null && ANY_DIALOG.isShowing())
            ANY_DIALOG.dismiss();
    }

    // INTERNET CONNECTION DIALOG
    public static AlertDialog showNoInternetConnectionDialog(final Context context, Fragment mFragment, final IWaiterRequest request) {
        // Stays null if any step below throws, so callers must be ready for a null return.
        AlertDialog alert = null;

        // Any exception here, including a null mFragment or a missing view, ends in the catch
        // block. That block shows a toast instead of the dialog.
        try {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            TextView title = new TextView(context);
            title.setText(context.getString(R.string.dilog_connection_error_title));
            title.setTypeface(IWaiterFonts.get(context)
                    .getDaxCompactRegular());
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 15, 0, 15);
            title.setTextSize(24f);
            title.setTextColor(mFragment.getResources().getColor(R.color.iwaiter_theme_color_3));
            dialog.setCustomTitle(title);

            dialog.setMessage(context.getString(R.string.dilog_connection_error_msg));

            // Retry is the negative button (button2); it calls makeRequest again, and the builder
            // closes the dialog on any button click.
            dialog.setNegativeButton(context.getString(R.string.dilog_retry_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    request.makeRequest();
                }
            });

            // Dismiss is the positive button (button1); its empty listener leaves only the default
            // close on click.
            dialog.setPositiveButton(context.getString(R.string.dilog_dismiss_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            // Settings is the neutral button (button3); it opens the system settings screen
            // through the given context.
            dialog.setNeutralButton(context.getString(R.string.dilog_settings_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    context.startActivity(intent);
                }
            });

            alert = dialog.create();

            // show() must come before the lookups below, because an AlertDialog's message and
            // button views are only created when it is first shown.
            alert.show();

            TextView msg = (TextView) alert.findViewById(android.R.id.message);
            msg.setTypeface(IWaiterFonts.get(context)
                    .getDaxCompactMedium());

            Button btn;

            btn = (Button) alert.findViewById(android.R.id.button1);
            btn.setTypeface(IWaiterFonts.get(context)
                    .getDaxCompactMedium());
            btn.setTextSize(18);
            btn.setTextColor(mFragment.getResources().getColor(R.color.iwaiter_theme_color_3));

            btn = (Button) alert.findViewById(android.R.id.button2);
            btn.setTypeface(IWaiterFonts.get(context)
                    .getDaxCompactMedium());
            btn.setTextColor(mFragment.getResources().getColor(R.color.iwaiter_theme_color_3));
            btn.setTextSize(18);

            btn = (Button) alert.findViewById(android.R.id.button3);
            btn.setTypeface(IWaiterFonts.get(context)
                    .getDaxCompactMedium());
            btn.setTextColor(mFragment.getResources().getColor(R.color.iwaiter_theme_color_3));
            btn.setTextSize(18);

        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.toast_connection_error_msg), Toast.LENGTH_LONG).show();
            alert = null;
        }

        return alert;
    }

    /**
     * Same dialog as the seven-argument showDialog, but the result is not kept in ANY_DIALOG, so
     * hideAnyDialogs will not close it.
     */
    public static void showDialogWhenRestaurantClosed(String title,
                                                      String message,
                                                      Context context,
                                                      DialogInterface.OnClickListener positiveListener,
                                                      String positiveBtnText,
                                                      DialogInterface.OnClickListener negativeListener,
                                                      String negativeBtnText) {

        int color = context.getResources().getColor(R.color.iwaiter_theme_color_3);

        buildDialog(title,
                message,
                context,
                positiveListener,
                positiveBtnText,
                negativeListener,
                negativeBtnText,
                color);

    }

    public static void showDialog(String title,
                                  String message,
                                  Context context,
                                  DialogInterface.OnClickListener positiveListener,
                                  String positiveBtnText,
                                  DialogInterface.OnClickListener negativeListener,
                                  String negativeBtnText) {

        int color = context.getResources().getColor(R.color.iwaiter_theme_color_3);

        // Stored so that hideAnyDialogs and the next buildDialog call can dismiss this dialog.
        ANY_DIALOG = buildDialog(title,
                message,
                context,
                positiveListener,
                positiveBtnText,
                negativeListener,
                negativeBtnText,
                color);

    }

    /**
     * Shows and returns the dialog but leaves ANY_DIALOG unchanged; storing the result is up to
     * the caller.
     */
    private static AlertDialog buildDialog(String title,
                                           String message,
                                           Context context,
                                           DialogInterface.OnClickListener positiveListener,
                                           String positiveBtnText,
                                           DialogInterface.OnClickListener negativeListener,
                                           String negativeBtnText,
                                           int color) {

        // Dismisses the previously tracked dialog so that two tracked dialogs do not stack on
        // screen.
        if (ANY_DIALOG != null && ANY_DIALOG.isShowing()) {
            ANY_DIALOG.dismiss();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // With a null title no title view is set, so the dialog has no title area.
        if (title != null) {
            TextView titleTV = new TextView(context);
            titleTV.setText(title);
            titleTV.setTypeface(IWaiterFonts.get(context)
                    .getDaxCompactRegular());
            titleTV.setGravity(Gravity.CENTER);
            titleTV.setPadding(0, 15, 0, 15);
            titleTV.setTextSize(24f);
            titleTV.setTextColor(color);
            builder.setCustomTitle(titleTV);
        }

        // Not cancelable, so back presses and outside touches do not close it and the user must
        // choose a button.
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(positiveBtnText, positiveListener)
               .setNegativeButton(negativeBtnText, negativeListener);

        AlertDialog alert = builder.create();

        // Shown before styling because findViewById returns the message and button views only
        // after show() has built them.
        alert.show();

        TextView messagetv = (TextView) alert.findViewById(android.R.id.message);
        messagetv.setTypeface(IWaiterFonts.get(context)
                                          .getDaxCompactMedium());
        messagetv.setGravity(Gravity.CENTER);
        messagetv.setTextSize(22f);

        // button1 is the positive button and button2 the negative one; both get the passed color
        // at 18sp.
        Button yesBtn = (Button) alert.findViewById(android.R.id.button1);
        yesBtn.setTypeface(IWaiterFonts.get(context)
                                       .getDaxCompactMedium());
        yesBtn.setTextColor(color);
        yesBtn.setTextSize(18f);

        Button noBtn = (Button) alert.findViewById(android.R.id.button2);
        noBtn.setTypeface(IWaiterFonts.get(context)
                                      .getDaxCompactMedium());
        noBtn.setTextColor(color);
        noBtn.setTextSize(18f);
        return alert;
    }

    // DIALOG FOR THE REMOVE CARD SCREEN
    public static void showDialogForRemoveCard(String title,
                                               String message,
                                               Context context,
                                               DialogInterface.OnClickListener positiveListener,
                                               String positiveBtnText,
                                               DialogInterface.OnClickListener negativeListener,
                                               String negativeBtnText) {

        int color = context.getResources().getColor(R.color.iwaiter_theme_color_3);

        ANY_DIALOG = buildDialogForRemoveCard(title,
                message,
                context,
                positiveListener,
                positiveBtnText,
                negativeListener,
                negativeBtnText,
                color);
    }

    /**
     * Differs from buildDialog in two ways: the title uses the medium font, and the positive
     * button is drawn in the closed-red color. It also stores the new dialog in ANY_DIALOG itself.
     */
    private static AlertDialog buildDialogForRemoveCard(String title,
                                                        String message,
                                                        Context context,
                                                        DialogInterface.OnClickListener positiveListener,
                                                        String positiveBtnText,
                                                        DialogInterface.OnClickListener negativeListener,
                                                        String negativeBtnText,
                                                        int color) {

        // Closes the previously tracked dialog before this one replaces it.
        if (ANY_DIALOG != null && ANY_DIALOG.isShowing()) {
            ANY_DIALOG.dismiss();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null) {
            TextView titleTV = new TextView(context);
            titleTV.setText(title);
            titleTV.setTypeface(IWaiterFonts.get(context)
                                            .getDaxCompactMedium());
            titleTV.setGravity(Gravity.CENTER);
            titleTV.setPadding(0, 15, 0, 15);
            titleTV.setTextSize(24f);
            titleTV.setTextColor(color);
            builder.setCustomTitle(titleTV);
        }

        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(positiveBtnText, positiveListener)
               .setNegativeButton(negativeBtnText, negativeListener);

        AlertDialog alert = builder.create();

        alert.show();

        TextView messagetv = (TextView) alert.findViewById(android.R.id.message);
        messagetv.setTypeface(IWaiterFonts.get(context)
                                          .getDaxCompactMedium());
        messagetv.setGravity(Gravity.CENTER);
        messagetv.setTextSize(22f);

        Button yesBtn = (Button) alert.findViewById(android.R.id.button1);
        yesBtn.setTypeface(IWaiterFonts.get(context)
                                       .getDaxCompactMedium());
        // The confirming button uses the red color instead of the passed color, unlike the
        // negative button below.
        yesBtn.setTextColor(context.getResources().getColor(R.color.iwaiter_closed_red));
        yesBtn.setTextSize(18f);

        Button noBtn = (Button) alert.findViewById(android.R.id.button2);
        noBtn.setTypeface(IWaiterFonts.get(context)
                                      .getDaxCompactMedium());
        noBtn.setTextColor(color);
        noBtn.setTextSize(18f);


        return ANY_DIALOG = alert;
    }

    /**
     * True only when the bundle is non-null and holds both the delayed order id and the delayed
     * restaurant id.
     */
    public static boolean isDelayedBundle(Bundle args) {
        return args != null && args.containsKey(MainActivity.EXTRA_DELAYED_ORDER_ID) && args
                .containsKey(MainActivity.EXTRA_DELAYED_RESTAURANT_ID);
    }

    /**
     * Builds "HH:mm" from two ints, for example 9 and 5 give "09:05".
     */
    public static String getFormattedTime(int pickUpHour, int pickUpMinute) {
        return getFormattedNumber(pickUpHour) + ":" + getFormattedNumber(pickUpMinute);
    }

    /**
     * One-digit values get a leading zero (7 gives "07") and two-digit values pass through. Values
     * of three or more characters, such as 123 or -10, return null, which string concatenation in
     * getFormattedTime turns into the text "null".
     */
    private static String getFormattedNumber(int number) {
        String result = Integer.toString(number);
        if (result.length() == 0 || result.length() > 2) {
            result = null;
        } else if (result.length() == 1) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Always two decimal places with at least one integer digit, for example 5 gives "5.00" and
     * 0.5 gives "0.50"; the decimal separator follows the default locale.
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");

    public static String priceToString(double price) {
        return DECIMAL_FORMAT.format(price);
    }

    /**
     * Divides by 100 in double arithmetic, so 1234 cents gives "12.34".
     */
    public static String priceInCentsToString(double price) {
        return DECIMAL_FORMAT.format(price / CENTS_POW);
    }

    private static int CENTS_SCALE = 2;
    private static int CENTS_POW = 100;

    /**
     * Truncates to int, then reads that as an unscaled value with two decimal places; 1234 gives
     * 12.34 and 1234.9 also gives 12.34.
     */
    public static double centsToDouble(double v) {
        return new BigDecimal(BigInteger.valueOf((int) v), CENTS_SCALE).doubleValue();
    }

    /**
     * Multiplies by 100 and rounds to the nearest whole number, for example 12.34 gives 1234; the
     * int result is widened back to float.
     */
    public static float doubleToCents(float price) {
        return Math.round(CENTS_POW * price);
    }

    // ADDS PLATFORM ID AND A DESCRIPTION OF APP VERSION, OS AND DEVICE
    public static void addDeviceInfoToParams(Map<String, Object> params) {
        // The version text comes from build config and the OS text from the running device. The
        // whole string is assembled with the default locale.
        final String iwaiter = String.format("Version %s(build %d); ", BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE);
        final String android = String.format("Android %s, API %d; ", Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT);
        final String device = "Device Model: " + Build.MODEL + "(" + Build.BRAND + ") ";
        // Both keys are put unconditionally, replacing any values already in params, so the map
        // must be non-null and mutable.
        params.put("platform", 1);
        params.put("platformInfo", iwaiter + android + device);
    }

    /**
     * True for null, for "" and for the exact text "null"; the comparison is case-sensitive, so
     * "NULL" counts as non-empty.
     */
    public static boolean isEmptyProfileString(String str) {
        return TextUtils.isEmpty(str) || str.equals("null");
    }

    /**
     * @param timeMillis milliseconds
     * @return time in format HH:mm
     */
    public static String millisTimeToStr(int timeMillis) {
        // Only one day is added or removed. For example -3600000 becomes 82800000 and formats as
        // "23:00", and 90000000 becomes 3600000 and formats as "01:00".
        if (timeMillis < 0) {
            timeMillis += DATE_LENGTH;
        } else if (timeMillis > DATE_LENGTH) {
            timeMillis -= DATE_LENGTH;
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        // GMT keeps the device time zone from shifting the result, so 0 always formats as "00:00".
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = new Date(timeMillis);
        return format.format(date);
    }

    /**
     * Returns milliseconds after midnight GMT, for example "09:30" gives 9 * 3600000 + 30 * 60000
     * = 34200000. Null, empty or unparseable text gives 0, so 0 cannot tell midnight apart from
     * failure.
     */
    public static int parseTime(String timeStr) {
        int result = 0;
        if (!TextUtils.isEmpty(timeStr)) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            // Parsing in GMT puts the date on the epoch day, so getTime() equals the time of day
            // and fits in an int.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                Date date = format.parse(timeStr);
                result = (int) date.getTime();
            } catch (ParseException e) {
                IWLogs.e("ParseTime", "Could not parse time: " + timeStr);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds a new list on each call, with Monday at index 0 and Sunday at index 6; the English
     * names are fixed and not localized.
     */
    public static List<String> daysOfWeek(){

        List<String> daysOfWeek = new ArrayList<String>();

        daysOfWeek.add("Monday");
        daysOfWeek.add("Tuesday");
        daysOfWeek.add("Wednesday");
        daysOfWeek.add("Thursday");
        daysOfWeek.add("Friday");
        daysOfWeek.add("Saturday");
        daysOfWeek.add("Sunday");

        return daysOfWeek;
    }

}
