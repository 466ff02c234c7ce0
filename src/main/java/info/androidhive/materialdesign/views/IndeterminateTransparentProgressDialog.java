package info.androidhive.materialdesign.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.androidhive.materialdesign.R;

/**
 * A centred spinner with a line of text beneath it, styled by ThemeProgressDialog. Instances come
 * only from the static show methods.
 */
public class IndeterminateTransparentProgressDialog extends Dialog {

    /**
     * This dialog's own text view: showProgress sets the text of the dialog it is called on.
     */
    private TextView textView;

    public void showProgress(String progressTxt){
        textView.setText(progressTxt);
    }

    public static IndeterminateTransparentProgressDialog show(Context context) {
        // The shorter overloads default to not cancelable, with no cancel listener.
        return show(context, false);
    }

    public static IndeterminateTransparentProgressDialog show(Context context,
                                                   boolean indeterminate) {
        return show(context, indeterminate, false, null);
    }

    public static IndeterminateTransparentProgressDialog show(Context context,
                                                   boolean indeterminate, boolean cancelable) {
        return show(context, indeterminate, cancelable, null);
    }

    public static IndeterminateTransparentProgressDialog show(Context context,
                                                   boolean indeterminate, boolean cancelable,
                                                   DialogInterface.OnCancelListener cancelListener) {

        IndeterminateTransparentProgressDialog d = new IndeterminateTransparentProgressDialog(
                context);

        // When not cancelable, a back press does not close the dialog, so the caller has to
        // dismiss it.
        d.setCancelable(cancelable);
        d.setOnCancelListener(cancelListener);

        /** TextView will display a progress message */
        TextView textView = new TextView(context);
        d.textView = textView;
        textView.setTextColor(Color.parseColor("#ffffff"));
        // Shown until showProgress sets other text.
        textView.setText("Loading...");
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        /** Progress bar will indicate the progress of certain operation */
        ProgressBar pBar = new ProgressBar(context);
        pBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        /** A linear layout will hold both progress bar and text view */
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Added in this order so the bar sits above the text.
        layout.addView(pBar);
        layout.addView(textView);

        /** LayoutParams will hold parameters for this layout */
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        /** addContentView adds the linear layout to the dialog */
        d.addContentView(layout, params);

        /** Shows the dialog only when a context is available */
        if (context != null)
            d.show();

        /** Returns this progress dialog to the caller */
        return d;
    }

    /**
     * Private, so every instance gets the theme and the text view is always created before
     * showProgress can run.
     */
    private IndeterminateTransparentProgressDialog(Context context) {
        super(context, R.style.ThemeProgressDialog);
    }
}
