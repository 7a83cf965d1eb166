/*
 * Declares paired realmGet$ and realmSet$ accessors for six fields: path, url, name, originalName,
 * and the long values startPoint and total.
 */
package io.realm;

public interface DownFileSheetRealmProxyInterface {
    String realmGet$path();
    public void realmSet$path(String value);
    String realmGet$url();
    void realmSet$url(String value);
    String realmGet$name();
    void realmSet$name(String value);
    String realmGet$originalName();
    void realmSet$originalName(String value);
    long realmGet$startPoint();
    void realmSet$startPoint(long value);
    long realmGet$total();
    void realmSet$total(long value);
}
