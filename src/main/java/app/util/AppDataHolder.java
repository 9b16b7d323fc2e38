/*
 * Obtains the private "appdata" shared preferences through the supplied context.
 */
package app.util;

import android.content.Context;

public class AppDataHolder {

    public static AppDataHolder instance;

    public void initPrefs(Context context) {
        context.getSharedPreferences("appdata",
                Context.MODE_PRIVATE);
    }
}
