/*
 * Shows the progress of one bid project as a row of stage nodes, and lets the user jump from a
 * node to that stage in the bid center. After data binding, the bidProjectId custom parameter is
 * used to fetch per-stage data from the process service. Stages with no data are hidden. Every
 * other stage gets a status worked out from its bill status and its plan, real and modify times,
 * and that status picks the node's text, date labels, duration labels and icon. When the form is
 * opened from a specific bill through showFormType and nowId, that bill's stage can be redrawn as
 * running with a hint. A click on a node image checks that the stage has data and that the user
 * has rights, then opens the bid center through processShowForm and closes this view.
 */
package kd.scm.bid.formplugin.bill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.business.bill.IBidProjectProcessService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectProcessServiceImpl;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.BidOpenSupplierDetailConstant;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ProjectProcess;
import kd.scm.bid.common.enums.RespBusiness;

/**
 * 招标流程监控插件
 *
 */
public class BidProjectProcessUI extends AbstractFormPlugin {

	/**
	 * Logger for the runtime class, so subclasses log under their own name; in this file it is
	 * used only when reading the showFormType or nowId parameters throws.
	 */
	protected final Log LOG = LogFactory.getLog(this.getClass());

	/**
	 * Stage keys. Each is also the suffix of a control key built as prefix + "4" + key, so the kb
	 * stage uses image4kb, plantime4kb, status4kb and panel4kb. The keys in processData are used
	 * directly as these suffixes.
	 */
	protected static final String KEY_ZBLX = "zblx";
	protected static final String KEY_GFRW = "gfrw";
	protected static final String KEY_BSBZ = "bsbz";
	protected static final String KEY_BDBZ = "bdbz";
	protected static final String KEY_FB = "fb";
	protected static final String KEY_ZBJD = "zbjd";
	protected static final String KEY_DY = "dy";
	protected static final String KEY_KB = "kb";
	protected static final String KEY_PB = "pb";
	protected static final String KEY_DB = "db";
	protected static final String KEY_SWTP = "swtp";
	protected static final String KEY_LEFTLINE = "leftphap";
	protected static final String KEY_RIGHTLINE = "rightphap";
	/**
	 * Control-name prefixes. renderView joins each with "4" and a stage key to find that node's
	 * image and labels, while hint is a single label shared by all stages.
	 */
	protected static final String KEY_IMAGE = "image";
	protected static final String KEY_STATUS = "status";
	protected static final String KEY_PLANTIME = "plantime";
	protected static final String KEY_REALTIME = "realtime";
	protected static final String KEY_HINT = "hint";
	protected static final String KEY_ZBRW = "zbrw";
	protected static final String KEY_BSXD = "bsxd";
	protected static final String KEY_ZCFB = "zcfb";

	/**
	 * Service instances created per plugin object. processService supplies the per-stage map in
	 * afterBindData, and bidCenterService is consulted only in the kb and pb click branches.
	 */
	protected IBidProjectProcessService processService =  new BidProjectProcessServiceImpl();
	protected IBidCenterService bidCenterService =  new BidCenterServiceImpl();
	//列表数据指标key
	protected static final String STATUS = "billStatus";
	protected static final String PT = "planTime";
	protected static final String RT = "realTime";
	protected static final String MT = "modifytime";
	protected static final String JD = "jdTime";
	protected static final String BZ = "bzTime";
	protected static final String SP = "spTime";
	//文字颜色
	protected static final String COLOR_NORMAL = "#72D438";
	protected static final String COLOR_LATER = "#FE6378";
	protected static final String COLOR_BEFORE = "#C3CCD3";
	//上部分元素的class
	protected static final String CLASS_DISBEGIN = "kdfont kdfont-weikaishi";
	protected static final String CLASS_RUNNING = "kdfont kdfont-jinhangzhong";
	protected static final String CLASS_FINISH = "kdfont kdfont-yiwancheng";
	//流程状态图标地址
	protected static final String IMAGE_PATH = "icons/pc/state/";
	protected static final String NOTDELAY_NOTSTART = "notdelay_notstart.png";
	protected static final String NOTDELAY_PROGRESSED = "notdelay_progressed.png";
	protected static final String NOTDELAY_FINISH = "success_28_28.png";
	protected static final String DELAY_NOTSTART = "delay_notstart.png";
	protected static final String DELAY_PROGRESSED = "delay_progressed.png";
	protected static final String DELAY_FINISH = "delay_finish.png";

	/**
	 * Runs after the model is bound. With a bidProjectId parameter, every stage is rendered from
	 * the service data. In every case, the panel flexpanelap2 then gets a top value of 26 through
	 * a control metadata update.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//1.获取Params参数,当前项目id
		Object projectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
		// Without the parameter nothing is hidden or filled, and every stage panel keeps its
		// designed content.
		if(projectId != null) {
			//2.根据项目id去查询每个环节的流程数据
			Map<String, Map<String, Object>> processData = processService.getProjectProcessData(projectId.toString());
			//3.根据数据设置界面的显示状态
			setProcessView(processData);
		}
		//调整流程列表展示位置
		Map<String, Object> data = new HashMap<>();
		data.put("top", "26");
		this.getView().updateControlMetadata("flexpanelap2",data);
	}

	/**
	 * Works in two passes. The first hides panel4<key> for every configured stage key that
	 * processData lacks. The second renders each entry that is present. A key that is present but
	 * maps to null is neither hidden nor rendered, so its panel keeps its designed content.
	 */
	protected void setProcessView(Map<String, Map<String, Object>> processData) {
		// The configured key list only drives hiding; entries in processData that fall outside the
		// list are still rendered in the second pass.
		String[] keys = BidOpenSupplierDetailConstant.bidProjectProcessKeys();
		for (String key : keys) {
			// Hiding works through the panel named panel4 plus the stage key, so each key in the
			// list is expected to have such a panel on the form.
			if (!processData.containsKey(key)) {
				//尚未发生数据的节点，隐藏节点内容
				this.getView().setVisible(Boolean.FALSE, new String[] { "panel4" + key });
			}
		}
		// Stages are rendered independently of each other, in the map's own iteration order. The
		// only shared control written is the hint label, which metroMapRemouid may set for one
		// stage.
		processData.entrySet().stream().forEach(entry -> {
			String processName = entry.getKey();
			Map<String, Object> sinProData = entry.getValue();
			Date pt = null;
			Date rt = null;
			Date mt = null;
			String bz = null;
			String jd = null;
			String sp = null;
			ProjectProcess status = null;

			// A null per-stage map skips that stage, leaving its labels and icon as designed.
			if(sinProData != null) {
				pt = (Date)sinProData.get(PT);
				rt = (Date)sinProData.get(RT);
				mt = (Date)sinProData.get(MT);
				bz = (String)sinProData.get(BZ);
				jd = (String)sinProData.get(JD);
				sp = (String)sinProData.get(SP);
				String billStatus = (String) sinProData.get(STATUS);
				// The status depends on the current clock, so opening the form later can move a
				// stage from NORMAL to LATER without any change in the data.
				status = getProcessStatus(processName, billStatus, pt, rt, mt);
				renderView(processName, pt, rt, jd, bz, sp, status);
			}
		});
	}

