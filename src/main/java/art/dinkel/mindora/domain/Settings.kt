package art.dinkel.mindora.domain

/**
 * Every field has a default, so Settings() needs no arguments: acceptedTrustAt 0, language
 * "system", autoLockMinutes 5.
 */
data class Settings(
    val acceptedTrustAt: Long = 0L,
    val language: String = "system",
    val diagnosticStyle: DiagnosticStyle = DiagnosticStyle.BALANCED,
    val proactivity: Proactivity = Proactivity.GENTLE,
    /** Optional notification nudge — off by default. */
    val notificationsOptIn: Boolean = false,
    val autoLockMinutes: Int = 5,
    /** Optional app lock — off by default. */
    val appLockEnabled: Boolean = false,
    val persona: CoachPersona = CoachPersona(),
    val provider: ProviderConfig = ProviderConfig(),
    /** Whether the first-run anamnesis has been completed. */
    val anamnesisComplete: Boolean = false,
)
