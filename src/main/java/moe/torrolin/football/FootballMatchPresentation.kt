/*
 * Turns football match state into what players standing on a field see and hear: a boss bar for
 * each field, action-bar hints while teams form, titles, chat lines, countdown sounds and
 * end-of-match reports. refresh receives the current snapshots. It creates or updates one bar per
 * field, drops bars for fields that are gone, and moves each online player's bar to the field the
 * audience policy puts them on. The bars and shown maps are shared state, and hideField and clear
 * keep the two in step. Announcements resolve the field, build their components once, and deliver
 * them only to online players whom FootballMatchAudiencePolicy.contains places on that field.
 * Countdown and status messages also compare the match generation, so calls made for an older
 * match are dropped.
 */
package moe.torrolin.football

import java.time.Duration
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.kyori.adventure.bossbar.BossBar
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.title.Title

import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.SoundCategory
import org.bukkit.entity.Player

internal class FootballMatchPresentation(
    private val module: FootballModule,
) {
    /**
     * Holds one boss bar per field that had a snapshot in the last refresh. hideField or clear
     * removes it, and a later refresh for that field then builds a new bar.
     */
    private val bars = ConcurrentHashMap<FootballFieldId, BossBar>()
    /**
     * Records which field's bar each player is currently showing, with at most one field per
     * player. Entries are removed with remove(key, value), so an entry that has already switched
     * to another field is left alone.
     */
    private val shown = ConcurrentHashMap<UUID, FootballFieldId>()

    /**
     * Uses the module's shared text renderer for the static renderTemplate below.
     */
    private fun renderTemplate(
        template: String,
        placeholders: Map<String, Component>,
    ): Component {
        return renderTemplate(module.sharedTextRenderer(), template, placeholders)
    }

    fun refresh(snapshots: List<FootballMatchSnapshot>) {
        // Keys the snapshots by field id; if two snapshots share an id, the later one in the list
        // wins.
        val active = snapshots.associateBy { it.fieldId }
        // Filtering into a list first means hideField removes from bars while the loop walks a
        // separate list, not the live key view. Each field whose snapshot disappeared has its bar
        // hidden from viewers and then dropped.
        for (id in bars.keys.filter { it !in active }) {
            hideField(id)
        }
        for (snapshot in active.values) {
            // The empty name, zero progress and green colour are only starting values, because the
            // three setters below overwrite them on every refresh.
            val bar = bars.computeIfAbsent(snapshot.fieldId) {
                BossBar.bossBar(noItalic(Component.empty()), 0f, BossBar.Color.GREEN, BossBar.Overlay.PROGRESS)
            }
            bar.name(noItalic(title(snapshot)))
            // Adventure accepts only progress from 0 to 1, so snapshot.progress must stay in that
            // range.
            bar.progress(snapshot.progress)
            bar.color(barColor(snapshot.phase))
        }

        val fields = module.fields()
        val onlineIds = module.onlinePlayerIds().toSet()
        // Entries for players who are no longer online are dropped without a hide call.
        for (id in shown.keys.filter { it !in onlineIds }) shown.remove(id)
        for (playerId in onlineIds) {
            module.runPlayerIfOnline(playerId) { player ->
                val location = FootballLocation.from(player.location)
                // Only fields with a running snapshot are candidates for the player's position.
                val target = FootballMatchAudiencePolicy.locate(snapshots.mapNotNull { fields[it.fieldId] }, location)
                    ?.let { field -> snapshots.firstOrNull { it.fieldId == field.id } }
                // The bar is switched only when the located field differs from the recorded one.
                // Staying on the same field sends nothing again.
                val previousId = shown[playerId]
                // If the player left their field or moved to another, the old bar is hidden.
                // Example: shown is A and the target is B, so A is hidden here and B is shown just
                // below. Leaving all fields makes target null, and only the hide step runs.
                if (previousId != null && previousId != target?.fieldId) {
                    bars[previousId]?.let(player::hideBossBar)
                    shown.remove(playerId, previousId)
                }
                // The player is recorded only if the target field's bar exists. Otherwise shown
                // stays empty and the show is tried again on the next refresh.
                if (target != null && previousId != target.fieldId) {
                    bars[target.fieldId]?.let { bar ->
                        player.showBossBar(bar)
                        shown[playerId] = target.fieldId
                    }
                }
                // While a match is preparing, the action bar is resent on every refresh to tell
                // each player on the field which team they are on.
                if (target?.phase == FootballMatchPhase.PREPARING) {
                    // A player who is among neither side's candidates gets sideOf null and
                    // receives the unassigned message.
                    val component = when (target.candidates.sideOf(playerId)) {
                        FootballMatchSide.RED -> renderTemplate(
                            module.getMessage("match_ready_current_team"),
                            mapOf("team" to team(target.redTeam))
                        )
                        FootballMatchSide.BLUE -> renderTemplate(
                            module.getMessage("match_ready_current_team"),
                            mapOf("team" to team(target.blueTeam))
                        )
                        null -> message("match_ready_unassigned")
                    }
                    module.submitFootballActionBarTransient(player.uniqueId, component)
                }
            }
        }
    }

    fun announceResult(result: FootballMatchResult) {
        // An unknown field returns before hideField runs, so that field's bar is left for a later
        // refresh or clear to remove.
        val field = module.field(result.fieldId) ?: return
        for (playerId in module.onlinePlayerIds()) {
            module.runPlayerIfOnline(playerId) { player ->
                if (!FootballMatchAudiencePolicy.contains(field, FootballLocation.from(player.location))) return@runPlayerIfOnline
                val subtitle = scoreLine(result)
                // The title fades in over 250 ms, stays for resultDisplaySeconds and fades out
                // over 500 ms.
                player.showTitle(
                    Title.title(
                        message("match_result_title"),
                        noItalic(subtitle),
                        Title.Times.times(
                            Duration.ofMillis(250),
                            Duration.ofSeconds(module.matchSettings().resultDisplaySeconds),
                            Duration.ofMillis(500),
                        ),
                    )
                )
                // The full report goes to chat beneath the title, built the same way showReport
                // builds it.
                report(result).forEach(player::sendMessage)
            }
        }
        // Runs after the loop, so the bar is removed as the result is shown, whether or not anyone
        // received it.
        hideField(result.fieldId)
    }

    /**
     * Placeholders here are plain strings, filled into each message by getLiteralMessageComponent.
     * All three messages are built once, before the loop over players.
     */
    fun announceFieldAction(
        fieldId: FootballFieldId,
        titleKey: String,
        subtitleKey: String,
        chatKey: String,
        vararg placeholders: Pair<String, String>,
    ) {
        val field = module.field(fieldId) ?: return
        val title = message(titleKey, *placeholders)
        val subtitle = message(subtitleKey, *placeholders)
        val chat = message(chatKey, *placeholders)
        for (playerId in module.onlinePlayerIds()) {
            module.runPlayerIfOnline(playerId) { player ->
                if (!FootballMatchAudiencePolicy.contains(field, FootballLocation.from(player.location))) return@runPlayerIfOnline
                player.showTitle(
                    Title.title(
                        title,
                        subtitle,
                        Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(2), Duration.ofMillis(500)),
                    )
                )
                player.sendMessage(chat)
            }
        }
    }

    fun announceRefereeBroadcast(fieldId: FootballFieldId, refereeName: String, content: String) {
        val field = module.field(fieldId) ?: return
        // The content appears bold and yellow inside the title template, but plain in the chat
        // line below.
        val body = noItalic(
            Component.text(content, NamedTextColor.YELLOW)
                .decorate(TextDecoration.BOLD)
        )
        val title = renderTemplate(
            module.getMessage("match_referee_broadcast_title"),
            mapOf("content" to body),
        )
        val subtitle = message("match_referee_broadcast_subtitle")
        val chat = renderTemplate(
            module.getMessage("match_referee_broadcast_chat"),
            mapOf(
                "referee" to noItalic(Component.text(refereeName)),
                "content" to noItalic(Component.text(content)),
            ),
        )
        for (playerId in module.onlinePlayerIds()) {
            module.runPlayerIfOnline(playerId) { player ->
                if (!FootballMatchAudiencePolicy.contains(field, FootballLocation.from(player.location))) return@runPlayerIfOnline
                // Referee broadcasts stay 4 seconds after a 150 ms fade-in, longer than the
                // 2-second field notices.
                player.showTitle(
                    Title.title(
                        title,
                        subtitle,
                        Title.Times.times(Duration.ofMillis(150), Duration.ofSeconds(4), Duration.ofMillis(500)),
                    )
                )
                player.sendMessage(chat)
            }
        }
    }

    fun announceMatchStarted(snapshot: FootballMatchSnapshot) {
        // Passes the team names as coloured components, so templates use {red} and {blue}.
        announceFieldComponents(
            snapshot.fieldId,
            "match_notice_started_title",
            "match_notice_started_subtitle",
            "match_started",
            mapOf(
                "red" to team(snapshot.redTeam),
                "blue" to team(snapshot.blueTeam),
            ),
        )
    }

    fun announceScoreAdjusted(snapshot: FootballMatchSnapshot, side: FootballMatchSide, delta: Int) {
        announceFieldComponents(
            snapshot.fieldId,
            "match_notice_score_title",
            "match_notice_score_subtitle",
            "match_score_updated",
            mapOf(
                "side" to message(if (side == FootballMatchSide.RED) "match_side_red" else "match_side_blue"),
                "delta" to noItalic(Component.text(if (delta > 0) "+$delta" else "$delta", NamedTextColor.WHITE)),
                "red" to team(snapshot.redTeam),
                "red_score" to noItalic(Component.text(snapshot.redScore.toString(), NamedTextColor.WHITE)),
                "blue" to team(snapshot.blueTeam),
                "blue_score" to noItalic(Component.text(snapshot.blueScore.toString(), NamedTextColor.WHITE)),
            ),
        )
    }

    /**
     * Works like announceFieldAction, except that the placeholders are components inserted with
     * renderTemplate, which keeps team colours.
     */
    private fun announceFieldComponents(
        fieldId: FootballFieldId,
        titleKey: String,
        subtitleKey: String,
        chatKey: String,
        placeholders: Map<String, Component>,
    ) {
        val field = module.field(fieldId) ?: return
        val title = renderTemplate(module.getMessage(titleKey), placeholders)
        val subtitle = renderTemplate(module.getMessage(subtitleKey), placeholders)
        val chat = renderTemplate(module.getMessage(chatKey), placeholders)
        for (playerId in module.onlinePlayerIds()) {
            module.runPlayerIfOnline(playerId) { player ->
                if (!FootballMatchAudiencePolicy.contains(field, FootballLocation.from(player.location))) return@runPlayerIfOnline
                player.showTitle(
                    Title.title(
                        title,
                        subtitle,
                        Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(2), Duration.ofMillis(500)),
                    )
                )
                player.sendMessage(chat)
            }
        }
    }

    /**
     * Sends the report to one player wherever they stand, with no field or generation check.
     */
    fun showReport(player: Player, result: FootballMatchResult) {
        report(result).forEach(player::sendMessage)
    }

    fun clear() {
        // The pairs are collected before shown is cleared, because after that there would be no
        // record of who to hide bars from. Entries whose field has no bar are skipped.
        val previous = shown.mapNotNull { (playerId, fieldId) -> bars[fieldId]?.let { Triple(playerId, fieldId, it) } }
        shown.clear()
        previous.forEach { (playerId, _, bar) ->
            module.runPlayerIfOnline(playerId) { it.hideBossBar(bar) }
        }
        // Bars are cleared last. A bar that no player was recorded as seeing is simply dropped.
        bars.clear()
    }

    fun clearField(fieldId: FootballFieldId) {
        hideField(fieldId)
    }

    private fun hideField(fieldId: FootballFieldId) {
        // The bar is removed first, so a refresh running meanwhile cannot hand it to a new viewer
        // through bars. If no bar existed, shown entries are still cleared and nothing is hidden.
        val bar = bars.remove(fieldId)
        // filterValues builds a separate map, so removing from shown while iterating it is
        // allowed.
        shown.filterValues { it == fieldId }.keys.forEach { playerId ->
            shown.remove(playerId, fieldId)
            bar?.let { module.runPlayerIfOnline(playerId) { player -> player.hideBossBar(it) } }
        }
    }

    fun announceCountdown(fieldId: FootballFieldId, generation: Long, seconds: Int) {
        // Does nothing if the field's match generation has moved on or seconds is outside 1 to 3.
        if (module.matchGeneration(fieldId) != generation || seconds !in 1..3) return
        announceCountdownStep(
            fieldId,
            generation,
            message("match_countdown_tick_title", "seconds" to seconds.toString()),
            module.matchSettings().countdownTickSound,
            module.matchSettings().countdownBasePitch +
                (3 - seconds) * module.matchSettings().countdownPitchStep,
        )
    }

    fun announceKickoff(snapshot: FootballMatchSnapshot) {
        // Uses the snapshot's own generation, which announceCountdownStep checks for each player.
        announceCountdownStep(
            snapshot.fieldId,
            snapshot.generation,
            message("match_countdown_kickoff_title"),
            module.matchSettings().countdownKickoffSound,
            module.matchSettings().countdownKickoffPitch,
        )
    }

    private fun announceCountdownStep(
        fieldId: FootballFieldId,
        generation: Long,
        title: Component,
        soundKey: String,
        pitch: Float,
    ) {
        val field = module.field(fieldId) ?: return
        // The sound is resolved once. A key that cannot be resolved still shows the title, with no
        // sound.
        val sound = resolveSound(soundKey)
        for (playerId in module.onlinePlayerIds()) {
            // The generation is checked for each player, so no one receives the step once the
            // field's generation differs from the one given.
            module.runPlayerIfOnline(playerId) { player ->
                if (module.matchGeneration(fieldId) != generation ||
                    !FootballMatchAudiencePolicy.contains(field, FootballLocation.from(player.location))
                ) return@runPlayerIfOnline
                player.showTitle(
                    Title.title(
                        noItalic(title),
                        Component.empty(),
                        Title.Times.times(Duration.ZERO, Duration.ofMillis(850), Duration.ofMillis(100)),
                    )
                )
                sound?.let {
                    player.playSound(
                        player.location,
                        it,
                        SoundCategory.PLAYERS,
                        module.matchSettings().countdownSoundVolume,
                        pitch.coerceIn(0.5f, 2.0f),
                    )
                }
            }
        }
    }

    fun announceStatus(snapshot: FootballMatchSnapshot) {
        // Status goes out only while the match is running and the snapshot belongs to the current
        // generation. The lines are built once and rechecked for each player.
        if (snapshot.phase != FootballMatchPhase.RUNNING ||
            module.matchGeneration(snapshot.fieldId) != snapshot.generation
        ) return
        val field = module.field(snapshot.fieldId) ?: return
        val lines = status(snapshot)
        for (playerId in module.onlinePlayerIds()) {
            module.runPlayerIfOnline(playerId) { player ->
                if (module.matchGeneration(snapshot.fieldId) != snapshot.generation ||
                    !FootballMatchAudiencePolicy.contains(field, FootballLocation.from(player.location))
                ) return@runPlayerIfOnline
                lines.forEach(player::sendMessage)
            }
        }
    }

    /**
     * Builds the lines in this order: header, coloured score line, remaining time, stats sections
     * shared with the report, then footer.
     */
    private fun status(snapshot: FootballMatchSnapshot): List<Component> = buildList {
        add(message("match_status_header"))
        add(
            team(snapshot.redTeam)
                .append(Component.text("  ${snapshot.redScore}  -  ${snapshot.blueScore}  ", NamedTextColor.WHITE))
                .append(team(snapshot.blueTeam))
        )
        add(message("match_status_time", "time" to formatTime(snapshot.remainingDisplaySeconds)))
        addStatsSections(this, snapshot.redTeam, snapshot.blueTeam, snapshot.stats, snapshot.roster)
        add(message("match_status_footer"))
    }

    private fun title(snapshot: FootballMatchSnapshot): Component {
        // While preparing, the bar lists each side's candidates in place of the score and phase
        // suffix.
        if (snapshot.phase == FootballMatchPhase.PREPARING) {
            return message("match_bossbar_preparing_prefix")
                .append(team(snapshot.redTeam))
                .append(Component.text(" ${rosterSummary(snapshot.candidates.red)}  |  ", NamedTextColor.WHITE))
                .append(team(snapshot.blueTeam))
                .append(Component.text(" ${rosterSummary(snapshot.candidates.blue)}", NamedTextColor.WHITE))
        }
        val suffix = when (snapshot.phase) {
            // This branch keeps the when exhaustive; PREPARING has already returned above.
            FootballMatchPhase.PREPARING -> module.getMessage("match_phase_preparing")
            FootballMatchPhase.COUNTDOWN ->
                module.getMessage("match_bossbar_countdown", "seconds" to snapshot.decisionDisplaySeconds.coerceAtLeast(1L).toString())
            FootballMatchPhase.RUNNING ->
                module.getMessage("match_bossbar_remaining", "time" to formatTime(snapshot.remainingDisplaySeconds))
            FootballMatchPhase.PAUSED ->
                module.getMessage("match_bossbar_paused", "time" to formatTime(snapshot.remainingDisplaySeconds))
            FootballMatchPhase.AWAITING_DECISION ->
                module.getMessage("match_bossbar_decision", "seconds" to snapshot.decisionDisplaySeconds.toString())
        }
        return team(snapshot.redTeam)
            .append(Component.text(" ${snapshot.redScore}  vs  ${snapshot.blueScore} ", NamedTextColor.WHITE))
            .append(team(snapshot.blueTeam))
            .append(Component.text(" \u00B7 $suffix", NamedTextColor.GOLD))
    }

    /**
     * Joins up to readyNameLimit names with U+3001. Example: 5 players with limit 3 shows three
     * names, remaining is 2 and the "more" message is used. With 3 players, remaining is 0 and the
     * "names" message is used.
     */
    private fun rosterSummary(players: List<FootballMatchPlayer>): String {
        // An empty side uses its own message, so the templates never get an empty name list.
        if (players.isEmpty()) return module.getMessage("match_bossbar_ready_empty")
        val limit = module.matchSettings().readyNameLimit
        val names = players.take(limit).joinToString("\u3001") { it.playerName }
        val remaining = players.size - limit
        return module.getMessage(
            if (remaining > 0) "match_bossbar_ready_more" else "match_bossbar_ready_names",
            "count" to players.size.toString(),
            "names" to names,
            "remaining" to remaining.coerceAtLeast(0).toString(),
        )
    }

    /**
     * The result report lists the header, score, time breakdown, outcome, stats sections and
     * footer.
     */
    private fun report(result: FootballMatchResult): List<Component> = buildList {
        add(message("match_report_header"))
        add(scoreLine(result))
        // The time line shows played versus scheduled total, plus regulation and added time, each
        // formatted as mm:ss.
        add(noItalic(module.getLiteralMessageComponent(
            "match_report_time",
            "played" to formatTime(result.playedSeconds),
            "total" to formatTime(result.scheduledTotalSeconds),
            "regulation" to formatTime(result.regulationSeconds),
            "added" to formatTime(result.addedSeconds),
        )))
        add(outcomeLine(result))
        addStatsSections(this, result.redTeam, result.blueTeam, result.stats, result.roster)
        add(message("match_report_footer"))
    }

    /**
     * Goals come before outs and adjustments. Red comes before blue in each pair, and each section
     * is skipped when it has nothing to list.
     */
    private fun addStatsSections(
        target: MutableList<Component>,
        red: FootballMatchTeam,
        blue: FootballMatchTeam,
        stats: FootballMatchStatsSnapshot,
        roster: FootballMatchRoster,
    ) {
        addGoalSection(target, "match_report_red_goals", red, FootballMatchReportRules.goalLines(FootballMatchSide.RED, stats, roster), stats.unknownRedGoals)
        addGoalSection(target, "match_report_blue_goals", blue, FootballMatchReportRules.goalLines(FootballMatchSide.BLUE, stats, roster), stats.unknownBlueGoals)
        addTeamPlayerSection(target, "match_report_red_outs", red, stats.redOuts)
        addTeamPlayerSection(target, "match_report_blue_outs", blue, stats.blueOuts)
        addSimplePlayerSection(target, "match_report_other_outs", stats.otherOuts)
        // Outs with no known player are folded into one line with a count, for example "×3".
        if (stats.unknownOuts > 0) {
            target += message("match_report_unknown_outs")
            target += noItalic(Component.text("  ${module.getMessage("match_unknown_player")} \u00D7${stats.unknownOuts}", NamedTextColor.GRAY))
        }
        if (stats.adjustments.isNotEmpty()) {
            target += message("match_report_adjustments")
            // Each score adjustment shows the team name, a signed delta and the referee who made
            // it. The team name here is plain text, not coloured.
            stats.adjustments.forEach { adjustment ->
                val teamName = if (adjustment.side == FootballMatchSide.RED) red.name else blue.name
                val delta = if (adjustment.delta > 0) "+${adjustment.delta}" else adjustment.delta.toString()
                target += noItalic(Component.text("  $teamName $delta \u00B7 ${adjustment.refereeName}", NamedTextColor.GRAY))
            }
            target += message("match_report_adjustment_note")
        }
    }

    private fun addGoalSection(
        target: MutableList<Component>,
        key: String,
        team: FootballMatchTeam,
        lines: List<FootballMatchGoalLine>,
        unknown: Int,
    ) {
        // A team with no attributed goals and no unknown goals gets no heading at all.
        if (lines.isEmpty() && unknown <= 0) return
        val name = Component.text(team.name, textColor(team.color))
        target += noItalic(module.getMessageComponent(key, "team" to TextReplacement.ComponentValue(name)))
        lines.forEach { line ->
            var component = noItalic(
                Component.text("  ${line.player.playerName} \u00D7${line.player.count}", NamedTextColor.GRAY)
            )
            // A goal line can carry both suffixes; each flag adds its own.
            if (line.ownGoal) component = component.append(message("match_report_own_goal_suffix"))
            if (line.otherGoal) component = component.append(message("match_report_other_goal_suffix"))
            target += component
        }
        // Goals with no known scorer appear once as a counted line after the named scorers.
        if (unknown > 0) {
            target += noItalic(Component.text("  ${module.getMessage("match_unknown_player")} \u00D7$unknown", NamedTextColor.GRAY))
        }
    }

    private fun resolveSound(raw: String): Sound? {
        // The raw key is lowercased for the namespaced-key lookup and uppercased for the enum
        // lookup. A key that matches neither yields null.
        val normalized = raw.lowercase(Locale.ROOT)
        // fromString returns null for keys with invalid characters and throws for an empty one;
        // both fall through to the enum lookup.
        runCatching { NamespacedKey.fromString(normalized) }.getOrNull()?.let { key -> Registry.SOUNDS.get(key)?.let { return it } }
        return runCatching { Sound.valueOf(raw.uppercase(Locale.ROOT)) }.getOrNull()
    }

    private fun addSimplePlayerSection(
        target: MutableList<Component>,
        key: String,
        players: List<FootballMatchPlayerCount>,
    ) {
        // Players here are listed without a team heading; an empty list adds nothing.
        if (players.isEmpty()) return
        target += message(key)
        players.forEach {
            target += noItalic(Component.text("  ${it.playerName} \u00D7${it.count}", NamedTextColor.GRAY))
        }
    }

    private fun addTeamPlayerSection(
        target: MutableList<Component>,
        key: String,
        team: FootballMatchTeam,
        players: List<FootballMatchPlayerCount>,
    ) {
        // Same as addSimplePlayerSection, but the heading carries the team name in its colour.
        if (players.isEmpty()) return
        val name = Component.text(team.name, textColor(team.color))
        target += noItalic(module.getMessageComponent(key, "team" to TextReplacement.ComponentValue(name)))
        players.forEach {
            target += noItalic(Component.text("  ${it.playerName} \u00D7${it.count}", NamedTextColor.GRAY))
        }
    }

    /**
     * Shared by the result title's subtitle and the report.
     */
    private fun scoreLine(result: FootballMatchResult): Component =
        team(result.redTeam)
            .append(Component.text("  ${result.redScore}  -  ${result.blueScore}  ", NamedTextColor.WHITE))
            .append(team(result.blueTeam))

    /**
     * A higher score names that team the winner; equal scores, including 0 to 0, give the draw
     * line.
     */
    private fun outcomeLine(result: FootballMatchResult): Component = when {
        result.redScore > result.blueScore ->
            team(result.redTeam).append(Component.text(module.getMessage("match_report_winner_suffix"), NamedTextColor.GOLD))
        result.blueScore > result.redScore ->
            team(result.blueTeam).append(Component.text(module.getMessage("match_report_winner_suffix"), NamedTextColor.GOLD))
        else -> noItalic(Component.text(module.getMessage("match_report_draw"), NamedTextColor.GOLD))
    }

    private fun team(team: FootballMatchTeam): Component =
        noItalic(Component.text(team.name, textColor(team.color)))

    /**
     * Fills plain-string placeholders and turns italic off.
     */
    private fun message(key: String, vararg placeholders: Pair<String, String>): Component =
        noItalic(module.getLiteralMessageComponent(key, *placeholders))

    /**
     * Italic is set explicitly to false rather than left unset, so it is not picked up from
     * surrounding formatting.
     */
    private fun noItalic(component: Component): Component =
        component.decoration(TextDecoration.ITALIC, false)

    /**
     * Maps each match colour to the named text colour of the same name, one to one.
     */
    private fun textColor(color: FootballMatchColor): NamedTextColor = when (color) {
        FootballMatchColor.RED -> NamedTextColor.RED
        FootballMatchColor.BLUE -> NamedTextColor.BLUE
        FootballMatchColor.YELLOW -> NamedTextColor.YELLOW
        FootballMatchColor.GREEN -> NamedTextColor.GREEN
        FootballMatchColor.GOLD -> NamedTextColor.GOLD
        FootballMatchColor.AQUA -> NamedTextColor.AQUA
        FootballMatchColor.LIGHT_PURPLE -> NamedTextColor.LIGHT_PURPLE
        FootballMatchColor.WHITE -> NamedTextColor.WHITE
        FootballMatchColor.GRAY -> NamedTextColor.GRAY
        FootballMatchColor.DARK_GRAY -> NamedTextColor.DARK_GRAY
    }

    /**
     * Bar colours are blue while preparing, green while running, yellow for countdown or pause,
     * and purple while awaiting a decision.
     */
    private fun barColor(phase: FootballMatchPhase): BossBar.Color = when (phase) {
        FootballMatchPhase.PREPARING -> BossBar.Color.BLUE
        FootballMatchPhase.RUNNING -> BossBar.Color.GREEN
        FootballMatchPhase.COUNTDOWN, FootballMatchPhase.PAUSED -> BossBar.Color.YELLOW
        FootballMatchPhase.AWAITING_DECISION -> BossBar.Color.PURPLE
    }

    companion object {
        /**
         * Clamps negatives to zero and never wraps into hours. For example, 125 gives "02:05",
         * 3600 gives "60:00" and -5 gives "00:00".
         */
        fun formatTime(seconds: Long): String {
            val total = seconds.coerceAtLeast(0)
            return "%02d:%02d".format(total / 60, total % 60)
        }

        /**
         * Splices component placeholders into a text template. Literal text between markers goes
         * through FootballFeedbackText.deserialize, while the components are appended as they are.
         * Example: "{red} vs {blue}" finds {red} at 0 and appends "" then the red component, which
         * leaves " vs {blue}". It then appends " vs " and the blue component, which leaves "".
         * Markers with no matching key stay in the text.
         */
        internal fun renderTemplate(
            textRenderer: TextRenderer,
            template: String,
            placeholders: Map<String, Component>,
        ): Component {
            var remaining = template
            var result = Component.empty()
            // Replace "{key}" markers one at a time, always taking the earliest one in the remaining text.
            while (true) {
                val next = placeholders.keys
                    .mapNotNull { key ->
                        val marker = remaining.indexOf("{$key}")
                        // The value is appended, not put back into the string, so a component's
                        // text is never scanned again for markers.
                        if (marker < 0) null else Triple(marker, key, placeholders.getValue(key))
                    }
                    .minByOrNull { it.first }
                    ?: break
                result = result
                    .append(FootballFeedbackText.deserialize(textRenderer, remaining.substring(0, next.first)))
                    .append(next.third)
                // The 2 covers the braces around the key, so the next scan starts just past the
                // closing brace.
                remaining = remaining.substring(next.first + next.second.length + 2)
            }
            // The text after the last marker is appended, and italic is turned off on the whole
            // result.
            return result
                .append(FootballFeedbackText.deserialize(textRenderer, remaining))
                .decoration(TextDecoration.ITALIC, false)
        }
    }
}
