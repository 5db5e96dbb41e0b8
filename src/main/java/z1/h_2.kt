package z1

import android.database.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement

class h_2(private val statement: SQLiteStatement) : g_2(
        statement
), SupportSQLiteStatement {
    /**
     * Returns how many rows the UPDATE or DELETE changed.
     */
    override fun executeUpdateDelete() = statement.executeUpdateDelete()

    /**
     * Returns the new row ID, or -1 if the insert failed.
     */
    override fun executeInsert(): Long = statement.executeInsert()

    override fun execute() {
        statement.execute()
    }

    override fun simpleQueryForLong(): Long = statement.simpleQueryForLong()

    override fun simpleQueryForString(): String? = statement.simpleQueryForString()
}
