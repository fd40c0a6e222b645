/*
 * Reports this device's identity and its current lock and camera state to a registration endpoint,
 * and returns the state the server sends back. sendDeviceStatus does all the work on a new thread:
 * it builds a JSON body, POSTs it, and parses the reply. It then reports through ApiCallback on
 * that same thread, so callers must switch threads before touching the UI. A 400 reply saying the
 * device is already registered counts as success.
 */
package com.example.financedeviceagent

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiClient {
    /**
     * The getter reads the system property on each access, so a value set at runtime replaces the
     * default URL.
     */
    private val API_URL get() = System.getProperty("financedeviceagent.apiUrl", "https://devicemanagement.example/api/devices/register")

    interface ApiCallback {
        fun onSuccess(isLocked: Boolean, cameraDisabled: Boolean)
        fun onFailure(errorMessage: String)
    }

    fun sendDeviceStatus(context: Context, isLockedCurrent: Boolean, cameraDisabledCurrent: Boolean, callback: ApiCallback) {
        Thread {
            var connection: HttpURLConnection? = null
            try {
                // Each field falls back to a placeholder when the platform gives null, so the
                // payload always carries all seven keys.
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_id"
                val androidVersion = Build.VERSION.RELEASE ?: "unknown_version"
                val manufacturer = Build.MANUFACTURER ?: "unknown_manufacturer"
                val model = Build.MODEL ?: "unknown_model"
                val lastSeen = System.currentTimeMillis()

                val payload = JSONObject().apply {
                    put("androidId", androidId)
                    put("androidVersion", androidVersion)
                    put("cameraDisabled", cameraDisabledCurrent)
                    put("isLocked", isLockedCurrent)
                    put("lastSeen", lastSeen)
                    put("manufacturer", manufacturer)
                    put("model", model)
                }

                FileLogger.log(context, "ApiClient", "sendDeviceStatus: sending POST request to $API_URL. Body: $payload")

                connection = (URL(API_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; utf-8")
                    setRequestProperty("Accept", "application/json")
                    doOutput = true
                    // Both timeouts are in milliseconds. A stall past 10 seconds throws and ends
                    // in onFailure through the outer catch.
                    connectTimeout = 10000
                    readTimeout = 10000
                }

                connection.outputStream.use { outputStream ->
                    OutputStreamWriter(outputStream, "UTF-8").use { writer ->
                        writer.write(payload.toString())
                        writer.flush()
                    }
                }

                val responseCode = connection.responseCode
                // Any 2xx counts as success. Fields missing from the reply default to false, so a
                // body of {} yields onSuccess(false, false). A body that is not JSON throws and
                // ends in onFailure.
                if (responseCode in 200..299) {
                    val responseText = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    FileLogger.log(context, "ApiClient", "sendDeviceStatus success ($responseCode): $responseText")
                    val json = JSONObject(responseText)
                    val isLocked = json.optBoolean("isLocked", false)
                    val cameraDisabled = json.optBoolean("cameraDisabled", false)
                    callback.onSuccess(isLocked, cameraDisabled)
                } else {
                    // With no error stream the text is empty, which skips the 400 handling.
                    val errorText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    FileLogger.log(context, "ApiClient", "sendDeviceStatus error ($responseCode): $errorText")

                    // Handle "Device already registered" (400)
                    if (responseCode == 400 && errorText.isNotEmpty()) {
                        try {
                            val json = JSONObject(errorText)
                            val message = json.optString("message", "")
                            if (message.contains("already registered", ignoreCase = true)) {
                                // Here missing fields fall back to the values the caller sent, not
                                // to false. For example, sending isLocked=true and receiving
                                // {"message":"Device already registered"} yields isLocked=true.
                                val isLocked = json.optBoolean("isLocked", isLockedCurrent)
                                val cameraDisabled = json.optBoolean("cameraDisabled", cameraDisabledCurrent)
                                FileLogger.log(context, "ApiClient", "sendDeviceStatus: Device already registered. Treating as success. isLocked=$isLocked, cameraDisabled=$cameraDisabled")
                                callback.onSuccess(isLocked, cameraDisabled)
                                // Leaving the lambda skips the generic onFailure below, while the
                                // finally block still disconnects.
                                return@Thread
                            }
                        } catch (e: Exception) {
                            FileLogger.logError(context, "ApiClient", "Failed to parse 400 error body", e)
                        }
                    }
                    // Reached for every other non-2xx code, and for a 400 whose body is not JSON
                    // or carries a different message.
                    callback.onFailure("HTTP error code: $responseCode")
                }
            } catch (e: Exception) {
                FileLogger.logError(context, "ApiClient", "API request failed with exception", e)
                callback.onFailure(e.message ?: "Unknown error")
            } finally {
                connection?.disconnect()
            }
        }.start()
    }
}
