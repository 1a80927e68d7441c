package app.telemetry;

import app.bytes.Feature;

import apicall.ConnectedListener;
import apicall.ConnectionFailedListener;

import client.ClientConfig;
import client.ServiceClient;
import client.TelemetryOptions;

import features.TelemetryFeatures;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class TelemetryServiceClient extends ServiceClient {
    private final TelemetryOptions options;

    public TelemetryServiceClient(Context context, Looper looper, ClientConfig config, TelemetryOptions clientTelemetry, ConnectedListener connectedListener, ConnectionFailedListener failedListener) {
        super(context, looper, 270, config, connectedListener, failedListener);
        options = clientTelemetry;
    }

    /**
     * Must match the descriptor queried in asInterface.
     */
    @Override // client.ServiceClient
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override // client.ServiceClient
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    /**
     * The service is reached by binding rather than by starting it.
     */
    @Override // client.ServiceClient
    protected final boolean usesBinding() {
        return true;
    }

    @Override // client.ServiceClient, api.ClientApi.Client
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override // client.ServiceClient
    protected final IInterface asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // Reuses the local implementation when the binder lives in this process; otherwise wraps
        // the binder in a new TelemetryService.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return queryLocalInterface instanceof TelemetryService ? (TelemetryService) queryLocalInterface : new TelemetryService(iBinder);
    }

    @Override // client.ServiceClient
    public final Feature[] getRequiredFeatures() {
        return TelemetryFeatures.ALL;
    }

    @Override // client.ServiceClient
    protected final Bundle getExtraArgs() {
        // Client options travel to the service as extra connection arguments.
        return options.toBundle();
    }
}
