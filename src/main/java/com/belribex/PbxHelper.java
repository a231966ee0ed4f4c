/*
 * Wraps a PBX's HTTPS REST API for the app and keeps the local caches and transfer bookkeeping
 * that go with it. Most public methods follow the same path: read the stored credentials and
 * current host and port, fill a URL template, build a client with buildClient, and send through
 * getResponse. getResponse tries the stored PHPSESSID cookie first and falls back to basic
 * authentication, saving any new cookie. execute rejects non-200 answers, and httpResponseToString
 * unwraps gzip before the JSON is parsed into the app's data objects. Static state links the
 * calls: getUserDetails sets the external line prefix that normalizeNumber uses, getUserFeatures
 * fills the features that the check*Settings diff builders compare against, and fsLoadThreadsMap
 * records every started file transfer.
 */
package com.belribex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import com.belribex.cti.App;
import com.belribex.cti.ChatFragment;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti2.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.ChatContactsFragment;
import org.linphone.DownloadThreadFileTransfer;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.ListenerPaginStream;
import org.linphone.SyntheticCallLog;
import org.linphone.ThreadFileTransfer;
import org.linphone.UploadThreadFileTransfer;
import org.linphone.VoiceMailItem;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;
import org.linphone.mediastream.Log;
import org.linphone.ui.AvatarWithShadow;

/**
 * Nearly every member is static. Only the avatar listener and CAsyncTask belong to an instance,
 * because the task's onPostExecute has to reach that instance's listener.
 */
public class PbxHelper {

	public static final String TAG = "PbxHelper";
    /**
     * Fills the third %s of most URL templates below, after host and port.
     */
    public static final String PBX_API_VER = "api/v1";
    /**
     * Sent as the User-Agent header on every request that buildRequest prepares, with either form
     * of authentication.
     */
    public static final String USER_AGENT = "Android CTIconnect";
    /**
     * getFileStorageToken fills this with the auth host, port and API version, then sends the
     * first token as a Bearer header to get the file-storage token.
     */
    public static final String AUTHORIZATION_SERVICE_FILE_ST = "https://%s:%s/%s/Token/FileStorage/";
    /**
     * getFileTransferToken calls this with basic authentication. The returned JWT is the input for
     * the second, file-storage token request.
     */
    public static final String AUTHORIZATION_SERVICE = "https://%s:%s/%s/Personal/Token/?type=JWT&service=auth.service.example";
    
    /**
     * createNewFileToFS posts file metadata here, adding "?token=" plus the token when one is
     * given.
     */
    public static final String FS_SERVICE = "https://fs.service.example/api/v1/File";
    
    /**
     * 104857600 is 100 × 1024 × 1024 bytes.
     */
    public static final long ONE_HUNDRED_MEGABYTES = 104857600L;
    /**
     * Page size for the paged colleague roster. getRosterContent asks for this many records per
     * request and computes how many pages remain from the reported total.
     */
    public static final int ROSTER_LIMIT = 500;
    
    /**
     * Only id, name, owner_id and type are requested. getPhonebookId needs just name, type and id
     * to pick the phonebook.
     */
    public static final String PBX_PHONE_BOOKS = "https://%s:%s/%s/Phonebooks/?fields=id,name,owner_id,type";
	/**
	 * The fourth placeholder is a phonebook id that the filter excludes. The URL-encoded search
	 * word is concatenated after "search=" once formatting is done, so the word never passes
	 * through String.format.
	 */
	public static final String PBX_CONTACT_SEARCH = "https://%s:%s/%s/Contacts/?start=0&count=100&sort=name&dir=ASC&filter[phonebook_id][not]=%s&search=";
	/**
	 * Here the phonebook id is a path segment, so the search covers only that phonebook. The
	 * search word is appended the same way as for contacts.
	 */
	public static final String PBX_COLLEAGUE_SEARCH = "https://%s:%s/%s/Phonebooks/%s/Contacts/?start=0&count=100&sort=name&dir=ASC&search=";
	
	/**
	 * getCallHistory concatenates an optional filter onto this template before formatting. The
	 * filter has no % signs, so format leaves it unchanged.
	 */
	public static final String PBX_CALL_HISTORY = "https://%s:%s/%s/CallHistory/?count=100";
	/**
	 * Used instead of the plain history URL when the PBX firmware compares at or above the version
	 * in its name. It adds a filter that leaves out archived records.
	 */
	public static final String PBX_CALL_HISTORY_3_83_34015_51 = "https://%s:%s/%s/CallHistory/?count=100&filter[archived]=false";
	/**
	 * Base for single-record operations. historyItemDelete and historyItemArchived append the
	 * numeric record id directly, with no trailing slash.
	 */
	public static final String PBX_CALL_HISTORY_REQUEST = "https://%s:%s/%s/CallHistory/";
	/**
	 * Used as is to list voice mail. The mark-read and delete calls append comma-joined ids and a
	 * closing slash.
	 */
	public static final String GET_VOICE_MAIL_LIST = "https://%s:%s/%s/VoiceMail/";
	/**
	 * The third placeholder is the voice mail file path, not the API version, and the path has no
	 * API segment.
	 */
	public static final String GET_VOICE_MAIL_FILE = "https://%s:%s/spoolview/voicemail/%s";
	/**
	 * getRosterContent passes five format arguments for both roster templates. String.format
	 * ignores the two extra ones for this three-placeholder form.
	 */
	public static final String GET_ROSTER = "https://%s:%s/%s/ios/config";
	public static final String GET_FEATURES_URI = "https://%s:%s/%s/personal/settings";
	public static final String GET_PAGING_GROUPS = "https://%s:%s/%s/personal/PagingGroups";
	/**
	 * The fourth and fifth placeholders are page size and start offset. For example, the second
	 * page of 500 is count=500&start=500.
	 */
	public static final String GET_ROSTER_EJ15 = "https://%s:%s/%s/Colleagues?count=%s&start=%s";
	
	/**
	 * The only plain-http template. It takes just the hostname, with no port or API version.
	 */
	public static final String TEST_URI = "http://%s/cticonnect/init.php";
	public static final String PBX_CHECK_URI = "https://%s:%s/%s/ios/config";
	/**
	 * checkHostPing reads the "result" field of this endpoint's answer.
	 */
	public static final String PBX_CHECK_PING = "https://%s:%s/%s/PBX/ping";
	
	/**
	 * getUserDetails reads personalInfo, pbxInfo, cdrSettings, dialplanSettings and sip-rtp from
	 * this answer. It also scans the raw text for the wideband flag.
	 */
	public static final String LOAD_SETTINGS_URI = "https://%s:%s/%s/ios/config?fields=personalInfo,pbxInfo,cdrSettings,dialplanSettings,wideband,sip-rtp";
	/**
	 * getWideband scans only the raw text of this answer for the wideband flag.
	 */
	public static final String PBX_GET_WIDEBAND = "https://%s:%s/%s/ios/config?fields=wideband";
	/**
	 * The same path is used for adding to the roster, by POSTing a "user" form field.
	 */
	public static final String ADD_TO_ROSTER = "https://%s:%s/%s/personal/roster";
	/**
	 * The query string is the extension itself, with no key name. The request is sent without
	 * credentials.
	 */
	public static final String GET_AVATAR_URI = "https://%s:%s/cticonnect/lua/avatar.lua?%s";
	/**
	 * Name of the sub-folder that getFullSavePath creates under the public Pictures directory for
	 * image files.
	 */
	public static final String BELRIBEX_IMAGE = "PhoneImages";
	/**
	 * callMobility POSTs the destination number to this endpoint.
	 */
	public static final String CALL_MOBILITY_URI = "https://%s:%s/%s/originate/mobility";

	// [0] - time of the last phonebook id lookup, [1] - cached phonebook id
	public static long[] phoneBookId = new long[] {0L, 2L};
	
	   /**
	    * Maps each transfer's source URL to its thread. A second start with the same URL replaces
	    * the earlier entry, and only stopLoadThreadFileTransfer removes one. isFreeSpace sums the
	    * sizes of every download listed here.
	    */
	   private static Map <String, ThreadFileTransfer> fsLoadThreadsMap = new HashMap<>();
	
	/**
	 * Per instance. CAsyncTask calls it only after an avatar has been downloaded and cached.
	 */
	private OnAvatarUpdateListener listener = null;
	/**
	 * getRosterContent sets this at its start and clears it on every exit, including the early
	 * returns.
	 */
	private static boolean isUpdateRosterNow = false;// avoid double query to roster
	/**
	 * Null until getUserDetails runs, and set back to null when the PBX reports no prefix.
	 * getPbxExternalLinePrefix turns null into "".
	 */
	private static String externalLinePrefix = null;
	
    /**
     * getResponse holds this lock for the whole exchange. Reading the stored session id, sending
     * the request and saving a new PHPSESSID therefore happen for one request at a time.
     */
    public static Object synObject = new Object();
    
    /**
     * parseFunctionKeys replaces the contents with clear and addAll rather than assigning a new
     * list. Anyone holding the list from getFunctionKey sees the update.
     */
    public static List<FunctionKey> functionKey = new ArrayList<FunctionKey>();
    /**
     * Maps a function key type to a map from raw value to display text. getFunctionKeyField reads
     * it, and parseFunctionKeys rebuilds it on every call.
     */
    private static Map<String, Map<String, String>> functionKeyFieldMap = new HashMap<String, Map<String, String>>(); 

    /**
     * A Boolean object, so it stays null until authenticate first sets it to false.
     */
    public static Boolean wrongUser;

	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
	
	/**
	 * Sends an unauthenticated GET to the ping endpoint and returns true only when the JSON
	 * "result" is exactly "Pong". An empty body raises LegacyVersionException, and a body that is
	 * not the expected JSON raises ServerErrorException carrying the body text.
	 */
	public static boolean checkHostPing(String host, String hostport) throws Exception {
		 URI uri = new URI(String.format(PBX_CHECK_PING, host, hostport, PBX_API_VER));
		    
		// Uses 15 seconds instead of the 45-second default, so an unreachable host is reported
		// sooner.
		HttpClient client = buildClient(hostport, 15000);
		// With null credentials buildRequest adds no Authorization header. Calling execute
		// directly also skips getResponse, so no session cookie is sent or saved.
		HttpGet request = buildGetRequest(uri, host + ":" + hostport, null, null);

		HttpResponse response = execute(client, request);

		// execute has already thrown for 401 and every other non-200 code. This check repeats the
		// same rule on the returned response.
		int status = response.getStatusLine().getStatusCode();

		// Library doesn't check for response code so we have to do it manually
		if (status != 200) {
			throw new ServerErrorException("Invalid response code.");
	}
		String contents = httpResponseToString(response);
	
		// httpResponseToString appends "\n" after every line. The result therefore equals "" only
		// when the body had no lines at all.
		if(contents.equals("")) throw new LegacyVersionException();
		
		try {
			JSONObject data = new JSONObject(contents);
		String result = data.getString("result");
	
			// The comparison is exact and case-sensitive, so "pong" returns false instead of
			// throwing.
			return result.equals("Pong");

		} catch (JSONException e) {
			// A missing "result" key also lands here, because getString throws JSONException.
			throw new ServerErrorException(contents);
	}
	}
	
	/**
	 * Returns one String[9] per contact, in the order name, extension, id, phone, home,
	 * home_mobile, mobile, fax, office. Contacts whose extension equals the user's own are
	 * skipped. The search excludes the cached phonebook id, which is refreshed at most once an
	 * hour.
	 */
	public static List<String[]> getSearchContacts(String login, String password, String hostIP, String port, UserDetails details, String searchWord) throws Exception{

		// Until the first lookup the cached id is 2, the same fallback getPhonebookId returns when
		// it finds no matching phonebook.
		long colleagueID = phoneBookId[1];
		searchWord = URLEncoder.encode(searchWord, "UTF-8");
		// check old PBBOOK_ID (1 hour)
		if(phoneBookId[0] < System.currentTimeMillis()-3600*1000){
			colleagueID = getPhonebookId(login, password, hostIP,port, details);
			phoneBookId[0] = System.currentTimeMillis();
			phoneBookId[1] = colleagueID;
		}
	    URI uri = new URI(String.format(PBX_CONTACT_SEARCH, hostIP, port, PBX_API_VER, colleagueID) + searchWord);
	    
	    HttpClient client = buildClient(port);

		// Goes through the session-cookie-then-basic-auth path. A fresh PHPSESSID in the answer is
		// saved for later calls.
		HttpResponse response = getResponse(client, uri, hostIP.concat(":").concat(port), login, password);
							
		int status = response.getStatusLine().getStatusCode();

		// Library doesn't check for response code so we have to do it manually
		if (status != 200) {
			throw new ServerErrorException("Invalid response code.");
		}

		String contents = httpResponseToString(response);
		
		if(contents.equals("")) throw new LegacyVersionException();
		
		// Every listed field is read with getString. One record missing a field makes the whole
		// search fail with ServerErrorException, instead of dropping just that record.
		List<String[]> items = new ArrayList<String[]>();

		try { 
			JSONObject dataJson = new JSONObject(contents);
			JSONObject resultJson = dataJson.getJSONObject("result");
			JSONArray recordsList = resultJson.getJSONArray("records");
			
			
			for(int i = 0 ; i < recordsList.length(); i++){
 
				JSONObject colleaguesJson = recordsList.getJSONObject(i);

				
				String nameUsr = colleaguesJson.getString("name");
				String idUsr = colleaguesJson.getString("extension");
				
			// Requires details.getExtension() to be non-null. The user's own entry is left out of
			// the results.
			if(!details.getExtension().equals(idUsr)){
	
						
				String id = colleaguesJson.getString("id");
				String mobile = colleaguesJson.getString("mobile");
				String home = colleaguesJson.getString("home");
				String home_mobile = colleaguesJson.getString("home_mobile");
				String phone = colleaguesJson.getString("phone");
				String fax = colleaguesJson.getString("fax");
				String office = colleaguesJson.getString("office");
				
				// Indices 3 to 8 of this array line up with the type codes that getPbxContactName
				// turns into labels: 3 phone/main, 4 home, 5 home_mobile, 6 mobile, 7 fax, 8
				// office.
				String[] userData = new String[] {nameUsr, idUsr, id, phone, home, home_mobile, mobile, fax, office};
				items.add(userData);
			  } 
		    }

		} catch (JSONException e) {
			throw new ServerErrorException(contents); 
		}		
			
		
		return items;
	}
	
	/**
	 * Maps a number type code to a localized label through LinphoneManager's context. Codes
	 * outside 3 to 8 return null, so callers must handle a missing label.
	 */
	public static String getPbxContactName(int type){
		String contactName = null;
		
		switch (type) {
		case 3:
			contactName = LinphoneManager.getContext().getString(R.string.main);
			break;
		case 4:
			contactName = LinphoneManager.getContext().getString(R.string.home);
			break;
		case 5:
			contactName = LinphoneManager.getContext().getString(R.string.home_mobile);
			break;
		case 6:
			contactName = LinphoneManager.getContext().getString(R.string.mobile);
			break;
		case 7:
			contactName = LinphoneManager.getContext().getString(R.string.fax);
			break;
		case 8:
			contactName = LinphoneManager.getContext().getString(R.string.office);
			break;
		default:
			break;
		}
		
		
		return contactName;
	}
	
