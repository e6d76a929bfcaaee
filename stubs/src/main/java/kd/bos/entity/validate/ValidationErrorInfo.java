// Stand-in for the platform class of this name: one error or warning of an operation.
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final Object pkValue;
    private final int dataEntityIndex;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    /**
     * This stub discards entityKey, rowIndex and errorCode, which the platform class keeps for its
     * getters.
     */
    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + " [" + pkValue + "] " + (title == null || title.isEmpty() ? "" : title + ": ") + message;
    }
}
