/*
 * Five mood levels ordered lowest to highest; declaration order sets their ordinals.
 */
package art.dinkel.mindora.domain

enum class MoodLevel { VERY_LOW, LOW, NEUTRAL, OKAY, GOOD }
