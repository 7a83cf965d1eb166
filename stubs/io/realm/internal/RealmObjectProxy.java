/*
 * Stand-in for Realm's RealmObjectProxy (the real library needs phone-only native code): a small
 * replacement written from DownFileSheet's use. Only generated managed subclasses implement it,
 * and this replacement generates none.
 */
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
