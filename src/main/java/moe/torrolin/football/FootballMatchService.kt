/*
 * Keeps per-field match state and moves each match through its phases: prepare creates a PREPARING
 * match under a fresh generation, the update-based setters edit it, start begins a COUNTDOWN, and
 * repeated tick calls turn it into RUNNING, then AWAITING_DECISION, then a finished result. Every
 * mutator is checked against both the field's current generation and an allowed set of phases, so
 * a call meant for an earlier match on the same field does nothing. Goals and outs are recorded
 * only while RUNNING. Finishing stores a result per field that outlives the match, while end,
 * clear and clearAll remove matches. Callers must keep calling tick, because no phase changes on
 * its own.
 */
package moe.torrolin.football

import java.util.UUID

/**
 * One live match per field. All state is guarded by one lock; listener callbacks are collected
 * while it is held and dispatched after it is released, so a handler may call back in. Time is
 * read from a monotonic millisecond clock, never counted in ticks.
 */
class FootballMatchService(
    @Volatile private var settings: FootballMatchSettings,
    private val listener: FootballMatchListener,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Per-side state: score also moves through adjustScore, so it can differ from the goal counts.
    // The maps are keyed by player id and hold the latest name with a count; goals are by this
    // side's roster players, otherGoals by scorers on neither roster, and unknownGoals counts
    // goals with no scorer.
    private class SideState(var team: FootballMatchTeam) {
        var score = 0
        var unknownGoals = 0
        val goals = mutableMapOf<UUID, Pair<String, Int>>()
        val otherGoals = mutableMapOf<UUID, Pair<String, Int>>()
        val outs = mutableMapOf<UUID, Pair<String, Int>>()
    }

    // Played time is playedBeforeMs, summed over finished running stretches, plus the current
    // stretch since runningSince while RUNNING.
    private class Match(
        val fieldId: FootballFieldId,
        val generation: Long,
        val red: SideState,
        val blue: SideState,
        var regulationSeconds: Long,
    ) {
        var phase = FootballMatchPhase.PREPARING
        /**
         * Accumulates every accepted addTime, and scheduledMs includes it.
         */
        var addedSeconds = 0L
        var candidates = FootballMatchRoster()
        // Stays empty until start freezes it.
        var roster = FootballMatchRoster()
        /**
         * Goals by a player on the roster of the side opposite to the one credited.
         */
        val ownGoals = mutableMapOf<UUID, Pair<String, Int>>()
        /**
         * Outs by players on neither roster.
         */
        val otherOuts = mutableMapOf<UUID, Pair<String, Int>>()
        var unknownOuts = 0
        /**
         * Applied referee score changes, in order.
         */
        val adjustments = mutableListOf<FootballMatchScoreAdjustment>()
        /**
         * Tokens already counted, so a goal reported twice counts once; kept for the match's life.
         */
        val goalTokens = mutableSetOf<Long>()
        /**
         * Absolute clock ms. lastCountdownSecond starts at 0, and any positive remaining time
         * rounds up to at least 1, so the first countdown tick always announces.
         */
        var countdownEndsAt = 0L
        var lastCountdownSecond = 0L
        /**
         * Only meaningful while RUNNING; pause folds it into playedBeforeMs.
         */
        var runningSince = 0L
        var playedBeforeMs = 0L
        var decisionEndsAt = 0L
        /**
         * Measured in played ms, not clock time.
         */
        var nextStatusAtPlayedMs = 0L

        /**
         * Example: 300 regulation plus 30 added seconds gives 330000.
         */
        val scheduledMs: Long get() = (regulationSeconds + addedSeconds) * 1000L

        fun of(side: FootballMatchSide): SideState = if (side == FootballMatchSide.RED) red else blue

        /**
         * Example: playedBeforeMs 60000, runningSince 1000, now 11000 gives 70000; in other phases
         * the value is frozen.
         */
        fun playedMs(now: Long): Long =
            if (phase == FootballMatchPhase.RUNNING) playedBeforeMs + now - runningSince else playedBeforeMs
    }

    private val lock = Any()
    private val matches = HashMap<FootballFieldId, Match>()
    // Holds the last finished result per field; guarded by the same lock as matches.
    private val results = HashMap<FootballFieldId, FootballMatchResult>()
    // Never reset: only the generation keeps a stale candidate round or ball event off a new match.
    private val generations = FootballGenerationSequence()

    // One clock read serves every snapshot, so all of them describe the same instant.
    fun snapshots(): List<FootballMatchSnapshot> = synchronized(lock) {
        val now = clock()
        matches.values.map { it.view(now) }
    }

    fun snapshot(fieldId: FootballFieldId): FootballMatchSnapshot? = synchronized(lock) { matches[fieldId]?.view(clock()) }

    fun generation(fieldId: FootballFieldId): Long? = synchronized(lock) { matches[fieldId]?.generation }

    // Takes the lock for the read only; no live match yields null, which never equals a
    // generation, so the answer is false.
    fun accepts(fieldId: FootballFieldId, generation: Long): Boolean = generation(fieldId) == generation

    /**
     * The last finished match of the field, kept until clearAll.
     */
    fun result(fieldId: FootballFieldId): FootballMatchResult? = synchronized(lock) { results[fieldId] }

    fun updateSettings(settings: FootballMatchSettings) {
        // The field is volatile, so the next read sees the new value. Values read during each tick
        // or snapshot change for live matches, but regulationSeconds was copied at prepare and
        // stays as it is.
        this.settings = settings
    }

    /**
     * Null when the field already has a live match. Red takes the first configured colour and
     * blue the second.
     */
    fun prepare(fieldId: FootballFieldId, redName: String, blueName: String): FootballMatchSnapshot? = dispatch { events ->
        if (fieldId in matches) return@dispatch null
        val colors = settings.colors
        // generations.next() gives the match an id no earlier match on any field has had.
        val match = Match(
            fieldId,
            generations.next(),
            SideState(FootballMatchTeam(redName, colors[0])),
            SideState(FootballMatchTeam(blueName, colors[1])),
            settings.defaultDurationSeconds,
        )
        // Stored before the change event is queued, so at dispatch the live check finds this
        // generation.
        matches[fieldId] = match
        events.changed(match)
        match.view(clock())
    }

    // Returns nothing; an equal roster makes the block return false, so no change event fires.
    fun updateCandidates(fieldId: FootballFieldId, matchGeneration: Long, roster: FootballMatchRoster) {
        // Only a roster that differs from the current candidates is reported as a change.
        update(fieldId, matchGeneration, FootballMatchPhase.PREPARING) { _, _ ->
            val next = normalized(roster)
            (next != candidates).also { candidates = next }
        }
    }

    // An invalid name makes validTeamName return null, the block return false, and the call return
    // null with no event.
    fun setTeamName(fieldId: FootballFieldId, generation: Long, side: FootballMatchSide, name: String): FootballMatchSnapshot? =
        update(fieldId, generation, FootballMatchPhase.PREPARING) { _, _ ->
            val valid = FootballMatchRules.validTeamName(name, settings.maxTeamNameLength) ?: return@update false
            // copy keeps the side's colour.
            of(side).team = of(side).team.copy(name = valid)
            true
        }

    // regulationSeconds is set only when the duration is valid; otherwise null is returned.
    fun setDuration(fieldId: FootballFieldId, generation: Long, seconds: Long): FootballMatchSnapshot? =
        update(fieldId, generation, FootballMatchPhase.PREPARING) { _, _ ->
            FootballMatchRules.validDuration(seconds, settings).also { if (it) regulationSeconds = seconds }
        }

    /**
     * Freezes the roster and starts the countdown; the kickoff follows from tick.
     */
    fun start(fieldId: FootballFieldId, generation: Long, roster: FootballMatchRoster): FootballMatchSnapshot? =
        update(fieldId, generation, FootballMatchPhase.PREPARING) { events, now ->
            this.roster = normalized(roster)
            phase = FootballMatchPhase.COUNTDOWN
            // Example: a 3-second countdown started at clock 10000 ends at 13000.
            countdownEndsAt = now + settings.countdownSeconds * 1000L
            // The first second is announced by the next tick, after the caller announces the start.
            events.lockChanged(this, true)
            true
        }

    // Folding the running stretch into playedBeforeMs freezes playedMs. Example: 40000 before plus
    // a 5000 stretch gives 45000.
    fun pause(fieldId: FootballFieldId, generation: Long): FootballMatchSnapshot? =
        update(fieldId, generation, FootballMatchPhase.RUNNING) { events, now ->
            playedBeforeMs += now - runningSince
            phase = FootballMatchPhase.PAUSED
            events.lockChanged(this, true)
            true
        }

    fun resume(fieldId: FootballFieldId, generation: Long): FootballMatchSnapshot? =
        update(fieldId, generation, FootballMatchPhase.PAUSED) { events, now ->
            runningSince = now
            phase = FootballMatchPhase.RUNNING
            events.lockChanged(this, false)
            true
        }

    /**
     * Added while awaiting the referee's decision, the time also resumes play.
     */
    fun addTime(fieldId: FootballFieldId, generation: Long, seconds: Long): FootballMatchSnapshot? =
        update(fieldId, generation, *PLAYED) { events, now ->
            FootballMatchRules.validAddedTime(seconds, addedSeconds, settings).also { valid ->
                if (!valid) return@also
                // A larger addedSeconds raises scheduledMs, so remaining time grows in RUNNING or
                // PAUSED.
                addedSeconds += seconds
                // While awaiting the decision, playedBeforeMs equals the old scheduledMs, so play
                // resumes with exactly the added seconds left. Example: 300 scheduled plus 30
                // added runs 30 more seconds.
                if (phase == FootballMatchPhase.AWAITING_DECISION) {
                    runningSince = now
                    phase = FootballMatchPhase.RUNNING
                    events.lockChanged(this, false)
                }
            }
        }

    /**
     * Rejected when the side's score would fall below zero.
     */
    fun adjustScore(
        fieldId: FootballFieldId,
        generation: Long,
        side: FootballMatchSide,
        delta: Int,
        refereeName: String,
    ): FootballMatchSnapshot? =
        update(fieldId, generation, *PLAYED) { _, _ ->
            val state = of(side)
            (state.score + delta >= 0).also {
                // delta may be negative; a score of 1 with delta -2 would be -1, so it is rejected
                // and null returned. Only applied changes are logged.
                if (it) {
                    state.score += delta
                    adjustments += FootballMatchScoreAdjustment(side, delta, refereeName)
                }
            }
        }

    /**
     * Ends the match with a result once play has begun. While preparing or counting down, the
     * match is cancelled with no result and null is returned.
     */
    fun end(fieldId: FootballFieldId, generation: Long): FootballMatchResult? = dispatch { events ->
        val match = matches[fieldId]?.takeIf { it.generation == generation } ?: return@dispatch null
        // Once played, the match becomes a stored result; finish queues the unlock and finished
        // callbacks.
        if (match.phase in PLAYED) return@dispatch events.finish(match, clock())
        // Cancelling reports onMatchCleared rather than a result.
        events.removeMatch(match, null)
        null
    }

    /**
     * Removes the live match with no result; the field's last result is kept.
     */
    fun clear(fieldId: FootballFieldId) {
        // Takes no generation, so it removes whatever match is live on the field.
        dispatch { events -> matches[fieldId]?.let { events.removeMatch(it, null) } }
    }

    fun clearAll() {
        dispatch { events ->
            matches.values.toList().forEach { events.removeMatch(it, null) }
            results.clear()
        }
    }

    // All matches are judged against one clock read per tick.
    fun tick() {
        dispatch { events ->
            val now = clock()
            // Copied because finish removes entries from matches while the loop runs.
            for (match in matches.values.toList()) {
                when (match.phase) {
                    FootballMatchPhase.COUNTDOWN -> if (now >= match.countdownEndsAt) {
                        match.phase = FootballMatchPhase.RUNNING
                        match.runningSince = now
                        // Played time starts at zero at kickoff, not when start was called.
                        match.playedBeforeMs = 0L
                        // The first status goes out after one full period of play.
                        match.nextStatusAtPlayedMs = settings.statusBroadcastSeconds * 1000L
                        // Unlocked before the kickoff, so a failed ball reset clears an unlocked match.
                        events.lockChanged(match, false)
                        // Queued after the unlock; changed follows so listeners see the RUNNING
                        // snapshot.
                        events.kickoff(match)
                        events.changed(match)
                    } else {
                        // Only the current second is announced; skipped values are not replayed.
                        val seconds = ceilSeconds(match.countdownEndsAt - now)
                        if (seconds != match.lastCountdownSecond) {
                            match.lastCountdownSecond = seconds
                            events.countdown(match, seconds)
                        }
                    }
                    FootballMatchPhase.RUNNING -> {
                        val played = match.playedMs(now)
                        val period = settings.statusBroadcastSeconds * 1000L
                        // Time between ticks can overshoot; clamping playedBeforeMs to scheduledMs
                        // drops the excess from the result.
                        if (played >= match.scheduledMs) {
                            match.playedBeforeMs = match.scheduledMs
                            match.phase = FootballMatchPhase.AWAITING_DECISION
                            match.decisionEndsAt = now + settings.decisionSeconds * 1000L
                            events.lockChanged(match, true)
                            events.changed(match)
                        } else if (played >= match.nextStatusAtPlayedMs) {
                            // Status counts played time, so pauses do not count.
                            match.nextStatusAtPlayedMs += period * ((played - match.nextStatusAtPlayedMs) / period + 1)
                            events.live(match) { listener.onMatchStatus(it) }
                        }
                    }
                    // In this phase playedMs is playedBeforeMs, so the result records the
                    // scheduled time.
                    FootballMatchPhase.AWAITING_DECISION -> if (now >= match.decisionEndsAt) events.finish(match, now)
                    FootballMatchPhase.PREPARING, FootballMatchPhase.PAUSED -> Unit
                }
            }
        }
    }

    /**
     * True when the goal would count and its scorer is on the roster of the side it counts
     * against. Called before recordGoal, so it sees the match as it was before the goal.
     */
    fun isOwnGoal(
        fieldId: FootballFieldId,
        generation: Long,
        scoringSide: FootballScoringSide,
        scorer: FootballController?,
    ): Boolean {
        // Only a RUNNING match of this generation counts; a null scorer or one on neither roster
        // gives null and so false.
        val side = synchronized(lock) {
            val match = find(fieldId, generation, FootballMatchPhase.RUNNING) ?: return false
            scorer?.let { match.roster.sideOf(it.playerId) }
        }
        return side != null && side != scoringSide.matchSide()
    }

    /**
     * Counts a goal of a running match once per goal token; false when it does not count.
     */
    fun recordGoal(
        fieldId: FootballFieldId,
        generation: Long,
        token: Long,
        scoringSide: FootballScoringSide,
        scorer: FootballController?,
    ): Boolean = dispatch { events ->
        val match = find(fieldId, generation, FootballMatchPhase.RUNNING)?.takeIf { it.goalTokens.add(token) }
            ?: return@dispatch false
        // The score always goes up; the scorer only chooses which tally also grows.
        val side = scoringSide.matchSide()
        val state = match.of(side)
        state.score++
        if (scorer == null) state.unknownGoals++
        else when (match.roster.sideOf(scorer.playerId)) {
            // Example: a red-credited goal by a red roster player counts in red goals, one by a
            // blue player in ownGoals, one by an unlisted player in red otherGoals.
            side -> state.goals.bump(scorer)
            null -> state.otherGoals.bump(scorer)
            else -> match.ownGoals.bump(scorer)
        }
        // A duplicate token or non-running match returns false earlier with no event.
        events.changed(match)
        true
    }

    // Queues no events and returns nothing; the counts show only in later snapshots and the
    // result.
    fun recordOut(fieldId: FootballFieldId, generation: Long, controller: FootballController?) {
        synchronized(lock) {
            val match = find(fieldId, generation, FootballMatchPhase.RUNNING) ?: return
            if (controller == null) match.unknownOuts++
            else match.roster.sideOf(controller.playerId)
                .let { side -> if (side == null) match.otherOuts else match.of(side).outs }
                .bump(controller)
        }
    }

    // Inline, so the lambdas passed to it can return@dispatch. Callbacks run in queue order after
    // the lock is released; if block throws, none of them run.
    private inline fun <T> dispatch(block: (MutableList<() -> Unit>) -> T): T {
        val events = mutableListOf<() -> Unit>()
        val result = synchronized(lock) { block(events) }
        events.forEach { it() }
        return result
    }

    /**
     * Applies block to the field's match when the generation and phase match; a change is
     * reported and the new snapshot returned only when block returns true.
     */
    private fun update(
        fieldId: FootballFieldId,
        generation: Long,
        vararg phases: FootballMatchPhase,
        block: Match.(MutableList<() -> Unit>, Long) -> Boolean,
    ): FootballMatchSnapshot? = dispatch { events ->
        val now = clock()
        // A wrong generation or phase gives null with no events; so does a block that returns
        // false.
        val match = find(fieldId, generation, *phases) ?: return@dispatch null
        if (!match.block(events, now)) return@dispatch null
        events.changed(match)
        match.view(now)
    }

    // The generation and the phase must both match.
    private fun find(fieldId: FootballFieldId, generation: Long, vararg phases: FootballMatchPhase): Match? =
        matches[fieldId]?.takeIf { it.generation == generation && it.phase in phases }

    // Callbacks of a match that is gone or replaced by dispatch time are skipped, except removal's.
    private fun MutableList<() -> Unit>.live(match: Match, callback: (FootballMatchSnapshot) -> Unit) {
        val fieldId = match.fieldId
        val generation = match.generation
        // Only the field and generation are captured; at dispatch snapshot takes the lock again,
        // so the listener sees the state at that moment, and nothing is sent if the field's match
        // is gone or has a new generation.
        add { snapshot(fieldId)?.takeIf { it.generation == generation }?.let(callback) }
    }

    private fun MutableList<() -> Unit>.changed(match: Match) = live(match) { listener.onMatchChanged(it) }

    private fun MutableList<() -> Unit>.lockChanged(match: Match, locked: Boolean) =
        live(match) { listener.onMatchLockChanged(it.fieldId, it.generation, locked) }

    private fun MutableList<() -> Unit>.kickoff(match: Match) =
        live(match) { listener.onMatchKickoff(it.fieldId, it.generation) }

    private fun MutableList<() -> Unit>.countdown(match: Match, seconds: Long) =
        live(match) { listener.onMatchCountdown(it.fieldId, it.generation, seconds.toInt()) }

    // The match leaves matches at once, under the lock; its callbacks skip the live check because
    // the match would never be found again.
    private fun MutableList<() -> Unit>.removeMatch(match: Match, result: FootballMatchResult?) {
        matches.remove(match.fieldId)
        val fieldId = match.fieldId
        val generation = match.generation
        // Every removal unlocks, or the ball would stay locked.
        add { listener.onMatchLockChanged(fieldId, generation, false) }
        add { if (result != null) listener.onMatchFinished(result) else listener.onMatchCleared(fieldId) }
    }

    private fun MutableList<() -> Unit>.finish(match: Match, now: Long): FootballMatchResult {
        val result = FootballMatchResult(
            fieldId = match.fieldId,
            redTeam = match.red.team,
            blueTeam = match.blue.team,
            redScore = match.red.score,
            blueScore = match.blue.score,
            playedSeconds = match.playedMs(now) / 1000L,
            scheduledTotalSeconds = match.regulationSeconds + match.addedSeconds,
            regulationSeconds = match.regulationSeconds,
            addedSeconds = match.addedSeconds,
            stats = match.stats(),
            roster = match.roster,
        )
        // Stored before removal, so result() returns it by the time the listener runs.
        results[match.fieldId] = result
        removeMatch(match, result)
        return result
    }

    private fun Match.view(now: Long): FootballMatchSnapshot {
        // Clamped at zero, since the clock can pass the deadlines before the next tick acts.
        val remainingMs = (scheduledMs - playedMs(now)).coerceAtLeast(0L)
        val countdownMs = (countdownEndsAt - now).coerceAtLeast(0L)
        val decisionMs = (decisionEndsAt - now).coerceAtLeast(0L)
        return FootballMatchSnapshot(
            fieldId = fieldId,
            generation = generation,
            phase = phase,
            progress = when (phase) {
                // A full bar while preparing; other phases show the fraction of their span still
                // left.
                FootballMatchPhase.PREPARING -> 1f
                FootballMatchPhase.COUNTDOWN -> ratio(countdownMs, settings.countdownSeconds * 1000L)
                FootballMatchPhase.RUNNING, FootballMatchPhase.PAUSED -> ratio(remainingMs, scheduledMs)
                FootballMatchPhase.AWAITING_DECISION -> ratio(decisionMs, settings.decisionSeconds * 1000L)
            },
            candidates = candidates,
            roster = roster,
            redTeam = red.team,
            blueTeam = blue.team,
            redScore = red.score,
            blueScore = blue.score,
            remainingDisplaySeconds = when (phase) {
                // Before kickoff the full scheduled length is shown.
                FootballMatchPhase.PREPARING, FootballMatchPhase.COUNTDOWN -> regulationSeconds + addedSeconds
                FootballMatchPhase.RUNNING, FootballMatchPhase.PAUSED -> ceilSeconds(remainingMs)
                FootballMatchPhase.AWAITING_DECISION -> 0L
            },
            decisionDisplaySeconds = when (phase) {
                // In COUNTDOWN this field carries the countdown seconds.
                FootballMatchPhase.COUNTDOWN -> ceilSeconds(countdownMs)
                FootballMatchPhase.AWAITING_DECISION -> ceilSeconds(decisionMs)
                else -> 0L
            },
            stats = stats(),
            regulationSeconds = regulationSeconds,
            addedSeconds = addedSeconds,
        )
    }

    // Each field is built anew from the live maps; adjustments are copied with toList so the
    // snapshot does not follow later changes.
    private fun Match.stats() = FootballMatchStatsSnapshot(
        redGoals = FootballMatchRules.sortedCounts(red.goals),
        blueGoals = FootballMatchRules.sortedCounts(blue.goals),
        redOtherGoals = FootballMatchRules.sortedCounts(red.otherGoals),
        blueOtherGoals = FootballMatchRules.sortedCounts(blue.otherGoals),
        ownGoals = FootballMatchRules.sortedCounts(ownGoals),
        unknownRedGoals = red.unknownGoals,
        unknownBlueGoals = blue.unknownGoals,
        redOuts = FootballMatchRules.sortedCounts(red.outs),
        blueOuts = FootballMatchRules.sortedCounts(blue.outs),
        otherOuts = FootballMatchRules.sortedCounts(otherOuts),
        unknownOuts = unknownOuts,
        adjustments = adjustments.toList(),
    )

    // Both sides go through sortedPlayers, so candidates and roster are compared and stored in
    // that form.
    private fun normalized(roster: FootballMatchRoster) =
        FootballMatchRoster(FootballMatchRules.sortedPlayers(roster.red), FootballMatchRules.sortedPlayers(roster.blue))

    // Keeps the latest name seen for the player.
    private fun MutableMap<UUID, Pair<String, Int>>.bump(controller: FootballController) {
        // Example: an absent player becomes (name, 1); an entry (oldName, 2) becomes (newName, 3).
        this[controller.playerId] = controller.playerName to ((this[controller.playerId]?.second ?: 0) + 1)
    }

    private fun FootballScoringSide.matchSide(): FootballMatchSide =
        if (this == FootballScoringSide.RED) FootballMatchSide.RED else FootballMatchSide.BLUE

    // Rounds up: 0 gives 0, 1 and 1000 give 1, 1001 gives 2.
    private fun ceilSeconds(ms: Long): Long = (ms + 999L) / 1000L

    // A zero or negative whole gives 0. Example: 1500 of 3000 gives 0.5; results are clamped to
    // the range 0 to 1.
    private fun ratio(part: Long, whole: Long): Float =
        if (whole <= 0L) 0f else (part.toFloat() / whole).coerceIn(0f, 1f)

    companion object {
        // The phases in which the match has been played, so time and score can change.
        val PLAYED = arrayOf(FootballMatchPhase.RUNNING, FootballMatchPhase.PAUSED, FootballMatchPhase.AWAITING_DECISION)
    }
}
