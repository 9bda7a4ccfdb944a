package com.ea.easmarthome.enums

import android.graphics.Color

/**
 * The action button's tint while a command is on its way (Progress), delivered or failed.
 */
enum class MqttColor(val color: Int) {
    None(Color.TRANSPARENT),
    Progress(Color.rgb(0xF9, 0xA8, 0x25)),
    Green(Color.rgb(0x2E, 0x7D, 0x32)),
    Red(Color.rgb(0xC6, 0x28, 0x28))
}
