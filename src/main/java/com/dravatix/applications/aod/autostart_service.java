package com.dravatix.applications.aod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of notificationobserver's night-boundary alarm. It hands the REEVAL on as this
 * package's own broadcast, which notificationobserver and overlayservice listen for.
 */
public class autostart_service extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Dbg.log("autostart", "recv " + intent.getAction());
        Intent reeval = new Intent(notificationobserver.ACTION_REEVAL);
        reeval.setPackage(context.getPackageName());
        context.sendBroadcast(reeval);
    }
}
