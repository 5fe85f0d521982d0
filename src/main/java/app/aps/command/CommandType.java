package app.aps.command;

/**
 * CommandType enumerates the commands that can be received from the upstream APS.
 * <p/>
 * Some commands are noops, i.e. that cannot be implemented or are not appropriate to this application
 */
public enum CommandType {
    GET_SYSTEM_INFO(1),
    GET_LOG_LIST(10),
    GET_LOG(11),
    GET_PAIRED_DEVICES(20),
    UNPAIR_DEVICE(21),
    GET_DEVICES(22),
    GET_CONFIG_LIST(30),
    GET_CONFIG(31),
    SET_CONFIG(32),
    RESTART(40),
    REBOOT(41),
    UPDATE_APPLICATION(50),
    PREPARE_UPDATE(51),
    GET_MEASUREMENT_STATS(60),
    SEND_OBSERVATION_MESSAGE(70),
    GET_DATA_LIST(80),
    INSTALL_DATA(81),
    LIST_TIMEZONES(90),
    FACTORY_RESET(100);

    private final int code;

    CommandType(int code) {
        this.code = code;
    }

    public static CommandType fromCode(int code) {
        for (CommandType e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
