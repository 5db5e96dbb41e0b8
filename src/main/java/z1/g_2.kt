package z1

import android.database.sqlite.SQLiteProgram
import y1.i_2

/**
 * Each bind forwards to the wrapped program. Android SQLite bind indices start at 1, not 0.
 */
open class g_2(private val program: SQLiteProgram) : i_2 {
    override fun Q(index: Int) = program.bindNull(index)
    override fun B(index: Int, value: Long) = program.bindLong(index, value)
    override fun y(index: Int, value: Double) = program.bindDouble(index, value)
    override fun o(index: Int, value: String) = program.bindString(index, value)
    override fun G(index: Int, value: ByteArray) = program.bindBlob(index, value)
    override fun close() = program.close()
}
