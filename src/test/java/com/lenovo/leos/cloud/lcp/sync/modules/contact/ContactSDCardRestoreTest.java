/*
 * Robolectric test of ContactSDCardRestoreTask, which restores contacts from a zip package written
 * by hand. It checks the error codes for a missing path or file, that only contacts the device
 * lacks are added, with their group, and that a refused provider write fails the job.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task.ContactSDCardRestoreTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: restoring contacts from an SD-card package, in the format PackageFileReader and ContactExportResult read. */
@RunWith(RobolectricTestRunner.class)
public class ContactSDCardRestoreTest extends ContactsOnDevice {

    @Test
    public void sdCardRestoreAddsWhatThePackageHasAndTheDeviceLacks() throws Exception {
        // A null path answers 505 and a file that does not exist answers 8, both before any
        // contact is touched.
        assertEquals(505, run(new ContactSDCardRestoreTask(app, null)).getInt("result"));
        File missing = new File(app.getFilesDir(), "missing.zip");
        assertEquals(8, run(new ContactSDCardRestoreTask(app, missing.getPath())).getInt("result"));

        long ann = addContact("Ann", "555-0101", null, null, null);
        File zip = new File(app.getFilesDir(), "contact-1.zip");
        // The package holds a meta entry contact.mt with number 2 and an entry contact-0. That
        // entry has the group list under cg and two contacts under ct, each with typed fields
        // under fs. Bob names Friends under ct_cg.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("contact.mt"));
            out.write("{\"number\":2}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("contact-0"));
            out.write(("{\"cg\":[{\"n\":\"Friends\"}],\"total\":2,\"ct\":["
                    + "{\"st\":0,\"fs\":[{\"t\":\"NAME\",\"v\":{\"dn\":\"Ann\"}},{\"t\":\"PHONE\",\"f\":\"2\",\"v\":\"555-0101\"}]},"
                    + "{\"st\":1,\"fs\":[{\"t\":\"NAME\",\"v\":{\"dn\":\"Bob\"}},{\"t\":\"PHONE\",\"f\":\"2\",\"v\":\"555-0202\"}],"
                    + "\"ct_cg\":[\"Friends\"]}]}").getBytes(StandardCharsets.UTF_8));
        }
        // Ann already exists with the same name and phone, so she keeps her raw contact id and
        // only Bob is added, as a member of a group titled Friends.
        Bundle done = run(new ContactSDCardRestoreTask(app, zip.getPath()));
        assertEquals(0, done.getInt("result"));
        assertEquals(1, done.getInt("countOfAdd"));
        assertEquals(ann, rawContactOf("Ann"));
        long bob = rawContactOf("Bob");
        assertEquals("555-0202", column(bob, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1"));
        String group = column(bob, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "data1");
        assertEquals("Friends", title(Long.parseLong(group)));

        // With raw_contacts writes refused, restoring the same package again answers 2.
        Robolectric.setupContentProvider(RejectingContactsProvider.class, "com.android.contacts");
        RejectingContactsProvider.refused = "/raw_contacts";
        assertEquals(2, run(new ContactSDCardRestoreTask(app, zip.getPath())).getInt("result"));
    }
}
