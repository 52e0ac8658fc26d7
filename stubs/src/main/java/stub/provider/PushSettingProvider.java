/*
 * Stand-in for the push-settings apps' providers (com.android.provider.pushsetting/userdata,
 * com.android.provider.pushconf/confdata, com.android.provider.pushsettingNew/appdata), with the columns
 * in the order the SDK reads them by index. DataCache/lds in userdata points the SDK at its server.
 */
package stub.provider;

public class PushSettingProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE userdata (_id INTEGER PRIMARY KEY, sid TEXT, confname TEXT, confvalue TEXT)",
            "CREATE TABLE confdata (_id INTEGER PRIMARY KEY, sid TEXT, confname TEXT, confvalue TEXT)",
            "CREATE TABLE appdata (_id INTEGER PRIMARY KEY, appid TEXT, appname TEXT, sid TEXT, pushtype TEXT,"
                    + " cmtype TEXT, reserved TEXT)",
        };
    }
}
