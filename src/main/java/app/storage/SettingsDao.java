/*
 * A CachedDbAccess subclass whose only member is an empty constructor.
 */
package app.storage;

import android.content.Context;

public final class SettingsDao extends CachedDbAccess {

    public SettingsDao(Context ctx) { }
}
