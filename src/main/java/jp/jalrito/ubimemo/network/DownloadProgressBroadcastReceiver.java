package jp.jalrito.ubimemo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Relays progress broadcasts from DownloadService to native code, and reports completion once per
 * transfer that reaches its end.
 */
public class DownloadProgressBroadcastReceiver extends android.content.BroadcastReceiver {
    @Override
    //Download actions
    public void onReceive(Context context, Intent intent) {

        //get data passed back by the intent
        final Bundle bundle = intent.getExtras();
        final int completePercent = bundle.getInt("completePercent");
        final int totalByte = bundle.getInt("totalByte");
        final int sendID = bundle.getInt("sendID");
        final int fileSize = bundle.getInt("fileSize");
        final int readSize = bundle.getInt("read");

        //Report progress to native code
        FileReciveProgress(completePercent, totalByte, fileSize, sendID, readSize);

        // During an unknown-length download every broadcast carries fileSize -1; the service's
        // closing one sends totalByte as fileSize, so only that last broadcast completes.
        if ((completePercent == 100) || (fileSize >= 0 && totalByte >= fileSize)) {
            FileReciveComplete(sendID);
        }

    }
    private native void FileReciveProgress(int completePercent, int totalByte, int fileSize, int sendID, int readSize);
    private native void FileReciveComplete(int sendID);
}
