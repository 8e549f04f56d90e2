// Stand-in for the typed store's generated protocol classes. The metadata znode holds plain
// java.util.Properties text:
//   rowkey=STRING                      the row key's type
//   column.<family>.<qualifier>=INT    one type per column (types: PrimaryDataType)
//   index.<name>=<family>:<qualifier>:<segmentLength>[,...]   a global combine index
package org.apache.hadoop.hbase.protobuf.generated;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

public final class HyperbaseProtos {

    public static final class HyperbaseMetadata {

        private final Properties properties;

        private HyperbaseMetadata(Properties properties) {
            this.properties = properties;
        }

        public static HyperbaseMetadata parseFrom(byte[] data) throws IOException {
            Properties properties = new Properties();
            properties.load(new ByteArrayInputStream(data));
            return new HyperbaseMetadata(properties);
        }

        public Properties getProperties() {
            return properties;
        }
    }
}
