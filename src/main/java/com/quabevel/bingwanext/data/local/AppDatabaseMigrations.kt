/*
 * Moves the app's Room SQLite schema forward one version at a time, from 2 up to 32. Each
 * Migration object sends raw SQL through SupportSQLiteDatabase.execSQL. Room chains these steps
 * from the installed version to the target version, so each migration assumes the exact tables
 * left by the steps before it. For example, 21→22 rebuilds the worker_devices table that 12→13
 * created, and the steps from 24→25 through 26→27 add columns to that rebuilt table. Most steps
 * create tables or indexes, or add columns with defaults so older rows stay valid, and a few also
 * seed rows stamped with one timestamp per call. Two public helpers outside the chain insert
 * default offers and default auto-reply templates into tables that the migrations create.
 */
package com.quabevel.bingwanext.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Every migration is a val, built once when the object is first used, and each one covers exactly
 * one version step. Room only applies the migrations passed to its database builder, so if any
 * single step is left out, Room has no path across that gap for databases at that version.
 */
object AppDatabaseMigrations {

    // =====================
    // Migration 2 -> 3
    // Adds log_entries table with a timestamp index.
    // =====================
    val MIGRATION_2_3: Migration = object : Migration(2, 3) {
        // The table and the index both use IF NOT EXISTS, so creation is skipped whenever an
        // object of that name already exists, whatever its columns. Only stack_trace and metadata
        // may be NULL; every other column must be supplied on each insert.
        override fun migrate(database: SupportSQLiteDatabase) {
            // Create persistent log entries table
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `log_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `level` TEXT NOT NULL, `tag` TEXT NOT NULL, `message` TEXT NOT NULL, `stack_trace` TEXT, `category` TEXT NOT NULL, `source` TEXT NOT NULL, `metadata` TEXT)"
            )
            
            // Create index on timestamp
            database.execSQL("CREATE INDEX IF NOT EXISTS `idx_log_timestamp` ON `log_entries` (`timestamp`)")
        }
    }

    /**
     * Rebuilds offers in four steps: create the new table, copy the rows, drop the old table,
     * rename the new one. SQLite's ALTER TABLE cannot redefine an existing column, which is why
     * the table is rebuilt. The copy carries each row's id across unchanged.
     */
    val MIGRATION_3_4: Migration = object : Migration(3, 4) {
        // The INSERT…SELECT names all thirteen columns, so the old offers table must already have
        // each of them. Copied rows must meet the new NOT NULL rules: a NULL description copies
        // fine, but a NULL priority aborts the statement. Copying explicit ids into an
        // AUTOINCREMENT table also raises SQLite's stored sequence to the largest copied id, so
        // later inserts continue above it.
        override fun migrate(database: SupportSQLiteDatabase) {
            // Create the new offers table
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `offers_new` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`name` TEXT NOT NULL, " +
                        "`ussdTemplate` TEXT NOT NULL, " +
                        "`priceCents` INTEGER NOT NULL, " +
                        "`category` TEXT NOT NULL, " +
                        "`deliveryMethod` TEXT NOT NULL, " +
                        "`description` TEXT, " +
                        "`priority` INTEGER NOT NULL, " +
                        "`isActive` INTEGER NOT NULL, " +
                        "`successCount` INTEGER NOT NULL, " +
                        "`failureCount` INTEGER NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL)"
            )

            // Copy existing data (if any) from old table to new
            database.execSQL(
                "INSERT INTO offers_new (id, name, ussdTemplate, priceCents, category, deliveryMethod, description, priority, isActive, successCount, failureCount, createdAt, updatedAt) " +
                        "SELECT id, name, ussdTemplate, priceCents, category, deliveryMethod, description, priority, isActive, successCount, failureCount, createdAt, updatedAt FROM offers"
            )
            // The drop comes only after the copy, and before the rename, because the name offers
            // has to be free before offers_new can take it.
            database.execSQL("DROP TABLE offers")
            // Dropping the old table also removes any indexes it had, and none are recreated here,
            // so after the rename the table is indexed only by its primary key.
            database.execSQL("ALTER TABLE offers_new RENAME TO offers")
        }
    }

    // No schema change
    val MIGRATION_4_5: Migration = object : Migration(4, 5) {
        // An empty body still counts as a step, so Room can move a version-4 database to 5 without
        // running any statement.
        override fun migrate(database: SupportSQLiteDatabase) {
            // Intentionally left blank: version bump only
        }
    }

    // =====================
    // Migration 5 -> 6
    // Adds commission_entries table and commissionProcessed flag on parsed_messages.
    // =====================
    val MIGRATION_5_6: Migration = object : Migration(5, 6) {
        // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so the
        // DEFAULT 0 below is required as well as filling older rows. In commission_entries, msisdn
        // and receipt may be NULL, while amountCents, message and receivedAt are required.
        override fun migrate(database: SupportSQLiteDatabase) {
            // Create commission entries table
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `commission_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `msisdn` TEXT, `amountCents` INTEGER NOT NULL, `message` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, `receipt` TEXT)"
            )
            // This index on receivedAt serves filtering and ordering of commission rows by receive
            // time.
            database.execSQL("CREATE INDEX IF NOT EXISTS `idx_commission_received` ON `commission_entries` (`receivedAt`)")

