/*
 * Base activity that applies the user's saved culture as the app locale before any content is
 * created. It then makes the window fullscreen and lets it use the notch cutout.
 */
package app.datastream3;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.diagnostic.common.DisplayUtils;
import com.draronex.settings.ProfileStore;
import com.draronex.settings.UserProfile;

import java.util.Locale;

public class LocalizedActivity extends AppCompatActivity {
	public DiagnosticAppManager app;

	public final String getUserCulture() {
		UserProfile userProf;
		if (app != null && app.clientConfig != null) {
			// The profile comes from the running app manager's config when it exists; otherwise it
			// is loaded from ProfileStore.
			userProf = app.clientConfig.state.profileSource.currentUserProfile();
		} else {
			userProf = ProfileStore.load(this, true).getUserProfile();
		}
		return userProf.getCulture();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		this.overridePendingTransition(0, 0);
		this.app = DiagnosticAppManager.instance;
		Locale locale;
		String culture = getUserCulture();
		if (TextUtils.isEmpty(culture)) {
			culture = "en";
		}

		// indexOf must be above zero, so a culture starting with "-" takes the plain branch. For
		// example, "zh-CN" becomes SIMPLIFIED_CHINESE, "zh-HK" becomes TRADITIONAL_CHINESE and
		// "de-AT" becomes Locale("de").
		if (culture.indexOf("-") > 0) {
			String[] cultures = culture.split("-");
			switch (cultures[1].toLowerCase(Locale.ENGLISH)) {
				case "cn":
					locale = Locale.SIMPLIFIED_CHINESE;
					break;
				case "tw":
				case "hk":
					locale = Locale.TRADITIONAL_CHINESE;
					break;
				default:
					locale = new Locale(cultures[0].toLowerCase());
					break;
			}
		} else {
			locale = new Locale(culture.toLowerCase());
			// The bare code "br" is turned into Portuguese with region BR.
			if (culture.equals("br")) {
				locale = new Locale.Builder().setLanguage("pt").setRegion("BR").build();
			}
		}
		Locale.setDefault(locale);
		Configuration config = getResources().getConfiguration();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		config.locale = locale;
		getResources().updateConfiguration(config, dm);
		// The configuration is updated before super.onCreate, so resources loaded from then on use
		// the new locale.
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		View decorView = window.getDecorView();
		int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(option);
		DisplayUtils.enableNotchCutout(getWindow());
	}
}
