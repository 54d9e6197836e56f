/*
 * Checks FootballBallPhysics with the default FootballPhysicsSettings: reflect bounces a velocity
 * off a surface normal, with separate damping for ground and walls, and clamp limits speed.
 */
package moe.torrolin.football

import org.bukkit.util.Vector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FootballBallPhysicsTest {
    // groundBounce 0.5, wallBounce 0.7, restSpeed 0.02, maxSpeed 2.5, maxUpwardSpeed 1.2.
    private val physics = FootballPhysicsSettings()
    private val up = Vector(0.0, 1.0, 0.0)

    /**
     * Rounds each component to nine decimals so that exact list equality survives floating-point
     * error.
     */
    private fun xyz(vector: Vector) = listOf(vector.x, vector.y, vector.z).map { Math.round(it * 1e9) / 1e9 }

    private fun reflect(velocity: Vector, normal: Vector) = xyz(FootballBallPhysics.reflect(velocity, normal, physics))

    @Test
    fun `reflect damps ground and wall bounces apart, settles small rebounds and caps the result`() {
        assertEquals(listOf(0.0, 0.5, 0.0), reflect(Vector(0.0, -1.0, 0.0), up))
        assertEquals(listOf(-0.7, 0.0, 0.0), reflect(Vector(1.0, 0.0, 0.0), Vector(-1.0, 0.0, 0.0)))
        // The 0.05 vertical rebound is settled to zero, while the sliding x speed is kept.
        assertEquals(listOf(0.3, 0.0, 0.0), reflect(Vector(0.3, -0.1, 0.0), up))
        // A velocity already moving away from the surface comes back unchanged.
        assertEquals(listOf(0.3, 0.2, 0.0), reflect(Vector(0.3, 0.2, 0.0), up))
        // A fall at 3.0 would rebound at 1.5, which is above the 1.2 upward cap.
        assertEquals(listOf(0.0, 1.2, 0.0), reflect(Vector(0.0, -3.0, 0.0), up))
    }

    @Test
    fun `clamp caps upward speed before the overall speed and leaves its input alone`() {
        val input = Vector(2.0, 2.0, 0.0)
        // After the upward cap, the speed is about 2.33, under 2.5, so x stays at 2.0.
        assertEquals(listOf(2.0, 1.2, 0.0), xyz(FootballBallPhysics.clamp(input, physics)))
        assertEquals(listOf(2.0, 2.0, 0.0), xyz(input))
        // A speed of 5 is scaled down to 2.5, and the 3 to 4 ratio is kept.
        assertEquals(listOf(1.5, 0.0, 2.0), xyz(FootballBallPhysics.clamp(Vector(3.0, 0.0, 4.0), physics)))
        // Downward speed is limited only by the overall cap.
        assertEquals(listOf(0.0, -2.5, 0.0), xyz(FootballBallPhysics.clamp(Vector(0.0, -4.0, 0.0), physics)))
    }
}
