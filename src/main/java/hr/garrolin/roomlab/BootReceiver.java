package hr.garrolin.roomlab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Records when the box last booted; the settings screen shows it.
 */
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
      context.getSharedPreferences("lab", Context.MODE_PRIVATE).edit().putLong("lastBoot", System.currentTimeMillis()).apply();
  }
}
