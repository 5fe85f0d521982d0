package app.aps.command;

/**
 * Enumerates the possible response result codes sent back to the APS.
 */
public enum ResultCode {
    SUCCESS(0),
    INVALID_COMMAND(1),
    UNKNOWN_COMMAND(2),
    INTERNAL_ERROR(3),
    UNSUPPORTED_COMMAND(4);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }
}
