/*
 * One check-in: a mood level, four integer ratings defaulting to 5, and a creation time in epoch
 * milliseconds.
 */
package art.dinkel.mindora.domain

data class MoodCheckIn(
    val mood: MoodLevel = MoodLevel.NEUTRAL,
    val burden: Int = 5,
    val bodyTension: Int = 5,
    val clarity: Int = 5,
    val connectedness: Int = 5,
    val createdAt: Long = System.currentTimeMillis(),
)
