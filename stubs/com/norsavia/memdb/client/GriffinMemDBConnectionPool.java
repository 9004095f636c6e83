/*
 * Stand-in for the memdb client's connection pool. The memdb server can't be had here: the
 * connections of this stand-in read tag values from files (see GriffinMemDBConnection).
 */
package com.norsavia.memdb.client;

public class GriffinMemDBConnectionPool {

    private static final GriffinMemDBConnectionPool INSTANCE = new GriffinMemDBConnectionPool();

    public static GriffinMemDBConnectionPool getInstance() {
        return INSTANCE;
    }

    public GriffinMemDBConnection getConnection() {
        return new GriffinMemDBConnection();
    }
}
