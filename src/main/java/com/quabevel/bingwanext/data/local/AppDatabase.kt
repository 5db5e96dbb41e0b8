/*
 * Defines the app's Room database: it lists every entity table, sets the schema version at 60, and
 * registers `Converters` for column types SQLite cannot store directly. Callers get DAOs from the
 * accessor methods. Most accessors are abstract and implemented by Room, while five return a
 * hand-wired `_Impl` instance built over this database. The companion object holds one `Migration`
 * per version step from 36 to 60. When an older database is opened, Room chains these steps in
 * order, so each step's end version must equal the next step's start version, and the last must
 * end at `version`.
 */
package com.quabevel.bingwanext.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.quabevel.bingwanext.data.local.dao.AnomalyDao
import com.quabevel.bingwanext.data.local.dao.AppConfigDao
import com.quabevel.bingwanext.data.local.dao.AutoReplyTemplateDao
import com.quabevel.bingwanext.data.local.dao.BlockedCustomerDao
import com.quabevel.bingwanext.data.local.dao.ChatMessageDao
import com.quabevel.bingwanext.data.local.dao.ChatOrderDao
import com.quabevel.bingwanext.data.local.dao.ChatSessionDao
import com.quabevel.bingwanext.data.local.dao.CommissionEntryDao
import com.quabevel.bingwanext.data.local.dao.CustomerDao
import com.quabevel.bingwanext.data.local.dao.ImportedCustomerDao
import com.quabevel.bingwanext.data.local.dao.JobQueueDao
import com.quabevel.bingwanext.data.local.dao.LogEntryDao
import com.quabevel.bingwanext.data.local.dao.OfferDao
import com.quabevel.bingwanext.data.local.dao.OfferMenuBaselineDao
import com.quabevel.bingwanext.data.local.dao.OfferOutcomeBaselineDao
import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.data.local.dao.PromotionDao
import com.quabevel.bingwanext.data.local.dao.ReversedReceiptDao
import com.quabevel.bingwanext.data.local.dao.ScheduledTransactionDao
import com.quabevel.bingwanext.data.local.dao.StatisticsDao
import com.quabevel.bingwanext.data.local.dao.SubscriptionDao
import com.quabevel.bingwanext.data.local.dao.SubscriptionPlanDao
import com.quabevel.bingwanext.data.local.dao.SubscriptionTransactionDao
import com.quabevel.bingwanext.data.local.dao.TransactionLogDao
import com.quabevel.bingwanext.data.local.dao.WorkerAmountAssignmentDao
import com.quabevel.bingwanext.data.local.dao.WorkerDao
import com.quabevel.bingwanext.data.local.dao.WorkerOfferAssignmentDao
import com.quabevel.bingwanext.data.local.dao.ReversedReceiptDao_Impl
import com.quabevel.bingwanext.data.local.dao.StatisticsDao_Impl
import com.quabevel.bingwanext.data.local.dao.TransactionLogDao_Impl
import com.quabevel.bingwanext.data.local.dao.WorkerAmountAssignmentDao_Impl
import com.quabevel.bingwanext.data.local.dao.WorkerOfferAssignmentDao_Impl
import com.quabevel.bingwanext.data.local.entity.*

