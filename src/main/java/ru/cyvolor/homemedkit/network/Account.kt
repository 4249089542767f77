package ru.cyvolor.homemedkit.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvolor.homemedkit.utils.di.preferences

/** The sign-in service and the account's storage, at the address of the account setting. */
object Account {
    val signInPage get() = "${preferences.accountUrl}/authorize?redirect_uri=homemedkit://auth"

    private fun connect(path: String, token: String? = null) =
        (URL(preferences.accountUrl + path).openConnection() as HttpURLConnection).apply {
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }

    suspend fun getToken(code: String): String = withContext(Dispatchers.IO) {
        connect("/token?code=${URLEncoder.encode(code, "UTF-8")}").inputStream.reader().readText()
    }

    /** The account's stored copy, or null when it has none. */
    suspend fun download(token: String): ByteArray? = withContext(Dispatchers.IO) {
        connect("/storage", token).run { if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) null else inputStream.readBytes() }
    }

    suspend fun upload(token: String, data: ByteArray) = withContext(Dispatchers.IO) {
        connect("/storage", token).run {
            requestMethod = "PUT"
            doOutput = true
            outputStream.use { it.write(data) }
            check(responseCode == HttpURLConnection.HTTP_OK) { "HTTP $responseCode" }
        }
    }
}
