/*
 * Turns short request identifiers into readable request names. For example, "cs42" gives
 * "CLOCK_SYNC", and any identifier not listed gives "?".
 */
package se.tormevik.stadsbiljetten.config;

public class RequestNames {
    /**
     * Calls equals on rid, so a null identifier throws NullPointerException instead of returning
     * "?". Matching is exact and case-sensitive, so "CS42" falls through to "?". Each identifier
     * maps to exactly one name. "f33" and "f34" are separate entries with different names.
     */
    public static String getRequestName(String rid) {
        if (rid.equals("bt16")) {
            return "BUY_TICKETS_WITH_KLARNA";
        } else if (rid.equals("cs42")) {
            return "CLOCK_SYNC";
        } else if (rid.equals("ua93")) {
            return "GET_CURRENT_USER_AGREEMENT";
        } else if (rid.equals("qc59")) {
            return "GET_PAID_TICKETS_IF_STATUS_OK";
        } else if (rid.equals("ci18")) {
            return "GET_CREDIT_CARD_INFO";
        } else if (rid.equals("ar17")) {
            return "REFRESH_TICKET_PATTERN";
        } else if (rid.equals("td22")) {
            return "GET_TICKET_TYPES";
        } else if (rid.equals("pe72")) {
            return "PREPARE_PAYMENT_PREREGISTERED_CARD";
        } else if (rid.equals("pw56")) {
            return "PREPARE_PAYMENT_NEW_CARD";
        } else if (rid.equals("qp87")) {
            return "REGISTER_ACTIVATION_CODE";
        } else if (rid.equals("f33")) {
            return "REGISTER_FETCHED_TICKETS_BY_TRANSACTION";
        } else if (rid.equals("ra51")) {
            return "REGISTER_ACTIVE_USER_CODE";
        } else if (rid.equals("f34")) {
            return "REGISTER_FETCHED_DISTRIBUTED_TICKETS";
        } else if (rid.equals("rp37")) {
            return "REGISTER_PHONE";
        } else if (rid.equals("sw28")) {
            return "UPDATE_PHONE_NUMBER";
        } else if (rid.equals("ts78")) {
            // The only returned name that contains a space.
            return "TICKET_SYNC V2";
        } else if (rid.equals("s14")) {
            return "REGISTER_TICKET_STATUS";
        } else if (rid.equals("ac43")) {
            return "GET_OK_TO_ACTIVATE_TICKET";
        } else if (rid.equals("tr63")) {
            return "SEND_TICKET_RECEIPT";
        } else if (rid.equals("lw81")) {
            return "LOG_ALARM";
        }

        return "?";
    }
}
