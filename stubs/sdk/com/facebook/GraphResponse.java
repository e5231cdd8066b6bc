/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook;

/** No Graph server is reached here, so a response carries nothing. */
public class GraphResponse {
}
