/*
 * Holds the job start timeout and the UDF and forward capacity and drain sizes. The executor
 * service fills one instance from configuration and passes it to its verticles. The no-arg
 * constructor applies the DEFAULT_ and DAFAULT_ constants. The copy constructor copies all five
 * fields, but given null it leaves every field at zero rather than the defaults. Setters return
 * this so calls can be chained.
 */
package io.zennenex.slipstream.reactive.service;

public class SlipstreamRXOptions {

    /**
     * The matching configuration key ends in .ms, so this is 30 seconds.
     */
    public static final long DEFAULT_JOB_START_TIMEOUT = 30000;

    public static final int DEFAULT_UDF_CAPACITY_SIZE = 100;

    public static final int DAFAULT_UDF_DRAIN_SIZE = 20;

    public static final int DEFAULT_UDF_FORWARD_CAPACITY_SIZE = 100;

    public static final int DEFAULT_UDF_FORWARD_DRAIN_SIZE = 20;

    private long jobStartTimeout;

    private int udfCapacitySize;

    private int udfDrainSize;

    private int udfForwardCapacitySize;

    private int udfForwardDrainSize;

    public SlipstreamRXOptions() {
        jobStartTimeout = DEFAULT_JOB_START_TIMEOUT;
        udfCapacitySize = DEFAULT_UDF_CAPACITY_SIZE;
        udfDrainSize = DAFAULT_UDF_DRAIN_SIZE;
        udfForwardCapacitySize = DEFAULT_UDF_FORWARD_CAPACITY_SIZE;
        udfForwardDrainSize = DEFAULT_UDF_FORWARD_DRAIN_SIZE;
    }

    /**
     * A null argument skips every assignment, so the timeout and all four sizes stay 0.
     */
    public SlipstreamRXOptions(SlipstreamRXOptions options) {
        if(options != null) {
            this.jobStartTimeout = options.jobStartTimeout;
            this.udfCapacitySize = options.udfCapacitySize;
            this.udfDrainSize = options.udfDrainSize;
            this.udfForwardCapacitySize = options.udfForwardCapacitySize;
            this.udfForwardDrainSize = options.udfForwardDrainSize;
        }
    }

    public long getJobStartTimeout() {
        return jobStartTimeout;
    }

    /**
     * Init calls this and the other setters inside Optional.map, only when the configuration key
     * is present.
     */
    public SlipstreamRXOptions setJobStartTimeout(long jobStartTimeout) {
        this.jobStartTimeout = jobStartTimeout;
        return this;
    }

    public int getUdfCapacitySize() {
        return udfCapacitySize;
    }

    public SlipstreamRXOptions setUdfCapacitySize(int udfCapacitySize) {
        this.udfCapacitySize = udfCapacitySize;
        return this;
    }

    public int getUdfDrainSize() {
        return udfDrainSize;
    }

    public SlipstreamRXOptions setUdfDrainSize(int udfDrainSize) {
        this.udfDrainSize = udfDrainSize;
        return this;
    }

    public int getUdfForwardCapacitySize() {
        return udfForwardCapacitySize;
    }

    public SlipstreamRXOptions setUdfForwardCapacitySize(int udfForwardCapacitySize) {
        this.udfForwardCapacitySize = udfForwardCapacitySize;
        return this;
    }

    public int getUdfForwardDrainSize() {
        return udfForwardDrainSize;
    }

    public SlipstreamRXOptions setUdfForwardDrainSize(int udfForwardDrainSize) {
        this.udfForwardDrainSize = udfForwardDrainSize;
        return this;
    }
}
