// Working replacement: the relay record database, with by hand what Room's annotation processor
// would generate (no processor runs in this build).
package com.zalvono.sylibx.syhttp3.relay.room

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

abstract class RelayRecordDatabase : RoomDatabase() {
    abstract fun relayRecordDao(): RelayRecordDao
}

@Suppress("ClassName")
class RelayRecordDatabase_Impl : RelayRecordDatabase() {
    private val dao by lazy { RelayRecordDao_Impl(this) }

    override fun relayRecordDao(): RelayRecordDao = dao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper =
        config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name)
                .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                    // Room's generated helper also stores and checks a schema identity hash; this
                    // one only creates the table.
                    override fun onCreate(db: SupportSQLiteDatabase) = db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `relayRecord` (`isHttps` INTEGER NOT NULL, `serviceIds` TEXT, " +
                            "`pingPongPaths` TEXT, `networkType` TEXT, `wifiSsid` TEXT, `serverId` TEXT, `serverId2` TEXT, " +
                            "`realURL` TEXT, `realPingPongPath` TEXT, `connectivity` INTEGER NOT NULL, " +
                            "`useSmartDns` INTEGER NOT NULL, `relayRegion` TEXT, `mControlHost` TEXT, " +
                            "`dSExpectedFingerPrints` TEXT, PRIMARY KEY(`serverId`, `isHttps`))"
                    )

                    // Room's generated helper runs migrations or throws when an upgrade has none;
                    // this one ignores upgrades.
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
                }).build()
        )

    override fun createInvalidationTracker() = InvalidationTracker(this, "relayRecord")

    override fun clearAllTables() {
        openHelper.writableDatabase.execSQL("DELETE FROM `relayRecord`")
    }
}
