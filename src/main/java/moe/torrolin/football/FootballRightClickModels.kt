package moe.torrolin.football

enum class FootballRightClickDecision {
    CANCEL_ONLY,
    PASS,
    REQUIRED_ITEM_HOLD,
    LEGACY_HOLD,
}

enum class FootballRightClickAction {
    PASS,
    HOLD,
}

/** The two events one right click on an entity raises. */
enum class FootballRightClickEventPath {
    INTERACT_AT,
    INTERACT_ENTITY,
}

/** Click claims are deduplicated per family, so a kick and a hold in one tick do not collide. */
enum class FootballClickActionFamily {
    KICK,
    HOLD,
}