	/**
	 * Fills one stage node: status text from the phase of status, plan and real dates, the three
	 * duration labels once the stage has started, and an icon. It ends by letting metroMapRemouid
	 * override the node. A null status leaves the status text and durations untouched and falls
	 * through to the delayed-finish icon.
	 */
	protected void renderView(String processName, Date pt, Date rt, String jd, String bz, String sp, ProjectProcess status) {
		Image image = this.getView().getControl(KEY_IMAGE + "4" + processName);
		// New formatters are made on each call, because SimpleDateFormat is not thread-safe. Both
		// format in the JVM default time zone.
		SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat format4Time= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// All labels share the stage suffix; for the dy stage they are plantime4dy, realtime4dy,
		// jdTime4dy, bzTime4dy, spTime4dy and status4dy.
		Label label4PT = (Label) this.getView().getControl(KEY_PLANTIME + "4" + processName);
		Label label4RT = (Label) this.getView().getControl(KEY_REALTIME + "4" + processName);
		Label label4JD = (Label) this.getView().getControl(JD + "4" + processName);
		Label label4BZ = (Label) this.getView().getControl(BZ + "4" + processName);
		Label label4SP = (Label) this.getView().getControl(SP + "4" + processName);
		Label label4Status = (Label) this.getView().getControl(KEY_STATUS + "4" + processName);
		// True only for the three not-started states. It decides the status text here and, further
		// down, whether the duration labels are filled.
		boolean wksFlag = false;
		if (status != null) {
			wksFlag = ProjectProcess.BEFORE_DISBEGIN == status || ProjectProcess.NORMAL_DISBEGIN == status
					|| ProjectProcess.LATER_DISBEGIN == status;
			if (wksFlag) {
				label4Status.setText(ResManager.loadKDString("未开始", "BidProjectProcessUI_0", "scm-bid-formplugin"));
			} else if (ProjectProcess.BEFORE_RUNNING == status || ProjectProcess.NORMAL_RUNNING == status
					|| ProjectProcess.LATER_RUNNING == status) {
				label4Status.setText(ResManager.loadKDString("进行中", "BidProjectProcessUI_1", "scm-bid-formplugin"));
			} else if (ProjectProcess.BEFORE_FINISH == status || ProjectProcess.NORMAL_FINISH == status
					|| ProjectProcess.LATER_FINISH == status) {
				label4Status.setText(ResManager.loadKDString("已完成", "BidProjectProcessUI_2", "scm-bid-formplugin"));
			}
		}
		//开标环节时间字段显示精度为时间
		if(KEY_KB.equals(processName)) {
			if(pt != null) {
				label4PT.setText(String.format(ResManager.loadKDString("计划时间：%1$s", "BidProjectProcessUI_3", "scm-bid-formplugin"), format4Time.format(pt)));
			}
			if(rt != null) {
				label4RT.setText(String.format(ResManager.loadKDString("实际时间：%1$s", "BidProjectProcessUI_4", "scm-bid-formplugin"), format4Time.format(rt)));
			}
		} else {
			if(pt != null) {
				label4PT.setText(String.format(ResManager.loadKDString("计划日期：%1$s", "BidProjectProcessUI_5", "scm-bid-formplugin"), format.format(pt)));
			}
			if(rt != null) {
				label4RT.setText(String.format(ResManager.loadKDString("实际日期：%1$s", "BidProjectProcessUI_6", "scm-bid-formplugin"), format.format(rt)));
			}
		}
		// Durations are shown only for stages that have started. The values come from the service
		// as ready strings and are inserted as they are.
		if (status != null && !wksFlag) {
			label4JD.setText(String.format(ResManager.loadKDString("节点时长：%1$s", "BidProjectProcessUI_66", "scm-bid-formplugin"),jd));
			label4BZ.setText(String.format(ResManager.loadKDString("编制时长：%1$s", "BidProjectProcessUI_67", "scm-bid-formplugin"),bz));
			label4SP.setText(String.format(ResManager.loadKDString("审批时长：%1$s", "BidProjectProcessUI_68", "scm-bid-formplugin"),sp));
		}
		
		// BEFORE and NORMAL share the on-time icon of each phase, and LATER_DISBEGIN and
		// LATER_RUNNING each have their own delay icon. The final else covers LATER_FINISH and
		// also a null status.
		if(ProjectProcess.BEFORE_DISBEGIN == status || ProjectProcess.NORMAL_DISBEGIN == status) {
			image.setUrl(IMAGE_PATH + NOTDELAY_NOTSTART);
		} else if (ProjectProcess.BEFORE_RUNNING == status || ProjectProcess.NORMAL_RUNNING == status) {
			image.setUrl(IMAGE_PATH + NOTDELAY_PROGRESSED);
		} else if(ProjectProcess.BEFORE_FINISH == status || ProjectProcess.NORMAL_FINISH == status){
			image.setUrl(IMAGE_PATH + NOTDELAY_FINISH);
		} else if (ProjectProcess.LATER_DISBEGIN == status) {
			image.setUrl(IMAGE_PATH + DELAY_NOTSTART);
		} else if (ProjectProcess.LATER_RUNNING == status) {
			image.setUrl(IMAGE_PATH + DELAY_PROGRESSED);
		} else {
			image.setUrl(IMAGE_PATH + DELAY_FINISH);
		}

		//处理详情页面打开时的环节显示
		metroMapRemouid(processName, label4Status, label4RT, image);
	}

