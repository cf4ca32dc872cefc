/*
 * Holds a static table from message template codes to "center", filled once when the class is
 * loaded.
 */
package kd.scm.bid.formplugin.message;

import java.util.HashMap;
import java.util.Map;

public class MessageModelCode {
    public static final Map<String, String> MODELCODE = new HashMap<>(16);

    static {
        MODELCODE.put("MSGTPLHYL3_MC", "center");
        MODELCODE.put("MSGTPLYE_07", "center");
        MODELCODE.put("MSGTPLHYL3_MC", "center");
        MODELCODE.put("MSGTPLHYL3_MC", "center");
        MODELCODE.put("MSGTPLHYL3_MC", "center");
    }
}
