package app.telemetry;

import api.ClientApi;
import api.ServiceApiClient;

import apicall.RemoteTaskCall;

import client.TelemetryLogger;
import client.TelemetryOptions;
import client.TelemetryRecord;

import features.TelemetryFeatures;

import tasks.AsyncResult;

import android.content.Context;

public final class TelemetryClient extends ServiceApiClient implements TelemetryLogger {
    public static final int NO_FLAGS;
    private static final ClientApi.ClientKey CLIENT_KEY;
    private static final ClientApi.ClientBuilder CLIENT_BUILDER;
    private static final ClientApi API;

    static {
        final int i = 0;
        NO_FLAGS = i;
        CLIENT_KEY = new ClientApi.ClientKey();
        CLIENT_BUILDER = new TelemetryClientBuilder();
        // The key and builder are created once per class load, so every TelemetryClient shares the
        // same API identity.
        API = new ClientApi("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    public TelemetryClient(Context context, TelemetryOptions clientTelemetry) {
        super(context, API, clientTelemetry, ServiceApiClient.Settings.DEFAULT);
    }

    @Override
    public final AsyncResult log(TelemetryRecord api) {
        com.google.android.gms.common.api.internal.TaskApiCall call;

        com.google.android.gms.common.api.internal.TaskApiCall.Builder builder = com.google.android.gms.common.api.internal.TaskApiCall.builder();

        // The call needs the logging feature; automatic resolution of a missing feature is turned
        // off just below.
        builder.setFeatures(TelemetryFeatures.LOGGING);

        builder.setAutoResolveMissingFeatures(false);

        RemoteTaskCall remoteCall = new TelemetryCallback(api);

        builder.run(remoteCall);

        call = builder.build();

        // Returns the pending result at once; it completes when the callback has passed the record
        // to the service.
        AsyncResult result = submitCall(call);
        return result;
    }
}
