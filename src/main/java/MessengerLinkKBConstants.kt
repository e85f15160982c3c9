/**
 * Holds the fixed names the link module shares: the request field names in the order they are
 * sent, the reply codes with their descriptions, and the flag column names that select an update
 * statement.
 */
object MessengerLinkKBConstants {

    enum class RequestParam(val value: String) {
        SRV_CODE("SRV_CODE"),
        RECIPIENT("RECIPIENT"),
        SEND("SEND"),
        TITLE("TITLE"),
        BODY("BODY"),
        SAVEOPTION("SAVEOPTION"),
        SENDER_ALIAS("SENDER_ALIAS")
    }

    /**
     * run compares each reply code with these values; only OK marks a notification confirmed.
     */
    enum class ResponseCode(val code: Int, val description: String) {
        OK(0, "정상 처리됨"),
        WRONG_PARAM_ERR(32, "파라미터 유효성 검증 오류"),
        SRV_CODE_EMPTY_ERR(33, "서버코드가 없습니다."),
        RECIPIENT_EMPTY_ERR(34, "수신 직원번호가 없습니다."),
        SEND_EMPTY_ERR(35, "발신 직원번호가 없습니다."),
        TITLE_EMPTY_ERR(36, "쪽지 제목이 없습니다."),
        BODY_EMPTY_ERR(37, "쪽지 본문이 없습니다."),
        SYSTEM_NOT_FOUND_ERR(38, "등록된 시스템 정보가 없습니다."),
        SEND_IP_UNREGIST_ERR(48, "등록된 발신자 정보가 없습니다."),
        ETC_ERR(64, "기타 예외 메시지 출력");
    }

    enum class UpdateTarget(val target: String) {
        DISPLAY_YN("display_yn"),
        CONFIRM_YN("confirm_yn")
    }

}
