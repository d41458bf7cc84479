/*
 * The two provider kinds, OpenRouter or Groq.
 */
package art.dinkel.mindora.domain

enum class ProviderKind { OPENROUTER, GROQ }
