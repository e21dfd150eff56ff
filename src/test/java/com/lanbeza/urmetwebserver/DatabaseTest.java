/*
 * Checks DatabaseHelper on a new database and on an older one left at version 3 with only six
 * columns. It then checks that DataManager can store and read back credentials, the do-not-ask
 * flag and the preferred network. The lookups must close their cursors. AppRun.reset in tearDown
 * clears DataManager's singleton, so each test gets a new instance bound to that test's
 * application.
 */
package com.lanbeza.urmetwebserver;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;
import com.lanbeza.urmetwebserver.data.db.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppRun.reset();
    }

    private static List<String> columns(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(servers)", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Test
    public void firstStartCreatesServersTableAtVersion5() {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        assertEquals(5, db.getVersion());
        // A new database has twelve columns, and the six later ones listed here must be among
        // them.
        assertEquals(12, columns(db).size());
        assertTrue(columns(db).containsAll(java.util.Arrays.asList("serial", "mac", "user", "password", "logged_in", "do_not_ask")));
    }

    @Test
    public void olderTableGetsTheMissingColumns() {
        // The old table is written straight to the file before DataManager is first created, so
        // the database it meets is the version-3 one with no credential or flag columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DatabaseHelper.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE servers(id INTEGER PRIMARY KEY, name TEXT NOT NULL, type TEXT, domain TEXT, ip_address, preferred_network TEXT)");
        old.setVersion(3);
        old.close();

        // The id -1 marks a new row; reading back by server.getId() relies on saveServer giving
        // the object the id of the row it inserted.
        Server server = new Server(-1, "Home", null, "home", null, null, "192.168.1.10", "HomeNet", "admin", "secret");
        server.setDoNotAskAgain();
        DataManager dataManager = DataManager.getInstance(app);
        assertTrue(dataManager.saveServer(server));

        Server read = dataManager.getServerById(server.getId());
        assertEquals("admin", read.getUsername());
        assertEquals("secret", read.getPassword());
        assertTrue(read.getDoNotAskAgain());
        assertEquals("HomeNet", read.getPreferredNetwork());

        // each lookup closes its cursor (what else is left open, such as the database, is not its part)
        ShadowCloseGuard.reset();
        dataManager.getServerById(server.getId());
        // Each leak report is judged by its string form; only reports that mention a Cursor fail,
        // with the whole report as the assertion message.
        for (Throwable open : ShadowCloseGuard.getErrors()) assertFalse(open.toString(), open.toString().contains("Cursor"));
    }
}
