// Stand-in for the PBX's HTTPS API: the PBX's data (users, colleagues, rosters, settings, phone books,
// call history, voicemail, paging groups), read from pbx-data.json and kept in memory while the server runs.
// The XMPP stand-in reads the directory from here (users, rosters) and listens for its changes.
package stubs.pbx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@SuppressWarnings("unchecked")
public final class PbxData {

	/** A person in the PBX directory; a user also has passwords and can log in. */
	public static final class Person {
		String id, extension, name, group, mobilePhone, email, jid, language;
		String password, sipPassword, xmppPassword, avatar;
		boolean deleteHistory = true;

		public String getExtension() { return extension; }
		public String getName() { return name; }
		public String getGroup() { return group; }
		public String getXmppPassword() { return xmppPassword; }
		public boolean isUser() { return password != null; }
	}

	final Map<String, Object> pbx;
	final String domain;
	private final Map<String, Person> directory = new LinkedHashMap<>();
	private final Map<String, Map<String, Person>> rosters = new HashMap<>();
	private final Map<String, Map<String, Object>> settings = new HashMap<>();
	private int settingsWrites;
	final List<Object> phonebooks;
	final List<Object> pagingGroups;
	final List<Map<String, Object>> history = new ArrayList<>();
	final List<Map<String, Object>> voiceMail = new ArrayList<>();
	final Map<String, Object> spool;
	private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
	private long nextId = 1000;

	PbxData(String json) {
		Map<String, Object> root = (Map<String, Object>) Json.parse(json);
		pbx = (Map<String, Object>) root.get("pbx");
		domain = (String) pbx.get("domain");
		List<Map<String, Object>> users = (List<Map<String, Object>>) root.get("users");
		for (Map<String, Object> m : users) put(person(m));
		for (Object m : (List<Object>) root.get("colleagues")) put(person((Map<String, Object>) m));
		for (Map<String, Object> m : users) {
			String ext = (String) m.get("extension");
			Map<String, Person> roster = new LinkedHashMap<>();
			List<Object> list = (List<Object>) m.get("roster");
			for (Person p : directory.values()) {
				if (!p.extension.equals(ext) && (list == null || list.contains(p.extension))) roster.put(p.extension, p);
			}
			rosters.put(ext, roster);
			Map<String, Object> s = new LinkedHashMap<>();
			for (String key : new String[] {"features", "fkeys", "sharedvm", "cwtone"}) {
				Object v = m.containsKey(key) ? m.get(key) : root.get(key);
				if (v != null) s.put(key, Json.copy(v));
			}
			settings.put(ext, s);
		}
		phonebooks = (List<Object>) root.get("phonebooks");
		pagingGroups = (List<Object>) root.get("pagingGroups");
		for (Object o : (List<Object>) root.get("callHistory")) history.add((Map<String, Object>) o);
		for (Object o : (List<Object>) root.get("voiceMail")) voiceMail.add((Map<String, Object>) o);
		spool = (Map<String, Object>) root.get("spool");
	}

	static PbxData load() throws IOException {
		return new PbxData(new String(resource("pbx-data.json"), StandardCharsets.UTF_8));
	}

