/*
 * Shows a full-screen error dialog and reports the pressed button to a listener supplied by the
 * caller. The constructor only stores the texts, flags and TypeDialog. onCreate inflates
 * dialog_err, fills the views and wires the buttons. onStart then makes the window fill the screen
 * and turns off cancelling. Both buttons dismiss the dialog before calling the listener, so the
 * listener runs after the dialog has closed.
 */
package com.example.anypass_sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.anypass_sdk.R;

import androidx.appcompat.content.res.AppCompatResources;

public class DialogErr extends Dialog {
    /**
     * Callback for the two buttons. Each call carries the dialog's TypeDialog, so one listener can
     * serve several dialogs and tell them apart.
     */
    public interface IOnPressFromDialog {
        void onPressCloseDialog(boolean is_scan_null, TypeDialog typeDialog);

        void onPressOptionDialog(boolean isNomal, TypeDialog typeDialog);
    }

    private final String strTitle;
    private final String strContent;
    private final boolean isShowBtnOption;
    private final boolean isShowTitle;
    private final String strBtnOption;

    /**
     * Both click handlers call this without a null check, so it must be non-null before any button
     * is pressed.
     */
    private final IOnPressFromDialog iOnPressFromDialog;
    private final TypeDialog typeDialog;

    public DialogErr(Context context, Activity activity, String title_err, String content, IOnPressFromDialog iOnPressFromDialog, boolean isShowBtnOption,
                     boolean isShowTitle, String strBtnOption, TypeDialog typeDialog) {
        super(context);
        this.strTitle = title_err;
        this.strContent = content;
        this.iOnPressFromDialog = iOnPressFromDialog;
        this.isShowBtnOption = isShowBtnOption;
        this.isShowTitle = isShowTitle;
        this.strBtnOption = strBtnOption;
        this.typeDialog = typeDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_err);

        TextView btn_close = findViewById(R.id.btn_close);
        TextView btn_option = findViewById(R.id.btn_option);
        TextView tv_content = findViewById(R.id.tv_content);
        TextView tv_title = findViewById(R.id.tv_title);

        tv_content.setText(strContent);
        if (isShowTitle) {
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(strTitle);
        }
        // The title and option button are only ever made visible here. When a flag is false they
        // keep whatever visibility the layout gives them.
        if (isShowBtnOption) {
            btn_option.setVisibility(View.VISIBLE);
            btn_option.setText(strBtnOption);
        }
        btn_close.setOnClickListener((view) -> {
            dismiss();
            // The first argument is true only for the two camera errors, err_per_cam and err_cam,
            // and false for err_content and none.
            if (typeDialog == TypeDialog.err_per_cam || typeDialog == TypeDialog.err_cam) {
                iOnPressFromDialog.onPressCloseDialog(true, typeDialog);
            } else {
                iOnPressFromDialog.onPressCloseDialog(false, typeDialog);
            }
        });
        btn_option.setOnClickListener((view) -> {
            dismiss();
            // The option button always passes true as its first argument, whatever the TypeDialog
            // is.
            iOnPressFromDialog.onPressOptionDialog(true, typeDialog);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on each start, so the back key and touches outside the window do not close the
        // dialog.
        setCancelable(false);
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ctm_bg_dialog));
        }
    }
}
