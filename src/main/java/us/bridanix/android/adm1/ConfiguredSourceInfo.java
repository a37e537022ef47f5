/*
 * A local source bound to one zone: it is active only when that zone exists in the repository and
 * currently has this source's sid selected.
 */
package us.bridanix.android.adm1;

import com.zenlabex.android.NuvoApplication;

public class ConfiguredSourceInfo extends SourceInfo {

    public ConfiguredSourceInfo(String zid, String name, int index) {
        super(zid, name, index);
    }
    
    @Override
    public boolean isActive() {
        ZoneInfo zi = NuvoApplication.getInstance().getAdmClient().getRepo().getZoneById(this.zid);
        if (zi != null) {
            return zi.matchesSource(sid);
        } else {
            return false;
        }
    }
}
