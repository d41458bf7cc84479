/*
 * Stand-in for the providers' servers (OpenRouter and Groq, both OpenAI-compatible) on 127.0.0.1,
 * a free port. The app reaches it when the system property mindora.providerHost names its url.
 * GET .../models lists a few models; POST .../chat/completions answers from the request: it names
 * the model and quotes the last user message; a model it doesn't list gets 403. A key it wasn't
 * started with gets 401 with {"error":{"message":...}}.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

class ProviderStandIn(private val key: String) : AutoCloseable {
    private val models = listOf(
        "openai/gpt-4o-mini" to "GPT-4o mini",
        "meta-llama/llama-3.1-8b-instruct" to "Llama 3.1 8B Instruct",
        "mistralai/mistral-7b-instruct" to "Mistral 7B Instruct",
    )
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    /** The last chat completion request, as sent. */
    @Volatile var lastRequest: JSONObject? = null

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (code, body) = when {
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $key" -> 401 to error("Invalid API key")
            exchange.requestMethod == "GET" && path.endsWith("/models") ->
                200 to JSONObject().put("data", JSONArray(models.map { (id, name) -> JSONObject().put("id", id).put("name", name) }))
            exchange.requestMethod == "POST" && path.endsWith("/chat/completions") ->
                complete(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            else -> 404 to error("No route for ${exchange.requestMethod} $path")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun complete(request: JSONObject): Pair<Int, JSONObject> {
        lastRequest = request
        val model = request.optString("model")
        if (models.none { it.first == model } && model != "openrouter/auto") return 403 to error("Model $model is not available for this key")
        val messages = request.getJSONArray("messages")
        val lastUser = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }.firstOrNull { it.optString("role") == "user" }
        val reply = "[$model] Du schreibst: „${lastUser?.optString("content").orEmpty()}“. Was davon wiegt gerade am meisten?"
        val message = JSONObject().put("role", "assistant").put("content", reply)
        return 200 to JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message)))
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    override fun close() = server.stop(0)
}
