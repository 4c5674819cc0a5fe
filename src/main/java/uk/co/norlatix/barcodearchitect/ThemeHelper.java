/*
 * Resolves theme attributes to resource ids and applies the light or dark theme chosen in
 * Settings; setActivityTheme reads the cached form theme and must run before the activity inflates
 * its views.
 */
package uk.co.norlatix.barcodearchitect;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

public class ThemeHelper {

	public static int getThemeIcon(Context context, int resid) {
		if (context == null) {
			return 0;
		}
		TypedValue val = new TypedValue();
		context.getTheme().resolveAttribute(resid, val, true);
		return val.resourceId;
	}

	public static void setActivityTheme(Activity activity) {
		try {
			int formtheme = Settings.getInstance().getFormTheme();
			// Codes other than 0 and 1 leave the activity's current theme unchanged.
			switch(formtheme) {
				case 0:
					activity.setTheme(R.style.MainTheme);
					break;
				case 1:
					activity.setTheme(R.style.MainTheme_Dark);
					break;
			}
		} catch(Exception e) {

		}
	}
}
