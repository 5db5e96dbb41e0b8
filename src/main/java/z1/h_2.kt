package z1

import android.database.sqlite.SQLiteStatement
import y1.k_2

class h_2(private val statement: SQLiteStatement) : g_2(
        statement
), k_2 {
    /**
     * Returns how many rows the UPDATE or DELETE changed.
     */
    override fun s() = statement.executeUpdateDelete()

    /**
     * Returns the new row ID, or -1 if the insert failed.
     */
    override fun h0(): Long = statement.executeInsert()
}