	/**
	 * Same request cycle, record parsing and own-extension filter as getSearchContacts. The
	 * difference is that the search is limited to the cached phonebook instead of excluding it.
	 */
	public static List<String[]> getSearchColleagues(String login, String password, String hostIP, String port, UserDetails details, String searchWord) throws Exception{

		long colleagueID = phoneBookId[1];
		searchWord = URLEncoder.encode(searchWord, "UTF-8");
		// check old PBBOOK_ID (1 hour)
		if(phoneBookId[0] < System.currentTimeMillis()-3600*1000){
			colleagueID = getPhonebookId(login, password, hostIP,port, details);
			phoneBookId[0] = System.currentTimeMillis();
			phoneBookId[1] = colleagueID;
		}
	    // colleagueID goes into the path here, so a stale or fallback id of 2 searches that
	    // phonebook.
	    URI uri = new URI(String.format(PBX_COLLEAGUE_SEARCH, hostIP, port, PBX_API_VER, colleagueID) + searchWord);
	    
	    HttpClient client = buildClient(port);

		HttpResponse response = getResponse(client, uri, hostIP.concat(":").concat(port), login, password);
							
		int status = response.getStatusLine().getStatusCode();

		// Library doesn't check for response code so we have to do it manually
		if (status != 200) {
			throw new ServerErrorException("Invalid response code.");
		}

		String contents = httpResponseToString(response);
		
		if(contents.equals("")) throw new LegacyVersionException();
		
		List<String[]> items = new ArrayList<String[]>();

		try { 
			JSONObject dataJson = new JSONObject(contents);
			JSONObject resultJson = dataJson.getJSONObject("result");
			JSONArray recordsList = resultJson.getJSONArray("records");
			
			
			for(int i = 0 ; i < recordsList.length(); i++){
 
				JSONObject colleaguesJson = recordsList.getJSONObject(i);

				
				String nameUsr = colleaguesJson.getString("name");
				String idUsr = colleaguesJson.getString("extension");
				
			if(!details.getExtension().equals(idUsr)){
	
						
				String id = colleaguesJson.getString("id");
				String mobile = colleaguesJson.getString("mobile");
				String home = colleaguesJson.getString("home");
				String home_mobile = colleaguesJson.getString("home_mobile");
				String phone = colleaguesJson.getString("phone");
				String fax = colleaguesJson.getString("fax");
				String office = colleaguesJson.getString("office");
				
				String[] userData = new String[] {nameUsr, idUsr, id, phone, home, home_mobile, mobile, fax, office};
				items.add(userData);
			  } 
		    }

		} catch (JSONException e) {
			throw new ServerErrorException(contents); 
		}		
			
		
		return items;
	}
	
	// ============================ CAll History ================================
		
	public static void voiceMailMarkRead(List<String> idList) {
		// Reads the stored username and password and the current host and port, then delegates.
		// Every failure is only printed, so the caller gets no sign that the PUT failed.
		try { 
			Context context = LinphoneManager.getContext();
			SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
			String username = settings.getString("username", "");
			String password = settings.getString("password", ""); 
			String host = LinphonePreferences.instance().getCurrentHost();
			String hostport = LinphonePreferences.instance().getCurrentPort();

			voiceMailMarkRead(username, password, host, hostport, LinphoneManager.getInstance().mDetails, idList);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
					 		
	/**
	 * Builds one URL for all ids, for example ["12","15"] gives .../VoiceMail/12,15/, and sends a
	 * POST carrying data[folder]=Old. An empty list produces .../VoiceMail// and is still sent.
	 */
	public static void voiceMailMarkRead(String login, String password, String host, String hostport, UserDetails details, List<String> idList) throws Exception{
		String removeRequest = "";
		
		// Joins with commas and no spaces, and puts no separator before the first id.
		for(int i = 0 ; i < idList.size(); i++){
			if(i > 0 ) removeRequest +=",";
			removeRequest += idList.get(i);				
		}
		URI uri = new URI((String.format((GET_VOICE_MAIL_LIST), host, hostport, PBX_API_VER))+removeRequest+"/");
		Log.d(uri);
	    HttpClient client = buildClient(hostport);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("data[folder]", "Old"));
	    // The request is a POST because a body is given. The _METHOD field is what tells the
	    // server to treat it as a PUT.
	    nameValuePairs.add(new BasicNameValuePair("_METHOD", "PUT"));
	    
	    HttpResponse response = getResponse(client, uri, host.concat(":").concat(hostport), login, password, nameValuePairs);
    	
		int status = response.getStatusLine().getStatusCode();
		// Only reached on 200, because execute throws for other codes. The body is read only to
		// detect an empty reply.
		if (status !=200) throw new ServerErrorException("Invalid response code.");
		
		String contents = httpResponseToString(response);
		if(contents.equals("")) throw new LegacyVersionException();
	}
	
				/**
				 * Same credential lookup and silent failure as the mark-read wrapper, but sends
				 * the delete form instead.
				 */
				public static void voiceMailDelete(List<String> idList) {
					try { 
						Context context = LinphoneManager.getContext();
						SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
						String username = settings.getString("username", "");
						String password = settings.getString("password", ""); 
						String host = LinphonePreferences.instance().getCurrentHost();
						String hostport = LinphonePreferences.instance().getCurrentPort();
	
						voiceMailDelete(username, password, host, hostport, LinphoneManager.getInstance().mDetails, idList);
	
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				
	 /**
	  * Uses the same comma-joined URL as voiceMailMarkRead. The only form field is _METHOD=DELETE,
	  * so every listed message is removed in one POST.
	  */
	 public static void voiceMailDelete(String login, String password, String host, String hostport, UserDetails details, List<String> idList) throws Exception{
		String removeRequest = "";
		 
		for(int i = 0 ; i < idList.size(); i++){
		 if(i > 0 ) removeRequest +=",";
		 removeRequest += idList.get(i);				
		}
		 URI uri = new URI((String.format((GET_VOICE_MAIL_LIST), host, hostport, PBX_API_VER))+removeRequest+"/");
		 
		 HttpClient client = buildClient(hostport);
		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		 nameValuePairs.add(new BasicNameValuePair("_METHOD", "DELETE"));
	    
		 HttpResponse response = getResponse(client, uri, host.concat(":").concat(hostport), login, password, nameValuePairs);

		 int status = response.getStatusLine().getStatusCode();
	    
		 if (status !=200) throw new ServerErrorException("Invalid response code.");
		
		 String contents = httpResponseToString(response);
		 if(contents.equals("")) throw new LegacyVersionException();
	}

	/**
	 * Returns 200 on success. A ServerErrorException yields the status code it carries, and any
	 * other failure, such as a 401 or an unreachable host, is printed and yields -1.
	 */
	public static int historyItemDelete(int idItem) {
		int status = 200;
		try {
			Context context = LinphoneManager.getContext();
			SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
			String username = settings.getString("username", "");
			String password = settings.getString("password", "");
			String host = LinphonePreferences.instance().getCurrentHost();
			String hostport = LinphonePreferences.instance().getCurrentPort();
	
			historyItemDelete(username, password, host, hostport, idItem);
		} catch (Exception exception) {
			if (exception instanceof ServerErrorException) {
				ServerErrorException exp = (ServerErrorException) exception;
				status = exp.getStatusCode();
			} else {
				exception.printStackTrace();
				status = -1;
			}
		}
		return status;
	}

	
	/**
	 * The record id goes straight after the history base URL, for example .../CallHistory/42. The
	 * delete is tunnelled as a POST with _METHOD=DELETE.
	 */
	public static void historyItemDelete(String login, String password, String host, String hostport, int idItem) throws Exception{
	URI uri = new URI((String.format(PBX_CALL_HISTORY_REQUEST, host, hostport, PBX_API_VER))+idItem);
	
	HttpClient client = buildClient(hostport);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("_METHOD", "DELETE"));
	    
	HttpResponse response = getResponse(client, uri, host.concat(":").concat(hostport), login, password, nameValuePairs);

		int status = response.getStatusLine().getStatusCode();
	    
	if (status !=200) throw new ServerErrorException("Invalid response code.");
		
		String contents = httpResponseToString(response);
	if(contents.equals("")) throw new LegacyVersionException();
	}
				
	/**
	 * Wrapper that archives one history record using the stored credentials. Failures are printed
	 * only.
	 */
	public static void historyItemArchived(int idItem) {
		try { 
			Context context = LinphoneManager.getContext();
				SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
			String username = settings.getString("username", "");
			String password = settings.getString("password", ""); 
			String host = LinphonePreferences.instance().getCurrentHost();
			String hostport = LinphonePreferences.instance().getCurrentPort();

			historyItemArchived(username, password, host, hostport, idItem);

		} catch (Exception exception) {
				exception.printStackTrace();
		}
	}
	
	/**
	 * Marks one record archived with a tunnelled PUT that sets data[archived]=true. The newer
	 * history URL filters archived records out, so the record then disappears from that list.
	 */
	public static void historyItemArchived(String login, String password, String host, String hostport, int idItem) throws Exception{
		URI uri = new URI((String.format(PBX_CALL_HISTORY_REQUEST, host, hostport, PBX_API_VER))+idItem);
		
		HttpClient client = buildClient(hostport);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("_METHOD", "PUT"));
		    nameValuePairs.add(new BasicNameValuePair("data[archived]", "true"));
		    
		HttpResponse response = getResponse(client, uri, host.concat(":").concat(hostport), login, password, nameValuePairs);
			  	
			  	int status = response.getStatusLine().getStatusCode();
		    
		if (status !=200) throw new ServerErrorException("Invalid response code.");
			
			String contents = httpResponseToString(response);
		if(contents.equals("")) throw new LegacyVersionException();
		}
					
				// ========================= Voice Mail List =================================
				
				public static List<VoiceMailItem> getVoiceMailList(String login, String password, String host, String hostport, UserDetails details)throws Exception{
					
					// Unlike most fetchers here, a malformed envelope is only printed and yields
					// an empty list instead of an exception. A record with a missing required
					// field is dropped on its own.
					URI uri = new URI(String.format(GET_VOICE_MAIL_LIST, host, hostport, PBX_API_VER));
					
					HttpClient client = buildClient(hostport);
					
					HttpResponse response = getResponse(client, uri, host.concat(":").concat(hostport), login, password);
					
				int status = response.getStatusLine().getStatusCode();

				 // Library doesn't check for response code so we have to do it manually
					if (status !=200) throw new ServerErrorException("Invalid response code.");
					
					String contents = httpResponseToString(response);
				if(contents.equals("")) throw new LegacyVersionException();
	
				List<VoiceMailItem> vml = new ArrayList<VoiceMailItem>();
				try { 
					JSONObject dataJson = new JSONObject(contents);
					JSONObject resultJson = dataJson.getJSONObject("result");
					JSONArray recordsList = resultJson.getJSONArray("records");
					// The pattern expects a day name, month name, day, 12-hour time with an AM/PM
					// marker, zone and year. SimpleDateFormat reads the names in the device's
					// default locale.
					SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d hh:mm:ss a z yyyy");
					for(int i = 0 ; i < recordsList.length(); i++){
					try {
						JSONObject hcRow = recordsList.getJSONObject(i);
						VoiceMailItem row = new VoiceMailItem();
						
						row.setId(hcRow.getString("msg_id"));
						row.setExtension(hcRow.getString("exten"));
						row.setCallerid(hcRow.getString("callerid"));
						row.setVoiceFile(hcRow.getString("path"));
						// origdate is optional. When it is missing or cannot be parsed, the date
						// stays unset but the record is kept.
						try { 
						String date = hcRow.getString("origdate");
						Date d = dateFormat.parse(date);
						row.setDateOrig(d);
						}
						catch(Exception e) { }		
						// origtime, duration and folder are required. If any of them fails, the
						// inner catch drops this record and moves on to the next.
						row.setDate(hcRow.getLong("origtime"));
						row.setDuration(hcRow.getInt("duration"));
						row.setFolder(hcRow.getString("folder"));
						vml.add(row);
					  } catch (Exception e) {
							e.printStackTrace();
					  }
			     	}
				} catch (Exception e) {
					e.printStackTrace();
				}
	
					return vml;
			}
			
	
	// ========================== Call History ===============================
	
	public static List<SyntheticCallLog> getCallHistory(String login, String password, String host, String hostport, UserDetails details)throws Exception{

		// The filter stays empty if reading the flag throws. When getShowVoiceMailState returns
		// true, records of type voicemail are left out.
		String filter = "";
		try {
			if (LinphoneActivity.getShowVoiceMailState())
				filter = "&filter[type][not]=voicemail";
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		URI uri = new URI(String.format(PBX_CALL_HISTORY + filter, host, hostport, PBX_API_VER));

		// compareVersionFirmware returning 0 or more, meaning the same or a newer firmware,
		// switches to the template that also excludes archived records. The same optional filter
		// is appended.
		if (LinphoneActivity.compareVersionFirmware(details.getVersion(), "3.83.34015.51") >= 0) {
			uri = new URI(String.format(PBX_CALL_HISTORY_3_83_34015_51 + filter, host, hostport, PBX_API_VER));
		}

		HttpClient client = buildClient(hostport);

		HttpResponse response = getResponse(client, uri, host.concat(":").concat(hostport), login, password);

		int status = response.getStatusLine().getStatusCode();

		// Library doesn't check for response code so we have to do it manually
		if (status != 200) {
			throw new ServerErrorException("Invalid response code.");
		}

		String contents = httpResponseToString(response);
		if (contents.equals(""))
			throw new LegacyVersionException();

		List<SyntheticCallLog> scl = new ArrayList<SyntheticCallLog>();
		try {
			JSONObject dataJson = new JSONObject(contents);
			JSONObject resultJson = dataJson.getJSONObject("result");
			JSONArray recordsList = resultJson.getJSONArray("records");
			// Two parsers are needed because the record's start time has no zone. When a timezone
			// field exists it is appended, for example a start value plus " +0300", and parsed
			// with the Z pattern.
			SimpleDateFormat dateFormatZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < recordsList.length(); i++) {
				try {
					JSONObject hcRow = recordsList.getJSONObject(i);
					SyntheticCallLog row = new SyntheticCallLog();
					String fromNumber = hcRow.getString("from_number");
					row.setSrc(fromNumber);
					row.setDst(hcRow.getString("to_number"));
					// The raw numbers are kept as src and dst, and interpretUrl also turns them
					// into addresses for the From and To fields.
					row.setFrom(LinphoneManager.getLc().interpretUrl(fromNumber));
					row.setTo(LinphoneManager.getLc().interpretUrl(row.getDst()));
					String timeZone = null;
					// timezone, id and type are optional. Each sits in its own empty catch, so a
					// missing field leaves that property unset without dropping the record.
					try {
						timeZone = hcRow.getString("timezone");
						row.setTimeZone(timeZone);
					} catch (Exception e) {
					}

					try {
						row.setLogId(Integer.parseInt(hcRow.getString("id")));
					} catch (Exception e) {
					}

					try {
						row.setType(hcRow.getString("type"));
					} catch (Exception e) {
					}
					//Fax File
					try {
						String faxdata = hcRow.getString("faxdata");
						// A value such as "x|FileName:/path/a.tif" gives
						// ["x","FileName:/path/a.tif"]. If there is no '|', reading dataList[1]
						// throws, and the enclosing catch also skips the userfield and dcontext
						// checks below.
						if (faxdata != null && !faxdata.isEmpty()) {// fields separated by '|', the second one is "FileName:<path>"
							String[] dataList = faxdata.split("[|]");
							row.setFaxData(dataList);

							String fd = dataList[1];
							if (fd != null && !fd.isEmpty()) {
								// Keeps what follows the first colon, so "FileName:/path/a.tif"
								// becomes "/path/a.tif". With no colon, indexOf returns -1 and the
								// whole string is kept.
								fd = fd.substring(fd.indexOf(":") + 1);
								row.setFaxFile(fd);
							}
						}
						String userfield = hcRow.getString("userfield");
						if (userfield != null && !userfield.isEmpty()) {// records data
							row.parseRecordsData(userfield);
						}
						String dcontext = hcRow.getString("dcontext");
						if (dcontext != null && !dcontext.isEmpty()) {
							// Only the exact value "outgoingfax" marks the record as an outgoing
							// fax. Any other non-empty dcontext sets the flag to false.
							row.setOutgoingfax("outgoingfax".equals(dcontext));
						}
					} catch (Exception e) {
					}

					// Direction is decided only by whether from_number equals the user's
					// extension. The name shown is the other party's: to_name for outgoing calls,
					// from_name for incoming.
					if (details.getExtension().equals(fromNumber)) {
						row.setDirection(CallDirection.Outgoing);
						row.setName(hcRow.getString("to_name"));
					} else {
						row.setDirection(CallDirection.Incoming);
						row.setName(hcRow.getString("from_name"));
					}
					// && binds tighter than ||. An incoming call is therefore missed when it is NO
					// ANSWER or FAILED, or when it is BUSY with billsec exactly "0". A BUSY call
					// with billsec "5" is not marked missed.
					if (row.getDirection() == CallDirection.Incoming && (hcRow.getString("disposition").equals("NO ANSWER") || hcRow.getString("disposition").equals("FAILED")
							|| hcRow.getString("disposition").equals("BUSY") && hcRow.getString("billsec").equals("0")))// Missed Calls
						row.setStatus(LinphoneCallLog.CallStatus.Missed);
					 
					// start and organization are required. A missing one drops this record through
					// the outer per-record catch.
					row.setStartDate(hcRow.getString("start"));
					row.setOrganization(hcRow.getString("organization"));
						try {
							// The timestamp and the duration share one try. A start value that
							// cannot be parsed also leaves callDuration unset, but the record is
							// still added below.
							if (timeZone != null && !timeZone.isEmpty())
								row.setTimestamp(dateFormatZ.parse(row.getStartDate() + " " + timeZone).getTime());
							else
								row.setTimestamp(dateFormat.parse(row.getStartDate()).getTime());
							row.setCallDuration(Integer.parseInt(hcRow.getString("billsec")));
						} catch (Exception e) {
							e.printStackTrace();
						}

						scl.add(row);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			// Only a malformed envelope, such as a missing result or records, fails the whole
			// call. Errors inside single records were caught above.
			throw new ServerErrorException(contents);
		}
		return scl;
	}
	
/**
 * Returns the id of the first phonebook named exactly "LDAP" whose type is "3". If none matches,
 * including when the list is empty, it returns 2. A record with a bad field is printed and
 * skipped.
 */
public static long getPhonebookId(String login, String password, String host, String hostport, UserDetails details) throws Exception{
					
					URI uri = new URI(String.format(PBX_PHONE_BOOKS, host, hostport, PBX_API_VER));
					
					HttpClient client = buildClient(hostport);
					
					HttpResponse response = getResponse(client, uri, host.concat(":").concat(hostport), login, password);
					
					int status = response.getStatusLine().getStatusCode();

				 // Library doesn't check for response code so we have to do it manually
					if (status !=200) throw new ServerErrorException("Invalid response code.");
					
					String contents = httpResponseToString(response);
				if(contents.equals("")) throw new LegacyVersionException();
				try {
					JSONObject dataJson = new JSONObject(contents);
					JSONObject resultJson = dataJson.getJSONObject("result");
					JSONArray recordsList = resultJson.getJSONArray("records");
	
					for(int i = 0 ; i < recordsList.length(); i++){
					try {
						JSONObject hcRow = recordsList.getJSONObject(i);
						String name = hcRow.getString("name");
						String type = hcRow.getString("type");
						String id = hcRow.getString("id");
						
						// The id must be non-empty. A non-numeric id makes parseLong throw, and
						// the per-record catch then moves on to the next phonebook.
						if(name.equals("LDAP") && type.equals("3") && id != null && !id.isEmpty()){
							return Long.parseLong(id);
						}
					  } catch (Exception e) {
					    e.printStackTrace();
					  }
			     	}
				} catch (JSONException e) {
					throw new ServerErrorException(contents);
	}
		// default phonebook id if no LDAP phonebook was found
	return 2;
}
	
	/**
	 * Keeps only digits and the characters +, * and #. For example, "+1 (555) 010-99" becomes
	 * "+155501099" and "ext. 12#" becomes "12#".
	 */
	public static String clearPhoneNumber(String phoneNumber){
		return phoneNumber.replaceAll("[^+*#0123456789]", "");
	}

	/**
	 * Returns "" before getUserDetails has run or when the PBX sent no prefix, so callers never
	 * receive null.
	 */
	public static String getPbxExternalLinePrefix() {
		return (externalLinePrefix != null ? externalLinePrefix : "");
	}

	/**
	 * Same as the two-argument form with the external line prefix enabled.
	 */
	public static String normalizeNumber(String dstNumber) {
		return normalizeNumber(dstNumber, true);
	}
	
	public static String normalizeNumber(String dstNumber, boolean addExternalLinePrefix) {
		boolean isSip = false;
		if (dstNumber.startsWith("sip:")) {
			isSip = true;
			dstNumber = dstNumber.substring(4);
		}
		String domain = null;
		int loc = dstNumber.indexOf("@");
		if (loc >= 0) {
			// When '@' is found, loc is always less than the length, so domain is always set. It
			// keeps the '@', for example "@pbx".
			if (loc < dstNumber.length())
				domain = dstNumber.substring(loc);
			dstNumber = dstNumber.substring(0, loc);
		}

		// SIP user parts keep letters and other characters. Only plain numbers are reduced to dial
		// characters.
		if (!isSip)
			dstNumber = clearPhoneNumber(dstNumber);

		if (addExternalLinePrefix) {
			String elp = getPbxExternalLinePrefix();
			// A prefix is added only when a prefix exists, the number is longer than 7 characters,
			// and it starts neither with '+' nor with the prefix itself. The last rule keeps a
			// second call from adding the prefix twice.
			if (elp != null && elp.length() > 0
					&& dstNumber.length() > 7
					&& !dstNumber.startsWith("+")
					&& !dstNumber.startsWith(elp)
				)
				dstNumber = elp + dstNumber;
		}
		
		if (isSip)
			dstNumber = "sip:" + dstNumber;
		
		if (domain != null) return dstNumber + domain;

		return dstNumber;
	}
	
	// ================================ Authenticate =========================
	
	
			
	public static UserDetails authenticate(Context context, String login, String password, String hostName, String port) throws Exception
	{
		// Reset at the start of every login attempt. The rest of the method never sets it.
		wrongUser=false;
		
		
		// The host name is resolved first, and details are then fetched by IP. An unresolvable
		// name throws UnknownHostException to the caller before any HTTP request is made.
		InetAddress address = InetAddress.getByName(hostName);
		String hostIP = address.getHostAddress();

		UserDetails details = getUserDetails(login, password, hostIP, port);

		try {
		// The value is discarded. This call only prints a stack trace if the getter throws.
		details.getJid();
		}
		catch(Exception e){
			e.printStackTrace();			
		}
		return details;

	}
	  
	/**
	 * Unlike the voice mail wrappers, this one lets network and parse exceptions reach the caller.
	 */
	public static List<SyntheticCallLog> getCallLogs() throws Exception {
		Context context = LinphoneManager.getContext();
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		String username = settings.getString("username", "");
		String password = settings.getString("password", ""); 
		String host = LinphonePreferences.instance().getCurrentHost();
		String hostport = LinphonePreferences.instance().getCurrentPort();

		return getCallHistory(username, password, host, hostport, LinphoneManager.getInstance().mDetails);
	}
	
	/**
	 * Reads the same stored credentials as getCallLogs. Exceptions reach the caller.
	 */
	public static List<VoiceMailItem> getVoiceMailList() throws Exception {
		Context context = LinphoneManager.getContext();
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		String username = settings.getString("username", "");
		String password = settings.getString("password", ""); 
		String host = LinphonePreferences.instance().getCurrentHost();
		String hostport = LinphonePreferences.instance().getCurrentPort();

		return getVoiceMailList(username, password, host, hostport, LinphoneManager.getInstance().mDetails);
	}

	/**
	 * Returns null when the URI cannot be built, for example when the file path contains a space,
	 * which makes the URI constructor throw. The same happens if the context is unavailable.
	 */
	public static String getVoiceMailFileUrl(String file) {
		String url = null;
		try {
		Context context = LinphoneManager.getContext();
		context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		String host = LinphonePreferences.instance().getCurrentHost();
		String hostport = LinphonePreferences.instance().getCurrentPort();
			URI uri = new URI(String.format((GET_VOICE_MAIL_FILE), host, hostport, file));
			url = uri.toString();
		} catch (Exception ex) {			
			ex.printStackTrace();
		}		
		return url;
	}

	/**
	 * Sends a plain-http GET with basic authentication and ignores the response. Success means
	 * only that execute did not throw, so a 401 raises CredentialsInvalidException and other
	 * non-200 codes raise ServerErrorException.
	 */
	public static void authenticateByTestURI(String login, String password, String hostname)throws Exception{//Test auth 
		URI uri = new URI(String.format(TEST_URI, hostname));
		// An empty port string cannot be parsed, so buildClient falls back to 443. That port
		// applies only to the https scheme, not to this http URL.
		HttpClient client = buildClient("");

		HttpGet request = buildGetRequest(uri, hostname, login, password);
		execute(client, request);
	}
	
	/**
	 * Runs the mobility POST off the UI thread and shows the outcome as a short toast. The text is
	 * "Request sent to PBX" when the result is "Success", "Declined by PBX!" for another result,
	 * "PBX Error!" when the body cannot be parsed, "PBX Unavailable!" for a non-200 status, and
	 * "Error" for any exception.
	 */
	public static void callMobility(String login, String password, String host, String port, String dstNumber) {
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... args) {
				String message = "Error";
				try {
					String login = args[0];
					String password = args[1];
					String host = args[2];
					String hostport = args[3];
					String dstNumber = args[4];

					URI uri = new URI(String.format(CALL_MOBILITY_URI, host, hostport, PBX_API_VER));
					HttpClient client = buildClient(hostport);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("number", dstNumber));

					// execute throws for every non-200 status, so the catch below usually produces
					// "Error" instead of the else branch's "PBX Unavailable!".
					HttpResponse response = getResponse(client, uri, host.concat(":").concat(hostport), login, password, nameValuePairs);
					int status = response.getStatusLine().getStatusCode();
					if (status == 200) {// success
						String contents = httpResponseToString(response);
						message = "PBX Error!";
						try {
							JSONObject data = new JSONObject(contents);
							String result = data.getString("result");
							// contentEquals is exact and case-sensitive, so "success" counts as
							// declined.
							message = result.contentEquals("Success") ? "Request sent to PBX" : "Declined by PBX!";
						} catch (JSONException e) {// can't parse response
						}
					} else {
						message = "PBX Unavailable!";

					}
				} catch (Exception ex) {
					ex.printStackTrace();
					message = "Error";
				}
				return message;
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread. It needs LinphoneActivity.instance() to return a live
				// activity at that moment.
				Toast.makeText(LinphoneActivity.instance(), result, Toast.LENGTH_SHORT).show();
			}
		};

		// The order must match the index reads in doInBackground: login, password, host, port,
		// number.
		task.execute(new String[] { login, password, host, port, dstNumber });
	}

			
	/**
	 * A null body makes getResponse send a GET. A non-null body makes it a POST.
	 */
	public static HttpResponse getResponse(HttpClient client, URI uri,  String host, String login, String password) throws Exception{
		return getResponse(client, uri, host, login, password, null);
	}
	
