/*
 * Supplies the SQL text for reading and flagging notifications. Each statement has one ?
 * placeholder that the caller binds, and each is logged at debug level before being returned.
 */
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MessengerLinkKBQuery {
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    fun selectNotificationData(): String {
        val query = StringBuilder()
        query.append(" SELECT an.notification_id AS notificationId, an.message, an.title, wi.document_no, au.user_id AS userId ")
        query.append(" FROM awf_notification an ")
        // The inner joins drop notifications that have no matching workflow instance or user row.
        query.append(" INNER JOIN wf_instance wi ON an.instance_id = wi.instance_id ")
        query.append(" INNER JOIN awf_user au ON an.received_user = au.user_key ")
        // Reads only notifications for the given target that are not yet displayed.
        // updateDisplayYnColumn sets that flag, so once a notification is flagged it is not read
        // again.
        query.append(" WHERE an.target = ? AND an.display_yn = FALSE")

        this.logger.debug(query.toString())
        return query.toString()
    }

    fun updateDisplayYnColumn(): String {
        val query = StringBuilder()
        query.append(" UPDATE awf_notification ")
        query.append(" SET display_yn = TRUE ")
        query.append(" WHERE notification_id = ? ")

        this.logger.debug(query.toString())
        return query.toString()
    }

    /**
     * confirm_yn is not read by this module's select; it only records a delivery whose reply code
     * was OK.
     */
    fun updateConfirmYnColumn(): String {
        val query = StringBuilder()
        query.append(" UPDATE awf_notification ")
        query.append(" SET confirm_yn = TRUE ")
        query.append(" WHERE notification_id = ? ")

        this.logger.debug(query.toString())
        return query.toString()
    }

}
