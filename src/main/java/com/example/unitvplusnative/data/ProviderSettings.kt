/*
 * Mutable global settings that VodViewModel reads on each fetch, so a change applies from the next
 * load.
 */
package com.example.unitvplusnative.data

/**
 * Where the IPTV provider is and who logs in. By default it points at the provider stand-in on
 * this machine; the start and the tests point it at the port they run the stand-in on.
 */
object ProviderSettings {
    var baseUrl = "http://127.0.0.1:8080"
    var username = "demo"
    var password = "demo"
}
