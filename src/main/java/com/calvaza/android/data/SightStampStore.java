package com.calvaza.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvaza.android.entity.CityMap;
import com.calvaza.android.util.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's SQLite store of sight stamps and city map bounds. One instance serves the app
 * context that Utils holds; a new app context gets a new instance.
 */
public class SightStampStore extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "sight_stamps.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_CITY_MAP = "city_map";
    public static final String COL_LOCATION_ID = "location_id";
    public static final String COL_LAT1 = "lat1";
    public static final String COL_LAT2 = "lat2";
    public static final String COL_LON1 = "lon1";
    public static final String COL_LON2 = "lon2";

    /**
     * Stamp states already looked up, by sight key. Utils.setCurrentCity empties it.
     */
    public static final Map<String, Boolean> cache = new ConcurrentHashMap<>();

    private static SightStampStore instance;

    private final Context context;

    private SightStampStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Needs Utils.setAppContext (or initAppSettings) to have run.
     */
    public static synchronized SightStampStore getInstance() {
        Context appContext = Utils.getAppContext();
        if (appContext == null) {
            throw new IllegalStateException("Utils.getAppContext() is null");
        }
        if (appContext.getApplicationContext() != null) {
            appContext = appContext.getApplicationContext();
        }
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new SightStampStore(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CITY_MAP + " ("
                + COL_LOCATION_ID + " INTEGER PRIMARY KEY, "
                + COL_LAT1 + " REAL NOT NULL, "
                + COL_LAT2 + " REAL NOT NULL, "
                + COL_LON1 + " REAL NOT NULL, "
                + COL_LON2 + " REAL NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }

    /**
     * The stored map bounds of one city, or null when the store holds none for it.
     */
    public CityMap getCityMap(int locationId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_CITY_MAP,
                new String[] { COL_LAT1, COL_LAT2, COL_LON1, COL_LON2 },
                COL_LOCATION_ID + " = ?", new String[] { String.valueOf(locationId) },
                null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new CityMap(cursor.getFloat(0), cursor.getFloat(1),
                    cursor.getFloat(2), cursor.getFloat(3));
        } finally {
            cursor.close();
        }
    }
}
