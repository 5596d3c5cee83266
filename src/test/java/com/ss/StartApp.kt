package com.ss

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the stand-in server, then the launcher activity as a phone would start it, then
 * the user steps of the file given by -Dsteps, one a line:
 *   tap <id name or text> | type <id name> <text> | back | wait [ms]   (# starts a comment)
 *   allow | relaunch | open <url> | push <key>=<value> ... | tap notification
 * After each step it prints the screen's texts, the app's toast and field errors, and saves a PNG into -Dshots (default target/shots).
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: emptyList()
        val shots = File(System.getProperty("shots", "target/shots"))
        val driver = AppDriver().startServer()
        try {
            driver.launch().wait(4000)
            show(driver, 0, "launch", shots)
            steps.filter { it.isNotBlank() && !it.trim().startsWith("#") }.forEachIndexed { i, raw ->
                val line = raw.trim()
                // a typed text keeps its trailing spaces (a space ends a tag in the tag fields)
                val words = raw.trimStart().split(" ", limit = 3)
                when (words[0]) {
                    "tap" -> if (line == "tap notification") driver.tapNotification() else driver.tap(line.substringAfter(" "))
                    "allow" -> driver.allow()
                    "relaunch" -> driver.relaunch()
                    "open" -> driver.open(words[1])
                    "push" -> driver.push(line.split(" ").drop(1).associate { it.substringBefore("=") to it.substringAfter("=") })
                    "type" -> driver.type(words[1], words.getOrElse(2) { "" })
                    "back" -> driver.back()
                    "wait" -> driver.wait(words.getOrNull(1)?.toLong() ?: 2000)
                    else -> error("unknown step: $line")
                }
                driver.wait(1000)
                show(driver, i + 1, line, shots)
            }
        } finally {
            driver.stop()
        }
    }

    private fun show(driver: AppDriver, n: Int, step: String, shots: File) {
        val file = File(shots, "%02d.png".format(n))
        driver.screenshot(file)
        println("== $n: $step -> ${driver.activity.javaClass.simpleName} ($file)")
        driver.texts().forEach { println("   $it") }
        driver.messages().forEach { println("   $it") }
    }
}