	/**
	 * If a PHPSESSID is stored, the request is first sent with only that cookie. A
	 * ServerErrorException or ConnectTimeoutException from that try reaches the caller. Any other
	 * exception is printed, and the request is sent again with basic authentication. A PHPSESSID
	 * returned by that second request is saved for later calls.
	 */
	public static HttpResponse getResponse(HttpClient client, URI uri,  String host, String login, String password, List<NameValuePair> postSendData) throws Exception{
		//Enable use PHPSESSID Cookie.
		synchronized(synObject) {
						
				try{
					String sesID = LinphonePreferences.instance().getPBXPhpSessid();				
					if(sesID != null){							
						
						HttpUriRequest sessionRequest;
						// The cookie attempt gets its own request object and entity. The
						// basic-auth fallback can then build fresh ones from the same postSendData
						// list.
						if(postSendData == null) sessionRequest = buildGetRequest(uri,  host, sesID);
						else{
							sessionRequest = buildPostRequest(uri, host, sesID);
							((HttpPost) sessionRequest).setEntity(new UrlEncodedFormEntity(postSendData));
						}
						return execute(client, sessionRequest, true);
					} 			
				}	catch	(Exception e) {
					if(e instanceof ServerErrorException) {
						throw e;
					} else if(e instanceof ConnectTimeoutException){
						throw e;
					} else {
						e.printStackTrace();
					}																
				}
				
				// fall back to basic authentication
				HttpUriRequest request;
				// Reached when no session is stored or the cookie attempt failed with some other
				// exception. A GET or POST is chosen the same way as above.
				if(postSendData == null) request = buildGetRequest(uri,  host, login, password);
				else{
					request = buildPostRequest(uri, host, login, password);
					((HttpPost) request).setEntity(new UrlEncodedFormEntity(postSendData));
				}
				
				// execute throws for non-200, so the Set-Cookie headers below are only read from
				// successful answers.
				HttpResponse response = execute(client, request);
				Header[] headers =	response.getAllHeaders();
				for(Header header: headers) {
					if("Set-Cookie".equals(header.getName())) {
						String val = header.getValue();
						if(val.startsWith("PHPSESSID=")) {
							// Takes the text between "PHPSESSID=" and the next ';'. For example,
							// "PHPSESSID=abc123; path=/" gives "abc123". Only the first matching
							// header is used, and cookies that do not start with PHPSESSID are
							// ignored.
							int startId = val.indexOf("PHPSESSID=") + "PHPSESSID=".length();
							int endId = val.indexOf(";", startId);
							String PHPSESSID = val.substring(startId, endId);
							LinphonePreferences.instance().setPBXPhpSessid(PHPSESSID);
							break;
						}
					}
				}
				return response;
						
		} 
	}
	
