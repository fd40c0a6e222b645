/*
 * Writes timestamped entries to provisioning_logs.txt in the app's internal files directory and
 * mirrors each one to Logcat; it can also read back or delete the file. Each write opens the file
 * in append mode and closes it again, so entries persist across process restarts. File errors are
 * reported to Logcat only and never thrown to callers.
 */
package com.example.financedeviceagent

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileLogger {
    private const val FILE_NAME = "provisioning_logs.txt"
    /**
     * One formatter shared by both log methods, using the device's default locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    fun log(context: Context, tag: String, message: String) {
        val timestamp = dateFormat.format(Date())
        // Each entry is one line of the form "timestamp [tag] message"; Logcat receives the
        // message without the timestamp.
        val logEntry = "$timestamp [$tag] $message\n"

        // 1. Log to system LogCat
        Log.d(tag, message)

        // 2. Append to local storage file
        try {
            val logFile = File(context.filesDir, FILE_NAME)
            FileWriter(logFile, true).use { writer ->
                writer.append(logEntry)
            }
        } catch (e: Exception) {
            Log.e("FileLogger", "Failed to write log to file: ${e.message}")
        }
    }

    fun logError(context: Context, tag: String, message: String, throwable: Throwable) {
        val timestamp = dateFormat.format(Date())
        val stackTrace = Log.getStackTraceString(throwable)
        // The stack trace follows the message on separate lines, ending with a newline.
        val logEntry = "$timestamp [$tag] ERROR: $message\n$stackTrace\n"

        // 1. Log to system LogCat
        Log.e(tag, message, throwable)

        // 2. Append to local storage file
        try {
            val logFile = File(context.filesDir, FILE_NAME)
            FileWriter(logFile, true).use { writer ->
                writer.append(logEntry)
            }
        } catch (e: Exception) {
            Log.e("FileLogger", "Failed to write error to file: ${e.message}")
        }
    }

    /**
     * Never throws: a missing file or a read failure returns an explanatory string instead of log
     * contents.
     */
    fun readLogs(context: Context): String {
        return try {
            val logFile = File(context.filesDir, FILE_NAME)
            if (logFile.exists()) {
                logFile.readText()
            } else {
                "No logs recorded yet."
            }
        } catch (e: Exception) {
            "Failed to read logs: ${e.message}"
        }
    }

    /**
     * After deletion the next log call recreates the file, since FileWriter in append mode creates
     * it when absent.
     */
    fun clearLogs(context: Context) {
        try {
            val logFile = File(context.filesDir, FILE_NAME)
            if (logFile.exists()) {
                logFile.delete()
            }
        } catch (e: Exception) {
            Log.e("FileLogger", "Failed to clear log file: ${e.message}")
        }
    }
}
