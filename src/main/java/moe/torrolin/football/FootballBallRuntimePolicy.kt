/*
 * Maps each ball runtime kind to its behaviour. FIELD balls get the field interaction scope, the
 * field lifecycle and feedback, and are reset on technical problems. TEMPORARY balls act in the
 * open world and are removed instead.
 */
package moe.torrolin.football

/**
 * ボールの実行種別ごとの扱いを決めるポリシー。
 */
object FootballBallRuntimePolicy {
    /**
     * The exhaustive when means a new kind must be handled here before the code compiles.
     */
    fun interactionScope(kind: FootballBallRuntimeKind): FootballInteractionScope = when (kind) {
        FootballBallRuntimeKind.FIELD -> FootballInteractionScope.FIELD
        FootballBallRuntimeKind.TEMPORARY -> FootballInteractionScope.OPEN_WORLD
    }

    fun supportsFieldLifecycle(kind: FootballBallRuntimeKind): Boolean =
        kind == FootballBallRuntimeKind.FIELD

    fun exposesFieldFeedback(kind: FootballBallRuntimeKind): Boolean =
        kind == FootballBallRuntimeKind.FIELD

    fun technicalDisposition(kind: FootballBallRuntimeKind): FootballTechnicalDisposition = when (kind) {
        FootballBallRuntimeKind.FIELD -> FootballTechnicalDisposition.RESET
        FootballBallRuntimeKind.TEMPORARY -> FootballTechnicalDisposition.REMOVE
    }
}
