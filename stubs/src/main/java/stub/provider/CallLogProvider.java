/*
 * Stand-in for the device's call log provider (android.provider.CallLog, authority "call_log"): the
 * "calls" table with the columns the SDK reads and writes.
 */
package stub.provider;

public class CallLogProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER,"
                + " date INTEGER, duration INTEGER, new INTEGER, is_read INTEGER, name TEXT, numberlabel TEXT,"
                + " numbertype INTEGER)"};
    }
}
