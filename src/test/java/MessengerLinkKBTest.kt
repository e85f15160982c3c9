import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

// Runs the program against the real PostgreSQL and the KB Messenger stand-in, with the shipped configuration.properties.
class MessengerLinkKBTest {

    private val props = Properties()
    private lateinit var conn: Connection
    private lateinit var stub: Process
    /**
     * Each test gets its own file, because JUnit Jupiter creates a new instance per test method by
     * default, and tearDown deletes it.
     */
    private val stubOutput: File = File.createTempFile("kb-messenger-stub", ".out")

    @BeforeEach
    fun setUp() {
        FileInputStream("configuration.properties").use { this.props.load(it) }
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(this.props.getProperty("algorithm"))
        encryptor.setPassword(this.props.getProperty("key"))
        // The username and password are stored encrypted in the properties, so the test decrypts
        // them with the algorithm and key from the same file.
        val url = "jdbc:postgresql://" + this.props.getProperty("host") + ":" + this.props.getProperty("port") + "/" + this.props.getProperty("database")
        this.conn = DriverManager.getConnection(url, encryptor.decrypt(this.props.getProperty("username")), encryptor.decrypt(this.props.getProperty("password")))

        this.conn.createStatement().use {
            // Dropping and recreating the tables from the schema file gives every test empty
            // tables.
            it.execute("DROP TABLE IF EXISTS awf_notification, wf_instance, awf_user")
            it.execute(File("stubs/itsm-schema.sql").readText())
            // A notification's received_user holds user_key, and the expected recipient and sender
            // show the matching user_id, so u-1 appears as E1001.
            it.execute("INSERT INTO awf_user (user_key, user_id) VALUES ('u-1', 'E1001'), ('u-2', 'E1002')")
            it.execute("INSERT INTO wf_instance (instance_id, document_no) VALUES ('i-1', 'SR-0001'), ('i-2', 'SR-0002')")
        }
    }

    @AfterEach
    fun tearDown() {
        this.stub.destroy()
        this.stub.waitFor()
        this.stubOutput.delete()
        this.conn.close()
    }

    private fun startStub(vararg srvCodes: String) {
        val port = URI(this.props.getProperty("url")).port.toString()
        val java = System.getProperty("java.home") + "/bin/java"
        this.stub = ProcessBuilder(java, "stubs/KbMessengerStub.java", port, *srvCodes)
            .redirectOutput(this.stubOutput)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // the stand-in prints one line once it listens
        for (i in 1..300) {
            // This waits at most 300 × 100 ms = 30 s and stops early if the process has exited.
            // The loop returns either way without reporting which.
            if (this.stubOutput.length() > 0 || !this.stub.isAlive) break
            Thread.sleep(100)
        }
    }

    private fun deliveredLines(): List<String> {
        return this.stubOutput.readLines().filter { it.startsWith("delivered:") }
    }

    /**
     * displayYn defaults to false, so an inserted row counts as pending unless a test says
     * otherwise.
     */
    private fun insertNotification(id: String, title: String, message: String?, instanceId: String, userKey: String, target: String, displayYn: Boolean = false) {
        this.conn.prepareStatement("INSERT INTO awf_notification (notification_id, title, message, instance_id, received_user, target, display_yn) VALUES (?, ?, ?, ?, ?, ?, ?)").use {
            it.setString(1, id)
            it.setString(2, title)
            it.setString(3, message)
            it.setString(4, instanceId)
            it.setString(5, userKey)
            it.setString(6, target)
            it.setBoolean(7, displayYn)
            it.executeUpdate()
        }
    }

    private fun flags(id: String): String {
        this.conn.createStatement().use {
            val resultSet = it.executeQuery("SELECT display_yn, confirm_yn FROM awf_notification WHERE notification_id = '$id'")
            // This assumes the row exists. JDBC getBoolean returns false for SQL NULL, so a NULL
            // flag reads as false.
            resultSet.next()
            return "display_yn=" + resultSet.getBoolean(1) + ", confirm_yn=" + resultSet.getBoolean(2)
        }
    }

    @Test
    fun relaysPendingNotificationsOfTheTargetAndMarksThem() {
        val target = this.props.getProperty("target")
        insertNotification("n-1", "Approval", "Please approve", "i-1", "u-1", target)
        insertNotification("n-2", "Done", "Request closed", "i-2", "u-2", target)
        // A null message is expected to give a body of only the bracketed title, "[No message]".
        insertNotification("n-3", "No message", null, "i-1", "u-2", target)
        // n-4 is already displayed and n-5 has another target, so neither should be sent.
        insertNotification("n-4", "Already shown", "Shown before", "i-1", "u-1", target, displayYn = true)
        insertNotification("n-5", "Other target", "Not for KB Messenger", "i-1", "u-1", "mail")
        // "%", "+", "&" and "=" must survive form encoding unchanged.
        insertNotification("n-6", "Q&A", "10% off, 1+1=2", "i-2", "u-1", target)
        startStub(this.props.getProperty("srvCode"))

        main()

        // The lines are sorted because delivery order isn't asserted. "E1001" sorts before
        // "E1002", then "SR-0001" before "SR-0002".
        assertEquals(
            listOf(
                "delivered: recipient=E1001, sender=E1001, title=[ITSM][SR-0001], body=Please approve[Approval]",
                "delivered: recipient=E1001, sender=E1001, title=[ITSM][SR-0002], body=10% off, 1+1=2[Q&A]",
                "delivered: recipient=E1002, sender=E1002, title=[ITSM][SR-0001], body=[No message]",
                "delivered: recipient=E1002, sender=E1002, title=[ITSM][SR-0002], body=Request closed[Done]"
            ),
            deliveredLines().sorted()
        )
        for (id in listOf("n-1", "n-2", "n-3", "n-6")) {
            assertEquals("display_yn=true, confirm_yn=true", flags(id))
        }
        // n-4 was not sent, so it keeps confirm_yn false.
        assertEquals("display_yn=true, confirm_yn=false", flags("n-4"))
        assertEquals("display_yn=false, confirm_yn=false", flags("n-5"))
    }

    @Test
    fun refusedNotificationIsShownButNotConfirmed() {
        insertNotification("n-1", "Approval", "Please approve", "i-1", "u-1", this.props.getProperty("target"))
        startStub("OTHER")

        main()

        assertEquals(emptyList<String>(), deliveredLines())
        assertEquals("display_yn=true, confirm_yn=false", flags("n-1"))
    }
}
