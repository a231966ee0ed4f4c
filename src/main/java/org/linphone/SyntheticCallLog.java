/*
 * Wraps a Linphone call log in a record whose fields can all be overwritten, and adds PBX details:
 * fax data, a list of recordings, source and destination, and a log id. The call fields are copied
 * from a LinphoneCallLog when one is given. Recording entries are parsed from a
 * semicolon-separated string by parseRecordsData and then filtered to the current extension by
 * recordsDataList. getRecordPath (one recording) or getRecordsPath (several parts) turns them into
 * https URLs on the current preference host and port. Two instances are equal when their logId
 * values match.
 */
package org.linphone;

import android.content.Context;
import android.text.format.DateFormat;

import com.belribex.cti2.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.mediastream.Log;

public class SyntheticCallLog implements LinphoneCallLog
{
	private LinphoneAddress from;
	private LinphoneAddress to;
	private CallDirection direction;
	private CallStatus status = CallStatus.Success;
	private String startDate;
	private long timestamp = 0; 
	private int callDuration = 0;
	/**
	 * Stays "0" unless setCallId is called, because setCallLog does not copy a call id.
	 */
	private String callId = "0";
	
	private String type = "";
	private String faxFile = "";
	private String[] faxData;
	// TRUE if we have outgoing fax
	private boolean isOutgoingfax = false;
	private String organization;
    private String name;
    /**
     * Each entry is a String[7]: [0] is a repeat count, [1] to [5] are the first five
     * dash-separated fields of the file name, and [6] is "wav" or "mp3".
     */
    private List<String[]> recordsData = new ArrayList<String[]>();
    
    private String src;
    private String dst;
    /**
     * Every instance that never gets an id keeps -1, so all such instances are equal to each
     * other.
     */
    private int logId = -1;
    private LinphoneCallLog sourceCallLog = null;

    private String timeZone;
    
	public SyntheticCallLog(){
		
	}
	
	public SyntheticCallLog(LinphoneCallLog cl){
		setCallLog(cl);
	}
	
    public void setOutgoingfax(boolean isOutgoingfax) {
		this.isOutgoingfax = isOutgoingfax;
	}
    
    public boolean isOutgoingfax() {  	
		return isOutgoingfax;
	}
    
    public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
    public void setFaxData(String[] faxData) {
		this.faxData = faxData;
	}
    public String getTimeZone() {
		return timeZone;
	}

    public List<String[]> getRecordsData() {
		return recordsData;
	}

    /**
     * Each call replaces earlier entries. For example, "R:a-b-c-d-e-{n}.wav|2" loses its "R:"
     * prefix and is split on "|" into a name and "2". The name is split on "-" into a, b, c, d, e
     * and "{n}.wav", which gives {"2","a","b","c","d","e","wav"}. Pieces without the "-{n}"
     * marker, without a "|", or with fewer than five dash fields are skipped.
     */
    public void parseRecordsData(String data) {
		recordsData.clear();
		String[] dataList = data.split(";");
		for (String raw : dataList) {
			if (raw.contains("-{n}.wav|")||raw.contains("-{n}.mp3|")){
				String fileType = "wav";
				// When a piece holds both markers, mp3 wins over the wav default.
				if (raw.contains("-{n}.mp3|")) {
					fileType = "mp3";
				}
				if (raw.startsWith("R:")){
					raw = raw.substring(2);
				}
				String[] subData = raw.split("[|]");
				if (subData.length >= 2) {
					String[] item = new String[7];
					item[0] = subData[1];
					subData = subData[0].split("-");
					if (subData.length >= 5) {
						item[1] = subData[0];
						item[2] = subData[1];
						item[3] = subData[2];
						item[4] = subData[3];
						item[5] = subData[4];
						item[6] = fileType;
						recordsData.add(item);
					}
				}
			} 
		}
	}
    public void setSrc(String src) {
		this.src = src;
	}
    public String getSrc() {
		return src;
	}
    public void setDst(String dst) {
		this.dst = dst;
	}
    public String getDst() {
		return dst;
	}
    public String getFaxFile() {
		return faxFile;
	}
    
    public void setFaxFile(String faxFile) {
		this.faxFile = faxFile;
	}
    public void setType(String type) {
		this.type = type;
	}
    public String getType() {
		return type;
	}
    public void setLogId(int logId) {
		this.logId = logId;
	}
    public int getLogId() {
		return logId;
	}
    
