/*
 * Names each outcome a step of the SA exchange can end with: OK, CANCEL, and one constant per kind
 * of device, data, packet, handshake or timeout failure.
 */
package ru.galtatra.protocol.sa.enums;

/**
 * Result of a step of the SA exchange. Response.getResult maps each state to the error code of an
 * XML answer; the name itself shows in HTML answers.
 */
public enum DecodeStates {
    OK,
    ERROR,
    CANCEL,
    DEVICE_ERROR,
    DEVICE_BUSY,
    FIELD_ERROR,
    DATA_ERROR,
    DATA_LEN_ERROR,
    PACKET_ERROR,
    CRC_ERROR,
    TIMEOUT,
    ERR_EOT,
    ACK_ERROR,
    NAK_ERROR,
    EXCHANGE_TIMEOUT,
    EXCHANGE_END_WITH_TERMINAL,
    RESPONSE_ERROR
}
