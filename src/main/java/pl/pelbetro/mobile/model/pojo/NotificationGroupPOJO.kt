/*
 * Names and titles a group of notification channels.
 */
package pl.pelbetro.mobile.model.pojo

data class NotificationGroupPOJO(val name: String, val title: String, val channels: List<NotificationChannelPOJO>)
