package us.bridanix.android.adm1;

import android.os.Messenger;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.upnp.NuvoServiceHelper;

/**
 * When processed, it disconnects ADM. serviceHelper must be a NuvoServiceHelper or the cast
 * throws.
 */
public class AdmDisconnectRequest extends Request {
    @Override
    public void process(ServiceHelper serviceHelper, Messenger messenger) {
        ((NuvoServiceHelper) serviceHelper).getNuvoService().disconnectAdm();
    }
}
