/*
 * Carries the session, component, host address and thread id attached to a log entry. The
 * two-argument constructor looks up the local host address and falls back to "unknown" when that
 * lookup fails.
 */
package IFS.Common.Logger;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ContextInfoDO implements Serializable {
    public String sessionID = "00000000-0000-0000-0000-000000000000";
    public String componentName = "unknown";
    public String ipAddress = "127.0.0.1";
    public int threadID = -1;

    public ContextInfoDO(){}

    public ContextInfoDO(String sessionID, String componentName){
        this.sessionID = sessionID;
        this.componentName = componentName;

        try {
            this.ipAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            this.ipAddress = "unknown";
        }
    }
}
