/*
 * Keeps football field definitions as one YAML file per field in a "fields" folder, and serves
 * them from an in-memory map held in an AtomicReference. reload rebuilds that map from disk,
 * validating each file against those already accepted; create and update validate a field, write
 * its file, then swap in a new map. Lookups read the current map without locking, while reload,
 * create, update and archive are synchronized on the repository so writers never interleave.
 * archive moves a field's file into an "archive" subfolder under a timestamped name and drops it
 * from the map, and every problem is reported through the warn callback.
 */
package moe.torrolin.football

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration

class FootballFieldRepository(
    dataFolder: File,
    private val warn: (String) -> Unit = {},
) {
    private val fieldsDir = File(dataFolder, "fields")
    private val archiveDir = File(fieldsDir, "archive")
    // Always replaced whole with an unmodifiable copy, so unlocked readers see either the old map
    // or the new one, never a half-built map.
    private val fields = AtomicReference<Map<FootballFieldId, FootballField>>(emptyMap())

    @Synchronized
    fun reload(): Map<FootballFieldId, FootballField> {
        // If the fields folder cannot be made, the previous map is kept rather than emptied.
        if (!ensureDirectory(fieldsDir, "football fields")) return snapshot()
        // The result is ignored: an unusable archive folder only warns, and loading goes on.
        ensureDirectory(archiveDir, "football field archive")
        // listFiles returns null on an I/O error; the extension test ignores case, so "arena.YML"
        // is loaded too.
        val files = fieldsDir.listFiles { file -> file.isFile && file.extension.equals("yml", ignoreCase = true) }
            ?: run {
                warn("Failed to list football fields directory; preserving the current snapshot")
                return snapshot()
            }
        val loaded = linkedMapOf<FootballFieldId, FootballField>()
        // Each file is validated only against fields loaded before it, so when two files clash,
        // the one later in name order is the one dropped.
        files.sortedBy { it.name }.forEach { file ->
            val id = FootballFieldId.parse(file.nameWithoutExtension)
            if (id == null) {
                warn("Ignoring invalid football field filename: ${file.name}")
                return@forEach
            }
            // read throws on a wrong schema or a missing section; catching per file lets the
            // remaining files still load.
            runCatching { read(file, id) }
                .onSuccess { field ->
                    val validation = FootballFieldValidator.validate(field, loaded.values)
                    if (validation.valid) loaded[id] = field
                    else warn("Ignoring football field ${id.value}: ${validation.errors.joinToString()}")
                }
                .onFailure { warn("Failed to load football field ${file.name}: ${it.message}") }
        }
        // Set only after every file is processed, so fields whose files vanished drop out, and
        // readers never see a partial load.
        fields.set(immutableCopy(loaded))
        return snapshot()
    }

    // A fresh copy sorted by id string on each call, since the stored map keeps insertion order
    // and store appends new fields at the end.
    fun snapshot(): Map<FootballFieldId, FootballField> = fields.get().toSortedMap(compareBy { it.value })

    // Returns the live values view of the current immutable map, unsorted and uncopied.
    internal fun currentFields(): Collection<FootballField> = fields.get().values

    fun get(id: FootballFieldId): FootballField? = fields.get()[id]

    fun ids(): List<String> = snapshot().keys.map { it.value }

    // Also checks the disk, so a file that failed to load still blocks create from overwriting it
    // under the same id.
    fun exists(id: FootballFieldId): Boolean = fields.get().containsKey(id) || file(id).exists()

    @Synchronized
    fun create(field: FootballField): Result<FootballField> {
        if (exists(field.id)) return Result.failure(IllegalStateException("field-exists"))
        return store(field)
    }

    @Synchronized
    fun update(id: FootballFieldId, transform: (FootballField) -> FootballField): Result<FootballField> {
        // Only fields held in memory can be updated; a file that failed to load cannot be.
        val field = fields.get()[id] ?: return Result.failure(IllegalStateException("field-not-found"))
        // An exception thrown by transform becomes a failed Result instead of escaping.
        val updated = runCatching { transform(field) }.getOrElse { return Result.failure(it) }
        // A changed id would write a different file and leave the old entry in place.
        if (updated.id != id) return Result.failure(IllegalArgumentException("field-id-mismatch"))
        return store(updated)
    }

    // Only reached from create and update, which hold the repository lock. Errors are joined with
    // "|" here, unlike the comma list reload logs.
    private fun store(field: FootballField): Result<FootballField> {
        val current = fields.get()
        val validation = FootballFieldValidator.validate(field, current.values)
        if (!validation.valid) return Result.failure(IllegalArgumentException(validation.errors.joinToString("|")))
        if (!ensureDirectory(fieldsDir, "football fields")) return Result.failure(IllegalStateException("save-failed"))
        val config = encode(field)
        val target = file(field.id)
        // Written to a temporary file first, then moved over the target.
        val temp = File(fieldsDir, ".${field.id.value}.${System.nanoTime()}.tmp")
        try {
            FileOutputStream(temp).use { stream ->
                stream.write(config.saveToString().toByteArray(StandardCharsets.UTF_8))
                // Flushes contents and metadata to disk before the move, so the target ends up
                // holding either the complete old text or the complete new text.
                stream.channel.force(true)
            }
        } catch (error: Exception) {
            warn("Failed to save config ${target.name}: ${error.message}")
            temp.delete()
            return Result.failure(IllegalStateException("save-failed"))
        }
        return runCatching {
            try {
                // Replaces the target in one step; the fallback below still replaces it, but not
                // atomically, on filesystems without atomic moves.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // The map changes only after the move succeeds; on failure the map is untouched and
            // the temp file is deleted.
            fields.set(immutableCopy(current + (field.id to field)))
            field
        }.onFailure {
            temp.delete()
        }
    }

    @Synchronized
    fun archive(id: FootballFieldId): Result<File> {
        // Works from the file on disk, so a file that never loaded can be archived; removing its
        // id from the map is then a no-op.
        val source = file(id)
        if (!source.exists()) return Result.failure(IllegalStateException("field-not-found"))
        if (!ensureDirectory(archiveDir, "football field archive")) return Result.failure(IllegalStateException("archive-failed"))
        // Second resolution: a second archive of "arena" within the same second gets "-1"
        // appended, the next "-2".
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        var target = File(archiveDir, "${id.value}-$stamp.yml")
        var sequence = 1
        while (target.exists()) target = File(archiveDir, "${id.value}-$stamp-${sequence++}.yml")
        return runCatching {
            // Without REPLACE_EXISTING this fails if a file appears at the target after the loop's
            // check, giving a failed Result.
            Files.move(source.toPath(), target.toPath())
            fields.set(immutableCopy(fields.get() - id))
            target
        }
    }

    private fun file(id: FootballFieldId): File = File(fieldsDir, "${id.value}.yml")

    private fun read(file: File, id: FootballFieldId): FootballField {
        val config = YamlConfiguration()
        file.reader(StandardCharsets.UTF_8).use(config::load)
        // The -1 default makes a missing version key fail the same way as a wrong one.
        if (config.getInt("schema-version", -1) != SCHEMA_VERSION) throw IllegalArgumentException("unsupported-schema")
        return FootballField(
            id = id,
            enabled = config.getBoolean("enabled", false),
            totalArea = cuboid(config.getConfigurationSection("total-area")),
            playArea = cuboid(config.getConfigurationSection("play-area")),
            redGoal = cuboid(config.getConfigurationSection("goals.red")),
            blueGoal = cuboid(config.getConfigurationSection("goals.blue")),
            ballSpawn = location(config.getConfigurationSection("ball-spawn")),
            effects = FootballEffects(
                config.getBoolean("effects.saturation"),
                config.getBoolean("effects.weakness"),
                config.getBoolean("effects.blindness"),
            ),
            buffs = FootballFieldBuffs(config.getBoolean("buffs.block-break-protection", false)),
            ballSkin = readSkin(config.getConfigurationSection("ball-skin"), id),
        )
    }

    // Writes the same keys read parses, including the schema version read demands.
    private fun encode(field: FootballField): YamlConfiguration {
        val config = YamlConfiguration()
        config.set("schema-version", SCHEMA_VERSION)
        config.set("enabled", field.enabled)
        write(config.createSection("total-area"), field.totalArea)
        write(config.createSection("play-area"), field.playArea)
        write(config.createSection("goals.red"), field.redGoal)
        write(config.createSection("goals.blue"), field.blueGoal)
        write(config.createSection("ball-spawn"), field.ballSpawn)
        config.set("effects.saturation", field.effects.saturation)
        config.set("effects.weakness", field.effects.weakness)
        config.set("effects.blindness", field.effects.blindness)
        config.set("buffs.block-break-protection", field.buffs.blockBreakProtection)
        // A null skin writes no "ball-skin" section, which readSkin turns back into null.
        field.ballSkin?.let { skin ->
            config.set("ball-skin.player-uuid", skin.playerId.toString())
            config.set("ball-skin.player-name", skin.playerName)
            config.set("ball-skin.texture-url", skin.textureUrl)
        }
        return config
    }

    private fun readSkin(section: ConfigurationSection?, id: FootballFieldId): FootballFieldSkinOverride? {
        if (section == null) return null
        // A missing key passes null to fromString, which throws; runCatching turns that and any
        // malformed text into null.
        val playerId = runCatching { UUID.fromString(section.getString("player-uuid")?.trim()) }.getOrNull()
        return playerId?.let {
            FootballFieldSkinRules.create(
                playerId = it,
                playerName = section.getString("player-name"),
                textureUrl = section.getString("texture-url"),
            )
        }.also { if (it == null) warn("Ignoring invalid football field skin override for ${id.value}") }
    }

    private fun cuboid(section: ConfigurationSection?): FootballCuboid {
        if (section == null) throw IllegalArgumentException("missing-cuboid")
        // A blank or absent world throws "missing-world"; absent coordinates read as 0.
        return FootballCuboid(
            requireNotNull(section.getString("world")?.takeIf { it.isNotBlank() }) { "missing-world" },
            section.getInt("min.x"), section.getInt("min.y"), section.getInt("min.z"),
            section.getInt("max.x"), section.getInt("max.y"), section.getInt("max.z"),
        )
    }

    private fun location(section: ConfigurationSection?): FootballLocation {
        if (section == null) throw IllegalArgumentException("missing-location")
        return FootballLocation(
            requireNotNull(section.getString("world")?.takeIf { it.isNotBlank() }),
            section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
        )
    }

    private fun write(section: ConfigurationSection, cuboid: FootballCuboid) {
        section["world"] = cuboid.world
        section["min.x"] = cuboid.minX
        section["min.y"] = cuboid.minY
        section["min.z"] = cuboid.minZ
        section["max.x"] = cuboid.maxX
        section["max.y"] = cuboid.maxY
        section["max.z"] = cuboid.maxZ
    }

    private fun write(section: ConfigurationSection, location: FootballLocation) {
        section["world"] = location.world
        section["x"] = location.x
        section["y"] = location.y
        section["z"] = location.z
    }

    // Copying first means later changes to the source map cannot reach the published one;
    // insertion order is kept.
    private fun immutableCopy(source: Map<FootballFieldId, FootballField>): Map<FootballFieldId, FootballField> =
        Collections.unmodifiableMap(LinkedHashMap(source))

    private fun ensureDirectory(directory: File, label: String): Boolean {
        if (directory.isDirectory) return true
        // Fails when the path exists but is not a folder, or when mkdirs cannot create it.
        if (!directory.exists() && directory.mkdirs() && directory.isDirectory) return true
        warn("Failed to access $label directory: ${directory.path}")
        return false
    }

    companion object {
        /**
         * read rejects files with any other value, and encode always writes this one.
         */
        const val SCHEMA_VERSION = 1
    }
}
