// Stand-in for the platform enum of this name.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
