/*
 * Shows an alert with a fixed error title, a message carried in the fragment arguments, and a
 * single OK button. showErrorDialog builds it from a string resource and shows it under a tag. The
 * OK handler looks the dialog up by that tag and dismisses it. The message survives in the
 * arguments Bundle, but the click and dismiss listeners are plain fields that must be set before
 * the dialog is shown.
 */
package com.google.android.apps.cultural.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.apps.cultural.R;

public class ErrorDialogFragment extends DialogFragment {
  private static final String ERROR_DIALOG_FRAGMENT_TAG = "error_dialog_fragment";
  private static final String ERROR_DESCRIPTION_PARCEL_KEY = "errorDesc";  
  private DialogInterface.OnDismissListener dismissListener;
  private DialogInterface.OnClickListener listener;
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The arguments must have been set, as newInstance does; the message is read from them.
    String errorDesc = getArguments().getString(ERROR_DESCRIPTION_PARCEL_KEY);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
      .setTitle(R.string.loading_error)
      .setMessage(errorDesc)
      .setPositiveButton(R.string.error_dialog_ok, listener);
    return builder.create();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    // A touch outside the dialog cancels it.
    getDialog().setCanceledOnTouchOutside(true);
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return super.onCreateView(inflater, container, savedInstanceState);
  }
  
  public static ErrorDialogFragment newInstance(String errorDescription) {
    ErrorDialogFragment frag = new ErrorDialogFragment();
    Bundle args = new Bundle();
    args.putString(ERROR_DESCRIPTION_PARCEL_KEY, errorDescription);
    frag.setArguments(args);
    return frag;
  }
  
  public void setListener(DialogInterface.OnClickListener listener) {
    this.listener = listener;
  }
  
  public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
    this.dismissListener = dismissListener;
  }
  
  public static ErrorDialogFragment showErrorDialog(final Activity activity, int errorTextId) {
    // Uses the shared default tag, which the OK handler later uses to find the dialog.
    return showErrorDialog(activity, ERROR_DIALOG_FRAGMENT_TAG, errorTextId);
  }
  
  public static ErrorDialogFragment showErrorDialog(final Activity activity, 
      final String tag, int errorTextId) {
    FragmentManager fm = activity.getFragmentManager();
    ErrorDialogFragment errorDialog =
        newInstance(activity.getResources().getString(errorTextId));
    errorDialog.setListener(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        // The dialog is found through the activity's fragment manager at click time, rather than
        // through a captured reference.
        hideErrorDialog(activity, tag);
      }
    });
    errorDialog.show(fm, tag);
    return errorDialog;
  }

  private static void hideErrorDialog(Activity activity, String tag) {
    FragmentManager fm = activity.getFragmentManager();
    DialogFragment diag = (DialogFragment)fm.findFragmentByTag(tag);
    if (diag != null) {
      // Dismiss the dialog itself and then the fragment
      diag.getDialog().dismiss();
      diag.dismiss();
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // The dismiss listener is optional; without one, only the superclass handling runs.
    if (dismissListener != null) {
      dismissListener.onDismiss(dialog);
    }
  }
}
