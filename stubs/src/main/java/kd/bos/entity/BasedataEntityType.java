/* Stand-in for the host platform's API. */
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
}
