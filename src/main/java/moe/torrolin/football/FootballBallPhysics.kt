/*
 * Models the ball as a sphere and works out each motion step without keeping any state. The
 * functions return new vectors and locations and leave their arguments unchanged. Forces, kick
 * impulses and bounces change the velocity, and most of these functions finish by passing the
 * result through clamp to cap the upward speed and the overall speed. For collisions,
 * sphereBoxCollision supplies a normal and a depth, and reflect turns that normal into a damped
 * rebound. substeps and move let a fast ball advance in short hops, and shouldSleep and isFinite
 * decide whether the state is kept.
 */
package moe.torrolin.football

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import org.bukkit.util.BoundingBox
import org.bukkit.util.Vector

/**
 * 足球の球形近似運動計算です。
 */
object FootballBallPhysics {
    /**
     * Tolerance below which directions, impulses and separations count as zero.
     */
    private const val EPSILON = 1.0e-7

    /**
     * 重力、空気抵抗、地面摩擦を速度へ適用し、ボール単体の最大速度を超えないよう制限します。
     *
     * 地面と判定された場合は下向き速度を 0 に丸めます。
     */
    fun applyForces(
        velocity: Vector,
        grounded: Boolean,
        settings: FootballPhysicsSettings,
    ): Vector {
        val next = velocity.clone()
        if (grounded) {
            // Friction is the fraction of horizontal speed lost on each call, so 0.2 keeps 80
            // percent. The coerce stops values outside 0..1 from reversing or boosting the motion.
            val remainingSpeed = (1.0 - settings.groundFriction).coerceIn(0.0, 1.0)
            next.x *= remainingSpeed
            next.z *= remainingSpeed
            // A grounded ball stops building up downward speed but keeps any upward speed, so a
            // rebound or a lofted kick can still lift it.
            if (next.y < 0.0) next.y = 0.0
        } else {
            // Gravity is applied before drag, so the drag also scales this step's gravity. With
            // gravity 0.08 and drag 0.02, y goes from 0 to -0.0784.
            next.y -= settings.gravity
            next.multiply((1.0 - settings.airDrag).coerceIn(0.0, 1.0))
        }
        return clamp(next, settings)
    }

    /**
     * 向きとキック操作から求めたシュートのインパルスを速度へ加えます。
     *
     * インパルスがほぼ 0 の場合は速度をそのまま返します。
     */
    fun addShot(
        velocity: Vector,
        yaw: Float,
        settings: FootballBallSettings,
        action: FootballKickAction = FootballKickAction.POWER_SHOT,
        hotbarSlot: Int = 0,
    ): Vector {
        val impulse = shotImpulse(yaw, settings.shoot, action, hotbarSlot)
        // The squared length is compared with the squared tolerance. A zero impulse returns an
        // unclamped copy.
        if (impulse.lengthSquared() <= EPSILON * EPSILON) return velocity.clone()
        return addShotImpulse(velocity, impulse, settings.physics)
    }

    /**
     * 向きからワールド座標の速度差分を作ります。yaw=0 が Z+ 方向です。
     */
    fun shotImpulse(
        yaw: Float,
        settings: FootballShootSettings,
        action: FootballKickAction = FootballKickAction.POWER_SHOT,
        hotbarSlot: Int = 0,
    ): Vector {
        // Yaw 0 gives (0, v, h), which points along +Z. Yaw 90 gives (-h, v, 0), which points
        // along -X.
        val radians = Math.toRadians(yaw.toDouble())
        val impulse = FootballKickImpulseRules.resolve(settings, action, hotbarSlot)
        // When both parts are zero or negative, the result is no push at all.
        if (impulse.horizontal <= EPSILON && impulse.vertical <= EPSILON) return Vector()
        return Vector(
            -sin(radians) * impulse.horizontal,
            impulse.vertical,
            cos(radians) * impulse.horizontal,
        )
    }

    /**
     * 既に算出したインパルスを最大速度制限内で加えます。
     */
    fun addShotImpulse(
        velocity: Vector,
        impulse: Vector,
        settings: FootballPhysicsSettings,
    ): Vector {
        return clamp(velocity.clone().add(impulse), settings)
    }

    /**
     * 横方向だけへ衝撃を加え、縦成分は変えません。
     */
    fun addHorizontalImpulse(
        velocity: Vector,
        direction: Vector,
        amount: Double,
        settings: FootballPhysicsSettings,
    ): Vector {
        val horizontal = Vector(direction.x, 0.0, direction.z)
        // A purely vertical direction or a non-positive amount leaves the velocity unchanged.
        // Normalising means only amount sets the strength.
        if (horizontal.lengthSquared() <= EPSILON || amount <= 0.0) return velocity.clone()
        return clamp(velocity.clone().add(horizontal.normalize().multiply(amount)), settings)
    }

