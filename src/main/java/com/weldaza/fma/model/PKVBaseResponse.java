/*
 * Base of the loyalty-points answers. The subclasses here add payload fields but share this
 * success and error handling.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * Common part of the loyalty-points answers: {"success": true|false, "errors": [...]}.
 */
public class PKVBaseResponse {
    private Boolean success;
    private List<PKVErrorCode> errors;

    public boolean isSuccess() {
        return Boolean.TRUE.equals(success);
    }

    /**
     * Not the negation of isSuccess: a null flag makes both isSuccess and isFailure return false,
     * so a missing flag counts as neither outcome.
     */
    public boolean isFailure() {
        return Boolean.FALSE.equals(success);
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public List<PKVErrorCode> getErrors() {
        return errors;
    }

    public void setErrors(List<PKVErrorCode> errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        // getClass().getSimpleName() makes each subclass print its own name, e.g.
        // "PKVRedeemPointsResponse [success=true, errors=null]".
        return getClass().getSimpleName() + " [success=" + success + ", errors=" + errors + "]";
    }
}
