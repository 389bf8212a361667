/*
 * One ICE server's URLs, with credentials that default to empty strings.
 */
package com.sylelio.anhao.net

data class IceEndpoint(
    val urls: List<String>,
    val username: String = "",
    val credential: String = "",
)
