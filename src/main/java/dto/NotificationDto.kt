/*
 * Immutable, Serializable notification record, in which only the message may be null.
 */
package dto

import java.io.Serializable

    data class NotificationDto (
            val notificationId: String,
            val title: String,
            val message: String?,
            val document_no: String,
            val userId: String
    ) : Serializable
