/*
 * Gets microscope parameters through ResourceProvider with a network request at UI priority, and
 * can force a refetch. The response carries the parameters in protected form: the extract function
 * decodes those bytes with MicroscopeSecurityUtil before parsing them. STORE_FUNCTION then keeps
 * the decoded MicroscopeParameters as plain serialized bytes. refreshMicroscopeParameters
 * overwrites the stored entry with one that has no data and clears the cache sourcer, then repeats
 * the normal lookup.
 */
package com.google.android.apps.cultural.content.provider;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.SourceEntry.Type;
import com.google.android.apps.cultural.content.sourcer.WritableSourcer;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceRequests;
import com.google.android.apps.cultural.util.MicroscopeSecurityUtil;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.android.apps.cultural.util.execution.Prioritized.Priority;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.micro.ByteStringMicro;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural.mobile.GetMicroscopeParametersResponse.MicroscopeParameters;
import com.google.protos.micro.cultural.mobile.MobileResponse.ResponseBody;

/**
 * Provides access to microscope parameters.
 *
 * The parameters are received in protected form and decoded before use.
 *
 */
public class MicroscopeParametersProvider {
    private static final String LOCALE_EMPTY = "";
    private final ResourceProvider resourceProvider;
    private final WritableSourcer dbSourcer;
    private final WritableSourcer cacheSourcer;
    private final MicroscopeSecurityUtil securityUtil;

    /**
     * What gets stored is the already decoded parameters, so fromBytes parses them directly with
     * no decoding step.
     */
    private static final ResourceProvider.StoreFunction<MicroscopeParameters> STORE_FUNCTION =
            new ResourceProvider.BaseStoreFunction<MicroscopeParameters>() {
                @Override
                public byte[] toBytes(MicroscopeParameters params) {
                    return params.toByteArray();
                }

                @Override
                public MicroscopeParameters fromBytes(byte[] data) throws Exception {
                    MicroscopeParameters params = new MicroscopeParameters();
                    params.mergeFrom(data);
                    return params;
                }
            };

    /**
     * All four dependencies must be non-null.
     */
    public MicroscopeParametersProvider(
            WritableSourcer dbSourcer,
            WritableSourcer cacheSourcer,
            ResourceProvider dataProvider,
            MicroscopeSecurityUtil securityUtil) {
        checkNotNull(dataProvider);
        checkNotNull(dbSourcer);
        checkNotNull(cacheSourcer);
        checkNotNull(securityUtil);
        this.resourceProvider = dataProvider;
        this.dbSourcer = dbSourcer;
        this.cacheSourcer = cacheSourcer;
        this.securityUtil = securityUtil;
    }

    /**
     * Empty exhibit id and hash mean the entry isn't tied to any exhibit. This is the only lookup
     * in these providers that passes an explicit priority.
     */
    public ListenableFuture<MicroscopeParameters> getMicroscopeParameters() {
        SourceEntry sourceEntry = new SourceEntry(/* exhibitId= */ "", /* exhibitHash= */ "",
                LOCALE_EMPTY, ResourceNameBuilder.getMicroscopeParametersName(),
                Type.NETWORK_REQUEST,
                MobileServiceRequests.forGetMicroscopeParameters().toByteArray(),
                Priority.UI);

        // A new extract function is built on each call because it needs this instance's
        // securityUtil.
        return resourceProvider.getData(sourceEntry, STORE_FUNCTION, getDataFunction());
    }

    /**
     * Triggers an update. Please keep in mind that this method clears all cached data as a side
     * effect.
     */
    public ListenableFuture<MicroscopeParameters> refreshMicroscopeParameters() {
        // Uses the same name and empty keys as getMicroscopeParameters, so the put below targets
        // that same entry.
        SourceEntry sourceEntry = new SourceEntry(/* exhibitId= */ "", /* exhibitHash= */ "",
                LOCALE_EMPTY, ResourceNameBuilder.getMicroscopeParametersName(),
                Type.DATA, null);
        dbSourcer.put(sourceEntry); // Causes database parameters to be erased.
        cacheSourcer.clearAllCachedData(); // Causes all cached data to be erased.
        // Starts only after both stores are cleared; the caller gets the new lookup's future.
        return getMicroscopeParameters();
    }

    /**
     * Returns null when the response lacks the parameters part or its protected field. A malformed
     * response or decoded payload makes mergeFrom throw InvalidProtocolBufferMicroException.
     */
    private ResourceProvider.ProtoFunction<MicroscopeParameters> getDataFunction() {
        return new ResourceProvider.ProtoFunction<MicroscopeParameters>() {
            @Override
            public MicroscopeParameters extract(byte[] data)
                    throws InvalidProtocolBufferMicroException {
                SharedExtraPreconditions.checkProviderThread();
                final ResponseBody responseBody = new ResponseBody();
                responseBody.mergeFrom(data);

                if (responseBody.hasGetMicroscopeParameters() &&
                        responseBody.getGetMicroscopeParameters().hasProtectedParameters()) {
                    ByteStringMicro protectedData =
                            responseBody.getGetMicroscopeParameters().getProtectedParameters();
                    MicroscopeParameters params = new MicroscopeParameters();
                    params.mergeFrom(securityUtil.decodeProtectedData(protectedData.toByteArray()));
                    return params;
                }

                return null;
            }
        };
    }
}
