/*
 * Keeps a local SQLite table of colleagues in step with the colleague list fetched through
 * PbxHelper, and tracks their XMPP presence and avatars for registered listeners. synchronize
 * pulls the remote list, matches it by id against the table, deletes changed or vanished rows,
 * inserts new or changed ones, then notifies listeners. Roster events from the Smack connection
 * all end in a 2-second debounced synchronizeAsync. Presence packets update an in-memory map keyed
 * by extension, and subscription, presence and avatar events are re-posted to the handler's thread
 * before listeners run. init must be called with the observer service before roster or presence
 * events can arrive, because it attaches the XMPP listener.
 */
package com.belribex.cti.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.belribex.CredentialsInvalidException;
import com.belribex.HostUnreachableException;
import com.belribex.PbxHelper;
import com.belribex.ServerErrorException;
import com.belribex.cti.App;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.service.xmpp.SimpleConnectionListener;
import com.belribex.cti.service.xmpp.XMPPService;
import com.belribex.cti2.R;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.ChatContactsFragment;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.mediastream.Log;

/**
 * Process-wide singleton reached through getInstance; the avatar methods rely on getAvatarCache
 * and setAvatarCache inherited from PbxHelper.
 */
public class ColleaguesDataSource extends PbxHelper {
	
	/**
	 * Format templates whose first %s is the PBX host; the features template takes the user id as
	 * its second %s.
	 */
	public static final String COLLEAGUES_PHONEBOOK_URI = "http://%s/cticonnect/modules/phonebook/ajax_phonebooks.php?action=getAllColleagues";
	public static final String COLLEAGUES_SAVE_FEATURES_URI = "http://%s/cticonnect/features/features_user.php";
	public static final String COLLEAGUES_FEATURES_URI = "http://%s/cticonnect/features/features_user.php?action=getAllSettings&userid=%s";

	public static final String TAG = "ColleaguesDataSource";
	public static final String TABLE_NAME = "colleagues";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_EXTENSION = "extension";
	public static final String COLUMN_MOBILE_NUMBER = "mobile_number";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_GROUP = "group_name";
	public static final String COLUMN_SUBSCRIPTION = "subscription";
	public static final String COLUMN_JID = "jid";
	/**
	 * _id is the primary key, so inserting a row whose id already exists fails; synchronize
	 * therefore deletes a changed row before inserting its new version.
	 */
	public static final String TABLE_DDL = "create table " + TABLE_NAME + "(" + 
			 								COLUMN_ID + " integer primary key, " + 
			 								COLUMN_EXTENSION + " text not null," + 
			 								COLUMN_NAME + " text not null," + 
			 								COLUMN_MOBILE_NUMBER + " text," + 
			 								COLUMN_EMAIL + " string," + 
			 								COLUMN_GROUP + " string not null," +
			 								COLUMN_SUBSCRIPTION + " integer not null," +
			 								COLUMN_JID + " string" +
			 								");";
	
	/**
	 * getColleagueFromCursor reads columns by position, so this order must match the Colleague
	 * constructor's argument order (id, extension, name, group, mobile, email, subscription, jid).
	 */
	private static final String[] COLUMNS = new String[] {COLUMN_ID, COLUMN_EXTENSION, COLUMN_NAME, COLUMN_GROUP, COLUMN_MOBILE_NUMBER, COLUMN_EMAIL, COLUMN_SUBSCRIPTION, COLUMN_JID};
	
	/**
	 * Set once by getInstance and never cleared here.
	 */
	public static ColleaguesDataSource instance;
	/**
	 * Pending debounce timer for roster changes; replaced on every changeEntryColleaguesEvent
	 * call.
	 */
	private Timer changeEntryColleagueTimer = null;
	/**
	 * Sticky force-reload request: set by any forcing roster event and cleared only after the
	 * debounced sync has been started.
	 */
	private boolean isForceReloadchangeEntryColleagues = false;
    public void setSynchronizing(boolean isSynchronize)
    {
    	isSynchronizing = isSynchronize;
    }
    public  boolean isSynchronizing()
    {
    	return isSynchronizing;
    }
	private Context context;
	private SQLiteDatabase database;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the singleton, so that
	 * thread is where listener callbacks run.
	 */
	private Handler handler = new Handler();
	/**
	 * Last known presence per extension; every read and write locks on this map.
	 */
	private final HashMap<String, ColleaguePresence> presences = new HashMap<String, ColleaguePresence>();
	/**
	 * Copy-on-write so listeners can add or remove themselves while an event is being delivered.
	 */
	private final Set<ColleaguesListener> listeners = new CopyOnWriteArraySet<ColleaguesListener>();
	private XMPPService xmppService = null;
	/**
	 * Only set and read through the accessors above; nothing in this class changes it.
	 */
	private boolean isSynchronizing = true;
	/**
	 * True only when the last server fetch actually obtained roster content.
	 */
	private boolean isContentUpdated = false;
	/**
	 * Opens the writable database once; the same handle serves every query in this class.
	 */
	private ColleaguesDataSource(Context context) {
		this.database = DbHelper.getInstance(context).getWritableDatabase();
		this.context = context;
	}
	
