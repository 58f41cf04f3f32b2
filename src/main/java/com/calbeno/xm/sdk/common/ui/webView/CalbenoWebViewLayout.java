/*
 * Builds its whole view tree in the constructor, which is reached only through newInstance: a
 * vertical LinearLayout with an optional bar on top and the WebView taking the rest. The bar's
 * texts come from the TrackingContext strings provider and its colours from the SDK's resources.
 * Callers load content through getWebView.
 */
package com.calbeno.xm.sdk.common.ui.webView;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbeno.xm.sdk.common.utils.DisplayUtil;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;

/**
 * The container of a survey's web view. Full screen, a navigation bar with the survey title and a
 * done button sits above the web view; the done button acts as the back button, so the activity
 * decides what done means. In a modal, the modal's own layout provides the close button and only
 * the web view is added.
 */
public class CalbenoWebViewLayout extends LinearLayout {
    /**
     * Created once per layout and never replaced, so getWebView returns the same instance on every
     * call.
     */
    private final WebView webView;

    private CalbenoWebViewLayout(final Activity activity, boolean modal) {
        super(activity);
        setOrientation(VERTICAL);

        // Only the full-screen layout gets the bar; in a modal it is left out entirely.
        if (!modal) {
            addView(createNavigationBar(activity), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        // Survey pages need JavaScript and DOM storage to run.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Height 0 with weight 1 gives the web view all the height the bar leaves; without a bar
        // it fills the layout.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public static CalbenoWebViewLayout newInstance(Activity activity, boolean modal) {
        return new CalbenoWebViewLayout(activity, modal);
    }

    public WebView getWebView() {
        return webView;
    }

    private View createNavigationBar(final Activity activity) {
        final ValuesProvider valuesProvider = TrackingContext.getInstance().getStringsProvider();
        final DisplayUtil displayUtil = new DisplayUtil(activity.getResources().getDisplayMetrics());
        // Applied on every side of the bar; at density 2.0 this is 16 px.
        final int padding = displayUtil.dpToPx(8f);

        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(padding, padding, padding, padding);
        bar.setBackgroundColor(Util.getColorFromResource(activity, com.calbeno.xm.sdk.core.R.color.EXP_off_black));

        TextView title = new TextView(activity);
        title.setText(valuesProvider.getSurveyNavigationBarTitle());
        title.setTextColor(Util.getColorFromResource(activity, com.calbeno.xm.sdk.core.R.color.EXP_white));
        title.setTextSize(18f);
        // Width 0 with weight 1 lets the title take all the width the done button does not,
        // pushing the button to the right end.
        bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        Button done = new Button(activity);
        done.setText(valuesProvider.getReturnToAppText());
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the activity's back handling, so done and the system back button
                // behave alike.
                activity.onBackPressed();
            }
        });
        bar.addView(done, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return bar;
    }
}
