// Stand-in for the outside sign-in service (a social login) that LoginActivity asks who the user is: it vouches for any name typed in.
package signin;

import java.util.Locale;

public class SignInService {
    /** The login kind of this service; the app itself knows "2" (Facebook, uid = its id) and "4" (a login bringing an image URL) */
    public static final String TYPE = "1";

    public static class Identity {
        public String type, uid, name;
    }

    /** The identity of the user of that name, the same on every sign-in; null when the name is empty */
    public static Identity signIn(String name) {
        if (name == null || name.trim().length() == 0) return null;
        Identity id = new Identity();
        id.type = TYPE;
        id.name = name.trim();
        id.uid = id.name.toLowerCase(Locale.US);
        return id;
    }
}
