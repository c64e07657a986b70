package cn.brisadex.customer.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shared helpers, and state handed between the pay screens and the pay result handlers.
 */
public class Utils {

    /**
     * Id of the order being paid through WeChat or Alipay; set when the payment starts and reset
     * to "" once the success screen has it.
     */
    public static String order_id = "";

    /**
     * True when the WeChat payment in progress is a VIP recharge, not an order payment.
     */
    public static boolean isRecharge = false;

    private Utils() {
    }

    /**
     * Returns the versionName of this app's package, or "" when it cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Hides the soft keyboard shown for view's window.
     */
    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
