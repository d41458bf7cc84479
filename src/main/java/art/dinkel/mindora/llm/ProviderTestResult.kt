package art.dinkel.mindora.llm

/** Ergebnis eines Verbindungstests. */
data class ProviderTestResult(
    val ok: Boolean,
    val message: String,
    val models: List<ModelInfo> = emptyList(),
    val latencyMs: Long? = null,
)
