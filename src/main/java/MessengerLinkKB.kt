/*
 * Reads the configuration, decrypts the database credentials, loads pending notifications from the
 * database and sends each one as a messenger note over HTTP, recording progress in two flag
 * columns. run drives the sequence. readPropertyFile fills props, then standardPBEStringEncryptor
 * replaces the encrypted username and password in place, and only after that can connection,
 * getNotificationData and executeUpdateQuery reach the database. Each notification is marked
 * displayed before its HTTP call and marked confirmed only when the reply code is 0. All database
 * and HTTP settings come from the shared props field.
 */
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import dto.NotificationDto
import dto.ResponseDto
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder
import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import MessengerLinkKBConstants.RequestParam
import MessengerLinkKBConstants.ResponseCode
import MessengerLinkKBConstants.UpdateTarget
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.ResponseEntity

class MessengerLinkKB {

    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)
    private val configuration = "configuration.properties"
    /**
     * Filled by readPropertyFile; reading it before run has called that method throws, because the
     * lateinit value is still uninitialized.
     */
    private lateinit var props: Properties
    /**
     * Row keys come from PostgreSQL aliases folded to lower case, such as notificationid and
     * userid, and case-insensitive matching lets them bind to notificationId and userId on
     * NotificationDto.
     */
    private val mapper: ObjectMapper = ObjectMapper()
        .registerModules(KotlinModule(), JavaTimeModule())
        .configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true)
        .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)

    /**
     * Order matters here: decryption needs the algorithm and key from the file, and every database
     * call needs the decrypted credentials. One try wraps everything, so the first exception, such
     * as a reply body that is not JSON, ends processing of all remaining notifications and is only
     * logged.
     */
    fun run() {
        logger.info("KB Messenger Link Module Start")
        try {
            //custom properties file
            readPropertyFile()

            //set standardPBEStringEncryptor configuration
            standardPBEStringEncryptor()

            //get notification info
            val notificationData = this.getNotificationData()

            if (notificationData.isNotEmpty()) {
                for (element in notificationData) {
                    // Marking display_yn before the HTTP call means the select, which filters on
                    // display_yn = FALSE, will not pick this notification up again, even if the
                    // call below fails or returns an error code.
                    val notificationDto = mapper.convertValue(element, NotificationDto::class.java)

                    //update display_yn true
                    this.executeUpdateQuery(notificationDto.notificationId, UpdateTarget.DISPLAY_YN.target)

                    //call KB Messenger API
                    val result = this.activeHttpCall(notificationDto)

                    // When result is null, the safe calls make every field log as null, and the
                    // body logs as the text "null".
                    logger.info("body = {}, Status Code Value = {}, Status Code = {}, Headers  = {}", result?.body.toString(), result?.statusCodeValue, result?.statusCode, result?.headers)

                    // A null result means the request threw inside RestTemplateHttpUtil; such a
                    // notification stays displayed but unconfirmed.
                    if (result != null) {
                        // Parses the reply body as JSON into ResponseDto; a parse failure throws
                        // into the catch in run.
                        val responseData = mapper.readValue(result.body, ResponseDto::class.java)

                        //update confirm_yn true
                        if (responseData.code == ResponseCode.OK.code) {
                            // Only code 0 (OK) sets confirm_yn; every other code, including the
                            // error codes listed in ResponseCode, leaves it unset.
                            this.executeUpdateQuery(notificationDto.notificationId, UpdateTarget.CONFIRM_YN.target)
                        }

                        //responseResult Loop
                        for (response in ResponseCode.values()) {
                            // Logs the description for a known code; a code outside ResponseCode
                            // produces no log line.
                            if (responseData.code == response.code) {
                                logger.info("Code = {}, Description = {}", response.code, response.description)
                            }
                        }
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            this.logger.error("KB Messenger Link Module Error")
        }
        // Logged even after an error, since the catch does not rethrow.
        logger.info("KB Messenger Link Module End")
    }

    /**
     * The file name is relative, so it resolves against the process working directory.
     */
    private fun readPropertyFile() {
        this.logger.debug("Read Configuration file")

        this.props = Properties()
        val configuration = File(this.configuration)

        if (!configuration.canRead()) {
            this.logger.error("Can't open configuration file")
        }

        // A missing or unreadable file makes this constructor throw FileNotFoundException, which
        // the catch in run reports.
        val configFis = FileInputStream(configuration)
        val configBis = BufferedInputStream(configFis)

        this.props.load(configBis)

        // Closing the buffered stream also closes the file stream beneath it, so the second close
        // has no further effect.
        configBis.close()
        configFis.close()
    }

    /**
     * Writes the decrypted values back under the same keys, so connection reads plain credentials
     * from props.
     */
    private fun standardPBEStringEncryptor() {
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(this.props.getProperty("algorithm"))
        encryptor.setPassword(this.props.getProperty("key"))

        this.props.setProperty("username", encryptor.decrypt(this.props.getProperty("username")))
        this.props.setProperty("password", encryptor.decrypt(this.props.getProperty("password")))
    }

    /**
     * Opens its own connection and binds the target property to the query's single placeholder.
     * When no connection could be made, it returns the empty list and run does nothing.
     */
    private fun getNotificationData(): List<LinkedHashMap<String, String>> {
        val target = this.props.getProperty("target")
        val messengerLinkKBQuery = MessengerLinkKBQuery()
        val messengerLinkKBProvider = MessengerLinkKBProvider()
        val conn = this.connection()
        var notificationData : List<LinkedHashMap<String, String>> = mutableListOf()

        if (conn != null) {
            val getNotificationDataQuery = conn.prepareStatement(messengerLinkKBQuery.selectNotificationData())
            getNotificationDataQuery.setString(1, target)
            val resultSet = getNotificationDataQuery.executeQuery()

            // The provider reads every row before the statement and connection are closed below.
            notificationData = messengerLinkKBProvider.getResultList(resultSet)

            getNotificationDataQuery.close()
            conn.close()
        }
        return notificationData
    }

    /**
     * Chooses the statement by target, binds the notification id and commits on a fresh
     * connection. Because connection turns auto-commit off, the commit is what makes the flag
     * change durable.
     */
    private fun executeUpdateQuery(notificationId: String, target: String) {
        val messengerLinkKBQuery = MessengerLinkKBQuery()

        val conn = this.connection()
        var query = ""

        when (target) {
            UpdateTarget.DISPLAY_YN.target -> {
                query = messengerLinkKBQuery.updateDisplayYnColumn()
            }

            UpdateTarget.CONFIRM_YN.target -> {
                query = messengerLinkKBQuery.updateConfirmYnColumn()
            }
        }

        if (conn != null) {
            val updateQuery = conn.prepareStatement(query)
            updateQuery.setString(1, notificationId)
            updateQuery.executeUpdate()

            updateQuery.close()
            conn.commit()
            conn.close()
        }
    }

    private fun connection(): Connection? {
        var conn: Connection? = null
        var url: String? = null

        try {
            when (this.props.getProperty("dbType")) {
                "postgresql" -> {
                    url = "jdbc:postgresql://" + this.props.getProperty("host") + ":" + this.props.getProperty("port") + "/" + this.props.getProperty("database")

                    conn = DriverManager.getConnection(url, this.props.getProperty("username"), this.props.getProperty("password"))
                    // With auto-commit off, each writer must commit its own changes; the read path
                    // needs no commit.
                    conn.autoCommit = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return conn
    }

    /**
     * Creates a new RestTemplateHttpUtil for each notification; the returned entity is null when
     * the POST failed.
     */
    private fun activeHttpCall(notificationDto: NotificationDto): ResponseEntity<String>? {
        val restTemplateHttpUtil = RestTemplateHttpUtil()

        val param = this.setRequestParam(notificationDto)

        return restTemplateHttpUtil.restTemplateHttpCall(param)
    }

    /**
     * The keys url and requestValue are the ones restTemplateHttpCall reads.
     */
    private fun setRequestParam(notificationDto: NotificationDto): LinkedHashMap<String, String> {
        val param = LinkedHashMap<String, String>()

        param["url"] = this.props.getProperty("url")
        param["requestValue"] = this.setKBRequestData(notificationDto)

        return param
    }

    /**
     * Emits parameters in the declaration order of RequestParam and URL-encodes each value as
     * UTF-8. RECIPIENT and SEND both carry the user id, and the two empty entries are dropped by
     * the blank check. For example, srvCode A1, user u1, document_no D9, message Hi and title T
     * give ?SRV_CODE=A1&RECIPIENT=u1&SEND=u1&TITLE=%5BITSM%5D%5BD9%5D&BODY=Hi%5BT%5D.
     */
    private fun setKBRequestData(notificationDto: NotificationDto): String {
        val param = LinkedHashMap<String, String>()
        val builder = StringBuilder()

        param[RequestParam.SRV_CODE.value] = this.props.getProperty("srvCode")
        param[RequestParam.RECIPIENT.value] = notificationDto.userId
        param[RequestParam.SEND.value] = notificationDto.userId
        param[RequestParam.TITLE.value] = "[ITSM][${notificationDto.document_no}]"
        param[RequestParam.BODY.value] = notificationDto.message + "[" + notificationDto.title + "]"
        param[RequestParam.SAVEOPTION.value] = ""
        param[RequestParam.SENDER_ALIAS.value] = ""

        // only non-blank parameters go into the query string
        RequestParam.values().forEach {

            if (!param[it.value].isNullOrBlank()) {
                // The first kept parameter gets the ? prefix, and each later one gets &.
                if (builder.isEmpty()) {
                    builder.append("?")

                } else {
                    builder.append("&")
                }
                builder.append(it.value + "=" + URLEncoder.encode(param[it.value], "UTF-8"))
            }
        }

        return builder.toString()
    }

}

/**
 * Entry point: makes one pass over the pending notifications and then returns.
 */
fun main() {
    val messengerLinkKB = MessengerLinkKB()
    messengerLinkKB.run()
}
