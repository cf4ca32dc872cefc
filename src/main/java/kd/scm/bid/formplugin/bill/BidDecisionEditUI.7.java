package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.PurchaseModel;

public class BidDecisionEditUI extends BidBillEdit  implements UploadListener, CellClickListener {

    /**
     * 设置签署按钮状态
     */
    public void setSignBtnStatus() {
        this.getView().setVisible(false, "sign");

        DynamicObject decision = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity().getPkValue(),
                FormTypeConstants.getFormConstant("decision", this.getClass()), "id,billstatus");
        String value = decision.getString("billstatus");
        DynamicObject project = (DynamicObject) getModel().getValue("bidproject");
        if (project != null) {
            String purModel = project.getString("purmodel");
            if (PurchaseModel.StrategySourcing.getVal().equals(purModel)
                    && (BillStatusEnum.AUDITED.getVal().equals(value) || BillStatusEnum.PARTSIGNED.getVal().equals(value))) {
                this.getView().setVisible(true, "sign");
            }
        }
        if (BillStatusEnum.PARTSIGNED.getVal().equals(value) || BillStatusEnum.SIGNED.getVal().equals(value)) {
            this.getView().setVisible(false, "bar_audit", "bar_unaudit");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        final Object oldVal = cd.getOldValue();
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }
        final String fieldKey = e.getProperty().getName();
        if (StringUtils.equals("score", fieldKey)) {
            DynamicObject evaluatedecideway = (DynamicObject)this.getModel().getDataEntity(true).getDynamicObject("evaluatedecideway");
            String evaname = evaluatedecideway.getString("name");
            if (evaname.equals(ResManager.loadKDString("合理低价法", "BidDecisionEditUI_38", "scm-bid-formplugin", new Object[0]))) {
				rangeSupplierEntry();
			} else {
				rangeSupplierEntryByScore();
			}
        }
        if (StringUtils.equals("finalvat", fieldKey)) {
            this.sumAmount();
            return;
        }
        // 当是否推荐中标单位发生改变时，需要设置不同每个标段各个中标单位之间推荐标志的互斥问题
        if (StringUtils.equals("isrecommended", fieldKey)) {
            if (newVal != null) {
                recommendedFieldChange((boolean) newVal);
            }
            this.sumAmount();
            final DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
            if (project == null) {
                return;
            }
            final String purTypeId = project.getString("purtype.id");
            DynamicObject purType = BusinessDataServiceHelper.loadSingle(purTypeId,
                    FormTypeConstants.getFormConstant("purtype", this.getClass()),
                    "enablemultiunitwon");
            final Boolean enableMultiUnitWon = purType == null ? false : purType.getBoolean("enablemultiunitwon");
            final String purModel = project.getString("purmodel");
            final boolean isStrategy = PurchaseModel.StrategySourcing.getVal().equals(purModel);
            if (! enableMultiUnitWon && ! isStrategy) {
                final int index = cd.getRowIndex();
                if (index == -1) {
                    return;
                }
                this.setIsRecommendedStatus((boolean) newVal, index);
            }
            return;
        }
        // 当评标决策方式被修改时，需要禁用评审得分
        if (StringUtils.equals("evaluatedecideway", fieldKey)) {
            setScoreByDecideWay();
            // 根据排名的方式重新设置排名
            if (newVal != null) {
                // 合理低价法
                String evaname = (((DynamicObject) newVal).getString("name"));
                if (evaname.equals(ResManager.loadKDString("合理低价法", "BidDecisionEditUI_38", "scm-bid-formplugin", new Object[0]))) {
					rangeSupplierEntry();
				}
                else {
					rangeSupplierEntryByScore();
				}
            }
        }
        if (StringUtils.equals("finalrate", fieldKey)) {
            //如果"评标得分"有值,"排名"字段不自动计算
            if (this.isExistScore()) {
                return;
            }

            rangeSupplierEntryByFinalrate();
        }
        if (StringUtils.equals("finalprice", fieldKey) || StringUtils.equals("finaltaxrate", fieldKey)) {
            final DynamicObject bidDecision = (DynamicObject) getModel().getDataEntity(true);
            final EntryGrid sectionEntryGrid = (EntryGrid) getView().getControl("bidsection");
            final AbstractGrid.GridState sectionEntryState = sectionEntryGrid.getEntryState();
            final int sectionEntryFocusRow = sectionEntryState.getFocusRow();
            final EntryGrid supplierEntryGrid = (EntryGrid) getView().getControl("supplierentry");
            final AbstractGrid.GridState supplierEntryState = supplierEntryGrid.getEntryState();
            final int supplierEntryFocusRow = supplierEntryState.getFocusRow();
            final DynamicObject sectionEntryRow = (DynamicObject) bidDecision.getDynamicObjectCollection("bidsection").get(sectionEntryFocusRow);
            String FocusRowid = null;
            if (supplierEntryFocusRow > -1) {
                DynamicObject supplierEntryRow = (DynamicObject) sectionEntryRow.getDynamicObjectCollection("supplierentry").get(supplierEntryFocusRow);
                DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                FocusRowid = supplier.getString("id");
            }

            if (StringUtils.equals("finalprice", fieldKey)) {
                // 合理低价法
                DynamicObject evaluatedecideway = (DynamicObject)this.getModel().getDataEntity(true).getDynamicObject("evaluatedecideway");
                String evaname = evaluatedecideway.getString("name");
                if (evaname.equals(ResManager.loadKDString("合理低价法", "BidDecisionEditUI_38", "scm-bid-formplugin", new Object[0]))) {
					rangeSupplierEntry();
				}
                else {
					rangeSupplierEntryByScore();
				}
            }

            final DynamicObjectCollection supplierentry = getModel().getEntryEntity("supplierentry");
            int onRow = -1;
            DynamicObject supplierEntryRow2 = null;
            for (DynamicObject dynamicObject : supplierentry) {
                onRow++;
                if (FocusRowid != null && FocusRowid.equals(dynamicObject.getDynamicObject("supplier").getString("id"))) {
                    supplierEntryRow2 = dynamicObject;
                    break;
                }
            }
            if (onRow > -1 && supplierEntryRow2 != null) {
                BigDecimal finalprice = supplierEntryRow2.getBigDecimal("finalprice"); // 评标最终报价
                BigDecimal finaltaxrate = supplierEntryRow2.getBigDecimal("finaltaxrate"); // 评标最终税率

                finaltaxrate = finaltaxrate.divide(new BigDecimal("100"));
                BigDecimal finaltax = BigDecimal.ZERO; //评标增值税
                BigDecimal finalnotTaxTenderPrice = BigDecimal.ZERO; //不含税评标最终价
                if (finaltaxrate.compareTo(BigDecimal.ZERO) > 0 && finalprice.compareTo(BigDecimal.ZERO) > 0) {
                    // 评标增值税额=报价*税率/(1+税率)
                    BigDecimal multiplyNumber = finalprice.multiply(finaltaxrate);
                    BigDecimal addNumbner = finaltaxrate.add(new BigDecimal(1));
                    finaltax = multiplyNumber.divide(addNumbner, 2, 4);
                    // 评标不含税金额=评标价-评标增值税额
                    finalnotTaxTenderPrice = finalprice.subtract(finaltax);
                    getModel().setValue("finalvat", finaltax, onRow);
                    getModel().setValue("finalexceptvat", finalnotTaxTenderPrice, onRow);
                    this.getView().updateView("supplierentry");
                }else if (finalprice.compareTo(BigDecimal.ZERO) == 0) {
                    getModel().setValue("finalvat", BigDecimal.ZERO, onRow);
                    getModel().setValue("finalexceptvat", BigDecimal.ZERO, onRow);
                    this.getView().updateView("supplierentry");
                }else if (finaltaxrate.compareTo(BigDecimal.ZERO) == 0) {
                    supplierEntryRow2.set("finalvat", BigDecimal.ZERO);
                    supplierEntryRow2.set("finalexceptvat", finalprice);
                    this.getView().updateView("supplierentry");
                }
            }
            //重新计算金额合计
            sumAmount();
            return;
        }

