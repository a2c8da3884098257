// Stand-in for the device's push messaging service, which the app registers with for a token that its price alerts are filed under: no such service runs here, so registering only hands back a new registration token.
package push;

import java.util.UUID;

public class PushService {
    /** A new registration token for this app on this device */
    public static String register() {
        return UUID.randomUUID().toString();
    }
}
