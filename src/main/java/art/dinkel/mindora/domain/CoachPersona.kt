package art.dinkel.mindora.domain

/**
 * How the coach presents itself; every field has a default.
 */
data class CoachPersona(
    val name: String = "Mindora",
    val voiceStyle: String = "ruhig, tief, warm-direkt",
    val visualMode: String = "system",
    val avatarAssetUri: String? = null,
    val personaIntensity: String = "subtle",
)
