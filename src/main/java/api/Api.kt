/*
 * Declares an empty type that serves as the key for per-API client and option maps.
 */
package api

class Api
