/* Stand-in for the host platform's API. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    int getEntryRowCount(String entryName);

    int createNewEntryRow(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int count);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryData(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int rowIndex);

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    IDataEntityProperty getProperty(String name);

    Object getService(Class<?> type);
}
