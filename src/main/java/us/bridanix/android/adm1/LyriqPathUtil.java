/*
 * Tests a path prefix, but only when the application reports the matching build flag.
 */
package us.bridanix.android.adm1;

import com.zenlabex.android.NuvoApplication;

public class LyriqPathUtil {

    public static boolean isLyriqPath(String path) {
        return NuvoApplication.getInstance().isLyriqBuild() && path.startsWith("/lyriq/");
    }

}
