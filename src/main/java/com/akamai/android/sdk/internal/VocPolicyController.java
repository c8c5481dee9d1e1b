/*
 * Stores and looks up feed policies through the content resolver, so every read and write goes to
 * the provider's feedpolicy table and nothing is kept in this object. storePolicy turns a
 * downloaded JSON array into rows keyed by policyid. getPolicy later finds the row whose policyid
 * equals the item's policy name and reduces it to a VocFeedPolicy. Only displaywhenoffline is read
 * back; policytype and mincontentexpiry are written but not used here.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.VocFeedPolicy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed policies in the provider's feedpolicy table. A manifest item names its policy in
 * "policyName", which becomes the item's policyid; the policy download is a JSON array of objects
 * {"policyName", "policyType", "displayWhenOffline", "minContentExpiry"}.
 */
public class VocPolicyController {

    public VocPolicyController() {
    }

    /**
     * The stored policy the item names, or null when it names none or that policy is not stored.
     * With several rows for the name (one per policy type), the first is used. A row without a
     * displaywhenoffline value allows offline display.
     */
    public VocFeedPolicy getPolicy(Context context, AnaFeedItem item) {
        if (context == null || item == null || TextUtils.isEmpty(item.getPolicyId())) {
            return null;
        }

        VocFeedPolicy policy = null;
        // The policy name is bound as a selection argument, so quotes or other SQL characters in
        // it cannot change the query.
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEED_POLICY, null,
                "policyid=?", new String[]{item.getPolicyId()}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column = cursor.getColumnIndex("displaywhenoffline");
                // Example: a stored 0 gives a policy that forbids offline display, while 1, NULL
                // or a cursor without the column all give true.
                policy = new VocFeedPolicy(column == -1 || cursor.isNull(column) || cursor.getInt(column) != 0);
            }
            // The cursor is closed on every path that obtained one, whether or not it had a row.
            cursor.close();
        }
        return policy;
    }

    /**
     * Adds or replaces one row per policy object. Entries without a policyName are skipped; a
     * missing policyType is stored as "", a missing displayWhenOffline as true and a missing
     * minContentExpiry as 0.
     */
    public void storePolicy(Context context, JSONArray policies) {
        if (context == null || policies == null) {
            return;
        }

        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (int i = 0; i < policies.length(); i++) {
            JSONObject policy = policies.optJSONObject(i);
            if (policy == null || TextUtils.isEmpty(policy.optString("policyName"))) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("policyid", policy.optString("policyName"));
            values.put("policytype", policy.optString("policyType", ""));
            // The flag is stored as 1 or 0, so getPolicy's getInt(...) != 0 check reads the same
            // boolean back.
            values.put("displaywhenoffline", policy.optBoolean("displayWhenOffline", true) ? 1 : 0);
            values.put("mincontentexpiry", policy.optLong("minContentExpiry", 0));
            rows.add(values);
        }

        if (!rows.isEmpty()) {
            // All valid rows go in one bulkInsert, and an array with no valid entries never
            // touches the provider.
            context.getContentResolver().bulkInsert(AnaProviderContract.CONTENT_URI_FEED_POLICY,
                    rows.toArray(new ContentValues[rows.size()]));
        }
    }
}
