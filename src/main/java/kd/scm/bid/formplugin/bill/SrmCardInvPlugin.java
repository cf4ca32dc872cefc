/*
 * Portal grid card that lists published tender announcements. Each refresh filters the embedded
 * list to announcements whose type is bidproject, with publishstatus "L" and status not "C".
 * Clicking the labelap label opens the full bid_annoinvitation_list in a new window. Clicking a
 * row hyperlink opens that announcement's detail form, built by TemplateManageHelper.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

/*
 * 招标公告新卡片
 */
public class SrmCardInvPlugin extends GridCardPlugin implements HyperLinkClickListener {

    /**
     * Builds the form parameters used to open one announcement's detail from a list row.
     */
    private TemplateManageHelper detailInformationHelper = new TemplateManageHelper();

    @Override
    protected void refreshCard(Map<String, String> allConfigMap) {
        super.refreshCard(allConfigMap);
        BillList billList = this.getControl("billlistap");
        // The filter is set after the base refresh on every call, so the card always shows only
        // this subset and then reloads.
        QFilter qfilter = new QFilter("annotype", "=", "bidproject")
                .and("publishstatus", "=", "L")
                .and(new QFilter("status", "!=", "C"));
        billList.setFilter(qfilter);
        billList.refresh();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BillList billList = this.getView().getControl("billlistap");
        billList.addHyperClickListener(this);
        // The labelap label is routed to click, which opens the full list.
        this.addClickListeners("labelap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only labelap is handled; clicks from any other control are ignored here.
        switch (key) {
            case "labelap":
                openBillListPage("bid_annoinvitation_list");
                break;
            default:
                break;
        }
    }

    public void openBillListPage(String billFormId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(billFormId);
        // The full list opens in a new window rather than inside the card.
        listShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperlinkclickevent) {
        BillList grid = (BillList) hyperlinkclickevent.getSource();
        // Casts the focused row's key to Long, so list rows are expected to have long primary
        // keys.
        Long annoId = (Long) grid.getFocusRowPkId();// 获取当前焦点行标识
        // Opens the detail in app "bid" using the invitation-announcement title from the helper.
        FormShowParameter showParameter = detailInformationHelper.getAnnoShowParameter("bid", detailInformationHelper.getAnnoInvititle(),
                annoId);
        this.getView().showForm(showParameter);
    }
}
