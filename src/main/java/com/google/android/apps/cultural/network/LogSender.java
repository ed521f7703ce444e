/*
 * Uploads client logs to the server and keeps failed uploads on disk for a later try. sendLogs
 * decorates and sends a new log. Each success then sends the newest stored ".cultural_log" file,
 * which is deleted before sending and rewritten under the same name if sending fails. The chain
 * stops at the first failure or when no files remain, and only then is the returned future set to
 * null. At most ten files are kept, and the oldest by name are dropped first.
 */
package com.google.android.apps.cultural.network;

import android.util.Log;

import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.resource.NetworkSourcer;
import com.google.android.apps.cultural.io.FileHelper;
import com.google.android.apps.cultural.logging.MobileClientLogDecorator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protos.micro.cultural;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Sends logs to the server.
 */
public class LogSender {
    private static final String TAG = "ci.LogSender";
    /**
     * File names start with a zero-padded millisecond timestamp, so name order is age order; the
     * limit is applied after each store.
     */
    private static final int MAX_STORED_LOGS = 10;
    private final NetworkSourcer networkSourcer;
    private final MobileClientLogDecorator logDecorator;
    private final FileHelper fileHelper;

    /**
     * Creates the log sender.
     */
    public LogSender(NetworkSourcer networkSourcer, MobileClientLogDecorator logDecorator,
                     FileHelper fileHelper) {
        this.networkSourcer = Preconditions.checkNotNull(networkSourcer);
        this.logDecorator = Preconditions.checkNotNull(logDecorator);
        this.fileHelper = Preconditions.checkNotNull(fileHelper);
    }

    /**
     * Sends the provided log first; once it is sent, the persisted logs are sent as well.
     * Should sending fail, the log is persisted. With a null log, only the persisted logs
     * are sent.
     *
     * @param log log to be sent to the server, or null.
     */
    public ListenableFuture<Void> sendLogs(final cultural.logs.MobileClientLog log) {
        final SettableFuture<Void> completeFuture = SettableFuture.create();

        // A non-null log is decorated in place, wrapped alone in a LogRequest and sent with no
        // file name, so a failure saves it under a new name.
        if (log != null) {
            logDecorator.decorate(log);
            final cultural.mobile.LogRequest logRequest = new cultural.mobile.LogRequest();
            logRequest.addLog(log);
            sendLog(null, logRequest, completeFuture);
        } else {
            sendStoredLogs(completeFuture);
        }

        return completeFuture;
    }

    /**
     * filename is the stored file this request came from, or null for a fresh log; it picks the
     * name used if the request has to be saved again.
     */
    private void sendLog(final String filename, final cultural.mobile.LogRequest logRequest,
                         final SettableFuture<Void> completeFuture) {
        ListenableFuture<byte[]> sendResults = sendLog(logRequest);
        Futures.addCallback(sendResults, new FutureCallback<byte[]>() {
            @Override
            public void onFailure(Throwable t) {
                Log.w(TAG, "Failed to send the log", t);
                storeLogRequest(filename, logRequest);
                // A failure ends the chain; stored files not yet sent stay on disk for the next
                // sendLogs call.
                completeFuture.set(null);
            }

            @Override
            public void onSuccess(byte[] result) {
                Log.i(TAG, "Log sent");
                // On success the next newest stored file is sent through this same callback path,
                // until none remain or one fails.
                sendStoredLogs(completeFuture);
            }
        });
    }

    private void sendStoredLogs(SettableFuture<Void> completeFuture) {
        final List<String> logFiles = getCulturalLogFiles();
        if (logFiles.size() > 0) {
            // The last name in sorted order is the newest file.
            String nextFileName = logFiles.get(logFiles.size() - 1);
            sendStoredLogs(nextFileName, completeFuture);
        } else {
            completeFuture.set(null);
        }
    }

    /**
     * Returns package files ending in ".cultural_log", sorted by name, or an empty list when the
     * listing is null.
     */
    private List<String> getCulturalLogFiles() {
        String[] fileList = fileHelper.packageFileList();
        List<String> files;
        if (fileList == null) {
            files = Lists.newArrayList();
        } else {
            Arrays.sort(fileList);
            files = Lists.newArrayList();
            for (String f : fileList) {
                if (f.endsWith(".cultural_log")) {
                    files.add(f);
                }
            }
        }
        return files;
    }

    private void sendStoredLogs(final String nextFileName, SettableFuture<Void> completeFuture) {
        try {
            FileInputStream openFileInput = fileHelper.openFileInput(nextFileName);
            byte[] b = ByteStreams.toByteArray(openFileInput);
            openFileInput.close();
            cultural.mobile.LogRequest logRequest = new cultural.mobile.LogRequest();
            logRequest.mergeFrom(b);
            // Deleted only after it has been read and parsed; sendLog writes it back under the
            // same name if the upload fails.
            fileHelper.deleteFile(nextFileName);

            sendLog(nextFileName, logRequest, completeFuture);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException; a missing file ends
            // the chain without deleting anything.
            Log.i(TAG, "Error in sending logs", e);
            completeFuture.set(null);
        } catch (IOException e) {
            Log.i(TAG, "Error in sending logs", e);
            // A file that cannot be read or parsed is deleted so it is not retried, then the chain
            // ends.
            fileHelper.deleteFile(nextFileName);
            completeFuture.set(null);
        }
    }

    private void storeLogRequest(String filename, cultural.mobile.LogRequest logRequest) {
        try {
            if (filename == null) {
                // Example: 1400000000000 ms becomes "00000001400000000000.cultural_log"; padding
                // to 20 digits keeps name order equal to time order.
                filename = String.format(Locale.ENGLISH, "%020d.cultural_log", System.currentTimeMillis());
            }
            FileOutputStream openFileOutput = fileHelper.openFileOutput(filename);
            // If writing throws, the finally closes the stream quietly and deletes the partial
            // file, and the exception still reaches the outer catch.
            boolean written = false;
            try {
                openFileOutput.write(logRequest.toByteArray());
                openFileOutput.flush();
                openFileOutput.close();
                written = true;
            } finally {
                if (!written) {
                    Closeables.close(openFileOutput, true);
                    fileHelper.deleteFile(filename);
                }
            }

            // Drops the oldest logs beyond the limit.
            List<String> fileList = getCulturalLogFiles();
            // Removes from the front, the oldest names; with eleven files after a store, one is
            // deleted, which can be the just-stored file if it kept an old name.
            while (fileList.size() > MAX_STORED_LOGS) {
                fileHelper.deleteFile(fileList.remove(0));
            }
        } catch (IOException e) {
            // A storage failure is only logged, so that log request is lost.
            Log.i(TAG, "Error in storing logs", e);
        }
    }

    private ListenableFuture<byte[]> sendLog(cultural.mobile.LogRequest logRequest) {
        cultural.mobile.MobileRequest.RequestBody requestBody = new cultural.mobile.MobileRequest.RequestBody();
        requestBody.setLog(logRequest);
        // Only the type and the serialized body are set; the body carries the LogRequest in its
        // log field.
        SourceEntry sourceEntry = new SourceEntry(
                null,
                null,
                null,
                null,
                SourceEntry.Type.NETWORK_REQUEST,
                requestBody.toByteArray());

        // The future yields the response bytes; the callback ignores them and only success or
        // failure matters.
        return networkSourcer.get(sourceEntry);
    }
}
