// Stand-in for the Branch.io SDK's BranchError: a type only; no Branch request fails here.
package io.branch.referral;

public abstract class BranchError {
    public abstract String getMessage();
}
