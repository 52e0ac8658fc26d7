/*
 * Checks that profiles uploaded for the "game" key come back from the query API in the expected
 * form. setUp starts the stub hosts, registers and logs in a fresh account, and only then gets the
 * upload API. Every upload shares one listener, and the cancelOnStart flag lets that listener
 * cancel an upload from inside its start callback. The query half covers newest-first order,
 * category and range filters, the latest and default profiles, and querying again after the
 * sign-in server's clock has moved.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.FileEntity;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.server.CloudFileServer;
import stub.server.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfilesFileAPITest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ProfilesFileAPIImpl<Entity<ProfilesMetaInfo>> api;
    /**
     * Only the listener's onStart reads this flag. Once it is set to true, every later upload is
     * cancelled from its own start callback.
     */
    private boolean cancelOnStart;
    private final ProgressListener listener = new ProgressListener() {
        public void onStart(Bundle params) {
            if (cancelOnStart) {
                // The cancel uses the taskId carried in the start bundle, so it stops the upload
                // that raised this callback. The test then expects result 4 from that upload.
                api.cancel(params.getLong("taskId"));
            }
        }

        public void onProgress(long current, long total, Bundle params) {
        }

        public void onSubProgress(long current, long total, Bundle params) {
        }

        public void onFinish(Bundle params) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // The stub hosts come first, then the account is registered and logged in, and the API
        // instance is fetched last, for that signed-in user.
        Host.setUp(app);
        PsUserServerToolkitL.registerAccount(app, "pro@example.com", "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, "pro@example.com", "pw1");
        api = ProfilesFileAPIImpl.getInstance(app);
    }

    /**
     * Builds a FileEntity for the "game" profile with the given category and one "level" field,
     * and writes the bytes to a new temp file. A null category and an empty byte array are both
     * accepted by the batch upload below.
     */
    private Entity<ProfilesMetaInfo> entity(String category, String value, byte[] file) throws Exception {
        ProfilesMetaInfo meta = new ProfilesMetaInfo("game");
        meta.setCategory(category);
        meta.set("level", value);
        File f = File.createTempFile("profile", ".bin");
        Files.write(f.toPath(), file);
        return new FileEntity<ProfilesMetaInfo>(f, meta, "application/octet-stream");
    }

    @Test
    public void uploadedProfilesAreWhatTheQueriesGiveBack() throws Exception {
        assertEquals(0, api.upload(listener, entity("save", "1", new byte[] {9, 8, 7})));
        assertEquals(0, api.upload(listener, Arrays.asList(entity(null, "2", new byte[0]), entity("save", "3", new byte[] {5}))));
        cancelOnStart = true;
        // The cancelled upload is not stored. The query below finds 3 profiles, levels 1, 2 and 3,
        // and not 4.
        assertEquals(4, api.upload(listener, entity("save", "4", new byte[] {1})));

        ProfilesFileQueryAPI query = ProfilesFileQueryAPI.getInstance(app);
        List<ProfilesBackupInfo> all = query.queryProfileList("game");
        assertEquals(3, all.size());
        // Results come newest first, so index 0 is level "3". Its file was the single byte {5},
        // which gives size 1, and its fields come back as JSON object text.
        assertEquals("{\"level\":\"3\"}", all.get(0).getDataValue());
        assertEquals(1, all.get(0).getSize());
        // Index 1 is level "2", which was uploaded with an empty file and a null category, and its
        // attachment is expected as an empty string.
        assertEquals("", all.get(1).getAttachment());
        // With category "save" and the two arguments 1L, 1L, the single result expected is the
        // level-1 profile.
        assertEquals("{\"level\":\"1\"}", query.queryProfileList("game", "save", 1L, 1L).get(0).getDataValue());
        assertEquals(all.get(0).getDataId(), query.queryLatestProfile("game", "save").getDataId());
        assertTrue(query.queryProfileList("other").isEmpty());
        // After the stub clock moves ST_TTL + 60 forward, the same query must still return all
        // three profiles.
        SignInServer.passTime(SignInServer.ST_TTL + 60);
        assertEquals(3, query.queryProfileList("game").size());

        // Before any default is stored, this returns null and getLastError reports 1. After
        // putDefault for "game" with a null category, the stored value comes back.
        assertNull(query.queryDefaultProfile("game"));
        assertEquals(Integer.valueOf(1), query.getLastError());
        CloudFileServer.putDefault("game", null, "{\"level\":\"0\"}");
        assertEquals("{\"level\":\"0\"}", query.queryDefaultProfile("game").getDataValue());
    }
}
