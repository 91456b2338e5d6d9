/*
 * Stores data in an SQLite database file named "carwash_db" and reads it back: favorite stations,
 * plus text messages, wishes, visitor counts and person records. Every statement in the class
 * targets the one table named by table_favorites, created with the favorites columns in onCreate.
 * Most writers are upserts: they update rows matched by a key and insert a new row only when the
 * update reports zero rows changed. The two handles dbw and dbr are opened once in the constructor
 * and shared by every method. Several methods decode big-endian binary records from a byte array
 * and store each record as a row.
 */
package su.prineno.app.stations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.fragments.favorites.StationFavorite;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Tool;

/**
 * Opens its database as soon as it is constructed, so onCreate or onUpgrade has already run before
 * any other method is called.
 */
public class SQL extends SQLiteOpenHelper
{
    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade, which drops the
     * favorites table and every row in it.
     */
    public static final int DB_VERSION = 1;
    static final String TAG = SQL.class.getSimpleName();
    public static final String GEO_DB_NAME = "geo.db";
    public static final int DB_GEO_VERSION = 1;

    /**
     * Concatenated into every SQL string and passed to every query, insert, update and delete
     * below.
     */
    static final String table_favorites = "favorites";

    /**
     * Obtained once in the constructor and kept for the helper's lifetime; used for inserts,
     * updates, deletes and the rawQuery counts.
     */
    SQLiteDatabase dbw; // для записи
    /**
     * Used for the cursor queries built with query(...).
     */
    SQLiteDatabase dbr; // для чтения

    public SQL(Context context)
    {
        super(context, "carwash_db", null, DB_VERSION);
        // The first getWritableDatabase call creates or upgrades the database file, and it throws
        // SQLiteException if the file cannot be opened for writing.
        dbw = this.getWritableDatabase();
        dbr = this.getReadableDatabase();
    }

    /**
     * Runs onCreate again on the open handle; because of IF NOT EXISTS, repeated calls do nothing
     * once the table exists.
     */
    public void create()
    {
        onCreate(dbw);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // loadFavorites reads columns by position 0 to 11, so this column order is part of its
        // contract. Inserting or reordering columns changes what it reads. Because id is INTEGER
        // PRIMARY KEY, it is the rowid, and the station id is used directly as that key. The LONG
        // type name gives those two columns NUMERIC affinity.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table_favorites +
                " (" +
                "id INTEGER PRIMARY KEY, " +
                "partner_id INTEGER, " +
                "type INTEGER, " +
                "name TEXT, " +
                "address TEXT, " +
                "phone1 TEXT, " +
                "phone2 TEXT, " +
                "phone3 TEXT, " +
                "latitude REAL, " +
                "longitude REAL, " +
                "specification LONG, " +
                "datetime LONG " +
                ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Ignores oldVersion and newVersion: any version change drops the table and all stored
        // favorites, then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + table_favorites);
        onCreate(db);
    }

