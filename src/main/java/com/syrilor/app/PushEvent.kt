package com.syrilor.app

/**
 * A push as the app sees it: its title and body, and the kind FCM delivers in the data key "type"
 * (null when the push has none). The alarm kinds carry the alarm id from the data key "alarm_id".
 */
open class PushEvent(val title: String, val body: String, val type: String? = null) {
    class AlarmStarted(val alarmId: Int) : PushEvent("", "", "alarm_started")
    class AlarmCancelled(val alarmId: Int) : PushEvent("", "", "alarm_canceled")
    class AlarmTimeout(val alarmId: Int) : PushEvent("", "", "alarm_timeout")
    class InviteReceived(val inviterName: String) : PushEvent("", "", "invite_received")
    class InviteResult(val status: String, val inviteId: Int) : PushEvent("", "", "invite_result")
}
