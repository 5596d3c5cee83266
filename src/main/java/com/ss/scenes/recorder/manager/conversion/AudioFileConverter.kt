/*
 * Converter contract: convertFile reports its result through a Boolean callback, and cancel does
 * nothing by default.
 */
package com.ss.scenes.recorder.manager.conversion

import java.io.File

interface AudioFileConverter {
    fun convertFile(inputFile: File, outputFileName: String, callback: (Boolean) -> Unit): Unit
    fun cancel(): Unit {

    }
}
