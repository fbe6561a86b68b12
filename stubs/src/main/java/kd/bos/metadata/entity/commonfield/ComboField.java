/* Stand-in for the host platform's API. */
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field {
}