		if (StringUtils.equals(fieldKey, "declareamount")) {
			BigDecimal basePrice = BigDecimal.ZERO;
			DynamicObject dataEntity = getView().getModel().getDataEntity(true);
			EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bottomentry");
			entryEntityGrid.getSelectRows();
			DynamicObjectCollection bottomSectionColl = dataEntity.getDynamicObjectCollection("bottomsection");// 标段分录
			for (int i = 0; i < bottomSectionColl.size(); i++) {
				DynamicObject bidBottomSection = bottomSectionColl.get(i);
				DynamicObjectCollection openBottomEntryColl = bidBottomSection
						.getDynamicObjectCollection("bottomentry");// 开标底价结果分录
				for (int j = 0; j < openBottomEntryColl.size(); j++) {
					DynamicObject openBottomEntry = openBottomEntryColl.get(j);
					openBottomEntry.set("finalauditamount", openBottomEntry.getBigDecimal("declareamount"));
					basePrice=basePrice.add(openBottomEntry.getBigDecimal("declareamount"));
				}
			}
			dataEntity.set("baseprice",basePrice);
			getView().updateView("baseprice");
			getView().updateView("bottomentry");
		}


    }

	//是否推荐中标单位-更改事件触发
    @SuppressWarnings("deprecation")
	protected void recommendedFieldChange(boolean newVal) {
    	EntryGrid supplierentryGrid = (EntryGrid)this.getView().getControl("supplierentry");
    	int focusRow = supplierentryGrid.getEntryState().getFocusRow();
		if (focusRow<0) {
			return;
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		EntryGrid bidsectionEntry = (EntryGrid) this.getView().getControl("bidsection");
		int sectionfocusRow = bidsectionEntry.getEntryState().getFocusRow();
		if (sectionfocusRow<0) {
			sectionfocusRow = 0;
		}
		DynamicObject bidsection = dataEntity.getDynamicObjectCollection("bidsection").get(sectionfocusRow);
		DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");
		DynamicObject entry = supplierentry.get(focusRow);
		long supplier = (long)entry.getDynamicObject("supplier").getPkValue();
		DynamicObjectCollection supfinaldetail = bidsection.getDynamicObjectCollection("supfinaldetail");
		supfinaldetail.forEach(supEntry->{
			DynamicObject lpursupplier = supEntry.getDynamicObject("lpursupplier");
			if (lpursupplier==null) {
				return;
			}
			if(supplier == (long)lpursupplier.getPkValue()) {
				supEntry.set("recommendedflag", newVal);
			}
		});
		this.getView().updateView("supfinaldetail");
	}

	private void sumAmount() {
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal amtExceptVat = BigDecimal.ZERO; //不含税金额合计
        DynamicObjectCollection bidSection = this.getModel().getEntryEntity("bidsection");
        for (int i = 0; i < bidSection.size(); i++) {
            DynamicObjectCollection supplierEntry = bidSection.get(i).getDynamicObjectCollection("supplierentry");
            if (supplierEntry != null && supplierEntry.size() > 0) {
                for (int j = 0; j < supplierEntry.size(); j++) {
                    if (supplierEntry.get(j).getBoolean("isrecommended")) { // 显示推荐中标供应商的评标投标总价和不含税总价之和
                        BigDecimal fp = supplierEntry.get(j).getBigDecimal("finalprice");
                        if (fp != null) {
                            amt = amt.add(fp);
                        }
                        BigDecimal fev = supplierEntry.get(j).getBigDecimal("finalexceptvat");
                        if (fev != null) {
                            amtExceptVat = amtExceptVat.add(fev);
                        }
                    }
                }
            }
        }
        this.getModel().setValue("amount", amt);
        this.getModel().setValue("exctaxamount",amtExceptVat);
    }

    private void setIsRecommendedStatus(boolean newVal, int index) {
        if (newVal) {
            int size = this.getModel().getEntryEntity("supplierentry").size();
            for (int i = 0; i < size; i++) {
                if (i != index) {
                    this.getModel().setValue("isrecommended", Boolean.FALSE, i);
                }
            }
            this.getView().updateView("supplierentry");
            if (this.needFlagNewSupplier()) {
                this.updateBackCroundColour();
            }
        }
    }

    /**
     * 合理低价法依据报价升序排列，数值一样时，按供应商id升序排列。
     *
     */
    @SuppressWarnings("deprecation")
	public void rangeSupplierEntry() {
        final DynamicObjectCollection ses = this.getModel().getEntryEntity("supplierentry");
//        排序（评标最终报价(含增值税)升序）
        List<DynamicObject> scoreList = ses.stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(final DynamicObject o1, final DynamicObject o2) {
                BigDecimal aver3 = o1.getBigDecimal("finalprice");//报价升序
                BigDecimal aver4 = o2.getBigDecimal("finalprice");
                if(aver3.compareTo(aver4)==0) {
                    DynamicObject supplier1 = (DynamicObject) o1.get("supplier");
                    DynamicObject supplier2 = (DynamicObject) o2.get("supplier");
                    String id1 = supplier1.getString("id");
                    String id2 = supplier2.getString("id");
                    return id1.compareTo(id2)>0?1:-1;
                }else {
                    return aver3.compareTo(aver4)>0?1:-1;
                }
            }
        });
        Map<String, Integer> sortMap =new HashMap<>(16);
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject se = scoreList.get(i);
        	StringBuilder builder = new StringBuilder();
        	DynamicObject supplier1 = (DynamicObject) se.get("supplier");
            String id1 = supplier1.getString("id");
