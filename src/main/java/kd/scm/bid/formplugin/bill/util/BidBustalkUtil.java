/*
 * Checks bustalk bills before save, submit and unaudit, and copies their supplier rows, prices and
 * attachments into the project's decision bill. The validators reload the stored bill to test its
 * status, then examine the unsaved object on the form, and each stops at the first failure by
 * showing a tip and cancelling the operation. On audit, the supplier writer and the price writer
 * load the bustalk, match its sections to decision sections by position, add missing suppliers and
 * detail rows, overwrite prices, and save the decision. On unaudit or rebuild, the decision is
 * recreated from a previous step and the project's qualifying bustalks are replayed through both
 * writers in ascending judge_num order, so later rounds overwrite earlier ones.
 */
package kd.scm.bid.formplugin.bill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.bill.IBidBustalkSupplierFileService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkSupplierFileServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * Holds its own service instances and no other state between calls, so one instance can serve
 * several bills.
 */
public class BidBustalkUtil {

	/**
	 * Loads bustalk bills by id and by project, and finds the highest round of a project; used by
	 * the validators and by every writer here.
	 */
	private IBidBustalkService bidBustalkService = new BidBustalkServiceImpl();

	private IBidDecisionService bidDecisionService = new BidDecisionServiceImpl();

	/**
	 * Used during the price copy to look up the attachment object of a decision supplier row.
	 */
	private IBidBustalkSupplierFileService bidBustalkSupplierFileService = new BidBustalkSupplierFileServiceImpl();

	/**
	 * Protected so subclasses can reach it; called right after each decision rebuild with the app
	 * id and the project.
	 */
	protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();

	/**
	 * 如果bustalk不为空，重新通过数据库查询数据
	 * 
	 * @param bustalk
	 * @return
	 */
	private DynamicObject getBustalk(DynamicObject bustalk) {
		// Returns null for a null input; otherwise it reloads by primary key, so status checks
		// read the stored state rather than what the user has edited on the form.
		if (null != bustalk) {
			// The cast assumes the primary key is a Long.
			Long id = (Long) bustalk.getPkValue();
			DynamicObject temp = bidBustalkService.getBustalkById(id);
			return temp;
		}
		return null;
	}

	/**
	 * 保存时校验当前磋商单状态为“暂存”或者“未开始”
	 * 
	 * @param view
	 * @param args
	 * @param bustalk
	 */
	public void validatorSave(IFormView view, BeforeDoOperationEventArgs args, DynamicObject bustalk) {
		// Only bills found in storage are checked; a null bill, or one the reload does not return,
		// passes with no change.
		DynamicObject tempBusTalk = getBustalk(bustalk);
		if (tempBusTalk != null) {
			String billstatus = tempBusTalk.getString("billstatus");
			// The empty branch means the status is accepted, and control falls through to set the
			// status below.
			if (billstatus.equals(BillStatusEnum.DISBEGIN.getVal())
					|| billstatus.equals(BillStatusEnum.SAVE.getVal())) {
			} else {
				view.showTipNotification(
						ResManager.loadKDString("你选择的记录不为“暂存”或“未开始”状态，不允许保存。", "BidBustalkUtil_0",
								"scm-bid-formplugin", new Object[0]));
				// Cancelling the event stops the save, and the return keeps the status from being
				// touched.
				args.setCancel(true);
				return;
			}
			// Writes to the form's object, not the reloaded copy, so the bill that is saved
			// carries status A.
			bustalk.set("billstatus", "A");
		}

	}

