/*
 * Adds nothing to PKVBaseResponse; a redeem answer carries only its success flag and errors.
 */
package com.weldaza.fma.model;

public class PKVRedeemPointsResponse extends PKVBaseResponse {
}
