/*
 * Keeps a per-account SQLite cache of chat messages, dialogs and image media, and runs its reads
 * and writes as Runnables posted to storageQueue rather than on the caller's thread.
 * setApplicationContext must come before openDatabase, which opens or creates the file and tables
 * and then rewrites send_state 0 to 2. Writers such as putDialogsAndMessages serialize messages
 * into pooled buffers and store them under a chat key of "u" or "g" plus a user or group id.
 * Readers decode the stored blobs and hand results to ChatManager callbacks instead of returning
 * them. cleanUp closes the database and clears the open flag so openDatabase can run again.
 */
package info.emm.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import info.emm.SQLite.SQLiteCursor;
import info.emm.SQLite.SQLiteDatabase;
import info.emm.SQLite.SQLiteException;
import info.emm.SQLite.SQLitePreparedStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class MessagesStorage {

    /**
     * Worker queue that runs the database tasks; the constructor sets its priority.
     */
    public DispatchQueue storageQueue = new DispatchQueue("storageQueue");
    private File cacheFile;
    /**
     * Loaded from the "dbconfig" preferences on open, and written as true in both the preferences
     * and this field when the cache file did not exist yet.
     */
    private boolean appliedDialogFix = false;

    /**
     * Set by the open task so that repeated openDatabase calls do not reopen the file; cleanUp
     * sets it back to false after closing.
     */
    private boolean database_opened = false;

    private static volatile MessagesStorage Instance = null;

    private SQLiteDatabase database;

    /**
     * Pool of serialization buffers; each getFreeBuffer below is paired with reuseFreeBuffer once
     * the bound statement has stepped.
     */
    private BuffersStorage buffersStorage = new BuffersStorage();
    /**
     * Must be set before openDatabase's task runs, because that task reads the files directory and
     * preferences from this context without a null check.
     */
    private static volatile Context _applicationContext = null;

    /**
     * Double-checked locking: the volatile Instance makes the constructed object visible to other
     * threads, and the local copy saves a second volatile read on the common path.
     */
    public static MessagesStorage getInstance() {
        MessagesStorage localInstance = Instance;
        if (localInstance == null) {
            synchronized (MessagesStorage.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MessagesStorage();
                }
            }
        }
        return localInstance;
    }

    /**
     * Raises the worker queue's priority once, at construction.
     */
    public MessagesStorage() {
        storageQueue.setPriority(10);
    }
    public static void setApplicationContext(Context appcontext){
        _applicationContext = appcontext;
    }