            // Add commissionProcessed column (default 0 = false for legacy rows)
            database.execSQL("ALTER TABLE parsed_messages ADD COLUMN commissionProcessed INTEGER NOT NULL DEFAULT 0")
        }
    }

    // =====================
    // Migration 6 -> 7
    // Adds auto_reply_templates table for auto-reply feature
    // =====================
    val MIGRATION_6_7: Migration = object : Migration(6, 7) {
        // isDefault falls back to 0, so a row inserted without it counts as a non-default
        // template. Every other column except id must be given on insert.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `auto_reply_templates` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`type` TEXT NOT NULL, " +
                        "`title` TEXT NOT NULL, " +
                        "`message` TEXT NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, " +
                        "`isDefault` INTEGER NOT NULL DEFAULT 0)"
            )
            // This index is not unique, so several templates may share one type. The seeding
            // methods insert their rows without checking whether a type already exists.
            database.execSQL("CREATE INDEX IF NOT EXISTS `idx_auto_reply_type` ON `auto_reply_templates` (`type`)")
        }
    }

    // =====================
    // Migration 7 -> 8
    // Adds transaction_logs table
    // =====================
    val MIGRATION_7_8: Migration = object : Migration(7, 8) {
        // transactionId is a plain INTEGER with no foreign key, so log rows are neither checked
        // against nor deleted with any other table's rows. Only details is optional.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `transaction_logs` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`transactionId` INTEGER NOT NULL, " +
                        "`timestamp` INTEGER NOT NULL, " +
                        "`level` TEXT NOT NULL, " +
                        "`tag` TEXT NOT NULL, " +
                        "`message` TEXT NOT NULL, " +
                        "`details` TEXT)"
            )
            // The first index serves fetching all log rows of one transaction. The next one serves
            // range scans and ordering by timestamp.
            database.execSQL("CREATE INDEX IF NOT EXISTS `idx_transaction_logs_id` ON `transaction_logs` (`transactionId`)")
            database.execSQL("CREATE INDEX IF NOT EXISTS `idx_transaction_logs_timestamp` ON `transaction_logs` (`timestamp`)")
        }
    }

    // =====================
    // Migration 8 -> 9
    // Adds indices on parsed_messages
    // =====================
    val MIGRATION_8_9: Migration = object : Migration(8, 9) {
        // These statements assume parsed_messages already has status, ussdDialedAt, nextRetryAt
        // and receipt columns; creating an index on a missing column fails the migration.
        override fun migrate(database: SupportSQLiteDatabase) {
            // Add indices to parsed_messages table
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_parsed_messages_status` ON `parsed_messages` (`status`)")
            // This index and the one on nextRetryAt are plain, non-unique indexes that serve
            // queries comparing or ordering those timestamps.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_parsed_messages_ussdDialedAt` ON `parsed_messages` (`ussdDialedAt`)")
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_parsed_messages_nextRetryAt` ON `parsed_messages` (`nextRetryAt`)")
            // Creating this unique index fails if existing rows share a non-null receipt. Rows
            // with a NULL receipt never clash, because SQLite treats each NULL as distinct in a
            // unique index. From then on, an insert that repeats a receipt hits a constraint
            // conflict.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_parsed_messages_receipt` ON `parsed_messages` (`receipt`)")
        }
    }

    // =====================
    // Migration 9 -> 10
    // Adds statistics table
    // =====================
    val MIGRATION_9_10: Migration = object : Migration(9, 10) {
        // value is REAL, so fractional measurements fit. reference_id and metadata are optional,
        // while type and timestamp are required on every row.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS statistics (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    type TEXT NOT NULL,
                    reference_id TEXT,
                    value REAL NOT NULL,
                    timestamp INTEGER NOT NULL,
                    metadata TEXT
                )
            """
            )

            // Add indices for efficient querying
            database.execSQL("CREATE INDEX IF NOT EXISTS index_statistics_type_timestamp ON statistics(type, timestamp)")
            // The composite (type, timestamp) index created above serves queries such as type = X
            // with a timestamp range. This index covers queries that filter or order by timestamp
            // alone.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_statistics_timestamp ON statistics(timestamp)")
            // Queries on type alone can also use the leading column of the composite index;
            // SQLite's planner chooses between the two.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_statistics_type ON statistics(type)")
        }
    }

    // =====================
    // Migration 10 -> 11
    // Adds isActive and isUserModified columns to auto_reply_templates
    // and seeds 7 default templates
    // =====================
    val MIGRATION_10_11: Migration = object : Migration(10, 11) {
        // Both columns are added before seeding because the seed inserts name isActive and
        // isUserModified and would fail without them. Existing rows take isActive 1 and
        // isUserModified 0 from the defaults.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE auto_reply_templates ADD COLUMN isActive INTEGER NOT NULL DEFAULT 1")
            database.execSQL("ALTER TABLE auto_reply_templates ADD COLUMN isUserModified INTEGER NOT NULL DEFAULT 0")
            // Seeding runs every time this step runs, so templates already in the table stay and
            // the seven defaults are added beside them, with no check by type.
            seedDefaultTemplates(database)
        }

        // All seven rows share one timestamp read at the start, so createdAt equals updatedAt
        // across the whole batch. That Long is pasted into the SQL text. The message texts are
        // plain literals containing no apostrophe, so they need no quote escaping, and their <...>
        // placeholders are stored exactly as written.
        private fun seedDefaultTemplates(database: SupportSQLiteDatabase) {
            val now = System.currentTimeMillis()

            // Each insert sets isDefault 1, isActive 1 and isUserModified 0. This SUCCESS text
            // uses <offerName> and <mpesaCode> but not <firstName>.
            database.execSQL("""
                INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
                VALUES ('SUCCESS', 'Successful Purchase', 
                        'Thank you! Your <offerName> bundle has been processed successfully. Receipt: <mpesaCode>. Enjoy your bundle!',
                        $now, $now, 1, 1, 0)
            """)
            database.execSQL("""
                INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
                VALUES ('FAILURE', 'Failed Purchase', 
                        'Hello <firstName>, we could not process your <offerName> bundle purchase. Receipt: <mpesaCode>. Please try again or contact support.',
                        $now, $now, 1, 1, 0)
            """)
            // RETRY is the only text here that carries <retryDelay>, next to <firstName>,
            // <offerName> and <mpesaCode>.
            database.execSQL("""
                INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
                VALUES ('RETRY', 'Retry Scheduled', 
                        'Hi <firstName>, your <offerName> bundle purchase failed temporarily. We will automatically retry in <retryDelay> minutes. Receipt: <mpesaCode>.',
                        $now, $now, 1, 1, 0)
            """)
            // OFFER_UNAVAILABLE uses <amount> in place of <offerName>, since its text names the
            // paid amount rather than an offer.
            database.execSQL("""
                INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
                VALUES ('OFFER_UNAVAILABLE', 'Offer Unavailable', 
                        'Hi <firstName>, there is no bundle offer matching the amount you paid (Ksh. <amount>). Receipt: <mpesaCode>. Please contact support for assistance.',
                        $now, $now, 1, 1, 0)
            """)
            // Unlike the other six rows, this ALREADY_RECOMMENDED text has no <mpesaCode>
            // placeholder.
            database.execSQL("""
                INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
                VALUES ('ALREADY_RECOMMENDED', 'Already Purchased', 
                        'Hello <firstName>, you have already purchased the <offerName> bundle today. Please try again tomorrow or choose a different bundle.',
                        $now, $now, 1, 1, 0)
            """)
            // APP_PAUSED puts <amount> and <mpesaCode> together inside parentheses in one
            // sentence.
            database.execSQL("""
                INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
                VALUES ('APP_PAUSED', 'Service Paused', 
                        'Hi <firstName>, our bundle service is temporarily paused for maintenance. Your payment (Ksh. <amount>, Receipt: <mpesaCode>) is safe and will be processed shortly. Thank you for your patience.',
                        $now, $now, 1, 1, 0)
            """)
            // BLACKLISTED uses only <firstName> and <mpesaCode>, closing the set of seven types
            // that this step adds.
            database.execSQL("""
                INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
                VALUES ('BLACKLISTED', 'Account Restricted', 
                        'Hello <firstName>, your account is currently restricted from purchasing bundles. Receipt: <mpesaCode>. Please contact support for assistance.',
                        $now, $now, 1, 1, 0)
            """)
        }
    }

    // =====================
    // Migration 11 -> 12
    // Adds customerName column to parsed_messages
    // =====================
    val MIGRATION_11_12: Migration = object : Migration(11, 12) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The column may be NULL and defaults to NULL, so every existing parsed_messages row
            // reads customerName as NULL after this step.
            database.execSQL("ALTER TABLE parsed_messages ADD COLUMN customerName TEXT DEFAULT NULL")
        }
    }

    // =====================
    // Migration 12 -> 13
    // Adds worker_devices, job_queue and app_config tables
    // =====================
    val MIGRATION_12_13: Migration = object : Migration(12, 13) {
        // Creates three separate tables, with worker_devices first so that job_queue's foreign key
        // names a table that already exists. Index creation comes last, after the tables it refers
        // to.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS worker_devices (
                    id TEXT PRIMARY KEY NOT NULL,
                    name TEXT NOT NULL,
                    ipAddress TEXT NOT NULL,
                    status TEXT NOT NULL,
                    capabilities TEXT NOT NULL,
                    lastHeartbeat INTEGER NOT NULL,
                    registeredAt INTEGER NOT NULL,
                    stats TEXT
                )
            """
            )

            // Job ids are TEXT primary keys, so callers supply them. retryCount has no default and
            // must be given on each insert. When SQLite enforces foreign keys, deleting a worker
            // sets assignedWorkerId to NULL on its jobs instead of deleting them.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS job_queue (
                    id TEXT PRIMARY KEY NOT NULL,
                    type TEXT NOT NULL,
                    priority INTEGER NOT NULL,
                    payload TEXT NOT NULL,
                    status TEXT NOT NULL,
                    assignedWorkerId TEXT,
                    createdAt INTEGER NOT NULL,
                    startedAt INTEGER,
                    completedAt INTEGER,
                    result TEXT,
                    error TEXT,
                    retryCount INTEGER NOT NULL,
                    FOREIGN KEY(assignedWorkerId) REFERENCES worker_devices(id) ON DELETE SET NULL
                )
            """
            )

            // Because key is the primary key, the table holds at most one row per key. Writing an
            // existing key again raises a conflict unless the insert replaces it.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS app_config (
                    key TEXT PRIMARY KEY NOT NULL,
                    value TEXT NOT NULL,
                    updatedAt INTEGER NOT NULL
                )
            """
            )

            // Indices for job_queue
            database.execSQL("CREATE INDEX IF NOT EXISTS index_job_queue_status ON job_queue(status)")
            // Indexing assignedWorkerId serves lookups of one worker's jobs, and also the SET NULL
            // action, which must find child rows when a worker is deleted. The status index above
            // serves filtering jobs by state.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_job_queue_assignedWorkerId ON job_queue(assignedWorkerId)")

            // Indices for worker_devices
            database.execSQL("CREATE INDEX IF NOT EXISTS index_worker_devices_status ON worker_devices(status)")

        }
    }

    // =====================
    // Migration 13 -> 14
    // No schema change.
    // =====================
    val MIGRATION_13_14: Migration = object : Migration(13, 14) {
        // Together with 14→15, this lets a version-13 database reach 15 with no statements run.
        // Room still checks the resulting tables against the schema it expects for the new
        // version.
        override fun migrate(database: SupportSQLiteDatabase) {
            // Intentionally left blank: version bump only.
        }
    }

    // =====================
    // Migration 14 -> 15
    // No schema change.
    // =====================
    val MIGRATION_14_15: Migration = object : Migration(14, 15) {
        // The schema at 15 is exactly what 13 left, so 15→16 finds job_queue as 12→13 created it.
        override fun migrate(database: SupportSQLiteDatabase) {
            // Intentionally left blank: version bump only.
        }
    }

    // =====================
    // Migration 15 -> 16
    // Adds `receipt` column to `job_queue`.
    // =====================
    val MIGRATION_15_16: Migration = object : Migration(15, 16) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // receipt is nullable and defaults to NULL. Unlike parsed_messages.receipt, it has no
            // index and no unique constraint here.
            database.execSQL("ALTER TABLE job_queue ADD COLUMN receipt TEXT DEFAULT NULL")
        }
    }

    // =====================
    // Migration 16 -> 17
    // Adds the `subscriptions` table.
    // =====================
    val MIGRATION_16_17: Migration = object : Migration(16, 17) {
        // Every column is required. isActive is an INTEGER holding 0 or 1, which is how Room
        // stores a Boolean, and the start and end dates are INTEGER values.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS subscriptions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    planType TEXT NOT NULL,
                    startDate INTEGER NOT NULL,
                    endDate INTEGER NOT NULL,
                    isActive INTEGER NOT NULL,
                    createdAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL
                )
            """
            )
        }
    }

    // =====================
    // Migration 17 -> 18
    // No schema change.
    // =====================
    val MIGRATION_17_18: Migration = object : Migration(17, 18) {
        // An empty step from 17 to 18, which leaves the subscriptions table from 16→17 unchanged.
        override fun migrate(database: SupportSQLiteDatabase) {
            // Intentionally left blank: version bump only.
        }
    }

    // =====================
    // Migration 18 -> 19
    // Adds USSD flow tables and seeds two default flows with their steps
    // and success/failure keywords.
    // =====================
    val MIGRATION_18_19: Migration = object : Migration(18, 19) {
        // Creates the parent ussd_flows table first, then three child tables that reference it
        // with ON DELETE CASCADE. When foreign keys are enforced, deleting a flow also removes its
        // steps and keywords. The indexes come next and the seed comes last, because the seed
        // writes into all four tables.
        override fun migrate(database: SupportSQLiteDatabase) {
            // Omitted values default to timeout 35, isActive 1 and priority 0. The seed still
            // writes all three explicitly.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS ussd_flows (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    name TEXT NOT NULL,
                    rootCode TEXT NOT NULL,
                    timeout INTEGER NOT NULL DEFAULT 35,
                    isActive INTEGER NOT NULL DEFAULT 1,
                    priority INTEGER NOT NULL DEFAULT 0,
                    createdAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL
                )
            """
            )
            // Step timeout defaults to 15. send and input are both nullable, and each seeded step
            // fills exactly one of them.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS ussd_flow_steps (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    flowId INTEGER NOT NULL,
                    stepIndex INTEGER NOT NULL,
                    expectKeywords TEXT NOT NULL,
                    send TEXT,
                    input TEXT,
                    timeout INTEGER NOT NULL DEFAULT 15,
                    FOREIGN KEY(flowId) REFERENCES ussd_flows(id) ON DELETE CASCADE
                )
            """
            )
            // Each success keyword row belongs to one flow, so the same phrase is stored once per
            // flow rather than shared.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS ussd_flow_success_keywords (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    flowId INTEGER NOT NULL,
                    keyword TEXT NOT NULL,
                    FOREIGN KEY(flowId) REFERENCES ussd_flows(id) ON DELETE CASCADE
                )
            """
            )
            // Failure rows add an errorType text beside the keyword, grouping phrases under a
            // named type.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS ussd_flow_failure_keywords (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    flowId INTEGER NOT NULL,
                    errorType TEXT NOT NULL,
                    keyword TEXT NOT NULL,
                    FOREIGN KEY(flowId) REFERENCES ussd_flows(id) ON DELETE CASCADE
                )
            """
            )
            // The three flowId indexes serve per-flow lookups and the child-row search that a
            // cascade delete performs.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_ussd_flow_steps_flowId ON ussd_flow_steps(flowId)")
            database.execSQL("CREATE INDEX IF NOT EXISTS index_ussd_flow_success_keywords_flowId ON ussd_flow_success_keywords(flowId)")
            database.execSQL("CREATE INDEX IF NOT EXISTS index_ussd_flow_failure_keywords_flowId ON ussd_flow_failure_keywords(flowId)")
            // This rootCode index is not unique, so two flows may share one root code.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_ussd_flows_rootCode ON ussd_flows(rootCode)")
            // Runs last, after every table and index this step creates exists.
            seedDefaultUssdFlows(database)
        }

        // Steps and keywords are written with the fixed flowIds 1L and 2L. These match the new
        // flows only when ussd_flows starts empty, because AUTOINCREMENT then gives the first
        // inserted flow id 1 and the second id 2.
        private fun seedDefaultUssdFlows(database: SupportSQLiteDatabase) {
            // One timestamp serves both flows, so both get the same createdAt and updatedAt.
            val now = System.currentTimeMillis()

            // Thirteen phrases shared by both flows. Inserting them once per flow gives 26 success
            // rows in all.
            val successKeywords = listOf(
                "you have successfully", "purchase successful", "transaction completed",
                "bundle activated", "recommendation for", "submitted successfully",
                "message has been sent successfully", "kindly wait", "tafadhali subiri", "umetuma shilingi",
                "your request is complete", "transaction successful", "bundle purchase successful"
            )

            // Twelve error types holding 42 phrases in total. mapOf keeps insertion order, so rows
            // are written in the listed order, and running the list for both flows gives 84
            // failure rows.
            val failureKeywords = mapOf(
                "INSUFFICIENT_AIRTIME" to listOf(
                    "insufficient airtime", "not enough airtime", "do not have sufficient airtime",
                    "don't have sufficient airtime", "you do not have sufficient airtime",
                    "you don't have sufficient airtime", "not have sufficient airtime",
                    "sorry, you do not have sufficient airtime", "sorry you do not have sufficient airtime",
                    "sufficient airtime"
                ),
                "INSUFFICIENT_BALANCE" to listOf(
                    "insufficient account balance", "insufficient balance", "low balance",
                    "do not have enough balance", "don't have enough balance", "you do not have enough balance",
                    "you don't have enough balance"
                ),
                "CONNECTION_PROBLEM" to listOf("connection problem", "connection issue"),
                "SERVICE_UNAVAILABLE" to listOf("service unavailable", "service is unavailable"),
                "TRY_AGAIN_LATER" to listOf(
                    "please try again later", "try again later", "not able to process your request",
                    "max number of menu retries", "maximum retries exceeded", "invalid choice"
                ),
                "OKOA_JAHAZI_FAILURE" to listOf("okoa jahazi", "has okoa jahazi"),
                "ALREADY_RECOMMENDED" to listOf("already been recommended", "has already been recommended"),
                "EXCESSIVE_SQLS" to listOf("excessive sqls", "excessive sql"),
                "INVALID_NUMBER" to listOf("invalid number", "wrong number", "invalid phone"),
                "RECOMMENDATION_FAILED" to listOf("recommendation failed"),
                "TIMEOUT" to listOf("timeout", "session expired", "timed out"),
                "STEP_TIMEOUT" to listOf("step timed out", "no response received")
            )

            // Flow 1: SMS bundle
            database.execSQL(
                "INSERT INTO ussd_flows (name, rootCode, timeout, isActive, priority, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("SMS Bundle - 188", "*188#", 35, 1, 0, now, now)
            )
            // From here on, values travel as bound arguments, so the text needs no quote escaping.
            // expectKeywords holds a JSON array string. In this call flowId is 1, stepIndex is 0,
            // and send stores "8" exactly as written.
            database.execSQL(
                "INSERT INTO ussd_flow_steps (flowId, stepIndex, expectKeywords, send, timeout) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(1L, 0, "[\"text to win\",\"gift sms\"]", "8", 15)
            )
            // stepIndex rises by one per row, 0 through 5 for flow 1, giving six steps.
            database.execSQL(
                "INSERT INTO ussd_flow_steps (flowId, stepIndex, expectKeywords, send, timeout) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(1L, 1, "[\"buy daily\",\"sms bundle\",\"gift sms\"]", "1", 15)
            )
            // This step lists five expected phrases in its JSON array, which is more than any
            // other step.
            database.execSQL(
                "INSERT INTO ussd_flow_steps (flowId, stepIndex, expectKeywords, send, timeout) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(1L, 2, "[\"sms daily\",\"daily at\",\"20 sms\",\"200 sms\",\"unlimited sms\"]", "2", 15)
            )
            // This insert leaves send out, so it is NULL, and puts the literal text {{msisdn}}
            // into input.
            database.execSQL(
                "INSERT INTO ussd_flow_steps (flowId, stepIndex, expectKeywords, input, timeout) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(1L, 3, "[\"enter\",\"other number\",\"recipient\",\"phone\"]", "{{msisdn}}", 15)
            )
            // Step 4 goes back to filling send, with "1".
            database.execSQL(
                "INSERT INTO ussd_flow_steps (flowId, stepIndex, expectKeywords, send, timeout) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(1L, 4, "[\"confirm\",\"accept\",\"yes\"]", "1", 15)
            )
            // Step 5 is the last step of flow 1 and stores "2" in send.
            database.execSQL(
                "INSERT INTO ussd_flow_steps (flowId, stepIndex, expectKeywords, send, timeout) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(1L, 5, "[\"payment\",\"airtime\",\"pay\"]", "2", 15)
            )
            // Adds one row per phrase for flow 1, thirteen rows in all.
            for (keyword in successKeywords) {
                database.execSQL(
                    "INSERT INTO ussd_flow_success_keywords (flowId, keyword) VALUES (?, ?)",
                    arrayOf<Any>(1L, keyword)
                )
            }
            // Destructures each map entry into its type and phrase list. The inner loop then
            // writes one row per phrase, 42 rows for flow 1.
            for ((errorType, keywords) in failureKeywords) {
                for (keyword in keywords) {
                    database.execSQL(
                        "INSERT INTO ussd_flow_failure_keywords (flowId, errorType, keyword) VALUES (?, ?, ?)",
                        arrayOf<Any>(1L, errorType, keyword)
                    )
                }
            }

            // Flow 2: data bundle
            database.execSQL(
                "INSERT INTO ussd_flows (name, rootCode, timeout, isActive, priority, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("Data Bundle - 180", "*180#", 35, 1, 0, now, now)
            )
            // Flow 2 has five steps, stepIndex 0 through 4, each attached to flowId 2.
            database.execSQL(
                "INSERT INTO ussd_flow_steps (flowId, stepIndex, expectKeywords, send, timeout) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(2L, 0, "[\"recommend\",\"purchase\"]", "5", 15)
            )
            // Step 1 expects a single phrase.
            database.execSQL(
                "INSERT INTO ussd_flow_steps (flowId, stepIndex, expectKeywords, send, timeout) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(2L, 1, "[\"buy offer\"]", "2", 15)
            )
            // Like flow 1's step 3, this step stores {{msisdn}} in input and leaves send NULL.
            database.execSQL(
                "INSERT INTO ussd_flow_steps (flowId, stepIndex, expectKeywords, input, timeout) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(2L, 2, "[\"enter customer number\",\"phone\"]", "{{msisdn}}", 15)
            )
            // This step stores the literal {{offerCode}} in input.
            database.execSQL(
                "INSERT INTO ussd_flow_steps (flowId, stepIndex, expectKeywords, input, timeout) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(2L, 3, "[\"choose offer\"]", "{{offerCode}}", 15)
            )
            // The final step of flow 2 sends "1".
            database.execSQL(
                "INSERT INTO ussd_flow_steps (flowId, stepIndex, expectKeywords, send, timeout) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(2L, 4, "[\"confirm\"]", "1", 15)
            )
            // Writes the same thirteen success phrases again, this time under flowId 2.
            for (keyword in successKeywords) {
                database.execSQL(
                    "INSERT INTO ussd_flow_success_keywords (flowId, keyword) VALUES (?, ?)",
                    arrayOf<Any>(2L, keyword)
                )
            }
            // Repeats the 42 failure rows for flow 2, which brings the failure table to 84 rows.
            for ((errorType, keywords) in failureKeywords) {
                for (keyword in keywords) {
                    database.execSQL(
                        "INSERT INTO ussd_flow_failure_keywords (flowId, errorType, keyword) VALUES (?, ?, ?)",
                        arrayOf<Any>(2L, errorType, keyword)
                    )
                }
            }
        }
    }

    // =====================
    // Migration 19 -> 20
    // Drops the USSD flow tables. `DROP TABLE IF EXISTS` is a no-op when the table is absent.
    // =====================
    val MIGRATION_19_20: Migration = object : Migration(19, 20) {
        // The keyword and step tables go first, so by the time ussd_flows is dropped no other
        // table references it. The flows seeded by 18→19 and any later edits are deleted with the
        // tables, and no later step in this chain recreates them.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("DROP TABLE IF EXISTS ussd_flow_failure_keywords")
            database.execSQL("DROP TABLE IF EXISTS ussd_flow_success_keywords")
            database.execSQL("DROP TABLE IF EXISTS ussd_flow_steps")
            database.execSQL("DROP TABLE IF EXISTS ussd_flows")
        }
    }

    // =====================
    // Migration 20 -> 21
    // Adds `ussdMode` column to job_queue.
    // =====================
    val MIGRATION_20_21: Migration = object : Migration(20, 21) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // There is no default, so every existing job reads ussdMode as NULL.
            database.execSQL("ALTER TABLE job_queue ADD COLUMN ussdMode TEXT")
        }
    }

    // =====================
    // Migration 21 -> 22
    // worker_devices: drop the table created by migration 12→13 and recreate it
    // with the new column layout.
    // =====================
    val MIGRATION_21_22: Migration = object : Migration(21, 22) {
        // Replaces the table instead of altering it, so every existing worker row is lost and the
        // new table starts empty. The columns name, ipAddress, lastHeartbeat, registeredAt and
        // stats do not exist in the new layout.
        override fun migrate(database: SupportSQLiteDatabase) {
            // The drop must come first. Without it, the CREATE below would find an existing
            // worker_devices table and skip creation because of IF NOT EXISTS.
            database.execSQL("DROP TABLE IF EXISTS worker_devices")
            // The defaults let an insert that gives only id, device_name and ip_address succeed.
            // Such a row starts with status 'OFFLINE', battery_level -1, last_known_balance
            // 'Unknown' and capabilities '[]'.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS worker_devices (
                    id TEXT PRIMARY KEY NOT NULL,
                    device_name TEXT NOT NULL,
                    ip_address TEXT NOT NULL,
                    status TEXT NOT NULL DEFAULT 'OFFLINE',
                    last_seen INTEGER NOT NULL DEFAULT 0,
                    total_processed INTEGER NOT NULL DEFAULT 0,
                    success_count INTEGER NOT NULL DEFAULT 0,
                    failure_count INTEGER NOT NULL DEFAULT 0,
                    registered_at INTEGER NOT NULL DEFAULT 0,
                    battery_level INTEGER NOT NULL DEFAULT -1,
                    is_charging INTEGER NOT NULL DEFAULT 0,
                    last_known_balance TEXT NOT NULL DEFAULT 'Unknown',
                    today_airtime INTEGER NOT NULL DEFAULT 0,
                    today_commissions INTEGER NOT NULL DEFAULT 0,
                    capabilities TEXT NOT NULL DEFAULT '[]'
                )
            """
            )
        }
    }

    // =====================
    // Migration 22 -> 23
    // Add targetWorkerId to job_queue.
    // =====================
    val MIGRATION_22_23: Migration = object : Migration(22, 23) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Nullable with a NULL default, so existing jobs have no target worker.
            database.execSQL("ALTER TABLE job_queue ADD COLUMN targetWorkerId TEXT DEFAULT NULL")
        }
    }

    // =====================
    // Migration 23 -> 24
    // Adds offer details, customer name and raw message columns to job_queue.
    // =====================
    val MIGRATION_23_24: Migration = object : Migration(23, 24) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // SQLite adds one column per ALTER statement, hence four statements. Each column is
            // nullable, so existing jobs read NULL in all four.
            database.execSQL("ALTER TABLE job_queue ADD COLUMN offerId INTEGER DEFAULT NULL")
            database.execSQL("ALTER TABLE job_queue ADD COLUMN offerName TEXT DEFAULT NULL")
            database.execSQL("ALTER TABLE job_queue ADD COLUMN customerName TEXT DEFAULT NULL")
            database.execSQL("ALTER TABLE job_queue ADD COLUMN rawMessage TEXT DEFAULT NULL")
        }
    }

    // =====================
    // Migration 24 -> 25
    // Adds plan_name and tasks_remaining to worker_devices.
    // plan_name defaults to "Go Plan" for existing devices.
    // =====================
    val MIGRATION_24_25: Migration = object : Migration(24, 25) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Both columns are NOT NULL, so SQLite requires the defaults, which also fill every
            // existing worker row.
            database.execSQL("ALTER TABLE worker_devices ADD COLUMN plan_name TEXT NOT NULL DEFAULT 'Go Plan'")
            database.execSQL("ALTER TABLE worker_devices ADD COLUMN tasks_remaining INTEGER NOT NULL DEFAULT 0")
        }
    }

    // =====================
    // Migration 25 -> 26
    // Adds plan_expiry column to worker_devices (default 0).
    // =====================
    val MIGRATION_25_26: Migration = object : Migration(25, 26) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Existing workers get plan_expiry 0, the same value newly inserted rows get when they
            // omit it.
            database.execSQL("ALTER TABLE worker_devices ADD COLUMN plan_expiry INTEGER NOT NULL DEFAULT 0")
        }
    }

    // =====================
    // Migration 26 -> 27
    // Adds assignment_mode to worker_devices and two new tables:
    //   worker_amount_assignments
    //   worker_offer_assignments
    // Existing devices default to AUTOMATIC mode.
    // =====================
    val MIGRATION_26_27: Migration = object : Migration(26, 27) {
        // The column is added first, giving every existing worker 'AUTOMATIC'. The two tables that
        // follow both hang off worker_devices.id.
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE worker_devices ADD COLUMN assignment_mode TEXT NOT NULL DEFAULT 'AUTOMATIC'"
            )
            // With foreign keys enforced, deleting a worker cascades to its amount rows.
            // amountCents is required and not unique, so one worker may hold several amounts, or
            // the same amount twice.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS worker_amount_assignments (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    workerId TEXT NOT NULL,
                    amountCents INTEGER NOT NULL,
                    createdAt INTEGER NOT NULL,
                    FOREIGN KEY (workerId) REFERENCES worker_devices(id) ON DELETE CASCADE
                )
            """
            )
            // Indexes workerId for per-worker lookups and for the search that a cascade delete
            // runs.
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS index_worker_amount_assignments_workerId " +
                    "ON worker_amount_assignments(workerId)"
            )
            // The same layout as the amount table, with offerId in place of amountCents. offerId
            // has no foreign key to offers.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS worker_offer_assignments (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    workerId TEXT NOT NULL,
                    offerId INTEGER NOT NULL,
                    createdAt INTEGER NOT NULL,
                    FOREIGN KEY (workerId) REFERENCES worker_devices(id) ON DELETE CASCADE
                )
            """
            )
            // The matching workerId index for offer assignments.
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS index_worker_offer_assignments_workerId " +
                    "ON worker_offer_assignments(workerId)"
            )
        }
    }

    // =====================
    // Migration 27 -> 28
    // Adds blocked_customers table.
    // =====================
    val MIGRATION_27_28: Migration = object : Migration(27, 28) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // msisdn is the primary key, so each number is blocked at most once, and inserting it
            // again conflicts unless replaced. blockedAt defaults to 0 and blockedBy to 'user'.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS blocked_customers (
                    msisdn TEXT PRIMARY KEY NOT NULL,
                    reason TEXT,
                    customerName TEXT,
                    blockedAt INTEGER NOT NULL DEFAULT 0,
                    blockedBy TEXT NOT NULL DEFAULT 'user'
                )
            """
            )
        }
    }

    // =====================
    // Migration 28 -> 29
    // Adds promotions table.
    // =====================
    val MIGRATION_28_29: Migration = object : Migration(28, 29) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // id and promotionId are separate required TEXT columns. value and remainingValue are
            // integers, and every column must be given on insert since none has a default.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS promotions (
                    id TEXT PRIMARY KEY NOT NULL,
                    promotionId TEXT NOT NULL,
                    name TEXT NOT NULL,
                    type TEXT NOT NULL,
                    value INTEGER NOT NULL,
                    remainingValue INTEGER NOT NULL,
                    expiresAt INTEGER NOT NULL,
                    status TEXT NOT NULL,
                    syncedAt INTEGER NOT NULL
                )
            """
            )
        }
    }

    // =====================
    // Migration 29 -> 30
    // Adds subscription_plans table with a unique index on slug.
    // =====================
    val MIGRATION_29_30: Migration = object : Migration(29, 30) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // minAmount, durationHours, tasksPerKes and description may be NULL. The other columns
            // either are required (id, slug, name) or fall back to the defaults written here.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS subscription_plans (
                    id TEXT PRIMARY KEY NOT NULL,
                    slug TEXT NOT NULL,
                    name TEXT NOT NULL,
                    type TEXT NOT NULL DEFAULT 'time',
                    priceKes INTEGER NOT NULL DEFAULT 0,
                    minAmount INTEGER,
                    durationHours INTEGER,
                    tasksPerKes INTEGER,
                    description TEXT,
                    icon TEXT NOT NULL DEFAULT 'clock',
                    color TEXT NOT NULL DEFAULT '#10b981',
                    sortOrder INTEGER NOT NULL DEFAULT 0,
                    isFeatured INTEGER NOT NULL DEFAULT 0,
                    isActive INTEGER NOT NULL DEFAULT 1,
                    syncedAt INTEGER NOT NULL DEFAULT 0
                )
            """
            )
            // Unique on slug, so a second plan with an existing slug raises a conflict unless the
            // insert replaces the row.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS index_subscription_plans_slug " +
                    "ON subscription_plans(slug)"
            )
        }
    }

    // =====================
    // Migration 30 -> 31
    // Adds isDirty + lastConsumedAt to promotions table.
    // =====================
    val MIGRATION_30_31: Migration = object : Migration(30, 31) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Existing promotions start with isDirty 0. SQLite requires the NOT NULL column to
            // carry a default.
            database.execSQL("ALTER TABLE promotions ADD COLUMN isDirty INTEGER NOT NULL DEFAULT 0")
            // lastConsumedAt is nullable and reads NULL for every existing row.
            database.execSQL("ALTER TABLE promotions ADD COLUMN lastConsumedAt INTEGER DEFAULT NULL")
        }
    }

    // =====================
    // Migration 31 -> 32
    // Adds offerName to parsed_messages.
    // =====================
    val MIGRATION_31_32: Migration = object : Migration(31, 32) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // A nullable column, so every existing parsed_messages row reads offerName as NULL.
            database.execSQL("ALTER TABLE parsed_messages ADD COLUMN offerName TEXT DEFAULT NULL")
        }
    }

    /**
     * Inserts three offer rows without an id, letting AUTOINCREMENT assign the ids. There is no
     * existence check, so each call adds three more rows.
     */
    fun seedDefaultOffers(database: SupportSQLiteDatabase) {
        val now = System.currentTimeMillis()
        
        // The USSD templates are stored verbatim in ussdTemplate.
        val starterTemplate = "*188*8*1*2*BH*1*2#"
        val expressTemplate = "*144*1*AMT#"
        val dataTemplate = "*544*4*3*BH#"
        
        // Each array holds twelve values in the order of the INSERT column list: name,
        // ussdTemplate, priceCents, category, deliveryMethod, description, priority, isActive,
        // successCount, failureCount, createdAt, updatedAt. Prices are in cents, so 1000L is 10.00
        // and 5000L is 50.00. Every offer starts active with both counters at 0.
        val offers = listOf(
            arrayOf("Starter SMS", starterTemplate, 1000L, "SMS", "ADVANCED", "Daily 200 SMS", 10, 1, 0, 0, now, now),
            arrayOf("Express Airtime", expressTemplate, 2000L, "MINUTES", "EXPRESS", "Top up airtime", 5, 1, 0, 0, now, now),
            arrayOf("Data Bundle", dataTemplate, 5000L, "DATA", "ADVANCED", "2GB weekly bundle", 8, 1, 0, 0, now, now)
        )
        
        // Binds one array per row, so the values go in as arguments instead of being pasted into
        // the SQL text.
        for (offer in offers) {
            database.execSQL(
                "INSERT INTO offers (name, ussdTemplate, priceCents, category, deliveryMethod, description, priority, isActive, successCount, failureCount, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                offer
            )
        }
    }

    /**
     * Inserts nine templates: the same seven texts that 10→11 seeds, plus TOPUP_SUGGESTION and
     * UNMATCHED_TOPUP_SUGGESTION. The doubled apostrophe in you''ve and doesn''t is SQL's escape
     * for a single quote inside a literal. There is no check by type, so repeated calls add
     * duplicate rows.
     */
    fun seedDefaultAutoReplyTemplates(database: SupportSQLiteDatabase) {
        // One timestamp read serves all nine rows and is pasted into each statement as a number.
        val now = System.currentTimeMillis()

        // SUCCESS
        database.execSQL("""
            INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
            VALUES ('SUCCESS', 'Successful Purchase', 
                    'Thank you! Your <offerName> bundle has been processed successfully. Receipt: <mpesaCode>. Enjoy your bundle!',
                    $now, $now, 1, 1, 0)
        """)

        // FAILURE
        database.execSQL("""
            INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
            VALUES ('FAILURE', 'Failed Purchase', 
                    'Hello <firstName>, we could not process your <offerName> bundle purchase. Receipt: <mpesaCode>. Please try again or contact support.',
                    $now, $now, 1, 1, 0)
        """)

        // RETRY
        database.execSQL("""
            INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
            VALUES ('RETRY', 'Retry Scheduled', 
                    'Hi <firstName>, your <offerName> bundle purchase failed temporarily. We will automatically retry in <retryDelay> minutes. Receipt: <mpesaCode>.',
                    $now, $now, 1, 1, 0)
        """)

        // OFFER_UNAVAILABLE
        database.execSQL("""
            INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
            VALUES ('OFFER_UNAVAILABLE', 'Offer Unavailable', 
                    'Hi <firstName>, there is no bundle offer matching the amount you paid (Ksh. <amount>). Receipt: <mpesaCode>. Please contact support for assistance.',
                    $now, $now, 1, 1, 0)
        """)

        // ALREADY_RECOMMENDED
        database.execSQL("""
            INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
            VALUES ('ALREADY_RECOMMENDED', 'Already Purchased', 
                    'Hello <firstName>, you have already purchased the <offerName> bundle today. Please try again tomorrow or choose a different bundle.',
                    $now, $now, 1, 1, 0)
        """)

        // APP_PAUSED
        database.execSQL("""
            INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
            VALUES ('APP_PAUSED', 'Service Paused', 
                    'Hi <firstName>, our bundle service is temporarily paused for maintenance. Your payment (Ksh. <amount>, Receipt: <mpesaCode>) is safe and will be processed shortly. Thank you for your patience.',
                    $now, $now, 1, 1, 0)
        """)

        // BLACKLISTED
        database.execSQL("""
            INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
            VALUES ('BLACKLISTED', 'Account Restricted', 
                    'Hello <firstName>, your account is currently restricted from purchasing bundles. Receipt: <mpesaCode>. Please contact support for assistance.',
                    $now, $now, 1, 1, 0)
        """)

        // TOPUP_SUGGESTION
        database.execSQL("""
            INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
            VALUES ('TOPUP_SUGGESTION', 'Top-Up Suggestion (Already Purchased)', 
                    'Hi <firstName>, you''ve already received <offerName> today. To upgrade, top up: <topupOptions>. Receipt: <mpesaCode>.',
                    $now, $now, 1, 1, 0)
        """)

        // UNMATCHED_TOPUP_SUGGESTION
        database.execSQL("""
            INSERT INTO auto_reply_templates (type, title, message, createdAt, updatedAt, isDefault, isActive, isUserModified)
            VALUES ('UNMATCHED_TOPUP_SUGGESTION', 'Top-Up Suggestion (Unmatched Payment)', 
                    'Hi <firstName>, your payment of Ksh <amount> doesn''t match any available offer. Top up to get: <topupOptions>. Receipt: <mpesaCode>.',
                    $now, $now, 1, 1, 0)
        """)
    }
}
