/*
 * Drives the bid-centre form's process bar and the commercial/technical sub-tabs for the
 * bid-opening, evaluation and online-evaluation stages. The three tab builders share one pattern:
 * clear old sub-tabs, build localized pages, add them in an order set by the opening type, then
 * select the first one. The flex-panel and image methods read the bid project, its configured
 * steps and related bills to decide which step panels show, which icon each shows and which panel
 * is highlighted. clickCurrentOp is the entry point for the picture refresh; it redraws every step
 * and then marks the clicked operation's image.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Image;
import kd.bos.lang.Lang;
import kd.bos.logging.BizLog;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidCenterJSUtil {

    /**
     * Single shared service instance used only for checkContainStep, which tells whether a step is
     * configured for a given bid project.
     */
    private static IBidCenterService bidCenterService = new BidCenterServiceImpl();

    /* 开标阶段二级页签 */
    public static final String OPEN_COMM_SONTAB = "open_comm_sontab";
    /**
     * Key used both as the control key and the control id of the opening stage's technical
     * sub-tab; the comm constant above plays the same role for the commercial sub-tab.
     */
    public static final String OPEN_TECH_SONTAB = "open_tech_sontab";
    /* 评标阶段二级页签 */
    public static final String EVAL_COMM_SONTAB = "eval_comm_sontab";
    /**
     * Evaluation-stage counterparts of the opening sub-tab keys; kept distinct so each stage's Tab
     * can delete and re-add its own pages.
     */
    public static final String EVAL_TECH_SONTAB = "eval_tech_sontab";

    /* 在线评标阶段二级页签 */
    public static final String ONEV_COMM_SONTAB = "onev_comm_sontab";
    /**
     * Online-evaluation counterparts; createOnlineEvalTap copies them into locals and otherwise
     * follows the same flow as the other two builders.
     */
    public static final String ONEV_TECH_SONTAB = "onev_tech_sontab";

    /**
     * All twelve step panels, reset to the inactive background by unActiveAllFlexPanel before one
     * panel is highlighted; a key missing from the form is skipped by setFlexPanelBGPicture's null
     * check.
     */
    public static final String[] FLEX_KEYS = new String[] {
        "flex_bidproject", "flex_biddocument", "flex_supplierinvitation", "flex_bidpublish", "flex_bidanswerquestion",
        "flex_bidopen", "flex_onbidevaluation", "flex_bidevaluation", "flex_bidbustalk", "flex_biddecision",
        "flex_bidclarificaiton",
        "flex_bidbottommake"};

    /**
     * Builds a tab-page descriptor whose createControl() map is what Tab.addControls accepts;
     * every caller passes the same string as key and id.
     */
    public static TabPageAp createTabPageAp(String key, String id, String name) {
        TabPageAp tpa = new TabPageAp();
        tpa.setKey(key);
        tpa.setId(id);
        tpa.setName(new LocaleString(name));
        return tpa;
    }

    /**
     * 创建开标阶段页签
     */
    public static Boolean createOpenTap(Tab opentab, String bidopentype, Boolean isOne, String oneKey) {
        // Stays FALSE unless a sub-tab other than the current one is activated, so callers can
        // tell whether the selection changed.
        Boolean isTriggering = Boolean.FALSE;
        // Removes both sub-tabs first so repeated calls never duplicate pages; currentTab is read
        // afterwards, after the removal.
        opentab.deleteControls(new String[] {OPEN_COMM_SONTAB, OPEN_TECH_SONTAB});
        String currentTab = opentab.getCurrentTab();
        List<Map<String, Object>> commTabAp = new ArrayList<>();
        List<Map<String, Object>> techTabAp = new ArrayList<>();
        Lang lang = RequestContext.get().getLang();
        // NAME_COMM_FLAG and NAME_TECH_FLAG are instance fields, so a throwaway instance is
        // created to read the resource-loaded Chinese names; any other language gets the fixed
        // English constants.
        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
            BidCenterJSUtil bidCenterJSUtil = new BidCenterJSUtil();
            TabPageAp commtpa = createTabPageAp(OPEN_COMM_SONTAB, OPEN_COMM_SONTAB, bidCenterJSUtil.NAME_COMM_FLAG);
            TabPageAp techtpa = createTabPageAp(OPEN_TECH_SONTAB, OPEN_TECH_SONTAB, bidCenterJSUtil.NAME_TECH_FLAG);
            commTabAp.add(commtpa.createControl());
            techTabAp.add(techtpa.createControl());
        } else {
            TabPageAp commtpa = createTabPageAp(OPEN_COMM_SONTAB, OPEN_COMM_SONTAB, NAME_COMM_FLAG_US);
            TabPageAp techtpa = createTabPageAp(OPEN_TECH_SONTAB, OPEN_TECH_SONTAB, NAME_TECH_FLAG_US);
            commTabAp.add(commtpa.createControl());
            techTabAp.add(techtpa.createControl());
        }
        // isOne is unboxed here, so a null Boolean throws; when it is true, oneKey must be
        // non-null because String.contains rejects null.
        if (isOne) {
            // contains is a substring test, so a oneKey equal to the full key or any fragment of
            // it, such as "comm", picks this branch; if neither key matches, no page is added and
            // FALSE is returned.
            if (OPEN_COMM_SONTAB.contains(oneKey)) {
                opentab.addControls(commTabAp);
                if (!OPEN_COMM_SONTAB.equals(currentTab)) {
                    opentab.activeTab(OPEN_COMM_SONTAB);
                    opentab.selectTab(OPEN_COMM_SONTAB);
                    isTriggering = Boolean.TRUE;
                }
            } else if (OPEN_TECH_SONTAB.contains(oneKey)) {
                opentab.addControls(techTabAp);
                if (!OPEN_TECH_SONTAB.equals(currentTab)) {
                    opentab.activeTab(OPEN_TECH_SONTAB);
                    opentab.selectTab(OPEN_TECH_SONTAB);
                    isTriggering = Boolean.TRUE;
                }
            }
        } else {
            // With both bids, the opening type fixes page order and which page starts selected:
            // TECHBUSINESS puts technical first, BUSSINESSTECH puts commercial first.
            if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidopentype)) {
                opentab.addControls(techTabAp);
                opentab.addControls(commTabAp);
                // Example: type TECHBUSINESS with current tab already open_tech_sontab adds both
                // pages but skips activation and returns FALSE; with any other current tab it
                // activates technical and returns TRUE.
                if (!OPEN_TECH_SONTAB.equals(currentTab)) {
                    opentab.activeTab(OPEN_TECH_SONTAB);
                    opentab.selectTab(OPEN_TECH_SONTAB);
                    isTriggering = Boolean.TRUE;
                }
            } else if (BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidopentype)) {
                opentab.addControls(commTabAp);
                opentab.addControls(techTabAp);
                if (!OPEN_COMM_SONTAB.equals(currentTab)) {
                    opentab.activeTab(OPEN_COMM_SONTAB);
                    opentab.selectTab(OPEN_COMM_SONTAB);
                    isTriggering = Boolean.TRUE;
                }
            } else {
                // Unrecognized opening type: both sub-tabs have already been deleted and none are
                // added back, leaving the stage without sub-tabs.
                return Boolean.FALSE;
            }
        }
        return isTriggering;
    }

    /**
     * 创建评标阶段页签
     */
    public static Boolean createEvalTap(Tab evalTab, String bidopentype, Boolean isOne, String oneKey) {
        // Same contract as createOpenTap, applied to the evaluation stage's keys; TRUE only when a
        // different sub-tab gets selected.
        Boolean isTriggering = Boolean.FALSE;
        // Deleting before reading the current tab keeps the add step free of duplicates on
        // repeated refreshes.
        evalTab.deleteControls(new String[] {EVAL_COMM_SONTAB, EVAL_TECH_SONTAB});
        String currentTab = evalTab.getCurrentTab();
        List<Map<String, Object>> commTabAp = new ArrayList<>();
        List<Map<String, Object>> techTabAp = new ArrayList<>();
        Lang lang = RequestContext.get().getLang();
        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
            BidCenterJSUtil bidCenterJSUtil = new BidCenterJSUtil();
            TabPageAp commtpa = createTabPageAp(EVAL_COMM_SONTAB, EVAL_COMM_SONTAB, bidCenterJSUtil.NAME_COMM_FLAG);
            TabPageAp techtpa = createTabPageAp(EVAL_TECH_SONTAB, EVAL_TECH_SONTAB, bidCenterJSUtil.NAME_TECH_FLAG);
            commTabAp.add(commtpa.createControl());
            techTabAp.add(techtpa.createControl());
        } else {
            TabPageAp commtpa = createTabPageAp(EVAL_COMM_SONTAB, EVAL_COMM_SONTAB, NAME_COMM_FLAG_US);
            TabPageAp techtpa = createTabPageAp(EVAL_TECH_SONTAB, EVAL_TECH_SONTAB, NAME_TECH_FLAG_US);
            commTabAp.add(commtpa.createControl());
            techTabAp.add(techtpa.createControl());
        }
        // When isOne is true, only the sub-tab whose key contains oneKey is added; a null isOne or
        // null oneKey throws.
        if (isOne) {
            if (EVAL_COMM_SONTAB.contains(oneKey)) {
                evalTab.addControls(commTabAp);
                if (!EVAL_COMM_SONTAB.equals(currentTab)) {
                    evalTab.activeTab(EVAL_COMM_SONTAB);
                    evalTab.selectTab(EVAL_COMM_SONTAB);
                    isTriggering = Boolean.TRUE;
                }
            } else if (EVAL_TECH_SONTAB.contains(oneKey)) {
                evalTab.addControls(techTabAp);
                if (!EVAL_TECH_SONTAB.equals(currentTab)) {
                    evalTab.activeTab(EVAL_TECH_SONTAB);
                    evalTab.selectTab(EVAL_TECH_SONTAB);
                    isTriggering = Boolean.TRUE;
                }
            }
        } else {
            // The opening type sets order and default selection exactly as in the opening stage,
            // so the two stages present bids in the same sequence.
            if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidopentype)) {
                evalTab.addControls(techTabAp);
                evalTab.addControls(commTabAp);
                if (!EVAL_TECH_SONTAB.equals(currentTab)) {
                    evalTab.activeTab(EVAL_TECH_SONTAB);
                    evalTab.selectTab(EVAL_TECH_SONTAB);
                    isTriggering = Boolean.TRUE;
                }
            } else if (BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidopentype)) {
                evalTab.addControls(commTabAp);
                evalTab.addControls(techTabAp);
                if (!EVAL_COMM_SONTAB.equals(currentTab)) {
                    evalTab.activeTab(EVAL_COMM_SONTAB);
                    evalTab.selectTab(EVAL_COMM_SONTAB);
                    isTriggering = Boolean.TRUE;
                }
            } else {
                // Unknown opening type returns FALSE with the evaluation sub-tabs removed and not
                // rebuilt.
                return Boolean.FALSE;
            }
        }
        return isTriggering;
    }

    /**
     * 创建在线评标页签
     */
    public static Boolean createOnlineEvalTap(Tab evalTab, String bidopentype, Boolean isOne, String oneKey) {
        // Local aliases for the online-evaluation keys; the rest of the method mirrors
        // createEvalTap but operates on these pages.
        String commSonTab = ONEV_COMM_SONTAB;
        String techSonTab = ONEV_TECH_SONTAB;
        Boolean isTriggering = Boolean.FALSE;
        // Clearing first keeps repeated calls from stacking duplicate pages on the passed Tab.
        evalTab.deleteControls(new String[] {commSonTab, techSonTab});
        String currentTab = evalTab.getCurrentTab();
        List<Map<String, Object>> commTabAp = new ArrayList<>();
        List<Map<String, Object>> techTabAp = new ArrayList<>();
        Lang lang = RequestContext.get().getLang();
        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
            BidCenterJSUtil bidCenterJSUtil = new BidCenterJSUtil();
            TabPageAp commtpa = createTabPageAp(commSonTab, commSonTab, bidCenterJSUtil.NAME_COMM_FLAG);
            TabPageAp techtpa = createTabPageAp(techSonTab, techSonTab, bidCenterJSUtil.NAME_TECH_FLAG);
            commTabAp.add(commtpa.createControl());
            techTabAp.add(techtpa.createControl());
        } else {
            TabPageAp commtpa = createTabPageAp(commSonTab, commSonTab, NAME_COMM_FLAG_US);
            TabPageAp techtpa = createTabPageAp(techSonTab, techSonTab, NAME_TECH_FLAG_US);
            commTabAp.add(commtpa.createControl());
            techTabAp.add(techtpa.createControl());
        }
        // Single-bid case: oneKey is matched by substring against the commercial key first, then
        // the technical one.
        if (isOne) {
            if (commSonTab.contains(oneKey)) {
                evalTab.addControls(commTabAp);
                if (!commSonTab.equals(currentTab)) {
                    evalTab.activeTab(commSonTab);
                    evalTab.selectTab(commSonTab);
                    isTriggering = Boolean.TRUE;
                }
            } else if (techSonTab.contains(oneKey)) {
                evalTab.addControls(techTabAp);
                if (!techSonTab.equals(currentTab)) {
                    evalTab.activeTab(techSonTab);
                    evalTab.selectTab(techSonTab);
                    isTriggering = Boolean.TRUE;
                }
            }
        } else {
            // Technical-first ordering for TECHBUSINESS; commercial-first for BUSSINESSTECH.
            if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidopentype)) {
                evalTab.addControls(techTabAp);
                evalTab.addControls(commTabAp);
                if (!techSonTab.equals(currentTab)) {
                    evalTab.activeTab(techSonTab);
                    evalTab.selectTab(techSonTab);
                    isTriggering = Boolean.TRUE;
                }
            } else if (BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidopentype)) {
                evalTab.addControls(commTabAp);
                evalTab.addControls(techTabAp);
                if (!commSonTab.equals(currentTab)) {
                    evalTab.activeTab(commSonTab);
                    evalTab.selectTab(commSonTab);
                    isTriggering = Boolean.TRUE;
                }
            } else {
                // Any other opening type leaves the online sub-tabs removed and returns FALSE.
                return Boolean.FALSE;
            }
        }
        return isTriggering;
    }

    /**
     * Highlights one step panel: every panel is first reset to the inactive background, so at most
     * one panel keeps the active background after the call.
     */
    public static void activeFlexPanel(IFormView view, String operateKey) {
        unActiveAllFlexPanel(view);
        // The operation key is mapped to a panel key; an unknown key returns with all panels
        // inactive.
        String flexPanel = BidCenterConstant.OPKEY_FLEX_MAP.get(operateKey);
        if (flexPanel == null) {
            return;
        }
        setFlexPanelBGPicture(view, flexPanel, IMAGE_PATH + IMAGE_ACTIVE_BGP);
    }

    /**
     * Iterates FLEX_KEYS, so a panel not listed there keeps whatever background it had.
     */
    private static void unActiveAllFlexPanel(IFormView view) {
        for (String flexPanel : FLEX_KEYS) {
            setFlexPanelBGPicture(view, flexPanel, IMAGE_PATH + IMAGE_UNACTIVE_BGP);
        }
    }

    /**
     * Looks up the container by key and silently skips keys the form does not contain; BGPicture
     * is a full path built from IMAGE_PATH.
     */
    public static void setFlexPanelBGPicture(IFormView view, String flexPanel, String BGPicture) {
        Container c = view.getControl(flexPanel);
        if (c != null) {
            c.setBackgroundImg(BGPicture);
        }
    }

    //标书类型、评标阶段 中用到的 商务标,技术标
    public String NAME_COMM_FLAG = ResManager.loadKDString("商务标", "BidCenterJSUtil_0", "scm-bid-formplugin");
    /**
     * Loaded when an instance is constructed, so the text follows the request language at that
     * moment; the static tab builders create a fresh instance each call to get it.
     */
    public String NAME_TECH_FLAG = ResManager.loadKDString("技术标", "BidCenterJSUtil_1", "scm-bid-formplugin");
    public static final String NAME_COMM_FLAG_US = "commercial bid"; // 未改为资源文件
    public static final String NAME_TECH_FLAG_US = "technical bid";   // 未改为资源文件
    /**
     * The flex-panel highlight and process-image paths are all prefixed with IMAGE_PATH.
     */
    public static final String ACTIVE_FLEX_FLAG = "activeflexflag";
    //图片路径及名称
    private static final String IMAGE_PATH = "/icons/pc/other/";
    private static final String IMAGE_ACTIVE_BGP = "white_bg.png";
    private static final String IMAGE_UNACTIVE_BGP = "blued_bg.png";

    private static final String IMAGE_ZBLX_Y_XZ = "zblx_40_40.png";
    private static final String IMAGE_BSBZ_Y_XZ = "bsbz_40_40.png";
    private static final String IMAGE_GFRW_Y_XZ = "gfrw_40_40.png";
    private static final String IMAGE_FB_Y_XZ = "fb_40_40.png";
    private static final String IMAGE_DY_Y_XZ = "dy_40_40.png";
    private static final String IMAGE_KB_Y_XZ = "kb_40_40.png";
    private static final String IMAGE_ZXPB_Y_XZ = "zxpb_40_40.png";
    private static final String IMAGE_PB_Y_XZ = "pb_40_40.png";
    private static final String IMAGE_SWTP_Y_XZ = "swtp_40_40.png";
    private static final String IMAGE_DB_Y_XZ = "db_40_40.png";
    private static final String IMAGE_ZBJD_Y_XZ = "db_40_40.png";
    private static final String IMAGE_BDBZ_Y_XZ = "pb_40_40.png";
    /**
     * Maps each operation key to the image shown for the clicked current operation; it holds the
     * same twelve keys as OPKEY_IMAGEKEY_MAP, so a key found in one is found in the other.
     */
    protected static final Map<String, String> OPKEY_IMAGEYXZ_MAP = new HashMap<String, String>() {
        {
            put("bidproject", IMAGE_ZBLX_Y_XZ);
            put("biddocument", IMAGE_BSBZ_Y_XZ);
            put("supplierinvitation", IMAGE_GFRW_Y_XZ);
            put("bidpublish", IMAGE_FB_Y_XZ);
            put("bidanswerquestion", IMAGE_DY_Y_XZ);
            put("bidopen", IMAGE_KB_Y_XZ);
            put("onlineevaluation", IMAGE_ZXPB_Y_XZ);
            put("bidevaluation", IMAGE_PB_Y_XZ);
            put("bidbustalk", IMAGE_SWTP_Y_XZ);
            put("biddecision", IMAGE_DB_Y_XZ);
            put("bidclarificaiton", IMAGE_DB_Y_XZ);
            put("bidbottommake", IMAGE_PB_Y_XZ);
        }
    };
    private static final String IMAGE_ZBLX_Y_WXZ = "zblxxz_40_40.png";
    private static final String IMAGE_BSBZ_Y_WXZ = "bsbzxz_40_40.png";
    private static final String IMAGE_GFRW_Y_WXZ = "gfrwxz_40_40.png";
    private static final String IMAGE_FB_Y_WXZ = "fbxz_40_40.png";
    private static final String IMAGE_DY_Y_WXZ = "dyxz_40_40.png";
    private static final String IMAGE_KB_Y_WXZ = "kbxz_40_40.png";
    private static final String IMAGE_ZXPB_Y_WXZ = "zxpbxz_40_40.png";
    private static final String IMAGE_PB_Y_WXZ = "pbxz_40_40.png";
    private static final String IMAGE_SWTP_Y_WXZ = "swtpxz_40_40.png";
    private static final String IMAGE_DB_Y_WXZ = "dbxz_40_40.png";
    private static final String IMAGE_ZBJD_Y_WXZ = "dbxz_40_40.png";
    private static final String IMAGE_BDBZ_Y_WXZ = "pbxz_40_40.png";
    private static final String IMAGE_ZBLX_W = "zblxwxz_40_40.png";
    private static final String IMAGE_BSBZ_W = "bsbzwxz_40_40.png";
    private static final String IMAGE_GFRW_W = "gfrwwxz_40_40.png";
    private static final String IMAGE_FB_W = "fbwxz_40_40.png";
    private static final String IMAGE_DY_W = "dywxz_40_40.png";
    private static final String IMAGE_KB_W = "kbwxz.png";
    private static final String IMAGE_ZXPB_W = "zxpbwxz_40_40.png";
    private static final String IMAGE_PB_W = "pbwxz_40_40.png";
    private static final String IMAGE_SWTP_W = "swtpwxz_40_40.png";
    private static final String IMAGE_DB_W = "dbwxz_40_40.png";
    private static final String IMAGE_ZBJD_W = "dbwxz_40_40.png";
    private static final String IMAGE_BDBZ_W = "pbwxz_40_40.png";
    public static final String IMAGE_KEY_ZBLX = "zblx";
    public static final String IMAGE_KEY_BSBZ = "bsbz";
    public static final String IMAGE_KEY_GFRW = "gfrw";
    public static final String IMAGE_KEY_FB = "fb";
    public static final String IMAGE_KEY_DY = "dy";
    public static final String IMAGE_KEY_KB = "kb";
    public static final String IMAGE_KEY_ZXPB = "zxpb";
    public static final String IMAGE_KEY_PB = "pb";
    public static final String IMAGE_KEY_SWTP = "swtp";
    public static final String IMAGE_KEY_DB = "db";
    public static final String IMAGE_KEY_ZBJD = "zbjd";
    public static final String IMAGE_KEY_BDBZ = "bdbz";
    /**
     * Six steps walked by index in setAllPictureAndFlex; entry i lines up with entry i of
     * IMAGE_FLEX_KEYS, IMAGE_Y_WXZ_KEYS, IMAGE_W_KEYS, IMAGE_KEYS and the local form-id array.
     */
    protected static final BidStepEnum[] BID_STEP_KEYS = new BidStepEnum[] {
        BidStepEnum.BidDocument, BidStepEnum.SupplierInvitation, BidStepEnum.BidPublish, BidStepEnum.BidOpen,
        BidStepEnum.BidEvaluation, BidStepEnum.BidDecision};
    /**
     * Eight entries, but only the first six take part in the indexed loop; the clarification and
     * bottom-make entries at positions six and seven are handled by separate code further down.
     */
    protected static final String[] IMAGE_FLEX_KEYS = new String[] {
        "flex_biddocument", "flex_supplierinvitation", "flex_bidpublish", "flex_bidopen", "flex_bidevaluation",
        "flex_biddecision", "flex_bidclarificaiton", "flex_bidbottommake"};
    /**
     * Image used when a step has a matching bill; index-aligned with IMAGE_FLEX_KEYS.
     */
    protected static final String[] IMAGE_Y_WXZ_KEYS = new String[] {
        IMAGE_BSBZ_Y_WXZ, IMAGE_GFRW_Y_WXZ, IMAGE_FB_Y_WXZ, IMAGE_KB_Y_WXZ, IMAGE_PB_Y_WXZ, IMAGE_DB_Y_WXZ, IMAGE_ZBJD_Y_WXZ, IMAGE_BDBZ_Y_WXZ};
    /**
     * Image used when a step has no matching bill; index-aligned with IMAGE_Y_WXZ_KEYS.
     */
    protected static final String[] IMAGE_W_KEYS = new String[] {
        IMAGE_BSBZ_W, IMAGE_GFRW_W, IMAGE_FB_W, IMAGE_KB_W, IMAGE_PB_W, IMAGE_DB_W, IMAGE_ZBJD_W, IMAGE_BDBZ_W};
    protected static final String[] IMAGE_KEYS = new String[] {
        IMAGE_KEY_BSBZ, IMAGE_KEY_GFRW, IMAGE_KEY_FB, IMAGE_KEY_KB, IMAGE_KEY_PB, IMAGE_KEY_DB, IMAGE_KEY_ZBJD, IMAGE_KEY_BDBZ};
    /**
     * Maps an operation key to the key of its Image control; clickCurrentOp uses it to find the
     * control to mark.
     */
    protected static final Map<String, String> OPKEY_IMAGEKEY_MAP = new HashMap<String, String>() {
        {
            put("bidproject", IMAGE_KEY_ZBLX);
            put("biddocument", IMAGE_KEY_BSBZ);
            put("supplierinvitation", IMAGE_KEY_GFRW);
            put("bidpublish", IMAGE_KEY_FB);
            put("bidanswerquestion", IMAGE_KEY_DY);
            put("bidopen", IMAGE_KEY_KB);
            put("onlineevaluation", IMAGE_KEY_ZXPB);
            put("bidevaluation", IMAGE_KEY_PB);
            put("bidbustalk", IMAGE_KEY_SWTP);
            put("biddecision", IMAGE_KEY_DB);
            put("bidclarificaiton", IMAGE_KEY_ZBJD);
            put("bidbottommake", IMAGE_KEY_BDBZ);
        }
    };

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void setAllPictureAndFlex(IFormView view, Long bidProjectId, Class cla) {
        // Form ids resolved for the given class, in the same order as BID_STEP_KEYS, so form i is
        // queried for step i.
        String[] FLEX_FORMID_KEYS = new String[] {FormTypeConstants.getFormConstant("biddocument_edit",
            cla), FormTypeConstants.getFormConstant("supplierinvitation", cla),
            FormTypeConstants.getFormConstant("bidpublish", cla),
            FormTypeConstants.getFormConstant("bidopen", cla),
            FormTypeConstants.getFormConstant("bidevaluation", cla),
            FormTypeConstants.getFormConstant("decision", cla)};
        int length = BID_STEP_KEYS.length;
        // bidFilter limits every query in this method to the current project; bidStatusFilter is
        // applied only to the indexed loop, clarification and bottom-make existence checks.
        QFilter bidFilter = new QFilter("bidproject.id", "=", bidProjectId);
        QFilter bidStatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
        // 显示流程图
        for (int i = 0; i < length; i++) {
            // Per step: a configured step shows its panel and picks the image by whether a
            // non-INVALIDXX bill exists; an unconfigured step only hides its panel.
            boolean haveStep = bidCenterService.checkContainStep(bidProjectId, BID_STEP_KEYS[i]);
            if (haveStep) {
                view.setVisible(Boolean.TRUE, IMAGE_FLEX_KEYS[i]);
                Image image = view.getControl(IMAGE_KEYS[i]);
                Boolean haveData = QueryServiceHelper.exists(FLEX_FORMID_KEYS[i], new QFilter[] {bidFilter,
                    bidStatusFilter});
                if (haveData) {
                    image.setUrl(IMAGE_PATH + IMAGE_Y_WXZ_KEYS[i]);
                } else {
                    image.setUrl(IMAGE_PATH + IMAGE_W_KEYS[i]);
                }
            } else {
                view.setVisible(Boolean.FALSE, IMAGE_FLEX_KEYS[i]);
            }
        }
        // The first step's image is set unconditionally, without any step or data check.
        Image imageZblx = view.getControl(IMAGE_KEY_ZBLX);
        imageZblx.setUrl(IMAGE_PATH + IMAGE_ZBLX_Y_WXZ);
        // Answer-question panel: shown only when that step is configured; the image and a
        // page-cache flag under IMAGE_KEY_DY are set with "1" paired with the Y_WXZ image and "0"
        // with the W image.
        boolean haveStepBidAnswerQuestion =
            bidCenterService.checkContainStep(bidProjectId, BidStepEnum.BidAnswerQuestion);
        if (haveStepBidAnswerQuestion) {
            view.setVisible(Boolean.TRUE, "flex_bidanswerquestion");
            Image image = view.getControl(IMAGE_KEY_DY);

            String answerQuestionFormId =
                FormTypeConstants.getFormConstant("answerquestion", cla);
            Boolean haveAnswerData =
                QueryServiceHelper.exists(answerQuestionFormId, new QFilter[] {bidFilter});
            BizLog.log("dayi==haveAnswerData==" + haveAnswerData);
            if (haveAnswerData) {
                // Only reached when a bill exists, so loadSingle is expected to return one and
                // answerData is dereferenced without a null check.
                DynamicObject answerData = BusinessDataServiceHelper.loadSingle(answerQuestionFormId,
                    "billstatus", new QFilter[] {bidFilter});
                BizLog.log("dayi==answerData==" + answerData);
                String billstatus = answerData.getString("billstatus");
                // A status other than "Q" falls back to whether an answer record bill exists;
                // status "Q" takes the Y_WXZ image directly.
                if (!"Q".equals(billstatus)) {
                    String answerquestRecoformId =
                        FormTypeConstants.getFormConstant("answerquestion_reco", cla);
                    Boolean haveAnswerDataReco =
                        QueryServiceHelper.exists(answerquestRecoformId, new QFilter[] {bidFilter});
                    BizLog.log("dayi==haveAnswerDataReco==" + haveAnswerDataReco);
                    if (haveAnswerDataReco) {
                        BizLog.log("dayi==haveAnswerDataReco==1");
                        image.setUrl(IMAGE_PATH + IMAGE_DY_Y_WXZ);
                        view.getPageCache().put(IMAGE_KEY_DY, "1");
                    } else {
                        BizLog.log("dayi==haveAnswerDataReco==2");
                        image.setUrl(IMAGE_PATH + IMAGE_DY_W);
                        view.getPageCache().put(IMAGE_KEY_DY, "0");
                    }
                } else {
                    BizLog.log("dayi==haveAnswerDataReco==3");
                    image.setUrl(IMAGE_PATH + IMAGE_DY_Y_WXZ);
                    view.getPageCache().put(IMAGE_KEY_DY, "1");
                }
                // Runs after the status branch and overwrites both the image and the cache flag,
                // so the final state for an existing bill comes from containBillStep alone.
                if (containBillStep(bidProjectId, "BidAnswerQuestion")) {
                    image.setUrl(IMAGE_PATH + IMAGE_DY_Y_WXZ);
                    BizLog.log("dayi==haveAnswerDataReco==4");
                    view.getPageCache().put(IMAGE_KEY_DY, "1");
                } else {
                    image.setUrl(IMAGE_PATH + IMAGE_DY_W);
                    BizLog.log("dayi==haveAnswerDataReco==5");
                    view.getPageCache().put(IMAGE_KEY_DY, "0");
                }
            } else {
                image.setUrl(IMAGE_PATH + IMAGE_DY_W);
                BizLog.log("dayi==haveAnswerDataReco==6");
                view.getPageCache().put(IMAGE_KEY_DY, "0");
            }

        } else {
            view.setVisible(Boolean.FALSE, "flex_bidanswerquestion");
        }
        // Business-talk panel follows the same pattern, caching its state under IMAGE_KEY_SWTP.
        boolean haveStepBidBustalk = bidCenterService.checkContainStep(bidProjectId, BidStepEnum.BidBustalk);
        if (haveStepBidBustalk) {
            view.setVisible(Boolean.TRUE, "flex_bidbustalk");
            Image image = view.getControl(IMAGE_KEY_SWTP);
            String bustalkFormId = FormTypeConstants.getFormConstant("bustalk", cla);
            Boolean haveBustalkData =
                QueryServiceHelper.exists(bustalkFormId, new QFilter[] {bidFilter});
            if (haveBustalkData) {
                DynamicObject[] bustalkDatas = BusinessDataServiceHelper.load(bustalkFormId, new StringBuilder()
                    .append("billstatus,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier")
                    .toString(), new QFilter[] {bidFilter});
                // With exactly one bill in status "F", the Y_WXZ image needs at least one section
                // with a supplier entry; more than one bill, or any other status, takes the Y_WXZ
                // image.
                if (bustalkDatas.length == 1) {
                    Boolean flag = Boolean.FALSE;
                    DynamicObject bustalkOne = bustalkDatas[0];
                    String billstatus = bustalkOne.getString("billstatus");
                    if ("F".equals(billstatus)) {
                        // 判断供应商是否为空
                        DynamicObjectCollection bidsections = bustalkOne.getDynamicObjectCollection("bidsection");
                        for (DynamicObject bidsection : bidsections) {
                            DynamicObjectCollection supplierentry =
                                bidsection.getDynamicObjectCollection("supplierentry");
                            if (supplierentry.size() > 0) {
                                flag = Boolean.TRUE;
                            }
                        }
                        if (flag) {
                            image.setUrl(IMAGE_PATH + IMAGE_SWTP_Y_WXZ);
                            view.getPageCache().put(IMAGE_KEY_SWTP, "1");
                        } else {
                            image.setUrl(IMAGE_PATH + IMAGE_SWTP_W);
                            view.getPageCache().put(IMAGE_KEY_SWTP, "0");
                        }
                    } else {
                        image.setUrl(IMAGE_PATH + IMAGE_SWTP_Y_WXZ);
                        view.getPageCache().put(IMAGE_KEY_SWTP, "1");
                    }
                } else {
                    image.setUrl(IMAGE_PATH + IMAGE_SWTP_Y_WXZ);
                    view.getPageCache().put(IMAGE_KEY_SWTP, "1");
                }
                // As in the answer-question block, this later check overwrites the image and cache
                // flag set above.
                if (containBillStep(bidProjectId, "BidBustalk")) {
                    image.setUrl(IMAGE_PATH + IMAGE_SWTP_Y_WXZ);
                    view.getPageCache().put(IMAGE_KEY_SWTP, "1");
                } else {
                    image.setUrl(IMAGE_PATH + IMAGE_SWTP_W);
                    view.getPageCache().put(IMAGE_KEY_SWTP, "0");
                }
            } else {
                image.setUrl(IMAGE_PATH + IMAGE_SWTP_W);
                view.getPageCache().put(IMAGE_KEY_SWTP, "0");
            }
        } else {
            view.setVisible(Boolean.FALSE, "flex_bidbustalk");
        }
        // Opening and evaluation images depend only on containBillStep, overriding whatever the
        // indexed loop set for those two controls.
        Image imageKb = view.getControl(IMAGE_KEY_KB);
        if (containBillStep(bidProjectId, "BidOpen")) {
            imageKb.setUrl(IMAGE_PATH + IMAGE_KB_Y_WXZ);
        } else {
            imageKb.setUrl(IMAGE_PATH + IMAGE_KB_W);
        }
        Image imagePB = view.getControl(IMAGE_KEY_PB);
        if (containBillStep(bidProjectId, "BidEvaluation")) {
            imagePB.setUrl(IMAGE_PATH + IMAGE_PB_Y_WXZ);
        } else {
            imagePB.setUrl(IMAGE_PATH + IMAGE_PB_W);
        }
        // 判断是否存在质疑澄清
        boolean haveStepBidClarificaiton =
            bidCenterService.checkContainStep(bidProjectId, BidStepEnum.Clarificaiton);
        boolean showBidClarificaiton = false;
        DynamicObject projectDynamic = BusinessDataServiceHelper.loadSingle(bidProjectId,
            "bid_project");
        if (projectDynamic != null) {
            String status = projectDynamic.getString("billstatus");
            if (!("A".equals(status) || "B".equals(status) || "I".equals(status))) {
                showBidClarificaiton = true;
            }
        }
        if (haveStepBidClarificaiton && showBidClarificaiton) {
            Boolean haveData = QueryServiceHelper.exists(FormTypeConstants.getFormConstant(
                "clarificaiton", cla), new QFilter[] {bidFilter, bidStatusFilter});
            Image image = view.getControl(IMAGE_KEY_ZBJD);
            if (haveData) {
                image.setUrl(IMAGE_PATH + IMAGE_ZBJD_Y_WXZ);
            } else {
                image.setUrl(IMAGE_PATH + IMAGE_ZBJD_W);
            }
        } else {
            // This block hides the panel when the conditions fail; when they hold, only the image
            // is updated and visibility is left as the form already has it.
            view.setVisible(Boolean.FALSE, "flex_bidclarificaiton");
        }
        // 判断是启用编写招标文件\底稿
        boolean haveStepbidbottommake = false;
        // The bottom-make flag comes from the project's own boolean field, not from the step
        // service; the status rule reuses projectDynamic loaded above.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
            "bid_project", "id,bidbottommake");
        if (bidProject != null) {
            haveStepbidbottommake = bidProject.getBoolean("bidbottommake");
        }
        boolean showbidbottommake = false;
        if (projectDynamic != null) {
            String status = projectDynamic.getString("billstatus");
            if (!("A".equals(status) || "B".equals(status) || "I".equals(status))) {
                showbidbottommake = true;
            }
        }
        // Same rule as clarification: flag set and status outside "A", "B", "I", then the image
        // reflects whether a non-INVALIDXX bottom-make bill exists.
        if (haveStepbidbottommake && showbidbottommake) {
            Boolean haveData = QueryServiceHelper.exists(FormTypeConstants.getFormConstant(
                "bottom_make", cla), new QFilter[] {bidFilter, bidStatusFilter});
            Image image = view.getControl(IMAGE_KEY_BDBZ);
            if (haveData) {
                image.setUrl(IMAGE_PATH + IMAGE_BDBZ_Y_WXZ);
            } else {
                image.setUrl(IMAGE_PATH + IMAGE_BDBZ_W);
            }
        } else {
            view.setVisible(Boolean.FALSE, "flex_bidbottommake");
        }

        Image imageZxpb = view.getControl(IMAGE_KEY_ZXPB);
        String onlebidFormId = FormTypeConstants.getFormConstant("onlinebideval", cla);
        // Matches opening bills whose status is either OPEN or INVALID by BillStatusEnum value.
        QFilter billstaus =
            new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()).or(new QFilter("billstatus",
                "=", BillStatusEnum.INVALID.getVal()));
        String openFormId = FormTypeConstants.getFormConstant("bidopen", cla);
        String selectpro = "id,billstatus,isonlineeval";
        DynamicObject openData =
            BusinessDataServiceHelper.loadSingle(openFormId, selectpro, new QFilter[] {bidFilter, billstaus});
        // No matching opening bill hides the online-evaluation panel; the early return only skips
        // the remaining online-evaluation lines.
        if (openData == null) {
            view.setVisible(Boolean.FALSE, "flex_onbidevaluation");
            return;
        }
        // The panel and its image are shown only when the opening bill has isonlineeval set.
        if (openData.getBoolean("isonlineeval")) {
            imageZxpb.setUrl(IMAGE_PATH + IMAGE_ZXPB_Y_WXZ);
            view.setVisible(Boolean.TRUE, "flex_onbidevaluation");
        } else {
            view.setVisible(Boolean.FALSE, "flex_onbidevaluation");
        }
    }

    /**
     * 点击 当前操作
     */
    public static void clickCurrentOp(IFormView view, String opKey, Long bidProjectId, Class cla) {
        // Redraws every step image and panel first, then swaps in the selected-style image for the
        // clicked operation so it replaces the state-based image.
        setAllPictureAndFlex(view, bidProjectId, cla);
        String imageKey = OPKEY_IMAGEKEY_MAP.get(opKey);
        // Operation keys outside OPKEY_IMAGEKEY_MAP leave only the refreshed process bar; since
        // both maps share keys, a non-null image key guarantees a non-null image name.
        if (imageKey == null) {
            return;
        }
        String imageUrl = IMAGE_PATH + OPKEY_IMAGEYXZ_MAP.get(opKey);
        Image imageXz = view.getControl(imageKey);
        imageXz.setUrl(imageUrl);
    }

    /**
     * Decides whether a step counts as reached for the project, from the comma-separated
     * currentstep field; the project must exist and currentstep must be non-null, or this throws.
     */
    public static boolean containBillStep(Long bidProjectId, String step) {
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project", "currentstep");
        // Fixed step order used for comparison; note SupplierInvitation sits before BidDocument
        // here.
        List<String> allStep = Arrays.asList("BidProject", "SupplierInvitation", "BidDocument",
            "BidPublish", "BidAnswerQuestion", "BidOpen", "BidEvaluation", "BidBustalk", "BidDecision");
        // Empty pieces from stray commas are dropped, so ",BidOpen" gives only ["BidOpen"] and an
        // empty field gives an empty list.
        List<String> currentSteps =
            Arrays.asList(bidProject.getString("currentstep").split(",")).stream()
                .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        boolean isEnable = false;
        if (currentSteps.contains(step)) {
            isEnable = true;
        } else if (!currentSteps.isEmpty()) {
            // Otherwise the last listed step is compared by position: currentstep
            // "BidProject,BidOpen" with step "BidPublish" gives 5 >= 3, true; with "BidDecision",
            // 5 >= 8, false. A step missing from allStep has index -1, so it is true whenever the
            // list is non-empty.
            isEnable = allStep.indexOf(currentSteps.get(currentSteps.size() - 1)) >= allStep.indexOf(step);
        }
        return isEnable;
    }
}
