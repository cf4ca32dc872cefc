/*
 * Contract for reading template-type categories as tree nodes, filtered by model type, by level,
 * or not at all.
 */
package kd.scm.bid.business.basedata;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 模板分类（templatetype）树
 */
public interface ITemplateMangeService {

    /**
     * 某模板类型的分类节点
     */
    List<TreeNode> getTypeByModelType(String modelType);

    /**
     * Every category node, with no filter.
     */
    List<TreeNode> listAllNodes();

    /**
     * 某模板类型（空为全部）的一级节点（isRoot = 1）或下级节点（isRoot = 0）
     */
    List<TreeNode> listNodes(String modelType, int isRoot);
}