    /**
     * Upsert keyed by station.id. It updates the row with that id, and when no row matched it
     * inserts a full row. On either path, datetime becomes the current time in milliseconds. A
     * null station is logged and nothing is written. SQLiteException is logged and swallowed, so
     * the caller gets no signal of failure.
     */
    public void addFavorite(ObjStation station)
    {
        if ( station == null )
        {
            Logcat.w( TAG, "addFavorite() Carwash is null" );
        }
        else
        {
            // The phone string is parsed only when the array is non-empty. At most the first three
            // parsed numbers are stored.
            ObjStation.Phone[] phones = null;
            if ( station.phones != null && station.phones.length > 0 )
                phones = ObjStation.getPhones( station.phones );
            ContentValues cv_update = new ContentValues();
            cv_update.put( "partner_id", station.partner_id );
            cv_update.put( "type", station.type );
            cv_update.put( "name", station.name );
            cv_update.put( "address", station.address );
            // Absent slots are simply not put. In the update path this leaves the old column value
            // in place: an existing row with phone2 set, updated from a station with one phone,
            // keeps its old phone2.
            if ( phones != null )
            {
                if ( phones.length > 0 && phones[0] != null )
                {
                    cv_update.put("phone1", phones[0].number);
                }
                if ( phones.length > 1 && phones[1] != null )
                {
                    cv_update.put("phone2", phones[1].number);
                }
                if ( phones.length > 2 && phones[2] != null )
                {
                    cv_update.put("phone3", phones[2].number);
                }
            }
            // перезапись
            cv_update.put( "latitude", station.latitude );
            // перезапись
            cv_update.put( "longitude", station.longitude );
            // перезапись
            cv_update.put( "specification", station.specification );
            // перезапись
            cv_update.put( "datetime", System.currentTimeMillis() );
            // The id is a number, so it is concatenated without quotes.
            String str_where_clause = "id = " + station.id;
            try
            {
                // update returns the number of rows changed; zero means no row has this id yet.
                int count = dbw.update( table_favorites, cv_update, str_where_clause, null );
                if ( count == 0 )
                {
                    // A separate set of values that also carries the id, so the inserted row gets
                    // the station id as its primary key instead of a generated rowid.
                    ContentValues cv_insert = new ContentValues();
                    cv_insert.put( "id", station.id );
                    cv_insert.put( "partner_id", station.partner_id );
                    cv_insert.put( "type", station.type );
                    cv_insert.put( "name", station.name );
                    cv_insert.put( "address", station.address );
                    if ( phones != null )
                    {
                        if ( phones.length > 0 && phones[0] != null )
                        {
                            cv_insert.put("phone1", phones[0].number);
                        }
                        if ( phones.length > 1 && phones[1] != null )
                        {
                            cv_insert.put("phone2", phones[1].number);
                        }
                        if ( phones.length > 2 && phones[2] != null )
                        {
                            cv_insert.put("phone3", phones[2].number);
                        }
                    }
                    cv_insert.put( "latitude", station.latitude );
                    cv_insert.put( "longitude", station.longitude );
                    cv_insert.put( "specification", station.specification );
                    cv_insert.put( "datetime", System.currentTimeMillis() );
                    // SQLiteDatabase.insert reports failure by returning -1 rather than throwing,
                    // and that return value is not checked here.
                    dbw.insert( table_favorites, null, cv_insert );
                }
            }
            catch ( SQLiteException e )
            {
                Logcat.e( TAG, "addFavorite() SQLiteException [ " + e.getMessage() + "]" );
            }
        }
    }

    /**
     * Returns every favorites row as a StationFavorite. The query has no ORDER BY, so the order of
     * the list is not specified. An empty table gives an empty list; null is returned only when an
     * exception was caught.
     */
    public List<StationFavorite> loadFavorites()
    {
        List<StationFavorite> list;
        try
        {
            Cursor c = dbr.query( table_favorites, null, null, null, null, null, null );
            list = new ArrayList<>( );
            while ( c.moveToNext() )
            {
                // Indexes follow the column order of the CREATE TABLE in onCreate.
                int id = c.getInt( 0 );
                int partner_id = c.getInt( 1 );
                // Narrowed to byte, so stored values outside -128..127 wrap; for example, 200
                // becomes -56.
                byte type = (byte) c.getInt( 2 );
                String name = c.getString( 3 );
                String address = c.getString( 4 );
                String phone1 = c.getString( 5 );
                String phone2 = c.getString( 6 );
                String phone3 = c.getString( 7 );
                double latitude = c.getDouble( 8 );
                double longitude = c.getDouble( 9 );
                long spec = c.getLong( 10 );
                long datetime = c.getLong( 11 );
                StationFavorite station = new StationFavorite( id, partner_id, type, latitude, longitude, spec, (byte) 0, datetime, name, address, phone1, phone2, phone3 );
                list.add( station );
            }
            c.close();
        }
        catch ( SQLiteException e )
        {
            Logcat.e( TAG, "loadFavorites() SQLiteException [ " + e.getMessage() + "]" );
            // null, rather than an empty list, lets callers tell a read failure from having no
            // favorites.
            list = null;
        }
        catch ( RuntimeException e )
        {
            Logcat.e( TAG, "loadFavorites() RuntimeException [ " + e.getMessage() + "]" );
            list = null;
        }
        return list;
    }

    /**
     * True when a row with this id exists. Errors are logged and give false, so a failure reads
     * the same as "not a favorite".
     */
    public boolean isAddedFavorites(int station_id)
    {
        boolean res;
        try
        {
            Cursor c = dbr.query( table_favorites, null, "id == " + Integer.toString( station_id ), null, null, null, null );
            // moveToFirst is true exactly when the cursor has at least one row.
            res = c.moveToFirst();
            c.close();
        }
        catch ( SQLiteException e )
        {
            Logcat.e( TAG, "loadFavorites() SQLiteException [ " + e.getMessage() + "]" );
            res = false;
        }
        catch ( RuntimeException e )
        {
            Logcat.e( TAG, "loadFavorites() RuntimeException [ " + e.getMessage() + "]" );
            res = false;
        }
        return res;
    }

