package app.jobs

object NetworkPolicy {
    fun isAtLeast8(sdkInt: Int) = sdkInt >= 8
    /**
     * Merge per-mode metadata maps into a single flattened map. CLOUD entries override
     * TCP entries; HTTP entries are only used for keys that are still missing.
     */
    fun mergeModes(byMode: Map<String, Map<String, Boolean>?>): Map<String, Boolean> {
        val merged = mutableMapOf<String, Boolean>()
        byMode["TCP"]?.let { merged.putAll(it) }
        // Applied after TCP, so CLOUD wins: TCP {a=true} and CLOUD {a=false} give a=false.
        byMode["CLOUD"]?.let { merged.putAll(it) }
        byMode["HTTP"]?.let {
            // HTTP fills any missing keys
            for ((k, v) in it) if (!merged.containsKey(k)) merged[k] = v
        }
        return merged
    }

    /**
     * Decide whether all batch thresholds are met.
     */
    fun meetsBatchThreshold(smsPer: Int, batchSize: Int, totalSpan: Int, elapsedMs: Long): Boolean {
        // 30000 ms is 30 seconds; a zero smsPer or totalSpan always fails.
        return smsPer > 0 && batchSize >= smsPer && totalSpan > 0 && elapsedMs >= 30000L
    }
}
