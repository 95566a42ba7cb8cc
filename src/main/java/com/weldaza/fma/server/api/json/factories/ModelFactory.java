/*
 * This is the contract FactoryUtil.createList depends on: returning null for a null object is what
 * makes it skip array entries that are not objects.
 */
package com.weldaza.fma.server.api.json.factories;

import org.json.JSONObject;

/**
 * Builds a model from its JSON representation. create(null) returns null, and a missing or null
 * key leaves its property unset.
 */
public interface ModelFactory<T> {
    T create(JSONObject json);
}
