/*
 * Stand-in for the browser's bookmarks provider (authority "browser", table bookmarks): the columns
 * that the bookmark sync reads and writes; bookmark=1 marks a bookmark, 0 a history entry.
 */
package stub.provider;

public class BrowserProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
                + " visits INTEGER DEFAULT 0, date INTEGER DEFAULT 0, created INTEGER, favicon BLOB, bookmark INTEGER DEFAULT 1)"};
    }
}
