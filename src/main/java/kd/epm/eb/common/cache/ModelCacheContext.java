package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

public class ModelCacheContext {
    private static final Map<Long, IModelCacheHelper> CACHES = new ConcurrentHashMap<>();

    private ModelCacheContext() {
    }

    /** The model's cache, loaded from the store on first use and kept per model id. */
    public static IModelCacheHelper getOrCreate(Long modelId) {
        // A null model id shares the entry under key 0. Entries are never removed here, so each
        // model is loaded once.
        return CACHES.computeIfAbsent(modelId == null ? 0L : modelId, ModelCacheHelper::new);
    }
}
