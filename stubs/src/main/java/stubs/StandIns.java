// Starts the stand-ins together, for the tests and the start runner: the PBX's HTTPS API with its
// token service and file server, and the PBX's XMPP server, whose users and rosters are the PBX
// stand-in's.
package stubs;

import java.util.ArrayList;
import java.util.List;

import stubs.pbx.PbxData;
import stubs.pbx.PbxServer;
import stubs.xmpp.UserDirectory;
import stubs.xmpp.XmppServer;

public final class StandIns {
	/** The first port the client tries for XMPP. */
	public static final int XMPP_PORT = 5223;
	/** The file server's port: the client names fs.service.example without a port. */
	public static final int FILE_SERVER_PORT = 443;

	public final PbxServer pbx;
	public final XmppServer xmpp;

	private StandIns(PbxServer pbx, XmppServer xmpp) {
		this.pbx = pbx;
		this.xmpp = xmpp;
	}

	public static StandIns start() throws Exception {
		PbxServer pbx = PbxServer.start(0);
		try {
			pbx.startFileServer(FILE_SERVER_PORT);
			final PbxData data = pbx.data();
			final XmppServer xmpp = XmppServer.start(XMPP_PORT, data.domain(), new UserDirectory() {
				@Override
				public String password(String user) {
					PbxData.Person person = data.person(user);
					return person != null && person.isUser() ? person.getXmppPassword() : null;
				}

				@Override
				public List<RosterItem> roster(String user) {
					List<RosterItem> items = new ArrayList<RosterItem>();
					for (PbxData.Person person : data.roster(user)) {
						items.add(new RosterItem(person.getExtension(), person.getName(), person.getGroup()));
					}
					return items;
				}
			});
			// a roster add changes one user's list; a directory change may change everyone's
			data.addListener(user -> {
				if (user != null) {
					xmpp.rosterChanged(user);
				} else {
					for (PbxData.Person person : data.users()) {
						xmpp.rosterChanged(person.getExtension());
					}
				}
			});
			return new StandIns(pbx, xmpp);
		} catch (Exception e) {
			pbx.stop();
			throw e;
		}
	}

	/** The PBX host as the user types it on the login screen. */
	public String host() {
		return "127.0.0.1:" + pbx.port();
	}

	public void stop() {
		xmpp.stop();
		pbx.stop();
	}
}
