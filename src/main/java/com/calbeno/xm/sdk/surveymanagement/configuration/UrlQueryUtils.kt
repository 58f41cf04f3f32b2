/*
 * Extracts a named parameter from a URL's query string, returning null when there is no query or
 * no matching key.
 */
package com.calbeno.xm.sdk.surveymanagement.configuration

import java.net.URL

object UrlQueryUtils {
    fun getQueryParameter(url: URL, name: String): String? {
        return findQueryParameter(url, name)
    }

    private fun findQueryParameter(url: URL, name: String): String? {
        val query = url.query ?: return null

        // A pair with no equals sign gets an empty value, and only the text between the first and
        // second equals sign is kept.
        return query.split('&')
            .map { param -> param.split('=').let { it.firstOrNull().orEmpty() to it.drop(1).firstOrNull().orEmpty() } }
            .firstOrNull { (key) -> key == name }
            ?.second
    }
}
