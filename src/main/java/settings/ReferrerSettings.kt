/*
 * Declares an empty settings type that the referrer tests pass to DelegatingHandler.
 */
package settings

class ReferrerSettings
