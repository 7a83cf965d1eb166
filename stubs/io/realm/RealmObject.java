/*
 * Stand-in for Realm's RealmObject (the real library needs phone-only native code): a small
 * replacement written from the app's calls; the base class of a stored record (DownFileSheet).
 */
package io.realm;

public abstract class RealmObject {
}
