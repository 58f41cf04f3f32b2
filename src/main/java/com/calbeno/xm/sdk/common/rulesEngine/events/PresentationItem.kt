/*
 * Wraps a PresentationItemType, copying its name into the name field that toString returns. The
 * companion holds the shared invite and modal-view instances.
 */
package com.calbeno.xm.sdk.common.rulesEngine.events

open class PresentationItem(@JvmField val type: PresentationItemType) {

    @JvmField
    val name: String = type.name

    override fun toString(): String {
        return name
    }

    companion object {
        @JvmField
        val invite: PresentationItem = PresentationItem(PresentationItemType.INVITE)

        @JvmField
        val modalView: PresentationItem = PresentationItem(PresentationItemType.MODAL_VIEW)
    }
}
