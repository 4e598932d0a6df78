/*
 * Lombok value types for platforms, users and accounts, plus a process-wide registry of platforms
 * kept by id and by name. registerPlatform writes both maps, and the getPlatform overloads return
 * null for unknown keys.
 */
package jp.dorravel.lib.bonds;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

public class Bonds {

    @lombok.Data
    public static final class Platform implements BondsPlatform {

        private final int id;
        @NonNull
        private final String name;
    }

    @lombok.Data
    public static final class User implements BondsUser {

        @NonNull
        private final String userId;
        private final JsonObject metaData;
    }

    @lombok.Data
    public static final class Account implements BondsAccount, BondsUser {

        private final int accountId;
        @NonNull
        private final String userId;
        private final int platformId;
        private final JsonObject metaData;
    }

    /* ----------- static ------------ */

    private static final Map<Integer, Platform> PLATFORM_ID_MAP = new HashMap<>();
    private static final Map<String, Platform> PLATFORM_NAME_MAP = new HashMap<>();

    /**
     * A second platform with the same id or the same name replaces the earlier entry in that map
     * only.
     */
    public static void registerPlatform(Platform platform) {
        PLATFORM_ID_MAP.put(platform.getId(), platform);
        PLATFORM_NAME_MAP.put(platform.getName(), platform);
    }

    public static Platform getPlatform(int id) {
        return PLATFORM_ID_MAP.get(id);
    }

    public static Platform getPlatform(String name) {
        return PLATFORM_NAME_MAP.get(name);
    }
}
