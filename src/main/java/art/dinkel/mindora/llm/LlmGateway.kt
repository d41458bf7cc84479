/*
 * Calls the OpenRouter or Groq APIs through blocking HttpURLConnection requests run on
 * Dispatchers.IO. listModels fetches the model catalog and reports failures inside a
 * ProviderTestResult, and models turns such a failure back into an exception. complete sends one
 * chat request through postCompletion and throws on a non-2xx status, while testConnection wraps a
 * single complete call and catches whatever it throws. The class holds no state, so calls can come
 * in any order.
 */
package art.dinkel.mindora.llm

import art.dinkel.mindora.domain.ProviderKind
import art.dinkel.mindora.domain.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection

class LlmGateway {
    /**
     * Any exception, including a network failure or a malformed JSON body, becomes a failed result
     * with its message cut to 160 characters.
     */
    suspend fun listModels(provider: ProviderKind, apiKey: String): ProviderTestResult =
        withContext(Dispatchers.IO) {
            try {
            val endpoint = when (provider) {
                ProviderKind.OPENROUTER -> "https://openrouter.ai/api/v1/models"
                ProviderKind.GROQ -> "https://api.groq.com/openai/v1/models"
            }
            val conn = (providerUrl(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $apiKey")
                setRequestProperty("Accept", "application/json")
                setMindoraProviderHeaders(provider)
                connectTimeout = 15_000
                readTimeout = 20_000
            }
            val code = conn.responseCode
            val raw = conn.readBody(code)
            // The early return leaves withContext, and readBody has already disconnected.
            if (code !in 200..299) return@withContext ProviderTestResult(false, providerErrorMessage(provider, code, raw))
            val data = JSONObject(raw).optJSONArray("data") ?: JSONArray()
            // Non-object entries and blank IDs are dropped, and a missing name falls back to the
            // ID.
            val models = (0 until data.length()).mapNotNull { i ->
                data.optJSONObject(i)?.let { ModelInfo(it.optString("id"), it.optString("name", it.optString("id"))) }
            }.filter { it.id.isNotBlank() }.let { models ->
                if (provider == ProviderKind.OPENROUTER) models + ModelInfo(OPENROUTER_AUTO_MODEL, "OpenRouter Auto") else models
            }
            // For OpenRouter the appended auto entry keeps the list non-empty, so any 2xx listing
            // reports success.
            ProviderTestResult(models.isNotEmpty(), if (models.isNotEmpty()) "${models.size} Modelle geladen" else "Keine Modelle gefunden", models)
            } catch (error: Exception) {
                ProviderTestResult(false, error.message?.take(160) ?: "Unbekannter Providerfehler")
            }
        }

    /** The models that listModels finds; throws with its message when listing fails. */
    suspend fun models(provider: ProviderKind, apiKey: String): List<ModelInfo> {
        val result = listModels(provider, apiKey)
        // The listing's failure message becomes an IllegalStateException.
        if (!result.ok) error(result.message)
        return result.models
    }

    /** A short completion with the configured provider and model; never throws. */
    suspend fun testConnection(settings: Settings, apiKey: String): ProviderTestResult {
        // Latency covers the whole round trip, including connecting and reading the reply.
        val started = System.currentTimeMillis()
        return try {
            // A blank selected model throws from postCompletion before any request and lands in
            // the catch below.
            complete(settings.provider.provider, apiKey, settings.provider.selectedModel, "Antworte mit einem Wort.", listOf("user" to "Verbindungstest"))
            ProviderTestResult(true, "Verbindung bestätigt.", latencyMs = System.currentTimeMillis() - started)
        } catch (error: Exception) {
            ProviderTestResult(false, error.message ?: "Unbekannter Providerfehler")
        }
    }

    /**
     * A 2xx body without a choices array makes content throw a JSONException.
     */
    suspend fun complete(provider: ProviderKind, apiKey: String, model: String, system: String, messages: List<Pair<String, String>>): String =
        withContext(Dispatchers.IO) {
            val response = postCompletion(provider, apiKey, model, system, messages)
            if (response.code !in 200..299) error(providerErrorMessage(provider, response.code, response.raw))
            response.content()
        }

    private fun postCompletion(provider: ProviderKind, apiKey: String, model: String, system: String, messages: List<Pair<String, String>>): ProviderHttpResult {
        if (model.isBlank()) throw IllegalArgumentException("Bitte wähle zuerst ein konkretes Modell oder ausdrücklich OpenRouter Auto.")
        val endpoint = when (provider) {
            ProviderKind.OPENROUTER -> "https://openrouter.ai/api/v1/chat/completions"
            ProviderKind.GROQ -> "https://api.groq.com/openai/v1/chat/completions"
        }
        val body = JSONObject().apply {
            put("model", model)
            put("messages", JSONArray().apply {
                // The system prompt always goes first, then the given role and content pairs in
                // order.
                put(JSONObject().put("role", "system").put("content", system))
                messages.forEach { (role, content) -> put(JSONObject().put("role", role).put("content", content)) }
            })
            put("temperature", 0.7)
            // Only OpenRouter requests ask for reasoning to be left out of the reply.
            if (provider == ProviderKind.OPENROUTER) put("reasoning", JSONObject().put("exclude", true))
        }.toString()
        val conn = (providerUrl(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setMindoraProviderHeaders(provider)
            connectTimeout = 15_000
            // Reading waits up to 45 seconds here, against 20 for the model listing.
            readTimeout = 45_000
        }
        // Writing and closing the body sends the request, and responseCode then blocks until the
        // status arrives.
        OutputStreamWriter(conn.outputStream).use { it.write(body) }
        val code = conn.responseCode
        return ProviderHttpResult(code, conn.readBody(code))
    }
}
