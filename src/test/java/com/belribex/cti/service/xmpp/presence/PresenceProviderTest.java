/*
 * Parses one result IQ of the presence namespace through PresenceProvider and checks which fields
 * of the own status survive: the device state, status, show and until time are kept, and a
 * location with an empty address is not.
 */
package com.belribex.cti.service.xmpp.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresenceProviderTest {

	/** The own status as the server answers it: the PBX's device state, a partial location, a local until. */
	@Test
	public void theServersOwnStatusKeepsTheDeviceStateAndDropsAPartialLocation() throws Exception {
		// The provider must be registered first; otherwise Smack would not build a PresencePacket
		// and the cast below would fail.
		ProviderManager.addIQProvider("query", PresencePacket.NS, new PresenceProvider());
		PresencePacket packet = (PresencePacket) PacketParserUtils.parseStanza("<iq type='result' id='p1'>"
				+ "<query xmlns='urn:belribex:presence'><show>dnd</show><status>On a call</status><extra>"
				+ "<device-show>talking</device-show><location><lat>45.46</lat><lng>9.19</lng><address></address></location>"
				+ "<until>02/01/2030 15:30</until></extra></query></iq>");

		assertEquals("talking", packet.getDeviceShow());
		assertEquals("On a call", packet.getStatus());
		assertEquals("dnd", packet.getShow());
		assertNull(packet.getLocation());
		Calendar until = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so the expected Date equals the
		// minute-precision until time, read in the default time zone.
		until.clear();
		until.set(2030, Calendar.JANUARY, 2, 15, 30);
		assertEquals(until.getTime(), packet.getUntil());
	}
}
