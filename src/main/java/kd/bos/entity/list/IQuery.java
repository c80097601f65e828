package kd.bos.entity.list;

import java.util.List;
import java.util.Map;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/**
 * A list's queries of its group tree: the nodes to show and the ids under a node.
 */
public interface IQuery {

    List<TreeNode> getGroupNodes(GroupProp groupProp, List<QFilter> filters, String format, Object id, String longNumber,
            Map<String, Object> queryParas);

    List<String> getChildsId(GroupProp groupProp, String longNumber);
}
