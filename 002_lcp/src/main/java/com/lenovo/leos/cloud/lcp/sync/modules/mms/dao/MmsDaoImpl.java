/*
 * Moves MMS messages between the Android telephony content provider and RequestMmsEntity objects
 * plus part files on disk. For export, getMmsEntities reads inbox and sent rows that have parts,
 * and doZipSelectedEntityByPduId writes one message's parts as temp files and zips them. For
 * import, createMms finds or creates a conversation thread, inserts the PDU row, its two address
 * rows and one part row per file in a directory. Part file names carry the content type as a
 * prefix on export, and insertPartValues strips it again on import. getMmsThreadId and createMms
 * share the tempSmsUri field, so createMms must be the only caller and clears it when done.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Mms.Addr;
import android.provider.Telephony.Mms.Part;
import android.provider.Telephony.Sms;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.FileTypeJudge;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Stateful between getMmsThreadId and createMms through tempSmsUri, so one instance handles one
 * createMms at a time.
 */
public class MmsDaoImpl implements MmsDao{
    private static final String TAG = "MmsDaoImpl";
    
    /**
     * Base provider URI for PDU rows; per-message address and part tables are reached by appending
     * "/<id>/addr" or "/<id>/part".
     */
    private static final Uri CONTENT_MMS_URI = Uri.parse("content://mms");

    private static final String CONTENT_MMS_PART_URI = "content://mms/part";

    /**
     * Passed with smil and text part bodies when they are written to temp files during export.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /** data fields of sqlite database. */
    private static final String[] MMS_FIELDS = { "date", "msg_box"};

    /**
     * Holds the row of a placeholder SMS that getMmsThreadId inserted; createMms deletes that row
     * in its finally block and resets the field to null.
     */
    private Uri tempSmsUri = null;

    /** addr type of the sender */
    private static final int MMS_ADDR_TYPE_INBOX = 137;

    /** addr type of the recipient */
    private static final int MMS_ADDR_TYPE_OUTBOX = 151;

    /**
     * Collects every regular file under baseDir, recursing into subdirectories, in the order
     * listFiles returns, which is not sorted. The caller must pass an existing directory, because
     * listFiles returns null otherwise.
     */
    private List<File> getSubFiles(File baseDir) {
        List<File> ret = new ArrayList<File>();
        File[] tmp = baseDir.listFiles();
        for (int i = 0; i < tmp.length; i++) {
            if (tmp[i].isFile()) {
                ret.add(tmp[i]);
            }
            if (tmp[i].isDirectory()) {
                ret.addAll(getSubFiles(tmp[i]));
            }
        }
        return ret;
    }

    /**
     * Detects the type from the file contents through FileTypeJudge. An undetected type falls back
     * to "text/plain", and any type name containing "xml" becomes "application/smil", so SMIL
     * layouts restore as SMIL parts.
     */
    private String getMimeType(File file) throws IOException {
        FileTypeJudge.FileType type = FileTypeJudge.getType(file.getAbsolutePath());
        if (type == null) {
            return "text/plain";
        }
        String typeString = type.getName();
        if (typeString.contains("xml")) {
            typeString = "application/smil";
        }
        return typeString;
    }

