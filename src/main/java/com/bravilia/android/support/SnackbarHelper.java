/*
 * Shows short Snackbar messages with a shared background colour, FontManager's medium typeface and
 * a per-method text colour. Each show method builds the Snackbar on the given view, restyles its
 * message TextView and shows it. If any step throws, it falls back to a Toast of the same text
 * through showToast. showToast posts to the main looper, so it can be called from any thread. The
 * methods differ only in where the text comes from and which text colour they use.
 */
package com.bravilia.android.support;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.bravilia.android.R;

/**
 * Snackbar 工具类
 * 统一管理应用中所有 Snackbar 的显示
 * 单例模式
 */
public class SnackbarHelper {

    private static final SnackbarHelper instance = new SnackbarHelper();

    private SnackbarHelper() {
    }

    public static SnackbarHelper getInstance() {
        return instance;
    }

    /**
     * 显示网络连接失败 Snackbar
     */
    public void showConnectSnackbar(View layout) {
        try {
            // Text and colours are resolved through the view's application context, so layout must
            // be attached to a usable Context.
            Snackbar snackbar = Snackbar.make(layout, layout.getContext().getApplicationContext().getResources().getString(R.string.registrationCheckConnect), Snackbar.LENGTH_SHORT);
            View snackbarLayout = snackbar.getView();
            snackbarLayout.setBackgroundColor(layout.getContext().getApplicationContext().getResources().getColor(R.color.password_recovery_snack_bar_background));
            // snackbar_text is the message TextView inside the Snackbar's own view. Restyling it
            // changes the font and colour without a custom layout.
            TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
            tv.setTypeface(FontManager.getMediumTypeface(layout.getContext().getApplicationContext()));
            tv.setTextColor(layout.getContext().getApplicationContext().getResources().getColor(R.color.watermelon));
            snackbar.show();
        } catch (Exception e) {
            String message = GlobalApplication.getAppContext().getResources().getString(R.string.registrationCheckConnect);
            showToast(message);
        }
    }

    /**
     * 显示未登录 Snackbar
     */
    public void showNotLoginSnackbar(View layout) {
        try {
            Snackbar snackbar = Snackbar.make(layout, layout.getContext().getApplicationContext().getResources().getString(R.string.notLoginError), Snackbar.LENGTH_SHORT);
            View snackbarLayout = snackbar.getView();
            snackbarLayout.setBackgroundColor(layout.getContext().getApplicationContext().getResources().getColor(R.color.password_recovery_snack_bar_background));
            TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
            tv.setTypeface(FontManager.getMediumTypeface(layout.getContext().getApplicationContext()));
            // This fixed-message variant uses white text, while the other variants use watermelon
            // or a caller-chosen colour.
            tv.setTextColor(layout.getContext().getApplicationContext().getResources().getColor(R.color.white));
            snackbar.show();
        } catch (Exception e) {
            String message = GlobalApplication.getAppContext().getResources().getString(R.string.notLoginError);
            showToast(message);
        }
    }

    /**
     * 显示自定义文本 Snackbar (字符串资源ID)
     */
    public void showSnackbar(View layout, int textResId) {
        try {
            // textResId must name a string resource, because the fallback resolves it the same
            // way.
            Snackbar snackbar = Snackbar.make(layout, layout.getContext().getApplicationContext().getResources().getString(textResId), Snackbar.LENGTH_SHORT);
            View snackbarLayout = snackbar.getView();
            snackbarLayout.setBackgroundColor(layout.getContext().getApplicationContext().getResources().getColor(R.color.password_recovery_snack_bar_background));
            TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
            tv.setTypeface(FontManager.getMediumTypeface(layout.getContext().getApplicationContext()));
            tv.setTextColor(layout.getContext().getApplicationContext().getResources().getColor(R.color.watermelon));
            snackbar.show();
        } catch (Exception e) {
            String message = GlobalApplication.getAppContext().getResources().getString(textResId);
            showToast(message);
        }
    }

    /**
     * 显示自定义文本 Snackbar (任意字符串)
     */
    public void showSnackbarMessage(View layout, String text) {
        try {
            // The text is used as given, and the fallback Toast shows the same string, so that
            // path needs no resource lookup.
            Snackbar snackbar = Snackbar.make(layout, text, Snackbar.LENGTH_SHORT);
            View snackbarLayout = snackbar.getView();
            snackbarLayout.setBackgroundColor(layout.getContext().getApplicationContext().getResources().getColor(R.color.password_recovery_snack_bar_background));
            TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
            tv.setTypeface(FontManager.getMediumTypeface(layout.getContext().getApplicationContext()));
            tv.setTextColor(layout.getContext().getApplicationContext().getResources().getColor(R.color.watermelon));
            snackbar.show();
        } catch (Exception e) {
            showToast(text);
        }
    }

    /**
     * 显示使用指定文字颜色的 Snackbar
     */
    public void showSnackbarWithColor(View layout, int textResId, int colorResId) {
        try {
            Snackbar snackbar = Snackbar.make(layout, layout.getContext().getApplicationContext().getResources().getString(textResId), Snackbar.LENGTH_SHORT);
            View snackbarLayout = snackbar.getView();
            snackbarLayout.setBackgroundColor(layout.getContext().getApplicationContext().getResources().getColor(R.color.password_recovery_snack_bar_background));
            TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
            tv.setTypeface(FontManager.getMediumTypeface(layout.getContext().getApplicationContext()));
            // colorResId is a colour resource id, not a packed colour value; getColor resolves it
            // before use.
            tv.setTextColor(layout.getContext().getApplicationContext().getResources().getColor(colorResId));
            snackbar.show();
        } catch (Exception e) {
            String message = GlobalApplication.getAppContext().getResources().getString(textResId);
            showToast(message);
        }
    }

    /**
     * 显示 Toast 提示
     * post Runnable 到 mainHandler 以确保在主线程正常执行
     */
    public void showToast(String message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the Toast does not depend on any view or
                // Activity still being alive.
                Toast.makeText(GlobalApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
            }
        };
        // A new main-looper Handler is created on each call. Posting defers the Toast even when
        // the caller is already on the main thread, so it shows after the current work returns.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
