/*
 * Stand-in for the app store's app-info providers (content://com.lenovo.provider.appstore.appinfo/apps
 * and content://com.lenovo.provider.appstore.appinfo1/lcainfo): the store's app id of each installed
 * package.
 */
package stub.provider;

public class AppStoreProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE apps (_id INTEGER PRIMARY KEY, pkgname TEXT, appid TEXT)",
            "CREATE TABLE lcainfo (_id INTEGER PRIMARY KEY, pkgname TEXT, appid TEXT)",
        };
    }
}
