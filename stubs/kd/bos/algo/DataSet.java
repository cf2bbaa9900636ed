// Stand-in for the form platform: the rows a SQL query returned, read once and already in memory.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
