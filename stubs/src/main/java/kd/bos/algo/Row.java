/* Stand-in for the host platform's API. */
package kd.bos.algo;

public interface Row {

    Object get(String field);

    String getString(String field);
}
