/*
 * Holds a completion's status and raw body; content reads the first choice's message.
 */
package art.dinkel.mindora.llm

import org.json.JSONObject

internal data class ProviderHttpResult(val code: Int, val raw: String) {
    fun content(): String {
        val message = JSONObject(raw).getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content")
        // A blank reply is replaced by fixed text.
        return message.ifBlank { "Ich bin da. Lass uns mit einem kleinen nächsten Satz weitergehen." }
    }
}
