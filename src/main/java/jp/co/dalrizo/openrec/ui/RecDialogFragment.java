/*
 * Shows a list dialog of recording types; a tap stores the item's index through MovieEditModel as
 * the playing recording type. The listener given to show runs whenever the dialog goes away,
 * whether an item was picked or the dialog was cancelled.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;

/**
 * The dialog in which the player picks the play recording's type: play only, play with the face
 * camera, or play with the voice.
 */
public class RecDialogFragment extends DialogFragment {
    private static final String TAG = "rec_dialog";

    /**
     * Held only by this instance, not in the fragment's arguments.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    public static void show(Activity activity, DialogInterface.OnDismissListener listener) {
        RecDialogFragment fragment = new RecDialogFragment();
        fragment.mOnDismissListener = listener;
        fragment.show(activity.getFragmentManager(), TAG);
    }

    public static void clearRecordingType(Context context) {
        // Resets the stored type to RECORDING_UNKNOWN, the same value that is read when no type
        // was ever chosen.
        MovieEditModel.setPlayingRecType(context, PlayingRecFragment.RECORDING_UNKNOWN);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The items stand in the order of the modes: 0 play only, 1 face camera, 2 voice.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.playing_rec_type_title)
                .setItems(R.array.playing_rec_types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list dialog dismisses itself after this click, so the dismiss
                        // listener runs with the new type already stored.
                        MovieEditModel.setPlayingRecType(getActivity(), which);
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A cancelled dialog also ends up here, with the stored type left as it was.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
