/*
 * Exposes telemetry logging as a GoogleApi client. The static block builds the Api descriptor
 * once, pairing a new client key with TelemetryClientBuilder so that connections produce
 * TelemetryServiceClient instances. log wraps each TelemetryData in a TelemetryCallback and
 * submits it as a task call through a best-effort write.
 */
package app.telemetry;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.internal.base.zaf;

import com.google.android.gms.tasks.Task;

import android.content.Context;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    public static final int NO_FLAGS;
    private static final Api.ClientKey CLIENT_KEY;
    private static final Api.AbstractClientBuilder CLIENT_BUILDER;
    private static final Api API;

    static {
        final int i = 0;
        NO_FLAGS = i;
        // A new key instance, used by the Api to tell this API's connected client apart from
        // others.
        CLIENT_KEY = new Api.ClientKey();
        CLIENT_BUILDER = new TelemetryClientBuilder();
        API = new Api("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    public TelemetryClient(Context context, TelemetryLoggingOptions clientTelemetry) {
        super(context, API, clientTelemetry, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task log(TelemetryData api) {
        com.google.android.gms.common.api.internal.TaskApiCall call;

        com.google.android.gms.common.api.internal.TaskApiCall.Builder builder = com.google.android.gms.common.api.internal.TaskApiCall.builder();

        builder.setFeatures(zaf.zaa);

        builder.setAutoResolveMissingFeatures(false);

        // The callback carries the data to the service and completes the call's task once
        // connected.
        RemoteCall remoteCall = new TelemetryCallback(api);

        builder.run(remoteCall);

        call = builder.build();

        // The returned Task is the one TelemetryCallback completes with a null result.
        Task result = doBestEffortWrite(call);
        return result;
    }
}
