// Stands in for the PBX's XMPP server: the users it knows, as the PBX stand-in hands them over.
package stubs.xmpp;

import java.util.List;

/**
 * Users are named by their localpart (the extension); the server adds "@domain".
 */
public interface UserDirectory {

	/** The user's XMPP password, or null when there is no such user. */
	String password(String user);

	/** The user's contacts, each with subscription "both". */
	List<RosterItem> roster(String user);

	final class RosterItem {
		public final String user;
		public final String name;
		public final String group;

		public RosterItem(String user, String name, String group) {
			this.user = user;
			this.name = name;
			this.group = group;
		}
	}
}
