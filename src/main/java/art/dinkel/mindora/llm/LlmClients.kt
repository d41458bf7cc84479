/*
 * Helpers for the provider gateway: picking a default model from a fetched list, turning an error
 * body into a readable message, redirecting provider URLs, reading a response body and releasing
 * the connection, adding provider headers, and masking a key for display. None of these functions
 * keeps state between calls.
 */
package art.dinkel.mindora.llm

import art.dinkel.mindora.domain.ProviderKind
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

const val OPENROUTER_AUTO_MODEL = "openrouter/auto"

/**
 * Returns an empty string only for OpenRouter when nothing fits, which postCompletion then rejects
 * as a blank model.
 */
fun defaultModel(provider: ProviderKind, models: List<ModelInfo>): String = when (provider) {
    ProviderKind.OPENROUTER -> {
        val preferred = listOf(
            "google/gemini-2.5-flash-lite",
            "openai/gpt-4o-mini",
            "anthropic/claude-3.5-haiku",
        )
        // The fixed preference order wins first; otherwise the first listed model whose lowercased
        // ID is not the auto entry and contains none of the excluded words is taken.
        preferred.firstOrNull { id -> models.any { it.id == id } }
            ?: models.firstOrNull { model ->
                val id = model.id.lowercase()
                id != OPENROUTER_AUTO_MODEL && "vision" !in id && "image" !in id && "audio" !in id && "moderation" !in id
            }?.id
            ?: ""
    }
    // For example, [mixtral, Llama-3-70b] yields Llama-3-70b; an empty list falls back to the
    // fixed ID.
    ProviderKind.GROQ -> models.firstOrNull { it.id.contains("llama", ignoreCase = true) }?.id
        ?: models.firstOrNull()?.id
        ?: "llama-3.1-8b-instant"
}

/**
 * Detail is cut to 220 characters; an OpenRouter 403 always gets the longer explanation, even with
 * blank detail, while other codes with blank detail show only the prefix.
 */
fun providerErrorMessage(provider: ProviderKind, code: Int, raw: String): String {
    val detail = extractProviderError(raw).take(220)
    val prefix = when (provider) {
        ProviderKind.OPENROUTER -> "OpenRouter HTTP $code"
        ProviderKind.GROQ -> "Groq HTTP $code"
    }
    return when {
        provider == ProviderKind.OPENROUTER && code == 403 -> "$prefix: Das gewählte Modell ist mit diesem Key/Account wahrscheinlich nicht freigegeben oder der Provider blockt den Aufruf. Wähle ein anderes Modell oder nutze OpenRouter Auto. Detail: $detail"
        detail.isBlank() -> prefix
        else -> "$prefix: $detail"
    }
}

/**
 * An error object with an empty message yields an empty string, but a body that is not a JSON
 * object, such as an HTML page, is returned unchanged.
 */
private fun extractProviderError(raw: String): String = try {
    val json = JSONObject(raw)
    if (json.optJSONObject("error") != null) json.getJSONObject("error").optString("message") else json.optString("message").ifBlank { raw }
} catch (_: Exception) { raw }

/**
 * The JVM system property mindora.providerHost (e.g. http://127.0.0.1:8080), when set, replaces
 * scheme and host of the provider's URL; unset, the real host is called.
 */
internal fun providerUrl(endpoint: String): URL =
    URL(System.getProperty("mindora.providerHost")?.let { endpoint.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: endpoint)

internal fun HttpURLConnection.readBody(code: Int): String {
    // errorStream can be null, which yields an empty body. The stream is closed and the
    // connection released once the body is read.
    val stream = if (code in 200..299) inputStream else errorStream
    return try { stream?.bufferedReader()?.use { it.readText() }.orEmpty() } finally { disconnect() }
}

internal fun HttpURLConnection.setMindoraProviderHeaders(provider: ProviderKind) {
    if (provider == ProviderKind.OPENROUTER) {
        setRequestProperty("HTTP-Referer", "https://app.example")
        setRequestProperty("X-Title", "Mindora")
    }
}

/**
 * Keys of eight characters or fewer are fully hidden; a 12-character key shows its first four and
 * last four characters.
 */
fun redactedKey(secret: String): String =
    if (secret.length <= 8) "••••" else "${secret.take(4)}…${secret.takeLast(4)}"
