/*
 * Builds, at class load, a fixed lookup from the four separate step codes to each step's panel
 * key, image control key and three icon paths. BidSubCenterEdit uses it to show, hide and paint
 * the step panels. The arrays run parallel to SPEARATE_BUSINESS_STEP, so position i of each array
 * belongs to step code i.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import java.util.HashMap;
import java.util.Map;

public class BidSubCenterJsUtil {
    /**
     * Keys inside each step's inner map.
     */
    public static final String PANELKEY = "panelkey";
    public static final String IMAGEKEY = "imagekey";
    public static final String DATAIMAGE = "dataimage";
    public static final String NODATAIMAEG = "nodataimage";
    public static final String CLICKDATAIMAEG = "clickdataimage";
    private static final String IMAGE_KB_Y_WXZ = "kbxz_40_40.png";
    private static final String IMAGE_PB_Y_WXZ = "pbxz_40_40.png";
    private static final String IMAGE_KB_W = "kbwxz.png";
    private static final String IMAGE_PB_W = "pbwxz_40_40.png";
    private static final String IMAGE_KB_Y_XZ = "kb_40_40.png";
    private static final String IMAGE_PB_Y_XZ = "pb_40_40.png";
    private static final String IMAGE_PATH = "/icons/pc/other/";
    private static final String JSKB_IMAGE_KEY = "jskb";
    private static final String SWKB_IMAGE_KEY = "swkb";
    private static final String JSPB_IMAGE_KEY = "jspb";
    private static final String SWPB_IMAGE_KEY = "swpb";
    private static final String IMAGE_ACTIVE_BGP = "white_bg.png";
    private static final String IMAGE_UNACTIVE_BGP = "blued_bg.png";
    /**
     * Full paths of the active white and inactive blue panel backgrounds: IMAGE_PATH plus the
     * background file names.
     */
    public static final String ACTIVEIMAEG_URL = "/icons/pc/other/white_bg.png";
    public static final String BILUIMAGE_URL = "/icons/pc/other/blued_bg.png";
    /**
     * Step codes in the order operateKeyToStepMap assigns them: technical opening, business
     * opening, technical evaluation, business evaluation.
     */
    public static final String[] SPEARATE_BUSINESS_STEP = {"11", "12", "13", "14"};
    /**
     * Shared map, filled once by the static block; getAllMetaDataMap returns this same instance.
     */
    public static final Map<String, Map<String, String>> SPEARATE_DATA_MAP = new HashMap<>();
    protected static final String[] SPEARATE_IMAGE_FLEX_KEYS = { "flex_bidopen_js", "flex_bidopen_sw",
            "flex_bidevaluation_js", "flex_bidevaluation_sw" };
    protected static final String[] SPEARATE_IMAGE_KEYS = { "jskb", "swkb", "jspb", "swpb" };
    protected static final String[] IMAGE_Y_WXZ_KEYS = { IMAGE_KB_Y_WXZ, IMAGE_KB_Y_WXZ, IMAGE_PB_Y_WXZ, IMAGE_PB_Y_WXZ };
    protected static final String[] IMAGE_Y_XZ_KEYS = { IMAGE_KB_Y_XZ, IMAGE_PB_Y_XZ, IMAGE_KB_Y_XZ, IMAGE_PB_Y_XZ };
    protected static final String[] IMAGE_W_KEYS = { IMAGE_KB_W, IMAGE_KB_W, IMAGE_PB_W, IMAGE_PB_W };

    static {
        // For index 0 ("11"): panel flex_bidopen_js, image jskb, data icon
        // /icons/pc/other/kbxz_40_40.png, no-data icon /icons/pc/other/kbwxz.png, clicked icon
        // /icons/pc/other/kb_40_40.png.
        for (int i = 0; i < SPEARATE_BUSINESS_STEP.length; i++) {
            String s = SPEARATE_BUSINESS_STEP[i];
            Map<String, String> subDataMap = SPEARATE_DATA_MAP.computeIfAbsent(s, key -> {
                return new HashMap<>(16);
            });
            // putIfAbsent never overwrites an entry already in the inner map.
            subDataMap.putIfAbsent(PANELKEY, SPEARATE_IMAGE_FLEX_KEYS[i]);
            subDataMap.putIfAbsent(IMAGEKEY, SPEARATE_IMAGE_KEYS[i]);
            subDataMap.putIfAbsent(DATAIMAGE, IMAGE_PATH + IMAGE_Y_WXZ_KEYS[i]);
            subDataMap.putIfAbsent(NODATAIMAEG, IMAGE_PATH + IMAGE_W_KEYS[i]);
            subDataMap.putIfAbsent(CLICKDATAIMAEG, IMAGE_PATH + IMAGE_Y_XZ_KEYS[i]);
        }
    }

    /**
     * Returns null for any code other than "11" to "14".
     */
    public static Map<String, String> getMetaDataMap(String step) {
        return SPEARATE_DATA_MAP.get(step);
    }

    /**
     * Returns the live static map, not a copy, so any change a caller makes is seen by every form.
     */
    public static Map<String, Map<String, String>> getAllMetaDataMap() {
        return SPEARATE_DATA_MAP;
    }
}
