/*
 * Holds the list of notification groups forming a notification configuration.
 */
package pl.pelbetro.mobile.model.pojo

data class NotificationsConfigPOJO(
        val groups: List<NotificationGroupPOJO>
)
