/*
 * Stand-in for Google Play services' App Set id client: the id is a random one, made on the first
 * request and kept on the device, as Play services keeps it.
 */
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class AppSetIdClient {
    private final Context context;

    AppSetIdClient(Context context) {
        this.context = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        SharedPreferences device = context.getSharedPreferences("play_services_appset", Context.MODE_PRIVATE);
        String id = device.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            device.edit().putString("id", id).commit();
        }
        // Already complete when returned, unlike Play services, whose task completes later.
        return Tasks.forResult(new AppSetIdInfo(id));
    }
}
