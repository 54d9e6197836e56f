package moe.torrolin.football

import com.destroystokyo.paper.profile.ProfileProperty
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.Entity
import org.bukkit.entity.Interaction
import org.bukkit.entity.ItemDisplay
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta
import org.bukkit.profile.PlayerProfile
import org.bukkit.util.Transformation
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Draws each ball as an item display and an interaction hitbox. Entities are spawned on the
 * region thread that owns the ball and are moved and removed only through the module's entity
 * scheduling. Both are not persistent, so none outlives the server run that spawned it.
 */
internal class FootballBallRenderer(private val module: FootballModule) {
    companion object {
        /** A player head item is half a block wide, and its centre lies a quarter block below the display's origin. */
        private const val HEAD_SIZE = 0.5
        private const val HEAD_CENTER_DROP = 0.25f
    }

    private val hitboxes: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    /** One ball's entities; the lane keeps at most one move in flight per ball. */
    class Handle(val display: ItemDisplay, val hitbox: Interaction) {
        val lane = FootballRenderLane<FootballRenderFrame>(FootballRenderFrame::sequence)
    }

    fun isHitbox(entity: Entity): Boolean = entity.uniqueId in hitboxes

    /**
     * Must run on the region thread that owns center. The skin is the test ball's profile, else the
     * field's ball skin, else ball.render.skin-base64.
     */
    fun spawn(
        center: Location,
        settings: FootballBallSettings,
        pose: FootballBallPose,
        fieldSkin: FootballFieldSkinOverride?,
        profile: PlayerProfile?,
    ): Handle {
        val display = center.world.spawn(center, ItemDisplay::class.java) {
            it.isPersistent = false
            it.setItemStack(item(settings, fieldSkin, profile))
            it.viewRange = settings.viewRange
            it.transformation = transformation(settings, pose)
        }
        val hitbox = center.world.spawn(hitboxLocation(center, settings), Interaction::class.java) {
            it.isPersistent = false
            it.interactionWidth = settings.shoot.hitboxWidth
            it.interactionHeight = settings.shoot.hitboxHeight
        }
        hitboxes += hitbox.uniqueId
        return Handle(display, hitbox)
    }

    /**
     * A responsive frame jumps (a reset); any other glides over one tick. A null pose leaves the
     * rotation alone, as when rolling is disabled. current is asked on the entity's thread whether
     * a frame still belongs to the ball; a frame that does not is skipped.
     */
    fun render(handle: Handle, frame: FootballRenderFrame, settings: FootballBallSettings, current: (FootballRenderFrame) -> Boolean) {
        handle.lane.offer(frame)?.let { move(handle, it, settings, current) }
    }

    fun reskin(handle: Handle, settings: FootballBallSettings, fieldSkin: FootballFieldSkinOverride?) {
        module.runBallEntity(handle.display) { (it as ItemDisplay).setItemStack(item(settings, fieldSkin, null)) }
    }

    /** The hitbox is forgotten at once, so isHitbox turns false before the entities are gone. */
    fun remove(handle: Handle) {
        hitboxes -= handle.hitbox.uniqueId
        handle.lane.clear()
        module.removeBallEntity(handle.display)
        module.removeBallEntity(handle.hitbox)
    }

    private fun move(handle: Handle, frame: FootballRenderFrame, settings: FootballBallSettings, current: (FootballRenderFrame) -> Boolean) {
        // Completing the frame hands over the newest waiting frame, which is queued behind this
        // move on the same entity scheduler.
        val done = { handle.lane.complete(frame.sequence)?.let { move(handle, it, settings, current) }; Unit }
        val guard = { current(frame) }
        val world = module.world(frame.center.world) ?: return done()
        val center = Location(world, frame.center.x, frame.center.y, frame.center.z)
        module.moveBallEntity(handle.hitbox, hitboxLocation(center, settings), guard)
        module.moveBallEntity(handle.display, center, guard, onFailure = done) { entity ->
            val display = entity as ItemDisplay
            val ticks = if (frame.responsive) 0 else 1
            display.teleportDuration = ticks
            frame.pose?.let { pose ->
                display.interpolationDelay = 0
                display.interpolationDuration = ticks
                display.transformation = transformation(settings, pose)
            }
            done()
        }
    }

    // The interaction box grows up from its location, so it starts half its height below the centre.
    private fun hitboxLocation(center: Location, settings: FootballBallSettings): Location =
        center.clone().subtract(0.0, settings.shoot.hitboxHeight / 2.0, 0.0)

    private fun item(settings: FootballBallSettings, fieldSkin: FootballFieldSkinOverride?, profile: PlayerProfile?): ItemStack {
        val item = ItemStack(material(settings))
        val owner = profile
            ?: fieldSkin?.let { skin ->
                Bukkit.createPlayerProfile(skin.playerId).also { it.textures.skin = URI(skin.textureUrl).toURL() }
            }
            ?: settings.skinBase64.takeIf(String::isNotBlank)?.let { texture ->
                Bukkit.createProfile(UUID.nameUUIDFromBytes(texture.toByteArray())).also {
                    it.setProperty(ProfileProperty("textures", texture))
                }
            }
        // Other materials have no skull meta, so they keep their plain look.
        if (owner != null) item.editMeta(SkullMeta::class.java) { it.ownerProfile = owner }
        return item
    }

    /**
     * Scales the item to diameter × visual scale and turns it by the pose about the ball's centre:
     * the translation carries a head's off-centre model back onto the origin after the turn.
     */
    private fun transformation(settings: FootballBallSettings, pose: FootballBallPose): Transformation {
        val head = material(settings) == Material.PLAYER_HEAD
        val scale = (settings.diameter * settings.visualScale / if (head) HEAD_SIZE else 1.0).toFloat()
        val rotation = Quaternionf(pose.x.toFloat(), pose.y.toFloat(), pose.z.toFloat(), pose.w.toFloat())
        val translation = rotation.transform(Vector3f(0f, if (head) HEAD_CENTER_DROP * scale else 0f, 0f))
        return Transformation(translation, rotation, Vector3f(scale, scale, scale), Quaternionf())
    }

    private fun material(settings: FootballBallSettings): Material =
        Material.matchMaterial(settings.displayMaterial) ?: Material.PLAYER_HEAD
}
