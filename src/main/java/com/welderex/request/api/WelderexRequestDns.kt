/*
 * OkHttp Dns that checks a shared host-to-address map first and uses the system resolver for every
 * other name.
 */
package com.welderex.request.api

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

/** 域名解析：hosts 中设置的域名解析到设置的地址，其余交给系统 */
class WelderexRequestDns : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        // The key must match exactly, including case.
        val address = hosts[hostname] ?: return Dns.SYSTEM.lookup(hostname)
        // getByName builds an address from an IP literal without a lookup. A host name is resolved
        // instead, and getByName throws UnknownHostException if that fails.
        return listOf(InetAddress.getByName(address))
    }

    /** 域名对应的 api 名：域名前的标签，如 api.welderex.com 为 api */
    fun getApiByHost(hostname: String): String = hostname.substringBefore('.')

    companion object {
        private val dns by lazy { WelderexRequestDns() }

        /** 设置：域名 -> 地址 */
        val hosts = ConcurrentHashMap<String, String>()

        fun getInstance(): WelderexRequestDns = dns
    }
}
