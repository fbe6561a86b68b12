/* Stand-in for the host platform's API. */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    void setPKValue(Object pk);
}
