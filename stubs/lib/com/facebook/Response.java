// Stand-in for the Facebook Android SDK 3.x class com.facebook.Response (sign-in service not available here).
package com.facebook;

/**
 * Empty in this stub, unlike the SDK's Response, which offers getError and the returned graph
 * object.
 */
public class Response {
}
