/*
 * Loads an exhibit's protobuf through ResourceProvider, turns it into an ExhibitData on the
 * provider executor, and for public exhibits stores a trimmed copy and may start downloading the
 * exhibit's resources. getExhibitData builds a network-request SourceEntry and purges stored data
 * whose hash doesn't match. It hands ResourceProvider a store function, which converts the proto
 * to stored bytes and back, and an extract function chosen by the myExhibit flag. When the proto
 * arrives, the transform builds the ExhibitData, checks database entries asynchronously, and may
 * call the downloader. The DBSourcer, executor and preferences are shared by all calls on one
 * instance.
 */
package com.google.android.apps.cultural.content.provider;

import static com.google.common.base.Preconditions.checkNotNull;

import android.util.Log;

import com.google.android.apps.cultural.common.CorePreferences;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.builder.ExhibitDataBuilder;
import com.google.android.apps.cultural.content.downloader.ExhibitResourceDownloader;
import com.google.android.apps.cultural.content.sourcer.DBSourcer;
import com.google.android.apps.cultural.content.sourcer.ExhibitValidator;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.SourceEntry.Type;
import com.google.android.apps.cultural.content.sourcer.SourceEntryBuilder;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceRequests;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural.mobile.ExhibitWithResource;
import com.google.protos.micro.cultural.mobile.MobileResponse.ResponseBody;

import java.util.List;

/**
 * Provides access to a {@link ExhibitData} object.
 *
 */
public class ExhibitDataProvider {
    /**
     * Log tag for the validation warning and for the failed download check.
     */
    protected static final String TAG = "ci.ExhibitDataProvider";
    protected static final boolean DEBUG = false;

    /**
     * The stored entry starts from the request entry src and gains the serialized proto plus the
     * exhibit hash read from the exhibit's properties, so the stored hash reflects the content
     * rather than the caller's argument.
     */
    private static final ResourceProvider.StoreFunction<ExhibitWithResource> STORE_FUNCTION =
            new ResourceProvider.StoreFunction<ExhibitWithResource>() {
                @Override
                public SourceEntry toSourceEntry(SourceEntry src, ExhibitWithResource exhibitWithResource) {
                    return new SourceEntryBuilder(src)
                            .setBytes(exhibitWithResource.toByteArray())
                            .setHash(PropertyUtil.getExhibitHash(exhibitWithResource.getExhibit())).build();
                }

                @Override
                public ExhibitWithResource fromBytes(byte[] data) throws Exception {
                    // Parsing must happen on the provider thread, and this check runs before any
                    // work.
                    SharedExtraPreconditions.checkProviderThread();
                    checkNotNull(data);
                    ExhibitWithResource exhibitWithResource = new ExhibitWithResource();
                    exhibitWithResource.mergeFrom(data);

                    // Validation failures are only logged: the parsed proto is returned either
                    // way, so a caller can receive an exhibit that failed validation.
                    ExhibitValidator.ExhibitValidatorResult validationResult = ExhibitValidator.validate(exhibitWithResource);
                    if (validationResult.validationErrorMessages.size() > 0) {
                        Log.w(TAG, "Error: " + validationResult.getDebugErrorMessage());
                    }
                    return exhibitWithResource;
                }
            };

    /**
     * Reads the exhibit from the GetExhibit part of a network response, returning null when that
     * part or its exhibit-with-resources field is absent.
     */
    private static final ResourceProvider.ProtoFunction<ExhibitWithResource> EXHIBIT_DATA_FUNCTION =
            new ResourceProvider.ProtoFunction<ExhibitWithResource>() {
                @Override
                public ExhibitWithResource extract(byte[] bytes)
                        throws InvalidProtocolBufferMicroException {
                    SharedExtraPreconditions.checkProviderThread();
                    checkNotNull(bytes);
                    final ResponseBody responseBody = new ResponseBody();
                    responseBody.mergeFrom(bytes);

                    return (responseBody.hasGetExhibit() && responseBody.getGetExhibit().hasExhibitWithResources())
                            ? responseBody.getGetExhibit().getExhibitWithResources() : null;
                }
            };

