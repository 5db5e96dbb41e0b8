/*
 * Opens the single "quabevel_next.db" Room database lazily with double-checked locking, and
 * registers a migration for each step from version 2 up to 60. The migrations come from
 * AppDatabaseMigrations, from AppDatabase, and from a few bodies written here. An onCreate
 * callback prepares a freshly created file by running the 18→19 migration body and seeding
 * auto-reply templates. When Room finds no migration path, the destructive fallback drops and
 * recreates the database, and onCreate then runs again. getDatabase is another name for get and
 * returns the same instance.
 */
package com.quabevel.bingwanext.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * One AppDatabase per process. Every caller shares a single Room instance for "quabevel_next.db".
 */
object DatabaseProvider {
    @Volatile
    private var instance: AppDatabase? = null

    private val MIGRATION_2_3 = AppDatabaseMigrations.MIGRATION_2_3
    /**
     * Runs the shared 3→4 migration and then seeds the default offers only when the offers table
     * is empty. With 0 rows it seeds; with 3 rows it leaves the table alone, so existing offers
     * are not duplicated.
     */
    private val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            AppDatabaseMigrations.MIGRATION_3_4.migrate(db)
            // An empty cursor is treated as a count of 0, which also leads to seeding.
            val count = db.query("SELECT COUNT(*) FROM offers").use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
            if (count == 0) {
                AppDatabaseMigrations.seedDefaultOffers(db)
            }
        }
    }
    private val MIGRATION_4_5 = AppDatabaseMigrations.MIGRATION_4_5
    private val MIGRATION_5_6 = AppDatabaseMigrations.MIGRATION_5_6
    private val MIGRATION_6_7 = AppDatabaseMigrations.MIGRATION_6_7
    private val MIGRATION_7_8 = AppDatabaseMigrations.MIGRATION_7_8
    private val MIGRATION_8_9 = AppDatabaseMigrations.MIGRATION_8_9
    private val MIGRATION_9_10 = AppDatabaseMigrations.MIGRATION_9_10
    private val MIGRATION_10_11 = AppDatabaseMigrations.MIGRATION_10_11
    private val MIGRATION_11_12 = AppDatabaseMigrations.MIGRATION_11_12
    private val MIGRATION_12_13 = AppDatabaseMigrations.MIGRATION_12_13
    private val MIGRATION_13_14 = AppDatabaseMigrations.MIGRATION_13_14
    private val MIGRATION_14_15 = AppDatabaseMigrations.MIGRATION_14_15
    private val MIGRATION_15_16 = AppDatabaseMigrations.MIGRATION_15_16
    private val MIGRATION_16_17 = AppDatabaseMigrations.MIGRATION_16_17
    private val MIGRATION_17_18 = object : Migration(17, 18) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // SQLite requires a default for a NOT NULL column added by ALTER TABLE, so every
            // existing subscription gets 0 for both counters.
            db.execSQL("ALTER TABLE subscriptions ADD COLUMN remainingTasks INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE subscriptions ADD COLUMN totalTasks INTEGER NOT NULL DEFAULT 0")
        }
    }
    private val MIGRATION_18_19 = AppDatabaseMigrations.MIGRATION_18_19
    private val MIGRATION_18_20 = AppDatabaseMigrations.MIGRATION_19_20
    private val MIGRATION_19_20 = AppDatabaseMigrations.MIGRATION_19_20
    private val MIGRATION_20_21 = AppDatabaseMigrations.MIGRATION_20_21
    private val MIGRATION_21_22 = AppDatabaseMigrations.MIGRATION_21_22
    private val MIGRATION_22_23 = AppDatabaseMigrations.MIGRATION_22_23
    private val MIGRATION_23_24 = AppDatabaseMigrations.MIGRATION_23_24
    private val MIGRATION_24_25 = AppDatabaseMigrations.MIGRATION_24_25
    private val MIGRATION_25_26 = AppDatabaseMigrations.MIGRATION_25_26
    private val MIGRATION_26_27 = AppDatabaseMigrations.MIGRATION_26_27
    private val MIGRATION_27_28 = AppDatabaseMigrations.MIGRATION_27_28
    private val MIGRATION_28_29 = AppDatabaseMigrations.MIGRATION_28_29
    private val MIGRATION_29_30 = AppDatabaseMigrations.MIGRATION_29_30
    private val MIGRATION_30_31 = AppDatabaseMigrations.MIGRATION_30_31
    private val MIGRATION_31_32 = AppDatabaseMigrations.MIGRATION_31_32
    private val MIGRATION_32_33 = object : Migration(32, 33) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The column is nullable, so existing templates get NULL for offerId.
            db.execSQL("ALTER TABLE auto_reply_templates ADD COLUMN offerId INTEGER DEFAULT NULL")
        }
    }
    private val MIGRATION_33_34 = object : Migration(33, 34) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // If existing rows already share a slug, creating the unique index fails and the
            // migration throws.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_subscription_plans_slug ON subscription_plans(slug)")
        }
    }
    private val MIGRATION_34_35 = object : Migration(34, 35) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Add finalUssdResponse column to parsed_messages table
            try {
                // Any exception here is caught, including the duplicate-column error raised when
                // the column already exists, so the migration continues and the anomalies table is
                // still created.
                db.execSQL("ALTER TABLE parsed_messages ADD COLUMN finalUssdResponse TEXT DEFAULT NULL")
            } catch (e: Exception) {
                // Field might already exist
            }
            
            // Create anomalies table
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS anomalies (
                    id TEXT PRIMARY KEY NOT NULL,
                    severity TEXT NOT NULL,
                    category TEXT NOT NULL,
                    message TEXT NOT NULL,
                    stackTrace TEXT,
                    metadata TEXT,
                    deviceId TEXT,
                    email TEXT,
                    appVersion TEXT,
                    createdAt INTEGER NOT NULL,
                    syncedAt INTEGER
                )
            """)
            // These index names follow Room's index_<table>_<column> pattern, which Room expects
            // when it validates the schema.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_anomalies_createdAt ON anomalies(createdAt)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_anomalies_syncedAt ON anomalies(syncedAt)")
        }
    }
    private val MIGRATION_35_36 = object : Migration(35, 36) {
        override fun migrate(db: SupportSQLiteDatabase) {
            try {
                // Existing parsed messages get priority 5. As in the 34→35 step, any failure of
                // the ALTER is caught and the migration still completes.
                db.execSQL("ALTER TABLE parsed_messages ADD COLUMN priority INTEGER NOT NULL DEFAULT 5")
            } catch (e: Exception) {
                // Field might already exist
            }
        }
    }
    /**
     * From version 36 onward the migration objects come from AppDatabase rather than
     * AppDatabaseMigrations.
     */
    private val MIGRATION_36_37 = AppDatabase.MIGRATION_36_37
    private val MIGRATION_37_38 = AppDatabase.MIGRATION_37_38
    private val MIGRATION_38_39 = AppDatabase.MIGRATION_38_39
    private val MIGRATION_39_40 = AppDatabase.MIGRATION_39_40
    private val MIGRATION_40_41 = AppDatabase.MIGRATION_40_41
    private val MIGRATION_41_42 = AppDatabase.MIGRATION_41_42
    private val MIGRATION_42_43 = AppDatabase.MIGRATION_42_43
    private val MIGRATION_43_44 = AppDatabase.MIGRATION_43_44
    private val MIGRATION_44_45 = AppDatabase.MIGRATION_44_45
    private val MIGRATION_45_46 = AppDatabase.MIGRATION_45_46
    private val MIGRATION_46_47 = AppDatabase.MIGRATION_46_47
    private val MIGRATION_47_48 = AppDatabase.MIGRATION_47_48
    private val MIGRATION_48_49 = AppDatabase.MIGRATION_48_49
    private val MIGRATION_49_50 = AppDatabase.MIGRATION_49_50
    private val MIGRATION_50_51 = AppDatabase.MIGRATION_50_51
    private val MIGRATION_51_52 = AppDatabase.MIGRATION_51_52
    private val MIGRATION_52_53 = AppDatabase.MIGRATION_52_53
    private val MIGRATION_53_54 = AppDatabase.MIGRATION_53_54
    private val MIGRATION_54_55 = AppDatabase.MIGRATION_54_55
    private val MIGRATION_55_56 = AppDatabase.MIGRATION_55_56
    private val MIGRATION_56_57 = AppDatabase.MIGRATION_56_57
    private val MIGRATION_57_58 = AppDatabase.MIGRATION_57_58
    private val MIGRATION_58_59 = AppDatabase.MIGRATION_58_59
    private val MIGRATION_59_60 = AppDatabase.MIGRATION_59_60

    /**
     * Callers outside the lock get the stored instance at once. Only the first caller builds the
     * database, and the second null check inside the lock stops a waiting thread from building a
     * second one.
     */
    fun get(context: Context): AppDatabase {
        return instance ?: synchronized(this) {
            // The builder is given the application context, so an Activity or Service passed in is
            // not kept by the singleton. Room chains the registered steps in order: a database at
            // version 57 runs 57→58, then 58→59, then 59→60.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "quabevel_next.db"
            )
                .addMigrations(
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                    MIGRATION_9_10,
                    MIGRATION_10_11,
                    MIGRATION_11_12,
                    MIGRATION_12_13,
                    MIGRATION_13_14,
                    MIGRATION_14_15,
                    MIGRATION_15_16,
                    MIGRATION_16_17,
                    MIGRATION_17_18,
                    MIGRATION_18_19,
                    MIGRATION_19_20,
                    MIGRATION_20_21,
                    MIGRATION_21_22,
                    MIGRATION_22_23,
                    MIGRATION_23_24,
                    MIGRATION_24_25,
                    MIGRATION_25_26,
                    MIGRATION_26_27,
                    MIGRATION_27_28,
                    MIGRATION_28_29,
                    MIGRATION_29_30,
                    MIGRATION_30_31,
                    MIGRATION_31_32,
                    MIGRATION_32_33,
                    MIGRATION_33_34,
                    MIGRATION_34_35,
                    MIGRATION_35_36,
                    MIGRATION_36_37,
                    MIGRATION_37_38,
                    MIGRATION_38_39,
                    MIGRATION_39_40,
                    MIGRATION_40_41,
                    MIGRATION_41_42,
                    MIGRATION_42_43,
                    MIGRATION_43_44,
                    MIGRATION_44_45,
                    MIGRATION_45_46,
                    MIGRATION_46_47,
                    MIGRATION_47_48,
                    MIGRATION_48_49,
                    MIGRATION_49_50,
                    MIGRATION_50_51,
                    MIGRATION_51_52,
                    MIGRATION_52_53,
                    MIGRATION_53_54,
                    MIGRATION_54_55,
                    MIGRATION_55_56,
                    MIGRATION_56_57,
                    MIGRATION_57_58,
                    MIGRATION_58_59,
                    MIGRATION_59_60
                )
                .addCallback(object : RoomDatabase.Callback() {
                    // Room calls this only when the database file is first created, not after an
                    // upgrade, so upgraded installs do not get this template seeding.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        AppDatabaseMigrations.MIGRATION_18_19.migrate(db)
                        AppDatabaseMigrations.seedDefaultAutoReplyTemplates(db)
                    }
                })
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }

    /**
     * Both names return the same cached instance.
     */
    fun getDatabase(context: Context): AppDatabase = get(context)
}
