/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
