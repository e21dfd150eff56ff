/*
 * Creates and upgrades the SQLite file Servers.db, which holds one table of saved servers whose
 * table and column names come from DatabaseSchema.ServerTable. SQLiteOpenHelper calls onCreate
 * when the file does not exist yet, and onUpgrade when the stored version is below
 * DATABASE_VERSION. A fresh install gets every column from one CREATE statement, while an older
 * database gets the later columns added one ALTER statement at a time.
 */
package com.lanbeza.urmetwebserver.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanbeza.urmetwebserver.data.db.DatabaseSchema.ServerTable;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String INT_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ", ";
    /**
     * One ALTER statement per added column; the two flag columns carry DEFAULT 0, so rows that
     * already exist read 0 in them rather than NULL.
     */
    private static final String SQL_UPDATE_SERVERS_TABLE[] = {
            String.format("ALTER TABLE %s ADD COLUMN %s %s ",
                    ServerTable.SERVERS_TABLE,
                    ServerTable.SERVER_SERIAL_NUMBER_COLUMN,
                    TEXT_TYPE),
            String.format("ALTER TABLE %s ADD COLUMN %s %s ",
                    ServerTable.SERVERS_TABLE,
                    ServerTable.SERVER_MAC_ADDRESS_COLUMN,
                    TEXT_TYPE),
            String.format("ALTER TABLE %s ADD COLUMN %s %s ",
                    ServerTable.SERVERS_TABLE,
                    ServerTable.SERVER_USER_COLUMN,
                    TEXT_TYPE),
            String.format("ALTER TABLE %s ADD COLUMN %s %s ",
                    ServerTable.SERVERS_TABLE,
                    ServerTable.SERVER_PASSWORD_COLUMN,
                    TEXT_TYPE),
            String.format("ALTER TABLE %s ADD COLUMN %s %s ",
                    ServerTable.SERVERS_TABLE,
                    ServerTable.SERVER_FIRST_LOGIN_COLUMN,
                    INT_TYPE + " DEFAULT 0"),
            String.format("ALTER TABLE %s ADD COLUMN %s %s ",
                    ServerTable.SERVERS_TABLE,
                    ServerTable.SERVER_DO_NOT_ASK_COLUMN,
                    INT_TYPE + " DEFAULT 0"),
    };
    /**
     * IF NOT EXISTS makes the statement a no-op when the table is already present; ip_address and
     * mac are declared without a type, which SQLite accepts.
     */
    private static final String SQL_CREATE_SERVERS_TABLE = "CREATE TABLE IF NOT EXISTS " +  ServerTable.SERVERS_TABLE +
            "(" +
            ServerTable.SERVER_ID_COLUMN + " INTEGER PRIMARY KEY" + COMMA_SEP +
            ServerTable.SERVER_NAME_COLUMN + " TEXT NOT NULL" + COMMA_SEP +
            ServerTable.SERVER_TYPE_COLUMN + TEXT_TYPE + COMMA_SEP +
            ServerTable.SERVER_DOMAIN_COLUMN + TEXT_TYPE + COMMA_SEP +
            ServerTable.SERVER_IP_COLUMN + COMMA_SEP +
            ServerTable.SERVER_SERIAL_NUMBER_COLUMN + TEXT_TYPE + COMMA_SEP +
            ServerTable.SERVER_MAC_ADDRESS_COLUMN + COMMA_SEP +
            ServerTable.SERVER_NETWORK_COLUMN + TEXT_TYPE + COMMA_SEP +
            ServerTable.SERVER_USER_COLUMN + TEXT_TYPE + COMMA_SEP +
            ServerTable.SERVER_PASSWORD_COLUMN + TEXT_TYPE + COMMA_SEP +
            ServerTable.SERVER_FIRST_LOGIN_COLUMN + INT_TYPE + " DEFAULT 0" + COMMA_SEP +
            ServerTable.SERVER_DO_NOT_ASK_COLUMN + INT_TYPE + " DEFAULT 0" +
            ");";
    public static final String DATABASE_NAME = "Servers.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
     * time it is opened.
     */
    public static final int DATABASE_VERSION = 5;

    public DatabaseHelper(Context context) {
        // The null factory argument makes the default cursor factory be used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so later schema changes reach
        // existing installs only through onUpgrade.
        db.execSQL(SQL_CREATE_SERVERS_TABLE);

    }

    /**
     * oldVersion and newVersion are not consulted, so a database at version 1 and one at version 4
     * run the same full list of statements.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Columns that already exist make their statement fail; those failures are ignored
        for(String sql_command: SQL_UPDATE_SERVERS_TABLE) {
            // Each statement gets its own try, so if serial already exists the mac, user, password
            // and flag columns are still added.
            try {
                db.execSQL(sql_command);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
}
