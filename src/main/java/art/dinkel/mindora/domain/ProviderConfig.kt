/*
 * Provider settings defaulting to OpenRouter, with empty model and key preview and no passed test.
 */
package art.dinkel.mindora.domain

data class ProviderConfig(
    val provider: ProviderKind = ProviderKind.OPENROUTER,
    val selectedModel: String = "",
    val keyPreview: String = "",
    val testPassed: Boolean = false,
)
