fun main() {
    val messengerLinkKB = MessengerLinkKB()
    messengerLinkKB.run()
}
