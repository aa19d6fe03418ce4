/*
 * Stand-in for the Branch deep-link SDK's BranchUniversalObject (the SDK's servers can't be had
 * here): the content a link points to. It carries no metadata here; getLinkBuilder gives a
 * builder for a link with the given LinkProperties' control params.
 */
package io.branch.indexing;

import android.content.Context;

import io.branch.referral.BranchShortLinkBuilder;
import io.branch.referral.util.LinkProperties;

import java.util.Map;

public class BranchUniversalObject {

    public BranchShortLinkBuilder getLinkBuilder(Context context, LinkProperties linkProperties) {
        BranchShortLinkBuilder builder = new BranchShortLinkBuilder(context);
        for (Map.Entry<String, String> param : linkProperties.getControlParams().entrySet()) {
            builder.addParameters(param.getKey(), param.getValue());
        }
        return builder;
    }
}
