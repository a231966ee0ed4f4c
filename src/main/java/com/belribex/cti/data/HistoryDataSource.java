/*
 * Keeps a local SQLite copy of call detail records and their attachments, parses the PBX's JSON
 * call history into CallDetailRecord objects, and runs a background worker that periodically
 * attempts synchronization and reports results to listeners on the handler's thread. The database
 * handle comes from DbHelper in the private constructor. init must run before destroy, and before
 * synchronizeAsync can wake anything, because it starts the worker that waits on syncLock. Server
 * parsing maps each positional JSON record to a destination, direction, disposition and attachment
 * list, with attachments read from a user-data field prefixed "VM:" or "R:".
 */
package com.belribex.cti.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.belribex.CredentialsInvalidException;
import com.belribex.HostUnreachableException;
import com.belribex.PbxHelper;
import com.belribex.ServerErrorException;
import com.belribex.cti.service.ObserverService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDataSource  extends PbxHelper {

    /**
     * Logging Tag.
     */
    public static final String TAG = "HistoryDataSource";

    /**
     * URI for requesting call history.
     */
    public static final String HISTORY_URI =  "https://%s/cticonnect/pbxapi/get_history/%s/%s/?sort=start&order=DESC&user_phone=%s";



    /* Call history content provider fields.
     */
    public static final String TABLE_NAME = "cdr";
    /**
     * Holds the server's record id, set explicitly by insertCallRecords; the descending order used
     * by the queries below follows it.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DESTINATION_NUMBER = "destination_number";
    public static final String COLUMN_DESTINATION_NAME = "destination_name";
    public static final String COLUMN_START_DATE = "start_date";
    public static final String COLUMN_ANSWER_DATE = "answer_date";
    public static final String COLUMN_END_DATE = "end_date";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DISPOSITION = "disposition";
    /**
     * Dates are stored as epoch milliseconds; an empty answer or end time from the server is
     * stored as 0, not NULL.
     */
    public static final String TABLE_DDL = "create table " + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key, " +
            COLUMN_DESTINATION_NUMBER + " text not null," +
            COLUMN_DESTINATION_NAME + " text not null," +
            COLUMN_START_DATE + " integer not null," +
            COLUMN_ANSWER_DATE + " integer," +
            COLUMN_END_DATE + " integer," +
            COLUMN_TYPE + " integer not null," +
            COLUMN_DISPOSITION + " integer not null" +
            ");";

    public static final String TABLE_ATTACHMENTS_NAME = "cdr_attachments";
    public static final String COLUMN_ATTACHMENT_RECORD_ID = "rid";
    public static final String COLUMN_ATTACHMENT_FILENAME = "filename";
    public static final String COLUMN_ATTACHMENT_TYPE = "type";
    /**
     * The UNIQUE constraint makes a repeated (rid, type, filename) insert fail;
     * SQLiteDatabase.insert then returns -1 instead of throwing, so the duplicate is dropped.
     */
    public static final String TABLE_ATTACHMENTS_DDL = "create table " + TABLE_ATTACHMENTS_NAME + "(" +
            COLUMN_ATTACHMENT_RECORD_ID + " integer not null, " +
            COLUMN_ATTACHMENT_TYPE + " integer not null, " +
            COLUMN_ATTACHMENT_FILENAME + " text not null," +
            "UNIQUE (" + COLUMN_ATTACHMENT_RECORD_ID + ", " + COLUMN_ATTACHMENT_TYPE + ", " + COLUMN_ATTACHMENT_FILENAME + ")" +
            ");";




    /**
     * Set lazily by getInstance and shared for the life of the process.
     */
    public static HistoryDataSource instance;

    /**
     * SqlLiteDatabase persistent storage.
     */
    private SQLiteDatabase database;

    /**
     * Observer service object.
     */
    private ObserverService observerService;

    /**
     * Used for UI thread synchronizations.
     */
    private Handler handler = new Handler();

    /**
     * Used for performing synchronizations in separate thread.
     */
    private Thread syncThread;

    private Context context;

    /**
     * Call record columns.
     */
    private String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_DESTINATION_NUMBER,
            COLUMN_DESTINATION_NAME,
            COLUMN_START_DATE,
            COLUMN_ANSWER_DATE,
            COLUMN_END_DATE,
            COLUMN_TYPE,
            COLUMN_DISPOSITION,
    };

    /**
     * Attachment's columns.
     */
    private String[] COLUMNS_ATTACHMENTS = {
            COLUMN_ATTACHMENT_TYPE,
            COLUMN_ATTACHMENT_FILENAME
    };

    /**
     * If currently synchronization in progress.
     */
    private volatile boolean synchronizing = false;

    /**
     * Lock object used for synchronization wait.
     */
    private Object syncLock = new Object();

    /**
     * Call history listener interface.
     *
     */
    public interface HistoryListener {

        /**
         * Called when synchronization finished and data updates applied.
         */
        void onSynchronizationSuccess(List<CallDetailRecord> dirtyCallRecords);

        /**
         * Called on synchronization failure.
         * @param exception error information.
         */
        void onSynchronizationFailure(Exception exception);
    }

    /**
     * Object used for broadcasting events across UI
     */
    private final Set<HistoryListener> listeners = new HashSet<HistoryListener>();



    /**
     * Returns the shared instance, creating it on first use.
     */
    public static HistoryDataSource getInstance(Context context){
        // Only the first caller's context is kept; later contexts are ignored.
        if(instance == null){
            instance = new HistoryDataSource(context);
        }
        return instance;
    }

    /**
     * Constructor, creates SqlLiteDatabase instance.
     */
    private HistoryDataSource(Context context) {
        // Opening the writable database here can run DbHelper.onCreate or onUpgrade during
        // construction.
        database = DbHelper.getInstance(context).getWritableDatabase();
        this.context = context;

    }

    /*
    * Called on service starts. Starts separate thread to perform synchronization attempts.
    * @param observerService service instance
    */
    public void init(ObserverService observerService){
        this.observerService = observerService;
        // Each init call starts a new worker, and the field then references only the newest one.
        syncThread = new SynchronizationThread();
        syncThread.setName("HistorySynchronizationWorker");
        syncThread.start();

    }

    /**
     * Called on service stop. Interrupts synchronization thread.
     */
    public void destroy(ObserverService observerService){
        // init must have run first, since syncThread is otherwise null. The interrupt breaks the
        // worker out of its wait and its outer catch ends the loop.
        syncThread.interrupt();
    }

    /**
     * Returns all call records. Note the last call records are sorted by descending id.
     */
    public List<CallDetailRecord> getAllHistoryEntries() {
        // COLUMNS begins with _id, so getLong(0) is the record id; each row triggers a second
        // query for its attachments.
        Cursor cursor = database.query(TABLE_NAME, COLUMNS, null, null, null, null, COLUMN_ID + " DESC");
        List<CallDetailRecord> items = new ArrayList<CallDetailRecord>(cursor.getCount());
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(getEntryFromCursor(cursor, getEntryAttachmentsById(cursor.getLong(0))));
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    /**
     * Returns last record or null if history is empty.
     * @return last history call detail record
     */
    protected CallDetailRecord getLastHistoryEntry() {
        CallDetailRecord record = null;
        // The limit "1" with descending id returns only the highest id.
        Cursor cursor = database.query(TABLE_NAME, COLUMNS, null, null, null, null, COLUMN_ID + " DESC", "1");
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            record = getEntryFromCursor(cursor, getEntryAttachmentsById(cursor.getLong(0)));
        }
        cursor.close();
        return record;
    }

    /**
     * Retrieves history entry attachments.
     */
    protected List<CallDetailRecordAttachment> getEntryAttachmentsById(long id) {
        // The id is a long, so concatenating it yields a numeric literal in the where clause;
        // attachments come back ordered by filename.
        Cursor cursor = database.query(TABLE_ATTACHMENTS_NAME, COLUMNS_ATTACHMENTS, COLUMN_ATTACHMENT_RECORD_ID + " = " + id, null, null, null, COLUMN_ATTACHMENT_FILENAME + " ASC");
        List<CallDetailRecordAttachment> items = new ArrayList<CallDetailRecordAttachment>(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CallDetailRecordAttachment item = getEntryAttachmentFromCursor(cursor);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    /**
     * Requests call history from remote server. Sorted by descending id order.
     * @param host pbx hostname
     * @param authorizationUsername username (belribex extension)
     * @param authorizationPassword password (belribex password)
     * @param extension extension
     * @param page get page
     * @param limit max record size
     */
    public List<CallDetailRecord> getHistoryFromServer(String host, String authorizationUsername, String authorizationPassword, String extension, int page, int limit) throws JSONException, ParseException, IOException, ServerErrorException, CredentialsInvalidException, URISyntaxException, HostUnreachableException, Exception {
        // The four %s slots take host, page, limit and extension in that order, for example page 2
        // and limit 50 give .../get_history/2/50/?...&user_phone=<extension>.
        String link = String.format(HISTORY_URI, host, page, limit, extension);
        URI uri = new URI(link);
        HttpClient client = buildClient("443");
        // buildClient, getResponse and httpResponseToString are inherited from PbxHelper.
        String contents = httpResponseToString(getResponse(client, uri, host, authorizationUsername, authorizationPassword));

        Log.v(TAG, contents);

        JSONObject json = new JSONObject(contents);
        // A missing "records" key, or a record that is not itself an array, throws JSONException
        // and aborts the whole parse.
        JSONArray jsonRecords = json.getJSONArray("records");
        // Parses in the device's default time zone; a value not in this pattern throws
        // ParseException and aborts the whole list.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<CallDetailRecord> records = new ArrayList<CallDetailRecord>(jsonRecords.length());
        for (int i = 0; i < jsonRecords.length(); i++) {
            JSONArray jsonRecord = jsonRecords.getJSONArray(i);

            // Fields are positional: 0 id, 6/7/8 start/answer/end, 11 fax data, 12 disposition
            // text, 13 user data, 18/19 from/to name, and 21/20 from/to number, in that reversed
            // order.
            long id = jsonRecord.getLong(0);
            String fromName = jsonRecord.getString(18);
            String fromNumber = jsonRecord.getString(21);
            String toName = jsonRecord.getString(19);
            String toNumber = jsonRecord.getString(20);

            Date startDate = sdf.parse(jsonRecord.getString(6));

            String answerDateString = jsonRecord.getString(7);
            Date answerDate;
            // An empty answer time becomes Date(0), which is later stored as 0.
            if(answerDateString.equals("")){
                answerDate = new Date(0);
            }
            else{
                answerDate = sdf.parse(answerDateString);
            }

            String endDateString = jsonRecord.getString(8);
            Date endDate;
            if(endDateString.equals("")){
                endDate = new Date(0);
            }
            else{
                endDate = sdf.parse(endDateString);
            }

            // Direction depends only on the caller number equalling the extension: with extension
            // "200", from "200" gives OUTGOING with the callee as destination, while any other
            // caller gives INCOMING with the caller as destination.
            boolean outbound =  fromNumber.equals(extension);
            String answer = jsonRecord.getString(12);
            String attachmentFaxData = jsonRecord.getString(11);
            String attachmentUserData = jsonRecord.getString(13);

            CallDetailRecord.Type type;
            String destinationName;
            String destinationNumber;
            if(outbound){
                type = CallDetailRecord.Type.OUTGOING;
                destinationName = toName;
                destinationNumber = toNumber;
            }
            else{
                type = CallDetailRecord.Type.INCOMING;
                destinationName = fromName;
                destinationNumber = fromNumber;
            }

            CallDetailRecord.Disposition disposition;
            // Exact, case-sensitive match; every other value maps to NOT_ANSWERED.
            if(answer.equals("ANSWERED")){
                disposition = CallDetailRecord.Disposition.ANSWERED;
            }
            else{
                disposition = CallDetailRecord.Disposition.NOT_ANSWERED;
            }

            // Attachments
            LinkedList<CallDetailRecordAttachment> attachments = new LinkedList<CallDetailRecordAttachment>();
            // getAttachmentsFromFaxdata returns an empty list, so fax data adds no attachments.
            if(attachmentFaxData.length() > 0){
                attachments.addAll(getAttachmentsFromFaxdata(attachmentFaxData));
            }
            if(attachmentUserData.length() > 0){
                attachments.addAll(getAttachmentsFromUserData(attachmentUserData, extension));
            }

            records.add(new CallDetailRecord(id, destinationNumber, destinationName, startDate, answerDate, endDate, type, disposition, attachments));
        }

        return records;
    }

    /**
     * Assembles in-entry fax data.
     * @param data faxdata string
     * @return list of CallDetailRecordAttachment
     */
    protected List<CallDetailRecordAttachment> getAttachmentsFromFaxdata(String data){
        // Logs the data and returns a new empty list for any input.
        Log.d(TAG, "getAttachmentsFromFaxdata: " + data);
        return new LinkedList<CallDetailRecordAttachment>();
    }

    /**
     * Assembles in-entry user attachment data.
     */
    protected List<CallDetailRecordAttachment> getAttachmentsFromUserData(String data, String extension){
        Log.d(TAG, "getAttachmentsFromUserData: " + data);
        List<CallDetailRecordAttachment> records = new ArrayList<CallDetailRecordAttachment>();
        // The prefix check is case-sensitive; data with any other prefix yields an empty list.
        if(data.startsWith("VM:")){
            records = getVoiceMailsFromUserData(data, extension);
        }
        else if(data.startsWith("R:")){
            records = getRecordingsFromUserData(data, extension);
        }
        else{
            // ignore
        }

        return records;
    }

    /**
     * VoiceMail -> CallDetailRecordAttachment
     */
    protected List<CallDetailRecordAttachment> getVoiceMailsFromUserData(String data, String extension){
        // Drops the three-character "VM:" prefix and keeps the rest whole as the attachment name.
        // For example, "VM:/200/msg" gives "/200/msg" with group 1 "200", so extension "200" gets
        // one voicemail attachment and any other extension gets none.
        String contents = data.substring(3, data.length());
        Pattern voicemailPattern = Pattern.compile("^\\/(\\d+)\\/.*$");
        Matcher m = voicemailPattern.matcher(contents);
        List<CallDetailRecordAttachment> records = new ArrayList<CallDetailRecordAttachment>();
        if(m.matches()){
            String from = m.group(1);
            if(from.equals(extension)){
                records.add(CallDetailRecordAttachment.createVoiceMailAttachment(contents));
            }
        }

        return records;
    }

    /**
     * AudioRecord -> CallDetailRecordAttachment
     */
    protected List<CallDetailRecordAttachment> getRecordingsFromUserData(String data, String extension){
        // Drops the "R:" prefix and also the last character before splitting on ';', so "R:a;b;"
        // becomes "a;b" and then the items a and b. Data that is exactly "R:" makes substring(2,
        // 1) throw StringIndexOutOfBoundsException.
        String contents = data.substring(2, data.length() - 1);
        String[] recordings = contents.split(";");
        // Expects three dot-separated numbers, a dash, three more dot-separated numbers, then
        // from, to and a numeric token separated by dashes, and finally a "|digits" suffix that is
        // dropped. Items that do not match are skipped.
        Pattern recordPattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)-(\\d+)\\.(\\d+)\\.(\\d+)-([^-]+)-([^-]+)-(\\d+)\\|\\d+$");
        List<CallDetailRecordAttachment> records = new ArrayList<CallDetailRecordAttachment>(recordings.length);
        for(String recording : recordings){
            Matcher m = recordPattern.matcher(recording);
            if(m.matches()){

                // Rebuild the audio record filename from its parts

                String year = m.group(1);
                String month = m.group(2);
                String day = m.group(3);
                String hour = m.group(4);
                String minute = m.group(5);
                String seconds = m.group(6);
                String from = m.group(7);
                String to = m.group(8);
                String token = m.group(9);

                // Digits are kept as written, without padding, so "1.2.3-4.5.6-200-300-77|9"
                // becomes "1.2.3-4.5.6-200-300-77-0.wav".
                String filename = (new StringBuilder(year)).append(".").append(month).append(".").append(day)
                        .append("-").append(hour).append(".").append(minute).append(".").append(seconds)
                        .append("-").append(from).append("-").append(to).append("-").append(token)
                        .append("-").append("0.wav").toString();

                // Recordings whose caller is not the extension are parsed but discarded.
                if(from.equals(extension)){ // only outgoing records
                    records.add(CallDetailRecordAttachment.createAudioRecordAttachment(filename));
                }
            }
        }

        return records;
    }

    /**
     * Transforms Cursor to Call Detail record.
     */
    protected CallDetailRecord getEntryFromCursor(Cursor cursor, List<CallDetailRecordAttachment> attachments) {
        // Indexes follow the COLUMNS order; dates are passed as long milliseconds and type and
        // disposition as the int codes written by insertCallRecords.
        return new CallDetailRecord(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getLong(3),
                cursor.getLong(4),
                cursor.getLong(5),
                cursor.getInt(6),
                cursor.getInt(7),
                attachments
        );
    }

    /**
     * Transforms Cursor to Attachment item.
     */
    protected CallDetailRecordAttachment getEntryAttachmentFromCursor(Cursor cursor) {
        // Index 0 is the type and index 1 the filename, following COLUMNS_ATTACHMENTS;
        // Type.fromInt reads back the code that Type.asInt stored.
        return new CallDetailRecordAttachment(
                CallDetailRecordAttachment.Type.fromInt(cursor.getInt(0)),
                cursor.getString(1)
        );
    }


    /**
     * @return if currently synchronization is in progress.
     */
    public boolean isSynchronizationInProgress() {
        // The field is volatile, so any thread sees the worker's latest write.
        return synchronizing;
    }

    /**
     * Wakes the synchronization thread so it runs a synchronization attempt.
     */
    public void synchronizeAsync() {
        // Throws while the worker has flagged a run in progress.
        if (synchronizing) {
            throw new IllegalStateException("Synchronization already in progress.");
        }

        Log.d(TAG, "synchronizeAsync");

        // notify wakes the worker only while it is waiting on syncLock; if init never ran, nothing
        // is waiting and the call has no effect.
        synchronized (syncLock) {
            syncLock.notify();
        }

        Log.d(TAG, "synchronizeAsync end");
    }

    /**
     * Synchronization with the server is currently disabled; this only logs the call.
     */
    private void synchronize() {
        // Returns without touching the database or the network.
        Log.d(TAG, "synchronize - disabled");
    }

    /**
     * Stores call records together with their attachments.
     * @param records persisting call records
     */
    protected void insertCallRecords(List<CallDetailRecord> records) {
        // A single ContentValues is reused, and each key is overwritten on every pass, so no
        // values carry over. A record whose id already exists is not inserted (insert returns -1),
        // but its attachments are still attempted.
        ContentValues values = new ContentValues();
        for (CallDetailRecord record : records) {
            values.put(COLUMN_ID, record.getId());
            values.put(COLUMN_DESTINATION_NUMBER, record.getDestinationNumber());
            values.put(COLUMN_DESTINATION_NAME, record.getDestinationName());
            // Date(0) values from the parser are stored as 0.
            values.put(COLUMN_START_DATE, record.getStartDate().getTime());
            values.put(COLUMN_ANSWER_DATE, record.getAnswerDate().getTime());
            values.put(COLUMN_END_DATE, record.getEndDate().getTime());
            values.put(COLUMN_TYPE, CallDetailRecord.Type.asInt(record.getType()));
            values.put(COLUMN_DISPOSITION, CallDetailRecord.Disposition.asInt(record.getDisposition()));
            database.insert(TABLE_NAME, null, values);

            insertCallRecordAttachment(record, record.getAttachments());
        }
    }

    /**
     * Stores the attachments of a call record.
     * @param record record
     * @param attachments attachments
     */
    protected void insertCallRecordAttachment(CallDetailRecord record, List<CallDetailRecordAttachment> attachments) {
        // All three keys are overwritten on each pass, so reusing the ContentValues is harmless.
        ContentValues values = new ContentValues();
        for (CallDetailRecordAttachment item : attachments) {
            values.put(COLUMN_ATTACHMENT_RECORD_ID, record.getId());
            values.put(COLUMN_ATTACHMENT_FILENAME, item.getFilename());
            values.put(COLUMN_ATTACHMENT_TYPE, CallDetailRecordAttachment.Type.asInt(item.getType()));
            database.insert(TABLE_ATTACHMENTS_NAME, null, values);
        }
    }

    /**
     * Deletes up to 200 records following the newest 200 (sorted by descending id).
     */
    private void clearOldCallRecords() {
        // LIMIT 200, 200 means skip 200 and take 200: with 450 rows in descending id order, rows
        // 201 to 400 are deleted, leaving the newest 200 and the oldest 50.
        database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " IN (" +
                "SELECT " + COLUMN_ID + " FROM " + TABLE_NAME + " ORDER BY " + COLUMN_ID + " DESC LIMIT 200, 200)");
    }

    /**
     * Deletes all entries.
     */
    protected void clearCallRecordTable() {
        // The attachments table is emptied as well, so no attachment is left without its record.
        database.execSQL("DELETE FROM " + TABLE_NAME);
        database.execSQL("DELETE FROM " + TABLE_ATTACHMENTS_NAME);
    }

    /**
     * Adds new object to the listeners.
     * @param listener listener listen to transaction events
     * @return true if added
     */
    public boolean addListener(HistoryListener listener) {
        Log.d(TAG, "addListener");
        // Backed by a HashSet, so adding the same listener twice returns false and it is notified
        // once.
        return listeners.add(listener);
    }

    /**
     * Removes a listener.
     * @param listener a listener previously added
     * @return success.
     */
    public boolean removeListener(HistoryListener listener) {
        Log.d(TAG, "removeListener");
        return listeners.remove(listener);
    }

    /**
     * Runs on UI thread.
     * Fires listener.onSynchronizationSuccess() method for all listeners added.
     */
    protected void fireSynchronizationSuccess(final List<CallDetailRecord> records) {
        // The no-argument Handler is bound to the Looper of the thread that built this instance,
        // so getInstance must first run on a thread that has a Looper.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            // Re-posts itself so that listeners are only ever called on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fireSynchronizationSuccess(records);
                }
            });
        } else {
            Log.d(TAG, "onHistorySynchronized: " + listeners.size());
            // Listeners must not add or remove listeners inside the callback, or the HashSet
            // iteration throws ConcurrentModificationException.
            for (HistoryListener listener : listeners) {
                listener.onSynchronizationSuccess(records);
            }
        }
    }

    /**
     * Runs on UI thread.
     * Fires listener.onSynchronizationFailure() method for all listeners added.
     */
    protected void fireSynchronizationFailure(final Exception e) {
        // Uses the same re-post pattern as the success path.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fireSynchronizationFailure(e);
                }
            });
        } else {
            for (HistoryListener listener : listeners) {
                listener.onSynchronizationFailure(e);
            }
        }
    }

    /**
     * Loops forever: it attempts a run, clears the flag, then waits on syncLock until it is
     * notified, times out or is interrupted.
     */
    private class SynchronizationThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    boolean postpone = false;
                    // A run is postponed if one is already flagged or the PBX is unreachable.
                    postpone = synchronizing || !observerService.isPbxReachable();
                    if (!postpone) {
                        try {
                            synchronizing = true;
                            synchronize();
                        } catch (Exception exception) {
                            // A failure is reported to listeners, and the loop keeps going.
                            fireSynchronizationFailure(exception);
                        }
                    }

                    // Cleared after every pass, whether the run succeeded, failed or was
                    // postponed.
                    synchronizing = false;

                    synchronized (syncLock) {
                        // wait releases the lock while sleeping; a postponed run retries after 1
                        // s, otherwise the next run comes after 5 min unless synchronizeAsync
                        // wakes it earlier.
                        syncLock.wait(postpone ? 1000 : 300000); // 1s/5min
                    }
                } catch (Exception error) {
                    // The InterruptedException from destroy lands here and ends the thread; so
                    // does any other exception that escapes the loop body.
                    break;
                }
            }
        }
    }


}