    /**
     * The id is written as a quoted literal. SQLite applies numeric affinity when comparing it
     * with the integer id column, so '5' matches id 5. There is no catch, so SQLiteException
     * reaches the caller.
     */
    public void deleteFavorites(int station_id)
    {
        StringBuilder sb = new StringBuilder( );
        sb.append("id = '").append( station_id ).append( "';" );
        dbw.delete( table_favorites, sb.toString(), null );
    }

    /**
     * Selects recipient_id and msg for rows with this sender_id and status '0', and packs each
     * non-empty message into one byte array. Each record is an 8-byte big-endian header, holding
     * the total record length and the recipient id, followed by the message bytes. Returns null
     * when no record was written or when an exception was caught.
     */
    public byte[] loadOfflineMsg(int client_id)
    {
        byte[] res;
        try
        {
            final String[] projection =
                    {
                            "recipient_id",
                            "msg"
                    };

            String selection = "sender_id = " + client_id + " AND status = '0'";

            Cursor cursor = dbr.query( table_favorites, projection, selection, null, null, null, null );
            ByteArrayOutputStream out = new ByteArrayOutputStream( );

            // A single 8-byte buffer serves every record; its position is reset before each header
            // so the two putInt calls overwrite the previous header.
            ByteBuffer bb = ByteBuffer.allocate( 8 ).order( ByteOrder.BIG_ENDIAN );

            int count = 0;
            while ( cursor.moveToNext() )
            {
                int recipient_id = cursor.getInt( 0 );
                byte[] msg = Tool.strToByte( cursor.getString( 1 ) );

                // Rows whose message converts to null or to no bytes are skipped and are not
                // counted.
                if ( msg != null && msg.length > 0 )
                {
                    // заголовок: общий размер записи и получатель
                    bb.position( 0 );
                    // The length counts the header itself. A 5-byte message gives 13, so the
                    // record is 00 00 00 0D, then the four recipient bytes, then the 5 message
                    // bytes.
                    bb.putInt( 8 + msg.length );
                    bb.putInt( recipient_id );

                    count++;

                    // array() returns the buffer's backing array, not a copy. It is written out at
                    // once, and ByteArrayOutputStream copies the bytes before the next header
                    // overwrites them.
                    byte[] msg_info = bb.array();

                    try
                    {
                        out.write( msg_info );
                        out.write( msg );
                    }
                    catch ( IOException e )
                    {
                        Logcat.e( TAG, "IOException: " + e.getMessage() );
                        res = null;
                        return res;
                    }
                }
            }
            // When no record was written, the result is null rather than an empty array.
            res = (count > 0) ? out.toByteArray() : null;
        }
        catch ( SQLiteException e )
        {
            Logcat.e( TAG, "SQLiteException [ " + e.getMessage() + "]" );
            res = null;
        }
        catch ( RuntimeException e )
        {
            Logcat.e( TAG, "RuntimeException [ " + e.getMessage() + "]" );
            res = null;
        }
        return res;
    }

    /**
     * Inserts one message row and returns its new row id. It returns -1 when msg is null, when
     * SQLiteException is caught, or when insert itself reports failure.
     */
    public long saveTextMessage(long db_id, int sender_id, int recipient_id, String msg, long time, short type, byte status)
    {
        long result = -1;
        if ( msg == null )
        {
            Logcat.e( TAG, "saveTextMessage() TextMessage is null" );
        }
        else
        {
            try
            {
                ContentValues values = new ContentValues();

                values.put( "db_id", db_id );
                values.put( "sender_id", sender_id );
                values.put( "recipient_id", recipient_id );
                values.put( "msg", msg );
                values.put( "type", type );
                values.put( "status", status );
                values.put( "creation_date", time );

                // insert returns the new rowid, or -1 on failure.
                result = dbw.insert( table_favorites, null, values );
            }
            catch ( SQLiteException e )
            {
                Logcat.e( TAG, "SQLiteException [ " + e.getMessage() + "]" );
            }
        }
        return result;
    }

    /**
     * Deletes by local row id. There is no catch, so SQLiteException propagates to the caller.
     */
    public void deleteTextMessage(int text_message_id)
    {
        dbw.delete( table_favorites, "id = " + text_message_id, null );
    }

