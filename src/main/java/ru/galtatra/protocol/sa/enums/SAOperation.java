/*
 * Pairs each SA operation with a fixed integer code, and valueOf(int) turns a received code back
 * into its constant.
 */
package ru.galtatra.protocol.sa.enums;

/**
 * Operation codes carried in SAF_OPER_ID. The codes are this build's choice, except
 * SAO_CUSTOMIZED, whose 63 SADecoder also compares as text.
 */
public enum SAOperation {
    SAO_SALE(1),
    SAO_CASH(2),
    SAO_REFUND(3),
    SAO_RETURN(4),
    SAO_COMPLETE(5),
    SAO_MAIL_ORDER(6),
    SAO_SERVICES(7),
    SAO_PAYMENT(8),
    SAO_SETTLEMENT(59),
    SAO_WAIT(60),
    SAO_FORCED_REQUEST(61),
    SAO_CUSTOMIZED(63),
    /**
     * Any code not listed above, so valueOf never returns null.
     */
    SAO_UNKNOWN(-1);

    private final int value;

    SAOperation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the operation with this code, or SAO_UNKNOWN
     */
    public static SAOperation valueOf(int value) {
        // Scans values() in declaration order and returns the first constant with an equal code.
        // For example, 63 gives SAO_CUSTOMIZED and 9 gives SAO_UNKNOWN; -1 also gives SAO_UNKNOWN,
        // since that is its own code.
        for (SAOperation operation : values()) {
            if (operation.value == value) return operation;
        }
        return SAO_UNKNOWN;
    }
}