    /**
     * Same as EXHIBIT_DATA_FUNCTION but reads the GetMyExhibit part, which is where personal
     * exhibits arrive.
     */
    private static final ResourceProvider.ProtoFunction<ExhibitWithResource> MY_EXHIBIT_DATA_FUNCTION =
            new ResourceProvider.ProtoFunction<ExhibitWithResource>() {
                @Override
                public ExhibitWithResource extract(byte[] bytes)
                        throws InvalidProtocolBufferMicroException {
                    SharedExtraPreconditions.checkProviderThread();
                    checkNotNull(bytes);
                    final ResponseBody responseBody = new ResponseBody();
                    responseBody.mergeFrom(bytes);

                    return (responseBody.hasGetMyExhibit() && responseBody.getGetMyExhibit().hasExhibitWithResources())
                            ? responseBody.getGetMyExhibit().getExhibitWithResources() : null;
                }
            };

    private final DBSourcer dbSourcer;
    private final ExhibitResourceDownloader resourceDownloader;
    private final ListeningExecutorService providerExecutor;
    private final ResourceProvider resourceProvider;
    private final CorePreferences preferences;

    public ExhibitDataProvider(DBSourcer dbSourcer,
                               ResourceProvider resourceProvider,
                               ExhibitResourceDownloader resourceDownloader,
                               ListeningExecutorService providerExecutor,
                               CorePreferences preferences) {
        this.resourceProvider = checkNotNull(resourceProvider);
        this.dbSourcer = checkNotNull(dbSourcer);
        // Not null-checked, so the downloader may be null; getExhibitData then skips resource
        // downloads.
        this.resourceDownloader = resourceDownloader;
        this.providerExecutor = checkNotNull(providerExecutor);
        this.preferences = checkNotNull(preferences);
    }

    /**
     * Uses the downloader given to the constructor, which may be null.
     */
    public ListenableFuture<ExhibitData> getExhibitData(
            String exhibitId, String exhibitHash, boolean myExhibit, String locale) {
        return getExhibitData(exhibitId, exhibitHash, myExhibit, locale, resourceDownloader);
    }

    /**
     * The returned future yields the ExhibitData once ResourceProvider supplies the proto.
     * exhibitId, exhibitHash and locale must be non-null, and a null downloader means no resource
     * download is started.
     */
    public ListenableFuture<ExhibitData> getExhibitData(
            String exhibitId, String exhibitHash, boolean myExhibit, String locale,
            final ExhibitResourceDownloader resourceDownloader) {
        checkNotNull(exhibitId);
        checkNotNull(exhibitHash);
        checkNotNull(locale);

        final SourceEntry sourceEntry =
                createExhibitSourceEntry(exhibitId, exhibitHash, myExhibit, locale);
        // Called before getData, so the purge keyed on the requested hash happens before any
        // stored copy is read.
        dbSourcer.purgeExhibitHashMismatch(sourceEntry);
        // Logged with the exhibit id before the fetch. Events 52 and 60 in the transform follow
        // the proto's arrival and the build.
        CulturalEasyTracker.getInstance().logEvent(51, exhibitId);

        // The extract function is chosen by myExhibit because personal and public exhibits come
        // back under different response fields.
        ListenableFuture<ExhibitWithResource> protoResult =
                resourceProvider.getData(sourceEntry, STORE_FUNCTION, myExhibit ? MY_EXHIBIT_DATA_FUNCTION : EXHIBIT_DATA_FUNCTION);

        Function<ExhibitWithResource, ExhibitData> triggerDownloadDataFunction = new Function<ExhibitWithResource, ExhibitData>() {
            @Override
            public ExhibitData apply(ExhibitWithResource exhibitWithResource) {
                CulturalEasyTracker.getInstance().logEvent(52, exhibitId);

                ExhibitData exhibitData = ExhibitDataBuilder.build(exhibitWithResource.getExhibit(),
                        exhibitWithResource.getAssetList(), exhibitWithResource.getPropertySpecList(),
                        exhibitWithResource.getEntityList(), myExhibit);
                CulturalEasyTracker.getInstance().logEvent(60, exhibitId);

                // Personal exhibits are neither saved in trimmed form nor scheduled for resource
                // download.
                if (!myExhibit) {
                    saveTrimmedExhibitWithResource(exhibitWithResource);
                    if (resourceDownloader != null) {
                        // The default is a single false, so when the optimization preference is
                        // off the callback always downloads.
                        List<ListenableFuture<Boolean>> skippingConditions =
                                ImmutableList.of(Futures.immediateFuture(false));
                        // With the preference on, the download is skipped only when both the
                        // exhibit entry and its download marker are in the database. For example,
                        // data present but no marker gives [true, false], which triggers a
                        // download.
                        if (preferences.isExhibitResourceDownloadOptimizationEnabled()) {
                            ListenableFuture<Boolean> exhibitHasData =
                                    isInDatabase(sourceEntry);
                            ListenableFuture<Boolean> exhibitWasDownloaded =
                                    isInDatabase(ExhibitResourceDownloader
                                            .createExhibitDownloadMarkerSourceEntry(exhibitId, exhibitHash));
                            skippingConditions = ImmutableList.of(exhibitHasData, exhibitWasDownloaded);
                        }
                        // allAsList fails if either lookup fails, and the callback then downloads
                        // anyway. The future returned by getExhibitData waits for neither this
                        // check nor the download.
                        Futures.addCallback(Futures.allAsList(skippingConditions),
                                createDownloadCallback(exhibitData, resourceDownloader), providerExecutor);
                    }
                }
                return exhibitData;
            }
        };
        // The build runs on providerExecutor, and a failure of protoResult passes through to the
        // returned future.
        return Futures.transform(protoResult, triggerDownloadDataFunction, providerExecutor);
    }

