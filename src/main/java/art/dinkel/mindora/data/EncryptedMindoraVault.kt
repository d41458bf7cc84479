package art.dinkel.mindora.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import art.dinkel.mindora.domain.MindoraState
import java.io.File

/**
 * The local store: the state (as MindoraJson) and one provider key a ProviderKind name, encrypted
 * at rest with a MasterKey from the Android Keystore.
 */
class EncryptedMindoraVault(private val context: Context) {
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "mindora_vault",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    private val exportFile get() = File(context.filesDir, "mindora-export.json")

    /** An empty MindoraState when nothing is stored. */
    fun load(): MindoraState = MindoraJson.decode(prefs.getString("state", null))

    fun save(state: MindoraState) = prefs.edit().putString("state", MindoraJson.encode(state)).apply()

    fun readProviderKey(name: String): String = prefs.getString("key_$name", null).orEmpty()

    fun saveProviderKey(name: String, key: String) = prefs.edit().putString("key_$name", key).apply()

    fun deleteProviderKey(name: String) = prefs.edit().remove("key_$name").apply()

    /** Writes the state as JSON into the app's storage and returns the file. */
    fun export(state: MindoraState): File = exportFile.apply { writeText(MindoraJson.encode(state)) }

    /** Deletes the state, every provider key and the export. */
    fun deleteAll() {
        prefs.edit().clear().commit()
        exportFile.delete()
    }
}
