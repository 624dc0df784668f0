// Stand-in for the platform's application metadata cache: the "app <number> <id>" lines of entities.meta.
package kd.bos.entity;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        AppInfo app = EntityMetadataCache.getApp(appNumber);
        if (app == null) {
            throw new IllegalArgumentException("application '" + appNumber + "' is not declared in " + EntityMetadataCache.RESOURCE);
        }
        return app;
    }
}
