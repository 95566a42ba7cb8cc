/*
 * Turns a server error-code string into an enum, so callers can branch on known errors.
 */
package com.weldaza.fma.model;

/**
 * One error of a loyalty-points answer: {"code": "...", "message": "..."}.
 */
public class PKVErrorCode {

    public enum PKVErrorCodes {
        PKVNotEnoughPointsError("NOT_ENOUGH_POINTS"),
        PKVUnknownError(null);

        private final String code;

        PKVErrorCodes(String code) {
            this.code = code;
        }

        /**
         * Matches ignoring case, so "not_enough_points" gives PKVNotEnoughPointsError. A null or
         * unrecognised code returns PKVUnknownError, because that constant's own null code is
         * skipped rather than matched.
         */
        public static PKVErrorCodes fromCode(String code) {
            for (PKVErrorCodes value : values()) {
                if (value.code != null && value.code.equalsIgnoreCase(code)) {
                    return value;
                }
            }
            return PKVUnknownError;
        }
    }

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Recomputed on every call from the current code string, so a later setCode changes the
     * result.
     */
    public PKVErrorCodes getCodeType() {
        return PKVErrorCodes.fromCode(code);
    }

    @Override
    public String toString() {
        return "PKVErrorCode [code=" + code + ", message=" + message + "]";
    }
}
