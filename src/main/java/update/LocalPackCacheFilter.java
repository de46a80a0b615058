package update;

import java.util.function.Predicate;

public final class LocalPackCacheFilter implements Predicate<String> {

    public static final LocalPackCacheFilter INSTANCE = new LocalPackCacheFilter();

    @Override
    public final boolean test(String value) {
        // Case-sensitive: both the prefix and the ".zip" suffix must match exactly.
        return value.startsWith("local_pack_cache") && value.endsWith(".zip");
    }
}
