/*
 * Reads the categories of the bid app's templatetype form and turns each row into a TreeNode of
 * parent id, id and name, ordered by number. A category with parent 0 gets the parent id "0".
 * listNodes uses that value to tell first-level nodes from lower ones. The three public methods
 * differ only in the filters they pass to toNodes.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.ITemplateMangeService;
import kd.scm.bid.business.util.BidUtils;

public class TemplateMangeServiceImpl implements ITemplateMangeService {

    protected static final String TEMPLATETYPE = BidUtils.APP_BID + "_templatetype";
    protected static final String ROOT_PARENT_ID = "0";

    @Override
    public List<TreeNode> getTypeByModelType(String modelType) {
        return toNodes(new QFilter[]{new QFilter("modeltype", "=", modelType)});
    }

    @Override
    public List<TreeNode> listAllNodes() {
        return toNodes(new QFilter[0]);
    }

    @Override
    public List<TreeNode> listNodes(String modelType, int isRoot) {
        List<QFilter> filters = new ArrayList<>();
        // A null or empty model type adds no filter, so every model type is read.
        if (StringUtils.isNotEmpty(modelType)) {
            filters.add(new QFilter("modeltype", "=", modelType));
        }
        List<TreeNode> nodes = new ArrayList<>();
        for (TreeNode node : toNodes(filters.toArray(new QFilter[0]))) {
            boolean root = ROOT_PARENT_ID.equals(node.getParentid());
            // Any isRoot other than 1 selects non-root nodes. isRoot 1 keeps nodes whose parent id
            // is "0", while 0, or for example 2, keeps all the others.
            if ((isRoot == 1) == root) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    protected List<TreeNode> toNodes(QFilter[] filters) {
        // Sorting by number happens in the query, so each list keeps that order after filtering.
        DynamicObjectCollection types = QueryServiceHelper.query(TEMPLATETYPE, "id,name,parent", filters, "number");
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject type : types) {
            long parentId = type.getLong("parent");
            // A parent of 0 is written as ROOT_PARENT_ID, and any other parent as its decimal
            // string, e.g. 15 becomes "15".
            nodes.add(new TreeNode(parentId == 0L ? ROOT_PARENT_ID : String.valueOf(parentId), type.getString("id"),
                    type.getString("name")));
        }
        return nodes;
    }
}
