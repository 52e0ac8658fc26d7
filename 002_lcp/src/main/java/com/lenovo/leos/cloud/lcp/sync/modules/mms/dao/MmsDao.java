package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Part kinds used by the implementation to pick how a part file is stored: inline text, inline
 * SMIL, or streamed binary data.
 */
public interface MmsDao {
    /**
     * SMIL layout part; stored inline as text with a sequence of -1.
     */
    public int TYPE_SMIL = 0;
    public int TYPE_TEXT = 1;
    /**
     * Any type not recognised as SMIL, plain text or vCard falls into this group and is streamed
     * as binary.
     */
    public int TYPE_MEDIA = 2;
    public int TYPE_VCF = 3;
    
    //update mms in db
    public void updateMms(Context context, long date, int type, String address) throws JSONException;

    //create mms in db
    public void createMms(Context context, RequestMmsEntity entity, File filesDir) throws IOException;

    //read mms entity from db
    public List<RequestMmsEntity> getMmsEntities(Context context);

    //read mms num from db
    public Integer doQueryLocalMmsNumber(Context context);

    //read mms files from db and zip the part
    public String doZipSelectedEntityByPduId(Context context, int pduId)
            throws IOException;

    /**
     * Matches on formatted address, box type and date together; a list that is empty yields false.
     */
    public boolean exists(Context context, RequestMmsEntity entity, List<RequestMmsEntity> localEntities) throws JSONException;

    /**
     * Deletes every message whose date and box type equal the entity's, not just one row.
     */
    public void removeDamagedDataAfterException(Context context, RequestMmsEntity entity);

    // for all the mms and parts
    public interface Visitor {

        /**
         * on visit one mms or part
         * 
         * @param entity
         *            - the entity of the mms
         * @param mmsIndex
         *            - the index of the mms
         * @param partIndex
         *            - the index of the part
         */
        public boolean onVisit(RequestMmsEntity entity, int mmsIndex, int partIndex);
    }
}
