package org.qtproject.whalesbot.oad;

import java.util.UUID;

/**
 * The UUIDs, op-codes and status values of TI's Enhanced OAD protocol that TIOADEoadClient uses,
 * and the states that the client reports.
 */
public class TIOADEoadDefinitions {
    public static final UUID TI_OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID TI_OAD_IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID TI_OAD_IMAGE_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public static final UUID TI_OAD_CONTROL_POINT = UUID.fromString("f000ffc5-0451-4000-b000-000000000000");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Control Point op-codes; a notification starts with the op-code that it answers.
    public static final byte TI_OAD_CONTROL_POINT_GET_BLOCK_SIZE = 0x01;
    public static final byte TI_OAD_CONTROL_POINT_START_OAD = 0x03;
    public static final byte TI_OAD_CONTROL_POINT_ENABLE_IMAGE = 0x04;
    public static final byte TI_OAD_CONTROL_POINT_BLOCK_REQUEST = 0x12;

    public static final byte TI_OAD_STATUS_SUCCESS = 0;
    public static final byte TI_OAD_STATUS_DOWNLOAD_COMPLETE = 14;

    // Bytes of a block write taken by its block number.
    public static final int TI_OAD_BLOCK_NUMBER_SIZE = 4;

    public enum oadStatusEnumeration {
        tiOADClientOADServiceMissingOnRemoteDevice,
        tiOADClientReady,
        tiOADClientFileIsNotForDevice,
        tiOADClientImageTransferFailed,
        tiOADClientCompleteFeedbackOK,
        tiOADClientCompleteFeedbackFailed
    }
}