	/**
	 * Not synchronized; the context passed by the first caller is kept for the singleton's
	 * lifetime and later contexts are ignored.
	 */
	public static ColleaguesDataSource getInstance(Context context) {
		if (instance == null) {
			instance = new ColleaguesDataSource(context);
		}
		return instance;
	}
	
	/**
	 * Registers the listener that, once connected, also subscribes to roster changes and presence
	 * packets.
	 */
	public void init(ObserverService observerService) {
		this.xmppService = observerService.getXMPPService();
		this.xmppService.addSimpleConnectionListener(new XmppListener());
	}
	
	public void destroy(ObserverService observerService) {
	}
	
	public XMPPService getXMPPService() {
		return this.xmppService;
	}
	
	/**
	 * Looks the row up by primary key; returns null when no row matches or when the query throws,
	 * since the exception is only printed.
	 */
	public Colleague getColleague(long id) {
		Colleague result = null;
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, COLUMN_ID + " = ?", new String[] {Long.toString(id)}, null, null, null);
		try
		{
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				result = getColleagueFromCursor(cursor);
			}
			cursor.close();
		}
		catch (Exception e) {
			 e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Keeps the part before '@' as the extension: "1234@pbx/phone" becomes "1234", which is then
	 * looked up by extension.
	 */
	public Colleague getColleagueByJID(String jid) {
		String[] jidparts = jid.split("@");
		if(jidparts.length < 1){
			throw new IllegalArgumentException("\"" + jid + "\"is not a valid jid.");
		}
		else{
			return getColleague(jidparts[0]);
		}
	}
	
	/**
	 * Matches either the extension or the mobile number and stops at the first row ("1" is the
	 * limit argument); returns null when nothing matches.
	 */
	public Colleague getColleagueByPhoneNumber(String phoneNumber) {
		Colleague result = null;
		String selection =  COLUMN_EXTENSION + " = ? OR " + COLUMN_MOBILE_NUMBER + " = ?";
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, selection,
				new String[]{phoneNumber, phoneNumber}, null, null, null, "1");
		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			result = getColleagueFromCursor(cursor);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Same pattern as the id lookup, keyed by extension; query errors yield null.
	 */
	public Colleague getColleague(String extension) {
		Colleague result = null;
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, COLUMN_EXTENSION + " = ?", new String[] {extension}, null, null, null);
		try
		{
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				result = getColleagueFromCursor(cursor);
			}
			cursor.close();
		}
		catch (Exception e) {
			 e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Finds or creates a colleague that is not on the PBX list, keyed by the hash of its
	 * extension; a row is only created when extension, name and jid are all non-null.
	 */
	public Colleague getColleagueKite(String extension, String name, String jid) {
		Colleague result = null;
		// The id is derived from the extension text, e.g. "1001".hashCode() is 1507424, so the
		// same extension always maps to the same row.
		long exId = extension.hashCode();
		String sql = "SELECT " + TextUtils.join(", ", COLUMNS) + " FROM colleagues WHERE _id = '" + exId + "'";
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			result = getColleagueFromCursor(cursor);
		}
		else if(extension != null && name != null && jid != null)
		{
			ContentValues cv = new ContentValues();
	        cv.put(COLUMN_ID, exId);
            cv.put(COLUMN_EXTENSION, extension);
            cv.put(COLUMN_NAME, name);
            // This fixed group label is what synchronize checks to keep such rows when they are
            // absent from the server list.
            cv.put(COLUMN_GROUP, "Kite");
            cv.put(COLUMN_MOBILE_NUMBER, "");
            cv.put(COLUMN_EMAIL, "");
            cv.put(COLUMN_SUBSCRIPTION, Colleague.SUBSCRIBED);
            cv.put(COLUMN_JID, jid);
            database.insert(TABLE_NAME, null, cv);

			result = new Colleague(exId, extension, name,"Kite", "", "", 0, jid);
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Substring match on the name: "ann" finds "Joanna"; % and _ inside the query act as LIKE
	 * wildcards. Results are ordered by group, then name.
	 */
	public List<Colleague> getColleaguesByQuery(String query){
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, COLUMN_NAME + " LIKE ?", new String[] {"%" + query + "%"}, null, null, COLUMN_GROUP + ", " + COLUMN_NAME);
		List<Colleague> colleagues = new ArrayList<Colleague>(cursor.getCount());
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Colleague colleague = getColleagueFromCursor(cursor);
			colleagues.add(colleague);
			cursor.moveToNext();
		}
		cursor.close();
		
		return colleagues;
	}
	
	/**
	 * Returns the intersection of rows flagged subscribed in the table and extensions stored in
	 * the "subsription" preference list, ordered by group then name.
	 */
	public List<Colleague> getSubscribedColleagues() {
		List<Colleague> colleagues = null;
		try{
			
			LinphoneManager.getInstance();
			// String list of subscribed extensions kept in shared preferences; entriesDeleted
			// removes extensions from it.
			ArrayList<String> subsription = PbxHelper.getStringArrayPref(LinphoneManager.getContext(), "subsription");
			Cursor cursor = database.query(TABLE_NAME, COLUMNS, COLUMN_SUBSCRIPTION + " = 1", null, null, null, COLUMN_GROUP + ", " + COLUMN_NAME);
			colleagues = new ArrayList<Colleague>(cursor.getCount());
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Colleague colleague = getColleagueFromCursor(cursor);
				if(subsription.contains(colleague.getExtension())){
					colleagues.add(colleague);
				}
				cursor.moveToNext();
			}
			cursor.close();
			
			return colleagues;
		}
		catch (Exception e) {
			Log.d("Warning Exception");
			e.printStackTrace();
			colleagues = new ArrayList<Colleague>(0);
		}
		return colleagues;
	}
	
	/**
	 * Every row ordered by group then name; on a query error an empty list is returned.
	 */
	public List<Colleague> getAllColleagues() {
		List<Colleague> colleagues = null;
		try{
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, null, null, null, null, COLUMN_GROUP + ", " + COLUMN_NAME);
		colleagues = new ArrayList<Colleague>(cursor.getCount());
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Colleague colleague = getColleagueFromCursor(cursor);
			colleagues.add(colleague);
			cursor.moveToNext();
		}
		cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			colleagues = new ArrayList<Colleague>();
		}
		return colleagues;
	}
	public boolean isContentUpdated(){
		return isContentUpdated;
	}
	
	/**
	 * Forces a fresh server fetch and scans it linearly for the extension; items whose extension
	 * throws on comparison are skipped, and null means not found or fetch failed.
	 */
	public Colleague getColleaguesFromServer(String extension, String host, String port) {
		try{
			List<Colleague> itemLists = getColleaguesFromServer(host, port,true);
			for (Colleague item : itemLists) {
				try
				{
					if(item.getExtension().equals(extension))
						return item;
				}
				catch (Exception e) {
				}
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetches the roster JSON, retrying while it is unavailable, and turns each entry except the
	 * current user into a Colleague marked subscribed. The JSON must hold a "result" object with a
	 * "colleagues" or "records" array.
	 */
	public List<Colleague> getColleaguesFromServer(String host, String port,boolean isForceReload) throws Exception {
		isContentUpdated = false;
		android.util.Log.d("ColleaguesDataSource", "host: " +host);
		android.util.Log.d("ColleaguesDataSource", "port: " +port);
		 List<Colleague> colleagues = null;
		 // Id of the logged-in user, used below to leave the user out of the list.
		 String uid = LinphoneManager.getInstance().mDetails.getUid();
		 boolean isEJ15 = false;
		 try{
			 // A known own JID switches PbxHelper.getRosterContent into its EJ15 mode; a missing
			 // detail object just leaves it false.
			 isEJ15 =  LinphoneManager.getInstance().mDetails.getJid() != null ;
		 }
		 catch (Exception e) {
			e.printStackTrace();
		}

        String contents = null;
        String contentsGroups = PbxHelper.getRosterContent( App.getInstance().getApplicationContext(), host, port, isEJ15, isForceReload);
        android.util.Log.d("ColleaguesDataSource", "contentsGroups: host: " + host+"  port: "+port+ " _ "+  (contentsGroups==null?"null":"true"));
        // Retry a few times while the roster is not available yet
        if(contentsGroups==null && host !=null && port !=null)
        {
            // Up to 5 more attempts one second apart, so at most 6 fetches and about 5 seconds of
            // waiting; the thread sleeps, so this must not run on the UI thread.
            for (int i=0;i<5;i++) {
            	Thread.sleep(1000);
                contentsGroups = PbxHelper.getRosterContent( App.getInstance().getApplicationContext(), host,port, isEJ15, isForceReload);
                android.util.Log.d("ColleaguesDataSource", "contentsGroups: ("+i+") host: " + host+"  port: "+port+ " _ "+  (contentsGroups==null?"null":"true"));
                if(contentsGroups!=null)
                {
                	break;
                }
            }
        }
        // isContentUpdated is set only here, so callers can tell whether fresh roster content was
        // obtained.
        if(contentsGroups!=null) {
            contents = contentsGroups;
            isContentUpdated = true;
        }

        JSONObject jsonObject;
		JSONArray jsonArray = null;
		
		// With no content after the retries, contents is still null and parsing fails, which the
		// callers catch.
		jsonObject = new JSONObject(contents);
		
		jsonObject = jsonObject.getJSONObject("result");
		try
		{
			jsonArray = jsonObject.getJSONArray("colleagues");
		}
		catch (Exception e) {
			 e.printStackTrace();
		}
		// Falls back to the "records" key when "colleagues" is absent; when both are missing the
		// result is an empty list.
		if(jsonArray == null)
		{
			try
			{
				jsonArray = jsonObject.getJSONArray("records");
			}
			catch (Exception e) {
				 e.printStackTrace();
			}
		}
		colleagues = new ArrayList<Colleague>(jsonArray != null ? jsonArray.length() : 0);
		
		if(jsonArray != null)
		{
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				// The id arrives as a string and is parsed to long; a non-numeric id throws out of
				// the whole fetch.
				long id = Long.valueOf(item.getString("id"));
				String name = item.getString("name");
				String extension = item.getString("extension");
				String mobile = item.getString("mobilePhone");
				String email = item.getString("email");
				String group = item.getString("groupDn");
				int subscription = Colleague.SUBSCRIBED;
				// uid is parsed on every item and compared by value, so the user's own entry never
				// appears in the list.
				if(id != Long.parseLong(uid))
				{
					String jid = null;
					
					try{
						jid = item.getString("jid");
					}
					catch (Exception e) {
					}
					
					// When the entry carries no "jid", it is derived from the extension; if that
					// fails too the colleague keeps a null JID.
					if(jid==null)
					{
						try{
							jid = LinphoneManager.getInstance().mDetails.getJidFromExtension(extension);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				
					Colleague c = new Colleague(id, extension, name, group, mobile, email, subscription,jid);
					colleagues.add(c);
				}
			}
		}
		return colleagues;
	}
	
	protected static HttpClient buildClient(){
		HttpParams httpParameters = new BasicHttpParams();
	    // Set the timeout in milliseconds until a connection is established.
	    // The default value is zero, that means the timeout is not used. 
	    int timeoutConnection = 5000;
	    // Connection timeout of 5000 ms; the read timeout is left at its default.
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    return new DefaultHttpClient(httpParameters);
	}
	
	protected void setSubscriptionsOnServer(String host, String id , String password, String jid, List<Colleague> subscriptions) throws URISyntaxException, IOException, ServerErrorException, CredentialsInvalidException, JSONException, HostUnreachableException {
		
	}
	
	/**
	 * Positional reads in COLUMNS order; index 6 is the integer subscription flag.
	 */
	private Colleague getColleagueFromCursor(Cursor cursor) {
		return new Colleague(
				cursor.getLong(0),
				cursor.getString(1),
				cursor.getString(2),
				cursor.getString(3),
				cursor.getString(4),
				cursor.getString(5),
				cursor.getInt(6),
				cursor.getString(7));
	}
	
	/**
	 * Adds every colleague with a non-empty extension to the PBX roster, one blocking call per
	 * colleague; the first failing call throws and skips the rest.
	 */
	public void subscribe(List<Colleague> subscriptions) throws IOException, CredentialsInvalidException, ServerErrorException, JSONException, URISyntaxException, HostUnreachableException {
		App app = App.getInstance();
		String host = LinphonePreferences.instance(). getCurrentHost() ;
		String id = app.getCurrentUsername();
		String password = app.getCurrentPBXPassword();
		// Default port, replaced by the configured one whenever the settings object exists, which
		// also supplies the username used as superid.
		String port = "443";
		String superid = id;

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), 0);
        if(settings!=null) {
        	port = LinphonePreferences.instance().getCurrentPort();
        	superid = settings.getString("username", "");
        }
		boolean isEJ15 = false;
		try{
			isEJ15 =  LinphoneManager.getInstance().mDetails.getJid() != null ;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
        for (Colleague colleague : subscriptions) {
			if(colleague.getExtension() !=null && colleague.getExtension().length() > 0) {
                PbxHelper.addToRosterWithTelephoneNumber(superid,password,host,port, colleague.getExtension(), false, isEJ15);
            }
		}
        
    }
	
	/**
	 * Fire-and-forget: runs subscribe on a new thread and drops any exception, so callers get no
	 * failure signal.
	 */
	public void subscribeAsync(final List<Colleague> subscriptions)
	{
		Thread syncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					subscribe(subscriptions);
				}
				catch(Exception ex)
				{
					
				}
			}
			
		});
		syncThread.start();
	}

	
	/**
	 * Shares syncThread with synchronizeAsync, so nothing is started while a synchronization
	 * thread is alive; the request is dropped, not queued.
	 */
	public void subscribeSynchronizeAsync(final List<Colleague> subscriptions)
	{
		if(syncThread==null || !syncThread.isAlive())
		{
			syncThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try
					{
						subscribe(subscriptions);
						synchronize();
					}
					catch(Exception ex)
					{
						
					}
				}
				
			});
			syncThread.setName("Synchronization Thread");
			syncThread.start();
		}
	}
	