public static Context getApplicationContext(){
        return _applicationContext;
    }

    /**
     * Returns at once and opens the database later on storageQueue. Until that task succeeds,
     * database stays null and the other methods return without doing anything.
     */
    public void openDatabase() {
        FileLog.d("emm", "openDatabase begin 1");
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                FileLog.d("emm", "openDatabase begin2");
                // A second openDatabase call does nothing until cleanUp clears the flag.
                if(database_opened)    {
                    return;
                }
                database_opened = true;
                FileLog.d("emm", "real open database*************");
                System.out.println("app=" + getApplicationContext().getFilesDir());
                // One cache file per account, so account 42 uses cache_42.db in the app's files
                // directory.
                String fileName = "cache_" + IMClient.getInstance().getAccount() + ".db";
                cacheFile = new File(getApplicationContext().getFilesDir(), fileName);
                FileLog.d("emm", fileName);

                boolean createTable = false;
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("dbconfig", Context.MODE_PRIVATE);
                appliedDialogFix = preferences.getBoolean("appliedDialogFix", false);
                // A missing file means this account has no cache yet, so the tables are created
                // below and the fix flag is stored as already applied.
                if (!cacheFile.exists()) {
                    createTable = true;
                    try {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("appliedDialogFix", true);
                        appliedDialogFix = true;
                        editor.commit();
                    } catch (Exception e) {
                        FileLog.e("emm", e);
                    }
                }
                try {
                    database = new SQLiteDatabase(cacheFile.getPath(), getApplicationContext());
                    // secure_delete makes SQLite overwrite deleted content. temp_store = 1 keeps
                    // temporary tables and indices in files.
                    database.executeFast("PRAGMA secure_delete = ON").stepThis().dispose();
                    database.executeFast("PRAGMA temp_store = 1").stepThis().dispose();

                    if (createTable) {
                        // messages is keyed by mid, and uid holds the prefixed chat key. dialogs
                        // has one row per chat key (did), with the time and mid of the chat's last
                        // stored message.
                        database.executeFast("CREATE TABLE messages(mid INTEGER PRIMARY KEY, uid TEXT, read_state INTEGER, send_state INTEGER, date INTEGER, data BLOB, out INTEGER)").stepThis().dispose();
                        database.executeFast("CREATE TABLE dialogs(did TEXT PRIMARY KEY, date INTEGER, last_mid INTEGER,chat_type INTEGER)").stepThis().dispose();
                        database.executeFast("CREATE TABLE media(mid INTEGER PRIMARY KEY, uid TEXT, date INTEGER, data BLOB)").stepThis().dispose();
                        database.executeFast("CREATE TABLE media_counts(uid INTEGER PRIMARY KEY, count INTEGER)").stepThis().dispose();

                    } else {
                        boolean create = false;
                        SQLiteCursor cursor = database.queryFinalized("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='params'");
                        if (cursor.next()) {
                            int number = cursor.intValue(0);
                            if (number == 0) {
                                create = true;
                            }
                        } else {
                            create = true;
                        }
                        cursor.dispose();

                    }
                } catch (Exception e) {
                    // The exception is only logged. database_opened stays true, so a later
                    // openDatabase call returns early without trying again.
                    FileLog.e("emm", e);
                }
                FileLog.d("emm", "openDatabase end***********");
                // Runs on the queue thread right after the open. It returns early if the database
                // could not be opened.
                updateMessageFailState();
            }

        });
    }


    /**
     * Because the close is posted, tasks queued before it still see the open database. Clearing
     * the flag lets openDatabase reopen, for example under a different account's file name.
     */
    public void cleanUp() {

        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (database != null) {
                    database.close();
                    database = null;
                    database_opened = false;
                }
            }
        });
    }
    /**
     * did must be the prefixed chat key ("u…" or "g…"), since the same value is matched against
     * dialogs.did and messages.uid and media.uid. If the database is not open, the task returns
     * without any ChatManager callback.
     */
    public void deleteDialogByChatId(final String did){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {

                try {

                    if(database == null){
                        return;
                    }
                    // The three deletes are not in a transaction, so a failure partway leaves the
                    // earlier deletes in place.
                    SQLitePreparedStatement state = database.executeFast("DELETE FROM dialogs WHERE did = ?");
                    state.bindString(1, String.valueOf(did));
                    state.stepThis().dispose();
                    state = database.executeFast("DELETE FROM messages WHERE uid = ?");
                    state.bindString(1, String.valueOf(did));
                    state.stepThis().dispose();
                    state = database.executeFast("DELETE FROM media where uid = ?");
                    state.bindString(1, String.valueOf(did));
                    state.stepThis().dispose();
                    ChatManager.getInstance().processDelConversation(did,true);

                } catch (Exception e) {
                    // Reports the failure to ChatManager, even though some rows may already be
                    // gone.
                    ChatManager.getInstance().processDelConversation(did,false);
                    FileLog.e("emm", e);
                }

            }
        });
    }
    /**
     * Removes only the messages. The dialog row and its last_mid stay, and no callback is made.
     */
    public void deleteMessagesByChatId(final String did){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {

                    if(database == null){
                        return;
                    }
                    SQLitePreparedStatement state = database.executeFast("DELETE FROM messages WHERE uid = ?");
                    state.bindString(1, String.valueOf(did));
                    state.stepThis().dispose();

                } catch (Exception e) {
                    FileLog.e("emm", e);
                }

            }
        });
    }
    /**
     * msgid is a long, so its concatenated decimal form needs no quoting. The result is reported
     * to ChatManager as true or false.
     */
    public void deleteMessagesByMSGId(final long msgid, final String did){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {

                    if(database == null){
                        return;
                    }
                    database.executeFast("DELETE FROM messages WHERE mid = " + msgid).stepThis().dispose();
                    ChatManager.getInstance().processDelMessage(true,msgid,did);
                } catch (Exception e) {
                    ChatManager.getInstance().processDelMessage(false,msgid,did);
                    FileLog.e("emm", e);
                }

            }
        });
    }
    /**
     * Loads every media row of one chat, highest mid first, and passes the list to ChatManager. If
     * the query throws, it is only printed and no callback is made.
     */
    public void getMediaByChatId(final String chatId){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(database == null){
                    return;
                }
                ArrayList<MQ.VYMessage> res =new ArrayList<MQ.VYMessage>();
                try {
                    // escapeSql doubles quotes, so a key such as it's becomes the literal 'it''s'.
                    String sql = String.format(Locale.US, "SELECT mid, uid, date, data FROM media WHERE uid = '%s' ORDER BY mid desc", escapeSql(chatId));
                    SQLiteCursor cursor = database.queryFinalized(sql);
                    while (cursor.next()) {
                        byte[] data = cursor.byteArrayValue(3);
                        if (data != null) {
                            SerializedData serializedData = new SerializedData(data);
                            // Each blob starts with an int32 that TLClassStore uses to choose the
                            // class to decode.
                            MQ.VYMessage msg = (MQ.VYMessage) TLClassStore.Instance().TLdeserialize(serializedData, serializedData.readInt32());
                            Log.d("emm","message="+msg);
                            msg.setMsgId(cursor.longValue(0));
                            msg.setMsgTime(cursor.doubleValue(2));
                            // The uid column stores the prefixed key, so the restored to or from
                            // value carries its "u" or "g" prefix: "u42" rather than 42.
                            if(msg.getChatType() == MQ.VYMessage.ChatType.CHATTYPE_SINGLE){
                                if(msg.getDirect() == MQ.VYMessage.Direct.SEND){
                                    msg.setTo(cursor.stringValue(1));
                                }else{
                                    msg.setFrom(cursor.stringValue(1));
                                }
                            }else{
                                msg.setTo(cursor.stringValue(1));
                            }
                            res.add(msg);
                        }
                    }
                    cursor.dispose();
                    ChatManager.getInstance().processGetMedias(res,chatId);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * firstid of 0 loads the newest page. Any other value loads the page of messages with mid
     * strictly below it, newest first, so the lowest mid of one page is the cursor for the next.
     */
    public void getMessagesByChatId(String chatId,long firstid,int limit){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                FileLog.d("emm", "getMessages");
                final ArrayList<MQ.VYMessage> res =new ArrayList<MQ.VYMessage>();
                try{
                    if(database == null){
                        return;
                    }
                    SQLiteCursor cursor;
                    // Example with limit 20 and mids 1 to 100: firstid 0 returns 100 down to 81,
                    // and passing 81 next returns 80 down to 61.
                    if(firstid == 0) {
                        String sql = String.format(Locale.US, "SELECT read_state, data, send_state, mid, date FROM messages WHERE uid = '%s' ORDER BY mid desc limit %d", escapeSql(chatId), limit);
                        cursor = database.queryFinalized(sql);
                    }
                    else{
                        String  sql = String.format(Locale.US, "SELECT read_state, data, send_state, mid, date FROM messages WHERE uid = '%s' and mid < %d ORDER BY mid desc limit %d", escapeSql(chatId),firstid, limit);
                        cursor = database.queryFinalized(sql);
                    }
                    while (cursor.next()) {
                        byte[] messageData = cursor.byteArrayValue(1);
                        if (messageData != null) {
                            SerializedData serializedData = new SerializedData(messageData);
                            MQ.VYMessage message = (MQ.VYMessage) TLClassStore.Instance().TLdeserialize(serializedData, serializedData.readInt32());
                            cursor.intValue(0);
                            // Rows whose decoded body is null are skipped. A page can therefore
                            // hold fewer than limit messages even when older rows exist.
                            if(message.getBody() == null){
                                FileLog.d("emm", "getMessagesByChatId read message from db exception");
                                continue;
                            }
                            // send_state holds the Status ordinal written by
                            // putDialogsAndMessages, and date is read back here as a long.
                            message.setStatus(MQ.VYMessage.Status.valueOf(cursor.intValue(2)));
                            message.setMsgId(cursor.longValue(3));
                            message.setMsgTime(cursor.longValue(4));
                            res.add(message);
                        }
                    }
                    cursor.dispose();
                    FileLog.d("emm", "chatid="+chatId +" res=" +res.size());
                    // The callback receives firstid unchanged, so the receiver can tell a first
                    // page (0) from a continuation.
                    ChatManager.getInstance().processGetMessages(res,firstid,chatId);
                }
                catch (Exception e){
                    // On an exception no callback is made, so the caller gets no page at all for
                    // this request.
                    res.clear();
                    FileLog.e("emm", e);
                }finally {
                    FileLog.e("emm", "getMessages end");
                }
            }
        });
    }
    /**
     * Returns a new, empty message at once. The queued task fills it in later on storageQueue, so
     * the caller sees the fields only after that task has run, and nothing here signals when that
     * is.
     */
    public MQ.VYMessage getMessagesByMid(final String msgid){
        final MQ.VYMessage message = new MQ.VYMessage();
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                FileLog.d("emm", "getMessages");
                try{
                    String sql = String.format(Locale.US, "SELECT read_state, data, send_state, mid, date FROM messages WHERE mid = '%s'", escapeSql(msgid));

                    SQLiteCursor cursor = database.queryFinalized(sql);
                    while (cursor.next()) {
                        byte[] messageData = cursor.byteArrayValue(1);
                        if (messageData != null) {
                            SerializedData serializedData = new SerializedData(messageData);
                            cursor.intValue(0);
                            // The constructor id is skipped and the fields are read into the
                            // already returned object rather than into a new one from
                            // TLClassStore, so the caller's reference is the one that gets filled.
                            serializedData.readInt32();
                            message.readParams(serializedData);
                            message.setMsgId(cursor.longValue(3));
                            message.setMsgTime(cursor.longValue(4));
                        }
                    }
                    cursor.dispose();
                }
                catch (Exception e){
                    FileLog.e("emm", e);
                }finally {
                    FileLog.e("emm", "getMessages end");
                }
            }
        });
        return message;

    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // A null value passes through unchanged. String.format then writes it as the text null
        // inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs on the queue thread when updateMessageSendState posts it. It changes only send_state
     * and leaves the blob as it is.
     */
    private void updateMessageStateInternal(long msgId,int sendStatus) {
        if(database == null){
            return;
        }
        SQLitePreparedStatement state = null;
        try {
            state = database.executeFast("UPDATE messages SET send_state = ? WHERE mid = ?");
            state.bindInteger(1, sendStatus);
            System.out.println("进来了！！！");
            state.bindLong(2, msgId);
            state.step();
        } catch (Exception e) {
            FileLog.e("emm", e);
        } finally {
            if (state != null) {
                state.dispose();
            }
        }
    }
    /**
     * Posts nothing itself, so it runs on whatever thread calls it; the call shown is from
     * openDatabase's task on storageQueue.
     */
    public void updateMessageFailState() {
        if(database == null){
            return;
        }
        SQLitePreparedStatement state = null;
        try {
            if(database == null){
                return;
            }
            // Every message still at send_state 0 when the database opens is set to 2.
            state = database.executeFast("UPDATE messages SET send_state = 2 WHERE send_state = 0" );
            state.step();
        } catch (Exception e) {
            FileLog.e("emm", e);
        } finally {
            if (state != null) {
                state.dispose();
            }
        }
    }
    /**
     * The update runs later on storageQueue, after the null check there, and sets the read state
     * of every message in the chat.
     */
    public void updateMessageReadState(final String chatid, final int readStatus){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(database == null){
                    return;
                }
                SQLitePreparedStatement state = null;
                try {
                    state = database.executeFast("UPDATE messages SET read_state = ? WHERE uid = ?");
                    state.bindInteger(1, readStatus);
                    // chatid is the prefixed key stored in messages.uid.
                    state.bindString(2, chatid);
                    state.step();
                } catch (Exception e) {
                    FileLog.e("emm", e);
                } finally {
                    if (state != null) {
                        state.dispose();
                    }
                }
            }
        });
    }
    /**
     * Replaces only the data blob of one message with a fresh serialization of message; the read
     * and send state columns stay as they were. The mid is bound as a double, and SQLite compares
     * it numerically, so 7.0 matches mid 7.
     */
    public void updateMessageListenByMid(final double mid,final MQ.VYMessage message ){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(database == null){
                    return;
                }
                SQLitePreparedStatement state = null;
                try {
                    state = database.executeFast("UPDATE messages SET " +
                            "data = ? WHERE mid = ?");
                    ByteBufferDesc data = buffersStorage.getFreeBuffer(message.getObjectSize());
                    message.serializeToStream(data);
                    state.bindByteBuffer(1, data.buffer);
                    state.bindDouble(2, mid);
                    state.step();
                    buffersStorage.reuseFreeBuffer(data);
                } catch (Exception e) {
                    FileLog.e("emm", e);
                } finally {
                    if (state != null) {
                        state.dispose();
                    }
                }
            }
        });
    }


    /**
     * Always returns null, because the update only runs later on storageQueue.
     */
    public Integer updateMessageSendState(final long msgId, final int sendStatus) {
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                updateMessageStateInternal(msgId,sendStatus);
            }
        });
        return  null;
    }
    /**
     * Counts messages whose read_state is 0 and whose out column (the stored Direct ordinal) is 0.
     * A count(*) query yields one row, so the callback runs once the query succeeds, and it
     * receives the count without the chat key.
     */
    public void getUnreadCount(final String chatid){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {

                try{
                    if(database == null){
                        return;
                    }
                    String sql = String.format(Locale.US, "SELECT count(*) FROM messages where " +
                                                "read_state = 0 and out = 0 and uid = '%s' ",escapeSql(chatid));
                    SQLiteCursor cursor = database.queryFinalized(sql);
                    if(cursor.next()){
                        int count = cursor.intValue(0);
                        ChatManager.getInstance().processGetUnReadCount(count);
                    }
                    cursor.dispose();
                }
                catch (Exception e){
                    FileLog.e("emm", e);
                }
            }
        });
    }
    /**
     * Pages dialogs by date, newest first. Offset 20 with pagesize 20 returns the 21st to 40th
     * dialog. Each dialog then costs two more queries, one for its last message and one for its
     * unread count, all on the queue thread.
     */
    public void getDialogs(final int offset, final int pagesize){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(database == null){
                    return;
                }
                FileLog.d("emm", "getMessages");
                final ArrayList<VYConversation> res =new ArrayList<VYConversation>();
                try{
                    String sql = String.format(Locale.US, "SELECT did, date, last_mid, chat_type FROM dialogs ORDER BY date DESC limit %d offset %d", pagesize, offset);

                    SQLiteCursor cursor = database.queryFinalized(sql);
                    while (cursor.next()) {
                        VYConversation dia =new VYConversation();
                        String chatid = cursor.stringValue(0);
                        dia.setDate(cursor.longValue(1));
                        dia.setLastMid(cursor.longValue(2));
                        dia.setInnerChatID(chatid, MQ.VYMessage.ChatType.valueOf(cursor.intValue(3)));
                        res.add(dia);
                    }
                    cursor.dispose();

                    for(int i = 0;i< res.size();i++) {
                        // last_mid is numeric and concatenated directly into the query. A dialog
                        // whose last message row no longer exists is left without a message.
                        String sql2 = String.format(Locale.US, "SELECT data FROM messages where mid = "+res.get(i).getLastMid());
                        cursor = database.queryFinalized(sql2);
                        if (cursor.next()) {
                           SerializedData data = new SerializedData(cursor.byteArrayValue(0));
                          MQ.VYMessage mes =(MQ.VYMessage) TLClassStore.Instance().TLdeserialize(data,data.readInt32());
                           res.get(i).setMessage(mes);

                       }
                        cursor.dispose();
                    }
                    for(int i = 0;i< res.size();i++) {
                        String sql2 = String.format(Locale.US, "SELECT count(*) FROM messages where " +
                                "read_state = 0 and out = 0 and uid = '%s' ",escapeSql(res.get(i).getInnerChatID()));
                        cursor = database.queryFinalized(sql2);
                        if(cursor.next()){
                            int unReadCount = cursor.intValue(0);
                            res.get(i).setUnReadCount(unReadCount);
                        }
                        cursor.dispose();
                    }

                    // The full list is delivered in one callback. If any step throws, no callback
                    // is made at all.
                    ChatManager.getInstance().processAllConversations(res);
                }
                catch (Exception e){
                    res.clear();
                    FileLog.e("emm", e);
                }finally {
                    FileLog.e("emm", "getDialog end");
                }
            }
        });
    }

    /**
     * Returns an empty conversation at once and fills it later on storageQueue. The task holds
     * dia's monitor while writing, so code that locks the returned object sees either the state
     * before the task started or the completely filled state.
     */
    public VYConversation getDialogByChatId(final String chatid){
        final VYConversation dia =new VYConversation();
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(database == null){
                    return;
                }
                synchronized (dia){
                    FileLog.d("emm", "getMessages");
                    try{
                        // The LEFT JOIN brings the last message's blob back in the same query, and
                        // chatid is passed as a bound parameter instead of being quoted.
                        SQLiteCursor cursor = database.queryFinalized("SELECT d.did, d.date, d.last_mid, m.data, d.chat_type FROM dialogs d LEFT JOIN messages m ON m.mid = d.last_mid WHERE d.did = ?", chatid);
                        while (cursor.next()) {
                                String chatid1 = cursor.stringValue(0);
                                dia.setDate(cursor.longValue(1));
                                dia.setLastMid(cursor.longValue(2));
                                SerializedData data = new SerializedData(cursor.byteArrayValue(3));
                                MQ.VYMessage mes =new MQ.VYMessage();
                                data.readInt32();
                                mes.readParams(data);
                                dia.setMessage(mes);
                                dia.setInnerChatID(chatid1, MQ.VYMessage.ChatType.valueOf(cursor.intValue(4)));
                        }
                        cursor.dispose();
                        // The unread count uses the key read back from the dialog row, under the
                        // same read_state 0 and out 0 rule as getUnreadCount.
                        cursor = database.queryFinalized(String.format(Locale.US,"SELECT count(*) FROM messages where " +
                                "read_state = 0 and out = 0 and uid = '%s' ",escapeSql(dia.getInnerChatID())));
                        if(cursor.next()){
                            int unReadCount = cursor.intValue(0);
                            dia.setUnReadCount(unReadCount);
                        }
                        cursor.dispose();

                    }
                    catch (Exception e){
                        FileLog.e("emm", e);
                    }finally {
                        FileLog.e("emm", "getDialog end");
                    }
                }

            }
        });
        return dia;
    }
    public void getDialogByMid(final int mid){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(database == null){
                    return;
                }
                FileLog.d("emm", "getMessages");
                try{
                    SQLiteCursor cursor = database.queryFinalized(String.format(Locale.US, "SELECT did, date, last_mid,chat_type FROM dialogs where did = %d ORDER BY date DESC", mid));
                    VYConversation dia =new VYConversation();
                    if(cursor.next()){
                        String chatid1 = cursor.stringValue(0);
                        dia.setDate(cursor.longValue(1));
                        dia.setLastMid(cursor.longValue(2));
                        dia.setChatID(chatid1, MQ.VYMessage.ChatType.valueOf(cursor.intValue(3)));
                    }
                    cursor.dispose();

                }
                catch (Exception e){

                    FileLog.e("emm", e);
                }finally {
                    FileLog.e("emm", "getDialog end");
                }
            }
        });
    }

    /**
     * Returns at once for a null message. Otherwise one transaction on storageQueue writes the
     * message, dialog and optional media rows, so either all of them are committed or all are
     * rolled back.
     */
    public void putDialogsAndMessages( final MQ.VYMessage message) {
        // Stores the message, updates its dialog and, for images, adds a media row.
        if(message == null){
            return;
        }
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(database == null){
                    return;
                }
                try {
                    // Invalid messages are dropped with only a log line, before any transaction
                    // starts.
                    if(message.isValid() == false){
                        Log.d("emm", "error msg*******************");
                        return;
                    }
                    Log.d("emm", ""+message.getType().ordinal());
                    if(database == null) {
                        Log.d("emm", "db is null");
                        return;
                    }
                    database.beginTransaction();
                    SQLitePreparedStatement state = database.executeFast("REPLACE INTO messages VALUES(?, ?, ?, ?, ?, ?, ?)");
                    state.requery();
                    ByteBufferDesc data = buffersStorage.getFreeBuffer(message.getObjectSize());
                    message.serializeToStream(data);
                    state.bindLong(1, message.getMsgId());
                    // In a single chat the key is the other party: to when sending, from when
                    // receiving. A message sent to 42 and one received from 42 both get the key
                    // "u42". Group messages use "g" plus to.
                    if(message.getChatType() == MQ.VYMessage.ChatType.CHATTYPE_SINGLE) {
                        if (message.getDirect() == MQ.VYMessage.Direct.SEND) {
                            state.bindString(2, "u"+message.getTo());
                        }else{
                            state.bindString(2, "u"+message.getFrom());
                        }
                    }
                    else{
                        state.bindString(2, "g"+message.getTo());
                    }
                    // read_state is 1 for a read message and 0 for an unread one, as setReadState
                    // writes it and the unread counts select it.
                    state.bindInteger(3, message.isUnread() ? 0 : 1);
                    // Stores the Status ordinal. Readers turn it back with Status.valueOf.
                    state.bindInteger(4, message.getStatus().ordinal());
                    state.bindDouble(5, message.getMsgTime());
                    state.bindByteBuffer(6, data.buffer);
                    // out holds the Direct ordinal that the unread counts test with out = 0.
                    state.bindInteger(7, message.getDirect().ordinal());

                    state.step();
                    buffersStorage.reuseFreeBuffer(data);
                    state.dispose();

                    // REPLACE on the did key means the dialog's date and last_mid always come from
                    // the message stored most recently, even if that message is older.
                    SQLitePreparedStatement state2 = database.executeFast("REPLACE INTO dialogs VALUES(?, ?, ?, ?)");
                    state2.requery();
                    // Builds the same key as for messages, with the group case tested first.
                    if(message.getChatType() == MQ.VYMessage.ChatType.CHATTYPE_GROUP){
                        state2.bindString(1, "g"+message.getTo());
                    }else if(message.getDirect() == MQ.VYMessage.Direct.SEND) {
                        state2.bindString(1, "u"+message.getTo());
                    }
                    else{
                        state2.bindString(1, "u"+message.getFrom());
                    }
                    state2.bindDouble(2, message.getMsgTime());
                    state2.bindLong(3, message.getMsgId());
                    state2.bindInteger(4, message.getChatType().ordinal());
                    state2.step();
                    state2.dispose();

                    // Image messages are also written to media under the same mid and chat key,
                    // with their own serialized copy.
                    if(message.getType() == MQ.VYMessage.Type.IMAGE) {
                        SQLitePreparedStatement state3 = database.executeFast("REPLACE INTO media VALUES(?, ?, ?, ?)");
                        state3.requery();
                        state3.bindLong(1, message.getMsgId());
                        if(message.getChatType() == MQ.VYMessage.ChatType.CHATTYPE_GROUP){
                            state3.bindString(2,"g"+message.getTo());
                        }else if(message.getDirect()== MQ.VYMessage.Direct.SEND){
                            state3.bindString(2,"u"+message.getTo());
                        }
                        else{
                            state3.bindString(2,"u"+message.getFrom());
                        }
                        state3.bindDouble(3, message.getMsgTime());
                        ByteBufferDesc data2 = buffersStorage.getFreeBuffer(message.getObjectSize());
                        message.serializeToStream(data2);
                        state3.bindByteBuffer(4, data2.buffer);
                        state3.step();
                        buffersStorage.reuseFreeBuffer(data2);
                        state3.dispose();
                    }
                    database.commitTransaction();
                }catch (Exception e){
                    // Undoes any rows written in this transaction, so a failed media insert also
                    // removes the message and dialog rows.
                    database.rollbackTransaction();
                    FileLog.e("emm", e);
                    Log.d("emm", "write db error");
                }

            }
        });


    }
    public void getVersion(){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(database == null){
                    return;
                }
                FileLog.d("emm", "getVersion");
                try{
                    String sql = String.format( "SELECT versionID from EmmVersionNew");

                    SQLiteCursor cursor = database.queryFinalized(sql);
                    while (cursor.next()) {
                    }
                    cursor.dispose();
                }
                catch (Exception e){
                    FileLog.e("emm", e);
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Returns true at once, before the update has run. A failure is only logged.
     */
    public boolean setVersion(final int version){
        storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(database == null){
                    return;
                }
                try{
                    // The update has no WHERE clause, so every row of EmmVersionNew gets the new
                    // versionID.
                    String sql = String.format(Locale.US,"update EmmVersionNew set versionID=%d",version);
                    database.executeFast(sql).stepThis().dispose();
                }
                catch (Exception e){
                    FileLog.e("emm", e);
                    e.printStackTrace();
                }
            }
        });
        return true;
    }




}
