package com.belribex.cti.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.cti.ChatLogin;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti2.R;

import java.util.Collections;
import java.util.function.Predicate;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.util.XmppDateTime;
import org.linphone.Host;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.pbx.PbxData;

@RunWith(RobolectricTestRunner.class)
public class ColleaguesDataSourceTest {
	/**
	 * Started in setUp and stopped in tearDown, once per test.
	 */
	private Host host;
	private ColleaguesDataSource ds;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		ChatLogin.logIn(host);
		ds = ChatLogin.service().getColleaguesDataSource();
		host.settleUntil("the PBX's colleagues", 30000, () -> ds.getAllColleagues().size() == 4);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The <extra> child the PBX adds to a presence. */
	private static ExtensionElement extra(final String children) {
		// The element's XML is built from the raw children string with no escaping, so callers
		// must pass well-formed XML.
		return new ExtensionElement() {
			@Override
			public String getNamespace() {
				return "urn:belribex:presence";
			}

			@Override
			public String getElementName() {
				return "extra";
			}

			@Override
			public CharSequence toXML() {
				return "<extra xmlns='urn:belribex:presence'>" + children + "</extra>";
			}
		};
	}

	/**
	 * The colleague is looked up once before waiting, so the extension must already be in the
	 * list. The method polls until a presence exists and meets the condition, then returns a fresh
	 * read of it.
	 */
	private ColleaguePresence seen(String extension, Predicate<ColleaguePresence> condition) {
		Colleague colleague = ds.getColleague(extension);
		host.settleUntil("the presence of " + extension, 30000, () -> ds.getColleaguePresence(colleague) != null
				&& condition.test(ds.getColleaguePresence(colleague)));
		return ds.getColleaguePresence(colleague);
	}

	@Test
	public void theColleagueListFollowsThePbxAndASubscription() {
		assertNull(ds.getColleague("201")); // the user is not his own colleague
		assertEquals("Dario Verdi", ds.getColleague("204").getName());

		// Elena is on the PBX but not in the roster: tapping her in the chat list subscribes her
		ChatLogin.openChat(host, "Elena");
		// Both must hold: the roster has her entry, and the source counts her among the subscribed
		// colleagues.
		host.settleUntil("Elena subscribed", 30000, () -> ds.getXMPPService().getConnection().getRoster().getEntry("205@pbx.example") != null
				&& ds.getSubscribedColleagues().contains(ds.getColleague("205")));

		host.settle(4000); // the subscription's roster push has been handled

		// a colleague moved to another group with a new mobile and e-mail: only an updated roster entry
		PbxData data = host.standIns.pbx.data();
		// The null name leaves the name unchanged, as the assertion below shows; only group,
		// mobile and e-mail change.
		data.putColleague("204", null, "Warehouse", "3350000000", "dario@new.example");
		// A one-slot array lets the lambda store what it read. All later checks then use the same
		// object instead of a colleague a later sync may have replaced.
		Colleague[] moved = new Colleague[1]; // read once: a sync replaces a changed colleague, deleted then inserted
		host.settleUntil("the move after the roster push", 30000, () -> (moved[0] = ds.getColleague("204")) != null
				&& "Warehouse".equals(moved[0].getGroup()));
		Colleague dario = moved[0];
		assertEquals("3350000000", dario.getMobileNumber());
		assertEquals("dario@new.example", dario.getEmail());
		assertEquals("Dario Verdi", dario.getName());

		data.putColleague("206", "Franco Gialli", "Sales", "", "");
		data.putColleague("203", "Carla Rossi", null, null, null);
		data.removeColleague("202");
		// One condition covers all three changes, because they may arrive in any order.
		host.settleUntil("added, renamed and removed", 30000, () -> ds.getColleague("206") != null
				&& ds.getColleague("202") == null && "Carla Rossi".equals(ds.getColleague("203").getName()));

		// the PBX's list can't be fetched after a roster push: the colleagues stay as they were
		host.standIns.pbx.stop();
		data.removeColleague("204");
		// A fixed wait rather than a poll, because the test expects nothing to change; the removed
		// colleague and the count of four must survive a failed fetch.
		host.settle(10000);
		assertEquals("Dario Verdi", ds.getColleague("204").getName());
		assertEquals(4, ds.getAllColleagues().size());
	}

