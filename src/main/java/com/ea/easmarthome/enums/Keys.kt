package com.ea.easmarthome.enums

/**
 * Preference keys.
 */
enum class Keys {
    User,
    HasPro,
    SubscriptionExpireDate,
    AppPassword
}