    /**
     * Overwrites db_id, status and creation_date of the row with this local id. A missing row is
     * not created, and the number of rows changed is not returned.
     */
    public void updateTextMessage(
            long text_message_id,
            long db_id,
            int status,
            long creation_date
            )
    {
        ContentValues values = new ContentValues();
        values.put( "db_id", db_id );
        values.put( "status", status );
        values.put( "creation_date", creation_date );

        String str_where_clause = "id = " + text_message_id;

        try
        {
            dbw.update( table_favorites, values, str_where_clause, null );
        }
        catch ( SQLiteException e )
        {
            Logcat.e( TAG, "SQLiteException [ " + e.getMessage() + "]" );
        }
    }

    /**
     * Matches on db_id rather than id, so every row sharing that db_id gets the new status.
     */
    public void setMsgStatus(long text_message_db_id, byte text_message_status)
    {
        ContentValues values = new ContentValues();
        values.put( "status", text_message_status );

        String str_where_clause = "db_id = " + text_message_db_id;

        try
        {
            dbw.update( table_favorites, values, str_where_clause, null );
        }
        catch ( SQLiteException e )
        {
            Logcat.e( TAG, "SQLiteException [" + e.getMessage() + "]" );
        }
    }

    /**
     * Counts rows addressed to client_id whose status is below 3. It returns 0 both when none
     * match and when SQLiteException is caught.
     */
    public int getViewed(int client_id)
    {
        int res = 0;

        String str_count =
                "SELECT count(*) FROM " + table_favorites +
                        " WHERE " +
                        " recipient_id = '" + client_id + "'" +
                        " AND " +
                        "status < '3'" +
                        ";";

        try
        {
            Cursor cursor = dbw.rawQuery( str_count, null );
            // The return value is not needed: count(*) without GROUP BY always yields exactly one
            // row.
            cursor.moveToFirst();

            res = cursor.getInt( 0 );
        }
        catch ( SQLiteException e )
        {
            Logcat.e( TAG, "SQLiteException [ " + e.getMessage() + "]" );
        }
        return res;
    }

    /**
     * Parses a byte array of concatenated big-endian records and upserts one row per record, keyed
     * by the pair (client_id, agree_client_id). Each record is: int total_size (the size of the
     * whole record), int client_id, int agree_client_id, long creation_date, byte status, then
     * total_size - 21 bytes of text. Returns how many records took the insert path; updated
     * records are not counted.
     */
    public int saveWishes(byte[] data)
    {
        int new_count = 0;
        if (data != null && data.length >= 1)
        {
            ContentValues values = new ContentValues();
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

            StringBuilder sb = new StringBuilder(  );
            {
                int pos = 0;
                while (pos < data.length)
                {
                    // 21 is the fixed header: 4 + 4 + 4 + 8 + 1 bytes. Parsing stops at the first
                    // truncated record, and records already written stay saved.
                    if (data.length - pos < 21)
                    {
                        Logcat.e(TAG, "saveWishes(...) record header exceeds data");
                        break;
                    }

                    bb.position(pos);
                    int total_size = bb.getInt();

                    // A size below 21 would not cover the header and could stop pos from
                    // advancing; for example, 0 would loop forever. A size beyond the remaining
                    // bytes would read past the array.
                    if (total_size < 21 || total_size > data.length - pos)
                    {
                        Logcat.e(TAG, "saveWishes(...) invalid record size " + total_size);
                        break;
                    }

                    bb.position(pos + 4); // client_id
                    int client_id = bb.getInt();

                    bb.position(pos + 8); // agree_client_id
                    int agree_client_id = bb.getInt();

                    bb.position(pos + 12); // creation_date i64
                    long time = bb.getLong();

                    bb.position(pos + 20); // status u8
                    byte status = bb.get();

                    // For example, total_size 26 gives 5 text bytes at pos+21..pos+25, and the
                    // next record starts at pos+26.
                    int str_data_size = total_size - 21;
                    String wish = null;
                    if (str_data_size > 0)
                    {
                        byte[] str_data = new byte[str_data_size];
                        bb.position(pos + 21);
                        bb.get(str_data, 0, str_data_size);

                        wish = Tool.byteToString(str_data);
                    }

                    sb.setLength(0);
                    // The pair condition is rebuilt for each record in the same StringBuilder
                    // after setLength(0).
                    sb.append("client_id = '").append(client_id).append("'").append(" AND ").append("agree_client_id = '").append(agree_client_id).append("'").append(";");

                    // The same ContentValues is reused across records. It is cleared on each
                    // pass, so no value, such as the ids an insert put, carries over.
                    values.clear();
                    values.put("wish", wish);
                    values.put("status", status);
                    values.put("creation_date", time);

                    int count = dbw.update(table_favorites, values, sb.toString(), null);
                    if (count == 0)
                    {
                        // The key columns are added only for the insert, so the update above never
                        // rewrites the pair it matched on.
                        values.put("client_id", client_id);
                        values.put("agree_client_id", agree_client_id);
                        values.put("wish", wish);
                        values.put("status", status);
                        values.put("creation_date", time);
                        dbw.insert(table_favorites, null, values);
                        new_count++;
                    }
                    // Advances by the declared size; together with the bounds check above, this
                    // keeps pos within the array.
                    pos += total_size;
                }
            }
        }
        else
            Logcat.e(TAG, "saveAgree(...) byte data is null or < 1");
        return new_count;
    }

