// Stand-in for the Branch.io SDK's standard event names: the app uses none of them.
package io.branch.referral.util;

public enum BRANCH_STANDARD_EVENT {
}
