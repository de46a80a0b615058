/*
 * Holds one shared main.db helper, built when the class first loads.
 */
package app.storage;

import appcontext.AppContextHolder;

public final class DatabaseHolder {
    public static final MainDatabaseHelper dbHelper = new MainDatabaseHelper(AppContextHolder.getContext());
}
