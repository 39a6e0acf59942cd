// Stand-in for SQLCipher's SQLiteDatabaseHook (net.sqlcipher.database): SQLCipher is served, but its
// native libraries are Android-only and don't load under Robolectric. The passphrase is not applied,
// so the hook runs around an open that sets no key.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
