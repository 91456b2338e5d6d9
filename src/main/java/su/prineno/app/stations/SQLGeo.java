/*
 * Reads place names from a prebuilt SQLite file with country, region and city tables. The static
 * copyGeoDB copies that file, geo.db, from the app assets into AppSettings.databases_path when it
 * is not already there. A SQLGeo instance then opens geo.db through SQLiteOpenHelper and keeps
 * read and write handles for its whole lifetime. The load methods return rows as String arrays for
 * country, region and city lists, and the getGeoLocation overloads turn ids into names. Each query
 * method logs and returns null on any SQLite or runtime exception, so callers must handle null as
 * well as an empty list.
 */
package su.prineno.app.stations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import su.prineno.app.stations.tool.Logcat;

public class SQLGeo extends SQLiteOpenHelper {

    static final String TAG = SQLGeo.class.getSimpleName();

    static
    public void copyGeoDB(Context context) {
        // The file path is built by plain concatenation, so AppSettings.databases_path must
        // already end with a separator for geo.db to land inside the directory that mkdirs
        // creates.
        String str_db_path = AppSettings.databases_path + GEO_DB_NAME;

        File db_path = new File(AppSettings.databases_path);
        if (!db_path.exists())
            db_path.mkdirs();

        File db_file = new File(str_db_path);
        // Only a missing file is copied; an existing geo.db is never overwritten, so a changed
        // asset reaches the device only after the old file is gone.
        if (!db_file.exists()) {
            InputStream mInput = null;
            OutputStream mOutput = null;
            try {
                mInput = context.getAssets().open(GEO_DB_NAME);
                mOutput = new FileOutputStream(str_db_path);
                byte[] mBuffer = new byte[1024];
                int mLength;
                // read returns -1 at the end of the asset, which ends the loop, and each pass
                // writes only the mLength bytes actually read, so the last short buffer is not
                // padded.
                while ((mLength = mInput.read(mBuffer)) > 0) {
                    mOutput.write(mBuffer, 0, mLength);
                }
                mOutput.flush();
				mOutput.close();
	            mInput.close();
            } catch (IOException e) {
                // The null checks cover a failure inside open, before a stream exists; the error
                // is only logged and the method returns normally, so callers get no signal.
                Logcat.e(TAG, "geo.db fail created... [ " + e.getMessage() + " ]");
                try {
                    if (mOutput != null) mOutput.close();
                    if (mInput != null) mInput.close();
                } catch (IOException ex) {}
            }
        }
    }

    public static final String GEO_DB_NAME = "geo.db";
    public static final int DB_GEO_VERSION = 1;

    /**
     * Both handles are opened once in the constructor and reused by every query: dbr serves the
     * table lookups and dbw the city join.
     */
    SQLiteDatabase dbw, dbr;

    public SQLGeo(Context context) {
        super(context, GEO_DB_NAME, null, DB_GEO_VERSION);
        dbw = getWritableDatabase();
        dbr = getReadableDatabase();

    }

    /**
     * Both hooks are empty, so no tables are created or migrated here and all content has to come
     * from the copied geo.db. On a database the helper creates empty, every query throws
     * SQLiteException and returns null.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {}

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {}

    /**
     * Builds one {id, ru, en} array per country row, with no ORDER BY, so row order is whatever
     * SQLite returns; an empty table gives an empty list, while an exception gives null.
     */
    public List<String[]> loadCountries() {
        List<String[]> list = null;
        try {
            String[] projection = { "id", "ru", "en"};
            Cursor c = dbr.query("country", projection, null, null, null, null, null);
            list = new ArrayList<>();
            while (c.moveToNext()) {
                String[] country = new String[] {c.getString(0), c.getString(1), c.getString(2)} ;
                list.add(country);
            }
            c.close();
        } catch (SQLiteException e) {
            Logcat.e(TAG, "SQLiteException [ " + e.getMessage() + "]");
            list = null;
        } catch (RuntimeException e) {
            Logcat.e(TAG, "RuntimeException [ " + e.getMessage() + "]");
            list = null;
        }

        return list;
    }

    public List<String[]> loadRegions(final String country_id) {
        List<String[]> list = null;
        try {
            String[] projection = {
                    "id",
                    "country_id",
                    "ru",
                    "en",
            };
            String selection = "country_id = ?";
            // The id is bound as a parameter; String.valueOf turns a null country_id into the text
            // "null", so the query still runs with that literal instead of failing. Each row
            // becomes {id, country_id, ru, en}.
            Cursor c = dbr.query("region", projection, selection, new String[]{String.valueOf(country_id)}, null, null, null);
            list = new ArrayList<>();
            while (c.moveToNext()) {
                String[] city = new String[]{
                        c.getString(0), //id
                        c.getString(1), //country_id

                        c.getString(2), //ru
                        c.getString(3), //en

                };
                list.add(city);
            }
            c.close();
        } catch (SQLiteException e) {
            Logcat.e(TAG, "SQLiteException [ " + e.getMessage() + "]");
            list = null;
        } catch (RuntimeException e) {
            Logcat.e(TAG, "RuntimeException [ " + e.getMessage() + "]");
            list = null;
        }

        return list;
    }

