// Stand-in for the Facebook Android SDK 3.x interface com.facebook.model.GraphUser (sign-in service not available here).
package com.facebook.model;

/**
 * Only id and name here, while the SDK's GraphUser extends GraphObject and has more getters.
 */
public interface GraphUser {
    String getId();

    String getName();
}