	/**
	 * A null list gives null rather than an empty list, and the output keeps the input order.
	 */
	public static List<SyntheticCallLog> convertList(List<LinphoneCallLog> list){
		List<SyntheticCallLog> outList = 
				list != null ? new ArrayList<SyntheticCallLog>() : null;
		if (list != null) {
			for (LinphoneCallLog log : list) {
				outList.add(new SyntheticCallLog(log));
			}
		}
		return outList;
	}
	
    public static List<SyntheticCallLog>convertList(LinphoneCallLog[] list){
    	return convertList(Arrays.asList(list));
    }
    
    public LinphoneCallLog getCallLog() {
    	return sourceCallLog;
    }
    
    /**
     * A null argument clears only the source reference; the fields copied earlier keep their
     * values.
     */
    public void setCallLog(LinphoneCallLog cl) {
		sourceCallLog = cl;
		if (cl != null) {
			from = cl.getFrom();
			to = cl.getTo();
			direction = cl.getDirection();
			status = cl.getStatus();
			startDate = cl.getStartDate();
			timestamp = cl.getTimestamp();
			callDuration = cl.getCallDuration();
		}
    }
    
	@Override
	public LinphoneAddress getFrom() {
		return from;
	}
	
	public void setFrom(LinphoneAddress from) {
		this.from = from;
	}	
	
    public String getOrganization() {
		return organization;
	}
	
	public void setOrganization(String organization) {
		this.organization = organization;
	}
	
    public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public LinphoneAddress getTo() {
		return to;
	}
	
	public void setTo(LinphoneAddress to) {
		this.to = to;
	}	

	@Override
	public CallDirection getDirection() {
		return direction;
	}
	
	public void setDirection(CallDirection direction) {
		this.direction = direction;
	}

	@Override
	public CallStatus getStatus() {
		return status;
	}
	
	public void setStatus(CallStatus status) {
		this.status = status;
	}

	@Override
	public String getStartDate() {
		return startDate;
	}
	
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public int getCallDuration() {
		return callDuration;
	}
	
	public void setCallDuration(int callDuration) {
		this.callDuration = callDuration;
	}

	@Override
	public String getCallId() {
		return callId;
	}
	public void setCallId(String callId) {
		this.callId = callId;
	}

	@Override
	public boolean wasConference() {
		return false;
	}

