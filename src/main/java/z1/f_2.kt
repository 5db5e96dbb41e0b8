package z1

import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * Implementation of [SupportSQLiteOpenHelper.Factory] that takes a [SupportSQLiteOpenHelper.Configuration] and creates a [d_2] from its values.
 */
class f_2 : SupportSQLiteOpenHelper.Factory {
    /**
     * The five configuration fields are passed by position, a through e, so their order must match
     * the d_2 constructor.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration):
            SupportSQLiteOpenHelper =
        d_2(configuration.context, configuration.name,
            configuration.callback, configuration.useNoBackupDirectory, configuration.allowDataLossOnRecovery)
}