	/**
	 * Loads the user's settings and builds UserDetails from them. It also sets several global
	 * states: the wideband codec mode, the static external line prefix, firmware-based GUI modes,
	 * and finally the user agent. Anything that reads those states should run after this method.
	 */
	public static UserDetails getUserDetails(String login, String password, String host, String port) throws Exception {
		
		URI uri = new URI(String.format(LOAD_SETTINGS_URI, host, port, PBX_API_VER));
		HttpClient client = buildClient(port);
			HttpResponse response = getResponse(client, uri, host.concat(":").concat(port), login, password);

			// The body is read before the status is checked. execute has already thrown for any
			// non-200 code by this point.
			String contents = httpResponseToString(response);
			UserDetails details = new UserDetails();
			int status = response.getStatusLine().getStatusCode();

		// Library doesn't check for response code so we have to do it manually
			if (status !=200) throw new ServerErrorException("Invalid response code.");
			
			if(contents.equals("")) throw new LegacyVersionException();
	
			try {
			//apply codes priority
			LinphoneManager.getLc().sortAudioCodecs();
				boolean isWideband = false;
				if(contents!=null) if(contents.contains("\"wideband\":true")) isWideband = true;
				LinphoneManager.getLc().setWideband(isWideband);
				android.util.Log.i("LP_CONNECT", "setWideband("+isWideband+")");
			}catch(Exception e) {e.printStackTrace();}
				
			try {
					// id, name, extension, sipPassword, mobilePhone, email, language and version
					// are required. A missing one turns into ServerErrorException with the body
					// text.
					JSONObject detailsJson = new JSONObject(contents);
					JSONObject resultJson = detailsJson.getJSONObject("result");
					JSONObject personalInfoJson = resultJson.getJSONObject("personalInfo");
					JSONObject pbxInfoJson = resultJson.getJSONObject("pbxInfo");
					
					details.setUid(personalInfoJson.getString("id"));
					details.setName(personalInfoJson.getString("name"));
					details.setExtension(personalInfoJson.getString("extension"));
					details.setPassword(personalInfoJson.getString("sipPassword"));
					// jid is optional, and cdrSettings is read for save_chat_history only after
					// jid was set. A failure in either leaves both unset without a log.
					try {
						details.setJid(personalInfoJson.getString("jid"));
						if(details.getJid() != null) {
							JSONObject chatInfoJson = resultJson.getJSONObject("cdrSettings");
							details.setSaveChatHistory(chatInfoJson.getBoolean("save_chat_history"));//true/false
						}	
					} catch(Exception ex) {}
					try {
						details.setXmppPassword(personalInfoJson.getString("xmppPassword"));
					} catch(Exception e) {e.printStackTrace();};
					try {
						details.setPasswordPBX(personalInfoJson.getString("password"));
					} catch(Exception e) {}
					
					String mobile = personalInfoJson.getString("mobilePhone");
					// Android's JSONObject.getString returns the text "null" for a JSON null. That
					// value is skipped, so a previously stored mobile number is not overwritten
					// with "null".
					if (mobile==null) mobile = "";	if(!mobile.equals("null")) details.setMobile(mobile);
					
					String email = personalInfoJson.getString("email");
					if (email==null) email = "";	if(!email.equals("null")) details.setEmail(email);
					
					details.setLang(personalInfoJson.getString("language"));	
					details.setPopup("");
					details.setVersion(pbxInfoJson.getString("version"));
					// isNull is true for both a missing key and a JSON null. In either case the
					// static prefix is cleared, so normalizeNumber stops adding one.
					if(!pbxInfoJson.isNull("externalLinePrefix")) {
						details.setExternalLinePrefix(pbxInfoJson.getString("externalLinePrefix"));
						externalLinePrefix = 	details.getExternalLinePrefix();
					} else {
						externalLinePrefix = null;
					}

					// Both arrays are required. They are read here, and any error fails the whole
					// call.
					JSONArray hostIPs = pbxInfoJson.getJSONArray("networkAddresses");
					JSONArray hostPorts = pbxInfoJson.getJSONArray("ports");
					
				try {
					// 3.80.30805.52 - check for exist global pages
					if(LinphoneActivity.compareVersionFirmware(details.getVersion(), "3.80.30805.52")>=0) {
						LinphoneActivity.updateGlobalPageGuiThread(true);
					} else {
						LinphoneActivity.updateGlobalPageGuiThread(false);
					}
				} catch(Exception e) {e.printStackTrace();}
					try {
				//3.82.33157.40
					if(LinphoneActivity.compareVersionFirmware(details.getVersion(), "3.82.33157.40")>=0) {
							LinphoneActivity.setNewVideoCallMode(true);
				} else {
							LinphoneActivity.setNewVideoCallMode(false);
				}
				} catch(Exception e) {e.printStackTrace();}
			
				try {
				//3.85.35510.21
				if(LinphoneActivity.compareVersionFirmware(details.getVersion(), "3.85.35510.21")>=0) {
					LinphoneActivity.setAlwaysCallVideo(true);
				} else {
					LinphoneActivity.setAlwaysCallVideo(false);
					}
				} catch(Exception e) {e.printStackTrace();}
					
					List<String> ips = new ArrayList<>();
					for(int index=0; index<hostIPs.length(); index++) {
						String cip = hostIPs.getString(index);
						if(cip.length()>4) ips.add(cip);
					}
					details.setIPs(ips);
					
					List<String> ports = new ArrayList<>();
					// The order is 443 first, then the caller's port, then the PBX's ports, with
					// no duplicates and no entries of 0 or 1 characters. For example, port "8443"
					// with PBX ports ["443","5061"] gives ["443","8443","5061"].
					ports.add("443");//add default port
					if(port.length()>1) {
						if(!ports.contains(port)) ports.add(port);
					}
					for(int index=0; index<hostPorts.length(); index++) {
						String hostPort = hostPorts.getString(index);
						if(hostPort.length()>1) {
							if(!ports.contains(hostPort)) ports.add(hostPort);
						}
					}
					details.setPORTs(ports);
			
			// get fail over
				try{
					// Merges the addresses and ports of every failover section without duplicates,
					// then adds the current port and 443 if they are missing. Any error skips the
					// whole block silently, and both failover lists stay unset.
					JSONArray failoversJson = pbxInfoJson.getJSONArray("failovers");
					List<String> failoversPorts = new ArrayList<>();
					List<String> failoversHosts = new ArrayList<>();
					for(int i = 0; i< failoversJson.length(); i++) {
						JSONObject section = failoversJson.getJSONObject(i);
						JSONArray failoversHostsJson = section.getJSONArray("networkAddresses");
						JSONArray failoversPortsJson = section.getJSONArray("ports");
						int n = 0;
						for(n = 0; n< failoversHostsJson.length(); n++) {
							String failoversHost = failoversHostsJson.getString(n);
							if(!failoversHosts.contains(failoversHost)) failoversHosts.add(failoversHost);
						}
						for(n = 0; n< failoversPortsJson.length(); n++) {
							String failoversPort = failoversPortsJson.getString(n);
							if(!failoversPorts.contains(failoversPort)) failoversPorts.add(failoversPort);
						}
					}
					// add current and default ports
					if(!failoversPorts.contains(port)) failoversPorts.add(port);
					if(!failoversPorts.contains("443")) failoversPorts.add("443");
					
					details.setFailoversIPs(failoversHosts);
					details.setFailoversPORTs(failoversPorts);
				} catch(Exception e) {}
				
				try{
					
					// The DSCP values are optional and kept as strings. If sip-rtp or DSCP is
					// missing, neither value is set.
					JSONObject sipRtpJson = resultJson.getJSONObject("sip-rtp");
				
					JSONObject dscpJson = sipRtpJson.getJSONObject("DSCP");
					String rtp = dscpJson.getString("RTP");
					String sip = dscpJson.getString("SIP");
				
					details.setRtpDscp(rtp);
					details.setSipDscp(sip);
				} catch(Exception ex) {}
				
				try{
					JSONObject dialplanSettings = resultJson.getJSONObject("dialplanSettings");
					try{
						details.setAutodialTimeout(dialplanSettings.getInt("transferinterdigittimeout"));
					} catch(Exception ex) { ex.printStackTrace(); }
					
					try{
						// GEOD 0 gives '\0', 1 gives '*', and any other number gives '#'.
						int val = dialplanSettings.getInt("GEOD");
						char geod = '#';
						if(val == 0) geod = '\0'; else if(val == 1) geod = '*';
						details.setGEOD(geod);	
					} catch(Exception ex) { ex.printStackTrace(); }
				} catch(Exception ex) { ex.printStackTrace(); }
				
			 } catch (JSONException e) {
					throw new ServerErrorException(contents);
		    	}
			try {
				// Runs last, after every field of details is set. A failure is printed and does
				// not stop details from being returned.
				LinphoneManager.getInstance().updateUserAgent(details);
			} catch (Exception ex) {ex.printStackTrace(); }
			return details;
	}

	
	/**
	 * Adds a number to the roster in the background. Success requires status 200 and a body
	 * containing exactly "result":"OK". On success the number is appended to the "subsription"
	 * preference list, and if asked, the roster cache is cleared and reloaded. Failures are only
	 * logged.
	 */
	public static void addToRosterWithTelephoneNumber(String login, String password, String host, String port, String telephoneNumber, Boolean reloadRoster, boolean isEJ15) {
		
		
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... args) {
				
				try {
					String login = args[0];
					String password = args[1];
					String host = args[2];
					String port = args[3];
					String telephoneNumber = args[4];
	
					
					URI uri = new URI(String.format(ADD_TO_ROSTER, host, port, PBX_API_VER));
					HttpClient client = buildClient(port);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", telephoneNumber));
	
					HttpResponse response = getResponse(client, uri, host.concat(":").concat(port), login, password, nameValuePairs);
					
	
					if (response != null && response.getStatusLine().getStatusCode() == 200) {
						String contents = httpResponseToString(response);
						if(!contents.contains("\"result\":\"OK\"")){
							android.util.Log.d("ROSTER", "Can't add user to roster: " + telephoneNumber);
		} else {
							android.util.Log.i("ROSTER", "User [" + telephoneNumber + "] added to roster");
							// Read-modify-write of the stored list. The number is appended even if
							// it is already there, so repeated adds create duplicates.
							ArrayList<String> subs = getStringArrayPref(LinphoneManager.getContext(), "subsription");
							subs.add(telephoneNumber);
							setStringArrayPref(LinphoneManager.getContext(), "subsription", subs);

							if (reloadRoster) {
								// Deleting the cached roster file makes its lastModified return 0.
								// The age check in getRosterContent then always fails, so the
								// reload goes to the network even though isForceReload is false.
								cleanRosterCacheDirectory(App.getInstance().getApplicationContext());
								getRosterContent(LinphoneManager.getContext(), host, port, isEJ15, false);
							}
	
		}
	
					} else {
						android.util.Log.d("ROSTER", "Can't add user to roster: " + telephoneNumber);
		}
				} catch (Exception ex) {
					if (args.length >= 4)
						android.util.Log.e("ROSTER", "Can't add user to roster: " + args[4]);
					ex.printStackTrace();
	}

				return null;
	}
		};

		task.execute(new String[] { login, password, host, port, telephoneNumber });
	}
	
	
	
	/**
	 * Rebuilds the field map on every call, then builds the new key list. If it equals the current
	 * list, it only hides the roster progress and returns without notifying anyone. Otherwise it
	 * replaces the list in place and refreshes the contacts views.
	 */
	public static void parseFunctionKeys(JSONObject fk) throws Exception {
		// Cleared before parsing. If parsing throws partway, the caller's catch in getUserFeatures
		// clears both structures, so no half-built map stays in use.
		functionKeyFieldMap.clear();
		List<FunctionKey> fKeys = new ArrayList<FunctionKey>();
		
		JSONArray keys = fk.getJSONArray("keys"); 
		
		for(int index=0; index<keys.length(); index++){
			FunctionKey fkey = new FunctionKey();
			fkey.value = keys.getJSONObject(index).getString("value");
			fkey.title = keys.getJSONObject(index).getString("title");
			fkey.keyType = keys.getJSONObject(index).getString("key");
			fKeys.add(fkey);
		}
		JSONObject fieldMap = fk.getJSONObject("list"); 
		JSONArray names = fieldMap.names();
		for(int index=0; index<names.length(); index++){
			String name = names.getString(index);
			JSONObject nameObj = null;
			// An entry whose value is not a JSON object is skipped and gets no map entry.
			// getFunctionKeyField then falls back to the raw value for that type.
			try{
				nameObj = fieldMap.getJSONObject(name);
			} catch(Exception ex) {}
			Map<String, String> subMap = new HashMap<String, String>();
			if(nameObj != null) {
				JSONArray subNames = nameObj.names();
				for(int i = 0 ; i<subNames.length(); i++) {
					String subName = subNames.getString(i);
					String subVal = nameObj.getString(subName);
					subMap.put(subName, subVal);
				}
				functionKeyFieldMap.put(name, subMap);
			}
		}
		// List.equals compares element by element in order using FunctionKey.equals. The same keys
		// in a different order count as a change and trigger a refresh.
		if(functionKey.equals(fKeys)) {
			if(LinphoneActivity.isInstanciated()) LinphoneActivity.instance().hideRosterLoadingProgressGUIThread();
			return;
		}
		android.util.Log.i("LIST_UPDATE", "functionKey.clear");
		functionKey.clear();
		functionKey.addAll(fKeys);
		android.util.Log.i("LIST_UPDATE", "reload: "+functionKey.size());
		ChatContactsFragment.onNotifyPresenceReceived();
		if(ChatContactsFragment.instanceAlt() != null)
			ChatContactsFragment.instanceAlt().onFkUpdated();
	}
	
	/**
	 * Any status other than "1" disables shared voice mail. The value is stored either way.
	 */
	public static void parseSharedVoiceMail(JSONObject fk, UserDetails details) throws Exception{
		String status = fk.getString("status");
		String value = fk.getString("value");
		details.setSharedVoiceMail(status.equals("1"), value);
	}
	
	/**
	 * Returns the display text for a raw value. The raw value itself comes back when the type is
	 * unknown (the NullPointerException is caught), when the value has no entry, or when the entry
	 * is empty.
	 */
	public static String getFunctionKeyField(String type, String val) {
		String out = null;
		try {
		out = functionKeyFieldMap.get(type).get(val);
		} catch(Exception ex) {
			out = val;
			ex.printStackTrace();
		}
		if(out == null || out.isEmpty()) out = val;
		return out;
	}
	
	/**
	 * Returns the live list, not a copy. parseFunctionKeys changes it in place.
	 */
	public static List<FunctionKey> getFunctionKey() {
		return functionKey;
	}
	
	/**
	 * Reads one feature section. _ACTIVATED, BCF, UCF, FCF, MEXT, MOBCONFIRMATION, EMAILMCN,
	 * SMSMCN and CW are required, and a missing one throws to the caller. REJECT is optional.
	 * Every status is enabled only when it is the string "1".
	 */
	public static UserFeatures getUserFeatures(JSONObject featuresJson) throws Exception{
		UserFeatures features = new UserFeatures();
		
		JSONObject activatedJson = featuresJson.getJSONObject("_ACTIVATED");
		features.setActivated(activatedJson.getString("status").equals("1"));

		JSONObject busyCallForwardJson = featuresJson.getJSONObject("BCF");
		String busyCallForwardValue = busyCallForwardJson.getString("value");
		features.setBusyCallForwardEnabled(busyCallForwardJson.getString("status").equals("1"));
		if(busyCallForwardValue.length()==0) busyCallForwardValue = "";
		features.setBusyCallForwardValue(busyCallForwardValue);

		JSONObject unavailableCallForward = featuresJson.getJSONObject("UCF");
		String unavailableCallForwardValue = unavailableCallForward.getString("value");
		features.setUnavailableCallForwardEnabled(unavailableCallForward.getString("status").equals("1"));
		if(unavailableCallForwardValue.length()==0) unavailableCallForwardValue = "";
		features.setUnavailableCallForwardValue(unavailableCallForwardValue);

		JSONObject forceCallForwardJson = featuresJson.getJSONObject("FCF");
		String forceCallForwardValue = forceCallForwardJson.getString("value");
		features.setForceCallForwardEnabled(forceCallForwardJson.getString("status").equals("1"));
		if(forceCallForwardValue.length()==0) forceCallForwardValue = "";
		features.setForceCallForwardValue(forceCallForwardValue);

		JSONObject mobilityTimeoutJson = featuresJson.getJSONObject("MEXT");
		String mobilityTimeoutValueString = mobilityTimeoutJson.getString("value");
		String mobilityTimeoutValue;
		// An empty mobility timeout is stored as "0". The check*Settings methods compare the
		// user's text against this stored value.
		if(mobilityTimeoutValueString.equals("")) {
			mobilityTimeoutValue = "0";
		} else {
			mobilityTimeoutValue = mobilityTimeoutValueString;
		}
		features.setMobilityTimeoutEnabled(mobilityTimeoutJson.getString("status").equals("1"));
		features.setMobilityTimeoutValue(mobilityTimeoutValue);

		JSONObject mobilityConfirmationJson = featuresJson.getJSONObject("MOBCONFIRMATION");
		features.setMobilityConfirmationEnabled(mobilityConfirmationJson.getString("status").equals("1"));

		JSONObject notifyMissedCallsViaEmailJson = featuresJson.getJSONObject("EMAILMCN");
		features.setNotifyMissedCallsViaEmail(notifyMissedCallsViaEmailJson.getString("status").equals("1"));

		JSONObject notifyMissedCallsViaSMSJson = featuresJson.getJSONObject("SMSMCN");
		features.setNotifyMissedCallsViaSMS(notifyMissedCallsViaSMSJson.getString("status").equals("1"));

		JSONObject callWaitingJson = featuresJson.getJSONObject("CW");
		features.setCallWaiting(callWaitingJson.getString("status").equals("1"));
		try {
			JSONObject REJECTJson = featuresJson.getJSONObject("REJECT");
			features.setREJECTEnabled(REJECTJson.getString("status").equals("1"));
		} catch(Exception e) {e.printStackTrace();} 
		
		return features;
	}
	
	/**
	 * Returns true only when the raw body contains exactly "wideband":true. Any non-200 status
	 * makes execute throw instead of returning false.
	 */
	public static boolean getWideband(String login, String password, String host, String port) throws Exception
	{
		URI uri = new URI(String.format(PBX_GET_WIDEBAND, host, port, PBX_API_VER));
		HttpClient client = buildClient(port);
			HttpResponse response = getResponse(client, uri, host.concat(":").concat(port), login, password);
			
			String contents = httpResponseToString(response);
			
		if(contents!=null) if(contents.contains("\"wideband\":true")) return true;
			
			return false;
	}
	
	 /**
	  * "VOICEMAIL" is the stored default and means no forwarding number. It is always shown as the
	  * hint, and the field is cleared for it, so the user never sees the word as typed text.
	  */
	 public static void getCallForward(EditText edit, SharedPreferences settings, String field) {
		 String text = settings.getString(field, "VOICEMAIL");
		 edit.setHint("VOICEMAIL");
		 if(text.equals("VOICEMAIL")) {
			 edit.getText().clear();
	 } else {
			 edit.setText(text);
		 }
	 }
	 
	/**
	 * The reverse of getCallForward: null or empty input is stored as "VOICEMAIL". An empty field
	 * therefore round-trips back to an empty field with the hint.
	 */
	public static void setCallForward(String value, SharedPreferences.Editor editor, String field) {
		 if(value==null || value.isEmpty()) {
			 editor.putString(field, "VOICEMAIL");
		} else {
			 editor.putString(field, value);
		}
	}
	
	
	/**
	 * Returns one entry per paging group, with the listening port set to the group id plus 8999.
	 * For example, id 1 gives 9000. A record without id or name fails the whole call with
	 * ServerErrorException.
	 */
	public static List<ListenerPaginStream> getListenerPagingPorts(String login, String password, String host, String hostport) throws Exception{
		URI uri = new URI(String.format(GET_PAGING_GROUPS, host, hostport, PBX_API_VER));
		HttpClient client = buildClient(hostport);
		HttpResponse response = getResponse(client, uri, host.concat(":").concat(hostport), login, password);
		String contents = httpResponseToString(response);
		
		int status = response.getStatusLine().getStatusCode();
		// Library doesn't check for response code so we have to do it manually
		if (status != 200) {
			throw new ServerErrorException("Invalid response code.");
}

		if(contents.equals("")) throw new LegacyVersionException();
		
		List<ListenerPaginStream> outValues = new ArrayList<ListenerPaginStream>();
		try {
			JSONObject detailsJson = new JSONObject(contents);
			JSONObject resultJson = detailsJson.getJSONObject("result");
			JSONArray keys = resultJson.getJSONArray("records"); 
			for(int index=0; index<keys.length(); index++){
				int id = keys.getJSONObject(index).getInt("id"); 
				String name = keys.getJSONObject(index).getString("name"); 
				ListenerPaginStream lps = new ListenerPaginStream();
				lps.listenPort = id+8999;
				lps.groupName = name;
				outValues.add(lps);
			}
		} catch (JSONException e) {
			throw new ServerErrorException(contents);
}
		return outValues;
	}
	
	/**
	 * Loads call features with a 10-second timeout and writes them into details. That covers
	 * internal and external features, white and black lists, mobile, email, the call-waiting tone,
	 * and the shared function key and shared voice mail state. The internal, external and personal
	 * sections are required.
	 */
	public static void getUserFeatures(String login, String password, String host, String port, UserDetails details) throws Exception{
		URI uri = new URI(String.format(GET_FEATURES_URI, host, port, PBX_API_VER));
		HttpClient client = buildClient(port, 10000);
		HttpResponse response = getResponse(client, uri, host.concat(":").concat(port), login, password);
			String contents = httpResponseToString(response);
		// Logs the whole response body, which includes the user's personal data.
		Log.i(contents);
		
		int status = response.getStatusLine().getStatusCode();
		// Library doesn't check for response code so we have to do it manually
		if (status != 200) {
			throw new ServerErrorException("Invalid response code.");
	}

		if(contents.equals("")) throw new LegacyVersionException();

		try {
			JSONObject detailsJson = new JSONObject(contents);
			JSONObject resultJson = detailsJson.getJSONObject("result");
			JSONObject featuresJson = resultJson.getJSONObject("features");
			JSONObject internalJson = featuresJson.getJSONObject("internal");
			JSONObject externalJson = featuresJson.getJSONObject("external");
			JSONObject whitelistJson = null;
			JSONObject blacklistJson = null;
			// The white and black lists are read together. If either is missing, both stay null
			// and are cleared in details below.
			try {
				whitelistJson = featuresJson.getJSONObject("whitelist");
				blacklistJson = featuresJson.getJSONObject("blacklist");
			} catch(Exception ex) {}//whitelist and blacklist is json object
			JSONObject personalInfoJson = resultJson.getJSONObject("personal");
			// A failure in the function key data clears both function key structures and hides the
			// roster progress. The feature parsing still continues.
			try {
				parseFunctionKeys(resultJson.getJSONObject("fkeys"));
			} catch(Exception e) { 
				functionKey.clear();
				functionKeyFieldMap.clear();
				if(LinphoneActivity.isInstanciated()) LinphoneActivity.instance().hideRosterLoadingProgressGUIThread();
				e.printStackTrace();
			};
			try {
				JSONObject sharedvmInfoJson = resultJson.getJSONObject("sharedvm");
				parseSharedVoiceMail(sharedvmInfoJson, details);
			} catch(Exception e) { e.printStackTrace(); };
			
			UserFeatures intFeatures = getUserFeatures(internalJson);
			UserFeatures extFeatures = getUserFeatures(externalJson);

			details.setInternalFeatures(intFeatures);
			details.setExternalFeatures(extFeatures);
			
			// When both lists are missing, their features are set to null. The check*Settings
			// method for that list then throws inside its own try and returns "".
			if(whitelistJson != null && blacklistJson != null) {
				UserFeatures whitelistFeatures = getUserFeatures(whitelistJson);
				UserFeatures blacklistFeatures = getUserFeatures(blacklistJson);
				details.setWhitelistFeatures(whitelistFeatures);
				details.setBlacklistFeatures(blacklistFeatures);
			} else {
				details.setWhitelistFeatures(null);
				details.setBlacklistFeatures(null);
	    	}
	    	
			String mobile = personalInfoJson.getString("mobilePhone");
			if (mobile==null) mobile = "";	if(!mobile.equals("null")) details.setMobile(mobile);
	    	
			String email = personalInfoJson.getString("email");
			if (email==null) email = "";	if(!email.equals("null")) details.setEmail(email);
			try {
				// cwtone is optional. The tone flag is set only when status is exactly 1.
				JSONObject cwtone = resultJson.getJSONObject("cwtone");
				int ct = cwtone.getInt("status");
				details.setCwtone(ct == 1);
			} catch(Exception ex) {};
	    } catch (JSONException e) {
	    	throw new ServerErrorException(contents);
	    }
	}

	/**
	 * POSTs the JSON built by a check*Settings method as the "settings" form field. Success means
	 * only that execute did not throw, and the response body is never read.
	 */
	public static void saveUserFeatures(String login, String password, String host, String port, String JsonFeatures) throws Exception{
			URI uri = new URI(String.format(GET_FEATURES_URI, host, port, PBX_API_VER));
			HttpClient client = buildClient(port);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("settings", JsonFeatures));
		HttpResponse response = getResponse(client, uri, host.concat(":").concat(port), login, password, nameValuePairs);
				  	
				  	int status = response.getStatusLine().getStatusCode();
				    
			if (status != 200) throw new ServerErrorException("Invalid response code.");
	}
	
	/**
	 * Compares the stored email and mobile with the values in details. Only changed fields go into
	 * {"personal":{...}}. For example, a new email alone gives {"personal":{"email":"…"}}. When
	 * nothing changed it returns "".
	 */
	public static String checkPersonalSettings(Context context, UserDetails details){

		String res = "";

		JSONObject optJson = new JSONObject();


		  SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		    
		  if(settings != null){ 
			    
			  
			  try {
			    String email =  settings.getString("email", "");
				String mobile =  settings.getString("mobile", "");

				
				// details must have non-null email and mobile here. Otherwise the
				// NullPointerException is not a JSONException and reaches the caller.
				if (!details.getEmail().contentEquals(email))
				optJson.put("email", email);
			
				if (!details.getMobile().contentEquals(mobile))
				optJson.put("mobilePhone", mobile);

			   } catch (JSONException ex){}	
			    	
			  }
						
		       	if(optJson.length()>0){
					try {
					JSONObject personalJson= new JSONObject();
					personalJson.put("personal", optJson);
					res = personalJson.toString();
					} catch (JSONException ex){}		
					
					} 
		    
		return res;
	}
	
	/**
	 * Builds {"features":{"internal":{...}}} from the preference values whose names have no
	 * prefix, adding only the features that differ from details.getInternalFeatures(). REJECT and
	 * CW carry only a status. BCF, UCF, FCF and MEXT carry both value and status whenever either
	 * of them changed. It returns "" when nothing differs.
	 */
	public static String checkInternalSettings(Context context, UserDetails details){

		String res = "";
		
		JSONObject optJson = new JSONObject();

		  SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);

		  if(settings != null){ 
			  
			  
			  try {
			    
				String bfEditText =  settings.getString("bfEditText", "");
				String ufEditText =  settings.getString("ufEditText", "");
				String ffEditText =  settings.getString("ffEditText", "");
				String mtEditText =  settings.getString("mtEditText", "");

				boolean b_bfCheckBox = settings.getBoolean("bfCheckBox", false);
				String bfCheckBox = b_bfCheckBox?"1":"0";
				
				boolean b_ufCheckBox = settings.getBoolean("ufCheckBox", false);
				String ufCheckBox = b_ufCheckBox?"1":"0";
				
				boolean b_ffCheckBox = settings.getBoolean("ffCheckBox", false);
				String ffCheckBox = b_ffCheckBox?"1":"0";
				
				boolean b_cwCheckBox = settings.getBoolean("cwCheckBox", false);
				String cwCheckBox = b_cwCheckBox?"1":"0";
				
				boolean b_mtCheckBox = settings.getBoolean("mtCheckBox", false);
				String mtCheckBox = b_mtCheckBox?"1":"0";
			
				boolean b_REJECTCheckBox = settings.getBoolean("REJECTCheckBox", false);
				String rejectStatus = b_REJECTCheckBox ? "1":"0";
			
				
				UserFeatures features = details.getInternalFeatures();

				// REJECT is compared even when the PBX never sent it. In that case the stored
				// feature holds whatever UserFeatures defaults to.
				if(b_REJECTCheckBox != features.isREJECTEnabled()) {
					JSONObject objJson = new JSONObject();	
					objJson.put("status", rejectStatus);
					optJson.put("REJECT", objJson);					
				}
					
				// For example, enabling busy forwarding with an unchanged number still sends
				// {"value":"<number>","status":"1"}, because the server gets both fields together.
				if (b_bfCheckBox != features.isBusyCallForwardEnabled() || !bfEditText.contentEquals(features.getBusyCallForwardValue())){					
				
					JSONObject objJson = new JSONObject();	
					objJson.put("value", bfEditText);
					objJson.put("status", bfCheckBox);
					optJson.put("BCF", objJson);	
						
				}				
				
				if (b_ufCheckBox != features.isUnavailableCallForwardEnabled() || !ufEditText.contentEquals(features.getUnavailableCallForwardValue())){
										
					JSONObject objJson = new JSONObject();	
					objJson.put("value", ufEditText);
					objJson.put("status", ufCheckBox);
					optJson.put("UCF", objJson);		
					
				}
				
				if (b_ffCheckBox != features.isForceCallForwardEnabled() || !ffEditText.contentEquals(features.getForceCallForwardValue())){
									
					JSONObject objJson = new JSONObject();	
					objJson.put("value", ffEditText);
					objJson.put("status", ffCheckBox);
					optJson.put("FCF", objJson);				
				}
				
				// The mobility text is compared with the stored timeout text. Because an empty PBX
				// value was stored as "0", an empty text field counts as a change and sends value
				// "".
				if (b_mtCheckBox != features.isMobilityTimeoutEnabled() || !mtEditText.contentEquals(String.valueOf(features.getMobilityTimeoutValue()))){
						
					JSONObject objJson = new JSONObject();	
					objJson.put("value", mtEditText);
					objJson.put("status", mtCheckBox);
					optJson.put("MEXT", objJson);				
				}
				
				if (b_cwCheckBox != features.getCallWaiting()){
							
					JSONObject objJson = new JSONObject();	
					objJson.put("status", cwCheckBox);
					optJson.put("CW", objJson);	
				}
				
			  }  catch(Exception e) {e.printStackTrace();} 
		  }
		  if(optJson.length()>0){
			  
			  try {
			         JSONObject internalJson = new JSONObject();
			         internalJson.put("internal", optJson);
			         
			         JSONObject featuresJson = new JSONObject();
			         featuresJson.put("features", internalJson);
			         
			         res = featuresJson.toString();
			  }  catch(Exception e) {e.printStackTrace();} 
			  
		}
		  return res;
	}
	
	/**
	 * Same diff rules as the internal form, but reads the "e"-prefixed preference names and
	 * compares against details.getExternalFeatures(). It also adds _ACTIVATED from the enable
	 * checkbox, and the result is wrapped as {"features":{"external":{...}}}.
	 */
	public static String checkExternalSettings(Context context, UserDetails details){
		
		
		String res = "";
		JSONObject optJson = new JSONObject();

		  SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);

		  if(settings != null){ 
			 
			   try {
					String bfEditText =  settings.getString("ebfEditText", "");
					String ufEditText =  settings.getString("eufEditText", "");
					String ffEditText =  settings.getString("effEditText", "");
					String mtEditText =  settings.getString("emtEditText", "");
					
					
					boolean b_actCheckBox = settings.getBoolean("eEnaCheckBox", false);
				  	String actCheckBox = b_actCheckBox?"1":"0";
					
					boolean b_bfCheckBox = settings.getBoolean("ebfCheckBox", false);
					String bfCheckBox = b_bfCheckBox?"1":"0";
					
					boolean b_ufCheckBox = settings.getBoolean("eufCheckBox", false);
					String ufCheckBox = b_ufCheckBox?"1":"0";
					
					boolean b_ffCheckBox = settings.getBoolean("effCheckBox", false);
					String ffCheckBox = b_ffCheckBox?"1":"0";
					
					boolean b_cwCheckBox = settings.getBoolean("ecwCheckBox", false);
					String cwCheckBox = b_cwCheckBox?"1":"0";
					
					boolean b_mtCheckBox = settings.getBoolean("emtCheckBox", false);
					String mtCheckBox = b_mtCheckBox?"1":"0";
					
					boolean b_REJECTCheckBox = settings.getBoolean("eREJECTCheckBox", false);
					String rejectStatus = b_REJECTCheckBox?"1":"0";
				

					UserFeatures features = details.getExternalFeatures();

					if(b_REJECTCheckBox != features.isREJECTEnabled()) {
						JSONObject objJson = new JSONObject();	
						objJson.put("status", rejectStatus);
						optJson.put("REJECT", objJson);		
					}
					
					if (b_bfCheckBox != features.isBusyCallForwardEnabled() || !bfEditText.contentEquals(features.getBusyCallForwardValue())){					
					
						JSONObject objJson = new JSONObject();	
						objJson.put("value", bfEditText);
						objJson.put("status", bfCheckBox);
						optJson.put("BCF", objJson);				
					}
					
					if (b_ufCheckBox != features.isUnavailableCallForwardEnabled() || !ufEditText.contentEquals(features.getUnavailableCallForwardValue())){
										
						JSONObject objJson = new JSONObject();	
						objJson.put("value", ufEditText);
						objJson.put("status", ufCheckBox);
						optJson.put("UCF", objJson);				
					}
					
					if (b_ffCheckBox != features.isForceCallForwardEnabled() || !ffEditText.contentEquals(features.getForceCallForwardValue())){
										
						JSONObject objJson = new JSONObject();	
						objJson.put("value", ffEditText);
						objJson.put("status", ffCheckBox);
						optJson.put("FCF", objJson);				
					}
					
					if (b_mtCheckBox != features.isMobilityTimeoutEnabled() || !mtEditText.contentEquals(String.valueOf(features.getMobilityTimeoutValue()))){
											
						JSONObject objJson = new JSONObject();	
						objJson.put("value", mtEditText);
						objJson.put("status", mtCheckBox);
						optJson.put("MEXT", objJson);			
					}
					if (b_cwCheckBox != features.getCallWaiting()){
						
						JSONObject objJson = new JSONObject();	
						objJson.put("status", cwCheckBox);
						optJson.put("CW", objJson);
					}
					if (b_actCheckBox != features.isActivated()){
					
						JSONObject objJson = new JSONObject();	
						objJson.put("status", actCheckBox);
						optJson.put("_ACTIVATED", objJson);
					}
					
				  }  catch(Exception e) {Log.d("Warning Exception"); e.printStackTrace();} 
		}

		   if(optJson.length()>0){
			   
			   try {
			         JSONObject internalJson = new JSONObject();
			         internalJson.put("external", optJson);
			         
			         JSONObject featuresJson = new JSONObject();
			         featuresJson.put("features", internalJson);
			         
			         res = featuresJson.toString();
			  }  catch(Exception e) {Log.d("Warning Exception"); e.printStackTrace();} 
			  
		}
		    return res;
	}
	
	/**
	 * Reads the "w"-prefixed preference names and compares against details.getWhitelistFeatures().
	 * Unlike the internal and external forms, a forwarding number is compared only when that
	 * forward is enabled. Editing the number of a disabled forward therefore sends nothing. MEXT
	 * is still compared every time.
	 */
	public static String checkWhitelistSettings(Context context, UserDetails details){
		
		String res = "";
		JSONObject optJson = new JSONObject();

		  SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);

		  if(settings != null){ 
			  
			  
			  try {
			    
				String bfEditText =  settings.getString("wbfEditText", "");
				String ufEditText =  settings.getString("wufEditText", "");
				String ffEditText =  settings.getString("wffEditText", "");
				String mtEditText =  settings.getString("wmtEditText", "");

				boolean b_actCheckBox = settings.getBoolean("wEnaCheckBox", false);
				String actCheckBox = b_actCheckBox?"1":"0";
				
				boolean b_bfCheckBox = settings.getBoolean("wbfCheckBox", false);
				String bfCheckBox = b_bfCheckBox?"1":"0";
				
				boolean b_ufCheckBox = settings.getBoolean("wufCheckBox", false);
				String ufCheckBox = b_ufCheckBox?"1":"0";
				
				boolean b_ffCheckBox = settings.getBoolean("wffCheckBox", false);
				String ffCheckBox = b_ffCheckBox?"1":"0";
				
				boolean b_cwCheckBox = settings.getBoolean("wcwCheckBox", false);
				String cwCheckBox = b_cwCheckBox?"1":"0";
				
				boolean b_mtCheckBox = settings.getBoolean("wmtCheckBox", false);
				String mtCheckBox = b_mtCheckBox?"1":"0";
				
				boolean b_REJECTCheckBox = settings.getBoolean("wREJECTCheckBox", false);
				String rejectStatus = b_REJECTCheckBox?"1":"0";
				
				
				UserFeatures features = details.getWhitelistFeatures();

				if(b_REJECTCheckBox != features.isREJECTEnabled()) {
					JSONObject objJson = new JSONObject();	
					objJson.put("status", rejectStatus);
					optJson.put("REJECT", objJson);		
				}
				
				// Example: the flag is off both locally and on the PBX, but the text differs. The
				// first test is false and the second is skipped because the flag is off, so BCF is
				// left out.
				if (b_bfCheckBox != features.isBusyCallForwardEnabled() || (b_bfCheckBox && !bfEditText.contentEquals(features.getBusyCallForwardValue()))) {					
				
					JSONObject objJson = new JSONObject();	
					objJson.put("value", bfEditText);
					objJson.put("status", bfCheckBox);
					optJson.put("BCF", objJson);	
						
				}
				
				if (b_ufCheckBox != features.isUnavailableCallForwardEnabled() || (b_ufCheckBox && !ufEditText.contentEquals(features.getUnavailableCallForwardValue()))) {
										
					JSONObject objJson = new JSONObject();	
					objJson.put("value", ufEditText);
					objJson.put("status", ufCheckBox);
					optJson.put("UCF", objJson);				
				}
				
				if (b_ffCheckBox != features.isForceCallForwardEnabled() || (b_ffCheckBox && !ffEditText.contentEquals(features.getForceCallForwardValue()))) {
									
					JSONObject objJson = new JSONObject();	
					objJson.put("value", ffEditText);
					objJson.put("status", ffCheckBox);
					optJson.put("FCF", objJson);			
				}
				
				if (b_mtCheckBox != features.isMobilityTimeoutEnabled() || !mtEditText.contentEquals(String.valueOf(features.getMobilityTimeoutValue()))){
														
					JSONObject objJson = new JSONObject();	
					objJson.put("value", mtEditText);
					objJson.put("status", mtCheckBox);
					optJson.put("MEXT", objJson);				
				}
				
				if (b_cwCheckBox != features.getCallWaiting()){
														
					JSONObject objJson = new JSONObject();	
					objJson.put("status", cwCheckBox);
					optJson.put("CW", objJson);				
				}
				if (b_actCheckBox != features.isActivated()){
														
					JSONObject objJson = new JSONObject();	
					objJson.put("status", actCheckBox);
					optJson.put("_ACTIVATED", objJson);				
				}
			  }  catch(Exception e) {e.printStackTrace();} 
		  }
		   if(optJson.length()>0){
			   
			   try {
			         JSONObject internalJson = new JSONObject();
			         internalJson.put("whitelist", optJson);
			         
			         JSONObject featuresJson = new JSONObject();
			         featuresJson.put("features", internalJson);
			         
			         res = featuresJson.toString();
			  }  catch(Exception e) {e.printStackTrace();} 
			  
		   }		
		   
		return res;
	}
	
	/**
	 * Works like the whitelist form but reads the "b"-prefixed preference names and compares
	 * against details.getBlacklistFeatures(). Forwarding numbers are compared only while the
	 * forward is enabled, and the result is wrapped as {"features":{"blacklist":{...}}}.
	 */
	public static String checkBlackListSettings(Context context, UserDetails details){
		
		String res = "";
		JSONObject optJson = new JSONObject();

		  SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);

		  if(settings != null){ 
			  
			  
			  try {
			    
				String bfEditText =  settings.getString("bbfEditText", "");
				String ufEditText =  settings.getString("bufEditText", "");
				String ffEditText =  settings.getString("bffEditText", "");
				String mtEditText =  settings.getString("bmtEditText", "");

				boolean b_actCheckBox = settings.getBoolean("bEnaCheckBox", false);
				String actCheckBox = b_actCheckBox?"1":"0";
				
				boolean b_bfCheckBox = settings.getBoolean("bbfCheckBox", false);
				String bfCheckBox = b_bfCheckBox?"1":"0";
				
				boolean b_ufCheckBox = settings.getBoolean("bufCheckBox", false);
				String ufCheckBox = b_ufCheckBox?"1":"0";
				
				boolean b_ffCheckBox = settings.getBoolean("bffCheckBox", false);
				String ffCheckBox = b_ffCheckBox?"1":"0";
				
				boolean b_cwCheckBox = settings.getBoolean("bcwCheckBox", false);
				String cwCheckBox = b_cwCheckBox?"1":"0";
				
				boolean b_mtCheckBox = settings.getBoolean("bmtCheckBox", false);
				String mtCheckBox = b_mtCheckBox?"1":"0";
				
				boolean b_REJECTCheckBox = settings.getBoolean("bREJECTCheckBox", false);
				String rejectStatus = b_REJECTCheckBox ? "1":"0";
				
				
				UserFeatures features = details.getBlacklistFeatures();

				if(b_REJECTCheckBox != features.isREJECTEnabled()) {
					JSONObject objJson = new JSONObject();	
					objJson.put("status", rejectStatus);
					optJson.put("REJECT", objJson);		
				}
				
				if (b_bfCheckBox != features.isBusyCallForwardEnabled() || (b_bfCheckBox && !bfEditText.contentEquals(features.getBusyCallForwardValue()))) {					
				
					JSONObject objJson = new JSONObject();	
					objJson.put("value", bfEditText);
					objJson.put("status", bfCheckBox);
					optJson.put("BCF", objJson);				
				}
				
				if (b_ufCheckBox != features.isUnavailableCallForwardEnabled() || (b_ufCheckBox && !ufEditText.contentEquals(features.getUnavailableCallForwardValue()))) {
										
					JSONObject objJson = new JSONObject();	
					objJson.put("value", ufEditText);
					objJson.put("status", ufCheckBox);
					optJson.put("UCF", objJson);				
				}
				
				if (b_ffCheckBox != features.isForceCallForwardEnabled() || (b_ffCheckBox && !ffEditText.contentEquals(features.getForceCallForwardValue()))) {
									
					JSONObject objJson = new JSONObject();	
					objJson.put("value", ffEditText);
					objJson.put("status", ffCheckBox);
					optJson.put("FCF", objJson);
				}
				
				if (b_mtCheckBox != features.isMobilityTimeoutEnabled() || !mtEditText.contentEquals(String.valueOf(features.getMobilityTimeoutValue()))){
														
					JSONObject objJson = new JSONObject();	
					objJson.put("value", mtEditText);
					objJson.put("status", mtCheckBox);
					optJson.put("MEXT", objJson);				
				}
				
				if (b_cwCheckBox != features.getCallWaiting()){
														
					JSONObject objJson = new JSONObject();	
					objJson.put("status", cwCheckBox);
					optJson.put("CW", objJson);				
				}
				if (b_actCheckBox != features.isActivated()){
														
					JSONObject objJson = new JSONObject();	
					objJson.put("status", actCheckBox);
					optJson.put("_ACTIVATED", objJson);
				}
				if (b_bfCheckBox != features.isBusyCallForwardEnabled() || (b_bfCheckBox && !bfEditText.contentEquals(features.getBusyCallForwardValue()))) {					
					JSONObject objJson = new JSONObject();	
					objJson.put("value", bfEditText);
					objJson.put("status", bfCheckBox);
					optJson.put("BCF", objJson);
				}
				
			  }  catch(Exception e) {e.printStackTrace();} 
		  }
		   if(optJson.length()>0){
			   
			   try {
			         JSONObject internalJson = new JSONObject();
			         internalJson.put("blacklist", optJson);
			         
			         JSONObject featuresJson = new JSONObject();
			         featuresJson.put("features", internalJson);
			         
			         res = featuresJson.toString();
			  }  catch(Exception e) {e.printStackTrace();}    
			  
		   }	  
		   
			return res;		
	}
				
		
	/**
	 * Fetches an image with a plain URLConnection. A user:password part in the URL, if present, is
	 * sent as a Basic Authorization header. No PHPSESSID is sent. Any failure, or data that cannot
	 * be decoded, returns null.
	 */
	public static Bitmap downloadAvatar(String host) {
		Bitmap bitmap = null;
		
		try {
			URL newurl = new URL(host); 
			URLConnection urlConnection = newurl.openConnection();
			if(newurl.getUserInfo()!=null){
				String basicAuth = "Basic " + new String(Base64.encode(newurl.getUserInfo().getBytes(), Base64.NO_WRAP));
				urlConnection.setRequestProperty("Authorization", basicAuth);
			}			
			bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
			return bitmap;
	}
	
	/**
	 * Requests the avatar without credentials and with a 15-second timeout. execute throws for any
	 * non-200 status, so the method either throws or decodes the body. The result is null when the
	 * body is not an image.
	 */
	public static Bitmap downloadAvatar(String host, String hostport, String extension) throws Exception{
		Bitmap bitmap = null;
			if(extension!=null) if(extension.contains("*")) Log.d("downloadAvatar: extension contains \"*\"");
			URI uri = new URI(String.format(GET_AVATAR_URI, host, hostport, extension));
			HttpClient client = buildClient(hostport, 15000);
			HttpGet request = buildGetRequest(uri, host+":"+hostport, null, null);
			HttpResponse response = execute(client, request);
				int status = response.getStatusLine().getStatusCode();
			if(status==200) {	
					HttpEntity entity = response.getEntity();
					InputStream resultInputStream = entity.getContent();
					BufferedInputStream bis = new BufferedInputStream(resultInputStream);
				bitmap = BitmapFactory.decodeStream(bis);

					bis.close();
					resultInputStream.close();
			}
		return bitmap;
			
			 
	}
	
	/**
	 * Throws for a null bitmap, so a failed download never replaces the cached file. The PNG is
	 * written to a temporary sibling file and then renamed onto avatar_<extension>.png.
	 */
	public static void setAvatarCache(Context context, Bitmap avatar, String extension) 
			throws Exception {
		Log.i("setAvatarCache: "+extension);
		if(avatar==null) throw new IOException("Failed to save avatar on a file system.");
		File file = getAvatarCachePath(context, extension);
		// written aside and renamed, so getAvatarCache never reads a half-written picture
		File part = new File(file.getPath() + ".part" + Thread.currentThread().getId());
		FileOutputStream fos = new FileOutputStream(part);	
		if(!avatar.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
			fos.close();
			throw new IOException("Failed to save avatar on a file system.");
		}
		fos.close();
		if(!part.renameTo(file)) throw new IOException("Failed to save avatar on a file system.");
	}
	
	/**
	 * Writes chat_thumb_<id>.png straight in place, with no temporary file, into the same cache
	 * directory as the avatars. A null image throws IOException.
	 */
	public static void setChatThumbnailCache(Context context, Bitmap image, String id) 
			throws Exception {
		Log.i("setChatThumbnail: "+id);
		if(image==null) throw new IOException("Failed to save avatar on a file system.");
		File file = getChatThumbnailCachePath(context, id);
		FileOutputStream fos = new FileOutputStream(file);	
		if(!image.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
			fos.close();
			throw new IOException("Failed to save avatar on a file system.");
		}
		fos.close();
	}
	
	/**
	 * True when the cached file is missing or its last change is more than 3600 seconds old. For
	 * example, a file 3601 seconds old needs an update, and one 3600 seconds old does not.
	 */
	public static boolean isNeedUpdateAvatar(Context context, String address){
		String ext = LinphoneUtils.getUsernameFromAddress(address);
		File file = getAvatarCachePath(context, ext);
		if(!file.exists()) return true; 

		long tDiff = System.currentTimeMillis() - file.lastModified();
		long sSec = tDiff/1000;
		return sSec > 3600;
	}
	
	/**
	 * Returns the cached avatar at once, which may be null or stale. If it is missing or stale, a
	 * background download starts, and that download later puts the new image into the view and
	 * notifies the listener.
	 */
	public Bitmap getAvatarByAddress(Context context, String address, View view){
		String ext = LinphoneUtils.getUsernameFromAddress(address);
		Bitmap avatar = getAvatarCache(context,ext);
		if(avatar == null || isNeedUpdateAvatar(context, address)){
			SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
			if(settings != null){
				String username = settings.getString("username", "");
				String password = settings.getString("password", ""); 
				String hostport = LinphonePreferences.instance().getCurrentPort();
				String pbxHost = LinphonePreferences.instance().getCurrentHost();
				CAsyncTask task = new CAsyncTask();
				task.view = view;
				task.execute(new String[] {username, password, pbxHost, hostport, ext});
			}
		}
		return avatar;
	}

	/**
	 * A non-static inner class, so onPostExecute can reach the owning helper's listener.
	 */
	public class CAsyncTask extends AsyncTask<String, Void, Boolean>{
		Bitmap downloadedAvatar = null;
		public View view = null;
		@Override
		protected Boolean doInBackground(String... args) {
			try {
				// Nothing is downloaded until LinphoneManager reports the PBX as ready. The task
				// then ends with false, so neither the view nor the listener is touched.
				if(!LinphoneManager.getInstance().isPBXReady()) return false;
				String login = args[0];
				String password = args[1];
				String host = args[2];
				String hostport = args[3];
				String ext = args[4];
				downloadedAvatar = downloadAvatar(host, hostport, ext);
				// If the download gave null, setAvatarCache throws IOException and the task
				// reports false, so neither the view nor the listener is updated.
				setAvatarCache(LinphoneManager.getContext(), downloadedAvatar, ext);
				} catch (Exception e) {
					return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
				if(result) {
				// The view must be an AvatarWithShadow, because the cast throws for any other view
				// type.
				if(view != null && downloadedAvatar != null){
					AvatarWithShadow avatar = (AvatarWithShadow) view;
					avatar.setImageBitmap(downloadedAvatar);
						}
				if(listener!=null) listener.onAvatarUpdate();
					}
				}
		
	}
	
	public void setAvatarUpdateListener(OnAvatarUpdateListener listener){
		this.listener = listener;
	}
	
	public interface OnAvatarUpdateListener {
		public void onAvatarUpdate();
	}
	
	
		/**
		 * Returns null when no file exists or the file cannot be decoded. The decode options ask
		 * the platform not to dither and allow it to purge the pixel data.
		 */
		public static Bitmap getAvatarCache(Context context, String extension){
			File file = getAvatarCachePath(context, extension);
			if(!file.exists()) return null; 
			// decode to bitmap
			BitmapFactory.Options bfOptions=new BitmapFactory.Options();
			bfOptions.inDither=false;                     //Disable Dithering mode
			bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			bfOptions.inInputShareable=true;
  		    return BitmapFactory.decodeFile(file.getAbsolutePath(), bfOptions);
	}
		
		public static Bitmap getChatThumbnailCache(Context context, String id){
			File file = getChatThumbnailCachePath(context, id);
			if(!file.exists()) return null; 
			// decode to bitmap
			BitmapFactory.Options bfOptions=new BitmapFactory.Options();
			bfOptions.inDither=false;                     //Disable Dithering mode
			bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			bfOptions.inInputShareable=true;
  		    return BitmapFactory.decodeFile(file.getAbsolutePath(), bfOptions);
	}
		
		
	
		/**
		 * The name is avatar_<extension>.png inside the cache directory. Both avatar cleanup
		 * methods find these files by the "avatar_" substring.
		 */
		public static File getAvatarCachePath(Context context, String extension){
		return new File(getAvatarsCacheDirectory(context).getPath()
					+ File.separatorChar
					+"avatar_"+extension+".png");
	}
	
		/**
		 * Stored beside the avatars. The "chat_thumb_" name has no "avatar_" in it, so avatar
		 * cleanup leaves thumbnails alone.
		 */
		public static File getChatThumbnailCachePath(Context context, String id){
			return new File(getAvatarsCacheDirectory(context).getPath()
					+ File.separatorChar
					+"chat_thumb_"+id+".png");
		}
	
	protected static File getAvatarsCacheDirectory(Context context) {
		return getCacheDirectory(context);
	}
	
	/**
	 * Returns null if the context or cache directory cannot be read. The path is only built here,
	 * and no file is created.
	 */
	public static String getVoiceMailCachePath(String fileName) {
		String path = null;
		try{
			Context context = LinphoneManager.getContext();
			path = new File(getCacheDirectory(context).getPath()
			+ File.separatorChar
			+ "voice_mail_"+fileName).toString();
		} catch (Exception ex) {
			ex.printStackTrace();
	}
		return path;
	}
	
	public static File getRosterFile(Context context, String host) {
		host = host.replace(".", "_");
		return new File(getCacheDirectory(context).getPath()
				+ File.separatorChar
				+"roster_"+"_"+host+".txt");
	}
	
	/**
	 * Prefers the external cache and falls back to the internal one when external storage is
	 * unavailable, which getExternalCacheDir reports as null.
	 */
	public static File getCacheDirectory(Context context) {
		File dir;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
			dir = (context.getExternalCacheDir() != null) ? context.getExternalCacheDir() : context.getCacheDir();
		} else {
			dir = context.getCacheDir();
		}
		return dir;
	}

	/**
	 * Deletes every entry at the top level of the cache. A subdirectory with contents stays,
	 * because File.delete fails on non-empty directories. A null listing throws, and the outer
	 * catch only prints it.
	 */
	public static void cleanCacheDirectory(Context context) {
		try{
			File dir = getCacheDirectory(context);
			for (File file : dir.listFiles()) {
				try {
					file.delete();
				} catch (Exception ex) {
					Log.e(TAG, "Exception occurs during cleaning cache directory", ex);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The name match is case-insensitive. Avatars more than one hour old (3600 × 1000 ms) are
	 * removed, and newer ones are kept.
	 */
	public static void cleanOldAvatarCacheDirectory(Context context) {
		try{
			File dir = getCacheDirectory(context);
			long curTime = System.currentTimeMillis();
			
			for (File file : dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase().contains("avatar_");
				}
			})) {
				try {
					if(curTime - file.lastModified() > 3600*1000) file.delete();
				} catch (Exception ex) {
					Log.e(TAG, "Exception occurs during cleaning cache directory", ex);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The age limit 10 × 24 × 3600 × 1000 is 864,000,000 ms, which is 10 days and still fits in an
	 * int.
	 */
	public static void cleanOldChatThumbsCacheDirectory(Context context) {
		try{
			File dir = getCacheDirectory(context);
			long curTime = System.currentTimeMillis();
			
			for (File file : dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase().contains("chat_thumb_");
				}
			})) {
				try {
					if(curTime - file.lastModified() > 10*24*3600*1000) file.delete();
				} catch (Exception ex) {
					Log.e(TAG, "Exception occurs during cleaning cache directory", ex);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes every avatar regardless of age, using the same case-insensitive name match.
	 */
	public static void cleanAvatarCacheDirectory(Context context) {
		try{
			File dir = getCacheDirectory(context);
			
			for (File file : dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase().contains("avatar_");
				}
			})) {
				try {
					file.delete();
				} catch (Exception ex) {
					Log.e(TAG, "Exception occurs during cleaning cache directory", ex);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes every roster file for every host. Any roster load that follows then has to go to the
	 * network.
	 */
	public static void cleanRosterCacheDirectory(Context context) {
		try{
			File dir = getCacheDirectory(context);
			
			for (File file : dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase().contains("roster_");
				}
			})) {
				try {
					file.delete();
				} catch (Exception ex) {
					Log.e(TAG, "Exception occurs during cleaning cache directory", ex);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
		
	/**
	 * Delegates with no port.
	 */
	public static String getRosterContent(Context context, String host, Boolean auth, boolean isEJ15, boolean isForceReload) {
		return getRosterContent(context, host, auth, null, isEJ15, isForceReload);
	}
	
	/**
	 * Passes auth true, which allows a network fetch when the cache cannot be used.
	 */
	public static String getRosterContent(Context context,  String host, String port, boolean isEJ15, boolean isForceReload) {
		return getRosterContent(context, host, Boolean.valueOf(true), port, isEJ15, isForceReload);
	}
	
	/**
	 * Returns the roster JSON, or null on reentry, on any failure, or when only the cache was
	 * allowed and it was not usable. A cached file younger than 24 hours and longer than 1000
	 * characters is used unless isForceReload is set. Otherwise the roster is fetched, and on the
	 * paged endpoint every page is merged before the result is written back to the cache file.
	 */
	public static String getRosterContent(Context context,  String host, Boolean auth, String port, boolean isEJ15, boolean isForceReload) {
		String contents = null;
		try {
			// A plain static flag, not a lock. A second caller that arrives while a load runs gets
			// null at once instead of waiting for the result.
			if(isUpdateRosterNow) return null;
			// prevent double call
			isUpdateRosterNow = true;
			SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
			if(settings == null) {
				isUpdateRosterNow = false;
				return null;
			}
			String currentHost = LinphonePreferences.instance().getCurrentHost();
			if(currentHost == null || currentHost.isEmpty()){
				isUpdateRosterNow = false;
				return null;
			}
			Log.i("getRosterContent(isForceReload): "+isForceReload);
			if(!isForceReload) {
				File ifile = getRosterFile(context, currentHost);
				// A missing file has lastModified 0, so its age is huge and the cache is skipped.
				// For example, a file two hours old has dif 7200, which is below 86400, so it is
				// read.
				long sLmod = System.currentTimeMillis()-ifile.lastModified();
				long dif= sLmod/1000;
				Log.i("getRosterContent(dif): "+dif);
				if(dif<86400) {
					Log.i("getRosterContent: getbuffer");
					// read from file
					StringBuffer datax = new StringBuffer("");
					Boolean err = false;
					try {
					FileInputStream fIn = new FileInputStream(ifile);
					InputStreamReader isr = new InputStreamReader(fIn);
					BufferedReader buffreader = new BufferedReader(isr);
					String readString = buffreader.readLine();
					
					// readLine drops the line breaks and the lines are joined with nothing between
					// them. That is fine for JSON, which may be split across lines at whitespace.
					while (readString != null) {
						datax.append(readString);
						readString = buffreader.readLine();
					}
					isr.close();
					}catch(Exception ioe) {Log.d("Warning Exception"); ioe.printStackTrace();err = true;}
					if(err) contents = null;//problem at	reading
							else contents = datax.toString();
				}
				// use the cached roster only if it looks complete
				if(contents != null && contents.length()>1000) {
					isUpdateRosterNow = false;
					return contents;
				}
			}
			
			// With auth false only the cache may be used, so the method ends here without sending
			// a request.
			if(!auth) { isUpdateRosterNow = false; return null;}
	
			if(host == null || host.isEmpty()) { isUpdateRosterNow = false; return null; }
	
			String login = settings.getString("username", "");
			String password = settings.getString("password", "");	
			
			
			// Both templates are filled with five arguments. The unpaged roster template uses only
			// host, port and version, and String.format ignores the rest.
			URI uri = new URI(String.format(isEJ15 ? GET_ROSTER_EJ15 : GET_ROSTER, host, port, PBX_API_VER, ROSTER_LIMIT,0 ));
			Log.i("getRosterContent(loadUrl): "+uri);
			HttpClient client = buildClient(port);
	
			HttpResponse response = getResponse(client, uri, host.concat(":").concat(port), login, password);
		
			contents = httpResponseToString(response);
			
			// repeat the query with an offset to collect all records page by page
			if(isEJ15) {
				JSONObject dataJson = new JSONObject(contents);
				JSONObject resultJson = dataJson.getJSONObject("result");
				int count = Integer.parseInt(resultJson.getString("total"));
				int pages = 1;
				// Rounds the page count up. A total of 1234 gives 1234/500 = 2, and since 2 × 500
				// ≠ 1234 the count becomes 3, so pages start at 500 and 1000. A total of 1000
				// gives exactly 2.
				if(count>ROSTER_LIMIT) {
					pages = count/ROSTER_LIMIT;
					if(pages*ROSTER_LIMIT != count) pages++;
				}
				if(pages>1) {
					JSONArray arrayCol = resultJson.getJSONArray("records"); 
					// Each extra page gets a fresh client. getResponse goes through execute, so a
					// failing page throws and the whole load returns null.
					for(int i=1; i<pages; i++) {
						HttpClient pageClient = buildClient(port);
						URI pageUri = new URI(String.format(GET_ROSTER_EJ15, host, port, PBX_API_VER, ROSTER_LIMIT, i*ROSTER_LIMIT));
						String pageContents = httpResponseToString(getResponse(pageClient, pageUri, host.concat(":").concat(port), login, password));
						JSONObject pageDataJson = new JSONObject(pageContents);
						JSONObject pageResultJson = pageDataJson.getJSONObject("result");
						JSONArray pageArrayCol = pageResultJson.getJSONArray("records");
						for(int k=0; k<pageArrayCol.length(); k++) {
							arrayCol.put(pageArrayCol.getJSONObject(k));
						}
					}
					// The merged envelope keeps only type, records and a total equal to the number
					// of merged records. Any other fields of the first page's result are dropped.
					JSONObject allDataJson = new JSONObject();
					allDataJson.put("type", "result");
					JSONObject allResultJson = new JSONObject();
					allResultJson.put("records", arrayCol);
					allResultJson.put("total", arrayCol.length());
					allDataJson.put("result", allResultJson);
					contents = allDataJson.toString();
				}
	
			}
			
			// The status is read only after paging. execute has already thrown for any non-200
			// answer.
			int status = response.getStatusLine().getStatusCode();

			// Library doesn't check for response code so we have to do it manually
			if (status != 200) {
				isUpdateRosterNow = false;
				throw new ServerErrorException("Invalid response code.");
			}
	
			if((contents == null) || contents.isEmpty()) {
				isUpdateRosterNow = false;
				throw new LegacyVersionException();
	}
			Log.d("ROSTER: ", contents);
	
			// The file is named after the current host from preferences, not after the host
			// argument. It is the same file the cache branch read above.
			File file = getRosterFile(context, currentHost);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(contents.getBytes());
			fileOutputStream.close();
			isUpdateRosterNow = false;
		} catch (Exception e) {
			isUpdateRosterNow = false;
			e.printStackTrace();
			contents = null;
		} finally {
			isUpdateRosterNow = false;
		}
		return contents;
	}
	
	// ===================================================================================

	public static HttpClient getHttpsClient(HttpClient client, int port) { 
		// Creates a TLS context with the platform's default key and trust managers, wraps it in
		// ExSSLSocketFactory, and registers it for "https" on the given client's connection
		// manager. The returned client shares that manager and those parameters. On any failure it
		// returns null after logging.
		DefaultHttpClient httpsClient = null;

		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");

			sslContext.init(null, null, null);

			SSLSocketFactory sslSocketFactory = new ExSSLSocketFactory(sslContext);
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			ClientConnectionManager clientConnectionManager = client.getConnectionManager();
			SchemeRegistry schemeRegistry = clientConnectionManager.getSchemeRegistry();
			// The port becomes the scheme's default, used for any https URI that gives no explicit
			// port.
			schemeRegistry.register(new Scheme("https", sslSocketFactory, port));

			httpsClient = new DefaultHttpClient(clientConnectionManager, client.getParams());
		} catch (Exception ex) {
			Log.i("PBX", ex.toString());
		}
		return httpsClient;
	}

	/**
	 * The default timeout is 45 seconds for both connecting and reading.
	 */
	protected static HttpClient buildClient(String port) {
		return buildClient(port, 45000);
	}

	protected static HttpClient buildClient(String port, int timeout) {

	        // Replaces the calling thread's StrictMode policy with one that permits everything.
	        // Blocking network calls made after this do not trip StrictMode, even on the main
	        // thread.
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);

		// A port string that is not a number, such as "", leaves 443.
		int portNumber = 443;
		try {
			portNumber = Integer.parseInt(port);
		} catch (NumberFormatException ex) {
		}
		HttpParams httpParameters = new BasicHttpParams();

		// One value serves as both the connect timeout and the socket read timeout.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		return getHttpsClient(new DefaultHttpClient(httpParameters), portNumber);
	}

	protected static HttpGet buildGetRequest(URI uri, String host, String username, String password) {
		HttpGet request = new HttpGet();
		buildRequest(request, uri, host, username, password);
		return request;
	}

	protected static HttpPost buildPostRequest(URI uri, String host, String username, String password) {
		HttpPost request = new HttpPost();
		buildRequest(request, uri, host, username, password);
		return request;
	}

	protected static HttpGet buildGetRequest(URI uri, String host, String SESSIONID) {
		HttpGet request = new HttpGet();
		buildRequest(request, uri, host, SESSIONID);
		return request;
	}

	protected static HttpPost buildPostRequest(URI uri, String host, String SESSIONID) {
		HttpPost request = new HttpPost();
		buildRequest(request, uri, host, SESSIONID);
		return request;
	}

	protected static void buildRequest(HttpRequestBase request, URI uri, String host, String username, String password) {
		android.util.Log.i("HTTP_request", uri.toString());
		request.setURI(uri);
		request.setHeader("User-Agent", USER_AGENT);
		request.setHeader("Host", host);
		if(username!=null && password!=null)
			request.setHeader("Authorization", buildBasicAuthHeaderValue(username, password));
	}

	/**
	 * Sends only the session cookie, as "PHPSESSID=<id>", with no Authorization header. A null id
	 * sends the request with neither.
	 */
	protected static void buildRequest(HttpRequestBase request, URI uri, String host, String SESSIONID) {
		android.util.Log.i("HTTP_requestSession", uri.toString());
		request.setURI(uri);
		request.setHeader("User-Agent", USER_AGENT);
		request.setHeader("Host", host);
		if(SESSIONID!=null) request.setHeader("Cookie", "PHPSESSID="+SESSIONID);
	}

	/**
	 * Encodes "login:password" in Base64 without line breaks. For example, "user" and "pw" give
	 * "Basic dXNlcjpwdw==".
	 */
	public static String buildBasicAuthHeaderValue(String login, String password) {
		String source = login + ":" + password;
		return "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
	}

	protected static HttpResponse execute(HttpClient client, HttpUriRequest request) throws CredentialsInvalidException, ServerErrorException, IOException, HostUnreachableException {	
		return  execute(client, request, true);
	}
	
	/**
	 * Returns the response only for status 200. A 401 reads and logs the body, then throws
	 * CredentialsInvalidException. Any other code throws ServerErrorException with the code and
	 * body. Every exception is printed and rethrown unchanged.
	 */
	protected static HttpResponse execute(HttpClient client, HttpUriRequest request, boolean isGzipUse) throws CredentialsInvalidException, ServerErrorException, IOException, HostUnreachableException {
		try {

			// httpResponseToString undoes the gzip when the server answers with Content-Encoding
			// gzip. The non-gzip path is left in place for servers that ignore this header.
			if (isGzipUse) request.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();

			// Library doesn't check for response code so we have to do it manually
			if (responseCode == 401) {
				String content = "";
				try{content = httpResponseToString(response);}catch(Exception x){x.printStackTrace();}
				Log.e(responseCode+"  content: "+content);
				throw new CredentialsInvalidException();
			}
			if (responseCode != 200) {
				String content = "";
				try{content = httpResponseToString(response);}catch(Exception x){x.printStackTrace();}
				Log.e(responseCode+"  content: "+content);
				throw new ServerErrorException("Server returns status code differ than 200 ("+responseCode+"  content: "+content+")", responseCode);
			}
			return response;
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Reads the whole body, gunzips it when Content-Encoding is gzip, and decodes it as UTF-8.
	 * Every line gets "\n" appended, so "a\r\nb" becomes "a\nb\n". An empty body yields "". The
	 * entity is consumed, so it cannot be read a second time.
	 */
	protected static String httpResponseToString(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		InputStream resultInputStream = entity.getContent();

		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			resultInputStream = new GZIPInputStream(resultInputStream);
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(resultInputStream, "UTF-8"), 8);
		StringBuilder sb = new StringBuilder();

		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}

		return sb.toString();
	}
	
	/**
	 * Stores the list as a JSON array string in the default shared preferences, not in the app's
	 * named settings file. An empty list writes null, which removes the key, and commit writes
	 * synchronously.
	 */
	public static void setStringArrayPref(Context context, String key, ArrayList<String> values) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    JSONArray jsonValues = new JSONArray();
	    for(int i = 0; i < values.size(); i++){
	    	jsonValues.put(values.get(i));
	    }
	    
	    if(!values.isEmpty()) {
	        editor.putString(key, jsonValues.toString());
	  } else {
	    	editor.putString(key, null);
}
	    editor.commit();
	}
	
	
	/**
	 * A missing key or unreadable JSON yields an empty list, never null. Entries are read with
	 * optString, so non-string elements come back as their text form.
	 */
	public static ArrayList<String> getStringArrayPref(Context context, String key) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    String json = prefs.getString(key, null);
	    ArrayList<String> urls = new ArrayList<String>();
	    try{
	    if (json != null) {
	        JSONArray jsonArray = new JSONArray(json);
	        for (int i = 0; i < jsonArray.length(); i++) {
	            String url = jsonArray.optString(i);
	            urls.add(url);
	        }
	  }
	    } catch(JSONException je) {
	      je.printStackTrace();
}
	    return urls;
}
	
	// File Transfer Methods
	
   public static String getFileTransferToken(String login, String password, String host, String port) throws Exception {
	   // Gets a JWT from the PBX using basic authentication directly, with no session cookie, and
	   // then exchanges it for a file-storage token. Both requests use the same port.
	   URI uri = new URI(String.format(AUTHORIZATION_SERVICE, host, port, PBX_API_VER));
	   Log.d(uri);
	   HttpClient client = buildClient(port);
	   HttpGet request = buildGetRequest(uri, host+":"+port, login, password);
	   HttpResponse response = execute(client, request);
	   int status = response.getStatusLine().getStatusCode();
	   /*Library doesn't check for response code so we have to do it manually*/
	   if (status != 200) {
		   throw new ServerErrorException("Invalid response code.");
		   }
	   String contents = httpResponseToString(response);
	   if(contents.equals("")) throw new LegacyVersionException();
	   JSONObject jobj = new JSONObject(contents);
	   String res = jobj.getJSONObject("result").getString("token");
	   
	   return getFileStorageToken("auth.service.example", port, res);
}
	   
   /**
    * Sends the JWT as a Bearer token without basic credentials and returns result.token. A missing
    * field throws JSONException to the caller.
    */
   private static String getFileStorageToken(String host, String port, String token) throws Exception {
	    URI uri = new URI(String.format(AUTHORIZATION_SERVICE_FILE_ST, host, port, PBX_API_VER));
	    HttpClient client = buildClient(port);
	    HttpGet request = buildGetRequest(uri, host+":"+port, null, null);
	    request.setHeader("Authorization", "Bearer "+token);
	    HttpResponse response = execute(client, request);
	    int status = response.getStatusLine().getStatusCode();
	    /*Library doesn't check for response code so we have to do it manually*/
	    if (status != 200) {
	   	throw new ServerErrorException("Invalid response code.");
	    }
	    String contents = httpResponseToString(response);
	    if(contents.equals("")) throw new LegacyVersionException();
	    JSONObject jobj = new JSONObject(contents);
	    return jobj.getJSONObject("result").getString("token");
	}	
	   
	
	/**
	 * Checks the thumbnail cache first, keyed by the URL's hashCode as text. A negative hash gives
	 * a name such as chat_thumb_-123.png. On a miss it downloads with no credentials and caches
	 * the image. If decoding gives null, caching throws, and the method prints the error and
	 * returns null.
	 */
	public static Bitmap downloadFileThumbnail(String url) {
		Bitmap bitmap = null;
		if(url == null) return null;
		// try from cache
		bitmap = getChatThumbnailCache(LinphoneManager.getContext(), String.valueOf(url.hashCode()));
		if(bitmap != null) return bitmap; // return from cache
		try {
			URL newurl = new URL(url);
			URLConnection urlConnection = newurl.openConnection();
			bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
			// caching
			setChatThumbnailCache(LinphoneManager.getContext(), bitmap, String.valueOf(url.hashCode()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Always sets a Cookie header. It holds "PHPSESSID=<id>" when a session is stored and is an
	 * empty value when none is.
	 */
	public static void httpURLConnectionServe(HttpURLConnection connection){
		String sesID = LinphonePreferences.instance().getPBXPhpSessid();
		String value = "";					
		if(sesID != null) value += "PHPSESSID=" + sesID;	
		connection.setRequestProperty("Cookie", value);
	}

// =======================FileTransfer Open block========================

	// Download / Upload File From/To Server

	public static void startDownloadTransferFile(String dstUrl, String srcUrl, ThreadFileTransfer.TransferThreadEvents listenerEvent, Message m, MessagesDataSource mds) {
		// start download thread
		DownloadThreadFileTransfer downloadThread = new DownloadThreadFileTransfer();
		// The result of start is ignored. The thread is recorded under srcUrl even when it did not
		// start.
		if (downloadThread.start(dstUrl, srcUrl, listenerEvent, m, mds)) {
		}
		fsLoadThreadsMap.put(srcUrl, downloadThread);
	}
	
		/**
		 * Same bookkeeping as downloads, keyed by the local source path. The attempts count is
		 * passed on unchanged.
		 */
		public static void startUploadTransferFile(String srcUrl, ThreadFileTransfer.TransferThreadEvents listenerEvent, Message m, Colleague c, MessagesDataSource mds, int attempts) {
		// start upload thread
		UploadThreadFileTransfer uploadThread = new UploadThreadFileTransfer();
			if (uploadThread.start(srcUrl, listenerEvent, m, c, mds, attempts)) {
			}
		fsLoadThreadsMap.put(srcUrl, uploadThread);
		}

	/**
	 * Requires free space strictly greater than 1.15 times the requested size plus 1.15 times the
	 * length of every recorded download. For example, a 100 MB request with one 200 MB download in
	 * the map needs more than 345 MB. Uploads are not counted, and any error returns false.
	 */
	public static boolean isFreeSpace(String path, long size) {
		try {
			File pathFile = new File(path);
			long freeSpace = pathFile.getFreeSpace();

			// reserve 15% extra
			long downloadedSizes = (long) (size * 1.15F);

			// check all threads
			for (Map.Entry<String, ThreadFileTransfer> entry : fsLoadThreadsMap.entrySet()) {
			// uploads are excluded from the check
			if(!(entry.getValue() instanceof UploadThreadFileTransfer)){
				// The cast holds because the start methods shown here put only upload and download
				// threads into the map.
				DownloadThreadFileTransfer dtft = (DownloadThreadFileTransfer) entry.getValue();
				downloadedSizes += dtft.getFileLength() * 1.15F;
			}
			}

			if (freeSpace > downloadedSizes) return true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null when no transfer was started for srcUrl or after it has been stopped.
	 */
	public static ThreadFileTransfer getLoadThreadFileTransfer(String srcUrl) {
		return fsLoadThreadsMap.get(srcUrl);
	}

	/**
	 * The thread is cancelled before its entry is removed. An unknown URL does nothing.
	 */
	public static void stopLoadThreadFileTransfer(String srcUrl) {
		ThreadFileTransfer transferThread = fsLoadThreadsMap.get(srcUrl);
		if (transferThread != null) {
			transferThread.cancel();
			fsLoadThreadsMap.remove(srcUrl);
		}
	}

	/**
	 * Chooses the public Pictures sub-folder for image extensions, creating it if needed, and
	 * Downloads for everything else. The name is lower-cased, so "Photo.JPG" ends in "photo.jpg".
	 * When getFreename is set, the name is made unique. Failing to create the folder leaves the
	 * path null.
	 */
	public static String getFullSavePath(String fileName, boolean getFreename) {
		String savePath = null;
		try {
			String s = fileName.toLowerCase();
			if(s.endsWith(".bmp")||s.endsWith(".jpg")||s.endsWith(".jpeg")||s.endsWith(".jpe")||
				s.endsWith(".jfif")||s.endsWith(".gif")||s.endsWith(".png")||s.endsWith(".tif")||
				s.endsWith(".tiff")) {
				// save to pictures
				String path = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES).getAbsolutePath();
				path += File.separator + BELRIBEX_IMAGE;
				File folder = new File(path);
				boolean success = true;
				if (!folder.exists()) success = folder.mkdirs();
				if (success) {
					savePath = path + File.separator + s;
				}
			} else {
			// save to downloads
				String path = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				savePath = path + File.separator + s;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (getFreename)
			savePath = getFreeName(savePath);
		return savePath;
	}

	/**
	 * Always asks for a name that no existing file uses.
	 */
	public static String getFullSavePath(String fileName) {
		return getFullSavePath(fileName, true);
	}

	/**
	 * Returns the path unchanged when no file exists there. Otherwise it inserts "_0", "_1" and so
	 * on before the last dot until a name is free, so "b.txt" becomes "b_0.txt". It gives up and
	 * returns null after 1,000,000 tries.
	 */
	public static String getFreeName(String path) {
		File tmpPath = new File(path);
		if (tmpPath.exists()) {
			int lastDotPos = path.lastIndexOf(".");
			String strStart = lastDotPos < 0 ? path : path.substring(0, lastDotPos);
			String strEnd = lastDotPos < 0 ? "" : path.substring(lastDotPos);

			for (int i = 0; i < 1000000; i++) {
				File freePath = new File(strStart + "_" + i + strEnd);
				if (!freePath.exists())
					return freePath.getAbsolutePath();
			}
			return null;
		} else {
			return path;
		}
	}
		
		/**
		 * Reads the EXIF rotation, decodes the image scaled down by a power of two, and rotates it
		 * upright. For example, a 4000×3000 image with a 1000×1000 target has halves of 2000×1500.
		 * The loop doubles inSampleSize to 2 and stops because 750 < 1000, so the image is decoded
		 * at 2000×1500. Any failure returns null.
		 */
		public static Bitmap decodeFile(File f, int reqWidth, int reqHeight) {//Return bitmap with rotate
			try{
				ExifInterface exif = new ExifInterface(f.getAbsolutePath());
				int rotate = 0;
				
				try {
					int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					 ExifInterface.ORIENTATION_NORMAL);
					
					// Only the three plain rotations are handled. Mirrored orientations keep
					// rotate at 0 and are not corrected.
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;
					    case ExifInterface.ORIENTATION_ROTATE_90:
					    	rotate = 90;
					   		break;
						default:
							break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			    //Decode image size only
			    BitmapFactory.Options o = new BitmapFactory.Options();
			    // The first pass reads only the dimensions into outWidth and outHeight and
			    // allocates no pixels. The stream is then reopened for the real decode.
			    o.inJustDecodeBounds = true;
			    FileInputStream in = new FileInputStream(f);
			    BitmapFactory.decodeStream(in,null,o);
			    in.close();
	
			    //Calculate initial inSample size
			    int inSampleSize = 1;
			    if (o.outHeight > reqHeight || o.outWidth > reqWidth) {
				
					final int halfHeight = o.outHeight / 2;
					final int halfWidth = o.outWidth / 2;
					
					while ((halfHeight / inSampleSize) >= reqHeight
					  && (halfWidth / inSampleSize) >= reqWidth) {
					 inSampleSize *= 2;
					}
			    }
	
			    //Decode bitmap with inSample size set
			    BitmapFactory.Options o2 = new BitmapFactory.Options();
			    o2.inSampleSize = inSampleSize;
			    in = new FileInputStream(f);
			    Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
			    in.close();
			    
			    // Rotating by 90 or 270 swaps width and height in the new bitmap.
			    if(rotate > 0) {
					Matrix matrix = new Matrix();
				    matrix.postRotate(rotate);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);	
			   	}
			    
			    return bitmap;
			} catch (Exception ex){ ex.printStackTrace(); }
					
		return null;
		}

	/**
	 * POSTs the file's name, size and MIME type to the file service and returns the "url" from the
	 * result, or null if it is missing. The name is URL-encoded once here and again by the form
	 * entity, so "my file.txt" is sent as my%2Bfile.txt. When a token is given, a PHPSESSID in the
	 * answer is saved as the file-server session, separate from the PBX session.
	 */
	public static String createNewFileToFS(String fileName, String size, String mimeType, String token, String PHPSESSID) throws Exception {
		
		URI uri = new URI(FS_SERVICE);
		if(token!=null) uri = new URI(FS_SERVICE + "?token=" + token);
		// The file service is always reached on port 443, whatever port the PBX uses.
		HttpClient client = buildClient("443");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("name", URLEncoder.encode(fileName, "utf-8")));
		nameValuePairs.add(new BasicNameValuePair("size", size));
		nameValuePairs.add(new BasicNameValuePair("type", mimeType));
		// Sends the given session id as the cookie, if any. The file service host is set as the
		// Host header.
		HttpPost request = buildPostRequest(uri, "fs.service.example", PHPSESSID);
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = execute(client, request);
		if(token!=null){
			Header[] headers =	response.getAllHeaders();
			for(Header header: headers){
				if("Set-Cookie".equals(header.getName())){
					String val = header.getValue();
					if(val.startsWith("PHPSESSID=")){
						int startId = val.indexOf("PHPSESSID=") + "PHPSESSID=".length();
						int endId = val.indexOf(";", startId);
						String fileServerSessionId = val.substring(startId, endId);
						LinphonePreferences.instance().setFileServerPhpSessid(fileServerSessionId);
						break;
					}
				}
			}
		}
		
		// The body is read after the cookie headers have been scanned. An empty body raises
		// LegacyVersionException.
		String contents = httpResponseToString(response);
		if(contents.equals("")) throw new LegacyVersionException();
		
		String getUrl = null;
		try {
			JSONObject dataJson = new JSONObject(contents);
			JSONObject resultJson = dataJson.getJSONObject("result");
			getUrl = resultJson.getString("url");
		} catch (Exception e) {
			e.printStackTrace();
	}
		return getUrl;
}
	
	/**
	 * Turns each existing local path into an outgoing file message with a new stanza id. Each
	 * message is stored, its upload is started with no listener and 0 attempts, it is shown in the
	 * chat if one is given, and the conversation preview is refreshed. Missing files are skipped
	 * silently. If the data source is null, nothing happens.
	 */
	public static void sendFiles(Colleague colleague, List<String> urls, ChatFragment chatUI){
		
		try {
			MessagesDataSource mds = App.getInstance().getObserverService().getMessagesDataSource();
			if (mds != null) {
				for(String url : urls){
					File file = new File(url);
					if(file.exists()){
						String id = StanzaIdUtil.newStanzaId();
						
						Date time = new Date();
						Message.Direction direction = Message.Direction.OUTGOING;
						Message message = new Message(id, direction, time, "", false);
			
						message.setFile(true);
						message.setFileSavePath(url);
						message.setUrl("");
						message.setThumbnail("");
						message.setSize(String.valueOf(file.length()));
						message.setFileNname(file.getName());
						// Takes the text after the last dot. A path with no dot gives the whole
						// path, and getMimeTypeFromExtension returns null for an unknown
						// extension.
						String extension = url.substring(url.lastIndexOf(".")+1);
						String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						message.setFileType(mime);
						// The message is stored before its upload starts and before it is
						// displayed.
						mds.insertMessage(colleague, message, false);
						
						PbxHelper.startUploadTransferFile(url, null, message, colleague, mds, 0);
						
						if(chatUI != null) chatUI.displayMessage(message);
						
						if(colleague != null && message != null) {
							try{
								// Any exception from the preview update, including when
								// instanceAlt is null, is only printed. The remaining files are
								// still sent.
								MessagingFragment.instanceAlt.onMessageReceived(colleague, message);//update preview, direction
							} catch(Exception e) {e.printStackTrace();}
						}
					}
					
	}

				}
		} catch (Exception ex) {
			ex.printStackTrace();
				}
			}
	// ======================== FileTransfer Close block ================

	
public static class FunctionKey {
		
		/**
		 * The fields default to "". parseFunctionKeys fills them with JSONObject.getString, which
		 * never returns null, so equals can compare them directly.
		 */
		public String keyType = "";// Key type
		public String value = "";//   Column value
		public String title = "";// Button name
		@Override
		public boolean equals(Object o) {
			if(o == null || !(o instanceof FunctionKey)) return false;
			FunctionKey fk = (FunctionKey)o;
			return this.keyType.equals(fk.keyType) && this.value.equals(fk.value) && this.title.equals(fk.title);
		}
		
		@Override
		public int hashCode() {
			// Equal keys always give equal concatenations, so this matches equals. Different keys
			// can still share a hash, for example ("ab","c","") and ("a","bc","").
			return (keyType+value+title).hashCode();
		}
		}
	


}
