/*
 * Joins the implementer's hash values with a pipe separator and returns Util.sha256 of that
 * string.
 */
package com.calbeno.xm.sdk.common.rulesEngine.interfaces

import com.calbeno.xm.sdk.common.utils.Util

interface EXPHashable {

    fun hashValues(): ArrayList<String>

    fun getHash(): String {
        val string = hashValues().joinToString("|")
        return Util.sha256(string)
    }
}
