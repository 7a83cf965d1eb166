/*
 * Realm model for one download record: a unique name with url, path, originalName, a startPoint
 * and a total. The public getters and setters go through the realmGet$/realmSet$ methods instead
 * of the fields, so a Realm proxy subclass that overrides those methods reads and writes the
 * database. On an unmanaged object those methods simply touch the fields below. CacheManager
 * deletes every row of this table when the cache is cleared.
 */
package com.dortalin.android_web.db.sheet;

import io.realm.DownFileSheetRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class DownFileSheet extends RealmObject implements DownFileSheetRealmProxyInterface {

    /**
     * Primary key: Realm keeps at most one row per name, so each record is looked up by it.
     */
    @PrimaryKey
    private String name;
    private long startPoint;
    private String url;
    private String path;
    private String originalName;
    private long total;

    public DownFileSheet() {
        // Only a Realm proxy instance gets its object context injected; a plain new
        // DownFileSheet() stays unmanaged until it is copied into a Realm.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public long getStartPoint() {
        return realmGet$startPoint();
    }

    public void setStartPoint(long startPoint) {
        realmSet$startPoint(startPoint);
    }

    public String getUrl() {
        return realmGet$url();
    }

    public void setUrl(String url) {
        realmSet$url(url);
    }

    public String getPath() {
        return realmGet$path();
    }

    public void setPath(String path) {
        realmSet$path(path);
    }

    public String getOriginalName() {
        return realmGet$originalName();
    }

    public void setOriginalName(String originalName) {
        realmSet$originalName(originalName);
    }

    public long getTotal() {
        return realmGet$total();
    }

    public void setTotal(long total) {
        realmSet$total(total);
    }

    /**
     * Field-level accessors required by DownFileSheetRealmProxyInterface; keep them in step with
     * the fields when a column is added or renamed.
     */
    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$originalName() {
        return originalName;
    }

    @Override
    public String realmGet$path() {
        return path;
    }

    @Override
    public long realmGet$startPoint() {
        return startPoint;
    }

    @Override
    public long realmGet$total() {
        return total;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$originalName(String originalName) {
        this.originalName = originalName;
    }

    @Override
    public void realmSet$path(String path) {
        this.path = path;
    }

    @Override
    public void realmSet$startPoint(long startPoint) {
        this.startPoint = startPoint;
    }

    @Override
    public void realmSet$total(long total) {
        this.total = total;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }
}
