// Stand-in for the platform's form data model: the bill or page data of an open form. A field is
// found by its key; an entry field by row (the entry's current row when none is given), a subentry
// field by row under a parent row (the parent entry's current row when none is given). A change
// made outside beginInit/endInit raises beforePropertyChanged and propertyChanged on the plugins;
// when the outermost event ends, the client's part (set by the view) follows.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;

public class FormModel implements IDataModel {
    private final DynamicObjectType type;
    private final List<AbstractFormPlugin> plugins;
    /** Field key to the entries that hold it, outermost first; empty for a header field. */
    private final Map<String, String[]> owners = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initDepth;
    private int eventDepth;
    private Runnable afterEvent = () -> { };

    public FormModel(DynamicObjectType type, List<AbstractFormPlugin> plugins) {
        this.type = type;
        this.plugins = plugins;
        index(type, new String[0]);
    }

    private void index(DynamicObjectType t, String[] chain) {
        for (DynamicProperty p : t.getProperties()) {
            owners.putIfAbsent(p.getName(), chain);
            if (p.getKind() == Kind.ENTRY || p.getKind() == Kind.TREEENTRY) {
                String[] inner = Arrays.copyOf(chain, chain.length + 1);
                inner[chain.length] = p.getName();
                index(p.getItemType(), inner);
            }
        }
    }

    public DynamicObjectType getType() {
        return type;
    }

    public DynamicObject newData() {
        return DataLoader.newRecord(type);
    }

    /** Binds the data, keeping the current rows that still exist. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The stand-in asks nobody about unsaved changes, so the flag is not kept. */
    @Override
    public void setDataChanged(boolean dataChanged) {
    }

    private String[] owner(String key) {
        String[] chain = owners.get(key);
        if (chain == null) {
            throw new IllegalArgumentException("field '" + key + "' is not on " + type.getName());
        }
        return chain;
    }

    /** The rows of an entry; for a subentry, those under the given or the current parent row. */
    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        String[] chain = owner(entryKey);
        if (chain.length == 0) {
            return data.getDynamicObjectCollection(entryKey);
        }
        String parentKey = chain[chain.length - 1];
        DynamicObjectCollection parents = rows(parentKey, -1);
        int p = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parentKey);
        return parents == null || p < 0 || p >= parents.size() ? null
                : parents.get(p).getDynamicObjectCollection(entryKey);
    }

    private DynamicObject target(String key, int row, int parentRow) {
        String[] chain = owner(key);
        if (chain.length == 0) {
            return data;
        }
        String entryKey = chain[chain.length - 1];
        DynamicObjectCollection rows = rows(entryKey, parentRow);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entryKey);
        return rows == null || r < 0 || r >= rows.size() ? null : rows.get(r);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    /** Stand-in: the value of a subentry field in a row under the given parent row. */
    public Object getValue(String key, int row, int parentRow) {
        DynamicObject t = target(key, row, parentRow);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject t = target(key, row, parentRow);
        if (t == null) {
            throw new IndexOutOfBoundsException("no row " + row + " for field '" + key + "'");
        }
        DynamicProperty p = t.getDynamicObjectType().getProperty(key);
        // A cleared field takes the value it reads as (decimal 0, boolean false).
        Object newValue = value == null ? p.defaultValue() : p.convert(value);
        if (p.getKind() == Kind.BASEDATA && newValue != null && !(newValue instanceof DynamicObject)) {
            newValue = DataStore.reference(p.getRefEntity(), newValue);
        }
        Object oldValue = t.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        if (initDepth > 0) {
            t.set(key, newValue);
            return;
        }
        String[] chain = owner(key);
        int rowIndex = chain.length == 0 ? 0 : row >= 0 ? row : getEntryCurrentRowIndex(chain[chain.length - 1]);
        Object eventValue = newValue;
        if (p.getKind() == Kind.MLTEXT && newValue != null) {
            DynamicObjectType localeType = new DynamicObjectType(key + ".locale", "id", null);
            localeType.addProperty(new DynamicProperty(key, Kind.TEXT, null, null));
            LocaleDynamicObjectCollection texts = new LocaleDynamicObjectCollection(localeType, t);
            texts.addNew().set(key, newValue);
            eventValue = texts;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(p,
                new ChangeData[]{new ChangeData(rowIndex, oldValue, eventValue)});
        Object stored = newValue;
        raise(() -> {
            plugins.forEach(plugin -> plugin.beforePropertyChanged(args));
            t.set(key, stored);
            plugins.forEach(plugin -> plugin.propertyChanged(args));
        });
    }

    void setAfterEvent(Runnable afterEvent) {
        this.afterEvent = afterEvent;
    }

    /** Runs a plugin event; when the outermost one has ended, the client's part follows. */
    void raise(Runnable event) {
        eventDepth++;
        try {
            event.run();
        } finally {
            eventDepth--;
        }
        if (eventDepth == 0) {
            afterEvent.run();
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return ((DynamicObject) a).getPkValue() != null
                    && ((DynamicObject) a).getPkValue().equals(((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        if (rows != null) {
            rows.clear();
        }
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    /** The current row: the one last made current, else the first; -1 for an empty entry. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer current = currentRows.get(entryKey);
        int row = current == null ? 0 : current;
        return Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        if (rows == null) {
            throw new IllegalStateException("no current parent row for entry '" + entryKey + "'");
        }
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        newRow.set("id", ORM.create().genLongId(rows.getDynamicObjectType()));
        if (newRow.getDynamicObjectType().getProperty("pid") != null) {
            newRow.set("pid", 0L);
        }
        rows.add(row, newRow);
        return row;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        if (rows != null && row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    /** Stand-in: the ids of a tree row and of every row below it, in entry order. */
    public List<Object> subtreeIds(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        List<Object> ids = new ArrayList<>();
        ids.add(rows.get(row).getPkValue());
        for (int i = row + 1; i < rows.size() && ids.contains(rows.get(i).get("pid")); i++) {
            ids.add(rows.get(i).getPkValue());
        }
        return ids;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }
}
