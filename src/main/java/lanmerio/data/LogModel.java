/*
 * Holds one log entry; SERIAL_NO is a random UUID without hyphens, generated once when the class
 * loads.
 */
package lanmerio.data;

import java.util.UUID;

public class LogModel {

    public static final String SERIAL_NO = UUID.randomUUID().toString().replace("-", "");

    public String logLabel;

    public String logInfo;

    public String currentTime;
}
