package ru.cyvolor.homemedkit.network

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.cyvolor.homemedkit.network.models.AttrItem
import ru.cyvolor.homemedkit.utils.di.preferences
import ru.cyvolor.homemedkit.utils.enums.DoseType

@Serializable
data class MedicineResponse(
    val productName: String,
    val nameAlias: String = "",
    val prodFormNormName: String = "",
    val prodAmount: Double = 0.0,
    val doseType: DoseType = DoseType.UNKNOWN,
    val structure: List<AttrItem> = emptyList(),
    val images: List<String> = emptyList(),
) {
    /** The attributes as the medicine card shows them. */
    val attributes get() = structure.joinToString("\n") { "${it.label}: ${it.value}" }
}

/** The product registry, at the address of the registry setting. */
object Network {
    /**
     * ignoreUnknownKeys lets the registry send fields this model lacks without breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The registry's product for a scanned code; null when it does not know the code, IOException without a connection. */
    suspend fun getMedicine(cis: String): MedicineResponse? = withContext(Dispatchers.IO) {
        // The code is encoded because scanned codes can hold characters such as / or ? that would
        // change the path.
        val url = URL("${preferences.registryUrl}/medicines/${URLEncoder.encode(cis, "UTF-8")}")
        val connection = url.openConnection() as HttpURLConnection
        // Only 200 and 404 count as answers; any other status is thrown as an IOException, like a
        // lost connection.
        when (connection.responseCode) {
            HttpURLConnection.HTTP_OK -> json.decodeFromString<MedicineResponse>(connection.inputStream.reader().readText())
            HttpURLConnection.HTTP_NOT_FOUND -> null
            else -> throw IOException("HTTP ${connection.responseCode}")
        }
    }

    /** Downloads each address into [directory] and returns the stored file names in order; failing ones are skipped. */
    suspend fun getImage(directory: File?, urls: List<String>): List<String> = withContext(Dispatchers.IO) {
        urls.mapNotNull { url ->
            runCatching {
                // Each image gets a random name, so one address downloaded twice gives two files.
                val name = "${UUID.randomUUID()}.png"
                URL(url).openStream().use { input -> File(directory, name).outputStream().use { input.copyTo(it) } }
                name
            }.getOrNull()
        }
    }
}

/** The sign-in service and the account's storage, at the address of the account setting. */
object Account {
    val signInPage get() = "${preferences.accountUrl}/authorize?redirect_uri=homemedkit://auth"

    private fun connect(path: String, token: String? = null) =
        (URL(preferences.accountUrl + path).openConnection() as HttpURLConnection).apply {
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }

    suspend fun getToken(code: String): String = withContext(Dispatchers.IO) {
        // The whole response body is taken as the token. An error status throws when inputStream
        // is read.
        connect("/token?code=${URLEncoder.encode(code, "UTF-8")}").inputStream.reader().readText()
    }

    /** The account's stored copy, or null when it has none. */
    suspend fun download(token: String): ByteArray? = withContext(Dispatchers.IO) {
        // Any status other than 404 reads the body, and an error status throws there.
        connect("/storage", token).run { if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) null else inputStream.readBytes() }
    }

    suspend fun upload(token: String, data: ByteArray) = withContext(Dispatchers.IO) {
        connect("/storage", token).run {
            requestMethod = "PUT"
            doOutput = true
            outputStream.use { it.write(data) }
            // Any status but 200 throws IllegalStateException, which SyncWorker's runCatching
            // turns into a failure.
            check(responseCode == HttpURLConnection.HTTP_OK) { "HTTP $responseCode" }
        }
    }
}
