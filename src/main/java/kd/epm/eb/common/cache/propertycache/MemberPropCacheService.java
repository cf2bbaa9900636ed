package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

public class MemberPropCacheService {
    private static final Map<Long, MemberPropCache> CACHES = new ConcurrentHashMap<>();

    private MemberPropCacheService() {
    }

    /** The model's property cache, loaded on first use and kept per model id. */
    public static MemberPropCache getOrCreate(Long modelId) {
        // A null model id shares the entry under key 0. Entries are never removed here, so each
        // model is read once.
        return CACHES.computeIfAbsent(modelId == null ? 0L : modelId, MemberPropCache::new);
    }
}
