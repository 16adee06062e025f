/*
 * Returns the application's package name as the given context reports it.
 */
package netlib.util;

import android.content.Context;

public class AppUtil {

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
