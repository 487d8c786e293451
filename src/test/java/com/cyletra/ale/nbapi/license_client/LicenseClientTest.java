/*
 * Checks that the event-licensing step leaves a station event alone until the licence client
 * reaches a verdict. Once the Python process launched here refuses the licence, the same event is
 * stripped and the REST JSON view renders an expiry error instead of its model. The process must
 * run before the client starts, and the test polls the static block flag before asserting anything
 * about the event.
 */
package com.cyletra.ale.nbapi.license_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyletra.ale.nbapi.feed.ALENbMessageUtil;
import com.cyletra.ale.nbapi.rest.ApiJsonResultView;
import com.cyletra.ale.proto.Schema;

import java.util.HashMap;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The licence check as the server runs it: the feed flows before a verdict, and the refusing
 * licence-server stand-in blocks it. Runs in its own JVM (surefire reuseForks=false), as the
 * verdict is process-wide.
 */
public class LicenseClientTest {

    @Test
    public void refusingLicenceServerStripsTheFeedAndTheRestAnswer() throws Exception {
        Schema.nb_event.Builder evt = Schema.nb_event.newBuilder().setSeq(1);
        evt.getStationBuilder().setUsername("alice");
        // No verdict exists yet, so licenseEventFields must return false for an event that still
        // carries a station.
        assertFalse(ALENbMessageUtil.licenseEventFields(evt));

        Process server = new ProcessBuilder("python3", "stubs/license_server.py", "--interval", "1")
                .inheritIO().start();
        try {
            new LicenseClient().start();
            // Polls at most 100 times at 100 ms, about ten seconds, and leaves early once the
            // block is set; if it never is, the asserts below fail rather than the loop.
            for (int i = 0; i < 100 && !LicenseClient.isFeedBlocked(); i++) {
                Thread.sleep(100);
            }
            assertTrue(ALENbMessageUtil.licenseEventFields(evt));
            // Once blocked, the station payload is cleared and lic_info is set to the blocked
            // value, while the sequence number 1 set above survives.
            assertFalse(evt.hasStation());
            assertEquals(Schema.nb_event.license_info.hb_LICENSE_BLOCKED, evt.getLicInfo());
            assertEquals(1, evt.getSeq());

            MockHttpServletResponse response = new MockHttpServletResponse();
            // The model is empty, yet the rendered body must carry the expiry message.
            new ApiJsonResultView().render(new HashMap<String, Object>(), new MockHttpServletRequest(), response);
            assertTrue(response.getContentAsString().contains("ERROR: Your ALE license has expired"));
        } finally {
            // Destroyed in finally so the Python process does not outlive a failed assert.
            server.destroy();
        }
    }
}
