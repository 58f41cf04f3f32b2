/*
 * Builds an SdkEvent raised by the mobile SDK. At construction it marks the origin as MobSdk and
 * stamps the notification type taken from the current configuration.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events

import com.calbeno.xm.sdk.common.CoreContext
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums.SdkEventOrigin
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums.SdkEventType

class MobSdkEvent(eventType: SdkEventType, surveyId: String) :
    SdkEvent(eventType.value(), surveyId) {
    init {
        origin = SdkEventOrigin.MobSdk
        setNotificationType(getCurrentNotificationType())
    }

    private fun getCurrentNotificationType(): String {
        // With no configuration loaded, IN_SESSION is used; the enum name is stored so
        // SdkEvent.getNotificationType can parse it back with valueOf.
        return (CoreContext.getInstance().configuration?.notificationType
            ?: IConfiguration.NotificationType.IN_SESSION).name
    }

}
