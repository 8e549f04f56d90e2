/*
 * Renders an asynchbase ClientStats snapshot and a list of per-region-client stats as one string
 * for logging. The string starts with "HBase client stats:", then four braced groups on the same
 * line: RPC counts, queued and in-flight work, region lookups and connections. After these comes
 * one indented line per region client.
 */
package io.zennenex.slipstream.reactive.client.hbase;

import java.util.List;

import org.hbase.async.ClientStats;
import org.hbase.async.RegionClientStats;

/**
 * Renders asynchbase's client counters, and one line per region client, as readable text.
 */
public class HbaseStatsFormatter {

    /**
     * regionClientStats must not be null, because the for-each dereferences it. An empty list
     * yields only the summary line.
     */
    public static String formatClientStats(ClientStats stats, List<RegionClientStats> regionClientStats) {
        StringBuilder sb = new StringBuilder("HBase client stats:");
        // Counters of RPCs by kind; the increments slot is filled from atomicIncrements().
        sb.append(String.format(" rpcs{gets=%d, puts=%d, deletes=%d, scans=%d, scannersOpened=%d, appends=%d, increments=%d, rowLocks=%d, flushes=%d}",
                stats.gets(), stats.puts(), stats.deletes(), stats.scans(), stats.scannersOpened(), stats.appends(),
                stats.atomicIncrements(), stats.rowLocks(), stats.flushes()));
        // Work not yet answered: in-flight, pending and batched RPCs, plus the RPCs held back by
        // NoSuchRegionException and the count of those exceptions.
        sb.append(String.format(" pending{inflight=%d, pending=%d, batched=%d, batchedSent=%d, delayedByNSRE=%d, NSRE=%d}",
                stats.inflightRPCs(), stats.pendingRPCs(), stats.pendingBatchedRPCs(), stats.numBatchedRpcSent(),
                stats.numRpcDelayedDueToNSRE(), stats.noSuchRegionExceptions()));
        sb.append(String.format(" lookups{root=%d, metaUncontended=%d, metaContended=%d}",
                stats.rootLookups(), stats.uncontendedMetaLookups(), stats.contendedMetaLookups()));
        // Connection lifetime counters, with the current number of region clients and how many of
        // them are dead.
        sb.append(String.format(" connections{created=%d, idleClosed=%d, regionClients=%d, dead=%d}",
                stats.connectionsCreated(), stats.idleConnectionsClosed(), stats.regionClients(), stats.deadRegionClients()));
        for (RegionClientStats region : regionClientStats) {
            // %n inserts the platform line separator, so each region client starts its own line
            // indented by two spaces after the summary.
            sb.append(String.format("%n  region client %s: dead=%s, sent=%d, inflight=%d, pending=%d, batched=%d, timedOut=%d, responsesTimedOut=%d, responsesUnknown=%d, writesBlocked=%d",
                    region.remoteEndpoint(), region.isDead(), region.rpcsSent(), region.inflightRPCs(), region.pendingRPCs(),
                    region.pendingBatchedRPCs(), region.rpcsTimedout(), region.rpcResponsesTimedout(),
                    region.rpcResponsesUnknown(), region.writesBlocked()));
        }
        return sb.toString();
    }
}
