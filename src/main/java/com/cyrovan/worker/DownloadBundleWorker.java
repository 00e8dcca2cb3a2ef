/*
 * Background worker that downloads every audio file of one bundle into the app's private files
 * directory. doWork looks up the bundle, reads the stored token and ends early with a message when
 * the token is empty or the bundle has expired. Otherwise it sums the bundle's size and calls
 * download for each file in order. download posts a JSON request to the backend and streams the
 * response into the file. contentLength and totalBytesRead are shared across all these calls, so
 * each progress update is a percentage of the whole bundle.
 */
package com.cyrovan.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkerParameters;

import com.cyrovan.BuildConfig;
import com.cyrovan.Parser;
import com.cyrovan.R;
import com.cyrovan.gsonmodel.AudioFile;
import com.cyrovan.gsonmodel.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadBundleWorker extends BaseWorker {
  /**
   * Set once in doWork before any download and used as the divisor for progress.
   */
  long contentLength = 0;
  /**
   * Grows across all files, including the complete ones that are skipped.
   */
  long totalBytesRead = 0;
  Bundle bundle;
  String token;
  public DownloadBundleWorker(
          @NonNull Context context,
          @NonNull WorkerParameters params
  ) {
    super(context, params);
    // Publishes 0 progress with an empty bundle id before doWork runs.
    setProgressAsync(new Data.Builder()
            .putInt("progress", 0)
            .putString("bundle", "")
            .build());
  }

  /**
   * Expects doWork to have set bundle, token and contentLength already.
   */
  private void download(@NonNull AudioFile file, String orderId) throws IOException, JSONException {

    String localFileName = file.fileName, fileId = file.id;
    Context ctx = getApplicationContext();
    // Points to the same place openFileOutput writes to, so the length check reads the file that
    // would be overwritten.
    File localFile = new File( ctx.getFilesDir(), localFileName );

    // Skip files that are already completely downloaded
    if ( localFile.exists() && localFile.length() == file.contentLength ) {
      // counted as read, as contentLength counts it too
      totalBytesRead += file.contentLength;
      return;
    }
    // MODE_PRIVATE without append truncates the file, so an incomplete file is fetched again from
    // its first byte.
    FileOutputStream fos = ctx.openFileOutput( localFileName, Context.MODE_PRIVATE );

    RequestBody body = RequestBody.create(
            MediaType.parse("application/json"),
            new JSONObject()
                    .put("contextToken", token)
                    .put("action", "download")
                    .put("file", fileId)
                    .put("orderId", orderId)
                    .toString() );

    // addHeader appends, so both Accept values are sent.
    Request request = new Request.Builder()
            .url(BuildConfig.SHOPWARE_BACKEND)
            .post(body)
            .addHeader("Connection", "close")
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .addHeader("Accept", "application/octet-stream")
            .build();

    OkHttpClient client = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();

    BufferedSource source = null;
    BufferedSink sink = null;
    try {
      Response response = client.newCall(request).execute();

      // The IOException reaches doWork, which answers with retry; the finally block still closes
      // fos.
      if ( !response.isSuccessful() ) {
        response.close();
        throw new IOException("Unexpected code " + response);
      }

      source = response.body().source();
      sink = Okio.buffer(Okio.sink(fos));
      Buffer sinkBuffer = sink.getBuffer();

      int progress;
      long bytesRead;
      // Reads up to 8192 bytes straight into the sink's buffer; emit then writes them to the file,
      // and read returns -1 at the end of the body.
      while (( bytesRead = source.read( sinkBuffer, 8192 )) != -1 ) {
        sink.emit();
        totalBytesRead += bytesRead;

        // Multiplies in long before dividing. For example, 250 of 1000 bytes gives 25.
        progress = (int) ( (totalBytesRead * 100) / contentLength );
        System.out.println(progress + " of " + localFileName + " " + fileId );

        setProgressAsync(new Data.Builder()
                .putInt("progress", progress)
                .putLong("contentLength", contentLength)
                .putLong("totalBytesRead", totalBytesRead)
                .putString("bundle", bundle.id )
                .build());
        // Progress is passed as text and parsed back to an int for the notification bar.
        setForegroundAsync(createForegroundInfo("" + progress));
      }
      // Writes any bytes still buffered before the streams are closed.
      sink.flush();

    } finally {
      // Closing the sink also closes fos; without a sink, fos is closed on its own.
      if (sink != null) {
        Util.closeQuietly(sink);
      }
      Util.closeQuietly(fos);
      if (source != null) {
        Util.closeQuietly(source);
      }
    }
  }

  @Override
  public Result doWork() {

    String bundleId = getInputData().getString( "BUNDLE" );
    try {
      // A failed lookup is a final failure, not a retry.
      bundle = Parser.getBundleById( bundleId );
    } catch (IOException e) {
      e.printStackTrace();
      return Result.failure();
    }
    token = tokenPref.getString("TOKEN", "");
    // A missing token ends as success with progress 100 and the EMPTY_TOKEN code, and nothing is
    // downloaded.
    if ( token.isEmpty() ) {
      return Result.success(new Data.Builder()
              .putString("bundle", bundleId)
              .putInt("progress", 100)
              .putLong("contentLength", 0)
              .putLong("totalBytesRead", 0)
              .putString("message", "EMPTY_TOKEN" )
              .build());
    }
    if ( bundle.expired ) {
      return Result.success(new Data.Builder()
              .putString("bundle", bundleId)
              .putInt("progress", 100)
              .putLong("contentLength", 0)
              .putLong("totalBytesRead", 0)
              .putString("message", "BUNDLE_EXPIRED" )
              .build());
    }
    // Computed before the loop so the percentage covers all files, not just the current one.
    contentLength = bundle.getContentLength();
    // The first error stops the loop with retry. On the next run, files already at full length are
    // skipped, so the download resumes at the first incomplete file.
    for (AudioFile file : bundle.files ) {
      try {
        download(file, bundle.orderId);
      } catch ( IOException | JSONException e ) {
        e.printStackTrace();
        return Result.retry();
      }
    }
    return Result.success(new Data.Builder()
            .putString("bundle", bundleId)
            .putInt("progress", 100)
            .putLong("contentLength", contentLength)
            .putLong("totalBytesRead", totalBytesRead)
            .putString("message", "BUNDLE_DOWNLOADED")
            .build());
  }

  private ForegroundInfo createForegroundInfo(String progress) {
    // Build a progress notification for the foreground service

    Context context = getApplicationContext();
    String id = context.getString(R.string.notification_channel_id);
    String title = context.getString(R.string.notification_title);
    // Notification channels exist only from API 26, which is why createChannel runs only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createChannel();
    }

    // Silent, ongoing notification with a determinate bar whose maximum is 100.
    Notification notification = new NotificationCompat.Builder(context, id)
            .setContentTitle(title)
            .setTicker(title)
            .setSilent(true)
            .setSmallIcon(R.drawable.ic_work_notification)
            .setOngoing(true)
            .setProgress(100, Integer.parseInt(progress), false)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .build();

    // Each update uses the same id, so the notification is replaced in place; the id comes from
    // input "ID" and defaults to 1.
    int notificationId = getInputData().getInt("ID", 1);

    return new ForegroundInfo(notificationId, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private void createChannel() {
    Context context = getApplicationContext();
    CharSequence name = "Foreground Service Channel";
    int importance = NotificationManager.IMPORTANCE_DEFAULT;
    // Uses the same channel id as the notification builder; creating a channel that already exists
    // adds no second channel.
    NotificationChannel channel = new NotificationChannel(context.getString(R.string.notification_channel_id), name, importance);
    NotificationManager notificationManager =
            context.getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(channel);

  }
}
