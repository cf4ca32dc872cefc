/*
 * Keeps the enterprise user (projectpartner) chosen for a supplier consistent across the supplier
 * rows of every bid section when multiple sections are enabled. propertyChanged records each
 * choice in the page cache, keyed by the supplier's primary key, as the user's key or "0" when
 * cleared. entryRowClick on the section grid reads those cache entries and applies them through
 * updateRow to every matching supplier row in all sections. A projectpartner change therefore
 * reaches other sections only after a later section row click. The supplier field key is
 * "suppliername" for app "rebm" and "supplier" otherwise.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 企业用户修改插件
 *
 */
public class PartnerUserUpdate extends AbstractBillPlugIn implements AfterF7SelectListener, RowClickEventListener {

    /** 标段 分录 */
    public static final String PAR_BID_SECTION = "bidrollsection";
    /** 供应商信息 */
    public static final String SUPPLIER_ENTRY = "supplierentry";
    /** 标段 分录 名称 */
    public static final String SECTION_ENTRY_ENTITY = "rollsectionname";


    /**
     * Hooks F7 selection on both supplier field keys, since the form can carry either one. Row
     * clicks on the section grid drive the sync in entryRowClick.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        registerF7Listener("suppliername");
        registerF7Listener("supplier");
        EntryGrid fakeSectionGrid = this.getView().getControl(PAR_BID_SECTION);
        fakeSectionGrid.addRowClickListener(this);
    }

    /**
     * 注册F7列表的监听事件
     *
     * @param f7Name
     */
    private void registerF7Listener(String f7Name) {
        Control control = this.getView().getControl(f7Name);
        // Attaches only when the control exists and is a BasedataEdit, so a form that has just one
        // of the two supplier fields still registers cleanly.
        if (control != null && BasedataEdit.class.isInstance(control)) {
            ((BasedataEdit) control).addAfterF7SelectListener(this);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent rowclickevent) {
        EntryGrid entryGrid = (EntryGrid) rowclickevent.getSource();
        String key = entryGrid.getKey(); // 当前表格的标识
        if (!PAR_BID_SECTION.equals(key)) {
            return;
        }
        int rowIndex = rowclickevent.getRow();// 当前选中的是第几行
        // A row index of -1 means no row is selected, so there is nothing to sync.
        if (rowIndex <= -1) {
            return;
        }
        boolean enablemultisection = this.getView().getModel().getDataEntity(true).getBoolean("enablemultisection");// 获取是否启用多标段
        if (!enablemultisection) {//没开启多标段，不用处理
            return;
        }
        // Memo that lasts for one click. It maps a supplier key to the loaded user, or to null
        // when the user was cleared. containsKey tells a stored null apart from a supplier not yet
        // looked up, so each bos_user is loaded at most once per click.
        Map<String, DynamicObject> supplierUser = new HashMap<>();//存放供应商对应的企业用户
        String appId = this.getModel().getDataEntityType().getAppId();
        String supplierFlag = "";
        if (StringUtils.equals("rebm", appId)) {// rebm标识挂网采购
            supplierFlag = "suppliername";
        } else {
            supplierFlag = "supplier";
        }
        DynamicObjectCollection sections = this.getModel().getDataEntity(true).getDynamicObjectCollection(PAR_BID_SECTION);// 标段分录
        Iterator<DynamicObject> sectionIterator = sections.iterator();
        while (sectionIterator.hasNext()) {//遍历所有标段，对标段下的供应商进行填充
            DynamicObject section = sectionIterator.next();
            DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection(SUPPLIER_ENTRY);// 供应商信息分录
            Iterator<DynamicObject> supplierItertor = supplierCollection.iterator();
            while (supplierItertor.hasNext()) {// 遍历当前标段下的所有供应商
                DynamicObject row = supplierItertor.next();// 供应商分录的当前行
                if (row.getDynamicObject(supplierFlag) == null) {
                    continue;
                }
                String supplierPk = row.getDynamicObject(supplierFlag).getPkValue().toString();// 当前供应商的主键
                String cachePk = this.getPageCache().get(supplierPk);
                // With no cache entry, the supplier's user was not changed on this page, and its
                // rows are left as they are.
                if (StringUtils.isBlank(cachePk)) {
                    continue;
                }
                if (!supplierUser.containsKey(supplierPk)) {// 不包含
                    // "0" is the marker that propertyChanged writes when the projectpartner is
                    // cleared.
                    if (cachePk.equals("0")) {
                        supplierUser.put(supplierPk, null);//防止下次进入到括号中重复更新
                    } else {
                        DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(cachePk, "bos_user");// 供应商关联的联系人是bos用户
                        supplierUser.put(supplierPk, bosUser);//存入缓存
                    }
                }
                // Example: the cache maps supplier 1001 to "2002". bos_user 2002 is loaded once,
                // and every row of supplier 1001 in every section is passed to updateRow with that
                // user.
                DynamicObject modify = supplierUser.get(supplierPk);// 本次修改的联系人
                updateRow(row, modify);
            }
        }
        // Refreshes the supplier grid so the rows changed in the data model appear on screen.
        this.getView().updateView(SUPPLIER_ENTRY);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field = e.getProperty().getName();
        // Only a projectpartner change is recorded, and only when the project has multiple
        // sections enabled.
        if (field.equals("projectpartner")) {
            boolean enablemultisection = this.getView().getModel().getDataEntity(true).getBoolean("enablemultisection");// 获取是否启用多标段
            if (!enablemultisection) {
                return;
            }
            String appId = this.getModel().getDataEntityType().getAppId();
            String supplierFlag = "";
            if (StringUtils.equals("rebm", appId)) {// rebm标识挂网采购
                supplierFlag = "suppliername";
            } else {
                supplierFlag = "supplier";
            }
            DynamicObjectCollection supplierEntryColl = this.getModel().getEntryEntity("supplierentry");
            if (supplierEntryColl == null || supplierEntryColl.isEmpty()) {
                return;
            }
            // Takes the row of the first change only, so a batch change on several rows records
            // just one supplier.
            DynamicObject supplierEntry = supplierEntryColl.get(e.getChangeSet()[0].getRowIndex());
            DynamicObject supplier = supplierEntry.getDynamicObject(supplierFlag);
            if (supplier == null) {
                return;
            }
            String supplierId = supplier.getPkValue().toString();
            DynamicObject projectpartner = supplierEntry.getDynamicObject("projectpartner");
            if (projectpartner == null) {
                // Stores "0" rather than removing the key, because entryRowClick skips suppliers
                // with no cache entry and so would never clear their other rows.
                this.getPageCache().put(supplierId, "0");
            } else {
                this.getPageCache().put(supplierId, projectpartner.getPkValue().toString());
            }

        }
    }

    /**
     * 更新分录值
     *
     * @param row
     * @param newUser
     */
    public void updateRow(DynamicObject row, DynamicObject newUser) {
        // There are four cases: both null means nothing to do; a new user fills the contact
        // fields; a cleared user clears only projectpartner; the same key means no change. Any
        // other case replaces the user and overwrites the contact name, phone and email.
        DynamicObject projectpartner = row.getDynamicObject("projectpartner");
        if (projectpartner == null && newUser == null) {// 未修改，不用操作
            return;
        }
        if (projectpartner == null && newUser != null) {//新增
            row.set("projectpartner", newUser);
            // The contact name is wrapped in a LocaleString because suppliercontact is a
            // multi-language field.
            row.set("suppliercontact", new LocaleString(newUser.getString("name")));
            row.set("contactphone", newUser.getString("phone"));
            row.set("email", newUser.getString("email"));
            return;
        }
        if (projectpartner != null && newUser == null) {//原来有，清空
            // The contact name, phone and email keep their previous values when the user is
            // cleared.
            row.set("projectpartner", newUser);
            return;
        }
        if (projectpartner != null && newUser != null && projectpartner.getPkValue().toString().equals(newUser.getPkValue().toString())) {//原来有，修改后用户没变
            return;
        }
        row.set("projectpartner", newUser);
        row.set("suppliercontact", new LocaleString(newUser.getString("name")));
        row.set("contactphone", newUser.getString("phone"));
        row.set("email", newUser.getString("email"));
    }

    /**
     * 获取标识
     */
    public String getAppId() {
        return this.getModel().getDataEntityType().getAppId();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
        String fieldKey = source.getFieldKey();
        if (StringUtils.equals(fieldKey, "projectpartner")) {
        }
    }

}