    /**
     * Upserts a single record keyed by (client_id, agree_client_id). It has no size prefix: a
     * 17-byte big-endian header (int client_id, int agree_client_id, long creation_date, byte
     * status) is followed by text running to the end of the array. Arrays shorter than 17 bytes
     * make the buffer reads throw BufferUnderflowException, which is not caught here.
     */
    public void saveAgreeOk(byte[] data)
    {
        if (data != null && data.length >= 1)
        {
            ContentValues values = new ContentValues();
            int total_size = data.length;
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

            bb.position(0); // client_id
            int client_id = bb.getInt();

            bb.position(4); // agree_client_id
            int agree_client_id = bb.getInt();

            bb.position(8); // creation_date i64
            long time = bb.getLong();

            bb.position(16); // status u8
            byte status = bb.get();

            // The text fills whatever follows the header; a 20-byte array gives 3 text bytes
            // starting at offset 17.
            int str_data_size = total_size - 17;
            String wish = null;
            if (str_data_size > 0)
            {
                byte[] str_data = new byte[str_data_size];
                bb.position(17);
                bb.get(str_data, 0, str_data_size);

                wish = Tool.byteToString(str_data);
            }

            StringBuilder sb = new StringBuilder( );
            sb.append("client_id = '").append(client_id).append("'").append(" AND ").append("agree_client_id = '").append( agree_client_id ).append("'").append( ";" );

            values.put("wish", wish);
            values.put("status", status);
            values.put("creation_date", time);

            int count = dbw.update(table_favorites, values, sb.toString(), null);
            if (count == 0)
            {
                values.put("client_id", client_id);
                values.put("agree_client_id", agree_client_id);
                values.put("wish", wish);
                values.put("status", status);
                values.put("creation_date", time);
                dbw.insert(table_favorites, null, values);
            }
        }
        else
            Logcat.e(TAG, "saveAgree(...) byte data is null or < 1");
    }

    /**
     * Counts this client's rows with status '0'. There is no catch, so exceptions reach the
     * caller.
     */
    public int getAgreeCount(int client_id)
    {
        String str_count = "SELECT count(*) FROM " + table_favorites + " WHERE " + "status = '0'" + " AND " + "client_id = '" + client_id + "'" + ";";
        Cursor cursor = dbw.rawQuery( str_count, null );
        cursor.moveToFirst();
        return cursor.getInt(0);
    }

    /**
     * Removes the row, or rows, for this exact pair.
     */
    public void deleteWish(int client_id, int agree_client_id)
    {
        StringBuilder sb = new StringBuilder( );
        sb.append("client_id = '").append(client_id).append("'").append(" AND ").append("agree_client_id = '").append( agree_client_id ).append("'").append( ";" );
        dbw.delete(table_favorites, sb.toString(), null);
    }

    /**
     * Deletes every row with status 0 or 2, for all clients.
     */
    public void clearWish()
    {
        StringBuilder sb = new StringBuilder( );
        sb.append( "status = '0'" ).append(" OR ").append("status = '2'" ).append( ";" );
        dbw.delete(table_favorites, sb.toString(), null);
    }

