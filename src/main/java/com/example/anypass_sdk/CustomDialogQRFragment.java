/*
 * Shows a QR view inside a themed dialog fragment, keeping the host activity in portrait while it
 * shows and setting the orientation back to unspecified on dismiss. The SHOW_CLOSE argument
 * decides whether a close icon appears; tapping it notifies the SDK singleton and then dismisses.
 * The fragment listens to the QR view, and if showing the QR fails it dismisses and passes the
 * message to the SDK's error callback.
 */
package com.example.anypass_sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class CustomDialogQRFragment extends DialogFragment implements AnyPassQRView.ShowQRListener{

    // public、クラス定数としてフラグキーを定義。他のクラスからも参照できるようにする
    public static final String SHOW_CLOSE = "SHOW_CLOSE";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // このダイアログのテーマを指定。Fragmentの標準メソッドをオーバーライド
    @Override
    public int getTheme() {
        // themesの style にあるテーマ
        return R.style.DialogTheme;
    }

    // フラグメントフローティングの情報を初期化するための重要な関数
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (getContext() != null) {
            boolean showClose; // この変数は後から参照できる
            final Bundle bundle = getArguments(); // 呼び出し元からデータを受け取る
            Activity activity = getActivity();
            if (null != activity) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // A missing bundle and a missing key both mean the close icon is shown.
            if (bundle != null) {
                showClose = bundle.getBoolean(SHOW_CLOSE, true);
            } else {
                showClose = true;
            }

            view = inflater.inflate(R.layout.dialog_qr, container, false);

            // qrViewにこのダイアログをリスナーとして渡す
            final AnyPassQRView qrView = view.findViewById(R.id.customQRView);
            // The listener is set before setupQRView, so any failure the view reports during setup
            // reaches this fragment.
            qrView.setShowQRListener(this);
            qrView.setupQRView();

            // close iconにクリック時の挙動をつける
            ImageView closeIcon = view.findViewById(R.id.closeIcon);
            if (showClose) {
                closeIcon.setVisibility(View.VISIBLE);
                closeIcon.setOnClickListener(v -> {
                    AnyPassSDK instance = AnyPassSDK.getInstance();
                    if (null != instance) {
                        instance.onQREventDismiss();
                    }
                    CustomDialogQRFragment.this.dismiss();
                });
            } else {
                closeIcon.setVisibility(View.GONE);
            }
        }

        // Without a context no view is built, so the dialog dismisses at once and returns null.
        if (null == view) {
            dismiss();
        }

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (null != activity) {
            // Undoes the portrait lock set in onCreateView, whichever way the dialog was
            // dismissed.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onShowQRFailed(@Nullable String msg) {
        dismiss();

        AnyPassSDK instance = AnyPassSDK.getInstance();
        if (null != instance) {
            instance.onShowQREventNGError(msg);
        }
    }
}
