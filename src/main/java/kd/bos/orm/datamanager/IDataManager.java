package kd.bos.orm.datamanager;

import kd.bos.dataentity.OperateOption;

public interface IDataManager {

    void setCurrentUserId(String userId);

    void setOption(OperateOption option);

    /** Inserts new rows and updates saved ones; with commitSnapshot the PK snapshots become the saved keys. */
    void save(Object[] dataEntities, boolean commitSnapshot);

    /** Updates the header's simple fields by key. */
    void update(Object[] dataEntities);

    /** Deletes the records of those keys, entry rows first. */
    void delete(Object[] pks);
}
