/*
 * A process-wide singleton over the SQLite "servers" table, reached through DatabaseHelper. Every
 * lookup, whether by id, by serial and MAC, by domain, or for logged-in domains, reads the whole
 * table through getServers and filters in memory. Each call therefore returns new Server objects
 * built from the current rows. saveServer chooses insert or update from hasValidId, and insert
 * writes the new row id back into the Server so later saves update that row. makeServerList reads
 * columns by index, so it depends on the column order in getServers.
 */
package com.lanbeza.urmetwebserver.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanbeza.urmetwebserver.data.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class DataManager{
    /**
     * Created lazily on the first getInstance call that has a usable context, then reused for the
     * life of the process.
     */
    private static DataManager mInstance = null;
    private static String TAG = "MEH_DB";

    private DatabaseHelper mDatabaseHelper = null;

    // singleton, private constructor
    private DataManager(Context context){
        mDatabaseHelper = new DatabaseHelper(context);
    }

    /**
     * Returns null whenever the context or its application context is null, even if an instance
     * already exists; getInstance(null) always gives null. Only the application context is kept,
     * so the singleton never holds an Activity.
     */
    public static DataManager getInstance(Context context){
        if(context != null && context.getApplicationContext()!=null) {
            if (mInstance == null) {
                mInstance = new DataManager(context.getApplicationContext());
            }
        }else{
            return null;
        }
        return mInstance;
    }

    // consulta la base de datos devuelve una lista con los servidores
    public List<Server> getServers(){
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        // Null selection, grouping and order arguments mean every row is returned, in no
        // guaranteed order. The column order here must match the index order in makeServerList.
        Cursor c = db.query("servers",
                new String[]{
                        "id",
                        "name",
                        "type",
                        "domain",
                        "serial",
                        "mac",
                        "ip_address",
                        "preferred_network",
                        "user",
                        "password",
                        "logged_in",
                        "do_not_ask",
                },
                null,
                null,
                null,
                null,
                null);

        List<Server> servers = makeServerList(c);
        c.close();
        return servers;
    }

    public Server getServerById(long id){
        Server server = null;
        // An id of -1 returns null at once, without reading the table.
        if(id != Server.INVALID_ID) {
            for (Server aServer : getServers()) {
                if (aServer != null && aServer.getId() == id) {
                    server = aServer;
                    break;
                }
            }
        }
        return server;
    }

    // toma la lista de servidores y busca el servidor con el Serial Number y la MAC pasados.
    // devuelve el servidor solicitado o null
    Server getServerBySnAndMac(String serialNumber, String macAddress){
        Server server = null;
        String msg = "Looking for server with sn "+serialNumber+" and mac "+macAddress;
        Log.d(TAG, msg);

        // Both fields are compared case-sensitively. A stored row with a null serial or MAC never
        // matches, and a null argument never matches because equals(null) is false. The first
        // matching row in table order wins.
        List<Server> list = getServers();
        for(Server aServer : list){
            msg = "Does server "+aServer.getDomain()+" match?";
            Log.d(TAG, msg);
            if( (aServer.getSerialNumber()!=null) &&
                    (aServer.getMacAddress()!=null) &&
                    aServer.getSerialNumber().equals(serialNumber) &&
                    aServer.getMacAddress().equals(macAddress)    ){
                server = aServer;
                msg = "Found server "+server.getId()+": "+server.getDomain()+" with sn "+serialNumber+" and mac "+macAddress;
                Log.d(TAG, msg);
                break;
            }
        }
        return server;
    }

    Server getServerByDomain(String domain){
        if((domain == null) || (domain.isEmpty())){
            Log.e(TAG, "Cannot find server from empty domain");
            return null;
        }
        Server server = null;
        // Only the argument is lowercased, and the stored domain is compared as is. For example,
        // "Home.Example" becomes "home.example" and matches only a row stored in lowercase.
        String msgWithHTTP = domain.toLowerCase();
        Log.d(TAG, "Looking for server with domain "+msgWithHTTP);

        List<Server> list = getServers();
        for(Server aServer : list){
            if( (aServer != null) &&
                    aServer.getDomain().equals(msgWithHTTP) ){
                msgWithHTTP = "Found server "+aServer.getId()+" with domain "+msgWithHTTP;
                Log.d(TAG, msgWithHTTP);
                server = aServer;
                break;
            }
        }
        return server;
    }

    /**
     * Collects, in table order, the domains of servers whose login status is LoggedIn. Duplicates
     * are kept.
     */
    public List<String> getDomainsToBeRegistered(){
        List<String> domains = new ArrayList<>();

        for(Server aServer : getServers()){
            if( (aServer != null) &&(aServer.getLoggedIn() == Server.ELoggedInStatus.LoggedIn) ){
                domains.add(aServer.getDomain());
            }
        }
        return domains;
    }

    /**
     * Returns false for null. A server with a valid id but no matching row updates 0 rows and
     * returns false; it is not inserted instead.
     */
    public boolean saveServer(Server server){
        boolean ok = false;
        if(server == null){
            return false;
        }

        if(!server.hasValidId()){
            // no tiene Id valida, es un server nuevo
            ok = insertNewServer(server);
        }else{
            // tiene Id valida, updatear el que tiene ese mismo id
            ok = updateServer(server);
        }
        return ok;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has that id.
     */
    public int removeServerById(long id){
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int rowsDeleted = 0;
        if(db!=null) {
            String whereClause = "id = ?";
            String[] whereArgs = {
                    String.valueOf(id)
            };
            rowsDeleted = db.delete("servers", whereClause, whereArgs);
        }
        return rowsDeleted;
    }

    private boolean insertNewServer(Server server){
        if(server != null){
            ContentValues values = new ContentValues();
            values.put("name", server.getName());
            values.put("type", server.getType());
            values.put("domain", server.getDomain());
            values.put("serial", server.getSerialNumber());
            values.put("mac", server.getMacAddress());
            values.put("preferred_network", server.getPreferredNetwork());
            values.put("ip_address", server.getIpAddress());
            values.put("user", server.getUsername());
            values.put("password", server.getPassword());
            // The enum is stored by ordinal, so reordering the ELoggedInStatus constants changes
            // the meaning of rows already saved.
            values.put("logged_in", server.getLoggedIn().ordinal());
            values.put("do_not_ask", server.getDoNotAskAgain());

            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            if(db != null) {
                // insert returns the new row id, or -1 on failure. Storing the id in the server
                // makes later saveServer calls take the update path.
                long modifiedId = db.insert("servers", null, values);
                if (modifiedId != -1) {
                    server.setId(modifiedId);
                    return true;
                } else {
                    Log.e(TAG, "Server not saved!");
                }
            }
        }
        return false;
    }

    private boolean updateServer(Server server){
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int val = 0;
        if( (server != null) && (db!=null) ) {
            ContentValues values = new ContentValues();
            values.put("name", server.getName());
            values.put("type", server.getType());
            values.put("domain", server.getDomain());
            values.put("ip_address",server.getIpAddress());
            values.put("preferred_network",server.getPreferredNetwork());
            values.put("user", server.getUsername());
            values.put("password", server.getPassword());
            values.put("serial", server.getSerialNumber());
            values.put("mac", server.getMacAddress());
            values.put("logged_in", server.getLoggedIn().ordinal());
            values.put("do_not_ask", server.getDoNotAskAgain());

            String whereClause = "id=?";
            // The id is passed as a bind argument, so it is never spliced into the SQL.
            String[] whereArgs = {server.getId()+""};

            val = db.update("servers", values, whereClause, whereArgs);

        }

        // True only when at least one row had this id.
        return (val > 0) ? true : false;
    }

    private List<Server> makeServerList(Cursor cursor){
        List<Server> list = new ArrayList<>();
        if(cursor != null) {
            // Rewinding to before the first row makes the loop visit every row, even if the cursor
            // was already moved.
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                // i restarts at 0 for each row. The constructor arguments are read in the same
                // order as the columns requested in getServers.
                int i = 0;
                list.add(
                        new Server(
                                cursor.getLong(i++),    // id
                                cursor.getString(i++),  // name
                                cursor.getString(i++),  // type
                                cursor.getString(i++),  // domain
                                cursor.getString(i++),  // serial
                                cursor.getString(i++),  // mac
                                cursor.getString(i++),  // ip_address
                                cursor.getString(i++),  // preferred_network
                                cursor.getString(i++),  // user
                                cursor.getString(i++),   // password
                                cursor.getInt(i++),     // logged_in
                                cursor.getInt(i++)     // do_not_ask
                                )
                        );
            }
        }
        return list;
    }

    /**
     * Clears both credentials and then persists the server through saveServer. A server without a
     * valid id is inserted as a new row instead of updated.
     */
    public void forgetCredentialsForServer(Server server){
        server.setUsername(null);
        server.setPassword(null);
        saveServer(server);
    }
}
