/*
 * Builds a dialog from newInstance's arguments, which are kept in the fragment's argument Bundle
 * and read back in onCreate, onCreateView and onCancel. The inflated layout must contain views
 * with the ids alert_dialog_text and alert_dialog_positive_button. The listener is a plain field
 * set through setListener, so it is not among the saved arguments.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;

/**
 * A dialog showing a text in the given layout. Its button tells the listener with the dialog's
 * type, then dismisses it; cancelling it counts as the negative answer.
 */
public class AlertDialogFragment extends DialogFragment {
    private static final String ARG_TEXT = "text";
    private static final String ARG_TYPE = "alert_dialog_type";
    private static final String ARG_LAYOUT = "layout";
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_CANCELED_ON_TOUCH_OUTSIDE = "canceled_on_touch_outside";

    /**
     * Null until setListener runs; each callback checks it, so with no listener nothing is
     * reported.
     */
    private OnButtonClickListener mListener;

    public interface OnButtonClickListener {
        void onPositiveClick(int alertDialogType);

        void onNegativeClick(int alertDialogType);
    }

    public static AlertDialogFragment newInstance(String text, int alertDialogType, int layoutResId,
                                                  boolean cancelable, boolean canceledOnTouchOutside) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putInt(ARG_TYPE, alertDialogType);
        args.putInt(ARG_LAYOUT, layoutResId);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        args.putBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE, canceledOnTouchOutside);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelability is set here, before the dialog is shown.
        setCancelable(getArguments().getBoolean(ARG_CANCELABLE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Set here because getDialog returns the dialog by the time the view is created.
        getDialog().setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE));
        View view = inflater.inflate(args.getInt(ARG_LAYOUT), container, false);
        ((TextView) view.findViewById(R.id.alert_dialog_text)).setText(args.getString(ARG_TEXT));
        view.findViewById(R.id.alert_dialog_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPositiveClick(args.getInt(ARG_TYPE));
                }
                // dismiss does not trigger onCancel, so a positive click never also reports a
                // negative one.
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onNegativeClick(getArguments().getInt(ARG_TYPE));
        }
    }
}
