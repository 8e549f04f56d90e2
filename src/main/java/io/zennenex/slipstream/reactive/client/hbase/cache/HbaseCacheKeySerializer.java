/*
 * Converts an HbaseCacheKey to and from a flat big-endian byte layout, and compares a key against
 * such bytes without building a new key. The layout is the int op followed by five length-prefixed
 * byte fields in fixed order: tableName, rowKey, family, qualifier, value. A length of -1 marks a
 * null field. serialize, read and equals must all walk the fields in this same order.
 */
package io.zennenex.slipstream.reactive.client.hbase.cache;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class HbaseCacheKeySerializer {
    public static ByteBuffer serialize(HbaseCacheKey hbaseCacheKey){

        // The fixed part is six ints, the op plus one length prefix per field, so it is 24 bytes
        // even when every field is null. Field bytes are added below, so a 3-byte table name and a
        // 2-byte row key with the rest null give 29.
        int size = 4 + 4 + 4 + 4 + 4 + 4;
        if(hbaseCacheKey.tableName != null)
            size = size + hbaseCacheKey.tableName.length;
        if(hbaseCacheKey.rowKey != null)
            size = size + hbaseCacheKey.rowKey.length;
        if(hbaseCacheKey.family != null)
            size = size + hbaseCacheKey.family.length;
        if(hbaseCacheKey.qualifier != null)
            size = size + hbaseCacheKey.qualifier.length;
        if(hbaseCacheKey.value != null)
            size = size + hbaseCacheKey.value.length;

        // ByteBuffer.allocate gives big-endian order by default, and read and equals decode in
        // that same order.
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.putInt(hbaseCacheKey.op);

        if(hbaseCacheKey.tableName != null){
            buf.putInt(hbaseCacheKey.tableName.length);
            buf.put(hbaseCacheKey.tableName);
        }else{
            // Writing -1 rather than 0 keeps a null field apart from an empty array, so read can
            // restore null versus zero-length.
            buf.putInt(-1);
        }


        if(hbaseCacheKey.rowKey != null){
            buf.putInt(hbaseCacheKey.rowKey.length);
            buf.put(hbaseCacheKey.rowKey);
        }else{
            buf.putInt(-1);
        }

        if(hbaseCacheKey.family != null){
            buf.putInt(hbaseCacheKey.family.length);
            buf.put(hbaseCacheKey.family);
        }else{
            buf.putInt(-1);
        }

        if(hbaseCacheKey.qualifier != null){
            buf.putInt(hbaseCacheKey.qualifier.length);
            buf.put(hbaseCacheKey.qualifier);
        }else{
            buf.putInt(-1);
        }

        if(hbaseCacheKey.value != null){
            buf.putInt(hbaseCacheKey.value.length);
            buf.put(hbaseCacheKey.value);
        }else{
            buf.putInt(-1);
        }
        // Flip sets the limit to the bytes written and the position to zero, so the caller reads
        // the buffer from its start.
        buf.flip();
        return buf;
    }

    /**
     * Consumes bytes from the buffer's current position and leaves it just past the value field.
     * Any field whose length prefix is negative stays null on the new key.
     */
    public static HbaseCacheKey read(ByteBuffer byteBuffer){
        HbaseCacheKey hbaseCacheKey = new HbaseCacheKey();
        hbaseCacheKey.op = byteBuffer.getInt();

        int length = byteBuffer.getInt();
        if(length >= 0) {
            byte[] temp = new byte[length];
            byteBuffer.get(temp);
            hbaseCacheKey.tableName = temp;
        }

        length = byteBuffer.getInt();
        if(length >= 0){
            byte[] temp = new byte[length];
            byteBuffer.get(temp);
            hbaseCacheKey.rowKey = temp;
        }

        length = byteBuffer.getInt();
        if(length >= 0){
            byte[] temp = new byte[length];
            byteBuffer.get(temp);
            hbaseCacheKey.family = temp;
        }

        length = byteBuffer.getInt();
        if(length >= 0){
            byte[] temp = new byte[length];
            byteBuffer.get(temp);
            hbaseCacheKey.qualifier = temp;
        }

        length = byteBuffer.getInt();
        if(length >= 0){
            byte[] temp = new byte[length];
            byteBuffer.get(temp);
            hbaseCacheKey.value = temp;
        }

        return hbaseCacheKey;
    }

    /**
     * Decodes one field at a time and returns at the first mismatch, advancing the buffer's
     * position as it goes, so a caller reusing the buffer must reset or duplicate it first.
     * Arrays.equals treats two nulls as equal, so a null key field matches a -1 length.
     */
    public boolean equals(HbaseCacheKey hbaseCacheKey,ByteBuffer byteBuffer){
        if(hbaseCacheKey == null)
            return false;
        if(byteBuffer == null)
            return false;

        // 24 bytes is the smallest possible encoding, with all five fields null. Any shorter
        // buffer is reported as unequal.
        if(byteBuffer.remaining() >= 24){
            int op = byteBuffer.getInt();
            if(hbaseCacheKey.op != op)
                return false;

            int length = byteBuffer.getInt();
            byte[] tempA = null;
            if(length >= 0){
                tempA = new byte[length];
                byteBuffer.get(tempA);
            }
            if(!Arrays.equals(hbaseCacheKey.tableName,tempA))
                return false;

            length = byteBuffer.getInt();
            tempA = null;
            if(length >= 0){
                tempA = new byte[length];
                byteBuffer.get(tempA);
            }
            if(!Arrays.equals(hbaseCacheKey.rowKey,tempA))
                return false;

            length = byteBuffer.getInt();
            tempA = null;
            if(length >= 0){
                tempA = new byte[length];
                byteBuffer.get(tempA);
            }
            if(!Arrays.equals(hbaseCacheKey.family,tempA))
                return false;

            length = byteBuffer.getInt();
            tempA = null;
            if(length >= 0){
                tempA = new byte[length];
                byteBuffer.get(tempA);
            }
            if(!Arrays.equals(hbaseCacheKey.qualifier,tempA))
                return false;

            length = byteBuffer.getInt();
            tempA = null;
            if(length >= 0){
                tempA = new byte[length];
                byteBuffer.get(tempA);
            }
            if(!Arrays.equals(hbaseCacheKey.value,tempA))
                return false;

        }else {
            return false;
        }
        return true;
    }
}
