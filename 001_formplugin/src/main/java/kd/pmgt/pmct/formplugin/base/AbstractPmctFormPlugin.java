package kd.pmgt.pmct.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 项目合同动态表单插件基类
 */
public abstract class AbstractPmctFormPlugin extends AbstractFormPlugin {
}