    /**
     * Update only: when no row has this pair, nothing is created.
     */
    public void setWishStatus(int client_id, int agree_client_id, byte status, long datetime)
    {
        ContentValues values = new ContentValues();
        StringBuilder sb = new StringBuilder( );
        sb.append("client_id = '").append(client_id).append("'").append(" AND ").append("agree_client_id = '").append( agree_client_id ).append("'").append( ";" );

        values.put( "status", status );
        values.put( "creation_date", datetime );

        dbw.update(table_favorites, values, sb.toString(), null);
    }

    /**
     * Reads fixed 16-byte big-endian records: int id, int view, long time. A view of -1 adds one
     * to both total_view and new_view. Any other value sets total_view to view and new_view to
     * view minus the old total: a stored total of 10 and an incoming 13 give new_view 3 and total
     * 13. The array length must be a multiple of 16; a shorter trailing fragment makes the reads
     * throw BufferUnderflowException, which is not caught.
     */
    public void saveVisitors(byte[] data)
    {
        if (data != null && data.length > 0)
        {
            ContentValues values = new ContentValues();
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

            int pos = 0;
            while (pos < data.length)
            {
                bb.position(pos);
                int id = bb.getInt();

                bb.position(pos + 4);
                int view = bb.getInt();

                bb.position(pos + 8);
                long time = bb.getLong();

                // Checks whether a row with this id exists, to choose between update and insert.
                String str_count = "SELECT count(*) FROM " + table_favorites + " WHERE " + " id = '" + id + "'" + ";";

                Cursor cursor = dbw.rawQuery( str_count, null );
                cursor.moveToFirst();
                int count = cursor.getInt(0);

                if (view == -1)
                {
                    if (count > 0)
                    {
                        StringBuilder sb = new StringBuilder(  );
                        sb.setLength(0);

                        sb.append("UPDATE ").append(table_favorites).append(" SET ").append("total_view = total_view + 1, new_view = new_view + 1, ").append("change_date = '").append(time).append("'").append(" WHERE ").append("id = ").append(id);

                        dbw.execSQL(sb.toString());
                    }
                    else
                    {
                        values.put("id", id);
                        values.put("total_view", 1);
                        values.put("new_view", 1);
                        values.put("change_date", time);
                        dbw.insert(table_favorites, null, values);
                    }
                }
                else
                {
                    if (count > 0)
                    {
                        StringBuilder sb = new StringBuilder(  );
                        sb.setLength(0);

                        // In an SQLite UPDATE, total_view on the right-hand side is the value
                        // before this statement, so the difference uses the previous total.
                        sb.append("UPDATE ").append(table_favorites)
                                .append(" SET ")
                                .append("total_view = '")
                                .append(view)
                                .append("', new_view = '")
                                .append(view)
                                .append("' - total_view, ")
                                .append("change_date = '")
                                .append(time)
                                .append("'")
                                .append(" WHERE ").append("id = ")
                                .append(id);

                        dbw.execSQL(sb.toString());
                    }
                    else
                    {
                        values.put("id", id);
                        values.put("total_view", view);
                        values.put("new_view", view);
                        values.put("change_date", time);
                        dbw.insert(table_favorites, null, values);
                    }
                }
                // 16 is the record size: 4 + 4 + 8 bytes.
                pos += 16;
            }
        }
    }

    /**
     * Sets new_view to 0 on every row where it is non-zero; errors are logged only.
     */
    public void resetNewVisitors()
    {
        ContentValues values = new ContentValues();
        values.put("new_view", 0);
        try
        {
            dbw.update(table_favorites, values, "new_view != '0'", null);
        }
        catch (SQLiteException e)
        {
            Logcat.e( TAG, "SQLiteException [ " + e.getMessage() + "]" );
        }
    }


    /**
     * Sums new_view over all rows where it is non-zero. It returns 0 both when there are none and
     * when an exception was caught.
     */
    public int getNewVisitors()
    {
        int res;
        int count = 0;
        try
        {
            final String[] projection = { "new_view" };
            String selection = "new_view != '0'";

            Cursor cursor = dbr.query(table_favorites, projection, selection, null, null, null, null);

            while ( cursor.moveToNext() )
                count += cursor.getInt(0);
            res = count;
        }
        catch ( SQLiteException e )
        {
            Logcat.e( TAG, "SQLiteException [ " + e.getMessage() + "]" );
            res = 0;
        }
        catch ( RuntimeException e )
        {
            Logcat.e( TAG, "RuntimeException [ " + e.getMessage() + "]" );
            res = 0;
        }
        return res;
    }


