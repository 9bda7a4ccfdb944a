package com.ea.easmarthome.enums

enum class LoginType {
    Email,
    Google,
    Apple
}
