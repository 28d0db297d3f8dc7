/*
 * Hands every host name to OkHttp's system resolver through one shared instance, adding no
 * behaviour of its own.
 */
package com.example.unitvplusnative.utils

import okhttp3.Dns
import java.net.InetAddress

/**
 * The resolver of the app's OkHttp client: names are looked up through the system resolver.
 */
class CustomDns private constructor() : Dns {

    override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)

    companion object {
        private val INSTANCE = CustomDns()

        fun getInstance(): CustomDns = INSTANCE
    }
}
