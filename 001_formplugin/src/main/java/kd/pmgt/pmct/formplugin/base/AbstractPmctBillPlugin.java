package kd.pmgt.pmct.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 项目合同单据界面插件基类
 */
public abstract class AbstractPmctBillPlugin extends AbstractFormPlugin {
}