    public List<String[]> loadCities(final String region_id, final String country_id) {
        List<String[]> list = null;

        // Null ids return null before any query, which is the same value a database error returns,
        // so the result alone does not tell the two cases apart.
        if (country_id == null)
            return null;

        if (region_id == null)
            return null;

        try {
            String[] projection = {
                    "id",
                    "country_id",
                    "region_id",

                    "ru",
                    "en",
            };
                String selection = "country_id = ? AND region_id = ?";
            Cursor c = dbr.query("city", projection, selection, new String[]{country_id, region_id}, null, null, null);
            list = new ArrayList<>();
            while (c.moveToNext()) {
                // Five columns are selected, but each row array keeps only four entries, {id,
                // country_id, region_id, ru}; the en column at cursor index 4 is not copied.
                String[] city = new String[]{
                        c.getString(0), //id
                        c.getString(1), //country_id
                        c.getString(2), //region_id

                        c.getString(3), //ru

                };
                list.add(city);
            }
            c.close();
        } catch (SQLiteException e) {
            Logcat.e(TAG, "SQLiteException [ " + e.getMessage() + "]");
            list = null;
        } catch (RuntimeException e) {
            Logcat.e(TAG, "RuntimeException [ " + e.getMessage() + "]");
            list = null;
        }

        return list;
    }

    /**
     * Gets [ country, region, city ] on Russian
     *
     */
    public String[] getGeoLocation(final String country_id, final String region_id, final String city_id) {
        String[] geo = null;
        try {
            // The array is created up front, so a null id or a missing row leaves only its own
            // slot null. For example, ids ("1", null, "5") give {ru name of country 1, null, ru
            // name of city 5}; only an exception makes the whole result null.
            geo = new String[3];
            if (country_id != null) {
                String[] projection_country = {"ru"};
                Cursor cursor_country = dbr.query("country", projection_country, "id = " + country_id, null, null, null, null);
                if (cursor_country.moveToFirst())
                    geo[0] = cursor_country.getString(0);
                cursor_country.close();
            }

            if (region_id != null) {
                String[] projection_country = {"ru"};
                Cursor cursor_country = dbr.query("region", projection_country, "id = " + region_id, null, null, null, null);
                if (cursor_country.moveToFirst())
                    geo[1] = cursor_country.getString(0);
                cursor_country.close();
            }

            if (city_id != null) {
                String[] projection_city = {"ru"};
                Cursor cursor_city = dbr.query("city", projection_city, "id = " + city_id, null, null, null, null);
                if (cursor_city.moveToFirst())
                    geo[2] = cursor_city.getString(0);
                cursor_city.close();
            }

        } catch (SQLiteException e) {
            Logcat.e(TAG, "SQLiteException [ " + e.getMessage() + "]");
            geo = null;
        } catch (RuntimeException e) {
            Logcat.e(TAG, "RuntimeException [ " + e.getMessage() + "]");
            geo = null;
        }
        return geo;
    }

    public String[] getGeoLocation(final int country_id, final int region_id, final int city_id) {
        String[] geo = null;
        try {
            geo = new String[3];
            // Here 0 plays the role that null has in the String overload: a zero id skips its
            // lookup and leaves that slot null, so (3, 0, 0) returns {ru name of country 3, null,
            // null}.
            if (country_id != 0) {
                String[] projection_country = {"ru"};
                Cursor cursor_country = dbr.query("country", projection_country, "id = " + country_id, null, null, null, null);
                if (cursor_country.moveToFirst())
                    geo[0] = cursor_country.getString(0);
                cursor_country.close();
            }

            if (region_id != 0) {
                String[] projection_country = {"ru"};
                Cursor cursor_country = dbr.query("region", projection_country, "id = " + region_id, null, null, null, null);
                if (cursor_country.moveToFirst())
                    geo[1] = cursor_country.getString(0);
                cursor_country.close();
            }

            if (city_id != 0) {
                String[] projection_city = {"ru"};
                Cursor cursor_city = dbr.query("city", projection_city, "id = " + city_id, null, null, null, null);
                if (cursor_city.moveToFirst())
                    geo[2] = cursor_city.getString(0);
                cursor_city.close();
            }

        } catch (SQLiteException e) {
            Logcat.e(TAG, "SQLiteException [ " + e.getMessage() + "]");
            geo = null;
        } catch (RuntimeException e) {
            Logcat.e(TAG, "RuntimeException [ " + e.getMessage() + "]");
            geo = null;
        }
        return geo;
    }

    /**
     * Unlike the other overloads, the result order is city, region, country, and the ru flag picks
     * the ru or en columns for all three names.
     */
    public String[] getGeoLocation(final int city_id, final boolean ru) {
        String[] geo = null;
        try {
            geo = new String[3];

            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            if (ru)
                query.append("city.ru, region.ru, country.ru ");
            else
                query.append("city.en, region.en, country.en ");
            query.append("FROM city ");
            // With inner joins, a city whose region_id or country_id has no matching row returns
            // no row at all.
            query.append("INNER JOIN region ON region.id = city.region_id ");
            query.append("INNER JOIN country ON country.id = city.country_id ");
            query.append("WHERE city.id=").append(city_id).append(" ;");

            Cursor cursor = dbw.rawQuery(query.toString(), null);
            // When no row is found the whole result is null, not an array of nulls, so a missing
            // city and a database error look the same to the caller.
            if (cursor.moveToFirst()) {
                geo[0] = cursor.getString(0);
                geo[1] = cursor.getString(1);
                geo[2] = cursor.getString(2);
            }
            else geo = null;
            cursor.close();
        } catch (SQLiteException e) {
            Logcat.e(TAG, "SQLiteException [ " + e.getMessage() + "]");
            geo = null;
        } catch (RuntimeException e) {
            Logcat.e(TAG, "RuntimeException [ " + e.getMessage() + "]");
            geo = null;
        }
        return geo;
    }

}
