/*
 * A model ID with a display label that defaults to the ID.
 */
package art.dinkel.mindora.llm

data class ModelInfo(val id: String, val label: String = id)
