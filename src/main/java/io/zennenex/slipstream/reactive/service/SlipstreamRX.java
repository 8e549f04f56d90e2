/*
 * Holds the module and service names and the configuration keys that the executor service and its
 * parts read. Keys containing %s are templates filled with a name through String.format; for
 * example, REDIS_CONNECTION with "cache" gives slipstream.rx.cache.connection. The REDIS_DEFAULT_
 * keys are the fixed forms without a name.
 */
package io.zennenex.slipstream.reactive.service;

public class SlipstreamRX {

    public static final String MODULE_NAME = "SlipstreamRX";

    public static final String SERVICE_NAME = "SlipstreamRXExecutorService";

    public static final String SLIPSTREAM_RX_PREFIX = "slipstream.rx";

    /**
     * Multiplied by the available processor count and truncated. For example, 1.5 on 8 cores gives
     * 12 event loops. When set, it takes precedence over EVENTLOOP_POOL_SIZE.
     */
    public static final String EVENTLOOP_FACTOR = "slipstream.rx.eventloop.cpu.factor";

    public static final String EVENTLOOP_POOL_SIZE = "slipstream.rx.eventloop.pool.size";

    /**
     * Read as milliseconds. If absent, init uses 100.
     */
    public static final String EVENTLOOP_WARN_TIME_MS = "slipstream.rx.eventloop.execution.warn.time.ms";

    /**
     * Read as milliseconds. If absent, init uses 600. Past this time the Vert.x block report
     * carries a throwable.
     */
    public static final String EVENTLOOP_EXCEPTION_TIME_MS = "slipstream.rx.eventloop.execution.exception.time.ms";

    /**
     * Read as a long into SlipstreamRXOptions, where the default is 30000.
     */
    public static final String JOB_START_TIMEOUT = "slipstream.rx.job.start.timeout.ms";

    /**
     * Read as an int. The default is 100.
     */
    public static final String JOB_UDF_CAPACITY_SIZE = "slipstream.rx.job.udf.capacity.size";

    /**
     * Read as an int. The default is 20.
     */
    public static final String JOB_UDF_DRAIN_SIZE = "slipstream.rx.job.udf.drain.size";

    public static final String JOB_UDF_FORWARD_ORDER = "slipstream.rx.job.udf.forward.order";

    public static final String JOB_UDF_FORWARD_CAPACITY_SIZE = "slipstream.rx.job.udf.forward.capacity.size";

    public static final String JOB_UDF_FORWARD_DRAIN_SIZE = "slipstream.rx.job.udf.forward.drain.size";

    public static final String REDIS_DEFAULT_CONNECTION = "slipstream.rx.redis.connection";

    public static final String REDIS_DEFAULT_MAX_WAITING_HANDLERS = "slipstream.rx.redis.max.waiting.handlers";

    public static final String REDIS_DEFAULT_MAX_NESTED_ARRAYS = "slipstream.rx.redis.max.nested.arrays";

    public static final String REDIS_DEFAULT_MASTER_NAME = "slipstream.rx.redis.master.name";

    public static final String REDIS_DEFAULT_ROLE = "slipstream.rx.redis.role";

    public static final String REDIS_DEFAULT_USE_REPLICAS = "slipstream.rx.redis.replicas";

    public static final String REDIS_DEFAULT_TYPE = "slipstream.rx.redis.type";

    public static final String REDIS_DEFAULT_POOL_CLEANER_INTERVAL = "slipstream.rx.redis.pool.cleaner.interval";

    public static final String REDIS_DEFAULT_MAX_POOL_SIZE = "slipstream.rx.redis.max.pool.size";

    public static final String REDIS_DEFAULT_MAX_POOL_WAITING = "slipstream.rx.redis.max.pool.waiting";

    public static final String REDIS_DEFAULT_POOL_RECYCLE_TIMEOUT = "slipsteam.rx.redis.pool.recycle.timeout";

    /**
     * Template. Fill the %s with a name before looking the key up.
     */
    public static final String REDIS_CONNECTION = "slipstream.rx.%s.connection";

    public static final String REDIS_MAX_WAITING_HANDLERS = "slipstream.rx.%s.max.waiting.handlers";

    public static final String REDIS_MAX_NESTED_ARRAYS = "slipstream.rx.%s.max.nested.arrays";

    public static final String REDIS_MASTER_NAME = "slipstream.rx.%s.master.name";

    public static final String REDIS_ROLE = "slipstream.rx.%s.role";

    public static final String REDIS_USE_REPLICAS = "slipstream.rx.%s.use.replicas";

    public static final String REDIS_TYPE = "slipstream.rx.%s.type";

    public static final String REDIS_POOL_CLEANER_INTERVAL = "slipstream.rx.%s.pool.cleaner.interval";

    public static final String REDIS_MAX_POOL_SIZE = "slipstream.rx.%s.max.pool.size";

    public static final String REDIS_MAX_POOL_WAITING = "slipstream.rx.%s.max.pool.waiting";

    public static final String REDIS_POOL_RECYCLE_TIMEOUT = "slipsteam.rx.%s.pool.recycle.timeout";

    /**
     * Template with the same %s rule. The filled key names a config entry for HBase.
     */
    public static final String HBASE_CONFIG_FILE = "slipstream.rx.%s.config";

}
