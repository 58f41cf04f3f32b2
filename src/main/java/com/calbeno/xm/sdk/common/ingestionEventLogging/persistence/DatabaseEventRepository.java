/*
 * Stores events as rows of a three-column SQLite table. add writes one row per event. getAll
 * rebuilds each event by reflection from its stored class name and JSON, and in the same call
 * deletes the rows that no longer load. remove deletes the rows whose ids match the events in a
 * payload.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.eventLogging.persistence.PersistedData;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.BaseEvent;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.EventPayload;
import com.calbeno.xm.sdk.common.ingestionEventLogging.serialization.EventSerializer;
import com.calbeno.xm.sdk.common.utils.BaseDatabaseHelper;
import com.calbeno.xm.sdk.common.utils.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each event as one row: its id, its class and its JSON. A row that no longer reads back as
 * an event is dropped when the events are read.
 */
public class DatabaseEventRepository extends BaseDatabaseHelper implements EventRepository {

    static final String DATABASE_NAME = "calbeno_events.db";
    /**
     * Raising this runs onUpgrade, which deletes every unsent event.
     */
    static final int DATABASE_VERSION = 1;

    static final String TABLE_EVENTS = "events";
    static final String COLUMN_ID = "id";
    static final String COLUMN_CLASS = "class";
    static final String COLUMN_JSON = "json";

    public DatabaseEventRepository(Context context, Storage storage) {
        super(context, storage, DATABASE_NAME, null, DATABASE_VERSION);
        // BaseDatabaseHelper opens the file by path, so it must exist with its table first.
        getWritableDatabase();
        // Closed at once; later calls open their own connections.
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so two rows never share an id.
        String columns = String.format(COLUMN_FORMAT, COLUMN_ID, "TEXT PRIMARY KEY") + ", "
                + String.format(COLUMN_FORMAT, COLUMN_CLASS, "TEXT") + ", "
                + String.format(COLUMN_FORMAT, COLUMN_JSON, "TEXT");
        db.execSQL(getTableCreationSQL(TABLE_EVENTS, columns));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        onCreate(db);
    }

    @Override
    public void add(PersistedData event) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, event.getID());
        // The runtime class name is stored so getAll can rebuild the same subclass; renaming or
        // moving an event class makes its old rows unreadable, and getAll deletes them.
        values.put(COLUMN_CLASS, event.getClass().getName());
        values.put(COLUMN_JSON, event.getJSONData());
        // A -1 from addItem means no row was written; here the event is only logged.
        if (addItem(TABLE_EVENTS, values) == -1) {
            Logging.log(Logging.LogLevel.WARN, LogTags.SQL, "Event not stored: " + event.getID());
        }
    }

    @Override
    public List<BaseEvent> getAll() {
        List<BaseEvent> events = new ArrayList<>();
        SQLiteDatabase db = openReadableDatabase();
        // A database that cannot be opened gives an empty list, not an error.
        if (db == null) {
            return events;
        }

        // This column order fixes the row indexes below: 0 is id, 1 is class, 2 is JSON.
        ArrayList<ArrayList<Object>> rows = getArray(db, TABLE_EVENTS, null, null, new String[]{COLUMN_ID, COLUMN_CLASS, COLUMN_JSON});
        List<String> unreadableIds = new ArrayList<>();
        for (ArrayList<Object> row : rows) {
            try {
                // Class.forName fails for an unknown class and asSubclass fails for one that does
                // not extend BaseEvent, so a stored PersistedData that is not a BaseEvent never
                // comes back.
                Class<? extends BaseEvent> eventClass = Class.forName((String) row.get(1)).asSubclass(BaseEvent.class);
                events.add(EventSerializer.getInstance().fromJson((String) row.get(2), eventClass));
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.WARN, LogTags.SQL, "Dropping unreadable event " + row.get(0), e);
                unreadableIds.add((String) row.get(0));
            }
        }
        // Deleted after the loop, not during it; with three rows and one bad class, two events
        // come back and one row is deleted.
        removeIds(unreadableIds);
        return events;
    }

    @Override
    public void remove(EventPayload payload) {
        List<String> ids = new ArrayList<>();
        // Only the ids are used; an id with no row deletes nothing.
        for (BaseEvent event : payload.getEvents()) {
            ids.add(event.getID());
        }
        removeIds(ids);
    }

    @Override
    public void clear() {
        SQLiteDatabase db = openWritableDatabase();
        if (db != null) {
            clearTable(db, TABLE_EVENTS);
        }
    }

    private void removeIds(List<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) {
            return;
        }
        try {
            for (String id : ids) {
                // One bound-parameter delete per id, so no id text enters the SQL itself.
                db.delete(TABLE_EVENTS, COLUMN_ID + "=?", new String[]{id});
            }
        } finally {
            // Closed even when a delete throws.
            db.close();
        }
    }
}
