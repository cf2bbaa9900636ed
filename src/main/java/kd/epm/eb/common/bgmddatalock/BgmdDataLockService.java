/*
 * Hands out one shared lock cache per model and business model pair, built on the first request
 * for that pair and never dropped by this class; the concurrent map lets threads share entries.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BgmdDataLockService {
    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    private final Map<String, IBgmdDataLockCache> caches = new ConcurrentHashMap<>();

    private BgmdDataLockService() {
    }

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    /** The lock rows of the model and business model, loaded once per pair. */
    public IBgmdDataLockCache getDataLockCache(Long modelId, Long bizModelId) {
        // The key joins both ids with a bar, so model 5 without a business model becomes "5|null",
        // a separate entry from "5|7".
        return caches.computeIfAbsent(modelId + "|" + bizModelId, k -> new BgmdDataLockCache(modelId, bizModelId));
    }
}
