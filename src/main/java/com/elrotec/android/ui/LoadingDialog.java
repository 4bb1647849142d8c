/*
 * Shows one app-wide spinner dialog held in static fields, so any caller can show or hide it
 * without holding a reference. show() first dismisses any previous dialog. It then builds a
 * title-less, transparent dialog holding a rotating image and routes cancel events to a static
 * listener. hide() dismisses the dialog and clears both static fields.
 */
package com.elrotec.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

public class LoadingDialog {

    private static Dialog dialog = null;
    /**
     * Read when the dialog is cancelled, not when it is shown, so the listener in place at cancel
     * time gets the callback.
     */
    private static LoadingDialogCancelListener cancelListener = null;

    public LoadingDialog() {
        super();
    }

    /**
     * show() overwrites this field from its context, so a listener set before show() is lost; set
     * it after show() to use a listener other than the context.
     */
    public static void setLoadingDialogCancelListener(LoadingDialogCancelListener listener) {
        cancelListener = listener;
    }

    public static Dialog getDialog() {
        return dialog;
    }

    public static boolean isShow() {
        return dialog == null ? false : dialog.isShowing();
    }

    public static void show(Context context, boolean cancelable) {
        try {

            if (dialog != null) {
                hide();
            }

            // The context must be able to host a dialog, such as an Activity; failures here and
            // below are caught and only logged.
            dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent background leaves only the spinner visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setImageResource(R.drawable.spinner_blue_48);

            Animation rotateImage = AnimationUtils.loadAnimation(context, R.anim.animation_lodingprogress);
            // RESTART makes each repetition begin from the start; how often it repeats comes from
            // the animation resource.
            rotateImage.setRepeatMode(Animation.RESTART);
            imageView.startAnimation(rotateImage);

            dialog.addContentView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dialog.setCancelable(cancelable);
            dialog.show();

            // A context that implements LoadingDialogCancelListener becomes the listener;
            // otherwise any earlier listener is cleared.
            if (context instanceof LoadingDialogCancelListener) {
                cancelListener = (LoadingDialogCancelListener) context;
            } else {
                cancelListener = null;
            }

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LogUtil.d("cancelListener = " + String.valueOf(cancelListener));
                    // Cancel fires on a back press only when cancelable is true; the dismiss() in
                    // hide() does not trigger it.
                    if (cancelListener != null) {
                        cancelListener.onLoadingDialogCancel();
                    }
                }
            });

        } catch (Exception e) {
            LogUtil.e("------------------------------------------");
            LogUtil.e(e);
            LogUtil.e("------------------------------------------");
        }
    }

    public static void hide() {
        try {

            if (dialog != null) {
                dialog.dismiss();
            }

        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            // Cleared even if dismiss throws, so isShow() returns false after hide(); the listener
            // goes with it, so no finished activity stays held.
            dialog = null;
            cancelListener = null;
        }
    }
}