	/** A file beside pbx-data.json (audio, fax, image), or null. */
	static byte[] resource(String name) throws IOException {
		try (InputStream in = PbxData.class.getResourceAsStream("/stubs/pbx/" + name)) {
			if (in == null) return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	private Person person(Map<String, Object> m) {
		Person p = new Person();
		p.id = (String) m.get("id");
		p.extension = (String) m.get("extension");
		p.name = (String) m.get("name");
		p.group = str(m.get("groupDn"));
		p.mobilePhone = str(m.get("mobilePhone"));
		p.email = str(m.get("email"));
		p.jid = m.containsKey("jid") ? (String) m.get("jid") : p.extension + "@" + domain;
		p.language = m.containsKey("language") ? (String) m.get("language") : "en";
		p.password = (String) m.get("password");
		p.sipPassword = (String) m.get("sipPassword");
		p.xmppPassword = (String) m.get("xmppPassword");
		p.avatar = (String) m.get("avatar");
		if (Boolean.FALSE.equals(m.get("deleteHistory"))) p.deleteHistory = false;
		return p;
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	private void put(Person p) {
		directory.put(p.extension, p);
		try {
			nextId = Math.max(nextId, Long.parseLong(p.id) + 1);
		} catch (NumberFormatException e) {
		}
	}

	// ----- read access (also for the XMPP stand-in) -----

	public String domain() {
		return domain;
	}

	public synchronized List<Person> users() {
		List<Person> list = new ArrayList<>();
		for (Person p : directory.values()) if (p.isUser()) list.add(p);
		return list;
	}

	/** The user or colleague with this extension, or null. */
	public synchronized Person person(String extension) {
		return directory.get(extension);
	}

	/** Everybody in the directory, users included. */
	public synchronized List<Person> colleagues() {
		return new ArrayList<>(directory.values());
	}

	/** The roster of the user with this extension (empty for an unknown user). */
	public synchronized List<Person> roster(String extension) {
		Map<String, Person> r = rosters.get(extension);
		return r == null ? new ArrayList<>() : new ArrayList<>(r.values());
	}

	/** Called with a user's extension when only that user's roster changed, or with null when the directory changed. */
	public void addListener(Consumer<String> listener) {
		listeners.add(listener);
	}

	public void removeListener(Consumer<String> listener) {
		listeners.remove(listener);
	}

	private void fire(String extension) {
		for (Consumer<String> l : listeners) l.accept(extension);
	}

	// ----- changes -----

	/**
	 * Sets the PBX firmware version; before 3.16 the PBX has no config API and answers it empty.
	 * An empty version is one the PBX doesn't tell (such a PBX has no REST voicemail).
	 */
	public synchronized void setVersion(String version) {
		pbx.put("version", version);
	}

	/** True when the PBX firmware is older than the dotted version given. */
	synchronized boolean olderThan(String version) {
		if (((String) pbx.get("version")).isEmpty()) return false;
		String[] a = ((String) pbx.get("version")).split("\\."), b = version.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) return x < y;
		}
		return false;
	}

	/** Whether the PBX keeps the chat history (its server archive), as the user details report it. */
	public synchronized void setSaveChatHistory(boolean save) {
		pbx.put("saveChatHistory", save);
	}

	/** Adds a colleague (to every user's roster too) or changes one; null arguments leave a value as it is. */
	public void putColleague(String extension, String name, String group, String mobilePhone, String email) {
		synchronized (this) {
			Person p = directory.get(extension);
			if (p == null) {
				p = new Person();
				p.id = String.valueOf(nextId++);
				p.extension = extension;
				p.jid = extension + "@" + domain;
				p.language = "en";
				p.name = p.group = p.mobilePhone = p.email = "";
				directory.put(extension, p);
				for (Map<String, Person> r : rosters.values()) r.put(extension, p);
			}
			if (name != null) p.name = name;
			if (group != null) p.group = group;
			if (mobilePhone != null) p.mobilePhone = mobilePhone;
			if (email != null) p.email = email;
		}
		fire(null);
	}

	public void removeColleague(String extension) {
		synchronized (this) {
			directory.remove(extension);
			for (Map<String, Person> r : rosters.values()) r.remove(extension);
		}
		fire(null);
	}

	/** personal/roster: the number joins the user's roster. */
	boolean addToRoster(String userExtension, String number) {
		synchronized (this) {
			Map<String, Person> r = rosters.get(userExtension);
			if (r == null || number == null || number.isEmpty() || number.equals(userExtension)) return false;
			Person p = directory.get(number);
			if (p == null) {
				p = new Person();
				p.id = String.valueOf(nextId++);
				p.extension = number;
				p.name = contactName(number);
				p.group = p.mobilePhone = p.email = "";
				p.jid = number + "@" + domain;
			}
			r.put(number, p);
		}
		fire(userExtension);
		return true;
	}

	private String contactName(String number) {
		for (Object b : phonebooks) {
			List<Object> contacts = (List<Object>) ((Map<String, Object>) b).get("contacts");
			if (contacts == null) continue;
			for (Object c : contacts) if (((Map<String, Object>) c).containsValue(number)) return (String) ((Map<String, Object>) c).get("name");
		}
		return number;
	}

	/** Adds a new (INBOX) voicemail for the extension; audio names a file beside pbx-data.json. Returns its msg_id. */
	public String addVoiceMail(String exten, String callerid, int duration, String audio) {
		Date now = new Date();
		Map<String, Object> vm;
		synchronized (this) {
			String id = String.valueOf(nextId++);
			vm = Json.obj("msg_id", id, "exten", exten, "callerid", callerid, "path", exten + "/msg" + id + ".wav",
					"origdate", new SimpleDateFormat("EEE MMM d hh:mm:ss a z yyyy", Locale.US).format(now),
					"origtime", now.getTime() / 1000, "duration", (long) duration, "folder", "INBOX", "audio", audio);
			voiceMail.add(0, vm);
		}
		return (String) vm.get("msg_id");
	}

	// ----- per-user settings (personal/settings) -----

	/** A copy of the user's settings as personal/settings reads them. */
	public synchronized Map<String, Object> settings(String extension) {
		return (Map<String, Object>) Json.copy(settings.get(extension));
	}

	/** How many personal/settings writes arrived. */
	public synchronized int settingsWrites() {
		return settingsWrites;
	}

	/** Merges a personal/settings write ({"features":{...}} or {"personal":{...}}) into the user's data. */
	public void saveSettings(String extension, Map<String, Object> diff) {
		boolean personal;
		synchronized (this) {
			settingsWrites++;
			merge(settings.get(extension), diff.get("features") == null ? null : Json.obj("features", diff.get("features")));
			Map<String, Object> p = (Map<String, Object>) diff.get("personal");
			personal = p != null;
			if (personal) {
				Person user = directory.get(extension);
				if (p.containsKey("email")) user.email = str(p.get("email"));
				if (p.containsKey("mobilePhone")) user.mobilePhone = str(p.get("mobilePhone"));
			}
		}
		if (personal) fire(null);
	}

	private static void merge(Map<String, Object> into, Map<String, Object> diff) {
		if (diff == null) return;
		for (Map.Entry<String, Object> e : diff.entrySet()) {
			Object old = into.get(e.getKey());
			if (old instanceof Map && e.getValue() instanceof Map) merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
			else into.put(e.getKey(), Json.copy(e.getValue()));
		}
	}
}
