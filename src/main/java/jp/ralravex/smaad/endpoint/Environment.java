/*
 * Declares three package-private constants, Debug, Staging and Release, with no fields or
 * behaviour.
 */
package jp.ralravex.smaad.endpoint;

enum Environment {
    Debug,
    Staging,
    Release;
}
