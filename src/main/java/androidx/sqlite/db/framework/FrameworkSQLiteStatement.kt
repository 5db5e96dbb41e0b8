/*
 * Extends the program wrapper with execution: one SQLiteStatement serves both the inherited bind
 * calls and the execute, insert, update-delete and simple-query calls here, so values bound
 * earlier apply when it runs.
 */
package androidx.sqlite.db.framework

import android.database.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement

class FrameworkSQLiteStatement(private val statement: SQLiteStatement) : FrameworkSQLiteProgram(
        statement
), SupportSQLiteStatement {
    override fun executeUpdateDelete() = statement.executeUpdateDelete()

    override fun executeInsert(): Long = statement.executeInsert()

    override fun execute() {
        statement.execute()
    }

    override fun simpleQueryForLong(): Long = statement.simpleQueryForLong()

    override fun simpleQueryForString(): String? = statement.simpleQueryForString()
}
