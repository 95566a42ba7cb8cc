/*
 * Adds nothing to PKVBaseResponse; an add-client answer exposes only its success flag and errors.
 */
package com.weldaza.fma.model;

public class PKVAddClientResponse extends PKVBaseResponse {
}
