package app.storage;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draronex.diagnostic.common.CacheEntry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zip.CharsetSettings;

/**
 * Which methods work depends on the constructor. The no-argument form is the DAO base over main.db
 * (dbHelper; execute and query), and getCached and evict need the int form with a value other than
 * 2. Any other mix fails with a cast or null error.
 */
public abstract class CachedDbAccess {

    /** Either the database helper, the cache map or the charset settings, depending on the constructor. */
    public Object source;

    /** The helper of main.db for the DAOs (the no-argument form); null in the other forms. */
    public MainDatabaseHelper dbHelper;

    public CachedDbAccess() {
        this.source = DatabaseHolder.dbHelper;
        this.dbHelper = DatabaseHolder.dbHelper;
    }

    public CachedDbAccess(CharsetSettings cs) {
        this.source = cs;
    }

    public CachedDbAccess(int p) {
        // p == 2 leaves source null.
        if (p != 2) {
            this.source = new ConcurrentHashMap();
        }
    }

    /**
     * Each single quote becomes '^', for example "it's" becomes "it^s", and this cannot be undone.
     * Null or empty input is returned as is.
     */
    public static String escape(String sqlString) {
        if (TextUtils.isEmpty(sqlString)) {
            return sqlString;
        }
        return sqlString.indexOf('\'') > -1 ? sqlString.replace('\'', '^') : sqlString;
    }

    public final boolean execute(String sql, Object[] args) {
        // The lock is on the class, so it serialises database access across all instances.
        synchronized (CachedDbAccess.class) {
            try {
                SQLiteDatabase readableDatabase = this.dbHelper.getReadableDatabase();
                if (args == null) {
                    readableDatabase.execSQL(sql);
                } else {
                    readableDatabase.execSQL(sql, args);
                }
                return true;
            } catch (SQLException ex) {
                ex.printStackTrace();
                return false;
            } catch (Exception ex2) {
                ex2.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns null on any error. The caller owns the cursor and reads it outside the lock.
     */
    public final Cursor query(String sql) {
        Cursor cursor = null;
        synchronized (CachedDbAccess.class) {
            try {
                SQLiteDatabase sQLiteDatabase = this.dbHelper.getReadableDatabase();
                if (!sQLiteDatabase.isOpen()) {
                    this.dbHelper.onOpen(sQLiteDatabase);
                }
                cursor = sQLiteDatabase.rawQuery(sql, null);
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        return cursor;
    }

    /**
     * The check and the put are not atomic, so two threads can both load the same key, and the
     * last put wins. load must not return null, because ConcurrentHashMap rejects null values.
     */
    public final CacheEntry getCached(long key) {
        CacheEntry entry;
        if (!((Map) this.source).containsKey(Long.valueOf(key))) {
            entry = load(key);
            ((Map) this.source).put(Long.valueOf(key), entry);
        } else {
            entry = (CacheEntry) ((Map) this.source).get(Long.valueOf(key));
        }
        return entry;
    }

    public final void evict(long key) {
        if (((Map) this.source).containsKey(Long.valueOf(key))) {
            ((Map) this.source).remove(Long.valueOf(key));
        }
    }

    /**
     * Called on a cache miss with the missing key, and its result is cached. Only the cache form
     * (the int constructor) overrides it; the DAOs keep no cache.
     */
    public CacheEntry load(long key) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " keeps no cache");
    }
}