    /**
     * Both branches build a NETWORK_REQUEST entry with serialized request bytes; only the resource
     * name and the request kind change with myExhibit.
     */
    private static SourceEntry createExhibitSourceEntry(
            String exhibitId, String exhibitHash, boolean myExhibit, String locale) {
        final SourceEntry sourceEntry;
        if (myExhibit) {
            sourceEntry = new SourceEntry(exhibitId, exhibitHash, locale,
                    ResourceNameBuilder.getMyExhibitWithResourcesName(),
                    Type.NETWORK_REQUEST,
                    MobileServiceRequests.forGetMyExhibit(exhibitId).toByteArray());
        } else {
            sourceEntry = new SourceEntry(exhibitId, exhibitHash, locale,
                    ResourceNameBuilder.getExhibitWithResourcesName(),
                    Type.NETWORK_REQUEST,
                    MobileServiceRequests.forGetExhibit(exhibitId).toByteArray());
        }
        return sourceEntry;
    }

    /**
     * Stores a copy holding only the exhibit message, without assets, property specs or entities.
     * It is saved as DATA under the trimmed resource name with an empty locale, and its id and
     * hash come from the exhibit itself.
     */
    private void saveTrimmedExhibitWithResource(ExhibitWithResource exhibitWithResource) {
        checkNotNull(exhibitWithResource);
        ExhibitWithResource trimmedExhibitWithResource = new ExhibitWithResource();
        trimmedExhibitWithResource.setExhibit(exhibitWithResource.getExhibit());
        String exhibitId = exhibitWithResource.getExhibit().getId();
        String exhibitHash = PropertyUtil.getExhibitHash(exhibitWithResource.getExhibit());
        SourceEntry sourceEntry = new SourceEntry(exhibitId, exhibitHash, /* locale= */ "",
                ResourceNameBuilder.getTrimmedExhibitWithResources(),
                Type.DATA,
                trimmedExhibitWithResource.toByteArray());
        dbSourcer.put(sourceEntry);
    }

    /**
     * The callback downloads once if any condition is false, and downloads regardless if the
     * condition check failed.
     */
    private static FutureCallback<List<Boolean>> createDownloadCallback(
            final ExhibitData exhibitData, final ExhibitResourceDownloader resourceDownloader) {
        return new FutureCallback<List<Boolean>>() {
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Failed checking if the resources should be downloaded. "
                        + "Downloading anyway.", t);
                resourceDownloader.downloadResources(exhibitData);
            }

            @Override
            public void onSuccess(List<Boolean> conditions) {
                // The break limits downloadResources to one call even when several conditions are
                // false.
                for (Boolean condition : conditions) {
                    if (!condition) {
                        resourceDownloader.downloadResources(exhibitData);
                        break;
                    }
                }
            }
        };
    }

    /**
     * Resolves to true when DBSourcer returns bytes for the entry and to false when it returns
     * null; a failed lookup fails the returned future.
     */
    private ListenableFuture<Boolean> isInDatabase(SourceEntry sourceEntry) {
        return Futures.transform(dbSourcer.get(sourceEntry), new Function<byte[], Boolean>() {
            @Override
            public Boolean apply(byte[] result) {
                return result != null;
            }
        });
    }
}
