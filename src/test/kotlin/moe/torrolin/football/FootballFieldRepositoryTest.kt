/*
 * Checks FootballFieldRepository, which keeps one YAML file per field under a fields folder and
 * reports failures as Result values with short message codes. It also checks
 * FootballFieldMutationCoordinator, which wraps those writes and passes the field id and the
 * field's new state, or null once it is gone, to a reconcile callback.
 */
package moe.torrolin.football

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FootballFieldRepositoryTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own empty temporary folder.
     */
    private val dataFolder: File = Files.createTempDirectory("football-fields").toFile()
    private val warnings = mutableListOf<String>()
    /**
     * Collects the repository's warnings for the assertions below.
     */
    private val repository = FootballFieldRepository(dataFolder) { warnings += it }
    private val field = TestFields.field()
    private val fieldsDir = File(dataFolder, "fields")

    @Test
    fun `reload keeps good files and skips bad ones with a warning`() {
        repository.create(field).getOrThrow()
        // This file declares a schema version that the loader refuses.
        File(fieldsDir, "old.yml").writeText("schema-version: 2\n")
        // The space makes the filename invalid, so the file is skipped.
        File(fieldsDir, "Bad Name.yml").writeText("schema-version: 1\n")
        // Only the created field survives the reload, and the filename warning comes before the
        // load failure.
        assertEquals(mapOf(field.id to field), repository.reload())
        assertEquals(
            listOf("Ignoring invalid football field filename: Bad Name.yml", "Failed to load football field old.yml: unsupported-schema"),
            warnings,
        )
        assertEquals("field-exists", repository.create(field).exceptionOrNull()?.message)
    }

    @Test
    fun `update refuses an id change and archive moves the file away`() {
        repository.create(field).getOrThrow()
        // An update whose result carries a different id is refused and writes no file under the
        // new id.
        val renamed = repository.update(field.id) { it.copy(id = FootballFieldId("other")) }
        assertEquals("field-id-mismatch", renamed.exceptionOrNull()?.message)
        assertFalse(File(fieldsDir, "other.yml").exists())
        val archived = repository.archive(field.id).getOrThrow()
        assertEquals(File(fieldsDir, "archive"), archived.parentFile)
        // Archived files keep the field id and add an eight-digit and a six-digit stamp.
        assertTrue(archived.name.matches(Regex("main-\\d{8}-\\d{6}\\.yml")))
        assertFalse(File(fieldsDir, "main.yml").exists())
        assertNull(repository.get(field.id))
        // Once archived, the field is gone for both archive and update.
        assertEquals("field-not-found", repository.archive(field.id).exceptionOrNull()?.message)
        assertEquals("field-not-found", repository.update(field.id) { it }.exceptionOrNull()?.message)
    }

    @Test
    fun `disable and archive reconciles the disabled field before archiving`() {
        val seen = mutableListOf<FootballField?>()
        val coordinator = FootballFieldMutationCoordinator(repository, reconcile = { _, current -> seen += current })
        coordinator.create(field).getOrThrow()
        val archived = coordinator.disableAndArchive(field.id).getOrThrow()
        assertTrue(archived.isFile)
        // create reconciles the stored field, and disableAndArchive reconciles the disabled copy
        // and then null.
        assertEquals(listOf(field, field.copy(enabled = false), null), seen)
        seen.clear()
        assertTrue(coordinator.disableAndArchive(field.id).isFailure)
        // disableAndArchive on a missing field fails without calling reconcile.
        assertEquals(emptyList<FootballField?>(), seen)
    }

    @Test
    fun `a reconcile failure is reported and the write still succeeds`() {
        val failures = mutableListOf<Pair<FootballFieldId, String?>>()
        val coordinator = FootballFieldMutationCoordinator(
            repository,
            { id, error -> failures += id to error.message },
            { _, _ -> error("boom") },
        )
        assertEquals(field, coordinator.create(field).getOrThrow())
        // The reconcile error reaches the failure handler with the field id, yet create still
        // returns the field.
        assertEquals(listOf(field.id to "boom"), failures)
        // A failing failure handler is dropped too.
        val silent = FootballFieldMutationCoordinator(repository, { _, _ -> error("again") }, { _, _ -> error("boom") })
        // Even when the failure handler throws too, the update is stored.
        assertFalse(silent.update(field.id) { it.copy(enabled = false) }.getOrThrow().enabled)
        assertFalse(repository.get(field.id)!!.enabled)
    }
}