	@Test
	public void aColleaguesPresenceShowsOnTheScreensThatListThem() throws Exception {
		XMPPTCPConnection bob = ChatLogin.colleague("202");
		try {
			// A do-not-disturb presence with a status text. Its extra carries the device state, a
			// location and an until time, each checked below.
			Presence meeting = new Presence(Presence.Type.available, "In a meeting", 0, Presence.Mode.dnd);
			meeting.addExtension(extra("<device-show>talking</device-show><location><lat>45.46</lat><lng>9.19</lng>"
					+ "<address>Via Roma 1, Milano</address></location><until>2030-01-02T15:30:00Z</until>"));
			bob.sendStanza(meeting);
			ColleaguePresence presence = seen("202", p -> p.isDND());
			assertEquals("In a meeting", presence.getStatus());
			assertTrue(presence.isTalking(context()));
			assertEquals("Via Roma 1, Milano", presence.getLocation().getAddress());
			assertEquals(XmppDateTime.parseDate("2030-01-02T15:30:00Z"), presence.getUntil());
			// The function keys keep their own map of last presences, filled separately, so it is
			// polled until it holds an equal presence.
			host.settleUntil("the function keys have it", 30000, () -> presence.equals(LinphoneManager.lastPresence.get("202")));
			View row = ChatLogin.search(host, "Bob");
			host.settleUntil("the chat list shows it", 30000, () -> ((TextView) row.findViewById(R.id.info)).getText().toString().contains("In a meeting"));
			assertEquals("\uf095", ((TextView) row.findViewById(R.id.statusLed2)).getText().toString());

			Presence ringing = new Presence(Presence.Type.available, "Back soon", 0, Presence.Mode.away);
			ringing.addExtension(extra("<device-show>ringing</device-show>"));
			bob.sendStanza(ringing);
			assertTrue(seen("202", p -> p.isAway()).isRinging(context()));
			// A presence without the extra must clear the device state to null, rather than keep
			// the earlier ringing value.
			bob.sendStanza(new Presence(Presence.Type.available, null, 0, Presence.Mode.mur));
			assertNull(seen("202", p -> p.isMur()).getDeviceShow());
		} finally {
			bob.disconnect();
		}
		// Disconnecting Bob's connection makes his presence unavailable, and its status text
		// becomes the offline string.
		ColleaguePresence gone = seen("202", p -> !p.isAvailable());
		assertEquals(context().getString(R.string.presence_offline), gone.getStatusText(context()));
	}

	@Test
	public void aVisitorOutsideTheListIsKeptUnderKiteWithItsNick() throws Exception {
		XMPPTCPConnection carla = ChatLogin.colleague("203");
		try {
			// The nick is sent before Carla leaves the list; it later becomes her name once she is
			// re-added.
			Presence visit = new Presence(Presence.Type.available);
			visit.addExtension(new Nick("Carla (guest)"));
			carla.sendStanza(visit);
			// she leaves the PBX's list and is then added to the roster by her number
			host.standIns.pbx.data().removeColleague("203");
			host.settleUntil("Carla off the list", 30000, () -> ds.getColleague("203") == null);
			// Subscribes with a Colleague built from the number alone, as when the user adds
			// someone by number.
			ds.subscribeAsync(Collections.singletonList(new Colleague(0, "203", "203", "", "", "", 1, null)));
			host.settleUntil("the visitor", 30000, () -> ds.getColleague("203") != null);
			host.settle(4000); // the roster push's synchronisation
			Colleague visitor = ds.getColleague("203");
			// Not on the PBX's list, so she is kept in the Kite group and named from her nick.
			assertEquals("Kite", visitor.getGroup());
			assertEquals("Carla (guest)", visitor.getName());
			assertTrue(seen("203", p -> true).isAvailable());

			// Building the Kite colleague from number, nick and JID gives the same group and name,
			// with an empty mobile.
			Colleague readBack = ds.getColleagueKite("203", "Carla (guest)", visitor.getJID());
			assertEquals("Kite", readBack.getGroup());
			assertEquals("Carla (guest)", readBack.getName());
			assertEquals("", readBack.getMobileNumber());
		} finally {
			carla.disconnect();
		}
	}

	@Test
	public void avatarsAreDownloadedCachedAndShown() {
		ImageView bob = (ImageView) ChatLogin.search(host, "Bob").findViewById(R.id.avatar_image_view);
		// Width 32 tells the downloaded picture apart from the placeholder, whose bitmap is 64
		// wide.
		host.settleUntil("Bob's picture", 30000, () -> bob.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) bob.getDrawable()).getBitmap().getWidth() == 32);
		assertNotNull(ds.getColleagueAvatarCache(ds.getColleague("202")));

		// Carla has no picture on the PBX: the placeholder stays
		ImageView carla = (ImageView) ChatLogin.search(host, "Carla").findViewById(R.id.avatar_image_view);
		// A fixed wait: no download is expected, so after it the placeholder must still show and
		// nothing must be cached.
		host.settle(3000);
		assertEquals(64, ((BitmapDrawable) carla.getDrawable()).getBitmap().getWidth());
		assertNull(ds.getColleagueAvatarCache(ds.getColleague("203")));
	}
}
