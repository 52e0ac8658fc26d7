/*
 * Base for uploaders that push an entity into the storage bucket named by service. uploadToPilot
 * refreshes the storage addresses, signs in with the realm's token from lenovoId, then uploads
 * through a wrapper pipe that reports progress. Subclasses share the fields set by the
 * constructor.
 */
package com.lenovo.leos.cloud.lcp.file.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.pilot2.CosObject;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/** Sends an entity's file to the object storage bucket of a service, as the user of the realm. */
public abstract class PilotSupport<T extends Entity<?>> {
    protected Context context;
    protected LenovoId lenovoId;
    protected String realmId;
    protected String service;

    public PilotSupport(Context context, LenovoId lenovoId, String realmId, String service) {
        this.context = context;
        this.lenovoId = lenovoId;
        this.realmId = realmId;
        this.service = service;
    }

    /**
     * Uploads the file with the data the storage hands on to the service; the listener hears the
     * bytes sent. Answers 0 once the storage holds the whole file.
     */
    public int uploadToPilot(T entity, Map<String, String> callbackData, final ProgressListener listener)
            throws AuthenticationException, ServerRuntimeException, IOException {
        // Addresses are loaded before getInstance and the login, so the pilot uses the servers
        // that the lookup gives now.
        PilotUtils.loadPilotParameter(context);
        PilotAPI pilot = PilotAPI.getInstance(service);
        pilot.ensureLogin(realmId, lenovoId.getSt(realmId));
        final InputPipe pipe = entity.getInputPipe();
        // The wrapper passes everything through but reports the start offset each time a range is
        // opened, so progress moves per range rather than per byte: if ranges open at 0, 4 and 8
        // MB of a 10 MB file, the listener hears 0, 4 and 8 MB, then 10 MB after the upload.
        InputPipe counted = new InputPipe() {
            @Override
            public long contentLength() {
                return pipe.contentLength();
            }

            @Override
            public String contentType() {
                return pipe.contentType();
            }

            @Override
            public InputStream open(long offset, long length) throws IOException {
                if (listener != null) {
                    listener.onProgress(offset, pipe.contentLength(), null);
                }
                return pipe.open(offset, length);
            }
        };
        CosObject object = pilot.upload(counted, callbackData);
        if (listener != null) {
            listener.onProgress(pipe.contentLength(), pipe.contentLength(), null);
        }
        // Answers 1 when the storage did not mark the object as written; failures to sign in or to
        // send come out as exceptions instead.
        return object.isWritten() ? 0 : 1;
    }
}
