package com.ea.easmarthome.enums

/**
 * Brokers, credentials and the messages exchanged with the devices. S* is the secure broker.
 */
enum class Mqtt(val value: String) {
    Host("tcp://localhost:1883"),
    SHost("ssl://localhost:8883"),
    Username("easmart"),
    Password("easmart-password"),
    SUsername("easmart-secure"),
    SPassword("easmart-secure-password"),
    Online("Online"),
    Delivered("Delivered"),
    RestartDevice("RestartDevice")
}
