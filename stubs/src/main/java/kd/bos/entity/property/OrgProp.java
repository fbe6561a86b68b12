/* Stand-in for the host platform's API. */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
