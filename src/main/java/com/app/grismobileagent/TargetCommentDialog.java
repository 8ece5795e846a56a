/*
 * Shows a dialog with one text field and hands the typed comment to a listener when the confirm
 * button is pressed. The caller sets the title, a view id and the listener on the fragment, and
 * onCreateDialog builds the dialog from them. The view id goes back to the listener unchanged, so
 * one listener can tell which view a comment belongs to.
 */
package com.app.grismobileagent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TargetCommentDialog extends DialogFragment {
    private Dialog mDialog;
    private EditText input;

    /**
     * This is read when the dialog is built. setTitle also updates a dialog that has already been
     * built.
     */
    private String mTitle = "Введите комментарий";
    private OnOkPressListener mOnOkPressListener = null;
    private int mViewId = 0;

    public interface OnOkPressListener {
        void onOkPress(DialogInterface dialog, int viewId, String comment);
    }

    public TargetCommentDialog() {
        super();

        mDialog = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // this is set the title for the alert dialog
        builder.setTitle(mTitle);

        // The layout must contain an EditText with the id android.R.id.edit, since the cast and
        // setInputType below depend on it.
        LinearLayout container = (LinearLayout) View.inflate(getActivity(), R.layout.target_comment_dialog, null);

        input  = (EditText) container.findViewById(android.R.id.edit);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(container);

        // this is the ok button
        builder.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {

            // The listener and view id are read at click time, so setting them after the dialog is
            // shown still takes effect. The comment may be an empty string.
            public void onClick(DialogInterface dialog, int which) {
                String comment = input.getText().toString();

                if (mOnOkPressListener != null){
                    mOnOkPressListener.onOkPress(dialog, mViewId, comment);
                }
            }
        });

        // this is the Cancel button
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        mDialog = builder.create();

        return mDialog;
    }

    /**
     * Before onCreateDialog runs, only the field is stored.
     */
    public void setTitle(String title){
        mTitle = title;
        if (mDialog == null) return;
        mDialog.setTitle(mTitle);
    }

    public void setViewId(int i) {
        mViewId = i;
    }

    public void setOnOkPressListener(OnOkPressListener listener){
        mOnOkPressListener = listener;
    }
}