    /**
     * 上向き速度と全体の速さを設定の上限へ制限します。
     */
    fun clamp(velocity: Vector, settings: FootballPhysicsSettings): Vector {
        val next = velocity.clone()
        // The upward speed is capped first, and the total speed is scaled afterwards, which can
        // lower y further. With maxSpeed 1, the velocity (1.2, 0, 1.6) has a length of 2 and is
        // halved.
        if (next.y > settings.maxUpwardSpeed) next.y = settings.maxUpwardSpeed
        val magnitude = next.length()
        // The second condition keeps the division away from a near-zero length.
        if (magnitude > settings.maxSpeed && magnitude > EPSILON) {
            next.multiply(settings.maxSpeed / magnitude)
        }
        return next
    }

    /**
     * 法線に対する減衰済み反発を計算します。地面では小さい跳ねを丸めます。
     */
    fun reflect(
        velocity: Vector,
        normal: Vector,
        settings: FootballPhysicsSettings,
    ): Vector {
        val incoming = velocity.dot(normal)
        // A ball moving away from the surface, or along it, keeps its velocity.
        if (incoming >= 0.0) return velocity.clone()
        // A normal pointing mostly upward is treated as ground and uses the ground bounce.
        val bounce = if (normal.y > 0.5) settings.groundBounce else settings.wallBounce
        // This removes the normal component and adds back bounce times its reverse. With v (0, -1,
        // 0), the normal pointing up and bounce 0.5, the result is (0, 0.5, 0).
        val next = velocity.clone().subtract(normal.clone().multiply((1.0 + bounce) * incoming))
        // A ground rebound slower than four times restSpeed is dropped so the ball settles instead
        // of jittering.
        if (normal.y > 0.5 && next.y < settings.restSpeed * 4.0) next.y = 0.0
        return clamp(next, settings)
    }

    /**
     * 高速移動時に中間位置の当たり判定を逃さないステップ数を返します。
     */
    fun substeps(
        velocity: Vector,
        maxStepDistance: Double,
    ): Int {
        // A speed of 1.3 with a step distance of 0.5 gives ceil(2.6), which is 3. The step floor
        // of 0.01 avoids dividing by zero, and the result is never below 1.
        return max(1, ceil(velocity.length() / maxStepDistance.coerceAtLeast(0.01)).toInt())
    }

    /**
     * 地上かつ低速のボールだけスリープ対象にします。空中ボールを途中で止めません。
     */
    fun shouldSleep(
        velocity: Vector,
        grounded: Boolean,
        restSpeed: Double,
    ): Boolean = grounded && velocity.lengthSquared() <= restSpeed * restSpeed

    /**
     * 球とワールド軸平行箱の衝突を判定します。法線は箱から球中心へ向かいます。
     */
    fun sphereBoxCollision(
        center: FootballLocation,
        radius: Double,
        box: BoundingBox,
    ): FootballCollision? {
        val closestX = center.x.coerceIn(box.minX, box.maxX)
        val closestY = center.y.coerceIn(box.minY, box.maxY)
        val closestZ = center.z.coerceIn(box.minZ, box.maxZ)
        val dx = center.x - closestX
        val dy = center.y - closestY
        val dz = center.z - closestZ
        val distanceSquared = dx * dx + dy * dy + dz * dz
        // Exact contact at the radius counts as no collision.
        if (distanceSquared >= radius * radius) return null

        // When the centre is outside the box, the normal runs from the nearest box point to the
        // centre and the depth is radius minus distance.
        if (distanceSquared > EPSILON) {
            val distance = sqrt(distanceSquared)
            return FootballCollision(
                Vector(dx / distance, dy / distance, dz / distance),
                radius - distance,
            )
        }

        // 中心が箱の内側にある場合は、最も近い面から押し出します。
        val exits = listOf(
            (center.x - box.minX) to Vector(-1.0, 0.0, 0.0),
            (box.maxX - center.x) to Vector(1.0, 0.0, 0.0),
            (center.y - box.minY) to Vector(0.0, -1.0, 0.0),
            (box.maxY - center.y) to Vector(0.0, 1.0, 0.0),
            (center.z - box.minZ) to Vector(0.0, 0.0, -1.0),
            (box.maxZ - center.z) to Vector(0.0, 0.0, 1.0),
        )
        // When the centre is inside, the face with the smallest distance wins, with ties going to
        // the earlier entry. The depth adds that distance so that pushing by it clears the sphere.
        val nearest = exits.minBy { it.first }
        return FootballCollision(nearest.second, radius + nearest.first)
    }

    /**
     * 位置を移動量だけ動かします。
     */
    fun move(
        position: FootballLocation,
        delta: Vector,
    ): FootballLocation {
        return position.copy(
            x = position.x + delta.x,
            y = position.y + delta.y,
            z = position.z + delta.z,
        )
    }

    /**
     * ランタイムへ受理する状態が有限 double だけで構成されるか確認します。
     */
    fun isFinite(position: FootballLocation, velocity: Vector): Boolean =
        position.isFinite() &&
            abs(velocity.x) <= Double.MAX_VALUE &&
            abs(velocity.y) <= Double.MAX_VALUE &&
            abs(velocity.z) <= Double.MAX_VALUE
}