    /**
     * Upsert by id. It returns true when an existing row was updated, and false when a row was
     * inserted or SQLiteException was caught. The update path writes only name, birthday and
     * cache_update, so link and gender are written only when the row is first inserted.
     */
    public boolean updatePerson(int id, String link, String name, int gender, long birthday)
    {
        boolean res;

        ContentValues content_values = new ContentValues();
        content_values.put( "name", name );
        content_values.put( "birthday", birthday );
        // при обновлении установить на 0, чтобы сбросить предыдущие обновления
        content_values.put( "cache_update", 0 );

        String str_where_clause = "id = " + id;

        try
        {
            int count = dbw.update( table_favorites, content_values, str_where_clause, null );
            if ( count == 0 )
            {
                ContentValues save_content_values = new ContentValues();
                save_content_values.put( "id", id );
                save_content_values.put( "link", link );
                save_content_values.put( "name", name );
                save_content_values.put( "gender", gender );
                save_content_values.put( "birthday", birthday );

                save_content_values.put( "cache_update", 0 );

                dbw.insert( table_favorites, null, save_content_values );
                res = false;
            }
            else
            {
                res = true;
            }
        }
        catch ( SQLiteException e )
        {
            Logcat.e( TAG, "SQLiteException [ " + e.getMessage() + "]" );
            res = false;
        }

        return res;
    }

    public Station loadCarwash( int person_id )
    {
        if ( person_id != 0 )
        {
            try
            {
                String selection = "id = " + Integer.toString( person_id );
                Cursor c = dbr.query( table_favorites, null, selection, null, null, null, null );

                c.moveToFirst();
            }
            catch ( SQLiteException e )
            {
                Logcat.e( TAG, "SQLiteException [ " + e.getMessage() + "]" );
            }
            catch ( RuntimeException e )
            {
                Logcat.e( TAG, "RuntimeException [ " + e.getMessage() + "]" );
            }
        }
        return null;
    }

    /**
     * Returns 0 for id 0 or on error, -1 when no row has this id, and otherwise the stored
     * cache_update. A stored 0, which updatePerson writes, is therefore indistinguishable from an
     * error.
     */
    public long getPersonCacheUpdate( int person_id )
    {
        long res;
        if ( person_id == 0 )
        {
            res = 0;
        }
        else
        {
            try
            {
                final String[] projection = {
                        "cache_update",
                };

                String selection = "id = " + Integer.toString( person_id );

                Cursor c = dbr.query( table_favorites, projection, selection, null, null, null, null );

                if ( c.moveToFirst() )
                {
                    res = c.getLong( 0 );
                }
                else
                {
                    res = -1;
                }
            }
            catch ( SQLiteException e )
            {
                Logcat.e( TAG, "SQLiteException [ " + e.getMessage() + "]" );
                res = 0;
            }
            catch ( RuntimeException e )
            {
                Logcat.e( TAG, "RuntimeException [ " + e.getMessage() + "]" );
                res = 0;
            }
        }
        return res;
    }

    /**
     * True only when an existing row was changed; a missing id is not inserted.
     */
    public boolean setPersonCacheUpdate( int id, long cache_update )
    {
        boolean res;
        ContentValues content_values = new ContentValues();
        content_values.put( "cache_update", cache_update );

        String str_where_clause = "id = " + id;

        try
        {
            int count = dbw.update( table_favorites, content_values, str_where_clause, null );
            res = (count != 0);
        }
        catch ( SQLiteException e )
        {
            Logcat.e( TAG, "SQLiteException [ " + e.getMessage() + "]" );
            res = false;
        }
        return res;
    }

    /**
     * Id 0 returns false without querying the database. Otherwise the result is true when a row
     * with this id exists, and false on error.
     */
    public boolean existPerson( int person_id )
    {
        boolean res;
        if ( person_id == 0 )
        {
            res = false;
        }
        else
        {
            try
            {
                String selection = "id = " + Integer.toString( person_id );
                Cursor c = dbr.query( table_favorites, null, selection, null, null, null, null );

                res = c.moveToFirst();
            }
            catch ( SQLiteException e )
            {
                Logcat.e( TAG, "SQLiteException [ " + e.getMessage() + "]" );
                res = false;
            }
            catch ( RuntimeException e )
            {
                Logcat.e( TAG, "RuntimeException [ " + e.getMessage() + "]" );
                res = false;
            }
        }
        return res;
    }
}
