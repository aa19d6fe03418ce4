/*
 * Stand-in for the Branch deep-link SDK's install-referrer listener (the SDK's servers can't be
 * had here). It keeps the "link_click_id" named in the Play install referrer, so the first session
 * (Branch.initSession) answers with that link's params when it is a link made on this device.
 */
package io.branch.referral;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class InstallListener {

    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        String linkClickId = Uri.parse("?" + Uri.decode(referrer)).getQueryParameter("link_click_id");
        if (linkClickId != null) {
            Branch.prefs(context).edit().putString(Branch.KEY_INSTALL_LINK_CLICK_ID, linkClickId).apply();
        }
    }
}