//        	添加报价结果
            builder.append(se.getString("finalprice")).append(id1);
        	//如果集合里没有，则添加
        	if(!sortMap.containsKey(builder.toString())) {
        		sortMap.put(builder.toString(), i+1);
        	}
		}
        for (int i = 0; i < ses.size(); i++) {
        	DynamicObject entry = this.getModel().getEntryRowEntity("supplierentry", i);
        	DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
        	String key=entry.getString("finalprice") + id1;
        	Integer temp = sortMap.get(key);
        	if(temp!=null) {
        		this.getModel().setValue("range", temp, i);
        	}
		}
//        根据排名重新组装数据
        scoreList = this.getModel().getEntryEntity("supplierentry").stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(final DynamicObject o1, final DynamicObject o2) {
                int aver1 = o1.getInt("range");//排名顺序
                int aver2 = o2.getInt("range");
                return (aver1-aver2)>0?1:-1;
            }
        });
        ses.clear();
        for (int i = 0; i < scoreList.size(); i++) {
        	   DynamicObject entry = ses.addNew();
            copy(scoreList.get(i), entry,i);
        }
//        设置排名等于0
        for (int i = 0; i < ses.size(); i++) {
        	this.getModel().setValue("range", 0,i);
        	DynamicObject entry = this.getModel().getEntryRowEntity("supplierentry", i);
        	DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
        	String key=entry.getString("finalprice") + id1;
        	Integer integer = sortMap.get(key);
        	if(integer!=null) {
        		this.getModel().setValue("range", integer, i);
        	}
        }
        this.getView().updateView("supplierentry");
    }

    public boolean isExistScore() {
        DynamicObject decide =(DynamicObject) this.getModel().getValue("evaluatedecideway");
        if(decide != null ){
            Long decideId = decide.getLong("id");
            if(decideId.longValue() != this.getDecideWayToWhetherHideScore().longValue()){
                // 非指定的决策方式，不判断得分
                return false;
            }
        }
        final DynamicObjectCollection ses = this.getModel().getEntryEntity("supplierentry");
        for (final DynamicObject se : ses) {
            final BigDecimal score = se.getBigDecimal("score");
            if (score != null && score.compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按总分降序排列，总分一样时按报价升序，报价也一样时按供应商id升序。
     *
     */
    @SuppressWarnings("deprecation")
	public void rangeSupplierEntryByScore() {
        final DynamicObjectCollection ses = this.getModel().getEntryEntity("supplierentry");
        List<DynamicObject> scoreList = ses.stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(final DynamicObject o1, final DynamicObject o2) {
                BigDecimal aver1 = o1.getBigDecimal("score");
                BigDecimal aver2 = o2.getBigDecimal("score");
                return aver1.compareTo(aver2)<0 ? 1 : -1;
            }
        });
        scoreList.sort(new Comparator<DynamicObject>() {
        	@Override
        	public int compare(final DynamicObject o1, final DynamicObject o2) {
        		BigDecimal aver1 = o1.getBigDecimal("score");
        		BigDecimal aver2 = o2.getBigDecimal("score");
        		if(aver1.compareTo(aver2)==0) {
        			BigDecimal aver3 = o1.getBigDecimal("finalprice");
        			BigDecimal aver4 = o2.getBigDecimal("finalprice");
        			if(aver3.compareTo(aver4)==0) {
        				DynamicObject supplier1 = (DynamicObject) o1.get("supplier");
        				DynamicObject supplier2 = (DynamicObject) o2.get("supplier");
        				String id1 = supplier1.getString("id");
        				String id2 = supplier2.getString("id");
        				return id1.compareTo(id2)>0?1:-1;
        			}else {
        				return aver3.compareTo(aver4)>0?1:-1;
        			}
        		}else {
        			return 0;
        		}
        	}
        });
        Map<String, Integer> sortMap =new HashMap<>(16);
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject se = scoreList.get(i);
        	StringBuilder builder = new StringBuilder();
        	DynamicObject supplier1 = (DynamicObject) se.get("supplier");
            String id1 = supplier1.getString("id");
        	builder.append(se.getString("score")).append(se.getString("finalprice")).append(id1);
        	//如果集合里没有，则添加
        	if(!sortMap.containsKey(builder.toString())) {
        		sortMap.put(builder.toString(), i+1);
        	}
		}

        for (int i = 0; i < ses.size(); i++) {
        	DynamicObject entry = this.getModel().getEntryRowEntity("supplierentry", i);
        	DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
        	String key=entry.getString("score") + entry.getString("finalprice") + id1;
        	Integer temp = sortMap.get(key);
        	if(temp!=null) {
        		this.getModel().setValue("range", temp, i);
        	}
		}
        //        根据排名重新组装数据
        scoreList = this.getModel().getEntryEntity("supplierentry").stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(final DynamicObject o1, final DynamicObject o2) {
                int aver1 = o1.getInt("range");//排名顺序
                int aver2 = o2.getInt("range");
                return (aver1-aver2)>0?1:-1;
            }
        });
        ses.clear();
        for (int i = 0; i < scoreList.size(); i++) {
        	   DynamicObject entry=ses.addNew();
        	   copy(scoreList.get(i),entry ,i);
        }
		for (int i = 0; i < ses.size(); i++) {
			this.getModel().setValue("range", 0, i);
			DynamicObject entry = this.getModel().getEntryRowEntity("supplierentry", i);
			DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
			String id1 = supplier1.getString("id");
			String key = entry.getString("score") + entry.getString("finalprice") + id1;
			Integer integer = sortMap.get(key);
			if (integer != null) {
				this.getModel().setValue("range", integer, i);
			}
		}
        this.getView().updateView("supplierentry");
    }

    protected void copy(final DynamicObject item, final DynamicObject entry, int i){
    	entry.set("seq", i+1);
        entry.set("id", item.get("id"));
        entry.set("supplier", item.get("supplier"));
        entry.set("score", item.get("score"));
        entry.set("range", item.get("range"));
        entry.set("winorder", item.get("winorder"));
        entry.set("isrecommended", item.get("isrecommended"));
        entry.set("finalprice", item.get("finalprice"));
        entry.set("finaltaxrate", item.get("finaltaxrate"));
        entry.set("finalvat", item.get("finalvat"));
        entry.set("finalexceptvat", item.get("finalexceptvat"));
        entry.set("tenderprice", item.get("tenderprice"));
        entry.set("tendertaxrate", item.get("tendertaxrate"));
        entry.set("tendervat", item.get("tendervat"));
        entry.set("tenderexceptvat", item.get("tenderexceptvat"));
        entry.set("finalrate", item.get("finalrate"));
        entry.set("rate", item.get("rate"));
//        将item的值取出来赋值给entry
        final DynamicObjectCollection techfile_new = item.getDynamicObjectCollection("techfile_new");
        final DynamicObjectCollection commfile_new = item.getDynamicObjectCollection("commfile_new");
        final DynamicObjectCollection techfile_new_entry = entry.getDynamicObjectCollection("techfile_new");
        final DynamicObjectCollection commfile_new_entry = entry.getDynamicObjectCollection("commfile_new");
        techfile_new.forEach(attachment -> {
			DynamicObject addNew = techfile_new_entry.addNew();
			addNew.set("fbasedataid", attachment.get("fbasedataid"));
		});
        commfile_new.forEach(attachment -> {
			DynamicObject addNew = commfile_new_entry.addNew();
			addNew.set("fbasedataid", attachment.get("fbasedataid"));
		});

        entry.set("commentdetail", item.get("commentdetail"));
        entry.set("comment", item.get("comment"));
        entry.set("techrounds", item.get("techrounds"));
        entry.set("bussrounds", item.get("bussrounds"));
    }

}
