/*
 * Keeps the local channel table in step with user edits and with a remote JSON list. Single add,
 * edit and delete calls go straight to the DAO, with name and URL trimmed. importFromUrl downloads
 * text on the IO dispatcher, parses it into Parsed items and passes them to syncChannels, which
 * compares them with a one-shot snapshot of the table. The channels flow comes from the DAO and is
 * the read side for everything written here.
 */
package com.talrenor.app.data.repository

import com.talrenor.app.data.local.ChannelDao
import com.talrenor.app.data.local.ChannelEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.net.HttpURLConnection
import java.net.URL

class ChannelRepository(private val dao: ChannelDao) {

    val channels: Flow<List<ChannelEntity>> = dao.getAll()

    suspend fun addChannel(name: String, url: String) {
        dao.insert(
            ChannelEntity(
                name = name.trim(),
                url = url.trim()
            )
        )
    }

    /**
     * copy keeps the original id and every other field, so the DAO updates that same row and only
     * name and URL change.
     */
    suspend fun updateChannel(original: ChannelEntity, name: String, url: String) {
        dao.update(original.copy(name = name.trim(), url = url.trim()))
    }

    suspend fun deleteChannel(channel: ChannelEntity) {
        dao.delete(channel)
    }

    /**
     * Descarga el JSON desde [url] y sincroniza los canales por id: los nuevos
     * se insertan, los existentes se actualizan y los que ya no llegan se
     * eliminan. Devuelve cuantos canales llegaron, si hubo cambios reales y el
     * campo "config_pin" si el JSON lo trae.
     */
    suspend fun importFromUrl(url: String): Result<ImportResult> = withContext(Dispatchers.IO) {
        try {
            val body = fetchText(url)
            // nextValue yields the top-level JSON value. A bare string or number reaches the else
            // branch and fails without throwing.
            val root = JSONTokener(body).nextValue()
            val array = when (root) {
                is JSONArray -> root
                is JSONObject -> root.optJSONArray("canales")
                    ?: return@withContext Result.failure(IllegalStateException("El JSON no tiene la clave \"canales\""))
                else -> return@withContext Result.failure(IllegalStateException("Formato de JSON no reconocido"))
            }
            // configPin is null when the root is an array or the key is absent; optString turns a
            // non-string value into its text form.
            val configPin = (root as? JSONObject)
                ?.takeIf { it.has("config_pin") }
                ?.optString("config_pin")

            val incoming = mutableListOf<Parsed>()
            for (i in 0 until array.length()) {
                // getJSONObject throws if an element is not an object; the catch below then fails
                // the whole import and nothing is written.
                val item = array.getJSONObject(i)
                val name = item.optString("nombre").trim()
                val streamUrl = item.optString("url").trim()
                // Skipped items still use up their index, so order can have gaps: keeping items 0
                // and 2 gives orders 0 and 2.
                if (name.isEmpty() || streamUrl.isEmpty()) continue
                // A missing, zero or negative "id" becomes a null serverId, so such items are
                // matched by URL instead.
                incoming.add(
                    Parsed(
                        serverId = item.optLong("id", 0L).takeIf { it > 0L },
                        name = name,
                        url = streamUrl,
                        logo = item.optString("logo").trim(),
                        category = item.optString("categoria").trim(),
                        order = i.toLong()
                    )
                )
            }
            // Failing here keeps an empty or fully invalid download from reaching replaceAll and
            // wiping the table.
            if (incoming.isEmpty()) {
                return@withContext Result.failure(IllegalStateException("La lista descargada no tiene canales validos"))
            }
            val changed = syncChannels(incoming)
            Result.success(ImportResult(incoming.size, changed, configPin))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Fusiona la lista entrante con la base local usando el serverId. */
    private suspend fun syncChannels(incoming: List<Parsed>): Boolean {
        val existing = dao.getAllOnce()

        var changed = false
        // associateBy keeps the last row when two rows share a key, so only that row can be
        // matched and updated.
        val byServerId = existing.filter { it.serverId != null }.associateBy { it.serverId!! }
        val byUrl = existing.filter { it.serverId == null }.associateBy { it.url }
        val incomingIds = incoming.mapNotNull { it.serverId }.toSet()

        // Sin ids en la lista entrante no se puede sincronizar: se reemplaza todo.
        if (incomingIds.isEmpty()) {
            // These rows get no serverId, so a later import that does carry ids only matches them
            // by URL for items that also lack an id; createdAt stores the list position.
            dao.replaceAll(
                incoming.map {
                    ChannelEntity(
                        name = it.name,
                        url = it.url,
                        logo = it.logo,
                        category = it.category,
                        createdAt = it.order
                    )
                }
            )
            return true
        }

        // Quitar los que ya no existen en el servidor.
        val stale = existing.filter { it.serverId != null && it.serverId !in incomingIds }
        // Only rows that carry a server id can be stale. With incoming ids {3, 5} and stored ids
        // {3, 4}, row 4 is deleted, 3 is compared and 5 is inserted.
        if (stale.isNotEmpty()) {
            dao.deleteByIds(stale.map { it.id })
            changed = true
        }

        for (item in incoming) {
            val sid = item.serverId
            // A row matches by serverId; an item without an id matches a row without one by URL.
            val current = if (sid != null) byServerId[sid] else byUrl[item.url]
            // When changed stays false, the caller can report that the download matched the table
            // exactly.
            if (current == null) {
                dao.insert(
                    ChannelEntity(
                        name = item.name,
                        url = item.url,
                        logo = item.logo,
                        category = item.category,
                        serverId = item.serverId,
                        createdAt = item.order
                    )
                )
                changed = true
            } else if (current.name != item.name ||
                current.url != item.url ||
                current.logo != item.logo ||
                current.category != item.category ||
                current.createdAt != item.order
            ) {
                // copy keeps the row's id and serverId; position changes alone also cause a write.
                dao.update(
                    current.copy(
                        name = item.name,
                        url = item.url,
                        logo = item.logo,
                        category = item.category,
                        createdAt = item.order
                    )
                )
                changed = true
            }
        }
        return changed
    }

    private fun fetchText(urlString: String): String {
        // The cast assumes an http or https URL; other schemes throw ClassCastException, which
        // importFromUrl turns into a failure.
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.requestMethod = "GET"
        try {
            // inputStream throws for error status codes, so a 404 or 500 surfaces as an
            // IOException rather than an error page body.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Parsed holds one cleaned incoming item; order is its index in the downloaded array.
     */
    private data class Parsed(
        val serverId: Long?,
        val name: String,
        val url: String,
        val logo: String,
        val category: String,
        val order: Long
    )
}