	/**
	* @Description: 单据重新进入流程时，将对应环节显示为进行中并给出提示，且不显示实际时间
	* @param processName 环节名
	* @param label4Status 状态标签
	* @param label4RT 实际日期标签
	* @param image 流程状态图标
	* @return: void
	*/
	protected void metroMapRemouid(String processName, Label label4Status, Label label4RT, Image image) {
		// The shared hint label is looked up for every stage, even though at most one stage writes
		// to it.
		Label hint = (Label) this.getView().getControl(KEY_HINT);

		Object showFormType = null;
		Object nowId = null;

		// A failure while reading either parameter is logged, and the parameter is then treated as
		// absent, so the method returns below.
		try {
			showFormType = this.getView().getFormShowParameter().getCustomParam("showFormType");
			nowId = this.getView().getFormShowParameter().getCustomParam("nowId");
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

		// Both parameters are required; without them the node shows only renderView's result.
		if(showFormType == null || nowId == null) {
			return ;
		}

		//判定是单据审核后出现数据，还是一直就有的数据
		String appID = BidUtils.getAppID(this.getModel().getDataEntityType().getName());
		String entryNameZBRW = null;
		String entryNameBSXZ = null;
		String entryNameFB = null;
		if(appID.equals("bid")) {
			entryNameZBRW = "bid_supplierinvitation";
			entryNameBSXZ = "bid_biddocument_edit";
			entryNameFB = "bid_bidpublish";
		} else {
			entryNameZBRW = "rebm_supplierinvitation";
			entryNameBSXZ = "rebm_biddocument_edit";
			entryNameFB = "rebm_bidpublish";
		}

		// At most one of these flags can become true, because only the switch case that matches
		// showFormType runs.
		boolean isNewFlowZBRW = false;
		boolean isNewFlowBSXD = false;
		boolean isNewFlowFB = false;
		// showFormType is cast to String, and null was already ruled out above. A value that
		// matches none of the three cases leaves all flags false and changes nothing.
		switch ((String)showFormType){
			case KEY_GFRW:
				isNewFlowZBRW = getIsNewFlow(nowId, showFormType, entryNameZBRW);
				break;
			case KEY_BSBZ:
				isNewFlowBSXD = getIsNewFlow(nowId, showFormType, entryNameBSXZ);
				break;
			case KEY_FB:
				isNewFlowFB = getIsNewFlow(nowId, showFormType, entryNameFB);
				break;
		}

		//增补入围的供方入围单
		if(isNewFlowZBRW && processName.equals(KEY_GFRW) && showFormType.equals(KEY_GFRW) ) {
			hint.setText(ResManager.loadKDString("增补入围中，入围单审核后，后续业务将重新开始", "BidProjectProcessUI_7", "scm-bid-formplugin"));
			label4Status.setText(ResManager.loadKDString("进行中", "BidProjectProcessUI_1", "scm-bid-formplugin"));
			image.setUrl(IMAGE_PATH + NOTDELAY_PROGRESSED);
			label4RT.setText(ResManager.loadKDString("实际时间：", "BidProjectProcessUI_4", "scm-bid-formplugin"));
		}

		// Same override for document revision; its hint has no follow-up sentence about later
		// stages restarting.
		if(isNewFlowBSXD && processName.equals(KEY_BSBZ) && showFormType.equals(KEY_BSBZ)) {
			hint.setText(ResManager.loadKDString("标书修订中", "BidProjectProcessUI_8", "scm-bid-formplugin"));
			image.setUrl(IMAGE_PATH + NOTDELAY_PROGRESSED);
			label4Status.setText(ResManager.loadKDString("进行中", "BidProjectProcessUI_1", "scm-bid-formplugin"));
			label4RT.setText(ResManager.loadKDString("实际时间：", "BidProjectProcessUI_4", "scm-bid-formplugin"));
		}

		// Same override for re-publishing, with a hint that later business starts over once the
		// publish bill is audited.
		if(isNewFlowFB && processName.equals(KEY_FB) && showFormType.equals(KEY_FB)) {
			hint.setText(ResManager.loadKDString("再次发标中，发标单审核后，后续业务将重新开始", "BidProjectProcessUI_9", "scm-bid-formplugin"));
			image.setUrl(IMAGE_PATH + NOTDELAY_PROGRESSED);
			label4Status.setText(ResManager.loadKDString("进行中", "BidProjectProcessUI_1", "scm-bid-formplugin"));
			label4RT.setText(ResManager.loadKDString("实际时间：", "BidProjectProcessUI_4", "scm-bid-formplugin"));
		}
	}

	/**
	* @Description: 判断当前单据是否为环节重新开始后新增的单据
	* @param nowId
	* @param showFormType
	* @param entryName
	* @return: boolean
	*/
	protected boolean getIsNewFlow(Object nowId, Object showFormType, String entryName) {
		boolean isNewFlow = true;
		// Loads the bill named by nowId from the given entity; only its billstatus is read, at the
		// end.
		DynamicObject Obj = BusinessDataServiceHelper.loadSingle(nowId, entryName);
		Object bidProjectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
		//当前项目下该单据有且只有一条
		DynamicObject[] objColl = BusinessDataServiceHelper.load(entryName, "id", new QFilter[] { new QFilter("bidproject.id", "=", bidProjectId) });
		if(objColl.length == 1) {
			isNewFlow = false;
		}

		// For the publish stage, bills in status X are left out of the count, so one active bill
		// plus one X bill still counts as a single bill.
		if(KEY_FB.equals(showFormType)) {
			DynamicObject[] publishListData = BusinessDataServiceHelper.load(entryName, "id",
					new QFilter[] { new QFilter("bidproject.id", "=", bidProjectId), new QFilter("billstatus", "!=", "X") });
			if(publishListData != null && publishListData.length == 1) {
				isNewFlow = false;
			}
		}
		// 若单据状态为C，J，X，P则也不另外显示状态
		if(Obj.getString("billstatus").equals("C") || Obj.getString("billstatus").equals("J")||Obj.getString("billstatus").equals("X")||Obj.getString("billstatus").equals("P")) {
			isNewFlow = false;
		}
		return isNewFlow;
	}

	/**
	 * Maps a stage's bill status and times to one of nine states: a phase (not started, running,
	 * finished) times a timing (BEFORE, NORMAL, LATER). While a stage has not started or is
	 * running, the plan time is compared with now; once it is finished, the plan time is compared
	 * with the real time. Every comparison goes through compareDate. Returns null when billStatus
	 * fits no branch, or when a finished stage has a plan time but no real time.
	 */
	protected ProjectProcess getProcessStatus(String processName, String billStatus, Date pt, Date rt, Date mt) {
		ProjectProcess processStatus = null;
		Date curDate = new Date();
		// A missing status counts as not started. For fb: a plan time yesterday gives compareDate
		// < 0 and LATER_DISBEGIN; a plan time today at any hour gives 0 and NORMAL_DISBEGIN; no
		// plan time gives NORMAL_DISBEGIN.
		if (billStatus == null || BillStatusEnum.DISBEGIN.getVal().equals(billStatus)) {
			if (pt != null) {
				if (compareDate(pt, curDate, processName) > 0) {
					processStatus = ProjectProcess.BEFORE_DISBEGIN;
				} else if (compareDate(pt, curDate, processName) == 0) {
					processStatus = ProjectProcess.NORMAL_DISBEGIN;
				} else if (compareDate(pt, curDate, processName) < 0) {
					processStatus = ProjectProcess.LATER_DISBEGIN;
				}
			} else if (pt == null) {
				processStatus = ProjectProcess.NORMAL_DISBEGIN;
			}
		} else if (BillStatusEnum.SAVE.getVal().equals(billStatus)
				|| BillStatusEnum.SUBMIT.getVal().equals(billStatus)
				|| BillStatusEnum.AUDITING.getVal().equals(billStatus)
				|| "Q".equals(billStatus)//(过渡状态)
				|| ("kb".equals(processName) && "P".equals(billStatus))//开标环节P状态视为进行中
				|| "E".equals(billStatus)
				|| (("kb".equals(processName) || "fb".equals(processName) || "swtp".equals(processName)
				|| "zbjd".equals(processName)) && BillStatusEnum.AUDITED.getVal().equals(billStatus))// 这些环节已审核仍视为进行中
				|| BillStatusEnum.ADJUSTING.getVal().equals(billStatus)) {
			// Reached when the status counts as running. For every stage that means save, submit,
			// auditing, adjusting, Q and E. P counts only for kb, and audited only for kb, fb,
			// swtp and zbjd, whose completion statuses in checkCurStatusFinished are different
			// ones. This test runs first, so it wins for any status that both tests accept.
			if (pt != null) {
				if (compareDate(pt, curDate, processName) > 0) {
					processStatus = ProjectProcess.BEFORE_RUNNING;
				} else if (compareDate(pt, curDate, processName) == 0) {
					processStatus = ProjectProcess.NORMAL_RUNNING;
				} else if (compareDate(pt, curDate, processName) < 0) {
					processStatus = ProjectProcess.LATER_RUNNING;
				}
			} else if (pt == null) {
				processStatus = ProjectProcess.NORMAL_RUNNING;
			}
		} else if (checkCurStatusFinished(processName, billStatus)) {
			// The plan time is compared with the real time, not with now. So a real time on the
			// day after the plan gives LATER_FINISH, and a real time on the plan day at any hour
			// gives NORMAL_FINISH, whenever the form is opened.
			if (pt != null && rt != null) {
				if (compareDate(pt, rt, processName) > 0) {
					processStatus = ProjectProcess.BEFORE_FINISH;
				} else if (compareDate(pt, rt, processName) == 0) {
					processStatus = ProjectProcess.NORMAL_FINISH;
				} else if (compareDate(pt, rt, processName) < 0) {
					processStatus = ProjectProcess.LATER_FINISH;
				}
			} else if (pt == null) {
				processStatus = ProjectProcess.NORMAL_FINISH;
			}
		} else if (BillStatusEnum.INVALID.getVal().equals(billStatus)) {
			// For an invalid bill the phase is read from the timestamps. No modify time means not
			// started; a modify time without a real time means running; a real time means
			// finished. The timing is then found as in the other branches. Without a plan time the
			// result is always the matching NORMAL state.
			if (pt != null) {
				if (mt == null) {
					if (compareDate(pt, curDate, processName) > 0) {
						processStatus = ProjectProcess.BEFORE_DISBEGIN;
					} else if (compareDate(pt, curDate, processName) == 0) {
						processStatus = ProjectProcess.NORMAL_DISBEGIN;
					} else if (compareDate(pt, curDate, processName) < 0) {
						processStatus = ProjectProcess.LATER_DISBEGIN;
					}
				} else if (rt == null) {
					if (compareDate(pt, curDate, processName) > 0) {
						processStatus = ProjectProcess.BEFORE_RUNNING;
					} else if (compareDate(pt, curDate, processName) == 0) {
						processStatus = ProjectProcess.NORMAL_RUNNING;
					} else if (compareDate(pt, curDate, processName) < 0) {
						processStatus = ProjectProcess.LATER_RUNNING;
					}
				} else if (compareDate(pt, rt, processName) > 0) {
					processStatus = ProjectProcess.BEFORE_FINISH;
				} else if (compareDate(pt, rt, processName) == 0) {
					processStatus = ProjectProcess.NORMAL_FINISH;
				} else if (compareDate(pt, rt, processName) < 0) {
					processStatus = ProjectProcess.LATER_FINISH;
				}
			} else if (mt == null) {
				processStatus = ProjectProcess.NORMAL_DISBEGIN;
			} else if (rt == null) {
				processStatus = ProjectProcess.NORMAL_RUNNING;
			} else {
				processStatus = ProjectProcess.NORMAL_FINISH;
			}
		}
		return processStatus;
	}

	/**
	 * Holds each stage's completion status: audited for zblx, gfrw, bsbz, pb and bdbz; published
	 * for fb; open for kb; the letter F for dy, swtp and zbjd; and audited, partly signed or
	 * signed for db. Any other stage key, unknown ones included, is never finished.
	 */
	protected boolean checkCurStatusFinished(String processName, String billStatus) {
		boolean finished = false;
		if ("zblx".equals(processName) || "gfrw".equals(processName) || "bsbz".equals(processName)
				|| "pb".equals(processName) || "bdbz".equals(processName)) { // "pb"评标,"bdbz"标底编制环节
			if (BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
				finished = true;
			}
		} else if ("fb".equals(processName)) {
			if (BillStatusEnum.PUBLISHED.getVal().equals(billStatus)) {
				finished = true;
			}
		} else if ("kb".equals(processName)) {
			if (BillStatusEnum.OPEN.getVal().equals(billStatus)) {
				finished = true;
			}
		} else if ("dy".equals(processName)) {
			if ("F".equals(billStatus)) { // 答疑
				finished = true;
			}
		} else if ("db".equals(processName)) {
			if (BillStatusEnum.AUDITED.getVal().equals(billStatus)
					|| BillStatusEnum.PARTSIGNED.getVal().equals(billStatus)
					|| BillStatusEnum.SIGNED.getVal().equals(billStatus)) {
				finished = true;
			}
		} else if ("swtp".equals(processName)) {
			if ("F".equals(billStatus)) {
				finished = true;
			}
		} else if ("zbjd".equals(processName)) {
			if ("F".equals(billStatus)) {
				finished = true;
			}
		}
		return finished;
	}

	/**
	 * For kb the exact instants are compared. For every other stage, two times on the same
	 * calendar day in the default time zone compare as equal, and otherwise the instants are
	 * compared; callers use only the sign. On the same day, 08:00 against 17:00 gives 0 for fb but
	 * a negative value for kb.
	 */
	protected int compareDate(Date d1, Date d2, String processName) {
		if(KEY_KB.equals(processName)) {
			return d1.compareTo(d2);
		}
		//转换为字符串，再进行比较
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String ds1 = format.format(d1);
		String ds2 = format.format(d2);
		if (ds1.equals(ds2)) {
			return 0;
		} else {
			return d1.compareTo(d2);
		}
	}

	/**
	 * Registers this plugin as the click listener of the image4<key> control for each of the
	 * eleven stages. These are the same controls whose pictures renderView sets, and click
	 * dispatches on the same keys.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		Button button1 = this.getView().getControl("image4"+KEY_ZBLX);
		button1.addClickListener(this);
		Button button2 = this.getView().getControl("image4"+KEY_GFRW);
		button2.addClickListener(this);
		Button button3 = this.getView().getControl("image4"+KEY_BSBZ);
		button3.addClickListener(this);
		Button button4 = this.getView().getControl("image4"+KEY_FB);
		button4.addClickListener(this);
		Button button5 = this.getView().getControl("image4"+KEY_DY);
		button5.addClickListener(this);
		Button button6 = this.getView().getControl("image4"+KEY_KB);
		button6.addClickListener(this);
		Button button7 = this.getView().getControl("image4"+KEY_PB);
		button7.addClickListener(this);
		Button button8 = this.getView().getControl("image4"+KEY_SWTP);
		button8.addClickListener(this);
		Button button9 = this.getView().getControl("image4"+KEY_DB);
		button9.addClickListener(this);
		Button button10 = this.getView().getControl("image4"+KEY_BDBZ);
		button10.addClickListener(this);
		Button button11 = this.getView().getControl("image4"+KEY_ZBJD);
		button11.addClickListener(this);
	}

	/**
	 * Handles a click on a stage image and requires the bidProjectId parameter. Each stage branch
	 * follows one pattern. It refuses if the stage has no bill yet. It then collects the user ids
	 * of members whose codes fit the stage, plus all directors, and runs hasAllPermission. Any
	 * stage-specific checks come next. Finally the bid center opens with an opKeyFromList naming
	 * the stage.
	 */
	@Override
	public void click(EventObject evt)
	{
		super.click(evt);
		Control source = (Control) evt.getSource();
		// Chinese and Traditional Chinese sessions get the resource strings in every tip below;
		// every other language gets a fixed English sentence.
		Lang lang = RequestContext.get().getLang();
		this.getView().getParentView();
		Long projectId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("bidProjectId").toString());
		DynamicObject bidProject = null;

		// The filter is on the primary key, so at most one project comes back. If there is none,
		// the click does nothing. The member entries bring respbusiness, user and isdirector,
		// which every branch uses to build its member list.
		bidProject = BusinessDataServiceHelper.loadSingle("bid_project",
				"id,org,entrustmentorgunit,memberentity,memberentity.respbusiness,memberentity.user,memberentity.isdirector,billstatus,"
						+ "bidproject,supplierinvitation,biddocument,bidpublish,bidopen,bidanswerquestion,bidevaluation,bidbustalk,biddecision,"
						+ "bidopentype",
				new QFilter[] { new QFilter("id", "=", projectId) });
		if (bidProject != null) {
			DynamicObject entrustmentorgunit = bidProject.getDynamicObject("entrustmentorgunit");
			DynamicObject orgData = bidProject.getDynamicObject("org");
			// The project org must be set. Its key is cast to long and used for the bid-center
			// permission, and also for the stage permission when no entrusted org unit exists.
			long org = (long) orgData.getPkValue();
			// The app id this form was opened under. It switches the target form and the
			// permission entity numbers between the bid and rebm sets.
			String appId = this.getView().getFormShowParameter().getServiceAppId();

			// The project stage has no existence check, since the project itself is the bill.
			// Members holding code 01 qualify, and so does every director. A user may be added
			// twice; that has no effect on the contains test later.
			if (StringUtils.equals(source.getKey(), "image4" + KEY_ZBLX) && bidProject != null) {
				// 获取当前项目流程的成员
				DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
				List<String> memberList = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					// respbusiness holds comma-separated codes. A value such as 01,02 yields both
					// codes, and each code is compared whole.
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if ("01".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
						}
					}
					if (member.getBoolean("isdirector")) {
						memberList.add(member.getDynamicObject("user").getPkValue().toString());
					}
				}

				// 判断当前用户是否有招标立项查看权限
				String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_project", entrustmentorgunit);
				// A non-null result is already the localized tip, so it is shown as it is and the
				// click ends without opening anything.
				if (hasAllPermission != null) {
					this.getView().showTipNotification(hasAllPermission);
					return;
				}
				// Passes bidproject as the stage marker. The bid center opens on the project
				// record itself, for every stage.
				showBillByEditPermission(org, appId, bidProject, "bidproject");
			}

