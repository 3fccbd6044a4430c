/*
 * On each broadcast, asks the expansion downloader library to start FuseDownloaderService if a
 * download is required; a NameNotFoundException from that check only prints its stack trace.
 */
package com.lorvibex.xfighters2012;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class FuseAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    context, intent, FuseDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
