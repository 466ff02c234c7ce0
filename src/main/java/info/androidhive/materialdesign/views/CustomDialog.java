/*
 * Wraps an Android support AlertDialog that is built once in the constructor from a title, a
 * message, button labels and a DialogType, and reports button presses to a CallBackListener along
 * with that type. For the two disclaimer types it adds a "Do not show again?" checkbox, whose
 * state is saved through LocalPreferences when the positive button is pressed. Callers construct
 * the dialog, set the listener, then call showDialog and hideDialog.
 */
package info.androidhive.materialdesign.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.utils.LocalPreferences;

public class CustomDialog {
    /**
     * Each value is passed back to the listener so that one listener can tell dialogs apart; only
     * DISCLAIMER and DISCLAIMER_EXT change how the dialog is built.
     */
    public enum DialogType {
        INTERNET_CONNECTION_ERROR,
        DEFAULT_POPUP,
        DISCLAIMER,
        DISCLAIMER_EXT,
        DEFAULT_ERROR
    }

    /**
     * Created in the constructor and never replaced, so setCancelable, showDialog and hideDialog
     * all act on the same instance.
     */
    private AlertDialog mAlertDialog;

    private CallBackListener mCallBackListener;

    public CallBackListener getCallBackListener() {
        return mCallBackListener;
    }

    public void setCallBackListener(CallBackListener listener) {
        mCallBackListener = listener;
    }

    public void setCancelable(boolean flag) {
        mAlertDialog.setCancelable(flag);
    }

    public interface CallBackListener {
        void onPositiveButtonPressed(DialogType actionType);
        void onNegativeButtonPressed(DialogType actionType);
    }

    /**
     * Set only for the disclaimer types; the positive click handler checks it for null to decide
     * whether to save a preference.
     */
    private CheckBox mShowAgain;

    /**
     * Title, message and negativeButton must be non-null, because isEmpty is called on each; an
     * empty title or message is simply not set on the builder.
     */
    public CustomDialog(final Context context,
                        String title,
                        String message,
                        String positiveButton,
                        String negativeButton,
                        final DialogType dialogType) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // Both disclaimer branches build the same checkbox inside a FrameLayout, with margins on
        // its layout params that inset it from the container's left and top edges.
        if (dialogType == DialogType.DISCLAIMER) {
            mShowAgain = new CheckBox(context);
            FrameLayout checkBoxContainer = new FrameLayout(context);
            FrameLayout.LayoutParams checkBoxParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            checkBoxParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.disclaimer_checkbox_margin);
            checkBoxParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.disclaimer_checkbox_margin);
            checkBoxContainer.addView(mShowAgain);
            mShowAgain.setText("Do not show again?");
            mShowAgain.setLayoutParams(checkBoxParams);
            alertDialogBuilder.setView(checkBoxContainer);
        } else if (dialogType == DialogType.DISCLAIMER_EXT) {
            mShowAgain = new CheckBox(context);
            FrameLayout checkBoxContainer = new FrameLayout(context);
            FrameLayout.LayoutParams checkBoxParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            checkBoxParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.disclaimer_checkbox_margin);
            checkBoxParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.disclaimer_checkbox_margin);
            checkBoxContainer.addView(mShowAgain);
            mShowAgain.setText("Do not show again?");
            mShowAgain.setLayoutParams(checkBoxParams);
            alertDialogBuilder.setView(checkBoxContainer);
        }

        // set title
        if (!title.isEmpty())
            alertDialogBuilder.setTitle(title);

        // set message
        if (!message.isEmpty())
            alertDialogBuilder.setMessage(message);

        // set positive button
        alertDialogBuilder.setPositiveButton(positiveButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // DISCLAIMER saves through saveDisclaimerHidden and DISCLAIMER_EXT through
                        // saveEXTDisclaimerHidden; the saved value is the tick state, so an
                        // unticked box stores false.
                        if (mShowAgain != null) {
                            if (dialogType != DialogType.DISCLAIMER_EXT) {
                                LocalPreferences localPreferences = new LocalPreferences(context);
                                localPreferences.saveDisclaimerHidden(mShowAgain.isChecked());
                            } else {
                                LocalPreferences localPreferences = new LocalPreferences(context);
                                localPreferences.saveEXTDisclaimerHidden(mShowAgain.isChecked());
                            }
                        }

                        // The listener is read when the button is clicked, not at construction, so
                        // it may be set at any point before the user presses a button.
                        mCallBackListener.onPositiveButtonPressed(dialogType);
                    }
                });

        // With an empty negative label the dialog gets no negative button, and only the positive
        // callback can fire.
        if (!negativeButton.isEmpty()) {
            alertDialogBuilder.setNegativeButton(negativeButton,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            mCallBackListener.onNegativeButtonPressed(dialogType);
                        }
                    });
        }

        // create alert dialog
        mAlertDialog = alertDialogBuilder.create();
    }

    public void showDialog() {
        mAlertDialog.show();
    }

    public void hideDialog() {
        mAlertDialog.dismiss();
    }


}
