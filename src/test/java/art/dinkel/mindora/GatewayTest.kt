/*
 * JVM tests, run without Robolectric, of the provider gateway and of model selection. complete is
 * called directly against the local provider server, whose URL is again passed through the
 * "mindora.providerHost" system property. The tests check the request body the server recorded and
 * the text of the exceptions thrown for non-2xx answers. defaultModel is tested as a pure function
 * over lists of ModelInfo.
 */
package art.dinkel.mindora

import art.dinkel.mindora.domain.ProviderKind
import art.dinkel.mindora.llm.LlmGateway
import art.dinkel.mindora.llm.ModelInfo
import art.dinkel.mindora.llm.defaultModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.ProviderStandIn

class GatewayTest {
    /**
     * The property is set when the field is initialised, before the LlmGateway below is created.
     */
    private val server = ProviderStandIn(TEST_KEY).also { System.setProperty("mindora.providerHost", it.url) }
    private val gateway = LlmGateway()

    @After fun stop() = server.close()

    /**
     * The request's messages must be the system prompt first, then the history in its original
     * order and roles. The reply echoes the model id in brackets and the last user text in quotes.
     */
    @Test fun completeSendsTheSystemPromptThenTheHistoryAndReturnsTheReply() = runBlocking {
        val history = listOf("user" to "Hallo", "assistant" to "Hi", "user" to "Wie geht es weiter?")
        val reply = gateway.complete(ProviderKind.GROQ, TEST_KEY, "meta-llama/llama-3.1-8b-instruct", "SYS", history)
        assertTrue(reply, reply.contains("[meta-llama/llama-3.1-8b-instruct]") && reply.contains("„Wie geht es weiter?“"))
        val sent = server.lastRequest!!.getJSONArray("messages")
        val roles = (0 until sent.length()).map { sent.getJSONObject(it).let { m -> m.getString("role") to m.getString("content") } }
        assertEquals(listOf("system" to "SYS") + history, roles)
    }

    /**
     * A non-2xx answer must surface as an exception whose message starts with the provider label
     * and the HTTP code.
     */
    @Test fun aNon2xxAnswerThrowsTheProvidersErrorText() = runBlocking {
        val forbidden = runCatching { gateway.complete(ProviderKind.OPENROUTER, TEST_KEY, "vendor/other", "SYS", listOf("user" to "x")) }
        // For 403, an explanatory hint comes first, and the server's own error text follows after
        // "Detail:" at the end.
        assertTrue(forbidden.exceptionOrNull()!!.message!!.startsWith("OpenRouter HTTP 403: Das gewählte Modell ist mit diesem Key/Account wahrscheinlich nicht freigegeben"))
        assertTrue(forbidden.exceptionOrNull()!!.message!!.endsWith("Detail: Model vendor/other is not available for this key"))
        val unauthorized = runCatching { gateway.complete(ProviderKind.GROQ, "wrong", "meta-llama/llama-3.1-8b-instruct", "SYS", listOf("user" to "x")) }
        // For 401, the message is the label, the code and the server's text, with no hint.
        assertEquals("Groq HTTP 401: Invalid API key", unauthorized.exceptionOrNull()!!.message)
    }

    /**
     * For OpenRouter, "google/gemini-2.5-flash-lite" wins over "openai/gpt-4o-mini".
     * "openrouter/auto" and the vision model are passed over for "x/text", and a list holding only
     * "openrouter/auto" gives "". For Groq, "llama-3.3-70b" wins over "gemma2-9b", a list holding
     * only "gemma2-9b" returns it, and an empty list gives "llama-3.1-8b-instant".
     */
    @Test fun defaultModelFollowsTheOrderOfPreference() {
        fun models(vararg ids: String) = ids.map { ModelInfo(it) }
        assertEquals("google/gemini-2.5-flash-lite", defaultModel(ProviderKind.OPENROUTER, models("openai/gpt-4o-mini", "google/gemini-2.5-flash-lite")))
        assertEquals("x/text", defaultModel(ProviderKind.OPENROUTER, models("openrouter/auto", "x/vision-1", "x/text")))
        assertEquals("", defaultModel(ProviderKind.OPENROUTER, models("openrouter/auto")))
        assertEquals("llama-3.3-70b", defaultModel(ProviderKind.GROQ, models("gemma2-9b", "llama-3.3-70b")))
        assertEquals("gemma2-9b", defaultModel(ProviderKind.GROQ, models("gemma2-9b")))
        assertEquals("llama-3.1-8b-instant", defaultModel(ProviderKind.GROQ, emptyList()))
    }
}