/**
 * The single background synchronization thread; a new one is only created once the previous one
 * has finished.
 */
private Thread syncThread;
	
	public void synchronizeAsync()
	{
		synchronizeAsync(false);
	}
	
	
	/**
	 * synchronized so two callers cannot both see no live thread and start two synchronizations; a
	 * request made while one runs is dropped.
	 */
	public synchronized void synchronizeAsync(final boolean isForceReload)
	{
		android.util.Log.d("CONNECT","synchronizeAsync isForceReload: " + isForceReload);
		if(syncThread==null || !syncThread.isAlive())
		{
			syncThread = new Thread(new Runnable() {
				@Override
				public void run() {
					synchronize(isForceReload);
				}
				
			});
			syncThread.setName("Synchronization Thread");
			syncThread.start();
		}
	}
	
	public boolean synchronize()
	{
		return synchronize(false);
	}
	
	/**
	 * Returns true when a server fetch succeeded and the table and listeners were updated; returns
	 * false on failover, fetch failure or any other exception.
	 */
	public boolean synchronize(boolean isForceReload) {
		try{
			// A pending "need update" preference upgrades this run to a forced reload and is
			// cleared at once, so it is consumed even if the fetch later fails.
			if (LinphonePreferences.instance().isNeedUpdateColleagues()){
				isForceReload = true;
				LinphonePreferences.instance().clearNeedUpdateColleagues();
				
			}
			// In failover mode nothing is synchronized and false is returned.
			if(!LinphoneManager.getInstance().isFailover){

				android.util.Log.d("CONNECT","synchronize isForceReload: " + isForceReload);
				App app = App.getInstance();
				
				String host = LinphonePreferences.instance(). getCurrentHost() ;
				String port = LinphonePreferences.instance(). getCurrentPort() ;
				
				List<Colleague> colleaguesOld = new LinkedList<Colleague>();
				List<Colleague> colleaguesLocal = getAllColleagues();
				
				List<Colleague> colleaguesExists = new LinkedList<Colleague>();
				List<Colleague> colleaguesToSave = new LinkedList<Colleague>();
				List<Colleague> colleaguesToRemove = new LinkedList<Colleague>();
				List<Colleague> colleaguesRemote;
				
				try {
					// A failed fetch leaves the local table untouched.
					colleaguesRemote = this.getColleaguesFromServer(host, port,isForceReload);
				} 
				catch (Exception e) {
					android.util.Log.e(TAG, "Exception occurs during synchronization", e);
					return false;
				}
				
				Log.i("colleagues count: " + colleaguesRemote.size());
				
				// Example: local ids {1, 2, 3 in getColleagueKite's group}, remote {2 changed, 4}.
				// Remote 2 exists but differs, so local 2 is removed and remote 2 saved; remote 4
				// is new and saved. Below, local 1 is absent remotely and removed, local 3 is
				// kept. Result: delete {2, 1}, insert {2, 4}.
				for (Colleague colleagueRemote : colleaguesRemote) {
					boolean exist = false;
					for (Colleague item : colleaguesLocal) {
						if(item.getId() == colleagueRemote.getId()) {
							exist = true;
							colleaguesExists.add(colleagueRemote);
							
							String nameColleagueLocal = item.getName()==null?"":item.getName();
							String nameColleagueRemote = colleagueRemote.getName()==null?"":colleagueRemote.getName();
								
							// A row that differs in any way is replaced, not updated in place. The
							// name, group, mobile and e-mail are compared on their own as well.
							if(!item.equals(colleagueRemote) || !nameColleagueLocal.equals(nameColleagueRemote)
									|| !TextUtils.equals(item.getGroup(), colleagueRemote.getGroup())
									|| !TextUtils.equals(item.getMobileNumber(), colleagueRemote.getMobileNumber())
									|| !TextUtils.equals(item.getEmail(), colleagueRemote.getEmail())) {
								colleaguesToRemove.add(item);
								colleaguesToSave.add(colleagueRemote);
							}
							break;
						}
					}
					if(!exist) {
						colleaguesToSave.add(colleagueRemote);
					}
				}
				
				
				// Second pass: local rows whose id never matched a remote entry are dropped,
				// except rows created by getColleagueKite.
				for(Colleague item : colleaguesLocal) {
					boolean exist = false;
					for(Colleague exCol : colleaguesExists) {
						if(item.getId() == exCol.getId()) {
							exist = true;
							break;
						}
					}
					// group is declared not null in the table, so getGroup() is non-null for rows
					// read from it.
					if(!exist &&!item.getGroup().equals("Kite")) {
						colleaguesToRemove.add(item);
					}
				}
				
				// Listeners hear about subscriptions only when something changed; the
				// roster-updated callback below fires on every successful run.
				if(colleaguesToRemove.size() > 0 || colleaguesToSave.size() > 0) {
					try {
						ChatContactsFragment.instanceAlt().clearListKeys();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					// Delete must come first: a changed colleague keeps its id, and the insert
					// would fail while the old row still exists.
					this.deleteColleagues(colleaguesToRemove);
					this.insertColleagues(colleaguesToSave);
					// Re-reads the subscribed set after the write so listeners get the table's new
					// state.
					this.fireSubscriptionsChanged(this.getSubscribedColleagues());
					
				}
				
		        try{
		        	for(ColleaguesListener item : listeners){
		        		item.onRosterUpdated();
					}
		        }
		        catch (Exception e) {
			        e.printStackTrace();
                }

		        try{
					// Refreshes the unread-message cache after the colleague rows change; a
					// failure here does not affect the return value.
					app.getObserverService().getMessagesDataSource().updateUnreadedMessageCache();
		        }
		        catch (Exception e) {
			        e.printStackTrace();
                }

	   			return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Deletes by the ids of every current row, including those created by getColleagueKite.
	 */
	public void removeAllColleagues() {
		this.deleteColleagues(this.getAllColleagues());
	}
	
	public void insertColleagues(Colleague colleague) {
		List<Colleague> colleagues = new ArrayList<Colleague>();
		colleagues.add(colleague);
		this.insertColleagues(colleagues);
	}
	
	/**
	 * Inserts one row per colleague; a colleague whose id already exists is not written, since
	 * insert does not replace.
	 */
	protected void insertColleagues(List<Colleague> colleagues) {
		// One ContentValues reused for every row; all eight columns are put each time, so no value
		// leaks from the previous colleague.
		ContentValues cv = new ContentValues();
		
		for (Colleague item : colleagues) {
			
			Log.i("insertColleagues: " + item);
			
			// Colleagues with no JID of their own get one derived from the extension, but only
			// when the user's own JID is known.
			if(item.getJIDOrig() == null){
				try{
					if(LinphoneManager.getInstance().mDetails.getJid() != null){
						item.setJID(LinphoneManager.getInstance().mDetails.getJidFromExtension(item.getExtension()));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
	        cv.put(COLUMN_ID, item.getId());
            cv.put(COLUMN_EXTENSION, item.getExtension());
            cv.put(COLUMN_NAME, item.getName());
            cv.put(COLUMN_GROUP, item.getGroup());
            cv.put(COLUMN_MOBILE_NUMBER, item.getMobileNumber());
            cv.put(COLUMN_EMAIL, item.getEmail());
            cv.put(COLUMN_SUBSCRIPTION, item.getSubscription());
            cv.put(COLUMN_JID, item.getJID());
            database.insert(TABLE_NAME, null, cv);
		}
	}
	
	/**
	 * Deletes all given ids in one statement; an empty list returns early because "IN ()" would be
	 * invalid SQL.
	 */
	protected void deleteColleagues(List<Colleague> colleagues) {
		
		if(colleagues.size() == 0)
			return;
		
		// Builds a comma list of ids, e.g. ids 3, 7 and 12 give "3, 7, 12".
		String rows = "";
		
		for(int i = 0; i < colleagues.size(); i++) {
			rows+= Long.toString(colleagues.get(i).getId());
			if(i + 1 != colleagues.size())
				rows+= ", ";
		}
		database.execSQL("DELETE FROM " + TABLE_NAME +" WHERE " + COLUMN_ID + " in ("+rows+")"); 
	}
	
	public void deleteColleaguesAll() {
		// Locks on the database object, unlike the other write methods in this class.
		synchronized (database) {
			database.execSQL("DELETE FROM "+TABLE_NAME+" WHERE " + COLUMN_ID); 
		}
	}
	
	public boolean addListener(ColleaguesListener listener) {
		return this.listeners.add(listener);
	}
	
	public boolean removeListener(ColleaguesListener listener) {
		return this.listeners.remove(listener);
	}
	
	/**
	 * When called off the handler's thread, re-posts itself there, so listeners always receive
	 * subscription changes on that one thread.
	 */
	protected void fireSubscriptionsChanged(final List<Colleague> colleagues) {
		if (this.handler.getLooper().getThread() != Thread.currentThread()) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					fireSubscriptionsChanged(colleagues);
				}
			});
		}
		else {
			for(ColleaguesListener listener : this.listeners) { 
				listener.onSubscriptionsChanged(colleagues);
			}
		}
	}
	
	/**
	 * Same thread hop as fireSubscriptionsChanged, for presence updates.
	 */
	protected void firePresenceChanged(final Colleague colleague, final ColleaguePresence presence) {
		if (this.handler.getLooper().getThread() != Thread.currentThread()) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					firePresenceChanged(colleague, presence);
				}
			});
		}
		else {
			for(ColleaguesListener listener : this.listeners) { 
				listener.onPresenceChanged(colleague, presence);
			}
		}
	}
	
	/**
	 * Same thread hop, for a freshly downloaded avatar image.
	 */
	protected void fireAvatarChanged(final Colleague colleague, final Bitmap image) {
		if (this.handler.getLooper().getThread() != Thread.currentThread()) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					fireAvatarChanged(colleague, image);
				}
			});
		}
		else {
			for(ColleaguesListener listener : this.listeners) { 
				listener.onAvatarChanged(colleague, image);
			}
		}
	}
	
	/**
	 * Returns the cached presence for the colleague's extension, or null when none has been seen
	 * yet or the lookup throws.
	 */
	public ColleaguePresence getColleaguePresence(Colleague colleague) {
		ColleaguePresence result = null;
		
		try
		{
			synchronized (this.presences) {
				if (this.presences.containsKey(colleague.getExtension())) {
					result = this.presences.get(colleague.getExtension());
				}
			}
		}
		catch (Exception e) {
			 e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Reads only the local avatar cache for the extension; no download is started.
	 */
	public Bitmap getColleagueAvatarCache(Colleague colleague) {
		return this.getAvatarCache(this.context, colleague.getExtension());
	}
	
	/**
	 * Downloads on a new thread per call; a null colleague is ignored.
	 */
	public void downloadAvatarAsync(final Colleague colleague){
		if(colleague!=null){
			AvatarsDownloadThread avatarThread = new AvatarsDownloadThread(colleague);
			avatarThread.start();
		}
	}

	/**
	 * Blocking download: returns null without a request when the PBX is not ready; on success
	 * stores the image in the cache and notifies listeners.
	 */
	public Bitmap downloadAvatar(Colleague colleague) {

		App app = App.getInstance();
	
		String host = LinphonePreferences.instance(). getCurrentHost() ;
		String id = app.getCurrentExtension();
		String password = app.getCurrentPBXPassword();
		// Same port and username defaults as subscribe; the extension is replaced by the stored
		// username whenever settings exist.
		String port = "443";
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), 0);
        if(settings!=null) {
        	id = settings.getString("username", "");
        	port = LinphonePreferences.instance().getCurrentPort();
        }
       
		Bitmap image = null;
        try{
            if(!LinphoneManager.getInstance().isPBXReady()) return null;
        	image = PbxHelper.downloadAvatar(host, port, colleague.getExtension());
            this.setAvatarCache(this.context, image, colleague.getExtension());
            this.fireAvatarChanged(colleague, image);
        }
        catch(Exception ex)
        {
            // Errors are logged and swallowed; the method returns whatever image was obtained
            // before the failure.
            android.util.Log.d(TAG, "Exception occurs during avatar download", ex);
        }
        return image;
	}
	
	/**
	 * Thread wrapper around downloadAvatar that discards any exception it throws.
	 */
	private class AvatarsDownloadThread extends Thread {
		private Colleague colleague = null;
		
		AvatarsDownloadThread(Colleague colleague){
			super();
			this.colleague = colleague;
		}
		
        @Override
		public void run() {
        	try
        	{
        		ColleaguesDataSource.this.downloadAvatar(this.colleague);
            }
            catch(Exception ex)
            {
            	
            }
        }
	}
	
	
	
	/**
	 * Resolves the sender to a colleague, creating a stand-alone entry through getColleagueKite
	 * when the JID is not in the table, then records and announces the presence only if it differs
	 * from the stored one.
	 */
	public void presenceChanged(Presence packet) {
		
		try {
			String from = packet.getFrom();
			Colleague colleague = this.getColleagueByJID(from);
			if(colleague == null){
				String jid  = packet.getFrom();
				// Takes the text before '@' as the extension, so "1234@pbx/phone" gives "1234".
				String extension  = jid.substring(0, jid.indexOf("@"));
				String colleName = null;
				// The display name comes from the optional nickname extension of the packet;
				// without it colleName stays null.
				if(packet.getExtension(Nick.ELEMENT_NAME, Nick.NAMESPACE) instanceof  Nick){
					colleName = ((Nick)packet.getExtension(Nick.ELEMENT_NAME, Nick.NAMESPACE)).getName();
				}
				
				// An available sender is only stored when it has a nickname; an unavailable one
				// only looks up an existing row, since getColleagueKite needs a non-null name to
				// insert.
				if(packet.isAvailable() || (jid == null)){
					if(jid != null && colleName != null){
						colleague = this.getColleagueKite(extension, colleName, jid);
					}
				}
				else{
					if(jid != null){
						colleague = this.getColleagueKite(extension, colleName, jid);
					}
				}
				// Fallback colleague with id 0 so the presence is still recorded; it is not stored
				// in the table.
				if(colleague == null) {
					colleague = new Colleague(0,extension,"","","","",0,jid);
				}
					
			}
			
			if(colleague != null){
				synchronized (this.presences) {
					final ColleaguePresence colleaguePresence = new ColleaguePresence(packet);
					ColleaguePresence oldPresence = this.presences.get(colleague.getExtension());
					// Listeners are notified only on an actual change, and before the map is
					// updated, while the lock is held.
					if( !colleaguePresence.equals(oldPresence) ){
						this.firePresenceChanged(colleague, colleaguePresence);
						this.presences.put(colleague.getExtension(), colleaguePresence);
					}
				}
			}	
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Bridges the XMPP connection and its roster into this data source: seeds presences on connect
	 * and turns roster changes into debounced synchronizations.
	 */
	private class XmppListener implements SimpleConnectionListener, RosterListener {

		/**
		 * Connecting is handled the same as connected.
		 */
		@Override
		public void onConnecting() {
			onConnected();
		}

		@Override
		public void onConnected() {
			
			// The roster listener is added on every connect call.
			Roster roster = Roster.getInstanceFor(xmppService.getConnection());
			roster.addRosterListener(this);
			
			List<Colleague> colleagues = ColleaguesDataSource.this.getSubscribedColleagues();
			synchronized (presences) {
				
				for (Iterator<Map.Entry<String, ColleaguePresence>> it = presences.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, ColleaguePresence> item = it.next();
					// Drops cached presences whose key starts with "web" before the roster is
					// queried again.
					if(item.getKey().startsWith("web")) 	it.remove();
				}
				
				// Seeds a presence for each subscribed colleague from the roster and notifies
				// listeners, even if it matches the cached one; a failure for one colleague does
				// not stop the rest.
				for (Colleague colleague : colleagues) {
					
					try{
						Presence presence = roster.getPresence(colleague.getJID());
						ColleaguePresence colleaguePresence = new ColleaguePresence(presence);
						ColleaguesDataSource.this.firePresenceChanged(colleague, colleaguePresence);
						ColleaguesDataSource.this.presences.put(colleague.getExtension(), colleaguePresence);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		}

		
		@Override
		public void onDisconnected(String message) {

		}
		
		
		/**
		 * Forces a reload only when some added address is not the JID of a local colleague;
		 * otherwise schedules an ordinary synchronization.
		 */
		public void entriesAdded(Collection<String> addresses) {
			Collection<String> locals = getColleagueJIDs();
			for (String address : addresses) {
				if(!locals.contains(address)){
					changeEntryColleaguesEvent(true);
					return;
				}
			}
			changeEntryColleaguesEvent(false);
		}

		public void entriesUpdated(Collection<String> addresses) {
			// A renamed or moved colleague: the PBX's list has changed
			changeEntryColleaguesEvent(true);
		}
		
		/**
		 * Removes the deleted addresses' usernames from the stored subscription list, then forces
		 * a reload only if a deleted address was a local colleague's JID.
		 */
		public void entriesDeleted(Collection<String> addresses) {
			Collection<String> colAddress = addressToExtensions(addresses);
			ArrayList<String> subscriptions = PbxHelper.getStringArrayPref(LinphoneManager.getContext(), "subsription");
			for (String adr:colAddress) {
				if(subscriptions.contains(adr)){
					android.util.Log.i("ROSTER" ,"User ["+ adr+"] removed from roster");
				}
			}
			// The preference is written back only when removeAll actually removed something.
			if(subscriptions.removeAll(colAddress)){
				PbxHelper.setStringArrayPref(LinphoneManager.getContext(), "subsription", subscriptions);
			}
			Collection<String> locals = getColleagueJIDs();
			for (String address : addresses) {
				if(locals.contains(address)){
					changeEntryColleaguesEvent(true);
					return;
				}
			}
			changeEntryColleaguesEvent(false);
		}

		@Override
		public void presenceChanged(Presence packet) {
			ColleaguesDataSource.this.presenceChanged(packet);
		}
		

	}

	/**
	 * Maps each address to its username part via LinphoneUtils, e.g. "1234@pbx" to "1234",
	 * preserving order and duplicates.
	 */
	private Collection<String> addressToExtensions(Collection<String> vals){
		Collection<String> colExtens = new ArrayList<String>();
		for (String jid : vals) {
			String ext = LinphoneUtils.getUsernameFromAddress(jid);
			colExtens.add(ext);
		}
		return colExtens;
	}
	/**
	 * Despite building from extensions, returns the JIDs of colleagues that have a non-empty
	 * extension; used to test roster addresses against the table.
	 */
	private Collection<String> getColleagueJIDs()
	{
		List<Colleague> colList = getAllColleagues();
		Collection<String> colExtens = new ArrayList<String>();
		for (Colleague col : colList) {
			String ext = col.getExtension();
			if(ext!=null && !ext.isEmpty()){
				colExtens.add(col.getJID());
			}
		}
		return colExtens;
	}
	
	
    // Collapses bursts of roster changes into one delayed synchronization
    private void changeEntryColleaguesEvent(boolean isForceReload)
    {
        // Once any event in a burst asks for a forced reload, the whole burst syncs with force
        // even if later events do not.
        if(isForceReload)
        {
        	isForceReloadchangeEntryColleagues=true;
        }
        // Cancelling the pending timer restarts the 2-second wait, so a steady stream of roster
        // events delays the sync until they stop.
        if(changeEntryColleagueTimer!=null)
        {
            changeEntryColleagueTimer.cancel();
        }
        changeEntryColleagueTimer = new Timer();
        changeEntryColleagueTimer.schedule(new TimerTask() {
        	
            @Override
            public void run() {
            	// Cancels this task so the timer schedules it no further.
            	cancel();

            	// synchronizeAsync drops the request if a synchronization thread is still alive;
            	// the flag is cleared either way.
            	synchronizeAsync(isForceReloadchangeEntryColleagues);
            	isForceReloadchangeEntryColleagues=false;
            	
            }

        }, 2000);
    }
}
