// Stand-in for the platform's open form: it creates the plugins the form metadata registers
// (form/<formId>.json), binds the data, raises the form events, runs the form's operations by their
// kind, and records what the user would see (messages, confirmations, visible and enabled state).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.WebOffice;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Opens a form from its metadata under form/, creates the plugins listed there by reflection,
 * loads the bill by id or makes new data, and raises the registration and bind events to the
 * plugins in that order. Operations, F7 picks, confirmation answers and closes of child forms are
 * driven by calls on this object and raise the matching plugin events. Messages, visibility,
 * enabled state and child forms are only kept in memory for inspection. No page is drawn.
 */
public class FormView implements IFormView {
    private final FormShowParameter showParameter;
    private final JsonNode meta;
    private final String entity;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private FormView parent;
    private String pendingConfirm;
    private Object returnData;
    private boolean closed;

    private FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        String formId = showParameter.getFormId();
        this.meta = EntityMetadataCache.readResource("form/" + formId + ".json");
        if (meta == null) {
            throw new IllegalArgumentException("no form metadata for " + formId);
        }
        this.entity = meta.path("entity").asText(formId);
        this.model = new FormModel(EntityMetadataCache.getDataEntityType(entity), plugins);
        model.setAfterEvent(this::clickFocusedCards);
    }

    /** Opens the form on the stored bill with this id, or on new data when the id is null. */
    public static FormView open(FormShowParameter showParameter, Object pkId) {
        FormView view = new FormView(showParameter);
        for (JsonNode className : view.meta.path("plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className.asText())
                        .getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create form plugin " + className, e);
            }
        }
        EventObject event = new EventObject(view);
        view.plugins.forEach(p -> p.registerListener(event));
        DynamicObject data = pkId == null ? view.model.newData() : DataStore.load(view.entity, pkId);
        if (data == null) {
            throw new IllegalArgumentException("no " + view.entity + " with id " + pkId);
        }
        view.model.setDataEntity(data);
        view.plugins.forEach(p -> p.beforeBindData(event));
        view.model.raise(() -> view.plugins.forEach(p -> p.afterBindData(event)));
        view.model.setDataChanged(false);
        return view;
    }

    /** The client clicks a card selected with focus during the event when the card strip is shown. */
    private void clickFocusedCards() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof CardEntry) {
                int row = ((CardEntry) control).takeFocusedRow();
                if (row >= 0 && isVisible(control.getKey())) {
                    ((CardEntry) control).entryRowClick(row);
                }
            }
        }
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            controls.put(key, createControl(key));
        }
        return (T) controls.get(key);
    }

    /** A declared control by its kind; a field's control by the field's type; null otherwise. */
    private Control createControl(String key) {
        String kind = meta.path("controls").path(key).asText(null);
        DynamicProperty field = findField(key);
        if (kind == null && field != null) {
            kind = field.getKind() == Kind.ENTRY ? "entrygrid" : field.getKind() == Kind.TREEENTRY ? "treeentrygrid"
                    : field.getKind() == Kind.BASEDATA ? "basedataedit" : "field";
        }
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "cardentry": return new CardEntry(key, this);
            case "entrygrid": return new EntryGrid(key, this);
            case "treeentrygrid": return new TreeEntryGrid(key, this);
            case "basedataedit": return new BasedataEdit(key, this);
            case "toolbar": return new Toolbar(key, this);
            case "weboffice": return new WebOffice(key, this);
            default: return new Control(key, this);
        }
    }

    /** The declared field of this form's entity or of one of its entries with this key. */
    public DynamicProperty findField(String key) {
        return fieldIn(model.getType(), key);
    }

    private static DynamicProperty fieldIn(DynamicObjectType t, String key) {
        DynamicProperty p = t.getProperty(key);
        if (p != null) {
            return p;
        }
        for (DynamicProperty e : t.getProperties()) {
            DynamicProperty inner = e.getKind() == Kind.ENTRY || e.getKind() == Kind.TREEENTRY
                    ? fieldIn(e.getItemType(), key) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + message);
        pendingConfirm = listener.getCallBackId();
    }

    @Override
    public void download(String url) {
        messages.add("download: " + url);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        FormView child = open(parameter, null);
        child.parent = this;
        children.add(child);
        messages.add("form opened: " + parameter.getFormId());
    }

    /** Every message, tip, notification and confirmation shown so far, in order. */
    public List<String> getMessages() {
        return messages;
    }

    /** The child form opened last and not closed yet, or null. */
    public FormView getOpenChild() {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).closed) {
                return children.get(i);
            }
        }
        return null;
    }

    /** The form that opened this one, or null. */
    public FormView getParent() {
        return parent;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The user answers the open confirmation. */
    public void answer(MessageBoxResult result) {
        if (pendingConfirm == null) {
            throw new IllegalStateException("no confirmation is open");
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, pendingConfirm, result);
        pendingConfirm = null;
        plugins.forEach(p -> p.confirmCallBack(event));
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /** Closes this form; a child form hands the return data to its parent's close callback. */
    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin())
                    .closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** The user picks records in the F7 list of a basedata field (row -1 for a header field). */
    public void f7Select(String key, int row, Object... ids) {
        BasedataEdit edit = getControl(key);
        DynamicProperty field = findField(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(field.getRefEntity());
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, field, list, row);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            return;
        }
        Set<String> offered = new LinkedHashSet<>();
        DataStore.query(field.getRefEntity(), list.getListFilterParameter().getQFilters().toArray(new QFilter[0]), null)
                .forEach(o -> offered.add(String.valueOf(o.getPkValue())));
        for (Object id : ids) {
            if (!offered.contains(String.valueOf(id))) {
                messages.add("f7: " + id + " is not in the list of " + key + " " + offered);
                return;
            }
        }
        model.setValue(key, ids[0], row);
        ListSelectedRowCollection selected = new ListSelectedRowCollection(
                Arrays.stream(ids).map(id -> (Object) Long.valueOf(id.toString())).toArray());
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit, selected);
        edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(after));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String kind = meta.path("operations").path(operateKey).asText(null);
        if (kind == null) {
            throw new IllegalArgumentException("operation '" + operateKey + "' is not on form " + showParameter.getFormId());
        }
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        String[] kindEntry = kind.split(":");
        switch (kindEntry[0]) {
            case "bill":
                result = billOperation(operateKey);
                break;
            case "newentry":
                newEntryRow(kindEntry[1]);
                break;
            case "inserttree":
                result.setSuccess(insertTreeChild(kindEntry[1]));
                break;
            case "deleteentry":
                deleteSelectedRows(kindEntry[1]);
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private OperationResult billOperation(String operateKey) {
        OperationResult result = OperationRunner.execute(entity, operateKey, new DynamicObject[]{model.getDataEntity()});
        for (ValidationErrorInfo info : result.getAllErrorInfo()) {
            messages.add(operateKey + " " + info.getLevel().name().toLowerCase() + ": " + info.getMessage());
        }
        messages.add(operateKey + (result.isSuccess() ? " succeeded" : " failed"));
        if (result.isSuccess() && !"delete".equals(operateKey)) {
            model.setDataEntity(DataStore.load(entity, model.getDataEntity().getPkValue()));
        }
        return result;
    }

    private void newEntryRow(String entryKey) {
        int row = model.createNewEntryRow(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        ((EntryGrid) getControl(entryKey)).selectRows(row);
    }

    /** A child under the one selected tree row, after that row's last descendant. */
    private boolean insertTreeChild(String entryKey) {
        TreeEntryGrid grid = getControl(entryKey);
        int[] selected = grid.getSelectRows();
        if (selected.length != 1) {
            return false;
        }
        Object parentId = model.getEntryRowEntity(entryKey, selected[0]).getPkValue();
        int row = model.insertEntryRow(entryKey, selected[0] + model.subtreeIds(entryKey, selected[0]).size());
        model.getEntryRowEntity(entryKey, row).set("pid", parentId);
        model.setEntryCurrentRowIndex(entryKey, row);
        grid.selectRows(row);
        return true;
    }

    private void deleteSelectedRows(String entryKey) {
        EntryGrid grid = getControl(entryKey);
        int[] selected = grid.getSelectRows();
        Arrays.sort(selected);
        for (int i = selected.length - 1; i >= 0; i--) {
            model.deleteEntryRow(entryKey, selected[i]);
        }
        grid.selectRows(-1);
    }
}
