// Stand-in for the host platform: the rows a query gave.
package kd.bos.algo;

/**
 * The rows a query gave; closing it frees what it holds.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
