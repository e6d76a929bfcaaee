// Stand-in for the platform's operation service: runs an operation (save, submit, unsubmit, audit,
// unaudit, delete, or a key of the entity's own such as dounsign) on bills of an entity, raising the
// events of the operation plugins that the entity's metadata registers, then doing the platform's
// own write.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * Runs an operation over the given bills in this order: the entity's operation plugins are created
 * by reflection and prepare their properties, and a bill-status check plus the plugins' validators
 * run. Bills with error-level results are dropped, and the rest go through the plugin transaction
 * events around the stub's own write. All plugins share one OperationResult. Nothing here opens a
 * database transaction, so writes made before a later failure stay stored.
 */
public final class OperationRunner {
    /** The bill status each operation needs: A saved, B submitted, C audited. */
    private static final Map<String, String> NEEDED_STATUS = Map.of("submit", "A", "unsubmit", "B", "audit", "B",
            "unaudit", "C", "delete", "A");

    private OperationRunner() {
    }

    /** Runs the operation on stored bills, loaded by id. */
    public static OperationResult executeOnStored(String entity, String operateKey, Object... ids) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = DataStore.load(entity, id);
            if (bill == null) {
                throw new IllegalArgumentException("no " + entity + " with id " + id);
            }
            bills.add(bill);
        }
        return execute(entity, operateKey, bills.toArray(new DynamicObject[0]));
    }

    public static OperationResult execute(String entity, String operateKey, DynamicObject[] bills) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : type.getOpPlugins()) {
            AbstractOperationServicePlugIn plugin = newInstance(className);
            plugin.setOperationResult(result);
            plugins.add(plugin);
        }
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            for (DynamicObject bill : bills) {
                DataStore.assignIds(bill);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));

        List<AbstractValidator> validators = new ArrayList<>();
        BillStatusValidator statusValidator = new BillStatusValidator();
        statusValidator.setOperateKey(operateKey);
        validators.add(statusValidator);
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(addValidators));

        ExtendedDataEntity[] all = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            all[i] = new ExtendedDataEntity(bills[i], i);
        }
        boolean[] failed = new boolean[bills.length];
        for (AbstractValidator validator : validators) {
            validator.setOperateKey(operateKey);
            validator.setDataEntities(all);
            validator.validate();
            for (ValidationErrorInfo info : validator.getResults()) {
                result.addErrorInfo(info);
                failed[info.getDataEntityIndex()] |= info.getLevel() == ErrorLevel.Error;
            }
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (!failed[i]) {
                valid.add(all[i]);
            }
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operateKey, valid);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.cancel) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] validBills = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, validBills);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        for (DynamicObject bill : validBills) {
            write(type, operateKey, bill);
        }
        AfterOperationArgs after = new AfterOperationArgs(operateKey, validBills);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    /** The platform's own write for the operation. */
    private static void write(DynamicObjectType type, String operateKey, DynamicObject bill) {
        String entity = type.getName();
        switch (operateKey) {
            case "save":
                if (DataStore.load(entity, bill.getPkValue()) == null) {
                    bill.set("billstatus", "A");
                }
                DataStore.save(bill);
                break;
            case "submit":
                bill.set("billstatus", "B");
                DataStore.save(bill);
                break;
            case "unsubmit":
            case "audit":
            case "unaudit":
                // Only the status fields of the stored record change, so what the plugins saved stays.
                DynamicObject stored = DataStore.load(entity, bill.getPkValue());
                String status = "audit".equals(operateKey) ? "C" : "A";
                stored.set("billstatus", status);
                bill.set("billstatus", status);
                if (type.getProperty("auditdate") != null) {
                    Date auditDate = "audit".equals(operateKey) ? new Date() : null;
                    stored.set("auditdate", auditDate);
                    bill.set("auditdate", auditDate);
                }
                DataStore.save(stored);
                break;
            case "delete":
                DataStore.delete(entity, bill.getPkValue());
                break;
            default:
                break;
        }
    }

    private static AbstractOperationServicePlugIn newInstance(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation plugin " + className, e);
        }
    }

    /** The platform's check that a bill is in the status the operation needs. */
    static class BillStatusValidator extends AbstractValidator {
        @Override
        public void validate() {
            String needed = NEEDED_STATUS.get(getOperateKey());
            if (needed == null) {
                return;
            }
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                String status = dataEntity.getDataEntity().getString("billstatus");
                if (!needed.equals(status)) {
                    addErrorMessage(dataEntity, String.format("Bill status is %s; operation %s needs status %s.",
                            status, getOperateKey(), needed));
                }
            }
        }
    }
}
