/*
 * Immutable value of twelve strings, eleven URLs and one telephone number; as a data class it gets
 * value equality and copy().
 */
package tv.zalrino.hamrahvelayat.data

data class UserPreferences(
    val farsiUrl: String,
    val arabicUrl: String,
    val hausaUrl: String,
    val rubikaUrl: String,
    val whatsappUrl: String,
    val telegramUrl: String,
    val telephoneNumber: String,
    val youtubeUrl: String,
    val eitaaUrl: String,
    val sorooshUrl: String,
    val instagramUrl: String,
    val aparatUrl: String,
)