    /**
     * Returns the thread_id of the first SMS whose address contains phone, or -1. When no SMS
     * matches, a placeholder SMS is inserted so the provider creates a thread, and the query is
     * repeated.
     */
    private int getMmsThreadId(Context context, String phone, long date) {

        int ret = -1;
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            String where = "address like ?";
            // The LIKE pattern matches substrings, so "12345" also finds "+8612345" and shares
            // that thread.
            String[] whereArgs = new String[] { "%" + phone + "%" };
            cursor = cr.query(Uri.parse("content://sms"), null, where, whereArgs, null);
            if (null != cursor && cursor.moveToNext()) {
                ret = cursor.getInt(cursor.getColumnIndex("thread_id"));
            } else {
                // insert a temporary sms so that the provider creates a thread for the address
                ContentValues values = new ContentValues();
                values.put("date", date);
                values.put("read", 1);
                values.put("type", Sms.MESSAGE_TYPE_INBOX);
                values.put("address", phone);
                values.put("body", "Don't Panic! It's a temp message, will be deleted soon.");
                // Remembered so createMms can delete the placeholder after the MMS has joined its
                // thread.
                this.tempSmsUri = cr.insert(Uri.parse("content://sms"), values);

                cursor2 = cr.query(Uri.parse("content://sms"), null, where, whereArgs, null);
                if (null != cursor2 && cursor2.moveToNext()) {
                    ret = cursor2.getInt(cursor2.getColumnIndex("thread_id"));
                }
            }
        } finally {
            DBUtil.close(cursor, cursor2);
        }
        return ret;

    }

    /**
     * Projects only date and msg_box, so callers cannot read _id or other columns from the
     * returned cursor.
     */
    public Cursor getMmsCursor(Context context, String where, String[] params, String orderBy) {
        ContentResolver cr = context.getContentResolver();
        return cr.query(CONTENT_MMS_URI, MMS_FIELDS, where, params, orderBy);
    }

    /**
     * Toggles the locked flag of the first MMS with this date and msg_box, but only when one of
     * its address rows contains address. It throws JSONException when no MMS has that date and
     * box. For example, locked 0 becomes 1 and locked 1 becomes 0.
     */
    @Override
    public void updateMms(Context context, long date, int type, String address) throws JSONException {
        ContentResolver cr = context.getContentResolver();
        String selectionArgsString[] = new String[] {
                date + "",
                type + ""
        };

        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            cursor = cr.query(MmsDaoImpl.CONTENT_MMS_URI, null, "date=? and msg_box=?",
                    selectionArgsString, null);
            if (cursor != null && cursor.moveToNext()) {
                // Column 0 of the unprojected query is read as the message id used for the address
                // and update URIs.
                int mmsId = cursor.getInt(0);
                Uri mmsAddrUri = Uri.parse("content://mms/" + mmsId + "/addr");
                int locked = cursor.getInt(cursor.getColumnIndex("locked"));
                cursor2 = cr.query(mmsAddrUri, null, "address like ?", new String[] {
                        "%" + address + "%"
                }, null);
                if (cursor2.getCount() != 0) {
                    ContentValues values = new ContentValues();
                    values.put("locked", locked == 0 ? 1 : 0);
                    cr.update(CONTENT_MMS_URI, values, "_id=" + mmsId, null);
                }
            } else {
                throw new JSONException("cant find update mms in db");
            }
        } finally {
            DBUtil.close(cursor, cursor2);
        }
    }

    /**
     * Linear scan. An entity counts as present when its formatted address, its box type and its
     * date all equal those of some local entity. The empty list gives false.
     */
    @Override
    public boolean exists(Context context, RequestMmsEntity entity, List<RequestMmsEntity> localEntities) {
        for (RequestMmsEntity localEntity : localEntities) {
            String address1 = SmsUtil.formatPhone(entity.getAddress());
            String address2 = SmsUtil.formatPhone(localEntity.getAddress());
            if (address1.equals(address2)) {
                if (entity.getType() == localEntity.getType() && entity.getDate() == localEntity.getDate()) {
                    return true;
                } 
            }
        }
        return false;
    }

    /**
     * Deletes every MMS row sharing the entity's date and box type, so a partly written message
     * from a failed createMms is removed together with any other row that has the same date and
     * box.
     */
    @Override
    public void removeDamagedDataAfterException(Context context, RequestMmsEntity entity) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(MmsDaoImpl.CONTENT_MMS_URI, "date=? and msg_box=?", new String[] {
                entity.getDate() + "",
                entity.getType() + ""
        });
    }

    /**
     * Builds the PDU row. The subject is stored as its UTF-8 bytes read back as ISO-8859-1 chars,
     * with charset 106 (UTF-8). For example, "é" becomes the two chars "Ã©". mmsCursor2Entity
     * reverses this when reading.
     */
    private ContentValues putPduValues(int threadId, RequestMmsEntity entity) {
        ContentValues values = new ContentValues();
        values.put(Mms.THREAD_ID, threadId);
        values.put(Mms.DATE, entity.getDate());
        try {
            values.put(Mms.SUBJECT, new String(entity.getSubject().getBytes("utf-8"), "iso8859-1"));
        } catch (UnsupportedEncodingException e) {
            values.put(Mms.SUBJECT, entity.getSubject());
        }
        values.put(Mms.SUBJECT_CHARSET, 106);
        values.put(Mms.CONTENT_TYPE, entity.getRelated());
        values.put(Mms.MESSAGE_CLASS, entity.getMessageClass());
        values.put(Mms.MESSAGE_TYPE, entity.getMessageType());
        values.put(Mms.MESSAGE_BOX, entity.getType());
        values.put(Mms.LOCKED, entity.getLocked());
        values.put(Mms.READ, entity.getRead());
        values.put(Mms.SEEN, 1);
        return values;
    }

    /**
     * Returns exactly two address rows, remote first and then local. For an inbox message the
     * remote party gets 137 (sender) and the local number gets 151. For a sent message the two are
     * swapped. Any other box type gets no TYPE value.
     */
    private List<ContentValues> putAddrValues(String phoneNumber, RequestMmsEntity entity) {
        List<ContentValues> addrValues = new ArrayList<ContentValues>();
        ContentValues remoteValues = new ContentValues();
        ContentValues localValues = new ContentValues();
        remoteValues.put(Addr.ADDRESS, entity.getAddress());
        remoteValues.put(Addr.CHARSET, 106);

        localValues.put(Addr.ADDRESS, phoneNumber);
        localValues.put(Addr.CHARSET, 106);
        if (entity.getType() == Sms.MESSAGE_TYPE_INBOX) {
            remoteValues.put(Addr.TYPE, MMS_ADDR_TYPE_INBOX);
            localValues.put(Addr.TYPE, MMS_ADDR_TYPE_OUTBOX);
        } else if (entity.getType() == Sms.MESSAGE_TYPE_SENT) {
            remoteValues.put(Addr.TYPE, MMS_ADDR_TYPE_OUTBOX);
            localValues.put(Addr.TYPE, MMS_ADDR_TYPE_INBOX);
        }
        addrValues.add(remoteValues);
        addrValues.add(localValues);
        return addrValues;
    }

    /**
     * Inserts one part row from a file and returns its URI. partType comes from content detection,
     * not from the file name. Smil and text bodies go into the TEXT column. vcard and media bodies
     * are streamed into the part after the row exists.
     */
    private Uri insertPartValues(ContentResolver cr, Uri uri, File partFile, String partType)
            throws IOException {
        boolean writeData = false;
        Uri partUri = null;
        ContentValues values = new ContentValues();
        // A missing file reports length zero, so a missing file returns null without inserting
        // anything.
        if (!partFile.exists() && partFile.length() == 0) {
            return null;
        }
        InputStream is = new FileInputStream(partFile);
        OutputStream os = null;
        try {
            // Undoes the URL encoding used by doZipSelectedEntityByPduId. For example,
            // "image%2Fjpegimg1" decodes to "image/jpegimg1", and if detection gives "image/jpeg"
            // the prefix is cut, leaving "img1".
            String realFileName = URLDecoder.decode(partFile.getName());
            try {
                if (realFileName.startsWith(partType)) {
                    realFileName = realFileName.substring(partType.length());
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            values.put(Part.CONTENT_TYPE, partType);
            values.put(Part.SEQ, 0);
            // The content id gets angle brackets, matching the ones export strips. "img1" becomes
            // "<img1>".
            values.put(Part.CONTENT_ID, "<" + realFileName + ">");
            int count = 0;
            // Maps the MIME string to the TYPE_ constants; anything unlisted is media.
            int mimeType = getMimeType(partType);
            String text;
            switch (mimeType) {
                case TYPE_SMIL:
                case TYPE_TEXT:
                    if (mimeType == TYPE_SMIL) {
                        // A SMIL layout part is stored with sequence -1, while every other part
                        // keeps sequence 0.
                        values.put(Part.SEQ, -1);
                    }
                    // The whole file is read; bytes are decoded with the platform charset but
                    // tagged as UTF-8.
                    byte[] data = new byte[2048];
                    ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
                    while ((count = is.read(data)) != -1) {
                        textBytes.write(data, 0, count);
                    }
                    // An empty text file leaves the switch early. The part row is still inserted,
                    // but without TEXT or charset, and with no ".txt" suffix.
                    if (textBytes.size() == 0) {
                        break;
                    }
                    text = new String(textBytes.toByteArray(), Charset.defaultCharset().name());
                    values.put(Part.CHARSET, 106);
                    values.put(Part.TEXT, text);
                    if (!realFileName.contains(".txt")) {
                        realFileName += ".txt";
                    }
                    break;
                case TYPE_VCF:
                    // The data is copied only after insert, because openOutputStream needs the URI
                    // of the new part row.
                    writeData = true;
                    realFileName += ".vcf";
                    values.put(Part.FILENAME, realFileName);
                    values.put(Part.NAME, realFileName);
                    break;
                default:
                    writeData = true;
                    // The extension follows the detected type. "image/jpeg" gives ".jpg". Other
                    // media types such as audio keep the bare name.
                    if (partType.contains("jpeg")) {
                        realFileName += ".jpg";
                    } else if (partType.contains("gif")) {
                        realFileName += ".gif";
                    } else if (partType.contains("bmp")) {
                        realFileName += ".bmp";
                    } else if (partType.contains("png")) {
                        realFileName += ".png";
                    }
                    break;
            }
            values.put(Part.CONTENT_LOCATION, realFileName);
            partUri = cr.insert(uri, values);

            if (writeData) {
                int len;
                final byte[] buf = new byte[1024];
                // Copies the remaining bytes of the file into the provider-managed part data. In
                // these branches nothing was read from the file yet, so the whole file is copied.
                os = cr.openOutputStream(partUri);
                while ((len = is.read(buf)) >= 0) {
                    os.write(buf, 0, len);
                }
            }
            return partUri;
        } finally {
            // Both streams are closed on every path, including when insert or the copy throws.
            if (is != null) {
                is.close();
                is = null;
            }
            if (os != null) {
                os.close();
                os = null;
            }
        }
    }

    /**
     * Exact string matches only. For example, "text/plain; charset=utf-8" would fall through to
     * TYPE_MEDIA.
     */
    private int getMimeType(String type) {
        if (type.equals("application/smil")) {
            return TYPE_SMIL;
        } else if (type.equals("text/plain")) {
            return TYPE_TEXT;
        } else if (type.equals("text/x-vcard")) {
            return TYPE_VCF;
        }
        return TYPE_MEDIA;
    }

    /**
     * Inserts one part for every file under partFiles, recursively, and returns the URI of the
     * last part inserted, or null when none was.
     */
    private Uri insertPartValues(ContentResolver cr, Uri uri, File partFiles) throws IOException {
        Uri partsUri = null;
        for (File file : getSubFiles(partFiles)) {
            partsUri = insertPartValues(cr, uri, file, getMimeType(file));
        }
        return partsUri;
    }

    /**
     * Inserts each row in list order and returns only the last URI.
     */
    private Uri insertValues(ContentResolver cr, Uri uri, List<ContentValues> values) {
        Uri resultUri = null;
        for (ContentValues value : values) {
            resultUri = cr.insert(uri, value);
        }
        return resultUri;
    }

    private Uri insertValues(ContentResolver cr, Uri uri, ContentValues values) {
        return cr.insert(uri, values);
    }

    /**
     * Order matters. The thread must exist before the PDU row references it, and the addr and part
     * URIs derive from the new PDU URI. A missing or non-directory partFiles throws
     * FileNotFoundException after the PDU and address rows already exist, which is what
     * removeDamagedDataAfterException deletes.
     */
    @Override
    public void createMms(Context context, RequestMmsEntity entity, File partFiles) throws IOException {
        ContentResolver cr = context.getContentResolver();

        Uri mmsPduUri = CONTENT_MMS_URI;
        try {
            // The SMS date column is in milliseconds, so the entity date is scaled by 1000. For
            // example, 5 becomes 5000.
            int threadId = getMmsThreadId(context, entity.getAddress(), entity.getDate() * 1000L);
            ContentValues pduValues = putPduValues(threadId, entity);
            Uri newMMS = insertValues(cr, mmsPduUri, pduValues);
            Uri mmsAddrUri = Uri.parse(newMMS.toString() + "/addr");
            Uri mmsPartUri = Uri.parse(newMMS.toString() + "/part");
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The device's own number, which can be null or empty, becomes the local address row.
            String localPhoneNumber = tm.getLine1Number();
            List<ContentValues> addrValues = putAddrValues(localPhoneNumber, entity);
            insertValues(cr, mmsAddrUri, addrValues);

            if (partFiles.exists() && partFiles.isDirectory()) {
                insertPartValues(cr, mmsPartUri, partFiles);
            } else {
                throw new FileNotFoundException();
            }

        } finally {
            // Runs even when insertion throws, so the placeholder SMS does not stay in the
            // conversation.
            if (this.tempSmsUri != null) {
                cr.delete(this.tempSmsUri, "address=?", new String[] {
                        entity.getAddress()
                });
                this.tempSmsUri = null;
            }
        }
    }

    @Override
    public List<RequestMmsEntity> getMmsEntities(Context context) {
        List<RequestMmsEntity> list = new ArrayList<RequestMmsEntity>();
        Cursor cursor = null;
        Cursor cursorPart = null;
        
        try {
            cursor = context.getContentResolver().query(MmsDaoImpl.CONTENT_MMS_URI, null,
                    "msg_box >= ? and msg_box <= ? ", new String[] { "1", "2" }, "date desc");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    Uri partUri = Uri.parse(MmsDaoImpl.CONTENT_MMS_URI + "/" + id + "/part");
                    cursorPart = context.getContentResolver().query(partUri, null, null, null,
                            null);
                    if (cursorPart != null) {
                        if (cursorPart.getCount() > 0) {
                            // Also skips rows whose column 0 is null or whose column 3 holds 3 or
                            // 4, even when they have parts.
                            if (cursor.isNull(0) || cursor.getInt(3) == 3 || cursor.getInt(3) == 4) {
                                // The part cursor is closed inside the loop, because each
                                // iteration opens a new one.
                                DBUtil.close(cursorPart);
                                continue;
                            }
                            RequestMmsEntity mmsEntity = mmsCursor2Entity(context, cursor);
                            list.add(mmsEntity);
                        }
                        DBUtil.close(cursorPart);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Unexcepted Exception happended", e);
        } finally  {
            DBUtil.close(cursor, cursorPart);
        }
        
        return list;
    }

    /**
     * Copies one PDU row into an entity, resolving the address and a text abstract with extra
     * queries. An exception is logged, and the entity is returned with only the fields set before
     * it.
     */
    private RequestMmsEntity mmsCursor2Entity(Context context, Cursor mmsCursor) {
        RequestMmsEntity mmsEntity = new RequestMmsEntity();
        try {
            mmsEntity.setPduId(mmsCursor.getInt(mmsCursor.getColumnIndex("_id")));
            int msgBox = mmsCursor.getInt(mmsCursor.getColumnIndex("msg_box"));
            mmsEntity.setAddress(getAddrByPduID(context,
                    mmsCursor.getInt(mmsCursor.getColumnIndex("_id")) + "", msgBox));
            // A leading "+86" is dropped. For example, "+8613800000000" becomes "13800000000", so
            // addresses compare equal to local formats.
            if (mmsEntity.getAddress().startsWith("+86")) {
                mmsEntity.setAddress(mmsEntity.getAddress().substring(3));
            }
            mmsEntity.setDate(mmsCursor.getLong(mmsCursor.getColumnIndex("date")));
            mmsEntity.setRead(mmsCursor.getInt(mmsCursor.getColumnIndex("read")));
            mmsEntity.setType(mmsCursor.getInt(mmsCursor.getColumnIndex("msg_box")));

            String sub;
            sub = mmsCursor.getString(mmsCursor.getColumnIndex("sub"));
            sub = sub == null ? "" : sub;
            // Reverses the encoding applied in putPduValues, turning the stored "Ã©" back into
            // "é". A null subject becomes "".
            sub = new String(sub.getBytes("ISO-8859-1"), "UTF-8");
            mmsEntity.setSubject(sub);
            mmsEntity.setServiceCenter("");
            mmsEntity.setLocked(mmsCursor.getInt(mmsCursor.getColumnIndex("locked")));
            mmsEntity.setRelated(mmsCursor.getString(mmsCursor.getColumnIndex("ct_t")));
            mmsEntity.setAbst(getAbstByPduID(context,
                    mmsCursor.getInt(mmsCursor.getColumnIndex("_id")) + ""));
            mmsEntity.setMessageClass(mmsCursor.getString(mmsCursor.getColumnIndex("m_cls")));
            mmsEntity.setMessageType(mmsCursor.getInt(mmsCursor.getColumnIndex("m_type")));
            mmsEntity.setTmpFilepath("");

        } catch (Exception e) {
            Log.d(TAG, "Unexcepted Exception happended", e);
        }
        return mmsEntity;
    }

    /**
     * Writes every part of message pduId as a temp file and zips them as "<pduId>.zip". It returns
     * the zip path, or "" when the message has no parts.
     */
    public String doZipSelectedEntityByPduId(Context context, int pduId) throws IOException {
        String path = "";

        Cursor cur = null;
        try {
            Uri uriPart = Uri.parse(MmsDaoImpl.CONTENT_MMS_URI + "/" + pduId + "/part");
            cur = context.getContentResolver().query(uriPart, null, null, null, null);

            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    int _id = cur.getInt(cur.getColumnIndex("_id"));
                    // The name comes from the content id, or from the content location when the id
                    // is empty. The brackets are then removed, and the content type is prefixed
                    // before URL encoding, so "<img1>" with "image/jpeg" becomes
                    // "image%2Fjpegimg1".
                    String fileName = cur.getString(cur.getColumnIndex("cid"));
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = cur.getString(cur.getColumnIndex("cl"));
                    }
                    String contentType = cur.getString(cur.getColumnIndex("ct"));
                    if (fileName != null && !"".equals(fileName)) {
                        fileName = fileName.replace("<", "").replace(">", "");
                        fileName = URLEncoder.encode(contentType + fileName);
                    } else {
                        // Parts with no id or location all get "defaultName", so several such
                        // parts in one message produce the same temp file name.
                        fileName = "defaultName";
                    }
                    // Tested before the text branch, because "text/x-vcard" contains "text" and
                    // would otherwise be saved from the TEXT column instead of the part's data.
                    if (contentType.contains("text/x-vcard")) {
                        InputStream is = null;
                        try {
                            is = context.getContentResolver().openInputStream(
                                    Uri.parse("content://mms/part/" + _id));
                            MmsFileUtil.putTempFile(pduId + "", fileName, is);
                        } finally {
                            IOUtil.close(is);
                        }
                    } else if (contentType.contains("smil") || contentType.contains("text")) {
                        // SMIL and plain-text parts keep their body in the TEXT column rather than
                        // as a data stream.
                        String text = cur.getString(cur.getColumnIndex("text"));
                        MmsFileUtil.putTempFile(pduId + "", fileName, text, XML_HEADER);
                    } else {
                        InputStream is = null;
                        try {
                            is = context.getContentResolver().openInputStream(
                                    Uri.parse("content://mms/part/" + _id));
                            MmsFileUtil.putTempFile(pduId + "", fileName, is);
                        } finally {
                            IOUtil.close(is);
                        }
                    }
                }
                path = MmsFileUtil.zip(pduId, pduId + ".zip");
            }
        } finally {
            DBUtil.close(cur);
        }

        return path;
    }

    /**
     * Picks the counterparty. For a sent message (box 2) it reads the recipient row (151), and for
     * any other box the sender row (137). It returns the first match, or null when there is none
     * or the query fails.
     */
    private String getAddrByPduID(Context context, String pduID, int msgBox) {
        Cursor cursor = null;
        String addr = null;
        try {
            Uri mmsSmsAddrUri = Uri.parse("content://mms/" + pduID + "/addr");
            int typeId = msgBox == 2 ? 151 : 137;
            cursor = context.getContentResolver().query(mmsSmsAddrUri, null, "type=" + typeId, null, null);
            if (cursor != null && cursor.moveToNext()) {
                addr = cursor.getString(cursor.getColumnIndex("address"));
            }
        } catch (Exception e) {
            Log.d(TAG, "Unexcepted Exception happended", e);
        } finally {
            DBUtil.close(cursor);
        }
        return addr;
    }

    /**
     * Returns the first text/plain part of the message cut to at most 50 chars, or null. For
     * example, a 120-char text gives its first 50 chars, and a 30-char text is kept whole.
     */
    private String getAbstByPduID(Context context, String pduID) {
        Cursor cursor = null;
        String text = null;
        try {
            cursor = context.getContentResolver().query(
                    Uri.parse("content://mms/" + pduID + "/part"), null,
                    "mid=" + pduID + " and ct=?", new String[] {
                            "text/plain"
                    }, null);
            if (cursor != null && cursor.moveToNext()) {
                text = cursor.getString(cursor.getColumnIndex("text"));
                text = text.substring(0, 50 < text.length() ? 50 : text.length());
            }
        } catch (Exception e) {
            Log.d(TAG, "Unexcepted Exception happended", e);
        } finally {
            DBUtil.close(cursor);
        }
        return text;
    }

    /**
     * Counts inbox and sent messages that have at least one part, and returns -1 on any exception.
     * It does not apply getMmsEntities' column 0 and column 3 filters, so the two results can
     * differ.
     */
    public Integer doQueryLocalMmsNumber(Context context) {
        Cursor cursor = null;
        Cursor cursorPart = null;
        int count = 0;
        try {
            cursor = context.getContentResolver().query(MmsDaoImpl.CONTENT_MMS_URI,
                    new String[] { "_id" }, "msg_box >= ? and msg_box <= ? ",
                    new String[] { "1", "2" }, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Starts from the total row count and subtracts the messages without parts. With
                // 10 rows of which 2 have no parts, the result is 8.
                count = cursor.getCount();
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    Uri partUri = Uri.parse(MmsDaoImpl.CONTENT_MMS_URI + "/" + id + "/part");
                    cursorPart = context.getContentResolver().query(partUri, null, null, null,
                            null);
                    if (cursorPart != null) {
                        if (cursorPart.getCount() <= 0) {
                            count--;
                        }
                        DBUtil.close(cursorPart);
                        cursorPart.close();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        } finally {
            DBUtil.close(cursor, cursorPart);
        }

        return Integer.valueOf(count);
    }

}
