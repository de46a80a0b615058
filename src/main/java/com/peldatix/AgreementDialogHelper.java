/*
 * Shows a full-screen dialog whose WebView loads a license page or a legal-notice page, chosen by
 * the user's culture and the app's package name. The helper also holds the context, start page,
 * preferences and message handler that the click listeners in this package read through its public
 * fields.
 */
package com.peldatix;

import android.view.View;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.plugin.StartPage;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.diagnostic.common.DisplayUtils;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ProfileStore;
import com.draronex.settings.UserProfile;
import com.ralmezo.SMARTBT.R;

public final class AgreementDialogHelper {

    public Context context;
    public DiagnosticAppManager appCore;
    public StartPage store;
    public SharedPreferences preferences;
    public DiagnosticApplication application;
    public PrintMessageHandler handler;

    /**
     * Resolves the culture in this order: the running application's user profile, then a profile
     * loaded through ProfileStore, then an empty string when nothing loads.
     */
    public final String getCulture() {
        DiagnosticApplication application = this.application;
        if (application != null && application.settingsProfile.profileHolder.getUserProfile() != null) {
            return application.settingsProfile.profileHolder.getUserProfile().getCulture();
        }
        ApplicationProfile applicationProfile = ProfileStore.load(appCore.context, true);
        if (applicationProfile == null) {
            return "";
        }
        UserProfile userProfile = applicationProfile.getUserProfile();
        return userProfile.getCulture();
    }

    public AgreementDialogHelper(Context context, StartPage store, SharedPreferences preferences,
                                 PrintMessageHandler handler, DiagnosticAppManager appCore, DiagnosticApplication application) {
        this.context = context;
        this.store = store;
        this.preferences = preferences;
        this.handler = handler;
        this.appCore = appCore;
        this.application = application;
    }


    /**
     * A mode of 1 selects the software license page and title, and any other value selects the
     * legal notices page. The dialog's own button only dismisses it.
     */
    public final void showAgreement(int mode) {
        Dialog dialog = new Dialog(this.context, R.style.FullScreenDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.agreement_html);
        Window window = dialog.getWindow();
        // As an ARGB int, -1 is opaque white, and -1 for both layout sizes means MATCH_PARENT, so
        // the dialog covers the whole screen.
        window.setBackgroundDrawable(new ColorDrawable(-1));
        window.setLayout(-1, -1);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        DisplayUtils.enableNotchCutout(window);

        WebView webView = dialog.findViewById(R.id.webview);
        Button button = dialog.findViewById(R.id.button);
        TextView textView = dialog.findViewById(R.id.textView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        String packageSuffix = this.getPackageSuffix();
        String culture = this.getCulture();
        String language;
        String site;
        // An empty culture, as when no profile loads, falls back to the Chinese page just as
        // "zh-CN" does; every other culture gets the global site in English.
        if(culture.isEmpty() || culture.equals("zh-CN")){
            language = "CN";
            site = "cnsite";
        }else {
            language = "EN";
            site = "globalsite";
        }

        // The page address is built from the site, a template folder chosen by mode, the package
        // suffix and the language code.
        String urlStr = "https://apigw."+ site +
                (mode == 1 ? ".example/padgdsvc/template/xy/" : ".example/padgdsvc/template/ys/") +
                packageSuffix + "/"+ language +".html";

        textView.setText(mode == 1 ? R.string.software_license : R.string.legal_notices);

        // 加载HTML文件
        webView.loadUrl(urlStr);

        button.setOnClickListener(new DialogDismissListener(dialog));

        dialog.show();

    }

    /**
     * Returns the text after the last dot, so "a.b.c" yields "c"; a name with no dot gives
     * lastIndexOf -1, and the whole name is returned.
     */
    public final String getPackageSuffix() {
        String packageName = context.getPackageName();
        int lastDotIndex = packageName.lastIndexOf('.');
        return packageName.substring(lastDotIndex + 1);
    }
}
