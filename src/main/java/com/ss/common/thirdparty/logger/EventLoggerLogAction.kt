/*
 * Appends one event to a JSON file in the app's files directory and trims the file to a recent
 * time window. Under the shared lock it reads the stored array, adds the new event, drops expired
 * entries and rewrites the whole file.
 */
package com.ss.common.thirdparty.logger

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.mcxiaoke.koi.log.logd
import com.ss.App
import java.io.File
import java.io.FileReader

internal class EventLoggerLogAction(private val event: String) : () -> Unit {
    override fun invoke() {
        // The lock covers the full read-modify-write, so concurrent log calls in this process
        // cannot overwrite each other's events.
        synchronized(EventLogger.lock) {
            val timestamp = System.currentTimeMillis()
            val logFile = File(App.context.filesDir, EventLogger.LOG)
            val log = ArrayList<Event>()
            val gson = Gson()

            if (logFile.exists()) {
                val type = object : TypeToken<ArrayList<Event>>() {}.type
                // read saved file
                logd("logfile", "File content ${logFile.readLines()}")
                val jsonReader = JsonReader(FileReader(logFile))
                val previousEvents = try {
                    gson.fromJson<ArrayList<Event>?>(jsonReader, type)
                } catch (e: Exception) {
                    logd("logfile", "Can't parse log file")
                    // A file that fails to parse counts as empty, so its old events are gone after
                    // the next write.
                    null
                } finally {
                    jsonReader.close()
                }

                previousEvents?.let { log.addAll(it) }
            }

            log.add(Event(timestamp, event))
            // keep only events within the tracking window
            val filteredData = gson.toJson(log.filter {
                // Example: now 1,000,000 gives a cutoff of 400,000, so an event at 400,000 is
                // dropped and one at 400,001 is kept.
                return@filter it.timestamp > (timestamp - EventLogger.TRACKING_DURATION)
            })
            logFile.writeBytes(filteredData.toByteArray())
        }
    }
}
