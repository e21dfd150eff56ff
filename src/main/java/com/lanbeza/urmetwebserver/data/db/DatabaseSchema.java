/*
 * Holds the table and column names that DatabaseHelper uses in its CREATE and ALTER statements, so
 * any SQL that uses these constants refers to the same identifiers.
 */
package com.lanbeza.urmetwebserver.data.db;

public final class DatabaseSchema {
    /**
     * The private constructor keeps the class from being instantiated; only its constants are
     * used.
     */
    private DatabaseSchema() {
    }

    public static abstract class ServerTable {
        public static final String SERVERS_TABLE = "servers";
        public static final String SERVER_ID_COLUMN = "id";
        public static final String SERVER_NAME_COLUMN = "name";
        public static final String SERVER_TYPE_COLUMN = "type";
        public static final String SERVER_DOMAIN_COLUMN = "domain";
        public static final String SERVER_IP_COLUMN = "ip_address";
        public static final String SERVER_NETWORK_COLUMN = "preferred_network";
        public static final String SERVER_SERIAL_NUMBER_COLUMN = "serial";
        public static final String SERVER_MAC_ADDRESS_COLUMN = "mac";
        public static final String SERVER_USER_COLUMN = "user";
        public static final String SERVER_PASSWORD_COLUMN = "password";
        /**
         * Stored as an INTEGER that defaults to 0 in both the CREATE and ALTER statements.
         */
        public static final String SERVER_FIRST_LOGIN_COLUMN = "logged_in";


        public static final String SERVER_DO_NOT_ASK_COLUMN = "do_not_ask";
    }
}
