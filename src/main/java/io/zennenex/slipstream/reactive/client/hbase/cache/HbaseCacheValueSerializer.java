/*
 * Encodes an HbaseCacheValue, a list of rows each holding a list of asynchbase KeyValue cells,
 * into one ByteBuffer and decodes it back. The buffer starts with the row count, and each row
 * starts with its cell count. Each cell holds a length-prefixed key, family and qualifier, an
 * 8-byte timestamp, and a length-prefixed value whose -1 length means null.
 */
package io.zennenex.slipstream.reactive.client.hbase.cache;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.hbase.async.KeyValue;

public class HbaseCacheValueSerializer {
    public static ByteBuffer serialize(HbaseCacheValue hbaseCacheValue){
        // Sizes the buffer exactly before writing: 4 bytes for the row count, 4 per row, and 24
        // bytes of fixed fields per cell plus its byte arrays. One row with one cell whose key is
        // 2 bytes, family 1, qualifier 1 and value 3 needs 4+4+24+7 = 39.
        int length = 4;
        for(ArrayList<KeyValue> list : hbaseCacheValue.value){
            length = length + 4;
            for(KeyValue kv : list){
                length = length + kv.key().length;
                length = length + kv.family().length;
                length = length + kv.qualifier().length;
                if(kv.value() != null)
                    length = length + kv.value().length;
                //length prefixes, timestamp and value length (-1 when absent)
                length = length + 4 + 4 + 4 + 8 + 4;
            }
        }
        ByteBuffer buf = ByteBuffer.allocate(length);
        buf.putInt(hbaseCacheValue.value.size());
        for(ArrayList<KeyValue> list : hbaseCacheValue.value) {
            buf.putInt(list.size());
            for(KeyValue kv : list){
                buf.putInt(kv.key().length);
                buf.put(kv.key());

                buf.putInt(kv.family().length);
                buf.put(kv.family());

                buf.putInt(kv.qualifier().length);
                buf.put(kv.qualifier());

                buf.putLong(kv.timestamp());
                if(kv.value() != null) {
                    buf.putInt(kv.value().length);
                    buf.put(kv.value());
                }else {
                    buf.putInt(-1);
                }
            }
        }
        // Flip makes the written bytes readable from position zero.
        buf.flip();
        return buf;
    }

    /**
     * Reads in exactly the order serialize writes, starting at the buffer's current position. Key,
     * family and qualifier are always allocated from their prefixes, while a -1 value length
     * passes null as the KeyValue's value.
     */
    public static HbaseCacheValue read(ByteBuffer byteBuffer){
        int length = byteBuffer.getInt();
        ArrayList<ArrayList<KeyValue>> rows = new ArrayList<>(length);
        for(int i =0;i<length;i++){
            int kvListLength = byteBuffer.getInt();
            ArrayList<KeyValue> kvList = new ArrayList<>(kvListLength);
            rows.add(kvList);
            for(int j=0;j<kvListLength;j++){
                byte[] tempKey = new byte[byteBuffer.getInt()];
                byteBuffer.get(tempKey);
                byte[] tempFamily = new byte[byteBuffer.getInt()];
                byteBuffer.get(tempFamily);
                byte[] tempQualifier = new byte[byteBuffer.getInt()];
                byteBuffer.get(tempQualifier);
                long timestamp = byteBuffer.getLong();
                byte[] tempValue = null;
                int valueLength = byteBuffer.getInt();
                if(valueLength >= 0){
                    tempValue = new byte[valueLength];
                    byteBuffer.get(tempValue);
                }
                kvList.add(new KeyValue(tempKey ,tempFamily ,tempQualifier,timestamp,tempValue));
            }
        }
        return new HbaseCacheValue(rows);
    }



    /**
     * Fully deserializes the buffer, which advances its position. The comparison is then left to
     * HbaseCacheValue's own equals.
     */
    public boolean equals(HbaseCacheValue hbaseCacheValue,ByteBuffer byteBuffer){
        if(hbaseCacheValue == null)
            return false;
        HbaseCacheValue deByteBuffer = read(byteBuffer);

        return hbaseCacheValue.equals(deByteBuffer);
    }
}
