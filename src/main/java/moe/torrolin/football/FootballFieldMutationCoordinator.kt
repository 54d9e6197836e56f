/*
 * Serializes field mutations on one monitor: each write goes to the repository and, on success,
 * the field's current stored state is re-read and passed to the reconcile callback before the lock
 * is released. Reconcile failures are caught and reported through onReconcileFailure, so they
 * never change the Result returned to the caller. serialized is public, so callers can run other
 * work under the same lock.
 */
package moe.torrolin.football

import java.io.File

/**
 * 球场持久化写入与 reconcile 在同一把锁内串行完成，后一个操作总能看到前一个操作收敛后的状态。
 */
internal class FootballFieldMutationCoordinator(
    private val repository: FootballFieldRepository,
    private val onReconcileFailure: (
        FootballFieldId,
        Throwable,
    ) -> Unit = { _, _ -> },
    private val reconcile: (
        FootballFieldId,
        FootballField?,
    ) -> Unit,
) {
    private val monitor = Any()

    // The JVM monitor is reentrant, so an action that calls create or update on the same thread
    // does not deadlock.
    fun <T> serialized(action: () -> T): T =
        synchronized(monitor) {
            action()
        }

    fun create(field: FootballField): Result<FootballField> =
        commit(field.id) {
            repository.create(field)
        }

    fun update(
        id: FootballFieldId,
        transform: (FootballField) -> FootballField,
    ): Result<FootballField> =
        commit(id) {
            repository.update(
                id,
                transform,
            )
        }

    fun archive(id: FootballFieldId): Result<File> =
        commit(id) {
            repository.archive(id)
        }

    /**
     * 先禁用并收敛，之后才归档；禁用失败时直接返回失败，不再归档。
     */
    fun disableAndArchive(id: FootballFieldId): Result<File> =
        serialized {
            // Reconcile runs after disabling and again after archiving, so the runtime sees the
            // disabled field before the record is archived; an archive failure is returned without
            // the second reconcile.
            repository.update(id) { field ->
                field.copy(enabled = false)
            }.fold(
                onSuccess = {
                    reconcileCurrent(id)
                    repository.archive(id).onSuccess {
                        reconcileCurrent(id)
                    }
                },
                onFailure = { throwable ->
                    Result.failure(throwable)
                },
            )
        }

    private fun <T> commit(
        id: FootballFieldId,
        operation: () -> Result<T>,
    ): Result<T> =
        serialized {
            operation().onSuccess {
                reconcileCurrent(id)
            }
        }

    private fun reconcileCurrent(id: FootballFieldId) {
        // repository.get is also inside runCatching, so a failing lookup is reported the same way
        // as a failing reconcile.
        runCatching {
            reconcile(
                id,
                repository.get(id),
            )
        }.onFailure { throwable ->
            runCatching {
                // Errors thrown by the failure handler itself are swallowed.
                onReconcileFailure(
                    id,
                    throwable,
                )
            }
        }
    }
}