@Database(
    entities = [
        OfferEntity::class,
        JobQueueEntity::class,
        ParsedMessageEntity::class,
        LogEntryEntity::class,
        SubscriptionEntity::class,
        SubscriptionTransactionEntity::class,
        CustomerEntity::class,
        ImportedCustomerEntity::class,
        BlockedCustomerEntity::class,
        PromotionEntity::class,
        AppConfigEntity::class,
        AnomalyEntity::class,
        WorkerDeviceEntity::class,
        WorkerOfferAssignmentEntity::class,  // M2M junction
        WorkerAmountAssignmentEntity::class, // worker amount scope (any offer in range)
        OfferMenuBaselineEntity::class,      // safe off-peak menu discovery
        OfferOutcomeBaselineEntity::class,
        ScheduledTransactionEntity::class, // scheduled & recurring transactions
        CommissionEntryEntity::class,        // affiliate/paybill commission ledger
        ChatSessionEntity::class,      // SMS-to-purchase conversation sessions
        ChatOrderEntity::class,        // SMS-to-purchase checkout orders
        ChatMessageEntity::class,      // shared SMS/online chat message history
        AutoReplyTemplateEntity::class,
        TransactionLogEntity::class,
        StatisticsEntity::class,
        ReversedReceiptEntity::class,
        SubscriptionPlanEntity::class
    ],
    version = 60,
    exportSchema = true // Enable schema export for migration tracking
)
/**
 * Registering the converters on the database class makes them apply to every entity and DAO listed
 * here, not only to one table.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    // Room generates the body of each abstract accessor at build time and returns its own DAO
    // instance bound to this database.
    abstract fun offerDao(): OfferDao
    abstract fun jobQueueDao(): JobQueueDao
    abstract fun parsedMessageDao(): ParsedMessageDao
    abstract fun logEntryDao(): LogEntryDao
    abstract fun subscriptionDao(): SubscriptionDao
    abstract fun subscriptionPlanDao(): SubscriptionPlanDao
    abstract fun subscriptionTransactionDao(): SubscriptionTransactionDao
    abstract fun customerDao(): CustomerDao
    abstract fun importedCustomerDao(): ImportedCustomerDao
    abstract fun blockedCustomerDao(): BlockedCustomerDao
    abstract fun promotionDao(): PromotionDao
    abstract fun appConfigDao(): AppConfigDao
    abstract fun anomalyDao(): AnomalyDao
    abstract fun workerDao(): WorkerDao
    // This accessor and the other concrete ones build a new `_Impl` object over `this` on every
    // call instead of going through Room's generated accessor. A caller that stores the result
    // keeps that one instance, and the next call returns a different object.
    fun statisticsDao(): StatisticsDao = StatisticsDao_Impl(this)
    fun workerOfferAssignmentDao(): WorkerOfferAssignmentDao = WorkerOfferAssignmentDao_Impl(this)
    fun workerAmountAssignmentDao(): WorkerAmountAssignmentDao = WorkerAmountAssignmentDao_Impl(this)
    fun transactionLogDao(): TransactionLogDao = TransactionLogDao_Impl(this)
    abstract fun autoReplyTemplateDao(): AutoReplyTemplateDao
    abstract fun offerOutcomeBaselineDao(): OfferOutcomeBaselineDao
    abstract fun offerMenuBaselineDao(): OfferMenuBaselineDao
    abstract fun scheduledTransactionDao(): ScheduledTransactionDao
    abstract fun commissionEntryDao(): CommissionEntryDao
    abstract fun chatSessionDao(): ChatSessionDao
    abstract fun chatOrderDao(): ChatOrderDao
    abstract fun chatMessageDao(): ChatMessageDao
    fun reversedReceiptDao(): ReversedReceiptDao = ReversedReceiptDao_Impl(this)

    // These migrations take effect only when they are passed to the Room database builder. Room
    // then applies them one after another, so a version-36 file goes through all 24 steps to reach
    // 60. Versions below 36 have no step here. After the last step, Room compares the resulting
    // tables, columns and indices with the entity classes, so every name and type in this SQL must
    // match those definitions exactly.
    companion object {
        val MIGRATION_36_37 = object : Migration(36, 37) {
            // The platform runs the upgrade inside a transaction, so if any statement in a step
            // throws, the whole upgrade rolls back and the database does not open.
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite requires a DEFAULT when adding a NOT NULL column to a table that may
                // already have rows, so every existing offer and parsed message gets 0 here.
                database.execSQL("ALTER TABLE offers ADD COLUMN commissionCents INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE parsed_messages ADD COLUMN commissionCents INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_37_38 = object : Migration(37, 38) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The table starts empty, so `isConfirmed` and `matchCount` begin at 0 only for
                // rows whose insert omits them, and `lastVerifiedAt` stays NULL until it is set.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS offer_menu_baselines (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        offerId INTEGER NOT NULL,
                        stepIndex INTEGER NOT NULL,
                        optionSent TEXT NOT NULL,
                        optionLabel TEXT NOT NULL,
                        menuSnapshot TEXT NOT NULL,
                        recordedAt INTEGER NOT NULL,
                        isConfirmed INTEGER NOT NULL DEFAULT 0,
                        matchCount INTEGER NOT NULL DEFAULT 0,
                        lastVerifiedAt INTEGER
                    )
                """
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_offer_menu_baselines_offerId ON offer_menu_baselines(offerId)")
                // Because of this unique pair, an offer can have at most one baseline row per
                // `stepIndex`. A second insert for the same pair fails or replaces the first row,
                // depending on the DAO's conflict strategy.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_offer_menu_baselines_offerId_stepIndex ON offer_menu_baselines(offerId, stepIndex)")
            }
        }

        val MIGRATION_38_39 = object : Migration(38, 39) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // New outcome rows that omit these fields start at `confidence` 0.5, `matchCount`
                // 1 and zero verified or contradicted counts.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS offer_outcome_baselines (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        offerId INTEGER NOT NULL,
                        outcomeType TEXT NOT NULL,
                        learnedKeywords TEXT NOT NULL,
                        sampleUssdResponse TEXT NOT NULL,
                        learningSource TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        confidence REAL NOT NULL DEFAULT 0.5,
                        matchCount INTEGER NOT NULL DEFAULT 1,
                        verifiedCount INTEGER NOT NULL DEFAULT 0,
                        contradictedCount INTEGER NOT NULL DEFAULT 0
                    )
                """
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_offer_outcome_baselines_offerId ON offer_outcome_baselines(offerId)")
                // One baseline per `offerId`/`outcomeType` pair is enforced here. For example, two
                // rows for offer 7 with the same outcome type cannot both exist.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_offer_outcome_baselines_offerId_outcomeType ON offer_outcome_baselines(offerId, outcomeType)")
            }
        }

        val MIGRATION_39_40 = object : Migration(39, 40) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing offers get `safPriceCents` 0 until it is written.
                database.execSQL("ALTER TABLE offers ADD COLUMN safPriceCents INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_40_41 = object : Migration(40, 41) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Recreate subscription_transactions table with all required columns
                database.execSQL("DROP TABLE IF EXISTS `subscription_transactions`")
                // The DROP runs first, so this step discards every existing subscription
                // transaction row. `CREATE TABLE IF NOT EXISTS` then always builds a fresh, empty
                // table from the shared definition.
                createSubscriptionTransactionsTable(database)
            }
        }

        val MIGRATION_41_42 = object : Migration(41, 42) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Recreate subscription_transactions table again
                database.execSQL("DROP TABLE IF EXISTS `subscription_transactions`")
                // This repeats the previous step, so any rows written while the schema was at
                // version 41 are also deleted, and the table returns to the same column set.
                createSubscriptionTransactionsTable(database)
            }
        }

        val MIGRATION_42_43 = object : Migration(42, 43) {
            // Only the table is created in this step, with no indices. Its NOT NULL columns have
            // no defaults, which works for a new empty table, but every insert must then supply
            // `isRecurring`, `executionCount`, `retryCount` and the other required fields.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create scheduled_transactions table for scheduled & recurring transactions
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `scheduled_transactions` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `phone` TEXT NOT NULL,
                        `offerId` INTEGER NOT NULL,
                        `offerName` TEXT NOT NULL,
                        `offerPrice` INTEGER NOT NULL,
                        `scheduledAt` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `status` TEXT NOT NULL,
                        `executedAt` INTEGER,
                        `errorMessage` TEXT,
                        `linkedTransactionId` INTEGER,
                        `isRecurring` INTEGER NOT NULL,
                        `repeatInterval` TEXT,
                        `repeatDays` INTEGER,
                        `repeatEndDate` INTEGER,
                        `repeatCount` INTEGER,
                        `executionCount` INTEGER NOT NULL,
                        `retryCount` INTEGER NOT NULL,
                        `lastRetryAt` INTEGER
                    )
                """
                )
            }
        }

        val MIGRATION_43_44 = object : Migration(43, 44) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Add fleet management columns
                database.execSQL("ALTER TABLE subscription_transactions ADD COLUMN `fleetDeviceIds` TEXT")
                // Rows that already exist count as one device (`fleetTotalDevices` 1) with a NULL
                // `fleetDeviceIds` list.
                database.execSQL("ALTER TABLE subscription_transactions ADD COLUMN `fleetTotalDevices` INTEGER NOT NULL DEFAULT 1")
            }
        }

        val MIGRATION_44_45 = object : Migration(44, 45) {
            // With a default of 0, every existing subscription reads as never validated until
            // `lastValidatedAt` is set.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Add lastValidatedAt column to subscriptions
                database.execSQL("ALTER TABLE subscriptions ADD COLUMN `lastValidatedAt` INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_45_46 = object : Migration(45, 46) {
            // All three chat tables are created in one step, and they declare no foreign keys.
            // Deleting a session therefore leaves its orders and messages in place. Existing
            // offers start with `isChatVisible` 0.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Add isChatVisible to offers for the simple SMS-to-purchase chatbot flow.
                database.execSQL("ALTER TABLE offers ADD COLUMN `isChatVisible` INTEGER NOT NULL DEFAULT 0")

                // Create chat_sessions table
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `chat_sessions` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `customerMsisdn` TEXT NOT NULL,
                        `workerDeviceId` TEXT,
                        `state` TEXT NOT NULL,
                        `selectedOfferId` INTEGER,
                        `selectedOfferName` TEXT,
                        `selectedOfferPriceCents` INTEGER,
                        `recipientMsisdn` TEXT,
                        `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        `expiresAt` INTEGER NOT NULL
                    )
                """
                )
                // These indices cover lookups by customer number, by session state and by expiry
                // time. The expiry index lets queries that filter or sort on `expiresAt` avoid
                // scanning the whole table.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_sessions_customerMsisdn` ON `chat_sessions` (`customerMsisdn`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_sessions_state` ON `chat_sessions` (`state`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_sessions_expiresAt` ON `chat_sessions` (`expiresAt`)")

                // Create chat_orders table
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `chat_orders` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `sessionId` INTEGER NOT NULL,
                        `customerMsisdn` TEXT NOT NULL,
                        `recipientMsisdn` TEXT NOT NULL,
                        `offerId` INTEGER NOT NULL,
                        `offerName` TEXT NOT NULL,
                        `amountCents` INTEGER NOT NULL,
                        `status` TEXT NOT NULL,
                        `mpesaReceipt` TEXT,
                        `jobId` TEXT,
                        `transactionId` INTEGER,
                        `createdAt` INTEGER NOT NULL,
                        `paidAt` INTEGER,
                        `fulfilledAt` INTEGER,
                        `errorMessage` TEXT,
                        `expiresAt` INTEGER NOT NULL
                    )
                """
                )
                // An order must carry a `sessionId`, because that column is NOT NULL, while the
                // payment receipt, job link and timestamps stay NULL until each stage fills them.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_orders_customerMsisdn` ON `chat_orders` (`customerMsisdn`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_orders_status` ON `chat_orders` (`status`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_orders_expiresAt` ON `chat_orders` (`expiresAt`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_orders_sessionId` ON `chat_orders` (`sessionId`)")

                // Create chat_messages table
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `chat_messages` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `sessionId` INTEGER,
                        `customerMsisdn` TEXT NOT NULL,
                        `direction` TEXT NOT NULL,
                        `body` TEXT NOT NULL,
                        `isAgentReply` INTEGER NOT NULL,
                        `workerDeviceId` TEXT,
                        `timestamp` INTEGER NOT NULL
                    )
                """
                )
                // In `chat_messages`, `sessionId` is nullable, so a message can be stored without
                // any session. These indices serve per-customer history, per-session history and
                // time-ordered reads.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_customerMsisdn` ON `chat_messages` (`customerMsisdn`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_sessionId` ON `chat_messages` (`sessionId`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_timestamp` ON `chat_messages` (`timestamp`)")
            }
        }

        // Both recreate steps share this definition, so they produce identical tables. Later steps
        // add the fleet columns in 43→44 and the payment columns in 54→55, which means the
        // version-60 table is these columns plus those six.
        private fun createSubscriptionTransactionsTable(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `subscription_transactions` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `receipt` TEXT NOT NULL,
                    `amountKes` INTEGER NOT NULL,
                    `planType` TEXT NOT NULL,
                    `planDetails` TEXT NOT NULL,
                    `status` TEXT NOT NULL,
                    `errorType` TEXT,
                    `errorMessage` TEXT,
                    `ussdResponse` TEXT,
                    `createdAt` INTEGER NOT NULL,
                    `completedAt` INTEGER,
                    `retryCount` INTEGER NOT NULL
                )
            """
            )
        }

        /** v46 → 47: Add unique index on job_queue.receipt. */
        val MIGRATION_46_47 = object : Migration(46, 47) {
            // Duplicates must be removed before the unique index on the following line is created,
            // because creating a unique index over duplicate values fails and aborts the
            // migration. For each non-empty receipt, rows are ranked by createdAt, newest first,
            // and only rank 1 survives. For example, three jobs with receipt X created at 100, 200
            // and 300 leave only the one at 300. When createdAt values are equal, the row with
            // the highest id survives. Rows with a NULL or empty receipt are never
            // deleted.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Clean up any duplicate receipts before adding the unique constraint.
                // Keep the newest job per receipt, delete older duplicates.
                database.execSQL(
                    """
                    DELETE FROM job_queue WHERE receipt IS NOT NULL AND receipt != '' AND id != (
                        SELECT j2.id FROM job_queue AS j2
                        WHERE j2.receipt = job_queue.receipt
                        ORDER BY j2.createdAt DESC, j2.id DESC LIMIT 1
                    )
                """
                )
                // SQLite treats NULLs as distinct in a unique index, so any number of jobs may
                // have a NULL receipt. Two jobs with the same non-NULL receipt can no longer
                // coexist after this index exists.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_job_queue_receipt` ON `job_queue` (`receipt`)")
            }
        }

        /** v47 → 48: Worker SMS capability flag + parsed_messages originalWorkerId. */
        val MIGRATION_47_48 = object : Migration(47, 48) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The column name is snake_case, unlike most columns in this file, and the
                // entity's column mapping must use the same spelling. Existing workers default to
                // 1.
                database.execSQL("ALTER TABLE worker_devices ADD COLUMN `sms_capable` INTEGER NOT NULL DEFAULT 1")
                database.execSQL("ALTER TABLE parsed_messages ADD COLUMN `originalWorkerId` TEXT DEFAULT NULL")
            }
        }

        /** v48 → 49: Worker display_name field. */
        val MIGRATION_48_49 = object : Migration(48, 49) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing workers get a NULL `display_name`.
                database.execSQL("ALTER TABLE worker_devices ADD COLUMN `display_name` TEXT DEFAULT NULL")
            }
        }

        /** v49 → 50: Add mpesaTimestamp to parsed_messages. */
        val MIGRATION_49_50 = object : Migration(49, 50) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing parsed messages get NULL in `mpesaTimestamp`, so readers must handle
                // its absence for older rows.
                database.execSQL("ALTER TABLE parsed_messages ADD COLUMN `mpesaTimestamp` INTEGER DEFAULT NULL")
            }
        }

        /** v50 → 51: Imported customers table. */
        val MIGRATION_50_51 = object : Migration(50, 51) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `imported_customers` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `phone` TEXT NOT NULL,
                        `name` TEXT,
                        `totalSpentCents` INTEGER NOT NULL DEFAULT 0,
                        `transactionCount` INTEGER NOT NULL DEFAULT 0,
                        `lastSeen` INTEGER NOT NULL DEFAULT 0,
                        `importedAt` INTEGER NOT NULL DEFAULT 0
                    )
                """
                )
                // The unique index on `phone` allows at most one imported row per exact phone
                // string. Two spellings of the same number count as different phones.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_imported_customers_phone` ON `imported_customers` (`phone`)")
            }
        }

        /** v51 → 52: Unified customers table merging imported_customers + derived customers from parsed_messages. */
        val MIGRATION_51_52 = object : Migration(51, 52) {
            // The two inserts run in a fixed order, and the phone column is the primary key with
            // INSERT OR IGNORE. When a phone appears both in `parsed_messages` and in
            // `imported_customers`, the transaction-derived row wins and the imported name and
            // totals for that phone are dropped. Messages whose `msisdn` is NULL, empty or
            // 'UNKNOWN' produce no customer. The `imported_customers` table is kept as it is.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create unified customers table
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `customers` (
                        `phone` TEXT NOT NULL PRIMARY KEY,
                        `name` TEXT,
                        `localPhone` TEXT,
                        `totalSpentCents` INTEGER NOT NULL DEFAULT 0,
                        `transactionCount` INTEGER NOT NULL DEFAULT 0,
                        `lastSeen` INTEGER NOT NULL DEFAULT 0,
                        `source` TEXT NOT NULL DEFAULT 'TRANSACTION'
                    )
                """
                )
                // In the aggregate below, `name` takes MAX(customerName), the greatest non-NULL
                // name in text order. `totalSpentCents` adds only rows whose status is 'SUCCESS',
                // while `transactionCount` counts every row. For example, three messages of 100,
                // 200 and 300 cents where only the last succeeded give a total of 300 and a count
                // of 3.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_customers_name` ON `customers` (`name`)")
                // `localPhone` is derived in both inserts. A 12-character number starting with
                // '254' keeps its characters from position 4 onward, prefixed with '0', so
                // '254712345678' becomes '0712345678'. Any other value is copied unchanged.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_customers_localPhone` ON `customers` (`localPhone`)")

                // Aggregate transaction-derived customers from parsed_messages
                database.execSQL(
                    """
                    INSERT OR IGNORE INTO customers (phone, name, localPhone, totalSpentCents, transactionCount, lastSeen, source)
                    SELECT
                        msisdn,
                        MAX(customerName),
                        CASE
                            WHEN msisdn LIKE '254%' AND LENGTH(msisdn) = 12 THEN '0' || SUBSTR(msisdn, 4)
                            ELSE msisdn
                        END,
                        COALESCE(SUM(CASE WHEN status = 'SUCCESS' THEN amountCents ELSE 0 END), 0),
                        COUNT(*),
                        MAX(receivedAt),
                        'TRANSACTION'
                    FROM parsed_messages
                    WHERE msisdn IS NOT NULL AND msisdn != '' AND msisdn != 'UNKNOWN'
                    GROUP BY msisdn
                """
                )

                // Insert imported customers that aren't already in aggregated ones
                database.execSQL(
                    """
                    INSERT OR IGNORE INTO customers (phone, name, localPhone, totalSpentCents, transactionCount, lastSeen, source)
                    SELECT
                        phone,
                        name,
                        CASE
                            WHEN phone LIKE '254%' AND LENGTH(phone) = 12 THEN '0' || SUBSTR(phone, 4)
                            ELSE phone
                        END,
                        totalSpentCents,
                        transactionCount,
                        lastSeen,
                        'IMPORTED'
                    FROM imported_customers
                """
                )

                // Add maskedMsisdn, msisdnResolved and msisdnSource columns to parsed_messages
                database.execSQL("ALTER TABLE `parsed_messages` ADD COLUMN `maskedMsisdn` TEXT DEFAULT NULL")
                // These columns are added after the aggregate, which does not read them, so the
                // order here does not affect it. Every existing message starts with
                // `msisdnResolved` 0 and NULL masked value and source.
                database.execSQL("ALTER TABLE `parsed_messages` ADD COLUMN `msisdnResolved` INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE `parsed_messages` ADD COLUMN `msisdnSource` TEXT DEFAULT NULL")
            }
        }

        /** v52 → 53: Add index on parsed_messages(msisdn, receivedAt) for customer transaction queries. */
        val MIGRATION_52_53 = object : Migration(52, 53) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // With `msisdn` first, this index serves queries that filter on a number and then
                // order or range on `receivedAt`. A query on `receivedAt` alone cannot use it as a
                // lookup key.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_parsed_messages_msisdn_receivedAt` ON `parsed_messages` (`msisdn`, `receivedAt`)")
            }
        }

        /** v53 → 54: Add auto-forward fields to parsed_messages. */
        val MIGRATION_53_54 = object : Migration(53, 54) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows start as not auto-forwarded, with a NULL forwarding time.
                database.execSQL("ALTER TABLE parsed_messages ADD COLUMN maskedAutoForwarded INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE parsed_messages ADD COLUMN forwardedTo334At INTEGER")
            }
        }

        /** v54 → 55: Add payment columns to subscription_transactions. */
        val MIGRATION_54_55 = object : Migration(54, 55) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // All four payment columns are nullable, so older subscription transactions keep
                // NULL for phone, request IDs and receipt.
                database.execSQL("ALTER TABLE subscription_transactions ADD COLUMN `phoneNumber` TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE subscription_transactions ADD COLUMN `checkoutRequestId` TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE subscription_transactions ADD COLUMN `paymentRequestId` TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE subscription_transactions ADD COLUMN `mpesaReceipt` TEXT DEFAULT NULL")
            }
        }

        /** v55 → 56: Add online ordering fields to offers and chat_orders. */
        val MIGRATION_55_56 = object : Migration(55, 56) {
            // With these defaults, existing offers are hidden from the online storefront and
            // existing chat orders are labelled 'SMS' with no online order ID.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Offer: mark as visible on online storefront
                database.execSQL("ALTER TABLE offers ADD COLUMN `isOnlineVisible` INTEGER NOT NULL DEFAULT 0")
                // ChatOrder: track order origin
                database.execSQL("ALTER TABLE chat_orders ADD COLUMN `source` TEXT NOT NULL DEFAULT 'SMS'")
                // ChatOrder: link back to online store order ID
                database.execSQL("ALTER TABLE chat_orders ADD COLUMN `onlineOrderId` TEXT DEFAULT NULL")
            }
        }

        /** v56 → 57: Add composite index for job queue queries. */
        val MIGRATION_56_57 = object : Migration(56, 57) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The column order lets queries that filter by `status` and then sort by
                // `priority` and `createdAt` read from the index. A query that does not filter on
                // `status` gets no lookup benefit from it.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_job_queue_status_priority_createdAt` ON `job_queue` (`status`, `priority`, `createdAt`)")
            }
        }

        /** v57 → 58: Add time window selling fields to offers. */
        val MIGRATION_57_58 = object : Migration(57, 58) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Both window columns are nullable, and existing offers get NULL in each.
                database.execSQL("ALTER TABLE offers ADD COLUMN windowStartMinutes INTEGER")
                database.execSQL("ALTER TABLE offers ADD COLUMN windowEndMinutes INTEGER")
            }
        }

        /** v58 → 59: Add originalReceivedAt to job_queue to preserve real SMS arrival time. */
        val MIGRATION_58_59 = object : Migration(58, 59) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Jobs queued before this step have a NULL `originalReceivedAt`.
                database.execSQL("ALTER TABLE job_queue ADD COLUMN originalReceivedAt INTEGER")
            }
        }

        /** v59 → 60: Add reversed_receipts table and reversedAt on parsed_messages. */
        val MIGRATION_59_60 = object : Migration(59, 60) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Keying the table on `receipt` text allows at most one reversal row per receipt.
                // Only `reversedAt` and `source` are required, and the amount, names and raw text
                // may be NULL.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `reversed_receipts` (
                        `receipt` TEXT PRIMARY KEY NOT NULL,
                        `reversedAt` INTEGER NOT NULL,
                        `amountCents` INTEGER,
                        `customerName` TEXT,
                        `orgName` TEXT,
                        `source` TEXT NOT NULL,
                        `raw` TEXT
                    )
                """
                )
                // Existing parsed messages get a NULL `reversedAt`.
                database.execSQL("ALTER TABLE parsed_messages ADD COLUMN reversedAt INTEGER")
            }
        }
    }
}
