/*
 * Wraps an AlertDialog built once in the constructor from a title, a message and one or two
 * buttons. Each button press is passed to a listener together with the ErrorDialogType given at
 * construction. The listener field is read only when a button is clicked, so it may be set after
 * construction but must be set before the user can press a button. showDialog and hideDialog then
 * show and dismiss that same AlertDialog.
 */
package info.androidhive.materialdesign.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class ErrorDialog {

    private AlertDialog mAlertDialog;

    public ErrorCalBackListener getErrorCalBackListener() {
        return mErrorCalBackListener;
    }

    public void setErrorCalBackListener(ErrorCalBackListener errorCalBackListener) {
        mErrorCalBackListener = errorCalBackListener;
    }

    private ErrorCalBackListener mErrorCalBackListener;

    public ErrorDialog(Context context, String errorTitle, String errorMessage,
                       final String positiveButtonText, String negativeButtonText,
                       final ErrorDialogType dialogType) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);

        // An empty title or message is left unset rather than shown blank. The title, message and
        // negative text must be non-null because isEmpty is called on each.
        if (!errorTitle.isEmpty())
            alertDialogBuilder.setTitle(errorTitle);

        if (!errorMessage.isEmpty())
            alertDialogBuilder.setMessage(errorMessage);

        alertDialogBuilder.setPositiveButton(positiveButtonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mErrorCalBackListener.onPositiveButtonPressed(dialogType);
                    }

                });

        // With an empty negative text the dialog has only the positive button, so
        // onNegativeButtonPressed is never called.
        if (!negativeButtonText.isEmpty()) {

            alertDialogBuilder.setNegativeButton(negativeButtonText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mErrorCalBackListener.onNegativeButtonPressed(dialogType);
                        }
                    });
        }

        mAlertDialog = alertDialogBuilder.create();
    }

    public void showDialog() {
        mAlertDialog.show();
    }

    public void hideDialog() {
        mAlertDialog.dismiss();
    }

    public enum ErrorDialogType {
        INTERNET_CONNECTION_ERROR, DEFAULT_ERROR
    }

    public interface ErrorCalBackListener {
        void onPositiveButtonPressed(ErrorDialogType dialogType);
        void onNegativeButtonPressed(ErrorDialogType dialogType);
    }
}
