package androidx.sqlite.db.framework

import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * Implementation of [SupportSQLiteOpenHelper.Factory] that takes a [SupportSQLiteOpenHelper.Configuration] and creates a [FrameworkSQLiteOpenHelper] from its values.
 */
class FrameworkSQLiteOpenHelperFactory : SupportSQLiteOpenHelper.Factory {
    /**
     * The five configuration fields are passed by position, a through e, so their order must match
     * the FrameworkSQLiteOpenHelper constructor.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration):
            SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelper(configuration.context, configuration.name,
            configuration.callback, configuration.useNoBackupDirectory, configuration.allowDataLossOnRecovery)
}
