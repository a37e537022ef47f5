package com.zenlabex.android.service.events.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DidlMetadataTest {
    private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";

    @Test
    public void readsTheFirstItemAndNothingFromOtherRoots() {
        DidlMetadata item = new DidlMetadata(DIDL + "<item id=\"t1\"><dc:title>Blue Train</dc:title>"
                + "<dc:creator>John Coltrane</dc:creator><upnp:icon>http://127.0.0.1/a.png</upnp:icon></item></DIDL-Lite>");
        assertEquals("Blue Train", item.getTitle());
        assertEquals("John Coltrane", item.getCreator());
        assertEquals("http://127.0.0.1/a.png", item.getIcon());
        assertEquals("t1", item.getItem().getAttribute("id"));

        DidlMetadata container = new DidlMetadata(DIDL + "<container id=\"c1\"><dc:title>Jazz</dc:title></container></DIDL-Lite>");
        assertEquals("Jazz", container.getTitle());
        assertEquals("", container.getCreator());

        assertNull(new DidlMetadata("<foo><item><dc:title>x</dc:title></item></foo>").getTitle());
        assertNull(new DidlMetadata("<DIDL-Lite><item>").getTitle());
    }
}
