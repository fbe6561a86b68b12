/* Stand-in for the host platform's API. */
package kd.bos.algo;

public interface Row {

    String getString(String field);
}
