/*
 * Code-rule plugin for query letters that only delegates afterBindData to the base code-rule
 * plugin.
 */
package kd.scm.bid.formplugin.bill.clarify.letter;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractCodeRulePlugin;

/**
 * @Description 质疑函编码规则插件
 */
public class QueryLetterCodeRulePlugin extends AbstractCodeRulePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