			// Supplier invitation: refuses when no bid_supplierinvitation bill exists for the
			// project, then admits members holding code 02 and all directors.
			if (StringUtils.equals(source.getKey(), "image4" + KEY_GFRW)) {
				DynamicObject supinvi = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation",
						"id,billstatus", new QFilter[] { new QFilter("bidproject", "=", projectId) });
				// Existence is checked before permissions, so any user learns whether the stage
				// has started before rights are checked.
				if (supinvi == null) {
					if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
						this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生供方入围业务，不允许查看。",
								"BidProjectProcessUI_10", "scm-bid-formplugin"));
					else
						this.getView().showTipNotification(
								" The current link has not occurred supplier shortlisted business, not allowed to view.");
					return;
				}

				// 获取当前项目流程的成员
				DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
				List<String> memberList = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if ("02".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
						}
					}
					if (member.getBoolean("isdirector")) {
						memberList.add(member.getDynamicObject("user").getPkValue().toString());
					}
				}

				// 判断当前用户是否有供方入围查看权限
				String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_supplierinvitation",
						entrustmentorgunit);
				if (hasAllPermission != null) {
					this.getView().showTipNotification(hasAllPermission);
					return;
				}
				showBillByEditPermission(org, appId, bidProject, "supplierinvitation");
			}

			// Tender documents: needs a bid_biddocument_edit bill, then admits members holding
			// code 03, 04 or 09, and directors.
			if (StringUtils.equals(source.getKey(), "image4" + KEY_BSBZ)) {
				Set<String> docuStatus = new HashSet<>();
				docuStatus.add("J");
				docuStatus.add("X");
				DynamicObject documnet = BusinessDataServiceHelper.loadSingle(
						"bid_biddocument_edit",
						"id,billstatus",
						new QFilter[] {new QFilter("bidproject", "=", projectId)});
				if(documnet == null) {
					if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
						this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生标书编制业务，不允许查看。",
								"BidProjectProcessUI_11", "scm-bid-formplugin"));
					else
						this.getView().showTipNotification(
								" The current link has not occurred the tender preparation business, is not allowed to view.");
					return;
				}

				// 获取当前项目流程的成员
				DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
				List<String> memberList = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if ("03".equals(values[i]) || "04".equals(values[i]) || "09".equals(values[i]) ) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
						}
					}
					if (member.getBoolean("isdirector")) {
						memberList.add(member.getDynamicObject("user").getPkValue().toString());
					}
				}

				// 判断当前用户是否有标书编制查看权限
				String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_biddocument_edit",
						entrustmentorgunit);
				if (hasAllPermission != null) {
					this.getView().showTipNotification(hasAllPermission);
					return;
				}
				showBillByEditPermission(org, appId, bidProject, "biddocument");
			}


			// Publishing: needs a bid_bidpublish bill, then admits members holding code 05, and
			// directors.
			if (StringUtils.equals(source.getKey(), "image4" + KEY_FB)) {
				Set<String> publishStatus = new HashSet<>();
				publishStatus.add("J");
				publishStatus.add("X");
				DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish",
						"id,billstatus", new QFilter[] { new QFilter("bidproject", "=", projectId) });
				if (publish == null) {
					if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
						this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生发标业务，不允许查看。",
								"BidProjectProcessUI_12", "scm-bid-formplugin"));
					else
						this.getView().showTipNotification(
								" The current link has not yet happened the bid issuing business, is not allowed to view.");
					return;
				}

				// 获取当前项目流程的成员
				DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
				List<String> memberList = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if ("05".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
						}
					}
					if (member.getBoolean("isdirector")) {
						memberList.add(member.getDynamicObject("user").getPkValue().toString());
					}
				}

				// 判断当前用户是否有发标查看权限
				String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_bidpublish", entrustmentorgunit);
				if (hasAllPermission != null) {
					this.getView().showTipNotification(hasAllPermission);
					return;
				}
				showBillByEditPermission(org, appId, bidProject, "bidpublish");
			}

			// Answer stage. anwser holds all answer-record bills. bidAnswer is the answer-question
			// bill, whose entity id comes from FormTypeConstants for this class. Members with code
			// 10 and directors are collected before the existence check, but a missing bill is
			// still reported before any permission tip.
			if (StringUtils.equals(source.getKey(), "image4" + KEY_DY)) {
				DynamicObject[] anwser = BusinessDataServiceHelper.load("bid_answerquestion_reco",
						"id,billstatus", new QFilter[] { new QFilter("bidproject", "=", projectId) });
				DynamicObject bidAnswer = BusinessDataServiceHelper.loadSingle(
						FormTypeConstants.getFormConstant("answerquestion", this.getClass()),
						"id,billstatus,bidproject",
						new QFilter[] { new QFilter("bidproject", "=", projectId) });
				// 获取当前项目流程的成员
				DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
				List<String> memberList = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if ("10".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
						}
					}
					if (member.getBoolean("isdirector")) {
						memberList.add(member.getDynamicObject("user").getPkValue().toString());
					}
				}
				if (bidAnswer == null) {
					if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
						this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生答疑业务，不允许查看。",
								"BidProjectProcessUI_15", "scm-bid-formplugin"));
					else
						this.getView().showTipNotification(
								" Answer question business has not occurred in the current link, so it is not allowed to view.");
					return;
				}
				// 判断当前用户是否有答疑查看权限
				String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_answerquestion_reco",
						entrustmentorgunit);
				if (hasAllPermission != null) {
					this.getView().showTipNotification(hasAllPermission);
					return;
				}
				// In status Q, existing records open the bid center, and with no records a user
				// with add permission gets a new record form. Outside Q, existing records open the
				// bid center, and with no records only a no-data tip is shown.
				String billstatus = bidAnswer.getString("billstatus");
				if ("Q".equals(billstatus)) {
					if (anwser != null && anwser.length > 0) {
						showBillByEditPermission(org, appId, bidProject, "bidanswerquestion");
					} else {
						// 判断当前用户是否有答疑的新增权限
						boolean hasNewPermission = checkPermission("QXX0002", org, appId, "bid_answerquestion_reco");
						if (!hasNewPermission) {
							if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
								this.getView().showTipNotification(ResManager.loadKDString("当前用户没有答疑的新增权限，不允许新增。",
										"BidProjectProcessUI_13", "scm-bid-formplugin"));
							else
								this.getView().showTipNotification(
										" The current user does not have the added permission to answer questions, and is not allowed to add.");
							return;
						}
						// Opens a new answer-record form in ADDNEW status, with the project key as
						// bidproject. processShowForm replaces the MainNewTabPage show type set
						// here in each of its branches, and this view then closes.
						Map<String, Object> recoEditMap = new HashMap<String, Object>();
						recoEditMap.put("formId", FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()));
						FormShowParameter recoEditPara = FormShowParameter.createFormShowParameter(recoEditMap);
						recoEditPara.setStatus(OperationStatus.ADDNEW);
						recoEditPara.setCustomParam("bidproject", bidProject.getPkValue());
						OpenStyle openStyle = recoEditPara.getOpenStyle();
						openStyle.setShowType(ShowType.MainNewTabPage);
						processShowForm(this.getView(),recoEditPara);
						this.getView().close();
					}
				}else{
					if (anwser == null || anwser.length <= 0) {
						if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
							this.getView().showTipNotification(ResManager.loadKDString("当前环节不存在业务数据，无法查看。",
									"BidProjectProcessUI_14", "scm-bid-formplugin"));
						else
							this.getView().showTipNotification(
									" There is no business data in the current link, so it cannot be viewed.");
						return;
					}
					showBillByEditPermission(org, appId, bidProject, "bidanswerquestion");
				}


			}

			// Bid opening: needs at least one bid_bidopen bill, then admits members holding code
			// 06, 11 or 12, and directors. After the shared permission check, the opening order
			// may still block the user.
			if (StringUtils.equals(source.getKey(), "image4" + KEY_KB)) {
				String userId = RequestContext.get().getUserId();
				DynamicObject[] bidOpenAll = BusinessDataServiceHelper.load(
						"bid_bidopen",
						"id,billstatus",
						new QFilter[] {new QFilter("bidproject", "=", projectId)});
				if(bidOpenAll == null || bidOpenAll.length <= 0) {
					if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
						this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生开标业务，不允许查看。",
								"BidProjectProcessUI_18", "scm-bid-formplugin"));
					else
						this.getView().showTipNotification(
								" Bid opening business has not occurred in the current link, so it is not allowed to view.");
					return;
				}

				// 获取当前项目流程的成员
				DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
				List<String> memberList = new ArrayList<>();
				List<String> techMemberList = new ArrayList<>();
				List<String> techEvaluation = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if ("06".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
							if ("11".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
							if ("12".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
						}
					}
					if (member.getBoolean("isdirector")) {
						memberList.add(member.getDynamicObject("user").getPkValue().toString());
					}
				}
				// 判断当前用户是否有开标查看权限
				String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_bidopen", entrustmentorgunit);
				if (hasAllPermission != null) {
					this.getView().showTipNotification(hasAllPermission);
					return;
				}
				// bidopentype decides the order check below. A blank value or UNIONOPEN skips it;
				// BUSSINESSTECH and TECHBUSINESS each hold back one side.
				String bidopentype = bidProject.getString("bidopentype");
				//获取当前人在当前的项目中的业务职责
				DynamicObject permissionMember = bidCenterService.getPermissionMember(
						userId, projectId, this.getRespBusinessNo("bid_bidopen"));
				if (permissionMember != null) {
					String respbusiness = permissionMember.getString("respbusiness");
					QFilter bidFilter = new QFilter("bidproject.id", "=", projectId);
					// Counterpart opening bills in the INVALIDXX status are left out of the
					// lookup.
					bidFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
					Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
					// Users holding this fixed role id skip the order check. So do directors,
					// projects whose opening type is blank or UNIONOPEN, and members holding both
					// the TechnicalOpen and BusinessOpen codes. These contains tests search the
					// raw comma-separated text, not the split codes.
					boolean isAdmin = roles.contains("/FFXFSRKI73+");
					if(!isAdmin && !permissionMember.getBoolean("isdirector")
							&& StringUtils.isNotBlank(bidopentype) && !BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)
							&& (!(respbusiness.contains(RespBusiness.TechnicalOpen.getVal()) && respbusiness.contains(RespBusiness.BusinessOpen.getVal())))) {
						// A technical-only opener under BUSSINESSTECH is blocked while the
						// business-type opening bill exists and is neither open nor invalid. A
						// business-only opener under TECHBUSINESS is blocked in the same way by
						// the technical-type bill. A missing counterpart bill does not block.
						if (respbusiness.contains(RespBusiness.TechnicalOpen.getVal())){
							if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidopentype)){
								bidFilter = bidFilter.and(
										new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
								//判断商务标是否已经开标
								DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(
										FormTypeConstants.getFormConstant("bidopen", this.getClass()),
										"opentype,billstatus,bidproject.id,bidproject.bidopentype",
										new QFilter[] {bidFilter});
								// If the counterpart exists but is neither open nor invalid, the
								// click stops with a tip; otherwise the flow falls through to open
								// the bid center.
								if(bidOpenCheck != null) {
									if(!StringUtils.equals(BillStatusEnum.OPEN.getVal(),bidOpenCheck.getString("billstatus"))
											&& !StringUtils.equals(BillStatusEnum.INVALID.getVal(),bidOpenCheck.getString("billstatus"))) {
										if(Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
											this.getView().showTipNotification(ResManager.loadKDString("商务标开标尚未开标，不允许编辑技术标。",
													"BidProjectProcessUI_16","scm-bid-formplugin"));
										else
											this.getView().showTipNotification(" Commercial bids have not been opened yet, and technical bids are not allowed to be edited.");
										return;
									}
								}
							}
						}else if (respbusiness.contains(RespBusiness.BusinessOpen.getVal())) {
							if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidopentype)){
								bidFilter = bidFilter.and(
										new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
								//判断技术标是否已经开标
								DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(
										FormTypeConstants.getFormConstant("bidopen", this.getClass()),
										"opentype,billstatus,bidproject.id,bidproject.bidopentype",
										new QFilter[] {bidFilter});
								if(bidOpenCheck != null) {
									if(!StringUtils.equals(BillStatusEnum.OPEN.getVal(),bidOpenCheck.getString("billstatus"))
											&& !StringUtils.equals(BillStatusEnum.INVALID.getVal(),bidOpenCheck.getString("billstatus"))) {
										if(Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
											this.getView().showTipNotification(ResManager.loadKDString("技术标开标尚未开标，不允许编辑商务标。",
													"BidProjectProcessUI_17","scm-bid-formplugin"));
										else
											this.getView().showTipNotification(" The technical bid has not been opened yet, and commercial bid editing is not allowed.");
										return;
									}
								}
							}
						}

					}
				}

				showBillByEditPermission(org, appId, bidProject, "bidopen");
			}

			// Evaluation: needs at least one bid_bidevaluation bill (held in bidOpenAll here),
			// then admits members holding code 07, 13 or 14, and directors.
			if (StringUtils.equals(source.getKey(), "image4" + KEY_PB)) {
				String userId = RequestContext.get().getUserId();
				DynamicObject[] bidOpenAll = BusinessDataServiceHelper.load(
						"bid_bidevaluation",
						"id,billstatus",
						new QFilter[] {new QFilter("bidproject", "=", projectId)});
				if(bidOpenAll == null || bidOpenAll.length <= 0) {
					if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
						this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生评标业务，不允许查看。",
								"BidProjectProcessUI_21", "scm-bid-formplugin"));
					else
						this.getView().showTipNotification("The current link has not yet occurred bid evaluation business, not allowed to view.");
					return;
				}

				// 获取当前项目流程的成员
				DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
				List<String> memberList = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if ("07".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
							if ("13".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
							if ("14".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
						}
					}
					if (member.getBoolean("isdirector")) {
						memberList.add(member.getDynamicObject("user").getPkValue().toString());
					}
				}
				// 判断当前用户是否有评标查看权限
				String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_bidevaluation", entrustmentorgunit);
				if (hasAllPermission != null) {
					this.getView().showTipNotification(hasAllPermission);
					return;
				}
				String bidopentype = bidProject.getString("bidopentype");
				//获取当前人在当前的项目中的业务职责
				DynamicObject permissionMember = bidCenterService.getPermissionMember(
						userId, projectId, this.getRespBusinessNo("bid_bidevaluation"));
				if (permissionMember != null) {
					String respbusiness = permissionMember.getString("respbusiness");
					//管理员和负责人不受技术标、商务标评标先后的限制
					Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
					boolean isAdmin = roles.contains("/FFXFSRKI73+");
					// The exemptions are the same as for kb, with 13 and 14 as the two codes held
					// together. A member with 13 under BUSSINESSTECH is refused when
					// getTechEvalDataByBidId finds nothing. A member without 13 but with the
					// BusinessEval code, under TECHBUSINESS, is refused when
					// getCommEvalDataByBidId finds nothing.
					if(!isAdmin && !permissionMember.getBoolean("isdirector")
							&& StringUtils.isNotBlank(bidopentype) && !BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)
							&& (!(respbusiness.contains("13") && respbusiness.contains("14")))) {
						if (respbusiness.contains("13")){
							if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidopentype)){
								//获取技术标评标的数据
								DynamicObject techEvalData = bidCenterService.getTechEvalDataByBidId(projectId, null);
								if (techEvalData==null) {
									if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
										this.getView().showTipNotification(ResManager.loadKDString("当前招标项尚未发生技术标评标业务，不允许查看。",
												"BidProjectProcessUI_19","scm-bid-formplugin"));
									else
										this.getView().showTipNotification(" The technical bid evaluation business has not occurred in the current bidding item, so it is not allowed to view.");
									return;
								}
							}
						}else if (respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
							if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidopentype)){
								//获取商务标评标的数据
								DynamicObject commEvalData = bidCenterService.getCommEvalDataByBidId(projectId, null);
								if (commEvalData==null) {
									if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
										this.getView().showTipNotification(ResManager.loadKDString("当前招标项尚未发生商务标评标业务，不允许查看。",
												"BidProjectProcessUI_20","scm-bid-formplugin"));
									else
										this.getView().showTipNotification(" The commercial bid evaluation business has not occurred in the current bidding item, so it is not allowed to check.");
									return;
								}
							}
						}
					}
				}

				showBillByEditPermission(org, appId, bidProject, "bidevaluation");
			}

			// Negotiation: loads all bid_bustalk bills with their sections and supplier entries,
			// then admits members holding code 15, and directors.
			if (StringUtils.equals(source.getKey(), "image4" + KEY_SWTP)) {
				DynamicObject[] bustTalk = BusinessDataServiceHelper.load(
						"bid_bustalk",
						"id,billstatus,bidsection,supplierentry",
						new QFilter[] {new QFilter("bidproject", "=", projectId)});

				// A null result and an empty array are treated alike: the stage has not started.
				if(bustTalk == null || bustTalk.length <= 0) {
					if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
						this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生商务谈判业务，不允许查看。",
								"BidProjectProcessUI_22", "scm-bid-formplugin"));
					else
						this.getView().showTipNotification("The current link has not occurred business negotiation business, not allowed to view.");
					return;
				}

				// 获取当前项目流程的成员
				DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
				List<String> memberList = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if ("15".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
						}
					}
					if (member.getBoolean("isdirector")) {
						memberList.add(member.getDynamicObject("user").getPkValue().toString());
					}
				}
                // 判断当前用户是否有商务谈判查看权限
				String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_bustalk", entrustmentorgunit);
				if (hasAllPermission != null) {
					this.getView().showTipNotification(hasAllPermission);
					return;
				}

				// The bill's contents are examined only when exactly one negotiation bill exists
				// and it is in status F. In that case, if no section has any supplier entry, there
				// is nothing to show and the click stops. With several bills, or one bill in
				// another status, the bid center opens directly.
				if(bustTalk.length == 1){
					Boolean haveData = false;
					DynamicObject bustalkOne = bustTalk[0];
					String billstatus = bustalkOne.getString("billstatus");
					if("F".equals(billstatus)){
						DynamicObjectCollection bidsections = bustalkOne.getDynamicObjectCollection("bidsection");
						// haveData becomes true as soon as any section has one or more supplier
						// entries, and later sections never reset it.
						for(DynamicObject bidsection : bidsections){
							DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");
							if(supplierentry.size() > 0){
								haveData = true;
							}
						}
						if(!haveData){
							if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
								this.getView().showTipNotification(ResManager.loadKDString("当前环节不存在业务数据，无法查看。",
										"BidProjectProcessUI_14","scm-bid-formplugin"));
							else
								this.getView().showTipNotification("There is no business data in the current link, so it cannot be viewed.");
							return;
						}
					}
				}

				showBillByEditPermission(org, appId, bidProject, "bidbustalk");
			}

			// Bid decision: needs a bid_decision bill, then admits members holding code 08, and
			// directors. Only existence matters, so only the id is loaded.
			if (StringUtils.equals(source.getKey(), "image4" + KEY_DB)) {
				DynamicObject decision = BusinessDataServiceHelper.loadSingle(
						"bid_decision",
						"id",
						new QFilter[] {new QFilter("bidproject", "=", projectId)});
				if (decision == null) {
					if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
						this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生定标业务，不允许查看。",
								"BidProjectProcessUI_23","scm-bid-formplugin"));
					else
						this.getView().showTipNotification("The current link has not occurred the bid determing business, is not allowed to view.");
					return;
				}

				// 获取当前项目流程的成员
				DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
				List<String> memberList = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if ("08".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
						}
					}
					if (member.getBoolean("isdirector")) {
						memberList.add(member.getDynamicObject("user").getPkValue().toString());
					}
				}

				// 判断当前用户是否有定标查看权限
				String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_decision", entrustmentorgunit);
				if (hasAllPermission != null) {
					this.getView().showTipNotification(hasAllPermission);
					return;
				}
				showBillByEditPermission(org, appId, bidProject, "biddecision");
			}

			// Base price: needs a bid_bottom_make bill, then admits members holding code 19, and
			// directors.
			if (StringUtils.equals(source.getKey(), "image4" + KEY_BDBZ)) {
				DynamicObject bid_bottom_make = BusinessDataServiceHelper.loadSingle(
						"bid_bottom_make",
						"id",
						new QFilter[] {new QFilter("bidproject", "=", projectId)});
				if (bid_bottom_make == null) {
					if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
						this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生标底编制业务，不允许查看。",
								"BidProjectProcessUI_24","scm-bid-formplugin"));
					else
						this.getView().showTipNotification("The current link has not occurred the bid determing business, is not allowed to view.");
					return;
				}

				// 获取当前项目流程的成员
				DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
				List<String> memberList = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if ("19".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
						}
					}
					if (member.getBoolean("isdirector")) {
						memberList.add(member.getDynamicObject("user").getPkValue().toString());
					}
				}

				// 判断当前用户是否有标底编制查看权限
				String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_bottom_make", entrustmentorgunit);
				if (hasAllPermission != null) {
					this.getView().showTipNotification(hasAllPermission);
					return;
				}
				showBillByEditPermission(org, appId, bidProject, "bidbottommake");
			}

			// Bid clarification: needs a bid_clarificaiton bill, then admits members holding code
			// 18, and directors.
			if (StringUtils.equals(source.getKey(), "image4" + KEY_ZBJD)) {
				DynamicObject bid_clarificaiton = BusinessDataServiceHelper.loadSingle(
						"bid_clarificaiton",
						"id",
						new QFilter[] {new QFilter("bidproject", "=", projectId)});
				if (bid_clarificaiton == null) {
					if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
						this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生招标交底业务，不允许查看。",
								"BidProjectProcessUI_25","scm-bid-formplugin"));
					else
						this.getView().showTipNotification("The current link has not occurred the bid determing business, is not allowed to view.");
					return;
				}

				// 获取当前项目流程的成员
				DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
				List<String> memberList = new ArrayList<>();
				for (DynamicObject member : memberColl) {
					String[] values = member.getString("respbusiness").split(",");
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if ("18".equals(values[i])) {
								memberList.add(member.getDynamicObject("user").getPkValue().toString());
							}
						}
					}
					if (member.getBoolean("isdirector")) {
						memberList.add(member.getDynamicObject("user").getPkValue().toString());
					}
				}

				// 判断当前用户是否有招标交底查看权限
				String hasAllPermission = hasAllPermission(org, appId, memberList, "bid_clarificaiton", entrustmentorgunit);
				if (hasAllPermission != null) {
					this.getView().showTipNotification(hasAllPermission);
					return;
				}
				showBillByEditPermission(org, appId, bidProject, "bidclarificaiton");
			}
		}
	}

	/**
	 * Opens the bid center for the project in edit mode. The form id is rebm_bidcenter for app
	 * rebm and bid_bidcenter otherwise. The project key serves as both the bill key and
	 * bidProjectId, and opKeyFromList carries the stage marker, such as bidopen. This monitor view
	 * closes right after the form is handed to processShowForm.
	 */
	protected void showBillByEditPermission(long org, String appId, DynamicObject data, String customParam) {
		BillShowParameter showParameter = new BillShowParameter();
		if (appId.equals("rebm")) {
			showParameter.setFormId("rebm_bidcenter");
		} else {
			showParameter.setFormId("bid_bidcenter");
		}
		showParameter.setPkId(data.getPkValue());
		showParameter.setCustomParam("opKeyFromList", customParam);
		showParameter.setCustomParam("bidProjectId", data.getPkValue());
		showParameter.setStatus(OperationStatus.EDIT);
		// The MainNewTabPage set here is replaced by processShowForm in each of its branches.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		processShowForm(this.getView(),showParameter);
		this.getView().close();
	}

	/**
	 * Returns null when the user may view the stage, otherwise the tip to show. A user outside the
	 * fixed role must be in memberList and must hold permission item QXX0001 on the step entity.
	 * Every user, role holders included, must then hold QXX0001 on bid_bidcenter for the project
	 * org. Example: a member lacking the step permission gets stepTipInfo(step), and a role holder
	 * lacking bid-center permission gets the bid-center tip.
	 */
	protected String hasAllPermission(long org, String appId, List<String> memberList, String step, DynamicObject entrustmentorgunit) {
		String userId = RequestContext.get().getUserId();
		String tip = null;
		Lang lang = RequestContext.get().getLang();
		Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
		// Holders of this fixed role id skip both the membership test and the step permission
		// check.
		if (!roles.contains("/FFXFSRKI73+")) {
			// The user id is compared as a string with the user keys converted to strings when the
			// list was built.
			if (!memberList.contains(userId)) {
				if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang))
					tip = String.format(ResManager.loadKDString("当前用户没有%1$s的业务经办权，不允许查看。",
							"BidProjectProcessUI_26", "scm-bid-formplugin"), stepName(step));
				else
					tip = "The current user does not have the business handling right of " + stepName(step) + "and is not allowed to view.";
				return tip;
			} else { // 有业务经办权
				// The step permission is checked on the entrusted org unit when the project has
				// one, and on the project org otherwise; the unit's key is cast straight to Long.
				if (entrustmentorgunit == null) {
					boolean hasPermission = checkPermission("QXX0001", org, appId, step);
					if (!hasPermission) {
						tip = stepTipInfo(step);
						return tip;
					}
				} else {
					Long entrustmentorgunitId = (Long) entrustmentorgunit.getPkValue();
					boolean hasPermission = checkPermission("QXX0001", entrustmentorgunitId, appId, step);
					if (!hasPermission) {
						tip = stepTipInfo(step);
						return tip;
					}
				}
			}
		}
		// Bid-center permission is checked on the project org for every user, since every click
		// ends in the bid center.
		boolean hasBidCenterPermission = checkPermission("QXX0001", org, appId, "bid_bidcenter");
		if (!hasBidCenterPermission) {
			tip = stepTipInfo("bid_bidcenter");
			return tip;
		}
		return null;
	}

	/**
	 * Builds the no-view-permission tip for a step entity. Chinese sessions get a resource string
	 * around the localized step name, and other languages an English sentence around the English
	 * name. Every listed step uses the same template, so only stepName varies the text. An
	 * unlisted step yields null.
	 */
	protected String stepTipInfo(String step) {
		String tip = null;
		Lang lang = RequestContext.get().getLang();
		if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
			if ("bid_project".equals(step)) {
				tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。",
						"BidProjectProcessUI_126","scm-bid-formplugin"), stepName(step));
			} else if ("bid_supplierinvitation".equals(step)) {
				tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。",
						"BidProjectProcessUI_126","scm-bid-formplugin"), stepName(step));
			} else if ("bid_biddocument_edit".equals(step)) {
				tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。",
						"BidProjectProcessUI_126","scm-bid-formplugin"), stepName(step));
			} else if ("bid_bidpublish".equals(step)) {
				tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。",
						"BidProjectProcessUI_126","scm-bid-formplugin"), stepName(step));
			} else if ("bid_answerquestion_reco".equals(step)) {
				tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。",
						"BidProjectProcessUI_126","scm-bid-formplugin"), stepName(step));
			} else if ("bid_bidopen".equals(step)) {
				tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。",
						"BidProjectProcessUI_126","scm-bid-formplugin"), stepName(step));
			} else if ("bid_bidevaluation".equals(step)) {
				tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。",
						"BidProjectProcessUI_126","scm-bid-formplugin"), stepName(step));
			} else if ("bid_bustalk".equals(step)) {
				tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。",
						"BidProjectProcessUI_126","scm-bid-formplugin"), stepName(step));
			} else if ("bid_decision".equals(step)) {
				tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。",
						"BidProjectProcessUI_126","scm-bid-formplugin"), stepName(step));
			} if ("bid_bidcenter".equals(step) || "bid_clarificaiton".equals(step) || "bid_bottom_make".equals(step)) {
				tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。",
						"BidProjectProcessUI_126","scm-bid-formplugin"), stepName(step));
			}
		} else {
			if ("bid_project".equals(step)) {
				tip = "The current user does not have the right to view the" + stepName(step) + "and is not allowed to view it.";
			} else if ("bid_supplierinvitation".equals(step)) {
				tip = "The current user does not have the right to view the" + stepName(step) + "and is not allowed to view it.";
			} else if ("bid_biddocument_edit".equals(step)) {
				tip = "The current user does not have the right to view the" + stepName(step) + "and is not allowed to view it.";
			} else if ("bid_bidpublish".equals(step)) {
				tip = "The current user does not have the right to view the" + stepName(step) + "and is not allowed to view it.";
			} else if ("bid_answerquestion_reco".equals(step)) {
				tip = "The current user does not have the right to view the" + stepName(step) + "and is not allowed to view it.";
			} else if ("bid_bidopen".equals(step)) {
				tip = "The current user does not have the right to view the" + stepName(step) + "and is not allowed to view it.";
			} else if ("bid_bidevaluation".equals(step)) {
				tip = "The current user does not have the right to view the" + stepName(step) + "and is not allowed to view it.";
			} else if ("bid_bustalk".equals(step)) {
				tip = "The current user does not have the right to view the" + stepName(step) + "and is not allowed to view it.";
			} else if ("bid_decision".equals(step)) {
				tip = "The current user does not have the right to view the" + stepName(step) + "and is not allowed to view it.";
			} else if ("bid_bidcenter".equals(step) || "bid_clarificaiton".equals(step) || "bid_bottom_make".equals(step)) {
				tip = "The current user does not have the right to view the" + stepName(step) + "and is not allowed to view it.";
			}
		}
		return tip;
	}

	/**
	 * Maps a bid_ entity number to its display name, from resources in Chinese sessions and fixed
	 * English otherwise. Any other value, rebm_ numbers included, gives null.
	 */
	protected String stepName(String step) {
		String name = null;
		Lang lang = RequestContext.get().getLang();
		if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
			if ("bid_project".equals(step)) {
				name = ResManager.loadKDString("招标立项", "BidProjectProcessUI_29", "scm-bid-formplugin");
			} else if ("bid_supplierinvitation".equals(step)) {
				name = ResManager.loadKDString("供方入围", "BidProjectProcessUI_30", "scm-bid-formplugin");
			} else if ("bid_biddocument_edit".equals(step)) {
				name = ResManager.loadKDString("标书编制", "BidProjectProcessUI_31", "scm-bid-formplugin");
			} else if ("bid_bidpublish".equals(step)) {
				name = ResManager.loadKDString("发标", "BidProjectProcessUI_32", "scm-bid-formplugin");
			} else if ("bid_answerquestion_reco".equals(step)) {
				name = ResManager.loadKDString("答疑", "BidProjectProcessUI_33", "scm-bid-formplugin");
			} else if ("bid_bidopen".equals(step)) {
				name = ResManager.loadKDString("开标", "BidProjectProcessUI_34", "scm-bid-formplugin");
			} else if ("bid_bidevaluation".equals(step)) {
				name = ResManager.loadKDString("评标", "BidProjectProcessUI_35", "scm-bid-formplugin");
			} else if ("bid_bustalk".equals(step)) {
				name = ResManager.loadKDString("商务谈判", "BidProjectProcessUI_36", "scm-bid-formplugin");
			} else if ("bid_decision".equals(step)) {
				name = ResManager.loadKDString("定标", "BidProjectProcessUI_37", "scm-bid-formplugin");
			} else if ("bid_bidcenter".equals(step)) {
				name = ResManager.loadKDString("招标中心", "BidProjectProcessUI_38", "scm-bid-formplugin");
			} else if ("bid_clarificaiton".equals(step)) {
				name = ResManager.loadKDString("招标交底", "BidProjectProcessUI_39", "scm-bid-formplugin");
			} else if ("bid_bottom_make".equals(step)) {
				name = ResManager.loadKDString("标底编制", "BidProjectProcessUI_40", "scm-bid-formplugin");
			}
		}else {
			if ("bid_project".equals(step)) {
				name = "bidding project";
			} else if ("bid_supplierinvitation".equals(step)) {
				name = "supplier qualification";
			} else if ("bid_biddocument_edit".equals(step)) {
				name = "bidding document preparation";
			} else if ("bid_bidpublish".equals(step)) {
				name = "issue of bidding documents";
			} else if ("bid_answerquestion_reco".equals(step)) {
				name = "answer question";
			} else if ("bid_bidopen".equals(step)) {
				name = "bid opening";
			} else if ("bid_bidevaluation".equals(step)) {
				name = "evaluation of bid";
			} else if ("bid_bustalk".equals(step)) {
				name = "commercial negotiation";
			} else if ("bid_decision".equals(step)) {
				name = "bid award";
			} else if ("bid_bidcenter".equals(step)) {
				name = "bidding center";
			} else if ("bid_clarificaiton".equals(step)) {
				name = "bid clarificaiton";
			} else if ("bid_bottom_make".equals(step)) {
				name = "bid bottom make";
			}
		}

		return name;
	}

	/**
	 * Finds the permission item by its number in perm_permitem and asks the permission service
	 * whether the current user holds it for the given org, app and entity. Only a result of 1
	 * counts as granted, and a missing item means no permission. For app rebm, the bid_ entity
	 * number is first mapped to its rebm_ counterpart.
	 */
	protected boolean checkPermission(String number, Long orgId, String appId, String entityNum){
		QFilter[] filter = new QFilter[] { new QFilter("number", "=", number) };
		DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number", filter);

		// Starting at 0 makes a missing permission item return false.
		int hasPermission = 0;
		if (permissionObj != null) {
			Long userId = Long.parseLong(RequestContext.get().getUserId());
			String permItemId = permissionObj.get("id").toString();
			// entityNum is reassigned only inside this method; the caller's string is unchanged.
			if (appId.equals("rebm")) {
				entityNum = replaceBeforeTip(entityNum);
			}
			hasPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityNum, permItemId);
		}
		return hasPermission == 1;
	}

	/**
	 * Maps each bid_ entity number used in this class to the rebm_ number of the same stage, e.g.
	 * bid_bustalk to rebm_bustalk. An unmapped number becomes null.
	 */
	protected String replaceBeforeTip(String step) {
		String name = null;
		if ("bid_project".equals(step)) {
			name = "rebm_project";
		} else if ("bid_supplierinvitation".equals(step)) {
			name = "rebm_supplierinvitation";
		} else if ("bid_biddocument_edit".equals(step)) {
			name = "rebm_biddocument_edit";
		} else if ("bid_bidpublish".equals(step)) {
			name = "rebm_bidpublish";
		} else if ("bid_answerquestion_reco".equals(step)) {
			name = "rebm_answerquestion_reco";
		} else if ("bid_bidopen".equals(step)) {
			name = "rebm_bidopen";
		} else if ("bid_bidevaluation".equals(step)) {
			name = "rebm_bidevaluation";
		} else if ("bid_bustalk".equals(step)) {
			name = "rebm_bustalk";
		} else if ("bid_decision".equals(step)) {
			name = "rebm_decision";
		} else if ("bid_bidcenter".equals(step)) {
			name = "rebm_bidcenter";
		} else if ("bid_clarificaiton".equals(step)) {
			name = "rebm_clarificaiton";
		} else if ("bid_bottom_make".equals(step)) {
			name = "rebm_bottom_make";
		}
		return name;
	}


	/**
	 * Decides where the target form opens. If this view was itself shown as a NewWindow, the
	 * target opens in a new window too. Otherwise it goes as a NewTabPage into the _submaintab_
	 * control of the nearest ancestor that has one, and sendFormAction is then called with that
	 * ancestor view. With no such ancestor it falls back to a new window. The caller's show type
	 * is always replaced.
	 */
	public static void processShowForm(IFormView view, FormShowParameter parameter) {
		//当前页面在新窗口打开时，目标页面也在新窗口打开
		if (ShowType.NewWindow.equals(view.getFormShowParameter().getOpenStyle().getShowType())) {
			parameter.getOpenStyle().setShowType(ShowType.NewWindow);
			view.showForm(parameter);
		} else {
			IFormView tabView = getTabControlView(view);
			if (tabView != null) {
				// _submaintab_ is both the control that getTabControlView searches for and the
				// target key of the new tab page.
				parameter.getOpenStyle().setTargetKey("_submaintab_");
				parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
				tabView.showForm(parameter);
				view.sendFormAction(tabView);
			} else {
				parameter.getOpenStyle().setShowType(ShowType.NewWindow);
				view.showForm(parameter);
			}
		}
	}

	/**
	 * Walks up the parent chain, starting from the parent of view rather than view itself, and
	 * returns the first ancestor that has a _submaintab_ control. The walk ends with null at the
	 * top of the chain or at a view whose form id is pc_main_console; that view is never searched.
	 */
	public static IFormView getTabControlView(IFormView view) {
		IFormView parentView = view;
		while ((parentView = parentView.getParentView()) != null
				&& !"pc_main_console".equals(parentView.getFormShowParameter().getFormId())) {
			Control control = parentView.getControl("_submaintab_");
			if (control != null) {
				return parentView;
			}
		}
		return null;
	}

	/**
	 * Returns the member code used for a form id, with each history form sharing the code of its
	 * edit form. Unknown ids return the four-letter text null, not a null reference. In this class
	 * it is called for bid_bidopen (06) and bid_bidevaluation (07).
	 */
	public String getRespBusinessNo(String formId) {
		switch (formId) {
			case "bid_project":
				return "01";
			case "bid_supplierinvitation":
				return "02";
			case "bid_biddocument_edit":
			case "bid_biddocument_history":
				return "09";
			case "bid_bidpublish":
			case "bid_bidpublish_history":
				return "05";
			case "bid_answerquestion":
				return "10";
			case "bid_bidopen":
				return "06";
			case "bid_bidevaluation":
				return "07";
			case "bid_bustalk":
				return "15";
			case "bid_decision":
				return "08";
			case "bid_clarificaiton":
				return "18";
			case "bid_bottom_make":
				return "19";
			default:
				return "null";
		}
	}

}
