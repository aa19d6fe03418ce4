/*
 * Stand-in for the Branch deep-link SDK's error type (the SDK's servers can't be had here, so
 * io.branch.* is a local stand-in). The code reads the message through the errorMessage_ field.
 */
package io.branch.referral;

public class BranchError {

    public String errorMessage_;

    public BranchError(String errorMessage) {
        errorMessage_ = errorMessage;
    }

    public String getMessage() {
        return errorMessage_;
    }

    @Override
    public String toString() {
        return errorMessage_;
    }
}