	/**
	 * 提交时校验： 1.当前谈判单状态为“暂存”或者“未开始” 2.开启在线协同时【报价截止时间】不能为空且必须晚于当前时间
	 * 3.费率招标时“费率”必须大于0 4.未开启在线协同时“商务标”不能为空 5.【谈判日期】不能为空 6.供应商信息不能为空
	 * 
	 * @param view
	 * @param args
	 * @param bustalk
	 */
	public void validatorSubmit(IFormView view, BeforeDoOperationEventArgs args, DynamicObject bustalk) {
		// The status test runs first and only when the bill is found in storage; every later check
		// uses the unsaved form object.
		DynamicObject tempBusTalk = getBustalk(bustalk);
		if (tempBusTalk != null) {
			String billstatus = tempBusTalk.getString("billstatus");
			if (billstatus.equals(BillStatusEnum.DISBEGIN.getVal())
					|| billstatus.equals(BillStatusEnum.SAVE.getVal())) {
			} else {
				view.showTipNotification(
						ResManager.loadKDString("你选择的记录不为“暂存”或“未开始”状态，不允许提交。", "BidBustalkUtil_1",
								"scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}

		// A null form object ends validation here with the operation allowed.
		if (null == bustalk) {
			return;
		}
		// Online synergy decides two things: the quote deadline becomes required, and the
		// business-file check further down is skipped.
		boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
		if (openonlinesynergy) {
			Date offerstoptime = bustalk.getDate("offerstoptime");

			if (offerstoptime == null) {
				args.setCancel(true);
				view.showTipNotification(ResManager.loadKDString("【报价截止时间】不能为空!", "BidBustalkUtil_z1",
						"scm-bid-formplugin", new Object[0]));
				return;
			}

			// Compares against the server clock in milliseconds; a deadline equal to now gives 0
			// and is rejected, so it must be strictly later.
			if (offerstoptime.getTime() - new Date().getTime() <= 0) {
				args.setCancel(true);
				view.showTipNotification(
						ResManager.loadKDString("【报价截止时间】必须晚于服务器当前时间!", "BidBustalkUtil_z2", "scm-bid-formplugin"));
				return;
			}
		}

		// 判断当前项目是否是费率比例，如果是，那么判断新费率是否为>0
		DynamicObject pro = bustalk.getDynamicObject("bidproject");
		// bidproject must be set, since it is read without a null check; rate bidding turns on the
		// newrate check for every supplier row.
		boolean isRateBidding = pro.getBoolean("isratebidding");

		DynamicObjectCollection sections = bustalk.getDynamicObjectCollection("bidsection");
		// 判断供应商谈判信息是否录入如果存在则继续
		int count = getSupplierEntryNotBlankCount(sections);
		for (DynamicObject s : sections) {

			DynamicObjectCollection supplierentrys = s.getDynamicObjectCollection("supplierentry");

			// Example: with section A holding 2 rows and section B none, count is 1 and B is
			// passed over; with every section empty, the first one fails. An empty section list
			// passes with no supplier check at all.
			if (null != supplierentrys && supplierentrys.size() != 0) {
				// 判断供应商谈判表信息是否录入
				for (DynamicObject e : supplierentrys) {
					if (isRateBidding) {
						// 费率比例
						BigDecimal newrate = e.getBigDecimal("newrate");
						// A zero rate such as 0.00 compares equal to ZERO and is rejected along
						// with negative rates.
						if (newrate.compareTo(BigDecimal.ZERO)<=0) {
							view.showTipNotification(
									ResManager.loadKDString("当前记录“费率”字段必须大于0。", "BidBustalkUtil_3",
											"scm-bid-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}
					}
					
					DynamicObjectCollection business_new = e.getDynamicObjectCollection("business_new");
					// Without online synergy each supplier row needs at least one business file;
					// with it, business files are not required here.
					if (business_new.isEmpty() && !openonlinesynergy) {
						view.showTipNotification(
								ResManager.loadKDString("当前记录“商务标”不能为空，不允许提交。", "BidBustalkUtil_5",
										"scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					
					// Every supplier row needs a judge date; the first row lacking one cancels the
					// submit.
					Date judgedate = e.getDate("judge_date");
					if (null == judgedate) {
						view.showTipNotification(
								ResManager.loadKDString("当前记录存在”谈判日期“字段为空，不允许提交。", "BidBustalkUtil_6",
										"scm-bid-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
			} else {
				if (count == 0) {
					view.showTipNotification(ResManager.loadKDString("供应商信息不能为空。", "BidBustalkUtil_2",
							"scm-bid-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
		}
	}

	/**
	 * Counts sections whose supplier collection is not an empty one; a section whose collection is
	 * null is counted as well, because only a non-null empty collection reaches continue.
	 */
	private int getSupplierEntryNotBlankCount(DynamicObjectCollection sections) {

		int num = 0;
		for (DynamicObject s : sections) {

			DynamicObjectCollection supplierentrys = s.getDynamicObjectCollection("supplierentry");

			if (null != supplierentrys && supplierentrys.size() <= 0) {
				continue;
			} else {
				num++;
			}
		}
		return num;
	}

	/**
	 * 反审核时校验 1.谈判单状态为“审核” 2.该谈判单是否为前次，判断该前次后是否存在比该谈判单粒度下的谈判单 3.验证对应定标单为“未开始”状态
	 * 
	 * @param view
	 * @param args
	 * @param bustalk
	 */
	public void validatorUnaudit(IFormView view, BeforeDoOperationEventArgs args, DynamicObject bustalk) {

		// A bill that cannot be reloaded leaves the status empty, which fails the audited check
		// below and cancels.
		DynamicObject tempBusTalk = getBustalk(bustalk);
		String billstatus = "";
		if (tempBusTalk != null) {
			billstatus = tempBusTalk.getString("billstatus");
		}

		if (!billstatus.equals(BillStatusEnum.AUDITED.getVal())) {
			view.showTipNotification(
					ResManager.loadKDString("您选择的记录为非已审批状态，不允许反审核。", "BidBustalkUtil_7", "scm-bid-formplugin",
							new Object[0]));
			args.setCancel(true);
			return;
		} else {
			// Reached only when the stored bill is audited.
			if (bustalk == null) {
				return;
			}
			// 进行粒度校验
			Long bidprojectId = bustalk.getDynamicObject("bidproject").getLong("id");
			// 查询谈判粒度最大的谈判单，如果谈判粒度最大的谈判单，不为当前单据则不允许反审核
			DynamicObject maxBustalk = bidBustalkService.findMaxJudgenumBustalk(bidprojectId);
			Long maxId = 0L;
			if (null != maxBustalk) {
				maxId = maxBustalk.getLong("id");
			}
			// A project with no such bill leaves maxId at 0 and falls into the follow-up branch.
			if (null != maxBustalk && maxId == bustalk.getLong("id")) {
				// 获取当前谈判单对应的定标单
				DynamicObject bidDecision = getDecision(bustalk, "bid");
				bidDecision.get("billstatus");
				String billStatus = bidDecision.getString("billstatus");
				// 判断对应定标单的状态，如果不为“未开始”，则不允许反审核。
				if (!BillStatusEnum.DISBEGIN.getVal().equals(billStatus)) {
					view.showTipNotification(
							ResManager.loadKDString("您选择的记录对应的定标不为未开始状态，不允许反审核。", "BidBustalkUtil_8",
									"scm-bid-formplugin", new Object[0]));
					args.setCancel(true);
				} else {
					// This can still be overturned by the invitation check below, which runs in
					// every audited case.
					args.setCancel(false);
				}
			} else {
				view.showTipNotification(ResManager.loadKDString("您选择的记录已发生后续业务，不允许反审核。", "BidBustalkUtil_9",
						"scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
			}

			// 谈判邀函存在关联，不允许反审核
			boolean existsInvite = QueryServiceHelper.exists("bid_negotiate_invite",
					new QFilter[] { new QFilter("bustalkid", "=", bustalk.getLong("id")) });
			// Runs even after an earlier branch has cancelled, so the user may see two tips; any
			// invitation row pointing at this bustalk id blocks the unaudit.
			if (existsInvite) {
				view.showTipNotification(ResManager.loadKDString("存在关联邀约函，不允许反审核。", "BidBustalkUtil_10",
						"scm-bid-formplugin", new Object[0]));
				args.setCancel(true);
			}

		}
	}

	/**
	 * 审核谈判表时将谈判表的供应商信息写入定标单
	 * 
	 * @param id
	 *            磋商单的Id
	 */
	public void auditSupplierToDecision(Long id, String appId) {

		// For the rebm app the bill is loaded from the rebm_bustalk entity; any other app id, null
		// included, goes through the bustalk service.
		DynamicObject bustalk = null;

		if (appId != null && appId.equals("rebm")) {
			bustalk = BusinessDataServiceHelper.loadSingle(id, "rebm_bustalk");
		} else {
			bustalk = bidBustalkService.getBustalkById(id);
		}
		auditSupplierToDecisionReally(bustalk, appId);
	}

	/**
	 * 审核谈判表时将谈判表的供应商信息写入定标单
	 * 
	 * @param bustalk
	 *            磋商单
	 */
	public void auditSupplierToDecisionReally(DynamicObject bustalk, String appId) {

		// Keyed by section position as a string, such as "0" or "1"; decision sections are matched
		// by the same position, so both bills must list their sections in the same order.
		Map<String, List<DynamicObject>> bustalkSupplierentryMap = new HashMap<>();
		DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");
		for (int i = 0; i < bidsections.size(); i++) {
			DynamicObject section = bidsections.get(i);
			DynamicObjectCollection supplierentrys = section.getDynamicObjectCollection("supplierentry");
			// A section without supplier rows gets no map entry, so the matching decision section
			// gains nothing.
			if (supplierentrys != null && supplierentrys.size() > 0) {

				List<DynamicObject> tempList = new ArrayList<>(supplierentrys.size());
				for (int j = 0; j < supplierentrys.size(); j++) {
					DynamicObject supplierentry = supplierentrys.get(j);
					// 如果开启在线协同那么校验是否报价，否则就都要
					boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
					// With online synergy only suppliers that submitted a quote are carried over;
					// otherwise every row is.
					if (openonlinesynergy) {
						boolean isoffer = supplierentry.getBoolean("isoffer");
						if (isoffer) {
							tempList.add(supplierentry);
						}
					} else {
						tempList.add(supplierentry);
					}
				}

				// With online synergy on and no supplier quoting, an empty list is stored, which
				// adds nothing later.
				bustalkSupplierentryMap.put(i + "", tempList);
			}

		}
		MainEntityType decisionType = EntityMetadataCache.getDataEntityType("bid_decision");
		EntityType supplierentryType = decisionType.getAllEntities().get("supplierentry");

		// Loads the project's non-void decision; see getDecision for the lookup.
		DynamicObject bidDecision = getDecision(bustalk, appId);
		DynamicObjectCollection dsections = bidDecision.getDynamicObjectCollection("bidsection");

		for (int i = 0; i < dsections.size(); i++) {
			DynamicObject section = dsections.get(i);
			DynamicObjectCollection supplierEntrys = section.getDynamicObjectCollection("supplierentry");
			List<DynamicObject> busTalkSupplierEntryList = bustalkSupplierentryMap.get(i + "");

			// An empty decision section takes every carried-over supplier, appended in source
			// order.
			if (supplierEntrys.size() == 0) {
				// 没有供应商信息
				if (null != busTalkSupplierEntryList && busTalkSupplierEntryList.size() > 0) {
					// 来源供应商信息中存在数据
					for (int j = 0; j < busTalkSupplierEntryList.size(); j++) {

						DynamicObject bSupplierEntry = busTalkSupplierEntryList.get(j);

						// new 供应商信息
						DynamicObject supplierEntry = supplierEntrys.addNew();
						// 赋供应商值
						supplierEntry.set("supplier", bSupplierEntry.getDynamicObject("supplier"));
					}
				}
			} else {
				// 已存在供应商信息
				Map<String, DynamicObject> dmap = new HashMap<>(16);
				// 循环供应商信息，将供应商信息转map
				for (int j = 0; j < supplierEntrys.size(); j++) {

					DynamicObject supplier = supplierEntrys.get(j).getDynamicObject("supplier");
					// Maps existing rows by supplier primary key, so each source supplier can be
					// tested for presence with one lookup.
					dmap.put(supplier.getPkValue().toString(), supplier);

				}
				// 判断来源中存在的供应商是否存在于目标供应商信息中
				for (int j = 0; null != busTalkSupplierEntryList && j < busTalkSupplierEntryList.size(); j++) {
					DynamicObject supplier = busTalkSupplierEntryList.get(j).getDynamicObject("supplier");
					if (supplier != null) {
						String supplierId = supplier.getPkValue().toString();
						// Example: the decision has 101 and 102 and the bustalk carries 102 and
						// 103, so only a row for 103 is appended; existing rows are never removed.
						if (null == dmap.get(supplierId)) {
							DynamicObject newSupplierEntry = supplierEntrys.addNew();
							newSupplierEntry.set("supplier", supplier);
						}
					}
				}
			}
		}
		// The modify time is stamped before the single save of the whole decision.
		bidDecision.set("modifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { bidDecision });

	}

	/**
	 * 审核谈判表时将谈判表的（价格）信息写入定标单
	 * 
	 * @param id
	 *            磋商单的Id
	 */
	public void auditPriceToDecision(Long id, String appId) {

		DynamicObject bustalk = null;

		// Same loading rule as the supplier writer: rebm uses rebm_bustalk, and any other app id,
		// null included, uses the service.
		if ("rebm".equals(appId)) {
			bustalk = BusinessDataServiceHelper.loadSingle(id, "rebm_bustalk");
		} else {
			bustalk = bidBustalkService.getBustalkById(id);
		}
		auditPriceToDecisionReally(bustalk, appId);

	}

	/**
	 * 审核谈判表时将谈判表的（价格）信息写入定标单
	 * 
	 * @param bustalk
	 *            磋商单
	 */
	public void auditPriceToDecisionReally(DynamicObject bustalk, String appId) {

		// Holds bustalk supplier rows keyed by section position and supplier key, e.g. "0_1001";
		// only rows that have a supplier, and with online synergy only those that quoted.
		Map<String, DynamicObject> supplierentryMap = new HashMap<>(16);
		// Every bustalk section is stored by position, even one with no supplier rows, so its
		// purchase details can be read later.
		Map<String, DynamicObject> finalDetailMap = new HashMap<>(16);
		DynamicObjectCollection bidsections = bustalk.getDynamicObjectCollection("bidsection");
		boolean openonlinesynergy = bustalk.getBoolean("openonlinesynergy");
		for (int i = 0; i < bidsections.size(); i++) {
			DynamicObject section = bidsections.get(i);
			DynamicObjectCollection supplierentrys = section.getDynamicObjectCollection("supplierentry");
			if (supplierentrys != null && supplierentrys.size() > 0) {
				for (int j = 0; j < supplierentrys.size(); j++) {
					DynamicObject supplierentry = supplierentrys.get(j);
					DynamicObject supplier = supplierentry.getDynamicObject("supplier");

					if (supplier != null) {
						String tempKey = i + "_" + supplier.getPkValue();
						if (openonlinesynergy) {
							boolean isoffer = supplierentry.getBoolean("isoffer");
							if (isoffer) {
								supplierentryMap.put(tempKey, supplierentry);
							}
						} else {
							supplierentryMap.put(tempKey, supplierentry);
						}
					}
				}
			}
			finalDetailMap.put(i + "", section);
		}
		// The decision entity name is built from the app id, e.g. rebm gives rebm_decision; its
		// back and final detail types are used to create new rows.
		MainEntityType decisionType = EntityMetadataCache.getDataEntityType(appId + "_decision");

		EntityType backDetailType = decisionType.getAllEntities().get("supbackdetail");
		EntityType finalDetailType = decisionType.getAllEntities().get("supfinaldetail");

		DynamicObject bidDecision = getDecision(bustalk, appId);

		DynamicObjectCollection dsections = bidDecision.getDynamicObjectCollection("bidsection");
		for (int i = 0; i < dsections.size(); i++) {

			DynamicObject section = dsections.get(i);
			// These fresh collections are used only when the decision section has no final details
			// yet, and then they replace the section's lists wholesale.
			DynamicObjectCollection backDetails = new DynamicObjectCollection(backDetailType, section);
			DynamicObjectCollection finalDetails = new DynamicObjectCollection(finalDetailType, section);

			DynamicObjectCollection dFinalDetails = section.getDynamicObjectCollection("supfinaldetail");

			// Existing final details are merged by key; otherwise the section's detail lists are
			// built from scratch.
			if (null != dFinalDetails && dFinalDetails.size() != 0) {
				// 供应商价格标信息中存在数据则循环
				Map<String, DynamicObject> dFinalDetailMap = new HashMap<>(16);
				for (DynamicObject dFinalDetail : dFinalDetails) {
					String tempKey = getFinalDetailKey(dFinalDetail);
					// The rebm key adds the resource item, so both sides must use the same key
					// variant for a match.
					if (appId.equals("rebm")) {
						tempKey = getFinalDetailKeyREBM(dFinalDetail);
					}
					dFinalDetailMap.put(tempKey, dFinalDetail);
				}
				// 获取磋商单中所有物料信息
				if (null != finalDetailMap.get(i + "")) {
					DynamicObject temfinalMap = finalDetailMap.get(i + "");
					DynamicObjectCollection purAllDetails = temfinalMap.getDynamicObjectCollection("supplierdetail");

					for (DynamicObject purDetail : purAllDetails) {
						DynamicObject pursupplier = purDetail.getDynamicObject("pursupplier");
						// In the merge path only details whose supplier is in supplierentryMap are
						// taken, whether or not online synergy is on.
						if (pursupplier != null && supplierentryMap.get(i + "_" + pursupplier.getPkValue()) != null) {
							String tempKey = getPurDetailKey(purDetail);
							if (appId.equals("rebm")) {
								tempKey = getPurDetailKeyREBM(purDetail);
							}

							// A new key appends both a back detail with zeroed prices and a final
							// detail carrying the quoted prices.
							if (null == dFinalDetailMap.get(tempKey)) {
								// 不存在则新加
								// 新增供应商信息
								DynamicObject newBackDetail = newBackDetail(backDetailType, purDetail);

								// 新增价格标信息
								DynamicObject purDecisionFinalDetail = newFinalDetail(finalDetailType, purDetail,
										appId);

								// 赋值
								section.getDynamicObjectCollection("supbackdetail").add(newBackDetail);
								section.getDynamicObjectCollection("supfinaldetail").add(purDecisionFinalDetail);
							} else {

								// Finds the existing final detail with the same key and overwrites
								// only its price and tax fields, leaving the key fields unchanged;
								// break stops after the first match.
								for (DynamicObject dFinalDetail : dFinalDetails) {

									// 存在见计算好的信息进行覆盖
									String tempKey1 = getFinalDetailKey(dFinalDetail);
									if (appId.equals("rebm")) {
										tempKey1 = getFinalDetailKeyREBM(dFinalDetail);
									}

									if (tempKey1.equals(tempKey)) {
										dFinalDetail = setFinalDetail(dFinalDetail, purDetail, true, appId);
										break;
									}

								}
							}
						}
					}
				}
			} else {
				if (null != finalDetailMap.get(i + "")) {
					DynamicObject temfinalMap = finalDetailMap.get(i + "");
					DynamicObjectCollection purAllDetails = temfinalMap.getDynamicObjectCollection("supplierdetail");

					for (DynamicObject purDetail : purAllDetails) {
						DynamicObject pursupplier = purDetail.getDynamicObject("pursupplier");
						// Without online synergy every purchase detail is taken, including ones
						// with no supplier; with it, only details of suppliers that quoted.
						if (openonlinesynergy && (pursupplier == null
								|| supplierentryMap.get(i + "_" + pursupplier.getPkValue()) == null)) {
							continue;
						}
						// 新增供应商信息
						DynamicObject newBackDetail = newBackDetail(backDetailType, purDetail);

						// 新增价格标信息
						DynamicObject purDecisionFinalDetail = newFinalDetail(finalDetailType, purDetail, appId);
						backDetails.add(newBackDetail);
						finalDetails.add(purDecisionFinalDetail);
					}
					// Replacing the collections discards any back details already in the section.
					section.set("supbackdetail", backDetails);
					section.set("supfinaldetail", finalDetails);
				}

			}
			// 带出报价并给附件赋值
			DynamicObjectCollection supplierentrys = section.getDynamicObjectCollection("supplierentry");
			// Copies each matched supplier's final quote and files onto the decision supplier row;
			// rows with no match keep their values, and each decision row must have a supplier.
			for (int j = 0; j < supplierentrys.size(); j++) {
				DynamicObject supplierentry = supplierentrys.get(j);
				DynamicObject supplier = supplierentrys.get(j).getDynamicObject("supplier");
				String tempKey = i + "_" + supplier.getPkValue();
				if (null != supplierentryMap.get(tempKey)) {
					// 如果有个供应商信息则直接替换
					DynamicObject temMap = supplierentryMap.get(tempKey);
					supplierentry.set("finalprice", temMap.get("new_price"));
					supplierentry.set("finalexceptvat", temMap.get("bus_exceptvat"));
					supplierentry.set("finalvat", temMap.get("pricevat"));
					supplierentry.set("finaltaxrate", temMap.get("taxrate"));
					supplierentry.set("finalrate", temMap.get("newrate"));
					// 获取定标单原有的商务标文件
					DynamicObject fileObject = bidBustalkSupplierFileService.getAttachmentFileObject(supplierentry.getPkValue());
					Long fileId=null;
					if (null != fileObject) {
						fileId = (Long) fileObject.getPkValue();
					}

					// Technical files are replaced only when the bustalk row has some; an empty
					// source leaves the decision's technical files as they were.
					if (!temMap.getDynamicObjectCollection("technology_new").isEmpty()) {
						
						DynamicObjectCollection techfile_new = supplierentry.getDynamicObjectCollection("techfile_new");
						// Existing rows are kept but emptied by clearing their file reference,
						// then one row is appended for each non-null source file.
						techfile_new.forEach(attachment -> attachment.set("fbasedataid", null));
						
						DynamicObjectCollection technology_new = (DynamicObjectCollection)temMap.get("technology_new");
						technology_new.forEach(attachment -> {
							if (null != attachment.get("fbasedataid")) {
								techfile_new.addNew().set("fbasedataid", attachment.get("fbasedataid"));
							}
						} );
					}
					
					// Commercial files are always reset and refilled, so an empty source leaves no
					// file references.
					DynamicObjectCollection commfile_new = supplierentry.getDynamicObjectCollection("commfile_new");
					commfile_new.forEach(attachment -> attachment.set("fbasedataid", null));
					
					DynamicObjectCollection business_new = (DynamicObjectCollection)temMap.get("business_new");
					business_new.forEach(attachment -> {
						if (null != attachment.get("fbasedataid")) {
							commfile_new.addNew().set("fbasedataid", attachment.get("fbasedataid"));
						}
					} );
					
				}
			}
		}
		// One save writes every section of the decision.
		SaveServiceHelper.save(new DynamicObject[] { bidDecision });
	}

	/**
	 * 反审核时删除定标单并按上一步骤重新生成，再将其他谈判轮次的供应商及价格信息写回定标单
	 * 
	 * @param model
	 * @param view
	 * @param appId
	 */
	public void unauditPriceToDecision(IDataModel model, IFormView view, String appId) {
		// Works from both the bill form and the list, through getBustalk.
		DynamicObject bustalk = getBustalk(model, view);
		DynamicObject bidProject = bustalk.getDynamicObject("bidproject");
		int judgeNum = bustalk.getInt("judge_num");
		Long bidProjectId = bidProject.getLong("id");

		DynamicObject bidDecision = getDecision(bustalk, appId);
		MainEntityType type = EntityMetadataCache.getDataEntityType("bid_decision");
		// Deletes the decision found by getDecision before a new one is created, so getDecision in
		// the replay below finds the rebuilt bill.
		BusinessDataServiceHelper.delete(type, new Object[] { bidDecision.getPkValue() });

		// Rebuilds the decision from the step before bustalk, so it holds no bustalk round until
		// the replay writes them back.
		bidDecisionService.createByLastStep(bidProject, BidStepEnum.BidBustalk);
		// 更新质疑函的定标单信息。
		questionClarifyService.clarifyWriteBackBidDesicion(appId, bidProject);

		// Round number 0 skips the replay; otherwise every bustalk of the project with a different
		// round number is written back, with no check on its status.
		if (judgeNum != 0) {
			// Ascending order matters: later rounds run last, so their prices overwrite earlier
			// ones in the merge path.
			DynamicObjectCollection list = bidBustalkService.findBustalkByBidprojectId(bidProjectId, "judge_num asc");
			for (DynamicObject l : list) {
				DynamicObject temp = null;
				if ("rebm".equals(appId)) {
					temp = BusinessDataServiceHelper.loadSingle(l.getLong("id"), "rebm_bustalk");
				} else {
					temp = bidBustalkService.getBustalkById(l.getLong("id"));
				}

				int tempNum = temp.getInt("judge_num");
				// Skips the bill being unaudited, matched by round number rather than by id.
				if (tempNum != judgeNum) {
					auditSupplierToDecisionReally(temp, appId);
					auditPriceToDecisionReally(temp, appId);
				}
			}
		}

	}

	/**
	 * 设置谈判单审核日期、人，保存已跟新数据
	 * 
	 * @param id
	 * @param auditor
	 * @param auditDate
	 */
	public void setBustalkAuditor(long id, String auditor, Date auditDate) {
		// Reloads the stored bill, so only these two fields change on top of what is already
		// saved.
		DynamicObject bustalk = bidBustalkService.getBustalkById(id);
		bustalk.set("auditdate", auditDate);
		bustalk.set("auditor", auditor);
		SaveServiceHelper.save(new DynamicObject[] { bustalk });
	}

	/**
	 * 获取谈判单所属项目下未作废的定标单
	 * 
	 * @param bustalk
	 * @param appId
	 */
	public DynamicObject getDecision(DynamicObject bustalk, String appId) {
		// 获取定标单
		DynamicObject bidProject = bustalk.getDynamicObject("bidproject");
		// Always queries the bid_decision entity for the id, even for rebm, then loads the full
		// object by that id.
		Long bidProjectId = bidProject.getLong("id");
		QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);
		// Void decisions are excluded; queryOne takes one match, so the project is expected to
		// have a single non-void decision.
		QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
		
		DynamicObject bidDecisionObject = QueryServiceHelper.queryOne("bid_decision", "id",
				new QFilter[] { qFilter, statusFilter });
		DynamicObject bidDecision = null;
		if (appId != null && appId.equals("rebm")) {
			// A match is required here, because the query row is read directly.
			bidDecision = BusinessDataServiceHelper.loadSingle(bidDecisionObject.getLong("id"), "rebm_decision");
		} else {
			bidDecision = bidDecisionService.getBidDecisionById(bidDecisionObject.getLong("id"));
		}
		return bidDecision;
	}

	public DynamicObject getBustalk(IDataModel model, IFormView view) {
		DynamicObject bustalk = model.getDataEntity(true);
		// On the list page the model entity prints as bos_list[], so the bill is taken from the
		// list control instead.
		if (null == bustalk || "bos_list[]".equals(bustalk.toString())) {
			BillList list = (BillList) view.getControl("billlistap");
			ListSelectedRowCollection rows = list.getSelectedRows();
			// Uses the first selected row only; at least one row must be selected.
			Long id = (Long) rows.get(0).getPrimaryKeyValue();
			bustalk = bidBustalkService.getBustalkById(id);
		}
		return bustalk;
	}

	/**
	 * 新增供应商信息
	 * 
	 */
	public DynamicObject newBackDetail(EntityType backDetailType, DynamicObject purDetail) {
		// Builds a back detail row from a purchase detail's identity fields, with every price, tax
		// and rate set to 0.
		DynamicObject newBackDetail = new DynamicObject(backDetailType);
		newBackDetail.set("seq", newBackDetail.get("seq"));
		newBackDetail.set("pursupplier", purDetail.get("pursupplier"));
		newBackDetail.set("purentrycontent", purDetail.get("purentrycontent"));
		newBackDetail.set("purentryproject", purDetail.get("purentryproject"));
		newBackDetail.set("materialid", purDetail.get("materialid"));
		newBackDetail.set("materialdes", purDetail.get("materialdes"));
		newBackDetail.set("qty", purDetail.get("qty"));
		newBackDetail.set("inclutaxprice", 0);
		newBackDetail.set("inclutaxamount", 0);
		newBackDetail.set("taxrate", 0);
		newBackDetail.set("taxamount", 0);
		newBackDetail.set("excepttaxamount", 0);
		newBackDetail.set("costrate", 0);
		return newBackDetail;
	}

	/**
	 * 新增价格标信息
	 * 
	 */
	public DynamicObject newFinalDetail(EntityType finalDetailType, DynamicObject purDetail, String appId) {
		// Mirrors the purchase detail into l-prefixed fields; the tax rate comes from staxrate and
		// bd_taxrate, as setFinalDetail does when fromBustalk is true.
		DynamicObject purDecisionFinalDetail = new DynamicObject(finalDetailType);

		purDecisionFinalDetail.set("seq", purDecisionFinalDetail.get("seq"));
		purDecisionFinalDetail.set("lpursupplier", purDetail.get("pursupplier"));
		purDecisionFinalDetail.set("lpurentrycontent", purDetail.get("purentrycontent"));
		purDecisionFinalDetail.set("lpurentryproject", purDetail.get("purentryproject"));
		purDecisionFinalDetail.set("lmaterialid", purDetail.get("materialid"));
		purDecisionFinalDetail.set("lmaterialdes", purDetail.get("materialdes"));
		purDecisionFinalDetail.set("lqty", purDetail.get("qty"));
		purDecisionFinalDetail.set("linclutaxprice", purDetail.get("inclutaxprice"));
		purDecisionFinalDetail.set("linclutaxamount", purDetail.get("inclutaxamount"));

		purDecisionFinalDetail.set("ltaxrate", purDetail.get("staxrate"));
		purDecisionFinalDetail.set("lbd_taxrate", purDetail.get("bd_taxrate"));
		purDecisionFinalDetail.set("ltaxamount", purDetail.get("taxamount"));
		purDecisionFinalDetail.set("lexcepttaxamount", purDetail.get("excepttaxamount"));
		purDecisionFinalDetail.set("lcostrate", purDetail.get("costrate"));
		return purDecisionFinalDetail;
	}

	/**
	 * 设置价格标信息
	 * 
	 */
	public DynamicObject setFinalDetail(DynamicObject dDetail, DynamicObject purDetail, boolean fromBustalk,
			String appId) {

		// Only prices, taxes and rate change, so the detail's key from getFinalDetailKey stays the
		// same.
		dDetail.set("linclutaxprice", purDetail.get("inclutaxprice"));
		dDetail.set("linclutaxamount", purDetail.get("inclutaxamount"));

		// 来源谈判时取staxrate和bd_taxrate，其他来源取taxrate
		if (fromBustalk) {
			dDetail.set("ltaxrate", purDetail.get("staxrate"));
			dDetail.set("lbd_taxrate", purDetail.get("bd_taxrate"));
		} else {
			// In this path lbd_taxrate keeps its previous value.
			dDetail.set("ltaxrate", purDetail.get("taxrate"));
		}
		dDetail.set("ltaxamount", purDetail.get("taxamount"));
		dDetail.set("lexcepttaxamount", purDetail.get("excepttaxamount"));
		dDetail.set("lcostrate", purDetail.get("costrate"));
		return dDetail;
	}

	/**
	 * 获取定标物料信息唯一值
	 * 
	 * @param dFinalDetail 物料明细
	 */
	public String getFinalDetailKey(DynamicObject dFinalDetail) {

		// The supplier must be set, since its primary key starts the key.
		DynamicObject dSupplier = dFinalDetail.getDynamicObject("lpursupplier");
		String ppurentrycontent = dFinalDetail.getString("lpurentrycontent") == null ? ""
				: dFinalDetail.getString("lpurentrycontent");
		String ppurentryprojectid = dFinalDetail.getDynamicObject("lpurentryproject") == null ? ""
				: dFinalDetail.getDynamicObject("lpurentryproject").getString("id");
		String pmaterialid = dFinalDetail.getDynamicObject("lmaterialid") == null ? ""
				: dFinalDetail.getDynamicObject("lmaterialid").getString("id");
		String pmaterialdes = dFinalDetail.getString("lmaterialdes") == null ? ""
				: dFinalDetail.getString("lmaterialdes");

		// Example: supplier 1001, content X, project 2002, no material and description D give
		// 1001_X_2002__D; this must match getPurDetailKey field for field so merged rows line up.
		String tempKey = dSupplier.getPkValue().toString() + "_" + ppurentrycontent + "_" + ppurentryprojectid + "_"
				+ pmaterialid + "_" + pmaterialdes;
		return tempKey;
	}

	/**
	 * 获取定标物料信息唯一值，REBM版本（含资源项）
	 * 
	 * @param dFinalDetail 物料明细
	 */
	public String getFinalDetailKeyREBM(DynamicObject dFinalDetail) {
		DynamicObject dSupplier = dFinalDetail.getDynamicObject("lpursupplier");
		String ppurentrycontent = dFinalDetail.getString("lpurentrycontent") == null ? ""
				: dFinalDetail.getString("lpurentrycontent");
		String ppurentryprojectid = dFinalDetail.getDynamicObject("lpurentryproject") == null ? ""
				: dFinalDetail.getDynamicObject("lpurentryproject").getString("id");
		String pmaterialid = dFinalDetail.getDynamicObject("lmaterialid") == null ? ""
				: dFinalDetail.getDynamicObject("lmaterialid").getString("id");
		String lresourceitemid = dFinalDetail.getDynamicObject("lresourceitem") == null ? ""
				: dFinalDetail.getDynamicObject("lresourceitem").getString("id");
		String pmaterialdes = dFinalDetail.getString("lmaterialdes") == null ? ""
				: dFinalDetail.getString("lmaterialdes");

		// Same as getFinalDetailKey with the resource item id inserted before the description,
		// e.g. 1001_X_2002_3003_4004_D.
		String tempKey = dSupplier.getPkValue().toString() + "_" + ppurentrycontent + "_" + ppurentryprojectid + "_"
				+ pmaterialid + "_" + lresourceitemid + "_" + pmaterialdes;
		return tempKey;
	}

	/**
	 * 获取pur物料信息唯一值
	 * 
	 * @param purDetail 物料明细
	 */
	public String getPurDetailKey(DynamicObject purDetail) {
		DynamicObject supplier = purDetail.getDynamicObject("pursupplier");
		String ppurentrycontent = purDetail.getString("purentrycontent") == null ? ""
				: purDetail.getString("purentrycontent");
		String ppurentryprojectid = purDetail.getDynamicObject("purentryproject") == null ? ""
				: purDetail.getDynamicObject("purentryproject").getString("id");
		String pmaterialid = purDetail.getDynamicObject("materialid") == null ? ""
				: purDetail.getDynamicObject("materialid").getString("id");
		String pmaterialdes = purDetail.getString("materialdes") == null ? "" : purDetail.getString("materialdes");
		// Built in the same field order as getFinalDetailKey, so a purchase detail and its
		// decision final detail give equal keys.
		String tempKey = supplier.getPkValue().toString() + "_" + ppurentrycontent + "_" + ppurentryprojectid + "_"
				+ pmaterialid + "_" + pmaterialdes;
		return tempKey;
	}

	/**
	 * 获取pur物料信息唯一值，REBM版本（含资源项）
	 * 
	 * @param purDetail 物料明细
	 */
	public String getPurDetailKeyREBM(DynamicObject purDetail) {
		DynamicObject supplier = purDetail.getDynamicObject("pursupplier");
		String ppurentrycontent = purDetail.getString("purentrycontent") == null ? ""
				: purDetail.getString("purentrycontent");
		String ppurentryprojectid = purDetail.getDynamicObject("purentryproject") == null ? ""
				: purDetail.getDynamicObject("purentryproject").getString("id");
		String pmaterialid = purDetail.getDynamicObject("materialid") == null ? ""
				: purDetail.getDynamicObject("materialid").getString("id");
		String resourceitemid = purDetail.getDynamicObject("resourceitem") == null ? ""
				: purDetail.getDynamicObject("resourceitem").getString("id");
		String pmaterialdes = purDetail.getString("materialdes") == null ? "" : purDetail.getString("materialdes");
		// Matches getFinalDetailKeyREBM, resource item included.
		String tempKey = supplier.getPkValue().toString() + "_" + ppurentrycontent + "_" + ppurentryprojectid + "_"
				+ pmaterialid + "_" + resourceitemid + "_" + pmaterialdes;
		return tempKey;
	}

	/**
	 * 按上一步骤重新生成定标单，并将已审核谈判单的供应商及价格信息写回定标单
	 * 
	 * @param bidProject 项目单
	 * @param appId
	 */
	public void deleteDecision(DynamicObject bidProject, String appId) {

		Long bidProjectId = bidProject.getLong("id");
		// Rebuilds with a null step, whereas the unaudit path passes the bustalk step.
		bidDecisionService.createByLastStep(bidProject, null);
		// 更新质疑函的定标单信息。
		questionClarifyService.clarifyWriteBackBidDesicion(appId, bidProject);
		DynamicObjectCollection list = bidBustalkService.findBustalkByBidprojectId(bidProjectId, "judge_num asc");
		for (DynamicObject l : list) {
			// Bustalks whose is_again_ten is 1 are skipped.
			if (!"1".equals(l.getString("is_again_ten"))) {

				DynamicObject temp = null;
				if (appId != null && appId.equals("rebm")) {
					temp = BusinessDataServiceHelper.loadSingle(l.getLong("id"), "rebm_bustalk");
				} else {
					temp = bidBustalkService.getBustalkById(l.getLong("id"));
				}
				String billstatus = temp.getString("billstatus");
				// Only audited bustalks are written back, in ascending round order, so the prices
				// of the latest audited round win.
				if (billstatus.equals(BillStatusEnum.AUDITED.getVal())) {
					auditSupplierToDecisionReally(temp, appId);
					auditPriceToDecisionReally(temp, appId);
				}
			}
		}
	}
}
