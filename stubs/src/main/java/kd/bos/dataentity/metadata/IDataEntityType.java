/* Stand-in for the host platform's API. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
