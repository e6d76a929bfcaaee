// Stand-in for the platform class of this name: the base of every data entity.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
