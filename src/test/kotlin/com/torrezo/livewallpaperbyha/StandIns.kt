package com.torrezo.livewallpaperbyha

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.sql.DriverManager

/** Test helpers around the stand-ins of stubs/stand-ins.sh (started by the README test command). */
object StandIns {
    /** Runs SQL statements on the stand-in database as the app's user. */
    fun sql(vararg statements: String) {
        val secrets = DatabaseService.fetchSecrets()
        DriverManager.getConnection(
            "jdbc:mysql://${secrets.dbHost}:${secrets.dbPort}/${secrets.dbName}?useSSL=true&requireSSL=true",
            secrets.dbUser, secrets.dbPassword
        ).use { connection -> statements.forEach { connection.createStatement().use { s -> s.execute(it) } } }
    }

    /** Puts the stand-in rows back as stubs/wallpapers.sql has them. */
    fun resetRows() {
        val script = File("stubs/wallpapers.sql").readLines().filterNot { it.trimStart().startsWith("--") }
        sql(*script.joinToString("\n").split(";").map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray())
    }

    fun script(vararg args: String) {
        check(ProcessBuilder("bash", "stubs/stand-ins.sh", *args).inheritIO().start().waitFor() == 0)
    }

    /** The views under [root] of [type] that [predicate] accepts, as a dialog or screen holds them. */
    fun <T : View> find(root: View, type: Class<T>, predicate: (T) -> Boolean = { true }): List<T> = when {
        type.isInstance(root) && predicate(type.cast(root)!!) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { find(root.getChildAt(it), type, predicate) }
        else -> emptyList()
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    fun waitUntil(timeoutMs: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(50)
        }
    }
}
