// Stand-in for the stream engine's base of the services its executor loads.
package io.zennenex.nucleon.executor;

import io.zennenex.nucleon.SparkConf;

public abstract class BaseExecutorService {

    protected SparkConf conf;

    protected ExecutorBackendAdapter executorBackendAdapter;

    public void init(SparkConf conf, ExecutorBackendAdapter executorBackendAdapter) {
        this.conf = conf;
        this.executorBackendAdapter = executorBackendAdapter;
    }

    public abstract void stop();

    public abstract String serviceName();

    public abstract String moduleName();
}