	/**
	 * @param o - must be an instance of SyntheticCallLog
	 * @return true if logId in both objects are equal
	 */
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof SyntheticCallLog){
			try {
				equal = logId == ((SyntheticCallLog)o).logId;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return equal;
	}
	
	/**
	 * The match uses equals, so it compares logId only; -1 means no entry matched.
	 */
	static int indexOf(List<SyntheticCallLog> logs, SyntheticCallLog log){
		for (int i = 0; i < logs.size(); i++) {
			SyntheticCallLog l1 = logs.get(i);
			if (l1.equals(log)) {
				return i;
			}
		}
		return -1;
	}
	
	public String getFaxPath(){
	
		String path = null;
		if("fax".equals(getType())){
			String folder = "/spoolview/faxout/";
			if(getDirection() == CallDirection.Incoming){
				folder = "/spoolview/faxin/";
			}
			
			String host = LinphonePreferences.instance().getCurrentHost();
			String hostport = LinphonePreferences.instance().getCurrentPort();
			path = "https://"+host+":"+hostport + folder + getFaxFile();
		}
		return path;
	}
	
	/**
	 * Keeps entries whose field [3] equals the current extension and adds each one count times,
	 * where count is field [0]. A count of "3" therefore adds the same array three times. A
	 * non-numeric count or any other exception gives null.
	 */
	public List<String[]> recordsDataList(){
		try {
			String mainExt = 
					LinphoneManager.getInstance().mDetails.getExtension();
			List<String[]> records = getRecordsData();
			List<String[]> list = new ArrayList<String[]>();
			for (String[] datItem : records) {
				if(mainExt.equals(datItem[3])){
					int count = Integer.parseInt(datItem[0]);
					for (int i = 0; i < count; i++) {
						list.add(datItem) ;
					}
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds a URL only when the expanded list has exactly one entry, and always uses part suffix
	 * 0. Fields a to e with mp3 give .../recordings/a-b-c-d-e-0.mp3.
	 */
	public String getRecordPath(){
		String path = null;
		try {
			List<String[]> records = recordsDataList();
			if (records != null && records.size() == 1) {
				String host = LinphonePreferences.instance().getCurrentHost();
				String hostport = LinphonePreferences.instance().getCurrentPort();
				String[] fields = records.get(0);
				path = "https://"+host+":"+hostport+"/spoolview/recordings/"
					+ fields[1] + "-" +fields[2] + "-" + fields[3] + "-" +fields[4] 
							+ "-" +fields[5] + "-0." + fields[6];
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return path;
	}
	
	/**
	 * @param context
	 * @return null or list of String[2]
	 * <br>item - one pair of url and title
	 * <br>item[0] -  url
	 * <br>item[1] -  title string
	 */
	public List<String[]> getRecordsPath(Context context){
	// Returns a list only when the expanded list has more than one entry; an empty or single-entry
	// list gives null. Any exception during formatting discards the whole result and returns null.
	try {
		List<String[]> records = recordsDataList();
		if (records == null)
			return null;

		if (records.size() > 1) {
			SimpleDateFormat dateFormatZ = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss Z");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
			
			String lastId = null;
			String url;
			String recordTitle;
			String date;
			List<String[]> list = new ArrayList<String[]>();
			int part = 1;
			String host = LinphonePreferences.instance().getCurrentHost();
			String hostport = LinphonePreferences.instance().getCurrentPort();
			
			for (String[] dItem : records) {

				// Repeated copies of one entry share field [5], so they are numbered parts 1, 2, 3
				// with URL suffixes 0, 1, 2; a new id restarts at part 1.
				if (!dItem[5].equals(lastId)) {
					part = 1;
				}
				lastId = dItem[5];
		
				//get date
				date = dItem[1].substring(0, dItem[1].indexOf("/"));
				date += " ";
				date += dItem[2];
				Date dat;
				// A zone set through setTimeZone is appended and parsed with the Z pattern.
				// Otherwise the device default zone applies.
				if (getTimeZone() != null) {
					date += " ";
					date += getTimeZone();
					dat = dateFormatZ.parse(date);
				} else {
					dat = dateFormat.parse(date);
				}

				Format timeFormat = DateFormat.getTimeFormat(context);
				// The cast expects the platform to return a SimpleDateFormat; any other type
				// throws, which is caught, and the method returns null.
				String patternTime = ((SimpleDateFormat) timeFormat)
						.toLocalizedPattern();
				// Adds seconds after the minutes of the locale time pattern, so "h:mm a" becomes
				// "h:mm:ss a" with the AM/PM marker kept.
				if (patternTime.contains("mm a")) {
					patternTime = patternTime.replace("mm a", "mm:ss a");
				} else {
					patternTime = patternTime.replace("mm", "mm:ss");
				}
				SimpleDateFormat timeWithSecondsFormat = new SimpleDateFormat(patternTime);

				recordTitle = DateFormat.getDateFormat(context).format(dat) + " " +
						timeWithSecondsFormat.format(dat) + " " + context.getString(R.string.part) + " " + part;
				url = "https://"+host+":"+hostport+"/spoolview/recordings/"
						+ dItem[1] + "-"
						+ dItem[2] + "-"
						+ dItem[3] + "-"
						+ dItem[4] + "-"
						+ dItem[5] + "-"
						+ (part - 1) + "." + dItem[6];
				Log.i("recordTitle: "+recordTitle);
				String[] itemData = { url, recordTitle };
				list.add(itemData);
				part++;
			}
			return list;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;
}

//****fax section
	
	/**
	 * method check root part of faxData. If part == "ERR" then method return "true" otherwise return "false"
	 * */
	public boolean isFaxDataError() {
		// True only for a fax log whose faxData starts with "ERR". An empty array throws inside
		// the try and gives false.
		boolean isError = false;
		try {
			if ("fax".equals(getType())) {
				if (faxData != null && "ERR".equals(faxData[0])) {
					isError = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isError;
	}
	
	/** this method takes the error part of faxData if it is a fax error, or returns null
	 * */
	public String getErrorString() {
		// The message is the fourth element of faxData. An error array shorter than four gives
		// null.
		String error = null;
		try {
			if (isFaxDataError()) {
				error = faxData[3];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return error;
	}
}
